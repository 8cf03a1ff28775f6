/*
 * Loads images and tone sounds, draws to the screen, plays sounds and keeps the sound and
 * vibration switches in a record store, all through one shared instance. Images come from a packed
 * /image.dat with a fallback to per-index PNG resources. They load lazily on first draw or
 * measure, through a Graphics that setGraphics must supply before any draw call. Sounds are
 * decoded on demand from /sound.dat, and at most one is tracked as current. The static looping
 * flag, the listener callback and a retry thread work together to keep that sound playing. Text
 * helpers measure with the game's font, then wrap, align and draw strings.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
* Loads images and sounds from resource files, draws to the screen, plays sounds and keeps settings in a RecordStore.
**/
public final class GraphicsManager implements SoundListener, Runnable {

       /**
        * Indexed cache of decoded images; getImage fills a null slot on first use, and the unload
        * methods clear slots so memory can be reclaimed.
        */
       protected Image[] images;

       private Graphics graphics;
       /**
        * Nokia view of the same Graphics, needed for ARGB colours and flipped drawing; setGraphics
        * replaces both together.
        */
       private DirectGraphics directGraphics;

       /**
        * Private and never assigned here, so it stays false and loadImage drops imageData after
        * every decode, re-reading the file for the next packed image.
        */
       private boolean keepData;
       private byte[] imageData;
       /**
        * Holds N+1 boundaries into the packed data for N images: image i spans entries i to i+1,
        * and a zero-length span sends that image to the PNG fallback.
        */
       private int[] imageOffsets;

       private static boolean soundEnabled = true;
       private static boolean vibrationEnabled = true;
       private static boolean lightsEnabled = true;

       private static Sound[] sounds;
       /**
        * -1 means no current sound; playSound, stopSound, the listener and run all read this
        * index.
        */
       private static int currentSound = -1;

       /**
        * Set by the constructor; the static sound code passes it as the listener and as the retry
        * Runnable, so sounds need an instance to exist first.
        */
       private static GraphicsManager instance;

       /**
        * True while the current sound should repeat; stopSound clears it before stopping so the
        * listener does not restart the sound.
        */
       private static boolean looping;

       private int textColor = 65793;

       /* reads the image index, allocates the sounds and loads the settings */
       protected GraphicsManager(short numImages, short numSounds) {

              images = new Image[numImages];
              loadImageIndex();
              // The static array is replaced on each construction, so any sounds loaded by an
              // earlier instance are dropped.
              sounds = new Sound[numSounds];
              loadSettings();

              instance = this;
       }

       private final void loadImageIndex() {

              try {

                     DataInputStream stream = openResource("/image.dat");
                     if(stream != null) {
                            // The header int is one less than the number of boundaries, and the
                            // last boundary marks the end of the data.
                            int numImages = stream.readInt() + 1;
                            imageOffsets = new int[numImages];
                            for(int i=0; i<numImages; i++) { imageOffsets[i] = stream.readInt(); }
                            stream.close();
                     }

              } catch(Exception exception) { return; }
       }

       /* load an image from the resource file, or the .png resource */
       public final void loadImage(int index) {

              // Uses the packed file only when index+1 is a valid boundary and the span is
              // positive, e.g. offsets {0,120,120} pack image 0 (120 bytes), while image 1 has
              // length 0 and falls back to "/1.png".
              if(imageOffsets != null && index < imageOffsets.length-1 && (imageOffsets[index+1]-imageOffsets[index]) > 0) {

                     loadImageData();
                     images[index] = Image.createImage(imageData, imageOffsets[index], imageOffsets[index+1] - imageOffsets[index]);

                     if(!keepData) { imageData = null; }
              }
              else {

                     // A missing or undecodable PNG is ignored and leaves the slot null, so
                     // getImage returns null for it.
                     try { images[index] = Image.createImage("/" + index + ".png"); }
                     catch(Exception exception) {}
              }
       }

       private final Image getImage(int index) {

              if(images[index] == null) { loadImage(index); }
              return images[index];
       }

       public final int getImageWidth(int index) {

              return getImage(index).getWidth();
       }

