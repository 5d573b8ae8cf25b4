import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * More of the world on the shipped mode-1 map, from the program's start: switch 52, the locker,
 * the alarm, a door that opens on touch and closes again, the one-time info screen and a teleport.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldMoreTest {
    static GameScreen s;

    @BeforeClass
    public static void play() throws Exception {
        WorldTest.play();
        s = WorldTest.s;
    }

    @Test
    public void switch52MarksItselfAndMovesTheObjectiveOn() throws Exception {
        WorldTest.quiet();
        int e = WorldTest.entity(16, 52);
        assertTrue(e <= s.lastStaticIndex);
        // from above, facing down
        WorldTest.facing(2, s.entities[e][0] + 8, s.entities[e][1] - 6);
        WorldTest.frames(2);
        WorldTest.press('0');
        assertEquals(-111, s.entities[e][9]);
        assertEquals(2, s.counter);
        assertEquals(229, s.lastFlag);
        assertEquals(0, s.activeGoal);
    }

    @Test
    public void theLockerGivesItsItemsOnTheSecondPressAndOnceEmptiedNoList() throws Exception {
        WorldTest.quiet();
        int e = WorldTest.entity(16, 36);
        WorldTest.use(e);
        assertEquals(1, s.alertMode);
        // its list closes at the power station beside it (used: -50 in column 6)
        int p = -1;
        for (int i = 0; i < s.entryCount; i++) {
            p = s.entities[i][3] == 16 && s.entities[i][4] == 33 && s.entities[i][6] == -50 ? i : p;
        }
        WorldTest.use(p);
        assertEquals(0, s.alertMode);
        WorldTest.use(e);
        assertEquals(0, s.medKits);
        WorldTest.press('0');
        assertEquals(1, s.medKits);
        assertEquals(1, s.eveHypos);
        assertEquals(-50, s.entities[e][6]);
        WorldTest.press('0');
        WorldTest.frames(3);
        assertEquals(0, s.alertMode);
        int y = s.posY >> 8;
        WorldTest.walk(s.posX >> 8, y, 6, 5);
        assertTrue((s.posY >> 8) > y);
    }

    @Test
    public void aPowerStationGivesItsPowerOnce() throws Exception {
        WorldTest.quiet();
        int e = -1;
        for (int i = 0; i < s.entryCount; i++) {
            e = s.entities[i][3] == 16 && s.entities[i][4] == 33 && s.entities[i][6] == 0 ? i : e;
        }
        // walked up to from below
        WorldTest.walk(s.entities[e][0] + 8, s.entities[e][1] + 50, 1, 30);
        WorldTest.press('0');
        assertTrue(s.ownedTools[0]);
        assertEquals(-50, s.entities[e][6]);
    }

    @Test
    public void theAlarmIsRaisedOnceAndCallsALivingUnit() throws Exception {
        WorldTest.quiet();
        short[] u = s.level.units[GameScreen.goalIndexA];
        u[4] = 2;
        u[5] = 100;
        int a = WorldTest.row(7, 22);
        WorldTest.at(s.level.units[a][2], s.level.units[a][3]);
        WorldTest.frames(2);
        assertEquals(a, s.focusIndex);
        WorldTest.press('0');
        assertTrue(s.alarmOn);
        assertEquals(7, s.counter);
        assertEquals(235, s.lastFlag);
        assertEquals(0, u[33]);
        int d = s.distance(u[2], u[3], s.posX >> 8, s.posY >> 8);
        WorldTest.frames(20);
        assertTrue(u[4] == 10 || u[4] == 24);
        assertTrue(s.distance(u[2], u[3], s.posX >> 8, s.posY >> 8) < d);
    }

    @Test
    public void theDoorOpensOnTouchWhileItsUnitLivesAndClosesOnceLeft() throws Exception {
        WorldTest.quiet();
        int d = -1;
        for (int i = 0; i < s.entryCount; i++) {
            d = s.entities[i][3] == 11 && s.entities[i][6] == 7 ? i : d;
        }
        // its unit (3) alive, standing far off
        short[] u = s.level.units[s.level.unitIndex(3)];
        u[2] = 24;
        u[3] = 40;
        u[4] = 1;
        WorldTest.walk(s.entities[d][0] + 6, s.entities[d][1] - 2, 6, 2);
        assertEquals(5, s.entities[d][2]);
        WorldTest.frames(30);
        assertEquals(6, s.entities[d][2]);
        WorldTest.at(s.entities[d][0] + 6, s.entities[d][1] + 60);
        WorldTest.frames(30);
        assertEquals(0, s.entities[d][2]);
        u[4] = 0;
    }

    @Test
    public void theInfoScreenShowsOnceAndTheTeleportMovesThePlayer() throws Exception {
        WorldTest.quiet();
        int t = WorldTest.entity(10, 127);
        WorldTest.at(s.entities[t][0], s.entities[t][1] + 20);
        WorldTest.frames(1);
        assertEquals(104, s.state);
        WorldTest.press(Host.SOFT_RIGHT);
        WorldTest.frames(2);
        assertEquals(50, s.state);
        WorldTest.frames(2);
        assertEquals(50, s.state);
        WorldTest.walk(s.animFrames[0][0] + 10, s.animFrames[0][1] + 10, 6, 2);
        assertEquals(s.animFrames[1][0], s.posX >> 8);
        assertEquals(s.animFrames[1][1], s.posY >> 8);
    }

    @Test
    public void yTheTonicCountsForTheChapterEnd() throws Exception {
        WorldTest.quiet();
        int e = WorldTest.entity(0, 51);
        assertEquals(1, s.bonusValue + s.bonusLimit);
        WorldTest.facing(3, s.entities[e][0], s.entities[e][1] + 16);
        WorldTest.frames(2);
        WorldTest.press('0');
        assertEquals(1, s.bonusCounter);
    }

    /** Runs last: the first map's exit leads to the mode-2 map, whose switch 55 leads to goal 9 and on. */
    @Test
    public void zSwitch55OnTheSecondMapLeadsToGoal9ThenOn() throws Exception {
        WorldTest.hold(false);
        WorldTest.at(70, 215);
        Host.press(Host.LEFT);
        assertTrue(Host.waitFor(117));
        Thread.sleep(200);
        // the chapter end counts the one tonic found of the map's one
        assertEquals(1, s.pickupsFound);
        assertEquals(1, s.pickupTotal + s.bonusPickupTotal);
        Host.press(Host.SOFT_LEFT);
        assertTrue(Host.waitFor(50));
        Thread.sleep(500);
        WorldTest.hold(true);
        assertEquals(2, s.gameMode);
        WorldTest.quiet();
        int e = WorldTest.entity(16, 55);
        // walked up to from below, left of the wall it stands over
        WorldTest.walk(s.entities[e][0] + 8, s.entities[e][1] + 50, 1, 30);
        WorldTest.press('0');
        assertEquals(-111, s.entities[e][9]);
        assertEquals(9, s.activeGoal);
        assertEquals(10, s.counter);
        WorldTest.walk(s.fieldRecords[9][0] + 10, s.fieldRecords[9][1] + 12, 5, 4);
        assertEquals(-1, s.activeGoal);
        int a = WorldTest.row(7, 22);
        WorldTest.at(s.level.units[a][2], s.level.units[a][3]);
        WorldTest.frames(2);
        s.alarmOn = false; // as in a game that left the first map's alarm alone
        WorldTest.press('0');
        assertTrue(s.alarmOn);
        // its message runs out; the goal pointer shows record 4, and the dead unit it calls stays down
        WorldTest.frames(120);
        assertEquals(4, s.activeGoal);
        assertEquals(0, s.level.units[GameScreen.goalIndexA][4]);
        WorldTest.use(e);
        assertEquals(-112, s.entities[e][9]);
        assertEquals(9, s.counter);
        assertEquals(0, s.activeGoal);
    }
}
