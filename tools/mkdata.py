#!/usr/bin/env python3
# mkdata.py - writes every generated game file in src/main/resources from the readable data/ files.
# Run from anywhere: python3 tools/mkdata.py   (python3 standard library only)
# data/areas/<n>.json (n = 100+a: cells of area a; n = 300+a: mini game of area a):
#   {"note": "...", "cells": [cell, ...]}  cell index = position in the list, at most 255 cells.
#   cell keys: left, top, right, bottom (required, -1024..1023); type spriteId frames loops target
#   requiredCount itemId requiredCell effectId nameId; active enabled visible autoTrigger busy
#   removable (booleans); showList hideList enableList disableList activateList deactivateList events
#   messageIds hints comments descriptions replies (lists of 0..255); "note" is ignored. Missing keys
#   take the defaults of DEFAULTS below; {"unused": k} stands for k inert filler cells. Mini-game
#   aliases: see ALIASES. spriteId != 0 makes graphic <spriteId> in group n at left,top of size
#   (right-left)x(bottom-top), "frames" frames side by side. Area files are checked (check_area).
# data/graphics.json: {"groups": {"<g>": [{"id", "w", "h", ["frames", "x", "y", "count"]}]},
#   "pak": [[w, h(, "hollow")] x 21], "maps": {"<a>": [w, h]}, "splash": [w, h]}; "count" = that many
#   consecutive ids; "hollow": true = only a border (overlays). Placeholders: flat colour per id.
import json, os, struct, sys, zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
DATA = os.path.join(ROOT, 'data')
OUT = os.path.join(ROOT, 'src', 'main', 'resources')
OBJS = os.path.join(OUT, 'objs')

LISTS = ['showList', 'hideList', 'enableList', 'disableList', 'activateList', 'deactivateList',
         'events', 'messageIds', 'hints', 'comments', 'descriptions', 'replies']
CELL_LISTS = LISTS[:6]          # lists of cell indices (checked < N in area files)
TEXT_LISTS = LISTS[7:]          # messageIds and the four text lists: keys T<a>_<n>
DEFAULTS = dict(type=0, spriteId=0, frames=1, loops=False, target=255, requiredCount=0, itemId=255,
                requiredCell=255, effectId=255, nameId=0, active=False, enabled=False,
                visible=False, autoTrigger=False, busy=False, removable=False)
RANGES = dict(type=(0, 15), spriteId=(0, 64999), frames=(1, 255), target=(0, 255),
              requiredCount=(0, 31), itemId=(0, 255), requiredCell=(0, 511),
              effectId=(-(1 << 26), (1 << 26) - 1), nameId=(0, 255))
ALIASES = dict(value='spriteId', partner='effectId', pairIndex='itemId', level='requiredCount',
               highlighted='visible', matched='busy', revealed='removable', targets='showList',
               alternates='hideList', leftSlots='enableList', rightSlots='disableList',
               neighborsStart='deactivateList', neighborsEnd='events')
FLAGS = dict(active=13, enabled=14, visible=15, autoTrigger=16, loops=17, busy=18, removable=19)
errors = []
warnings = []
written = set()


def fail(where, msg):
    errors.append('%s: %s' % (where, msg))


