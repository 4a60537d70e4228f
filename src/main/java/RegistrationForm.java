import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The ranking account form: a name, a password and a choice between logging in and registering,
 * with OK and Cancel. show() puts it on the display and holds the game thread until the player
 * answers, then gives the display back to the game canvas. The name and password last confirmed are
 * kept in the game's record store, so Server can send a score in a later run.
 */
public final class RegistrationForm extends Form implements CommandListener {
   /** True when the player answered the last form with OK, false after Cancel. */
   public static boolean confirmed;
   /** The name Server sends, or null before any was entered. */
   static String name;
   /** The password Server sends, or null before any was entered. */
   static String password;
   /** True when the player chose to log in, false to register. */
   private static boolean login;
   private final TextField nameField;
   private final TextField passwordField;
   private final ChoiceGroup modeChoice;
   private final Command okCommand;
   /** Set by the first command, which ends show(). */
   private boolean answered;

   static {
      try {
         // The record is two writeUTF strings, name then password, the order commandAction writes.
         // A missing or short record leaves the fields null, and the form then preselects
         // register.
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameConfig.read(GameConfig.ACCOUNT_RECORD)));
         name = in.readUTF();
         password = in.readUTF();
      } catch (Exception e) {
         // No account stored yet.
      }
   }

   /** Builds the form filled with the stored account; log in is preselected when there is one. */
   public RegistrationForm() {
      super(Translations.get("REGISTRATION", true));
      // A TextField rejects initial text longer than its maximum of 16, so a longer stored entry
      // makes this constructor throw.
      append(nameField = new TextField(Translations.get("REG_NAME", true), name, 16, TextField.ANY));
      append(passwordField = new TextField(Translations.get("REG_PASSWORD", true), password, 16, TextField.PASSWORD));
      append(modeChoice = new ChoiceGroup(null, Choice.EXCLUSIVE, new String[]{Translations.get("REG_LOGIN", true), Translations.get("REG_REGISTER", true)}, null));
      // Index 0 is log in and 1 is register, the order of the array above.
      modeChoice.setSelectedIndex(name == null ? 1 : 0, true);
      addCommand(okCommand = new Command(Translations.get("BUTTON_OK_TXT", true), Command.OK, 1));
      addCommand(new Command(Translations.get("BUTTON_CANCEL_TXT", true), Command.CANCEL, 2));
      setCommandListener(this);
   }

   /** Shows the form and waits for OK or Cancel; must not be called on the event thread. */
   public void show() {
      // Cleared first, so Cancel or an interrupt leaves it false.
      confirmed = false;
      Display display = Display.getDisplay(Main.instance);
      display.setCurrent(this);
      synchronized (this) {
         // The loop waits out spurious wakeups. answered is never cleared, so a second show() on
         // the same form returns at once.
         while (!answered) {
            try {
               // commandAction arrives on the event thread, so waiting on that thread would never
               // end.
               wait();
            } catch (InterruptedException e) {
               break;
            }
         }
      }
      // The game canvas comes back whether the player answered or the wait was interrupted.
      display.setCurrent(Main.screen);
   }

   /** OK takes and stores the entries; either command releases show(). */
   public void commandAction(Command command, Displayable displayable) {
      // Only OK is kept for comparison; every other command just releases show().
      if (command == okCommand) {
         name = nameField.getString();
         password = passwordField.getString();
         login = modeChoice.getSelectedIndex() == 0;
         try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(name);
            out.writeUTF(password);
            GameConfig.write(GameConfig.ACCOUNT_RECORD, bytes.toByteArray());
         } catch (Exception e) {
            // Not stored: the account lasts for this run only.
         }
         // Set even when storing failed, since the entries still serve this run.
         confirmed = true;
      }
      synchronized (this) {
         // Set under the monitor show() waits on, so the change cannot slip between its check and
         // its wait.
         answered = true;
         notifyAll();
      }
   }

   /** True when the last confirmed form chose logging in rather than registering. */
   public static boolean isLogin() {
      return login;
   }
}
