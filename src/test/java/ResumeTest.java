import static org.junit.Assert.*;

import org.junit.Test;

/** A level running when the phone ends the program (destroyApp) continues in the next run. */
public class ResumeTest extends Harness {
   /**
    * The next run of the program in this JVM: the level left, a new canvas (the ended MIDlet's
    * display no longer paints) and the start, which reads the stored profile and trial.
    */
   static void newRun() {
      menu();
      set(Main.class, "destroyed", false);
      Main.screen = new Screen();
      Main.start();
   }

   /** At the start dialog, which the restore does not lay out: the slot is not stored, nothing fails. */
   @Test
   public void atStartDialog() throws Exception {
      start();
      tapMenu(StartTest.t("MENU_NEW"));
      assertEquals(1, GameScreen.state);
      // errors gives the text of any failure raised; empty means neither the end nor the new start
      // failed.
      assertEquals("", errors(() -> {
         Main.instance.destroyApp(false);
         newRun();
      }));
      // New stays the first entry: the start dialog left no level to continue.
      assertEquals(StartTest.t("MENU_NEW"), StartTest.items().get(0));
   }

   /** In play, with an item collected: Continue brings the level back as it was. */
   @Test
   public void inPlay() throws Exception {
      start();
      int[] view = StartTest.collectKey();
      Main.instance.destroyApp(false);
      newRun();
      StartTest.continueKey(view);
   }

   /** At the level-complete dialog of a first completion: Continue shows it again, and OK goes on. */
   @Test
   public void atLevelComplete() throws Exception {
      start();
      LevelEndTest.playSix();
      assertTrue(until(() -> GameScreen.state == 8, 40));
      int total = MainMenuScreen.profile.totalScore;
      Main.instance.destroyApp(false);
      newRun();
      assertEquals("", errors(() -> tapMenu(StartTest.t("MENU_CONTINUE"))));
      assertEquals(6, AreaScene.currentArea);
      assertEquals(8, GameScreen.state);
      // The score is not counted again; OK records it as the level's first best score.
      assertEquals(total, MainMenuScreen.profile.totalScore);
      tapButton(0);
      assertEquals(15, GameScreen.state);
      // Levels 0 to 6 now each hold a best score, so there are 7 entries.
      assertEquals(7, MainMenuScreen.profile.bestScores.size);
   }
}
