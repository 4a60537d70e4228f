import static org.junit.Assert.*;

import org.junit.Test;

/** The end of a level, the end of the story, the awards. */
public class LevelEndTest extends Harness {
   /**
    * Starts story level n, with the profile of a player who has finished levels 0 to n - 1, as the
    * next story level starts (Main.changeScreen); runs up to play.
    */
   static void story(int n) {
      // One best score per finished level, so after the loop the profile holds n entries, as after
      // levels 0 to n - 1.
      for (int i = 0; i < n; i++) {
         MainMenuScreen.profile.bestScores.addInt(100);
      }
      MainMenuScreen.profile.storyProgress = n;
      Main.startLevel(n, true, null);
      // Waits for the start dialog (state 1), then its OK and bubbles, until play (state 6).
      until(() -> GameScreen.state == 1, 10);
      tapButton(0);
      closeBubbles();
      assertTrue(until(() -> GameScreen.state == 6, 10));
   }

   /**
    * Plays the walkthrough of a data/areas note: n taps cell n, -n taps inventory item n. After a
    * cell, frames run while animations end, and taps close the bubbles, dialogue lines and tasks.
    */
   static void play(int... steps) {
      for (int s : steps) {
         if (s < 0) {
            tapItem(-s);
            continue;
         }
         tapCell(s);
         // At most 40 rounds of two frames. The loop stops once a cell opens the overview, which
         // lastTask then requires to be open.
         for (int i = 0; i < 40 && !AreaScene.viewingOverview; i++) {
            frames(2);
            // The task panel flag is read by reflection, so the Object from get is cast.
            if (GameScreen.textPanelOpen || (Boolean) get(GameScreen.class, "taskPanelOpen")) {
               tap(120, 160);
            }
         }
      }
   }

   /** Skips the mini game (MISS), which ends the level's last task; runs to the level-complete dialog. */
   static void lastTask() {
      assertTrue(AreaScene.viewingOverview);
      closeBubbles();
      // Button 0 of the mini-game start dialog is MISS.
      tapButton(0);
      closeBubbles();
      assertTrue(until(() -> GameScreen.state == 7, 40));
   }

   /** Story level 6 (data/areas/106.json), first played, up to its end (state 7). */
   static void playSix() {
      story(6);
      play(5, 6, 8, 13, 19, 20, -16, 7, 11, 12, -17);
      lastTask();
   }

   /**
    * Story level 6 played to its end: the inventory bursts (state 7), the
    * level-complete dialog (8), the awards of the level rules shown (15) and kept in the stored
    * profile, then OK loads level 7.
    */
   @Test
   public void levelComplete() throws Exception {
      start();
      playSix();
      // Items are still held here and must be gone by state 8, which shows the inventory emptied
      // between 7 and 8.
      assertTrue(GameScreen.itemCells.size > 0);
      assertTrue(until(() -> GameScreen.state == 8, 40));
      assertEquals(0, GameScreen.itemCells.size);
      tapButton(0);
      // A level played without misclicks, hints or a missed bonus earns awards 0, 27 and 32.
      assertEquals(15, GameScreen.state);
      ItemList shown = (ItemList) get(GameScreen.class, "newAwards");
      String ids = "";
      for (int i = 0; i < shown.size; i++) {
         ids += shown.intAt(i) + " ";
      }
      assertEquals("0 27 32 ", ids);
      // Close: state 14 asks Main for the next story level, which opens at its start dialog.
      tapButton(0);
      assertTrue(until(() -> GameScreen.state == 1, 5));
      assertEquals(7, AreaScene.currentArea);
      assertTrue(MainMenuScreen.storyMode);
      assertEquals(7, MainMenuScreen.profile.storyProgress);
      // Six scores from story(6) plus the one for level 6.
      assertEquals(7, MainMenuScreen.profile.bestScores.size);
      // Reads the awards back from the stored record, so they must have been written out, not only
      // kept in memory.
      MainMenuScreen.Profile stored = new MainMenuScreen.Profile();
      stored.read(new java.io.DataInputStream(new java.io.ByteArrayInputStream(GameConfig.read(GameConfig.PROFILE_RECORD))));
      for (int a : new int[]{0, 27, 32}) {
         // An award's entry holds the level that earned it; here that is 6.
         assertEquals("award " + a, 6, stored.awardLevels[a]);
      }
   }

   /** The last story level (10, data/areas/110.json) finished: final splash, then the menu. */
   @Test
   public void endOfStory() throws Exception {
      start();
      story(10);
      play(5, 6, 7, 8, 9, 21, 22, 23, -18, 10, 11);
      lastTask();
      assertTrue(until(() -> GameScreen.state == 8, 40));
      tapButton(0);
      assertEquals(15, GameScreen.state);
      tapButton(0);
      // After the last level, Close goes to the final splash (26) instead of loading a level, and
      // storyProgress moves past 10.
      assertEquals(26, GameScreen.state);
      assertTrue(GameConfig.splashVisible);
      assertEquals(11, MainMenuScreen.profile.storyProgress);
      tap(120, 160);
      assertTrue(until(() -> Main.mode == Main.MENU, 5));
   }
}
