import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Attack and magic in the first turn of chapter 1, with foes set next to the party. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleCommandTest {

    @BeforeClass
    public static void toTheFirstTurn() {
        Phone.toStoryBattle();
        Phone.toPlayerTurn();
    }

    static int i(String path) {
        return BattleTurnTest.i(path);
    }

    static void keys(int... keys) {
        BattleTurnTest.keys(keys);
    }

    /** Text rising over a unit's cell (the damage, "升级了！") in some tick of its rise. */
    static boolean showsOver(int[] screen, Object unit, int lift, String text) {
        int x = Phone.getInt(unit, "x") - i("viewX") + 12, y = Phone.getInt(unit, "y") - i("viewY") - lift;
        for (int d = 0; d <= 12; d++) {
            if (Battle.shows(screen, x, y - d, text, 1)) {
                return true;
            }
        }
        return false;
    }

    /** The magic list's description box shows text (wrapped to 72, one line set 5 lower). */
    static boolean describes(int[] screen, String text) {
        String[] lines = BattleTurnTest.wrap(text, 72);
        int x = (i("screenWidth") - 90) / 2, y = (i("screenHeight") - 105) / 2 + 23 + (lines.length > 1 ? 0 : 5);
        return Battle.shows(screen, x + 10, y, lines[0], 0);
    }

    @Test
    public void a_attackOnlyOnAFoeInRangeTakesHpFellsItAndLevelsUp() {
        Object skeleton = Phone.unit(0, 1), knight = Phone.unit(1, 1);
        Battle.place(knight, 2, 3);
        Phone.set(knight, "hp", 20);
        Phone.set(skeleton, "experience", 99);
        keys(57);
        assertArrayEquals(new int[] {1, 3}, BattleTurnTest.cell());
        keys(Phone.FIRE);
        assertEquals(1, ((byte[]) Phone.get(Phone.battle(), "menuEnabled"))[1]);
        keys(Phone.RIGHT, Phone.FIRE);
        assertEquals(3, i("subState"));
        // The cells in range marked red (under the units drawn on them).
        assertTrue(Phone.count(Phone.paint(), 0xF03030, 24 - i("viewX"), 48 - i("viewY"), 24, 24) > 100);
        assertTrue((Integer) Phone.call(Phone.battle(), "reachAt", new int[] {2, 3}) >= 0);
        // An empty cell in range is no target.
        keys(Phone.UP, Phone.FIRE);
        assertEquals(3, i("subState"));
        keys(Phone.DOWN, Phone.RIGHT);
        BattleTurnTest.confirmAndWaitFor(9);
        // STR 16 * 2 - DEF 10 on a plain road.
        assertEquals(-22, ((int[]) Phone.get(Phone.battle(), "pendingDamage"))[0]);
        assertTrue(showsOver(Phone.paint(), knight, 2, "-22"));
        assertTrue(Phone.waitFor(() -> i("subState") == 22, 2000));
        assertEquals(0, Phone.getInt(knight, "hp"));
        assertEquals(3, Phone.getInt(knight, "status"));
        assertEquals(-1, ((byte[][]) Phone.get(Phone.battle(), "unitGridFoe"))[3][2]);
        // 99 + 22 damage + 40 for felling it: level 1, its stats grown.
        assertEquals(161, Phone.getInt(skeleton, "experience"));
        assertEquals(75, ((short[]) Phone.get(skeleton, "abilities"))[0]);
        assertTrue(showsOver(Phone.paint(), skeleton, 0, "升级了！"));
        assertTrue(Phone.waitFor(() -> i("subState") == 0, 2000));
        assertEquals(2, Phone.getInt(skeleton, "status"));
        assertEquals(0, Phone.count(Phone.paint(), 0xF04040, 48 - i("viewX"), 72 - i("viewY"), 24, 24));
    }

    @Test
    public void b_magicListsSkillsWithCostsRefusesShortMpAndHealsOrHarmsATargetInRange() {
        int x = (i("screenWidth") - 90) / 2, y = (i("screenHeight") - 105) / 2;
        Object skeleton = Phone.unit(0, 1), priest = Phone.unit(0, 2), mage = Phone.unit(0, 0), lancer = Phone.unit(1, 0);
        // The priest heals the wounded skeleton, two cells away.
        Phone.set(skeleton, "hp", 30);
        keys(57, Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals(4, i("subState"));
        int[] screen = Phone.paint();
        assertTrue(describes(screen, "恢复同伴生命"));
        assertTrue(Battle.shows(screen, x + 11, y + 51, "治疗", 0));
        assertTrue(Battle.shows(screen, x + 80, y + 51, "8", 2));
        keys(Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        // 治疗 reaches four cells, as far as the enemy's heal scan; a cell beyond is refused.
        assertTrue((Integer) Phone.call(Phone.battle(), "reachAt", new int[] {4, 2}) >= 0);
        keys(Phone.RIGHT, Phone.FIRE);
        assertEquals(5, i("subState"));
        keys(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.DOWN);
        BattleTurnTest.confirmAndWaitFor(12);
        // 治疗: 25 + max MP 34 / 4.
        assertTrue(showsOver(Phone.paint(), skeleton, 2, "+33"));
        assertTrue(Phone.waitFor(() -> i("subState") == 0, 2000));
        assertEquals(63, Phone.getInt(skeleton, "hp"));
        assertEquals(34 - 8, Phone.getInt(priest, "mp"));
        // The mage, short of MP for 火球 (7), then with its MP back, burns a lancer three cells away.
        Battle.place(lancer, 3, 4);
        Phone.set(mage, "mp", 5);
        keys(57, Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals(0, i("textIndex"));
        assertTrue(describes(Phone.paint(), "魔法值不足"));
        keys(Phone.FIRE);
        assertEquals(4, i("subState"));
        keys(48);
        Phone.set(mage, "mp", 36);
        keys(Phone.FIRE);
        screen = Phone.paint();
        assertTrue(describes(screen, "火焰灼烧敌人"));
        assertTrue(Battle.shows(screen, x + 80, y + 51, "7", 2));
        keys(Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        BattleTurnTest.confirmAndWaitFor(12);
        // 火球: 20 + STR 9 - DEF 7 / 2.
        assertTrue(showsOver(Phone.paint(), lancer, 2, "-26"));
        assertTrue(Phone.waitFor(() -> i("subState") == 0, 2000));
        assertEquals(52 - 26, Phone.getInt(lancer, "hp"));
        assertEquals(36 - 7, Phone.getInt(mage, "mp"));
        assertEquals(2, Phone.getInt(mage, "status"));
    }
}
