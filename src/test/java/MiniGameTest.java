import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/** The mini games 0-10 (the notes of data/areas/300-310.json give the moves). */
public class MiniGameTest extends Harness {
   /** The cell, or inventory item, that starts the mini game of each area (data/areas/100-110.json). */
   static final int[] SOURCE = {19, 13, 20, 12, 7, 15, 17, 18, 20, 13, 12};
   /** The pieces a player taps to win modes 0-4, 6 and 8; the other modes are played below. */
   static final int[][] TAPS = {{1, 2, 1, 3}, {6, 9, 5, 8, 4, 7}, {1, 15, 2, 13, 3, 14}, {1, 9, 2, 7, 3, 8}, {1, 2, 1, 3}, null, {1, 15, 2, 13, 3, 14}, null, {9, 13, 12, 9, 11, 14, 9, 11, 8, 12}, null, null};

   static Piece piece(int i) {
      return AreaScene.overviewCells[i];
   }

   /** The screen point of the centre of mini-game piece i (x when y is false). */
   static int centre(int i, boolean y) {
      Piece p = piece(i);
      // Piece bounds are in map space; the view offset gives the screen point. For example, left
      // 10, right 30 and viewX 40 give x 60.
      return y ? (p.top + p.bottom) / 2 + AreaScene.viewY : (p.left + p.right) / 2 + AreaScene.viewX;
   }

   static void tapPiece(int i) {
      tap(centre(i, false), centre(i, true));
   }

   static int rally(String name) {
      return (Integer) get(RallyGame.class, name);
   }

   /** Runs frames until cond, each one half a second on RallyGame's clock (its waits last 1.5-2 s). */
   static boolean later(BooleanSupplier cond) {
      for (int i = 0; i < 300 && !cond.getAsBoolean(); i++) {
         set(RallyGame.class, "lastTime", (Long) get(RallyGame.class, "lastTime") - 500);
         frames(1);
      }
      return cond.getAsBoolean();
   }

   /** Opens the mini game of cell src as AreaScene.handleCellAction's type-8 branch does. */
   static void open(int src) {
      AreaScene.loadOverview();
      AreaScene.layoutOverview();
      AreaScene.viewingOverview = true;
      RallyGame.sourceCell = src;
   }

   /** Talks to cell c: taps through the lines of the dialogue, then closes the task panel. */
   static void talk(int c) {
      tapCell(c);
      assertTrue(until(() -> GameScreen.textPanelOpen, 60));
      for (int i = 0; i < 12 && GameScreen.textPanelOpen; i++) {
         tap(120, 160);
         frames(3);
      }
      closeBubbles();
   }

   /** Whether the links of the source cell src are applied: its tasks done, its cells changed. */
   static boolean linked(int src) {
      Piece s = AreaScene.cells[src];
      // events[0] is the task that the source's link strikes.
      boolean on = GameScreen.completedTasks.indexOfInt(s.events[0]) >= 0;
      for (int i : s.showList) {
         on &= AreaScene.cells[i].visible;
      }
      for (int i : s.hideList) {
         on &= !AreaScene.cells[i].visible;
      }
      for (int i : s.disableList) {
         on &= !AreaScene.cells[i].enabled;
      }
      return on;
   }

   /**
    * Mode 5: serves, then drags the left paddle (5) to where the ball (7) will be when the paddle's
    * move counts (two frames on), or away from it.
    */
   static void paddle(boolean hit) {
      int y = -1;
      // Stops after 3000 frames, when the overview closes (a loss), or when the score reaches the
      // goal.
      for (int f = 0; f < 3000 && AreaScene.viewingOverview && RallyGame.score < AreaTable.goalCounts[5]; f++) {
         if (piece(1).enabled) {
            // Releases the previous press so the press below is a new one on the paddle.
            if (y >= 0) {
               Main.screen.pointerReleased(120, y);
            }
            tap(120, 145);
            Main.screen.pointerPressed(120, y = 145);
         }
         // The aim is kept 5 px inside piece 1's top and bottom.
         int top = piece(1).top + AreaScene.viewY + 5;
         int bottom = piece(1).bottom + AreaScene.viewY - 5;
         // The ball's centre plus two frames of vertical motion. For example, speed 10 at angle 30
         // moves 5 px a frame, so the aim is 10 px lower.
         int aim = centre(7, true) + 2 * (int) (rally("speed") * Math.sin(Math.toRadians(rally("angle"))));
         // An aim past an edge is mirrored back inside. For example, top 40 and aim 34 give 46.
         aim = aim < top ? 2 * top - aim : aim > bottom ? 2 * bottom - aim : aim;
         if (!hit) {
            // To lose, the paddle goes to the edge on the far side of the aim.
            aim = aim < (top + bottom) / 2 ? bottom : top;
         }
         // y follows the held pointer. The drag moves it by the gap between the aim and the
         // paddle's centre.
         Main.screen.pointerDragged(120, y += aim - centre(5, true));
         set(RallyGame.class, "lastTime", (Long) get(RallyGame.class, "lastTime") - 500);
         frames(1);
      }
      Main.screen.pointerReleased(120, y);
      frames(2);
   }

