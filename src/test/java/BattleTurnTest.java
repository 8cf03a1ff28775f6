import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The first chapter of the story as a player meets it: loading, the story lines, the map and its
 * cursor, the command bar, a move, the status box, a rest and the end of the turn.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTurnTest {

    static final int FILL = 0xCE72A9;

    static Object b() {
        return Phone.battle();
    }

    static int i(String path) {
        return Phone.getInt(b(), path);
    }

    static int[] cell() {
        return (int[]) Phone.call(b(), "cursorCell");
    }

    static void keys(int... keys) {
        for (int key : keys) {
            Phone.press(key);
        }
    }

    /** Sets a byte field of a unit (status, kind) or an int one (hp, mp, experience). */
    static void put(Object unit, String field, int value) {
        Phone.set(unit, field, Phone.get(unit, field) instanceof Byte ? (Object) (byte) value : (Object) value);
    }

    /** True when the opaque pixels of a region of a game image lie on the screen at (x, y). */
    static boolean drawn(int[] screen, int imageId, int sx, int sy, int w, int h, int x, int y) {
        Object bank = Phone.get(Phone.canvas(), "images");
        Phone.call(bank, "getImageWidth", imageId);
        int[] rgb = new int[w * h];
        ((Image[]) Phone.get(bank, "images"))[imageId].getRGB(rgb, 0, w, sx, sy, w, h);
        int n = 0;
        for (int p = 0; p < w * h; p++) {
            if (rgb[p] >>> 24 == 0xFF) {
                n++;
                if ((rgb[p] ^ screen[(y + p / w) * 176 + x + p % w]) << 8 != 0) {
                    return false;
                }
            }
        }
        return n > 0;
    }

    /** Confirms and waits for the player's side to reach a subState (walking, striking, the bar). */
    static void confirmAndWaitFor(int subState) {
        Phone.display().keyPressed(Phone.FIRE);
        Phone.display().keyReleased(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> i("subState") == subState, 3000));
    }

    static String[] wrap(String text, int width) {
        return (String[]) Phone.call(Phone.get(Phone.gameState(), "primaryFont"), "wrapText", text.toCharArray(), width);
    }

    @Test
    public void a_loadingShowsItsBoxWithAMovingDotThenPlaysThePlayersMusic() {
        Phone.start();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScene(2, 10000);
        keys(Phone.FIRE);
        Phone.waitForScene(3, 5000);
        keys(Phone.FIRE, Phone.FIRE);
        Phone.waitForScene(7, 5000);
        keys(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> Phone.scene() == 9 && Phone.battleState() == 2, 5000));
        int x = (i("screenWidth") - 69) / 2, y = (i("screenHeight") - 59) / 2;
        Set<Integer> dots = new HashSet<>();
        while (Phone.battleState() == 2) {
            int[] screen = Phone.paint();
            if (Phone.battleState() != 2) {
                break;
            }
            assertTrue(Phone.count(screen, FILL, x + 4, y + 5, 61, 50) > 1500);
            assertEquals(176 * y, Phone.count(screen, 0x842E61, 0, 0, 176, y));
            assertTrue(Battle.shows(screen, 176 / 2, y + 16, "读取中", 1));
            // The filled dot: five pixels in a row in the dots' middle line (the others are outlines).
            for (int col = x, run = 0; col < x + 69; col++) {
                run = (screen[(y + 33) * 176 + col] & 0xFFFFFF) == 0xFFE6C6 ? run + 1 : 0;
                if (run == 5) {
                    dots.add(col);
                }
            }
            Phone.sleep(40);
        }
        assertTrue(dots.toString(), dots.size() >= 5);
        assertTrue(Phone.waitForBattleState(3, 3000));
        assertEquals(2, Phone.getInt(Phone.gameClass("SoundManager"), "requestId"));
        assertEquals(1, Phone.getInt(Phone.gameClass("SoundManager"), "requestLoop"));
    }

    @Test
    public void b_storyLinesThenTheMissionThenTheTurnBanner() {
        int w = i("screenWidth"), h = i("screenHeight");
        String[] lines = (String[]) Phone.get(b(), "storyLines");
        assertEquals(0, i("textIndex"));
        int[] screen = Phone.paint();
        assertTrue(Phone.count(screen, FILL, (w - 100) / 2 + 4, h - 37, 120, 25) > 1500);
        assertTrue(Battle.shows(screen, (w - 100) / 2 + 10, h - 35, wrap(lines[0], 120)[0], 0));
        keys(Phone.FIRE);
        assertEquals(1, i("textIndex"));
        assertTrue(Battle.shows(Phone.paint(), (w - 100) / 2 + 10, h - 35, wrap(lines[1], 120)[0], 0));
        // A line that points at a unit (portrait 8: the enemy of kind 7) turns the camera to it.
        Object boss = Phone.unit(1, 1);
        put(boss, "kind", 7);
        ((byte[]) Phone.get(b(), "storyPortraits"))[2] = 8;
        keys(53);
        assertArrayEquals(new int[] {8, 3}, cell());
        assertEquals(i("scrollMaxX"), i("viewX"));
        keys(35);
        assertArrayEquals(new int[] {0, 4}, cell());
        put(boss, "kind", 4);
        while (i("textIndex") < lines.length - 1) {
            keys(Phone.FIRE);
        }
        assertEquals(3, i("state"));
        keys(Phone.FIRE);
        assertEquals(4, i("state"));
        assertEquals(15, i("subState"));
        String[] mission = wrap((String) Phone.get(b(), "mapName"), 80);
        int y = (h - 24 - 12 * mission.length) / 2;
        screen = Phone.paint();
        assertTrue(Battle.shows(screen, w / 2, y - 17, "任务", 1));
        assertTrue(Battle.shows(screen, (w - 100) / 2 + 10, y + 10, mission[0], 0));
        // Chapter 1 of the story: the first hint, then the player's turn under its banner.
        keys(Phone.FIRE);
        assertEquals(21, i("state"));
        keys(Phone.FIRE);
        assertEquals(6, i("state"));
        screen = Phone.paint();
        assertTrue(Phone.count(screen, FILL, (w - 110) / 2 + 4, (h - 38) / 2 + 5, 104, 29) > 2000);
        assertTrue(Battle.shows(screen, w / 2, (h - 38) / 2 + 8, "回合 1", 1));
        assertTrue(Battle.shows(screen, w / 2, (h - 38) / 2 + 20, "我方行动!", 1));
        // A key cuts the banner short and does nothing else.
        keys(57);
        assertArrayEquals(new int[] {0, 4}, cell());
        assertEquals(0, Phone.count(Phone.paint(), FILL, (w - 110) / 2 + 4, (h - 38) / 2 + 5, 104, 29));
    }

    @Test
    public void c_mapUnitsAndTheCursorMovedByArrowsAndDigitsNineToTheNextAlly() {
        int h = i("screenHeight");
        byte[][] tiles = (byte[][]) Phone.get(b(), "mapTiles");
        Phone.set(Phone.unit(1, 2), "hp", 26);
        int[] screen = Phone.paint();
        int vx = i("viewX"), vy = i("viewY");
        // Tiles of the first two rows (no unit on them), from the map kind's tile image.
        int tileImage = ((int[][]) Phone.get(b(), "mapKinds"))[i("mapKind")][0];
        for (int row = 0; row < 2; row++) {
            for (int col = vx / 24 + 1; col * 24 + 24 - vx <= 176; col++) {
                int t = tiles[row][col];
                assertTrue(drawn(screen, tileImage, 24 * (t % 4) + 4, 24 * (t / 4) + 4, 16, 16, col * 24 - vx + 4, row * 24 - vy + 4));
            }
        }
        // The skeleton at (1, 3) at full HP: a full green bar; the cursor's bar names the mage.
        assertEquals(66, Phone.count(screen, 0x30E030, 24 - vx + 1, 72 - vy + 20, 22, 3));
        assertTrue(Battle.shows(screen, 10, h - 17, "邪魔法师  HP 45/45", 0));
        StringBuilder walk = new StringBuilder();
        for (int key : new int[] {Phone.RIGHT, 54, Phone.UP, 50, Phone.LEFT, 52, Phone.DOWN, 56}) {
            Phone.press(key);
            walk.append(cell()[0]).append(cell()[1]).append(' ');
        }
        assertEquals("14 24 23 22 12 02 03 04 ", walk.toString());
        // Held, the arrow repeats; the camera follows up to the scroll bounds.
        Phone.hold(Phone.RIGHT, 1200);
        assertTrue(cell()[0] >= 4);
        keys(54, 54, 54, 54, 54, 54, 54, 54, 56, 56, 56, 56);
        assertArrayEquals(new int[] {9, 7}, cell());
        assertEquals(i("scrollMaxX"), i("viewX"));
        assertEquals(i("scrollMaxY"), i("viewY"));
        assertEquals(9 * 24 - i("viewX"), i("cursorX"));
        keys(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.LEFT);
        assertArrayEquals(new int[] {8, 2}, cell());
        screen = Phone.paint();
        vx = i("viewX");
        vy = i("viewY");
        // A lancer at half HP: half its bar red; the cursor's corners from image 23.
        assertEquals(33, Phone.count(screen, 0xF04040, 8 * 24 - vx + 1, 96 - vy + 20, 22, 3));
        assertEquals(33, Phone.count(screen, 0x000000, 8 * 24 - vx + 1, 96 - vy + 20, 22, 3));
        assertTrue(Battle.shows(screen, 10, h - 17, "长枪兵  HP 52/52", 0));
        int cx = i("cursorX"), cy = i("cursorY");
        assertTrue(drawn(screen, 23, 30, 0, 11, 10, cx, cy) || drawn(screen, 23, 30, 0, 11, 10, cx - 1, cy - 1));
        // 9: the allies that may act in turn, passing one that has acted.
        put(Phone.unit(0, 2), "status", 2);
        keys(57);
        assertArrayEquals(new int[] {1, 3}, cell());
        keys(57);
        assertArrayEquals(new int[] {0, 4}, cell());
        put(Phone.unit(0, 2), "status", 1);
        Phone.set(Phone.unit(1, 2), "hp", 52);
    }

    @Test
    public void d_anAllyThatMayActOpensTheCommandBarGreyedWhereItCannotActZeroCancels() {
        int w = i("screenWidth"), h = i("screenHeight");
        keys(Phone.FIRE);
        assertEquals(1, i("subState"));
        assertArrayEquals(new byte[] {1, 0, 1, 1, 1, 1}, (byte[]) Phone.get(b(), "menuEnabled"));
        int[] screen = Phone.paint();
        int bx = (w - 172) / 2, by = h - 30;
        assertTrue(Battle.shows(screen, 27, by - 14, "移动", 1));
        // The bar image, slot 2 (magic) as it is, slot 1 (attack) hatched.
        assertTrue(drawn(screen, 33, 2 * 27 + 8, 13, 24, 1, bx + 2 * 27 + 8, by + 13));
        assertTrue(!drawn(screen, 33, 27 + 8, 13, 24, 1, bx + 27 + 8, by + 13));
        StringBuilder cursor = new StringBuilder();
        for (int key : new int[] {Phone.RIGHT, Phone.FIRE, Phone.LEFT, 52, 54, 54}) {
            Phone.press(key);
            cursor.append(i("menuCursor"));
        }
        assertEquals("110501", cursor.toString());
        assertEquals(1, i("subState"));
        assertTrue(Battle.shows(Phone.paint(), 27, by - 14, "攻击", 1));
        keys(48);
        assertEquals(0, i("subState"));
    }

    @Test
    public void e_moveShowsTheReachWalksToTheChosenCellAndZeroTakesItBack() {
        Object mage = Phone.unit(0, 0);
        keys(Phone.FIRE, Phone.FIRE);
        assertEquals(2, i("subState"));
        keys(48);
        assertEquals(1, i("subState"));
        keys(Phone.FIRE);
        int[] screen = Phone.paint();
        int vx = i("viewX"), vy = i("viewY");
        assertTrue(Phone.count(screen, 0x3050F0, 24 - vx, 96 - vy, 24, 24) > 100);
        assertEquals(0, Phone.count(screen, 0x3050F0, 5 * 24 - vx, 96 - vy, 24, 24));
        // An unreachable cell is refused, a reachable one walks the mage there along its path.
        keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals(2, i("subState"));
        keys(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.UP);
        confirmAndWaitFor(8);
        int[] path = (int[]) Phone.get(b(), "movePath");
        assertEquals(8, path.length);
        for (int k = 2; k < path.length; k += 2) {
            assertEquals(1, Math.abs(path[k] - path[k - 2]) + Math.abs(path[k + 1] - path[k - 1]));
        }
        assertArrayEquals(new int[] {0, 4, 2, 3}, new int[] {path[0], path[1], path[6], path[7]});
        assertTrue(Phone.waitFor(() -> i("subState") == 1, 2000));
        assertEquals(48, Phone.getInt(mage, "x"));
        assertEquals(72, Phone.getInt(mage, "y"));
        byte[][] allies = (byte[][]) Phone.get(b(), "unitGridAlly");
        assertEquals(0, allies[3][2]);
        assertEquals(-1, allies[4][0]);
        assertEquals(0, ((byte[]) Phone.get(b(), "menuEnabled"))[0]);
        keys(48);
        assertEquals(1, i("subState"));
        assertEquals(0, Phone.getInt(mage, "x"));
        assertEquals(96, Phone.getInt(mage, "y"));
        assertEquals(0, allies[4][0]);
        assertEquals(-1, allies[3][2]);
        assertEquals(1, ((byte[]) Phone.get(b(), "menuEnabled"))[0]);
        keys(48);
        assertEquals(0, i("subState"));
    }

    /** The status box of a unit: its class, HP, MP, LV, EXP, STR, DEF and description. */
    static void assertStatus(int[] screen, Object unit) {
        int kind = Phone.getInt(unit, "kind"), exp = Phone.getInt(unit, "experience");
        short[] stats = (short[]) Phone.get(unit, "abilities");
        String[] text = wrap(((String[]) Phone.get(b(), "classDescriptions"))[kind], 120);
        int y = (i("screenHeight") - 24 - 30 - 12 * (4 + text.length)) / 2, x = (i("screenWidth") - 140) / 2;
        assertTrue(Battle.shows(screen, i("screenWidth") / 2, y + 8, ((String[]) Phone.get(b(), "unitClassNames"))[kind], 1));
        String[] rows = {"HP " + Phone.getInt(unit, "hp") + "/" + stats[0], "MP " + Phone.getInt(unit, "mp") + "/" + stats[1],
                "LV " + exp / 100 + "  EXP " + exp % 100, "STR " + stats[2] + "  DEF " + stats[3], text[0]};
        for (int k = 0; k < rows.length; k++) {
            assertTrue(rows[k], Battle.shows(screen, x + 10, y + 22 + 12 * k, rows[k], 0));
        }
    }

    @Test
    public void f_statusOfTheUnitUnderTheCursorFromTheMapAndFromTheBar() {
        keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.UP);
        assertArrayEquals(new int[] {8, 3}, cell());
        keys(48);
        assertEquals(6, i("subState"));
        assertStatus(Phone.paint(), Phone.unit(1, 1));
        keys(Phone.FIRE);
        assertEquals(0, i("subState"));
        // Confirm on a foe shows it too, and held it does not close it again; from an ally's
        // bar, 状态 shows the ally.
        Phone.hold(Phone.FIRE, 1000);
        assertEquals(6, i("subState"));
        keys(48, 57, Phone.FIRE, Phone.LEFT, Phone.LEFT, Phone.FIRE);
        assertEquals(13, i("subState"));
        assertStatus(Phone.paint(), Phone.unit(0, 1));
        keys(Phone.FIRE);
        assertEquals(1, i("subState"));
        keys(48);
        assertEquals(0, i("subState"));
    }

    @Test
    public void g_restClosesTheBarAndTheUnitRecoversAtTheTurnsEndUnlikeOneThatMoved() {
        Object priest = Phone.unit(0, 2), mage = Phone.unit(0, 0);
        for (Object unit : new Object[] {priest, mage}) {
            Phone.set(unit, "hp", 10);
            Phone.set(unit, "mp", 0);
        }
        keys(57);
        assertArrayEquals(new int[] {0, 2}, cell());
        keys(Phone.FIRE, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE);
        assertEquals(0, i("subState"));
        // The cursor goes on to the next ally that may act.
        assertArrayEquals(new int[] {0, 4}, cell());
        // The rested priest has ended its action: confirm on it shows its status, no bar.
        keys(Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(6, i("subState"));
        keys(48, Phone.DOWN, Phone.DOWN);
        // The mage moves, then its bar ends the turn (state 8). Before the enemy acts: the priest
        // has 15% HP and 10% + 15% MP back, the mage only 10% MP.
        keys(Phone.FIRE, Phone.FIRE, Phone.RIGHT);
        confirmAndWaitFor(1);
        keys(Phone.LEFT, Phone.LEFT, Phone.FIRE);
        assertTrue(Phone.waitForBattleState(12, 2000));
        assertEquals(10 + 40 * 15 / 100, Phone.getInt(priest, "hp"));
        assertEquals(34 * 10 / 100 + 34 * 15 / 100, Phone.getInt(priest, "mp"));
        assertEquals(10, Phone.getInt(mage, "hp"));
        assertEquals(36 * 10 / 100, Phone.getInt(mage, "mp"));
    }

    @Test
    public void h_endTurnGivesTheEnemyItsTurnThenTheNextHint() {
        int w = i("screenWidth"), h = i("screenHeight");
        assertEquals(1, Phone.getInt(Phone.gameClass("SoundManager"), "requestId"));
        assertTrue(Battle.shows(Phone.paint(), w / 2, (h - 38) / 2 + 20, "敌方行动!", 1));
        assertTrue(Phone.waitForBattleState(21, 30000));
        assertEquals(2, i("turn"));
        String[] hint = wrap(((String[]) Phone.get(b(), "helpTexts"))[1], 96);
        int y = (h - (hint.length + 2) * 12 - 31) / 2;
        int[] screen = Phone.paint();
        assertTrue(Battle.shows(screen, w / 2, y + 10, "--- 提示 #2 ---", 1));
        assertTrue(Battle.shows(screen, (w - 116) / 2 + 10, y + 25, hint[0], 0));
        keys(Phone.FIRE);
        assertEquals(6, i("state"));
        for (int k = 0; k < 3; k++) {
            assertEquals(1, Phone.getInt(Phone.unit(0, k), "status"));
        }
    }
}
