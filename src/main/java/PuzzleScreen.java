/*
 * Runs a 6x6 pipe-flow puzzle. reset() deals a board of face-down tiles, reveals a start pipe and
 * a few other tiles, and picks a start cell and an exit on the border. handleInput() moves a
 * cursor, flips face-down tiles, and swaps face-up pipes with the queued nextTile. paint() draws
 * the board and also advances the flow: after a 300-call wait it fills the current cell, then
 * steps to the neighbour that pipeExits gives for the tile kind and the incoming direction.
 * Reaching the exit calls finishPiece() and sets state 66; a dead end plays a leak animation and
 * then sets state 65.
 */
import javax.microedition.lcdui.Graphics;

public class PuzzleScreen implements Drawable, Updatable, Selectable2, Selectable, Damageable, Resettable, Resettable2 {
    public GameScreen canvas;
    public Level world;
    public byte level;

    // Tile values of 2000 and above mark face-down tiles
    public static int[][] tiles;
    /**
     * Per-cell flow state: 0 means not reached, 1 means the flow is entering or filling the cell,
     * 2 means filled. paint highlights state-2 cells, and handleInput only swaps cells still at 0.
     */
    public static byte[][] cellStates;

    /**
     * Upper bound handed to randomRange when layoutBoard draws the first nextTile; reset() sets it
     * per level.
     */
    public byte tileKinds;
    /**
     * Tiles of each kind still to be dealt, indexed by kind. Every level's table sums to 36, one
     * tile per cell.
     */
    public static byte[] tileCounts;
    /**
     * Reused scratch list. reset() fills it with the 36 free cell indices; layoutBoard later
     * refills it with 4 and then 6 candidates, so it can draw two distinct values each time.
     */
    public byte[] freeSlots;
    public int freeCount;

    /**
     * Tile kind held in reserve. Selecting a face-up free cell swaps it with the cell's tile.
     */
    public static int nextTile;
    public int index;
    /**
     * Kind currently being dealt by placeRandomTile; it starts at the highest kind and only moves
     * down.
     */
    public byte kindCursor;

    /**
     * startSide is both the first flowDir and the border of the start cell, and exitSide is that
     * cell's row or column. startEdge is the border holding the exit, and exitPos is its row or
     * column.
     */
    public byte startSide, exitSide;
    public byte startEdge, exitPos;
    /**
     * Cell the flow is in. It becomes -1 or 6 when the flow steps off the board.
     */
    public byte pathRow, pathCol;

    /**
     * Pixels of the current cell filled so far, clamped to 0..17; reaching 17 moves the flow on.
     */
    public int pipeFill;
    /**
     * Counts paint calls before the flow starts; the flow begins once it reaches 300.
     */
    public int timer;
    /**
     * Sub-step accumulator: it grows by 2 per call, and pipeFill advances once it passes 30.
     */
    public int flowProgress;
    public int cursorRow, cursorCol;

    /**
     * Flow direction: 0 moves toward higher columns, 1 toward lower columns, 2 toward higher rows,
     * 3 toward lower rows.
     */
    public byte flowDir;
    /**
     * Set to 1 while the leak animation plays at the path cell.
     */
    public byte leaked;
    public byte animFrame;
    public int animTick;
    public int pipeKind;
    /**
     * Set to 1 by the key-27 handler once the flow has started; only reset() clears it.
     */
    public byte boosted;
    /**
     * Cell indices (row*6+col) of the two kind-10 tiles in slots 0 and 1, and the two kind-11
     * tiles in slots 2 and 3. Flags 10 and 11 can overwrite them in layoutBoard.
     */
    public int[] bonusCells;

    /**
     * Only stores defaults. tiles and cellStates are allocated by reset(), so reset() has to run
     * before handleInput or paint uses them.
     */
    public PuzzleScreen(GameScreen gameScreen) {
        level = 0;
        tileKinds = 5;
        freeCount = 36;
        index = -1;
        kindCursor = 0;
        startSide = 0;
        exitSide = 0;
        startEdge = 0;
        exitPos = 0;
        pathRow = 0;
        pathCol = 0;
        pipeFill = 0;
        timer = 0;
        flowProgress = 0;
        cursorRow = 0;
        cursorCol = 0;
        flowDir = 0;
        leaked = 0;
        animFrame = 0;
        animTick = 0;
        pipeKind = 0;
        boosted = 0;
        bonusCells = new int[4];
        canvas = gameScreen;
        world = gameScreen.level;
    }