   /** Plays mode a to its win as the data notes tell. */
   static void win(int a) {
      if (TAPS[a] != null) {
         for (int i : TAPS[a]) {
            tapPiece(i);
         }
      } else if (a == 5) {
         paddle(true);
      } else if (a == 7) {
         // Drags pieces 7-9 each onto its target.
         for (int i = 7; i <= 9; i++) {
            // effectId names the target piece. The drop point is shifted by the offset between the
            // two top-left corners.
            Piece t = piece(piece(i).effectId);
            drag(centre(i, false), centre(i, true), centre(i, false) + t.left - piece(i).left, centre(i, true) + t.top - piece(i).top);
         }
      } else if (a == 9) {
         // Draws a card from the deck (1) and puts it on its slot, three times.
         for (int n = 1; n <= 3; n++) {
            tapPiece(1);
            // selectedIndex is the drawn card; its effectId names its slot.
            tapPiece(piece(RallyGame.selectedIndex).effectId);
            final int score = n;
            // The score counts the cards placed. The wait runs on RallyGame's clock.
            assertTrue(later(() -> RallyGame.score == score));
         }
      } else {
         // Start (2); after each playback, taps the pads in the order they lit (piece 1's hideList).
         tapPiece(2);
         for (int n = 1; n <= 3; n++) {
            // activeSlot is -1 once the playback has ended and taps count.
            assertTrue(later(() -> rally("activeSlot") == -1));
            for (int i : piece(1).hideList) {
               tapPiece(i);
            }
            assertEquals(n, RallyGame.score);
         }
      }
   }

   /**
    * Each mode 0-10 from its cell or item, OK in the start dialog, won: score at the goal, closed,
    * links of the source applied, award 13 + level. Areas 0 (a cell on the map), 3 (an item used on
    * a cell) and 4 (an item tapped in the inventory) start it as a player does; the others open it
    * as the type-8 branch does.
    */
   @Test
   public void winEveryMode() throws Exception {
      for (int a = 0; a <= 10; a++) {
         start();
         level(a);
         int src = SOURCE[a];
         if (a == 0) {
            tapButton(1);
            talk(17);
            tapCell(src);
         } else if (a == 3) {
            tapCell(6);
            assertTrue(until(() -> AreaScene.cells[8].visible, 60));
            closeBubbles();
            tapCell(8);
            assertTrue(until(() -> GameScreen.itemCells.indexOfInt(src) >= 0, 60));
            closeBubbles();
            tapItem(src);
            tapCell(15);
         } else if (a == 4) {
            talk(4);
            tapCell(6);
            assertTrue(until(() -> GameScreen.itemCells.indexOfInt(src) >= 0, 60));
            closeBubbles();
            tapItem(src);
         } else {
            open(src);
         }
         assertTrue("area " + a, AreaScene.viewingOverview);
         // Links are not yet applied, so the check after the win shows the win applied them.
         assertFalse(linked(src));
         // A cell's text may show beside the start dialog; then OK.
         closeBubbles();
         tapButton(1);
         // OK must have closed the start dialog before play.
         assertFalse(GameScreen.miniDialogOpen);
         win(a);
         assertEquals("area " + a, AreaTable.goalCounts[a], RallyGame.score);
         // The end text, then the map.
         assertTrue(until(() -> GameScreen.textPanelOpen, 5));
         closeBubbles();
         assertFalse(AreaScene.viewingOverview);
         assertTrue("area " + a, linked(src));
         // Award 13 + a records the level a that earned it.
         assertEquals(a, MainMenuScreen.profile.awardLevels[13 + a]);
      }
   }

   /** Modes 1 and 5 lost (pieces 5, 8, 6; the paddle kept off the ball), and a skip by MISS. */
   @Test
   public void loseAndSkip() throws Exception {
      for (int a : new int[]{1, 5}) {
         start();
         level(a);
         open(SOURCE[a]);
         tapButton(1);
         if (a == 1) {
            for (int i : new int[]{5, 8, 6}) {
               tapPiece(i);
            }
         } else {
            paddle(false);
         }
         assertTrue("area " + a, until(() -> !AreaScene.viewingOverview, 20));
         // A loss goes back to play (6) with no links applied and award -1.
         assertEquals(6, GameScreen.state);
         assertFalse(linked(SOURCE[a]));
         assertEquals(-1, MainMenuScreen.profile.awardLevels[13 + a]);
      }
      // MISS skips the game: back to the map with the links applied, without the award.
      start();
      level(9);
      open(SOURCE[9]);
      tapButton(0);
      assertFalse(AreaScene.viewingOverview);
      assertTrue(linked(SOURCE[9]));
      // Award 22 is 13 + 9, the award of mode 9.
      assertEquals(-1, MainMenuScreen.profile.awardLevels[22]);
   }
}
