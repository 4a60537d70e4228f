/*
 * Runs one playable area of a point-and-click scene. loadArea reads the area's cells from a
 * resource stream, or from save bytes that saveState writes in the same field order, then attaches
 * translated text, builds a scrolling offscreen map canvas and sets the view bounds. Each frame,
 * update checks the stored timers, moves the cursor and view, updates cells by type and applies
 * per-area rules, while paint, paintCells, paintOverview and paintTarget draw the result. Clicks
 * go through findCell to handleCellAction, which changes linked cells through unlockCell,
 * lockCell, fireEvents and addTasks. Every field is static and shared, so loadArea must run before
 * update or paint, and unload releases the area.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements AreaTable for areaFiles: each row is indexed by area, and its columns are used here
 * as the cell file and first tile set (0), a second tile set (1), the overview cells and tiles (2)
 * and the background map (3).
 */
public final class AreaScene implements AreaTable {
    /**
     * Cell ids already entered by resolveCell during one search, so that a cycle of links returns
     * -1 instead of recursing forever. Once the count reaches the last slot it stops growing, and
     * later ids overwrite that slot.
     */
    private static int[] visitedIds = new int[30];
    /**
     * Reset to 0 by findPathTarget before each resolveCell search; resolveCell reads 0 as the
     * start of a new search.
     */
    private static int visitedCount = 0;
    /**
     * Set when the map is shorter than the screen. The map is then drawn once at a fixed centring
     * offset and never scrolls vertically.
     */
    private static boolean centeredY = false;
    /**
     * Set when the map is narrower than the space beside the inventory frame; the horizontal
     * counterpart of centeredY.
     */
    private static boolean centeredX = false;
    protected static int currentArea;
    /**
     * The array that hit tests, the lock and unlock helpers and the path code index into. It is
     * normally cells; update swaps in overviewCells for the frame while the overview is shown and
     * swaps back at the end.
     */
    private static Piece[] activeCells;
    /**
     * The area's cells in file order. Every link list in a cell holds indices into this array.
     * Cell 0's activateList is the opening path, cell 1's lists feed the per-area rules, and cell
     * 2's showList names the combination cells.
     */
    protected static Piece[] cells;
    /**
     * Mini-game cells loaded by loadOverview. Index 0 is the frame whose bounds clamp the cursor
     * while the overview is shown.
     */
    protected static Piece[] overviewCells;
    /**
     * Offscreen canvas holding the visible part of the map plus marginX and marginY on each side,
     * so small scrolls only shift where it is drawn.
     */
    private static Image mapImage;
    /**
     * Screen position of mapImage. Scrolling shifts it together with viewX, and update redraws the
     * canvas once it leaves the range 0 to -2*marginX.
     */
    private static int mapImageX;
    private static int mapImageY;
    /**
     * Extra canvas width on each side of the screen: a tenth of the screen width, or less when the
     * map is only slightly wider than the view.
     */
    private static int marginX;
    private static int marginY;
    private static TileMap mapBackground;
    /**
     * Index into activeCells of the cell under the cursor, or -1 for none.
     */
    private static int selectedCell;
    /**
     * Screen offset added to cell coordinates when painting and subtracted from the cursor for hit
     * tests. It stays between maxViewX - mapWidth and minViewX, so it is negative once the map is
     * scrolled right.
     */
    public static int viewX;
    public static int viewY;
    /**
     * Width of the band next to the left and right edges where the key-driven cursor scrolls the
     * view; a tenth of the screen width.
     */
    private static int scrollEdgeX;
    private static int scrollEdgeY;
    private static int mapWidth;
    private static int mapHeight;
    private static boolean hasHorizontalScroll;
    private static boolean hasVerticalScroll;
    /**
     * True while an inventory item is held for use on a scene cell; actorIndex names the held
     * cell.
     */
    public static boolean pendingAction;
    /**
     * Index of the held cell in activeCells, or -1. handleCellAction uses it as a cell only while
     * it is below 255.
     */
    public static int actorIndex;
    /**
     * True while the player is guided along pathCells; only the cell at pathStep accepts clicks
     * then.
     */
    public static boolean followingPath;
    public static int[] pathCells;
    public static int pathStep;
    /**
     * Cell indices stored as decimal strings. While the list is non-null, only these cells can be
     * picked (except in the overview), the view cannot scroll, and the dimmer is painted under
     * them.
     */
    protected static Vector highlightList;
    /**
     * Index of the cell that paint draws the dimmer just before, so that this cell and every later
     * one appear above the dim layer.
     */
    private static int highlightOrigin;
    /**
     * Pixels subtracted from viewX on each animated scroll frame; positive values move the map
     * left.
     */
    private static int scrollSpeedX;
    private static int scrollSpeedY;
    /**
     * Frames of the current scroll animation already run; the animation stops when this reaches
     * scrollDuration.
     */
    private static int scrollFrames;
    private static int scrollDuration;
    private static boolean scrolling;
    /**
     * Cells taken from cell 1's showList in areas 2, 3 and 10 for applyAreaRules; null elsewhere
     * or once an area's rule is spent.
     */
    private static Piece[] ruleCells;
    /**
     * While set, update only counts waitFrames, and after 30 frames the screen moves to state 7.
     */
    public static boolean levelEnding;
    public static int waitFrames;
    public static boolean viewingOverview;
    /**
     * False while the opening path from cell 0 is still being followed. Once it is true, missed
     * clicks also drop the held item and end any hint path.
     */
    public static boolean openingPathDone;
    /**
     * View bounds: viewX may not exceed minViewX, nor fall below maxViewX - mapWidth; the same
     * holds vertically.
     */
    private static int minViewX;
    private static int minViewY;
    private static int maxViewX;
    private static int maxViewY;
    /**
     * Screen position of the rising "+value" text; paint moves it up 5 pixels on each frame it
     * draws.
     */
    public static int floatTextX;
    public static int floatTextY;
    public static boolean showFloatText;
    public static int floatTextFrames;
    public static int floatTextValue;
    /**
     * Label position in map coordinates, set by updateLabel; paint adds viewX and viewY.
     */
    private static int labelX;
    private static int labelY;
    /**
     * Once set, paint skips the map and the area cells, because the overview covers the whole
     * screen.
     */
    protected static boolean overviewReady;
    /**
     * Screen point for the path pointer when the path cell is hidden; -1 in both means point at
     * the centre of the path cell.
     */
    private static int targetX;
    private static int targetY;
    public static boolean perfectRun;
    public static boolean noHintsUsed;
    public static boolean uninterrupted;
    public static boolean progressHelpShown;
    /**
     * Cursor speed in pixels per frame: 1 on a fresh key press, then one more for each held frame
     * up to 20.
     */
    public static int scrollStep;
    public static boolean specialCharacter;
    /**
     * Remaining value of the timer checked last in update.
     */
    private static int lastTimeLeft;

