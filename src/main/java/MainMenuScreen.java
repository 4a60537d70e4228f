import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * The main menu (continue a saved game, a new story game, free play of a level already reached,
 * exit) and what the whole game shares: the player's profile, the fonts, the cursor, the award
 * icons and names, the scrolling text window, the loading bar and the sound.
 */
public class MainMenuScreen implements Runnable {
   /** A named thing of the catalog; award i is entry 36 + i. The player's character is one too. */
   public static class Entry {
      public String name;
      public int type;

      /** An entry with its name and type. */
      Entry(String name, int type) {
         this.name = name;
         this.type = type;
      }
   }

   /** The player's profile, kept in the record store (GameConfig.PROFILE_RECORD). */
   public static class Profile {
      /** The sum of the best level scores, sent to the ranking. */
      public int totalScore;
      /** The best score of each level completed, by level. */
      public ItemList bestScores = new ItemList();
      /** The level at which award i was earned, -1 while not earned. */
      public int[] awardLevels = new int[33];
      /** Per level: finished without a wrong click, without a hint, with the bonus, at the maximum score, with the full bonus. */
      public boolean[] perfectLevels = new boolean[11];
      public boolean[] noHintLevels = new boolean[11];
      public boolean[] bonusLevels = new boolean[11];
      public boolean[] maxScoreLevels = new boolean[11];
      public boolean[] fullProgressLevels = new boolean[11];
      /** The saved story and free games (GameScreen.save()) and their levels, or null and -1. */
      public byte[] storySave;
      public byte[] freeSave;
      public int storySaveLevel = -1;
      public int freeSaveLevel = -1;
      /** The furthest story level reached; 11 once the story is finished. */
      public int storyProgress;
      /** The items bought in the payment menu. */
      public boolean[] purchases = new boolean[4];
      /** Signed in to the ranking server. */
      public boolean registered;
      public boolean soundEnabled = true;
      public boolean musicEnabled = true;
      /** Uses of the special switches of areas 0 and 1 (award 31 at 50). */
      public int specialCount;
      /** The player's character; type 11 is the special one that skips the final splash. */
      public Entry character = new Entry("", 0);

      /** A new player's profile: nothing earned, nothing saved, sound and music on. */
      Profile() {
         for (int i = 0; i < awardLevels.length; i++) {
            awardLevels[i] = -1;
         }
      }

      /** Writes every field, in the order read() reads them. */
      void write(DataOutputStream out) throws IOException {
         out.writeInt(totalScore);
         // One byte for the count; readByte reads it back signed, so it holds up to 127 scores.
         out.writeByte(bestScores.size);
         for (int i = 0; i < bestScores.size; i++) {
            out.writeInt(bestScores.intAt(i));
         }
         for (int i = 0; i < awardLevels.length; i++) {
            out.writeInt(awardLevels[i]);
         }
         // read() takes the same arrays in the same order, each at its fixed length: 5 × 11 + 4 =
         // 59 booleans. Changing a length misreads stored profiles.
         boolean[][] flags = {perfectLevels, noHintLevels, bonusLevels, maxScoreLevels, fullProgressLevels, purchases};
         for (int i = 0; i < flags.length; i++) {
            for (int j = 0; j < flags[i].length; j++) {
               out.writeBoolean(flags[i][j]);
            }
         }
         writeSave(out, storySave, storySaveLevel);
         writeSave(out, freeSave, freeSaveLevel);
         out.writeInt(storyProgress);
         out.writeBoolean(registered);
         out.writeBoolean(soundEnabled);
         out.writeBoolean(musicEnabled);
         out.writeInt(specialCount);
         // Only the character's type is stored; after read() its name stays as the constructor set
         // it.
         out.writeInt(character.type);
      }

      /** Reads the fields write() wrote. */
      void read(DataInputStream in) throws IOException {
         totalScore = in.readInt();
         for (int n = in.readByte(); n > 0; n--) {
            bestScores.addInt(in.readInt());
         }
         for (int i = 0; i < awardLevels.length; i++) {
            awardLevels[i] = in.readInt();
         }
         boolean[][] flags = {perfectLevels, noHintLevels, bonusLevels, maxScoreLevels, fullProgressLevels, purchases};
         for (int i = 0; i < flags.length; i++) {
            for (int j = 0; j < flags[i].length; j++) {
               flags[i][j] = in.readBoolean();
            }
         }
         // Each save is read as writeSave wrote it: its level first, then readSave for the length
         // and the bytes.
         storySaveLevel = in.readInt();
         storySave = readSave(in);
         freeSaveLevel = in.readInt();
         freeSave = readSave(in);
         storyProgress = in.readInt();
         registered = in.readBoolean();
         soundEnabled = in.readBoolean();
         musicEnabled = in.readBoolean();
         specialCount = in.readInt();
         character.type = in.readInt();
      }

