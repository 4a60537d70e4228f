import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** The start, the main menu and the ways into and out of a level. */
public class StartTest extends Harness {
   static String t(String key) {
      // Entries are looked up through Translations, so assertions compare the text the menu shows.
      return Translations.get(key, true);
   }

   /** The MIDlet shows its canvas, fills the loading bar, then shows the main menu. */
   @Test
   public void opens() throws Exception {
      start();
      assertSame(Main.screen, Display.getDisplay(Main.instance).getCurrent());
      assertEquals(Main.MENU, Main.mode);
      assertEquals(Arrays.asList(t("MENU_NEW"), t("MENU_FREE"), t("MENU_EXIT")), items());
      // The loading bar: the start once more, on this thread, with a canvas that notes the bar
      // each time the start shows it.
      java.util.List<Integer> shown = new java.util.ArrayList<Integer>();
      // The real canvas is put back in finally, so a failing start leaves later steps and tests
      // drawing on it.
      Screen canvas = Main.screen;
      Main.screen = new Screen() {
         public void refresh() {
            shown.add(MainMenuScreen.progressPercent);
            super.refresh();
         }
      };
      try {
         Main.start();
      } finally {
         Main.screen = canvas;
      }
      // Four refreshes, at 0, 30, 60 and 100 percent; a load step added or removed changes this
      // list.
      assertEquals(Arrays.asList(0, 30, 60, 100), shown);
      assertEquals(Main.MENU, Main.mode);
   }

   /** A new story game: level 0, start dialog, bubble, tutorial question, tutorial. */
   @Test
   public void newStoryGame() throws Exception {
      start();
      tapMenu(t("MENU_NEW"));
      assertEquals(Main.LEVEL, Main.mode);
      assertTrue(MainMenuScreen.storyMode);
      assertEquals(0, AreaScene.currentArea);
      assertEquals(1, GameScreen.state);
      tapButton(0);
      assertEquals(2, GameScreen.state);
      assertTrue(GameScreen.textPanelOpen);
      closeBubbles();
      assertTrue(until(() -> GameScreen.state == 29, 5));
      tapButton(0);
      assertEquals(3, GameScreen.state);
      tapButton(0);
      assertEquals(6, GameScreen.state);
      // The tutorial path (data/areas/100.json cell 0): doormat, key, key item, shed door.
      assertArrayEquals(new int[]{4, 6, 7, 8}, AreaScene.pathCells);
      // The shed door tapped out of turn does not advance the path, so the step stays 0.
      tapCell(8);
      assertEquals(0, AreaScene.pathStep);
      tapCell(4);
      assertTrue(until(() -> AreaScene.pathStep == 1, 40));
      tapCell(6);
      assertTrue(until(() -> GameScreen.itemCells.size == 1, 60));
      closeBubbles();
      tapItem(7);
      tapCell(8);
      // The path's end opens the help dialogs: help, points, scroll, tasks, then play.
      assertTrue(until(() -> GameScreen.state == 4, 40));
      assertTrue(AreaScene.cells[9].visible);
      for (int s : new int[]{11, 10, 5, 6}) {
         tapButton(0);
         assertEquals(s, GameScreen.state);
      }
   }

   /** The main menu's entries. */
   static java.util.List<String> items() {
      return Arrays.asList((String[]) get(MainMenuScreen.class, "items"));
   }

   /** The pause menu: resume, settings, help, quit (saves the game). */
   @Test
   public void pauseMenu() throws Exception {
      start();
      level(5);
      Sprite pause = GameScreen.pauseButton;
      // 4 px inside the button's top-left corner, so the tap lands on it.
      tap(pause.x + 4, pause.y + 4);
      assertEquals(9, GameScreen.state);
      tapButton(0);
      assertEquals(6, GameScreen.state);
      tap(pause.x + 4, pause.y + 4);
      // Settings: sound and music switch on and off, in the profile too; Back.
      tapButton(1);
      assertEquals(24, GameScreen.state);
      // Each tap flips one setting. From off, the first taps turn sound and music on and the next
      // ones turn them off.
      tapButton(1);
      assertTrue(MainMenuScreen.soundEnabled && MainMenuScreen.profile.soundEnabled);
      tapButton(2);
      assertTrue(MainMenuScreen.musicEnabled && MainMenuScreen.profile.musicEnabled);
      tapButton(1);
      tapButton(2);
      assertFalse(MainMenuScreen.soundEnabled || MainMenuScreen.profile.soundEnabled);
      assertFalse(MainMenuScreen.musicEnabled || MainMenuScreen.profile.musicEnabled);
      tapButton(0);
      assertEquals(9, GameScreen.state);
      // Help: the help text in a window; Close.
      tapButton(2);
      assertEquals(25, GameScreen.state);
      assertTrue(MainMenuScreen.textLines.size() > 1);
      tapButton(0);
      assertEquals(9, GameScreen.state);
      // Quit: back to the menu, which offers the saved game; the profile is stored.
      tapButton(GameConfig.paymentsEnabled ? 4 : 3);
      assertTrue(until(() -> Main.mode == Main.MENU, 5));
      assertEquals(t("MENU_CONTINUE_FREE"), items().get(0));
      MainMenuScreen.Profile stored = new MainMenuScreen.Profile();
      // Read back from the stored record, not the profile in memory, so this checks what was
      // written.
      stored.read(new java.io.DataInputStream(new java.io.ByteArrayInputStream(GameConfig.read(GameConfig.PROFILE_RECORD))));
      assertEquals(5, stored.freeSaveLevel);
      assertArrayEquals(MainMenuScreen.profile.freeSave, stored.freeSave);
   }

