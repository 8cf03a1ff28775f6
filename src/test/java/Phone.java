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

    /** Waits until the game shows a scene and has entered it (setScene holds the canvas until then). */
    public static boolean waitForScene(final int scene, long millis) {
        boolean shown = waitFor(new Condition() {
            public boolean met() {
                return scene() == scene;
            }
        }, millis);
        synchronized (canvas()) {
            return shown;
        }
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

    /** Reads a field, public or not, along a dotted path such as "save.chapter". */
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

    /** Calls a method of the game (or of a Class, for static ones) by name and argument count. */
    public static Object call(Object target, String name, Object... args) {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; type != null; type = type.getSuperclass()) {
            for (java.lang.reflect.Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    try {
                        method.setAccessible(true);
                        return method.invoke(target instanceof Class ? null : target, args);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** The game's GameState, the one GameScreen made at start. */
    public static Object gameState() {
        return get(canvas(), "gameState");
    }

    /** Reads record id of a record store of the running MIDlet, or null. */
    public static byte[] record(String store, int id) {
        try {
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(store, false);
            byte[] data = rs.getRecord(id);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes record id of a record store of the running MIDlet, as the game's StoreUtil does. */
    public static void writeRecord(String store, int id, byte[] data) {
        try {
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(store, false);
            rs.setRecord(id, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** In a MenuScreen list (chapterItems in mode 1, else menuItems) walks to an entry and confirms it. */
    public static void choose(String entry) {
        Object menu = sceneObject();
        int target = java.util.Arrays.asList((Object[]) get(menu, getInt(menu, "mode") == 1 ? "chapterItems" : "menuItems"))
                .indexOf(entry);
        for (int i = 0; i < 10 && target >= 0 && getInt(menu, "cursor") != target; i++) {
            press(getInt(menu, "cursor") < target ? DOWN : UP);
        }
        if (target < 0 || getInt(menu, "cursor") != target) {
            throw new IllegalStateException(entry);
        }
        press(FIRE);
    }

    /** Presses a key and lists the scenes the game shows until it shows scene until, e.g. "3 10". */
    public static String pressAndTrace(int key, int until, long millis) {
        StringBuilder trace = new StringBuilder("" + scene());
        int last = scene();
        display().keyPressed(key);
        display().keyReleased(key);
        for (long end = System.currentTimeMillis() + millis; last != until && System.currentTimeMillis() < end; sleep(5)) {
            if (scene() != last) {
                last = scene();
                trace.append(" ").append(last);
            }
        }
        return trace.toString();
    }

    /** Calls GameScreen.setScene as the battle does (the game's thread waits meanwhile). */
    public static void setScene(int scene) {
        call(canvas(), "setScene", (byte) scene);
    }

    /** The battle scene (BattleScreen), once scene 9 runs. */
    public static Object battle() {
        return ((Object[]) get(canvas(), "scenes"))[9];
    }

    public static int battleState() {
        return getInt(battle(), "state");
    }

    public static boolean waitForBattleState(final int state, long millis) {
        return waitFor(new Condition() {
            public boolean met() {
                return battleState() == state;
            }
        }, millis);
    }

    /**
     * From the sound prompt to the first chapter's battle as a new player goes: sound on, past the
     * title, 开始游戏, 故事模式, the story scroll skipped; returns once its story lines show.
     */
    public static void toStoryBattle() {
        start();
        press(SOFT_RIGHT);
        waitForScene(2, 10000);
        press(FIRE);
        waitForScene(3, 5000);
        press(FIRE);
        press(FIRE);
        waitForScene(7, 5000);
        press(FIRE);
        waitForScene(9, 5000);
        waitForBattleState(3, 10000);
    }

    /** From the story lines to the player's turn: each line, the mission, the first hint. */
    public static void toPlayerTurn() {
        while (battleState() == 3 || battleState() == 4 || battleState() == 21) {
            press(FIRE);
        }
        waitFor(new Condition() {
            public boolean met() {
                return battleState() == 6 && getInt(battle(), "tick") - getInt(battle(), "stateStartTick") >= 12;
            }
        }, 5000);
    }

    /** A unit of a side (0 the player's, 1 the enemy's), from the battle's arrays. */
    public static Object unit(int side, int index) {
        return ((Object[]) get(battle(), side == 0 ? "playerUnits" : "enemyUnits"))[index];
    }
}
