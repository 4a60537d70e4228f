import static org.junit.Assert.*;

import org.junit.Test;

/** The shipped data of every area and every mini game loads as the game loads it. */
public class DataTest extends Harness {
   /** Fails when a link of a cell (target 255: none) points outside its file: the code indexes by them. */
   static void linksInside(String file, Piece[] cells) {
      for (int i = 0; i < cells.length; i++) {
         Piece c = cells[i];
         // Target 255 means no link and is checked as 0, which passes for any non-empty file.
         for (int[] list : new int[][]{c.showList, c.hideList, c.enableList, c.disableList, c.activateList, c.deactivateList, {c.target == 255 ? 0 : c.target}}) {
            for (int j : list) {
               assertTrue(file + " cell " + i + " links " + j, j >= 0 && j < cells.length);
            }
         }
      }
   }

   /**
    * Every area 0-10 loads through AreaScene.loadArea (from Main.startLevel) and its mini game
    * through loadOverview and layoutOverview, with nothing reported (GameConfig.report prints to
    * System.err), with the cells 0-2 the area rules read, and with links inside each file.
    */
   @Test
   public void everyAreaAndMiniGameLoads() throws Exception {
      start();
      for (int a = 0; a <= 10; a++) {
         // Each area starts from the main menu, leaving the previous level.
         start();
         int area = a;
         // Only this thread's error output is caught, so any report from a loader running here
         // fails the test with its text.
         assertEquals("area " + a, "", errors(() -> {
            Main.startLevel(area, false, null);
            AreaScene.loadOverview();
            AreaScene.layoutOverview();
         }));
         assertEquals(a, AreaScene.currentArea);
         assertTrue(AreaScene.cells.length >= 3);
         // The file names come from the same table the game loads from, so a failure names the
         // file at fault.
         linksInside(AreaTable.areaFiles[a][0] + ".areas", AreaScene.cells);
         assertTrue(AreaScene.overviewCells.length >= 3);
         linksInside(AreaTable.areaFiles[a][2] + ".areas", AreaScene.overviewCells);
         // The next start() leaves the level as the pause menu's Quit does during a mini game.
         AreaScene.viewingOverview = true;
         RallyGame.sourceCell = 0;
      }
   }
}