   /** A story game left at an interruption continues where it was. */
   @Test
   public void continueSavedGame() throws Exception {
      start();
      int[] view = collectKey();
      Main.instance.pauseApp();
      // The pause menu (state 9) is checked after one frame has run.
      frames(1);
      assertEquals(9, GameScreen.state);
      tapButton(GameConfig.paymentsEnabled ? 4 : 3);
      assertTrue(until(() -> Main.mode == Main.MENU, 5));
      continueKey(view);
   }

   /** Level 0 of a new story game, without the tutorial, up to the key picked up; the view. */
   static int[] collectKey() {
      tapMenu(t("MENU_NEW"));
      tapButton(0);
      closeBubbles();
      assertTrue(until(() -> GameScreen.state == 29, 5));
      // Button 1 at the tutorial question skips the tutorial.
      tapButton(1);
      tapCell(4);
      closeBubbles();
      tapCell(6);
      assertTrue(until(() -> GameScreen.itemCells.indexOfInt(7) >= 0, 60));
      closeBubbles();
      // The view is returned so Continue can be checked to restore the scroll position.
      return new int[]{AreaScene.viewX, AreaScene.viewY};
   }

   /** From the main menu: Continue brings back the level collectKey left, with view, and play goes on. */
   static void continueKey(int[] view) {
      tapMenu(t("MENU_CONTINUE"));
      assertEquals(Main.LEVEL, Main.mode);
      assertTrue(MainMenuScreen.storyMode);
      assertEquals(0, AreaScene.currentArea);
      frames(1);
      assertEquals(6, GameScreen.state);
      assertEquals(1, GameScreen.itemCells.size);
      assertEquals(7, GameScreen.itemCells.intAt(0));
      // Cell 4 (the doormat) is gone and cell 5 is shown: what play changed before leaving is
      // kept.
      assertFalse(AreaScene.cells[4].visible);
      assertTrue(AreaScene.cells[5].visible);
      assertArrayEquals(view, new int[]{AreaScene.viewX, AreaScene.viewY});
      // Play goes on: the key opens the shed.
      tapItem(7);
      tapCell(8);
      assertTrue(until(() -> AreaScene.cells[9].visible, 40));
   }

   /** Free play offers the levels reached so far and plays the one picked. */
   @Test
   public void freePlay() throws Exception {
      start();
      // Progress 2 offers three levels, Level 1 to Level 3, then Back.
      MainMenuScreen.profile.storyProgress = 2;
      tapMenu(t("MENU_FREE"));
      assertEquals(Arrays.asList("Level 1", "Level 2", "Level 3", t("MENU_BACK")), items());
      tapMenu(t("MENU_BACK"));
      assertEquals(t("MENU_NEW"), items().get(0));
      tapMenu(t("MENU_FREE"));
      tapMenu("Level 3");
      assertEquals(Main.LEVEL, Main.mode);
      assertFalse(MainMenuScreen.storyMode);
      // Level 3 is area 2, since the labels count from 1.
      assertEquals(2, AreaScene.currentArea);
      assertEquals(1, GameScreen.state);
      tapButton(0);
      closeBubbles();
      assertTrue(until(() -> GameScreen.state == 6, 5));
      // Play: the flower pot shows the mayor's ring (data/areas/102.json).
      tapCell(11);
      assertTrue(until(() -> AreaScene.cells[12].visible, 40));
   }
}
