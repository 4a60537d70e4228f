import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A scene element loaded from packed longs and byte-counted arrays. It can be drawn in place or
 * flown across the screen to a target with a particle trail.
 */
public final class Piece implements AreaTable {
    protected int left;          // starting x position
    protected int top;           // starting y position
    protected int right;         // ending x position
    protected int bottom;        // ending y position
    protected int width;         // area width
    protected int height;        // area height
    protected byte kind;
    public boolean active;
    public boolean reverse;
    public boolean looping;
    protected boolean done;

    protected int graphicId;     // id of graphic to draw
    public boolean enabled;
    private boolean snapped;
    public int variant;
    public String label;
   
    protected int flags;
    protected int index;
    protected int frameCount;
    protected boolean hidden;
    protected boolean locked;
   
    protected int[] ids;
    protected int[] offsets;
    protected int[] widths;
    protected int[] xs;
    protected int[] ys;
    protected int[] heights;
    protected int[] frames;
    protected int[] lengths;
    protected String[] names;
    protected String[] shortTexts;
    protected String[] longTexts;
    protected String[] texts;
    protected String[] altTexts;
   
    private byte textIndex = 0;
    protected byte altTextIndex = 0;
    protected Sprite sprite;    // drawn object

    protected boolean dirty;
    private boolean flying = false;
    private int curX;
    private int curY;
    private static int speed;
   
    protected byte category;
    private Sprite flyingSprite;
    private int targetX;
    private int targetY;
    public boolean finished;
   
    protected int offsetX = 0;
    protected int offsetY = 0;
    private int burst = 0;
    public int value;
    public static String emptyText = "";
    public static String blankText = "";
    public static String[] tags = null;

    public static void computeSpeed() {
        // Flight step per frame is one twentieth of the screen width; a 240-pixel-wide screen
        // gives 12. Speed is static, so it is shared by every piece.
        speed = Screen.width / 20;
    }

    public Piece(DataInputStream mainInput, DataInputStream alternateInput) {
        this(mainInput, alternateInput, false);
    }

