/*
 * ChapterMaker: turns the readable game data in tools/chapters.txt into the binary resources the
 * game loads with DataInputStream: "#" (chapter count, sheet layouts, experience rules, terrain,
 * map kinds, unit classes, skills) and "1", "2", ... (one per chapter: name, mission, story,
 * map and units). The source format is described at the top of chapters.txt. It also checks that
 * every unit stands on a passable cell of its map, alone, and that the party is the same in every
 * chapter. Run from the repository root:
 *
 *   java tools/ChapterMaker.java tools/chapters.txt src/main/resources
 */
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The static sections list is the state shared between the parsing loop in main, which fills it,
 * and numbered, which reads it. Every later step in main works from that list, so parsing must
 * finish before any output is written.
 */
public class ChapterMaker {

    /** One [kind id] block: its "key: value" lines in order, and its bare lines (map rows). */
    static class Section {
        /**
         * The first word inside the brackets, such as "chapter" or "class"; numbered matches on it
         * exactly.
         */
        String kind;
        /**
         * The second word of the header, or 0 when the header has none; chapter ids also become
         * the names of their output files.
         */
        int id;
        List<String[]> entries = new ArrayList<>();
        List<String> rows = new ArrayList<>();

        /**
         * Returns the first value for the key even when the key repeats. A missing key throws with
         * the section named, so every required field fails loudly.
         */
        String get(String key) {
            for (String[] e : entries) if (e[0].equals(key)) return e[1];
            throw new IllegalArgumentException("[" + kind + " " + id + "] lacks " + key);
        }

        /**
         * Collects every value of a repeated key, such as player, enemy or say, in file order, and
         * gives an empty list when there is none.
         */
        List<String> all(String key) {
            List<String> out = new ArrayList<>();
            for (String[] e : entries) if (e[0].equals(key)) out.add(e[1]);
            return out;
        }

        /**
         * Values are comma-separated, and Integer.decode accepts forms like 0x1F or -3.
         */
        int[] nums(String key) { return numbers(get(key)); }
    }

