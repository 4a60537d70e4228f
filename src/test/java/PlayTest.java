import static org.junit.Assert.*;

import org.junit.Test;

/** Playing an area by touch and by keys. */
public class PlayTest extends Harness {
   static boolean shown(int i) {
      return AreaScene.cells[i].visible;
   }

   /** A static field of GameScreen, private ones too. */
   static Object g(String name) {
      return get(GameScreen.class, name);
   }

   /** Scroll, a cell's label, and every kind of cell (area 10, data/areas/110.json). */
   @Test
   public void explore() throws Exception {
      start();
      level(10);
      // A drag scrolls the map; a long one stops at the map's edge.
      int x = AreaScene.viewX;
      drag(150, 160, 100, 160);
      // The map follows the finger one to one: a 50 px drag left gives viewX - 50.
      assertEquals(x - 50, AreaScene.viewX);
      drag(60, 160, 210, 160);
      drag(60, 160, 210, 160);
      // The left edge stops with the map starting just right of the inventory frame, however long
      // the drag.
      assertEquals(GameScreen.inventoryFrame.width, AreaScene.viewX);
      // Inspect: the cat (not yet enabled) tells about itself in a bubble, under its label.
      tapCell(10);
      assertTrue(GameScreen.textPanelOpen);
      assertEquals(10, get(AreaScene.class, "selectedCell"));
      assertEquals("Cat", AreaScene.cells[10].label);
      closeBubbles();
      // Dialogue: four lines, alternately in the mascot's text box and in a bubble at the speaker.
      tapCell(5);
      int bubbles = 0;
      for (int i = 0; i < 8 && GameScreen.textPanelOpen; i++) {
         if ((Boolean) g("speakerBubble")) {
            bubbles++;
            // The bubble is placed at the speaker's (cell 4) screen x.
            assertEquals(AreaScene.cells[4].left + AreaScene.viewX, g("panelX"));
         }
         tap(120, 160);
         frames(3);
      }
      // Two of the four lines are in bubbles, which shows they alternate.
      assertEquals(2, bubbles);
      closeBubbles();
      assertTrue(AreaScene.cells[8].enabled);
      // Reveal: the cushion hides and shows the plate; collect: the plate goes to the inventory.
      tapCell(6);
      assertFalse(shown(6));
      assertTrue(shown(7));
      closeBubbles();
      tapCell(7);
      assertTrue(until(() -> GameScreen.itemCells.indexOfInt(15) >= 0, 60));
      assertFalse(shown(7));
      closeBubbles();
      // Transform: the cupboard opens (8 becomes 9); close-up: its shelves (20 to 23) until Back.
      tapCell(8);
      assertTrue(until(() -> shown(9) && !shown(8), 60));
      closeBubbles();
      tapCell(9);
      // highlightList is set while the close-up is open and is cleared by Back (23).
      assertTrue(until(() -> AreaScene.highlightList != null, 60));
      assertTrue(shown(20) && shown(21) && shown(23));
      closeBubbles();
      tapCell(23);
      assertTrue(until(() -> AreaScene.highlightList == null, 60));
      assertFalse(shown(20) || shown(21));
      // Ambient: the stars play their animation to the end and start it again, by themselves.
      Piece stars = AreaScene.cells[13];
      for (int i = 0; i < 2; i++) {
         assertTrue(until(() -> stars.ready, 5));
         assertTrue(until(() -> !stars.ready, 5));
      }
   }

   /** The task statuses (id, {a} new, {d} done), or with items the inventory's ids, top first. */
   static String list(boolean items) {
      String t = "";
      for (int i = 0; i < (items ? GameScreen.itemCells : GameScreen.taskStatus).size; i++) {
         t += (items ? "" + GameScreen.itemCells.intAt(i) : GameScreen.taskStatus.stringAt(i)) + " ";
      }
      return t.trim();
   }

   static String items() {
      return list(true);
   }

   /** The bonus card: 0 still, 1 turning up, 2 turning down. */
   static int card() {
      return (Byte) g("cardState");
   }

   /** A tap whose release is left for the next frame. */
   static void click(int x, int y) {
      Main.screen.pointerPressed(x, y);
      frames(1);
      Main.screen.pointerReleased(x, y);
   }

   static boolean panel() {
      return (Boolean) g("taskPanelOpen");
   }

   static int score(String name) {
      return (Integer) g(name);
   }

