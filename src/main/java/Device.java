/**
 * What the phone offers for input.
 */
public class Device {
   /**
    * True when the canvas gets pointer events (set by Screen). Without them the game shows the key
    * cursor and runs its keypad paths.
    */
   public static boolean touchScreen;
}
