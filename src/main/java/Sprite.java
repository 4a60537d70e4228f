import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A positioned interface element: a Tile with a place on the screen, an optional clip rectangle
 * and an animation that runs while active (true from the start).
 */
public class Sprite extends Tile {
   /** The place draw(g) uses. */
   public int x;
   public int y;
   /** Whether the animation runs. */
   public boolean active = true;
   /** Set when a non-looping animation has played its last frame; cleared by reset. */
   public boolean finished;
   /** The clip rectangle in screen coordinates, or null for none. */
   private int[] clipArea;

   /** An empty sprite: 0 x 0, draws nothing. */
   public Sprite() {
      // A null image leaves width and height at 0 with one frame, and paint skips a null image.
      super(null);
   }

   /** The graphic registered under id, at 0,0. */
   public Sprite(int id) {
      // The draw point is where the graphic goes; the definition's place is ignored.
      super(id, true);
   }

   /** The graphic registered under id, at x, y. */
   public Sprite(int id, int x, int y) {
      super(id, true);
      setPosition(x, y);
   }

   /** A one-frame sprite of the whole image at x, y. */
   public Sprite(Image image, int x, int y) {
      super(image);
      setPosition(x, y);
   }

   /** Moves the sprite to x, y. */
   public void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   /** Starts or stops the animation (on buttons, the pressed look). */
   public void setActive(boolean active) {
      this.active = active;
   }

   /** Whether the animation starts again after its last frame. */
   public void setLooping(boolean looping) {
      this.looping = looping;
   }

   /** Back to the first frame, not finished. */
   public void reset() {
      frame = 0;
      // Clearing ended as well matters: otherwise the next drawAt would set finished again at
      // once.
      ended = finished = false;
   }

   /**
    * Limits what draw and drawAt paint to this rectangle in screen coordinates. It moves and
    * resizes nothing: x, y, width and height stay as they are.
    */
   public void setClip(int x, int y, int width, int height) {
      if (clipArea == null) {
         // The array is allocated once and reused by later calls.
         clipArea = new int[4];
      }
      clipArea[0] = x;
      clipArea[1] = y;
      clipArea[2] = width;
      clipArea[3] = height;
   }

   /** A sprite animates while active. */
   boolean running() {
      // For a sprite, the animation follows active, and Tile.enabled has no effect.
      return active;
   }

   /** Draws at the sprite's own place. */
   public void draw(Graphics g) {
      drawAt(g, x, y);
   }

   /** Draws at x, y, ignoring the sprite's own place, clipped to the clip area if set. */
   public void drawAt(Graphics g, int x, int y) {
      int[] clip = null;
      if (clipArea != null) {
         // clipRect intersects with the current clip, so the old clip is saved first and restored
         // after drawing.
         clip = saveClip(g);
         g.clipRect(clipArea[0], clipArea[1], clipArea[2], clipArea[3]);
      }
      draw(g, x, y);
      if (clip != null) {
         restoreClip(g, clip);
      }
      // This is recomputed on every draw, so a looping sprite never reports finished. A two-frame
      // sprite is finished after its second draw.
      finished = ended && !looping;
   }

   /** The clip of g as {x, y, width, height}. */
   public static int[] saveClip(Graphics g) {
      return new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
   }

   /** Sets the clip of g back to one saveClip returned. */
   public static void restoreClip(Graphics g, int[] clip) {
      g.setClip(clip[0], clip[1], clip[2], clip[3]);
   }
}
