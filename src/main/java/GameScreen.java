/*
 * Drives the in-level screen: the HUD, the inventory column, the task list, speech bubbles,
 * dialogs and menus, plus saving and restoring level progress. init() loads the shared tiles and
 * sprites and may restore the first saved block; loadLevel() loads one level's texts and may
 * restore the level block; unloadLevel() and release() drop them again. update() is a state
 * machine on the byte field state: each case reacts to pointer and key input, opens the next
 * dialog and moves to another state, while paint() draws the HUD and then the overlay chosen by
 * the same state. All data is static and shared, so the open* methods write the dialog geometry
 * and buttonRects that paint() and update() read on the following calls. save() writes three
 * blocks, which init(), AreaScene and loadLevel() must read back in that order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and method is static, so the screen's state outlives a level until unloadLevel() or
 * release() clears it.
 */
public final class GameScreen implements AreaTable {
   /**
    * Shop option picked in the pause shop, 1 to 4. openPaymentDialog stores it, and state 32 uses
    * it as rawByte - 1 to index profile.purchases.
    */
   private static byte rawByte;
   /**
    * Current step of the screen: update() dispatches on it and paint() draws the matching overlay.
    * It is the first value of the level save block, and a restore turns the menu states 9, 24, 25
    * and 31 back into play state 6.
    */
   public static byte state;
   /**
    * Time of the last task-panel animation step; paintTaskPanel advances taskStep at most once per
    * 60 ms.
    */
   private static long lastBlinkTime;
   protected static Sprite inventoryFrame;
   protected static Sprite progressColumn;
   private static Sprite progressBar;
   private static Sprite cardGain;
   /**
    * 0 shows the bonus card, 1 plays the gain animation over it, and 2 plays the loss animation in
    * place of it; paintProgress returns it to 0 once the animation has finished.
    */
   private static byte cardState;
   /**
    * Points earned in this level. addStar adds bonusValue per star, and the level-complete dialog
    * counts scoreValue up to it.
    */
   private static int levelScore;
   private static Sprite bonusCard;
   private static Sprite cardLoss;
   /**
    * Progress stars, 0 to 20. The progress bar shows stars/20 of the column height, and every
    * fifth star raises bonusValue.
    */
   private static int stars;
   /**
    * Points per star. addStar and loseStar set it to (stars / 5 + 1) * 10, so 0 to 4 stars give 10
    * and 20 stars give 50.
    */
   private static int bonusValue;
   private static Sprite timerFrame;
   private static Sprite timerBar;
   /**
    * Remaining tick() calls before a star is lost; the timer bar's width is timer out of the
    * current limit.
    */
   private static int timer;
   protected static Sprite pauseButton;
   private static Sprite menuButton;
   private static Sprite progressOverlay;
   protected static Sprite hintMeter;
   private static Sprite hintMeterBack;
   private static Sprite rechargeOverlay;
   /**
    * Hint meter charge in pixels, from 0 up to hintMeter.width; the meter's clip width is set to
    * it.
    */
   private static int hintCharge;
   private static boolean hintReady;
   /**
    * Calls to handleHintButton since the last charge step; once it reaches 10, the charge grows
    * and the count restarts.
    */
   private static int hintChargeTicks = 0;
   protected static Sprite helpButton;
   /**
    * Fixed HUD spot for the help button, centred at the bottom. The tutorial dialogs move the
    * sprite itself, so HUD drawing and hit tests use these coordinates instead.
    */
   private static int helpX;
   private static int helpY;
   protected static Sprite mascotFrame;
   private static Sprite mascot;
   private static Sprite mascotSad;
   private static Sprite selectCursor;
   /**
    * Index into pieces of the selected inventory item, or -1 for none; handleInventory sets it
    * together with AreaScene.pendingAction and AreaScene.actorIndex.
    */
   public static int selectedIndex;
   private static Sprite scrollUpArrow;
   private static Sprite scrollUpDim;
   private static Sprite scrollDownArrow;
   private static Sprite scrollDownDim;
   public static Sprite dialogIcon;
   private static Sprite nextIcon;
   private static Sprite gaugeFill;
   private static Sprite gaugeFrame;
   private static Sprite gaugeLabel;
   /**
    * Task lines shown in the task panel, newest at index 0, index-aligned with taskStatus.
    */
   protected static ItemList taskTexts;
   /**
    * Per-task status strings: the task id, tagged "{a}" while new (drawn blinking) and "{d}" once
    * done (struck through). purgeTasks removes done entries and strips the new tag.
    */
   protected static ItemList taskStatus;
   /**
    * Ids of every task completed in this level; addTask refuses an id found here, so a finished
    * task is not listed again.
    */
   protected static ItemList completedTasks;
   /**
    * True while the task panel is on screen; paintTaskPanel and the close handlers in update()
    * clear it.
    */
   private static boolean taskPanelOpen = false;
   protected static boolean miniDialogOpen;
   private static Tile panelCorner;
   private static Tile panelTile;
   private static Tile rowTile;
   /**
    * Top edge of the task panel. Opening sets it to the screen height, and each paint moves it up
    * one row until the whole panel is visible.
    */
   private static int scrollY = 0;
   /**
    * Task panel geometry: left edge in pixels and size in tiles, computed by layoutTaskPanel.
    */
   private static int listX;
   private static int listCols;
   private static int listRows;
   private static Tile frameCorner;
   private static Tile frameEdge;
   private static Tile frameArrow;
   /**
    * Speech bubble geometry computed by showBubble: the top-left corner, the size in frame tiles,
    * and the vertical offset that centres the text lines.
    */
   private static int panelX;
   private static int panelY;
   private static int panelCols;
   private static int panelRows;
   private static int panelOffset;
   /**
    * Inventory pieces, newest at index 0. pieces, itemCounts and itemCells are kept index-aligned
    * by addPiece and removePiece.
    */
   private static ItemList pieces;
   /**
    * Cell index in AreaScene.cells for each inventory piece; this list is saved, not pieces, which
    * loadLevel rebuilds from it.
    */
   protected static ItemList itemCells;
   /**
    * How many copies of each piece are held; compared with Piece.requiredCount to decide
    * completion.
    */
   protected static ItemList itemCounts;
   /**
    * Visible inventory window: pieces from firstVisible up to but not including lastVisible are
    * drawn.
    */
   private static int firstVisible;
   private static int lastVisible;
   /**
    * Task panel animation step: the strike line grows over steps 1 to 10, done tasks are purged at
    * step 40 and the panel closes at 60.
    */
   private static int taskStep;
   /**
    * Flips on every animation step; entries tagged new are drawn only while it is set.
    */
   private static boolean taskBlink;
   /**
    * True while an add or complete animation runs in the task panel.
    */
   private static boolean taskAnimating;
   /**
    * True while a speech bubble is shown. paintBubble clears it after bubbleLifetime frames, and a
    * tap clears it early.
    */
   protected static boolean textPanelOpen = false;
   /**
    * Whether the open bubble came from a speaker other than the mascot; paintMascot shows the sad
    * mascot only for the mascot's own bubble.
    */
   private static boolean speakerBubble = false;
   /**
    * Frames the bubble has been drawn so far; showBubble allows it three frames per character of
    * its text.
    */
   private static int bubbleFrames;
   private static int bubbleLifetime;
   private static ItemList bubbleLines;
   /**
    * Bubble corner 0 to 3 that carries the arrow; showBubble places the box relative to the anchor
    * to match.
    */
   private static int bubbleDirection;
   /**
    * Four spark tiles, picked at random for each burst particle.
    */
   protected static Tile[] particleImages;
   public static Random random;
   /**
    * Never assigned in this class. Its width and height are the grid step for dialog sizes and
    * button placement.
    */
   public static Tile cellSize;
   /**
    * Never assigned in this class. Its width and height are the margin between a dialog's frame
    * and its contents.
    */
   public static Tile padding;
   /**
    * Geometry of the current dialog: top-left corner in pixels and size in cells. The open*
    * methods write these before createDialog, and paint() and button placement read them
    * afterwards.
    */
   private static int dialogX;
   private static int dialogY;
   private static int dialogCols;
   private static int dialogRows;
   /**
    * Button pieces: a cap drawn at both ends and a repeated middle segment, each in a normal look
    * and a pressed look.
    */
   private static Tile buttonCap;
   private static Tile buttonFrame;
   private static Tile buttonCapPressed;
   private static Tile buttonFramePressed;
   private static Tile starImage;
   /**
    * A tile one fifth of the screen in each direction, filled with a single ARGB value;
    * paintDimmer lays it 5 by 5 over the screen.
    */
   private static Tile dimOverlay;
   private static String startText1;
   private static String startText2;
   private static String aboutText1;
   private static String aboutText2;
   private static String arrowText;
   private static String startDialog;
   private static String helpText;
   private static String helpButtonText;
   private static String pointsText;
   private static String progressText;
   private static String scrollText;
   private static String task1Text;
   private static String task2Text;
   private static String miniGameText;
   private static String tutorialText;
   // per button: x, y, width, height, pressed
   private static int[][] buttonRects;
   private static Sprite scoreGauge;
   private static Sprite scoreFill;
   /**
    * Score shown in the level-complete dialog; state 8 raises it by 20 per frame until it reaches
    * levelScore.
    */
   private static int scoreValue;
   /**
    * Public. It is set to 200 when the mini-game dialog opens and lowered by 5 for every 5 percent
    * the bonus gauge fills; the gauge stops at 100.
    */
   public static int frameDelay;
   /**
    * Time of the last bonus gauge step; the gauge rises at most once per second.
    */
   private static long lastGaugeStep;
   /**
    * Bonus gauge level in percent; the gauge fill's clip width is this share of the frame width.
    */
   private static int bonusPercent;
   /**
    * Public switch for the bonus gauge; nothing in this class sets it true, and openMiniGameDialog
    * resets it.
    */
   public static boolean gaugeRunning;
   /**
    * Mini-game score at which the end text is shown, taken from AreaTable.goalCounts for the
    * level.
    */
   private static int miniGameGoal;
   private static String miniGameEndText;
   /**
    * Set once the mini-game end text has been said, so the text is said once and the mini game
    * closes after that bubble ends.
    */
   private static boolean miniEndShown;
   /**
    * Running explosion animations over the inventory, one packed int each. While any are running,
    * queuePiece holds new pieces back.
    */
   private static ItemList bursts;
   /**
    * A piece held back by queuePiece until the bursts finish; paintBursts then adds it and clears
    * these fields.
    */
   private static Piece pendingItem;
   private static int pendingIndex;
   private static String pendingText;
   private static Dialog dialog;
   /**
    * Award ids waiting to be shown. The in-game popup uses the first entry and keeps its frame
    * count in the upper bits, while the awards dialog lists them all.
    */
   private static ItemList newAwards;
   /**
    * Current position of the award popup icon.
    */
   private static int rewardX;
   private static int rewardY;
   /**
    * Used two ways. In play it holds the pixels of progress bar still to shrink after a star loss;
    * in state 26 it holds the frames left for the final splash.
    */
   private static int countdown;
   private static Sprite actionPanel;
   private static Sprite menuItemUp;
   private static Sprite menuItemDown;
   private static Sprite menuItemRight;
   private static Sprite menuItemLeft;
   /**
    * Key-driven item choice: while it is open, up and down move pickerIndex and fire acts as a tap
    * on that piece.
    */
   private static boolean itemPickerOpen;
   private static int pickerIndex;
   private static Tile cursorImage;
   private static Tile cursorEdgeImage;
   /**
    * Button slot that has keypad focus, or -1 for none. drawButton outlines it, and checkButton
    * treats fire on it as a click.
    */
   private static int focusIndex;
   /**
    * True when the pause menu was opened during the level intro (state 2); quitting then discards
    * the resume save instead of writing one.
    */
   private static boolean pausedFromIntro = false;
   /**
    * Formatted text of the info window, kept so paint() can draw it again on every frame.
    */
   private static String infoText;

   /**
    * Loads the shared tiles and HUD sprites, builds the generated images, and sets up or restores
    * the inventory and task lists. MainMenuScreen.progressPercent is raised with a refresh between
    * steps so a loading bar advances. A non-null stream must start with the first block written by
    * save(), read in the same order; a read error is reported and leaves the remaining fields as
    * they were.
    */
   public static void init(DataInputStream stream) {
      PakReader reader = new PakReader(Resources.open("/objs/paks/tiles.pak"));
      Main.sleep(0);
      // Tiles are picked by their position in the pak, so these indices must follow the pak's
      // order.
      Tile[] tiles = reader.read();
      Main.sleep(0);
      buttonCap = tiles[3];
      buttonCapPressed = tiles[4];
      buttonFrame = tiles[1];
      buttonFramePressed = tiles[2];
      cursorImage = tiles[19];
      cursorEdgeImage = tiles[20];
      particleImages = new Tile[4];
      particleImages[0] = tiles[12];
      particleImages[1] = tiles[11];
      particleImages[2] = tiles[9];
      particleImages[3] = tiles[10];
      panelCorner = tiles[13];
      panelTile = tiles[5];
      rowTile = tiles[0];
      frameArrow = tiles[8];
      frameEdge = tiles[7];
      frameCorner = tiles[6];
      Tile columnTop = tiles[15];
      Tile columnBottom = tiles[17];
      Tile columnMiddle = tiles[16];
      starImage = tiles[18];
      Image listBackground = tiles[14].image;
      // Loading progress runs from 5 to 50 percent across init(); loadLevel itself does not move
      // it.
      MainMenuScreen.progressPercent = 5;
      Main.screen.refresh();
      TileMap.load(3);
      MainMenuScreen.progressPercent = 10;
      Main.screen.refresh();
      // Centred with (screen - size) >> 1, where the shift binds looser than the minus: a 240 px
      // screen and a 100 px panel give x = 70. The four direction items start at the same spot and
      // are drawn over the panel.
      actionPanel = new Sprite(3009);
      actionPanel.setPosition(Screen.width - actionPanel.width >> 1, Screen.height - actionPanel.height >> 1);
      menuItemUp = new Sprite(3010, actionPanel.x, actionPanel.y);
      menuItemDown = new Sprite(3013, actionPanel.x, actionPanel.y);
      menuItemRight = new Sprite(3011, actionPanel.x, actionPanel.y);
      menuItemLeft = new Sprite(3012, actionPanel.x, actionPanel.y);
      // The menu items are one-shot flags (see update): none is raised at the start.
      menuItemUp.active = menuItemDown.active = menuItemRight.active = menuItemLeft.active = false;
      mascotFrame = new Sprite(3008);
      timerFrame = new Sprite(3007);
      timerBar = new Sprite(3006);
      MainMenuScreen.progressPercent = 20;
      Main.screen.refresh();
      hintMeter = new Sprite(3016);
      hintMeterBack = new Sprite(3015);
      rechargeOverlay = new Sprite(3017);
      pauseButton = new Sprite(3018);
      // The pause button sits in the bottom-right corner and the mini-game menu button in the
      // bottom-left; the menu button starts inactive.
      pauseButton.setPosition(Screen.width - pauseButton.width, Screen.height - pauseButton.height);
      menuButton = new Sprite(3019);
      menuButton.setPosition(0, Screen.height - menuButton.height);
      menuButton.setActive(false);
      helpButton = new Sprite(3028);
      // The help button's HUD spot is kept in helpX and helpY, because the task and action-panel
      // dialogs move the sprite itself.
      helpX = Screen.width - helpButton.width >> 1;
      helpY = Screen.height - helpButton.height;
      scrollUpArrow = new Sprite(3004);
      scrollUpDim = new Sprite(3005);
      scrollUpArrow.setPosition(0, 0);
      scrollUpDim.setPosition(scrollUpArrow.x, scrollUpArrow.y);
      scrollDownArrow = new Sprite(3000);
      scrollDownDim = new Sprite(3001);
      scrollDownArrow.setPosition(0, Screen.height - scrollDownArrow.height);
      scrollDownDim.setPosition(scrollDownArrow.x, scrollDownArrow.y);
      // Inventory background: one tile wide and as tall as the space between the two scroll
      // arrows.
      Image listImage = Image.createImage(listBackground.getWidth(), Screen.height - scrollUpArrow.height - scrollDownArrow.height);
      int listHeight = listImage.getHeight();
      Graphics listGraphics = listImage.getGraphics();
      // Tiles the background down the image starting at row 0. The loop keeps drawing while a
      // row's top is inside the image, and any part past the bottom is cut off by the image
      // bounds: 100 px of height with 30 px tiles draws rows at 0, 30, 60, 90 and 120.
      int row = -1;
      int rowHeight = listBackground.getHeight();
      while (row * rowHeight < listHeight) {
         row++;
         listGraphics.drawImage(listBackground, 0, row * rowHeight, Graphics.TOP | Graphics.LEFT);
      }

      // The strip becomes the inventory frame, placed directly under the up arrow; paintInventory
      // stacks pieces from its top.
      inventoryFrame = new Sprite(listImage, scrollUpArrow.x, scrollUpArrow.y + scrollUpArrow.height);
      // Mascot frame at the top right, with the timer frame and bar directly under it at the same
      // position, so the bar's clip shows the remaining time over the frame.
      mascotFrame.setPosition(Screen.width - mascotFrame.width, 0);
      timerFrame.setPosition(mascotFrame.x, mascotFrame.height);
      timerBar.setPosition(mascotFrame.x, mascotFrame.height);
      hintMeter.setPosition(Screen.width - hintMeter.width, 0);
      hintMeterBack.setPosition(hintMeter.x, hintMeter.y);
      rechargeOverlay.setPosition(hintMeter.x, hintMeter.y);
      int columnWidth = columnTop.width;
      // The progress column fills the height between the timer frame and the pause button.
      int columnHeight = Screen.height - timerFrame.y - timerFrame.height - pauseButton.height;
      Image columnImage = Image.createImage(columnWidth, columnHeight);
      Graphics columnGraphics = columnImage.getGraphics();
      // The column image is built from a top cap, repeated middle pieces and a bottom cap; the
      // bottom cap is drawn last, so it covers any middle piece that overruns.
      columnTop.draw(columnGraphics, 0, 0);
      int segment = -1;
      while (columnTop.height + segment * columnMiddle.height < columnHeight - columnBottom.height) {
         segment++;
         columnMiddle.draw(columnGraphics, 0, columnTop.height + segment * columnMiddle.height);
      }
      columnBottom.draw(columnGraphics, 0, columnHeight - columnBottom.height);
      progressColumn = new Sprite(columnImage, Screen.width - columnWidth, timerFrame.y + timerFrame.height);
      int insetX = 0;
      int insetY = 0;
      // For the two known column widths, the fill is inset to keep the column border visible:
      // width 19 gives a fill 10 px narrower and 8 px shorter, placed at offset (5, 3). Other
      // widths get a fill as large as the column.
      if (progressColumn.width == 19) {
         columnWidth -= 10;
         columnHeight -= 8;
         insetX = 5;
         insetY = 3;
      } else if (progressColumn.width == 14) {
         columnWidth -= 8;
         columnHeight -= 6;
         insetX = 4;
         insetY = 2;
      }
      Image fillImage = Image.createImage(columnWidth, columnHeight);
      Graphics fillGraphics = fillImage.getGraphics();
      // Solid fill of the bar, which is then read back as ARGB pixels so single pixels can be
      // edited.
      fillGraphics.setColor(5039873);
      fillGraphics.fillRect(0, 0, columnWidth, columnHeight);
      int[] pixels = new int[columnWidth * columnHeight];
      fillImage.getRGB(pixels, 0, columnWidth, 0, 0, columnWidth, columnHeight);
      // make the four corner pixels transparent
      pixels[0] = 0;
      pixels[columnWidth - 1] = 0;
      pixels[(columnHeight - 1) * columnWidth] = 0;
      pixels[columnHeight * columnWidth - 1] = 0;
      // Processing alpha makes the zeroed corner pixels see-through, which rounds the bar's
      // corners.
      Image roundedFill = Image.createRGBImage(pixels, columnWidth, columnHeight, true);
      // This sets only the bar's full extent; the visible part is set by setClip from stars.
      progressBar = new Sprite(roundedFill, progressColumn.x + insetX, progressColumn.y + insetY);
      bonusCard = new Sprite(3025);
      // The bonus card sits left of the column top, and the gain and loss animations share its
      // spot so they play in place.
      bonusCard.setPosition(progressColumn.x - bonusCard.width, progressColumn.y);
      cardLoss = new Sprite(3022, bonusCard.x, bonusCard.y);
      cardGain = new Sprite(3021, bonusCard.x, bonusCard.y);
      progressOverlay = new Sprite(3020, progressColumn.x, progressColumn.y);
      selectCursor = new Sprite(3014);
      selectCursor.setLooping(true);
      MainMenuScreen.progressPercent = 30;
      Main.screen.refresh();
      dialogIcon = new Sprite(3002);
      dialogIcon.setActive(true);
      dialogIcon.setLooping(true);
      nextIcon = new Sprite(3003);
      nextIcon.setActive(true);
      nextIcon.setLooping(true);
      scoreGauge = new Sprite(3027);
      scoreFill = new Sprite(3026);
      gaugeFill = new Sprite(3023);
      gaugeFrame = new Sprite(3024);
      // A blank sprite used only for its position: openMiniGameDialog places it at the gauge
      // centre.
      gaugeLabel = new Sprite();
      MainMenuScreen.progressPercent = 35;
      Main.screen.refresh();
      random = new Random();
      MainMenuScreen.progressPercent = 40;
      Main.screen.refresh();
      // Shade pixels for one fifth of the screen in each direction: a 240 by 320 screen gives a 48
      // by 64 image of 3072 pixels, all set to the same value.
      int[] shade = new int[Screen.width * Screen.height / 25];
      for (int i = 0; i < shade.length; i++) {
         shade[i] = 1610612736;
      }
      dimOverlay = new Tile(Image.createRGBImage(shade, Screen.width / 5, Screen.height / 5, true));
      MainMenuScreen.progressPercent = 45;
      Main.screen.refresh();
      // Awards waiting to be shown start empty on both fresh and restored games; they are not
      // saved.
      newAwards = new ItemList();
      // Fresh game: empty lists, hint ready, help and pause sprites inactive, five button slots of
      // five values, and an empty inventory window.
      if (stream == null) {
         cardState = 0;
         selectedIndex = 1;
         itemCounts = new ItemList();
         pieces = new ItemList();
         itemCells = new ItemList();
         bursts = new ItemList();
         taskTexts = new ItemList();
         taskStatus = new ItemList();
         completedTasks = new ItemList();
         hintReady = true;
         helpButton.setActive(false);
         pauseButton.setActive(false);
         // Five button slots, each holding x, y, width, height and the pressed flag.
         buttonRects = new int[5][5];
         firstVisible = 0;
         lastVisible = 0;
      } else {
         // The read order must match the first block of save(). Every list count is one signed
         // byte, so a list of more than 127 entries would not come back.
         try {
            cardState = stream.readByte();
            selectedIndex = stream.readInt();
            byte itemCount = stream.readByte();
            itemCounts = new ItemList();
            for (int i = 0; i < itemCount; i++) {
               itemCounts.addInt(stream.readInt());
            }
            byte idCount = stream.readByte();
            itemCells = new ItemList();
            for (int i = 0; i < idCount; i++) {
               itemCells.addInt(stream.readInt());
            }
            byte burstCount = stream.readByte();
            bursts = new ItemList();
            for (int i = 0; i < burstCount; i++) {
               bursts.addInt(stream.readInt());
            }
            byte nameCount = stream.readByte();
            taskTexts = new ItemList();
            for (int i = 0; i < nameCount; i++) {
               taskTexts.add(stream.readUTF());
            }
            byte statusCount = stream.readByte();
            taskStatus = new ItemList();
            for (int i = 0; i < statusCount; i++) {
               taskStatus.addInt(stream.readInt());
            }
            byte doneCount = stream.readByte();
            completedTasks = new ItemList();
            for (int i = 0; i < doneCount; i++) {
               completedTasks.addInt(stream.readInt());
            }
            hintReady = stream.readBoolean();
            // The three HUD sprite active flags come back as saved.
            hintMeter.setActive(stream.readBoolean());
            helpButton.setActive(stream.readBoolean());
            pauseButton.setActive(stream.readBoolean());
            // Button slots are restored with their saved sizes, not the fresh 5 by 5.
            buttonRects = new int[stream.readByte()][];
            for (int i = 0; i < buttonRects.length; i++) {
               buttonRects[i] = new int[stream.readByte()];
               for (int j = 0; j < buttonRects[i].length; j++) {
                  buttonRects[i][j] = stream.readInt();
               }
            }
            firstVisible = stream.readInt();
            lastVisible = stream.readInt();
         } catch (Exception e) {
            GameConfig.report(e);
         }
      }
      // These transient UI flags are not saved and are reset on every init.
      itemPickerOpen = false;
      GameConfig.menuOpen = false;
      miniDialogOpen = false;
      focusIndex = -1;
      countdown = 0;
      MainMenuScreen.progressPercent = 50;
      Main.screen.refresh();
      System.gc();
   }

