import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameView extends Canvas
        implements Runnable {

    public byte sceneIndex;
    protected Scene[] scenes;
    public ImageBank images;
    private static Random random;
    public int frameTime = 100; // Default, can be modified by subclasses
    private MIDlet midlet;
    protected boolean finished;
    protected boolean paused;
    protected boolean needsRestore;
    private boolean fullScreen = true;
    private int updatesPerFrame;
    protected static final Font font =
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    private int offsetX;
    private int offsetY;
    private int borderColor;

    public GameView(MIDlet midlet, short imageCount, short soundCount) {
        this.midlet = midlet;
        super.setFullScreenMode(true);

        this.images = new ImageBank(imageCount);
        new SoundManager(soundCount, Display.getDisplay(midlet));
    }

    public final void start() {
        (new Thread(this)).start();
        Display.getDisplay(midlet).setCurrent(this);
    }

    public abstract void setScene(byte scene);

    protected final synchronized void hideScene() {
        this.scenes[this.sceneIndex].pause();
    }

    protected final synchronized void paint(Graphics g) {
        g.setFont(font);
        this.images.graphics = g;
        this.images.translate(this.offsetX, this.offsetY);
        this.scenes[this.sceneIndex].paint(this.images);
        if (this.offsetY > 0 || this.offsetX > 0) {
            // Fill the border around the centered 176x208 area
            this.images.translate(-this.offsetX, -this.offsetY);
            this.images.setClip(0, 0, super.getWidth(), super.getHeight());
            this.images.setColor(this.borderColor);
        }
        if (this.offsetY > 0) {
            this.images.fillRectangle(0, 0, super.getWidth(), this.offsetY);
            this.images.fillRectangle(0, 208 + this.offsetY, super.getWidth(), this.offsetY + 1);
        }
        if (this.offsetX > 0) {
            this.images.fillRectangle(0, this.offsetY, this.offsetX, 208);
            this.images.fillRectangle(this.offsetX + 176, this.offsetY, this.offsetX + 1, 208);
        }
    }

    protected final synchronized void keyReleased(int key) {
        this.scenes[this.sceneIndex].onKeyReleased(key < 0 ? -key : key);
    }

    protected final synchronized void keyPressed(int key) {
        this.scenes[this.sceneIndex].onKeyPressed(key < 0 ? -key : key);
    }

    protected final synchronized void updateScene() {
        this.scenes[this.sceneIndex].update();
    }

    public final void run() {
        while (!this.finished) {
            int frameTime = this.frameTime * (this.updatesPerFrame + 1);
            long time = System.currentTimeMillis();

            if (!this.paused) {
                if (this.needsRestore) {
                    this.needsRestore = false;
                }

                for (int updates = 0; updates <= this.updatesPerFrame; ++updates) {
                    updateScene();
                }

                super.repaint();
                super.serviceRepaints();
            }

            time = System.currentTimeMillis() - time;
            if (time < frameTime) {
                try {
                    Thread.sleep(frameTime - time);
                } catch (Exception e) {
                }
            }
        }

        this.midlet.notifyDestroyed();
    }

    public static final int randomInt(int max) {
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }

        int val;
        while ((val = Math.abs(random.nextInt()) % (max + 1)) == 0) {
        }
        return val - 1;
    }

    public final void requestExit() {
        this.finished = true;
    }

    protected final void hideNotify() {
        this.paused = true;
        hideScene();
    }

    protected final void showNotify() {
        if (this.paused) {
            this.paused = false;
            this.needsRestore = true;
        } else {
            setFullScreen(this.fullScreen, this.borderColor);
        }
    }

    public final void setFullScreen(boolean fullScreen, int borderColor) {
        this.fullScreen = fullScreen;
        if (this.fullScreen) {
            this.offsetX = super.getWidth() - 176 >> 1;
            this.offsetY = super.getHeight() - 208 >> 1;
            this.borderColor = borderColor;
        } else {
            this.offsetY = 0;
            this.offsetX = 0;
        }
    }
}