    public Piece(DataInputStream input, DataInputStream input2, boolean extendedAccess) {
        long packedBlock;
        try {
            // bounds, graphic id and kind
            if (input2 == null) {
                packedBlock = input.readLong();
            } else {
                packedBlock = input2.readLong();
                input.readLong();
            }
            if (extendedAccess) {
                // Extended layout: 12-bit x fields, 11-bit y fields and a 14-bit id offset by
                // 36500. Coordinates are stored plus 1024, so a stored 1000 gives -24.
                this.left = (int) (packedBlock & 0xFFF) - 1024;
                this.top = (int) ((packedBlock >> 12) & 0x7FF) - 1024;
                this.right = (int) ((packedBlock >> 23) & 0xFFF) - 1024;
                this.bottom = (int) ((packedBlock >> 35) & 0x7FF) - 1024;
                this.graphicId = (int) ((packedBlock >> 46) & 0x3FFF) + 36500;
            } else {
                // Standard layout: four 11-bit fields, each stored plus 1024, giving -1024..1023.
                // The graphic id takes 16 bits and the kind takes the top 4 bits.
                this.left = (int) (packedBlock & 0x7FF) - 1024;
                this.top = (int) ((packedBlock >> 11) & 0x7FF) - 1024;
                this.right = (int) ((packedBlock >> 22) & 0x7FF) - 1024;
                this.bottom = (int) ((packedBlock >> 33) & 0x7FF) - 1024;
                this.graphicId = (int) ((packedBlock >> 44) & 0xFFFF);
            }
            this.width = this.right - this.left;
            this.height = this.bottom - this.top;
            this.kind = (byte) ((packedBlock >> 60) & 0xF);
            // flags and settings
            if (input2 == null) {
                packedBlock = input.readLong();
            } else {
                packedBlock = input2.readLong();
                input.readLong();
            }
            this.flags = (int) (packedBlock & 0xFF);
            this.category = (byte) ((packedBlock >> 8) & 0x1F);
            this.active = ((packedBlock >> 13) & 1) == 1;
            this.reverse = ((packedBlock >> 14) & 1) == 1;
            this.looping = ((packedBlock >> 15) & 1) == 1;
            this.enabled = ((packedBlock >> 16) & 1) == 1;
            this.snapped = ((packedBlock >> 17) & 1) == 1;
            this.hidden = ((packedBlock >> 18) & 1) == 1;
            this.locked = ((packedBlock >> 19) & 1) == 1;
            this.index = (int) ((packedBlock >> 20) & 0xFF);
            this.frameCount = (int) ((packedBlock >> 28) & 0x1FF);
            // The arithmetic shift keeps the sign, so a negative value survives a round trip
            // through toBytes.
            this.value = (int) (packedBlock >> 37);
            // The variant byte always comes from the first stream, even when the words come from
            // the second.
            this.variant = Piece.readUnsignedByte(input);
            // saved runtime state
            if (input2 != null) {
                packedBlock = input2.readLong();
                this.finished = ((packedBlock >> 57) & 1) == 1;
                this.done = ((packedBlock >> 56) & 1) == 1;
                this.flying = ((packedBlock >> 55) & 1) == 1;
                this.dirty = ((packedBlock >> 54) & 1) == 1;
                this.curY = (int) ((packedBlock >> 43) & 0x7FF) - 1024;
                this.curX = (int) ((packedBlock >> 32) & 0x7FF) - 1024;
                this.altTextIndex = (byte) ((packedBlock >> 28) & 0xF);
                this.textIndex = (byte) ((packedBlock >> 24) & 0xF);
                // A stored id of 65000 or more means no flying sprite. toBytes writes 65000 for
                // that case.
                if (this.flying && (int) (packedBlock & 0xFFFF) < 65000) {
                    this.flyingSprite = new Sprite((int) (packedBlock & 0xFFFF), true);
                }
            }
            if (this.graphicId > 0) {
                this.sprite = new Sprite(this.graphicId, false);
                this.sprite.enabled = this.enabled;
                this.sprite.looping = this.snapped;
                if (input2 != null) {
                    // This still reads the runtime-state word, so it has to run before the next
                    // readLong replaces packedBlock.
                    this.sprite.frame = (int) ((packedBlock >> 16) & 0xFF);
                }
            }
            if (input2 != null) {
                packedBlock = input2.readLong();
                Piece.speed = (int) ((packedBlock >> 52) & 0xFF);
                // Restoring any piece resets the shared speed for all pieces.
                Piece.speed = (int) ((packedBlock >> 44) & 0xFF);
                // Offsets and targets are stored unsigned without the 1024 bias, giving 0..2047.
                this.offsetY = (int) ((packedBlock >> 33) & 0x7FF);
                this.offsetX = (int) ((packedBlock >> 22) & 0x7FF);
                this.targetY = (int) ((packedBlock >> 11) & 0x7FF);
                this.targetX = (int) (packedBlock & 0x7FF);
            }
            // Each array starts with a one-byte count, so it holds at most 255 entries, each
            // 0..255.
            this.ids = new int[Piece.readUnsignedByte(input)];
            for (int i = 0; i < this.ids.length; ++i) {
                this.ids[i] = Piece.readUnsignedByte(input);
            }
            this.offsets = new int[Piece.readUnsignedByte(input)];
            for (int i = 0; i < this.offsets.length; ++i) {
                this.offsets[i] = Piece.readUnsignedByte(input);
            }
            this.xs = new int[Piece.readUnsignedByte(input)];
            for (int i = 0; i < this.xs.length; ++i) {
                this.xs[i] = Piece.readUnsignedByte(input);
            }
            this.ys = new int[Piece.readUnsignedByte(input)];
            for (int i = 0; i < this.ys.length; ++i) {
                this.ys[i] = Piece.readUnsignedByte(input);
            }
            this.widths = new int[Piece.readUnsignedByte(input)];
            for (int i = 0; i < this.widths.length; ++i) {
                this.widths[i] = Piece.readUnsignedByte(input);
            }
            this.heights = new int[Piece.readUnsignedByte(input)];
            for (int i = 0; i < this.heights.length; ++i) {
                this.heights[i] = Piece.readUnsignedByte(input);
            }
            this.frames = new int[Piece.readUnsignedByte(input)];
            for (int i = 0; i < this.frames.length; ++i) {
                this.frames[i] = Piece.readUnsignedByte(input);
            }
            this.lengths = new int[Piece.readUnsignedByte(input)];
            // Names are only allocated here; every entry stays null.
            this.names = new String[this.lengths.length];
            for (int i2 = 0; i2 < this.lengths.length; ++i2) {
                this.lengths[i2] = Piece.readUnsignedByte(input);
            }
            this.texts = new String[Piece.readUnsignedByte(input)];
            for (int i2 = 0; i2 < this.texts.length; ++i2) {
                // Text entries hold the decimal form of their byte, so a byte 7 becomes "7".
                this.texts[i2] = String.valueOf(Piece.readUnsignedByte(input));                
            }
            this.altTexts = new String[Piece.readUnsignedByte(input)];
            for (int i2 = 0; i2 < this.altTexts.length; ++i2) {
                this.altTexts[i2] = String.valueOf(Piece.readUnsignedByte(input));
            }
            this.shortTexts = new String[Piece.readUnsignedByte(input)];
            for (int i2 = 0; i2 < this.shortTexts.length; ++i2) {
                this.shortTexts[i2] = String.valueOf(Piece.readUnsignedByte(input));
            }
            this.longTexts = new String[Piece.readUnsignedByte(input)];
            for (int i2 = 0; i2 < this.longTexts.length; ++i2) {
                this.longTexts[i2] = String.valueOf(Piece.readUnsignedByte(input));
            }
        }
        catch (Exception error) {
            // A failed read leaves the fields filled only up to the failing step.
            Util.handleException(error);
        }
    }

