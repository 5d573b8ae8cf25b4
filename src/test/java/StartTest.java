import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts in the headless host on the language choice and moves on with the user's keys. */
public class StartTest {
    @Test
    public void languageChoiceThenSoundPromptThenTitleThenSplashThenMenu() throws Exception {
        GameScreen screen = Host.start();
        assertEquals(-3, screen.state);
        Host.press(Host.DOWN);
        Host.press(Host.SOFT_LEFT);
        assertTrue(Host.waitFor(-2));
        assertEquals(1, GameScreen.languageId);
        Host.press(Host.SOFT_RIGHT);
        assertTrue(Host.waitFor(-1));
        assertEquals(1, screen.soundSetting);
        // '5' on the title reads the JAD; the splash then runs into the main menu.
        Host.press('5');
        assertTrue(Host.waitFor(-4));
        // the menu's entries slide in once after the splash, then it takes keys
        for (int i = 0; i < 200 && screen.state != 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(screen.firstRun);
        assertTrue(Host.waitFor(0));
        int first = screen.selectedIndex;
        Host.press(Host.DOWN);
        assertEquals(first + 1, screen.selectedIndex);
        assertTrue(screen.cheatEnabled);
    }
}
