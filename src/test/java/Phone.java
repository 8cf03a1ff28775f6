import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts GameMidlet in MicroEmulator (headless, record stores in memory) and drives it as a player
 * does: key presses, waiting for the game's own ticks, and paints of the current screen. The game's
 * classes come from MicroEmulator's loader, so their state is read by reflection.
 */
public final class Phone {

    public static final int UP = 1, DOWN = 6, LEFT = 2, RIGHT = 5, FIRE = 20, SOFT_LEFT = 21, SOFT_RIGHT = 22;

    private static boolean started;

    public static synchronized void start() {
        if (!started) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "GameMidlet"});
            started = true;
            waitFor(new Condition() {
                public boolean met() {
                    return canvas() != null;
                }
            }, 10000);
        }
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** GameScreen, once it is current. */
    public static Object canvas() {
        Object current = display().getCurrent();
        return current != null && current.getClass().getName().equals("GameScreen") ? current : null;
    }

    public static int scene() {
        return ((Number) get(canvas(), "sceneIndex")).intValue();
    }

    /** The running scene (MenuScreen or BattleScreen). */
    public static Object sceneObject() {
        return ((Object[]) get(canvas(), "scenes"))[scene()];
    }

    public static void press(int key) {
        display().keyPressed(key);
        display().keyReleased(key);
        sleep(200);
    }

    /** Presses a key and holds it while the game runs the given number of milliseconds. */
    public static void hold(int key, int millis) {
        display().keyPressed(key);
        sleep(millis);
        display().keyReleased(key);
    }

    public interface Condition {
        boolean met();
    }

    public static boolean waitFor(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.met()) {
                    return true;
                }
            } catch (RuntimeException e) {
                // not ready yet
            }
            sleep(50);
        }
        return condition.met();
    }

    public static boolean waitForScene(final int scene, long millis) {
        return waitFor(new Condition() {
            public boolean met() {
                return scene() == scene;
            }
        }, millis);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Paints the current screen into an image, as the phone does, and returns its pixels. */
    public static int[] paint() {
        Image image = Image.createImage(176, 208);
        Graphics g = image.getGraphics();
        display().paint(g);
        int[] rgb = new int[176 * 208];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 208);
        return rgb;
    }

    /** Counts the pixels of one colour (0xRRGGBB) in a rectangle of a paint. */
    public static int count(int[] rgb, int colour, int x, int y, int w, int h) {
        int n = 0;
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                if ((rgb[j * 176 + i] & 0xFFFFFF) == colour) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Reads a field, public or not, along a dotted path such as "save.unlocked". */
    public static Object get(Object target, String path) {
        for (String name : path.split("\\.")) {
            target = field(target, name, null, false);
        }
        return target;
    }

    public static int getInt(Object target, String path) {
        Object value = get(target, path);
        return value instanceof Boolean ? (((Boolean) value) ? 1 : 0) : ((Number) value).intValue();
    }

    public static void set(Object target, String name, Object value) {
        field(target, name, value, true);
    }

    private static Object field(Object target, String name, Object value, boolean write) {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Object owner = target instanceof Class ? null : target;
        for (; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                if (write) {
                    field.set(owner, value);
                    return null;
                }
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** A class of the game, as MicroEmulator's loader loaded it. */
    public static Class<?> gameClass(String name) {
        try {
            return Class.forName(name, true, canvas().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