      /** A saved game: its level, its length (-1 for none) and its bytes. */
      private static void writeSave(DataOutputStream out, byte[] save, int level) throws IOException {
         out.writeInt(level);
         // -1 marks no save, which keeps an absent save apart from one of length 0.
         out.writeInt(save == null ? -1 : save.length);
         if (save != null) {
            out.write(save);
         }
      }

      /** Reads a saved game writeSave wrote (after its level); null for none. */
      private static byte[] readSave(DataInputStream in) throws IOException {
         int length = in.readInt();
         if (length < 0) {
            return null;
         }
         // readFully throws on a record that is cut short; init then starts a new profile.
         byte[] save = new byte[length];
         in.readFully(save);
         return save;
      }
   }

   /** Menu actions; an action of 0 to 10 starts that level in free play. */
   private static final int CONTINUE_STORY = -1;
   private static final int CONTINUE_FREE = -2;
   private static final int NEW_STORY = -3;
   private static final int FREE_PLAY = -4;
   private static final int BACK = -5;
   private static final int EXIT = -6;
   /** The notes of the music's tune (MIDI note numbers), raised by the track number modulo 5. */
   private static final int[] MELODY = {60, 64, 67, 72, 67, 64, 62, 65, 69, 65};
   /** The player's profile. */
   public static Profile profile;
   /** The level played (0 to 10). */
   public static int currentLevel;
   /** Story mode (levels in a row) rather than free play of one level. */
   public static boolean storyMode;
   /** The loading bar's fill, 0 to 100. */
   public static int progressPercent;
   /** The fonts of the game. */
   public static BitmapFont textFont;
   public static BitmapFont headerFont;
   public static BitmapFont buttonFont;
   public static BitmapFont labelFont;
   public static BitmapFont listFont;
   public static BitmapFont numberFont;
   public static BitmapFont statusFont;
   public static BitmapFont scoreFont;
   /** The key cursor on the map. */
   public static Sprite cursor;
   /** The map label's pill: its end cap (mirrored for the right end) and its fill. */
   public static Tile labelCap;
   public static Tile labelFill;
   /** The icon of each award. */
   public static Tile[] awardIcons;
   /** Names: award i at 36 + i. */
   public static Entry[] catalog;
   /** The text window: its frame and place, its lines, and the text area layoutText uses. */
   public static Dialog textFrame;
   public static int textWindowX;
   public static int textWindowY;
   public static Vector textLines;
   public static int textAreaX;
   public static int textAreaWidth;
   /** The sound switches (mirrored in the profile). */
   public static boolean soundEnabled;
   public static boolean musicEnabled;
   /** The text window's font, whether its lines are centred, its visible height and its scroll. */
   private static BitmapFont windowFont;
   private static boolean windowCentered;
   private static int windowHeight;
   private static int windowScroll;
   /** The menu entries, the action of each, the focused one, the list scroll. */
   private static String[] items;
   private static int[] actions;
   private static int focus;
   private static int menuScroll;
   /** Fire went down on the menu; letting it go chooses. */
   private static boolean fireArmed;
   /** The note this sound thread plays, or -1 for the music's tune. */
   private final int note;

   /** A sound thread's job: note, or -1 for the music. */
   private MainMenuScreen(int note) {
      this.note = note;
   }