    public final void draw(Graphics canvas, int x, int y) {
        this.drawAt(canvas, x, y, false);
    }

    public final void drawAt(Graphics graphics, int offsetX, int offsetY, boolean force) {
        if (this.sprite != null && this.active && this.looping) {
            // Pieces outside the screen are skipped unless they have kind 2, 5, 6 or 9, or force
            // is set.
            if (this.left + offsetX <= Screen.width && this.right + offsetX >= 0 && this.top + offsetY <= Screen.height && this.bottom + offsetY >= 0 || this.kind == 6 || this.kind == 5 || this.kind == 2 || this.kind == 9 || force) {
                this.sprite.draw(graphics, offsetX + this.offsetX, offsetY + this.offsetY);
            }
            // dirty follows the sprite's change flag after every draw call, whether or not the
            // sprite was drawn.
            this.dirty = this.sprite.changed;
        }
    }

    public final void drawFlight(Graphics f) {
        if (this.flying) {
            int i = this.curX;
            int j = this.curY;
            if (this.flyingSprite != null) {
                this.flyingSprite.draw(f, this.curX, this.curY);
            } else {
                // Shifts by -left/-top so the piece's own corner lands on the current flight
                // point.
                this.sprite.draw(f, -this.left + this.curX + this.offsetX, -this.top + this.curY + this.offsetY);
            }
            int l = MathUtil.sqrt(MathUtil.square(this.curX - this.targetX) + MathUtil.square(this.curY - this.targetY));
            // Moves speed pixels toward the target. From (100,0) to (0,0) at speed 12, l is 100
            // and x becomes 88.
            this.curX -= Piece.speed * (this.curX - this.targetX) / l;
            this.curY -= Piece.speed * (this.curY - this.targetY) / l;
            // Arrival means being within speed pixels on both axes. The piece then stops flying
            // and is marked done and finished.
            if (this.curX <= this.targetX + Piece.speed && this.curX >= this.targetX - Piece.speed && this.curY <= this.targetY + Piece.speed && this.curY >= this.targetY - Piece.speed) {
                this.flying = false;
                this.flyingSprite = null;
                this.done = this.finished = true;
            }
            int i1 = i - this.curX;
            int j1 = j - this.curY;
            // The trail grows by one segment per frame up to 5 segments, each with 2 particles.
            if (this.burst < 6) {
                ++this.burst;
            }
            // particle trail behind the moving piece
            for (int k = 1; k < this.burst; ++k) {
                for (int l1 = 0; l1 < 2; ++l1) {
                    int i2 = GameScreen.random.nextInt(360);
                    Sprite particle = GameScreen.particleImages[GameScreen.random.nextInt(GameScreen.particleImages.length)];
                    // Each particle sits k steps back along the last movement, jittered by up to 7
                    // pixels.
                    particle.draw(f, i + i1 * k + (int) (7.0D * Math.cos((double) i2)), j + j1 * k - (int) (7.0D * Math.sin((double) i2)));
                }

            }

        }
    }

