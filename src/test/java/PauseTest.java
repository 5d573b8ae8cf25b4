import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The right soft key in play, or the host's pause, opens the pause menu; Resume goes back to play. */
public class PauseTest {
    @Test
    public void pauseAndResume() throws Exception {
        GameScreen screen = Front.toPlay();
        assertTrue(screen.canMove);
        Host.press(Host.SOFT_RIGHT);
        assertTrue(Front.reach(51));
        assertEquals(69, screen.selectedIndex);
        Host.press(Host.SOFT_LEFT);
        assertTrue(Front.reach(50));
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(51, screen.state);
        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(150);
        Host.press(Host.SOFT_LEFT);
        assertTrue(Front.reach(50));
    }
}
