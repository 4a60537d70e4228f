import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * Game-wide settings and flags, the error sink, the stored records of the game and the trial.
 *
 * The trial: each timer key holds the play time left, in ms, in the shared text table. AreaScene
 * subtracts this run's play time (Main.timeOffset) from it every frame of play, writes the result
 * to remainingTimes, and at zero ends the game through state 33 or 34. The start puts the stored
 * remaining times back into the shared table (a fresh install gets timeLimit / 4, four hours of
 * play); save() stores what is left (remainingTimes, or less when play went on outside state 6).
 * One run may last at most timeLimit.
 */
public class GameConfig {
   /** Records of the profile, of the trial and of the ranking account in the record store STORE. */
   static final int PROFILE_RECORD = 1;
   static final int TRIAL_RECORD = 2;
   static final int ACCOUNT_RECORD = 3;
   private static final String STORE = "game";
   /** The activation message of state 33 (null: none, state 34 ends the trial instead). */
   public static String[] serviceInfo;
   /** A screen change asked by a level state: 2 main menu, 3 next story level, 10 free game done. */
   public static int nextScreen;
   /** 0 no ranking, 1 send the score (global rank), 2 also the month and week ranks. */
   public static int rankingMode;
   /** Whether the pause menu offers the payment menu. */
   public static boolean paymentsEnabled;
   /** The player chose to log in to an existing account (set by MainMenuScreen.update). */
   public static boolean hasAccount;
   /** The final story splash and whether it shows. */
   public static Sprite splash;
   public static boolean splashVisible;
   /** Set when the game asked the phone to open the web address. */
   public static boolean urlOpened;
   /** The music track playing, -1 for none. */
   public static int currentTrack = -1;
   /** The keypad action menu is open (GameScreen); while set, the map label is not drawn. */
   public static boolean menuOpen;
   /** Key of the game statistics (long[11]) in Translations.records. */
   public static final String statsKey = "vQ3p";
   /** Key of the expiry mark in the shared table. */
   public static final char[] expiryKey = {'n', '8', 'K', 'c'};
   /** Keys of the trial timers in the shared table. */
   public static final String[] timerKeys = {"Tq4z", "Rm8w"};
   /** The timer whose expiry runs the activation check. */
   public static final String mainTimerKey = timerKeys[1];
   /** The longest run in ms (16 hours); a timer with no stored value starts at a quarter of it. */
   public static final int timeLimit = 57600000;
   /** Start time of this run and, in the last slot, its allowed length (AreaScene.initTimes). */
   public static long[] timeStamps;
   /** The remaining time of each timer key (as text), stored by save(). */
   public static Hashtable remainingTimes = new Hashtable();
   /** Whether minTimeLeft follows the smallest remaining time. */
   public static boolean trackMinimum = true;
   /** The smallest remaining time seen, in ms (shown in the main menu). */
   public static long minTimeLeft;
   /** Set when a timer ran out. */
   public static boolean expired;
   /** The texts of the activation message, encoded. */
   public static final String[] encodedValues = {"Xh7qLw2Zt", "bR4kVz9Qe", "Mw3nJp8Ys", "Fd6cHu1Ko"};
   /** This installation's number, made on the first run and stored with the trial. */
   private static int code;

   /** The error sink of the whole game: prints the trace. */
   public static void report(Exception e) {
      if (e != null) {
         e.printStackTrace();
      }
   }

   /** An opaque flag; not set on this build. */
   public static boolean isFlagged() {
      return false;
   }

   /** This installation's number as text. */
   public static String installCode() {
      return String.valueOf(code);
   }

   /**
    * Counts a visit to area in the statistics: [0] visits (when count is set), [1] the last area,
    * [2] the furthest area.
    */
   public static void recordVisit(int area, boolean count) {
      // Needs load() to have run; before it there is no array under statsKey.
      long[] stats = (long[]) Translations.records.get(statsKey);
      if (count) {
         stats[0]++;
      }
      stats[1] = area;
      // stats[2] only ever grows.
      if (area > stats[2]) {
         stats[2] = area;
      }
   }

