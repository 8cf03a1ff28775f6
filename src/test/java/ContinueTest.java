import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A battle saved from the pause menu and resumed by 继续游戏 in the chapter menu: in the same run,
 * and after the MIDlet is started again. Each run is its own JVM (main below) whose MicroEmulator
 * keeps its record stores in files under a temporary home, as a phone keeps them.
 */
public class ContinueTest {

    /** Runs this class's main in a new JVM with the given home and argument; returns its RESULT lines. */
    static String run(File home, String step) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.addAll(java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.addAll(java.util.Arrays.asList("-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "ContinueTest", step));
        File log = new File(home, step + ".log");
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        process.waitFor(90, java.util.concurrent.TimeUnit.SECONDS);
        process.destroy();
        return Files.readAllLines(log.toPath()).stream().filter(line -> line.startsWith("RESULT")).reduce((a, b) -> a + "\n" + b).orElse("none, see " + log);
    }

    @Test
    public void aSavedBattleContinuesInTheSameRunAndAfterARestart() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        String resumed = "RESULT 继续游戏:第1章 加林 1,4 status 2, 骷髅 1,3 status 1, 祭司 0,2 confirm 6, turn 1";
        // The skeleton's move and rest after the save stand until the saved record is read.
        assertEquals("RESULT 骷髅 1,2 status 2\n" + resumed, run(home, "save"));
        assertEquals(resumed, run(home, "restart"));
        Files.walk(home.toPath()).sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
    }

    /**
     * From the chapter menu: 继续游戏, then the mission and the hint; prints where the battle stands,
     * and what confirm on the rested priest opens (6 its status: its action is over; 1 the bar).
     */
    static void continueAndReport() {
        Phone.choose("开始游戏");
        String entry = (String) ((Object[]) Phone.get(Phone.sceneObject(), "chapterItems"))[0];
        Phone.choose(entry);
        Phone.waitForBattleState(4, 10000);
        Phone.toPlayerTurn();
        Object hero = Phone.unit(0, 0), skeleton = Phone.unit(0, 1), priest = Phone.unit(0, 2);
        Phone.call(Phone.battle(), "setCamera", new int[] {Phone.getInt(priest, "x"), Phone.getInt(priest, "y")});
        Phone.press(Phone.FIRE);
        System.out.println("RESULT " + entry + " 加林 " + Battle.cell(hero) + " status " + Phone.getInt(hero, "status") + ", 骷髅 "
                + Battle.cell(skeleton) + " status " + Phone.getInt(skeleton, "status") + ", 祭司 " + Battle.cell(priest) + " confirm "
                + Phone.getInt(Phone.battle(), "subState") + ", turn " + Phone.getInt(Phone.battle(), "turn"));
    }

    /**
     * "save": a new story, 加林 moves and rests, the priest rests where it stands, 保存游戏, the
     * skeleton moves and rests after it, 返回主菜单, continue. "restart": continue.
     */
    public static void main(String[] args) {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "GameMidlet"});
        Phone.set(Phone.class, "started", true);
        Phone.waitFor(() -> Phone.canvas() != null, 10000);
        if (args[0].equals("save")) {
            Phone.toStoryBattle();
            Phone.toPlayerTurn();
            for (int key : new int[] {Phone.FIRE, Phone.FIRE, Phone.RIGHT, Phone.FIRE, -1, Phone.RIGHT, Phone.RIGHT, Phone.FIRE,
                    57, Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE,
                    Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE}) {
                if (key < 0) {
                    Phone.sleep(800);
                } else {
                    Phone.press(key);
                }
            }
            Phone.waitFor(() -> Phone.getInt(Phone.battle(), "subState") == 30, 3000);
            Phone.press(48);
            // The skeleton (the cursor is on it after the rests) moves up and rests after the save.
            for (int key : new int[] {Phone.FIRE, Phone.FIRE, Phone.UP, Phone.FIRE, -1, Phone.RIGHT, Phone.RIGHT, Phone.FIRE}) {
                if (key < 0) {
                    Phone.sleep(800);
                } else {
                    Phone.press(key);
                }
            }
            System.out.println("RESULT 骷髅 " + Battle.cell(Phone.unit(0, 1)) + " status " + Phone.getInt(Phone.unit(0, 1), "status"));
            Phone.press(Phone.SOFT_LEFT);
        } else {
            Phone.press(Phone.SOFT_RIGHT);
            Phone.waitForScene(2, 10000);
            Phone.press(Phone.FIRE);
        }
        Phone.waitForScene(3, 5000);
        continueAndReport();
        System.exit(0);
    }
}
