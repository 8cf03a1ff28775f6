import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The battle's pause menu, opened by the right soft key or by the phone hiding the game, entry by entry. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest {

    static Object battle;

    static int subState() {
        return Phone.getInt(battle, "subState");
    }

    /** Opens the pause menu and walks its pointer down to an entry. */
    static void pointTo(int entry) {
        Phone.press(Phone.SOFT_RIGHT);
        for (int i = 0; i < entry; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(entry, Phone.getInt(battle, "savedState"));
    }

    /** The battle as left: 加林 moved one cell right and rested, turn 1, the player's turn (its banner over). */
    static void sameBattle() {
        assertTrue(Phone.waitFor(() -> Phone.battleState() == 6 && Phone.getInt(battle, "subState") == 0
                && Phone.getInt(battle, "tick") - Phone.getInt(battle, "stateStartTick") >= 12, 5000));
        assertSame(battle, Phone.battle());
        assertEquals("1,4", Battle.cell(Phone.unit(0, 0)));
        assertEquals(2, Phone.getInt(Phone.unit(0, 0), "status"));
        assertEquals(1, Phone.getInt(battle, "turn"));
    }

    /** Back in the battle scene, through its loading box (state 0 to 2). */
    static void reloaded() {
        assertTrue(Phone.waitFor(() -> Phone.scene() == 9 && Phone.battleState() < 3, 3000));
    }

    @Test
    public void a_hidingOpensTheMenuAndItsEntriesShowTheMapTheMissionTheRetreatBoxAndSave() {
        Phone.toStoryBattle();
        Phone.toPlayerTurn();
        battle = Phone.battle();
        // 加林: move one cell right, then 休息.
        for (int key : new int[] {Phone.FIRE, Phone.FIRE, Phone.RIGHT, Phone.FIRE}) {
            Phone.press(key);
        }
        assertTrue(Battle.waitState(6, 1, 2000));
        for (int key : new int[] {Phone.RIGHT, Phone.RIGHT, Phone.FIRE}) {
            Phone.press(key);
        }
        sameBattle();

        // The phone hides the game: the menu opens; hidden again, it stays open where it was.
        Object canvas = Phone.canvas();
        Phone.call(canvas, "hideNotify");
        Phone.call(canvas, "showNotify");
        assertEquals(30, subState());
        Phone.sleep(200);
        assertTrue(Battle.shows(Phone.paint(), 88, Battle.boxTop(124) - 1, "暂停游戏", 1));
        Phone.press(Phone.DOWN);
        Phone.call(canvas, "hideNotify");
        Phone.call(canvas, "showNotify");
        assertEquals(30, subState());
        assertEquals(1, Phone.getInt(battle, "savedState"));
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(0, subState());

        pointTo(1);
        Phone.press(Phone.FIRE);
        assertEquals(31, subState());
        int mapHeight = ((Object[]) Phone.get(battle, "mapTiles")).length * 4 + 32;
        assertTrue(Battle.shows(Phone.paint(), 88, Battle.boxTop(mapHeight) + 11, "01. 荒原初战", 1));
        Phone.press(Phone.FIRE);
        assertEquals(30, subState());

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(32, subState());
        Object font = Phone.get(Phone.gameState(), "primaryFont");
        int lines = ((Object[]) Phone.call(font, "wrapText", "击败所有敌人。".toCharArray(), 80)).length;
        assertTrue(Battle.shows(Phone.paint(), 88, Battle.boxTop(24 + 12 * lines) - 24 + 7, "任务", 1));
        Phone.press(Phone.FIRE);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(33, subState());
        assertTrue(Battle.shows(Phone.paint(), 88, Battle.boxTop(38) + 8, "撤退?", 1));
        Phone.press(48);
        assertEquals(30, subState());

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Battle.shows(Phone.paint(), 88, Battle.boxTop(24) + 7, "游戏保存中...", 1));
        assertTrue(Phone.waitFor(() -> subState() == 20, 2000));
        assertTrue(Battle.shows(Phone.paint(), 88, Battle.boxTop(24) + 7, "游戏已保存.", 1));
        assertTrue(Phone.waitFor(() -> subState() == 30, 2000));
        byte[] saved = Phone.record("FBR", 2);
        // The chapter to continue, the state saved in, and 加林 on his new cell, rested.
        assertEquals(1, saved[1]);
        assertEquals(6, saved[8]);
        assertEquals("1,4,2", saved[9 + 1] + "," + saved[9 + 2] + "," + saved[9 + 5]);
        Phone.press(48);
        assertEquals(0, subState());
    }

    @Test
    public void b_settingsAndTheMainMenuComeBackToTheSameBattleAndRetreatEndsIt() {
        pointTo(5);
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.scene());
        Phone.press(Phone.SOFT_LEFT);
        reloaded();
        sameBattle();

        // The main menu restarts the title music.
        pointTo(6);
        Object music = MenuMainTest.players()[0];
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.scene());
        assertTrue(Phone.waitFor(() -> MenuMainTest.players()[0] != music && MenuMainTest.players()[0] != null
                && Phone.getInt(Phone.gameClass("SoundManager"), "midiSlot") == 0, 3000));
        Phone.choose("返回游戏");
        reloaded();
        sameBattle();

        // Left with a move whose command is still open, the battle comes back with it taken back.
        Phone.call(battle, "setCamera", new int[] {24, 72});
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> subState() == 1, 3000));
        assertEquals("2,3", Battle.cell(Phone.unit(0, 1)));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(3, Phone.scene());
        Phone.choose("返回游戏");
        reloaded();
        sameBattle();
        assertEquals("1,3", Battle.cell(Phone.unit(0, 1)));

        pointTo(3);
        Phone.press(Phone.FIRE);
        Phone.press(35);
        assertEquals(15, Phone.battleState());
        assertTrue(Battle.shows(Phone.paint(), 88, Battle.boxTop(24) + 7, "你的军队已撤退", 1));
        // The main menu, with no battle to return to.
        assertTrue(Phone.waitFor(() -> Phone.scene() == 3 && "开始游戏".equals(((Object[]) Phone.get(Phone.sceneObject(), "menuItems"))[0]), 5000));
    }
}
