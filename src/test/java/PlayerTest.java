import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The player in play on the first shipped map (New game), with the keys a player presses. */
public class PlayerTest {
    static GameScreen s;

    @BeforeClass
    public static void newGame() throws Exception {
        s = Host.start();
        Host.press(Host.SOFT_LEFT);
        Host.waitFor(-2);
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor(-1);
        Host.press('5');
        Host.waitFor(0);
        Thread.sleep(500);
        Host.press(Host.SOFT_LEFT);
        assertTrue(Host.waitFor(50));
        Thread.sleep(500);
    }

    static void hold(int key, int ms) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(ms);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(200);
    }

    /** Puts the player on the open floor (pixels), standing, and waits a few frames. */
    static void at(int x, int y) throws Exception {
        s.actionState = 0;
        s.posX = x << 8;
        s.posY = y << 8;
        Thread.sleep(200);
    }

    /** Takes item through useItem as a pickup does and leaves its announcement (state 119). */
    static void give(int item) throws Exception {
        s.useItem((short) item, (short) -1);
        if (s.state == 119) {
            Host.press(Host.SOFT_LEFT);
            assertTrue(Host.waitFor(50));
        }
    }

    @Test
    public void walksIsStoppedByTheWallSlidesOnTheSlopeAndTheViewFollows() throws Exception {
        at(40, 100);
        hold(Host.DOWN, 1000);
        assertTrue("y " + (s.posY >> 8) + " st " + s.state, s.posY >> 8 > 110 && s.posY >> 8 < 120);
        at(20, 100);
        hold(Host.RIGHT, 3000);
        assertTrue("x " + (s.posX >> 8), s.posX >> 8 > 100);
        assertTrue("view " + GameScreen.viewX + "," + GameScreen.viewY + " zone " + s.cameraZone + " lim " + s.limitX + "," + s.limitY + " mode " + s.scrollMode, GameScreen.viewX > 0);
        // walking left into the slope's strip (y 94-97) slides up and left; the enemy alerted is then laid down
        at(76, 96);
        hold(Host.LEFT, 1000);
        assertTrue("slid to " + (s.posX >> 8) + "," + (s.posY >> 8), s.posY >> 8 < 90 && !s.blocked);
        s.level.units[0][4] = 0;
    }

    @Test
    public void choosesAWeaponOnTheWheel() throws Exception {
        give(20);
        give(24);
        s.setSelection((byte) 4);
        hold('9', 1200);
        assertTrue("st " + s.state + " sel " + s.selection, Host.waitFor(63));
        Host.press(Host.SOFT_LEFT);
        assertTrue(Host.waitFor(50));
        assertTrue(s.selection == 3 || s.selection == 4);
    }

    @Test
    public void firesThePistolAndAPowerAtTheirCost() throws Exception {
        at(40, 100);
        give(24);
        s.setSelection((byte) 4);
        s.bonus = 2;
        s.timers[4] = 10;
        Host.press(Host.FIRE);
        Thread.sleep(500);
        assertEquals(1, s.bonus);
        Host.press(Host.FIRE);
        Thread.sleep(800);
        // the last shot of the clip reloads it from the reserve
        assertEquals(6, s.bonus);
        assertEquals(4, s.timers[4]);
        give(21);
        s.setSelection((byte) 0);
        s.energy = 100;
        Host.press(Host.FIRE);
        Thread.sleep(800);
        assertEquals(75, s.energy);
    }

    @Test
    public void pullsCarriesAndDropsWithTelekinesisAtItsCost() throws Exception {
        s.ownedTools[2] = true;
        s.setSelection((byte) 2);
        s.energy = 100;
        at(100, 70);
        hold(Host.UP, 500);
        assertTrue(s.aiming);
        short held = s.activeIndex;
        Host.press(Host.FIRE);
        Thread.sleep(600);
        assertEquals(13, s.actionState);
        assertEquals(90, s.energy);
        // key 19 puts it down at the player's feet
        Host.press('3');
        Thread.sleep(300);
        assertEquals(0, s.actionState);
        assertEquals(s.posX >> 8, s.entities[held][0]);
        assertEquals(0, s.entities[held][2]);
    }

    @Test
    public void picksUpTheMedKitWithOkAndUsesItWithStar() throws Exception {
        s.medKits = 0;
        // the med kit back where the map puts it (telekinesis may have moved it)
        s.entities[1][0] = 40;
        s.entities[1][1] = 24;
        s.entities[1][2] = 0;
        at(48, 60);
        hold(Host.UP, 100);
        Host.press('0');
        Thread.sleep(300);
        assertEquals(1, s.medKits);
        s.playerHealth = 20;
        Host.press('*');
        Thread.sleep(300);
        assertEquals(0, s.medKits);
        assertEquals(90, s.playerHealth);
        // with the count full the kit stays and the message names it
        s.medKits = 9;
        s.entities[1][2] = 0;
        Thread.sleep(100);
        Host.press('0');
        // the message stays 10 frames from the press
        Thread.sleep(100);
        assertEquals(9, s.medKits);
        assertEquals("You cannot carry more: med kit", s.text);
    }

    @Test
    public void theHypoRefillsEnergyByItselfWhenItRunsOut() throws Exception {
        s.setSelection((byte) 0);
        s.eveHypos = 2;
        s.energy = 0;
        Thread.sleep(300);
        assertEquals(1, s.eveHypos);
        assertEquals(100, s.energy);
    }

    @Test
    public void reloadsWithOk() throws Exception {
        at(40, 100);
        give(24);
        s.setSelection((byte) 4);
        s.bonus = 1;
        s.timers[4] = 20;
        Host.press('0');
        Thread.sleep(300);
        assertEquals(6, s.bonus);
        assertEquals(15, s.timers[4]);
    }

    @Test
    public void theHudDrawsHealthAsARedBar() throws Exception {
        s.playerHealth = 50;
        Thread.sleep(300);
        int[] px = new int[2];
        ((BaseCanvas) s).buffer.getRGB(px, 0, 2, 20, 10, 2, 1);
        // 50 of 100 fills 16 of the bar's 32 pixels from x 15
        assertEquals(0xff0000, px[0] & 0xffffff);
        ((BaseCanvas) s).buffer.getRGB(px, 0, 2, 40, 10, 2, 1);
        assertTrue((px[0] & 0xffffff) != 0xff0000);
    }

    @Test
    public void ammunitionPickupsStopAtTheCap() throws Exception {
        give(24);
        s.setSelection((byte) 3);
        s.timers[4] = 44;
        assertTrue(s.useItem((short) 7, (short) -1));
        assertEquals(Assets.Limits[0][1], s.timers[4]);
        assertTrue(!s.useItem((short) 7, (short) -1));
        s.medKits = 9;
        assertTrue(!s.useItem((short) 0, (short) -1));
    }
}
