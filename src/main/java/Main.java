import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It shows the Screen canvas and runs the game thread: a loading bar while the shared
 * resources load, then the frame loop (the main menu or a level) at about 20 frames a second.
 * Frames are drawn into an image that the canvas copies, so painting never meets a half-made
 * update.
 */
public class Main extends MIDlet implements Runnable {
   /** Frame loop mode: a level runs. */
   static final int LEVEL = 0;
   /** Frame loop mode: the main menu shows. */
   static final int MENU = 1;
   /** The running MIDlet. */
   public static Main instance;
   /** The game canvas. */
   public static Screen screen;
   /** The platform name (system property microedition.platform), shown in the trial-end text. */
   public static String platformId;
   /**
    * Play time of this run in ms: the real time spent in levels. The trial subtracts it from the
    * remaining time it read at the start of the run.
    */
   public static long timeOffset;
   /**
    * While set, the hint button on the tutorial path, before its meter has recharged, starts the
    * wait that ends the level; never set.
    */
   public static boolean freeTutorialHints;
   /** What the frame loop runs: LEVEL or MENU; -1 until the start has finished. */
   static int mode = -1;
   /** The game thread runs frames while this is set; destroyApp clears it. */
   static boolean running;
   /** The game thread. */
   static Thread thread;
   /** Set by pauseApp and Screen.hideNotify; the next frame opens the pause menu of a level. */
   static boolean pauseRequested;
   /** The last frame drawn, which the canvas shows. */
   private static Image frame;
   /** When the previous frame started (ms). */
   private static long lastFrame;
   /** timeOffset when the trial was last stored. */
   private static long savedOffset;
   /** Set once destroyApp has stored everything. */
   private static boolean destroyed;

   /** The MIDlet, made by the phone. */
   public Main() {
      instance = this;
   }

   /** Shows the canvas; the first time, also creates it and starts the game thread. */
   protected void startApp() {
      instance = this;
      if (screen == null) {
         platformId = System.getProperty("microedition.platform");
         if (platformId == null) {
            platformId = "";
         }
         screen = new Screen();
         Display.getDisplay(this).setCurrent(screen);
         running = true;
         thread = new Thread(this);
         thread.start();
      } else {
         Display.getDisplay(this).setCurrent(screen);
      }
   }

   /** An interruption: a level goes to its pause menu on the next frame. */
   protected void pauseApp() {
      pauseRequested = true;
   }

   /**
    * Stores a running level in the resume slot of its mode, the profile and the trial's remaining
    * time, stops the game thread and quits. A level is stored only in play and in the states that
    * GameScreen.init brings back (6, 8, 9, 17, 24, 25, 31), and not once the trial is over; in any
    * other state (a start, tutorial or awards dialog) the slot keeps what it held.
    */
   public void destroyApp(boolean unconditional) {
      // Cleared first so the game thread stops after its current frame; the EXIT menu entry calls
      // this from within that frame.
      running = false;
      // The storing and notifyDestroyed run once, however many times destroyApp is called.
      if (!destroyed) {
         destroyed = true;
         int state = GameScreen.state;
         // Not once the trial has run out, so an expired run leaves the resume slot as it was.
         if (mode == LEVEL && !GameConfig.expired && (state == 6 || state == 8 || state == 9 || state == 17 || state == 24 || state == 25 || state == 31)) {
            if (MainMenuScreen.storyMode) {
               MainMenuScreen.profile.storySave = GameScreen.save();
            } else {
               MainMenuScreen.profile.freeSave = GameScreen.save();
            }
         }
         save();
         notifyDestroyed();
      }
   }

   /** The game thread: the start, then one frame every 50 ms until destroyApp. */
   public void run() {
      // The full-screen size is known once the canvas is shown.
      for (int i = 0; i < 40 && !screen.isShown(); i++) {
         sleep(50);
      }
      // The wait above lasts at most 40 × 50 ms = 2 s; after it, the size is whatever the canvas
      // reports.
      Screen.width = screen.getWidth();
      Screen.height = screen.getHeight();
      start();
      while (running) {
         long begin = System.currentTimeMillis();
         frame(graphics());
         screen.repaint();
         screen.serviceRepaints();
         // Sleeps what is left of 50 ms, at least 5 so other threads get a turn: 30 ms of work
         // sleeps 20, 70 ms sleeps 5.
         sleep(Math.max(5, 50 - (System.currentTimeMillis() - begin)));
      }
   }

   /**
    * Loads what the whole game shares behind the loading bar: the menu graphics, the shared texts,
    * the stored trial and profile, the dialog units and the fonts; then shows the main menu.
    */
   static void start() {
      MainMenuScreen.progressPercent = 0;
      screen.refresh();
      TileMap.load(1);
      MainMenuScreen.progressPercent = 30;
      screen.refresh();
      new Translations("/trans/common", true, true);
      GameConfig.load();
      AreaScene.checkExpiry();
      MainMenuScreen.progressPercent = 60;
      screen.refresh();
      // Every dialog is measured in these two square units.
      GameScreen.cellSize = new Tile(Image.createImage(16, 16));
      GameScreen.padding = new Tile(Image.createImage(16, 16));
      Piece.computeSpeed();
      MainMenuScreen.init();
      MainMenuScreen.progressPercent = 100;
      screen.refresh();
      mode = MENU;
      MainMenuScreen.openMain();
      // Reset so the loading time does not count as play time in the first level frame.
      lastFrame = System.currentTimeMillis();
   }

