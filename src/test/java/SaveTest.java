import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Settings and saved games kept in the record stores, driven from the program's start with the player's keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    static GameScreen screen;

    /** From wherever the game is, back to the main menu (the first call goes through language, sound and title). */
    static void mainMenu() throws Exception {
        if (screen == null) {
            screen = Host.start();
            Host.press(Host.SOFT_LEFT);
            assertTrue(Host.waitFor(-2));
            Host.press(Host.SOFT_RIGHT);
            assertTrue(Host.waitFor(-1));
            Host.press('5');
        }
        assertTrue(Host.waitFor(0));
    }

    /** Moves the menu cursor to an item and confirms it. */
    static void choose(int item) throws Exception {
        for (int i = 0; i < 12 && screen.selectedIndex != item; i++) {
            Host.press(Host.DOWN);
        }
        assertEquals(item, screen.selectedIndex);
        Host.press(Host.SOFT_LEFT);
    }

    @Test
    public void a_soundChoiceAndTogglesAreKeptInTheGameStore() throws Exception {
        mainMenu();
        assertEquals(1, screen.runFX);
        choose(55);
        assertTrue(Host.waitFor(4));
        choose(676);
        choose(675);
        choose(675);
        Host.press(Host.SOFT_RIGHT);
        assertTrue(Host.waitFor(0));
        screen.runFX = 0;
        screen.menuMode = 0;
        screen.soundPromptShown = false;
        screen.saveGameData((byte) 0);
        assertEquals(1, screen.runFX);
        assertEquals(1, screen.menuMode);
        assertTrue(screen.soundPromptShown);
    }

    @Test
    public void b_anEmptySlotShowsItsMessageAndLoadsNothing() throws Exception {
        mainMenu();
        choose(53);
        assertTrue(Host.waitFor(3));
        Host.press(Host.SOFT_LEFT);
        assertTrue(screen.messageTimer > 0);
        assertEquals(3, screen.state);
        Host.press(Host.SOFT_RIGHT);
        assertTrue(Host.waitFor(0));
    }
}