       public final int getImageHeight(int index) {

              return getImage(index).getHeight();
       }

       /* remove reference to image, for reclaiming memory */
       public final void unloadImage(int index) {

              images[index] = null;
       }

       public final void unloadAllImages() {

              for(int i=0; i<images.length; i++) { images[i] = null; }
       }

       protected final void setGraphics(Graphics graphics) {

              this.graphics = graphics;
              directGraphics = DirectUtils.getDirectGraphics(graphics);
       }

       public final void drawImage(int index, int x, int y) {

              graphics.drawImage(getImage(index), x, y, 0);
       }

       /* draws the image shifted by the offset, clipped to the given rectangle */
       public final void drawImageClipped(int index, int x, int y, int width, int height, int offsetX, int offsetY) {

              setClip(x, y, width, height);
              drawImage(index, x + offsetX, y + offsetY);
       }

       public final void drawString(String string, int x, int y) { graphics.drawString(string, x, y, 0); }
       public final void drawRect(int x, int y, int width, int height) { graphics.drawRect(x, y, width, height); }
       public final void fillRect(int x, int y, int width, int height) { graphics.fillRect(x, y, width, height); }
       public final void setClip(int x, int y, int width, int height) { graphics.setClip(x, y, width, height); }
       /**
        * Resets the clip to a 1000 by 1000 area from the origin, which frees drawing on any screen
        * no larger than that.
        */
       public final void resetClip() { graphics.setClip(0, 0, 1000, 1000); }
       public final void setColor(int rgb) { graphics.setColor(rgb); }
       public final void setARGBColor(int argb) { directGraphics.setARGBColor(argb); }
       public final void drawLine(int x1, int y1, int x2, int y2) { graphics.drawLine(x1, y1, x2, y2); }
       public final void translate(int x, int y) { graphics.translate(x, y); }

       /* draws the image clipped to the rectangle; 1 mirrors it horizontally, 2 vertically */
       public final void drawTransformedRegion(int id, int x, int y, int width, int height, int xOffset, int yOffset, int flip) {

              setClip(x, y, width, height);

              switch (flip) {

                     case 0:

                            drawImage(id, x + xOffset, y + yOffset);
                            break;

                     case 1:

                            // Mirrors the image so xOffset counts from the region's right edge.
                            // E.g. x=10, width=20, xOffset=5 and an image 40 wide: left edge
                            // 10-5-40+20=-15, so the right edge lands at 25, which is 5 inside the
                            // region's right edge of 30.
                            directGraphics.drawImage(getImage(id), x - xOffset - getImage(id).getWidth() + width, y + yOffset, 0, DirectGraphics.FLIP_HORIZONTAL);
                            break;

                     case 2:
                            // Same idea vertically: the image's bottom edge lands yOffset above
                            // the region's bottom edge. Flip values other than 0, 1 and 2 only set
                            // the clip and draw nothing.
                            directGraphics.drawImage(getImage(id), x + xOffset, y - yOffset - getImage(id).getHeight() + height, 0, DirectGraphics.FLIP_VERTICAL);
                            break;
              }
       }

