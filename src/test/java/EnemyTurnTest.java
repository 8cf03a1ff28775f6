import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The enemy's turn in chapter 1: each enemy acts by its AI mode, shown as it happens, then the player's turn begins. */
public class EnemyTurnTest {

    /**
     * Ends the player's turn with keys and logs what the battle shows until the player's next turn:
     * the banner, states, and each enemy's walk (8), strike (9) or cast (12) with the number shown.
     */
    static String enemyTurn() {
        Battle.endTurn();
        StringBuilder log = new StringBuilder();
        String last = "";
        boolean banner = false;
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Phone.sleep(5)) {
            Object b = Phone.battle();
            int state = Phone.battleState(), sub = Phone.getInt(b, "subState");
            if (state == 12 && !banner && Phone.getInt(b, "tick") - Phone.getInt(b, "stateStartTick") <= 4) {
                banner = Battle.shows(Phone.paint(), 88, Battle.boxTop(38) + 20, "敌方行动!", 1);
            }
            int shown = ((int[]) Phone.get(b, "pendingDamage"))[0];
            String now = state != 12 || sub == 0 ? "" + state
                    : Phone.getInt(b, "activeIndex") + ":" + sub + (sub == 8 ? "" : shown > 0 ? "+" + shown : "" + shown);
            if (!now.equals(last) && !(now.equals("12") && log.length() > 0)) {
                log.append(now).append(' ');
                last = now;
            }
            if (state == 21 || state == 6 && log.indexOf("14") >= 0) {
                break;
            }
        }
        return (banner ? "banner " : "") + log.toString().trim();
    }

    @Test
    public void enemiesHealHoldSkipAdvanceStrikeAndCastThenThePlayerTurnBegins() {
        Phone.toStoryBattle();
        Phone.toPlayerTurn();
        Object[] foes = Battle.units(1);
        Object skeleton = Phone.unit(0, 1);
        // A 修女 (healer) at 8,2 beside a knight at half HP; a 邪魔法师 at 8,4 holding its ground
        // until turn 2; the skeleton within the knight's reach.
        Phone.set(foes[0], "kind", (byte) 6);
        Phone.call(Phone.battle(), "refreshUnit", foes[0]);
        Phone.set(foes[1], "hp", 31);
        Phone.set(foes[2], "kind", (byte) 0);
        Phone.call(Phone.battle(), "refreshUnit", foes[2]);
        Phone.set(foes[2], "mood", (byte) 0);
        Phone.set(foes[2], "holdTurn", (byte) 2);
        Battle.place(skeleton, 5, 3);

        String log = enemyTurn();
        assertTrue(log, log.matches("banner 12 0:12\\+33 1:8 1:9-\\d+ 14 21"));
        assertEquals(62, Phone.getInt(foes[1], "hp"));
        assertEquals("8,2", Battle.cell(foes[0]));
        assertEquals("6,3", Battle.cell(foes[1]));
        assertTrue(Phone.getInt(skeleton, "hp") < 70);
        assertEquals("8,4", Battle.cell(foes[2]));
        assertEquals(2, Phone.getInt(Phone.battle(), "turn"));
        Phone.toPlayerTurn();

        // Turn 2: the healer, one hit from falling, heals itself; the knight is disabled (disabledTurns 1)
        // and skips though the skeleton stands next to it; the 邪魔法师's turn has come.
        Phone.set(foes[0], "hp", 5);
        Phone.set(foes[1], "disabledTurns", (byte) 1);
        String knight = Battle.cell(foes[1]);
        log = enemyTurn();
        assertTrue(log, log.matches("banner 12 0:12\\+33 (2:8 )?2:12-\\d+ 14 21"));
        assertEquals(36, Phone.getInt(foes[0], "hp"));
        assertEquals(knight, Battle.cell(foes[1]));
        Phone.press(Phone.FIRE);
        assertTrue(Battle.waitState(6, 0, 2000));
        assertEquals(3, Phone.getInt(Phone.battle(), "turn"));
    }
}
