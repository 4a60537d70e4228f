/**
 * The pointer (touch) state, fed by the canvas callbacks and read once a frame by the game. Events
 * stay set until a reader consumes them with reset() or a new press starts over.
 */
public class Pointer {
   /** Movement in pixels from the press point after which a press counts as a drag. */
   private static final int SLOP = 4;
   /** The last pointer position. The game may move it to simulate a tap for a key press. */
   public static int x;
   public static int y;
   /** The pointer is down. */
   public static boolean pressed;
   /** A release waiting to be consumed. */
   public static boolean released;
   /** The pointer moved beyond the slop since the press, so its release is no click. */
   public static boolean moved;
   /** A drag event came since the last consumer cleared it. */
   public static boolean dragged;
   /** The current gesture is a drag; still set at its release so a reader can tell it from a tap. */
   public static boolean dragging;
   /** Vertical step of the last drag event (its sign gives the direction). */
   public static int dragDelta;
   /** Drag movement summed until a consumer sets it back to 0. */
   public static int deltaX;
   public static int deltaY;
   /** Where the current press started. */
   private static int startX;
   private static int startY;

   /** A press at px, py starts a new gesture. */
   static void press(int px, int py) {
      // Every field of the previous gesture is cleared, so its events never leak into this one.
      x = startX = px;
      y = startY = py;
      pressed = true;
      released = moved = dragged = dragging = false;
      deltaX = deltaY = dragDelta = 0;
   }

   /** A move of the pressed pointer to px, py. */
   static void drag(int px, int py) {
      // Deltas run from the last position, not from the press point, so x and y must change only
      // after them.
      deltaX += px - x;
      deltaY += py - y;
      dragDelta = py - y;
      x = px;
      y = py;
      // Slop is measured per axis from the press point: a press at 100 counts as a drag at 105.
      // Once moved, the rest of the gesture stays a drag.
      if (moved || Math.abs(px - startX) > SLOP || Math.abs(py - startY) > SLOP) {
         moved = dragging = dragged = true;
      }
   }

   /** The release at px, py. */
   static void release(int px, int py) {
      // moved and dragging stay set, so a reader can tell a drag's release from a tap.
      x = px;
      y = py;
      pressed = false;
      released = true;
   }

   /** Consumes the pending press, release and drag. */
   public static void reset() {
      // The summed deltas are left alone. The pointer reads as up until the next press, even while
      // held.
      pressed = released = dragged = dragging = moved = false;
   }
}
