import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Chapter 1 of the story (tools/chapters.txt), entered from the menu, and the rules BattleScreen
 * calls, tried on the running battle in the player's turn. Map (10 x 8; 2 forest: move 2, defence
 * 20; 6 water: impassable; b road, 0 plain, 1 grass: move 1):
 * <pre>
 * 0 2210001122   players: 0 邪魔法师 (0,4), 1 骷髅战士 (1,3), 2 黑暗祭司 (0,2)
 * 1 1000100012   enemies: 0 长枪兵 (8,2), 1 皇家骑士 (8,3), 2 长枪兵 (8,4)
 * 2 00000a0001   All at level 0 (new game: experience baseExp / 10 = 10; enemies 0).
 * 3 bbbbbbbbbb
 * 4 0010000100
 * 5 1000620012
 * 6 2100660002
 * 7 2210001122
 * </pre>
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleRulesTest {

    static final int[][][] HOME = {{{0, 4}, {1, 3}, {0, 2}}, {{8, 2}, {8, 3}, {8, 4}}};

    static Object b() {
        return Phone.battle();
    }

    static Object call(String name, Object... args) {
        return Phone.call(b(), name, args);
    }

    static void place(int side, int i, int x, int y) {
        Battle.place(Phone.unit(side, i), x, y);
    }

    static int grid(String name, int x, int y) {
        return ((byte[][]) Phone.get(b(), name))[y][x];
    }

    /** reachMap as rows of cells, "." for -1. */
    static String reach() {
        StringBuilder s = new StringBuilder();
        for (byte[] row : (byte[][]) Phone.get(b(), "reachMap")) {
            for (byte v : row) {
                s.append(v < 0 ? "." : "" + v);
            }
            s.append('/');
        }
        return s.toString();
    }

    @After
    public void home() {
        for (int side = 0; side < 2; side++) {
            for (int i = 0; i < 3; i++) {
                Phone.set(Phone.unit(side, i), "status", (byte) (side == 0 ? 1 : 0));
                place(side, i, HOME[side][i][0], HOME[side][i][1]);
            }
        }
        Phone.set(b(), "state", (byte) 6);
        Phone.set(b(), "subState", (byte) 0);
    }

    @Test
    public void a_storyBattleLoadsChapterOneAndPlacesBothSides() {
        Phone.toStoryBattle();
        assertEquals(5, ((String[]) Phone.get(b(), "storyLines")).length);
        Phone.toPlayerTurn();
        assertEquals(6, Phone.battleState());
        assertEquals(0, Phone.getInt(b(), "subState"));
        assertEquals(1, Phone.getInt(b(), "turn"));
        assertEquals(3, Phone.getInt(b(), "maxStage"));
        assertEquals("击败所有敌人。", Phone.get(b(), "mapName"));
        byte[][] map = (byte[][]) Phone.get(b(), "mapTiles");
        assertEquals(8, map.length);
        assertEquals(10, map[0].length);
        assertEquals(6, map[5][4]);
        assertEquals(10, map[2][5]);
        int placed = 0;
        for (int side = 0; side < 2; side++) {
            for (int i = 0; i < 3; i++) {
                assertEquals(HOME[side][i][0] * 24, Phone.getInt(Phone.unit(side, i), "x"));
                assertEquals(HOME[side][i][1] * 24, Phone.getInt(Phone.unit(side, i), "y"));
                assertEquals(i, grid(side == 0 ? "unitGridAlly" : "unitGridFoe", HOME[side][i][0], HOME[side][i][1]));
            }
            for (byte[] row : (byte[][]) Phone.get(b(), side == 0 ? "unitGridAlly" : "unitGridFoe")) {
                for (byte v : row) {
                    placed += v >= 0 ? 1 : 0;
                }
            }
        }
        assertEquals(6, placed);
        // Full HP at level 0: 邪魔法师 45, 长枪兵 52.
        assertEquals(45, Phone.getInt(Phone.unit(0, 0), "hp"));
        assertEquals(52, Phone.getInt(Phone.unit(1, 0), "hp"));
    }

    @Test
    public void b_unitStatsGrowWithTheLevel() {
        // 邪魔法师: 45, 36, 9, 4, 4 plus 3, 4, 2, 1 (and no move) per level.
        assertArrayEquals(new short[] {45, 36, 9, 4, 4}, (short[]) call("getUnitStats", (byte) 0, 0));
        assertArrayEquals(new short[] {54, 48, 15, 7, 4}, (short[]) call("getUnitStats", (byte) 0, 3));
        assertArrayEquals(new short[] {45, 36, 9, 4, 4}, (short[]) Phone.get(Phone.unit(0, 0), "abilities"));
    }

    @Test
    public void c_occupancyFollowsMovesAndFallsAndTheCameraStaysOnTheMap() {
        place(0, 1, 2, 3);
        assertEquals(-1, grid("unitGridAlly", 1, 3));
        assertEquals(1, grid("unitGridAlly", 2, 3));
        Phone.set(Phone.unit(0, 1), "status", (byte) 3);
        call("moveOccupancy", Phone.unit(0, 1));
        assertEquals(-1, grid("unitGridAlly", 2, 3));
        // The emulator's full screen, 176 x 220, shows 176 x 198 above the bar: the 240 x 192 map
        // scrolls from 0, 0 to 64, 0.
        call("setCamera", new int[] {9 * 24, 7 * 24});
        assertArrayEquals(new int[] {64, 0, 152, 168}, camera());
        call("setCamera", new int[] {4 * 24, 3 * 24});
        assertArrayEquals(new int[] {20, 0, 76, 72}, camera());
        assertArrayEquals(new int[] {4, 3}, (int[]) call("cursorCell"));
    }

    static int[] camera() {
        return new int[] {Phone.getInt(b(), "viewX"), Phone.getInt(b(), "viewY"), Phone.getInt(b(), "cursorX"), Phone.getInt(b(), "cursorY")};
    }

    @Test
    public void d_reachGoesRoundTerrainAndUnits() {
        // 骷髅战士 (move 3) at (2,6), an ally at (1,6), a foe at (2,5); window x 0..5, y 3..7.
        place(0, 1, 2, 6);
        place(0, 0, 1, 6);
        place(1, 1, 2, 5);
        call("computeReach", new int[] {2, 6}, (byte) 3, (byte) 1, (byte) 0);
        assertEquals(0, Phone.getInt(b(), "reachLeft"));
        assertEquals(3, Phone.getInt(b(), "reachTop"));
        // Forests (0,6), (1,7) cost 2; water (4,6) stops; the foe hides (2,4); the ally's cell is
        // passed through but not ended on.
        assertEquals("....../.0.0../01.1../0.32../.0210./", reach());
        // Skill range: plain distance, through water and units.
        call("computeReach", new int[] {2, 6}, (byte) 3, (byte) 4, (byte) 0);
        assertEquals("..0.../.010../01210./123210/01210./", reach());
    }

    @Test
    public void e_damageFollowsTerrainSurroundingAndTeam() {
        // 骷髅战士 (STR 16) strikes 长枪兵 (DEF 7) in the forest (0,6): 32 - 7 = 25 less 20%.
        place(1, 0, 0, 6);
        place(0, 1, 1, 6);
        Object target = Phone.unit(1, 0), attacker = Phone.unit(0, 1);
        assertEquals(-20, damage(target, attacker));
        // 邪魔法师 at (0,5) surrounds it: -20 + 10.
        place(0, 0, 0, 5);
        assertEquals(-22, damage(target, attacker));
        // It leaves; 长枪兵 2 at (0,7) stands by: -20 - 10.
        place(0, 0, 1, 5);
        place(1, 2, 0, 7);
        assertEquals(-17, damage(target, attacker));
        // 火球 (power 20) from 邪魔法师 (STR 9): 20 + 9 - 7 / 2 = 26, at -30%.
        assertEquals(-18, call("calcAttackScore", target, Phone.unit(0, 0), -30, (byte) 2));
    }

    static int damage(Object target, Object attacker) {
        int tile = (Integer) call("evaluateTile", attacker, new int[] {0, 6});
        return (Integer) call("calcAttackScore", target, attacker, tile, (byte) 0);
    }

    @Test
    public void f_healFoundOrNot() {
        Object priest = Phone.unit(0, 2);
        assertEquals((byte) 0, call("findSkill", priest, (byte) 0));
        assertEquals((byte) -1, call("findSkill", Phone.unit(0, 0), (byte) 0));
        // 黑暗祭司 learns 火球 at level 3.
        assertEquals((byte) -1, call("findSkill", priest, (byte) 1));
        Phone.set(priest, "experience", 300);
        assertEquals((byte) 1, call("findSkill", priest, (byte) 1));
        Phone.set(priest, "experience", 10);
        // 治疗: power 25 + max MP 34 / 4.
        assertEquals(33, call("calcAttackScore", Phone.unit(0, 0), priest, 0, (byte) 1));
    }
}
