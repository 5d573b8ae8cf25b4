import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The screens outside play, reached from the program's start with the user's keys. Every test
 * starts and ends on the main menu with its cursor on the first entry.
 */
public class FrontEndTest {
    static GameScreen screen;
    static String requested;

    /** Language English, sound off, '5' on the title; the splash runs into the main menu. */
    @BeforeClass
    public static void startUp() throws Exception {
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                requested = text;
            }
        });
        screen = Front.toMenu();
        // The title read the JAD: its URL_SUPPORT names the more-games address.
        assertEquals("http://127.0.0.1:8080/", screen.helpUrl);
        assertEquals(52, screen.selectedIndex);
    }

    static boolean reach(int state) throws Exception {
        return Front.reach(state);
    }

    static void menuEntry(int down) throws Exception {
        Front.menuEntry(down);
    }

    @Test
    public void mainMenuEntriesOpenTheirScreensAndTheCursorWraps() throws Exception {
        Host.press(Host.UP);
        assertEquals(58, screen.selectedIndex);
        Host.press(Host.DOWN);
        assertEquals(52, screen.selectedIndex);
        // Load game, More games, Options, About, Help, Exit; back each time.
        int[] opened = {3, 126, 4, 5, 6, 7};
        for (int i = 0; i < opened.length; i++) {
            menuEntry(i + 1);
            assertTrue("entry " + (i + 1), reach(opened[i]));
            Host.press(Host.SOFT_RIGHT);
            assertTrue(reach(0));
        }
        assertTrue(screen.thread.isAlive());
    }

    @Test
    public void optionsToggleSoundAndAimAndShowTheirPages() throws Exception {
        menuEntry(3);
        assertTrue(reach(4));
        // Controls, Delete saves (No), How to play: each back to the options.
        int[] opened = {8, 9, 10};
        for (int i = 0; i < opened.length; i++) {
            menuEntry(2 + i);
            assertTrue(reach(opened[i]));
            Host.press(Host.SOFT_RIGHT);
            assertTrue(reach(4));
        }
        Host.press(Host.DOWN);
        byte aim = screen.autoAimSetting;
        Host.press(Host.SOFT_LEFT);
        assertEquals(1 - aim, screen.autoAimSetting);
        Host.press(Host.UP);
        byte sound = screen.soundSetting;
        Host.press(Host.SOFT_LEFT);
        assertEquals(1 - sound, screen.soundSetting);
        // Starting the music holds the frame loop for a moment.
        Thread.sleep(1000);
        Host.press(Host.SOFT_RIGHT);
        assertTrue(reach(0));
    }

    @Test
    public void languageFromOptionsReloadsTheTexts() throws Exception {
        menuEntry(3);
        assertTrue(reach(4));
        String english = screen.getString(52);
        menuEntry(5);
        assertTrue(reach(127));
        menuEntry(1);
        assertTrue(reach(4));
        assertEquals(1, GameScreen.languageId);
        assertTrue(!english.equals(screen.getString(52)));
        // The options cursor is back on their first entry.
        assertEquals(675, screen.selectedIndex);
        menuEntry(5);
        assertTrue(reach(127));
        Host.press(Host.UP);
        Host.press(Host.SOFT_LEFT);
        assertTrue(reach(4));
        assertEquals(english, screen.getString(52));
        Host.press(Host.SOFT_RIGHT);
        assertTrue(reach(0));
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        menuEntry(4);
        assertTrue(reach(5));
        assertEquals("1.0.0", Host.midlet.getAppProperty("MIDlet-Version"));
        Host.press(Host.SOFT_RIGHT);
        assertTrue(reach(0));
        assertTrue(screen.thread.isAlive());
    }

    @Test
    public void moreGamesAsksTheHostToOpenTheJadUrl() throws Exception {
        menuEntry(2);
        assertTrue(reach(126));
        Host.press(Host.SOFT_LEFT);
        assertTrue(reach(0));
        for (int i = 0; i < 40 && requested == null; i++) {
            Thread.sleep(50);
        }
        assertTrue(requested, requested.endsWith("http://127.0.0.1:8080/"));
    }
}
