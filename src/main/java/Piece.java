/*
 * Holds one interactive object of an area: its bounds, graphic, type, flags and lists of byte ids.
 * The constructor decodes these from two packed 64-bit words and byte-counted lists, and can take
 * the words and runtime state from a second, saved stream instead. paintAt draws the object in
 * place. start launches a flight toward the inventory, and paintOverlay moves it one step per call
 * with a particle trail until arrival sets done and pending. getText and nextLine cycle through
 * the loaded text lists, and toBytes writes the four words that the constructor reads back from
 * the save stream.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class Piece implements AreaTable {
    protected int left;          // starting x position
    protected int top;           // starting y position
    protected int right;         // ending x position
    protected int bottom;        // ending y position
    protected int width;         // area width
    protected int height;        // area height
    /**
     * Picks the off-screen drawing exception in paintAt and the default sound in playEffect; the
     * constructor fills it from the top 4 bits of the first word.
     */
    protected byte type;
    public boolean active;
    public boolean enabled;
    public boolean visible;
    protected boolean done;

    protected int spriteId;     // id of graphic to draw
    public boolean autoTrigger;
    private boolean looping;
    public int nameId;
    public String label;
   
    protected int target;
    protected int itemId;
    protected int requiredCell;
    protected boolean busy;
    protected boolean removable;
   
    /**
     * Each list holds byte ids in 0..255, read after the packed words and never written by
     * toBytes, so they always come from the first stream.
     */
    protected int[] showList;
    protected int[] hideList;
    protected int[] activateList;
    protected int[] enableList;
    protected int[] disableList;
    protected int[] deactivateList;
    protected int[] events;
    protected int[] messageIds;
    protected String[] messages;
    protected String[] descriptions;
    protected String[] replies;
    protected String[] hints;
    protected String[] comments;
   
    /**
     * Cursor into hints used by getText; it is saved in 4 bits, so only values 0..15 round-trip
     * through toBytes.
     */
    private byte textIndex = 0;
    protected byte lineIndex = 0;
    protected Tile sprite;    // drawn object

    protected boolean ready;
    private boolean flying = false;
    private int curX;
    private int curY;
    /**
     * Shared by every piece: computeSpeed sets it from the screen width, and each constructor
     * given a save stream overwrites it for all pieces.
     */
    private static int speed;
   
    protected byte requiredCount;
    private Tile flyingSprite;
    private int targetX;
    private int targetY;
    public boolean pending;
   
    protected int offsetX = 0;
    protected int offsetY = 0;
    private int burst = 0;
    public int effectId;
    public static String emptyText = "";
    public static String blankText = "";
    public static String[] tags = null;

    public static void computeSpeed() {
        // With a screen 240 pixels wide this gives 12, so a flight covers about a twentieth of the
        // width per frame.
        speed = Screen.width / 20;
    }

    public Piece(DataInputStream input, DataInputStream saveInput) {
        this(input, saveInput, false);
    }

    /**
     * Any exception is reported and construction stops there, leaving later fields at their
     * defaults.
     */
    public Piece(DataInputStream input, DataInputStream saveInput, boolean extendedLayout) {
        long packedBlock;
        try {
            // bounds, graphic id and type
            if (saveInput == null) {
                packedBlock = input.readLong();
            } else {
                packedBlock = saveInput.readLong();
                // The definition word must still be consumed so that the stream stays aligned for
                // the nameId byte and the lists that follow.
                input.readLong();
            }
            if (extendedLayout) {
                // The extended layout uses 12, 11, 12 and 11 bits for the bounds, so left and
                // right reach -1024..3071. The graphic id takes 14 bits offset by 36500.
                this.left = (int) (packedBlock & 0xFFF) - 1024;
                this.top = (int) ((packedBlock >> 12) & 0x7FF) - 1024;
                this.right = (int) ((packedBlock >> 23) & 0xFFF) - 1024;
                this.bottom = (int) ((packedBlock >> 35) & 0x7FF) - 1024;
                this.spriteId = (int) ((packedBlock >> 46) & 0x3FFF) + 36500;
            } else {
                // Standard layout: four 11-bit fields, each stored plus 1024, giving -1024..1023.
                // The graphic id takes 16 bits and the type takes the top 4 bits.
                this.left = (int) (packedBlock & 0x7FF) - 1024;
                this.top = (int) ((packedBlock >> 11) & 0x7FF) - 1024;
                this.right = (int) ((packedBlock >> 22) & 0x7FF) - 1024;
                this.bottom = (int) ((packedBlock >> 33) & 0x7FF) - 1024;
                this.spriteId = (int) ((packedBlock >> 44) & 0xFFFF);
            }
            // Width and height are derived here and are not changed by setX or setY.
            this.width = this.right - this.left;
            this.height = this.bottom - this.top;
            this.type = (byte) ((packedBlock >> 60) & 0xF);
            // flags and settings
            if (saveInput == null) {
                packedBlock = input.readLong();
            } else {
                packedBlock = saveInput.readLong();
                input.readLong();
            }
            this.target = (int) (packedBlock & 0xFF);
            // requiredCount has 5 bits, 0..31, and target fills the low 8 bits.
            this.requiredCount = (byte) ((packedBlock >> 8) & 0x1F);
            this.active = ((packedBlock >> 13) & 1) == 1;
            this.enabled = ((packedBlock >> 14) & 1) == 1;
            this.visible = ((packedBlock >> 15) & 1) == 1;
            this.autoTrigger = ((packedBlock >> 16) & 1) == 1;
            this.looping = ((packedBlock >> 17) & 1) == 1;
            this.busy = ((packedBlock >> 18) & 1) == 1;
            this.removable = ((packedBlock >> 19) & 1) == 1;
            this.itemId = (int) ((packedBlock >> 20) & 0xFF);
            this.requiredCell = (int) ((packedBlock >> 28) & 0x1FF);
            // The arithmetic shift keeps the sign, so effectId takes everything above bit 36.
            this.effectId = (int) (packedBlock >> 37);
            // The nameId byte always comes from the first stream, even when the words come from
            // the second.
            this.nameId = readUnsignedByte(input);
            // saved runtime state
            if (saveInput != null) {
                // The third saved word carries the runtime flags in bits 54..57 and the flight
                // position biased by 1024. It also holds the cursors, the sprite frame in bits
                // 16..23 and the flying sprite id in the low 16 bits.
                packedBlock = saveInput.readLong();
                this.pending = ((packedBlock >> 57) & 1) == 1;
                this.done = ((packedBlock >> 56) & 1) == 1;
                this.flying = ((packedBlock >> 55) & 1) == 1;
                this.ready = ((packedBlock >> 54) & 1) == 1;
                this.curY = (int) ((packedBlock >> 43) & 0x7FF) - 1024;
                this.curX = (int) ((packedBlock >> 32) & 0x7FF) - 1024;
                this.lineIndex = (byte) ((packedBlock >> 28) & 0xF);
                this.textIndex = (byte) ((packedBlock >> 24) & 0xF);
                // 65000 or more in the low 16 bits means no separate flying sprite was saved, so
                // the flight will draw this piece's own sprite.
                if (this.flying && (int) (packedBlock & 0xFFFF) < 65000) {
                    this.flyingSprite = new Tile((int) (packedBlock & 0xFFFF), true);
                }
            }
            if (this.spriteId > 0) {
                this.sprite = new Tile(this.spriteId, false);
                this.sprite.enabled = this.autoTrigger;
                this.sprite.looping = this.looping;
                if (saveInput != null) {
                    // packedBlock still holds the third saved word here, so the fourth word must
                    // not be read before this point.
                    this.sprite.frame = (int) ((packedBlock >> 16) & 0xFF);
                }
            }
            if (saveInput != null) {
                packedBlock = saveInput.readLong();
                this.burst = (int) ((packedBlock >> 52) & 0xFF);
                // These six values are stored without the 1024 bias, so only 0..2047 round-trips.
                // Burst has 8 bits and speed 8 bits.
                speed = (int) ((packedBlock >> 44) & 0xFF);
                this.offsetY = (int) ((packedBlock >> 33) & 0x7FF);
                this.offsetX = (int) ((packedBlock >> 22) & 0x7FF);
                this.targetY = (int) ((packedBlock >> 11) & 0x7FF);
                this.targetX = (int) (packedBlock & 0x7FF);
            }
            // Each list is a count byte followed by that many bytes. If the stream ends,
            // readUnsignedByte yields 0 and the list comes out empty.
            this.showList = new int[readUnsignedByte(input)];
            for (int i = 0; i < this.showList.length; ++i) {
                this.showList[i] = readUnsignedByte(input);
            }
            this.hideList = new int[readUnsignedByte(input)];
            for (int i = 0; i < this.hideList.length; ++i) {
                this.hideList[i] = readUnsignedByte(input);
            }
            this.enableList = new int[readUnsignedByte(input)];
            for (int i = 0; i < this.enableList.length; ++i) {
                this.enableList[i] = readUnsignedByte(input);
            }
            this.disableList = new int[readUnsignedByte(input)];
            for (int i = 0; i < this.disableList.length; ++i) {
                this.disableList[i] = readUnsignedByte(input);
            }
            this.activateList = new int[readUnsignedByte(input)];
            for (int i = 0; i < this.activateList.length; ++i) {
                this.activateList[i] = readUnsignedByte(input);
            }
            this.deactivateList = new int[readUnsignedByte(input)];
            for (int i = 0; i < this.deactivateList.length; ++i) {
                this.deactivateList[i] = readUnsignedByte(input);
            }
            this.events = new int[readUnsignedByte(input)];
            for (int i = 0; i < this.events.length; ++i) {
                this.events[i] = readUnsignedByte(input);
            }
            this.messageIds = new int[readUnsignedByte(input)];
            // The messages are only allocated here; AreaScene.loadArea fills them in.
            this.messages = new String[this.messageIds.length];
            for (int i = 0; i < this.messageIds.length; ++i) {
                this.messageIds[i] = readUnsignedByte(input);
            }
            this.hints = new String[readUnsignedByte(input)];
            for (int i = 0; i < this.hints.length; ++i) {
                // The texts start out as the decimal form of their byte, so a byte 0x2A becomes
                // "42".
                this.hints[i] = String.valueOf(readUnsignedByte(input));                
            }
            this.comments = new String[readUnsignedByte(input)];
            for (int i = 0; i < this.comments.length; ++i) {
                this.comments[i] = String.valueOf(readUnsignedByte(input));
            }
            this.descriptions = new String[readUnsignedByte(input)];
            for (int i = 0; i < this.descriptions.length; ++i) {
                this.descriptions[i] = String.valueOf(readUnsignedByte(input));
            }
            this.replies = new String[readUnsignedByte(input)];
            for (int i = 0; i < this.replies.length; ++i) {
                this.replies[i] = String.valueOf(readUnsignedByte(input));
            }
        }
        catch (Exception error) {
            GameConfig.report(error);
        }
    }

    public final void paint(Graphics graphics, int x, int y) {
        this.paintAt(graphics, x, y, false);
    }

    public final void paintAt(Graphics graphics, int x, int y, boolean force) {
        // Pieces without a sprite, inactive ones and hidden ones are neither drawn nor update
        // ready.
        if (this.sprite != null && this.active && this.visible) {
            // Pieces outside the screen are skipped unless they have type 2, 5, 6 or 9, or force
            // is set.
            if (this.left + x <= Screen.width && this.right + x >= 0 && this.top + y <= Screen.height && this.bottom + y >= 0 || this.type == 6 || this.type == 5 || this.type == 2 || this.type == 9 || force) {
                // The offset is added at draw time, while the bounds used in the visibility test
                // already include it through setX and setY.
                this.sprite.draw(graphics, x + this.offsetX, y + this.offsetY);
            }
            // ready follows the sprite's change flag after every draw call, whether or not the
            // sprite was drawn.
            this.ready = this.sprite.ended;
        }
    }

    public final void paintOverlay(Graphics graphics) {
        // Only a piece put in flight by start, or restored mid-flight from a save, draws anything
        // here.
        if (this.flying) {
            int startX = this.curX;
            int startY = this.curY;
            if (this.flyingSprite != null) {
                this.flyingSprite.draw(graphics, this.curX, this.curY);
            } else {
                // Subtracting left and top turns the flight position back into the drawing origin.
                // At the first step curX minus left equals viewX, so the sprite appears where
                // paintAt would draw it.
                this.sprite.draw(graphics, -this.left + this.curX + this.offsetX, -this.top + this.curY + this.offsetY);
            }
            int distance = MathUtil.sqrt(MathUtil.square(this.curX - this.targetX) + MathUtil.square(this.curY - this.targetY));
            // Moves speed pixels toward the target. From (100,0) to (0,0) at speed 12, distance is
            // 100 and x becomes 88.
            this.curX -= speed * (this.curX - this.targetX) / distance;
            this.curY -= speed * (this.curY - this.targetY) / distance;
            // Arrival means being within speed pixels on both axes. The piece then stops flying
            // and is marked done and pending.
            if (this.curX <= this.targetX + speed && this.curX >= this.targetX - speed && this.curY <= this.targetY + speed && this.curY >= this.targetY - speed) {
                this.flying = false;
                this.flyingSprite = null;
                this.done = this.pending = true;
            }
            // The step is measured backward, so the trail lies behind the motion. Moving from 100
            // to 88 gives stepX 12, and the particles sit at 112, 124 and so on.
            int stepX = startX - this.curX;
            int stepY = startY - this.curY;
            // burst grows by one per frame up to 6, so the trail lengthens from none to five
            // positions over the first frames of a flight.
            if (this.burst < 6) {
                ++this.burst;
            }
            // particle trail behind the moving piece
            for (int k = 1; k < this.burst; ++k) {
                for (int n = 0; n < 2; ++n) {
                    int angle = GameScreen.random.nextInt(360);
                    Tile particle = GameScreen.particleImages[GameScreen.random.nextInt(GameScreen.particleImages.length)];
                    // Each trail position gets two particles chosen at random, scattered up to 7
                    // pixels around it.
                    particle.draw(graphics, startX + stepX * k + (int) (7.0D * Math.cos(angle)), startY + stepY * k - (int) (7.0D * Math.sin(angle)));
                }

            }

        }
    }

    /**
     * Moves the bounds by the change in offset, so repeated calls do not add up. With offsetX 0
     * and left 10, setX(5) gives left 15, and calling setX(5) again changes nothing.
     */
    public final void setX(int value) {
        this.left += value - this.offsetX;
        this.right += value - this.offsetX;
        this.offsetX = value;
    }

    public final void setY(int value) {
        this.top += value - this.offsetY;
        this.bottom += value - this.offsetY;
        this.offsetY = value;
    }

    public final void setAnimating(boolean animating) {
        if (this.spriteId > 0) {
            // When spriteId is positive, a sprite must exist. The constructor and attach both
            // create one.
            this.sprite.enabled = this.autoTrigger = animating;
        } else {
            // Without a graphic, ready stands in for the animation state.
            this.ready = this.autoTrigger = animating;
        }
    }

    public final void setSelected(boolean selected) {
        if (this.sprite != null) {
            // The selection state is kept in the sprite's looping flag. A piece without a sprite
            // ignores it.
            this.sprite.looping = selected;
        }
    }

    public final void finish() {
        if (this.spriteId > 0) {
            // Rewinds the sprite and clears ended, so the next paintAt also keeps ready false
            // until the sprite ends again.
            this.sprite.frame = 0;
            this.ready = this.sprite.ended = false;
        } else {
            this.ready = false;
        }
    }

    public final String getText() {
        String s = null;
        if (this.active) {
            // An active piece prefers its first description when enabled, or its first reply
            // otherwise. If that list is empty, it falls back to cycling hints.
            if (this.enabled && this.descriptions.length > 0) {
                s = this.descriptions[0];
            }
            // An enabled piece with no descriptions gets nothing from replies, because this test
            // needs enabled to be false.
            if (!this.enabled && this.replies.length > 0) {
                s = this.replies[0];
            }
        }
        if (s == null && this.hints.length > 0) {
            // Cycles through hints in order and wraps back to the first after the last.
            s = this.hints[this.textIndex];
            if (this.textIndex < this.hints.length - 1) {
                ++this.textIndex;
            } else {
                this.textIndex = 0;
            }
        }
        // Returns null when nothing applies, for example an inactive piece with no hints.
        return s;
    }

    public final String nextLine() {
        String s = null;
        // Returns each comment in turn, then null for one call while the index resets. With two
        // entries the calls give a, b, null, a.
        if (this.comments.length > 0) {
            if (this.lineIndex < this.comments.length) {
                s = this.comments[this.lineIndex];
                ++this.lineIndex;
            } else {
                this.lineIndex = 0;
            }
        }
        return s;
    }

    public final void start() {
        // Cells with requiredCount below 2 fly with their own sprite. Others fly with this piece's
        // sprite.
        if (AreaScene.cells[this.itemId].requiredCount < 2) {
            // The cell is looked up by itemId in AreaScene.cells, and its spriteId also picks the
            // inventory row the flight aims at.
            this.flyingSprite = new Tile(AreaScene.cells[this.itemId].spriteId, true);
        } else {
            this.flyingSprite = null;
        }
        // Clearing active stops paintAt from drawing the piece in place while paintOverlay draws
        // it in flight.
        this.enabled = this.active = false;
        this.flying = true;
        this.targetX = GameScreen.inventoryCenterX();
        this.targetY = GameScreen.inventoryItemY(AreaScene.cells[this.itemId].spriteId);
        // Adding the view offset converts area coordinates to screen coordinates, the same space
        // as the inventory target.
        this.curX = this.left + AreaScene.viewX;
        this.curY = this.top + AreaScene.viewY;
    }

    public final void attach(int id) {
        this.spriteId = id;
        // The new sprite does not take autoTrigger or looping from the piece. Clearing ready makes
        // the next paintAt the only source for it.
        this.sprite = new Tile(id, false);
        this.ready = false;
    }

    public final void dispose() {
        // After dispose, the text pickers must not be called because their arrays are null.
        this.sprite = null;
        this.showList = null;
        this.hideList = null;
        this.enableList = null;
        this.disableList = null;
        this.activateList = null;
        this.deactivateList = null;
        this.events = null;
        // Every string slot is cleared before the array reference is dropped.
        for (int i = 0; i < this.messages.length; ++i) {
            this.messages[i] = null;
        }

        this.messageIds = null;
        this.messages = null;
        for (int i = 0; i < this.hints.length; ++i) {
            this.hints[i] = null;
        }

        this.hints = null;
        for (int i = 0; i < this.comments.length; ++i) {
            this.comments[i] = null;
        }

        this.comments = null;
    }

    public static int readUnsignedByte(DataInputStream dataInput) {
        int b = 0;
        try {
            // The mask maps the signed byte to 0..255. On any failure the error is reported and 0
            // is returned, which callers read as an empty count.
            b = dataInput.readByte() & 255;
        }
        catch (Exception ex) {
            GameConfig.report(ex);
        }
        return b;
    }

    /**
     * Writes four words in the order the constructor reads them from a save stream. nameId and the
     * lists are not written, since they are always reread from the definition stream.
     */
    public final byte[] toBytes() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            // Only the standard layout is written. Bounds must stay within -1024..1023, spriteId
            // within 16 bits and target within 8 bits, or they spill into neighbouring fields.
            long packedBlock = left + 1024 | ((long) (top + 1024) << 11) | ((long) (right + 1024) << 22) | ((long) (bottom + 1024) << 33) | ((long) spriteId << 44) | ((long) type << 60);
            output.writeLong(packedBlock);
            packedBlock = ((long) requiredCount << 8) | target | ((active ? 1L : 0L) << 13) | ((enabled ? 1L : 0L) << 14) | ((visible ? 1L : 0L) << 15) | ((autoTrigger ? 1L : 0L) << 16) | ((looping ? 1L : 0L) << 17) | ((busy ? 1L : 0L) << 18) | ((removable ? 1L : 0L) << 19) | ((long) itemId << 20) | ((long) requiredCell << 28) | ((long) effectId << 37);
            output.writeLong(packedBlock);
            // A piece with no flying sprite writes 65000 in the low 16 bits, the value the
            // constructor treats as none.
            packedBlock = ((long) textIndex << 24) | ((long) lineIndex << 28) | ((pending ? 1L : 0L) << 57) | ((done ? 1L : 0L) << 56) | ((flying ? 1L : 0L) << 55) | ((ready ? 1L : 0L) << 54) | ((long) (curX + 1024) << 32) | ((long) (curY + 1024) << 43) | ((long) (sprite == null ? 0 : sprite.frame) << 16) | (flyingSprite == null ? 65000 : flyingSprite.id);
            output.writeLong(packedBlock);
            packedBlock = targetX | ((long) targetY << 11) | ((long) offsetX << 22) | ((long) offsetY << 33) | ((long) speed << 44) | ((long) burst << 52);
            output.writeLong(packedBlock);
            return bytes.toByteArray();
        }
        catch (Exception ex) {
            GameConfig.report(ex);
        }
        // An empty array signals that writing failed and the error was reported.
        return new byte[0];
    }

    public final void playEffect() {
        // Values below 255 are passed on directly. Otherwise types 1, 2 and 6 map to fixed sounds,
        // and other types do nothing.
        if (effectId < 255) {
            MainMenuScreen.playSound(this.effectId);
        } else {
            switch (this.type) {
            case 2:
                MainMenuScreen.playSound(4);
                break;

            case 6:
                MainMenuScreen.playSound(5);
                break;

            case 1:
                MainMenuScreen.playSound(2);
                break;
            }
        }
    }

    public static final String findMarker(String tag) {
        String val = "";
        try {
            // Draws one random number and tests it against each entry of tags in order. The first
            // positive match returns "." unless tag is itself ".". Any exception ends the search
            // and returns what has been set so far.
            int num = MathUtil.randomInt();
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
        // A null argument gives two tries and any other argument gives one. Each try asks
        // GameConfig.isFlagged, and a flagged try returns "" when the argument equals "." and "."
        // otherwise.
        for (int i = ((tags == null) ? 2 : 1); i > 0; i--) {
            boolean matches = GameConfig.isFlagged();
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
