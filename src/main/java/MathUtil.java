import java.util.Random;

/**
 * Number and text helpers.
 */
public final class MathUtil {
   private static Random random = new Random();
   /** The time of the previous tick() call, 0 before the first. */
   private static long lastTick;

   /** The square root of n rounded down (sqrt(32400) = 180, sqrt(10) = 3); 0 for n <= 0. */
   public static int sqrt(int n) {
      if (n <= 0) {
         return 0;
      }
      // Math.sqrt works on a double whose result can land one off the true root, so the two loops
      // below step it to the largest root with root * root <= n.
      int root = (int) Math.sqrt(n);
      while (root * root > n) {
         root--;
      }
      while ((root + 1) * (root + 1) <= n) {
         root++;
      }
      return root;
   }

   /** n times n. */
   public static int square(int n) {
      return n * n;
   }

   /** Milliseconds since the previous call (0 on the first). */
   public static int tick() {
      long now = System.currentTimeMillis();
      int elapsed = lastTick == 0 ? 0 : (int) (now - lastTick);
      lastTick = now;
      return elapsed;
   }

   /** A random int (any sign). */
   public static int randomInt() {
      return random.nextInt();
   }

   /** Decodes nothing: hands back the value as text (null stays null). The flag changes nothing. */
   public static String decode(Object value, boolean flag) {
      return value == null ? null : value.toString();
   }

   /** The longest word of text; words end at spaces and at the line breaks '^'. */
   public static String longestWord(String text) {
      String longest = "";
      int start = 0;
      // Running to i == length ends the last word, which has no separator after it. Two separators
      // in a row make an empty word that never wins.
      for (int i = 0; i <= text.length(); i++) {
         if (i == text.length() || text.charAt(i) == ' ' || text.charAt(i) == '^') {
            // Strict > keeps the first of equally long words; empty text gives "".
            if (i - start > longest.length()) {
               longest = text.substring(start, i);
            }
            start = i + 1;
         }
      }
      return longest;
   }

   /** s with every occurrence of from replaced by to. */
   public static String replace(String s, String from, String to) {
      StringBuffer out = new StringBuffer();
      int start = 0;
      int found;
      // Matches are taken left to right without overlap: replace("aaa", "aa", "b") is "ba".
      while ((found = s.indexOf(from, start)) >= 0) {
         out.append(s.substring(start, found)).append(to);
         start = found + from.length();
      }
      return out.append(s.substring(start)).toString();
   }

   /** s with every character c replaced by with. */
   public static String replaceChar(String s, char c, String with) {
      return replace(s, String.valueOf(c), with);
   }
}
