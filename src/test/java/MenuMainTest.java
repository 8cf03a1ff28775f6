/*
 * Starts the MIDlet, answers the sound prompt with the right soft key and follows it through the
 * intro and title into the main menu, then walks that menu and leaves it. The tests run in name
 * order on one MIDlet, each starting from the scene the previous one reached; the last one ends
 * the MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The sound prompt answered "on", the intro, the title and the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuMainTest {

    static int cursor() {
        return Phone.getInt(Phone.sceneObject(), "cursor");
    }

    /**
     * SoundManager's players array is a static field, read through its class; slot 0 holds the
     * title music.
     */
    static Object[] players() {
        return (Object[]) Phone.get(Phone.gameClass("SoundManager"), "players");
    }

    @Test
    public void a_rightSoftKeyTurnsSoundOnAndTheIntroRunsItsPhasesToTheTitle() {
        Phone.start();
        Phone.display().keyPressed(Phone.SOFT_RIGHT);
        Phone.display().keyReleased(Phone.SOFT_RIGHT);
        // The intro's phases, watched from its first update (keys reach the game through an event queue).
        Object intro = null;
        StringBuilder phases = new StringBuilder();
        for (long end = System.currentTimeMillis() + 5000; Phone.scene() != 2 && System.currentTimeMillis() < end; Phone.sleep(5)) {
            // The intro object is caught on the first poll that finds scene 1 and kept, so its
            // phase can still be read after the scene moves on.
            intro = intro == null && Phone.scene() == 1 ? Phone.sceneObject() : intro;
            String phase = intro == null ? "" : "" + Phone.getInt(intro, "introPhase");
            // Appends a phase only when it differs from the last digit; before the intro is found
            // the phase is empty, which every string ends with, so nothing is added.
            if (!phases.toString().endsWith(phase)) {
                phases.append(phase);
            }
        }
        assertEquals("012", phases.toString());
        assertEquals(2, Phone.scene());
        // Byte 0 of the first GameEffect record holds the answer to the sound prompt: 1 here, 0
        // when the left soft key answers it.
        assertEquals(1, Phone.record("GameEffect", 1)[0]);
    }

    @Test
    public void b_titleBlinksItsPromptPlaysSoundZeroAndAnyKeyOpensTheMainMenu() {
        assertTrue(Phone.waitFor(() -> Phone.getInt(Phone.gameClass("SoundManager"), "midiSlot") == 0
                && players()[0] != null, 3000));
        // "按任意键" in the frame above the logo shows in one half of each 600 ms and hides in the other.
        int least = 9999, most = 0;
        // Twelve samples 110 ms apart span about 1.3 s, more than two 600 ms cycles, so both the
        // shown and the hidden half are sampled.
        for (int i = 0; i < 12; i++) {
            int ink = Phone.count(Phone.paint(), 0x000000, 40, 160, 96, 28);
            least = Math.min(least, ink);
            most = Math.max(most, ink);
            Phone.sleep(110);
        }
        assertEquals(0, least);
        assertTrue(most > 40);
        Phone.press(57);
        assertEquals(3, Phone.scene());
    }

    @Test
    public void c_upAndDownWalkTheMainMenuAndConfirmOpensEachEntry() {
        assertArrayEquals(new String[] {"开始游戏", "设置", "说明", "关于"}, (Object[]) Phone.get(Phone.sceneObject(), "menuItems"));
        StringBuilder walk = new StringBuilder();
        for (int key : new int[] {Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.UP, Phone.UP, Phone.UP, 50}) {
            Phone.press(key);
            walk.append(cursor());
        }
        // Four DOWNs give 1, 2, 3, 3 as the cursor stops at the last entry; three UPs give 2, 1,
        // 0; the 2 key then leaves it at 0.
        assertEquals("12332100", walk.toString());
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.getInt(Phone.sceneObject(), "mode"));
        assertArrayEquals(new String[] {"故事模式", "自由战役模式", "删除游戏记录"}, (Object[]) Phone.get(Phone.sceneObject(), "chapterItems"));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(0, Phone.getInt(Phone.sceneObject(), "mode"));
        // Each entry opens its scene; back returns to the menu with the cursor on that entry.
        int[] confirms = {35, 53, Phone.SOFT_RIGHT};
        for (int entry = 1; entry <= 3; entry++) {
            Phone.press(56);
            Phone.press(confirms[entry - 1]);
            assertEquals(entry + 3, Phone.scene());
            Phone.press(entry == 1 ? 48 : Phone.SOFT_LEFT);
            assertEquals(3, Phone.scene());
            assertEquals(entry, cursor());
        }
    }

    @Test
    public void z_backKeyAtTheTopListEndsTheMidlet() {
        // Kept before the key is pressed, because the check needs this same canvas after the
        // display has switched away from it.
        final Object screen = Phone.canvas();
        assertEquals(0, Phone.getInt(Phone.sceneObject(), "mode"));
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(() -> Phone.display().getCurrent() != screen, 3000));
        assertEquals(1, Phone.getInt(screen, "finished"));
    }
}
