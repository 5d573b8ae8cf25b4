import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Main menu from pause asks whether to save: yes goes through a slot and a name to the main
 * menu, which then offers Continue and warns before a new game. Exit from pause asks the same,
 * then whether to quit; no goes back to pause, yes ends the MIDlet.
 */
public class QuitTest {
    @Test
    public void quitToMenuThenNewGameWarnsThenExitFromPause() throws Exception {
        GameScreen screen = Front.toPlay();
        Host.press(Host.SOFT_RIGHT);
        assertTrue(Front.reach(51));
        Front.menuEntry(4);
        assertTrue(Front.reach(57));
        Host.press(Host.SOFT_LEFT);
        assertTrue(Front.reach(53));
        Host.press(Host.SOFT_LEFT);
        assertTrue(Front.reach(77));
        Host.press('2');
        Host.press(Host.SOFT_LEFT);
        assertTrue(Front.reach(0));
        assertEquals("A      ", screen.labels[0]);
        assertEquals(51, screen.selectedIndex);
        Front.menuEntry(1);
        assertTrue(Front.reach(93));
        Host.press(Host.SOFT_RIGHT);
        assertTrue(Front.reach(0));
        Front.menuEntry(1);
        assertTrue(Front.reach(93));
        Host.press(Host.SOFT_LEFT);
        assertTrue(Front.reach(49));
        assertTrue(Host.waitFor(50));
        for (int i = 0; i < 200 && !screen.canMove; i++) {
            Thread.sleep(50);
        }
        Host.press(Host.SOFT_RIGHT);
        assertTrue(Front.reach(51));
        Host.press(Host.UP);
        Host.press(Host.SOFT_LEFT);
        assertTrue(Front.reach(57));
        Host.press(Host.SOFT_RIGHT);
        assertTrue(Front.reach(7));
        Host.press(Host.SOFT_RIGHT);
        assertTrue(Front.reach(51));
        Host.press(Host.UP);
        Host.press(Host.SOFT_LEFT);
        assertTrue(Front.reach(57));
        Host.press(Host.SOFT_RIGHT);
        assertTrue(Front.reach(7));
        Host.press(Host.SOFT_LEFT);
        Thread.sleep(300);
        assertTrue(!screen.running);
        assertTrue(MIDletBridge.getCurrentMIDlet() != Host.midlet);
    }
}
