import static org.junit.Assert.*;

import org.junit.Test;

/** The trial. */
public class TrialTest extends Harness {
   /** The time left on a timer, as AreaScene last counted it. */
   static long left(String key) {
      // remainingTimes holds the times as strings.
      return Long.parseLong((String) GameConfig.remainingTimes.get(key));
   }

   /** A new run of the program in this JVM: the start's load reads the stored trial back. */
   static void newRun() {
      GameConfig.load();
      // A new process's play time starts at 0.
      Main.timeOffset = 0;
   }

   /** Plays, about 50 ms a frame, until the trial-end screen (at most 8 s). */
   static void playUntilEnd() throws Exception {
      for (int i = 0; i < 160 && GameScreen.state != 34; i++) {
         Thread.sleep(50);
         frames(1);
      }
      assertEquals(34, GameScreen.state);
   }

   /**
    * The timers run on play time and are kept across runs; at zero the trial, stored as over for
    * the next run, ends in the trial-end screen, whose button quits.
    */
   @Test
   public void trial() throws Exception {
      start();
      level(1);
      String[] keys = GameConfig.timerKeys;
      frames(1);
      long played = Main.timeOffset;
      // Both timers are read at the same frame, so each has the same play time to lose.
      long[] before = {left(keys[0]), left(keys[1])};
      Thread.sleep(300);
      frames(1);
      // Play time passed over the sleep, taken from the offset the timers count by.
      played = Main.timeOffset - played;
      assertTrue(played >= 300);
      for (int i = 0; i < keys.length; i++) {
         // Each timer fell by exactly the play time.
         assertEquals(before[i] - played, left(keys[i]));
      }
      // Time in the menu is no play time.
      menu();
      long offset = Main.timeOffset;
      Thread.sleep(300);
      frames(1);
      assertEquals(offset, Main.timeOffset);
      // Stored (every 30 s of play, and by destroyApp), the time left is what the next run reads.
      long kept = left(keys[0]);
      GameConfig.save();
      newRun();
      // The next run reads the stored time back through Translations.
      assertEquals(kept, Translations.getInt(keys[0], 0, true));
      // To reach the end quickly: 3 s left, written as AreaScene writes the time it counts and
      // stored by the program's own save (which keeps the smaller value); then a new run.
      for (int i = 0; i < keys.length; i++) {
         GameConfig.remainingTimes.put(keys[i], "3000");
      }
      GameConfig.save();
      newRun();
      level(1);
      assertEquals(6, GameScreen.state);
      playUntilEnd();
      assertTrue(GameConfig.expired);
      // All 3 s of the timers were spent as play time.
      assertTrue(Main.timeOffset >= 3000);
      // The end is stored at once: a run killed now (no destroyApp) leaves the next one 1 ms, the
      // least a timer keeps, which its first frame ends.
      newRun();
      for (int i = 0; i < keys.length; i++) {
         assertEquals(1, Translations.getInt(keys[i], 0, true));
      }
      // Its button quits: destroyApp ends the game loop (which the Harness runs itself, so the
      // loop's flag is set here as in play) and keeps no level to continue.
      Main.running = true;
      tapButton(0);
      assertFalse(Main.running);
      assertTrue(GameConfig.urlOpened);
      assertNull(MainMenuScreen.profile.freeSave);
   }
}