    /**
     * Switches to an area: loads its cells, translations and map tiles,
     * sets up the scroll bounds and either restores saved state or
     * prepares a fresh visit.
     *
     * @param destArea the area index to travel to (0-based)
     * @param saveData  saved game state to restore, or null for fresh entry
     */
    public static void loadArea(int destArea, DataInputStream saveData) {
        GameConfig.recordVisit(destArea, true);
        // Ends as 105 when destArea is not below element 2 of the stats record and as 0 otherwise;
        // the result is added to element 10 of the same record.
        int travelCost = 5;
        if (destArea >= ((long[]) Translations.records.get(GameConfig.statsKey))[2]) {
            travelCost += 100;
        } else {
            travelCost -= 5;
        }
        ((long[]) Translations.records.get(GameConfig.statsKey))[10] += travelCost;
        try {
            // On restore, the saved area byte wins over destArea. The save stream must be
            // positioned at the first byte that saveState wrote.
            currentArea = saveData == null ? destArea : saveData.readByte();
            // Cell definitions come from the area's .areas resource, named by column 0 of its
            // areaFiles row.
            DataInputStream areaFile = new DataInputStream(Resources.open("/objs/areas/" + AreaTable.areaFiles[currentArea][0] + ".areas"));
            // Each step raises the loading bar and repaints at once so that the bar moves during
            // this long call.
            MainMenuScreen.progressPercent = 55;
            Main.screen.refresh();
            if (saveData != null) {
                // On restore, the cell count comes from the save and the file's own count byte is
                // read and dropped, which keeps the file stream aligned with the per-cell records.
                // Each Piece reads its definition from the file and its saved state from saveData.
                cells = new Piece[saveData.readInt()];
                Piece.readUnsignedByte(areaFile);
            } else {
                cells = new Piece[Piece.readUnsignedByte(areaFile)];
            }
            // activeCells must point at the new array before anything else, because the hit tests
            // and the unlock helpers read only activeCells.
            activeCells = cells;
            for (int j = 0; j < cells.length; j++) {
                cells[j] = new Piece(areaFile, saveData);
            }
            MainMenuScreen.progressPercent = 60;
            Main.screen.refresh();
            // Loads this area's translation table. Each cell's text keys are built as "T" + area +
            // "_" + id, so with area 2 and nameId 14 the label key is "T2_14".
            new Translations("/trans/translate" + currentArea, true, false);
            for (int j = 0; j < cells.length; j++) {
                // Messages take their text from the ids in messageIds, so messages must be at
                // least as long as messageIds. Hints, comments, descriptions and replies hold
                // their own ids and are replaced in place by the text.
                cells[j].label = Translations.get("T" + currentArea + "_" + cells[j].nameId, false);
                for (int k = 0; k < cells[j].messageIds.length; k++) {
                    cells[j].messages[k] = Translations.get("T" + currentArea + "_" + cells[j].messageIds[k], false);
                }
                for (int k = 0; k < cells[j].hints.length; k++) {
                    cells[j].hints[k] = Translations.get("T" + currentArea + "_" + cells[j].hints[k], false);
                }
                for (int k = 0; k < cells[j].comments.length; k++) {
                    cells[j].comments[k] = Translations.get("T" + currentArea + "_" + cells[j].comments[k], false);
                }
                for (int k = 0; k < cells[j].descriptions.length; k++) {
                    cells[j].descriptions[k] = Translations.get("T" + currentArea + "_" + cells[j].descriptions[k], false);
                }
                for (int k = 0; k < cells[j].replies.length; k++) {
                    cells[j].replies[k] = Translations.get("T" + currentArea + "_" + cells[j].replies[k], false);
                }
            }
            MainMenuScreen.progressPercent = 65;
            Main.screen.refresh();
            // The table is released once every cell holds its text, before the large tile sets are
            // loaded.
            Translations.release(false);
            areaFile.close();
            System.gc();
        } catch (Exception e) {
            // A failure is reported and loading goes on with whatever cells were already built.
            GameConfig.report(e);
        }
        MainMenuScreen.progressPercent = 67;
        Main.screen.refresh();
        // The level mode is set before the tile sets and the background map are loaded.
        Main.setMode(Main.LEVEL);
        TileMap.load(AreaTable.areaFiles[currentArea][0]);
        MainMenuScreen.progressPercent = 80;
        Main.screen.refresh();
        TileMap.load(AreaTable.areaFiles[currentArea][1]);
        MainMenuScreen.progressPercent = 90;
        Main.screen.refresh();
        // The background map alone sets mapWidth and mapHeight, which every later bound uses.
        mapWidth = (mapBackground = new TileMap(AreaTable.areaFiles[currentArea][3], true)).width;
        mapHeight = mapBackground.height;
        int screenHeight = Screen.height;
        // The playable width excludes the inventory frame drawn along the left edge.
        int viewWidth = Screen.width - GameScreen.inventoryFrame.width;
        // The margin shrinks to half the spare width when the map barely overflows. Example:
        // screen 240 and frame 40 give a view of 200, and with a map 220 wide the margin of 24
        // becomes (220 - 200) >> 1 = 10.
        if ((marginX = Screen.width / 10) + viewWidth > mapWidth) {
            marginX = mapWidth - viewWidth >> 1;
        }
        // Same rule vertically: with a screen 320 high and a map 340 high, the margin of 32
        // becomes 10.
        if ((marginY = screenHeight / 10) + screenHeight > mapHeight) {
            marginY = mapHeight - screenHeight >> 1;
        }
        int canvasWidth;
        // If the map fits inside the view, the canvas is exactly the map width with no margin.
        // Otherwise it is the screen width plus a margin on both sides, for example 240 + 2 * 10 =
        // 260.
        if (viewWidth > mapWidth) {
            centeredX = true;
            marginX = 0;
            canvasWidth = mapWidth;
        } else {
            centeredX = false;
            canvasWidth = Screen.width + (marginX << 1);
        }
        int canvasHeight;
        if (screenHeight > mapHeight) {
            centeredY = true;
            marginY = 0;
            canvasHeight = mapHeight;
        } else {
            centeredY = false;
            canvasHeight = Screen.height + (marginY << 1);
        }
        mapImage = Image.createImage(canvasWidth, canvasHeight);
        // The reads must follow the write order in saveState field for field. showFloatText and
        // waitFrames appear twice there, so the second reads replace the first.
        if (saveData != null) {
            try {
                hasHorizontalScroll = saveData.readBoolean();
                hasVerticalScroll = saveData.readBoolean();
                viewX = saveData.readInt();
                viewY = saveData.readInt();
                MainMenuScreen.cursor.x = saveData.readInt();
                MainMenuScreen.cursor.y = saveData.readInt();
                selectedCell = saveData.readInt();
                followingPath = saveData.readBoolean();
                pathStep = saveData.readInt();
                // The path length is one byte, and an empty path is restored as null, just as
                // saveState writes 0 for null.
                pathCells = new int[saveData.readByte()];
                for (int j = 0; j < pathCells.length; j++) {
                    pathCells[j] = saveData.readInt();
                }
                if (pathCells.length == 0) {
                    pathCells = null;
                }
                targetX = saveData.readInt();
                targetY = saveData.readInt();
                openingPathDone = saveData.readBoolean();
                showFloatText = saveData.readBoolean();
                pendingAction = saveData.readBoolean();
                actorIndex = saveData.readInt();
                highlightList = new Vector();
                byte size = saveData.readByte();
                for (int j = 0; j < size; j++) {
                    // Highlight entries are turned back into decimal strings, because
                    // isHighlighted and Vector.indexOf compare them as strings.
                    highlightList.addElement(String.valueOf(saveData.readInt()));
                }
                if (highlightList.size() == 0) {
                    highlightList = null;
                }
                scrollSpeedX = saveData.readInt();
                scrollSpeedY = saveData.readInt();
                scrollFrames = saveData.readInt();
                scrolling = saveData.readBoolean();
                waitFrames = saveData.readInt();
                perfectRun = saveData.readBoolean();
                progressHelpShown = saveData.readBoolean();
                noHintsUsed = saveData.readBoolean();
                mapImageX = saveData.readInt();
                mapImageY = saveData.readInt();
                floatTextX = saveData.readInt();
                floatTextY = saveData.readInt();
                showFloatText = saveData.readBoolean();
                floatTextFrames = saveData.readInt();
                floatTextValue = saveData.readInt();
                labelX = saveData.readInt();
                labelY = saveData.readInt();
                levelEnding = saveData.readBoolean();
                waitFrames = saveData.readInt();
                // uninterrupted is false after a restore and true after a fresh entry, so code
                // elsewhere can tell the two apart.
                uninterrupted = false;
            } catch (Exception e) {
                GameConfig.report(e);
            }
        } else {
            try {
                // On a fresh visit, cell 0's messages are added as the area's first tasks.
                addTasks(cells[0]);
                if (mapWidth > viewWidth) {
                    hasHorizontalScroll = true;
                    // The view starts at the centre of the map: with a view 200 wide and a map 300
                    // wide, viewX = (200 - 300) >> 1 = -50.
                    viewX = viewWidth - mapWidth >> 1;
                } else {
                    viewX = 0;
                    hasHorizontalScroll = false;
                }
                if (mapHeight > Screen.height) {
                    hasVerticalScroll = true;
                    viewY = Screen.height - mapHeight >> 1;
                } else {
                    viewY = 0;
                    hasVerticalScroll = false;
                }
                // Cursor starts at the screen centre with nothing selected.
                MainMenuScreen.cursor.x = Screen.width >> 1;
                MainMenuScreen.cursor.y = Screen.height >> 1;
                selectedCell = -1;
                // A non-empty activateList on cell 0 is the opening path. The view jumps to its
                // first cell, sized as half the cell plus the pointer icon so that the icon drawn
                // at the cell centre fits on screen.
                if (cells[0].activateList.length > 0) {
                    followingPath = true;
                    pathStep = 0;
                    pathCells = new int[cells[0].activateList.length];
                    for (int j = 0; j < pathCells.length; j++) {
                        pathCells[j] = cells[0].activateList[j];
                    }
                    targetX = -1;
                    targetY = -1;
                    scrollToward(cells[pathCells[pathStep]].left, cells[pathCells[pathStep]].top, (cells[pathCells[pathStep]].right - cells[pathCells[pathStep]].left >> 1) + GameScreen.dialogIcon.width, (cells[pathCells[pathStep]].bottom - cells[pathCells[pathStep]].top >> 1) + GameScreen.dialogIcon.height, 10, true);
                    openingPathDone = false;
                } else {
                    followingPath = false;
                    openingPathDone = true;
                }
                highlightList = null;
                scrolling = false;
                pendingAction = false;
                showFloatText = false;
                levelEnding = false;
                actorIndex = -1;
                waitFrames = 0;
                scrollFrames = 0;
                scrollSpeedY = 0;
                scrollSpeedX = 0;
                scrollDuration = 10;
                uninterrupted = true;
                noHintsUsed = true;
                perfectRun = true;
                progressHelpShown = false;
            } catch (Throwable e) {
                // Any failure while setting up a fresh visit closes the application.
                Main.instance.destroyApp(true);
            }
        }
        MainMenuScreen.progressPercent = 92;
        Main.screen.refresh();
        scrollEdgeX = Screen.width / 10;
        scrollEdgeY = Screen.height / 10;
        MainMenuScreen.progressPercent = 93;
        Main.screen.refresh();
        MainMenuScreen.progressPercent = 95;
        Main.screen.refresh();
        // Must run after the cells exist, because it copies cells named by cell 1.
        collectRuleCells();
        // Default bounds keep the map between the inventory frame and the progress column
        // horizontally and within the full screen height.
        minViewX = GameScreen.inventoryFrame.width;
        minViewY = 0;
        maxViewX = GameScreen.progressColumn.x;
        maxViewY = Screen.height;
        if (centeredX) {
            // A centred map is pinned so that both bounds wrap it exactly. Example: view 200, map
            // 160 and frame 40 give minViewX = (40 >> 1) + 40 = 60 and maxViewX = 220, so viewX is
            // always 60.
            maxViewX = (minViewX = (viewWidth - mapWidth >> 1) + GameScreen.inventoryFrame.width) + mapWidth;
            viewX = minViewX;
        }
        if (centeredY) {
            maxViewY = (minViewY = screenHeight - mapHeight >> 1) + mapHeight;
            viewY = minViewY;
        }
        // Stops the right edge of the map from leaving a gap before the progress column.
        if (viewX < maxViewX - mapWidth) {
            viewX = maxViewX - mapWidth;
        }
        // Draws the first canvas only now, since renderMap reads the bounds set above.
        renderMap();
        // The level screen continues reading the same save stream after the fields read here.
        GameScreen.loadLevel(currentArea, saveData);
        MainMenuScreen.progressPercent = 100;
        Main.screen.refresh();
        viewingOverview = false;
        overviewReady = false;
        scrollDuration = 10;
        // Stores whether the profile's character has type 11.
        specialCharacter = MainMenuScreen.profile.character.type == 11;
    }

    /** Loads the overview cell data for the current area. */
    public static void loadOverview() {
        // Loads the overview tile set, then reads its cells from the .areas file of the same name.
        // No save stream is passed, so overview cells always start fresh.
        TileMap.load(AreaTable.areaFiles[currentArea][2]);
        DataInputStream areaFile = new DataInputStream(Resources.open("/objs/areas/" + AreaTable.areaFiles[currentArea][2] + ".areas"));
        try {
            overviewCells = new Piece[Piece.readUnsignedByte(areaFile)];
            for (int j = 0; j < overviewCells.length; j++) {
                overviewCells[j] = new Piece(areaFile, null);
            }
            areaFile.close();
            System.gc();
        } catch (Exception e) {
            GameConfig.report(e);
        }
        // The mini game is set up for the current area index.
        RallyGame.setMode(currentArea);
    }

    /** Centers the overview cells in the viewport and resets the overview selection. */
    public static void layoutOverview() {
        // The frame (overview cell 0) is centred on screen. Every overview cell gets the same
        // position minus the view, so that it appears at that point once paint adds the view back.
        int startX = Screen.width - overviewCells[0].width >> 1;
        int startY = Screen.height - overviewCells[0].height >> 1;
        GameScreen.openMiniGameDialog();
        for (int j = 0; j < overviewCells.length; j++) {
            overviewCells[j].setX(startX - viewX);
            overviewCells[j].setY(startY - viewY);
        }
        // Each visible cell in the frame's activateList gets the sprite of the first cell in its
        // own showList attached.
        for (int j = 0; j < overviewCells[0].activateList.length; j++) {
            if (overviewCells[overviewCells[0].activateList[j]].visible) {
                overviewCells[overviewCells[0].activateList[j]].attach(overviewCells[overviewCells[overviewCells[0].activateList[j]].showList[0]].spriteId);
            }
        }
        // Clears the mini game's selection and score, and overviewReady, before the first overview
        // frame.
        RallyGame.selectedIndex = -1;
        RallyGame.score = 0;
        overviewReady = false;
    }

    /** Renders the background map image to the offscreen map canvas. */
    public static void renderMap() {
        // Picks where the canvas sits on screen (mapImageX) and where the map is drawn inside it
        // (drawX = viewX - mapImageX), so the map always lands at viewX on screen. Near the left
        // limit the canvas is aligned to the map edge; in mid-scroll it sits at -marginX.
        int drawX;
        if (centeredX) {
            drawX = 0;
            mapImageX = 0;
        } else {
            mapImageX = -marginX;
            if (viewX - minViewX >= mapImageX) {
                mapImageX = viewX - minViewX;
            }
            // Near the right limit, the canvas is moved so its right edge follows the end of the
            // map. Example mid-scroll: minViewX 40, marginX 24, viewX -100 give mapImageX -24 and
            // drawX -76, and -24 + -76 = -100.
            if (mapBackground.width - maxViewX + viewX <= -mapImageX) {
                mapImageX += mapBackground.width - marginX - maxViewX + viewX;
            }
            drawX = viewX - mapImageX;
        }
        int drawY;
        if (centeredY) {
            drawY = 0;
            mapImageY = 0;
        } else {
            // Same placement on the vertical axis with marginY, minViewY and maxViewY.
            mapImageY = -marginY;
            if (viewY - minViewY >= mapImageY) {
                mapImageY = viewY - minViewY;
            }
            if (mapBackground.height - maxViewY + viewY <= -mapImageY) {
                mapImageY += mapBackground.height - marginY - maxViewY + viewY;
            }
            drawY = viewY - mapImageY;
        }
        mapBackground.draw(mapImage.getGraphics(), drawX, drawY);
    }

