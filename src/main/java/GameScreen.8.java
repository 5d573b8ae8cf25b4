import java.util.Random;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends BaseScreen implements Tickable, Assets, Updatable, Listener, Drawable, Selectable {
    public Level level;
    public int viewX;
    public int viewY;
    public int alphaLimit;
    public int itemTotal;
    public Graphics graphics;
    /**
     * -1 means no combo text. processUnit sets comboTimer to 100 whenever it shows one.
     */
    private short comboId = -1;
    private byte comboTimer = 0;
    public int[] distances;
    public short nearList[] = new short[18];
    public byte listCount = 0;
    public byte actorCount = 0;
    public byte[] actorIds;
    public byte mode = 0;
    public byte action = 0;
    public int menuIndex = 0;
    public short[][] entities;
    public short[] spriteOrder;
    public byte lastPhase;
    public int eventCount = 0;
    public Random random;
    public int[] activeIds;
    public boolean confirming = false;
    public boolean actionFlag;
    public int pendingAction = -1;
    public boolean alarmOn;
    public short[] slotKinds;
    public Sprite[][] spriteSheets;
    public short targetType = -1;
    public short targetIndex = -1;
    public short[] moveQueue = new short[10];
    public byte moveQueueSize = 0;
    public int captionId = 1;
    public int hintId = 1;
    public short shownType = -1;
    public byte captionStyle = 0;
    public int[][] enemyTable = null;
    public int gameMode = 1;
    public int routeCount = 45;

    /**
     * Handles the trigger of entity unit, chosen by its [6]. When the trigger's condition holds,
     * the combo text is cleared, the effect for kind [10] plays with [8], and [2] is set to 5.
     * Otherwise a positive [11] is shown as comboId for 100 ticks. Trigger values without a case
     * do nothing.
     */
    public void processUnit(int unit) {
        short kind = entities[unit][10];
        switch (entities[unit][6]) {
            case 0:
            case 1:
            case 8: {
                if (entities[unit][11] > 0) {
                    this.comboId = entities[unit][11];
                    this.comboTimer = 100;
                    // Kind 1 with flags3[0] shows combo 4 instead, but only when [11] is positive.
                    if (entities[unit][6] == 1 && this.flags3[0]) {
                        this.comboId = 4;
                        break;
                    }
                    break;
                } else break;
            }
            case 2: {
                // Here [7] names a level unit, and its state 0 or 32 meets the condition.
                if (this.level.units[this.level.unitIndex(entities[unit][7])][4] != 0 && this.level.units[this.level.unitIndex(entities[unit][7])][4] != 32) {
                    if (entities[unit][11] <= 0) break;
                    this.comboId = entities[unit][11];
                    this.comboTimer = 100;
                    break;
                }
                this.comboId = -1;
                this.comboTimer = 0;
                this.setAnimation(this.getEffectType(kind), this.getEffectFrame(kind), entities[unit][8]);
                entities[unit][2] = 5;
                break;
            }
            case 3: {
                if (this.level.groups[entities[unit][7]][4] == -100) {
                    this.comboId = -1;
                    this.comboTimer = 0;
                    this.setAnimation(this.getEffectType(kind), this.getEffectFrame(kind), entities[unit][8]);
                    entities[unit][2] = 5;
                    break;
                }
                if (entities[unit][11] > 0) {
                    this.comboId = entities[unit][11];
                    this.comboTimer = 100;
                }
                break;
            }
            case 4: {
                this.setAnimation(this.getEffectType(kind), this.getEffectFrame(kind), entities[unit][8]);
                entities[unit][2] = 5;
                break;
            }
            case 5: {
                // Here [7] is another entity's index, not a level unit. A [9] of -111 on that
                // entity meets the condition and also releases pendingAction 109.
                if (entities[entities[unit][7]][9] == -111) {
                    this.comboId = -1;
                    this.comboTimer = 0;
                    this.setAnimation(this.getEffectType(kind), this.getEffectFrame(kind), entities[unit][8]);
                    entities[unit][2] = 5;
                    if (this.pendingAction != 109) break;
                    this.pendingAction = -1;
                    break;
                }
                if (entities[unit][11] <= 0) break;
                this.comboId = entities[unit][11];
                this.comboTimer = 100;
                break;
            }
            case 6: {
                this.setAnimation(this.getEffectType(kind), this.getEffectFrame(kind), entities[unit][8]);
                entities[unit][2] = 5;
                break;
            }
            case 7: {
                if (this.level.units[this.level.unitIndex(entities[unit][7])][4] != 0 && this.level.units[this.level.unitIndex(entities[unit][7])][4] != 32) {
                    this.comboId = -1;
                    this.comboTimer = 0;
                    this.setAnimation(this.getEffectType(kind), this.getEffectFrame(kind), entities[unit][8]);
                    entities[unit][2] = 5;
                    break;
                }
                if (entities[unit][11] <= 0) break;
                this.comboId = entities[unit][11];
                this.comboTimer = 100;
                break;
            }
            case 9: {
                if (entities[entities[unit][7]][9] == -112) {
                    this.comboId = -1;
                    this.comboTimer = 0;
                    this.setAnimation(this.getEffectType(kind), this.getEffectFrame(kind), entities[unit][8]);
                    entities[unit][2] = 5;
                    break;
                }
                if (entities[unit][11] <= 0) break;
                this.comboId = entities[unit][11];
                this.comboTimer = 100;
                break;
            }
            case 10: {
                if (entities[entities[unit][7]][7] == 1) {
                    this.comboId = -1;
                    this.comboTimer = 0;
                    this.setAnimation(this.getEffectType(kind), this.getEffectFrame(kind), entities[unit][8]);
                    entities[unit][2] = 5;
                    break;
                }
                if (entities[unit][11] <= 0) break;
                this.comboId = entities[unit][11];
                this.comboTimer = 100;
                break;
            }
            case 13: {
                if (this.level.units[this.level.unitIndex(entities[unit][7])][30] == 1) {
                    this.comboId = -1;
                    this.comboTimer = 0;
                    this.setAnimation(this.getEffectType(kind), this.getEffectFrame(kind), entities[unit][8]);
                    entities[unit][2] = 5;
                    break;
                }
                // The pending action stays 108 until the unit's [30] is 1. Meeting the condition
                // does not clear it.
                this.pendingAction = 108;
                break;
            }
            case 14: {
                // Kind 14 needs both alarmOn and the unit in state 0 or 32.
                if (this.alarmOn && (this.level.units[this.level.unitIndex(entities[unit][7])][4] == 0 || this.level.units[this.level.unitIndex(entities[unit][7])][4] == 32)) {
                    this.comboId = -1;
                    this.comboTimer = 0;
                    this.setAnimation(this.getEffectType(kind), this.getEffectFrame(kind), entities[unit][8]);
                    entities[unit][2] = 5;
                    break;
                }
                if (entities[unit][11] <= 0) break;
                this.comboId = entities[unit][11];
                this.comboTimer = 100;
                break;
            }
            case 15: {
                if (this.flags3[4]) {
                    this.comboId = -1;
                    this.comboTimer = 0;
                    this.setAnimation(this.getEffectType(kind), this.getEffectFrame(kind), entities[unit][8]);
                    entities[unit][2] = 5;
                    if (this.pendingAction != 103) break;
                    this.pendingAction = -1;
                    break;
                }
                // Pending action 103 is held until flags3[4] is set. The effect then clears it
                // only if it is still 103.
                this.pendingAction = 103;
                break;
            }
            case 16: {
                if (this.flags3[1]) {
                    this.comboId = -1;
                    this.comboTimer = 0;
                    this.setAnimation(this.getEffectType(kind), this.getEffectFrame(kind), entities[unit][8]);
                    entities[unit][2] = 5;
                    break;
                }
                if (entities[unit][11] <= 0) break;
                this.comboId = entities[unit][11];
                this.comboTimer = 100;
                break;
            }
        }
    }

    // Picks the caption and hint text ids for the currently targeted object type.
    public void updateCaption() {
        // Valid target types are 0 to 55. Anything else clears the caption and resets shownType,
        // so the next valid target redraws.
        if (this.targetType >= 0 && this.targetType <= 55) {
            // The text is recomputed only when the type changes, so another target of the same
            // type keeps the current text.
            if (this.targetType == this.shownType) {
                return;
            }
            this.shownType = this.targetType;
            this.captionStyle = 0;
            // A pending action aimed at another type is cancelled.
            if (this.action > 0 && this.menuIndex != -1 && this.menuIndex != this.targetType) {
                this.action = 0;
            }
            // Captions start at 355, so type 29 gives 384.
            this.captionId = 355 + this.targetType;
            this.hintId = -1;
            // entities[targetIndex] must be a valid row whenever targetType is in range.
            if (this.entities[this.targetIndex][3] == 0) {
                this.hintId = 410;
            }
            switch (this.targetType) {
                case 29:
                    this.hintId = 411;
                    break;
                case 33:
                    if (this.entities[this.targetIndex][6] > -1) {
                        this.captionId = 507 + this.entities[this.targetIndex][6];
                        break;
                    }
                    if (this.entities[this.targetIndex][6] == -1) {
                        this.hintId = 411;
                    }
                    break;
                case 34:
                case 36:
                case 37:
                case 38:
                    this.hintId = 409;
                    if (this.entities[this.targetIndex][6] == -50) {
                        this.captionStyle = 2;
                        this.hintId = -1;
                    }
                    break;
                case 51:
                    // Type 51 maps [6] from 6 upward onto captions from 171. Example: [6]=8 gives
                    // 173.
                    this.captionId = 171 + (this.entities[this.targetIndex][6] - 6);
                    break;
                case 52:
                    this.captionId = 518;
                    if (this.entities[this.targetIndex][9] != -111) {
                        this.hintId = 519;
                    }
                    break;
                case 55:
                    this.captionId = 517;
                    if (this.entities[this.targetIndex][9] != 0 && (this.entities[this.targetIndex][9] != -111 || !this.alarmOn)) {
                        break;
                    }
                    this.hintId = 519;
                    break;
                default:
                    break;
            }
            // Modes 13 and 14 suppress the hint after the switch, overriding any case.
            if (this.mode == 13 || this.mode == 14) {
                this.hintId = -1;
            }
            return;
        }
        this.captionId = -1;
        this.hintId = -1;
        this.shownType = -1;
        this.captionStyle = 0;
    }

    public int posX = 0;
    public int posY = 0;
    public boolean[] flags3 = new boolean[8];
    public byte nearCount = 0;

    public int getEffectFrame(int type) {
        if (type == 2) {
            return 4096;
        }
        if (type == 13) {
            return 9216;
        }
        // gameMode indexes a two-entry array, so it must be 1 or 2.
        return new int[]{4097, 31744}[this.gameMode - 1];
    }

    public int getEffectType(int type) {
        if (type == 2) {
            return 5;
        }
        return 3;
    }

    public void addToMoveQueue(short unit) {
        // The queue holds 10 entries, and an 11th add before moveQueueSize is reset throws
        // ArrayIndexOutOfBoundsException.
        this.moveQueue[this.moveQueueSize++] = unit;
    }

    public void clearQueue() {
        this.listCount = 0;
    }

    public void enqueue(short unit) {
        // nearList holds 18 entries, and clearQueue resets listCount without clearing them.
        this.nearList[this.listCount++] = unit;
    }

    public void drawUnits() {
        // In mode 2 with actionFlag, alphaLimit rises by one per draw and stops at 10.
        if (this.gameMode == 2 && 
            this.actionFlag && this.alphaLimit < 10) {
            ++this.alphaLimit;
        }
        // Draws the first lastPhase entries of spriteOrder, turning world positions into screen
        // positions by subtracting the view origin.
        for (short i = 0; i < this.lastPhase; ++i) {
            short entity = this.spriteOrder[i];
            this.drawSprite(this.graphics, this.spriteSheets[this.entities[entity][10]], this.getEffectFrame(this.entities[entity][10]), this.entities[entity][5], this.entities[entity][0] - this.viewX, this.entities[entity][1] - this.viewY, 0);
        }
    }

    public final boolean isInView(int x, int y, int ew, int eh) {
        // The view is 176 by 208 and the test is strict, so a box ending exactly at the view edge
        // counts as out. Example: x -10, ew 10, viewX 0 gives 0 > 0, which is false.
        if (x + ew > this.viewX && this.viewX + 176 > x && y + eh > this.viewY && this.viewY + 208 > y) {
            return true;
        }
        return false;
    }

    public final boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // The comparisons are strict, so rectangles that only share an edge, or that have zero
        // width or height, do not intersect.
        if (x1 + w1 > x2 && x2 + w2 > x1 && y1 + h1 > y2 && y2 + h2 > y1) {
            return true;
        }
        return false;
    }

    public byte randomRange(int lo, int hi) {
        // The remainder can be negative, so Math.abs maps it to 0..span-1 before lo is added.
        // Example: lo 3 and hi 5 give 3, 4 or 5. hi equal to lo - 1 makes the span 0 and throws
        // ArithmeticException, and results must fit in a byte.
        return (byte)(Math.abs(this.random.nextInt() % (hi + 1 - lo)) + lo);
    }

    public int getUnitIconIndex(int unit) {
        int icon = -1;
        // Kinds 0 to 7 use icon 1, kind 8 uses icon 7, and any other kind gets -1.
        if (this.level.units[unit][0] >= 0 && this.level.units[unit][0] < 8) {
            icon = 1;
        } else if (this.level.units[unit][0] == 8) {
            icon = 7;
        }
        return icon;
    }

    public void clearWorldRefs() {
        this.level.unitPhase = null;
        this.level.unitPhaseTime = null;
        this.level.unitStep = null;
        this.level.unitStepTime = null;
        this.level.unitFrame = null;
        this.level.unitFrameTime = null;
        this.level.unitBlink = null;
        this.level.unitBlinkTime = null;
        Level.routes = null;
        this.slotKinds = null;
        this.level.unitTargets = null;
        this.level.unitTargetTimes = null;
        this.level.unitHits = null;
        this.level.unitFacing = null;
        this.level.unitOrder = null;
        this.level.unitLayer = null;
        this.level.unitTeam = null;
        this.level.unitAlert = null;
        this.level.unitCooldown = null;
        this.level.unitDelay = null;
        this.level.unitGoalX = null;
        this.level.unitGoalY = null;
    }

    public void rebuildWorld() {
        int i;
        if (this.level.slotOrders != null) {
            // While confirming, slotOrders keep their values. Otherwise every slot is reset to -1.
            if (!this.confirming) {
                for (i = 0; i < this.level.slotOrders.length; ++i) {
                    this.level.slotOrders[i] = -1;
                }
            }
        }
        // The per-unit arrays are dropped and then reallocated with itemTotal entries, so
        // clearWorldRefs and this list must name the same arrays.
        this.clearWorldRefs();
        Level.routes = new short[this.routeCount][];
        this.slotKinds = new short[this.itemTotal];
        this.level.unitTargets = new int[this.itemTotal];
        this.level.unitTargetTimes = new int[this.itemTotal];
        this.level.unitPhase = new byte[this.itemTotal];
        this.level.unitStep = new byte[this.itemTotal];
        this.level.unitFrame = new byte[this.itemTotal];
        this.level.unitBlink = new byte[this.itemTotal];
        this.level.unitPhaseTime = new byte[this.itemTotal];
        this.level.unitStepTime = new byte[this.itemTotal];
        this.level.unitFrameTime = new byte[this.itemTotal];
        this.level.unitBlinkTime = new byte[this.itemTotal];
        this.level.unitHits = new byte[this.itemTotal];
        this.level.unitFacing = new byte[this.itemTotal];
        this.level.unitOrder = new byte[this.itemTotal];
        this.level.unitLayer = new byte[this.itemTotal];
        this.level.unitTeam = new byte[this.itemTotal];
        this.level.unitAlert = new byte[this.itemTotal];
        this.level.unitCooldown = new byte[this.itemTotal];
        this.level.unitDelay = new byte[this.itemTotal];
        this.level.unitGoalX = new int[this.itemTotal];
        this.level.unitGoalY = new int[this.itemTotal];
        // Size each route to three values per waypoint.
        int n = 0;
        i = 0;
        while (i < this.routeCount) {
            for (int j = 0; j < this.enemyTable.length; ++j) {
                if (this.enemyTable[j][1] != i) continue;
                ++n;
            }
            // Route sizing counts every row of enemyTable for the route, including rows whose
            // waypoint number is 0. The fill loop below reads only the first eventCount rows and
            // skips waypoint 0. Example: three rows for route 2 give it 9 shorts.
            Level.routes[i] = new short[3 * n];
            n = 0;
            ++i;
        }
        i = 0;
        while (i < this.itemTotal) {
            // -1 in unitTargets means no target, and every slot kind starts at 1.
            this.level.unitTargets[i] = -1;
            this.slotKinds[i] = 1;
            ++i;
        }
        for (i = 0; i < this.eventCount; ++i) {
            if (this.enemyTable[i][0] == 0) continue;
            // Waypoint numbers are 1-based, so waypoint k fills indices 3(k-1) to 3(k-1)+2. A
            // number larger than the row count for its route throws
            // ArrayIndexOutOfBoundsException.
            int slot = this.enemyTable[i][0] - 1;
            Level.routes[this.enemyTable[i][1]][3 * slot] = (short)this.enemyTable[i][2];
            Level.routes[this.enemyTable[i][1]][3 * slot + 1] = (short)this.enemyTable[i][3];
            Level.routes[this.enemyTable[i][1]][3 * slot + 2] = (short)this.enemyTable[i][4];
        }
        for (i = 0; i < this.itemTotal; ++i) {
            n = 0;
            boolean restoreState = false;
            if (this.level.units[i][0] < 9 && this.level.units[i][4] == 32) continue;
            if (this.confirming) {
                // While confirming, n becomes 1 for every id that does not match i. It drops back
                // to 0 only when a kind-below-9 unit with index i is found, which also ends the
                // scan. With an empty activeIds, n stays 0 and the unit is kept.
                for (int k = 0; k < this.activeIds.length; ++k) {
                    int u = this.activeIds[k];
                    if (i != u || this.level.units[u][0] >= 9) {
                        n = 1;
                        continue;
                    }
                    n = 0;
                    if (this.level.units[u][0] < 9 && this.level.units[u][4] == 0) {
                        this.level.units[i][2] = this.level.units[u][2];
                        this.level.units[i][3] = this.level.units[u][3];
                        this.level.units[i][16] = this.level.units[u][16];
                        this.level.units[i][11] = this.level.units[u][11];
                        restoreState = true;
                    }
                    break;
                }
            }
            // Kind-below-9 units not found among activeIds are put into state 32 and skip the
            // placement below. Later passes ignore state 32.
            if (n != 0) {
                if (this.level.units[i][0] >= 9) continue;
                this.level.units[i][4] = 32;
                continue;
            }
            // Place the unit on its route waypoint.
            if ((this.level.units[i][11] == 0 || this.level.units[i][11] == 6 || this.level.units[i][11] == 8) && this.level.units[i][4] != 0 && this.level.units[i][33] != 2) {
                // units[i][17] selects the route and [32] is the 1-based waypoint, so [32] must be
                // at least 1. Example: [32]=2 reads indices 3, 4 and 5.
                this.level.units[i][2] = Level.routes[this.level.units[i][17]][0 + 3 * (this.level.units[i][32] - 1)];
                this.level.units[i][3] = Level.routes[this.level.units[i][17]][1 + 3 * (this.level.units[i][32] - 1)];
                this.level.units[i][16] = Level.routes[this.level.units[i][17]][2 + 3 * (this.level.units[i][32] - 1)];
                // [18] to [20] index the next waypoint's triple, so with [32]=2 they become 6, 7
                // and 8.
                this.level.units[i][18] = (short)(0 + 3 * (this.level.units[i][32] - 1) + 3);
                this.level.units[i][19] = (short)(1 + 3 * (this.level.units[i][32] - 1) + 3);
                this.level.units[i][20] = (short)(2 + 3 * (this.level.units[i][32] - 1) + 3);
                // Past the last waypoint, the next-waypoint indices wrap to the route start.
                // Example: a route of length 6 with [32]=2 wraps to 0, 1 and 2.
                if (this.level.units[i][20] >= Level.routes[this.level.units[i][17]].length) {
                    this.level.units[i][18] = 0;
                    this.level.units[i][19] = 1;
                    this.level.units[i][20] = 2;
                }
            }
            // Kinds above 12 keep their route position but get no animation or state change.
            if (this.level.units[i][0] > 12) continue;
            if (this.level.units[i][11] != 5 && this.level.units[i][11] != 7 && this.level.units[i][11] != 6) {
                // Unit i draws through sprite slot 75 + i. The animation base is 4 for state 1, 20
                // for restored units put in state 0, and 0 for state 2.
                this.setAnimation(75 + i, this.level.animFlags(i), 4 + this.level.units[i][16] + this.level.animOffset(i));
                this.level.units[i][4] = 1;
                if (this.confirming && restoreState) {
                    this.setAnimation(75 + i, this.level.animFlags(i), 20 + this.level.units[i][16] + this.level.animOffset(i));
                    this.setIcon(75 + i, this.getUnitIconIndex(i));
                    this.level.units[i][4] = 0;
                    this.level.units[i][33] = 0;
                }
                continue;
            }
            // Only kinds 0, 1, 7 and 8 whose [11] is 5, 6 or 7 reach this switch. Other kinds with
            // those values keep their current state.
            switch (this.level.units[i][0]) {
                case 0: 
                case 1: 
                case 7: 
                case 8: {
                    if (this.confirming && restoreState) {
                        this.setAnimation(75 + i, this.level.animFlags(i), 20 + this.level.units[i][16] + this.level.animOffset(i));
                        this.setIcon(75 + i, this.getUnitIconIndex(i));
                        this.level.units[i][4] = 0;
                        this.level.units[i][33] = 0;
                        break;
                    }
                    if (this.level.units[i][11] == 7 && this.level.units[i][17] == 14) {
                        this.level.units[i][33] = 0;
                    }
                    this.setAnimation(75 + i, this.level.animFlags(i), 0 + this.level.units[i][16] + this.level.animOffset(i));
                    this.level.units[i][4] = 2;
                }
            }
        }
        if (this.confirming) {
            for (i = 0; i < this.level.groups.length; ++i) {
                if (this.level.groups[i][3] != 2) continue;
                boolean readyToFollow = false;
                int j = this.level.groups[i][6];
                while (j < this.level.groups[i][6] + this.level.groups[i][5]) {
                    // groupLeaders[i] settles on the first member that has kind below 9, is not in
                    // state 32, and has any of [7], [8], [9] other than -1. If no member
                    // qualifies, it holds the last one scanned and the group is marked -100 below.
                    this.level.groupLeaders[i] = (byte)this.level.unitIndex(j);
                    if (this.level.units[this.level.groupLeaders[i]][0] < 9 && (this.level.units[this.level.groupLeaders[i]][7] != -1 || this.level.units[this.level.groupLeaders[i]][8] != -1 || this.level.units[this.level.groupLeaders[i]][9] != -1) && this.level.units[this.level.groupLeaders[i]][4] != 32) {
                        if (this.level.units[this.level.groupLeaders[i]][0] != 12) {
                            this.level.units[this.level.groupLeaders[i]][33] = 0;
                        }
                        byte k;
                        // Group sizes, indices and unit numbers are cast to byte, so they must
                        // stay within 0 to 127.
                        byte size = (byte)this.level.groups[i][5];
                        byte count = 0;
                        for (k = 0; k < size; ++k) {
                            byte idx = (byte)(this.level.groups[i][6] + k);
                            byte unit = (byte)this.level.unitIndex(idx);
                            if (this.level.units[unit][4] != 0 && this.level.units[unit][4] != 32) continue;
                            ++count;
                        }
                        if (count == size) {
                            // A group whose members are all in state 0 or 32 is marked -100, the
                            // value processUnit tests for its kind 3 trigger.
                            this.level.groups[i][4] = -100;
                        }
                        for (k = 0; k < size; ++k) {
                            byte idx = (byte)(this.level.groups[i][6] + k);
                            byte unit = (byte)this.level.unitIndex(idx);
                            if (this.level.units[unit][0] >= 9 || this.level.units[unit][4] == 0 || this.level.units[unit][4] == 32) continue;
                            int slotUnit = this.level.unitIndex(this.level.slotUnitIds[this.level.activeSlot]);
                            if (this.level.units[slotUnit][0] < 9) {
                                this.level.units[slotUnit][33] = 0;
                            }
                            break;
                        }
                        readyToFollow = true;
                        break;
                    }
                    ++j;
                }
                if (readyToFollow) continue;
                this.level.groups[i][4] = -100;
            }
        }
        // Applies in game mode 2 with flags3[2], while unit 14 or unit 15 is not in state 32. Unit
        // 14 is put back on the first waypoint of its route with [5] set to 200.
        if (this.gameMode == 2 && 
            this.flags3[2] && (this.level.units[this.level.unitIndex(14)][4] != 32 || this.level.units[this.level.unitIndex(15)][4] != 32)) {
            this.level.units[this.level.unitIndex(14)][33] = 0;
            this.level.units[this.level.unitIndex(14)][5] = 200;
            this.level.setUnitMode(this.level.unitIndex(14), 2);
            this.level.units[this.level.unitIndex(14)][2] = Level.routes[this.level.units[this.level.unitIndex(14)][17]][0];
            this.level.units[this.level.unitIndex(14)][3] = Level.routes[this.level.units[this.level.unitIndex(14)][17]][1];
            this.level.units[this.level.unitIndex(14)][16] = Level.routes[this.level.units[this.level.unitIndex(14)][17]][2];
            this.setAnimation(75 + this.level.unitIndex(14), this.level.animFlags(this.level.unitIndex(14)), 0 + this.level.units[this.level.unitIndex(14)][16] + this.level.animOffset(this.level.unitIndex(14)));
        }
        // In game mode 2 with actionFlag, groups 4 and 5 restart. Any held slot pair is released,
        // and every member returns to the start of its route in state 2, with [5] at 100 and [11]
        // at 6.
        if (this.gameMode == 2 && 
            this.actionFlag) {
            this.level.groups[4][4] = 2;
            this.level.groups[5][4] = 2;
            this.level.groups[4][3] = 0;
            this.level.groups[5][3] = 0;
            this.level.groups[4][6] = 11;
            this.level.groups[5][6] = 12;
            if (this.level.firstSlot != -1 && this.level.secondSlot != -1) {
                this.level.slotOrders[this.level.firstSlot] = -1;
                this.level.slotOrders[this.level.secondSlot] = -1;
                this.level.slotUnitIds[this.level.firstSlot] = -1;
                this.level.slotUnitIds[this.level.secondSlot] = -1;
                this.level.firstSlot = -1;
                this.level.secondSlot = -1;
            }
            for (int p = 4; p <= 5; ++p) {
                for (int i2 = this.level.groups[p][6]; i2 < this.level.groups[p][6] + this.level.groups[p][5]; ++i2) {
                    this.level.units[this.level.unitIndex(i2)][33] = 1;
                    this.level.units[this.level.unitIndex(i2)][4] = 2;
                    this.level.units[this.level.unitIndex(i2)][5] = 100;
                    this.level.units[this.level.unitIndex(i2)][2] = Level.routes[this.level.units[this.level.unitIndex(i2)][17]][0];
                    this.level.units[this.level.unitIndex(i2)][3] = Level.routes[this.level.units[this.level.unitIndex(i2)][17]][1];
                    this.level.units[this.level.unitIndex(i2)][16] = Level.routes[this.level.units[this.level.unitIndex(i2)][17]][2];
                    this.level.units[this.level.unitIndex(i2)][11] = 6;
                    this.setAnimation(75 + this.level.unitIndex(i2), this.level.animFlags(this.level.unitIndex(i2)), 0 + this.level.units[this.level.unitIndex(i2)][16] + this.level.animOffset(this.level.unitIndex(i2)));
                }
            }
        }
        if (this.confirming) {
            if (this.gameMode == 1) {
                if (this.level.groups[1][3] == 2) {
                    this.level.eventState = 202;
                } else {
                    this.level.eventState = 0;
                }
            }
        }
        // enemyTable is released here, so another call needs a freshly loaded table. With it null,
        // route sizing throws NullPointerException.
        this.enemyTable = null;
        this.eventCount = 0;
    }

    public int distance(int x1, int y1, int x2, int y2) {
        long dx = x1 - x2;
        long dy = y1 - y2;
        // Squares are taken in long because a difference of 50000 already squares to 2.5e9, past
        // the int range.
        return (int)GameScreen.isqrt(dx * dx + dy * dy);
    }

    public void findHostiles() {
        for (byte i = 0; i < this.itemTotal; ++i) {
            if (this.level.units[i][0] >= 9 || this.level.units[i][4] == 32 || this.level.units[i][11] == -1 || this.level.units[i][33] != 0) continue;
            int unit = i;
            // Shifting posX and posY right by 8 drops 8 fraction bits, making them comparable to
            // units[][2] and [3].
            int distance = this.distance(this.level.units[unit][2], this.level.units[unit][3], this.posX >> 8, this.posY >> 8);
            int n = 0;
            // Units farther than 452 are skipped before checkUnit runs.
            if (distance > 452) continue;
            this.checkUnit((byte)unit);
            // checkUnit may change the unit, so the exclusion test is repeated here. Units whose
            // [11] is 2 also drop out at this point.
            if (this.level.units[unit][0] >= 9 || this.level.units[unit][4] == 32 || this.level.units[unit][0] >= 9 || this.level.units[unit][11] == -1 || this.level.units[unit][33] != 0 || this.level.units[unit][11] == 2) continue;
            this.distances[this.nearCount] = distance;
            this.addToMoveQueue((short)unit);
        }
        for (byte i = 0; i < this.actorCount; ++i) {
            switch (this.level.units[this.actorIds[i]][0]) {
                case 0: 
                case 1: 
                case 7: 
                case 8: {
                    // Among the actors, only kinds 0, 1, 7 and 8 are advanced.
                    this.level.updateUnit(this.actorIds[i]);
                }
            }
        }
    }

    public void drawHealthBars() {
        for (int i = 0; i < this.actorCount; ++i) {
            int b = this.actorIds[i];
            if (this.level.units[b][0] >= 9 || this.level.units[b][4] == 0 || this.level.units[b][4] == 32 || this.level.units[b][11] == 7 || this.level.units[b][11] == 2) continue;
            int maxHealth = 0;
            if (this.level.units[b][0] == 0) {
                maxHealth = 100;
            } else if (this.level.units[b][0] >= 1 && this.level.units[b][0] <= 7) {
                maxHealth = 150;
            } else if (this.level.units[b][0] == 8) {
                maxHealth = 200;
            }
            // Health [5] is scaled to a bar of at most 10 pixels. Example: kind 0 with [5]=50
            // gives 50*10/100 = 5. Kinds 9 and up are skipped above, but a negative kind leaves
            // maxHealth at 0 and the division throws ArithmeticException.
            int barWidth = this.level.units[b][5] * 10 / maxHealth;
            this.graphics.setColor(65280);
            this.graphics.fillRect(this.level.units[b][2] - this.viewX, this.level.units[b][3] - 20 - 9 - this.viewY, barWidth, 2);
            this.graphics.setColor(0xFFFFFF);
            // The white 11 by 3 outline sits one pixel left of and above the green bar.
            this.graphics.drawRect(this.level.units[b][2] - 1 - this.viewX, this.level.units[b][3] - 20 - 10 - this.viewY, 10 + 1, 2 + 1);
        }
    }

    public void drawOffscreenMarkers() {
        for (int i = 0; i < this.actorCount; ++i) {
            int b = this.actorIds[i];
            // A marker is drawn only when all of these hold: the unit is in state 10, 24, 29, 28,
            // 11, 5 or 6; its [11] is not 2; it is outside the view shrunk by 15 per side (146 =
            // 176 - 30, 178 = 208 - 30); and it is within 150 of the view (476 = 176 + 300, 508 =
            // 208 + 300).
            if (this.level.units[b][4] != 10 && this.level.units[b][4] != 24 && this.level.units[b][4] != 29 && this.level.units[b][4] != 28 && this.level.units[b][4] != 11 && this.level.units[b][4] != 5 && this.level.units[b][4] != 6 || this.level.units[b][11] == 2 || this.isInsideRect(this.level.units[b][2], this.level.units[b][3], this.viewX + 15, this.viewY + 15, 146, 178) || !this.isInsideRect(this.level.units[b][2], this.level.units[b][3], this.viewX - 150, this.viewY - 150, 476, 508)) continue;
            this.graphics.setColor(255, 0, 0);
            // Each branch needs the other axis inside the view, so units off a corner get no
            // marker.
            if (this.level.units[b][2] < this.viewX && this.level.units[b][3] > this.viewY && this.level.units[b][3] < this.viewY + 208) {
                this.spriteSheets[14][0].draw(this.graphics, 0, this.level.units[b][3] - this.viewY, 0);
                continue;
            }
            if (this.level.units[b][2] > this.viewX + 176 && this.level.units[b][3] > this.viewY && this.level.units[b][3] < this.viewY + 208) {
                // x 166 is 10 pixels in from the 176-pixel right edge.
                this.spriteSheets[14][0].draw(this.graphics, 166, this.level.units[b][3] - this.viewY, 2);
                continue;
            }
            if (this.level.units[b][3] < this.viewY && this.level.units[b][2] > this.viewX && this.level.units[b][2] < this.viewX + 176) {
                if (this.level.units[b][3] - this.viewY < 0) {
                    this.spriteSheets[14][1].draw(this.graphics, 85, 8, 0);
                    continue;
                }
                this.spriteSheets[14][1].draw(this.graphics, 85, this.level.units[b][3] - this.viewY, 0);
                continue;
            }
            if (this.level.units[b][3] <= this.viewY + 208 || this.level.units[b][2] <= this.viewX || this.level.units[b][2] >= this.viewX + 176) continue;
            // Bottom markers are held at y 160.
            if (this.level.units[b][3] - this.viewY > 150) {
                this.spriteSheets[14][1].draw(this.graphics, 85, 160, 1);
                continue;
            }
            this.spriteSheets[14][1].draw(this.graphics, 85, this.level.units[b][3] - this.viewY, 1);
        }
    }
}
