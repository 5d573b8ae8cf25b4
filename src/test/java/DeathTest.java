import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A hit greater than the player's energy kills; the death screen offers quit (main menu) or retry (play). */
public class DeathTest {
    static void die(GameScreen screen) throws Exception {
        for (int i = 0; i < 200 && !screen.canMove; i++) {
            Thread.sleep(50);
        }
        screen.grounded = false;
        screen.takeDamage(1000, false);
        assertTrue(Front.reach(70));
    }

    @Test
    public void deathThenQuitThenDeathThenRetry() throws Exception {
        GameScreen screen = Front.toPlay();
        die(screen);
        Host.press(Host.SOFT_RIGHT);
        assertTrue(Front.reach(0));
        Front.menuEntry(1);
        assertTrue(Front.reach(93));
        Host.press(Host.SOFT_LEFT);
        assertTrue(Host.waitFor(50));
        die(screen);
        Host.press(Host.SOFT_LEFT);
        assertTrue(Host.waitFor(50));
        assertTrue(screen.playerHealth > 0);
    }
}