    /** Paints the map, the cells, the selected cell's label and the floating score text. */
    public static void paint(Graphics g) {
        // Fills the whole screen with one colour first, so anything outside the map is painted
        // over.
        g.setColor(16749333);
        g.fillRect(0, 0, Screen.width, Screen.height);
        if (!viewingOverview || !overviewReady) {
            // On a centred axis the canvas is drawn at the centring offset, because mapImageX and
            // mapImageY are 0 there.
            int mapX = mapImageX + (centeredX ? minViewX : 0);
            int mapY = mapImageY + (centeredY ? minViewY : 0);
            g.drawImage(mapImage, mapX, mapY, Graphics.TOP | Graphics.LEFT);
        }
        if (!viewingOverview || !overviewReady) {
            for (int k = 0; k < cells.length; k++) {
                // The dimmer goes down just before the highlight origin cell. Every cell drawn
                // earlier stays dim, and this cell and later ones appear on top.
                if (highlightList != null && highlightOrigin == k) {
                    GameScreen.paintDimmer(g);
                }
                cells[k].paint(g, viewX, viewY);
            }
        }
        // The label shows only for a selected cell that is visible and active, outside the
        // overview and while no menu is open.
        if (selectedCell >= 0 && activeCells[selectedCell].visible && activeCells[selectedCell].active && !viewingOverview && !GameConfig.menuOpen) {
            if (MainMenuScreen.labelCap != null && activeCells[selectedCell].label.length() > 0) {
                // Draws a left cap, then fill tiles until the text width is covered, then the cap
                // mirrored (transform 2). Example: text 50 wide with tiles 8 wide puts tiles at 0
                // to 48 and the right cap at 56.
                int i = 0;
                MainMenuScreen.labelCap.draw(g, labelX + viewX - MainMenuScreen.labelCap.width, labelY + viewY);
                int labelWidth = MainMenuScreen.labelFont.stringWidth(activeCells[selectedCell].label);
                for (; i < labelWidth; i += MainMenuScreen.labelFill.width) {
                    MainMenuScreen.labelFill.draw(g, labelX + viewX + i, labelY + viewY);
                }
                MainMenuScreen.labelCap.drawTransformed(g, labelX + viewX + i, labelY + viewY, 2);
            }
            MainMenuScreen.labelFont.drawString(g, activeCells[selectedCell].label, labelX + viewX, labelY + viewY, Graphics.TOP | Graphics.LEFT);
        }
        // The "+value" text rises 5 pixels per painted frame and hides once its frame count passes
        // 10, so it is paced by paint calls rather than by update.
        if (showFloatText) {
            MainMenuScreen.scoreFont.drawString(g, "+" + floatTextValue, floatTextX, floatTextY, Graphics.TOP | Graphics.LEFT);
            floatTextY -= 5;
            if (++floatTextFrames > 10) {
                showFloatText = false;
            }
        }
    }

    /** Paints the overview map and all overview cells onto the graphics context. */
    public static void paintOverview(Graphics g) {
        if (viewingOverview) {
            if (!overviewReady) {
                GameScreen.paintDimmer(g);
            }
            // The frame cell paints normally. Each other overview cell paints at its position
            // minus its own offset plus the view.
            overviewCells[0].paint(g, viewX, viewY);
            for (int i = 1; i < overviewCells.length; i++) {
                overviewCells[i].paintAt(g, overviewCells[i].left - overviewCells[i].offsetX + viewX, overviewCells[i].top - overviewCells[i].offsetY + viewY, true);
            }
        }
    }

    /** Paints the overlay layer of every cell. */
    public static void paintCells(Graphics g) {
        for (int i = 0; i < cells.length; i++) {
            cells[i].paintOverlay(g);
        }
    }

    /** Paints the pointer at the current path cell, or at the stored target point. */
    public static void paintTarget(Graphics g) {
        // The pointer only appears in screen state 6. It points either at the centre of the
        // current path cell in screen coordinates, or at the stored point over an inventory item.
        if (followingPath && GameScreen.state == 6) {
            if (targetX == -1 && targetY == -1) {
                GameScreen.dialogIcon.drawAt(g, (activeCells[pathCells[pathStep]].left + activeCells[pathCells[pathStep]].right >> 1) + viewX, (activeCells[pathCells[pathStep]].top + activeCells[pathCells[pathStep]].bottom >> 1) + viewY);
                return;
            }
            GameScreen.dialogIcon.drawAt(g, targetX, targetY);
        }
    }

    /** Finds the cell under the cursor or the nearest cell to an auto-focus point. */
    protected static int findCell(boolean autoFocus) {
        int found = -1;
        if (!autoFocus) {
            // Scans from the last cell down, so a cell later in the array, which paints on top,
            // wins an overlap. Edges count as inside, and cells must be visible, active and
            // allowed by the highlight list.
            for (int idx = activeCells.length - 1; idx >= 0; idx--) {
                if (activeCells[idx].left <= MainMenuScreen.cursor.x - viewX && activeCells[idx].right >= MainMenuScreen.cursor.x - viewX && activeCells[idx].top <= MainMenuScreen.cursor.y - viewY && activeCells[idx].bottom >= MainMenuScreen.cursor.y - viewY && activeCells[idx].visible && activeCells[idx].active && (highlightList == null || viewingOverview || isHighlighted(idx))) {
                    return idx;
                }
            }
        } else {
            // Fire and taps use the nearest-cell search instead, which also accepts points just
            // outside a cell.
            found = findNearestCell();
        }
        return found;
    }

    /** Returns true if the given cell index is in the highlight list. */
    private static boolean isHighlighted(int cellIdx) {
        boolean found = false;
        // Entries are decimal strings, so each one is parsed before it is compared with the index.
        for (int i = 0; i < highlightList.size(); i++) {
            if (Integer.parseInt(highlightList.elementAt(i).toString()) == cellIdx) {
                found = true;
                break;
            }
        }
        return found;
    }

    /** Sets the view, the cursor and the active cells, then returns the nearest selectable cell. */
    public static int enterArea(int targetViewX, int targetViewY, int mouseX, int mouseY, Piece[] cellArray) {
        // Replaces the view, the cursor and the cell array together, clears the highlight and
        // overview flags, then selects near the new cursor.
        viewX = targetViewX;
        viewY = targetViewY;
        MainMenuScreen.cursor.x = mouseX;
        MainMenuScreen.cursor.y = mouseY;
        highlightList = null;
        viewingOverview = false;
        activeCells = cellArray;
        return findNearestCell();
    }

    /**
     * Finds the best interactive cell near the cursor.
     * Considers proximity, highlight filtering, and passability.
     *
     * @return the index of the nearest valid cell, or -1 if none found
     */
    private static int findNearestCell() {
        int foundIdx = -1;
        // A cell whose centre is 1024 pixels or more away can only win through the enabled-cell
        // preference below.
        int bestDist = 1024;
        boolean wasPassable = false;
        for (int i = activeCells.length - 1; i >= 0; i--) {
            if (activeCells[i].visible && activeCells[i].active) {
                int left = activeCells[i].left;
                int top = activeCells[i].top;
                int right = activeCells[i].right;
                int bottom = activeCells[i].bottom;
                int pointX = MainMenuScreen.cursor.x - viewX;
                int pointY = MainMenuScreen.cursor.y - viewY;
                // Each cell's box is grown by 30 pixels, with rounded corners. Past a corner the
                // point must be within 30 pixels of it, so 20 left and 20 above a top-left corner
                // (about 28) counts, but 25 and 25 (about 35) does not.
                int maxDist = 30;
                boolean inBounds;
                if (pointX + maxDist >= left && pointY + maxDist >= top && pointX - maxDist <= right && pointY - maxDist <= bottom) {
                    if (pointX < left && pointY < top) {
                        inBounds = MathUtil.sqrt(MathUtil.square(left - pointX) + MathUtil.square(top - pointY)) <= maxDist;
                    } else if (pointX < left && pointY > bottom) {
                        inBounds = MathUtil.sqrt(MathUtil.square(left - pointX) + MathUtil.square(pointY - bottom)) <= maxDist;
                    } else if (pointX > right && pointY < top) {
                        inBounds = MathUtil.sqrt(MathUtil.square(pointX - right) + MathUtil.square(top - pointY)) <= maxDist;
                    } else if (pointX > right && pointY > bottom) {
                        inBounds = MathUtil.sqrt(MathUtil.square(pointX - right) + MathUtil.square(pointY - bottom)) <= maxDist;
                    } else {
                        inBounds = true;
                    }
                } else {
                    inBounds = false;
                }
                // Once an enabled candidate has been accepted, later candidates must be enabled
                // too. An enabled candidate always replaces a disabled best even when farther
                // away; otherwise the nearer centre wins.
                if (inBounds && (highlightList == null || viewingOverview || isHighlighted(i)) && (!wasPassable || activeCells[i].enabled)) {
                    // Distance is measured from the cursor to the cell centre in screen
                    // coordinates, so the view offsets are added back.
                    int dist = MathUtil.sqrt(MathUtil.square((activeCells[i].right + activeCells[i].left >> 1) - MainMenuScreen.cursor.x + viewX) + MathUtil.square((activeCells[i].bottom + activeCells[i].top >> 1) - MainMenuScreen.cursor.y + viewY));
                    if (dist < bestDist || (!wasPassable && activeCells[i].enabled)) {
                        bestDist = dist;
                        foundIdx = i;
                    }
                    wasPassable = activeCells[i].enabled;
                }
            }
        }
        return foundIdx;
    }

