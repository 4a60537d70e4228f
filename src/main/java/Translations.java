import java.util.Hashtable;
import java.util.Vector;

/**
 * The text tables: one per area or level (/trans/translate<n>) and one shared by the whole game.
 * Files are UTF-8, one KEY=VALUE a line, split at the first '='; lines starting with # are
 * comments. A missing key comes back as the key itself. Also holds the records table.
 */
public class Translations {
   /** Game records kept in memory; GameConfig keeps its statistics here, a long[] under statsKey. */
   public static Hashtable records = new Hashtable();
   /** The table of the current area or level, or null when released. */
   private static Hashtable local;
   /** The shared table, or null before it is loaded. */
   private static Hashtable shared;

   /**
    * Reads the file at path (if load is set; otherwise starts empty) into the shared table (added
    * to what it holds) or into the area table (replacing it). A missing file throws a
    * RuntimeException.
    */
   public Translations(String path, boolean load, boolean toShared) {
      // The shared table grows with each load; the area table always starts fresh.
      Hashtable table = toShared && shared != null ? shared : new Hashtable();
      Vector lines = load ? Resources.lines(path) : new Vector();
      for (int i = 0; i < lines.size(); i++) {
         String line = (String) lines.elementAt(i);
         int split = line.indexOf('=');
         // The split is at the first '=', so a value may itself contain '='. A line with no '=',
         // or starting with one, is skipped.
         if (split > 0) {
            table.put(line.substring(0, split), line.substring(split + 1));
         }
      }
      if (toShared) {
         shared = table;
      } else {
         local = table;
      }
   }

   /** The text of key in the shared or the area table; the key itself when missing. */
   public static String get(String key, boolean fromShared) {
      // With "" as the default, an empty text comes back empty.
      return getOrDefault(key, "", fromShared);
   }

   /**
    * The text of key; def when the key is there with an empty text; the key itself when missing.
    */
   public static String getOrDefault(String key, String def, boolean fromShared) {
      String value = lookup(key, fromShared);
      if (value == null) {
         return key;
      }
      // A key present with an empty value gives def, not the key.
      return value.length() > 0 ? value : def;
   }

   /** The text of key read as a number; def when the key is missing or not a number. */
   public static int getInt(String key, long def, boolean fromShared) {
      try {
         // A missing key passes null to parseInt, which throws, so the result is def.
         return Integer.parseInt(lookup(key, fromShared));
      } catch (Exception e) {
         // The cast keeps only the low 32 bits of def.
         return (int) def;
      }
   }

   /** The text of key in the shared or the area table, or null. */
   private static String lookup(String key, boolean fromShared) {
      Hashtable table = fromShared ? shared : local;
      return table == null ? null : (String) table.get(key);
   }

   /** Stores value under key in the shared table. */
   public static void put(String key, String value) {
      if (shared == null) {
         // Storing before the shared file loads creates the table; a later shared load then adds
         // to it.
         shared = new Hashtable();
      }
      shared.put(key, value);
   }

   /** Drops the shared or the area table; lookups in it then return their keys. */
   public static void release(boolean fromShared) {
      if (fromShared) {
         shared = null;
      } else {
         local = null;
      }
   }
}