   /**
    * The inventory and the score (area 5, data/areas/105.json): collect, combine,
    * select, use an item on its cell, stars, bonus card, rising score text, misclick timer.
    */
   @Test
   public void inventoryAndScore() throws Exception {
      start();
      level(5);
      tapCell(6);
      assertTrue(AreaScene.showFloatText);
      assertEquals(10, AreaScene.floatTextValue);
      int y = AreaScene.floatTextY;
      frames(1);
      // The score text rises 5 px a frame.
      assertEquals(y - 5, AreaScene.floatTextY);
      assertTrue(until(() -> items().equals("16"), 60));
      assertEquals(1, score("stars"));
      assertEquals(10, score("levelScore"));
      closeBubbles();
      tapCell(7);
      closeBubbles();
      tapCell(8);
      // The two net halves make the net.
      assertTrue(until(() -> items().equals("18"), 80));
      closeBubbles();
      // Select and drop the selection; the net on the padlock is refused, on the boat used.
      tapItem(18);
      assertEquals(0, GameScreen.selectedIndex);
      tapItem(18);
      assertEquals(-1, GameScreen.selectedIndex);
      tapItem(18);
      tapCell(11);
      closeBubbles();
      assertEquals("18", items());
      assertTrue(shown(11));
      // The refused use cost one step of the misclick timer, from 10 to 9.
      assertEquals(9, score("timer"));
      tapItem(18);
      tapCell(9);
      // The key shown by the net is picked up by itself; the key opens the padlock.
      assertTrue(until(() -> items().equals("19"), 80));
      closeBubbles();
      tapItem(19);
      // Five stars flip the bonus card (card state 1 while it turns) to 20 points a star.
      click(AreaScene.cells[11].left + AreaScene.viewX + 4, AreaScene.cells[11].top + AreaScene.viewY + 4);
      assertTrue(until(() -> score("stars") == 5, 40));
      assertEquals(1, card());
      assertTrue(until(() -> !shown(11) && items().isEmpty(), 40));
      assertTrue(AreaScene.cells[12].enabled);
      assertEquals(50, score("levelScore"));
      assertEquals(20, score("bonusValue"));
      closeBubbles();
      // Nine taps on empty ground (after the refused use) run the timer out: 0 stars, 10 a star.
      int x = 300 + AreaScene.viewX;
      y = 250 + AreaScene.viewY;
      // The point is on the map, between the inventory frame and the progress column, so no
      // control or cell takes the tap.
      assertTrue(x > GameScreen.inventoryFrame.width && x < GameScreen.progressColumn.x && y > 0 && y < 290);
      // Each tap takes one off the timer, 8 down to 1.
      for (int i = 8; i > 0; i--) {
         tap(x, y);
         assertEquals(i, score("timer"));
      }
      // The ninth tap runs the timer out: it restarts at 10, stars drop to 0, a star is worth 10
      // again, and the card turns down (2). The level score keeps its 50.
      click(x, y);
      frames(1);
      assertEquals(10, score("timer"));
      assertEquals(0, score("stars"));
      assertEquals(10, score("bonusValue"));
      assertEquals(2, card());
      assertEquals(50, score("levelScore"));
      // More items than the inventory frame shows (added as AreaScene adds a collected item; no
      // level holds that many at once): a drag up scrolls the window down one item a drag event.
      for (int i = 1; i < AreaScene.cells.length; i++) {
         if (AreaScene.cells[i].spriteId > 0 && AreaScene.cells[i].height > 0) {
            GameScreen.addPiece(AreaScene.cells[i], i);
         }
      }
      // firstVisible is the index of the top item shown.
      assertEquals(0, (int) (Integer) get(GameScreen.class, "firstVisible"));
      Sprite frame = GameScreen.inventoryFrame;
      drag(frame.x + 10, frame.y + 200, frame.x + 10, frame.y + 100);
      assertTrue((Integer) get(GameScreen.class, "firstVisible") > 0);
      drag(frame.x + 10, frame.y + 20, frame.x + 10, frame.y + 280);
      assertEquals(0, (int) (Integer) get(GameScreen.class, "firstVisible"));
   }

   /** Tasks from cell messages, struck when done, the task panel and the help button. */
   @Test
   public void taskList() throws Exception {
      start();
      level(5);
      // Task ids, newest first.
      assertEquals("51 50", list(false));
      assertEquals("Talk to the old fisherman", GameScreen.taskTexts.stringAt(0));
      tap((Integer) g("helpX") + 4, (Integer) g("helpY") + 4);
      assertTrue(panel());
      tap(120, 160);
      assertFalse(panel());
      // The talk done strikes 51 and adds 52; the panel opens, and closing it drops 51.
      tapCell(5);
      for (int i = 0; i < 10 && !panel(); i++) {
         tap(120, 160);
         frames(3);
      }
      // 51 is marked done and 52 new. The done entry is dropped only when the panel closes.
      assertEquals("52{a} 51{d} 50", list(false));
      closeBubbles();
      assertEquals("52 50", list(false));
   }

