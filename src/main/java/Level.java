/**
 * The loaded map: the unit table, routes, groups and the map reader. The map chunk is one bit
 * stream read MSB first, every field 16 bits wide:
 *   H, then H pairs (id, value)        header counts, each passed to applyServerParam
 *   image id, tile width, tile height  the tile set, passed to setTileImage
 *   cols, rows                         passed to initMap
 *   runs (count, tile)                 row-major until cols * rows cells are set (drawMapTile)
 *   N, then N objects (opcode, x, y)   decodeOpcode, which reads the object's own fields
 * Several names of the original pieces refer to one array; they are pointed at it where it is
 * built.
 */
public class Level {
    public GameScreen screen;

    // Unit table, short[120][39], rows below itemTotal. Row lookup by id ([17]) is unitIndex.
    public short[][] units;
    public short[][] levelRecords, objects, actors, entityTable, tiles, grid, unitStats;
    // Waypoint triples (x, y, dir) per route, built by rebuildWorld.
    public static short[][] routes, frameTable, spawnData;

    public short[][] groups, markers, items;
    public byte[] groupUnits, groupLeaders, groupStates, groupModes;
    public byte groupCount;
    public int currentGroup;

    public byte[] slotOrders, slotsA, tileTypes;
    public byte[] slotUnitIds, slotsB, tileStates;
    // Indices of the held slot pair; only ever cleared to -1 so far, so the three pairs agree.
    public int firstSlot = -1, secondSlot = -1, pairFirst = -1, pairSecond = -1, bridgeStart = -1, bridgeEnd = -1;
    public int activeSlot;

    public int[] unitTargets, unitTargetTimes, unitGoalX, unitGoalY;
    public byte[] unitPhase, unitStep, unitFrame, unitBlink, unitPhaseTime, unitStepTime, unitFrameTime,
            unitBlinkTime, unitHits, unitFacing, unitOrder, unitLayer, unitTeam, unitAlert, unitCooldown, unitDelay;
    public int[] nextNode, nodeStep, frames, lastFrames, effectIds;

    public int markerX, markerY;
    public byte extra;
    public int timer, time, stage, activeCount, mode, chaseLimit, eventState;
    public byte phase, exitId;
    public boolean cleared;
    public int pendingCount;
    public boolean debrisShown;
    public int debrisDestroyed;

    // The map chunk being read and the read position in bits.
    public byte[] bits;
    public int bitPos;

    public Level(GameScreen screen) {
        this.screen = screen;
        nextNode = new int[120];
        nodeStep = new int[120];
        frames = new int[120];
        lastFrames = new int[120];
        effectIds = new int[120];
        slotOrders = slotsA = tileTypes = new byte[2];
        slotUnitIds = slotsB = tileStates = new byte[2];
    }

    /** Reads map resource mapId into the screen; units must already hold new short[120][]. */
    public void loadMap(int mapId) {
        bits = ResourceLoader.readChunk(mapId);
        bitPos = 0;
        levelRecords = objects = actors = entityTable = tiles = grid = unitStats = units;
        screen.levelRecordCount = 0;
        for (int n = readBits(16); n > 0; n--) {
            screen.applyServerParam(readBits(16), readBits(16));
        }
        markers = items = groups;
        groupLeaders = groupUnits;
        screen.setTileImage(0, 0, readBits(16), readBits(16), readBits(16), 0, 0);
        int cols = readBits(16);
        int rows = readBits(16);
        screen.initMap(cols, rows);
        for (int cell = 0; cell < cols * rows;) {
            int count = readBits(16);
            int tile = readBits(16);
            for (; count > 0; count--, cell++) {
                screen.drawMapTile(cell % cols, cell / cols, tile);
            }
        }
        for (int n = readBits(16); n > 0; n--) {
            screen.decodeOpcode(readBits(16), readBits(16), readBits(16));
        }
        bits = null;
    }

    /** The next n bits of the map chunk, most significant first, as an unsigned value. */
    public int readBits(int n) {
        int value = 0;
        for (; n > 0; n--, bitPos++) {
            value = value << 1 | (bits[bitPos >> 3] >> (7 - (bitPos & 7)) & 1);
        }
        return value;
    }

    /** Row of the unit whose id [17] is id, or -1. */
    public int unitIndex(int id) {
        for (int i = 0; i < units.length && units[i] != null; i++) {
            if (units[i][17] == id) {
                return i;
            }
        }
        return -1;
    }

    public int findActor(int id) {
        return unitIndex(id);
    }

    public int getMemberIndex(int id) {
        return unitIndex(id);
    }

    /** Anim data of the unit's sprite sheet: every kind uses slot 5 (12289, anim 12288). */
    public int spriteOf(int i) {
        return 12288;
    }

    public int animFlags(int i) {
        return spriteOf(i);
    }

    /** First animation of the unit's kind in that sheet: all kinds share one set of 40. */
    public int frameBase(int i) {
        return 0;
    }

    public int animOffset(int i) {
        return frameBase(i);
    }

    public void setState(int i, int state) {
        units[i][4] = (short) state;
    }

    public int distance(int x1, int y1, int x2, int y2) {
        return screen.distance(x1, y1, x2, y2);
    }

    /** Line of sight for units: a tile that blocks walking blocks the view. */
    public boolean isWall(int x, int y) {
        return screen.tileAt(x, y) > screen.gridCols;
    }

    /** Wakes the unit with this id (a link of -1 names none). */
    public void activate(short id) {
        int i = unitIndex(id);
        if (i != -1) {
            units[i][33] = 0;
        }
    }

    public void processPending() {
        pendingCount = 0;
    }

    public boolean checkDebris() {
        return debrisDestroyed > 0;
    }

    /** Per-frame level step while the player walks; the enemies' behaviour is not written yet. */
    public void update() {
    }

    /** A patrolling unit (state 2) walks one pixel per frame to its next waypoint, then faces its direction. */
    public void updateUnit(byte i) {
        short[] u = units[i];
        if (u[4] != 2) {
            return;
        }
        short[] route = routes[u[17]];
        int dx = route[u[18]] - u[2];
        int dy = route[u[19]] - u[3];
        if (dx == 0 && dy == 0) {
            u[16] = route[u[20]];
            u[18] = (short) (u[20] + 1 < route.length ? u[20] + 1 : 0);
            u[19] = (short) (u[18] + 1);
            u[20] = (short) (u[18] + 2);
        } else {
            u[2] += dx > 0 ? 1 : dx < 0 ? -1 : 0;
            u[3] += dy > 0 ? 1 : dy < 0 ? -1 : 0;
        }
    }
}
