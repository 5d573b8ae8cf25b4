/*
 * Plays the shipped first map through the real game object after the host has brought it from
 * start-up into play, then stops the host's loop so that each test advances time itself. The
 * helpers at, facing, walk, press, held and use set the player's fixed-point position, facing and
 * keys, then call update and paintFrame the same way the loop does. The row and entity lookups
 * find units and map entries by their kind columns. All tests share one game state and run in name
 * order, so each one first calls quiet and undoes the changes later tests would trip on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The world's side of play on the shipped mode-1 map, from the program's start: enemies, damage,
 * death and retry, machines, doors, objectives. The frame loop is held after the start, and each
 * test runs the frames it needs as the loop does; the objectives run last, as they end the map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
    static GameScreen s;

    @BeforeClass
    public static void play() throws Exception {
        // Goes from the language choice to the sound prompt, the title ('5'), the splash (-4) and
        // the menu (0), where soft-left starts play, state 50. The half-second sleep lets the
        // first play frames run before the loop is held.
        s = Host.start();
        Host.press(Host.SOFT_LEFT);
        Host.press(Host.SOFT_RIGHT);
        Host.press('5');
        Host.waitFor(-4);
        Host.waitFor(0);
        Host.press(Host.SOFT_LEFT);
        assertTrue(Host.waitFor(50));
        Thread.sleep(500);
        hold(true);
    }

    /**
     * The 200 ms sleep gives the host's own frame loop time to see the flag before a test starts
     * driving frames, so the two never run update at the same time.
     */
    static void hold(boolean on) throws Exception {
        ((BaseCanvas) s).paused = on;
        Thread.sleep(200);
    }

    /** One frame as the loop runs it. */
    static void frames(int n) {
        // Update comes before paint so each painted frame shows the state that update just
        // computed.
        for (int i = 0; i < n; i++) {
            s.update();
            s.paintFrame(((BaseCanvas) s).graphics);
        }
    }

    static void press(int key) throws Exception {
        Host.press(key);
        // Two frames are needed: one takes the key in and one acts on it, so the assertions that
        // follow see the result.
        frames(2);
    }

    /** A press of normal length: the key stays down over three frames. */
    static void held(int key) throws Exception {
        // Sends the press and release straight to the display without the helper in Host, so the
        // key counts as down for exactly the three frames between them.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(50);
        frames(3);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(50);
        frames(1);
    }

    /** No enemy about (every unit that could notice the player lies dead), and no hint pending. */
    static void quiet() {
        // Clears pending hints and the player's med kits and hypos so a test's item counts start
        // from zero.
        s.pendingAction = -1;
        s.medKits = 0;
        s.eveHypos = 0;
        for (int i = 0; i < s.itemTotal; i++) {
            // Only units with 0 in column 33 and anything but 2 in column 11 get columns 4 and 5
            // zeroed; every other unit keeps its state.
            if (s.level.units[i][33] == 0 && s.level.units[i][11] != 2) {
                s.level.units[i][4] = 0;
                s.level.units[i][5] = 0;
            }
        }
    }

    /** Turns the player to base direction dir (0 left, 1 right, 2 down, 3 up) and puts it at x, y. */
    static void facing(int dir, int x, int y) {
        // Takes the first of the 16 sprite frames whose column 2 matches dir. If none matches, the
        // facing stays as it was and only the position changes.
        for (int f = 0; f < 16; f++) {
            if (Listener.SpriteData[f][2] == dir) {
                s.facing = (byte) f;
                break;
            }
        }
        s.refreshSprite();
        at(x, y);
    }

    /** Stands in a usable object's (kind 16) use box, its frame's second box, facing up, and presses OK. */
    static void use(int e) throws Exception {
        // getFrameBox fills a ten-slot box. Slots 5 and 6 are the offset of the use box, and the
        // +8 and +22 put the player just below it, where facing up reaches it.
        short[] box = new short[10];
        s.getFrameBox(box, s.getEffectFrame(s.entities[e][10]), s.entities[e][5], 0);
        facing(3, s.entities[e][0] + box[5] + 8, s.entities[e][1] + box[6] + 22);
        frames(2);
        press('0');
    }

    /**
     * Linear search that returns the first unit whose kind (column 0) and id (column 17) match, or
     * -1, which the callers do not check.
     */
    static int row(int opcodeKind, int id) {
        for (int i = 0; i < s.itemTotal; i++) {
            if (s.level.units[i][0] == opcodeKind && s.level.units[i][17] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same kind of search over the map entries, matching category in column 3 and subtype in
     * column 4.
     */
    static int entity(int category, int subtype) {
        for (int i = 0; i < s.entryCount; i++) {
            if (s.entities[i][3] == category && s.entities[i][4] == subtype) {
                return i;
            }
        }
        return -1;
    }

    static void at(int x, int y) {
        // Positions carry 8 fraction bits, so x 16 is stored as 4096 and posX >> 8 reads 16 back.
        s.posX = x << 8;
        s.posY = y << 8;
    }

    @Test
    public void enemyIsListedClosesInAndHits() throws Exception {
        quiet();
        int u = row(0, 0);
        short[] e = s.level.units[u];
        // Setting column 4 to 2 and column 5 to 100 makes the unit active, then the player is put
        // 50 pixels to its left.
        e[4] = 2;
        e[5] = 100;
        at(e[2] - 50, e[3]);
        s.playerHealth = 100;
        s.grounded = false;
        int start = Math.abs(e[2] - (s.posX >> 8));
        boolean listed = false;
        for (int f = 0; f < 120; f++) {
            frames(1);
            for (int i = 0; i < s.nearCount; i++) {
                listed |= s.bufferA[i] == u;
            }
        }
        assertTrue(listed);
        assertTrue(Math.abs(e[2] - (s.posX >> 8)) < start);
        // The damage taken must be a whole number of base hits: 100 minus the health has to divide
        // by DAMAGE[0].
        assertTrue(s.playerHealth < 100 && (100 - s.playerHealth) % Assets.DAMAGE[0] == 0);
    }

    @Test
    public void enemyInContactStopsOnlyTheStepsTowardIt() throws Exception {
        quiet();
        short[] e = s.level.units[row(0, 0)];
        short x = e[2], y = e[3];
        // It closes in from the left and its box overlaps the player's body.
        e[4] = 10;
        // The unit stands 30 pixels left of the player, who faces left toward it. Forty frames let
        // it reach contact.
        e[2] = 120;
        e[3] = 100;
        facing(0, 150, 100);
        s.actionState = 0;
        s.playerHealth = 100;
        frames(40);
        assertTrue(s.checkEnemyHit());
        // Key 2 walks toward the unit and has to be stopped short of it, yet key 5 must still move
        // the player right past 168: contact only blocks the steps toward the unit.
        walk(150, 100, 2, 20);
        assertTrue((s.posX >> 8) >= 144);
        s.playerHealth = 100;
        walk(150, 100, 5, 20);
        assertTrue((s.posX >> 8) > 168);
        e[2] = x;
        e[3] = y;
        e[4] = 0;
        facing(2, 16, 88); // back at the start for the tests after
        frames(2);
    }

    @Test
    public void enemyStopsAtTheWallRowAndCannotShootThroughIt() throws Exception {
        quiet();
        // Unit 1 patrols the lower room; the wall row between the rooms is y 120 to 127.
        short[] e = s.level.units[1];
        short x = e[2], y = e[3];
        e[4] = 10;
        at(e[2], 100);
        s.playerHealth = 100;
        frames(120);
        // The unit's top edge (its y minus 8) stays at or below 128, under the wall row, and since
        // the shot cannot cross, health is untouched.
        assertTrue(e[3] - 8 >= 128);
        assertEquals(100, s.playerHealth);
        e[2] = x;
        e[3] = y;
    }

    @Test
    public void aHitThenNoDamageForAFewFramesThenDeathAndRetryAtTheCheckpoint() throws Exception {
        quiet();
        s.playerHealth = 15;
        s.grounded = false;
        // Health 15 takes two hits of 10 back to back but only loses 5, so the second hit fell in
        // the window after the first. After three frames the next hit lands and sets action state
        // 4.
        s.takeDamage(10, false);
        s.takeDamage(10, false);
        assertEquals(5, s.playerHealth);
        frames(3);
        s.takeDamage(10, false);
        assertEquals(4, s.actionState);
        for (int f = 0; f < 100 && s.state != 70; f++) {
            frames(1);
        }
        assertEquals(70, s.state);
        press(Host.SOFT_LEFT);
        frames(2);
        assertEquals(50, s.state);
        assertEquals(s.maxHealth, s.playerHealth);
        assertTrue(s.initialized);
        // The retry puts the player at the x of the checkpoint entry that currentRow points to,
        // with full health.
        assertEquals(s.entities[s.currentRow][0], s.posX >> 8);
    }

    @Test
    public void vendingMachineHelpThenListThenABuyAtItsPriceOneActionAPress() throws Exception {
        quiet();
        int v = entity(16, 29);
        s.cash = 200;
        s.medKits = 0;
        use(v);
        assertEquals(112, s.state);
        // held rather than press, so each press moves the machine's screens on by one step: help
        // 112, then list 74, then item 89, then the buy.
        held(Host.FIRE);
        assertEquals(74, s.state);
        held(Host.FIRE);
        assertEquals(89, s.state);
        held(Host.FIRE);
        assertEquals(200 - Drawable.PriceTable[0][0], s.cash);
        assertEquals(1, s.medKits);
        held(Host.SOFT_RIGHT);
        assertEquals(74, s.state);
        // back in play the key that left the list does not open the pause menu
        held(Host.SOFT_RIGHT);
        assertEquals(50, s.state);
    }

    @Test
    public void tonicShopListThenItemThenBought() throws Exception {
        quiet();
        int t = entity(16, 33);
        s.adam = 500;
        use(t);
        assertEquals(73, s.state);
        press(Host.FIRE);
        assertEquals(88, s.state);
        // The item is read before the buying press, since the buy may change the list and its
        // selection.
        int item = s.itemOrder[s.selectedIndex];
        press(Host.FIRE);
        frames(1);
        assertEquals(97, s.state);
        assertTrue(s.collected[item]);
        assertEquals(500 - Selectable.ITEM_COSTS[item], s.adam);
        press(Host.FIRE);
        assertEquals(50, s.state);
    }

    @Test
    public void containerOpensThenGivesItsContentsAndTheMoneyBoxPays() throws Exception {
        quiet();
        int c = row(0, 14);
        short[] u = s.level.units[c];
        s.medKits = 0;
        s.eveHypos = 0;
        at(u[2], u[3]);
        frames(2);
        assertEquals(c, s.focusIndex);
        // The first press opens the container (column 10 becomes -2) and the second gives its
        // contents and marks it emptied (-3).
        press('0');
        assertEquals(-2, u[10]);
        press('0');
        assertEquals(1, s.medKits);
        assertEquals(1, s.eveHypos);
        assertEquals(-3, u[10]);
        int m = row(0, 21);
        s.cash = 0;
        at(s.level.units[m][2], s.level.units[m][3]);
        frames(2);
        press('0');
        press('0');
        assertEquals(s.level.units[m][34], s.cash);
    }

    @Test
    public void damageByKind() throws Exception {
        // Moves the player far from every unit so no contact or sight changes the states set
        // below.
        at(4000, 4000);
        int a = row(1, 1);
        int b = row(7, 2);
        int c = row(8, 3);
        short[][] u = s.level.units;
        for (int i = 0; i < s.itemTotal; i++) {
            u[i][4] = 2;
            // Health by kind: 100 for kind 0, 200 for kind 8, 150 for the rest. Example: the
            // kind-7 unit hit by type 13 loses 20 * 200 / 100 = 40, ending at 110.
            u[i][5] = (short) (u[i][0] == 0 ? 100 : u[i][0] == 8 ? 200 : 150);
            u[i][37] = 0;
        }
        s.damageEntity(a, 1);
        assertEquals(27, u[a][4]);
        assertEquals(150, u[a][5]);
        s.damageEntity(b, 13);
        assertEquals(4, u[b][4]);
        assertEquals(150 - 20 * 200 / 100, u[b][5]);
        s.damageEntity(c, 19);
        assertEquals(8, u[c][4]);
        assertEquals(200 - Assets.DAMAGE[0], u[c][5]);
        s.damageEntity(c, 5);
        assertEquals(200 - Assets.DAMAGE[0] - 20, u[c][5]);
        u[c][5] = 1;
        // With 1 health left, one more hit of type 19 puts state column 4 to 0.
        s.damageEntity(c, 19);
        assertEquals(0, u[c][4]);
    }

    /** Fires the pistol facing base direction dir from x, y; the shot's slot after a few frames, or null. */
    static int[] pistolShot(int dir, int x, int y) throws Exception {
        facing(dir, x, y);
        s.actionState = 0;
        // Pistol selected, with bonus and timer 4 set so a shot is ready to fire. A shot is the
        // first of the 16 slots whose column 0 is 5, looked for over four frames.
        s.setSelection((byte) 4);
        s.bonus = 6;
        s.timers[4] = 20;
        frames(2);
        press(Host.FIRE);
        for (int f = 0; f < 4; f++) {
            for (int l = 0; l < 16; l++) {
                if (s.slots[l][0] == 5) {
                    // Returns the live slot array, so its values keep changing with later frames.
                    return s.slots[l];
                }
            }
            frames(1);
        }
        return null;
    }

    @Test
    public void pistolShotsFlyTheWayThePlayerFaces() throws Exception {
        quiet();
        // Expected signs of the shot's x and y speed for left, right, down and up. For example,
        // facing up gives 0 and -1.
        int[] sx = {-1, 1, 0, 0}, sy = {0, 0, 1, -1};
        for (int dir = 0; dir < 4; dir++) {
            int[] c = pistolShot(dir, 96, 80);
            assertTrue("no shot facing " + dir, c != null);
            assertEquals("x facing " + dir, sx[dir], Integer.signum(c[4]));
            assertEquals("y facing " + dir, sy[dir], Integer.signum(c[5]));
            // Eight frames let the previous shot clear before the next one is fired.
            frames(8);
        }
    }

    @Test
    public void doorOpensOnlyOnceItsUnitIsDead() throws Exception {
        quiet();
        int door = entity(11, 75);
        // Column 7 of the door entry holds the id of the unit that keeps it shut. processUnit is
        // called directly so no frame moves anything else.
        int u = s.level.unitIndex(s.entities[door][7]);
        s.level.units[u][4] = 2;
        s.processUnit(door);
        assertEquals(0, s.entities[door][2]);
        s.level.units[u][4] = 0;
        s.processUnit(door);
        assertEquals(5, s.entities[door][2]);
        s.level.units[s.level.unitIndex(1)][4] = 0;
        at(s.level.units[u][2], s.level.units[u][3]);
        frames(1);
        // With unit 1 also dead and the player standing at the door unit's spot, one frame sets
        // group 0's column 4 to -100.
        assertEquals(-100, s.level.groups[0][4]);
    }

    /** Walks with the key code held for n frames from x, y. */
    static void walk(int x, int y, int code, int n) {
        at(x, y);
        ((BaseCanvas) s).held = 1 << code;
        frames(n);
        ((BaseCanvas) s).held = 0;
    }

    @Test
    public void zObjectivesFromTheFirstLinkThroughTheGoalsToTheNextMap() throws Exception {
        quiet();
        s.activeGoal = -1;
        s.counter = 0;
        walk(16, 88, 6, 10);
        assertEquals(0, s.activeGoal);
        assertEquals(225, s.queue[0]);
        // Walking from the start links goal 0 and queues message 225, after which the three walks
        // follow the goals 7, 8 and then the last.
        assertTrue(s.busy);
        walk(130, 70, 5, 3);
        assertEquals(7, s.activeGoal);
        walk(80, 165, 5, 3);
        assertEquals(8, s.activeGoal);
        walk(60, 200, 5, 3);
        assertEquals(3, s.counter);
        assertEquals(-1, s.queue[0]);
        // the last goal ends the tracking: no pointer back to goal 0
        assertEquals(-1, s.activeGoal);
        // Frames run until the chapter end leaves play, bounded at 200.
        for (int f = 0; f < 200 && s.state == 50; f++) {
            frames(1);
        }
        assertEquals(2, s.gameMode);
    }

    @Test
    public void textTriggerCameraZoneAndCheckpoint() throws Exception {
        quiet();
        int t = entity(3, 48);
        at(s.entities[t][0] + 2, s.entities[t][1] + 10);
        frames(1);
        assertEquals(1, s.entities[t][2]);
        assertTrue(s.paused);
        int z = -1;
        for (int i = 0; i < s.entryCount; i++) {
            // Takes the last camera-zone entry of category 9, subtype 122 that has 1 in column 8.
            z = s.entities[i][3] == 9 && s.entities[i][4] == 122 && s.entities[i][8] == 1 ? i : z;
        }
        at(s.entities[z][0] + 2, s.entities[z][1] + 16);
        frames(1);
        assertEquals(1, s.cameraZone);
        assertEquals(s.cameraZones[1][1], s.limitY);
        // The trigger's frame also makes the nearby entry of category 16, subtype 31 the current
        // checkpoint row.
        assertEquals(entity(16, 31), s.currentRow);
    }

    @Test
    public void vendingPriceTakesTheHackedTier() throws Exception {
        s.interactEntity = (short) entity(16, 29);
        s.selectedIndex = 0;
        s.state = 74;
        // Runs only the state setup for list (74) and then item (89), with no frames, so cost is
        // read straight from the price table.
        s.setupState();
        s.state = 89;
        s.setupState();
        assertEquals(Drawable.PriceTable[0][0], s.cost);
        // Column 6 at -100 selects the second price tier; the test resets it to 0 and goes back to
        // state 50 for the tests after.
        s.entities[s.interactEntity][6] = -100;
        s.state = 74;
        s.setupState();
        s.state = 89;
        s.setupState();
        assertEquals(Drawable.PriceTable[0][1], s.cost);
        s.entities[s.interactEntity][6] = 0;
        s.state = 50;
    }
}