   /** The hint button shows the next useful cell and recharges. */
   @Test
   public void hints() throws Exception {
      start();
      level(5);
      Sprite hint = GameScreen.mascotFrame;
      tap(hint.x + 4, hint.y + 4);
      assertTrue(AreaScene.followingPath);
      assertEquals(5, AreaScene.pathCells[AreaScene.pathStep]);
      // A hint used empties the charge.
      assertEquals(0, score("hintCharge"));
      Piece c = AreaScene.cells[5];
      // The map scrolls until the cell's centre, where the hint pointer is drawn, is in view.
      assertTrue(until(() -> (c.left + c.right) / 2 + AreaScene.viewX > GameScreen.inventoryFrame.width, 30));
      tapCell(6);
      assertEquals("", items());
      tapCell(5);
      assertFalse(AreaScene.followingPath);
      for (int i = 0; i < 10 && AreaScene.cells[5].enabled; i++) {
         tap(120, 160);
         frames(3);
      }
      closeBubbles();
      // The meter fills again; the next hint shows the net half.
      assertTrue(until(() -> (Boolean) g("hintReady"), 600));
      tap(hint.x + 4, hint.y + 4);
      assertEquals(6, AreaScene.pathCells[AreaScene.pathStep]);
   }

   /** Moves the key cursor with the arrow keys until cell i is under it (as its label shows). */
   static void steer(int i) {
      Piece c = AreaScene.cells[i];
      for (int n = 0; n < 60 && (Integer) get(AreaScene.class, "selectedCell") != i; n++) {
         // The distance from the cursor to the cell's centre on screen. Each round moves along the
         // longer axis, held d / 20 frames within 1 to 10. For example, d 150 gives 7 frames.
         int dx = (c.left + c.right) / 2 + AreaScene.viewX - MainMenuScreen.cursor.x;
         int dy = (c.top + c.bottom) / 2 + AreaScene.viewY - MainMenuScreen.cursor.y;
         int d = Math.max(Math.abs(dx), Math.abs(dy));
         hold(d == Math.abs(dx) ? (dx > 0 ? Screen.RIGHT : Screen.LEFT) : (dy > 0 ? Screen.DOWN : Screen.UP), Math.max(1, Math.min(10, d / 20)));
      }
      assertEquals(i, get(AreaScene.class, "selectedCell"));
   }

   /** Keypad play: cursor and edge scroll, fire on cells, soft-key menu, picker, buttons. */
   @Test
   public void keypad() throws Exception {
      start();
      // Set before level(5), so the level starts in keypad mode.
      Device.touchScreen = false;
      level(5);
      // Nothing on the soft-key menu is chosen before the menu is opened.
      frames(1);
      assertFalse("task panel opened by itself", panel());
      assertFalse("hint used by itself", AreaScene.followingPath);
      // The cursor speeds up while a key is held, and scrolls the map at the screen's edge.
      int x = MainMenuScreen.cursor.x;
      hold(Screen.RIGHT, 3);
      // Three held frames move the cursor 2, 3 and 4 px, 9 in all.
      assertEquals(x + 2 + 3 + 4, MainMenuScreen.cursor.x);
      int view = AreaScene.viewX;
      hold(Screen.RIGHT, 30);
      // The cursor reaches the screen edge, where the map scrolls.
      assertTrue(AreaScene.viewX < view);
      // Fire collects the net half under the cursor.
      steer(6);
      key(Screen.FIRE);
      assertTrue(until(() -> items().equals("16"), 60));
      key(Screen.FIRE);
      // The soft-key menu: down opens the task panel, left the inventory picker.
      key(-6);
      key(Screen.DOWN);
      assertTrue(panel());
      key(Screen.FIRE);
      key(-6);
      key(Screen.LEFT);
      assertTrue((Boolean) g("itemPickerOpen"));
      key(Screen.FIRE);
      assertEquals(0, GameScreen.selectedIndex);
      // The right soft key pauses; down focuses Resume, then Settings, and fire opens it.
      key(-7);
      assertEquals(9, GameScreen.state);
      key(Screen.DOWN);
      assertEquals(0, g("focusIndex"));
      key(Screen.DOWN);
      assertEquals(1, g("focusIndex"));
      key(Screen.FIRE);
      assertEquals(24, GameScreen.state);
   }
}
