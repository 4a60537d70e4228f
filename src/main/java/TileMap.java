import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The background map of an area (one image), and the registry of graphics groups: each group
 * file /objs/sprites/<group>.spr lists one graphic a line as "id x y frames w h", whose strip is
 * /objs/img/<id>.png. Also holds the licence check and the text-message hand-off.
 */
public class TileMap {
   /** Registered graphics: Integer id to a definition Tile (strip, frame size, count, place). */
   private static Hashtable registry = new Hashtable();
   /** Loaded groups: Integer group to the Vector of its Integer ids. */
   private static Hashtable groups = new Hashtable();
   /** Map size in pixels. */
   public int width;
   public int height;
   private Image image;

   /** Loads the map /objs/maps/<n>.png. The flag changes nothing: the map is always one image. */
   public TileMap(int n, boolean whole) {
      image = Resources.image("/objs/maps/" + n + ".png");
      // The size is that of the map image.
      width = image.getWidth();
      height = image.getHeight();
   }

   /** Draws the whole map with its top-left corner at x, y. */
   public void draw(Graphics g, int x, int y) {
      g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /** Registers every graphic of the group, with its image. */
   public static void load(int group) {
      Vector lines = Resources.lines("/objs/sprites/" + group + ".spr");
      Vector ids = new Vector();
      for (int i = 0; i < lines.size(); i++) {
         String line = (String) lines.elementAt(i);
         // id, x, y and frame count; the frame size that may follow is for the art tools only
         int[] fields = new int[4];
         int count = 0;
         int start = 0;
         // Going up to j == length flushes the last field. Any character up to ' ' (space, tab,
         // CR) separates fields, and runs of them give no empty fields.
         for (int j = 0; j <= line.length() && count < 4; j++) {
            if (j == line.length() || line.charAt(j) <= ' ') {
               // Fields that are missing stay 0; a frame count of 0 becomes 1 below.
               if (j > start) {
                  fields[count++] = Integer.parseInt(line.substring(start, j));
               }
               start = j + 1;
            }
         }
         Tile def = new Tile(Resources.image("/objs/img/" + fields[0] + ".png"));
         def.frames = Math.max(1, fields[3]);
         // This is integer division of the strip width: a 96-wide strip with 3 frames gives
         // 32-wide frames.
         def.width /= def.frames;
         def.placeX = fields[1];
         def.placeY = fields[2];
         Integer id = new Integer(fields[0]);
         // A later line or group with the same id replaces the earlier definition.
         registry.put(id, def);
         ids.addElement(id);
      }
      // Loading a group again replaces its id list.
      groups.put(new Integer(group), ids);
   }

   /** Drops the graphics of the group. Tiles already built from them keep drawing. */
   public static void unload(int group) {
      Vector ids = (Vector) groups.remove(new Integer(group));
      // A group that is not loaded removes nothing.
      for (int i = 0; ids != null && i < ids.size(); i++) {
         registry.remove(ids.elementAt(i));
      }
   }

   /** The definition registered under id, or null. */
   static Tile find(int id) {
      return (Tile) registry.get(new Integer(id));
   }

   /** The licence check: there is no key to check against, so it always refuses. */
   public static boolean verify(String to, String text) {
      return false;
   }

   /** Asks the platform to send text as a text message to the number; fails quietly without one. */
   public static void sendText(String to, String text) {
      Screen.openUrl("sms:" + to + "?body=" + text);
   }
}
