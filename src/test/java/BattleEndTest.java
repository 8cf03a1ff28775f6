import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The endings of a battle: defeat and its retry, and victory from chapter to chapter to the ending scroll. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleEndTest {

    /** Leaves 加林 alone at 1 HP next to an enemy and ends the turn; the enemy fells him. */
    static void loseByKeys() {
        Battle.fell(Phone.unit(0, 1));
        Battle.fell(Phone.unit(0, 2));
        Object hero = Phone.unit(0, 0);
        Phone.set(hero, "hp", 1);
        Battle.place(Phone.unit(1, 0), Phone.getInt(hero, "x") / 24 + 1, Phone.getInt(hero, "y") / 24);
        Battle.endTurn();
        assertTrue(Phone.waitForBattleState(17, 10000));
        assertTrue(Battle.shows(Phone.paint(), 88, Battle.boxTop(24) + 7, "失败！", 1));
    }

    @Test
    public void a_aLostBattleIsRetriedKeepingLevelsOrLeftForTheMainMenu() {
        Phone.toStoryBattle();
        Phone.toPlayerTurn();
        Phone.set(Phone.unit(0, 0), "experience", 250);
        loseByKeys();
        Phone.press(Phone.FIRE);
        assertTrue(Battle.shows(Phone.paint(), 88, Battle.boxTop(90) + 46, "重新尝试?", 1));
        assertTrue(Battle.shows(Phone.paint(), 88, Battle.boxTop(90) + 58, "（保留等级）", 1));
        Object battle = Phone.battle();
        Phone.press(35);
        // The chapter starts again at the mission (no story lines), turn 1, everyone back, level 2 kept.
        assertTrue(Phone.waitForBattleState(4, 5000));
        assertEquals(1, Phone.getInt(battle, "turn"));
        assertEquals(250, Phone.getInt(Phone.unit(0, 0), "experience"));
        assertEquals(51, Phone.getInt(Phone.unit(0, 0), "hp"));
        assertEquals("0,4 1,3 0,2", Battle.cell(Phone.unit(0, 0)) + " " + Battle.cell(Phone.unit(0, 1)) + " " + Battle.cell(Phone.unit(0, 2)));
        Phone.toPlayerTurn();
        loseByKeys();
        Phone.press(Phone.FIRE);
        Phone.press(48);
        assertEquals(3, Phone.scene());
        assertEquals("开始游戏", ((Object[]) Phone.get(Phone.sceneObject(), "menuItems"))[0]);
    }

    @Test
    public void b_theStoryIsWonChapterByChapterToTheEndingWhichGivesAStar() {
        Phone.choose("开始游戏");
        Phone.choose("故事模式");
        Phone.press(Phone.FIRE);
        Phone.waitForBattleState(3, 10000);
        Object battle = Phone.battle();
        int chapters = Phone.getInt(battle, "maxStage");
        for (int chapter = 1; chapter <= chapters; chapter++) {
            assertEquals(chapter, Phone.getInt(Phone.gameState(), "chapter"));
            Phone.toPlayerTurn();
            Battle.winByKeys();
            assertTrue(Battle.shows(Phone.paint(), 88, Battle.boxTop(24) + 7, "胜利！", 1));
            int experience = Phone.getInt(Phone.unit(0, 0), "experience");
            Phone.press(Phone.FIRE);
            byte[] progress = Phone.record("FBR", 2);
            // The chapter to continue (0 once the story is done), the flag that keeps levels, no battle to resume.
            assertEquals((chapter + 1) % (chapters + 1), progress[1]);
            assertEquals(1, progress[2]);
            assertEquals(0, progress[8]);
            assertEquals(experience, java.nio.ByteBuffer.wrap(Phone.record("FBR", 1), 9 + 16, 4).getInt());
            if (chapter < chapters) {
                // The next chapter's story, with the party's experience carried over.
                assertTrue(Phone.waitForBattleState(3, 5000));
                assertEquals(chapter == 1 ? "前方的修道院里有修女驻守。" : "终于到了大教堂，大主教就在里面。",
                        ((Object[]) Phone.get(battle, "storyLines"))[0]);
                assertEquals(experience, Phone.getInt(Phone.unit(0, 0), "experience"));
                assertEquals(1, Phone.getInt(battle, "turn"));
            }
        }
        assertTrue(Phone.waitForScene(8, 3000));
        assertEquals(1, Phone.record("FBR", 2)[0]);
        assertEquals(1, Phone.getInt(Phone.gameState(), "stars"));
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.scene());
    }
}
