import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads a pak of images: a u16 count, then for each image a u32 length and that many bytes of
 * PNG.
 */
public class PakReader {
   private InputStream in;

   /** A reader of the pak in. */
   public PakReader(InputStream in) {
      this.in = in;
   }

   /** The images of the pak as tiles, in file order; closes the stream. */
   public Tile[] read() {
      try {
         DataInputStream data = new DataInputStream(in);
         // The count is unsigned, so a pak holds 0 to 65535 images.
         Tile[] tiles = new Tile[data.readUnsignedShort()];
         for (int i = 0; i < tiles.length; i++) {
            byte[] png = new byte[data.readInt()];
            // A pak that ends early throws an IOException here and surfaces as "bad pak".
            data.readFully(png);
            tiles[i] = new Tile(Image.createImage(png, 0, png.length));
         }
         return tiles;
      } catch (IOException e) {
         throw new RuntimeException("bad pak");
      } finally {
         // The stream is closed on success and on failure alike.
         Resources.close(in);
      }
   }
}