def png(w, h, frames=1, colour=None, grid=0, hollow=False):
    """A flat-colour PNG of frames x (w x h) side by side, each frame with a darker 1-pixel border;
    grid > 0 also draws darker lines every grid pixels (maps, so scrolling shows); hollow leaves the
    inside transparent (overlays such as cursors and frames) and draws a 2-pixel border."""
    r, g, b = colour
    dark = bytes((r * 3 // 5, g * 3 // 5, b * 3 // 5)) + (b'\xff' if hollow else b'')
    flat = b'\0\0\0\0' if hollow else bytes((r, g, b))
    bw = 2 if hollow else 1
    W = w * frames
    edge_row = b'\0' + dark * W
    mid = bytearray()
    for x in range(W):
        fx = x % w
        line = fx < bw or fx >= w - bw or (grid and fx % grid == 0)
        mid += dark if line else flat
    mid_row = b'\0' + bytes(mid)
    rows = []
    for y in range(h):
        rows.append(edge_row if y < bw or y >= h - bw or (grid and y % grid == 0) else mid_row)
    def chunk(tag, data):
        c = tag + data
        return struct.pack('>I', len(data)) + c + struct.pack('>I', zlib.crc32(c) & 0xffffffff)
    ihdr = struct.pack('>IIBBBBB', W, h, 8, 6 if hollow else 2, 0, 0, 0)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', ihdr)
            + chunk(b'IDAT', zlib.compress(b''.join(rows), 9)) + chunk(b'IEND', b''))


def colour_of(n):
    """A light colour picked from a number."""
    x = (n * 2654435761) & 0xffffffff
    return (96 + (x & 0x7f), 96 + ((x >> 8) & 0x7f), 96 + ((x >> 16) & 0x7f))


def write(path, data):
    written.add(os.path.normpath(path))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def u8list(where, cell, key):
    v = cell.get(key, [])
    if not isinstance(v, list):
        fail(where, '%s is not a list' % key)
        return b'\0'
    if len(v) > 255:
        fail(where, '%s has more than 255 entries' % key)
    for e in v:
        if not isinstance(e, int) or not 0 <= e <= 255:
            fail(where, '%s entry %r is not 0..255' % (key, e))
            return b'\0'
    return bytes([len(v)]) + bytes(v)


def read_trans(a):
    """Keys of /trans/translate<a>, or None if the file does not exist."""
    path = os.path.join(OUT, 'trans', 'translate%d' % a)
    if not os.path.exists(path):
        return None
    keys = set()
    with open(path, encoding='utf-8') as f:
        for line in f:
            line = line.rstrip('\r\n')
            if line and not line.startswith('#') and '=' in line:
                keys.add(line.split('=', 1)[0])
    return keys


# Cell 1 lists that the hint overrides of AreaScene.tryPathToIndex / applyAreaRules index, per area.
CELL1_NEEDS = {1: dict(showList=5, enableList=3), 2: dict(showList=1), 3: dict(showList=1),
               5: dict(showList=4), 6: dict(showList=5), 7: dict(enableList=6, activateList=3),
               9: dict(showList=2), 10: dict(showList=11)}


def expand(n, doc):
    """The cells of a description as full dicts (defaults filled, aliases resolved); an entry
    {"unused": k} stands for k inert cells (no graphic, hidden, inactive) that only fill indices."""
    is_area = 100 <= n <= 110
    cells = []
    for raw in doc.get('cells', []):
        if 'unused' in raw:
            cells += [dict(DEFAULTS, left=0, top=0, right=0, bottom=0) for _ in range(raw['unused'])]
            continue
        where = '%d.json cell %d' % (n, len(cells))
        cell = dict(DEFAULTS)
        for k, v in raw.items():
            k = k if is_area else ALIASES.get(k, k)
            if k != 'note' and k not in DEFAULTS and k not in LISTS and k not in ('left', 'top', 'right', 'bottom'):
                fail(where, 'unknown key %s' % k)
            cell[k] = v
        cells.append(cell)
    return cells


def check_area(n, cells):
    """Checks an area file (100+a) against what AreaScene reads without bounds checks."""
    N, area = len(cells), n % 100
    trans = read_trans(area)
    events = set(e for c in cells for e in c.get('events', []))
    for i, c in enumerate(cells):
        where = '%d.json cell %d' % (n, i)
        for k in ('target', 'itemId', 'requiredCell'):
            if c[k] != 255 and c[k] >= N:
                fail(where, '%s=%d is not a cell (N=%d)' % (k, c[k], N))
        for k in CELL_LISTS:
            for e in c.get(k, []):
                if isinstance(e, int) and e >= N:
                    fail(where, '%s entry %d is not a cell (N=%d)' % (k, e, N))
        t = c['type']
        if t == 1 and c['itemId'] >= N:
            fail(where, 'type 1 needs itemId = its inventory item cell')
        if t in (2, 6) and c['target'] >= N:
            fail(where, 'type %d needs a target cell' % t)
        if t in (5, 10):
            speaker = c['target'] if c['target'] < N else (cells[1]['target'] if N > 1 else 255)
            if speaker >= N:
                fail(where, 'dialogue needs a target (speaker) or a speaker in cell 1 target')
            elif cells[speaker]['target'] >= N and cells[speaker]['type'] > 3:
                warnings.append('%s: speaker %d has no target and type > 3: its lines get no bubble' % (where, speaker))
        if t == 4 and not c.get('showList'):
            fail(where, 'type 4 needs a showList (its first entry is the close-up background)')
        for m in c.get('messageIds', []):
            if m not in events:
                fail(where, 'task %d is completed by no cell (no events list holds it): hints crash' % m)
        if trans is not None:
            ids = [c['nameId']] + [e for k in TEXT_LISTS for e in c.get(k, [])]
            for e in ids:
                if 'T%d_%d' % (area, e) not in trans:
                    warnings.append('%s: text T%d_%d missing in translate%d' % (where, area, e, area))
    if N < 3:
        fail(n, 'an area needs cells 0 (opening), 1 (rules, speaker) and 2 (combinations)')
        return
    for k in cells[2].get('showList', []):
        r = cells[k]['target'] if k < N else 255
        if r >= N:
            fail('%d.json cell %d' % (n, k), 'a combination (listed by cell 2) needs target = the result item')
        elif (cells[r]['requiredCount'] == 0 and (cells[r]['requiredCell'] < N or cells[r]['type'] in (4, 8))
              and any(cells[r].get(l) for l in ('showList', 'enableList', 'activateList'))):
            warnings.append('%d.json cell %d: combination result with requiredCount 0 links cells; a hint resolving '
                            'them reaches combination %d and, once its parts are done, findPathTarget runs past '
                            'its showList: give it requiredCount 1' % (n, r, k))
    for k, need in CELL1_NEEDS.get(area, {}).items():
        if len(cells[1].get(k, [])) < need:
            warnings.append('%d.json cell 1: area %d reads %s[0..%d]' % (n, area, k, need - 1))


def build_area(n, doc):
    """Returns (.areas bytes, sprite lines) for data/areas/<n>.json."""
    cells = expand(n, doc)
    N = len(cells)
    if not 1 <= N <= 255:
        fail(n, 'needs 1..255 cells')
        return b'', []
    for i, cell in enumerate(cells):
        where = '%d.json cell %d' % (n, i)
        for k in ('left', 'top', 'right', 'bottom'):
            if not isinstance(cell.get(k), int) or not -1024 <= cell[k] <= 1023:
                fail(where, '%s missing or outside -1024..1023' % k)
                cell[k] = 0
        for k, (lo, hi) in RANGES.items():
            if not isinstance(cell[k], int) or not lo <= cell[k] <= hi:
                fail(where, '%s=%r outside %d..%d' % (k, cell[k], lo, hi))
                cell[k] = DEFAULTS[k]
    if 100 <= n <= 110:
        check_area(n, cells)
    out = bytearray([N])
    sprites = {}
    for i, cell in enumerate(cells):
        where = '%d.json cell %d' % (n, i)
        w1 = ((cell['left'] + 1024) | (cell['top'] + 1024) << 11 | (cell['right'] + 1024) << 22
              | (cell['bottom'] + 1024) << 33 | cell['spriteId'] << 44 | cell['type'] << 60)
        w2 = (cell['target'] | cell['requiredCount'] << 8 | cell['itemId'] << 20
              | cell['requiredCell'] << 28 | (cell['effectId'] & ((1 << 27) - 1)) << 37)
        for k, bit in FLAGS.items():
            if cell[k]:
                w2 |= 1 << bit
        out += struct.pack('>QQB', w1, w2, cell['nameId'])
        for k in LISTS:
            out += u8list(where, cell, k)
        sid = cell['spriteId']
        if sid:
            w, h = cell['right'] - cell['left'], cell['bottom'] - cell['top']
            if w < 1 or h < 1:
                fail(where, 'a cell with a graphic needs right > left and bottom > top')
            elif sid not in sprites:      # pieces may share a graphic; the first cell places it
                sprites[sid] = (sid, cell['left'], cell['top'], cell['frames'], w, h, False)
    return bytes(out), list(sprites.values())


def main():
    groups = {}                     # group -> list of (id, x, y, frames, w, h, hollow)
    areas = {}
    adir = os.path.join(DATA, 'areas')
    for name in sorted(os.listdir(adir)):
        if not name.endswith('.json'):
            continue
        n = int(name[:-5])
        try:
            with open(os.path.join(adir, name), encoding='utf-8') as f:
                doc = json.load(f)
        except ValueError as e:
            fail(name, 'bad json: %s' % e)
            continue
        areas[n], groups[n] = build_area(n, doc)
    with open(os.path.join(DATA, 'graphics.json'), encoding='utf-8') as f:
        gfx = json.load(f)
    for g, entries in gfx['groups'].items():
        lines = groups.setdefault(int(g), [])
        for e in entries:
            for k in range(e.get('count', 1)):
                lines.append((e['id'] + k, e.get('x', 0), e.get('y', 0), e.get('frames', 1), e['w'], e['h'],
                          e.get('hollow', False)))
    for a in range(11):
        groups.setdefault(200 + a, [])
    seen = {}
    for g in sorted(groups):
        for s in groups[g]:
            if s[0] in seen:
                fail('group %d' % g, 'sprite id %d also in group %d' % (s[0], seen[s[0]]))
            seen[s[0]] = g
    if len(gfx['pak']) != 21:
        fail('graphics.json', 'pak needs 21 slots')
    for line in ['warning: ' + w for w in warnings] + errors:
        print(line)
    if errors:
        sys.exit(1)
    # write everything, then drop generated files that no description makes any more
    for n, data in areas.items():
        write(os.path.join(OBJS, 'areas', '%d.areas' % n), data)
    for g, lines in groups.items():
        text = '# group %d: id x y frames w h (generated by tools/mkdata.py)\n' % g
        text += ''.join('%d %d %d %d %d %d\n' % s[:6] for s in lines)
        write(os.path.join(OBJS, 'sprites', '%d.spr' % g), text.encode('utf-8'))
        for (sid, x, y, frames, w, h, hollow) in lines:
            write(os.path.join(OBJS, 'img', '%d.png' % sid), png(w, h, frames, colour_of(sid), 0, hollow))
    pak = struct.pack('>H', len(gfx['pak']))
    for k, slot in enumerate(gfx['pak']):
        p = png(slot[0], slot[1], 1, colour_of(900 + k), 0, len(slot) > 2 and slot[2] == 'hollow')
        pak += struct.pack('>I', len(p)) + p
    write(os.path.join(OBJS, 'paks', 'tiles.pak'), pak)
    for a, (w, h) in gfx['maps'].items():
        write(os.path.join(OBJS, 'maps', '%s.png' % a), png(w, h, 1, colour_of(500 + int(a)), 40))
    w, h = gfx['splash']
    write(os.path.join(OBJS, 'final_splash'), png(w, h, 1, colour_of(777)))
    for sub in ('areas', 'sprites', 'img', 'maps'):
        d = os.path.join(OBJS, sub)
        for name in os.listdir(d) if os.path.isdir(d) else []:
            if os.path.normpath(os.path.join(d, name)) not in written:
                os.remove(os.path.join(d, name))
    print('mkdata: %d area files, %d groups, %d graphics' % (len(areas), len(groups), len(seen)))


if __name__ == '__main__':
    main()