   /**
    * Reads the JAD settings and the stored trial record: the installation number, the statistics,
    * the remaining time of each timer and the expiry mark go back where the game reads them.
    */
   static void load() {
      try {
         // getAppProperty gives null for a missing attribute; trim() then throws and the catch
         // picks the default, as it does for text that is no number.
         rankingMode = Integer.parseInt(Main.instance.getAppProperty("Ranking-Mode").trim());
      } catch (Exception e) {
         // Not set: the ranking with month and week.
         rankingMode = 2;
      }
      // Only the exact text "false" turns payments off; a missing attribute leaves them on.
      paymentsEnabled = !"false".equals(Main.instance.getAppProperty("Payments-Enabled"));
      long[] stats = new long[11];
      Hashtable stored = new Hashtable();
      byte[] data = read(TRIAL_RECORD);
      if (data != null) {
         try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            code = in.readInt();
            for (int i = 0; i < stats.length; i++) {
               stats[i] = in.readLong();
            }
            // The count is one signed byte; save() writes timerKeys.length, plus one when the
            // expiry mark is stored.
            for (int n = in.readByte(); n > 0; n--) {
               stored.put(in.readUTF(), in.readUTF());
            }
         } catch (Exception e) {
            // A record cut short keeps what was read up to there; the rest stays at its default.
            report(e);
         }
      }
      if (code == 0) {
         // The mask keeps the number positive and | 1 makes it odd, so never 0: once this is
         // stored, the check above makes no new one.
         code = (MathUtil.randomInt() & 0x7fffffff) | 1;
      }
      Translations.records.put(statsKey, stats);
      // Starts at the largest long so the first timer sets it.
      minTimeLeft = Long.MAX_VALUE;
      for (int i = 0; i < timerKeys.length; i++) {
         String left = (String) stored.get(timerKeys[i]);
         if (left == null) {
            // timeLimit >> 2 = 14,400,000 ms, four hours.
            left = String.valueOf(timeLimit >> 2);
         }
         Translations.put(timerKeys[i], left);
         remainingTimes.put(timerKeys[i], left);
         minTimeLeft = Math.min(minTimeLeft, Translations.getInt(timerKeys[i], 0, true));
      }
      String mark = (String) stored.get(new String(expiryKey));
      if (mark != null) {
         Translations.put(new String(expiryKey), mark);
      }
   }

   /**
    * Stores the trial record: installation number, statistics, the play time left on each timer
    * (which also lowers minTimeLeft), expiry mark.
    */
   static void save() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         // The field order must match load(): the int, the 11 longs, one count byte, then key and
         // value pairs.
         out.writeInt(code);
         long[] stats = (long[]) Translations.records.get(statsKey);
         for (int i = 0; i < stats.length; i++) {
            out.writeLong(stats[i]);
         }
         String key = new String(expiryKey);
         int mark = Translations.getInt(key, 0, true);
         // The count includes the expiry pair only when it is written below; load() reads exactly
         // this many pairs.
         out.writeByte(timerKeys.length + (mark > 0 ? 1 : 0));
         for (int i = 0; i < timerKeys.length; i++) {
            long left = timeLeft(timerKeys[i]);
            minTimeLeft = Math.min(minTimeLeft, left);
            out.writeUTF(timerKeys[i]);
            out.writeUTF(String.valueOf(left));
         }
         if (mark > 0) {
            out.writeUTF(key);
            out.writeUTF(String.valueOf(mark));
         }
         write(TRIAL_RECORD, bytes.toByteArray());
      } catch (Exception e) {
         report(e);
      }
   }

   /**
    * The play time left on timer key: the time the run started with less this run's play time (or
    * what AreaScene last wrote, if less). At least 1, since a stored timer at 0 would no longer be
    * checked.
    */
   private static long timeLeft(String key) {
      // Example: a run that started with 14,400,000 and has played 600,000 leaves 13,800,000.
      long left = Translations.getInt(key, 0, true) - Main.timeOffset;
      try {
         left = Math.min(left, Long.parseLong((String) remainingTimes.get(key)));
      } catch (Exception e) {
         // Nothing written yet.
      }
      return Math.max(left, 1);
   }

   /** The stored record id, or null when there is none. */
   static byte[] read(int id) {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore(STORE, true);
         // Record ids start at 1, so a store with fewer records lacks this one. The finally block
         // closes the store after the return too.
         return store.getNumRecords() < id ? null : store.getRecord(id);
      } catch (Exception e) {
         report(e);
         return null;
      } finally {
         close(store);
      }
   }

   /** Stores data as record id, adding empty records before it when the store is new. */
   static void write(int id, byte[] data) {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore(STORE, true);
         // setRecord needs an existing id; on a new store addRecord hands out 1, 2, ... in turn,
         // so empty records fill the ids before this one.
         while (store.getNumRecords() < id) {
            store.addRecord(null, 0, 0);
         }
         store.setRecord(id, data, 0, data.length);
      } catch (Exception e) {
         report(e);
      } finally {
         close(store);
      }
   }

   /** Closes store, if open. */
   private static void close(RecordStore store) {
      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
         // Already closed.
      }
   }
}