   /** Reads the profile and makes the fonts, cursor, label pill, award icons and names. */
   static void init() {
      profile = new Profile();
      byte[] data = GameConfig.read(GameConfig.PROFILE_RECORD);
      // An empty record is a padding record from GameConfig.write (made when a later record id was
      // stored first): there is no profile yet.
      if (data != null && data.length > 0) {
         try {
            profile.read(new DataInputStream(new ByteArrayInputStream(data)));
         } catch (IOException e) {
            GameConfig.report(e);
            // A record that fails to read gives a new profile, which the next saveProfile writes
            // over it.
            profile = new Profile();
         }
      }
      // write() stores profile.soundEnabled and musicEnabled, not these two; a change must reach
      // both.
      soundEnabled = profile.soundEnabled;
      musicEnabled = profile.musicEnabled;
      textFont = new BitmapFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0x202020);
      headerFont = new BitmapFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0x145A04);
      buttonFont = new BitmapFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), 0x202020);
      // Both share textFont's object.
      labelFont = listFont = textFont;
      numberFont = new BitmapFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0x202020);
      statusFont = new BitmapFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE), 0xFFFFFF);
      scoreFont = new BitmapFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xFFD000);
      cursor = new Sprite(1000);
      labelCap = new Tile(1001, true);
      labelFill = new Tile(1002, true);
      awardIcons = new Tile[33];
      // 36 + 33 = 69 slots; 0 to 35 are left null here.
      catalog = new Entry[36 + awardIcons.length];
      for (int i = 0; i < awardIcons.length; i++) {
         awardIcons[i] = new Tile(1100 + i, true);
         catalog[36 + i] = new Entry(Translations.get("AWARD" + i, true), i);
      }
   }

   /** Stores the profile. */
   static void saveProfile() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         profile.write(new DataOutputStream(bytes));
         GameConfig.write(GameConfig.PROFILE_RECORD, bytes.toByteArray());
      } catch (IOException e) {
         GameConfig.report(e);
      }
   }

   /**
    * Housekeeping of every frame, in the menu and in a level (GameScreen.update calls it first):
    * keeps GameConfig.hasAccount in step with the registration form.
    */
   public static void update() {
      GameConfig.hasAccount = RegistrationForm.isLogin();
   }

   /** Shows the main page: continue (when a game is saved), new story game, free play, exit. */
   static void openMain() {
      String[] texts = new String[5];
      int[] acts = new int[5];
      int n = 0;
      // At most 5 entries: the two continues, then the three fixed ones.
      if (profile.storySave != null) {
         texts[n] = Translations.get("MENU_CONTINUE", true);
         acts[n++] = CONTINUE_STORY;
      }
      if (profile.freeSave != null) {
         texts[n] = Translations.get("MENU_CONTINUE_FREE", true);
         acts[n++] = CONTINUE_FREE;
      }
      texts[n] = Translations.get("MENU_NEW", true);
      acts[n++] = NEW_STORY;
      texts[n] = Translations.get("MENU_FREE", true);
      acts[n++] = FREE_PLAY;
      texts[n] = Translations.get("MENU_EXIT", true);
      acts[n++] = EXIT;
      setItems(texts, acts, n);
      // The menu's tune plays when the menu comes up, not again on the way back from a page.
      if (GameConfig.currentTrack != 0) {
         playMusic(0);
      }
   }

   /** Shows the free-play page: every level reached so far, and back. */
   private static void openLevels() {
      // storyProgress is 11 once the story is done, so the cap keeps the levels at 0 to 10;
      // progress 3 lists levels 1 to 4 (actions 0 to 3) and back.
      int n = Math.min(profile.storyProgress, 10) + 1;
      String[] texts = new String[n + 1];
      int[] acts = new int[n + 1];
      for (int i = 0; i < n; i++) {
         texts[i] = BitmapFont.format(Translations.get("MENU_LEVEL", true), new Object[]{String.valueOf(i + 1)});
         acts[i] = i;
      }
      texts[n] = Translations.get("MENU_BACK", true);
      acts[n] = BACK;
      setItems(texts, acts, n + 1);
   }

   /** Puts the first n entries on the menu, focused on the first. */
   private static void setItems(String[] texts, int[] acts, int n) {
      items = new String[n];
      actions = new int[n];
      System.arraycopy(texts, 0, items, 0, n);
      System.arraycopy(acts, 0, actions, 0, n);
      focus = 0;
      menuScroll = 0;
      fireArmed = false;
   }

   /**
    * The menu's input: up and down move the focus and letting fire go chooses it; a tap chooses the
    * entry under it and a drag scrolls the list.
    */
   static void updateMenu() {
      int n = items.length;
      if (Keys.up || Keys.down) {
         // Adding n - 1 steps back without a negative remainder: focus 0 of 5 goes to 4. With both
         // keys down, up wins.
         focus = (focus + (Keys.up ? n - 1 : 1)) % n;
         // The flags are consumed, so a held key moves the focus once until the canvas sets the
         // flag again.
         Keys.reset();
         scrollMenu(0);
      }
      // Fire chooses when it goes up: it arms while down, and the first frame it is clear runs the
      // choice.
      if (Keys.fire) {
         fireArmed = true;
      } else if (fireArmed) {
         fireArmed = false;
         choose(actions[focus]);
         // choose may replace the entries or start a level, so the pointer is not matched against
         // them this frame.
         return;
      }
      if (Pointer.dragging) {
         // The list moves with the finger: a drag up (negative deltaY) scrolls further down.
         // deltaY is consumed.
         menuScroll -= Pointer.deltaY;
         Pointer.deltaY = 0;
         // -1 only keeps the scroll in range; the focus may leave the view.
         scrollMenu(-1);
      }
      int index = itemAt(Pointer.x, Pointer.y);
      // The entry under a still finger lights before release.
      if (Pointer.pressed && !Pointer.moved && index >= 0) {
         focus = index;
      }
      if (Pointer.released) {
         // A release after a drag is no tap, so ending a drag over an entry does not choose it.
         boolean tap = !Pointer.moved;
         // Reset before choose so the page or level it opens does not see this release.
         Pointer.reset();
         if (tap && index >= 0) {
            choose(actions[index]);
         }
      }
   }

   /** Does what a menu entry stands for. */
   private static void choose(int action) {
      playSound(0);
      switch (action) {
         case CONTINUE_STORY:
            // The saved blob is passed as it is; the slot keeps it.
            Main.startLevel(profile.storySaveLevel, true, profile.storySave);
            break;
         case CONTINUE_FREE:
            Main.startLevel(profile.freeSaveLevel, false, profile.freeSave);
            break;
         case NEW_STORY:
            // A new story drops the saved story game; the free save stays.
            profile.storySave = null;
            profile.storySaveLevel = -1;
            Main.startLevel(0, true, null);
            break;
         case FREE_PLAY:
            openLevels();
            break;
         case BACK:
            openMain();
            break;
         case EXIT:
            // destroyApp stores the profile and trial and ends the MIDlet; the frame loop stops
            // after this frame.
            Main.instance.destroyApp(true);
            break;
         default:
            Main.startLevel(action, false, null);
            break;
      }
   }

   /** The top of the menu list, below the title. */
   private static int listTop() {
      // The title sits one header line down, so the list starts a line below it.
      return headerFont.getHeight() * 3;
   }

   /** The bottom of the menu list, above the trial line. */
   private static int listBottom() {
      // Two text lines at the bottom are kept for the trial line.
      return Screen.height - textFont.getHeight() * 2;
   }

   /** The height of one menu entry with its gap. */
   private static int pitch() {
      // The box drawn is 6 px shorter, leaving a 6 px gap between entries.
      return buttonFont.getHeight() + 14;
   }

   /** Keeps the list scroll in range; with keepFocus >= 0 also keeps the focus in view. */
   private static void scrollMenu(int keepFocus) {
      int view = listBottom() - listTop();
      if (keepFocus >= 0) {
         // Keeps the focused entry's top in view, then its bottom: with pitch 30, a view of 100
         // and focus 4, the scroll ends between 50 and 120.
         menuScroll = Math.min(menuScroll, focus * pitch());
         menuScroll = Math.max(menuScroll, (focus + 1) * pitch() - view);
      }
      // When the list is shorter than the view, the upper bound is negative and the scroll stays
      // 0.
      menuScroll = Math.max(0, Math.min(menuScroll, items.length * pitch() - view));
   }

   /** The entry at x, y, or -1. */
   private static int itemAt(int x, int y) {
      // Matches the boxes drawn from w / 6 to 5 w / 6.
      if (y < listTop() || y >= listBottom() || x < Screen.width / 6 || x > Screen.width * 5 / 6) {
         return -1;
      }
      // The gap below a box counts as its entry.
      int index = (y - listTop() + menuScroll) / pitch();
      return index < items.length ? index : -1;
   }

   /** Draws the menu: title, entries (the focused one lit) and the trial time left. */
   static void paint(Graphics g) {
      int w = Screen.width;
      g.setColor(0xDDE8D0);
      g.fillRect(0, 0, w, Screen.height);
      String title = Translations.get("MENU_TITLE", true);
      // - binds tighter than >>, so this is (w - width) / 2, which centres the title.
      headerFont.drawString(g, title, w - headerFont.stringWidth(title) >> 1, headerFont.getHeight(), Graphics.TOP | Graphics.LEFT);
      // Clipped so the scrolled entries stay between the title and the trial line; the old clip
      // comes back after.
      int[] clip = Sprite.saveClip(g);
      g.clipRect(0, listTop(), w, listBottom() - listTop());
      int boxHeight = pitch() - 6;
      for (int i = 0; i < items.length; i++) {
         int y = listTop() + i * pitch() - menuScroll;
         g.setColor(i == focus ? 0xFFD860 : 0xFAF8F7);
         g.fillRoundRect(w / 6, y, w * 2 / 3, boxHeight, 10, 10);
         g.setColor(0x145A04);
         g.drawRoundRect(w / 6, y, w * 2 / 3, boxHeight, 10, 10);
         buttonFont.drawStringAt(g, items[i], w - buttonFont.stringWidth(items[i]) >> 1, y + (boxHeight - buttonFont.getHeight() >> 1));
      }
      Sprite.restoreClip(g, clip);
      // Adding 59,999 rounds up to whole minutes: 60,001 ms shows 2, 1 ms shows 1 rather than 0,
      // and 14,400,000 shows 240.
      String trial = BitmapFont.format(Translations.get("MENU_TRIAL", true), new Object[]{String.valueOf((GameConfig.minTimeLeft + 59999) / 60000)});
      textFont.drawStringAt(g, trial, w - textFont.stringWidth(trial) >> 1, Screen.height - textFont.getHeight() * 3 / 2);
   }

   /**
    * The loading screen: a bar filled to progressPercent, near the bottom; clear first blacks out
    * the screen, otherwise the bar goes over what is there.
    */
   public static void drawLoading(Graphics g, boolean clear) {
      int w = Screen.width;
      int h = Screen.height;
      if (clear) {
         g.setColor(0);
         g.fillRect(0, 0, w, h);
      }
      int barWidth = w * 2 / 3;
      int x = w - barWidth >> 1;
      int y = h * 3 / 4;
      g.setColor(0xFFFFFF);
      // The outline spans barWidth + 4 by 12 pixels, leaving a one-pixel gap round the 8 px fill.
      g.drawRect(x - 2, y - 2, barWidth + 3, 11);
      // progressPercent is clamped to 0 to 100: a 160 px bar at 30 fills 48 px.
      g.fillRect(x, y, barWidth * Math.max(0, Math.min(progressPercent, 100)) / 100, 8);
   }

   /**
    * Lays text out for the text window: lines of font within textAreaWidth (when wrap is set, else
    * broken at '^' only), centred or left-aligned, in a frame as tall as the screen less a cell
    * above and below, centred on the text area. The lines end buttonSpace above the frame's last
    * cell, which leaves room for the window's buttons.
    */
   public static void layoutText(String text, BitmapFont font, boolean wrap, boolean centered, int buttonSpace) {
      int cell = GameScreen.cellSize.width;
      windowFont = font;
      windowCentered = centered;
      windowScroll = 0;
      // With wrap off, every width passes the check, so only '^' breaks a line.
      textLines = font.wrap(text, wrap ? textAreaWidth : Integer.MAX_VALUE);
      // Columns round the text area up to whole cells and rows round down: an area of 200 with 16
      // px cells gives 13 columns, and a screen 320 tall with padding 16 gives (320 - 32 - 32) /
      // 16 = 16 rows.
      textFrame = new Dialog((textAreaWidth + cell - 1) / cell, (Screen.height - (cell << 1) - (GameScreen.padding.height << 1)) / cell, null, null, null);
      textWindowX = textAreaX + (textAreaWidth - textFrame.width >> 1);
      // In that example the frame is 16 × 16 + 32 = 288 tall and sits at y = 16.
      textWindowY = Screen.height - textFrame.height >> 1;
      // The visible height of the lines: the frame less the top padding, the last cell and
      // buttonSpace.
      windowHeight = textFrame.height - GameScreen.padding.height - GameScreen.cellSize.height - buttonSpace;
   }

   /**
    * Draws the lines laid out by layoutText (the callers pass textLines) inside the window,
    * scrolled, clipped to the part above the buttons.
    */
   public static void drawTextWindow(Graphics g, String text, Vector lines, int buttonSpace) {
      int top = textWindowY + GameScreen.padding.height;
      int[] clip = Sprite.saveClip(g);
      // Clipped to the text area, not the frame, and to the height above the buttons.
      g.clipRect(textAreaX, top, textAreaWidth, windowHeight);
      for (int i = 0; i < lines.size(); i++) {
         String line = (String) lines.elementAt(i);
         int x = windowCentered ? textAreaX + (textAreaWidth - windowFont.stringWidth(line) >> 1) : textAreaX;
         windowFont.drawStringAt(g, line, x, top + i * windowFont.getHeight() - windowScroll);
      }
      Sprite.restoreClip(g, clip);
   }

   /** Scrolls the text window with a pointer drag. */
   public static void scrollTextByTouch() {
      if (Pointer.dragging) {
         // A drag up scrolls the text down.
         scrollText(-Pointer.deltaY);
         Pointer.deltaY = 0;
      }
   }

   /** Scrolls the text window by half a line a frame while up or down is held. */
   public static void scrollTextByKeys() {
      int step = windowFont.getHeight() >> 1;
      if (Keys.up) {
         scrollText(-step);
      }
      if (Keys.down) {
         scrollText(step);
      }
   }

   /** Moves the text window's scroll by dy, kept between the first and the last line. */
   private static void scrollText(int dy) {
      // most is negative when all lines fit; the max then keeps the scroll at 0.
      int most = textLines.size() * windowFont.getHeight() - windowHeight;
      windowScroll = Math.max(0, Math.min(windowScroll + dy, most));
   }

   /**
    * Awards earned over the whole profile, granted now (recorded at the current level): 4 and 10
    * levels finished without a wrong click (1, 2), at the maximum score (5, 6), without a hint (28,
    * 29).
    */
   public static ItemList collectAwards() {
      ItemList found = new ItemList();
      awardForCount(found, profile.perfectLevels, 1, 2);
      awardForCount(found, profile.maxScoreLevels, 5, 6);
      awardForCount(found, profile.noHintLevels, 28, 29);
      return found;
   }

   /** Grants award four at 4 levels flagged in levels and award ten at 10, each once. */
   private static void awardForCount(ItemList found, boolean[] levels, int four, int ten) {
      int count = 0;
      for (int i = 0; i < levels.length; i++) {
         if (levels[i]) {
            count++;
         }
      }
      int[] awards = {four, ten};
      for (int i = 0; i < awards.length; i++) {
         // Granted only while awardLevels is below 0, so each award comes once per profile;
         // reaching 10 at once grants both.
         if (count >= (i == 0 ? 4 : 10) && profile.awardLevels[awards[i]] < 0) {
            profile.awardLevels[awards[i]] = currentLevel;
            found.addInt(awards[i]);
         }
      }
   }

   /** Asks the billing for item (0 to 3); marks it bought only if the billing answers paid. */
   public static void purchase(int item) {
      // A bought item skips the billing; the profile is stored at once so the purchase outlasts a
      // kill.
      if (!profile.purchases[item] && BillingService.purchase(item)) {
         profile.purchases[item] = true;
         saveProfile();
      }
   }

   /** Plays sound effect id as a short tone, when the sound is on. */
   public static void playSound(int id) {
      if (soundEnabled) {
         // Every sound gets its own thread; for an id of 0 and up, the note is 48 to 83.
         new Thread(new MainMenuScreen(48 + id % 36)).start();
      }
   }

   /** Starts track (a short tune) when the music is on. */
   public static void playMusic(int track) {
      GameConfig.currentTrack = track;
      if (musicEnabled) {
         // A tune thread of an earlier track stops before its next note once currentTrack has
         // changed.
         new Thread(new MainMenuScreen(-1)).start();
      }
   }

   /** Stops the music if track is the one playing. */
   public static void stopMusic(int track) {
      if (GameConfig.currentTrack == track) {
         // This only clears currentTrack; the tune's thread sees it and ends before its next note.
         GameConfig.currentTrack = -1;
      }
   }

   /**
    * The sound thread: one tone, or the notes of the current track's tune until it ends or is
    * stopped. A phone without tones plays nothing.
    */
   public void run() {
      try {
         if (note >= 0) {
            Manager.playTone(note, 80, 60);
            return;
         }
         // Read once: the loop ends when the music goes off or another track takes over.
         int track = GameConfig.currentTrack;
         for (int i = 0; i < MELODY.length && musicEnabled && GameConfig.currentTrack == track; i++) {
            // track % 5 raises the tune 0 to 4 semitones: track 6 plays it one up.
            Manager.playTone(MELODY[i] + track % 5, 150, 30);
            Main.sleep(200);
         }
      } catch (Throwable e) {
         // No tone device.
      }
   }
}