    public final void setOffsetX(int value) {
        // Bounds move by the change in offset, not the new value. Going from 5 to 3 moves them by
        // -2.
        this.left += value - this.offsetX;
        this.right += value - this.offsetX;
        this.offsetX = value;
    }

    public final void setOffsetY(int value) {
        this.top += value - this.offsetY;
        this.bottom += value - this.offsetY;
        this.offsetY = value;
    }

    public final void setEnabled(boolean flag) {
        if (this.graphicId > 0) {
            // When graphicId is positive, a sprite must exist. The constructor and setGraphic both
            // create one.
            this.sprite.enabled = this.enabled = flag;
        } else {
            this.dirty = this.enabled = flag;
        }
    }

    public final void setLooping(boolean flag) {
        if (this.sprite != null) {
            this.sprite.looping = flag;
        }
    }

    public final void stop() {
        if (this.graphicId > 0) {
            this.sprite.frame = 0;
            this.dirty = this.sprite.changed = false;
        } else {
            this.dirty = false;
        }
    }

    public final String pickText() {
        String s = null;
        if (this.active) {
            // An active piece prefers its first short text when reversed, or its first long text
            // otherwise. If that list is empty, it falls back to cycling texts.
            if (this.reverse && this.shortTexts.length > 0) {
                s = this.shortTexts[0];
            }
            if (!this.reverse && this.longTexts.length > 0) {
                s = this.longTexts[0];
            }
        }
        if (s == null && this.texts.length > 0) {
            // Cycles through texts in order and wraps back to the first after the last.
            s = this.texts[this.textIndex];
            if (this.textIndex < this.texts.length - 1) {
                ++this.textIndex;
            } else {
                this.textIndex = 0;
            }
        }
        return s;
    }

    public final String pickAltText() {
        String s = null;
        // Returns each alt text in turn, then null for one call while the index resets. With two
        // entries the calls give a, b, null, a.
        if (this.altTexts.length > 0) {
            if (this.altTextIndex < this.altTexts.length) {
                s = this.altTexts[this.altTextIndex];
                ++this.altTextIndex;
            } else {
                this.altTextIndex = 0;
            }
        }
        return s;
    }

    public final void startFlight() {
        // Cells with category below 2 fly with their own sprite. Others fly with this piece's
        // sprite.
        if (Scene.cells[this.index].category < 2) {
            this.flyingSprite = new Sprite(Scene.cells[this.index].graphicId, true);
        } else {
            this.flyingSprite = null;
        }
        // Clearing active stops normal drawing and the preferred texts while the piece is flying.
        this.reverse = this.active = false;
        this.flying = true;
        this.targetX = GameScreen.targetX();
        this.targetY = GameScreen.targetY(Scene.cells[this.index].graphicId);
        // The flight starts at the piece's position plus the current view offset.
        this.curX = this.left + Scene.viewX;
        this.curY = this.top + Scene.viewY;
    }

    public final void setGraphic(int id) {
        this.graphicId = id;
        this.sprite = new Sprite(id, false);
        this.dirty = false;
    }

    public final void release() {
        // After release, the text pickers must not be called because their arrays are null.
        this.sprite = null;
        this.ids = null;
        this.offsets = null;
        this.xs = null;
        this.ys = null;
        this.widths = null;
        this.heights = null;
        this.frames = null;
        for (int i = 0; i < this.names.length; ++i) {
            this.names[i] = null;
        }

        this.lengths = null;
        this.names = null;
        for (int i = 0; i < this.texts.length; ++i) {
            this.texts[i] = null;
        }

        this.texts = null;
        for (int i = 0; i < this.altTexts.length; ++i) {
            this.altTexts[i] = null;
        }

        this.altTexts = null;
    }

