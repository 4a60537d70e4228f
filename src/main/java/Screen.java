import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen game canvas. It shows the frames the game thread draws (Main.paint) and feeds
 * the pointer and key callbacks into Pointer and Keys.
 */
public class Screen extends Canvas {
   /** The canvas size, read by every layout. */
   public static int width;
   public static int height;

   /** The canvas in full-screen mode; also tells Device whether there is a touch screen. */
   public Screen() {
      // Full-screen mode can change the canvas size, so the size is read only after it is set.
      setFullScreenMode(true);
      width = getWidth();
      height = getHeight();
      // Read once, when the canvas is built.
      Device.touchScreen = hasPointerEvents();
   }

   /** Paints the loading screen at once, while a load blocks the game thread. */
   public void refresh() {
      // Draws into the game's own frame buffer; paint then copies that frame to the screen.
      MainMenuScreen.drawLoading(Main.graphics(), true);
      repaint();
      // serviceRepaints blocks until the pending paint is done, so the loading screen is visible
      // before the caller goes on with the load.
      serviceRepaints();
   }

   /** Asks the phone to open url; a phone that cannot is left alone. */
   public static void openUrl(String url) {
      try {
         Main.instance.platformRequest(url);
      } catch (Exception e) {
         // No browser (ConnectionNotFoundException) or no MIDlet: nothing to open.
      }
   }

   /** Shows the last frame. */
   protected void paint(Graphics g) {
      Main.paint(g);
   }

   /** Keeps width and height up to date. */
   protected void sizeChanged(int w, int h) {
      width = w;
      height = h;
   }

   /** Hidden by a call or another screen: the next frame pauses a level. */
   protected void hideNotify() {
      // Only a flag: the game thread acts on it at its next frame, not on this callback's thread.
      Main.pauseRequested = true;
   }

   /** Pointer events go to Pointer. */
   protected void pointerPressed(int x, int y) {
      Pointer.press(x, y);
   }

   protected void pointerDragged(int x, int y) {
      Pointer.drag(x, y);
   }

   protected void pointerReleased(int x, int y) {
      Pointer.release(x, y);
   }

   /** Key events go to Keys; a repeat sets the key again without counting it. */
   protected void keyPressed(int code) {
      // Only press and release touch the hold state; keyRepeated does not.
      Keys.hold(true);
      Keys.set(code, action(code), true);
   }

   protected void keyRepeated(int code) {
      Keys.set(code, action(code), true);
   }

   protected void keyReleased(int code) {
      Keys.hold(false);
      Keys.set(code, action(code), false);
   }

   /** The game action of a key code, 0 for keys that have none. */
   private int action(int code) {
      try {
         // getGameAction throws IllegalArgumentException for a code that is not a valid key code;
         // such a key counts as having no action.
         return getGameAction(code);
      } catch (Exception e) {
         return 0;
      }
   }
}