   /**
    * One frame, drawn with g: counts play time, runs the menu or the level (GameScreen.update, then
    * the screen change a state asked for), then paints the menu, or the area with the HUD over it.
    */
   static void frame(Graphics g) {
      long now = System.currentTimeMillis();
      // now > lastFrame skips a clock that went back.
      if (mode == LEVEL && now > lastFrame) {
         // A frame lasts 50 ms; a longer gap (the thread was held up) counts at most one second.
         timeOffset += Math.min(now - lastFrame, 1000);
      }
      lastFrame = now;
      if (mode == MENU) {
         // The menu has nothing to pause, so a request there is dropped.
         pauseRequested = false;
         MainMenuScreen.update();
         MainMenuScreen.updateMenu();
      } else {
         if (pauseRequested) {
            pauseRequested = false;
            GameScreen.pause();
         }
         // Read before the update, so a timer running out in this frame stores the trial at once.
         boolean wasExpired = GameConfig.expired;
         GameScreen.update();
         if (GameConfig.nextScreen != 0) {
            changeScreen();
         }
         // The trial is stored every 30 s of play, so a run that is killed loses little of it, and
         // at once when it runs out.
         if (timeOffset - savedOffset >= 30000 || GameConfig.expired != wasExpired) {
            savedOffset = timeOffset;
            GameConfig.save();
         }
      }
      if (mode == MENU) {
         MainMenuScreen.paint(g);
      } else {
         AreaScene.paint(g);
         GameScreen.paint(g);
      }
   }

   /**
    * Starts level (0 to 10) in story or free mode: a new one when save is null, else the saved game
    * save (a GameScreen.save() blob).
    */
   static void startLevel(int level, boolean story, byte[] save) {
      MainMenuScreen.storyMode = story;
      MainMenuScreen.currentLevel = level;
      MainMenuScreen.progressPercent = 0;
      // A request left from the level before must not end this one on its first frame.
      GameConfig.nextScreen = 0;
      Pointer.reset();
      Keys.clear();
      DataInputStream in = save == null ? null : new DataInputStream(new ByteArrayInputStream(save));
      // Both read from the same stream in turn: GameScreen.init first, then AreaScene.loadArea
      // from where it stopped.
      GameScreen.init(in);
      AreaScene.loadArea(level, in);
      MainMenuScreen.playMusic(6);
      // Reset so the loading time is not counted as play.
      lastFrame = System.currentTimeMillis();
   }

   /**
    * Leaves the level for what GameConfig.nextScreen asks: 3 the next story level, 2 (after quitting
    * or the end of the story) and 10 (a finished free game) the main menu.
    */
   private static void changeScreen() {
      int next = GameConfig.nextScreen;
      // Cleared before leaving so the next frame does not change screens again.
      GameConfig.nextScreen = 0;
      AreaScene.unload();
      GameScreen.release();
      GameConfig.splashVisible = false;
      GameConfig.splash = null;
      setMode(MENU);
      // The profile and trial are stored on every change of screen.
      save();
      if (next == 3) {
         startLevel(MainMenuScreen.currentLevel, true, null);
      } else {
         MainMenuScreen.openMain();
      }
   }

   /** Sets what the frame loop runs: 0 (LEVEL, set by AreaScene.loadArea) or 1 (MENU). */
   public static void setMode(int newMode) {
      mode = newMode;
   }

   /** Stores the profile and the trial, once the start has read them. */
   static void save() {
      // profile is null until MainMenuScreen.init in start(), so a destroyApp during loading
      // stores nothing over the records.
      if (MainMenuScreen.profile != null) {
         MainMenuScreen.saveProfile();
         GameConfig.save();
      }
   }

   /** A Graphics on the frame image, made anew when the canvas size changed. */
   static Graphics graphics() {
      // At least 1 because Image.createImage rejects a zero size, which Screen.width has before
      // run() reads it.
      int w = Math.max(Screen.width, 1);
      int h = Math.max(Screen.height, 1);
      if (frame == null || frame.getWidth() != w || frame.getHeight() != h) {
         frame = Image.createImage(w, h);
      }
      return frame.getGraphics();
   }

   /** Copies the last frame to the canvas. */
   static void paint(Graphics g) {
      if (frame != null) {
         // Draws nothing before the first frame is made.
         g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
   }

   /** Waits ms milliseconds; an interruption just ends the wait. */
   public static void sleep(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         // Woken early: carry on.
      }
   }
}
