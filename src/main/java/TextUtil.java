/**
 * Text checks.
 */
public final class TextUtil {

   /**
    * 1 when text holds the decimal form of n, else 0 (also for a null text). The flag changes
    * nothing.
    */
   public static int match(String text, int n, boolean flag) {
      // This is a substring test, so "1205" matches 20 and also 0.
      return text != null && text.indexOf(String.valueOf(n)) >= 0 ? 1 : 0;
   }
}
