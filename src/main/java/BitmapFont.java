import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text font in one colour, drawn with a MIDP system font. In wrap(), '^' breaks a line.
 */
public class BitmapFont {
   private Font font;
   private int color;

   /** The system font drawn in the colour rgb (0xRRGGBB). */
   public BitmapFont(Font font, int rgb) {
      this.font = font;
      this.color = rgb;
   }

   /** The width of s in pixels. */
   public int stringWidth(String s) {
      return font.stringWidth(s);
   }

   /** The height of a line in pixels. */
   public int getHeight() {
      return font.getHeight();
   }

   /**
    * Splits text into lines no wider than width, breaking only between words: a word wider than
    * width gets a line of its own. Each '^' ends a line, so "^^" leaves an empty line between.
    */
   public Vector wrap(String text, int width) {
      Vector lines = new Vector();
      int start = 0;
      while (true) {
         // Each pass handles one '^'-separated segment; with no '^' left, the segment runs to the
         // end of text.
         int end = text.indexOf('^', start);
         if (end < 0) {
            end = text.length();
         }
         String line = "";
         int i = start;
         while (i < end) {
            if (text.charAt(i) == ' ') {
               i++;
               continue;
            }
            int wordEnd = i;
            while (wordEnd < end && text.charAt(wordEnd) != ' ') {
               wordEnd++;
            }
            String word = text.substring(i, wordEnd);
            // The first word of a line always goes in, however wide, so a word wider than width
            // stands alone and the loop always moves on.
            if (line.length() == 0) {
               line = word;
            } else if (font.stringWidth(line + " " + word) <= width) {
               line = line + " " + word;
            } else {
               lines.addElement(line);
               line = word;
            }
            i = wordEnd;
         }
         // Added even when empty, so "^^", a trailing '^' and an empty text each yield an empty
         // line.
         lines.addElement(line);
         if (end == text.length()) {
            return lines;
         }
         start = end + 1;
      }
   }

   /** Draws s at x, y with a Graphics anchor (20 = TOP | LEFT). */
   public void drawString(Graphics g, String s, int x, int y, int anchor) {
      g.setFont(font);
      g.setColor(color);
      g.drawString(s, x, y, anchor);
   }

   /** Draws s with its top-left corner at x, y. */
   public void drawStringAt(Graphics g, String s, int x, int y) {
      drawString(g, s, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /** pattern with each {i} replaced by the text of args[i]. */
   public static String format(String pattern, Object[] args) {
      for (int i = 0; i < args.length; i++) {
         // Example: format("Level {0}", new Object[]{"3"}) gives "Level 3". Args go in from 0 up,
         // so text put in for {0} is searched again for {1}.
         pattern = MathUtil.replace(pattern, "{" + i + "}", String.valueOf(args[i]));
      }
      return pattern;
   }
}
