/*
 * Runs the game loop on its own thread and passes painting, key events and updates to the scene at
 * scenes[currentIndex]. start launches the thread and shows the canvas; each run cycle calls tick
 * updatesPerFrame+1 times, repaints, waits for the paint, then sleeps out the rest of the cycle.
 * paint, the key handlers and tick are synchronized on the canvas, so a scene is not updated while
 * it is being painted. hideNotify and showNotify pause and resume the loop, and setLayout centres
 * a 176x208 area whose margins paint fills with a border colour. Subclasses fill scenes and
 * implement setScene.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameCanvas extends FullCanvas implements Runnable {

   /**
    * Index of the active scene; every dispatch method reads scenes[currentIndex], so that slot
    * must be filled before start.
    */
   public byte currentIndex;
   protected Scene[] scenes;
   public ImageBank renderer;
   private static Random random;
   /**
    * Milliseconds per update; one loop cycle lasts frameDelay*(updatesPerFrame+1) ms.
    */
   public int frameDelay = 100;
   private MIDlet midlet;
   protected boolean stopped;
   protected boolean paused;
   protected boolean resumed;
   private boolean fullScreen = true;
   private int updatesPerFrame;
   protected static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   private int offsetX;
   private int offsetY;
   private int color;

   public GameCanvas(final MIDlet midlet, final short imageCount, final short soundCount) {
      this.midlet = midlet;
      this.renderer = new ImageBank(imageCount);
      // No reference to the SoundManager is kept here.
      new SoundManager(soundCount, Display.getDisplay(midlet));
   }

   public final void start() {
      (new Thread(this)).start();
      Display.getDisplay(midlet).setCurrent(this);
   }

   public abstract void setScene(final byte index);

   protected final synchronized void pauseScene() {
      scenes[currentIndex].pause();
   }

   protected final synchronized void paint(final Graphics g) {
      g.setFont(font);
      renderer.graphics = g;
      renderer.translate(offsetX, offsetY);
      scenes[currentIndex].paint(renderer);
      // Translation is undone and the clip widened so the margins are drawn in screen coordinates,
      // in the colour stored by setLayout.
      if ((offsetY > 0) || (offsetX > 0)) {
         renderer.translate(-offsetX, -offsetY);
         renderer.setClip(0, 0, getWidth(), getHeight());
         renderer.setColor(color);
      }
      if (offsetY > 0) {
         // Top border
         renderer.fillRectangle(0, 0, getWidth(), offsetY);
         // Bottom border
         renderer.fillRectangle(0, 208 + offsetY, getWidth(), offsetY + 1);
      }
      if (offsetX > 0) {
         // Left border
         renderer.fillRectangle(0, offsetY, offsetX, 208);
         // Right border
         renderer.fillRectangle(offsetX + 176, offsetY, offsetX + 1, 208);
      }
   }

   protected final synchronized void keyReleased(final int keyCode) {
      scenes[currentIndex].onKeyReleased(keyCode);
   }

   protected final synchronized void keyPressed(final int keyCode) {
      scenes[currentIndex].onKeyPressed(keyCode);
   }

   protected final synchronized void tick() {
      scenes[currentIndex].update();
   }

   public final void run() {
      while (!stopped) {
         // Sleep the remaining time before the next update tick
         final int delay = frameDelay * (updatesPerFrame + 1);
         final long startTime = System.currentTimeMillis();
         if (!paused) {
            if (resumed) {
               resumed = false;
            }

            for (int i = 0; i <= updatesPerFrame; ++i) {
               tick();
            }

            repaint();
            // Blocks until paint finishes, so elapsed includes drawing time.
            serviceRepaints();
         }
         final long elapsed = System.currentTimeMillis() - startTime;
         if (elapsed < delay) {
            try {
               Thread.sleep(delay - elapsed);
            } catch (Exception e) {
            }
         }
      }
      // Reached after stop sets stopped and the current cycle ends.
      midlet.notifyDestroyed();
   }

   /**
    * Returns 0..max-1: with max 3, value%4 lies in 0..3, zeros are redrawn, leaving 1..3, then 1
    * is subtracted. The generator is seeded from the clock on first use.
    */
   public static final int randomInt(final int max) {
      if (random == null) {
         random = new Random(System.currentTimeMillis());
      }
      int value = Math.abs(random.nextInt()) % (max + 1);
      while (value == 0) {
         value = Math.abs(random.nextInt()) % (max + 1);
      }
      return value - 1;
   }

   public final void stop() {
      stopped = true;
   }

   protected final void hideNotify() {
      paused = true;
      pauseScene();
   }

   protected final void showNotify() {
      // After a pause only the resume flag is set; otherwise the layout is reapplied to recompute
      // offsets for the current screen size.
      if (paused) {
         paused = false;
         resumed = true;
      } else {
         setLayout(fullScreen, color);
      }
   }

   public final void setLayout(final boolean fullScreen, final int color) {
      this.fullScreen = fullScreen;
      if (this.fullScreen) {
         // Center the 176x208 game area on the screen
         offsetX = (getWidth() - 176) / 2;
         offsetY = (getHeight() - 208) / 2;
         this.color = color;
      } else {
         offsetX = 0;
         offsetY = 0;
      }
   }
}
