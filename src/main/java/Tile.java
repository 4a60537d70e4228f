import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image, or an animation strip whose frames sit side by side, either given directly or
 * registered by id in a graphics group (TileMap.load). A tile made from an id that is not
 * registered yet looks it up again on each use, because area cells build their tiles before
 * their group is loaded; until then it is 0 x 0 and draws nothing.
 */
public class Tile {
   /** The whole strip; null once released or while the id is unresolved. */
   public Image image;
   /** The registered id, 0 for a tile made from an image. Ids are below 65000. */
   public int id;
   /** The size of one frame. */
   public int width;
   public int height;
   /** The current frame. */
   public int frame;
   /** Whether draw moves the animation on. */
   public boolean enabled;
   /** Whether the animation starts again after its last frame instead of stopping there. */
   public boolean looping;
   /** Set when the animation has played its last frame; cleared by the owner (or reset). */
   public boolean ended;
   /** Frame count, 0 while the id is unresolved. */
   int frames;
   /** Where the definition places the tile; added to every draw point. */
   int placeX;
   int placeY;
   /** Whether the definition's place is ignored. */
   private boolean atOrigin;

   /** A one-frame tile of the whole image at 0,0. */
   public Tile(Image image) {
      // A null image is allowed: the tile stays 0 x 0 and draws nothing.
      this.image = image;
      frames = 1;
      if (image != null) {
         width = image.getWidth();
         height = image.getHeight();
      }
   }

   /**
    * The graphic registered under id. With atOrigin false it is drawn at the place its definition
    * gives (for an area cell, the cell's place on the map) shifted by the draw point; with
    * atOrigin true the draw point is where it goes.
    */
   public Tile(int id, boolean atOrigin) {
      this.id = id;
      this.atOrigin = atOrigin;
      resolve();
   }

   /** Takes image, frame size, frame count and place from the registry once the id is there. */
   private void resolve() {
      Tile def;
      // frames is 0 only for an id not yet found. A tile made from an image, or one that was
      // released, has frames of 1 and never looks its id up again.
      if (frames == 0 && (def = TileMap.find(id)) != null) {
         image = def.image;
         width = def.width;
         height = def.height;
         frames = def.frames;
         if (!atOrigin) {
            placeX = def.placeX;
            placeY = def.placeY;
         }
      }
   }

   /** The number of frames, at least 1. */
   public int frameCount() {
      resolve();
      // Answers 1 even while frames is still 0.
      return frames > 0 ? frames : 1;
   }

   /** Whether drawing moves the animation on; a Sprite answers with its own flag. */
   boolean running() {
      return enabled;
   }

   /**
    * Draws the current frame at x, y (plus the definition's place), then, while running, moves to
    * the next frame. After the last frame it sets ended and either starts again (looping) or
    * stays there; a one-frame animation so ends on its first draw.
    */
   public void draw(Graphics g, int x, int y) {
      // The frame drawn is the one before this draw's step.
      paint(g, x, y, 0);
      if (running()) {
         // With two frames: the first draw moves from 0 to 1. The second sets ended, then stays on
         // frame 1, or goes back to 0 when looping.
         if (frame < frames - 1) {
            frame++;
         } else {
            ended = true;
            if (looping) {
               frame = 0;
            }
         }
      }
   }

   /** Draws the current frame at x, y turned by a MIDP transform code (the TRANS_* values of lcdui.game.Sprite). */
   public void drawTransformed(Graphics g, int x, int y, int transform) {
      paint(g, x, y, transform);
   }

   /** Draws the current frame with the given transform, if there is anything to draw. */
   private void paint(Graphics g, int x, int y, int transform) {
      resolve();
      // An unresolved tile (frames 0) or a released one (image null) draws nothing.
      if (image != null && width > 0 && frame < frames) {
         // Frames sit left to right in the strip: frame 2 of a 16-wide strip starts at x 32.
         g.drawRegion(image, frame * width, 0, width, height, transform, x + placeX, y + placeY, Graphics.TOP | Graphics.LEFT);
      }
   }

   /** Drops the image; the tile draws nothing afterwards. */
   public void release() {
      image = null;
      // A frame count of 1 stops resolve from fetching the image again.
      frames = 1;
   }
}