    public static int readUnsignedByte(DataInputStream dataInput) {
        int b = 0;
        try {
            // A read failure returns 0, so a truncated stream yields empty arrays instead of an
            // exception.
            b = dataInput.readByte() & 255;
        }
        catch (Exception ex) {
            Util.handleException(ex);
        }
        return b;
    }

    public final byte[] toBytes() {
        try {
            ByteArrayOutputStream byteArrays = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteArrays);
            // Only the standard layout is written. Bounds must stay within -1024..1023, graphicId
            // within 16 bits and flags within 8 bits, or they spill into neighbouring fields.
            long mask = left + 1024 | ((long) (top + 1024) << 11) | ((long) (right + 1024) << 22) | ((long) (bottom + 1024) << 33) | ((long) graphicId << 44) | ((long) kind << 60);
            output.writeLong(mask);
            mask = ((long) category << 8) | flags | ((active ? 1L : 0L) << 13) | ((reverse ? 1L : 0L) << 14) | ((looping ? 1L : 0L) << 15) | ((enabled ? 1L : 0L) << 16) | ((snapped ? 1L : 0L) << 17) | ((hidden ? 1L : 0L) << 18) | ((locked ? 1L : 0L) << 19) | ((long) index << 20) | ((long) frameCount << 28) | ((long) value << 37);
            output.writeLong(mask);
            mask = ((long) textIndex << 24) | ((long) altTextIndex << 28) | ((finished ? 1L : 0L) << 57) | ((done ? 1L : 0L) << 56) | ((flying ? 1L : 0L) << 55) | ((dirty ? 1L : 0L) << 54) | ((long) (curX + 1024) << 32) | ((long) (curY + 1024) << 43) | ((long) (sprite == null ? 0 : sprite.frame) << 16) | (flyingSprite == null ? 65000 : flyingSprite.id);
            output.writeLong(mask);
            // Written in the same order as the constructor reads its second stream.
            mask = targetX | ((long) targetY << 11) | ((long) offsetX << 22) | ((long) offsetY << 33) | ((long) speed << 44) | ((long) burst << 52);
            output.writeLong(mask);
            byte[] packedData = byteArrays.toByteArray();
            return packedData;
        }
        catch (Exception ex) {
            Util.handleException(ex);
        }
        // Returns an empty array when writing fails.
        return new byte[0];
    }

    public final void playSfx() {
        // Values below 255 are passed on directly. Otherwise kinds 1, 2 and 6 map to fixed flags,
        // and other kinds do nothing.
        if (value < 255) {
            MainMenuScreen.pulseAwardFlag(this.value);
        } else {
            switch (this.kind) {
            case 2:
                MainMenuScreen.pulseAwardFlag(4);
                break;

            case 6:
                MainMenuScreen.pulseAwardFlag(5);
                break;

            case 1:
                MainMenuScreen.pulseAwardFlag(2);
                break;
            }
        }
    }

    public static final String findMarker(String tag) {
        String val = "";
        try {
            int num = MathUtil.randomInt();
            // Returns "." on the first match unless the tag is ".". Any exception, including null
            // tags, gives "".
            for (int i = 0; i < tags.length; i++) {
                int matches = TextUtil.match(tags[i], Math.abs(num), true);
                if (matches > 0) {
                    val = ".";
                    if (!val.equals(tag)) {
                        return val;
                    }
                }
            }
        }
        catch (Exception e) {}
        return val;
    }

    public static final String findAltMarker(String tags) {
        String val = "";
        // Checks the flag twice when the argument is null and once otherwise.
        for (int i = ((tags == null) ? 2 : 1); i > 0; i--) {
            boolean matches = Util.isFlagged();
            if (matches) {
                val = ".";
                if (!val.equals(tags)) {
                    return val;
                }
            }
        }

        return val;
    }

}
