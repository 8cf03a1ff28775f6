/*
 * Drives the chapter menu by keys and reads the menu's fields by reflection. The three tests run
 * in name order on one started MIDlet, each starting where the previous one left the menu, so
 * running one alone or reordering them breaks it. A save record written before the menu opens puts
 * the continue entry first, and the last test confirms it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The chapter menu of a player with a saved chapter (2) and no stars yet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuChapterTest {

    static int get(String field) {
        return Phone.getInt(Phone.sceneObject(), field);
    }

    @Test
    public void a_aSavedChapterPutsContinueFirstInTheChapterMenu() {
        Phone.start();
        // Record 2 as a battle saves it (stars, continueChapter, keepExperience, difficultySetting, gameDifficulty, ...), read as at start.
        byte[] save = new byte[429];
        save[1] = 2;
        save[3] = 1;
        save[4] = 1;
        Phone.writeRecord("FBR", 2, save);
        // Rereads the record into the running game state, so the menu built afterwards sees
        // chapter 2 without a restart.
        Phone.call(Phone.gameState(), "loadSaveData");
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitForScene(2, 5000));
        Phone.press(Phone.FIRE);
        Phone.choose("开始游戏");
        assertArrayEquals(new String[] {"继续游戏:第2章", "故事模式", "自由战役模式", "删除游戏记录"},
                (Object[]) Phone.get(Phone.sceneObject(), "chapterItems"));
        StringBuilder walk = new StringBuilder();
        for (int key : new int[] {Phone.DOWN, Phone.DOWN, 56, Phone.DOWN, Phone.UP}) {
            Phone.press(key);
            walk.append(get("cursor"));
        }
        // DOWN, DOWN and the 8 key give 1, 2, 3; the next DOWN gives 3 again, since the cursor
        // stops at the last of four entries; UP gives 2.
        assertEquals("12332", walk.toString());
    }

    @Test
    public void b_freeBattleStaysClosedWithoutStarsAndBackReturnsStepByStep() {
        Phone.press(Phone.FIRE);
        assertEquals(2, get("mode"));
        assertEquals("", Phone.get(Phone.sceneObject(), "rightLabel"));
        Phone.sleep(200);
        // "完成故事模式后开启" in its frame above the logo.
        assertTrue(Phone.count(Phone.paint(), 0x000000, 24, 160, 128, 24) > 60);
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.scene());
        assertEquals(2, get("mode"));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, get("mode"));
        assertEquals(2, get("cursor"));
        // The 0 key backs out like the left soft key, from the chapter list to the main menu.
        Phone.press(48);
        assertEquals(0, get("mode"));
        assertEquals("开始游戏", ((Object[]) Phone.get(Phone.sceneObject(), "menuItems"))[get("cursor")]);
    }

    @Test
    public void c_continueResumesTheSavedChapterThroughLoading() {
        Object state = Phone.gameState();
        Phone.press(Phone.FIRE);
        assertEquals(0, get("cursor"));
        assertEquals("3 10", Phone.pressAndTrace(Phone.SOFT_RIGHT, 10, 1500));
        assertEquals(3, Phone.getInt(state, "phase"));
        assertEquals(2, Phone.getInt(state, "chapter"));
        assertTrue(Phone.waitForScene(9, 1500));
    }
}