   /**
    * Loads the per-level assets and texts, then resets or restores the level state. When the
    * stream is non-null it must be positioned just after the data AreaScene.saveState() wrote, the
    * middle block of save().
    */
   public static void loadLevel(int level, DataInputStream stream) {
      // The level's row in AreaTable.areaFiles gives the tile map at column 4 and the two mascot
      // sprite ids at columns 5 and 6; unloadLevel unloads the same map.
      TileMap.load(AreaTable.areaFiles[level][4]);
      mascot = new Sprite(AreaTable.areaFiles[level][5], mascotFrame.x, mascotFrame.y);
      mascotSad = new Sprite(AreaTable.areaFiles[level][6], mascotFrame.x, mascotFrame.y);
      // The idle mascot waits for paintMascot's random start; the sad one loops while it is shown.
      mascot.setActive(false);
      mascotSad.setLooping(true);
      miniGameGoal = AreaTable.goalCounts[level];
      try {
         // Only level 0 reads the tutorial texts; other levels leave those fields as they were.
         new Translations("/trans/translate" + level, true, false);
         if (level == 0) {
            aboutText1 = Translations.get("ABOUT_ACTION_PANEL1", false);
            aboutText2 = Translations.get("ABOUT_ACTION_PANEL2", false);
            arrowText = Translations.get("ABOUT_ARROW_TXT", false);
            helpText = Translations.get("ABOUT_HELP", false);
            scrollText = Translations.get("ABOUT_SCROLL", false);
            pointsText = Translations.get("ABOUT_POINTS_TXT", false);
            progressText = Translations.get("ABOUT_PROGRESS_TXT", false);
            helpButtonText = Translations.get("ABOUT_HELP_BUTTON_TXT", false);
            task1Text = Translations.get("ABOUT_TASK1", false);
            task2Text = Translations.get("ABOUT_TASK2", false);
            tutorialText = Translations.get("CHECK_TUTORIAL_TXT", false);
         }
         // Level keys are built as T<level>_NAME, so level 3 reads T3_START_TEXT1.
         startText1 = Translations.get("T" + level + "_" + "START_TEXT1", false);
         startText2 = Translations.get("T" + level + "_" + "START_TEXT2", false);
         startDialog = Translations.get("T" + level + "_" + "START_DIALOG", false);
         miniGameText = Translations.get("T" + level + "_" + "MINI_GAME_TXT", false);
         miniGameEndText = Translations.get("T" + level + "_" + "MINI_GAME_END_DIALOG", false);
         Translations.release(false);
      } catch (Exception e) {
         GameConfig.report(e);
      }
      // Fresh level: state 0 opens the start dialog on the next update, with no stars, a full hint
      // meter, a full timer of 10 and the base bonus of 10.
      if (stream == null) {
         state = 0;
         stars = 0;
         levelScore = 0;
         // A new level starts with the hint meter full: its charge equals its full width.
         hintCharge = hintMeter.width;
         timer = 10;
         bonusValue = 10;
         pendingIndex = -1;
         pendingItem = null;
      } else {
         try {
            // Read in the order saveLevelState() wrote them; in the stream this block follows
            // AreaScene's own data.
            state = stream.readByte();
            levelScore = stream.readInt();
            stars = stream.readInt();
            hintCharge = stream.readInt();
            bonusValue = stream.readInt();
            timer = stream.readInt();
            hintChargeTicks = stream.readInt();
            taskPanelOpen = stream.readBoolean();
            scrollY = stream.readInt();
            listX = stream.readInt();
            listCols = stream.readInt();
            listRows = stream.readInt();
            panelX = stream.readInt();
            panelY = stream.readInt();
            panelCols = stream.readInt();
            panelRows = stream.readInt();
            panelOffset = stream.readInt();
            taskStep = stream.readInt();
            taskBlink = stream.readBoolean();
            taskAnimating = stream.readBoolean();
            textPanelOpen = stream.readBoolean();
            speakerBubble = stream.readBoolean();
            bubbleFrames = stream.readInt();
            bubbleLifetime = stream.readInt();
            byte lineCount = stream.readByte();
            bubbleLines = new ItemList();
            for (int i = 0; i < lineCount; i++) {
               bubbleLines.add(stream.readUTF());
            }
            bubbleDirection = stream.readInt();
            dialogX = stream.readInt();
            dialogY = stream.readInt();
            dialogCols = stream.readInt();
            dialogRows = stream.readInt();
            scoreValue = stream.readInt();
            // A saved pending piece is resolved through AreaScene.cells, so AreaScene must be
            // restored before this point.
            if ((pendingIndex = stream.readInt()) >= 0) {
               pendingItem = AreaScene.cells[pendingIndex];
            } else {
               pendingItem = null;
            }
            // An empty string was written for a null text, since writeUTF needs a string.
            if ((pendingText = stream.readUTF()).length() == 0) {
               pendingText = null;
            }
            // The pieces list is not serialised. It is rebuilt from itemCells, which init() has
            // already restored, so the two lists stay index-aligned.
            pieces = new ItemList();
            for (int i = 0; i < itemCells.size; i++) {
               pieces.add(AreaScene.cells[itemCells.intAt(i)]);
            }
            // Dialog objects are not saved, so some states are rebuilt here. State 8 lays out the
            // level-complete dialog again without adding to the total score, 17 lays out the about
            // window, and the pause and shop menus 9, 24, 25 and 31 resume play as state 6.
            switch (state) {
               case 8:
                  openLevelCompleteDialog(false);
                  break;
               case 9:
               case 24:
               case 25:
               case 31:
                  state = 6;
                  break;
               case 17:
                  openAboutWindow();
                  break;
               default:
                  break;
            }
         } catch (Exception e) {
            GameConfig.report(e);
         }
      }
      // Applies the restored values to the clips. The progress bar is bottom-aligned: with a 200
      // px column and 7 stars it shows 70 px, starting 130 px below the column top. The timer bar
      // shows timer tenths of the frame width.
      hintMeter.setClip(hintMeter.x, hintMeter.y, hintCharge, hintMeter.height);
      progressBar.setClip(progressBar.x, progressBar.y + progressColumn.height - stars * progressColumn.height / 20, progressColumn.width, stars * progressColumn.height / 20);
      timerBar.setClip(timerFrame.x, timerFrame.y, timerFrame.width * timer / 10, timerFrame.height);
   }

   /**
    * Sizing rule shared by most dialogs here: the side of a box holding about three times the
    * text's area, sqrt(3 * text width * line height), split into cells. A 1200 px text with 12 px
    * lines gives sqrt(43200) = 207 px, which is 12 columns of 16 px cells.
    */
   private static void openStartDialog() {
      dialogCols = MathUtil.sqrt(3 * MainMenuScreen.headerFont.stringWidth(startText1 + "^^" + startText2) * MainMenuScreen.headerFont.getHeight()) / cellSize.height;
      // Keeps the dialog plus its two frame cells on the screen.
      if ((dialogCols + 2) * cellSize.width > Screen.width) {
         dialogCols = Screen.width / cellSize.width - 2;
      }
      // Centred horizontally: the screen width minus the columns and both paddings, halved.
      dialogX = Screen.width - dialogCols * cellSize.height - (padding.width << 1) >> 1;
      // Rows hold the wrapped lines plus the close button. Integer division drops a partial row
      // and the + 1 adds it back: 5 lines of 12 px and a 20 px button in 16 px cells give 80 / 16
      // + 1 = 6 rows.
      dialogRows = (MainMenuScreen.headerFont.wrap(startText1 + "^^" + startText2, dialogCols * cellSize.width).size() * MainMenuScreen.headerFont.getHeight() + buttonFrame.height) / cellSize.height + 1;
      dialogY = Screen.height - dialogRows * cellSize.height - (padding.height << 1) >> 1;
      // The second text starts one header line lower, and each text has its own font.
      createDialog(dialogCols, dialogRows, new String[]{startText1, startText2}, new int[]{0, MainMenuScreen.headerFont.getHeight()}, new BitmapFont[]{MainMenuScreen.headerFont, MainMenuScreen.textFont}, Translations.get("BUTTON_CLOSE_TXT", true));
   }

   /**
    * Help dialog of the tutorial chain: the icon on top, then the help text and the help-button
    * text. Closing it in state 4 leads on to the points dialog.
    */
   private static void openHelpDialog() {
      // Factor 5 instead of 3 makes this dialog wider and flatter than the default.
      dialogCols = MathUtil.sqrt(5 * MainMenuScreen.textFont.stringWidth(helpText + "^^" + helpButtonText) * MainMenuScreen.textFont.getHeight()) / cellSize.height;
      dialogRows = (MainMenuScreen.textFont.wrap(helpText + "^^" + helpButtonText, dialogCols * cellSize.width).size() * MainMenuScreen.textFont.getHeight() + buttonFrame.height + dialogIcon.height) / cellSize.height + 1;
      dialogY = Screen.height - dialogRows * cellSize.height - (padding.height << 1) >> 1;
      dialogX = Screen.width - dialogCols * cellSize.height - (padding.width << 1) >> 1;
      createDialog(dialogCols, dialogRows, new String[]{helpText, helpButtonText}, new int[]{dialogIcon.height, MainMenuScreen.textFont.getHeight()}, new BitmapFont[]{MainMenuScreen.textFont, MainMenuScreen.textFont}, Translations.get("BUTTON_CLOSE_TXT", true));
      // The icon is centred across the dialog's inner width, one cell below its top.
      dialogIcon.setPosition(dialogX + ((padding.width << 1) + cellSize.height * dialogCols - dialogIcon.width >> 1), dialogY + cellSize.width);
      focusIndex = 0;
   }

   /**
    * Points dialog of the tutorial chain (state 11); it also places nextIcon to the left of the
    * timer bar, lower by the bonus card's height.
    */
   private static void openPointsDialog() {
      dialogCols = MathUtil.sqrt(3 * MainMenuScreen.textFont.stringWidth(pointsText) * MainMenuScreen.textFont.getHeight()) / cellSize.height;
      dialogX = Screen.width - dialogCols * cellSize.height - (padding.width << 1) >> 1;
      dialogRows = (MainMenuScreen.textFont.wrap(pointsText, dialogCols * cellSize.width).size() * MainMenuScreen.textFont.getHeight() + buttonFrame.height) / cellSize.height + 1;
      dialogY = Screen.height - dialogRows * cellSize.height - (padding.height << 1) >> 1;
      createDialog(dialogCols, dialogRows, new String[]{pointsText}, new int[]{0}, new BitmapFont[]{MainMenuScreen.textFont}, Translations.get("BUTTON_CLOSE_TXT", true));
      nextIcon.setPosition(timerBar.x - nextIcon.width, timerBar.y + bonusCard.height);
      focusIndex = 0;
   }

   /**
    * Scroll dialog of the tutorial chain (state 10); closing it opens the task dialog.
    */
   private static void openScrollDialog() {
      dialogCols = MathUtil.sqrt(3 * MainMenuScreen.textFont.stringWidth(scrollText) * MainMenuScreen.textFont.getHeight()) / cellSize.height;
      dialogX = Screen.width - dialogCols * cellSize.height - (padding.width << 1) >> 1;
      dialogRows = (MainMenuScreen.textFont.wrap(scrollText, dialogCols * cellSize.height).size() * MainMenuScreen.textFont.getHeight() + buttonFrame.height) / cellSize.height + 1;
      dialogY = Screen.height - dialogRows * cellSize.height - (padding.height << 1) >> 1;
      createDialog(dialogCols, dialogRows, new String[]{scrollText}, new int[]{0}, new BitmapFont[]{MainMenuScreen.textFont}, Translations.get("BUTTON_CLOSE_TXT", true));
      focusIndex = 0;
   }

   /**
    * Shown after a successful login or registration; its OK leads to score submission. Factor 7
    * makes it wider than the usual 3.
    */
   private static void openAuthOkDialog() {
      dialogCols = MathUtil.sqrt(7 * MainMenuScreen.textFont.stringWidth(Translations.get("AUTHOK", true)) * MainMenuScreen.textFont.getHeight()) / cellSize.height;
      dialogX = Screen.width - dialogCols * cellSize.height - (padding.width << 1) >> 1;
      dialogRows = (MainMenuScreen.textFont.wrap(Translations.get("AUTHOK", true), dialogCols * cellSize.height).size() * MainMenuScreen.textFont.getHeight() + buttonFrame.height) / cellSize.height + 1;
      dialogY = Screen.height - dialogRows * cellSize.height - (padding.height << 1) >> 1;
      createDialog(dialogCols, dialogRows, new String[]{Translations.get("AUTHOK", true)}, new int[]{0}, new BitmapFont[]{MainMenuScreen.textFont}, Translations.get("BUTTON_OK_TXT", true));
      focusIndex = 0;
   }

   /**
    * Yes/no dialog with a title and a question, and no close button: yes goes to slot 0 at a
    * quarter of the inner width and no to slot 1 at three quarters.
    */
   private static void openQuestionDialog(String title, String question) {
      dialogCols = MathUtil.sqrt(6 * Math.max(MainMenuScreen.buttonFont.stringWidth(title + "^^"), MainMenuScreen.buttonFont.stringWidth(question + "^")) * MainMenuScreen.textFont.getHeight()) / cellSize.height + 1;
      dialogX = Screen.width - dialogCols * cellSize.height - (padding.width << 1) >> 1;
      dialogRows = (MainMenuScreen.buttonFont.wrap(title + "^^" + question + "^", dialogCols * cellSize.height).size() * MainMenuScreen.headerFont.getHeight() + buttonFrame.height) / cellSize.height + 1;
      dialogY = Screen.height - dialogRows * cellSize.height - (padding.height << 1) >> 1;
      createDialog(dialogCols, dialogRows, new String[]{title + "^^", question + "^"}, new int[]{0, 0}, new BitmapFont[]{MainMenuScreen.buttonFont, MainMenuScreen.textFont}, null);
      placeButton(Translations.get("BUTTON_YES_TXT", true), dialogX + padding.width + (dialogCols * cellSize.height - buttonFrame.width) / 4, dialogY + dialogRows * cellSize.height + (padding.height << 1) - cellSize.width - buttonFrame.height, 0);
      placeButton(Translations.get("BUTTON_NO_TXT", true), dialogX + padding.width + (dialogCols * cellSize.height - buttonFrame.width) / 4 * 3 + buttonFrame.width, dialogY + dialogRows * cellSize.height + (padding.height << 1) - cellSize.width - buttonFrame.height, 1);
   }

   /**
    * Task dialog of the tutorial chain (state 5). The help button sprite is shown between the two
    * texts, and the second text is pushed down by its height to make room.
    */
   private static void openTaskDialog() {
      dialogCols = MathUtil.sqrt(5 * MainMenuScreen.textFont.stringWidth(task1Text + "^" + task2Text) * MainMenuScreen.textFont.getHeight()) / cellSize.height;
      dialogX = Screen.width - dialogCols * cellSize.height - (padding.width << 1) >> 1;
      dialogRows = (MainMenuScreen.textFont.wrap(task1Text + "^" + task2Text, dialogCols * cellSize.height).size() * MainMenuScreen.textFont.getHeight() + buttonFrame.height + helpButton.height) / cellSize.height + 1;
      dialogY = Screen.height - dialogRows * cellSize.height - (padding.height << 1) >> 1;
      createDialog(dialogCols, dialogRows, new String[]{task1Text, task2Text}, new int[]{0, helpButton.height}, new BitmapFont[]{MainMenuScreen.textFont, MainMenuScreen.textFont}, Translations.get("BUTTON_CLOSE_TXT", true));
      // The help sprite goes under the first text's wrapped lines, centred. This moves the sprite
      // itself, which is why the HUD uses helpX and helpY.
      helpButton.setPosition(dialogX + padding.width + (cellSize.height * dialogCols - helpButton.width >> 1), dialogY + padding.height + MainMenuScreen.textFont.wrap(task1Text, cellSize.height * dialogCols).size() * MainMenuScreen.textFont.getHeight());
      focusIndex = 0;
   }

   private static void openActionPanelDialog() {
      dialogCols = MathUtil.sqrt(5 * MainMenuScreen.textFont.stringWidth(aboutText1 + "^" + aboutText2) * MainMenuScreen.textFont.getHeight()) / cellSize.height;
      dialogX = Screen.width - dialogCols * cellSize.height - (padding.width << 1) >> 1;
      dialogRows = (MainMenuScreen.textFont.wrap(aboutText1 + "^" + aboutText2, dialogCols * cellSize.height).size() * MainMenuScreen.textFont.getHeight() + buttonFrame.height + helpButton.height + actionPanel.height) / cellSize.height + 1;
      dialogY = Screen.height - dialogRows * cellSize.height - (padding.height << 1) >> 1;
      createDialog(dialogCols, dialogRows, new String[]{aboutText1, aboutText2}, new int[]{0, helpButton.height}, new BitmapFont[]{MainMenuScreen.textFont, MainMenuScreen.textFont}, Translations.get("BUTTON_CLOSE_TXT", true));
      helpButton.setPosition(dialogX + padding.width + (cellSize.height * dialogCols - helpButton.width >> 1), dialogY + padding.height + MainMenuScreen.textFont.wrap(aboutText1, cellSize.height * dialogCols).size() * MainMenuScreen.textFont.getHeight());
      // The action panel is placed under the second text. State 28 moves it back to the screen
      // centre when the dialog closes.
      actionPanel.setPosition(dialogX + padding.width + (cellSize.height * dialogCols - actionPanel.width >> 1), helpButton.y + helpButton.height + MainMenuScreen.textFont.wrap(aboutText2, cellSize.height * dialogCols).size() * MainMenuScreen.textFont.getHeight());
      focusIndex = 0;
   }

