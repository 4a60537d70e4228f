import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The score ranking against the server stand-in, and the payment menu. */
public class RankingTest extends Harness {
   static int port;
   static String jad;

   /** The stand-in on a free port, and the shipped JAD pointing Ranking-URL at it. */
   @BeforeClass
   public static void server() throws Exception {
      try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
         port = socket.getLocalPort();
      }
      RankingServer.start(port);
      File file = File.createTempFile("ranking", ".jad");
      file.deleteOnExit();
      String text = new String(Files.readAllBytes(Paths.get("src/main/jad/Program.jad")), "UTF-8");
      Files.write(file.toPath(), text.replaceAll("Ranking-URL: .*", "Ranking-URL: http://localhost:" + port + "/ranking").getBytes("UTF-8"));
      jad = file.getPath();
   }

   @AfterClass
   public static void stop() {
      RankingServer.stop();
   }

   static String t(String key) {
      return Translations.get(key, true);
   }

   /** The texts of the dialog on screen, its lines joined by spaces. */
   static String shown() throws Exception {
      Field lines = Dialog.class.getDeclaredField("lines");
      lines.setAccessible(true);
      StringBuilder text = new StringBuilder();
      for (Vector v : (Vector[]) lines.get(get(GameScreen.class, "dialog"))) {
         for (Object line : v) {
            text.append(line).append(' ');
         }
      }
      return text.toString();
   }

   /**
    * Taps YES, which holds the game thread in the registration form (so the frames run on a thread
    * of their own), fills the form as a player would and chooses OK.
    */
   static void form(boolean login, String name, String password) throws Exception {
      // YES blocks its thread until the form is done, so the tap runs on its own thread while this
      // one fills the form.
      Thread player = new Thread(() -> tapButton(0));
      player.start();
      Display display = Display.getDisplay(Main.instance);
      // Polls up to 5 s for the form to be shown.
      for (int i = 0; i < 500 && !(display.getCurrent() instanceof RegistrationForm); i++) {
         Thread.sleep(10);
      }
      RegistrationForm form = (RegistrationForm) display.getCurrent();
      ((TextField) form.get(0)).setString(name);
      ((TextField) form.get(1)).setString(password);
      ((ChoiceGroup) form.get(2)).setSelectedIndex(login ? 0 : 1, true);
      // getCommands is not public, so it is reached by reflection to find the form's OK command.
      Method commands = Displayable.class.getDeclaredMethod("getCommands");
      commands.setAccessible(true);
      for (Object c : (Vector) commands.invoke(form)) {
         if (((Command) c).getCommandType() == Command.OK) {
            form.commandAction((Command) c, form);
         }
      }
      // Waits up to 10 s for the blocked tap. The game screen must then be current again.
      player.join(10000);
      assertSame(Main.screen, display.getCurrent());
   }

   /**
    * A finished level's SEND, the form; no connection, a wrong login and the retry
    * question; registering; the score sent and the ranks the stand-in computed; back to the menu.
    */
   @Test
   public void ranking() throws Exception {
      start("--propertiesjad", jad);
      level(0);
      tapButton(1);
      // Shortcut: the level ends as when its last task is struck (GameScreen.purgeTasks).
      AreaScene.levelEnding = true;
      AreaScene.waitFrames = 0;
      assertTrue(until(() -> GameScreen.state == 8, 40));
      int score = MainMenuScreen.profile.totalScore;
      assertTrue(score > 0);
      tapButton(1);
      assertEquals(17, GameScreen.state);
      RankingServer.stop();
      form(false, "ann", "pw");
      assertEquals(20, GameScreen.state);
      assertTrue(shown(), shown().contains(t("AUTHNOCONNECT")));
      RankingServer.start(port);
      form(true, "ann", "pw");
      assertEquals(20, GameScreen.state);
      assertTrue(shown(), shown().contains(t("SRVRET3")));
      form(false, "ann", "pw");
      assertEquals(19, GameScreen.state);
      assertTrue(MainMenuScreen.profile.registered);
      // The score cannot be sent: the question to try again.
      RankingServer.stop();
      tapButton(0);
      assertEquals(22, GameScreen.state);
      assertTrue(shown(), shown().contains(t("SEND_BAD_STR")));
      // The restarted stand-in has forgotten everything (it keeps it in memory): ann again, and
      // one player above her and one below.
      RankingServer.start(port);
      RankingServer.register("ann", "pw");
      RankingServer.register("bob", "b");
      RankingServer.register("cid", "c");
      // One score above and one below ann's puts her second.
      RankingServer.submit("bob", "b", score + 1, System.currentTimeMillis());
      RankingServer.submit("cid", "c", score - 1, System.currentTimeMillis());
      tapButton(0);
      assertEquals(23, GameScreen.state);
      for (String key : new String[]{"STR_GLOBAL", "STR_MONTH", "STR_WEEK"}) {
         // Each board's label followed by rank 2.
         assertTrue(shown(), shown().contains(t(key) + 2));
      }
      // Close, then the awards of the level (no wrong tap, no hint) and their Close: the free
      // game is over (nextScreen 10), back to the main menu.
      tapButton(0);
      assertEquals(15, GameScreen.state);
      tapButton(0);
      assertTrue(until(() -> Main.mode == Main.MENU, 5));
   }

   /** Pause menu, payment menu, an offer, YES: the billing stand-in leaves it unpaid. */
   @Test
   public void payment() throws Exception {
      start("--propertiesjad", jad);
      level(1);
      Sprite pause = GameScreen.pauseButton;
      tap(pause.x + 4, pause.y + 4);
      tapButton(3);
      assertEquals(31, GameScreen.state);
      tapButton(2);
      assertEquals(32, GameScreen.state);
      assertTrue(shown(), shown().contains(t("MPAYTXT_")));
      tapButton(0);
      assertEquals(31, GameScreen.state);
      // The offer stays unpaid, so purchase 1 is still false.
      assertFalse(MainMenuScreen.profile.purchases[1]);
      // Back, back to the pause menu.
      tapButton(0);
      assertEquals(9, GameScreen.state);
   }
}
