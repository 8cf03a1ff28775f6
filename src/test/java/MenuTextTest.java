/*
 * Drives the game's help, about, ending and story scenes through Phone and checks scroll offsets,
 * scene changes and the black pixels of painted pages. The tests run in name order because each
 * one starts where the previous one left the game. Test a starts the phone and ends on the main
 * menu with the cursor on entry 2. Tests b to d go on from that menu, and test e reads the font of
 * the shared game state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The help and about pages, the ending scroll and the story scroll. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTextTest {

    static int offset() {
        // The offset is 0 at the top of a page and turns negative as the text scrolls down.
        return Phone.getInt(Phone.sceneObject(), "dialog.scrollOffset");
    }

    /** Paints the page, also while it skips repainting under a drawn scroll bar (the game's thread waits meanwhile). */
    static int[] paintPage() {
        synchronized (Phone.canvas()) {
            // Holding the canvas lock keeps the game's thread from setting the flag again between
            // this write and the paint.
            Phone.set(Phone.get(Phone.sceneObject(), "dialog"), "scrollbarDrawn", false);
            return Phone.paint();
        }
    }

    /** The page's text stands between the frame's inner columns (15 to 161) below its title. */
    static void assertTextInFrame(int[] screen) {
        int inside = Phone.count(screen, 0x000000, 15, 42, 146, 154);
        assertTrue(inside > 300);
        // The counts are equal only if no black pixel lies in columns 0 to 14 or 161 to 175 of
        // rows 42 to 195.
        assertEquals(inside, Phone.count(screen, 0x000000, 0, 42, 176, 154));
    }

    @Test
    public void a_helpShowsItsTextInTheFrameAndScrollsWithUpAndDown() {
        Phone.start();
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitForScene(2, 5000));
        Phone.press(Phone.FIRE);
        Phone.choose("说明");
        assertEquals(5, Phone.scene());
        assertTextInFrame(paintPage());
        Phone.press(Phone.DOWN);
        // A single press may move the page one 12-pixel step or two.
        assertTrue(offset() == -12 || offset() == -24);
        Phone.hold(Phone.DOWN, 4000);
        int last = Phone.getInt(Phone.sceneObject(), "dialog.minOffset");
        assertTrue(last < -200);
        assertEquals(last, offset());
        assertTextInFrame(paintPage());
        // Key code 50 scrolls up here, bringing the offset back by 12 or 24 from its minimum.
        Phone.press(50);
        assertTrue(offset() == last + 12 || offset() == last + 24);
        Phone.hold(Phone.UP, 4000);
        assertEquals(0, offset());
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(3, Phone.scene());
        // Test b moves down from this cursor position to reach the about page.
        assertEquals(2, Phone.getInt(Phone.sceneObject(), "cursor"));
    }

    @Test
    public void b_aboutShowsItsTextInTheFrameAndBackReturns() {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(6, Phone.scene());
        Phone.sleep(200);
        assertTextInFrame(Phone.paint());
        // Key code 48 leaves the about page just as the back key does.
        Phone.press(48);
        assertEquals(3, Phone.scene());
    }

    @Test
    public void c_endingStopsTheMusicScrollsByItselfAndEndsInTheMainMenu() {
        Class<?> sound = Phone.gameClass("SoundManager");
        assertEquals(0, Phone.getInt(sound, "midiSlot"));
        Phone.setScene(8);
        // Entering the ending drops midiSlot from 0 to -1.
        assertEquals(-1, Phone.getInt(sound, "midiSlot"));
        Phone.sleep(500);
        assertTrue(offset() < -10);
        // The right soft key goes from the ending straight to the main menu, with no scene shown
        // in between.
        assertEquals("8 3", Phone.pressAndTrace(Phone.SOFT_RIGHT, 3, 1000));
        Phone.setScene(8);
        // With DOWN held, the scroll reaches its end and the ending opens the main menu by itself.
        Phone.display().keyPressed(Phone.DOWN);
        assertTrue(Phone.waitForScene(3, 20000));
        Phone.display().keyReleased(Phone.DOWN);
    }

    @Test
    public void d_storyScrollsByItselfFasterWithDownAndConfirmSkipsToLoading() {
        Phone.choose("开始游戏");
        Phone.choose("故事模式");
        assertEquals(7, Phone.scene());
        int start = offset();
        Phone.sleep(800);
        int alone = start - offset();
        Phone.display().keyPressed(Phone.DOWN);
        Phone.sleep(100);
        start = offset();
        Phone.sleep(800);
        int held = start - offset();
        Phone.display().keyReleased(Phone.DOWN);
        assertTrue(alone >= 10);
        // The scroll with DOWN held must be more than 1.5 times the unaided one: if alone is 10,
        // held must be at least 16.
        assertTrue(held > alone * 3 / 2);
        // Key code 35 skips the story and shows scene 10, after which scene 9 follows.
        assertEquals("7 10", Phone.pressAndTrace(35, 10, 1500));
        assertTrue(Phone.waitForScene(9, 1500));
    }

    /** Draws text with the game's font into a blank image and counts its ink. */
    static int ink(char[] text, int start, int count) {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(176, 208);
        Phone.call(Phone.get(Phone.gameState(), "primaryFont"), "draw", Battle.bank(image), 10, 10, text, start, count);
        int[] rgb = new int[176 * 208];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 208);
        return Phone.count(rgb, 0x000000, 0, 0, 176, 208);
    }

    @Test
    public void e_theFontDrawsTheCharactersFromAnOffsetAndWrapsAGlyphWiderThanTheRow() {
        char[] text = "说明关于".toCharArray();
        // Drawing from offset 2 must give the same ink as drawing the two characters on their own.
        assertEquals(ink("关于".toCharArray(), 0, 2), ink(text, 2, 2));
        assertTrue(ink(text, 2, 2) > 20);
        Object font = Phone.get(Phone.gameState(), "primaryFont");
        // At a width of 8 each glyph is wider than a row, so every character gets a line of its
        // own.
        assertArrayEquals(new Object[] {"说", "明", "关", "于"}, (Object[]) Phone.call(font, "wrapText", text.clone(), 8));
    }
}
