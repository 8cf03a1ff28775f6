import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Free battle: once the story has given a star, any chapter is played on its own, without story lines or tutorial hints. */
public class FreeBattleTest {

    /** The states the battle passes through until one of the given ones. */
    static String statesUntil(String ends) {
        StringBuilder seen = new StringBuilder();
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Phone.sleep(5)) {
            String state = "" + Phone.battleState();
            if (!seen.toString().endsWith(" " + state)) {
                seen.append(' ').append(state);
            }
            if ((" " + ends + " ").contains(" " + state + " ")) {
                break;
            }
        }
        return seen.toString().trim();
    }

    @Test
    public void chapterOneFromTheFreeBattleListHasNoStoryLinesAndNoHintsAndLeavesASavedStoryBattleAsItWas() {
        Phone.toStoryBattle();
        // A star, as the story's last chapter gives.
        Phone.set(Phone.gameState(), "stars", (byte) 1);
        // A story battle saved from the pause menu, then 返回主菜单.
        Phone.toPlayerTurn();
        for (int key : new int[] {Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE}) {
            Phone.press(key);
        }
        assertTrue(Battle.waitState(6, 30, 3000));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);

        Phone.choose("开始游戏");
        Phone.choose("自由战役模式");
        assertEquals(2, Phone.getInt(Phone.sceneObject(), "mode"));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForScene(9, 5000));
        String states = statesUntil("3 4");
        assertTrue(states, states.matches("(.* )?2 4"));
        assertEquals(1, Phone.getInt(Phone.gameState(), "freeBattle"));
        assertEquals(1, Phone.getInt(Phone.gameState(), "chapter"));
        Phone.press(Phone.FIRE);
        assertEquals(6, Phone.battleState());
        Phone.toPlayerTurn();
        Battle.endTurn();
        assertEquals("12 14 6", statesUntil("6 21"));
        Phone.toPlayerTurn();
        // Won, it goes back to the main menu; the story's progress is untouched.
        Battle.winByKeys();
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.scene());
        assertEquals(1, Phone.record("FBR", 2)[1]);
        assertEquals(6, Phone.record("FBR", 2)[8]);

        // The saved story battle continues as a story battle: its first hint shows again.
        Phone.choose("开始游戏");
        Phone.choose("继续游戏:第1章");
        assertTrue(Phone.waitForBattleState(4, 5000));
        Phone.press(Phone.FIRE);
        assertEquals(21, Phone.battleState());
        assertEquals(0, Phone.getInt(Phone.gameState(), "freeBattle"));
    }
}
