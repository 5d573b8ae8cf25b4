import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Walking into a map's exit ends the chapter; its screen leads through the loading screen into
 * the next map, and after the last map to the game's end and back to the main menu.
 */
public class ChapterTest {
    static void walkIntoExit(GameScreen screen) throws Exception {
        for (int i = 0; i < 200 && !screen.canMove; i++) {
            Thread.sleep(50);
        }
        screen.posX = screen.anchorX << 8;
        screen.posY = screen.anchorY << 8;
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Host.DOWN);
        Host.waitFor(117);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Host.DOWN);
        System.out.println("CHAPTER " + screen.state + " mode " + screen.gameMode + " anchor " + screen.anchorX + "," + screen.anchorY + " action " + screen.actionState);
        assertTrue(Front.reach(117));
    }

    @Test
    public void chapterEndThenNextMapThenGameEnd() throws Exception {
        GameScreen screen = Front.toPlay();
        walkIntoExit(screen);
        assertEquals(2, screen.gameMode);
        Host.press(Host.SOFT_LEFT);
        assertTrue(Front.reach(49));
        assertTrue(screen.headerText >= 513 && screen.headerText <= 516);
        assertTrue(Host.waitFor(50));
        walkIntoExit(screen);
        Host.press(Host.SOFT_LEFT);
        assertTrue(Front.reach(100));
        Host.press(Host.SOFT_LEFT);
        assertTrue(Front.reach(0));
        assertEquals(52, screen.selectedIndex);
    }
}
