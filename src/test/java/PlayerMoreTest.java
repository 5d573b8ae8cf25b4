import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * More of the player's play on the first shipped map (New game): aiming, ammunition types,
 * caught grenades, the hypo, the hints, the HUD, and play after a death. The frame loop is held
 * after the start and each test runs the frames it needs, as WorldTest does; the last test lets
 * the loop run again for the menus.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerMoreTest {
    static GameScreen s;

    @BeforeClass
    public static void play() throws Exception {
        s = Front.toPlay();
        Thread.sleep(500);
        WorldTest.s = s;
        WorldTest.hold(true);
    }

    static void frames(int n) {
        WorldTest.frames(n);
    }

    /** A key tapped within one frame, as a player taps it. */
    static void tap(int code) {
        ((BaseCanvas) s).latched = 1 << code;
        frames(1);
    }

    @Test
    public void aAimsAtAnEnemyAndKey1CyclesToTheNext() throws Exception {
        WorldTest.quiet();
        give(24);
        s.setSelection((byte) 4);
        s.level.units[0][4] = 1;
        s.level.units[2][4] = 1;
        s.level.units[2][2] = 150;
        s.level.units[2][3] = 110;
        WorldTest.facing(1, 70, 104);
        frames(2);
        assertTrue(s.aiming && s.hasTarget2);
        assertEquals(0, s.focusId);
        tap(17);
        assertEquals(2, s.focusId);
        assertTrue(s.aimX > 140);
    }

    static void give(int item) {
        s.useItem((short) item, (short) -1);
        s.state = 50;
    }

    @Test
    public void bHashChangesTheAmmunitionTypeAlsoAfterAnotherWeapon() throws Exception {
        WorldTest.quiet();
        give(20);
        give(24);
        s.setSelection((byte) 4);
        s.bonus = 6;
        s.timers[4] = 0;
        // the map's second ammunition type, taken with OK
        WorldTest.facing(0, 44, 116);
        frames(4);
        WorldTest.press('0');
        assertEquals(119, s.state);
        WorldTest.press(Host.SOFT_LEFT);
        assertEquals(12, s.timers[5]);
        tap(3);
        assertEquals(5, s.attackStyle);
        assertEquals(6, s.bonus);
        assertEquals(6, s.timers[4]);
        assertEquals(6, s.timers[5]);
        // key 9 to melee and back: the pistol is on its first type again, and '#' goes on from it
        tap(25);
        frames(1);
        tap(25);
        frames(1);
        assertEquals(4, s.selection);
        assertEquals(4, s.attackStyle);
        s.timers[5] = 0;
        s.timers[6] = 9;
        tap(3);
        assertEquals(6, s.attackStyle);
        assertEquals(6, s.bonus);
        assertEquals(3, s.timers[6]);
    }

    /** Unit 3 throws grenades at the player, who faces it with telekinesis until one is caught. */
    static void catchAGrenade() {
        s.ownedTools[2] = true;
        s.setSelection((byte) 2);
        s.energy = 100;
        s.playerHealth = 100;
        s.level.units[3][4] = 10;
        s.level.unitCooldown[3] = 0;
        s.level.units[3][2] = 34;
        s.level.units[3][3] = 200;
        WorldTest.facing(0, 130, 200);
        for (int f = 0; f < 60 && !s.hasCarried; f++) {
            frames(1);
        }
        assertTrue(s.hasCarried && s.aiming);
        tap(8);
        for (int f = 0; f < 20 && s.actionState != 13; f++) {
            frames(1);
        }
        assertEquals(13, s.actionState);
        assertEquals(90, s.energy);
        assertEquals(200, s.fuseTimer, 5);
    }

    @Test
    public void cACaughtGrenadeIsThrownBackAtItsThrower() throws Exception {
        WorldTest.quiet();
        catchAGrenade();
        s.level.unitCooldown[3] = 120;
        s.level.units[3][5] = 200;
        tap(8);
        for (int f = 0; f < 20 && s.level.units[3][5] == 200; f++) {
            frames(1);
        }
        assertEquals(80, s.energy);
        assertTrue(s.level.units[3][5] < 200);
    }

    @Test
    public void dAHeldGrenadeGoesOffWhenItsTimeRunsOut() throws Exception {
        WorldTest.quiet();
        catchAGrenade();
        s.level.units[3][4] = 0;
        int hp = s.playerHealth;
        for (int f = 0; f < 210 && s.actionState == 13; f++) {
            frames(1);
        }
        assertEquals(0, s.actionState);
        assertEquals(0, s.fuseTimer);
        assertTrue(s.playerHealth < hp);
    }

    @Test
    public void eTheHypoOnOkWithAPowerSelected() throws Exception {
        WorldTest.quiet();
        s.ownedTools[0] = true;
        s.setSelection((byte) 0);
        WorldTest.facing(2, 60, 100);
        s.energy = 40;
        s.eveHypos = 2;
        frames(1);
        WorldTest.press('0');
        assertEquals(1, s.eveHypos);
        assertEquals(100, s.energy);
    }

    @Test
    public void fTheLowHealthAndLowEnergyHintsBlinkAndEnd() throws Exception {
        WorldTest.quiet();
        s.setSelection((byte) 0);
        WorldTest.facing(2, 40, 100);
        s.medKitHintQueued = false;
        s.eveHintQueued = false;
        s.medKits = 1;
        s.playerHealth = 20;
        frames(1);
        assertEquals(94, s.pendingAction);
        frames(90);
        assertEquals(-1, s.pendingAction);
        s.eveHypos = 1;
        s.energy = 20;
        s.lockCount = 0;
        frames(1);
        assertEquals(105, s.pendingAction);
        frames(90);
        assertEquals(-1, s.pendingAction);
    }

    @Test
    public void gTheHudShowsTheMoneyPopUpAndTheWeaponLine() throws Exception {
        WorldTest.quiet();
        s.cash = 0;
        short money = 0;
        while (s.entities[money][3] != 0 || s.entities[money][4] != 30) {
            money++;
        }
        assertTrue(s.useItem((short) 30, money));
        frames(31);
        int[] px = new int[1];
        ((BaseCanvas) s).buffer.getRGB(px, 0, 1, 73, 15, 1, 1);
        assertEquals(0xffff00, px[0] & 0xffffff);
        give(24);
        s.setSelection((byte) 4);
        frames(60);
        assertEquals(-1, s.displayedCash);
        int[] line = new int[40 * 10];
        ((BaseCanvas) s).buffer.getRGB(line, 0, 40, 25, 189, 40, 10);
        boolean text = false;
        for (int i = 0; i < line.length; i++) {
            text |= (line[i] & 0xffffff) == 0xffffff;
        }
        assertTrue(text);
    }

    @Test
    public void hRetryThenTheGoalPointerIsDrawnAgain() throws Exception {
        WorldTest.quiet();
        s.activeGoal = -1;
        s.counter = 0;
        s.spawnLinks[0][5] = 1;
        WorldTest.walk(16, 88, 6, 10);
        assertTrue(s.busy);
        s.grounded = false;
        s.takeDamage(1000, false);
        for (int f = 0; f < 100 && s.state != 70; f++) {
            frames(1);
        }
        WorldTest.press(Host.SOFT_LEFT);
        frames(2);
        assertEquals(50, s.state);
        // the link again (armed as on a first pass): the guide sets busy and the pointer draws
        s.activeGoal = -1;
        s.spawnLinks[0][5] = 1;
        WorldTest.walk(16, 88, 6, 10);
        assertTrue(s.busy);
        frames(20);
        assertEquals(50, s.state);
        assertEquals(0, s.activeGoal);
    }

    /** One blast where a grenade meets the wall, and the burst of a direct hit at the unit it hits. */
    @Test
    public void hbAGrenadeBlastsOnceAtAWallAndBurstsAtTheUnitItHits() throws Exception {
        WorldTest.quiet();
        short[] u = s.level.units[3];
        u[2] = 40;
        u[3] = 140;
        u[4] = 2;
        u[5] = 200;
        WorldTest.facing(2, 40, 100);
        frames(2);
        // thrown up at the player beyond the wall row (y 120 to 127), as Level throws
        s.playerCenterX = 40;
        s.playerCenterY = 90;
        s.issueCommand(22, u[2], u[3] - 12, 2, 3);
        frames(3);
        int blast = 200 - u[5];
        u[5] = 200;
        s.damageEntity(3, 22);
        assertTrue(blast > 0);
        assertEquals(200 - u[5], blast);
        // unit 2 stands between the thrower and the player
        short[] v = s.level.units[2];
        v[2] = 60;
        v[3] = 180;
        v[4] = 2;
        v[5] = 200;
        u[2] = 20;
        u[3] = 182;
        WorldTest.facing(0, 100, 180);
        frames(2);
        s.playerCenterX = 100;
        s.playerCenterY = 170;
        s.issueCommand(22, u[2], u[3] - 12, 2, 3);
        boolean burst = false;
        for (int f = 0; f < 30 && !burst; f++) {
            frames(1);
            for (int l = 0; l < 16; l++) {
                burst |= s.slots[l][0] == 18 && s.slots[l][2] >> 8 == v[2] + 15 && s.slots[l][3] >> 8 == v[3] - 25;
            }
        }
        assertTrue(burst);
    }

    /** Telekinesis aims at an item; turning away from it and pressing 1 goes on with no aim. */
    @Test(timeout = 20000)
    public void hcAnItemAimIsDroppedOnceOutOfReach() throws Exception {
        WorldTest.quiet();
        s.ownedTools[2] = true;
        s.setSelection((byte) 2);
        // the second ammunition type (16, 104), laid back where test b took it
        s.entities[WorldTest.entity(0, 8)][2] = 0;
        WorldTest.facing(0, 60, 112);
        frames(2);
        assertTrue(s.aiming && s.listCount > 0);
        WorldTest.facing(1, 60, 112);
        frames(1);
        tap(17);
        assertTrue(!s.aiming);
    }

    @Test
    public void iContinueAfterADeathGivesTheInputBack() throws Exception {
        WorldTest.quiet();
        s.grounded = false;
        s.takeDamage(1000, false);
        WorldTest.hold(false);
        assertTrue(Front.reach(70));
        Host.press(Host.SOFT_RIGHT);
        assertTrue(Front.reach(0));
        Host.press(Host.SOFT_LEFT);
        assertTrue(Host.waitFor(49));
        assertTrue(Host.waitFor(50));
        Thread.sleep(1000);
        int x = s.posX;
        PlayerTest.hold(Host.RIGHT, 800);
        assertTrue(s.posX > x);
    }
}
