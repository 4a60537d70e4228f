/**
 * Stand-in for the phone operator's billing (the premium-rate text message or platform payment that
 * the game's payment menu would charge), which is not part of this project. It charges nothing and
 * answers every purchase unpaid, unless a test has marked that item paid with markPaid.
 */
public final class BillingService {
   /** The items a test marked paid, indexed like MainMenuScreen.profile.purchases. */
   private static final boolean[] paid = new boolean[4];

   /** Asks for item (0 to 3) and answers whether it is paid: false unless markPaid(item) ran. */
   public static synchronized boolean purchase(int item) {
      return item >= 0 && item < paid.length && paid[item];
   }

   /** For tests only: the billing confirms item from now on. */
   public static synchronized void markPaid(int item) {
      paid[item] = true;
   }
}
