/*
 * Plays one game from the main menu through both maps with real key presses. The tests run in name
 * order and share one static screen, so a_ must run before b_, and b_ before c_. a_ opens the
 * first map, b_ steps into its exit and loads the second map, and c_ steps into that map's exit
 * and returns to the main menu. d_ starts a fresh game and retries from the death screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game from the main menu through both maps, each step driven by the real MIDlet's keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelFlowTest {
    static GameScreen screen;

    static void newGame() throws Exception {
        // Only the first call boots the MIDlet; later calls reuse the running screen, which is
        // back on the main menu.
        if (screen == null) {
            screen = Front.toMenu();
        }
        assertTrue(Host.waitFor(0));
        // The pause lets the menu's first paint set up its entries before soft left picks the
        // first one (new game); 49 is loading, 50 is play.
        Thread.sleep(300);
        Host.press(Host.SOFT_LEFT);
        assertTrue(Host.waitFor(49));
        assertTrue(Host.waitFor(50));
    }

    /** Puts the player at (x, y) and walks one step with the key; the exit box is tested while walking. */
    static void walkFrom(int x, int y, int key) throws Exception {
        // Positions are stored times 256, so x 70 becomes 17920.
        screen.posX = x << 8;
        screen.posY = y << 8;
        Host.press(key);
    }

    @Test
    public void a_newGameStartsOnTheFirstMapsFloor() throws Exception {
        newGame();
        assertEquals(1, screen.gameMode);
        assertEquals(24, screen.mapW);
        assertEquals(16, screen.posX >> 8);
        assertEquals(88, screen.posY >> 8);
        assertTrue(screen.tileAt(16, 88) == 1);
        assertTrue(screen.levelStarted);
        // The opening texts run, then movement is free.
        for (int i = 0; i < 300 && !screen.canMove; i++) {
            Thread.sleep(50);
        }
        assertTrue(screen.canMove);
    }

    @Test
    public void b_firstExitEndsTheChapterAndLoadsTheSecondMap() throws Exception {
        // With the player placed at (70, 215), one step left enters the first map's exit box,
        // which opens screen 117.
        walkFrom(70, 215, Host.LEFT);
        assertTrue(Host.waitFor(117));
        Host.press(Host.SOFT_LEFT);
        assertTrue(Host.waitFor(49));
        assertTrue(Host.waitFor(50));
        assertEquals(2, screen.gameMode);
        assertEquals(32, screen.mapW);
        assertEquals(24, screen.posX >> 8);
        assertEquals(40, screen.posY >> 8);
    }

    @Test
    public void c_secondExitEndsTheGame() throws Exception {
        walkFrom(206, 150, Host.RIGHT);
        assertTrue(Host.waitFor(117));
        Host.press(Host.SOFT_LEFT);
        assertTrue(Host.waitFor(100));
        Host.press(Host.SOFT_LEFT);
        assertTrue(Host.waitFor(0));
    }

    @Test
    public void d_retryWithoutCheckpointReloadsTheMap() throws Exception {
        newGame();
        screen.posX = 100 << 8;
        screen.entities[0][2] = 1;
        // Sets the entity field that the reload must clear, and sets currentRow to -1 (no
        // checkpoint, as the test name states). The state is then forced to the death screen 70,
        // whose soft left retries.
        screen.currentRow = -1;
        screen.state = 70;
        Host.press(Host.SOFT_LEFT);
        assertTrue(Host.waitFor(49));
        assertTrue(Host.waitFor(50));
        assertEquals(16, screen.posX >> 8);
        assertEquals(0, screen.entities[0][2]);
    }
}
