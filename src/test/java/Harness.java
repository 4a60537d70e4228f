import java.lang.reflect.AccessibleObject;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Plays the MIDlet headless for the tests, as a player would: input through the canvas callbacks,
 * frames run by the test thread. API (stable, shared by every test class):
 * - start(String... extra): starts Main once per JVM in MicroEmulator's headless 240x320 device
 *   (extra: more emulator arguments, e.g. "--propertiesjad", path; only the first call's count),
 *   waits for the main menu and stops the game thread; then, and on every later call, menu().
 * - menu(): leaves a running level for the main menu, with a new profile, sound and music off,
 *   Device.touchScreen true.
 * - level(n): starts level n as free play does (Main.startLevel), closes the start dialog and the
 *   bubbles, runs frames until play (GameScreen.state 6) or, in level 0, the tutorial question (29).
 * - frames(n): runs n frames (Main.frame). until(cond, max): frames until cond, at most max;
 *   returns cond.
 * - tap(x, y): press, 2 frames, release, 2 frames. drag(x0, y0, x1, y1): press, 8 moves, release.
 * - key(k) / hold(k, n): press, 2 (n) frames, release, 2 frames; k is a key code (-6, -7 the soft
 *   keys, Canvas.KEY_NUM1...) or a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE).
 * - tapCell(i): taps the centre of AreaScene.cells[i] (map bounds + view offset), first dragging
 *   the map when that point is outside the view or near its edge.
 * - tapItem(id): taps inventory item id (GameScreen.itemCells: the item's cell index in the area
 *   data, as the data/areas notes name items); it must be in view.
 * - tapButton(i): taps the centre of GameScreen dialog button i (GameScreen.buttonRects[i]).
 * - tapMenu(text): taps the main-menu entry showing text (e.g. Translations.get("MENU_NEW", true)).
 * - closeBubbles(): in states 2 and 6, taps the screen centre while a speech bubble or the task
 *   panel is open (at most 12 taps).
 * - errors(run): what run printed on System.err from this thread (GameConfig.report prints there,
 *   on the thread that runs frames or calls destroyApp; the emulator's sound threads don't count).
 * - get(cls, name), set(cls, name, value): a static field; call(cls, name): a static method without
 *   arguments; private ones too.
 */
public class Harness {
   private static Image image;

   public static synchronized void start(String... extra) throws Exception {
      // image marks that the emulator has started; that happens once per JVM, guarded by
      // synchronized.
      if (image == null) {
         List<String> args = new java.util.ArrayList<String>(Arrays.asList("--usesystemclassloader", "--quiet", "--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320"));
         args.addAll(Arrays.asList(extra));
         args.add("Main");
         org.microemu.app.Headless.main(args.toArray(new String[0]));
         // Waits up to 60 seconds for the MIDlet to reach its menu.
         for (long end = System.currentTimeMillis() + 60000; Main.mode != Main.MENU && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
         }
         if (Main.mode != Main.MENU) {
            throw new AssertionError("no main menu");
         }
         // With the game thread stopped, frames run only on the test thread, so tests are
         // deterministic.
         Main.running = false;
         Main.thread.join();
         // An offscreen target the size of the canvas takes every frame.
         image = Image.createImage(Screen.width, Screen.height);
      }
      menu();
   }

   public static void menu() {
      // A level is left only when one is running; from the menu this part does nothing.
      if (Main.mode == Main.LEVEL) {
         AreaScene.unload();
         GameScreen.release();
         Main.setMode(Main.MENU);
      }
      GameConfig.nextScreen = 0;
      MainMenuScreen.profile = new MainMenuScreen.Profile();
      // Both the profile flags and the global flags are turned off.
      MainMenuScreen.profile.soundEnabled = MainMenuScreen.profile.musicEnabled = false;
      MainMenuScreen.soundEnabled = MainMenuScreen.musicEnabled = false;
      Device.touchScreen = true;
      Pointer.reset();
      Keys.clear();
      MainMenuScreen.openMain();
      // One frame lays out the menu before any tap.
      frames(1);
   }

   public static void level(int level) {
      Main.startLevel(level, false, null);
      // Waits up to 10 frames for the start dialog (state 1) before pressing its first button.
      until(() -> GameScreen.state == 1, 10);
      tapButton(0);
      closeBubbles();
      until(() -> GameScreen.state == 6 || GameScreen.state == 29, 10);
   }

   public static void frames(int n) {
      for (int i = 0; i < n; i++) {
         Main.frame(image.getGraphics());
      }
   }

   public static boolean until(BooleanSupplier cond, int max) {
      for (int i = 0; i < max && !cond.getAsBoolean(); i++) {
         frames(1);
      }
      return cond.getAsBoolean();
   }

   public static void tap(int x, int y) {
      Main.screen.pointerPressed(x, y);
      // Press and release land in different frames.
      frames(2);
      Main.screen.pointerReleased(x, y);
      frames(2);
   }

   public static void drag(int x0, int y0, int x1, int y1) {
      Main.screen.pointerPressed(x0, y0);
      frames(1);
      for (int i = 1; i <= 8; i++) {
         // The points move in integer eighths: from 0 to 80 the pointer visits 10, 20 up to 80,
         // and the last move reaches the end point.
         Main.screen.pointerDragged(x0 + (x1 - x0) * i / 8, y0 + (y1 - y0) * i / 8);
         frames(1);
      }
      Main.screen.pointerReleased(x1, y1);
      frames(2);
   }

