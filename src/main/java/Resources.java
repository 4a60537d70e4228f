import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads the files packed with the game (the jar, or the classpath under the emulator).
 */
public final class Resources {

   /** Opens the resource at path; a missing one throws a RuntimeException naming the path. */
   public static InputStream open(String path) {
      InputStream in = Resources.class.getResourceAsStream(path);
      if (in == null) {
         throw new RuntimeException("missing resource " + path);
      }
      return in;
   }

   /** Decodes the image file at path. */
   static Image image(String path) {
      InputStream in = open(path);
      try {
         return Image.createImage(in);
      } catch (IOException e) {
         throw new RuntimeException("bad image " + path);
      } finally {
         close(in);
      }
   }

   /**
    * The lines of the UTF-8 text at path, trimmed, without empty lines and comment lines (those
    * starting with #).
    */
   static Vector lines(String path) {
      InputStream in = open(path);
      Vector lines = new Vector();
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];
         int n;
         while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
         }
         // The whole file is decoded at once, so a multi-byte character split across two 1024-byte
         // reads stays whole.
         String text = new String(bytes.toByteArray(), "UTF-8");
         int start = 0;
         while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
               end = text.length();
            }
            // Lines split on '\n' only; trim drops the '\r' of CRLF files.
            String line = text.substring(start, end).trim();
            if (line.length() > 0 && line.charAt(0) != '#') {
               lines.addElement(line);
            }
            // A final newline ends the loop without adding an empty line.
            start = end + 1;
         }
      } catch (IOException e) {
         throw new RuntimeException("bad text " + path);
      } finally {
         close(in);
      }
      return lines;
   }

   /** Closes in, ignoring a failure. */
   static void close(InputStream in) {
      try {
         // Called from finally blocks, where a close failure would hide the exception already
         // under way.
         in.close();
      } catch (IOException e) {
      }
   }
}
