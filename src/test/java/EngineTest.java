import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the engine classes rest on, through the real classes. */
public class EngineTest {
   /** Images and fonts need a MicroEmulator device; the headless one, without a MIDlet. */
   @BeforeClass
   public static void device() throws Exception {
      // This runs once per JVM: a Harness test may already have set a device.
      if (org.microemu.device.DeviceFactory.getDevice() == null) {
         // Headless keeps its context in a private field, so it is read through reflection.
         Field context = org.microemu.app.Headless.class.getDeclaredField("context");
         context.setAccessible(true);
         org.microemu.device.DeviceFactory.setDevice(org.microemu.device.impl.DeviceImpl.create((org.microemu.EmulatorContext) context.get(new org.microemu.app.Headless()),
               EngineTest.class.getClassLoader(), org.microemu.device.impl.DeviceImpl.RESIZABLE_LOCATION, org.microemu.device.j2se.J2SEDevice.class));
      }
   }

   /** A task status "12{a}" counts as 12; insert puts at the index, removeAt closes the gap. */
   @Test
   public void itemList() {
      ItemList list = new ItemList();
      list.addInt(5);
      list.add("12{a}");
      list.add("-3{d}");
      // The text after the number is ignored, so "12{a}" is found as 12.
      assertEquals(1, list.indexOfInt(12));
      assertEquals(12, list.intAt(1));
      assertEquals(-3, list.intAt(2));
      // Inserts the value 1 at index 0: [1, 5, "12{a}", "-3{d}"].
      list.insertInt(1, 0);
      // Then "7" goes in at index 2: [1, 5, "7", "12{a}", "-3{d}"]. removeAt(1) then drops the 5.
      list.insert("7", 2);
      list.removeAt(1);
      assertEquals(Arrays.asList("1", "7", "12{a}", "-3{d}"), Arrays.asList(list.stringAt(0), list.stringAt(1), list.stringAt(2), list.stringAt(3)));
      assertEquals(4, list.size);
      assertEquals(-1, list.indexOfInt(5));
   }

   /** wrap breaks only between words (a long word keeps a line of its own) and at each '^'. */
   @Test
   public void wrap() {
      Font font = Font.getDefaultFont();
      BitmapFont text = new BitmapFont(font, 0);
      // The width fits "aa bb" exactly. The twelve c's are wider and keep their own line, and "^^"
      // gives one empty line.
      assertEquals(Arrays.asList("aa bb", "cccccccccccc", "dd", "", "ee"), text.wrap("aa bb cccccccccccc dd^^ee", font.stringWidth("aa bb")));
   }

   /** A missing key comes back as itself, in the area table and in the shared one. */
   @Test
   public void missingKey() {
      new Translations("/trans/translate0", true, false);
      // This depends on the shipped translate0 file.
      assertEquals("Doormat", Translations.get("T0_1", false));
      assertEquals("T0_NONE", Translations.get("T0_NONE", false));
      assertEquals("NO_SUCH_KEY", Translations.getOrDefault("NO_SUCH_KEY", "x", true));
   }

   /** An animation stops on its last frame and says so; a looping one starts again. */
   @Test
   public void animationEnd() {
      TileMap.load(3);
      Graphics g = Image.createImage(40, 40).getGraphics();
      // 3002: the dialog icon, two frames (data/graphics.json).
      Tile once = new Tile(3002, true);
      once.enabled = true;
      // The first draw moves from frame 0 to 1 and has not ended; the second sets ended; the third
      // stays on frame 1.
      once.draw(g, 0, 0);
      assertFalse(once.ended);
      once.draw(g, 0, 0);
      once.draw(g, 0, 0);
      assertEquals(1, once.frame);
      assertTrue(once.ended);
      Tile loop = new Tile(3002, true);
      loop.enabled = loop.looping = true;
      loop.draw(g, 0, 0);
      loop.draw(g, 0, 0);
      // A looping tile is back on frame 0 after its second draw.
      assertEquals(0, loop.frame);
      // A sprite is active from the start, so it animates without enabled being set.
      Sprite hud = new Sprite(3002);
      hud.draw(g);
      assertFalse(hud.finished);
      hud.draw(g);
      assertTrue(hud.finished);
      hud.reset();
      assertFalse(hud.finished);
   }

   /** setClip clips what is drawn, moves and resizes nothing, and leaves the clip as it was. */
   @Test
   public void clip() {
      Image red = Image.createImage(10, 10);
      Graphics paint = red.getGraphics();
      paint.setColor(0xFF0000);
      paint.fillRect(0, 0, 10, 10);
      Image screen = Image.createImage(30, 30);
      Graphics g = screen.getGraphics();
      Sprite sprite = new Sprite(red, 10, 10);
      // The clip covers x 5 to 15 and y 5 to 25, and the sprite covers 10 to 20. The red area is x
      // 10 to 14 and y 10 to 19.
      sprite.setClip(5, 5, 10, 20);
      sprite.draw(g);
      assertEquals(Arrays.asList(10, 10, 10, 10), Arrays.asList(sprite.x, sprite.y, sprite.width, sprite.height));
      assertEquals(0xFF0000, pixel(screen, 12, 15));
      // x 15 is outside the clip, so the pixel keeps the white of a new image.
      assertEquals(0xFFFFFF, pixel(screen, 15, 15));
      g.setColor(0x0000FF);
      // Filling after the draw reaches (25, 25) only because the sprite restored the full clip.
      g.fillRect(0, 0, 30, 30);
      assertEquals(0x0000FF, pixel(screen, 25, 25));
   }

   static int pixel(Image image, int x, int y) {
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      // Alpha is masked off, so colours compare as 0xRRGGBB.
      return rgb[0] & 0xFFFFFF;
   }

   /** The shipped pak's images come in file order: their sizes follow data/graphics.json "pak". */
   @Test
   public void pakOrder() throws Exception {
      // The regex takes the first two numbers of each slot, only from the "pak" section up to its
      // first "]],".
      Matcher slot = Pattern.compile("\\[(\\d+), (\\d+)").matcher(new String(Files.readAllBytes(Paths.get("data/graphics.json")), "UTF-8").split("\"pak\":")[1].split("]],")[0]);
      Tile[] tiles = new PakReader(Resources.open("/objs/paks/tiles.pak")).read();
      int n = 0;
      for (; slot.find(); n++) {
         assertEquals("slot " + n, slot.group(1) + "x" + slot.group(2), tiles[n].width + "x" + tiles[n].height);
      }
      // The number of slots in data/graphics.json.
      assertEquals(21, n);
      assertEquals(n, tiles.length);
   }
}
