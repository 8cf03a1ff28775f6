/*
 * Answers the sound prompt with the left soft key and checks that the off switch is saved, then
 * walks the settings rows for difficulty, sound and vibration, and starts a story at the chosen
 * difficulty. SoundManager's switches are static fields read through its class, and restartSound
 * rebuilds it to show what a new start would read. The tests run in name order on one MIDlet, so
 * each begins where the previous one stopped.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** The sound prompt answered "off", the settings, and a story started at the difficulty chosen there. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuSettingsTest {

    static Class<?> sound() {
        return Phone.gameClass("SoundManager");
    }

    static Player music() {
        return (Player) ((Object[]) Phone.get(sound(), "players"))[0];
    }

    static String row(int row) {
        return (String) ((Object[]) Phone.get(Phone.sceneObject(), "menuItems"))[row];
    }

    /** A fresh start of SoundManager: its switches at their initial value (on), then its constructor. */
    static void restartSound() throws Exception {
        // The switches are set on first, so a 0 read after the constructor can only come from what
        // the constructor loads.
        Phone.set(sound(), "soundEnabled", true);
        Phone.set(sound(), "vibrationEnabled", true);
        Constructor<?> start = sound().getDeclaredConstructors()[0];
        start.setAccessible(true);
        start.newInstance((short) 5, Phone.display().getDisplay());
    }

    @Test
    public void a_leftSoftKeyTurnsSoundOffAndTheNextStartReadsIt() throws Exception {
        Phone.start();
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, Phone.scene());
        assertEquals(0, Phone.record("GameEffect", 1)[0]);
        restartSound();
        assertEquals(0, Phone.getInt(sound(), "soundEnabled"));
        assertEquals(1, Phone.getInt(sound(), "vibrationEnabled"));
        assertTrue(Phone.waitForScene(2, 5000));
        assertEquals(null, music());
    }

    @Test
    public void b_difficultyMovesWithinOnePlusStars() {
        Phone.press(Phone.FIRE);
        Phone.choose("设置");
        assertEquals(4, Phone.scene());
        StringBuilder names = new StringBuilder();
        for (int key : new int[] {Phone.RIGHT, Phone.LEFT, 52, Phone.RIGHT, Phone.FIRE}) {
            Phone.press(key);
            names.append(row(0));
        }
        // With no stars: RIGHT stays at 一般 as the top is 1, LEFT gives 容易, the 4 key stays at 容易
        // as 0 is the bottom, RIGHT gives 一般 and FIRE leaves it.
        assertEquals("一般容易容易一般一般", names.toString());
        Phone.set(Phone.gameState(), "stars", (byte) 2);
        for (int key : new int[] {54, Phone.RIGHT, Phone.RIGHT}) {
            Phone.press(key);
            names.append(row(0));
        }
        // Two stars raise the top to 3: the 6 key gives 困难, RIGHT gives 恶梦, and a further RIGHT
        // stays there.
        assertEquals("一般容易容易一般一般困难恶梦恶梦", names.toString());
        assertEquals(3, Phone.getInt(Phone.gameState(), "difficultySetting"));
    }

    @Test
    public void c_soundRestartsTheTitleMusicAndVibrationVibratesWhenTurnedOn() throws Exception {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("开", row(1));
        assertTrue(Phone.waitFor(() -> music() != null && Phone.getInt(sound(), "midiSlot") == 0, 3000));
        Player music = music();
        Phone.press(Phone.LEFT);
        assertEquals("关", row(1));
        // Turning sound off sets the MIDI slot to -1 and closes the player that was playing.
        assertEquals(-1, Phone.getInt(sound(), "midiSlot"));
        assertEquals(Player.CLOSED, music.getState());
        // Vibration, counted where the phone vibrates.
        final Device device = DeviceFactory.getDevice();
        final StringBuilder vibrations = new StringBuilder();
        // The proxy logs each vibrate argument and passes every call on to the real device, which
        // the finally block puts back so later tests do not run on the proxy.
        Phone.set(DeviceFactory.class, "device", Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations.append(args[0]).append(' ');
                    }
                    return method.invoke(device, args);
                }));
        try {
            Phone.press(56);
            for (int key : new int[] {Phone.RIGHT, Phone.FIRE, 53}) {
                Phone.press(key);
                vibrations.append(row(2));
            }
        } finally {
            Phone.set(DeviceFactory.class, "device", device);
        }
        // RIGHT turns vibration off with no vibrate call; FIRE turns it on and vibrates 500; the 5
        // key turns it off again.
        assertEquals("关500 开关", vibrations.toString());
        restartSound();
        assertEquals(0, Phone.getInt(sound(), "soundEnabled"));
        assertEquals(0, Phone.getInt(sound(), "vibrationEnabled"));
    }

    @Test
    public void d_storyModeStartsChapterOneAtTheChosenDifficultyAndItsScrollEndsInLoading() {
        Object state = Phone.gameState();
        Phone.press(Phone.SOFT_LEFT);
        Phone.choose("开始游戏");
        Phone.choose("故事模式");
        assertEquals(7, Phone.scene());
        // gameDifficulty 3 is the difficultySetting left by the second test.
        assertArrayEquals(new int[] {2, 1, 0, 3, 0}, new int[] {Phone.getInt(state, "phase"), Phone.getInt(state, "chapter"),
                Phone.getInt(state, "freeBattle"), Phone.getInt(state, "gameDifficulty"), Phone.getInt(state, "menuCursor")});
        // Held down, the scroll runs to its end by itself, then loading hands over to the battle.
        Phone.display().keyPressed(Phone.DOWN);
        assertTrue(Phone.waitFor(() -> Phone.scene() != 7, 15000));
        Phone.display().keyReleased(Phone.DOWN);
        assertTrue(Phone.waitForScene(9, 3000));
    }
}
