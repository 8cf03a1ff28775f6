/*
 * Checks the two 429-byte FBR records: both written at the first start, a hand-written pair read
 * by a new GameState, and both rewritten by the delete prompt in the chapter menu; free battle
 * then opens because the star is kept. The tests run in name order on one MIDlet, and the second
 * swaps its new game state into the canvas so the later tests play on that save.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The "FBR" save: made at the first start, read at the next, deleted from the chapter menu; free battle with a star. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuSaveTest {

    static int[] read(Object target, String... fields) {
        int[] values = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            values[i] = Phone.getInt(target, fields[i]);
        }
        return values;
    }

    /**
     * Both records, ids 1 and 2, must be 429 bytes long and begin with the given bytes; the rest
     * is not compared.
     */
    static void assertRecords(byte... head) {
        for (int id = 1; id <= 2; id++) {
            assertEquals(429, Phone.record("FBR", id).length);
            assertArrayEquals(head, Arrays.copyOf(Phone.record("FBR", id), head.length));
        }
    }

    @Test
    public void a_firstStartCreatesBothSaveRecords() {
        Phone.start();
        assertRecords(new byte[] {0, 0, 0, 1, 1, 0});
        assertArrayEquals(new int[] {0, 0, 1}, read(Phone.gameState(), "stars", "continueChapter", "chapter"));
    }

    @Test
    public void b_theNextStartReadsStarsProgressAndSettings() throws Exception {
        byte[] save = new byte[429];
        // Bytes 0 to 5 map in order to stars, continueChapter, keepExperience, difficultySetting,
        // gameDifficulty and freeBattle, as the next assertion reads them back.
        System.arraycopy(new byte[] {1, 2, 1, 2, 3, 1}, 0, save, 0, 6);
        Phone.writeRecord("FBR", 1, save);
        Phone.writeRecord("FBR", 2, save);
        Object next = Phone.gameClass("GameState").getConstructor().newInstance();
        assertArrayEquals(new int[] {1, 2, 1, 2, 3, 1, 0},
                read(next, "stars", "continueChapter", "keepExperience", "difficultySetting", "gameDifficulty", "freeBattle", "phase"));
        // The game goes on as one started with this save.
        Phone.set(Phone.canvas(), "gameState", next);
    }

    @Test
    public void c_deleteAsksAndOnYesRewritesBothRecordsKeepingStars() {
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitForScene(2, 5000));
        Phone.press(Phone.FIRE);
        Phone.choose("开始游戏");
        Phone.choose("删除游戏记录");
        Object menu = Phone.sceneObject();
        assertEquals(3, Phone.getInt(menu, "mode"));
        assertEquals("是否", "" + Phone.get(menu, "rightLabel") + Phone.get(menu, "leftLabel"));
        Phone.press(Phone.SOFT_LEFT);
        // The left soft key answers no: back to the chapter list with the cursor on the delete
        // entry, index 3 because the continue entry stands first, and both records unchanged.
        assertArrayEquals(new int[] {1, 3}, read(menu, "mode", "cursor"));
        assertRecords(new byte[] {1, 2, 1, 2, 3, 1});
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);
        // Yes keeps stars at 1, clears continueChapter and keepExperience, and sets both
        // difficulty bytes back to 1 and freeBattle to 0.
        assertRecords(new byte[] {1, 0, 0, 1, 1, 0});
        assertArrayEquals(new String[] {"故事模式", "自由战役模式", "删除游戏记录"}, (Object[]) Phone.get(menu, "chapterItems"));
        // Without the continue entry the list has three items, so the delete entry is now index 2.
        assertArrayEquals(new int[] {1, 2}, read(menu, "mode", "cursor"));
        assertArrayEquals(new int[] {1, 0, 0, 1}, read(Phone.gameState(), "stars", "continueChapter", "keepExperience", "chapter"));
    }

    @Test
    public void d_withAStarFreeBattleListsTheChaptersAndStartsThePickedOne() throws Exception {
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Object menu = Phone.sceneObject();
        assertEquals(2, Phone.getInt(menu, "mode"));
        Object[] labels = (Object[]) Phone.get(Phone.gameState(), "chapterTitles");
        // The resource named # begins with the chapter count, and each chapter's numbered resource
        // with its title, from which each label is built with a 0 prefix.
        int chapters = new DataInputStream(getClass().getResourceAsStream("/#")).readByte();
        assertEquals(chapters, labels.length);
        for (int i = 1; i <= chapters; i++) {
            assertEquals("0" + i + ". " + new DataInputStream(getClass().getResourceAsStream("/" + i)).readUTF(), labels[i - 1]);
        }
        for (int i = 0; i < chapters; i++) {
            Phone.press(Phone.DOWN);
        }
        // Pressing DOWN once per chapter leaves the cursor on the last index, not past it.
        assertEquals(chapters - 1, Phone.getInt(menu, "cursor"));
        while (Phone.getInt(menu, "cursor") > 1) {
            Phone.press(Phone.UP);
        }
        assertTrue(Phone.count(Phone.paint(), 0x000000, 8, 160, 160, 24) > 40);
        assertEquals("3 10", Phone.pressAndTrace(53, 10, 1500));
        assertArrayEquals(new int[] {2, 1, 2, 2, 0},
                read(Phone.gameState(), "phase", "freeBattle", "chapter", "gameDifficulty", "menuCursor"));
        assertTrue(Phone.waitForScene(9, 1500));
    }
}
