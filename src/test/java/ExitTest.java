import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit on the main menu asks first; yes saves and ends the MIDlet in the host. */
public class ExitTest {
    @Test
    public void exitFromTheMainMenuEndsTheMidlet() throws Exception {
        GameScreen screen = Host.start();
        Host.press(Host.SOFT_LEFT);
        Host.press(Host.SOFT_RIGHT);
        assertTrue(Host.waitFor(-1));
        Host.press('5');
        assertTrue(Host.waitFor(0));
        Thread.sleep(150);
        Host.press(Host.UP);
        Host.press(Host.SOFT_LEFT);
        assertTrue(Host.waitFor(7));
        Host.press(Host.SOFT_LEFT);
        Thread.sleep(300);
        assertTrue(!screen.running);
        assertTrue(MIDletBridge.getCurrentMIDlet() != Host.midlet);
    }
}