   /**
    * The dialog width is the larger of the title width and the total width of the new award icons,
    * in cells plus one. The rows fit the title, twice an icon height and the button.
    */
   private static void openAwardsDialog() {
      dialogCols = MainMenuScreen.textFont.stringWidth(Translations.get("AWARD_FINAL_TXT", true)) / cellSize.width + 1;
      int iconsWidth = 0;
      for (int i = 0; i < newAwards.size; i++) {
         iconsWidth += MainMenuScreen.awardIcons[newAwards.intAt(i)].width;
      }
      int neededCols;
      if ((neededCols = iconsWidth / cellSize.width + 1) > dialogCols) {
         dialogCols = neededCols;
      }
      dialogX = Screen.width - dialogCols * cellSize.height - (padding.width << 1) >> 1;
      dialogRows = (MainMenuScreen.textFont.getHeight() + (MainMenuScreen.awardIcons[0].height << 1) + buttonFrame.height) / cellSize.height + 1;
      dialogY = Screen.height - dialogRows * cellSize.height - (padding.height << 1) >> 1;
      createDialog(dialogCols, dialogRows, new String[]{Translations.get("AWARD_FINAL_TXT", true)}, new int[]{0}, new BitmapFont[]{MainMenuScreen.textFont}, Translations.get("BUTTON_CLOSE_TXT", true));
      focusIndex = 0;
   }

   /**
    * Arrow dialog, the first tutorial step after a yes in state 29; closing it in state 3 resumes
    * play.
    */
   private static void openArrowDialog() {
      dialogCols = MathUtil.sqrt(5 * MainMenuScreen.textFont.stringWidth(arrowText) * MainMenuScreen.textFont.getHeight()) / cellSize.height;
      dialogX = Screen.width - dialogCols * cellSize.height - (padding.width << 1) >> 1;
      dialogRows = (MainMenuScreen.textFont.wrap(arrowText, dialogCols * cellSize.height).size() * MainMenuScreen.textFont.getHeight() + buttonFrame.height + dialogIcon.height) / cellSize.height + 1;
      dialogY = Screen.height - dialogRows * cellSize.height - (padding.height << 1) >> 1;
      dialogIcon.setPosition(dialogX + ((padding.width << 1) + cellSize.height * dialogCols - dialogIcon.width >> 1), dialogY + cellSize.width);
      createDialog(dialogCols, dialogRows, new String[]{arrowText}, new int[]{dialogIcon.height}, new BitmapFont[]{MainMenuScreen.textFont}, Translations.get("BUTTON_CLOSE_TXT", true));
      focusIndex = 0;
   }

   /**
    * Help text window, 5/8 of the screen wide and starting at 3/16 of it: a 240 px screen gives
    * 150 px starting at x = 45. The close button is centred near the window's bottom.
    */
   private static void openHelpWindow() {
      MainMenuScreen.textAreaWidth = (Screen.width >> 1) + (Screen.width >> 3);
      MainMenuScreen.textAreaX = (Screen.width >> 2) - (Screen.width >> 4);
      MainMenuScreen.layoutText(Translations.get("HELP", true), MainMenuScreen.listFont, true, false, buttonCap.height * 3 >> 1);
      placeButton(Translations.get("BUTTON_CLOSE_TXT", true), Screen.width >> 1, MainMenuScreen.textWindowY + MainMenuScreen.textFrame.height - cellSize.height - buttonCap.height, 0);
   }

   /**
    * Lays out a vertical menu of count buttons. The widest of all the labels sizes the dialog and
    * every button, even labels past count, so the settings menu passes five labels for three
    * buttons. Only widths come from the labels here; paint() supplies the drawn text for each
    * slot.
    */
   private static void openMenu(String[] labels, int count) {
      boolean compact;
      // 320 by 240 screens use a fixed 10-row dialog at y = -1 with tighter spacing.
      if (compact = Screen.width == 320 && Screen.height == 240) {
         dialogRows = 10;
         dialogY = -1;
      } else {
         // Rows fit count buttons with half a button height between them: 4 buttons of 20 px in 16
         // px cells give (80 + 30) / 16 + 1 = 7. The + 2 in dialogY counts the two frame cells.
         dialogRows = (buttonFrame.height * count + (buttonFrame.height >> 1) * (count - 1)) / cellSize.height + 1;
         dialogY = Screen.height - (dialogRows + 2) * cellSize.height >> 1;
      }
      int widest = 0;
      int widestIndex = 0;
      for (int i = 0; i < labels.length; i++) {
         int width;
         if ((width = MainMenuScreen.buttonFont.stringWidth(labels[i])) > widest) {
            widest = width;
            widestIndex = i;
         }
      }
      // The widest label rounded up to whole middle segments, plus both caps, in cells plus one.
      dialogCols = ((MainMenuScreen.buttonFont.stringWidth(labels[widestIndex]) / buttonFrame.width + 1) * buttonFrame.width + (buttonCap.width << 1)) / cellSize.width + 1;
      dialogX = Screen.width - (dialogCols + 2) * cellSize.width >> 1;
      createDialog(dialogCols, dialogRows, null, null, null, null);
      // every button is sized for the widest label
      if (compact) {
         // Compact spacing: one eighth of a button height plus 1 px between buttons, each centred
         // horizontally.
         for (int i = 0; i < count; i++) {
            placeButton(labels[widestIndex], Screen.width >> 1, dialogY + cellSize.height + ((buttonFrame.height >> 3) + 1) * i + i * buttonFrame.height, i);
         }
         return;
      }
      for (int i = 0; i < count; i++) {
         placeButton(labels[widestIndex], Screen.width >> 1, dialogY + cellSize.height + (buttonFrame.height >> 1) * i + i * buttonFrame.height, i);
      }
   }

   /**
    * Creates the current dialog and, if closeLabel is given, puts a centred close button in slot 0
    * one cell above the dialog's bottom edge. dialogX and dialogY must be set first, because the
    * button position is computed from them.
    */
   public static Dialog createDialog(int cols, int rows, String[] texts, int[] offsets, BitmapFont[] fonts, String closeLabel) {
      dialog = new Dialog(cols, rows, texts, offsets, fonts);
      if (closeLabel != null) {
         placeButton(closeLabel, dialogX + ((padding.width << 1) + cellSize.height * cols >> 1), dialogY + rows * cellSize.height + (padding.height << 1) - cellSize.height - buttonFrame.height, 0);
      }
      return dialog;
   }

   /**
    * Mini-game prompt over the overview. The dialog is sized to fit both button labels, four caps
    * and four cells.
    */
   public static void openMiniGameDialog() {
      int buttonsWidth = MainMenuScreen.buttonFont.stringWidth(Translations.get("BUTTON_MISS_TXT", true) + Translations.get("BUTTON_OK_TXT", true)) + (buttonCap.width << 2) + (cellSize.width << 2);
      dialogCols = buttonsWidth / cellSize.width - 2;
      // The first overview cell's width caps the dialog, keeping it inside the overview.
      if ((dialogCols + 2) * cellSize.width > AreaScene.overviewCells[0].width) {
         dialogCols = AreaScene.overviewCells[0].width / cellSize.width - 2;
      }
      dialogX = Screen.width - dialogCols * cellSize.height - (padding.width << 1) >> 1;
      dialogRows = (MainMenuScreen.numberFont.wrap(miniGameText, dialogCols * cellSize.height).size() * MainMenuScreen.numberFont.getHeight() + buttonFrame.height) / cellSize.height + 1;
      dialogY = Screen.height - dialogRows * cellSize.height - (padding.height << 1) >> 1;
      createDialog(dialogCols, dialogRows, new String[]{miniGameText}, new int[]{0}, new BitmapFont[]{MainMenuScreen.numberFont}, null);
      // Slot 0, the miss button, sits at the right. Slot 1, OK, is centred between the dialog's
      // left edge and the miss button, so it has to be placed second.
      placeButton(Translations.get("BUTTON_MISS_TXT", true), dialogX + dialog.width - (MainMenuScreen.buttonFont.stringWidth(Translations.get("BUTTON_MISS_TXT", true)) / buttonFrame.width + 2) * buttonFrame.width + (buttonCap.width << 1), dialogY + dialogRows * cellSize.height + (padding.height << 1) - cellSize.width - buttonFrame.height, 0);
      placeButton(Translations.get("BUTTON_OK_TXT", true), buttonRects[0][0] + dialogX + padding.width >> 1, dialogY + dialogRows * cellSize.height + (padding.height << 1) - cellSize.width - buttonFrame.height, 1);
      // The bonus gauge is centred in the dialog, one gauge height below the overview's top edge;
      // the label position is the gauge's centre.
      gaugeFrame.setPosition(dialogX + (dialog.width - gaugeFrame.width >> 1), (Screen.height - AreaScene.overviewCells[0].height >> 1) + gaugeFrame.height);
      gaugeFill.setPosition(gaugeFrame.x, gaugeFrame.y);
      gaugeLabel.setPosition(gaugeFill.x + (gaugeFill.width >> 1), gaugeFill.y + (gaugeFill.height - MainMenuScreen.listFont.getHeight() >> 1));
      // Gauge timing starts now, and frameDelay starts at 200.
      lastGaugeStep = System.currentTimeMillis();
      frameDelay = 200;
      // Areas 5 and 10 start with a full bonus gauge, the others with an empty one. Focus starts
      // on OK, slot 1.
      bonusPercent = AreaScene.currentArea != 5 && AreaScene.currentArea != 10 ? 0 : 100;
      gaugeFill.setClip(gaugeFrame.x, gaugeFrame.y, gaugeFrame.width * bonusPercent / 100, gaugeFrame.height);
      gaugeRunning = false;
      miniEndShown = false;
      miniDialogOpen = true;
      focusIndex = 1;
   }

   /**
    * The flag is cleared and the dialog closed before AreaScene drops the overview.
    */
   private static void closeMiniGame() {
      miniDialogOpen = false;
      dialog.close();
      dialog = null;
      AreaScene.unloadOverview();
   }

   /**
    * Drops per-level assets and texts and empties the inventory and task lists; the lists
    * themselves stay allocated for the next level.
    */
   public static void unloadLevel(int level) {
      TileMap.unload(AreaTable.areaFiles[level][4]);
      mascot = null;
      mascotSad = null;
      arrowText = null;
      helpText = null;
      helpButtonText = null;
      task1Text = null;
      task2Text = null;
      startText1 = null;
      startText2 = null;
      startDialog = null;
      miniGameText = null;
      // pieces, itemCounts and itemCells are created together, so one null check covers all three.
      // The task lists follow the same rule.
      if (pieces != null) {
         pieces.clear();
         itemCounts.clear();
         itemCells.clear();
      }
      if (taskTexts != null) {
         taskTexts.clear();
         taskStatus.clear();
         completedTasks.clear();
      }
   }

   /**
    * Frees everything init() created: tiles are released before being nulled, and the lists are
    * emptied and dropped. init() must run again before this screen is used.
    */
   public static void release() {
      buttonCap.release();
      buttonCap = null;
      buttonFrame.release();
      buttonFrame = null;
      buttonCapPressed.release();
      buttonCapPressed = null;
      buttonFramePressed.release();
      buttonFramePressed = null;
      // Tile map 3, loaded in init(), is unloaded here.
      TileMap.unload(3);
      inventoryFrame = null;
      pauseButton = null;
      mascotFrame = null;
      timerFrame = null;
      timerBar = null;
      hintMeter = null;
      hintMeterBack = null;
      helpButton = null;
      progressColumn = null;
      progressBar = null;
      bonusCard = null;
      cardLoss = null;
      cardGain = null;
      selectCursor = null;
      scrollUpArrow = null;
      scrollUpDim = null;
      scrollDownArrow = null;
      scrollDownDim = null;
      dialogIcon = null;
      scoreGauge = null;
      scoreFill = null;
      gaugeFill = null;
      gaugeFrame = null;
      if (pieces != null) {
         pieces.clear();
         itemCounts.clear();
         itemCells.clear();
         itemCounts = null;
         pieces = null;
         itemCells = null;
      }
      // Spark tiles are released one by one before the array is dropped.
      for (int i = 0; i < particleImages.length; i++) {
         particleImages[i].release();
         particleImages[i] = null;
      }
      particleImages = null;
      random = null;
      panelCorner.release();
      panelTile.release();
      rowTile.release();
      frameArrow.release();
      frameEdge.release();
      frameCorner.release();
      panelCorner = null;
      panelTile = null;
      rowTile = null;
      frameArrow = null;
      frameEdge = null;
      frameCorner = null;
      if (taskTexts != null) {
         taskTexts.clear();
         taskStatus.clear();
         completedTasks.clear();
         completedTasks = null;
         taskTexts = null;
         taskStatus = null;
      }
      miniGameEndText = null;
      buttonRects = null;
      actionPanel = null;
      GameConfig.menuOpen = false;
      System.gc();
   }

   /**
    * The HUD is skipped only while the overview is shown and ready; while the overview is still
    * loading, the HUD is drawn and dimmed. The state overlay comes next, and the bubble is drawn
    * last so it stays on top.
    */
   public static void paint(Graphics graphics) {
      if (!AreaScene.viewingOverview || !AreaScene.overviewReady) {
         pauseButton.draw(graphics);
         paintInventory(graphics);
         AreaScene.paintCells(graphics);
         paintMascot(graphics);
         paintTimer(graphics);
         paintHintButton(graphics);
         paintProgress(graphics);
         AreaScene.paintTarget(graphics);
         helpButton.drawAt(graphics, helpX, helpY);
      }
      if (AreaScene.viewingOverview && !AreaScene.overviewReady) {
         paintDimmer(graphics);
      }
      // One overlay per state. The button slots drawn here must match the ones the state's open*
      // method placed.
      switch (state) {
         case 1:
            paintDimmer(graphics);
            dialog.draw(graphics, dialogX, dialogY);
            paintButton(graphics, 0, Translations.get("BUTTON_CLOSE_TXT", true));
            break;
         case 2:
            if (taskPanelOpen && !textPanelOpen) {
               paintTaskPanel(graphics);
            }
            break;
         case 3:
            dialog.draw(graphics, dialogX, dialogY);
            dialogIcon.draw(graphics);
            paintButton(graphics, 0, Translations.get("BUTTON_CLOSE_TXT", true));
            break;
         case 4:
            dialog.draw(graphics, dialogX, dialogY);
            dialogIcon.draw(graphics);
            paintButton(graphics, 0, Translations.get("BUTTON_CLOSE_TXT", true));
            break;
         case 5:
            dialog.draw(graphics, dialogX, dialogY);
            helpButton.draw(graphics);
            paintButton(graphics, 0, Translations.get("BUTTON_CLOSE_TXT", true));
            break;
         // States 16 and 27 only open a dialog on their next update, so they draw like play state
         // 6 to avoid a blank frame.
         case 6:
         case 16:
         case 27:
            if (taskPanelOpen && !textPanelOpen && !AreaScene.viewingOverview) {
               paintTaskPanel(graphics);
            }
            AreaScene.paintOverview(graphics);
            if (AreaScene.viewingOverview && !textPanelOpen && !miniEndShown) {
               paintMiniGameDialog(graphics);
            }
            paintAwardPopup(graphics);
            // Keypad devices draw a cursor; touch devices draw none.
            if (!Device.touchScreen) {
               if (!itemPickerOpen) {
                  // The keypad cursor is hidden while the mini-game dialog is open and in area 5's
                  // overview.
                  if (!miniDialogOpen && (!AreaScene.viewingOverview || AreaScene.currentArea != 5)) {
                     MainMenuScreen.cursor.draw(graphics);
                  }
               } else {
                  // In the item picker the cursor sits on the middle of the picked piece's row;
                  // inventoryItemY may scroll the window to bring it into view.
                  Piece piece = pieces.elementAt(pickerIndex);
                  MainMenuScreen.cursor.drawAt(graphics, inventoryCenterX(), inventoryItemY(piece.spriteId) + (piece.height >> 1));
               }
            }
            // Action menu: a direction item is active only between its key press and the next
            // update, so it is drawn briefly.
            if (GameConfig.menuOpen) {
               paintDimmer(graphics);
               actionPanel.draw(graphics);
               if (menuItemLeft.active) {
                  menuItemLeft.draw(graphics);
               }
               if (menuItemUp.active) {
                  menuItemUp.draw(graphics);
               }
               if (menuItemDown.active) {
                  menuItemDown.draw(graphics);
               }
               if (menuItemRight.active) {
                  menuItemRight.draw(graphics);
               }
            }
            break;
         case 7:
            paintBursts(graphics);
            break;
         case 8:
            paintDimmer(graphics);
            dialog.draw(graphics, dialogX, dialogY);
            MainMenuScreen.headerFont.drawString(graphics, Translations.get("LEVEL_COMPLETED_TXT", true), dialogX + padding.width, dialogY + padding.height, Graphics.TOP | Graphics.LEFT);
            MainMenuScreen.labelFont.drawString(graphics, Translations.get("SCORE_LEVEL_TXT", true), dialogX + padding.width, dialogY + padding.height + (MainMenuScreen.headerFont.getHeight() << 1), Graphics.TOP | Graphics.LEFT);
            scoreGauge.draw(graphics);
            scoreFill.draw(graphics);
            MainMenuScreen.textFont.drawString(graphics, String.valueOf(scoreValue), dialogX + padding.width + MainMenuScreen.labelFont.stringWidth(Translations.get("SCORE_LEVEL_TXT", true)), dialogY + padding.height + (MainMenuScreen.headerFont.getHeight() << 1), Graphics.TOP | Graphics.LEFT);
            MainMenuScreen.labelFont.drawString(graphics, Translations.get("SCORE_ALL_TXT", true), dialogX + padding.width, dialogY + padding.height + scoreGauge.height + (MainMenuScreen.headerFont.getHeight() << 2), Graphics.TOP | Graphics.LEFT);
            // The total score appears once the counted score has caught up with the level score.
            if (scoreValue == levelScore) {
               MainMenuScreen.textFont.drawString(graphics, String.valueOf(MainMenuScreen.profile.totalScore), dialogX + padding.width + MainMenuScreen.labelFont.stringWidth(Translations.get("SCORE_ALL_TXT", true)), dialogY + padding.height + scoreGauge.height + (MainMenuScreen.headerFont.getHeight() << 2), Graphics.TOP | Graphics.LEFT);
            }
            paintButton(graphics, 0, Translations.get("BUTTON_OK_TXT", true));
            // Slot 1 exists only when ranking is on, matching openLevelCompleteDialog.
            if (GameConfig.rankingMode > 0) {
               paintButton(graphics, 1, Translations.get("BUTTON_SEND_TXT", true));
            }
            break;
         case 9:
            paintDimmer(graphics);
            dialog.draw(graphics, dialogX, dialogY);
            paintButton(graphics, 0, Translations.get("STR_MENU_PAUSE0", true));
            paintButton(graphics, 1, Translations.get("STR_MENU_PAUSE1", true));
            paintButton(graphics, 2, Translations.get("STR_MENU_PAUSE2", true));
            // With payments on, the menu has five slots: the shop sits in slot 3 and quit moves to
            // slot 4.
            if (GameConfig.paymentsEnabled) {
               paintButton(graphics, 3, Translations.get("MPAYTXT", true));
               paintButton(graphics, 4, Translations.get("STR_MENU_PAUSE3", true));
               break;
            }
            paintButton(graphics, 3, Translations.get("STR_MENU_PAUSE3", true));
            break;
         case 10:
         case 23:
            dialog.draw(graphics, dialogX, dialogY);
            paintButton(graphics, 0, Translations.get("BUTTON_CLOSE_TXT", true));
            break;
         case 11:
         case 12:
            dialog.draw(graphics, dialogX, dialogY);
            nextIcon.draw(graphics);
            paintButton(graphics, 0, Translations.get("BUTTON_CLOSE_TXT", true));
            break;
         case 13:
         case 14:
         case 35:
            paintDimmer(graphics);
            if (GameConfig.splashVisible) {
               graphics.setColor(0);
               graphics.fillRect(0, 0, Screen.width, Screen.height);
               GameConfig.splash.draw(graphics);
            }
            MainMenuScreen.drawLoading(graphics, false);
            break;
         // Award icons in one row, centred across the dialog below the title, each advanced by its
         // own width.
         case 15: {
            paintDimmer(graphics);
            dialog.draw(graphics, dialogX, dialogY);
            int iconsWidth = 0;
            for (int i = 0; i < newAwards.size; i++) {
               iconsWidth += MainMenuScreen.awardIcons[newAwards.intAt(i)].width;
            }
            int iconX = (cellSize.width * dialogCols - iconsWidth >> 1) + dialogX + cellSize.width;
            for (int i = 0; i < newAwards.size; i++) {
               MainMenuScreen.awardIcons[newAwards.intAt(i)].draw(graphics, iconX, dialogY + cellSize.height + MainMenuScreen.textFont.getHeight() + (MainMenuScreen.awardIcons[0].height >> 1));
               iconX += MainMenuScreen.awardIcons[newAwards.intAt(i)].width;
            }
            paintButton(graphics, 0, Translations.get("BUTTON_CLOSE_TXT", true));
            break;
         }
         case 17:
            paintDimmer(graphics);
            MainMenuScreen.textFrame.draw(graphics, MainMenuScreen.textWindowX, MainMenuScreen.textWindowY);
            MainMenuScreen.drawTextWindow(graphics, Translations.get("ABOUTYOUCRAFT", true), MainMenuScreen.textLines, buttonCap.height * 3 >> 1);
            paintButton(graphics, 0, Translations.get("BUTTON_YES_TXT", true));
            paintButton(graphics, 1, Translations.get("BUTTON_NO_TXT", true));
            break;
         case 18: {
            paintDimmer(graphics);
            // Status text while the registration form is handled: the registration title if
            // neither the profile nor the game has an account, the login title otherwise.
            String title = Translations.get(!MainMenuScreen.profile.registered && !GameConfig.hasAccount ? "REGISTRATION" : "AUTH", true);
            MainMenuScreen.statusFont.drawStringAt(graphics, title, Screen.width - MainMenuScreen.statusFont.stringWidth(title) >> 1, Screen.height - MainMenuScreen.statusFont.getHeight() >> 1);
            break;
         }
         case 19:
            paintDimmer(graphics);
            dialog.draw(graphics, dialogX, dialogY);
            paintButton(graphics, 0, Translations.get("BUTTON_OK_TXT", true));
            break;
         case 20:
         case 22:
         case 29:
            paintDimmer(graphics);
            dialog.draw(graphics, dialogX, dialogY);
            paintButton(graphics, 0, Translations.get("BUTTON_YES_TXT", true));
            paintButton(graphics, 1, Translations.get("BUTTON_NO_TXT", true));
            break;
         case 21:
            paintDimmer(graphics);
            MainMenuScreen.statusFont.drawStringAt(graphics, Translations.get("SENDING_STR", true), Screen.width - MainMenuScreen.statusFont.stringWidth(Translations.get("SENDING_STR", true)) >> 1, Screen.height - MainMenuScreen.statusFont.getHeight() >> 1);
            break;
         case 24:
            paintDimmer(graphics);
            dialog.draw(graphics, dialogX, dialogY);
            paintButton(graphics, 0, Translations.get("STR_MENU_SETTINGS4", true));
            paintButton(graphics, 1, MainMenuScreen.soundEnabled ? Translations.get("STR_MENU_SETTINGS0", true) : Translations.get("STR_MENU_SETTINGS1", true));
            paintButton(graphics, 2, MainMenuScreen.musicEnabled ? Translations.get("STR_MENU_SETTINGS2", true) : Translations.get("STR_MENU_SETTINGS3", true));
            break;
         case 25:
            paintDimmer(graphics);
            MainMenuScreen.textFrame.draw(graphics, MainMenuScreen.textWindowX, MainMenuScreen.textWindowY);
            MainMenuScreen.drawTextWindow(graphics, Translations.get("HELP", true), MainMenuScreen.textLines, buttonCap.height * 3 >> 1);
            paintButton(graphics, 0, Translations.get("BUTTON_CLOSE_TXT", true));
            break;
         case 26:
            if (GameConfig.splashVisible) {
               graphics.setColor(0);
               graphics.fillRect(0, 0, Screen.width, Screen.height);
               GameConfig.splash.draw(graphics);
            }
            break;
         case 28:
            dialog.draw(graphics, dialogX, dialogY);
            helpButton.draw(graphics);
            actionPanel.draw(graphics);
            paintButton(graphics, 0, Translations.get("BUTTON_CLOSE_TXT", true));
            break;
         case 31:
            paintDimmer(graphics);
            dialog.draw(graphics, dialogX, dialogY);
            paintButton(graphics, 0, Translations.get("STR_MENU_SETTINGS4", true));
            // Shop options already bought are drawn with the plain text font, the others with the
            // button font.
            for (int i = 0; i < 4; i++) {
               if (MainMenuScreen.profile.purchases[i]) {
                  drawButton(graphics, i + 1, Translations.get("MPAYTXT" + (i + 1), true), true);
               } else {
                  paintButton(graphics, i + 1, Translations.get("MPAYTXT" + (i + 1), true));
               }
            }
            break;
         case 32:
            paintDimmer(graphics);
            dialog.draw(graphics, dialogX, dialogY);
            // An owned option shows only the single back button in slot 0.
            if (!MainMenuScreen.profile.purchases[rawByte - 1]) {
               paintButton(graphics, 0, Translations.get("BUTTON_YES_TXT", true));
               paintButton(graphics, 1, Translations.get("BUTTON_NO_TXT", true));
               break;
            }
            paintButton(graphics, 0, Translations.get("STR_MENU_SETTINGS4", true));
            break;
         case 33:
            paintDimmer(graphics);
            dialog.draw(graphics, dialogX, dialogY);
            // Server message buttons take their labels from serviceInfo: index 5 in both cases,
            // and index 4 as a second button when present.
            if (GameConfig.serviceInfo[4] != null) {
               paintButton(graphics, 0, GameConfig.serviceInfo[5]);
               paintButton(graphics, 1, GameConfig.serviceInfo[4]);
               break;
            }
            paintButton(graphics, 0, GameConfig.serviceInfo[5]);
            break;
         case 34:
            paintDimmer(graphics);
            MainMenuScreen.textFrame.draw(graphics, MainMenuScreen.textWindowX, MainMenuScreen.textWindowY);
            MainMenuScreen.drawTextWindow(graphics, infoText, MainMenuScreen.textLines, buttonCap.height * 3 >> 1);
            paintButton(graphics, 0, Translations.get("BUTTON_CLOSE_TXT", true));
            break;
         default:
            break;
      }
      paintBubble(graphics);
   }