    static List<Section> sections = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java tools/ChapterMaker.java tools/chapters.txt src/main/resources");
            System.exit(1);
        }
        Section current = null;
        for (String raw : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            // A '#' anywhere ends the line, so no value, story text included, can contain '#'.
            int hash = raw.indexOf('#');
            String line = (hash >= 0 ? raw.substring(0, hash) : raw).trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("[")) {
                // "[chapter 3]" splits to {"chapter", "3"}; a header without a closing ']' makes
                // indexOf return -1 and substring throw.
                String[] head = line.substring(1, line.indexOf(']')).trim().split("\\s+");
                current = new Section();
                current.kind = head[0];
                current.id = head.length > 1 ? Integer.parseInt(head[1]) : 0;
                sections.add(current);
            } else if (current == null) {
                throw new IllegalArgumentException("line outside a section: " + line);
            } else if (line.indexOf(':') >= 0) {
                int colon = line.indexOf(':');
                // Only the first colon splits, so "say: 1, Halt: who goes" gives key "say" and
                // value "1, Halt: who goes".
                current.entries.add(new String[] {line.substring(0, colon).trim(), line.substring(colon + 1).trim()});
            } else {
                // Lines without a colon are kept as map rows in order.
                current.rows.add(line);
            }
        }
        File dir = new File(args[1]);
        // Chapters must run 1, 2, 3, and every other kind must start at 0 with no gaps. Only the
        // first terrain, mapkinds and common section is used.
        List<Section> chapters = numbered("chapter", 1);
        List<Section> classes = numbered("class", 0);
        List<Section> skills = numbered("skill", 0);
        Map<Integer, int[]> terrain = table(numbered("terrain", 0).get(0));
        Map<Integer, int[]> mapKinds = table(numbered("mapkinds", 0).get(0));
        Section common = numbered("common", 0).get(0);

        try (DataOutputStream out = open(dir, "#")) {
            // The write order below is the layout of "#". Each list carries a one-byte count ahead
            // of its elements.
            out.writeByte(chapters.size());
            ints(out, common.nums("tileSize"));
            ints(out, common.nums("spriteColumns"));
            ints(out, common.nums("iconColumns"));
            bytes(out, common.nums("experienceRates"));
            out.writeByte(terrain.size());
            // The row check turns a gap in the table keys into an error. For example, keys 0, 1
            // and 3 give size 3, so row 2 is reported missing.
            for (int i = 0; i < terrain.size(); i++) bytes(out, row(terrain, i, "terrain"));
            out.writeByte(mapKinds.size());
            for (int i = 0; i < mapKinds.size(); i++) ints(out, row(mapKinds, i, "map kind"));
            out.writeByte(classes.size());
            for (Section c : classes) {
                out.writeUTF(c.get("name"));
                ints(out, c.nums("stats"));
                bytes(out, c.nums("growth"));
                int[] known = c.nums("skills"), levels = c.nums("skillLevels");
                // skills and skillLevels pair up by index, so their lengths must match.
                check(known.length == levels.length, "class " + c.id + ": skills and skillLevels differ in length");
                for (int s : known) check(s >= 0 && s < skills.size(), "class " + c.id + ": no skill " + s);
                bytes(out, known);
                // Levels go through writeByte without the range check in bytes, so only their low
                // 8 bits are kept.
                for (int l : levels) out.writeByte(l);
                out.writeUTF(c.get("text"));
            }
            out.writeByte(skills.size());
            for (Section s : skills) {
                out.writeUTF(s.get("name"));
                // Only the first number of effect and of sound is used.
                out.writeByte(s.nums("effect")[0]);
                out.writeByte(s.nums("sound")[0]);
                bytes(out, s.nums("values"));
                out.writeUTF(s.get("text"));
            }
        }

        String party = null;
        for (Section ch : chapters) {
            String where = "chapter " + ch.id + ": ";
            // Width comes from the first row, and every later row is checked against it.
            int rows = ch.rows.size(), cols = rows == 0 ? 0 : ch.rows.get(0).length();
            check(rows > 0, where + "no map");
            int[][] map = new int[rows][cols];
            for (int y = 0; y < rows; y++) {
                check(ch.rows.get(y).length() == cols, where + "map row " + y + " has a different length");
                for (int x = 0; x < cols; x++) {
                    // Each cell is one hexadecimal digit, so only tile kinds 0 to 15 can be
                    // placed. A non-hex character yields -1 and fails the terrain check.
                    map[y][x] = Character.digit(ch.rows.get(y).charAt(x), 16);
                    check(terrain.containsKey(map[y][x]), where + "bad tile at " + x + "," + y);
                }
            }
            List<String> players = ch.all("player"), enemies = ch.all("enemy");
            check(players.size() + enemies.size() <= 15, where + "more than 15 units");
            String kinds = "";
            // The party signature is the player class numbers in order, for example "0,3,5,".
            // Chapters are sorted, so the first signature comes from chapter 1.
            for (String p : players) kinds += numbers(p)[0] + ",";
            check(party == null || party.equals(kinds), where + "the party differs from chapter 1");
            party = kinds;
            boolean boss = false;
            // An enemy of class 7 counts as a boss, and portrait 8 is allowed only in chapters
            // that have one.
            for (String e : enemies) boss |= numbers(e)[0] == 7;
            // This grid is shared by players and enemies, so no two units of either side can share
            // a cell.
            boolean[][] taken = new boolean[rows][cols];

            try (DataOutputStream out = open(dir, String.valueOf(ch.id))) {
                out.writeUTF(ch.get("name"));
                out.writeUTF(ch.get("mission"));
                out.writeByte(ch.nums("mapKind")[0]);
                out.writeShort(ch.nums("baseExp")[0]);
                List<String> story = ch.all("say");
                out.writeByte(story.size());
                for (String s : story) {
                    // A say value is "portrait, text". Without a comma, indexOf gives -1 and
                    // substring throws.
                    int comma = s.indexOf(',');
                    int portrait = Integer.parseInt(s.substring(0, comma).trim());
                    check(portrait >= 0 && portrait < 12 && (portrait != 8 || boss), where + "bad portrait " + portrait);
                    out.writeByte(portrait);
                    out.writeUTF(s.substring(comma + 1).trim());
                }
                out.writeByte(rows);
                out.writeByte(cols);
                // Tiles are written row by row, y outer and x inner.
                for (int[] r : map) for (int t : r) out.writeByte(t);
                // Players are written before enemies. The identity test on side tells the two
                // lists apart.
                for (List<String> side : List.of(players, enemies)) {
                    out.writeByte(side.size());
                    for (String u : side) {
                        int[] v = numbers(u);
                        boolean enemy = side == enemies;
                        check(v.length == (enemy ? 5 : 3), where + "unit needs " + (enemy ? 5 : 3) + " numbers: " + u);
                        int x = v[1], y = v[2];
                        check(v[0] >= 0 && v[0] < classes.size(), where + "no class " + v[0]);
                        check(x >= 0 && y >= 0 && x < cols && y < rows, where + "unit off the map: " + u);
                        // A first terrain value of 99 marks a cell as impassable.
                        check(terrain.get(map[y][x])[0] != 99, where + "unit on an impassable cell: " + u);
                        check(!taken[y][x], where + "two units on one cell: " + u);
                        taken[y][x] = true;
                        // kind, x, y, rank, level, mood, tier, stage, luck (+ holdTurn for enemies)
                        for (int b : new int[] {v[0], x, y, 0, 0, enemy ? v[3] : 0, 0, ch.id, 0}) out.writeByte(b);
                        // An enemy's fifth number is written last.
                        if (enemy) out.writeByte(v[4]);
                    }
                }
            }
        }
        System.out.println("wrote # and " + chapters.size() + " chapters to " + dir);
    }

    /** The sections of one kind, checked to be numbered first, first + 1, ... */
    static List<Section> numbered(String kind, int first) {
        List<Section> out = new ArrayList<>();
        for (Section s : sections) if (s.kind.equals(kind)) out.add(s);
        check(!out.isEmpty(), "no [" + kind + "] section");
        // Sorting by id makes the gap check independent of file order: ids 2, 0, 1 sort to 0, 1, 2
        // and pass.
        out.sort((a, b) -> a.id - b.id);
        for (int i = 0; i < out.size(); i++) check(out.get(i).id == first + i, "[" + kind + "] numbers have a gap");
        return out;
    }

    /** A section of "number: numbers" lines as a map from the leading number. */
    static Map<Integer, int[]> table(Section s) {
        Map<Integer, int[]> out = new LinkedHashMap<>();
        // A duplicated key overwrites the earlier numbers but keeps the earlier position in the
        // map.
        for (String[] e : s.entries) out.put(Integer.decode(e[0]), numbers(e[1]));
        return out;
    }

    static int[] row(Map<Integer, int[]> table, int i, String what) {
        check(table.containsKey(i), what + " " + i + " is missing");
        return table.get(i);
    }

    static int[] numbers(String text) {
        // A blank value yields an empty array, so a line such as "skills:" writes a count of 0.
        if (text.trim().isEmpty()) return new int[0];
        String[] parts = text.split(",");
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) out[i] = Integer.decode(parts[i].trim());
        return out;
    }

    static void ints(DataOutputStream out, int[] v) throws IOException {
        // The count is one byte, followed by each value as a four-byte big-endian int.
        out.writeByte(v.length);
        for (int x : v) out.writeInt(x);
    }

    static void bytes(DataOutputStream out, int[] v) throws IOException {
        out.writeByte(v.length);
        for (int x : v) {
            // Values from -128 to 127 pass; 200, for example, stops the run.
            check(x >= -128 && x <= 127, "value " + x + " does not fit in a byte");
            out.writeByte(x);
        }
    }

    static DataOutputStream open(File dir, String name) throws IOException {
        // An existing file is overwritten. The directory must already exist.
        return new DataOutputStream(new FileOutputStream(new File(dir, name)));
    }

    static void check(boolean ok, String message) {
        // Any failed check aborts the run, but files written before the failure stay on disk.
        if (!ok) throw new IllegalArgumentException(message);
    }
}