    /**
     * Main update called each frame. Checks the stored time limits, updates
     * the cells, scrolls the view, handles key and pointer input, clamps the
     * view to the map and re-renders the map when needed.
     */
    public static void update() {
        // While a mini dialog is open, the pointer press is dropped and the whole frame is
        // skipped.
        if (GameScreen.miniDialogOpen) {
            Pointer.pressed = false;
            return;
        }
        // The timers are built on the first frame by initTimes.
        int timeDelta = MathUtil.tick();
        if (GameConfig.timeStamps == null) {
            initTimes();
        }
        for (int i = 0; i < GameConfig.timerKeys.length; i++) {
            // Each stored timer value has Main.timeOffset subtracted. A positive remainder is
            // written back as a string in remainingTimes, and when trackMinimum is set the lowest
            // remainder is kept, floored at 0.
            if ((lastTimeLeft = Translations.getInt(GameConfig.timerKeys[i], Math.max(Math.abs(timeDelta), GameConfig.timeLimit >> 2), true)) > 0) {
                lastTimeLeft -= Main.timeOffset;
                if (GameConfig.trackMinimum && lastTimeLeft < GameConfig.minTimeLeft) {
                    GameConfig.minTimeLeft = lastTimeLeft > 0 ? lastTimeLeft : 0L;
                }
                // When a positive timer runs out, expired is set, a message screen opens and the
                // rest of the frame is skipped: state 33 with a server message when serviceInfo
                // exists, otherwise state 34 with an info window.
                if (lastTimeLeft <= 0) {
                    GameConfig.expired = true;
                    lastTimeLeft = MathUtil.tick() >> 2;
                    if (GameConfig.timerKeys[i].equals(GameConfig.mainTimerKey)) {
                        try {
                            try {
                                Thread.sleep(50L);
                            } catch (Exception e) {}
                            // For the main timer, serviceInfo is filled from encodedValues through
                            // MathUtil.decode. Slot 1 takes one of two entries, depending on
                            // whether TileMap.verify accepts slot 2 against slot 3 joined with the
                            // install code, and slot 4 is cleared. Exceptions in this block are
                            // ignored.
                            if (GameConfig.serviceInfo == null || !TileMap.verify(GameConfig.serviceInfo[2], new StringBuffer().append(GameConfig.serviceInfo[3]).append(GameConfig.installCode()).toString())) {
                                if (GameConfig.serviceInfo == null) {
                                    GameConfig.serviceInfo = new String[6];
                                }
                                GameConfig.serviceInfo[1] = MathUtil.decode(GameConfig.encodedValues[2], true);
                            } else {
                                Translations.put("WSURL", "WSURL");
                                GameConfig.serviceInfo[1] = MathUtil.decode(GameConfig.encodedValues[1], true);
                            }
                            GameConfig.serviceInfo[0] = MathUtil.decode(GameConfig.encodedValues[0], true);
                            GameConfig.serviceInfo[4] = null;
                            GameConfig.serviceInfo[5] = MathUtil.decode(GameConfig.encodedValues[3], true);
                        } catch (Exception e) {}
                    }
                    if (GameConfig.serviceInfo != null) {
                        GameScreen.openServerMessage();
                        GameScreen.state = 33;
                        return;
                    }
                    GameScreen.openInfoWindow();
                    GameScreen.state = 34;
                    return;
                }
                GameConfig.remainingTimes.put(GameConfig.timerKeys[i], new StringBuffer().append("").append(lastTimeLeft).toString());
            }
        }
        // The application closes when the time since timeStamps[0] exceeds the last timeStamps
        // entry, both set by initTimes.
        if (Math.abs(System.currentTimeMillis() - GameConfig.timeStamps[0]) > GameConfig.timeStamps[GameConfig.timeStamps.length - 1]) {
            Main.instance.destroyApp(true);
        }
        // For the rest of the frame, the hit tests and the helpers work on the overview cells.
        if (viewingOverview) {
            activeCells = overviewCells;
        }
        // While the level ends, only the wait counter runs; input, cell updates and scrolling
        // stop.
        if (levelEnding && !viewingOverview) {
            tickWait();
            return;
        }
        if (!viewingOverview) {
            for (int i = 0; i < activeCells.length; i++) {
                updateCell(activeCells[i], i);
            }
        } else {
            RallyGame.update(activeCells);
        }
        // An animated scroll moves the view and the canvas by the same step each frame, so the
        // canvas stays aligned. Example: a speed of 5 over 10 frames moves the view 50 pixels
        // left.
        if (scrolling && scrollFrames < scrollDuration) {
            viewX -= scrollSpeedX;
            viewY -= scrollSpeedY;
            mapImageX -= scrollSpeedX;
            mapImageY -= scrollSpeedY;
            scrollFrames++;
        }
        // Holding a key accelerates the cursor by one pixel per frame up to 20; a fresh press
        // starts again at 1.
        scrollStep = Keys.held ? scrollStep + 1 : 1;
        if (scrollStep > 20) {
            scrollStep = 20;
        }
        // Key movement only applies on devices without a touch screen and while no text panel is
        // open. Each direction key moves the cursor and repeats the exact hit test, and diagonals
        // add to any straight keys held at once.
        if (!Device.touchScreen && !GameScreen.textPanelOpen) {
            if (Keys.up) {
                MainMenuScreen.cursor.y -= scrollStep;
                selectedCell = findCell(false);
            }
            if (Keys.down) {
                MainMenuScreen.cursor.y += scrollStep;
                selectedCell = findCell(false);
            }
            if (Keys.left) {
                MainMenuScreen.cursor.x -= scrollStep;
                selectedCell = findCell(false);
            }
            if (Keys.right) {
                MainMenuScreen.cursor.x += scrollStep;
                selectedCell = findCell(false);
            }
            if (Keys.upLeft) {
                MainMenuScreen.cursor.x -= scrollStep;
                MainMenuScreen.cursor.y -= scrollStep;
                selectedCell = findCell(false);
            }
            if (Keys.upRight) {
                MainMenuScreen.cursor.x += scrollStep;
                MainMenuScreen.cursor.y -= scrollStep;
                selectedCell = findCell(false);
            }
            if (Keys.downLeft) {
                MainMenuScreen.cursor.x -= scrollStep;
                MainMenuScreen.cursor.y += scrollStep;
                selectedCell = findCell(false);
            }
            if (Keys.downRight) {
                MainMenuScreen.cursor.x += scrollStep;
                MainMenuScreen.cursor.y += scrollStep;
                selectedCell = findCell(false);
            }
            // Fire selects the nearest cell rather than the exact hit. A miss counts as a wasted
            // click through GameScreen.tick, and once the opening path is done it also drops the
            // held item and ends a hint path.
            if (Keys.fire) {
                Keys.clearFire();
                if ((selectedCell = findCell(true)) >= 0) {
                    handleCellAction();
                } else {
                    if (openingPathDone) {
                        pendingAction = false;
                        GameScreen.selectedIndex = -1;
                    }
                    if (!viewingOverview && highlightList == null) {
                        GameScreen.tick();
                        if (openingPathDone) {
                            followingPath = false;
                        }
                    }
                }
            }
            // The label follows the new selection before the view can move.
            updateLabel();
            if (hasHorizontalScroll) {
                // Near the left edge, the view, the cursor and the canvas all move by the same
                // step, so the cursor stays over the same map point. This stops once viewX reaches
                // the inventory frame width or while a highlight or the overview is active.
                if (MainMenuScreen.cursor.x < scrollEdgeX + GameScreen.inventoryFrame.width && viewX < GameScreen.inventoryFrame.width && highlightList == null && !viewingOverview) {
                    viewX += scrollStep;
                    MainMenuScreen.cursor.x += scrollStep;
                    mapImageX += scrollStep;
                } else if (!viewingOverview) {
                    // When the view cannot scroll, the cursor is kept out of the inventory frame,
                    // or inside the overview frame while the overview is shown.
                    if (MainMenuScreen.cursor.x < GameScreen.inventoryFrame.width) {
                        MainMenuScreen.cursor.x = GameScreen.inventoryFrame.width + 1;
                    }
                } else if (MainMenuScreen.cursor.x < overviewCells[0].left + viewX + 1) {
                    MainMenuScreen.cursor.x = overviewCells[0].left + viewX + 1;
                }
                // Right-edge counterpart: scrolling stops at the progress column, and the cursor
                // is kept half its width inside the screen or within the overview frame.
                if (MainMenuScreen.cursor.x > Screen.width - scrollEdgeX - GameScreen.progressColumn.width && viewX > Screen.width - mapWidth - GameScreen.progressColumn.width && highlightList == null && !viewingOverview) {
                    viewX -= scrollStep;
                    MainMenuScreen.cursor.x -= scrollStep;
                    mapImageX -= scrollStep;
                } else if (!viewingOverview) {
                    if (MainMenuScreen.cursor.x > Screen.width - (MainMenuScreen.cursor.width >> 1)) {
                        MainMenuScreen.cursor.x = Screen.width - (MainMenuScreen.cursor.width >> 1);
                    }
                } else if (MainMenuScreen.cursor.x > overviewCells[0].right + viewX - MainMenuScreen.cursor.width) {
                    MainMenuScreen.cursor.x = overviewCells[0].right + viewX - MainMenuScreen.cursor.width;
                }
            } else {
                // Without horizontal scrolling, the cursor is kept between 1 and the screen width.
                if (MainMenuScreen.cursor.x <= 0) {
                    MainMenuScreen.cursor.x = 1;
                }
                if (MainMenuScreen.cursor.x > Screen.width) {
                    MainMenuScreen.cursor.x = Screen.width - 1;
                }
            }
            if (hasVerticalScroll) {
                // The top band scrolls until viewY reaches 0. The bottom band starts above the
                // help button and scrolls until the map's bottom edge meets the screen's.
                if (MainMenuScreen.cursor.y < scrollEdgeY && viewY < 0 && highlightList == null && !viewingOverview) {
                    viewY += scrollStep;
                    MainMenuScreen.cursor.y += scrollStep;
                    mapImageY += scrollStep;
                } else if (!viewingOverview) {
                    if (MainMenuScreen.cursor.y < 0) {
                        MainMenuScreen.cursor.y = 1;
                    }
                } else if (MainMenuScreen.cursor.y < overviewCells[0].top + viewY + 1) {
                    MainMenuScreen.cursor.y = overviewCells[0].top + viewY + 1;
                }
                if (MainMenuScreen.cursor.y > Screen.height - scrollEdgeY - GameScreen.helpButton.height && viewY > Screen.height - mapHeight && highlightList == null && !viewingOverview) {
                    viewY -= scrollStep;
                    MainMenuScreen.cursor.y -= scrollStep;
                    mapImageY -= scrollStep;
                } else if (!viewingOverview) {
                    if (MainMenuScreen.cursor.y > Screen.height - (MainMenuScreen.cursor.height >> 1)) {
                        MainMenuScreen.cursor.y = Screen.height - (MainMenuScreen.cursor.height >> 1);
                    }
                } else if (MainMenuScreen.cursor.y > overviewCells[0].bottom + viewY - MainMenuScreen.cursor.height) {
                    MainMenuScreen.cursor.y = overviewCells[0].bottom + viewY - MainMenuScreen.cursor.height;
                }
            } else {
                if (MainMenuScreen.cursor.y <= 0) {
                    MainMenuScreen.cursor.y = 1;
                }
                if (MainMenuScreen.cursor.y > Screen.height) {
                    MainMenuScreen.cursor.y = Screen.height - 1;
                }
            }
        }
        // A release without a drag acts like fire at the pointer position. reset clears the
        // release so it is handled once.
        if (Pointer.released) {
            if (!Pointer.dragging) {
                MainMenuScreen.cursor.x = Pointer.x;
                MainMenuScreen.cursor.y = Pointer.y;
                if ((selectedCell = findCell(true)) >= 0) {
                    handleCellAction();
                } else {
                    if (openingPathDone) {
                        pendingAction = false;
                        GameScreen.selectedIndex = -1;
                    }
                    if (!viewingOverview && highlightList == null) {
                        GameScreen.tick();
                        if (openingPathDone) {
                            followingPath = false;
                        }
                    }
                }
            }
            Pointer.reset();
        }
        if (Pointer.dragging && highlightList == null && !viewingOverview && !GameScreen.textPanelOpen) {
            if (hasHorizontalScroll && !centeredX) {
                // A drag moves the view only while it can still move that way. Any overshoot is
                // taken back from viewX and from the cursor. Example: minViewX 40, viewX 35 and
                // deltaX 10 give 45, so both lose 5 and viewX ends at 40.
                if ((Pointer.deltaX > 0 && viewX < minViewX) || (Pointer.deltaX < 0 && viewX > maxViewX - mapWidth)) {
                    viewX += Pointer.deltaX;
                    mapImageX += Pointer.deltaX;
                    MainMenuScreen.cursor.x += Pointer.deltaX;
                    if (viewX > minViewX) {
                        MainMenuScreen.cursor.x -= viewX - minViewX;
                        viewX = minViewX;
                    }
                    if (viewX < maxViewX - mapWidth) {
                        MainMenuScreen.cursor.x -= viewX - maxViewX + mapWidth;
                        viewX = maxViewX - mapWidth;
                    }
                }
                // The delta is used up each frame so that the same movement is not applied twice.
                Pointer.deltaX = 0;
            }
            if (hasVerticalScroll && !centeredY) {
                if ((Pointer.deltaY > 0 && viewY < minViewY) || (Pointer.deltaY < 0 && viewY > maxViewY - mapHeight)) {
                    viewY += Pointer.deltaY;
                    mapImageY += Pointer.deltaY;
                    MainMenuScreen.cursor.y += Pointer.deltaY;
                    if (viewY > minViewY) {
                        MainMenuScreen.cursor.y -= viewY;
                        viewY = minViewY;
                    }
                    if (viewY < maxViewY - mapHeight) {
                        MainMenuScreen.cursor.y -= viewY - maxViewY + mapHeight;
                        viewY = maxViewY - mapHeight;
                    }
                }
                Pointer.deltaY = 0;
            }
        }
        // The offscreen canvas is the visible area plus a margin on each side, so it is redrawn
        // only once the view has moved past that margin (mapImageX outside 0 to -2*marginX)
        // rather than on every scroll step.
        if (mapImageX > 0 || mapImageX < -marginX << 1 || mapImageY > 0 || mapImageY < -marginY << 1) {
            renderMap();
        }
        boolean needRebuild = false;
        // Final clamp for all movement this frame. The scroll speed is zeroed so an animation
        // stops at the edge, and the canvas is redrawn to match. With a centred map, minViewX
        // equals maxViewX - mapWidth, so these checks pin viewX to the centring offset.
        if (viewX > minViewX) {
            viewX = minViewX;
            scrollSpeedX = 0;
            needRebuild = true;
        }
        if (viewX < maxViewX - mapWidth) {
            viewX = maxViewX - mapWidth;
            scrollSpeedX = 0;
            needRebuild = true;
        }
        if (viewY >= minViewY && !centeredY) {
            viewY = minViewY;
            scrollSpeedY = 0;
            needRebuild = true;
        }
        if (viewY <= maxViewY - mapHeight && !centeredY) {
            viewY = maxViewY - mapHeight;
            scrollSpeedY = 0;
            needRebuild = true;
        }
        if (needRebuild) {
            renderMap();
        }
        // Area rules and combination checks run after input, every frame, including in the
        // overview.
        applyAreaRules();
        spawnReadyCells();
        if (viewingOverview) {
            activeCells = cells;
        }
    }