   /**
    * Draws the mini-game dialog and its two buttons while it is open; the menu button that reopens
    * it is drawn in either case.
    */
   private static void paintMiniGameDialog(Graphics graphics) {
      if (miniDialogOpen) {
         dialog.draw(graphics, dialogX, dialogY);
         String missText = Translations.get("BUTTON_MISS_TXT", true);
         drawButton(graphics, 0, missText, false);
         String okText = Translations.get("BUTTON_OK_TXT", true);
         drawButton(graphics, 1, okText, false);
      }
      menuButton.draw(graphics);
   }

   private static void paintButton(Graphics graphics, int index, String label) {
      drawButton(graphics, index, label, false);
   }

   /**
    * Draws button slot index from buttonRects: a cap, the middle segments, then the cap again with
    * transform 2 at the right end. The pressed flag picks the alternate tiles, and keypad focus
    * adds the cursor tiles. textFontLabel swaps the button font for the text font.
    */
   private static void drawButton(Graphics graphics, int index, String label, boolean textFontLabel) {
      Tile cap = buttonRects[index][4] == 0 ? buttonCap : buttonCapPressed;
      Tile middle = buttonRects[index][4] == 0 ? buttonFrame : buttonFramePressed;
      cap.draw(graphics, buttonRects[index][0], buttonRects[index][1]);
      if (!Device.touchScreen && focusIndex == index) {
         cursorImage.draw(graphics, buttonRects[index][0], buttonRects[index][1]);
      }
      // Segments fill the width between the caps. A placeButton width of (label / segment + 1)
      // segments plus two caps gives back label / segment + 1 segments: 3 for a 45 px label and 20
      // px segments.
      int segments = (buttonRects[index][2] - (cap.width << 1)) / middle.width;
      for (int i = 0; i < segments; i++) {
         middle.draw(graphics, buttonRects[index][0] + cap.width + i * middle.width, buttonRects[index][1]);
         if (!Device.touchScreen && focusIndex == index) {
            cursorEdgeImage.draw(graphics, buttonRects[index][0] + cap.width + i * middle.width, buttonRects[index][1]);
         }
      }
      cap.drawTransformed(graphics, buttonRects[index][0] + cap.width + segments * middle.width, buttonRects[index][1], 2);
      if (!Device.touchScreen && focusIndex == index) {
         cursorImage.drawTransformed(graphics, buttonRects[index][0] + cap.width + segments * middle.width, buttonRects[index][1], 2);
      }
      if (textFontLabel) {
         // The label is centred in the button both ways.
         MainMenuScreen.textFont.drawString(graphics, label, buttonRects[index][0] + (buttonRects[index][2] - MainMenuScreen.textFont.stringWidth(label) >> 1), buttonRects[index][1] + (middle.height - MainMenuScreen.textFont.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
         return;
      }
      MainMenuScreen.buttonFont.drawString(graphics, label, buttonRects[index][0] + (buttonRects[index][2] - MainMenuScreen.buttonFont.stringWidth(label) >> 1), buttonRects[index][1] + (middle.height - MainMenuScreen.buttonFont.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Covers the screen with 25 copies of the shade tile.
    */
   public static void paintDimmer(Graphics graphics) {
      for (int col = 0; col < 5; col++) {
         for (int row = 0; row < 5; row++) {
            dimOverlay.draw(graphics, col * dimOverlay.width, row * dimOverlay.height);
         }
      }
   }

   /**
    * While the mascot's own bubble (not a speaker's) is open, the sad mascot shows. Otherwise the
    * idle mascot starts its animation on a random 1-in-200 chance each frame and stops when it
    * finishes.
    */
   private static void paintMascot(Graphics graphics) {
      mascotFrame.draw(graphics);
      if (textPanelOpen && !speakerBubble) {
         mascotSad.draw(graphics);
         return;
      }
      mascot.draw(graphics);
      if (mascot.active) {
         if (mascot.finished) {
            mascot.setActive(false);
            mascot.reset();
            return;
         }
      } else if (random.nextInt(200) == 100) {
         mascot.setActive(true);
      }
   }

   /**
    * The overlay is drawn only while the hint is recharging (hintReady false).
    */
   private static void paintHintButton(Graphics graphics) {
      hintMeterBack.draw(graphics);
      hintMeter.draw(graphics);
      if (!hintReady) {
         rechargeOverlay.draw(graphics);
      }
   }

   /**
    * Draws the column, its overlay and the bar, then three star marks at a quarter, half and three
    * quarters of the column height, the bonus card animation, and the bonus value centred on the
    * card.
    */
   private static void paintProgress(Graphics graphics) {
      progressColumn.draw(graphics);
      progressOverlay.draw(graphics);
      progressBar.draw(graphics);
      int starX = progressColumn.width - starImage.width >> 1;
      starImage.draw(graphics, progressColumn.x + starX, progressColumn.y + (progressColumn.height >> 2));
      starImage.draw(graphics, progressColumn.x + starX, progressColumn.y + (progressColumn.height >> 1));
      starImage.draw(graphics, progressColumn.x + starX, progressColumn.y + (progressColumn.height >> 2) * 3);
      // Card animations run once: when one finishes it is reset and the card returns to the still
      // state 0. The loss animation replaces the card, while the gain animation plays over it.
      switch (cardState) {
         case 0:
            bonusCard.draw(graphics);
            break;
         case 1:
            bonusCard.draw(graphics);
            cardGain.draw(graphics);
            if (cardGain.finished) {
               cardGain.reset();
               cardState = 0;
            }
            break;
         case 2:
            cardLoss.draw(graphics);
            if (cardLoss.finished) {
               cardLoss.reset();
               cardState = 0;
            }
            break;
         default:
            break;
      }
      MainMenuScreen.numberFont.drawString(graphics, String.valueOf(bonusValue), bonusCard.x + (bonusCard.width - MainMenuScreen.numberFont.stringWidth(String.valueOf(bonusValue)) >> 1), bonusCard.y + (bonusCard.height - MainMenuScreen.numberFont.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
   }

   /**
    * The level score is printed centred on the timer frame.
    */
   private static void paintTimer(Graphics graphics) {
      timerFrame.draw(graphics);
      timerBar.draw(graphics);
      MainMenuScreen.labelFont.drawString(graphics, String.valueOf(levelScore), timerFrame.x + (timerFrame.width - MainMenuScreen.labelFont.stringWidth(String.valueOf(levelScore)) >> 1), timerFrame.y + (timerFrame.height - MainMenuScreen.labelFont.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Advances and draws the explosion rings over the inventory, then adds the piece held back by
    * queuePiece once all rings are gone.
    */
   private static void paintBursts(Graphics graphics) {
      // each burst is packed as x | y << 10 | radius << 20
      for (int i = 0; i < bursts.size; i++) {
         // Unpacking uses 10-bit masks, so x and y must stay below 1024; the radius takes the
         // remaining high bits.
         int packed = bursts.intAt(i);
         int centerX = packed & 0x3ff;
         int centerY = packed >> 10 & 0x3ff;
         int radius = packed >> 20;
         // A ring grows 2 px per frame and is drawn while radius + 1 is below half the inventory
         // width: with a 40 px frame, radii 0 to 18 are drawn and the burst is removed at 20.
         if (radius + 1 < inventoryFrame.width >> 1) {
            // 18 sparks per ring, each a random spark tile centred on its point.
            for (int step = 0; step < 18; step++) {
               particleImages[random.nextInt(4)].draw(graphics, centerX + (int) (Math.cos(step * 180 / 18) * radius) - (particleImages[0].width >> 1), centerY + (int) (Math.sin(step * 180 / 18) * radius) - (particleImages[0].height >> 1));
            }
         }
         radius += 2;
         // The burst is repacked in place with the larger radius.
         bursts.setInt(i, centerX | centerY << 10 | radius << 20);
      }
      // Removal runs in a second pass; i-- keeps the loop on the element that slid into the
      // removed slot.
      for (int i = 0; i < bursts.size; i++) {
         if (bursts.intAt(i) >> 20 >= inventoryFrame.width >> 1) {
            bursts.removeAt(i);
            i--;
         }
      }
      // The held-back piece is added only after the last burst, so it appears once the explosion
      // has finished; say() does nothing for a null text.
      if (bursts.size == 0 && pendingItem != null) {
         addPiece(pendingItem, pendingIndex);
         pendingItem = null;
         pendingIndex = -1;
         say(pendingText);
      }
   }

   /**
    * Draws the inventory strip and its scroll arrows, lit when more pieces lie above or below the
    * window, then the visible pieces stacked from the top, and the bursts over them.
    */
   private static void paintInventory(Graphics graphics) {
      inventoryFrame.draw(graphics);
      if (firstVisible > 0) {
         scrollUpArrow.draw(graphics);
      } else {
         scrollUpDim.draw(graphics);
      }
      // lastVisible below pieces.size means there are pieces below the window.
      if (lastVisible < pieces.size) {
         scrollDownArrow.draw(graphics);
      } else {
         scrollDownDim.draw(graphics);
      }
      // Pieces stack by their own heights, so rows can differ in size.
      int itemY = inventoryFrame.y;
      for (int index = firstVisible; index < lastVisible; index++) {
         Piece piece = pieces.elementAt(index);
         piece.sprite.draw(graphics, inventoryFrame.x + (inventoryFrame.width - piece.width >> 1), itemY);
         // A count is shown only for pieces that need more than one copy.
         if (piece.requiredCount > 1) {
            String count = itemCounts.stringAt(index);
            MainMenuScreen.buttonFont.drawString(graphics, count, inventoryFrame.x + (inventoryFrame.width - piece.width >> 1), itemY, Graphics.TOP | Graphics.LEFT);
         }
         // The selected piece gets the looping cursor and its label centred on the row.
         if (index == selectedIndex) {
            selectCursor.drawAt(graphics, inventoryFrame.x + (inventoryFrame.width - selectCursor.width >> 1), itemY + (piece.height - selectCursor.height >> 1));
            MainMenuScreen.listFont.drawStringAt(graphics, piece.label, inventoryFrame.x + (inventoryFrame.width >> 1), itemY + (piece.height - MainMenuScreen.listFont.getHeight() >> 1));
         }
         itemY += piece.height;
      }
      paintBursts(graphics);
   }

   /**
    * Draws the task panel from its current top scrollY, clipped to the part on screen, then
    * advances the blink and strike animation and slides the panel up by one row.
    */
   private static void paintTaskPanel(Graphics graphics) {
      int rows;
      // The number of rows visible below scrollY; nothing is drawn while the panel is still fully
      // below the screen.
      if ((rows = (Screen.height - scrollY) / rowTile.height) > 0) {
         for (int col = 1; col < listCols - 1; col++) {
            panelTile.draw(graphics, listX + col * panelTile.width, scrollY);
         }
         // The top row has panel tiles between two corners, the right corner drawn with transform
         // 2; the side tiles follow row by row.
         panelCorner.draw(graphics, listX, scrollY);
         panelCorner.drawTransformed(graphics, listX + (listCols - 1) * panelTile.width, scrollY, 2);
         for (int row = 1; row < rows; row++) {
            rowTile.draw(graphics, listX, row * rowTile.height + scrollY);
            rowTile.drawTransformed(graphics, listX + (listCols - 1) * panelTile.width, row * rowTile.height + scrollY, 2);
         }
         graphics.setColor(16447735);
         graphics.fillRect(listX + panelTile.width, scrollY + panelTile.height, panelTile.width * (listCols - 2), (rows - 1) * rowTile.height);
         // The text block is centred vertically within the panel's full listRows height, not just
         // the visible part.
         int textTop = listRows * rowTile.height - taskTexts.size * MainMenuScreen.listFont.getHeight() >> 1;
         // The clip is saved and restored so the panel's clip does not carry over to later
         // drawing.
         int[] clip = Sprite.saveClip(graphics);
         graphics.setClip(listX, scrollY, listCols * rowTile.width, rows * rowTile.height);
         // entries tagged {a} blink, entries tagged {d} are struck through
         for (int i = 0; i < taskTexts.size; i++) {
            String status;
            // New entries, tagged {a}, are drawn only on frames where taskBlink is set, so they
            // blink.
            if (!(status = taskStatus.stringAt(i)).endsWith("{a}") || taskBlink) {
               String name = taskTexts.stringAt(i);
               int textX = listX + (listCols * panelTile.width - MainMenuScreen.listFont.stringWidth(name) >> 1);
               // Each name is centred horizontally in the panel, one list line per task.
               int textY = scrollY + textTop + MainMenuScreen.listFont.getHeight() * i;
               MainMenuScreen.listFont.drawString(graphics, name, textX, textY, Graphics.TOP | Graphics.LEFT);
               if (status.endsWith("{d}")) {
                  int lineY = textY + (MainMenuScreen.listFont.getHeight() >> 1);
                  graphics.setColor(1333764);
                  // The strike line grows in tenths of the name width as taskStep counts to
                  // 10. Example: a 60 px name after 4 steps gets a 24 px line.
                  graphics.drawRect(textX, lineY, MainMenuScreen.listFont.stringWidth(name) / 10 * (taskStep < 10 ? taskStep : 10), 1);
               }
            }
         }
         Sprite.restoreClip(graphics, clip);
      }
      helpButton.drawAt(graphics, helpX, scrollY - helpButton.height);
      // One step per 60 ms at most, so done tasks are purged no sooner than about 2.4 s and the
      // panel closes after about 3.6 s, or at once when no tasks remain.
      if (taskAnimating) {
         if (lastBlinkTime + 60L <= System.currentTimeMillis()) {
            taskStep++;
            taskBlink = !taskBlink;
            lastBlinkTime = System.currentTimeMillis();
         }
         if (taskStep == 40) {
            purgeTasks();
         }
         if (taskStep == 60 || taskTexts.size == 0) {
            taskAnimating = false;
            taskPanelOpen = false;
         }
      }
      // Slide-in: one row per frame until the panel's bottom reaches the screen's bottom.
      if (scrollY > Screen.height - listRows * rowTile.height) {
         scrollY -= rowTile.height;
      }
   }

   /**
    * Draws the speech bubble from corner, edge and arrow tiles around a filled box. It closes
    * itself after bubbleLifetime frames.
    */
   private static void paintBubble(Graphics graphics) {
      if (textPanelOpen) {
         // Four corners with transforms, then the arrow at the corner chosen by bubbleDirection,
         // the filled interior, the edges and finally the text lines.
         frameCorner.draw(graphics, panelX, panelY);
         frameCorner.drawTransformed(graphics, panelX, panelY + (panelRows - 1) * frameEdge.width, 6);
         frameCorner.drawTransformed(graphics, panelX + (panelCols - 1) * frameEdge.width, panelY + (panelRows - 1) * frameEdge.width, 3);
         frameCorner.drawTransformed(graphics, panelX + (panelCols - 1) * frameEdge.width, panelY, 5);
         switch (bubbleDirection) {
            case 0:
               frameArrow.draw(graphics, panelX + (panelCols - 1) * frameEdge.width, panelY + frameEdge.height - frameArrow.height);
               break;
            case 1:
               frameArrow.drawTransformed(graphics, panelX - frameArrow.width + frameEdge.width, panelY, 2);
               break;
            case 2:
               frameArrow.drawTransformed(graphics, panelX - frameArrow.width + frameEdge.width, panelY + frameEdge.height * (panelRows - 1), 3);
               break;
            case 3:
               frameArrow.drawTransformed(graphics, panelX + (panelCols - 1) * frameEdge.width, panelY + frameEdge.height * (panelRows - 1), 1);
               break;
            default:
               break;
         }
         graphics.setColor(15785658);
         // Interior box between the edge tiles.
         graphics.fillRect(panelX + frameEdge.width, panelY + frameEdge.width, (panelCols - 2) * frameEdge.width, (panelRows - 2) * frameEdge.height);
         for (int col = 1; col < panelCols - 1; col++) {
            frameEdge.draw(graphics, panelX + frameEdge.width * col, panelY);
            frameEdge.drawTransformed(graphics, panelX + frameEdge.width * col, panelY + frameEdge.width * (panelRows - 1), 3);
         }
         for (int row = 1; row < panelRows - 1; row++) {
            frameEdge.drawTransformed(graphics, panelX, panelY + frameEdge.width * row, 6);
            frameEdge.drawTransformed(graphics, panelX + frameEdge.width * (panelCols - 1), panelY + frameEdge.width * row, 5);
         }
         // Text starts one edge tile in from the left and panelOffset down, which centres the
         // lines in the box.
         for (int i = 0; i < bubbleLines.size; i++) {
            MainMenuScreen.labelFont.drawString(graphics, bubbleLines.stringAt(i), panelX + frameEdge.width, panelY + panelOffset + MainMenuScreen.labelFont.getHeight() * i, Graphics.TOP | Graphics.LEFT);
         }
         // Counts the frames drawn: a 40-character text closes its bubble after 120 frames.
         if (++bubbleFrames >= bubbleLifetime) {
            textPanelOpen = false;
         }
      }
   }

   /**
    * Shows the first pending award: the icon slides left from beside the progress column to
    * mid-screen, then blinks next to its name for up to 90 frames before the next award starts.
    */
   private static void paintAwardPopup(Graphics graphics) {
      if (newAwards.size > 0) {
         // low byte is the award, the rest counts frames
         int packed = newAwards.intAt(0);
         int award = packed & 0xff;
         int frame;
         // Drawn on two of every four frames, and on every frame after frame 50.
         if ((frame = packed >> 8) % 4 < 2 || frame > 50) {
            MainMenuScreen.awardIcons[award].draw(graphics, rewardX, rewardY);
         }
         // At frame 0 the icon slides: each paint moves it left by a fiftieth of the screen width
         // until it reaches the middle, 4 px per frame on a 240 px screen.
         if (frame == 0) {
            rewardX -= Screen.width / 50;
         }
         if (rewardX <= Screen.width >> 1) {
            frame++;
            newAwards.setInt(0, frame << 8 | award);
            // While frames are counted, the award's name from catalog[award + 36] is drawn to the
            // icon's right.
            MainMenuScreen.buttonFont.drawStringAt(graphics, MainMenuScreen.catalog[award + 36].name, rewardX + MainMenuScreen.awardIcons[award].width, rewardY + (MainMenuScreen.awardIcons[award].height - MainMenuScreen.buttonFont.getHeight() >> 1));
            // After 90 frames the award is dropped, and the next one, if any, starts from beside
            // the column.
            if (frame > 90) {
               newAwards.removeAt(0);
               if (newAwards.size > 0) {
                  rewardX = progressColumn.x - MainMenuScreen.awardIcons[newAwards.intAt(0)].width;
                  rewardY = progressColumn.y + (progressColumn.height >> 1);
               }
            }
         }
      }
   }

   /**
    * One frame of game logic, dispatched on state. Most dialog states follow one pattern: a click
    * on a slot opens the next dialog and changes state, a stray pointer release is dropped, and
    * the arrow keys move focus.
    */
   public static void update() {
      MainMenuScreen.update();
      // Any release or drag turns the HUD button sprites inactive again; the handlers below
      // reactivate one while a press on it lasts.
      if (Pointer.released || Pointer.dragged) {
         resetButtons();
      }
      switch (state) {
         // Start of a level: open the start dialog and wait for its close button.
         case 0:
            openStartDialog();
            state = 1;
            // Focus starts on the only button, the close button.
            focusIndex = 0;
            return;
         case 1:
            // Closing the start dialog lets the mascot say the level's opening text and enters the
            // intro state 2.
            if (isButtonClicked(0)) {
               say(startDialog);
               dialog.close();
               state = 2;
            } else if (Pointer.released) {
               Pointer.reset();
            }
            navigateHorizontal(1);
            return;
         case 2:
            if (handlePauseButton()) {
               return;
            }
            // The intro lasts while a bubble or the task panel is open. After that, area 0 asks
            // whether to run the tutorial and the other areas start play.
            if (!textPanelOpen && !taskPanelOpen) {
               if (AreaScene.currentArea == 0) {
                  openTutorialQuestion();
                  state = 29;
                  return;
               }
               state = 6;
               return;
            }
            // A tap or fire dismisses the bubble first, then the task panel, one per press.
            if (!Pointer.released && !Keys.fire) {
               break;
            }
            Pointer.reset();
            Keys.reset();
            if (textPanelOpen) {
               textPanelOpen = false;
               return;
            }
            if (taskPanelOpen) {
               purgeTasks();
               taskPanelOpen = false;
               return;
            }
            break;
         case 3:
            if (isButtonClicked(0)) {
               state = 6;
            } else if (Pointer.released) {
               Pointer.reset();
            }
            navigateHorizontal(1);
            return;
         case 4:
            // Help dialog closed: the tutorial chain continues with the points dialog (11), then
            // scroll (10), then tasks (5), then play.
            if (isButtonClicked(0)) {
               openPointsDialog();
               state = 11;
            } else if (Pointer.released) {
               Pointer.reset();
            }
            navigateHorizontal(1);
            return;
         case 5:
            if (isButtonClicked(0)) {
               state = 6;
            } else if (Pointer.released) {
               Pointer.reset();
            }
            navigateHorizontal(1);
            return;
         case 6:
            // Main play state; the progress bar's shrink animation advances first.
            animateProgressDrop();
            // The overview counts as ready only while no bubble covers it; paint() hides the HUD
            // once it is ready.
            AreaScene.overviewReady = AreaScene.viewingOverview && !textPanelOpen;
            if (handlePauseButton()) {
               return;
            }
            // A tap or fire closes an open bubble and an open task panel; a task animation cut
            // short purges its tasks at once.
            if ((Pointer.released || Keys.fire) && textPanelOpen) {
               textPanelOpen = false;
               Pointer.reset();
               Keys.reset();
            }
            if ((Pointer.released || Keys.fire) && taskPanelOpen) {
               if (taskAnimating) {
                  purgeTasks();
                  taskAnimating = false;
               }
               taskPanelOpen = false;
               Pointer.reset();
               Keys.reset();
            }
            if (Pointer.released || Keys.fire) {
               if (textPanelOpen) {
                  textPanelOpen = false;
                  Pointer.reset();
                  Keys.reset();
               } else if (taskPanelOpen) {
                  if (taskAnimating) {
                     purgeTasks();
                     taskAnimating = false;
                  }
                  taskPanelOpen = false;
               }
            }
            // Mini-game over the overview: slot 0 (miss) closes it and slot 1 (OK) hides the
            // prompt. Focus uses reversed keys because slot 0 sits on the right.
            if (AreaScene.viewingOverview) {
               if (miniDialogOpen && isButtonClicked(0)) {
                  Keys.reset();
                  closeMiniGame();
               }
               if (miniDialogOpen && isButtonClicked(1)) {
                  Keys.reset();
                  miniDialogOpen = false;
               }
               if (miniDialogOpen) {
                  navigate(2, true);
               }
               handleMenuButton();
               // When the mini-game score reaches the goal, the end text is said once. After that
               // bubble closes the mini game ends, and its award is granted if this profile does
               // not have it yet.
               if (miniGameGoal == RallyGame.score && !miniEndShown) {
                  say(miniGameEndText);
                  miniEndShown = true;
               }
               if (!textPanelOpen && miniEndShown) {
                  closeMiniGame();
                  // awardLevels[13 + level] holds -1 until the mini-game award of that level is
                  // earned, and the level number after that.
                  if (MainMenuScreen.profile.awardLevels[13 + MainMenuScreen.currentLevel] == -1) {
                     grantAward(13 + MainMenuScreen.currentLevel);
                     MainMenuScreen.profile.awardLevels[13 + MainMenuScreen.currentLevel] = MainMenuScreen.currentLevel;
                  }
               }
               // Bonus gauge: while it runs, each second adds 1 percent and every fifth percent
               // lowers frameDelay by 5. From an empty gauge and a delay of 200 it stops after 20
               // drops, at 100 percent and a delay of 100, about 100 seconds in.
               if (gaugeRunning && frameDelay > 100 && System.currentTimeMillis() - 1000L > lastGaugeStep) {
                  lastGaugeStep = System.currentTimeMillis();
                  bonusPercent++;
                  gaugeFill.setClip(gaugeFrame.x, gaugeFrame.y, gaugeFrame.width * bonusPercent / 100, gaugeFrame.height);
                  if (bonusPercent % 5 == 0) {
                     frameDelay -= 5;
                  }
               }
            }
            // The HUD reacts only outside the overview; handleInventory gets -1 here, so only the
            // pointer counts.
            if (!AreaScene.viewingOverview) {
               handleInventory(-1, -1);
               handleHelpButton(false);
               handleHintButton(false);
            }
            if (!Device.touchScreen) {
               // Item picker: fire acts as a tap on the picked piece's row, and up and down move
               // through the inventory.
               if (itemPickerOpen) {
                  if (Keys.fire) {
                     Piece piece = pieces.elementAt(pickerIndex);
                     // The tap point is computed the same way paint() places the picker cursor.
                     handleInventory(inventoryCenterX(), inventoryItemY(piece.spriteId) + (piece.height >> 1));
                     itemPickerOpen = false;
                  }
                  if (Keys.up && pickerIndex > 0) {
                     pickerIndex--;
                  }
                  if (Keys.down && pickerIndex < pieces.size - 1) {
                     pickerIndex++;
                  }
                  Keys.reset();
               }
               // Soft-left toggles the action menu; opening it closes the task panel and marks the
               // help button sprite active.
               if (Keys.softLeft) {
                  if (!GameConfig.menuOpen) {
                     helpButton.setActive(true);
                     if (taskPanelOpen) {
                        if (taskAnimating) {
                           purgeTasks();
                           taskAnimating = false;
                        }
                        taskPanelOpen = false;
                     }
                  }
                  GameConfig.menuOpen = !GameConfig.menuOpen;
                  Keys.reset();
               }
               // Menu items are one-frame signals raised by the direction keys below. Left drops
               // the selection or, with nothing selected, opens the item picker; up closes the
               // menu; down opens the task panel; right asks for a hint.
               if (menuItemLeft.active) {
                  menuItemLeft.active = false;
                  if (selectedIndex >= 0) {
                     selectedIndex = -1;
                     AreaScene.pendingAction = false;
                  } else if (pieces.size > 0) {
                     itemPickerOpen = true;
                     pickerIndex = 0;
                  }
                  GameConfig.menuOpen = false;
               }
               if (menuItemUp.active) {
                  menuItemUp.active = false;
                  GameConfig.menuOpen = false;
               }
               if (menuItemDown.active) {
                  menuItemDown.active = false;
                  GameConfig.menuOpen = false;
                  handleHelpButton(true);
               }
               if (menuItemRight.active) {
                  menuItemRight.active = false;
                  GameConfig.menuOpen = false;
                  handleHintButton(true);
               }
               // While the menu is open, a direction key raises its item, which is acted on in the
               // next update.
               if (GameConfig.menuOpen) {
                  if (Keys.left) {
                     menuItemLeft.active = true;
                     Keys.reset();
                  }
                  if (Keys.right) {
                     menuItemRight.active = true;
                     Keys.reset();
                  }
                  if (Keys.up) {
                     menuItemUp.active = true;
                     Keys.reset();
                  }
                  if (Keys.down) {
                     menuItemDown.active = true;
                     Keys.reset();
                  }
               }
            }
            // The scene itself updates after the screen's input handling.
            AreaScene.update();
            return;
         // Level end: each burst wave removes the top inventory piece. Once the inventory is empty
         // and the last burst has finished, the level-complete dialog opens.
         case 7:
            if (pieces.size > 0) {
               if (bursts.size == 0) {
                  // Removal runs with force, so non-removable pieces go too.
                  explodePiece(itemCells.intAt(0));
                  removePiece(itemCells.intAt(0), true);
                  return;
               }
               break;
            }
            if (bursts.size == 0) {
               openLevelCompleteDialog(true);
               state = 8;
               return;
            }
            break;
         case 8: {
            // The score counts up 20 per frame, clamped at levelScore, and the fill grows against
            // the level's maximum score: with a maximum of 1000 and 300 counted, a 150 px fill
            // shows 45 px.
            if (scoreValue < levelScore) {
               scoreValue += 20;
               scoreFill.setClip(scoreFill.x, scoreFill.y, scoreFill.width * scoreValue / Integer.parseInt(Translations.get("MAXSCORES" + MainMenuScreen.currentLevel, true)), scoreFill.height);
            }
            if (scoreValue > levelScore) {
               scoreValue = levelScore;
            }
            int choice = -1;
            if (isButtonClicked(0)) {
               choice = 0;
            } else if (isButtonClicked(1)) {
               choice = 1;
            } else if (Pointer.released) {
               Pointer.reset();
            }
            // On either button: grant the level badges this run earned, collect the rest, drop the
            // resume save, and add the score to bestScores if this level has no entry yet.
            if (choice >= 0) {
               newAwards.clear();
               // Each run flag marks the level in the profile and grants its award once per
               // profile: a perfect run gives award 0, no hints award 27, an uninterrupted run
               // award 32.
               if (AreaScene.perfectRun) {
                  MainMenuScreen.profile.perfectLevels[MainMenuScreen.currentLevel] = true;
                  if (MainMenuScreen.profile.awardLevels[0] == -1) {
                     MainMenuScreen.profile.awardLevels[0] = MainMenuScreen.currentLevel;
                     newAwards.addInt(0);
                  }
               }
               if (AreaScene.noHintsUsed) {
                  MainMenuScreen.profile.noHintLevels[MainMenuScreen.currentLevel] = true;
                  if (MainMenuScreen.profile.awardLevels[27] == -1) {
                     MainMenuScreen.profile.awardLevels[27] = MainMenuScreen.currentLevel;
                     newAwards.addInt(27);
                  }
               }
               if (AreaScene.uninterrupted) {
                  MainMenuScreen.profile.bonusLevels[MainMenuScreen.currentLevel] = true;
                  if (MainMenuScreen.profile.awardLevels[32] == -1) {
                     MainMenuScreen.profile.awardLevels[32] = MainMenuScreen.currentLevel;
                     newAwards.addInt(32);
                  }
               }
               // Awards collected by MainMenuScreen are appended after these.
               ItemList found = MainMenuScreen.collectAwards();
               for (int i = 0; i < found.size; i++) {
                  newAwards.addInt(found.intAt(i));
               }
               MainMenuScreen.progressPercent = 0;
               if (MainMenuScreen.storyMode) {
                  MainMenuScreen.profile.storySaveLevel = -1;
                  MainMenuScreen.profile.storySave = null;
               } else {
                  MainMenuScreen.profile.freeSaveLevel = -1;
                  MainMenuScreen.profile.freeSave = null;
               }
               // bestScores is indexed by level, so a size equal to the current level means there
               // is no entry for it yet.
               if (MainMenuScreen.profile.bestScores.size == MainMenuScreen.currentLevel) {
                  MainMenuScreen.profile.bestScores.addInt(levelScore);
               }
               // OK goes on to the next level, through the awards dialog when any are new. Send
               // submits at once for a registered profile and otherwise first offers registration.
               if (choice == 0) {
                  if (newAwards.size == 0) {
                     nextLevel();
                  } else {
                     openAwardsDialog();
                     state = 15;
                  }
               } else if (choice == 1 && GameConfig.rankingMode > 0) {
                  if (MainMenuScreen.profile.registered) {
                     state = 21;
                  } else {
                     openAboutWindow();
                     state = 17;
                  }
               }
            }
            navigateHorizontal(2);
            return;
         }
         case 9:
            // Pause menu: slot 0 resumes, 1 opens settings, 2 help, 3 the shop or quit, and 4 quit
            // when payments are on.
            if (isButtonClicked(0)) {
               state = 6;
            } else if (isButtonClicked(3)) {
               if (GameConfig.paymentsEnabled) {
                  openMenu(new String[]{Translations.get("STR_MENU_SETTINGS4", true), Translations.get("MPAYTXT1", true), Translations.get("MPAYTXT2", true), Translations.get("MPAYTXT3", true), Translations.get("MPAYTXT4", true)}, 5);
                  state = 31;
               } else {
                  // Quit: a resume save is kept unless the pause came during the intro. save()
                  // returns an empty array on error, so anything under 10 bytes is thrown away.
                  // State 13 then hands over to screen 2.
                  state = 6;
                  if (pausedFromIntro) {
                     if (MainMenuScreen.storyMode) {
                        MainMenuScreen.profile.storySaveLevel = -1;
                        MainMenuScreen.profile.storySave = null;
                     } else {
                        MainMenuScreen.profile.freeSaveLevel = -1;
                        MainMenuScreen.profile.freeSave = null;
                     }
                  } else if (MainMenuScreen.storyMode) {
                     MainMenuScreen.profile.storySave = save();
                     if (MainMenuScreen.profile.storySave.length < 10) {
                        MainMenuScreen.profile.storySaveLevel = -1;
                        MainMenuScreen.profile.storySave = null;
                     }
                  } else {
                     MainMenuScreen.profile.freeSave = save();
                     if (MainMenuScreen.profile.freeSave.length < 10) {
                        MainMenuScreen.profile.freeSaveLevel = -1;
                        MainMenuScreen.profile.freeSave = null;
                     }
                  }
                  state = 13;
                  MainMenuScreen.progressPercent = 0;
               }
            } else if (isButtonClicked(2)) {
               openHelpWindow();
               focusIndex = 0;
               state = 25;
            } else if (isButtonClicked(1)) {
               // Settings have three buttons; the five labels only size them.
               openMenu(new String[]{Translations.get("STR_MENU_SETTINGS0", true), Translations.get("STR_MENU_SETTINGS1", true), Translations.get("STR_MENU_SETTINGS2", true), Translations.get("STR_MENU_SETTINGS3", true), Translations.get("STR_MENU_SETTINGS4", true)}, 3);
               state = 24;
            } else if (GameConfig.paymentsEnabled && isButtonClicked(4)) {
               state = 6;
               if (pausedFromIntro) {
                  if (MainMenuScreen.storyMode) {
                     MainMenuScreen.profile.storySaveLevel = -1;
                     MainMenuScreen.profile.storySave = null;
                  } else {
                     MainMenuScreen.profile.freeSaveLevel = -1;
                     MainMenuScreen.profile.freeSave = null;
                  }
               } else if (MainMenuScreen.storyMode) {
                  MainMenuScreen.profile.storySave = save();
                  if (MainMenuScreen.profile.storySave.length < 10) {
                     MainMenuScreen.profile.storySaveLevel = -1;
                     MainMenuScreen.profile.storySave = null;
                  }
               } else {
                  MainMenuScreen.profile.freeSave = save();
                  if (MainMenuScreen.profile.freeSave.length < 10) {
                     MainMenuScreen.profile.freeSaveLevel = -1;
                     MainMenuScreen.profile.freeSave = null;
                  }
               }
               state = 13;
               MainMenuScreen.progressPercent = 0;
            } else if (Pointer.released) {
               Pointer.reset();
            }
            // Focus covers five slots with payments on and four without.
            navigateVertical(GameConfig.paymentsEnabled ? 5 : 4);
            return;
         case 10:
            if (isButtonClicked(0)) {
               openTaskDialog();
               state = 5;
            } else if (Pointer.released) {
               Pointer.reset();
            }
            navigateHorizontal(1);
            return;
         case 11:
            if (isButtonClicked(0)) {
               openScrollDialog();
               state = 10;
            } else if (Pointer.released) {
               Pointer.reset();
            }
            navigateHorizontal(1);
            return;
         case 12:
            if (isButtonClicked(0)) {
               state = 6;
            } else if (Pointer.released) {
               Pointer.reset();
            }
            navigateHorizontal(1);
            return;
         case 13:
            // States 13, 14 and 35 hand over to other screens through GameConfig.nextScreen.
            GameConfig.nextScreen = 2;
            return;
         case 14:
            GameConfig.nextScreen = 3;
            return;
         case 15:
            // Awards seen: clear them and go on.
            if (isButtonClicked(0)) {
               newAwards.clear();
               nextLevel();
            } else if (Pointer.released) {
               Pointer.reset();
            }
            navigateHorizontal(1);
            return;
         case 16:
            // Entry to the tutorial help chain: open the help dialog and wait in state 4.
            openHelpDialog();
            state = 4;
            return;
         case 17:
            // About window: scroll the text; yes opens the registration form, no goes to score
            // submission.
            if (Device.touchScreen) {
               MainMenuScreen.scrollTextByTouch();
            } else {
               MainMenuScreen.scrollTextByKeys();
            }
            if (isButtonClicked(0)) {
               new RegistrationForm().show();
               state = 18;
            } else if (isButtonClicked(1)) {
               state = 21;
            } else if (Pointer.released) {
               Pointer.reset();
            }
            navigateHorizontal(2);
            return;
         case 18:
            // Form confirmed: log in or register depending on the form's mode. 0 is success, 1 to
            // 13 map to the SRVRET texts, and anything else is shown as no connection. Without
            // confirmation the state moves straight to submission (21).
            if (RegistrationForm.confirmed) {
               int result;
               if ((result = RegistrationForm.isLogin() ? Server.login() : Server.register()) == 0) {
                  MainMenuScreen.profile.registered = true;
                  openAuthOkDialog();
                  state = 19;
                  break;
               }
               if (result > 0 && result <= 13) {
                  openQuestionDialog(Translations.get("SRVRET" + result, true), Translations.get("TRYAGAIN_TXT", true));
               } else {
                  openQuestionDialog(Translations.get("AUTHNOCONNECT", true), Translations.get("TRYAGAIN_TXT", true));
               }
               state = 20;
               return;
            }
            state = 21;
            return;
         case 19:
            if (isButtonClicked(0)) {
               state = 21;
            } else if (Pointer.released) {
               Pointer.reset();
            }
            navigateHorizontal(1);
            return;
         case 20:
            if (isButtonClicked(0)) {
               new RegistrationForm().show();
               state = 18;
            } else if (isButtonClicked(1)) {
               state = 21;
            } else if (Pointer.released) {
               Pointer.reset();
            }
            navigateHorizontal(2);
            return;
         case 21: {
            // Submits the total score. result[0] == 0 means success, and the rating dialog shows
            // the ranking values in result; any other answer, or no answer, offers a retry.
            Main.sleep(200);
            int[] result;
            if ((result = Server.submitScore(MainMenuScreen.profile.totalScore, false)) != null) {
               switch (result[0]) {
                  case 0:
                     openRatingDialog(result);
                     state = 23;
                     return;
                  default:
                     openQuestionDialog(Translations.get("SEND_BAD_STR", true), Translations.get("TRYAGAIN_TXT", true));
                     state = 22;
                     return;
               }
            }
            openQuestionDialog(Translations.get("SEND_BAD_STR", true), Translations.get("TRYAGAIN_TXT", true));
            state = 22;
            return;
         }
         case 22:
            // Retry question: yes submits again, no continues as the OK button would.
            if (isButtonClicked(0)) {
               state = 21;
            } else if (isButtonClicked(1)) {
               if (newAwards.size == 0) {
                  nextLevel();
               } else {
                  openAwardsDialog();
                  state = 15;
               }
            } else if (Pointer.released) {
               Pointer.reset();
            }
            navigateHorizontal(2);
            return;
         case 23:
            if (isButtonClicked(0)) {
               if (newAwards.size == 0) {
                  nextLevel();
               } else {
                  openAwardsDialog();
                  state = 15;
               }
            } else if (Pointer.released) {
               Pointer.reset();
            }
            navigateHorizontal(1);
            return;
         case 24:
            // Settings: back reopens the pause menu. The toggles use checkButton without clearing
            // focus, so focus stays on the toggled row, and each new value is stored in the
            // profile.
            if (isButtonClicked(0)) {
               if (GameConfig.paymentsEnabled) {
                  openMenu(new String[]{Translations.get("STR_MENU_PAUSE0", true), Translations.get("STR_MENU_PAUSE1", true), Translations.get("STR_MENU_PAUSE2", true), Translations.get("MPAYTXT", true), Translations.get("STR_MENU_PAUSE3", true)}, 5);
               } else {
                  openMenu(new String[]{Translations.get("STR_MENU_PAUSE0", true), Translations.get("STR_MENU_PAUSE1", true), Translations.get("STR_MENU_PAUSE2", true), Translations.get("STR_MENU_PAUSE3", true)}, 4);
               }
               state = 9;
            } else if (checkButton(1, false)) {
               MainMenuScreen.soundEnabled = !MainMenuScreen.soundEnabled;
               MainMenuScreen.profile.soundEnabled = MainMenuScreen.soundEnabled;
            } else if (checkButton(2, false)) {
               // Turning music on restarts track 6; turning it off stops the current track.
               if (MainMenuScreen.musicEnabled = !MainMenuScreen.musicEnabled) {
                  MainMenuScreen.playMusic(6);
               } else {
                  MainMenuScreen.stopMusic(GameConfig.currentTrack);
               }
               MainMenuScreen.profile.musicEnabled = MainMenuScreen.musicEnabled;
            } else if (Pointer.released) {
               Pointer.reset();
            }
            navigateVertical(3);
            return;
         case 25:
            if (Device.touchScreen) {
               MainMenuScreen.scrollTextByTouch();
            } else {
               MainMenuScreen.scrollTextByKeys();
            }
            if (isButtonClicked(0)) {
               if (GameConfig.paymentsEnabled) {
                  openMenu(new String[]{Translations.get("STR_MENU_PAUSE0", true), Translations.get("STR_MENU_PAUSE1", true), Translations.get("STR_MENU_PAUSE2", true), Translations.get("MPAYTXT", true), Translations.get("STR_MENU_PAUSE3", true)}, 5);
               } else {
                  openMenu(new String[]{Translations.get("STR_MENU_PAUSE0", true), Translations.get("STR_MENU_PAUSE1", true), Translations.get("STR_MENU_PAUSE2", true), Translations.get("STR_MENU_PAUSE3", true)}, 4);
               }
               state = 9;
            } else if (Pointer.released) {
               Pointer.reset();
            }
            navigateHorizontal(1);
            return;
         case 26:
            // Final splash: it stays for countdown frames (100 from nextLevel) or until a tap or
            // fire, then leaves as state 13.
            if (--countdown > 0 && !Pointer.released && !Keys.fire) {
               break;
            }
            Pointer.reset();
            Keys.reset();
            state = 13;
            return;
         case 27:
            // Opens the action-panel explanation; state 28 waits for its close.
            openActionPanelDialog();
            state = 28;
            return;
         case 28:
            if (isButtonClicked(0)) {
               state = 6;
               // Closing puts the action panel back in the screen centre, where the action menu
               // draws it.
               actionPanel.setPosition(Screen.width - actionPanel.width >> 1, Screen.height - actionPanel.height >> 1);
            } else if (Pointer.released) {
               Pointer.reset();
            }
            navigateHorizontal(1);
            return;
         case 29:
            // Tutorial question: yes starts the arrow dialog; no marks the opening path done,
            // drops it, and plays without it.
            if (isButtonClicked(0)) {
               openArrowDialog();
               state = 3;
            } else if (isButtonClicked(1)) {
               dialog.close();
               AreaScene.openingPathDone = true;
               AreaScene.pathCells = null;
               AreaScene.followingPath = false;
               state = 6;
            } else if (Pointer.released) {
               Pointer.reset();
            }
            navigateHorizontal(2);
            return;
         case 31:
            // Shop: back to the pause menu, or a confirmation for option 1 to 4.
            if (isButtonClicked(0)) {
               openMenu(new String[]{Translations.get("STR_MENU_PAUSE0", true), Translations.get("STR_MENU_PAUSE1", true), Translations.get("STR_MENU_PAUSE2", true), Translations.get("MPAYTXT", true), Translations.get("STR_MENU_PAUSE3", true)}, 5);
               state = 9;
            } else if (isButtonClicked(1)) {
               openPaymentDialog(1);
               state = 32;
            } else if (isButtonClicked(2)) {
               openPaymentDialog(2);
               state = 32;
            } else if (isButtonClicked(3)) {
               openPaymentDialog(3);
               state = 32;
            } else if (isButtonClicked(4)) {
               openPaymentDialog(4);
               state = 32;
            }
            navigateVertical(5);
            return;
         case 32:
            // Confirmation: yes buys the option and no just returns; both rebuild the shop menu.
            if (isButtonClicked(0)) {
               MainMenuScreen.purchase(rawByte - 1);
               openMenu(new String[]{Translations.get("STR_MENU_SETTINGS4", true), Translations.get("MPAYTXT1", true), Translations.get("MPAYTXT2", true), Translations.get("MPAYTXT3", true), Translations.get("MPAYTXT4", true)}, 5);
               state = 31;
            } else if (isButtonClicked(1)) {
               openMenu(new String[]{Translations.get("STR_MENU_SETTINGS4", true), Translations.get("MPAYTXT1", true), Translations.get("MPAYTXT2", true), Translations.get("MPAYTXT3", true), Translations.get("MPAYTXT4", true)}, 5);
               state = 31;
            } else if (Pointer.released) {
               Pointer.reset();
            }
            if (state == 32) {
               // Focus covers two buttons, or one for an owned option, matching the buttons
               // placed.
               navigateHorizontal(MainMenuScreen.profile.purchases[rawByte - 1] ? 1 : 2);
               return;
            }
            break;
         case 33:
            // Server message: slot 0 opens the WSURL link, when the lookup gives something other
            // than the key itself, then ends the app. Slot 1 sends a text built from serviceInfo
            // and the install code, ignoring send errors, then opens the link and ends the app.
            if (isButtonClicked(0)) {
               String url;
               if ((url = Translations.getOrDefault("WSURL", "", true)) != null && !url.equals("WSURL")) {
                  GameConfig.urlOpened = true;
                  Screen.openUrl(url);
               }
               Main.instance.destroyApp(true);
               return;
            }
            if (isButtonClicked(1)) {
               try {
                  TileMap.sendText(GameConfig.serviceInfo[2], GameConfig.serviceInfo[3] + GameConfig.installCode());
               } catch (Exception e) {
               }
               GameConfig.urlOpened = true;
               Screen.openUrl(Translations.getOrDefault("WSURL", "", true));
               Main.instance.destroyApp(true);
               return;
            }
            if (Pointer.released) {
               Pointer.reset();
            }
            if (state == 33) {
               // Focus covers two buttons when serviceInfo[4] exists, otherwise one.
               navigateHorizontal(GameConfig.serviceInfo[4] != null ? 2 : 1);
               return;
            }
            break;
         case 34:
            // Info window: close opens the WSURL link and ends the app.
            if (Device.touchScreen) {
               MainMenuScreen.scrollTextByTouch();
            } else {
               MainMenuScreen.scrollTextByKeys();
            }
            if (isButtonClicked(0)) {
               GameConfig.urlOpened = true;
               Screen.openUrl(Translations.get("WSURL", true));
               Main.instance.destroyApp(true);
               return;
            }
            if (Pointer.released) {
               Pointer.reset();
            }
            navigateHorizontal(1);
            return;
         case 35:
            GameConfig.nextScreen = 10;
            break;
         default:
            break;
      }
   }

   /**
    * Moves keypad focus with up and down: the first press from no focus lands on slot 0, and later
    * presses stay within 0 to count - 1.
    */
   private static void navigateVertical(int count) {
      if (!Device.touchScreen) {
         if (Keys.up) {
            if (focusIndex < 0) {
               focusIndex = 0;
            } else if (focusIndex > 0) {
               focusIndex--;
            }
            Keys.reset();
         }
         if (Keys.down) {
            if (focusIndex < 0) {
               focusIndex = 0;
            } else if (focusIndex < count - 1) {
               focusIndex++;
            }
            Keys.reset();
         }
      }
   }

   private static void navigateHorizontal(int count) {
      navigate(count, false);
   }

   /**
    * Same focus rule with left and right; reversed swaps the keys for dialogs whose slot 0 is on
    * the right.
    */
   private static void navigate(int count, boolean reversed) {
      if (!Device.touchScreen) {
         boolean previous = Keys.left && !reversed || Keys.right && reversed;
         if (previous) {
            if (focusIndex < 0) {
               focusIndex = 0;
            } else if (focusIndex > 0) {
               focusIndex--;
            }
            Keys.reset();
         }
         boolean next = Keys.left && reversed || Keys.right && !reversed;
         if (next) {
            if (focusIndex < 0) {
               focusIndex = 0;
            } else if (focusIndex < count - 1) {
               focusIndex++;
            }
            Keys.reset();
         }
      }
   }

   /**
    * Story mode moves on to the next level up to index 10. After the last level, the first finish
    * raises storyProgress to 11 and shows the final splash unless AreaScene.specialCharacter is
    * set, while later finishes just leave. Free mode drops its save and leaves as state 35.
    */
   private static void nextLevel() {
      if (MainMenuScreen.storyMode) {
         if (MainMenuScreen.currentLevel + 1 < 11) {
            MainMenuScreen.currentLevel++;
            MainMenuScreen.profile.storyProgress = MainMenuScreen.currentLevel;
            MainMenuScreen.profile.storySaveLevel = -1;
            MainMenuScreen.profile.storySave = null;
            state = 14;
         } else if (MainMenuScreen.profile.storyProgress < 11) {
            MainMenuScreen.profile.storyProgress = 11;
            try {
               if (!AreaScene.specialCharacter) {
                  GameConfig.splash = new Sprite(Resources.image("/objs/final_splash"), 0, 0);
                  GameConfig.splash.setPosition(Screen.width - GameConfig.splash.width >> 1, Screen.height - GameConfig.splash.height >> 1);
                  GameConfig.splashVisible = true;
                  countdown = 100;
                  state = 26;
               } else {
                  state = 13;
               }
            } catch (Exception e) {
               GameConfig.report(e);
               state = 13;
            }
         } else {
            MainMenuScreen.profile.storySaveLevel = -1;
            MainMenuScreen.profile.storySave = null;
            state = 13;
         }
      } else {
         MainMenuScreen.profile.freeSaveLevel = -1;
         MainMenuScreen.profile.freeSave = null;
         state = 35;
      }
      MainMenuScreen.progressPercent = 0;
   }

   /**
    * Edge-inclusive hit test: both x and x + width count, so the area is width + 1 pixels wide.
    */
   protected static boolean contains(int pointX, int pointY, int x, int y, int width, int height) {
      boolean inside = false;
      if (pointX >= x && pointX <= x + width && pointY >= y && pointY <= y + height) {
         inside = true;
      }
      return inside;
   }

   /**
    * Fills a button slot: the width is the label rounded up to whole middle segments plus both
    * caps, centred on centerX, with the pressed flag cleared. A 45 px label with 20 px segments
    * and 8 px caps gives 76 px.
    */
   private static void placeButton(String label, int centerX, int y, int index) {
      buttonRects[index][1] = y;
      buttonRects[index][2] = (MainMenuScreen.buttonFont.stringWidth(label) / buttonFrame.width + 1) * buttonFrame.width + (buttonCap.width << 1);
      buttonRects[index][0] = centerX - (buttonRects[index][2] >> 1);
      buttonRects[index][3] = buttonFrame.height;
      buttonRects[index][4] = 0;
   }

   private static boolean isButtonClicked(int index) {
      return checkButton(index, true);
   }

   /**
    * A click is a pointer release inside the button without movement, or, for the focused button,
    * fire being let go after it pressed the button. Pointer.reset() follows a click so later
    * handlers in the frame don't see it, and clearFocus drops the focus afterwards.
    */
   private static boolean checkButton(int index, boolean clearFocus) {
      boolean clicked = false;
      // Focus counts only on devices without a touch screen.
      boolean focused = !Device.touchScreen && focusIndex == index;
      if (contains(Pointer.x, Pointer.y, buttonRects[index][0], buttonRects[index][1], buttonRects[index][2], buttonRects[index][3]) || focused) {
         // A pointer press without movement, or fire on the focused button, sets the pressed flag.
         if ((Pointer.pressed || focused && Keys.fire) && !Pointer.moved) {
            buttonRects[index][4] = 1;
         }
         if ((Pointer.released || focused && !Keys.fire && buttonRects[index][4] == 1) && (!Pointer.moved || focused)) {
            MainMenuScreen.playSound(0);
            buttonRects[index][4] = 0;
            clicked = true;
            Pointer.reset();
            if (focused && clearFocus) {
               focusIndex = -1;
            }
         }
      }
      // A release or drag anywhere clears the pressed flag.
      if (Pointer.released || Pointer.dragged) {
         buttonRects[index][4] = 0;
      }
      return clicked;
   }

   /**
    * Sets the four HUD button sprites inactive and resets them.
    */
   private static void resetButtons() {
      pauseButton.setActive(false);
      pauseButton.reset();
      helpButton.setActive(false);
      helpButton.reset();
      hintMeter.setActive(false);
      hintMeter.reset();
      menuButton.setActive(false);
      menuButton.reset();
   }

   /**
    * Handles taps and drags on the inventory. On keypad devices, a keyX of 0 or more stands in for
    * the pointer, and keyX and keyY are written into Pointer.
    */
   private static void handleInventory(int keyX, int keyY) {
      boolean byKeys = !Device.touchScreen && keyX >= 0;
      if (contains(Pointer.x, Pointer.y, inventoryFrame.x, inventoryFrame.y, inventoryFrame.width, inventoryFrame.height) || byKeys) {
         if (Pointer.released && !Pointer.moved || byKeys) {
            if (byKeys) {
               Pointer.x = keyX;
               Pointer.y = keyY;
            }
            // Finds the tapped row by adding piece heights from the frame top until a piece ends
            // below the tap.
            int itemBottom = inventoryFrame.y;
            int index = firstVisible;
            while (index < lastVisible) {
               if ((itemBottom += pieces.elementAt(index).height) <= Pointer.y) {
                  index++;
                  continue;
               }
               // Tapping an unselected piece: type 4 advances the path, but only when nothing is
               // highlighted; a complete, non-removable type 8 piece opens the overview mini game
               // with its cell as the source; any other piece becomes the selected actor. While a
               // path is followed, only the path's expected cell may be selected.
               if (selectedIndex != index) {
                  if (pieces.elementAt(index).type == 4) {
                     if (AreaScene.highlightList == null) {
                        pieces.elementAt(index).ready = true;
                        AreaScene.advancePath();
                     }
                     selectedIndex = -1;
                     AreaScene.pendingAction = false;
                  } else if (pieces.elementAt(index).type == 8 && itemCounts.intAt(index) == pieces.elementAt(index).requiredCount && !pieces.elementAt(index).removable) {
                     AreaScene.loadOverview();
                     AreaScene.layoutOverview();
                     AreaScene.viewingOverview = true;
                     RallyGame.sourceCell = itemCells.intAt(index);
                     AreaScene.advancePath();
                  } else if (!AreaScene.followingPath || selectedIndex == -1) {
                     selectedIndex = index;
                     AreaScene.pendingAction = true;
                     AreaScene.actorIndex = itemCells.intAt(index);
                     if (AreaScene.followingPath) {
                        if (itemCells.intAt(index) == AreaScene.pathCells[AreaScene.pathStep]) {
                           AreaScene.advancePath();
                        } else {
                           selectedIndex = -1;
                           AreaScene.pendingAction = false;
                        }
                     }
                  }
               } else if (!AreaScene.followingPath) {
                  selectedIndex = -1;
                  AreaScene.pendingAction = false;
               }
               break;
            }
            // A tap below the last visible piece also drops the selection.
            if (index == lastVisible && !AreaScene.followingPath) {
               selectedIndex = -1;
               AreaScene.pendingAction = false;
            }
            Pointer.reset();
         }
         // Each drag event scrolls the window by one piece: down the list on a negative delta
         // while more pieces lie below, back up on a positive delta while pieces lie above.
         if (Pointer.dragged) {
            if (lastVisible < pieces.size && Pointer.dragDelta < 0) {
               lastVisible++;
               firstVisible++;
            }
            if (firstVisible > 0 && Pointer.dragDelta > 0) {
               lastVisible--;
               firstVisible--;
            }
            Pointer.dragged = false;
         }
         if (Pointer.released) {
            Pointer.reset();
         }
      }
   }

   /**
    * A tap on the help spot, the keypad cursor over it with fire, or a forced call opens the task
    * panel, provided there are tasks and the overview is not shown.
    */
   private static void handleHelpButton(boolean forced) {
      if (contains(Pointer.x, Pointer.y, helpX, helpY, helpButton.width, helpButton.height) || !Device.touchScreen && (contains(MainMenuScreen.cursor.x, MainMenuScreen.cursor.y, helpX, helpY, helpButton.width, helpButton.height) || forced)) {
         if ((Pointer.released || Keys.fire) && !Pointer.dragged || forced && !Device.touchScreen) {
            if (taskTexts.size > 0 && !AreaScene.viewingOverview) {
               taskPanelOpen = true;
               // scrollY at the screen height starts the panel below the screen, and
               // paintTaskPanel slides it in.
               scrollY = Screen.height;
               MainMenuScreen.playSound(0);
            }
            Keys.reset();
            Pointer.reset();
         }
         if (Pointer.pressed && !Pointer.dragged) {
            helpButton.setActive(true);
         }
      }
   }

   /**
    * hintCharge is the hint recharge in pixels. The hint is ready (hintReady true) once
    * hintCharge reaches the button width. Using a hint costs a star unless purchase 3 is owned, and
    * empties the meter.
    */
   private static void handleHintButton(boolean forced) {
      // The hint is triggered on the mascot frame, by the pointer, by the keypad cursor, or by a
      // forced call from the action menu.
      if (contains(Pointer.x, Pointer.y, mascotFrame.x, mascotFrame.y, mascotFrame.width, mascotFrame.height) || !Device.touchScreen && (contains(MainMenuScreen.cursor.x, MainMenuScreen.cursor.y, mascotFrame.x, mascotFrame.y, mascotFrame.width, mascotFrame.height) || forced)) {
         // With Main.freeTutorialHints set, a press while the meter recharges during path
         // following starts the level-end wait instead.
         if (Main.freeTutorialHints && !hintReady && AreaScene.followingPath && !AreaScene.viewingOverview && !AreaScene.levelEnding && ((Pointer.released || Keys.fire) && !Pointer.dragged || forced && !Device.touchScreen)) {
            AreaScene.levelEnding = true;
            AreaScene.waitFrames = 0;
            return;
         }
         // A real hint needs a ready meter and no path, overview or level end in progress.
         if (hintReady && !AreaScene.followingPath && !AreaScene.viewingOverview && !AreaScene.levelEnding) {
            if ((Pointer.released || Keys.fire) && !Pointer.dragged || forced && !Device.touchScreen) {
               Keys.reset();
               Pointer.reset();
               // The hint is spent only when AreaScene finds a path; the meter then empties and
               // starts recharging.
               if (AreaScene.tryPathToIndex(0)) {
                  MainMenuScreen.playSound(0);
                  AreaScene.noHintsUsed = false;
                  if (!MainMenuScreen.profile.purchases[3]) {
                     loseStar();
                  }
                  hintCharge = 0;
                  hintMeter.setClip(hintMeter.x, hintMeter.y, hintCharge, hintMeter.height);
                  hintReady = false;
                  MainMenuScreen.playSound(3);
               }
            }
            if (Pointer.pressed) {
               hintMeter.setActive(true);
            }
         } else if (Pointer.released || Pointer.pressed) {
            Pointer.reset();
         }
      }
      // Recharge: ticks 0 to 9 only count, and the 11th call adds 1 px, or 2 px with purchase 2. A
      // 30 px meter refills in about 330 calls, or 165 with the purchase.
      if (!hintReady && hintCharge >= hintMeter.width) {
         hintReady = true;
      }
      if (!hintReady) {
         if (hintChargeTicks >= 10) {
            hintCharge++;
            if (MainMenuScreen.profile.purchases[2]) {
               hintCharge++;
            }
            hintMeter.setClip(hintMeter.x, hintMeter.y, hintCharge, hintMeter.height);
            hintChargeTicks = 0;
            return;
         }
         hintChargeTicks++;
      }
   }

   /**
    * Opens the pause menu on a pointer release on the pause button or on soft-right, unless the
    * overview or the action menu is showing. Returns true when it opened, so the caller ends the
    * frame.
    */
   private static boolean handlePauseButton() {
      boolean opened = false;
      boolean byKey = !Device.touchScreen && Keys.softRight;
      if (contains(Pointer.x, Pointer.y, pauseButton.x, pauseButton.y, pauseButton.width, pauseButton.height) || byKey) {
         if (Pointer.released && !Pointer.moved || byKey) {
            Pointer.reset();
            Keys.reset();
            if (!AreaScene.viewingOverview && !GameConfig.menuOpen) {
               textPanelOpen = false;
               // Pausing with a hint ready also stops any path following.
               if (hintReady) {
                  AreaScene.followingPath = false;
               }
               pausedFromIntro = state == 2;
               state = 9;
               MainMenuScreen.playSound(0);
               if (GameConfig.paymentsEnabled) {
                  openMenu(new String[]{Translations.get("STR_MENU_PAUSE0", true), Translations.get("STR_MENU_PAUSE1", true), Translations.get("STR_MENU_PAUSE2", true), Translations.get("MPAYTXT", true), Translations.get("STR_MENU_PAUSE3", true)}, 5);
               } else {
                  openMenu(new String[]{Translations.get("STR_MENU_PAUSE0", true), Translations.get("STR_MENU_PAUSE1", true), Translations.get("STR_MENU_PAUSE2", true), Translations.get("STR_MENU_PAUSE3", true)}, 4);
               }
               opened = true;
            }
         }
         if (Pointer.pressed) {
            pauseButton.setActive(true);
         }
      }
      return opened;
   }

   /**
    * Opens the pause menu from play or the intro, under the same rules as handlePauseButton.
    */
   public static void pause() {
      if ((state == 6 || state == 2) && !AreaScene.viewingOverview && !GameConfig.menuOpen) {
         pausedFromIntro = state == 2;
         state = 9;
         textPanelOpen = false;
         if (hintReady) {
            AreaScene.followingPath = false;
         }
         Pointer.reset();
         Keys.reset();
         if (GameConfig.paymentsEnabled) {
            openMenu(new String[]{Translations.get("STR_MENU_PAUSE0", true), Translations.get("STR_MENU_PAUSE1", true), Translations.get("STR_MENU_PAUSE2", true), Translations.get("MPAYTXT", true), Translations.get("STR_MENU_PAUSE3", true)}, 5);
            return;
         }
         openMenu(new String[]{Translations.get("STR_MENU_PAUSE0", true), Translations.get("STR_MENU_PAUSE1", true), Translations.get("STR_MENU_PAUSE2", true), Translations.get("STR_MENU_PAUSE3", true)}, 4);
      }
   }

   /**
    * Reopens the mini-game prompt from the menu button or soft-left; returns whether it was
    * pressed.
    */
   private static boolean handleMenuButton() {
      boolean pressed = false;
      boolean byKey = !Device.touchScreen && Keys.softLeft;
      if (contains(Pointer.x, Pointer.y, menuButton.x, menuButton.y, menuButton.width, menuButton.height) || byKey) {
         if (Pointer.released && !Pointer.moved || byKey) {
            Pointer.reset();
            Keys.reset();
            if (!miniDialogOpen) {
               miniDialogOpen = true;
            }
            pressed = true;
         }
         if (Pointer.pressed) {
            menuButton.setActive(true);
         }
      }
      return pressed;
   }

   /**
    * Adds a task at the top, tagged new, unless its id is already listed in any form or was
    * completed. If the panel was closed, it slides in from the bottom with the animation
    * restarted.
    */
   public static void addTask(String text, int id) {
      if (taskStatus.indexOfInt(id) < 0 && taskStatus.indexOf(id + "{a}") < 0 && taskStatus.indexOf(id + "{d}") < 0 && completedTasks.indexOfInt(id) < 0) {
         taskTexts.insert(text, 0);
         taskStatus.insert(id + "{a}", 0);
         layoutTaskPanel();
         if (!taskPanelOpen) {
            scrollY = Screen.height;
            taskStep = 0;
         }
         taskAnimating = true;
         taskPanelOpen = true;
      }
   }

   /**
    * Marks a listed task done by appending the {d} tag to its status, and starts the strike
    * animation. The id is recorded as completed even when it was not listed, so addTask will not
    * add it later.
    */
   public static void completeTask(int id) {
      int position;
      if ((position = taskStatus.indexOfInt(id)) >= 0) {
         taskStatus.set(position, taskStatus.stringAt(position) + "{d}");
         if (!taskPanelOpen) {
            scrollY = Screen.height;
            taskStep = 0;
         }
         taskAnimating = true;
         taskPanelOpen = true;
      }
      if (completedTasks.indexOfInt(id) < 0) {
         completedTasks.addInt(id);
      }
   }

   /**
    * Drops finished entries from both index-aligned lists and strips the new tag from the rest. An
    * emptied list starts the wait that ends the level.
    */
   private static void purgeTasks() {
      for (int i = 0; i < taskStatus.size; i++) {
         // Removing from both lists at i keeps them aligned; i-- checks the slot again.
         if (taskStatus.stringAt(i).endsWith("{d}")) {
            taskStatus.removeAt(i);
            taskTexts.removeAt(i);
            i--;
         }
      }
      // Stripping the tag leaves the entry at i, so i-- makes the loop look at it once more, when
      // it no longer matches.
      for (int i = 0; i < taskStatus.size; i++) {
         if (taskStatus.stringAt(i).endsWith("{a}")) {
            String status = taskStatus.stringAt(i);
            taskStatus.set(i, status.substring(0, status.length() - "{a}".length()));
            i--;
         }
      }
      layoutTaskPanel();
      if (taskTexts.size == 0) {
         AreaScene.levelEnding = true;
         AreaScene.waitFrames = 0;
      }
   }

   /**
    * Panel size: rows for all lines plus two frame rows, and columns for the widest line plus two
    * frame columns, centred horizontally. 3 lines of 12 px in 16 px rows give 36 / 16 + 2 = 4
    * rows.
    */
   private static void layoutTaskPanel() {
      listRows = taskTexts.size * MainMenuScreen.listFont.getHeight() / rowTile.height + 2;
      int widest = 0;
      for (int i = 0; i < taskTexts.size; i++) {
         int width;
         if ((width = MainMenuScreen.listFont.stringWidth(taskTexts.stringAt(i))) > widest) {
            widest = width;
         }
      }
      // The panel is never narrower than the help button drawn above it.
      if (widest < helpButton.width) {
         widest = helpButton.width;
      }
      listCols = widest / panelTile.width + 2;
      listX = Screen.width - listCols * panelTile.width >> 1;
      // An open panel jumps straight to its new full height.
      if (taskPanelOpen) {
         scrollY = Screen.height - listRows * rowTile.height;
      }
   }

   /**
    * Another copy of a held piece raises its count. A new piece goes to the top, and the window
    * resets to the top and fills while piece heights fit the frame. Both paths then check whether
    * the piece is complete.
    */
   public static void addPiece(Piece piece, int cellIndex) {
      selectedIndex = -1;
      for (int i = 0; i < pieces.size; i++) {
         // Pieces are matched by sprite id, not by cell.
         if (pieces.elementAt(i).spriteId == piece.spriteId) {
            itemCounts.setInt(i, itemCounts.intAt(i) + 1);
            checkPieceComplete(i);
            return;
         }
      }
      pieces.insert(piece, 0);
      itemCounts.insertInt(1, 0);
      itemCells.insertInt(cellIndex, 0);
      firstVisible = 0;
      int filledHeight = 0;
      lastVisible = 0;
      // With four or more 30 px pieces and a 100 px frame, three fit and lastVisible becomes 3.
      while (lastVisible < pieces.size && (filledHeight += pieces.elementAt(lastVisible).height) <= inventoryFrame.height) {
         lastVisible++;
      }
      checkPieceComplete(0);
   }

   /**
    * Removes the piece at cell id if it is removable or force is set, adjusting the visible window
    * before the lists shrink.
    */
   public static void removePiece(int id, boolean force) {
      int position;
      if ((position = itemCells.indexOfInt(id)) >= 0 && (pieces.elementAt(position).removable || force)) {
         // When the window reaches the end of the list, a window at the top just shortens by one,
         // and a scrolled window shifts up by one so it stays full. If pieces remain below, the
         // next one slides in and the bounds stay.
         if (firstVisible == 0 && lastVisible == pieces.size) {
            lastVisible--;
         } else if (firstVisible > 0 && lastVisible == pieces.size) {
            firstVisible--;
            lastVisible--;
         }
         itemCounts.removeAt(position);
         pieces.removeAt(position);
         itemCells.removeAt(position);
      }
      if (position == selectedIndex) {
         selectedIndex = -1;
      }
   }

   public static int inventoryCenterX() {
      return inventoryFrame.x + (inventoryFrame.width >> 1);
   }

   /**
    * Returns the top y of the piece with this sprite id inside the inventory, scrolling the window
    * so the piece is visible. An unknown id gives the frame top.
    */
   public static int inventoryItemY(int id) {
      int top = inventoryFrame.y;
      int offset = 0;
      int found = -1;
      for (int i = 0; i < pieces.size; i++) {
         if (pieces.elementAt(i).spriteId == id) {
            found = i;
            break;
         }
      }
      if (found >= 0) {
         // The window keeps its size: it is scrolled up so the piece comes first, or down so it
         // comes last.
         if (found < firstVisible) {
            int shift = firstVisible - found;
            firstVisible -= shift;
            lastVisible -= shift;
         }
         if (found >= lastVisible) {
            int shift = found - lastVisible + 1;
            firstVisible += shift;
            lastVisible += shift;
         }
         Piece piece;
         // Adds up the heights of the visible pieces above it.
         for (int index = firstVisible; index < lastVisible && (piece = pieces.elementAt(index)).spriteId != id; index++) {
            offset += piece.height;
         }
      }
      return top + offset;
   }

   /**
    * The mascot speaks from its frame's left edge at mid height, with the box to the left
    * (direction 0).
    */
   public static void say(String text) {
      showBubble(text, mascotFrame.x, mascotFrame.y + (mascotFrame.height >> 1), false, 0);
   }

   /**
    * Lays out a bubble for non-empty text: the wrap width follows the same area rule as the
    * dialogs, the box is sized in edge tiles, and it is placed by direction.
    */
   public static void showBubble(String text, int anchorX, int anchorY, boolean fromSpeaker, int direction) {
      if (text != null && text.length() > 0) {
         textPanelOpen = true;
         bubbleFrames = 0;
         // Three frames per character: a 40-character text stays for 120 frames.
         bubbleLifetime = text.length() * 3;
         int wrapWidth = MathUtil.sqrt(3 * MainMenuScreen.labelFont.stringWidth(text) * MainMenuScreen.labelFont.getHeight());
         int wordWidth;
         // A word wider than the area rule's width widens the bubble, so no word has to be broken.
         if ((wordWidth = MainMenuScreen.labelFont.stringWidth(MathUtil.longestWord(text))) > wrapWidth) {
            wrapWidth = wordWidth;
         }
         Vector lines = MainMenuScreen.labelFont.wrap(text, wrapWidth);
         int lineCount = lines.size();
         bubbleLines = new ItemList();
         int widest = 0;
         for (int i = 0; i < lineCount; i++) {
            String line = lines.elementAt(i).toString();
            bubbleLines.add(line);
            int width;
            if ((width = MainMenuScreen.labelFont.stringWidth(line)) > widest) {
               widest = width;
            }
         }
         lines.removeAllElements();
         // Columns round the widest line up to whole edge tiles and add the two frame columns: a
         // 50 px line with 8 px tiles gives 7 + 2 = 9.
         panelCols = 0;
         while (panelCols * frameEdge.width < widest) {
            panelCols++;
         }
         panelCols += 2;
         // Rows are the text height divided by the edge tile's width, plus two frame rows;
         // panelOffset is the leftover height, halved.
         panelRows = bubbleLines.size * MainMenuScreen.labelFont.getHeight() / frameEdge.width + 2;
         panelOffset = panelRows * frameEdge.height - bubbleLines.size * MainMenuScreen.labelFont.getHeight() >> 1;
         // Direction 0 puts the box left of the anchor with the arrow's width in between, 1 to the
         // right and below, 2 to the right and above, 3 to the left and above.
         switch (direction) {
            case 0:
               panelX = anchorX - frameArrow.width - (panelCols - 1) * frameEdge.width;
               panelY = anchorY;
               break;
            case 1:
               panelX = anchorX;
               panelY = anchorY;
               break;
            case 2:
               panelX = anchorX;
               panelY = anchorY - panelRows * frameEdge.height;
               break;
            case 3:
               panelX = anchorX - frameArrow.width - (panelCols - 1) * frameEdge.width;
               panelY = anchorY - panelRows * frameEdge.height;
               break;
            default:
               break;
         }
         bubbleDirection = direction;
         speakerBubble = fromSpeaker;
         // A bubble that would leave the screen at the top or left is pinned to 0. The overshoot
         // is passed to AreaScene, which shifts the field to match.
         if (panelX < 0 || panelY < 0) {
            if (panelX < 0) {
               AreaScene.viewX = panelX;
               panelX = 0;
            }
            if (panelY < 0) {
               AreaScene.viewY = panelY;
               panelY = 0;
            }
            AreaScene.renderMap();
         }
      }
   }

   /**
    * When a piece reaches its required count, the piece it produces is spawned and announced. A
    * target of 255 or above means it produces nothing.
    */
   private static void checkPieceComplete(int index) {
      Piece piece = pieces.elementAt(index);
      if (itemCounts.intAt(index) == piece.requiredCount && piece.target < 255) {
         Piece result;
         AreaScene.unlockCell(result = AreaScene.cells[piece.target]);
         AreaScene.lockCell(result);
         AreaScene.fireEvents(result);
         AreaScene.addTasks(result);
         say(result.getText());
      }
   }

   /**
    * Lays out the level-complete dialog and, when record is set, adds this level's score to the
    * profile. loadLevel passes false when restoring state 8, so the total is not counted twice.
    */
   private static void openLevelCompleteDialog(boolean record) {
      // Wide enough for two buttons side by side: (label + two caps) twice, plus one segment, in
      // cells.
      dialogCols = ((MainMenuScreen.buttonFont.stringWidth(Translations.get("BUTTON_SEND_TXT", true)) + (buttonCap.width << 1) << 1) + buttonFrame.width) / cellSize.height;
      dialogX = Screen.width - dialogCols * cellSize.height - (padding.width << 1) >> 1;
      // Five header lines, two gauge heights and the button, in cells, without an extra rounding
      // row.
      dialogRows = (MainMenuScreen.headerFont.getHeight() * 5 + (scoreGauge.height << 1) + buttonFrame.height) / cellSize.height;
      dialogY = Screen.height - dialogRows * cellSize.height - (padding.height << 1) >> 1;
      createDialog(dialogCols, dialogRows, null, null, null, null);
      // Only the label widths matter here; paint() draws OK on slot 0 and send on slot 1.
      if (GameConfig.rankingMode > 0) {
         placeButton(Translations.get("BUTTON_SEND_TXT", true), dialogX + padding.width + (dialogCols * cellSize.height - buttonFrame.width) / 4, dialogY + dialogRows * cellSize.height + (padding.height << 1) - cellSize.width - buttonFrame.height, 0);
         placeButton(Translations.get("BUTTON_SEND_TXT", true), dialogX + padding.width + (dialogCols * cellSize.height - buttonFrame.width) / 4 * 3 + buttonFrame.width, dialogY + dialogRows * cellSize.height + (padding.height << 1) - cellSize.width - buttonFrame.height, 1);
      } else {
         placeButton(Translations.get("BUTTON_OK_TXT", true), Screen.width >> 1, dialogY + dialogRows * cellSize.height + (padding.height << 1) - cellSize.width - buttonFrame.height, 0);
      }
      // The score gauge sits three and a half header lines below the dialog's inner top, under the
      // level score line.
      scoreGauge.setPosition(dialogX + padding.width, dialogY + padding.height + MainMenuScreen.headerFont.getHeight() * 7 / 2);
      scoreFill.setPosition(scoreGauge.x, scoreGauge.y);
      scoreValue = 0;
      // A level finished without points is scored at half its maximum.
      if (levelScore == 0) {
         levelScore = Integer.parseInt(Translations.get("MAXSCORES" + MainMenuScreen.currentLevel, true)) >> 1;
      }
      // The first finish adds the whole score to the total; a later, better score adds the
      // difference, so a best of 400 and a new 550 add 150 and store 550.
      if (MainMenuScreen.profile.bestScores.size == MainMenuScreen.currentLevel && record) {
         MainMenuScreen.profile.totalScore += levelScore;
      } else if (record && MainMenuScreen.profile.bestScores.intAt(MainMenuScreen.currentLevel) < levelScore) {
         MainMenuScreen.profile.totalScore += levelScore - MainMenuScreen.profile.bestScores.intAt(MainMenuScreen.currentLevel);
         MainMenuScreen.profile.bestScores.setInt(MainMenuScreen.currentLevel, levelScore);
      }
      // Reaching the level's MAXSCORES value marks the level as maxed and grants award 4 once per
      // profile.
      if (levelScore >= Integer.parseInt(Translations.get("MAXSCORES" + MainMenuScreen.currentLevel, true))) {
         MainMenuScreen.profile.maxScoreLevels[MainMenuScreen.currentLevel] = true;
         if (MainMenuScreen.profile.awardLevels[4] == -1) {
            MainMenuScreen.profile.awardLevels[4] = MainMenuScreen.currentLevel;
            newAwards.addInt(4);
         }
      }
      // scoreValue was just set to 0, so the fill starts empty.
      scoreFill.setClip(scoreFill.x, scoreFill.y, scoreFill.width * scoreValue / levelScore, scoreFill.height);
   }

   /**
    * About/registration window, half the screen wide. Its yes and no buttons reuse dialogX and
    * dialogCols from the dialog open before it.
    */
   private static void openAboutWindow() {
      MainMenuScreen.textAreaWidth = Screen.width >> 1;
      MainMenuScreen.textAreaX = Screen.width >> 2;
      MainMenuScreen.layoutText(Translations.get("ABOUTYOUCRAFT", true), MainMenuScreen.listFont, true, false, buttonCap.height * 3 >> 1);
      placeButton(Translations.get("BUTTON_YES_TXT", true), dialogX + padding.width + (dialogCols * cellSize.height - buttonFrame.width) / 4, MainMenuScreen.textWindowY + MainMenuScreen.textFrame.height - cellSize.height - buttonCap.height, 0);
      placeButton(Translations.get("BUTTON_NO_TXT", true), dialogX + padding.width + (dialogCols * cellSize.height - buttonFrame.width) / 4 * 3 + buttonFrame.width, MainMenuScreen.textWindowY + MainMenuScreen.textFrame.height - cellSize.height - buttonCap.height, 1);
   }

   /**
    * Tutorial yes/no dialog sized like the level-complete one: twice the label plus caps, plus one
    * segment.
    */
   private static void openTutorialQuestion() {
      dialogCols = ((MainMenuScreen.buttonFont.stringWidth(tutorialText) + (buttonCap.width << 1) << 1) + buttonFrame.width) / cellSize.height;
      if ((dialogCols + 2) * cellSize.width > Screen.width) {
         dialogCols = Screen.width / cellSize.width - 2;
      }
      dialogX = Screen.width - dialogCols * cellSize.height - (padding.width << 1) >> 1;
      // Three button-font lines and the buttons, in cells.
      dialogRows = (MainMenuScreen.buttonFont.getHeight() * 3 + buttonFrame.height) / cellSize.height;
      dialogY = Screen.height - dialogRows * cellSize.height - (padding.height << 1) >> 1;
      createDialog(dialogCols, dialogRows, new String[]{tutorialText}, new int[]{0}, new BitmapFont[]{MainMenuScreen.buttonFont}, null);
      placeButton(Translations.get("BUTTON_YES_TXT", true), dialogX + padding.width + (dialogCols * cellSize.height - buttonFrame.width) / 4, dialogY + dialogRows * cellSize.height + (padding.height << 1) - cellSize.width - buttonFrame.height, 0);
      placeButton(Translations.get("BUTTON_NO_TXT", true), dialogX + padding.width + (dialogCols * cellSize.height - buttonFrame.width) / 4 * 3 + buttonFrame.width, dialogY + dialogRows * cellSize.height + (padding.height << 1) - cellSize.width - buttonFrame.height, 1);
   }

   /**
    * rankingMode 2 shows the global, month and week places from result[2] to result[4]; other
    * modes show the global place only.
    */
   private static void openRatingDialog(int[] result) {
      String ranking;
      if (GameConfig.rankingMode == 2) {
         ranking = Translations.get("STR_GLOBAL", true) + result[2] + "^" + Translations.get("STR_MONTH", true) + result[3] + "^" + Translations.get("STR_WEEK", true) + result[4];
      } else {
         ranking = Translations.get("STR_GLOBAL", true) + result[2];
      }
      dialogCols = MathUtil.sqrt(3 * MainMenuScreen.textFont.stringWidth(ranking + "^" + Translations.get("STR_REITING", true) + "^^") * MainMenuScreen.textFont.getHeight()) / cellSize.height;
      dialogX = Screen.width - dialogCols * cellSize.height - (padding.width << 1) >> 1;
      dialogRows = (MainMenuScreen.textFont.wrap(ranking + "^" + Translations.get("STR_REITING", true) + "^^", dialogCols * cellSize.height).size() * MainMenuScreen.textFont.getHeight() + buttonFrame.height) / cellSize.height + 1;
      dialogY = Screen.height - dialogRows * cellSize.height - (padding.height << 1) >> 1;
      createDialog(dialogCols, dialogRows, new String[]{Translations.get("STR_REITING", true) + "^^", ranking}, new int[]{0, 0}, new BitmapFont[]{MainMenuScreen.textFont, MainMenuScreen.headerFont}, Translations.get("BUTTON_CLOSE_TXT", true));
      focusIndex = 0;
   }

   /**
    * All bursts are queued before any piece is removed, because explodePiece finds each piece by
    * its row in the current inventory.
    */
   public static void removePieces(ItemList ids) {
      for (int i = 0; i < ids.size; i++) {
         explodePiece(ids.intAt(i));
      }
      for (int i = 0; i < ids.size; i++) {
         removePiece(ids.intAt(i), true);
      }
   }

   private static void explodePiece(int id) {
      int position;
      if ((position = itemCells.indexOfInt(id)) >= 0) {
         Piece piece;
         if ((piece = pieces.elementAt(position)) != null) {
            // Packs x | y << 10 with radius 0; addition binds before the shift, so y is the row's
            // middle. A centre x of 20 and y of 100 packs to 102420. An identical burst is not
            // added twice.
            int packed = inventoryCenterX() | inventoryItemY(piece.spriteId) + (piece.height >> 1) << 10;
            if (bursts.indexOfInt(packed) == -1) {
               bursts.addInt(packed);
            }
         }
      }
   }

   /**
    * While bursts run, the piece waits in pendingItem; otherwise it goes straight into the
    * inventory.
    */
   public static void queuePiece(Piece piece, int cellIndex, String text) {
      if (bursts.size == 0) {
         addPiece(piece, cellIndex);
         return;
      }
      pendingItem = piece;
      pendingIndex = cellIndex;
      pendingText = null;
   }

   /**
    * One timer step: the limit is 10, or 20 with purchase 1. At zero a star is lost and the timer
    * refills. Every call also clears AreaScene.perfectRun.
    */
   public static void tick() {
      int limit = MainMenuScreen.profile.purchases[1] ? 20 : 10;
      // A timer already at 0 stays there; with a limit of 10, ten calls lose one star.
      if (timer > 0 && --timer == 0) {
         loseStar();
         timer = limit;
      }
      // The bar width is timer out of limit: 7 of 10 on a 100 px frame shows 70 px.
      timerBar.setClip(timerFrame.x, timerFrame.y, timerFrame.width * timer / limit, timerFrame.height);
      AreaScene.perfectRun = false;
   }

   /**
    * Drops the star count to the previous multiple of 5 below. Example: 13 stars become 5, and 3
    * become 0. The bonus then becomes 20 or 10, and countdown keeps the lost height so the bar can
    * shrink visibly.
    */
   private static void loseStar() {
      int previousStars = stars;
      // The loss animation plays only when there was a full group of five stars to lose.
      if (stars >= 5) {
         cardState = 2;
      }
      // Exactly 10 stars become 5, and exactly 5 become 0.
      if ((stars = (stars / 5 - 1) * 5) < 0) {
         stars = 0;
      }
      bonusValue = (stars / 5 + 1) * 10;
      // Lost height in pixels: going from 13 stars to 5 on a 200 px column gives 8 * 200 / 20 =
      // 80.
      countdown = (previousStars - stars) * progressColumn.height / 20;
      // In area 0, the first loss outside path following shows the progress help dialog once, in
      // state 12.
      if (AreaScene.currentArea == 0 && !AreaScene.progressHelpShown && !AreaScene.followingPath) {
         dialogCols = MathUtil.sqrt(3 * MainMenuScreen.textFont.stringWidth(progressText) * MainMenuScreen.textFont.getHeight()) / cellSize.height;
         dialogX = Screen.width - dialogCols * cellSize.height - (padding.width << 1) >> 1;
         dialogRows = (MainMenuScreen.textFont.wrap(progressText, dialogCols * cellSize.height).size() * MainMenuScreen.textFont.getHeight() + buttonFrame.height) / cellSize.height + 1;
         dialogY = Screen.height - dialogRows * cellSize.height - (padding.height << 1) >> 1;
         createDialog(dialogCols, dialogRows, new String[]{progressText}, new int[]{0}, new BitmapFont[]{MainMenuScreen.textFont}, Translations.get("BUTTON_CLOSE_TXT", true));
         // nextIcon is placed left of the progress column's middle.
         nextIcon.setPosition(progressColumn.x - nextIcon.width, progressColumn.y + (progressColumn.height >> 1));
         focusIndex = 0;
         state = 12;
         AreaScene.progressHelpShown = true;
      }
   }

   /**
    * Shrinks the progress bar toward its new height by 2 px per frame: 5 lost stars on a 200 px
    * column are 50 px, which take 25 frames.
    */
   private static void animateProgressDrop() {
      if (countdown > 0) {
         if ((countdown -= 2) < 0) {
            countdown = 0;
         }
         // The height shown is the star height plus what is still shrinking, anchored at the
         // bottom.
         progressBar.setClip(progressBar.x, progressBar.y + progressColumn.height - stars * progressColumn.height / 20 - countdown, progressColumn.width, stars * progressColumn.height / 20 + countdown);
      }
   }

   /**
    * Only a busy piece earns a star.
    */
   public static void onPieceUsed(Piece piece) {
      if (piece.busy) {
         addStar();
      }
   }

   /**
    * Awards a star: bonusValue is added to the score and shown as floating text at the cursor, and
    * stars are capped at 20. Every fifth star plays the card's gain animation and raises the
    * bonus. Reaching a bonus of 20, 40 or 50 grants the one-time badges tied to it.
    */
   public static void addStar() {
      levelScore += bonusValue;
      AreaScene.floatTextValue = bonusValue;
      AreaScene.floatTextX = MainMenuScreen.cursor.x;
      AreaScene.floatTextY = MainMenuScreen.cursor.y;
      AreaScene.floatTextFrames = 0;
      AreaScene.showFloatText = true;
      if (stars < 20) {
         if (++stars % 5 == 0) {
            cardState = 1;
         }
         bonusValue = (stars / 5 + 1) * 10;
      }
      // The clip is reapplied even at 20 stars, keeping the bar full.
      progressBar.setClip(progressBar.x, progressBar.y + progressColumn.height - stars * progressColumn.height / 20, progressColumn.width, stars * progressColumn.height / 20);
      // These checks run on every star at that bonus, but each badge is granted only while its
      // awardLevels entry is negative.
      if (bonusValue == 20) {
         if (MainMenuScreen.profile.awardLevels[25] < 0) {
            MainMenuScreen.profile.awardLevels[25] = MainMenuScreen.currentLevel;
            grantAward(25);
         }
         if (MainMenuScreen.profile.awardLevels[7] < 0 && AreaScene.perfectRun) {
            MainMenuScreen.profile.awardLevels[7] = MainMenuScreen.currentLevel;
            grantAward(7);
         }
      }
      if (bonusValue == 40) {
         if (MainMenuScreen.profile.awardLevels[26] < 0) {
            MainMenuScreen.profile.awardLevels[26] = MainMenuScreen.currentLevel;
            grantAward(26);
         }
         if (MainMenuScreen.profile.awardLevels[8] < 0 && AreaScene.perfectRun) {
            MainMenuScreen.profile.awardLevels[8] = MainMenuScreen.currentLevel;
            grantAward(8);
         }
      }
      if (bonusValue == 50) {
         MainMenuScreen.profile.fullProgressLevels[MainMenuScreen.currentLevel] = true;
         // Counts the levels with a full bar so far; 4 and 10 such levels unlock further badges.
         int completed = 0;
         for (int i = 0; i < MainMenuScreen.profile.fullProgressLevels.length; i++) {
            if (MainMenuScreen.profile.fullProgressLevels[i]) {
               completed++;
            }
         }
         if (MainMenuScreen.profile.awardLevels[10] < 0) {
            MainMenuScreen.profile.awardLevels[10] = MainMenuScreen.currentLevel;
            grantAward(10);
         }
         if (MainMenuScreen.profile.awardLevels[11] < 0 && completed >= 4) {
            MainMenuScreen.profile.awardLevels[11] = MainMenuScreen.currentLevel;
            grantAward(11);
         }
         if (MainMenuScreen.profile.awardLevels[12] < 0 && completed >= 10) {
            MainMenuScreen.profile.awardLevels[12] = MainMenuScreen.currentLevel;
            grantAward(12);
         }
         if (MainMenuScreen.profile.awardLevels[9] < 0 && AreaScene.perfectRun) {
            MainMenuScreen.profile.awardLevels[9] = MainMenuScreen.currentLevel;
            grantAward(9);
         }
      }
   }

   /**
    * The first pending award starts its popup left of the progress column's middle; later ones
    * wait their turn.
    */
   public static void grantAward(int award) {
      newAwards.addInt(award);
      if (newAwards.size == 1) {
         rewardX = progressColumn.x - MainMenuScreen.awardIcons[newAwards.intAt(0)].width;
         rewardY = progressColumn.y + (progressColumn.height >> 1);
      }
   }

   /**
    * Produces the full resume blob: this screen's first block, then AreaScene's data, then the
    * level block. init(), AreaScene and loadLevel() must read them back in that order. Returns an
    * empty array on error.
    */
   public static byte[] save() {
      // Records which level the save belongs to before writing it. On error an empty array comes
      // back, and the callers discard it.
      if (MainMenuScreen.storyMode) {
         MainMenuScreen.profile.storySaveLevel = MainMenuScreen.currentLevel;
      } else {
         MainMenuScreen.profile.freeSaveLevel = MainMenuScreen.currentLevel;
      }
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeByte(cardState);
         out.writeInt(selectedIndex);
         // Counts are written as single bytes, matching init()'s readByte.
         out.writeByte(itemCounts.size);
         for (int i = 0; i < itemCounts.size; i++) {
            out.writeInt(itemCounts.intAt(i));
         }
         out.writeByte(itemCells.size);
         for (int i = 0; i < itemCells.size; i++) {
            out.writeInt(itemCells.intAt(i));
         }
         out.writeByte(bursts.size);
         for (int i = 0; i < bursts.size; i++) {
            out.writeInt(bursts.intAt(i));
         }
         // purgeTasks runs on the live lists first: done tasks are dropped and new tags stripped
         // in play too, and an emptied list starts the level-end wait.
         purgeTasks();
         out.writeByte(taskTexts.size);
         for (int i = 0; i < taskTexts.size; i++) {
            out.writeUTF(taskTexts.stringAt(i));
         }
         out.writeByte(taskStatus.size);
         for (int i = 0; i < taskStatus.size; i++) {
            out.writeInt(taskStatus.intAt(i));
         }
         out.writeByte(completedTasks.size);
         for (int i = 0; i < completedTasks.size; i++) {
            out.writeInt(completedTasks.intAt(i));
         }
         out.writeBoolean(hintReady);
         out.writeBoolean(hintMeter.active);
         out.writeBoolean(helpButton.active);
         out.writeBoolean(pauseButton.active);
         // Button slots are saved with their own lengths, so their shape comes back as saved.
         out.writeByte(buttonRects.length);
         for (int i = 0; i < buttonRects.length; i++) {
            out.writeByte(buttonRects[i].length);
            for (int j = 0; j < buttonRects[i].length; j++) {
               out.writeInt(buttonRects[i][j]);
            }
         }
         out.writeInt(firstVisible);
         out.writeInt(lastVisible);
         // AreaScene's block and then the level block follow, in the order init(), AreaScene and
         // loadLevel() read them.
         out.write(AreaScene.saveState());
         out.write(saveLevelState());
         return bytes.toByteArray();
      } catch (Exception e) {
         GameConfig.report(e);
         return new byte[0];
      }
   }

   /**
    * Level block, read back by loadLevel() in exactly this order; a null pendingText is written as
    * an empty string.
    */
   private static byte[] saveLevelState() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeByte(state);
         out.writeInt(levelScore);
         out.writeInt(stars);
         out.writeInt(hintCharge);
         out.writeInt(bonusValue);
         out.writeInt(timer);
         out.writeInt(hintChargeTicks);
         out.writeBoolean(taskPanelOpen);
         out.writeInt(scrollY);
         out.writeInt(listX);
         out.writeInt(listCols);
         out.writeInt(listRows);
         out.writeInt(panelX);
         out.writeInt(panelY);
         out.writeInt(panelCols);
         out.writeInt(panelRows);
         out.writeInt(panelOffset);
         out.writeInt(taskStep);
         out.writeBoolean(taskBlink);
         out.writeBoolean(taskAnimating);
         out.writeBoolean(textPanelOpen);
         out.writeBoolean(speakerBubble);
         out.writeInt(bubbleFrames);
         out.writeInt(bubbleLifetime);
         out.writeByte(bubbleLines.size);
         for (int i = 0; i < bubbleLines.size; i++) {
            out.writeUTF(bubbleLines.stringAt(i));
         }
         out.writeInt(bubbleDirection);
         out.writeInt(dialogX);
         out.writeInt(dialogY);
         out.writeInt(dialogCols);
         out.writeInt(dialogRows);
         out.writeInt(scoreValue);
         out.writeInt(pendingIndex);
         out.writeUTF(pendingText == null ? "" : pendingText);
         return bytes.toByteArray();
      } catch (Exception e) {
         GameConfig.report(e);
         return new byte[0];
      }
   }

   /**
    * Shop confirmation for option 1 to 4: the option's help text with each % replaced by the
    * price, then a buy question or an owned note. Unbought options get yes and no buttons, owned
    * ones a single back button.
    */
   private static void openPaymentDialog(int option) {
      rawByte = (byte) option;
      String description = "";
      // The price comes from the SMSPR text with its currency code replaced.
      String price = MathUtil.replace(Translations.get("SMSPR", true), "RUB", "\u0420\u0423\u0411.");
      switch (option) {
         case 1:
            description = MathUtil.replaceChar(Translations.get("MPAYHLP1", true), '%', price);
            break;
         case 2:
            description = MathUtil.replaceChar(Translations.get("MPAYHLP2", true), '%', price);
            break;
         case 3:
            description = MathUtil.replaceChar(Translations.get("MPAYHLP3", true), '%', price);
            break;
         case 4:
            description = MathUtil.replaceChar(Translations.get("MPAYHLP4", true), '%', price);
            break;
         default:
            break;
      }
      String question;
      // The question depends on whether the option was already bought.
      if (!MainMenuScreen.profile.purchases[rawByte - 1]) {
         question = Translations.get("MPAYTXT_", true);
      } else {
         question = Translations.get("MPAYTXT__", true);
      }
      dialogCols = MathUtil.sqrt(3 * MainMenuScreen.headerFont.stringWidth(description + "^^" + question) * MainMenuScreen.headerFont.getHeight()) / cellSize.height;
      if ((dialogCols + 2) * cellSize.width > Screen.width) {
         dialogCols = Screen.width / cellSize.width - 2;
      }
      dialogX = Screen.width - dialogCols * cellSize.height - (padding.width << 1) >> 1;
      dialogRows = (MainMenuScreen.headerFont.wrap(description + "^^" + question, dialogCols * cellSize.width).size() * MainMenuScreen.headerFont.getHeight() + buttonFrame.height) / cellSize.height + 1;
      dialogY = Screen.height - dialogRows * cellSize.height - (padding.height << 1) >> 1;
      createDialog(dialogCols, dialogRows, new String[]{description, question}, new int[]{0, MainMenuScreen.headerFont.getHeight()}, new BitmapFont[]{MainMenuScreen.headerFont, MainMenuScreen.textFont}, null);
      if (!MainMenuScreen.profile.purchases[rawByte - 1]) {
         placeButton(Translations.get("BUTTON_YES_TXT", true), dialogX + padding.width + (dialogCols * cellSize.height - buttonFrame.width) / 4, dialogY + dialogRows * cellSize.height + (padding.height << 1) - cellSize.width - buttonFrame.height, 0);
         placeButton(Translations.get("BUTTON_NO_TXT", true), dialogX + padding.width + (dialogCols * cellSize.height - buttonFrame.width) / 4 * 3 + buttonFrame.width, dialogY + dialogRows * cellSize.height + (padding.height << 1) - cellSize.width - buttonFrame.height, 1);
         return;
      }
      placeButton(Translations.get("STR_MENU_SETTINGS4", true), dialogX + ((padding.width << 1) + cellSize.height * dialogCols >> 1), dialogY + dialogRows * cellSize.height + (padding.height << 1) - cellSize.width - buttonFrame.height, 0);
   }

   /**
    * Dialog for the server text in serviceInfo[1], sized by the area rule with the list font and
    * capped at the screen; its buttons are labelled from serviceInfo[5] and, when present,
    * serviceInfo[4].
    */
   public static void openServerMessage() {
      String message = GameConfig.serviceInfo[1];
      dialogCols = MathUtil.sqrt(3 * MainMenuScreen.listFont.stringWidth(message) * MainMenuScreen.listFont.getHeight()) / cellSize.height;
      if ((dialogCols + 2) * cellSize.width > Screen.width) {
         dialogCols = MathUtil.sqrt(3 * MainMenuScreen.listFont.stringWidth(message) * MainMenuScreen.listFont.getHeight()) / cellSize.height;
      }
      // Leaves two frame cells of room on the screen.
      if ((dialogCols + 2) * cellSize.width > Screen.width) {
         dialogCols = Screen.width / cellSize.width - 2;
      }
      dialogX = Screen.width - dialogCols * cellSize.height - (padding.width << 1) >> 1;
      dialogRows = (MainMenuScreen.listFont.wrap(message, dialogCols * cellSize.width).size() * MainMenuScreen.listFont.getHeight() + buttonFrame.height) / cellSize.height + 1;
      dialogY = Screen.height - dialogRows * cellSize.height - (padding.height << 1) >> 1;
      createDialog(dialogCols, dialogRows, new String[]{message}, new int[]{0}, new BitmapFont[]{MainMenuScreen.listFont}, null);
      if (GameConfig.serviceInfo[4] != null) {
         placeButton(GameConfig.serviceInfo[5], dialogX + padding.width + (dialogCols * cellSize.height - buttonFrame.width) / 4, dialogY + dialogRows * cellSize.height + (padding.height << 1) - cellSize.width - buttonFrame.height, 0);
         placeButton(GameConfig.serviceInfo[4], dialogX + padding.width + (dialogCols * cellSize.height - buttonFrame.width) / 4 * 3 + buttonFrame.width, dialogY + dialogRows * cellSize.height + (padding.height << 1) - cellSize.width - buttonFrame.height, 1);
         return;
      }
      placeButton(GameConfig.serviceInfo[5], dialogX + ((padding.width << 1) + cellSize.height * dialogCols >> 1), dialogY + dialogRows * cellSize.height + (padding.height << 1) - cellSize.width - buttonFrame.height, 0);
   }

   /**
    * Info window: the INFO text with the platform id filled in between its markers from Piece,
    * laid out half the screen wide from x = 1/4 of it; the text is kept in infoText for painting.
    */
   public static void openInfoWindow() {
      MainMenuScreen.textAreaWidth = Screen.width >> 1;
      MainMenuScreen.textAreaX = Screen.width >> 2;
      MainMenuScreen.layoutText(infoText = BitmapFont.format(Translations.get("INFO", true), new Object[]{Piece.findMarker(Main.platformId) + Main.platformId + Piece.findAltMarker(Main.platformId)}), MainMenuScreen.listFont, true, false, buttonCap.height * 3 >> 1);
      placeButton(Translations.get("BUTTON_CLOSE_TXT", true), Screen.width >> 1, MainMenuScreen.textWindowY + MainMenuScreen.textFrame.height - cellSize.height - buttonCap.height, 0);
   }
}
