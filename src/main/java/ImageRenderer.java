/*
 * Loads images on demand and wraps a Graphics together with its DirectGraphics to draw them.
 * getImage fills a slot on first use by trying the resource "/i.png" and falling back to the
 * packed "/image.dat", whose header is an image count followed by count+1 offsets, so image i
 * spans offsets[i] to offsets[i+1]. setGraphics must run before any drawing method, since they all
 * use the stored graphics. The region methods treat an image as a sprite sheet: they clip to a w x
 * h window at x,y and shift the sheet by an offset so the chosen frame shows through.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageRenderer {

   protected Image[] images;
   private Graphics graphics;
   private DirectGraphics directGraphics;
   /**
    * While true, the packed data stays in memory after a fallback load; when false, it is dropped
    * and read again on the next fallback.
    */
   private boolean cacheImages = true;
   private byte[] imageData;
   private int[] imageOffsets;

   protected ImageRenderer(final short imageCount) {
      this.images = new Image[imageCount];
   }

   public final void loadImage(final int i) {
      // Try the separate image file first, then the packed image data
      try {
      images[i] = Image.createImage("/" + i + ".png");
      } catch (Exception e) {
      // If both sources fail, the slot stays null.
      loadImageData();
      try {
      // Length is the next offset minus this one: with offsets {0,120,300}, image 1 is bytes
      // 120..299, 180 bytes long.
      images[i] = Image.createImage(imageData, imageOffsets[i], imageOffsets[i + 1] - imageOffsets[i]);
      } catch (Exception e2) {
      }
      if (!cacheImages) {
         imageData = null;
      }
      }
   }

   private final Image getImage(final int i) {
      if (images[i] == null) {
         loadImage(i);
      }
      return images[i];
   }

   public final int imageWidth(final int i) {
      return getImage(i).getWidth();
   }

   public final int imageHeight(final int i) {
      return getImage(i).getHeight();
   }

   protected final void setGraphics(final Graphics g) {
      graphics = g;
      directGraphics = DirectUtils.getDirectGraphics(g);
   }

   public final void drawImage(final int i, final int x, final int y) {
      graphics.drawImage(getImage(i), x, y, 0);
   }

   public final void drawImageAt(final int i, final int x, final int y, final int w,
         final int h, final int offsetX, final int offsetY) {
      setClipRect(x, y, w, h);
      // Offsets are usually zero or negative: offsetX -30 places sheet column 30 at x.
      drawImage(i, x + offsetX, y + offsetY);
   }

   public final void drawRectOutline(final int x, final int y, final int w, final int h) {
      graphics.drawRect(x, y, w, h);
   }

   public final void fillRect(final int x, final int y, final int w, final int h) {
      graphics.fillRect(x, y, w, h);
   }

   public final void setClipRect(final int x, final int y, final int w, final int h) {
      graphics.setClip(x, y, w, h);
      graphics.clipRect(x, y, w, h);
   }

   public final void resetClip() {
      // A fixed 1000x1000 clip from the current origin, large enough for the whole screen.
      graphics.setClip(0, 0, 1000, 1000);
   }

   public final void setColorRgb(final int r, final int g, final int b) {
      graphics.setColor(r, g, b);
   }

   public final void setColor(final int color) {
      graphics.setColor(color);
   }

   public final void setArgbColor(final int argb) {
      directGraphics.setARGBColor(argb);
   }

   public final void drawLine(final int x1, final int y1,
         final int x2, final int y2) {
      graphics.drawLine(x1, y1, x2, y2);
   }

   public final void translate(final int x, final int y) {
      graphics.translate(x, y);
   }

   // flags: 0 plain, 1 mirrored horizontally, 2 mirrored vertically
   public final void drawTransformedRegion(final int i, final int x, final int y, final int w, final int h,
         final int offsetX, final int offsetY, final int flags) {
      setClipRect(x, y, w, h);
      switch (flags) {
         case 0:
         drawImage(i, x + offsetX, y + offsetY);
         break;
         case 1:
         // The flipped image is placed so that the window shows the same frame mirrored: with
         // offset 0, image width 60 and w 8, it is drawn at x-52, putting the original leftmost 8
         // columns, reversed, inside the window.
         directGraphics
            .drawImage(getImage(i), x - offsetX
                  - getImage(i).getWidth() + w, y + offsetY, 0, DirectGraphics.FLIP_HORIZONTAL);
         break;
         case 2:
         directGraphics
            .drawImage(getImage(i), x + offsetX, y - offsetY
                  - getImage(i).getHeight() + h, 0, DirectGraphics.FLIP_VERTICAL);
         break;
      }
   }

   public final void drawRoundRect(final int x, final int y, final int w, final int h,
         final int arcWidth, final int arcHeight) {
      graphics.drawRoundRect(x, y, w, h, arcWidth, arcHeight);
   }

   private final void loadImageData() {
      if (imageData == null) {
         try {
            final DataInputStream dis = StorageUtil.openResource("/image.dat");
            // One more offset than images, and the last one is the total data size used to size
            // imageData.
            final int offsetCount = dis.readInt() + 1;
            imageOffsets = new int[offsetCount];
            for (int i = 0; i < offsetCount; ++i) {
               imageOffsets[i] = dis.readInt();
            }
            imageData = new byte[imageOffsets[offsetCount - 1]];
            dis.readFully(imageData);
            dis.close();
         } catch (Exception e) {
         }
      }
   }
}
