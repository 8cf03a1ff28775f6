import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void midletShowsTheSoundPrompt() {
        Phone.start();
        assertEquals(0, Phone.scene());
        Phone.sleep(300);
        int[] screen = Phone.paint();
        // The prompt's text is drawn in black inside its frame at the screen's centre.
        assertTrue(Phone.count(screen, 0x000000, 40, 90, 96, 24) > 40);
    }
}
