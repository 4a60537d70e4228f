import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The ranking client. Each call posts a form-encoded request (name, password, score) to the address
 * in the JAD property Ranking-URL plus "/login", "/register" or "/score", and reads back one line
 * of numbers separated by spaces: "0" or an error code 1 to 13 for login and register, and
 * "status count global month week" for a score. The calls block and return codes, never exceptions:
 * no address, no answer or a malformed answer all count as no connection.
 */
public final class Server {
   /** Result of login() and register() when the server could not be asked (outside 1 to 13). */
   private static final int NO_CONNECTION = -1;

   /** Logs in with the name and password of the registration form: 0, an error code, or -1. */
   public static int login() {
      int[] answer = request("login", 0);
      // An answer line of any length gives its first number.
      return answer == null ? NO_CONNECTION : answer[0];
   }

   /** Registers the name and password of the registration form: 0, an error code, or -1. */
   public static int register() {
      int[] answer = request("register", 0);
      return answer == null ? NO_CONNECTION : answer[0];
   }

   /**
    * Sends the player's total score and returns {status, players ranked, global rank, month rank,
    * week rank}, only {status} when the server refused, or null without a connection. The flag is
    * not sent (the game always passes false).
    */
   public static int[] submitScore(int totalScore, boolean flag) {
      int[] answer = request("score", totalScore);
      // A status of 0 with fewer than five numbers counts as no connection. For example, "0 120 5
      // 3 1" is returned whole, "0 120" gives null and "7" gives {7}.
      return answer == null || answer[0] == 0 && answer.length < 5 ? null : answer;
   }

   /** Posts one request and returns the numbers of the answer line, or null on any failure. */
   private static int[] request(String action, int score) {
      HttpConnection connection = null;
      InputStream in = null;
      try {
         String base = Main.instance.getAppProperty("Ranking-URL");
         // Without the property nothing is opened or sent.
         if (base == null) {
            return null;
         }
         // The body is built before the connection opens, so an encoding failure opens nothing.
         byte[] body = ("name=" + encode(RegistrationForm.name) + "&password=" + encode(RegistrationForm.password) + "&score=" + score).getBytes("UTF-8");
         connection = (HttpConnection) Connector.open(base + "/" + action);
         connection.setRequestMethod(HttpConnection.POST);
         connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
         // The length is the UTF-8 byte count, not the character count; the two differ for
         // non-ASCII names.
         connection.setRequestProperty("Content-Length", String.valueOf(body.length));
         OutputStream out = connection.openOutputStream();
         out.write(body);
         // The body must be complete before getResponseCode, which sends the request and waits for
         // the answer.
         out.close();
         if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
            return null;
         }
         in = connection.openInputStream();
         // At most five numbers; a longer line is malformed and fails on the array bound.
         int[] numbers = new int[5];
         int count = 0;
         StringBuffer number = new StringBuffer();
         for (int c = in.read(); ; c = in.read()) {
            // Reading stops at the first line end or at the end of the stream. Repeated spaces add
            // no empty numbers. Any character other than a digit or a leading minus makes parseInt
            // throw, which gives null.
            if (c == ' ' || c == '\n' || c == '\r' || c == -1) {
               if (number.length() > 0) {
                  numbers[count++] = Integer.parseInt(number.toString());
                  number.setLength(0);
               }
               if (c != ' ') {
                  break;
               }
            } else {
               number.append((char) c);
            }
         }
         // An empty first line gives null, the same as no connection.
         if (count == 0) {
            return null;
         }
         int[] answer = new int[count];
         System.arraycopy(numbers, 0, answer, 0, count);
         return answer;
      } catch (Exception e) {
         return null;
      } finally {
         // Errors while closing are ignored, because the result is already decided.
         try {
            if (in != null) {
               in.close();
            }
            if (connection != null) {
               connection.close();
            }
         } catch (Exception e) {
         }
      }
   }

   /** Form-encodes a text as UTF-8: letters and digits stay, every other byte becomes %XX. */
   private static String encode(String text) throws Exception {
      // A null text is sent as an empty value.
      byte[] bytes = (text == null ? "" : text).getBytes("UTF-8");
      StringBuffer encoded = new StringBuffer();
      for (int i = 0; i < bytes.length; i++) {
         // Masking keeps the byte in 0 to 255, so b >> 4 and b & 15 both index 0 to 15. For
         // example, a space becomes "%20" and "é" becomes "%C3%A9".
         int b = bytes[i] & 0xFF;
         if (b >= '0' && b <= '9' || b >= 'A' && b <= 'Z' || b >= 'a' && b <= 'z') {
            encoded.append((char) b);
         } else {
            encoded.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
         }
      }
      return encoded.toString();
   }
}