   public static void key(int k) {
      hold(k, 2);
   }

   public static void hold(int k, int n) {
      // Game actions (Canvas.UP to GAME_D) become this device's key codes; any other value is
      // taken as a key code as it is.
      int code = k >= Canvas.UP && k <= Canvas.GAME_D ? Main.screen.getKeyCode(k) : k;
      Main.screen.keyPressed(code);
      frames(n);
      Main.screen.keyReleased(code);
      frames(2);
   }

   public static void tapCell(int i) {
      Piece c = AreaScene.cells[i];
      // The usable view lies between the inventory and the progress column, with 12-pixel margins,
      // and between y 24 and height - 48.
      int left = GameScreen.inventoryFrame.width + 12;
      int right = GameScreen.progressColumn.x - 12;
      for (int k = 0; k < 2; k++) {
         // Computed again on the second pass, because the drag changed the view offset.
         int x = (c.left + c.right) / 2 + AreaScene.viewX;
         int y = (c.top + c.bottom) / 2 + AreaScene.viewY;
         // The second pass taps wherever the cell now is.
         if (k == 1 || x >= left && x <= right && y >= 24 && y <= Screen.height - 48) {
            tap(x, y);
            return;
         }
         int cx = (left + right) / 2;
         int cy = Screen.height / 2;
         // The drag shifts by (cx - x, cy - y). For example, with cx 120 and a cell at x 300, the
         // drag goes to -60, so a map that follows the pointer brings the cell to the centre.
         drag(cx, cy, cx + cx - x, cy + cy - y);
      }
   }

   public static void tapItem(int id) {
      int position = GameScreen.itemCells.indexOfInt(id);
      ItemList pieces = (ItemList) get(GameScreen.class, "pieces");
      // The y is the half height of this item plus the heights of the visible items above it,
      // counted from firstVisible.
      int y = GameScreen.inventoryFrame.y + pieces.elementAt(position).height / 2;
      for (int k = (Integer) get(GameScreen.class, "firstVisible"); k < position; k++) {
         y += pieces.elementAt(k).height;
      }
      tap(GameScreen.inventoryCenterX(), y);
   }

   public static void tapButton(int i) {
      int[] r = ((int[][]) get(GameScreen.class, "buttonRects"))[i];
      tap(r[0] + r[2] / 2, r[1] + r[3] / 2);
   }

   public static void tapMenu(String text) {
      int i = Arrays.asList((String[]) get(MainMenuScreen.class, "items")).indexOf(text);
      int pitch = (Integer) call(MainMenuScreen.class, "pitch");
      // The row centre is listTop + index * pitch + pitch / 2, less the current scroll.
      tap(Screen.width / 2, (Integer) call(MainMenuScreen.class, "listTop") + i * pitch + pitch / 2 - (Integer) get(MainMenuScreen.class, "menuScroll"));
   }

   public static void closeBubbles() {
      // At most 12 taps, so a panel that never closes cannot stall the test.
      for (int i = 0; i < 12 && (GameScreen.state == 2 || GameScreen.state == 6) && (GameScreen.textPanelOpen || (Boolean) get(GameScreen.class, "taskPanelOpen")); i++) {
         tap(Screen.width / 2, Screen.height / 2);
      }
   }

   public static String errors(Runnable run) {
      java.io.ByteArrayOutputStream errors = new java.io.ByteArrayOutputStream();
      Thread self = Thread.currentThread();
      java.io.PrintStream err = System.err;
      System.setErr(new java.io.PrintStream(new java.io.OutputStream() {
         public void write(int b) {
            // Bytes from other threads, such as the emulator's sound threads, are dropped.
            if (Thread.currentThread() == self) {
               errors.write(b);
            }
         }
      }, true));
      try {
         run.run();
      } finally {
         // System.err is restored even when run throws.
         System.setErr(err);
      }
      return errors.toString();
   }

   public static Object get(Class<?> cls, String name) {
      return reflect(cls, name, false, null);
   }

   public static void set(Class<?> cls, String name, Object value) {
      reflect(cls, name, true, value);
   }

   public static Object call(Class<?> cls, String name) {
      return reflect(cls, name, false, Void.class);
   }

   /** Reads or (set) writes field name, or calls method name when value is Void.class. */
   private static Object reflect(Class<?> cls, String name, boolean set, Object value) {
      try {
         // Void.class as the value marks a call to a method without arguments; any other value
         // means a field.
         AccessibleObject m = value == Void.class ? cls.getDeclaredMethod(name) : cls.getDeclaredField(name);
         m.setAccessible(true);
         if (value == Void.class) {
            return ((java.lang.reflect.Method) m).invoke(null);
         }
         if (set) {
            ((java.lang.reflect.Field) m).set(null, value);
         }
         return ((java.lang.reflect.Field) m).get(null);
      } catch (ReflectiveOperationException e) {
         // Checked reflection errors are rethrown unchecked, so the test fails with the cause.
         throw new RuntimeException(e);
      }
   }
}