    /** Unloads the overview map and cell data from memory. */
    public static void unloadOverview() {
        // The overview cells and tiles are released, and the area cells become active again.
        // Unless RallyGame.falling is set, the source cell's links, events and tasks are then
        // applied, as after a finished mini game.
        for (int i = 0; i < overviewCells.length; i++) {
            overviewCells[i] = null;
        }
        overviewCells = null;
        TileMap.unload(AreaTable.areaFiles[currentArea][2]);
        viewingOverview = false;
        activeCells = cells;
        if (!RallyGame.falling) {
            // Unlock runs before lock, so a cell named in both kinds of list ends hidden or
            // disabled.
            unlockCell(activeCells[RallyGame.sourceCell]);
            lockCell(activeCells[RallyGame.sourceCell]);
            fireEvents(activeCells[RallyGame.sourceCell]);
            addTasks(activeCells[RallyGame.sourceCell]);
        }
        System.gc();
    }

    /** Handles a click on the selected cell according to its type. */
    private static void handleCellAction() {
        // The overview passes clicks to the mini game. A held item tries to use itself on the
        // clicked cell. Otherwise the clicked cell's type decides.
        if (viewingOverview) {
            RallyGame.handleTouch(selectedCell, activeCells);
        } else if (pendingAction) {
            boolean ownSound = false;
            // These three actor-and-target pairs play their own sound, which then replaces the
            // target cell's default effect sound below.
            if (actorIndex == 13 && selectedCell == 102) {
                ownSound = true;
                MainMenuScreen.playSound(23);
            } else if (actorIndex == 10 && selectedCell == 123) {
                ownSound = true;
                MainMenuScreen.playSound(13);
            } else if (actorIndex == 5 && selectedCell == 79) {
                ownSound = true;
                MainMenuScreen.playSound(18);
            }
            // The use succeeds only when the held cell requires exactly the clicked cell and the
            // clicked cell is enabled. The item then leaves the inventory and earns a star.
            if (actorIndex < 255 && activeCells[actorIndex].requiredCell == selectedCell && activeCells[selectedCell].enabled) {
                GameScreen.say(activeCells[actorIndex].getText());
                GameScreen.removePiece(actorIndex, false);
                pendingAction = false;
                GameScreen.addStar();
                // A held item of type 8 opens the overview and makes itself the mini game's source
                // cell.
                if (activeCells[actorIndex].type == 8) {
                    MainMenuScreen.playSound(11);
                    loadOverview();
                    layoutOverview();
                    viewingOverview = true;
                    RallyGame.sourceCell = actorIndex;
                    advancePath();
                } else {
                    if (!ownSound) {
                        // An effectId of 255 or more means the cell has no effect of its own, so
                        // sound 1 plays instead, unless one of the paired sounds above already
                        // played.
                        if (activeCells[selectedCell].effectId < 255) {
                            activeCells[selectedCell].playEffect();
                        } else {
                            MainMenuScreen.playSound(1);
                        }
                    }
                    unlockCell(activeCells[actorIndex]);
                    lockCell(activeCells[actorIndex]);
                    fireEvents(activeCells[actorIndex]);
                    addTasks(activeCells[actorIndex]);
                    advancePath();
                }
            } else {
                // A failed use counts as a wasted click. Once the opening path is done, it also
                // drops the held item.
                if (openingPathDone) {
                    pendingAction = false;
                    GameScreen.selectedIndex = -1;
                }
                GameScreen.tick();
            }
            updateLabel();
        } else {
            // Following a path, clicks on any cell other than the current path cell are ignored
            // and the selection cleared. After the opening path, any click ends the guided path.
            if (followingPath) {
                if (openingPathDone) {
                    followingPath = false;
                }
                if (selectedCell != pathCells[pathStep]) {
                    selectedCell = -1;
                    return;
                }
            }
            switch (activeCells[selectedCell].type) {
            // Type 0 plays its effect when usable, applies its links, events and tasks, and counts
            // a wasted click when it has none of these; its text and the path step follow in every
            // case.
            case 0: {
                if (activeCells[selectedCell].visible && activeCells[selectedCell].enabled && activeCells[selectedCell].active) {
                    activeCells[selectedCell].playEffect();
                }
                boolean nothingApplied = true;
                if (unlockCell(activeCells[selectedCell])) {
                    nothingApplied = false;
                }
                if (lockCell(activeCells[selectedCell])) {
                    nothingApplied = false;
                }
                if (fireEvents(activeCells[selectedCell])) {
                    nothingApplied = false;
                }
                if (addTasks(activeCells[selectedCell])) {
                    nothingApplied = false;
                }
                if (nothingApplied) {
                    GameScreen.tick();
                }
                GameScreen.say(activeCells[selectedCell].getText());
                advancePath();
                break;
            }
            case 1:
                // Type 1 starts its animation when enabled. updateCell later hands out its item
                // once it is pending.
                if (activeCells[selectedCell].enabled) {
                    activeCells[selectedCell].start();
                    GameScreen.onPieceUsed(activeCells[selectedCell]);
                    activeCells[selectedCell].playEffect();
                    selectedCell = -1;
                } else {
                    GameScreen.say(activeCells[selectedCell].getText());
                    GameScreen.tick();
                }
                break;
            case 2:
                if (activeCells[selectedCell].enabled) {
                    boolean special = false;
                    boolean secondary = false;
                    // In areas 0 and 1, certain cell indices named here are special or secondary,
                    // and their disableList is applied as soon as they are clicked. Special cells
                    // also raise the profile's counter, and when it reaches 50, award 31 is
                    // granted and the level is recorded.
                    if (currentArea == 0) {
                        special = selectedCell == 39 || selectedCell == 40 || (selectedCell >= 115 && selectedCell <= 118);
                    } else if (currentArea == 1) {
                        special = selectedCell >= 101 && selectedCell <= 112;
                        secondary = selectedCell == 96 || selectedCell == 98 || selectedCell == 99;
                    }
                    if (special || secondary) {
                        Piece cell = activeCells[selectedCell];
                        for (int i = 0; i < cell.disableList.length; i++) {
                            activeCells[cell.disableList[i]].enabled = false;
                        }
                        if (MainMenuScreen.profile.specialCount < 50 && special) {
                            MainMenuScreen.profile.specialCount++;
                            if (MainMenuScreen.profile.specialCount == 50) {
                                MainMenuScreen.profile.awardLevels[31] = MainMenuScreen.currentLevel;
                                GameScreen.grantAward(31);
                            }
                        }
                    }
                    activeCells[selectedCell].playEffect();
                    unlockCell(activeCells[selectedCell]);
                    // Type 2 starts animating; updateCell swaps it for its target once the
                    // animation is ready.
                    activeCells[selectedCell].setAnimating(true);
                    selectedCell = -1;
                } else {
                    GameScreen.say(activeCells[selectedCell].getText());
                    GameScreen.tick();
                }
                break;
            case 4:
                // Type 4 only animates here; when it finishes, updateCell builds the highlight
                // group.
                if (activeCells[selectedCell].enabled) {
                    activeCells[selectedCell].setAnimating(true);
                } else {
                    GameScreen.tick();
                }
                break;
            case 5:
                if (activeCells[selectedCell].enabled) {
                    activeCells[selectedCell].setAnimating(true);
                    activeCells[selectedCell].playEffect();
                } else {
                    GameScreen.say(activeCells[selectedCell].getText());
                }
                break;
            case 6:
                if (activeCells[selectedCell].enabled) {
                    activeCells[selectedCell].setAnimating(true);
                    // Type 6 scrolls toward its target over as many frames as its sprite has, so
                    // the view arrives as the animation ends.
                    scrollToward(activeCells[activeCells[selectedCell].target].left, activeCells[activeCells[selectedCell].target].top, activeCells[activeCells[selectedCell].target].right - activeCells[activeCells[selectedCell].target].left, activeCells[activeCells[selectedCell].target].bottom - activeCells[activeCells[selectedCell].target].top, activeCells[selectedCell].sprite.frameCount(), false);
                    GameScreen.addStar();
                    activeCells[selectedCell].playEffect();
                } else {
                    GameScreen.tick();
                }
                break;
            case 7:
                if (activeCells[selectedCell].enabled) {
                    activeCells[selectedCell].setAnimating(true);
                    selectedCell = -1;
                }
                break;
            case 8:
                // Type 8 opens the overview directly with the clicked cell as the source.
                if (activeCells[selectedCell].enabled) {
                    MainMenuScreen.playSound(11);
                    GameScreen.say(activeCells[selectedCell].getText());
                    loadOverview();
                    layoutOverview();
                    viewingOverview = true;
                    RallyGame.sourceCell = selectedCell;
                }
                break;
            default:
                break;
            }
            updateLabel();
        }
    }

