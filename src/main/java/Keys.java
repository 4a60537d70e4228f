/**
 * The key state, fed by the canvas callbacks: a flag per game key, set while the key is down and
 * cleared when it is released or when a reader consumes it.
 */
public class Keys {
   /** Soft key codes of most phones (and of MicroEmulator's devices). */
   private static final int SOFT_LEFT = -6;
   private static final int SOFT_RIGHT = -7;
   public static boolean up;
   public static boolean down;
   public static boolean left;
   public static boolean right;
   public static boolean fire;
   public static boolean softLeft;
   public static boolean softRight;
   /** The diagonals, keypad 1, 3, 7 and 9. */
   public static boolean upLeft;
   public static boolean upRight;
   public static boolean downLeft;
   public static boolean downRight;
   /** Any key is down. */
   public static boolean held;
   /** How many keys are down. */
   private static int count;

   /** Sets the flag of the key with this code (or, for other keys, its game action) to isDown. */
   static void set(int code, int action, boolean isDown) {
      // Keys matched by code return at once, so their game action, if the phone gives them one,
      // sets no second flag.
      switch (code) {
         case SOFT_LEFT:
            softLeft = isDown;
            return;
         case SOFT_RIGHT:
            softRight = isDown;
            return;
         case Screen.KEY_NUM1:
            upLeft = isDown;
            return;
         case Screen.KEY_NUM3:
            upRight = isDown;
            return;
         case Screen.KEY_NUM7:
            downLeft = isDown;
            return;
         case Screen.KEY_NUM9:
            downRight = isDown;
            return;
         default:
            break;
      }
      switch (action) {
         case Screen.UP:
            up = isDown;
            break;
         case Screen.DOWN:
            down = isDown;
            break;
         case Screen.LEFT:
            left = isDown;
            break;
         case Screen.RIGHT:
            right = isDown;
            break;
         case Screen.FIRE:
            fire = isDown;
            break;
         default:
            break;
      }
   }

   /** Counts a key going down (true) or up (false) for held. */
   static void hold(boolean isDown) {
      // Kept at 0 or more, so a release seen without its press (after clear()) does not make a
      // later press read as none held.
      count = isDown ? count + 1 : Math.max(count - 1, 0);
      held = count > 0;
   }

   /** Consumes every key flag; held still tells whether a key is down. */
   public static void reset() {
      // count and held are left alone: reset consumes the presses, not the keys that are down.
      up = down = left = right = fire = softLeft = softRight = false;
      upLeft = upRight = downLeft = downRight = false;
   }

   /** Consumes every key flag and forgets the keys that are down. */
   public static void clear() {
      reset();
      // After clear, a key still down is not counted; its release keeps count at 0.
      count = 0;
      held = false;
   }

   /** Consumes fire only. */
   public static void clearFire() {
      fire = false;
   }
}
