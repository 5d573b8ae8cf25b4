/**
 * The loaded map: the unit table, routes, groups and the map reader. The map chunk is one bit
 * stream read MSB first, every field 16 bits wide:
 *   H, then H pairs (id, value)        header counts, each passed to applyServerParam
 *   image id, tile width, tile height  the tile set, passed to setTileImage
 *   cols, rows                         passed to initMap
 *   runs (count, tile)                 row-major until cols * rows cells are set (drawMapTile)
 *   N, then N objects (opcode, x, y)   decodeOpcode, which reads the object's own fields
 * Several names refer to one array; they are pointed at it where it is built.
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

    /** Anim data of the unit's sprite sheet: every kind uses slot 5 (12289, anim 12288). */
    public int spriteOf(int i) {
        return 12288;
    }

    /** First animation of the unit's kind in that sheet: all kinds share one set of 40. */
    public int frameBase(int i) {
        return 0;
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

    /** Per-frame level step while the player walks; the enemies step in updateUnit (findHostiles). */
    public void update() {
    }

    /**
     * One frame of a unit in range (findHostiles runs it for kinds 0, 1, 7 and 8). The states are
     * the ones the screen sets and reads: 1 stands and 2 walks its route until the player comes
     * within sight; 10 closes in; 24 attacks: kind 0 by contact (strikeEntity), kinds 1 and 7 with
     * a shot of kind 19, kind 8 with a grenade (22) from afar and by contact up close, the shots
     * aimed at the player's centre (issueCommand, target mode 2); 4, 8 and 36 (knocked back, hurt)
     * and 27 (frozen, until the effect in slot 110 + i ends) go back to closing in; 28 walks to the
     * point in [24], [25] first; 3 and 6 (called by the alarm) close in, or stay down with no health
     * [5]; 0 is dead: once it lies still, a unit that carries something
     * ([7..9]) can be searched like a container ([10] -1), and a group whose members
     * all lie dead is marked cleared ([4] -100, the door condition of processUnit).
     */
    public void updateUnit(byte i) {
        short[] u = units[i];
        GameScreen s = screen;
        int px = s.posX >> 8;
        int py = s.posY >> 8;
        boolean running = s.advanceAnimation(75 + i, s.frameDelta);
        int d = distance(u[2], u[3], px, py);
        int reach = u[0] == 0 ? 16 : u[0] == 8 ? 120 : 90;
        if (unitCooldown[i] > 0) {
            unitCooldown[i]--;
        }
        switch (u[4]) {
            case 0:
                if (!running && u[10] == 0 && (u[7] != -1 || u[8] != -1 || u[9] != -1)) {
                    u[10] = -1;
                }
                for (int g = 0; g < groups.length; g++) {
                    int dead = 0;
                    for (int m = groups[g][6]; m < groups[g][6] + groups[g][5]; m++) {
                        int k = unitIndex(m);
                        dead += k != -1 && (units[k][4] == 0 || units[k][4] == 32) ? 1 : 0;
                    }
                    if (groups[g][5] > 0 && dead == groups[g][5]) {
                        groups[g][4] = -100;
                    }
                }
                break;
            case 1:
            case 2:
                if (d < 72 && !s.traceLine(u[2], u[3] - 8, px, py - 8, 4, 1)) {
                    u[4] = 10;
                } else if (u[4] == 2) {
                    patrol(u);
                    s.setFrame(i, 0);
                }
                break;
            case 4:
            case 8:
            case 36:
                if (!running) {
                    u[4] = 10;
                }
                break;
            case 3:
            case 6:
                u[4] = (short) (u[5] > 0 ? 10 : 0);
                break;
            case 27:
                if (!s.advanceAnimation(110 + i, 0)) {
                    u[4] = 10;
                }
                break;
            case 28:
                if (!step(u, u[24], u[25], 2)) {
                    u[4] = 10;
                }
                s.setFrame(i, 0);
                break;
            case 10:
                face(u, px - u[2], py - u[3]);
                if (d > reach || s.traceLine(u[2], u[3] - 8, px, py - 8, 4, 1)) {
                    step(u, px, py, 2);
                    s.setFrame(i, 0);
                } else if (unitCooldown[i] == 0) {
                    u[4] = 24;
                    unitDelay[i] = 6;
                    s.setFrame(i, 24);
                } else {
                    s.setFrame(i, 4);
                }
                break;
            case 24:
                if (--unitDelay[i] == 0) {
                    if (u[0] == 0 || u[0] == 8 && d < 24) {
                        if (d < 24) {
                            s.strikeEntity(Assets.DAMAGE[0], i);
                        }
                    } else {
                        s.issueCommand(u[0] == 8 ? 22 : 19, u[2], u[3] - 12, 2, i);
                    }
                    unitCooldown[i] = 40;
                    u[4] = 10;
                }
                break;
        }
    }

    /** The route step of state 2: one pixel a frame to the next waypoint, then its direction. */
    public void patrol(short[] u) {
        short[] route = routes[u[17]];
        if (!step(u, route[u[18]], route[u[19]], 1)) {
            u[16] = route[u[20]];
            u[18] = (short) (u[20] + 1 < route.length ? u[20] + 1 : 0);
            u[19] = (short) (u[18] + 1);
            u[20] = (short) (u[18] + 2);
        }
    }

    /** Moves the unit up to n pixels on each axis toward x, y, not into a wall; false once there. */
    public boolean step(short[] u, int x, int y, int n) {
        int dx = x - u[2];
        int dy = y - u[3];
        if (dx == 0 && dy == 0) {
            return false;
        }
        face(u, dx, dy);
        dx = dx > n ? n : dx < -n ? -n : dx;
        dy = dy > n ? n : dy < -n ? -n : dy;
        if (dx != 0 && isOpen(u[2] + dx, u[3], dx < 0 ? 0 : 1)) {
            u[2] += dx;
        }
        if (dy != 0 && isOpen(u[2], u[3] + dy, dy < 0 ? 3 : 2)) {
            u[3] += dy;
        }
        return true;
    }

    /** The player's wall probes for direction dir (0 left, 1 right, 2 down, 3 up), at x, y: no wall under either. */
    public boolean isOpen(int x, int y, int dir) {
        int[] h = Listener.HitBoxes[dir];
        return !isWall(x + h[0], y + h[1]) && !isWall(x + h[2], y + h[3]);
    }

    /** Facing [16] toward dx, dy: 0 left, 1 right, 2 down, 3 up. */
    public void face(short[] u, int dx, int dy) {
        u[16] = (short) (Math.abs(dx) >= Math.abs(dy) ? (dx < 0 ? 0 : 1) : (dy > 0 ? 2 : 3));
    }
}
