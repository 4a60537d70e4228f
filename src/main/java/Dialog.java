import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A framed box of cols x rows cells (GameScreen.cellSize) inside a border of GameScreen.padding,
 * holding texts wrapped to the inner width.
 */
public class Dialog {
   /** Outer size in pixels: the cells plus the padding on each side. */
   public int width;
   public int height;
   private int[] offsets;
   private BitmapFont[] fonts;
   /** The wrapped lines of each text; null when there are none or after close. */
   private Vector[] lines;

   /**
    * Lays the texts out, each with its font, one below the other. offsets[i] is extra room left
    * above text i, below the lines of the text before it (for an icon or a button). The three
    * arrays may be null for a box without text.
    */
   public Dialog(int cols, int rows, String[] texts, int[] offsets, BitmapFont[] fonts) {
      // Padding counts on both sides: 5 cols of 16 px with a padding of 16 give 80 + 32 = 112 px.
      width = cols * GameScreen.cellSize.width + (GameScreen.padding.width << 1);
      height = rows * GameScreen.cellSize.height + (GameScreen.padding.height << 1);
      this.offsets = offsets;
      this.fonts = fonts;
      if (texts != null) {
         lines = new Vector[texts.length];
         for (int i = 0; i < texts.length; i++) {
            // Wrapped to the cells alone, so the text keeps clear of the padding.
            lines[i] = fonts[i].wrap(texts[i], cols * GameScreen.cellSize.width);
         }
      }
   }

   /** Draws the frame with its top-left corner at x, y, then the texts inside the padding. */
   public void draw(Graphics g, int x, int y) {
      g.setColor(0xFAF8F7);
      g.fillRect(x, y, width, height);
      g.setColor(0x145A04);
      // A MIDP outline covers one pixel more than its width and height, hence the - 1 to keep it
      // on the fill.
      g.drawRect(x, y, width - 1, height - 1);
      int textY = y + GameScreen.padding.height;
      for (int i = 0; lines != null && i < lines.length; i++) {
         // offsets needs an entry for each text, and so does fonts.
         textY += offsets[i];
         for (int j = 0; j < lines[i].size(); j++) {
            fonts[i].drawStringAt(g, (String) lines[i].elementAt(j), x + GameScreen.padding.width, textY);
            textY += fonts[i].getHeight();
         }
      }
   }

   /** Drops the texts; the dialog then draws its frame only. */
   public void close() {
      lines = null;
   }
}
