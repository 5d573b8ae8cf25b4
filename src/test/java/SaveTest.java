/*
 * Drives the game from its start with simulated key presses to check settings and saved games kept
 * in the record stores. The tests run in name order and share one static screen, so each starts
 * where the last one left off. c leaves play running for d, d's slot 0 is what f loads, and f
 * deletes every save before g starts a fresh game. The helpers mainMenu, newGame, saveTo and
 * loadFromPause chain menu states by waiting for each expected state before pressing the next key.
 */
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
            // Only the first call navigates; later calls just wait for the main menu, so callers
            // must already be heading there.
            screen = Front.toMenu();
        }
        assertTrue(Host.waitFor(0));
    }

    /** Moves the menu cursor to an item and confirms it. */
    static void choose(int item) throws Exception {
        Thread.sleep(150); // the screen's first paint sets up its menu
        // At most 12 DOWN presses; an item not reached by then fails the next assertion.
        for (int i = 0; i < 12 && screen.selectedIndex != item; i++) {
            Host.press(Host.DOWN);
        }
        assertEquals(item, screen.selectedIndex);
        Host.press(Host.SOFT_LEFT);
    }

    @Test
    public void a_soundChoiceAndTogglesAreKeptInTheGameStore() throws Exception {
        mainMenu();
        // "Sound off" at the prompt outlived the splash, which loads the settings again.
        assertEquals(1, screen.soundSetting);
        // Opens state 4, where items 676 and 675 are toggled before leaving with the right soft
        // key.
        choose(55);
        assertTrue(Host.waitFor(4));
        choose(676);
        choose(675);
        Host.press(Host.SOFT_RIGHT);
        assertTrue(Host.waitFor(0));
        // The opposite values are written here so the assertions after the call can only pass if
        // it restores the ones the toggles stored.
        screen.soundSetting = 1;
        screen.autoAimSetting = 0;
        screen.soundPromptShown = false;
        screen.saveGameData((byte) 0);
        assertEquals(0, screen.soundSetting);
        assertEquals(1, screen.autoAimSetting);
        assertTrue(screen.soundPromptShown);
    }

    @Test
    public void b_anEmptySlotShowsItsMessageAndLoadsNothing() throws Exception {
        mainMenu();
        choose(53);
        assertTrue(Host.waitFor(3));
        Host.press(Host.SOFT_LEFT);
        // OK on an empty slot shows a timed message and leaves the state at 3.
        assertTrue(screen.messageTimer > 0);
        assertEquals(3, screen.state);
        Host.press(Host.SOFT_RIGHT);
        assertTrue(Host.waitFor(0));
    }

    /** From the main menu into play on a new game, past the opening texts. */
    static void newGame() throws Exception {
        choose(screen.gameInProgress ? 52 : 52);
        // State 93 does not come up on every run; when it does, OK passes it, and when it does
        // not, the false result is ignored.
        if (Host.waitFor(93)) {
            Host.press(Host.SOFT_LEFT);
        }
        assertTrue(Host.waitFor(50));
        // Up to 10 FIRE presses skip the opening texts until the player can move.
        for (int i = 0; i < 10 && !screen.canMove; i++) {
            Host.press(Host.FIRE);
        }
        assertTrue(screen.canMove);
    }

    /** Pause, Save game, the slot, confirm an overwrite, type a letter with key k and OK: back on pause. */
    static void saveTo(int slot, char k) throws Exception {
        Host.press(Host.SOFT_RIGHT);
        assertTrue(Host.waitFor(51));
        choose(70);
        assertTrue(Host.waitFor(53));
        choose(slot);
        // A false wait (the slot was empty) skips the overwrite confirmation.
        if (Host.waitFor(85)) {
            Host.press(Host.SOFT_LEFT);
        }
        assertTrue(Host.waitFor(77));
        Host.press(k);
        Host.press(Host.SOFT_LEFT);
        assertTrue(Host.waitFor(51));
    }

    @Test
    public void c_saveFromPauseToANamedSlot() throws Exception {
        mainMenu();
        newGame();
        saveTo(0, '2');
        // Key '2' types "A", and the name is padded with spaces to seven characters.
        assertEquals("A------".replace('-', ' '), screen.labels[0]);
        assertTrue(screen.loadRecord(0) != null);
        assertTrue(screen.loadRecord(1) == null);
        // Record 3 is also written by this save, while record 1 stays empty.
        assertTrue(screen.loadRecord(3) != null);
        Host.press(Host.SOFT_LEFT);
        assertTrue(Host.waitFor(50));
    }

    /** Pause, Load game, the slot: back in play. */
    static void loadFromPause(int slot) throws Exception {
        Host.press(Host.SOFT_RIGHT);
        assertTrue(Host.waitFor(51));
        choose(71);
        assertTrue(Host.waitFor(54));
        choose(slot);
        assertTrue(Host.waitFor(49));
        assertTrue(Host.waitFor(50));
    }

    @Test
    public void d_twoSlotsWithDifferentProgressLoadBackEach() throws Exception {
        // Relies on c having returned to play.
        assertEquals(50, screen.state);
        screen.ownedTools[4] = true;
        screen.playerHealth = 40;
        screen.cash = 120;
        saveTo(0, '2');
        // saveTo ends on pause, so OK returns to play before the next changes.
        Host.press(Host.SOFT_LEFT);
        assertTrue(Host.waitFor(50));
        screen.ownedTools[4] = false;
        screen.collected[2] = true;
        screen.playerHealth = 70;
        saveTo(1, '3');
        // Each load must replace all three changed values, as the asserts check both ways.
        loadFromPause(0);
        assertTrue(screen.ownedTools[4]);
        assertEquals(40, screen.playerHealth);
        assertEquals(120, screen.cash);
        assertFalse(screen.collected[2]);
        loadFromPause(1);
        assertEquals(70, screen.playerHealth);
        assertFalse(screen.ownedTools[4]);
        assertTrue(screen.collected[2]);
    }

    @Test
    public void e_quitToMenuThenContinueLoadsTheAutosave() throws Exception {
        assertEquals(50, screen.state);
        screen.collected[7] = true;
        Host.press(Host.SOFT_RIGHT);
        assertTrue(Host.waitFor(51));
        choose(73);
        assertTrue(Host.waitFor(57));
        Host.press(Host.SOFT_RIGHT);
        assertTrue(Host.waitFor(0));
        // Cleared after the quit, so seeing it true again proves Continue read it from what the
        // quit stored.
        screen.collected[7] = false;
        // With a game in progress, the menu cursor starts on 51.
        assertEquals(51, screen.firstItem);
        choose(51);
        assertTrue(Host.waitFor(49));
        assertTrue(Host.waitFor(50));
        assertTrue(screen.collected[7]);
    }

    @Test
    public void f_loadFromTheMainMenuAndDeleteAllSaves() throws Exception {
        assertEquals(50, screen.state);
        // No wait here, because choose sleeps before reading the cursor.
        Host.press(Host.SOFT_RIGHT);
        choose(73);
        assertTrue(Host.waitFor(57));
        Host.press(Host.SOFT_RIGHT);
        assertTrue(Host.waitFor(0));
        choose(53);
        assertTrue(Host.waitFor(3));
        // Slot 0 still holds d's first save, with tool 4 owned.
        choose(0);
        assertTrue(Host.waitFor(50));
        assertTrue(screen.ownedTools[4]);
        Host.press(Host.SOFT_RIGHT);
        choose(73);
        assertTrue(Host.waitFor(57));
        Host.press(Host.SOFT_RIGHT);
        assertTrue(Host.waitFor(0));
        choose(55);
        assertTrue(Host.waitFor(4));
        // Item 678 leads to the confirmation in state 9; OK deletes every slot and returns to
        // state 3.
        choose(678);
        assertTrue(Host.waitFor(9));
        Host.press(Host.SOFT_LEFT);
        assertTrue(Host.waitFor(3));
        for (int slot = 0; slot < 4; slot++) {
            assertTrue(screen.loadRecord(slot) == null);
        }
        // With no saves left, OK only shows the empty-slot message.
        Host.press(Host.SOFT_LEFT);
        assertTrue(screen.messageTimer > 0);
        Host.press(Host.SOFT_RIGHT);
        assertTrue(Host.waitFor(0));
        // With no saves, the menu cursor starts on 52 instead of 51.
        assertEquals(52, screen.firstItem);
    }

    @Test
    public void g_aLoadedGameDropsTheSearchedBodiesAndKeepsTheLivingTheirHealth() throws Exception {
        mainMenu();
        newGame();
        // Up to 30 hits, stopping once unit 0's health field reaches 0.
        for (int i = 0; i < 30 && screen.level.units[0][4] != 0; i++) {
            screen.damageEntity(0, 4);
        }
        // its food taken: a unit that carries nothing is not saved
        screen.level.units[0][7] = -1;
        screen.level.units[1][5] = 90;
        saveTo(0, '2');
        Host.press(Host.SOFT_LEFT);
        assertTrue(Host.waitFor(50));
        loadFromPause(0);
        // The dead, empty-handed unit was left out of the save, so loading gives it the map's
        // starting value, 32.
        assertEquals(32, screen.level.units[0][4]);
        assertEquals(90, screen.level.units[1][5]);
        assertEquals(2, screen.level.units[1][4]);
    }
}