    /**
     * Clears all flow state, then deals a new board for the current level, loading the puzzle
     * sprites and layer once if needed.
     */
    public void reset() {
        freeCount = 36;
        index = -1;
        startSide = 0;
        exitSide = 0;
        startEdge = 0;
        exitPos = 0;
        pathRow = 0;
        pathCol = 0;
        pipeFill = 0;
        timer = 0;
        flowProgress = 0;
        cursorRow = 0;
        cursorCol = 0;
        flowDir = 0;
        leaked = 0;
        animFrame = 0;
        animTick = 0;
        pipeKind = 0;
        boosted = 0;
        // The board is reallocated here, so every layout starts from all-zero tiles, states and
        // bonus cells.
        tiles = new int[6][6];
        bonusCells = new int[4];
        cellStates = new byte[6][6];
        freeSlots = new byte[36];
        // freeSlots starts as the identity list 0..35, so a drawn entry is directly a cell index.
        for (byte i = 0; i < freeSlots.length; i++) freeSlots[i] = i;
        nextTile = 0;
        // Each table holds 36 tiles in total. Level 0 has six kinds of 6, level 1 has
        // 4+4+4+4+5+5+5+5, and level 2 has twelve kinds of 3, so only level 2 deals kinds 10 and
        // 11.
        if (level == 0) {
            tileKinds = 5;
            tileCounts = new byte[]{6, 6, 6, 6, 6, 6};
        } else if (level == 1) {
            tileKinds = 7;
            tileCounts = new byte[]{4, 4, 4, 4, 5, 5, 5, 5};
        } else if (level == 2) {
            tileKinds = 11;
            tileCounts = new byte[]{3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
        }
        // Dealing starts from the last kind and works down to kind 0.
        kindCursor = (byte) (tileCounts.length - 1);
        // Sheet 1 is loaded only when it is absent, so repeated resets reuse it.
        if (canvas.spriteSheets == null) canvas.spriteSheets = new Sprite[23][];
        if (canvas.spriteSheets[1] == null)
            canvas.spriteSheets[1] = ResourceLoader.loadSprites(7169);
        canvas.loadLayer(7168);
        canvas.fillLayer(6, 7168, 0);
        // While canvas.continues is 0 the fixed board is used. finishPiece sets continues to 1, so
        // later resets deal random boards.
        if (canvas.continues == 0) initFixedLayout();
        else layoutBoard();
    }

    /**
     * Runs the random deal first, so bonusCells and the other arrays hold its results, then
     * overwrites every tile with a fixed board.
     */
    public void initFixedLayout() {
        layoutBoard();
        for (int row = 0; row < 6; row++)
            for (int col = 0; col < 6; col++)
                cellStates[row][col] = 0;

        // Face-down tiles carry 2000 plus their kind. The only face-up tiles are the start
        // straight at (3,0) and the tiles at (3,1), (4,1), (5,0) and (5,1).
        tiles[0][0] = 2005;
        tiles[0][1] = 2000;
        tiles[0][2] = 2003;
        tiles[0][3] = 2005;
        tiles[0][4] = 2003;
        tiles[0][5] = 2004;
        tiles[1][0] = 2004;
        tiles[1][1] = 2003;
        tiles[1][2] = 2000;
        tiles[1][3] = 2003;
        tiles[1][4] = 2005;
        tiles[1][5] = 2003;
        tiles[2][0] = 2002;
        tiles[2][1] = 2005;
        tiles[2][2] = 2002;
        tiles[2][3] = 2004;
        tiles[2][4] = 2004;
        tiles[2][5] = 2000;
        tiles[3][0] = 1;
        tiles[3][1] = 3;
        tiles[3][2] = 2001;
        tiles[3][3] = 2005;
        tiles[3][4] = 2000;
        tiles[3][5] = 2003;
        tiles[4][0] = 2001;
        tiles[4][1] = 0;
        tiles[4][2] = 2000;
        tiles[4][3] = 2004;
        tiles[4][4] = 2002;
        tiles[4][5] = 2005;
        tiles[5][0] = 1;
        tiles[5][1] = 2;
        tiles[5][2] = 2002;
        tiles[5][3] = 2003;
        tiles[5][4] = 2005;
        tiles[5][5] = 2004;
        // The flow enters from the left at row 3 moving right, and the exit lies below the bottom
        // edge at column 3.
        startSide = 0;
        startEdge = 3;
        exitSide = 3;
        exitPos = 3;
        flowDir = 0;
        pathRow = 3;
        pathCol = 0;
        level = 0;
        nextTile = 2;
    }

    /**
     * Deals one tile of kind kindCursor into a random free cell. Example: freeCount 36 and a drawn
     * slot of 10 give cell 10, which is row 1, col 4; entry 35 then moves into slot 10 and
     * freeCount becomes 35.
     */
    public void placeRandomTile() {
        byte slot = canvas.randomRange(0, freeCount - 1);
        byte tile = freeSlots[slot];
        byte kind;
        // When the current kind runs out, the cursor steps down once. Because the counts sum to
        // 36, the 36 calls in layoutBoard empty each kind in turn.
        if (tileCounts[kindCursor] > 0) {
            kind = kindCursor;
        } else {
            kindCursor--;
            kind = kindCursor;
        }
        tileCounts[kindCursor]--;
        int row = tile / 6;
        int col = tile % 6;
        tiles[row][col] = kind;
        // Swap-remove: the last free entry fills the used slot, so the first freeCount entries
        // stay the unused cells.
        if (slot != freeCount - 1) freeSlots[slot] = freeSlots[freeCount - 1];
        freeCount--;
    }

    /**
     * Deals all 36 tiles face down, picks the start and exit, turns the start cell into a
     * compatible face-up pipe, and reveals a few more tiles.
     */
    public void layoutBoard() {
        for (int i = 0; i < 36; i++) placeRandomTile();
        for (int row = 0; row < 6; row++)
            for (int col = 0; col < 6; col++) {
                // Cell indices are recorded before the 2000 offset is added, while the raw kinds
                // 10 and 11 can still be matched.
                if (tiles[row][col] == 10 && bonusCells[0] == 0) bonusCells[0] = row * 6 + col;
                else if (tiles[row][col] == 10 && bonusCells[0] != 0) bonusCells[1] = row * 6 + col;
                else if (tiles[row][col] == 11 && bonusCells[2] == 0) bonusCells[2] = row * 6 + col;
                else if (tiles[row][col] == 11 && bonusCells[2] != 0) bonusCells[3] = row * 6 + col;
                tiles[row][col] += 2000;
                cellStates[row][col] = 0;
            }
        // Each draw removes its pick from the list, so startEdge always differs from startSide and
        // exitPos always differs from exitSide.
        freeSlots = new byte[4];
        for (byte i = 0; i < freeSlots.length; i++) freeSlots[i] = i;
        byte slot3 = canvas.randomRange(0, 3);
        startSide = freeSlots[slot3];
        freeSlots[slot3] = freeSlots[freeSlots.length - 1];
        byte slot2 = canvas.randomRange(0, 2);
        startEdge = freeSlots[slot2];
        freeSlots = new byte[6];
        for (byte i = 0; i < freeSlots.length; i++) freeSlots[i] = i;
        byte slot5 = canvas.randomRange(0, 5);
        exitSide = freeSlots[slot5];
        freeSlots[slot5] = freeSlots[freeSlots.length - 1];
        byte slot4 = canvas.randomRange(0, 4);
        exitPos = freeSlots[slot4];
        // The first flowDir equals startSide: from the left border (0) the flow moves right, and
        // from the top border (2) it moves down.
        flowDir = startSide;
        if (startSide == 0) {
            pathRow = exitSide;
            pathCol = 0;
        } else if (startSide == 1) {
            pathRow = exitSide;
            pathCol = 5;
        } else if (startSide == 2) {
            pathRow = 0;
            pathCol = exitSide;
        } else if (startSide == 3) {
            pathRow = 5;
            pathCol = exitSide;
        }
        int row = 0, col = 0, count = 1;
        // The start tile must accept the first flowDir. Kinds 1, 2 and 3 accept flow moving right,
        // 1, 4 and 5 flow moving left, 0, 2 and 4 flow moving down, and 0, 3 and 5 flow moving up.
        // These match the cases paint handles.
        if (startSide == 0) {
            tiles[pathRow][pathCol] = canvas.randomRange(1, 3);
        } else if (startSide == 1) {
            byte r = canvas.randomRange(1, 3);
            tiles[pathRow][pathCol] = r == 1 ? 1 : (r == 2 ? 4 : 5);
        } else if (startSide == 2) {
            byte r = canvas.randomRange(1, 3);
            tiles[pathRow][pathCol] = r == 1 ? 0 : (r == 2 ? 2 : 4);
        } else if (startSide == 3) {
            byte r = canvas.randomRange(1, 3);
            tiles[pathRow][pathCol] = r == 1 ? 0 : (r == 2 ? 3 : 5);
        }
        // The border cell beside the exit gets a fresh face-down tile of a random kind from 0 to
        // 5.
        if (startEdge == 0) tiles[exitPos][0] = 2000 + canvas.randomRange(0, 5);
        else if (startEdge == 1) tiles[exitPos][5] = 2000 + canvas.randomRange(0, 5);
        else if (startEdge == 2) tiles[0][exitPos] = 2000 + canvas.randomRange(0, 5);
        else if (startEdge == 3) tiles[5][exitPos] = 2000 + canvas.randomRange(0, 5);
        // Reveals one random tile in each row above and below the start row until count reaches 5
        // on level 0, 4 on level 1 or 3 on level 2. Count starts at 1 for the start tile, so level
        // 0 reveals up to 4 more.
        for (int i = pathRow - 1; i > 0; i--) {
            if ((level != 0 || count >= 5) && (level != 1 || count >= 4)
                    && (level != 2 || count >= 3)) continue;
            byte r = canvas.randomRange(0, 5);
            tiles[i][r] -= 2000;
            count++;
        }
        for (int i = pathRow + 1; i < 6; i++) {
            if ((level != 0 || count >= 5) && (level != 1 || count >= 4)
                    && (level != 2 || count >= 3)) continue;
            byte r = canvas.randomRange(0, 5);
            tiles[i][r] -= 2000;
            count++;
        }
        // Game flags 10 and 11 overwrite the recorded bonus entries with offset random values.
        if (canvas.hasFlag(10)) bonusCells[2] = 2000 + canvas.randomRange(0, 5);
        if (canvas.hasFlag(11)) {
            bonusCells[0] = 2000 + canvas.randomRange(0, 5);
            bonusCells[2] = 2000 + canvas.randomRange(0, 5);
        }
        // Kinds 10 and 11 are never kept as the reserve tile; they become 0.
        nextTile = canvas.randomRange(0, tileKinds);
        if (nextTile == 10 || nextTile == 11) nextTile = 0;
    }

    /**
     * Handles at most one key per call, because of the else-if chain, then commits the frame.
     */
    public void handleInput() {
        if (canvas.isKeyPressed((byte) 2)) {
            if (cursorCol > 0) cursorCol--;
            else cursorCol = 0;
        } else if (canvas.isKeyPressed((byte) 5)) {
            if (cursorCol < 5) cursorCol++;
            else cursorCol = 5;
        } else if (canvas.isKeyPressed((byte) 1)) {
            if (cursorRow > 0) cursorRow--;
            else cursorRow = 0;
        } else if (canvas.isKeyPressed((byte) 6)) {
            if (cursorRow < 5) cursorRow++;
            else cursorRow = 5;
        } else if (canvas.isKeyPressed((byte) 27)) {
            // Boost can only be switched on after the 300-call wait, and only once per board.
            if (timer >= 300 && boosted == 0) boosted = 1;
        } else if (canvas.isKeyPressed((byte) 29)) {
            // Hands control to canvas state 51 with the bonus flag set.
            canvas.state = 51;
            canvas.bonusActive = true;
        } else if (!canvas.isKeyPressed((byte) 21)
                && !canvas.isKeyPressed((byte) 8)) {
            // nothing
        } else {
            // The select key flips a face-down tile. A face-up tile is swapped with nextTile
            // unless it is kind 10 or 11 or the flow has touched it.
            if (tiles[cursorRow][cursorCol] >= 2000) {
                tiles[cursorRow][cursorCol] -= 2000;
            } else if (tiles[cursorRow][cursorCol] == 10 || tiles[cursorRow][cursorCol] == 11
                    || cellStates[cursorRow][cursorCol] != 0) {
            } else {
                // The old kind moves into the reserve, so no tiles are created or lost.
                int swap = tiles[cursorRow][cursorCol];
                tiles[cursorRow][cursorCol] = nextTile;
                nextTile = swap;
            }
        }
        // Runs on every call, whether or not a key matched.
        canvas.commitFrame();
    }

    /**
     * Draws the board and also steps the simulation, so flow speed and the leak animation are tied
     * to how often paint runs.
     */
    public void paint(Graphics graphics) {
        if (canvas.cardSprites != null) canvas.cardSprites = null;
        canvas.drawSprite(graphics, canvas.spriteSheets[1],
                7168, 1, 40, 40, 0);
        // The white cursor frame is drawn only over face-down cells and kind 10 or 11 cells.
        // Face-up pipes show the cursor through the highlighted sprite frame drawn later.
        if (tiles[cursorRow][cursorCol] >= 2000 || tiles[cursorRow][cursorCol] == 10
                || tiles[cursorRow][cursorCol] == 11) {
            graphics.setColor(255, 255, 255);
            graphics.drawRect(69 + cursorCol * 19, 75 + cursorRow * 16, 19, 16);
        }
        // Picks the hint text for the tile under the cursor: face-down tiles use 150, and paired
        // kinds share a text, e.g. kinds 2 to 5 all use 145.
        int spriteId = 0;
        if (tiles[cursorRow][cursorCol] >= 2000) {
            spriteId = 150;
        } else {
            switch (tiles[cursorRow][cursorCol]) {
                case 0: case 1: spriteId = 144; break;
                case 2: case 3: case 4: case 5: spriteId = 145; break;
                case 6: case 7: spriteId = 146; break;
                case 8: case 9: spriteId = 147; break;
                case 10: spriteId = 148; break;
                case 11: spriteId = 149; break;
                default: break;
            }
        }
        if (spriteId != 0) {
            // In these languages the longer hint texts get a cleared black panel and a
            // different layout.
            if ((GameScreen.languageId == 3 || GameScreen.languageId == 4
                    || GameScreen.languageId == 2)
                    && (spriteId == 147 || spriteId == 149 || spriteId == 148)) {
                graphics.setColor(0);
                graphics.fillRect(95, 185, 124, 65);
                canvas.drawWrappedText(graphics, spriteId, 90, 8, 190, 100);
            } else {
                canvas.drawWrappedText(graphics, spriteId, 90, 7, 190, 110);
            }
        }
        // Cells are 19 pixels wide and 16 high. Example: col 2, row 1 draws its tile at (116, 99).
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 6; col++) {
                if (tiles[row][col] >= 2000) {
                    canvas.drawSprite(graphics, canvas.spriteSheets[1],
                            7168, 0,
                            78 + col * 19, 83 + row * 16, 0);
                } else {
                    // Kinds 10 and 11 skip the underlay frame (3 + kind*2); the overlay further
                    // down still draws them.
                    if (tiles[row][col] != 10 && tiles[row][col] != 11)
                        canvas.drawSprite(graphics, canvas.spriteSheets[1],
                                7168, 3 + tiles[row][col] * 2,
                                78 + col * 19, 83 + row * 16, 0);
                    graphics.setColor(138, 242, 207);
                    // Filled cells get a green 17x14 block inside the cell.
                    if (cellStates[row][col] == 2)
                        graphics.fillRect(70 + col * 19, 76 + row * 16, 17, 14);
                    // This branch runs once for each face-up cell in each paint call, so animTick
                    // grows by that many per frame.
                    if (leaked == 1) {
                        canvas.drawSprite(graphics, canvas.spriteSheets[1],
                                7168, 25 + animFrame,
                                78 + pathCol * 19, 83 + pathRow * 16, 0);
                        // Each of frames 0 to 3 holds for 11 counts. After the last one the leak
                        // ends: a qualifying focus unit is set to state 4 and the canvas switches
                        // to state 65.
                        if (animTick > 10) {
                            animTick = 0;
                            if (animFrame < 3) {
                                animFrame++;
                            } else {
                                animFrame = 0;
                                leaked = 0;
                                if (canvas.focusIndex >= 0
                                        && world.unitStats[canvas.focusIndex][34] != 2
                                        && world.unitStats[canvas.focusIndex][0] >= 13)
                                    world.setState(canvas.focusIndex, 4);
                                canvas.state = 65;
                            }
                        } else {
                            animTick++;
                        }
                    } else if (row == pathRow && col == pathCol) {
                        if (timer < 300) {
                            timer++;
                            // One call before the flow starts, the start tile is checked against
                            // flowDir; a face-down tile or one with no exit for that direction
                            // leaks at once.
                            if (timer == 299) {
                                if (tiles[pathRow][pathCol] >= 2000
                                        || pipeExits[tiles[pathRow][pathCol]][flowDir] == -1)
                                    leaked = 1;
                                cellStates[pathRow][pathCol] = 1;
                            }
                        } else {
                            // The kind is read again each call, so a different tile in this cell
                            // changes how it fills.
                            pipeKind = tiles[pathRow][pathCol];
                            // In normal speed flowProgress climbs 0, 2, …, 32 over 16 calls, and
                            // the 17th call adds 1 to pipeFill on level 0 (2 on later levels). On
                            // level 0 a cell therefore takes 17 × 17 = 289 calls. A boost adds 4
                            // every call instead.
                            if (boosted != 0 || flowProgress <= 30) {
                                if (boosted == 1) {
                                    flowProgress = 0;
                                    pipeFill += 4;
                                } else {
                                    flowProgress += 2;
                                }
                            } else {
                                flowProgress = 0;
                                pipeFill += level == 0 ? 1 : 2;
                            }
                            // Clamped so a boosted step never overfills the 17-pixel cell.
                            if (pipeFill > 17) pipeFill = 17;
                            // Kinds 0, 6 and 8 are vertical straights. Kind 6 adds to flowProgress
                            // and speeds the fill; kind 8 subtracts from it on later levels and
                            // slows the fill.
                            switch (pipeKind) {
                                case 0: case 6: case 8:
                                    if (pipeKind == 8) flowProgress -= level == 0 ? 0 : 1;
                                    else if (pipeKind == 6) flowProgress += level == 0 ? 1 : 2;
                                    switch (flowDir) {
                                        case 2:
                                            graphics.fillRect(70 + pathCol * 19,
                                                    76 + pathRow * 16, 17, pipeFill);
                                            break;
                                        case 3:
                                            graphics.fillRect(70 + pathCol * 19,
                                                    76 + pathRow * 16 + 16 - 1 - pipeFill, 17, pipeFill);
                                            break;
                                        default: break;
                                    }
                                    break;
                                // Kinds 1, 7 and 9 are horizontal straights, with the same speed
                                // changes for 7 and 9. The bar grows from the left edge when
                                // flowDir is 0 and from the right edge when it is 1.
                                case 1: case 7: case 9:
                                    if (pipeKind == 9) flowProgress -= level == 0 ? 0 : 1;
                                    else if (pipeKind == 7) flowProgress += level == 0 ? 1 : 2;
                                    switch (flowDir) {
                                        case 0:
                                            graphics.fillRect(70 + pathCol * 19,
                                                    76 + pathRow * 16, pipeFill, 14);
                                            break;
                                        case 1:
                                            graphics.fillRect(70 + pathCol * 19 + 19 - 1 - pipeFill,
                                                    76 + pathRow * 16, pipeFill, 14);
                                            break;
                                        default: break;
                                    }
                                    break;
                                // Corner kinds 2 to 5 use animation frames instead of a bar.
                                // pipeFill*10/26 runs from 0 up to 6 at a fill of 17, picking one
                                // of seven frames above base 50, 60, 70 or 80.
                                case 2:
                                    switch (flowDir) {
                                        case 0:
                                            canvas.drawSprite(graphics, canvas.spriteSheets[1],
                                                    7168, 70 + pipeFill * 10 / 26,
                                                    78 + pathCol * 19, 83 + pathRow * 16, 0);
                                            break;
                                        case 2:
                                            canvas.drawSprite(graphics, canvas.spriteSheets[1],
                                                    7168, 80 + pipeFill * 10 / 26,
                                                    78 + pathCol * 19, 83 + pathRow * 16, 2);
                                            break;
                                        default: break;
                                    }
                                    break;
                                case 3:
                                    switch (flowDir) {
                                        case 0:
                                            canvas.drawSprite(graphics, canvas.spriteSheets[1],
                                                    7168, 50 + pipeFill * 10 / 26,
                                                    78 + pathCol * 19, 83 + pathRow * 16, 0);
                                            break;
                                        case 3:
                                            canvas.drawSprite(graphics, canvas.spriteSheets[1],
                                                    7168, 60 + pipeFill * 10 / 26,
                                                    78 + pathCol * 19, 83 + pathRow * 16, 2);
                                            break;
                                        default: break;
                                    }
                                    break;
                                case 4:
                                    switch (flowDir) {
                                        case 1:
                                            canvas.drawSprite(graphics, canvas.spriteSheets[1],
                                                    7168, 70 + pipeFill * 10 / 26,
                                                    78 + pathCol * 19, 83 + pathRow * 16, 2);
                                            break;
                                        case 2:
                                            canvas.drawSprite(graphics, canvas.spriteSheets[1],
                                                    7168, 80 + pipeFill * 10 / 26,
                                                    78 + pathCol * 19, 83 + pathRow * 16, 0);
                                            break;
                                        default: break;
                                    }
                                    break;
                                case 5:
                                    switch (flowDir) {
                                        case 1:
                                            canvas.drawSprite(graphics, canvas.spriteSheets[1],
                                                    7168, 50 + pipeFill * 10 / 26,
                                                    78 + pathCol * 19, 83 + pathRow * 16, 2);
                                            break;
                                        case 3:
                                            canvas.drawSprite(graphics, canvas.spriteSheets[1],
                                                    7168, 60 + pipeFill * 10 / 26,
                                                    78 + pathCol * 19, 83 + pathRow * 16, 0);
                                            break;
                                        default: break;
                                    }
                                    break;
                                default: break;
                            }
                            // On a full cell, the cell is marked filled, the outgoing direction
                            // comes from pipeExits for the kind and the incoming direction, and
                            // the path moves one cell that way.
                            if (pipeFill >= 17) {
                                pipeFill = 0;
                                cellStates[pathRow][pathCol] = 2;
                                flowDir = (byte) pipeExits[pipeKind][flowDir];
                                switch (flowDir) {
                                    case 0: pathCol++; break;
                                    case 1: pathCol--; break;
                                    case 2: pathRow++; break;
                                    case 3: pathRow--; break;
                                    default: break;
                                }
                                // The flow wins only if it leaves the board exactly at the exit:
                                // on the exit's border and at row or column exitPos. Leaving the
                                // board anywhere else is a leak.
                                if (startEdge == 0 && pathCol == -1 && exitPos == pathRow)
                                    canvas.state = 66;
                                else if (startEdge == 1 && pathCol == 6 && exitPos == pathRow)
                                    canvas.state = 66;
                                else if (startEdge == 2 && pathRow == -1 && exitPos == pathCol)
                                    canvas.state = 66;
                                else if (startEdge == 3 && pathRow == 6 && exitPos == pathCol)
                                    canvas.state = 66;
                                else if (pathRow < 6 && pathCol < 6 && pathRow >= 0 && pathCol >= 0) {
                                    // Entering a face-down tile, or a pipe with no exit for this
                                    // direction, is a leak. Otherwise the new cell is marked as
                                    // being entered.
                                    if (tiles[pathRow][pathCol] >= 2000)
                                        leaked = 1;
                                    else if (pipeExits[tiles[pathRow][pathCol]][flowDir] == -1)
                                        leaked = 1;
                                    else {
                                        cellStates[pathRow][pathCol] = 1;
                                        pipeKind = tiles[pathRow][pathCol];
                                    }
                                } else {
                                    leaked = 1;
                                }
                                // Only a finished run calls finishPiece, right after setting state
                                // 66.
                                if (canvas.state == 66) finishPiece();
                            }
                        }
                    }
                    // Overlay pass: kinds 10 and 11 use frame 2 + kind*2. Other kinds switch to
                    // frame 30 + kind when under the cursor.
                    if (tiles[row][col] == 10 || tiles[row][col] == 11) {
                        canvas.drawSprite(graphics, canvas.spriteSheets[1],
                                7168, 2 + tiles[row][col] * 2,
                                78 + col * 19, 83 + row * 16, 0);
                    } else {
                        canvas.drawSprite(graphics, canvas.spriteSheets[1],
                                7168,
                                cursorRow == row && cursorCol == col
                                        ? 30 + tiles[row][col] : 2 + tiles[row][col] * 2,
                                78 + col * 19, 83 + row * 16, 0);
                    }
                }
            }
        }
        // The reserve tile is drawn at a fixed spot with its two layered frames.
        canvas.drawSprite(graphics, canvas.spriteSheets[1],
                7168, 2 + nextTile * 2, 80, 207, 0);
        canvas.drawSprite(graphics, canvas.spriteSheets[1],
                7168, 3 + nextTile * 2, 80, 207, 0);
        // Start marker: left or right borders place it beside the row, and top or bottom borders
        // above or below the column. Example: startSide 1 with exitSide 2 draws at (181, 103).
        if (startSide < 2)
            canvas.drawSprite(graphics, canvas.spriteSheets[1],
                    7168, 40 + startSide,
                    58 + startSide * 123, 71 + exitSide * 16, 0);
        else
            canvas.drawSprite(graphics, canvas.spriteSheets[1],
                    7168, 40 + startSide,
                    67 + exitSide * 19, 65 + (startSide - 2) * 105, 0);
        // The exit marker uses the same placement, driven by startEdge and exitPos.
        if (startEdge < 2)
            canvas.drawSprite(graphics, canvas.spriteSheets[1],
                    7168, 44 + startEdge,
                    58 + startEdge * 124, 71 + exitPos * 16, 0);
        else
            canvas.drawSprite(graphics, canvas.spriteSheets[1],
                    7168, 44 + startEdge,
                    71 + exitPos * 19, 65 + (startEdge - 2) * 106, 0);
        // Frame 48 or 49 alternates with bit 1 of pipeFill: fills 0 and 1 show 48, and fills 2 and
        // 3 show 49.
        canvas.drawSprite(graphics, canvas.spriteSheets[1],
                7168, 48 + (pipeFill >> 1 & 1), 5, 300, 0);
    }

    /**
     * Applies the win: it records progress, then updates whichever entity or unit launched the
     * puzzle, chosen by canvas.puzzleSource.
     */
    public void finishPiece() {
        // Setting continues to 1 makes every later reset() deal a random board instead of the
        // fixed one.
        canvas.continues = 1;
        canvas.forcedTarget = -1;
        canvas.clearSelection();
        canvas.persist((byte) 1, 3);
        // Flag 8 adds 5 health and 5 energy as a bonus.
        if (canvas.hasFlag(8)) {
            canvas.heal(5);
            canvas.restoreEnergy(5);
        }
        // Source 0 writes -100 into field 6 of the interacting entity.
        if (canvas.puzzleSource == 0) {
            canvas.entities[canvas.interactEntity][6] = -100;
            canvas.state = 66;
        } else if (canvas.puzzleSource == 1) {
            canvas.state = 66;
            canvas.interactSubtype = -1;
            canvas.entities[canvas.interactEntity][5] = 27;
        } else if (canvas.puzzleSource == 2) {
            canvas.state = 66;
            if (canvas.focusId == canvas.focusIndex) canvas.focusId = -1;
            switch (world.unitStats[canvas.focusIndex][0]) {
                case 13: case 14: case 15: case 16: case 17: case 18: case 19: case 20:
                    world.unitStats[canvas.focusIndex][4] = 5;
                    canvas.setFrame(canvas.focusIndex, canvas.unitFrame(canvas.focusIndex));
                    world.unitStats[canvas.focusIndex][34] = 1;
                    break;
                case 21: case 22: case 23: case 24: case 25: case 26:
                    world.unitStats[canvas.focusIndex][4] = 7;
                    world.unitStats[canvas.focusIndex][34] = 1;
                    break;
                case 27:
                    // The unit is recorded in the first free slot of firstHackedUnit or targetRow. Each of
                    // these holds -1 while unused.
                    if (GameScreen.firstHackedUnit == -1) GameScreen.firstHackedUnit = canvas.focusIndex;
                    else if (GameScreen.targetRow == -1) GameScreen.targetRow = canvas.focusIndex;
                    // Type 27 also adds to scoreTotal. It decrements bonusCount when field 11 is 8
                    // or 9; otherwise it decrements comboCount, unless the unit is the current
                    // focusTarget.
                    GameScreen.scoreTotal++;
                    if (world.unitStats[canvas.focusIndex][11] == 8 || world.unitStats[canvas.focusIndex][11] == 9)
                        GameScreen.bonusCount--;
                    else if (canvas.focusIndex != canvas.focusTarget) GameScreen.comboCount--;
                    canvas.setFrame(canvas.focusIndex, 1);
                    world.setState(canvas.focusIndex, 6);
                    world.unitStats[canvas.focusIndex][34] = 1;
                    break;
                default: break;
            }
            // The focus is released after any source-2 result, including types not matched by the
            // switch.
            canvas.focusIndex = -1;
            canvas.clearSelection();
        }
    }
}