       public final void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) { graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight); }

       public final void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) { graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight); }


       private final void loadImageData() {

              // Reads the whole file only once per buffer lifetime; it re-reads the boundary table
              // along with the data.
              if(imageData == null) {

                     try {

                            DataInputStream stream = openResource("/image.dat");
                            if(stream != null) {

                                   int numImages = stream.readInt() + 1;

                                   imageOffsets = new int[numImages];
                                   for(int i=0; i<numImages; i++) { imageOffsets[i] = stream.readInt(); }

                                   // The last boundary is the total data size, and readFully
                                   // starts right after the table, so boundaries are relative to
                                   // the start of the data block.
                                   imageData = new byte[imageOffsets[numImages-1]];

                                   stream.readFully(imageData);
                                   stream.close();
                            }

                     } catch(Exception exception) { return; }
              }
       }

       private static final synchronized void loadSound(int index) {

              try {

                     DataInputStream stream = openResource("/sound.dat");
                     // Same layout as image.dat: a count int, then count+1 boundaries relative to
                     // the data that follows the table.
                     int[] soundOffsets = new int[stream.readInt() + 1];

                     for(int i=0; i<soundOffsets.length; i++) { soundOffsets[i] = stream.readInt(); }

                     byte[] data = new byte[soundOffsets[index+1] - soundOffsets[index]];

                     // skipBytes counts from the stream's position after the table, which matches
                     // boundaries measured from the start of the data block.
                     stream.skipBytes(soundOffsets[index]);
                     stream.readFully(data);

                     sounds[index] = new Sound(data, Sound.FORMAT_TONE);
                     sounds[index].init(data, Sound.FORMAT_TONE);
                     sounds[index].setGain(200);
                     // Registers the shared instance so soundStateChanged sees stop events and can
                     // restart looping sounds.
                     sounds[index].setSoundListener(instance);

                     stream.close();

              }catch(Exception exception) { return; }

       }

       /* stop the current sound and play the new one */
       public static final void playSound(int index, boolean looping) {

              if(soundEnabled) {

                     try {

                            // A repeated request to loop the sound that is already current does
                            // nothing, so calling this every frame does not restart it; one-shot
                            // requests always restart.
                            if(currentSound != index || !looping) {

                                   if(currentSound != -1) { stopSound(currentSound); }
                                   // Loads lazily; if loading fails the slot stays null, and the
                                   // resulting exception is swallowed by the catch below.
                                   if(sounds[index] == null) { loadSound(index); }

                                   GraphicsManager.looping = looping;

                                   // On Nokia's Sound API a loop count of 0 repeats without end,
                                   // while 1 plays once.
                                   if(looping) { sounds[index].play(0); }
                                   else {sounds[index].play(1); }

                                   currentSound = index;

                                   // If the device did not start playback at once, a background
                                   // run() retries every 500 ms.
                                   if(sounds[index].getState() != Sound.SOUND_PLAYING) {

                                          (new Thread(instance)).start();
                                   }
                            }
                     }catch(Exception e) {}
              }
       }

       public static final void stopSound(int index) {

              // Acts only on the current sound, so stopAllSounds effectively stops at most one.
              if(index != -1 && currentSound == index && sounds[index] != null) {

                     boolean wasLooping = looping;
                     // Cleared before stop() so the stop event does not trigger the looping
                     // restart in soundStateChanged.
                     looping = false;
                     sounds[index].stop();
                     // A looping sound is discarded and reloaded on its next play, while a
                     // one-shot sound stays cached.
                     if(wasLooping) { sounds[index] = null; }
                     currentSound = -1;
              }
       }

       public static final synchronized void stopAllSounds() {

              for(int i=0; i<sounds.length; i++) { stopSound(i); }
       }

       public static final void vibrate() { if(vibrationEnabled) { try { DeviceControl.startVibra(100, 200L); } catch(Exception exception) {} } }

       public static final void flashLights() { if(lightsEnabled) { DeviceControl.setLights(0, 100); } }

       private static final void loadSettings() {

              // Record 1 holds the sound switch and record 2 the vibration switch; in a new store
              // the first two addRecord calls receive ids 1 and 2.
              if(recordStoreExists("ImageManager")) {

                     byte[] soundSetting = readRecord("ImageManager", 1);
                     byte[] vibrationSetting = readRecord("ImageManager", 2);

                     // readRecord returns {-1} on failure, which counts as enabled; each setter
                     // also writes its value back to the store.
                     setSoundEnabled(soundSetting[0] != 0);
                     setVibrationEnabled(vibrationSetting[0] != 0);
              }
              else {

                     createRecordStore("ImageManager");
                     saveRecord("ImageManager", new byte[]{1});
                     saveRecord("ImageManager", new byte[]{1});
              }
       }

       public static final boolean isSoundEnabled() { return soundEnabled; }

       public static final void setSoundEnabled(boolean enabled) {

              updateRecord("ImageManager", 1, new byte[]{(byte)(enabled ? 1 : 0)});
              soundEnabled = enabled;
              // With currentSound at -1, stopSound returns at once.
              if(!enabled) { stopSound(currentSound); }
       }

       public static final boolean isVibrationEnabled() { return vibrationEnabled; }

       public static final void setVibrationEnabled(boolean enabled) {

              updateRecord("ImageManager", 2, new byte[]{(byte)(enabled ? 1 : 0)});
              vibrationEnabled = enabled;
       }

       public final void soundStateChanged(Sound sound, int event) {

              try {

                     // Restarts only the current looping sound after a stop event, and keeps
                     // retrying every 500 ms until it plays or looping is cleared.
                     if(looping) {

                            if(event == Sound.SOUND_STOPPED) {

                                   if(currentSound != -1 && sounds[currentSound] != null && sound != null && sound.equals(sounds[currentSound])) {

                                          while(looping) {

                                                 sound.play(0);
                                                 if(sound.getState() == Sound.SOUND_PLAYING) { return; }
                                                 Thread.sleep(500);
                                          }
                                   }
                            }
                     }
              }catch(Exception e) {}
       }

       /* retries playing the current sound until it is playing */
       public final void run() {

              try {

                     // Repeats in the mode the last playSound chose; if currentSound is -1 the
                     // array access throws, the catch ends the thread, and a successful play also
                     // ends it.
                     while(true) {

                            if(looping) {

                                   sounds[currentSound].play(0);
                            }

                            else {

                                   sounds[currentSound].play(1);
                            }

                            if(sounds[currentSound].getState() == Sound.SOUND_PLAYING) { return; }
                            Thread.sleep(500);

                     }

              }catch(Exception e) {}
       }

       /**
        * Opening with create=true makes the store when it is missing; each helper below opens and
        * closes the store per call and turns any failure into false, -1 or {-1}.
        */
       public static final boolean createRecordStore(String recordStoreName) { try { RecordStore.openRecordStore(recordStoreName, true).closeRecordStore(); return true; } catch(Exception e) { return false; } }

       /**
        * Opening with create=false throws when the store is absent, which this maps to false.
        */
       public static final boolean recordStoreExists(String recordStoreName) { try { RecordStore.openRecordStore(recordStoreName, false).closeRecordStore(); return true; } catch(Exception e) { return false; } }

       public static final int saveRecord(String recordStoreName, byte[] data) { int id = -1; try { RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, false); id = recordStore.addRecord(data, 0, data.length); recordStore.closeRecordStore(); return id; } catch(Exception e) { return id; } }

       public static final boolean updateRecord(String recordStoreName, int id, byte[] data) { try { RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, false); recordStore.setRecord(id, data, 0, data.length); recordStore.closeRecordStore(); return true; } catch(Exception e) { return false; } }

       public static final byte[] readRecord(String recordStoreName, int id) { try { RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, false); byte[] data = new byte[recordStore.getRecordSize(id)]; recordStore.getRecord(id, data, 0); recordStore.closeRecordStore(); return data; } catch(Exception e) { return new byte[]{-1}; } }

       /**
        * Big-endian; the 0xff masks stop sign extension, e.g. byte -1 contributes 255 rather than
        * -1.
        */
       public static final int bytesToInt(byte byte1, byte byte2, byte byte3, byte byte4) { return ((byte1 & 0xff) << 24) + ((byte2 & 0xff) << 16) + ((byte3 & 0xff) << 8) + (byte4 & 0xff); }

       /**
        * Big-endian inverse of bytesToInt, e.g. 258 gives {0,0,1,2}.
        */
       public static final byte[] intToBytes(int i) {

              byte[] return_buffer = new byte[4];
              return_buffer[0] = (byte)((i >> 24) & 0xFF);
              return_buffer[1] = (byte)((i >> 16) & 0xFF);
              return_buffer[2] = (byte)((i >> 8) & 0xFF);
              return_buffer[3] = (byte)(i & 0xFF);

              return return_buffer;
       }

       /**
        * String.class is used only to reach getResourceAsStream, and the leading "/" resolves
        * paths from the classpath root; null is returned only if building the stream throws.
        */
       public static final DataInputStream openResource(String resourceFile) { try { return new DataInputStream(resourceFile.getClass().getResourceAsStream(resourceFile)); } catch(Exception exception) { return null; } }

       /**
        * A negative textColor keeps whatever colour the Graphics already has.
        */
       public final void drawText(GraphicsManager g, int x, int y, String str) { g.resetClip(); if(textColor >= 0) { g.setColor(textColor); } g.drawString(str, x, y); }

       public final void drawCharText(GraphicsManager g, int x, int y, char[] ch, int offset, int length) { g.resetClip(); if(textColor >= 0) { g.setColor(textColor); } g.drawString(new String(ch, offset, length), x, y); }

       public final void drawAlignedText(GraphicsManager g, int x, int y, String str, byte alignment) { drawAlignedCharText(g, x, y, str.toCharArray(), 0, str.length(), alignment); }

       public final void drawAlignedCharText(GraphicsManager g, int x, int y, char[] ch, int offset, int length, byte alignment) {

              // 1 centres the text on x, 2 right-aligns it at x, and any other value left-aligns
              // it, e.g. width 30 with alignment 1 starts it at x-15.
              switch(alignment) {

                     case 1: x -= textWidthRange(ch, offset, length) / 2; break;
                     case 2: x -= textWidthRange(ch, offset, length); break;
              }

              drawCharText(g, x, y, ch, offset, length);
       }

       public final int charWidth(char ch) { return GameScreen.font.charWidth(ch); }

       public final int textWidth(char[] ch) { return textWidthRange(ch, 0, ch.length); }

       /**
        * Characters whose width is -1 add nothing to the total.
        */
       public final int textWidthRange(char[] ch, int startIndex, int length) { int width = 0; for(int i=startIndex; i<(length+startIndex); i++) { int charWidth = charWidth(ch[i]); if(charWidth != -1) { width += charWidth; } } return width; }

       public final int stringWidth(String str) { return textWidth(str.toCharArray()); }

       public final int fontHeight() { return GameScreen.font.getHeight(); }

       /* splits the text into lines no wider than wrapWidth, breaking at spaces where possible and at '\n' */
       public final String[] wrapText(char[] ch, int wrapWidth) {

              int tpos = 0;
              int positionCount = 0;
              // Holds the exclusive end index of each line. Every line advances at least one
              // character, so ch.length slots are enough.
              int[] positions = new int[ch.length];

              while(tpos < ch.length) {

                     int total = 0;
                     int breakLetter = 0;

                     int i = tpos;
                     for(; i<ch.length; i++) {

                            if(ch[i] == '\n') {

                                   // Rewrites the caller's array in place, so the newline becomes
                                   // a trailing space on its line.
                                   ch[i] = ' ';
                                   positions[positionCount++] = i+1;
                                   tpos = i + 1;
                                   break;
                            }

                            total += charWidth(ch[i]);

                            if(total > wrapWidth) {

                                   // Breaks after the last space seen, which stays at the end of
                                   // the line; a space at tpos itself does not count.
                                   if(breakLetter > tpos) {

                                          positions[positionCount++] = breakLetter + 1;
                                          tpos = breakLetter + 1;
                                   }

                                   else {

                                          // With no usable space, the line ends before the
                                          // overflowing character, or after it when that character
                                          // is the first in the line, so a single too-wide glyph
                                          // still advances.
                                          tpos = i > tpos ? i : i + 1;
                                          positions[positionCount++] = tpos;
                                   }

                                   break;
                            }

                            else if(ch[i] == ' ') { breakLetter = i; }

                     }

                     // The scan reached the end without needing a break, so the rest fits on one
                     // line.
                     if(i == ch.length) { break; }
              }

              // E.g. "ab cdef" with every char 5 wide and wrapWidth 20: d pushes the total to 25,
              // so the line breaks after the space at 2 (end 3); "cdef" totals 20, which is not
              // over 20, so end 7 is added here, giving "ab " and "cdef".
              if(tpos != ch.length) { positions[positionCount++] = ch.length; }

              String[] output = new String[positionCount];
              tpos = 0;

              for(int i=0; i<positionCount; i++) {

                     int endIndex = positions[i];
                     output[i] = new String(ch, tpos, endIndex - tpos);
                     tpos = endIndex;
              }

              return output;
       }
}