    /** Updates a single cell each frame according to its type. */
    private static void updateCell(Piece cell, int cellIdx) {
        switch (cell.type) {
        case 1:
            // A pending type 1 cell puts the cell named by its itemId into the inventory, then
            // applies its events, tasks, text, path step and links once. An idle visible active
            // type 1 cell starts by itself and earns a star.
            if (cell.pending) {
                GameScreen.addPiece(activeCells[cell.itemId], cell.itemId);
                cell.pending = false;
                fireEvents(cell);
                addTasks(cell);
                GameScreen.say(cell.getText());
                advancePath();
                unlockCell(cell);
                lockCell(cell);
                break;
            }
            if (!cell.busy && cell.visible && cell.active) {
                cell.start();
                GameScreen.addStar();
            }
            break;
        case 2:
            // When the animation is ready, the cell locks its links, hides and disables itself,
            // and reveals and enables its target in its place.
            if (cell.enabled && cell.ready) {
                lockCell(cell);
                cell.visible = false;
                cell.enabled = false;
                cell.finish();
                cell.setAnimating(false);
                activeCells[cell.target].visible = true;
                activeCells[cell.target].enabled = true;
                selectedCell = -1;
                advancePath();
            }
            break;
        case 4:
            if (cell.ready) {
                selectedCell = -1;
                cell.finish();
                cell.setAnimating(false);
                // A target of 255 or more means there is no target cell.
                if (cell.target < 255) {
                    activeCells[cell.target].enabled = true;
                    activeCells[cell.target].visible = true;
                }
                unlockCell(cell);
                lockCell(cell);
                addTasks(cell);
                fireEvents(cell);
                GameScreen.say(cell.getText());
                // The cells in showList, then any cells in activateList not already listed, form
                // the new highlight group. All are moved to one point that centres the first shown
                // cell; with a screen 240 wide and a cell 100 wide, that cell's left edge lands at
                // 70.
                highlightList = new Vector();
                highlightOrigin = cell.showList[0];
                int centerX = (Screen.width + activeCells[cell.showList[0]].left - activeCells[cell.showList[0]].right >> 1);
                int centerY = (Screen.height + activeCells[cell.showList[0]].top - activeCells[cell.showList[0]].bottom >> 1);
                for (int i = 0; i < cell.showList.length; i++) {
                    highlightList.addElement(String.valueOf(cell.showList[i]));
                    activeCells[cell.showList[i]].setX(centerX - viewX);
                    activeCells[cell.showList[i]].setY(centerY - viewY);
                }
                for (int i = 0; i < cell.activateList.length; i++) {
                    String entry = String.valueOf(cell.activateList[i]);
                    if (highlightList.indexOf(entry) < 0) {
                        highlightList.addElement(entry);
                        activeCells[cell.activateList[i]].setX(centerX - viewX);
                        activeCells[cell.activateList[i]].setY(centerY - viewY);
                    }
                }
            }
            break;
        case 5:
        case 10:
            if (cell.ready) {
                String text = null;
                // While the text panel is open, no line is taken, so each line waits until the
                // previous one is closed. When nextLine returns null, the dialogue ends.
                if (GameScreen.textPanelOpen || (text = cell.nextLine()) != null) {
                    if (!GameScreen.textPanelOpen) {
                        // Dialogue lines alternate: even lines go to the text box, and odd
                        // lines go to a speech bubble near the speaker. The speaker is the
                        // cell's target, or cell 1's target when that is 255.
                        if (cell.lineIndex % 2 == 0) {
                            GameScreen.say(text);
                        } else {
                            Piece speaker = cells[cell.target < 255 ? cell.target : cells[1].target];
                            scrollToward(speaker.left, speaker.top, speaker.width, speaker.height, 10, true);
                            if (speaker.target < 255) {
                                // With a speaker target, the bubble sits at that target's
                                // bottom-left corner. Otherwise the speaker's type picks the
                                // corner: 0 bottom-left, 1 bottom-right, 2 top-right, 3 top-left;
                                // other types show no bubble.
                                GameScreen.showBubble(text, activeCells[speaker.target].left + viewX, activeCells[speaker.target].bottom + viewY, true, speaker.requiredCount);
                            } else {
                                switch (speaker.type) {
                                case 0:
                                    GameScreen.showBubble(text, speaker.left + viewX, speaker.bottom + viewY, true, speaker.requiredCount);
                                    break;
                                case 1:
                                    GameScreen.showBubble(text, speaker.right + viewX, speaker.bottom + viewY, true, speaker.requiredCount);
                                    break;
                                case 2:
                                    GameScreen.showBubble(text, speaker.right + viewX, speaker.top + viewY, true, speaker.requiredCount);
                                    break;
                                case 3:
                                    GameScreen.showBubble(text, speaker.left + viewX, speaker.top + viewY, true, speaker.requiredCount);
                                    break;
                                default:
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    cell.setAnimating(false);
                    cell.finish();
                    // At the end, type 5 applies its links, tasks and events, while type 10 opens
                    // the overview with this cell as the source.
                    if (cell.type == 5) {
                        // Area 3, name 95 skips its closing text once task 65 is completed.
                        if (cell.nameId != 95 || currentArea != 3 || GameScreen.completedTasks.indexOfInt(65) < 0) {
                            GameScreen.say(cell.getText());
                        }
                        lockCell(cell);
                        unlockCell(cell);
                        addTasks(cell);
                        fireEvents(cell);
                    } else {
                        loadOverview();
                        layoutOverview();
                        viewingOverview = true;
                        RallyGame.sourceCell = cellIdx;
                    }
                }
            }
            break;
        case 6:
            // Type 6 hides and disables itself when its animation is ready, and shows its target;
            // its events, tasks and links follow.
            if (cell.enabled && cell.ready) {
                cell.finish();
                cell.setAnimating(false);
                cell.visible = false;
                cell.enabled = false;
                activeCells[cell.target].visible = true;
                fireEvents(cell);
                addTasks(cell);
                unlockCell(cell);
                lockCell(cell);
                GameScreen.say(cell.getText());
                selectedCell = -1;
            }
            break;
        case 7:
            // Type 7 finishes only when it triggers itself automatically. It reveals, enables and
            // animates its target, and ends the highlight group.
            if (cell.visible && cell.enabled && cell.autoTrigger && cell.ready) {
                cell.finish();
                cell.setAnimating(false);
                lockCell(cell);
                unlockCell(cell);
                GameScreen.say(cell.getText());
                if (cell.target < 255) {
                    activeCells[cell.target].visible = true;
                    activeCells[cell.target].enabled = true;
                    activeCells[cell.target].setAnimating(true);
                }
                highlightList = null;
            }
            break;
        case 9:
            if (cell.visible && cell.ready) {
                // Finishing this one sprite in area 9 also plays sound 20.
                if (currentArea == 9 && cell.spriteId == 23077) {
                    MainMenuScreen.playSound(20);
                }
                cell.finish();
                lockCell(cell);
                unlockCell(cell);
            }
            break;
        default:
            break;
        }
    }

    /** Triggers the cell's events; returns whether it has any. */
    public static boolean fireEvents(Piece cell) {
        // Each event completes a task on the game screen; the return value reports whether the
        // list was non-empty.
        for (int i = 0; i < cell.events.length; i++) {
            GameScreen.completeTask(cell.events[i]);
        }
        if (cell.events.length > 0) {
            return true;
        }
        return false;
    }

    /** Passes the cell's messages to the game screen; returns whether it has any. */
    public static boolean addTasks(Piece cell) {
        // messages and messageIds are read in parallel, so both must have the same length.
        for (int i = 0; i < cell.messages.length; i++) {
            GameScreen.addTask(cell.messages[i], cell.messageIds[i]);
        }
        if (cell.messages.length > 0) {
            return true;
        }
        return false;
    }

    /** Moves to the next cell of the path, scrolling toward it or storing a target point. */
    public static void advancePath() {
        if (followingPath) {
            // Reaching the end of the path: when openingPathDone is already set, nothing more
            // happens; otherwise the screen moves to state 16 once and the flag is set.
            if (++pathStep == pathCells.length) {
                followingPath = false;
                if (openingPathDone) {
                    return;
                }
                GameScreen.state = 16;
                openingPathDone = true;
            } else {
                // In area 0, on devices without a touch screen, reaching a path cell that needs
                // another cell switches the screen to state 27.
                if (!Device.touchScreen && currentArea == 0 && cells[pathCells[pathStep]].requiredCell < 255) {
                    GameScreen.state = 27;
                }
                scrollSpeedY = 0;
                scrollSpeedX = 0;
                // A visible path cell gets the pointer at its centre, and the view scrolls to it
                // unless a highlight group is shown. A hidden one is assumed to sit in the
                // inventory, so the pointer goes to its item slot.
                if (activeCells[pathCells[pathStep]].visible) {
                    targetY = -1;
                    targetX = -1;
                    if (highlightList == null) {
                        scrollToward(cells[pathCells[pathStep]].left, cells[pathCells[pathStep]].top, (cells[pathCells[pathStep]].right - cells[pathCells[pathStep]].left >> 1) + GameScreen.dialogIcon.width, (cells[pathCells[pathStep]].bottom - cells[pathCells[pathStep]].top >> 1) + GameScreen.dialogIcon.height, 10, false);
                    }
                } else {
                    targetX = GameScreen.inventoryCenterX();
                    targetY = GameScreen.inventoryItemY(activeCells[pathCells[pathStep]].spriteId) + (activeCells[pathCells[pathStep]].height >> 1);
                }
            }
        }
    }

    /**
     * Finds a usable target for the given cell by following its links:
     * cells that need several parts, required cells, items and
     * combination groups.
     *
     * @param cellIdx the cell index to find a target for
     * @return the resolved target cell index, or -1 if unreachable
     */
    private static int findPathTarget(int cellIdx) {
        while (true) {
            int resolved = -1;
            boolean skipCheck = false;
            // Types 1, 5 and 6 resolve directly through the link search. Other types first check
            // multi-part needs, combinations, required cells and items.
            if (cells[cellIdx].type != 1 && cells[cellIdx].type != 5 && cells[cellIdx].type != 6) {
                int slot = GameScreen.itemCells.indexOfInt(cellIdx);
                // A cell needing several parts that the inventory does not yet hold enough of is
                // reached through a part. Its owner is the cell whose target is this cell when its
                // own target is 255. The first requiredCount cells whose itemId is the owner are
                // the parts, and the first unfinished one is searched.
                if (cells[cellIdx].requiredCount > 1 && (slot == -1 || cells[cellIdx].requiredCount > GameScreen.itemCounts.intAt(slot))) {
                    int ownerIdx = 0;
                    if (cells[cellIdx].target == 255) {
                        for (; cells[ownerIdx].target != cellIdx; ownerIdx++) {}
                    } else {
                        ownerIdx = cellIdx;
                    }
                    int[] parts = new int[cells[ownerIdx].requiredCount];
                    int found = 0;
                    int i = 0;
                    // This scan has no upper bound, so the area data must contain at least
                    // requiredCount parts for the owner.
                    while (found < parts.length) {
                        if (cells[i].itemId == ownerIdx) {
                            parts[found] = i;
                            found++;
                        }
                        i++;
                    }
                    int nextPart = -1;
                    for (int j = 0; j < parts.length; j++) {
                        if (!cells[parts[j]].done) {
                            nextPart = parts[j];
                            break;
                        }
                    }
                    visitedCount = 0;
                    // nextPart stays -1 when every part is done; the cell is then unreachable.
                    if (nextPart >= 0) {
                        resolved = resolveCell(nextPart);
                    }
                } else if (cells[cellIdx].requiredCell >= 255 && (cells[cellIdx].requiredCount <= 0 || cells[cellIdx].type != 4 && cells[cellIdx].type != 8)) {
                    boolean inCombination = false;
                    Piece combined = cells[2];
                    for (int i = 0; i < combined.showList.length; i++) {
                        if (combined.showList[i] == cellIdx) {
                            inCombination = true;
                            break;
                        }
                    }
                    if (inCombination) {
                        Piece cell = cells[cellIdx];
                        int i;
                        for (i = 0; cells[cell.showList[i]].done; i++) {}
                        resolved = cell.showList[i];
                    } else {
                        boolean required = false;
                        for (int i = 0; i < cells.length; i++) {
                            if (cells[i].requiredCell == cellIdx) {
                                required = true;
                                break;
                            }
                        }
                        if (required || cells[cellIdx].type == 4 || cells[cellIdx].type == 7 || cells[cellIdx].type == 2 || cells[cellIdx].type == 0) {
                            visitedCount = 0;
                            resolved = resolveCell(cellIdx);
                        }
                    }
                } else {
                    int itemSlot;
                    // For a cell held in the inventory, the path goes to its required cell when
                    // the item is selected or when the required cell cannot be used yet. Otherwise
                    // the item itself is the answer and no usability check follows.
                    if ((itemSlot = GameScreen.itemCells.indexOfInt(cellIdx)) >= 0) {
                        if (cells[cellIdx].type != 4 && (cells[cellIdx].type != 8 || cells[cellIdx].requiredCell != 255 && GameScreen.selectedIndex == itemSlot) && (GameScreen.selectedIndex == itemSlot || !cells[cells[cellIdx].requiredCell].visible || !cells[cells[cellIdx].requiredCell].active || !cells[cells[cellIdx].requiredCell].enabled)) {
                            resolved = cells[cellIdx].requiredCell;
                        } else {
                            resolved = cellIdx;
                            skipCheck = true;
                        }
                    } else {
                        // For a cell not held, the path goes to the cell that gives it. If no cell
                        // gives it, the path goes to the first unfinished part of the combination
                        // that produces it.
                        for (resolved = 0; resolved < cells.length && cells[resolved].itemId != cellIdx; resolved++) {}
                        if (resolved >= cells.length) {
                            Piece combined = cells[2];
                            int i;
                            for (i = 0; cells[combined.showList[i]].target != cellIdx; i++) {}
                            Piece group = cells[combined.showList[i]];
                            int j;
                            for (j = 0; cells[group.showList[j]].done; j++) {}
                            resolved = group.showList[j];
                        }
                    }
                }
            } else {
                visitedCount = 0;
                resolved = resolveCell(cellIdx);
            }
            // The loop ends when the result is unreachable, usable or exempt. Otherwise it starts
            // again from the result: a hidden item found here leads next to the cell that hands it
            // out, and so on.
            if (resolved == -1 || cells[resolved].visible && cells[resolved].active && cells[resolved].enabled || skipCheck) {
                return resolved;
            }
            cellIdx = resolved;
        }
    }

    /**
     * Starts a path to the cell that owns the hint event at the given index,
     * trying the following hints while none can be reached. Applies the
     * area-specific target overrides.
     *
     * @return true if a path was started
     */
    public static boolean tryPathToIndex(int index) {
        boolean found;
        int baseCell;
        while (true) {
            found = false;
            // Does nothing while a path is running.
            if (followingPath) {
                return found;
            }
            if (index >= GameScreen.taskTexts.size) {
                return false;
            }
            // Finds the cell owning this hint's event id. Because break leaves only the inner
            // loop, the last matching cell wins.
            int id = GameScreen.taskStatus.intAt(index);
            int cellIdx = -1;
            for (int i = 0; i < cells.length; i++) {
                for (int j = 0; j < cells[i].events.length; j++) {
                    if (id == cells[i].events[j]) {
                        cellIdx = i;
                        break;
                    }
                }
            }
            // A usable owner is the target as it is. Otherwise cell 1's lists give per-area
            // replacements before the general search, for example redirecting to the cell that
            // enables a locked one.
            if (cells[cellIdx].visible && cells[cellIdx].active && cells[cellIdx].enabled) {
                baseCell = cellIdx;
            } else {
                Piece special = cells[1];
                switch (currentArea) {
                case 1:
                    if (cellIdx == special.showList[0]) {
                        if (cells[special.showList[1]].visible) {
                            cellIdx = special.showList[1];
                        } else if (cells[special.showList[2]].done && !cells[special.showList[3]].visible && !cells[special.showList[4]].done) {
                            cellIdx = special.showList[3];
                        }
                    }
                    if (cellIdx == special.enableList[0]) {
                        if (cells[special.enableList[1]].visible) {
                            cellIdx = special.enableList[1];
                        } else if (cells[special.enableList[2]].visible) {
                            cellIdx = special.enableList[2];
                        }
                    }
                    break;
                case 5:
                    if (cellIdx == special.showList[0] && !cells[cellIdx].enabled) {
                        cellIdx = findEnablingCell(cellIdx);
                    }
                    if (cellIdx == special.showList[1] && !cells[special.showList[2]].enabled && !cells[special.showList[3]].enabled) {
                        cellIdx = findEnablingCell(special.showList[3]);
                    }
                    break;
                case 6:
                    if (cellIdx == special.showList[0] && !cells[special.showList[1]].active) {
                        cellIdx = special.showList[2];
                    }
                    if (cellIdx == special.showList[3] && cells[special.showList[4]].visible) {
                        cellIdx = special.showList[4];
                    }
                    break;
                case 7:
                    if ((special.enableList[3] == cellIdx || special.enableList[4] == cellIdx) && !cells[special.enableList[5]].enabled) {
                        cellIdx = findEnablingCell(special.enableList[5]);
                    }
                    break;
                case 10:
                    if (cellIdx == special.showList[4] && !cells[special.showList[10]].enabled && !cells[special.showList[10]].done) {
                        cellIdx = special.showList[9];
                    } else {
                        if (cellIdx == special.showList[4] && !cells[special.showList[5]].done) {
                            cellIdx = special.showList[5];
                        }
                        int activator;
                        if (!cells[special.showList[6]].active && !cells[special.showList[7]].done && !cells[special.showList[8]].visible && (activator = findActivatingCell(special.showList[6])) >= 0) {
                            cellIdx = activator;
                        }
                    }
                    break;
                default:
                    break;
                }
                baseCell = findPathTarget(cellIdx);
            }
            // If no target can be reached, the next hint index is tried until the list runs out.
            if (baseCell != -1) {
                break;
            }
            index++;
        }
        // When a highlight group is shown and the target is not in it (nor its required cell, for
        // cells with a count), no path starts. The first type 7 cell in the group is animated
        // instead, and false is returned.
        if (highlightList != null && !isHighlighted(baseCell) && (cells[baseCell].requiredCount == 0 || !isHighlighted(cells[baseCell].requiredCell))) {
            int size = highlightList.size();
            for (int i = 0; i < size; i++) {
                int highlighted = Integer.parseInt(highlightList.elementAt(i).toString());
                if (cells[highlighted].type == 7) {
                    cells[highlighted].setAnimating(true);
                    return found;
                }
            }
            return found;
        }
        // A one-cell path starts at step -1, so advancePath moves it to step 0 and scrolls or
        // points at it.
        pathCells = new int[1];
        pathCells[0] = baseCell;
        pathStep = -1;
        followingPath = true;
        found = true;
        advancePath();
        return found;
    }

    /**
     * Recursively resolves a cell to a usable target, using a visited-set
     * to prevent infinite loops. Follows the cells that show, activate or
     * enable it until a usable cell is found.
     *
     * @param cellIdx the starting cell index
     * @return the resolved cell index, or -1 if unreachable
     */
    private static int resolveCell(int cellIdx) {
        // A repeated id within one search ends that branch with -1.
        if (visitedCount > 0) {
            for (int i = 0; i < visitedCount; i++) {
                if (visitedIds[i] == cellIdx) {
                    return -1;
                }
            }
            visitedIds[visitedCount] = cellIdx;
            if (visitedCount < visitedIds.length - 1) {
                visitedCount++;
            }
        } else {
            visitedIds[visitedCount] = cellIdx;
            visitedCount++;
        }
        // Cells with a part count, cell 2 itself and combination members are returned as they are.
        if (cells[cellIdx].requiredCount > 0) {
            return cellIdx;
        }
        if (cellIdx == 2) {
            return cellIdx;
        }
        Piece combined = cells[2];
        for (int i = 0; i < combined.showList.length; i++) {
            if (combined.showList[i] == cellIdx) {
                return cellIdx;
            }
        }
        int resolved;
        // A hidden cell is reached through a cell that shows it. The search takes the first usable
        // one, else the last one found, and recurses.
        if (!cells[cellIdx].visible) {
            int parentIdx = -1;
            for (int i = 0; i < cells.length; i++) {
                for (int j = 0; j < cells[i].showList.length; j++) {
                    if (cells[i].showList[j] == cellIdx) {
                        parentIdx = i;
                        if (cells[parentIdx].visible && cells[parentIdx].enabled && cells[parentIdx].active) {
                            i = cells.length;
                            break;
                        }
                    }
                }
            }
            resolved = parentIdx;
            if (parentIdx >= 0) {
                resolved = resolveCell(resolved);
            }
        } else if (!cells[cellIdx].active) {
            if ((resolved = findActivatingCell(cellIdx)) >= 0) {
                resolved = resolveCell(resolved);
            }
        } else if (!cells[cellIdx].enabled) {
            if ((resolved = findEnablingCell(cellIdx)) >= 0) {
                resolved = resolveCell(resolved);
            }
        } else {
            resolved = cellIdx;
        }
        // If nothing reaches a hidden or disabled cell, the first cell that targets it is returned
        // instead.
        if (resolved == -1 && (!cells[cellIdx].visible || !cells[cellIdx].enabled)) {
            for (int i = 0; i < cells.length; i++) {
                if (cells[i].target == cellIdx) {
                    return i;
                }
            }
            return resolved;
        }
        return resolved;
    }

    /** Finds the cell whose activation list contains the given cell, preferring a usable one. */
    private static int findActivatingCell(int cellIdx) {
        int predIdx = -1;
        // The last cell whose activateList names the given cell is kept, unless a usable one is
        // found first, which ends the search at once.
        for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].activateList.length; j++) {
                if (cells[i].activateList[j] == cellIdx) {
                    predIdx = i;
                    if (cells[predIdx].visible && cells[predIdx].enabled && cells[predIdx].active) {
                        i = cells.length;
                        break;
                    }
                }
            }
        }
        return predIdx;
    }

    /** Finds the cell whose enable list contains the given cell, preferring a usable one. */
    private static int findEnablingCell(int cellIdx) {
        int enablerIdx = -1;
        // Same rule as findActivatingCell, using enableList.
        for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].enableList.length; j++) {
                if (cells[i].enableList[j] == cellIdx) {
                    enablerIdx = i;
                    if (cells[enablerIdx].visible && cells[enablerIdx].enabled && cells[enablerIdx].active) {
                        i = cells.length;
                        break;
                    }
                }
            }
        }
        return enablerIdx;
    }

    /** Moves the view at once, or starts a scroll animation, so that the given area is visible. */
    private static void scrollToward(int scrollToX, int scrollToY, int scrollWidth, int scrollHeight, int duration, boolean instant) {
        scrolling = false;
        boolean needsScroll = false;
        if (!centeredX) {
            // If the area's right edge passes the pause button, an instant move puts that edge at
            // the button's x, and an animation spreads the overflow over the duration. Integer
            // division drops the remainder, so 45 pixels over 10 frames moves 4 per frame.
            if (scrollToX + scrollWidth > Screen.width - viewX - GameScreen.pauseButton.width) {
                if (instant) {
                    viewX = GameScreen.pauseButton.x - scrollToX - scrollWidth;
                    if (Screen.width - viewX > mapWidth) {
                        viewX = Screen.width - mapWidth;
                    }
                } else {
                    scrollSpeedX = (scrollToX + scrollWidth - Screen.width + viewX + GameScreen.pauseButton.width) / duration;
                    needsScroll = true;
                }
            }
            // The left edge is checked against the inventory frame. The speed comes out negative,
            // so the view moves right.
            if (scrollToX + viewX - GameScreen.inventoryFrame.width < 0) {
                if (instant) {
                    viewX = -scrollToX + GameScreen.inventoryFrame.width;
                    if (viewX > 0) {
                        viewX = 0;
                    }
                } else {
                    scrollSpeedX = (scrollToX + viewX - GameScreen.inventoryFrame.width) / duration;
                    needsScroll = true;
                }
            }
        }
        if (!centeredY) {
            // Vertically the area must start below the mascot frame and end above the pause
            // button; instant moves are clamped to the view bounds.
            if (scrollToY + viewY < GameScreen.mascotFrame.y + GameScreen.mascotFrame.height) {
                if (instant) {
                    viewY = -scrollToY + GameScreen.mascotFrame.y + GameScreen.mascotFrame.height;
                    if (viewY > minViewY) {
                        viewY = minViewY;
                    }
                } else {
                    scrollSpeedY = (scrollToY + viewY - GameScreen.mascotFrame.y - GameScreen.mascotFrame.height) / duration;
                    needsScroll = true;
                }
            }
            if (scrollToY + scrollHeight > Screen.height - viewY - GameScreen.pauseButton.height) {
                if (instant) {
                    viewY = GameScreen.pauseButton.y - scrollToY - scrollHeight;
                    if (viewY < maxViewY - mapHeight) {
                        viewY = maxViewY - mapHeight;
                    }
                } else {
                    scrollSpeedY = (scrollToY + scrollHeight - Screen.height + viewY + GameScreen.pauseButton.height) / duration;
                    needsScroll = true;
                }
            }
        }
        // When no scroll is needed, scrollFrames is set to the duration so that update's animation
        // step stays idle. An instant move redraws the canvas at once.
        scrollDuration = duration;
        if (needsScroll) {
            scrollFrames = 0;
            scrolling = true;
        } else {
            scrollFrames = duration;
            if (instant) {
                renderMap();
            }
        }
    }

    /** Enables, activates and shows the cells the given cell links to; returns whether it has links. */
    public static boolean unlockCell(Piece cell) {
        // Finished (done) cells are left alone. A newly shown type 6 cell that triggers itself and
        // is enabled also starts a scroll toward its target, timed to its sprite's frames.
        for (int i = 0; i < cell.enableList.length; i++) {
            if (!activeCells[cell.enableList[i]].done) {
                activeCells[cell.enableList[i]].enabled = true;
            }
        }
        for (int i = 0; i < cell.activateList.length; i++) {
            if (!activeCells[cell.activateList[i]].done) {
                activeCells[cell.activateList[i]].active = true;
            }
        }
        for (int i = 0; i < cell.showList.length; i++) {
            if (!activeCells[cell.showList[i]].done) {
                activeCells[cell.showList[i]].visible = true;
                if (activeCells[cell.showList[i]].type == 6 && activeCells[cell.showList[i]].autoTrigger && activeCells[cell.showList[i]].enabled) {
                    scrollToward(activeCells[activeCells[cell.showList[i]].target].left, activeCells[activeCells[cell.showList[i]].target].top, activeCells[activeCells[cell.showList[i]].target].width, activeCells[activeCells[cell.showList[i]].target].height, activeCells[cell.showList[i]].sprite.frameCount(), false);
                }
            }
        }
        if (cell.showList.length <= 0 && cell.enableList.length <= 0 && cell.activateList.length <= 0) {
            return false;
        }
        return true;
    }

    /** Hides, disables and deactivates the cells the given cell links to; returns whether it has links. */
    public static boolean lockCell(Piece cell) {
        // Hiding and disabling apply even to finished cells, while deactivation skips them.
        for (int i = 0; i < cell.hideList.length; i++) {
            activeCells[cell.hideList[i]].visible = false;
        }
        for (int i = 0; i < cell.disableList.length; i++) {
            activeCells[cell.disableList[i]].enabled = false;
        }
        for (int i = 0; i < cell.deactivateList.length; i++) {
            if (!activeCells[cell.deactivateList[i]].done) {
                activeCells[cell.deactivateList[i]].active = false;
            }
        }
        if (cell.hideList.length <= 0 && cell.disableList.length <= 0 && cell.deactivateList.length <= 0) {
            return false;
        }
        return true;
    }

    /** Counts wait frames and switches the screen state after 30 of them. */
    private static void tickWait() {
        // After 30 wait frames the level ends: state 7.
        if (++waitFrames >= 30) {
            GameScreen.state = 7;
            levelEnding = false;
        }
    }

    /** Collects the cells shown by cell 1 for the areas that use them. */
    private static void collectRuleCells() {
        // Only areas 2, 3 and 10 have rules that need this list, so other areas leave it
        // unchanged.
        switch (currentArea) {
        case 2:
        case 3:
        case 10: {
            Piece special = cells[1];
            ruleCells = new Piece[special.showList.length];
            for (int i = 0; i < ruleCells.length; i++) {
                ruleCells[i] = cells[special.showList[i]];
            }
            break;
        }
        default:
            break;
        }
    }

    /** Runs the area-specific cell rules for the current area. */
    private static void applyAreaRules() {
        int roll;
        switch (currentArea) {
        case 2:
            // In area 2, once any of the rule cells is done, every one of them loses its hints and
            // the rule stops.
            if (ruleCells != null) {
                for (int i = 0; i < ruleCells.length; i++) {
                    if (ruleCells[i].done) {
                        for (int j = 0; j < ruleCells.length; j++) {
                            ruleCells[j].hints = new String[0];
                        }
                        ruleCells = null;
                        break;
                    }
                }
            }
            break;
        case 3:
            // Each frame there is a chance of ruleCells.length in 300 that the candidate at
            // the rolled index is shown.
            if ((roll = GameScreen.random.nextInt(300)) < ruleCells.length) {
                ruleCells[roll].visible = true;
            }
            break;
        case 7:
            if (cells[1].showList.length > 0 && cells[cells[1].showList[0]].visible) {
                for (int i = 0; i < cells[1].showList.length; i++) {
                    if (cells[1].showList[i] == selectedCell) {
                        addTasks(cells[1]);
                        cells[1].showList = new int[0];
                        break;
                    }
                }
            }
            // Area 7 runs each rule once: a list entry set to -1 or an emptied list marks it as
            // spent.
            if (cells[1].enableList[0] >= 0 && cells[cells[1].enableList[0]].active) {
                // Once the first enable entry is active, two cells it names switch to type 0.
                cells[cells[1].enableList[1]].type = 0;
                cells[cells[1].enableList[2]].type = 0;
                cells[1].enableList[0] = -1;
            }
            // Once the first activate entry appears, it is hidden, one inventory piece is removed
            // and another is added, and the list is emptied.
            if (cells[1].activateList.length > 0 && cells[cells[1].activateList[0]].visible) {
                cells[cells[1].activateList[0]].visible = false;
                GameScreen.removePiece(cells[1].activateList[1], true);
                GameScreen.addPiece(cells[cells[1].activateList[2]], cells[1].activateList[2]);
                cells[1].activateList = new int[0];
            }
            break;
        case 9:
            // In area 9, when the first listed cell appears, the second is marked done, the first
            // is hidden, and the rule ends.
            if (cells[1].showList.length > 0 && cells[cells[1].showList[0]].visible) {
                cells[cells[1].showList[1]].done = true;
                cells[cells[1].showList[0]].visible = false;
                cells[1].showList = new int[0];
            }
            break;
        case 10:
            // In area 10, candidate slots are set to null once they are used up. The first rule
            // treats slot 3, once the second rule has cleared it, as not active.
            if (ruleCells[0] != null && ruleCells[0].done && (ruleCells[3] == null || !ruleCells[3].active)) {
                GameScreen.removePiece(ruleCells[0].itemId, true);
                cells[cells[1].showList[1]].visible = true;
                ruleCells[0] = null;
            }
            // A finished second slot is reset to visible and enabled, its item is removed and slot
            // 2 animates, so it can be used again.
            if (ruleCells[1].done) {
                ruleCells[1].done = false;
                ruleCells[1].visible = true;
                ruleCells[1].enabled = true;
                ruleCells[2].setAnimating(true);
                ruleCells[3] = null;
                GameScreen.removePiece(ruleCells[1].itemId, true);
            }
            break;
        default:
            break;
        }
    }

    /** Completes each combination cell whose parts are all done. */
    private static void spawnReadyCells() {
        // Cell 2's showList names the combination cells, and each combination's showList names its
        // parts. When every part is done, the parts' items are removed, the combination's target
        // is queued into the inventory, its links and text are applied, and it is marked done so
        // this happens once.
        for (int i = 0; i < cells[2].showList.length; i++) {
            Piece combo;
            if (!(combo = cells[cells[2].showList[i]]).done) {
                boolean complete = true;
                for (int j = 0; j < combo.showList.length; j++) {
                    if (!cells[combo.showList[j]].done) {
                        complete = false;
                        break;
                    }
                }
                if (complete) {
                    ItemList parts = new ItemList();
                    for (int j = 0; j < combo.showList.length; j++) {
                        parts.addInt(cells[combo.showList[j]].itemId);
                    }
                    GameScreen.removePieces(parts);
                    GameScreen.queuePiece(cells[combo.target], combo.target, null);
                    addTasks(combo);
                    fireEvents(combo);
                    unlockCell(combo);
                    GameScreen.say(combo.getText());
                    combo.done = true;
                }
            }
        }
    }

    /** Recalculates the label position next to the selected cell. */
    private static void updateLabel() {
        if (selectedCell >= 0 && !viewingOverview) {
            // The label starts at the cell's centre. It is shifted left just far enough that it,
            // the progress column and, near the top, the hint meter fit on screen. Example: screen
            // 240, column 30, label 80 and x 150 give an overflow of 20, so x becomes 130.
            labelX = activeCells[selectedCell].left + activeCells[selectedCell].right >> 1;
            int labelWidth = MainMenuScreen.labelFont.stringWidth(activeCells[selectedCell].label);
            labelY = activeCells[selectedCell].top + activeCells[selectedCell].bottom >> 1;
            int iconWidth = 0;
            if (labelY + viewY < GameScreen.hintMeter.height) {
                iconWidth = GameScreen.hintMeter.width;
            }
            if (labelX + viewX + labelWidth + GameScreen.progressColumn.width + iconWidth > Screen.width) {
                labelX -= labelX + viewX + labelWidth + iconWidth + GameScreen.progressColumn.width - Screen.width;
            }
            labelY = activeCells[selectedCell].top + activeCells[selectedCell].bottom >> 1;
        }
    }

    /** Unloads all area data, cells, map tiles, and overview data from memory. */
    public static void unload() {
        // The overview is released first, while cells is still there for its source cell.
        if (viewingOverview) {
            unloadOverview();
        }
        for (int i = 0; i < cells.length; i++) {
            cells[i].dispose();
            cells[i] = null;
        }
        cells = null;
        TileMap.unload(AreaTable.areaFiles[currentArea][0]);
        TileMap.unload(AreaTable.areaFiles[currentArea][1]);
        mapBackground = null;
        mapImage = null;
        pathCells = null;
        ruleCells = null;
        // The level screen's own state for this area is released after the area's cells and tiles.
        GameScreen.unloadLevel(currentArea);
        highlightList = null;
        System.gc();
    }

    /** Serializes the current area state. */
    public static byte[] saveState() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // The write order must match the reads in loadArea. Each cell writes its own record,
            // which the Piece constructor reads back.
            dos.writeByte(currentArea);
            dos.writeInt(cells.length);
            for (int i = 0; i < cells.length; i++) {
                dos.write(cells[i].toBytes());
            }
            dos.writeBoolean(hasHorizontalScroll);
            dos.writeBoolean(hasVerticalScroll);
            dos.writeInt(viewX);
            dos.writeInt(viewY);
            dos.writeInt(MainMenuScreen.cursor.x);
            dos.writeInt(MainMenuScreen.cursor.y);
            dos.writeInt(selectedCell);
            dos.writeBoolean(followingPath);
            dos.writeInt(pathStep);
            if (pathCells != null) {
                // Lengths are written as single bytes, and null lists as 0, which loadArea turns
                // back into null.
                dos.writeByte(pathCells.length);
                for (int i = 0; i < pathCells.length; i++) {
                    dos.writeInt(pathCells[i]);
                }
            } else {
                dos.writeByte(0);
            }
            dos.writeInt(targetX);
            dos.writeInt(targetY);
            dos.writeBoolean(openingPathDone);
            dos.writeBoolean(showFloatText);
            dos.writeBoolean(pendingAction);
            dos.writeInt(actorIndex);
            if (highlightList != null) {
                dos.writeByte(highlightList.size());
                for (int i = 0; i < highlightList.size(); i++) {
                    dos.writeInt(Integer.parseInt(highlightList.elementAt(i).toString()));
                }
            } else {
                dos.writeByte(0);
            }
            dos.writeInt(scrollSpeedX);
            dos.writeInt(scrollSpeedY);
            dos.writeInt(scrollFrames);
            dos.writeBoolean(scrolling);
            dos.writeInt(waitFrames);
            dos.writeBoolean(perfectRun);
            dos.writeBoolean(progressHelpShown);
            dos.writeBoolean(noHintsUsed);
            dos.writeInt(mapImageX);
            dos.writeInt(mapImageY);
            dos.writeInt(floatTextX);
            dos.writeInt(floatTextY);
            dos.writeBoolean(showFloatText);
            dos.writeInt(floatTextFrames);
            dos.writeInt(floatTextValue);
            dos.writeInt(labelX);
            dos.writeInt(labelY);
            dos.writeBoolean(levelEnding);
            dos.writeInt(waitFrames);
            return baos.toByteArray();
        } catch (Exception e) {
            GameConfig.report(e);
            // On failure, the error is reported and an empty array is returned.
            return new byte[0];
        }
    }

    /** Stores "1" under the expiry key once its stored value is positive. */
    public static final void checkExpiry() {
        // Once the value stored under the expiry key reads as positive, "1" is written under that
        // key.
        if (Translations.getInt(new String(GameConfig.expiryKey), Math.abs(MathUtil.tick()), true) > 0) {
            Translations.put(new String(GameConfig.expiryKey), "1");
        }
    }

    /** Reads the stored timer values and records the start time. */
    private static void initTimes() {
        // One slot per timer key. The last slot holds the allowed span, and slot 0 ends as the
        // start time.
        GameConfig.timeStamps = new long[GameConfig.timerKeys.length];
        // The span starts with this fixed value and becomes timeLimit when any stored timer value
        // is positive.
        GameConfig.timeStamps[(GameConfig.timeStamps.length - 1)] = 104400000L;
        for (int i = 0; i < GameConfig.timerKeys.length - 1; i++) {
            GameConfig.timeStamps[i] = Translations.getInt(GameConfig.timerKeys[i], GameConfig.timeLimit, true);
            if (GameConfig.timeStamps[i] > 0L) {
                GameConfig.timeStamps[(GameConfig.timeStamps.length - 1)] = GameConfig.timeLimit;
            }
            // Each stored value is raised to at least timeLimit.
            GameConfig.timeStamps[i] = Math.max(GameConfig.timeStamps[i], GameConfig.timeLimit);
        }
        // Slot 0 is overwritten with the current time after the loop, so the value read into it
        // above is not kept.
        GameConfig.timeStamps[0] = System.currentTimeMillis();
    }
}
