import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseScreen implements Assets, Tickable, Selectable, GameConstants, DisplayConstants, GameData {

    public Image banner;
    public Image backImage;
    public Image bottomIcon;
    public Sprite[] fonts;
    public Random random;
    public short lastKey = 0;
    public int frameCount = 0;
    public Sprite[] mapSprites;
    public String[] labels;
    public byte[] codeTableA;
    public byte[] codeTableB;
    public boolean paused;
    public boolean confirming = false;
    public Level level;
    public Sprite[] gobsB;
    public Sprite[] gobsC;
    public boolean actionFlag;
    public int mode;
    public int counter;
    public long startTime;
    public long timeAccum;
    public boolean[] flags;
    public String label;
    public static int languageId = 0;
    public short drawCount = 0;
    public short effectCount = 0;
    public int[] drawData;
    public short drawDataPos = 0;
    public short[] drawOrder;
    public byte drawCount2 = 0;
    public int[] drawQueue = new int[105];
    public int[] drawQueueAlt = new int[350];
    public Sprite[][] spriteSheets;
    public Sprite[] gobsD;
    public Sprite[] playerSprites;
    public Sprite[] enemies;
    public int lastSelection2 = -1;
    public byte actionState = 0;
    public short energy2 = 0;
    public short countdown = -1;
    public short currentSlot2 = -1;
    public short pendingDelay = -1;
    public short limit = 155;
    public byte lives = 0;
    public boolean blocked = false;
    public byte facingFlip = -1;
    public boolean[] flags3 = new boolean[8];
    public boolean[] collected = new boolean[17];
    public boolean[] unlockC = new boolean[10];
    public short[] timers = new short[16];
    public byte selection = -1;
    public byte attackStyle = -1;
    public byte lastSelection = -1;
    public byte dirC = -1;
    public boolean pendingDrop = false;
    public int zoneX = 0;
    public int zoneY = 0;
    public int zoneW = 0;
    public int zoneH = 0;
    public byte hurtTimer = 0;
    public byte countA = 0;
    public byte countB = 0;
    public boolean firstFlag = true;
    public short energy = 0;
    public byte prevTool = 0;
    public byte prevSlot = 0;
    public boolean hasCarried = false;
    public byte[] queue2 = new byte[15];
    public byte queueSize = 0;
    public short speedA = 0;
    public short speedB = 0;
    public byte bonus = 0;
    public short maxHealth = 100;
    public short capacityB = 100;
    public byte countC = 0;
    public short currentRow = -1;
    public byte attackTimer = 0;
    public boolean grabbing = false;
    public byte facing2 = 0;
    public boolean lockedAim = false;
    public boolean holding = false;
    public byte defaultAnim = 0;
    public byte holdIndex = 0;
    public boolean isReady = false;
    public byte chargeTimer = 0;
    public byte chargeTimer2 = 0;
    public int activeSlot2 = -1;
    public boolean idle = true;
    public boolean forceFire = false;
    public byte actionTimer = 0;
    public boolean pendingThrow = false;
    public short recoveryTimer = 0;
    public byte verticalSpeed = 0;
    public boolean airborne = false;
    private boolean carrying = false;
    public int forcedTarget = -1;
    public int pendingX = -1;
    public int pendingY = -1;
    public boolean loading = false;
    public int gameMode = 1;
    public Graphics graphics;
    public int itemTotal;
    public int viewX;
    public int viewY;

    // Each queued draw entry occupies seven ints: x, y, sheet, frame, frame2, flags, kind.
    public void drawEffects() {
        int x = 0;
        // effectCount counts ints, not entries, so it must be a multiple of seven; each step of i
        // skips one whole entry. drawQueueAlt holds 350 ints, which is 50 entries. Kind 0 draws an
        // animated frame from frame and frame2. Kind 4 ignores sheet and frame. Any other kind
        // draws a single frame. World positions become screen positions by subtracting viewX and
        // viewY.
        for (byte i = 0; i < effectCount; i += 7) {
            final byte drawEntryIndex = i;
            if (drawQueueAlt[drawEntryIndex + 6] == 0) {
                x = drawQueueAlt[drawEntryIndex + 3];
                drawAnimFrame(graphics, spriteSheets[drawQueueAlt[drawEntryIndex + 2]], x, drawQueueAlt[drawEntryIndex + 4], drawQueueAlt[drawEntryIndex] - viewX, drawQueueAlt[drawEntryIndex + 1] - viewY, drawQueueAlt[drawEntryIndex + 5]);
            } else {
                if (drawQueueAlt[drawEntryIndex + 6] == 4) {
                    // mapSprites is only loaded by loadLevelGobs step 16 in gameMode 1, so kind 4
                    // entries need that step to have run in that mode.
                    drawAnimFrame(graphics, mapSprites, 18432, 0, drawQueueAlt[drawEntryIndex] - viewX, drawQueueAlt[drawEntryIndex + 1] - viewY, 0);
                } else {
                    x = drawQueueAlt[drawEntryIndex + 3];
                    drawFrame(graphics, spriteSheets[drawQueueAlt[drawEntryIndex + 2]], x, drawQueueAlt[drawEntryIndex] - viewX, drawQueueAlt[drawEntryIndex + 1] - viewY, drawQueueAlt[drawEntryIndex + 5]);
                }
            }
        }
    }

    public void drawSprites() {
        int x = 0;
        // Same seven-int stride as drawEffects, but over drawQueue, whose 105 ints give 15
        // entries. Here only kind 0 is animated; every other kind, 4 included, draws a single
        // frame from spriteSheets.
        for (byte i = 0; i < drawCount; i += 7) {
            final byte drawEntryIndex = i;

            if (drawQueue[drawEntryIndex + 6] == 0) {
                x = drawQueue[drawEntryIndex + 3];
                drawAnimFrame(graphics, spriteSheets[drawQueue[drawEntryIndex + 2]], x, drawQueue[drawEntryIndex + 4], drawQueue[drawEntryIndex] - viewX, drawQueue[drawEntryIndex + 1] - viewY, drawQueue[drawEntryIndex + 5]);
            } else {
                x = drawQueue[drawEntryIndex + 3];
                drawFrame(graphics, spriteSheets[drawQueue[drawEntryIndex + 2]], x, drawQueue[drawEntryIndex] - viewX, drawQueue[drawEntryIndex + 1] - viewY, drawQueue[drawEntryIndex + 5]);
            }
        }
    }

    /**
     * Stores one entry as seven ints in drawData and records its start offset in drawOrder, so
     * sorting only moves offsets. The field order here is type, x, y, sheet, frame, flags, order,
     * which differs from the drawQueue layout, so the second value that sortDrawList compares is
     * x. drawData holds 525 ints (75 entries) and drawOrder holds 75 offsets. Callers must stay
     * within 75 entries between clears.
     */
    public void addDrawEntry(int type, int x, int y, int sheet, int frame, int flags, int order) {
        {
            drawOrder[drawCount2++] = drawDataPos;
        }
        drawData[drawDataPos++] = type;
        drawData[drawDataPos++] = x;
        drawData[drawDataPos++] = y;
        drawData[drawDataPos++] = sheet;
        drawData[drawDataPos++] = frame;
        drawData[drawDataPos++] = flags;
        drawData[drawDataPos++] = order;
    }

    /**
     * Only the counters are reset. The arrays keep their old data and are overwritten by the next
     * addDrawEntry calls, so nothing past the counters may be read.
     */
    public void clearDrawList() {
        {
            this.drawDataPos = 0;
            this.drawCount = 0;
            this.drawCount2 = 0;
            this.effectCount = 0;
        }
    }

    // Orders the draw entries by their second value.
    public void sortDrawList() {
        byte i = 0;
        int i2 = 0;
        // Exchange sort over the offset list. After pass i, drawOrder[i] holds the smallest
        // remaining x, so entries end up in ascending x. Equal values are never swapped, but
        // earlier swaps can still reorder them, so ties have no fixed order. drawData itself never
        // moves.
        while (i < this.drawCount2) {
            for (int i3 = i + 1; i3 < this.drawCount2; i3++) {
                if (this.drawData[this.drawOrder[i] + 1] > this.drawData[this.drawOrder[i3] + 1]) {
                    short s = this.drawOrder[i];
                    this.drawOrder[i] = this.drawOrder[i3];
                    this.drawOrder[i3] = s;
                }
            }
            i++;
        }
    }

    public void initGame() {
        // Allocates the buffers that addDrawEntry and sortDrawList write into, so this must run,
        // through loading step 20, before anything is queued. The two code tables differ only at
        // index 8. saveGameData runs last, after every field here is set.
        label = new String(" ");
        mode = 2;
        flags = null;
        flags = new boolean[4];
        timeAccum = 0;
        startTime = 0;
        counter = 0;
        drawData = new int[525];
        drawOrder = new short[75];
        this.labels = new String[]{" ", " ", " "};
        codeTableA = new byte[]{1, 6, 2, 5, 18, 24, 20, 22, 8, 23, 25, 17, 10, 3, 16, 19};
        codeTableB = new byte[]{1, 6, 2, 5, 18, 24, 20, 22, 21, 23, 25, 17, 10, 3, 16, 19};
        saveGameData((byte) 0);
    }

    /**
     * Draws 10-pixel-wide triangles built from lines. Kind 0 points up with its apex at y, kind 2
     * points down, kind 3 points left from its base column x, and kind 1 points right. Kind 4
     * draws four black arrows pointing outward around the 10 by 10 box at x, y. Kinds 5 and 6 draw
     * an up arrow with a left-pointing arrow to its right and a right-pointing arrow to its left.
     * Any other kind draws nothing.
     */
    public void drawMarker(int kind, int x, int y) {
        if (kind == 0) {
            graphics.setColor(255, 255, 0);
            graphics.drawLine(x, y + 4, x + 9, y + 4);
            graphics.drawLine(x + 1, y + 3, x + 8, y + 3);
            graphics.drawLine(x + 2, y + 2, x + 7, y + 2);
            graphics.drawLine(x + 3, y + 1, x + 6, y + 1);
            graphics.drawLine(x + 4, y, x + 5, y);
        } else if (kind == 2) {
            graphics.setColor(255, 255, 0);
            graphics.drawLine(x, y, x + 9, y);
            graphics.drawLine(x + 1, y + 1, x + 8, y + 1);
            graphics.drawLine(x + 2, y + 2, x + 7, y + 2);
            graphics.drawLine(x + 3, y + 3, x + 6, y + 3);
            graphics.drawLine(x + 4, y + 4, x + 5, y + 4);
        } else if (kind == 3) {
            graphics.setColor(255, 255, 0);
            graphics.drawLine(x, y, x, y + 9);
            graphics.drawLine(x - 1, y + 1, x - 1, y + 8);
            graphics.drawLine(x - 2, y + 2, x - 2, y + 7);
            graphics.drawLine(x - 3, y + 3, x - 3, y + 6);
            graphics.drawLine(x - 4, y + 4, x - 4, y + 5);
        } else if (kind == 1) {
            graphics.setColor(255, 255, 0);
            graphics.drawLine(x, y, x, y + 9);
            graphics.drawLine(x + 1, y + 1, x + 1, y + 8);
            graphics.drawLine(x + 2, y + 2, x + 2, y + 7);
            graphics.drawLine(x + 3, y + 3, x + 3, y + 6);
            graphics.drawLine(x + 4, y + 4, x + 4, y + 5);
        } else if (kind == 4) {
            graphics.setColor(0);
            graphics.drawLine(x + 10, y, x + 10, y + 9);
            graphics.drawLine(x + 10 + 1, y + 1, x + 10 + 1, y + 8);
            graphics.drawLine(x + 10 + 2, y + 2, x + 10 + 2, y + 7);
            graphics.drawLine(x + 10 + 3, y + 3, x + 10 + 3, y + 6);
            graphics.drawLine(x + 10 + 4, y + 4, x + 10 + 4, y + 5);
            graphics.drawLine(x - 3, y, x - 3, y + 9);
            graphics.drawLine(x - 3 - 1, y + 1, x - 3 - 1, y + 8);
            graphics.drawLine(x - 3 - 2, y + 2, x - 3 - 2, y + 7);
            graphics.drawLine(x - 3 - 3, y + 3, x - 3 - 3, y + 6);
            graphics.drawLine(x - 3 - 4, y + 4, x - 3 - 4, y + 5);
            graphics.drawLine(x - 1, y - 1, x + 8, y - 1);
            graphics.drawLine(x, y - 1 - 1, x + 7, y - 1 - 1);
            graphics.drawLine(x + 1, y - 1 - 2, x + 1 + 5, y - 1 - 2);
            graphics.drawLine(x + 2, y - 1 - 3, x + 2 + 3, y - 1 - 3);
            graphics.drawLine(x + 3, y - 1 - 4, x + 3 + 1, y - 1 - 4);
            graphics.drawLine(x - 1, y + 10, x + 8, y + 10);
            graphics.drawLine(x, y + 10 + 1, x + 7, y + 10 + 1);
            graphics.drawLine(x + 1, y + 10 + 2, x + 1 + 5, y + 10 + 2);
            graphics.drawLine(x + 2, y + 10 + 3, x + 2 + 3, y + 10 + 3);
            graphics.drawLine(x + 3, y + 10 + 4, x + 3 + 1, y + 10 + 4);
        } else if (kind == 5) {
            // 65280 is 0x00FF00, pure green in the 0xRRGGBB form that setColor takes.
            graphics.setColor(65280);
            // Each translate is undone by its opposite before the next one, so the graphics origin
            // is back where it started on return. Changing one offset means changing its undo as
            // well.
            graphics.translate(0, 5);
            graphics.drawLine(x, y + 4, x + 9, y + 4);
            graphics.drawLine(x + 1, y + 3, x + 8, y + 3);
            graphics.drawLine(x + 2, y + 2, x + 7, y + 2);
            graphics.drawLine(x + 3, y + 1, x + 6, y + 1);
            graphics.drawLine(x + 4, y, x + 5, y);
            graphics.translate(0, -5);
            graphics.translate(16, -4);
            graphics.drawLine(x, y, x, y + 9);
            graphics.drawLine(x - 1, y + 1, x - 1, y + 8);
            graphics.drawLine(x - 2, y + 2, x - 2, y + 7);
            graphics.drawLine(x - 3, y + 3, x - 3, y + 6);
            graphics.drawLine(x - 4, y + 4, x - 4, y + 5);
            graphics.translate(-16, 4);
            graphics.translate(-12, -4);
            graphics.drawLine(x, y, x, y + 9);
            graphics.drawLine(x + 1, y + 1, x + 1, y + 8);
            graphics.drawLine(x + 2, y + 2, x + 2, y + 7);
            graphics.drawLine(x + 3, y + 3, x + 3, y + 6);
            graphics.drawLine(x + 4, y + 4, x + 4, y + 5);
            graphics.translate(12, 4);
        } else if (kind == 6) {
            // 16711680 is 0xFF0000, pure red. The side arrows sit 7 pixels out instead of 16 and
            // 12.
            graphics.setColor(16711680);
            graphics.translate(0, 5);
            graphics.drawLine(x, y + 4, x + 9, y + 4);
            graphics.drawLine(x + 1, y + 3, x + 8, y + 3);
            graphics.drawLine(x + 2, y + 2, x + 7, y + 2);
            graphics.drawLine(x + 3, y + 1, x + 6, y + 1);
            graphics.drawLine(x + 4, y, x + 5, y);
            graphics.translate(0, -5);
            graphics.translate(7, -4);
            graphics.drawLine(x, y, x, y + 9);
            graphics.drawLine(x - 1, y + 1, x - 1, y + 8);
            graphics.drawLine(x - 2, y + 2, x - 2, y + 7);
            graphics.drawLine(x - 3, y + 3, x - 3, y + 6);
            graphics.drawLine(x - 4, y + 4, x - 4, y + 5);
            graphics.translate(-7, 4);
            graphics.translate(-7, -4);
            graphics.drawLine(x, y, x, y + 9);
            graphics.drawLine(x + 1, y + 1, x + 1, y + 8);
            graphics.drawLine(x + 2, y + 2, x + 2, y + 7);
            graphics.drawLine(x + 3, y + 3, x + 3, y + 6);
            graphics.drawLine(x + 4, y + 4, x + 4, y + 5);
            graphics.translate(7, 4);
        }
    }

    public void refresh() {
        reloadLevel();
    }

    // Loads the assets belonging to the current loading step.
    public void loadStageAssets() {
        // spriteSheets is created once with 18 slots and kept across calls, so sheets from earlier
        // steps survive. Only the lastKey values 5, 10, 15, 20, 25, 30, 35 and 39 load anything;
        // any other value only closes the stream.
        if (spriteSheets == null) {
            spriteSheets = new Sprite[18][];
        }
        if (lastKey == 5) {
            // The banner is loaded once and reused. backImage and bottomIcon are reloaded, and a
            // fresh Level is built, every time step 5 runs.
            if (banner == null) {
                banner = ResourceLoader.getImage(1035);
            }
            backImage = ResourceLoader.getImage(36864);
            bottomIcon = ResourceLoader.getImage(36865);
            level = new Level(this);
        } else if (lastKey == 10) {
            random = new Random();
        } else if (lastKey == 15) {
            initSlots();
        } else if (lastKey == 20) {
            initGame();
        } else if (lastKey == 25) {
            fonts = ResourceLoader.loadSprites(1029);
        } else if (lastKey == 30) {
            spriteSheets[14] = ResourceLoader.loadSprites(10241);
            loadResource(1025);
            setAnimation(1, 1025, 0);
            spriteSheets[15] = ResourceLoader.loadSprites(10242);
            loadResource(10240);
        } else if (lastKey == 35) {
            spriteSheets[5] = ResourceLoader.loadSprites(12289);
            loadResource(12288);
            setResourceFlag(12288, true);
        } else if (lastKey == 38) {
        } else if (lastKey == 39) {
            // In gameMode 4, gobsD keeps whatever it held before.
            if (gameMode != 4) {
                gobsD = ResourceLoader.loadSprites(4102);
                loadResource(4098);
            }
            gobsB = ResourceLoader.loadSprites(8194);
            loadResource(8192);
        }
        // Runs after every step, including steps that load nothing.
        ResourceLoader.closeStream(null);
    }

    public void loadResource(int resId) {
        super.loadResource(resId);
    }

    public void updateSelection() {
        // lastSelection2 starts at -1, so the first call always loads; after that the chunk
        // reloads only when languageId changes. Ids 0 and 1 map to swapped chunk ids, and so do 2
        // and 3. An id outside 0 to 4 is recorded but loads nothing, so it is not retried.
        if (lastSelection2 != languageId) {
            // gameMode 1 reads from one chunk set; every other mode reads from the second set.
            if (gameMode == 1) {
                lastSelection2 = languageId;
                switch (languageId) {
                    case 0 ->
                        loadChunk(32769);
                    case 1 ->
                        loadChunk(32768);
                    case 2 ->
                        loadChunk(32771);
                    case 3 ->
                        loadChunk(32770);
                    case 4 ->
                        loadChunk(32772);
                }
            } else {
                lastSelection2 = languageId;
                switch (languageId) {
                    case 0 ->
                        loadChunk(22529);
                    case 1 ->
                        loadChunk(22528);
                    case 2 ->
                        loadChunk(22531);
                    case 3 ->
                        loadChunk(22530);
                    case 4 ->
                        loadChunk(22532);
                }
            }
        }
        ResourceLoader.closeStream(null);
    }

    public void loadLevelGobs() {
        System.out.println("in loadlevelgobs...");

        loadImages();
        switch (lastKey) {
            // Unlike updateSelection, this reloads the language chunk unconditionally. It also
            // updates lastSelection2, so a following updateSelection does not load it again.
            case 5:
                if (gameMode == 1) {
                    lastSelection2 = languageId;
                    switch (languageId) {
                        case 0:
                            loadChunk(32769);
                            break;
                        case 1:
                            loadChunk(32768);
                            break;
                        case 2:
                            loadChunk(32771);
                            break;
                        case 3:
                            loadChunk(32770);
                            break;
                        case 4:
                            loadChunk(32772);
                            break;
                    }
                } else {
                    System.out.println("medical...");
                    lastSelection2 = languageId;
                    switch (languageId) {
                        case 0:
                            loadChunk(22529);
                            break;
                        case 1:
                            loadChunk(22528);
                            break;
                        case 2:
                            loadChunk(22531);
                            break;
                        case 3:
                            loadChunk(22530);
                            break;
                        case 4:
                            loadChunk(22532);
                            break;
                    }
                }
                // gobsC and spriteSheets[6] are loaded only the first time a mode above 1 reaches
                // this step. They are kept afterwards, even if the mode later drops to 1.
                if (gameMode > 1 && gobsC == null) {
                    gobsC = ResourceLoader.loadSprites(1031);
                    loadResource(1027);
                    setResourceFlag(1027, true);
                }
                if (gameMode == 2) {
                    Sprite[] sheet = spriteSheets[7];
                }
                if (gameMode != 4 && gameMode != 1) {
                    Sprite[] sheet = spriteSheets[9];
                }
                if (gameMode > 1
                        && spriteSheets[6] == null) {
                    spriteSheets[6] = ResourceLoader.loadSprites(6145);
                    loadResource(6144);
                    setResourceFlag(6144, true);
                }
                break;
            case 15:
                // Cleared first so that outside gameMode 1 both stay null instead of holding
                // sprites from an earlier level.
                playerSprites = null;
                enemies = null;
                if (gameMode == 1) {
                    playerSprites = ResourceLoader.loadSprites(4101);
                    enemies = ResourceLoader.loadSprites(14337);
                    loadResource(14336);
                }
                break;
            case 16:
                // Cleared first; only modes 1 and 2 load a sheet here, so in other modes slot 3
                // stays null.
                spriteSheets[3] = null;
                switch (gameMode) {
                    case 1:
                        spriteSheets[3] = ResourceLoader.loadSprites(4100);
                        loadResource(4097);
                        mapSprites = ResourceLoader.loadSprites(18433);
                        loadResource(18432);
                        setResourceFlag(18432, true);
                        break;
                    case 2:
                        spriteSheets[3] = ResourceLoader.loadSprites(31745);
                        loadResource(31744);
                        break;
                }
        }
        ResourceLoader.closeStream(null);
    }

    /**
     * Resets per-level state. While loading is set, the progress fields in the block below are
     * kept. loading is then cleared, so it affects only this one call.
     */
    public void resetLevel() {
        forcedTarget = -1;
        airborne = false;
        carrying = false;
        resetState();
        paused = false;
        pendingX = -1;
        pendingY = -1;
        actionState = 0;
        forceFire = false;
        pendingThrow = false;
        recoveryTimer = 0;
        verticalSpeed = (byte) 0;
        if (!loading) {
            energy2 = 100;
            selection = -1;
            attackStyle = -1;
            speedA = 0;
            lastSelection = -1;
            dirC = -1;
            maxHealth = 100;
            capacityB = 100;
            bonus = 0;
            countA = 0;
            countB = 0;
            countC = 0;
            firstFlag = true;
            energy = 100;
            speedB = 0;
            for (byte i = 0; i < 8; i++) {
                flags3[i] = false;
            }
            // timers and queue2 are reset to -1, not 0. collected and the flag arrays are reset to
            // false.
            for (byte i = 0; i <= 15; i++) {
                timers[i] = -1;
            }
            for (byte i = 0; i < 17; i++) {
                collected[i] = false;
            }

            for (byte i = 0; i < 10; i++) {
                unlockC[i] = false;
            }

            for (byte i = 0; i < 15; i++) {
                queue2[i] = -1;
            }
            // Row 0 is skipped, and column 13 is zeroed only in rows long enough to have it. This
            // writes into the shared static GameData.itemStats table.
            for (byte i = 1; i < GameData.itemStats.length; i++) {
                if (GameData.itemStats[i].length > 13) {
                    GameData.itemStats[i][13] = 0;
                }
            }
        }
        loading = false;
        actionTimer = 0;
        countdown = -1;
        currentSlot2 = -1;
        limit = 155;
        lives = 0;
        blocked = false;
        facingFlip = -1;
        // These two fields start at 0 but are reset to -1 here.
        prevTool = -1;
        prevSlot = -1;

        facing2 = 0;
        defaultAnim = 0;
        holdIndex = 0;
        activeSlot2 = -1;
        // currentRow survives a reset while confirming is set.
        if (!confirming) {
            currentRow = -1;
        }

        attackTimer = 0;
        pendingDelay = -1;
        grabbing = false;
        hasCarried = false;
        isReady = false;
        holding = false;
        pendingDrop = false;
        lockedAim = false;
        zoneX = 0;
        zoneY = 0;
        zoneW = 0;
        zoneH = 0;
        hurtTimer = 0;
        idle = true;
        chargeTimer = 0;
        chargeTimer2 = 0;
        queueSize = 0;
        // resetTargets and refreshSprite run last so they see the fields that were just reset.
        resetTargets();
        refreshSprite();
    }

    public void updateTiles() {
        int i;
        int i2 = 0;
        for (i = 0; i < this.itemTotal; i++) {
            if (level.objects[i] != null
                    && level.objects[i][0] <= 12
                    && ((gameMode == 1 && level.objects[i][11] == 2)
                    || (level.objects[i][0] < 9 && level.objects[i][4] != 0 && level.objects[i][4] != 32))
                    && ((gameMode != 1 || level.objects[i][17] != 0 || level.objects[i][17] != 1)
                    && (gameMode != 2 || level.activeCount <= 0 || level.objects[i][0] >= 9 || level.objects[i][17] != 14))) {
                // Objects of type 9 or more, or whose [11] is not 5, 6 or 7, are refreshed only
                // when [11] is 0 or 8 and the type is below 9. They then show frame 4 past their
                // base and [4] becomes 1. The animation slot for object i is always 75 + i.
                if (level.objects[i][0] >= 9 || !(level.objects[i][11] == 5 || level.objects[i][11] == 7 || level.objects[i][11] == 6)) {
                    if ((this.level.objects[i][11] == 0 || this.level.objects[i][11] == 8) && this.level.objects[i][0] < 9) {
                        setAnimation(75 + i, this.level.getResourceId(i), 4 + this.level.objects[i][16] + this.level.getFrameOffset(i));
                        this.level.objects[i][4] = 1;
                    }
                } else {
                    // Types 0, 1, 7 and 8 in states 5 to 7 reload [2], [3] and [16] from
                    // Level.frameTable row [17], play from their base frame, and get [4] set to 2.
                    // i2 stays 0, so [36] is always set to 0. Other types are left unchanged.
                    switch (this.level.objects[i][0]) {
                        case 0:
                        case 1:
                        case 7:
                        case 8:
                            this.level.objects[i][2] = Level.frameTable[this.level.objects[i][17]][0];
                            this.level.objects[i][3] = Level.frameTable[this.level.objects[i][17]][1];
                            this.level.objects[i][16] = Level.frameTable[this.level.objects[i][17]][2];
                            this.level.objects[i][36] = i2;
                            setAnimation(i + 75, this.level.getResourceId(i), this.level.objects[i][16] + i2 + this.level.getFrameOffset(i));
                            this.level.objects[i][4] = 2;
                            break;
                        case 2:
                        case 3:
                        case 9:
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // In gameMode 2 with actionFlag set, groups 4 and 5 are forced to start at member
        // positions 14 and 12. Every member from [6] to [6] + [5] - 1 is put in state 6 with [5] =
        // 100, and its frame is reloaded from frameTable. i is reused here as the member position.
        if (gameMode == 2 && actionFlag) {
            level.groups[4][4] = 2;
            level.groups[5][4] = 2;
            level.groups[4][3] = 0;
            level.groups[5][3] = 0;
            level.groups[4][6] = 14;
            level.groups[5][6] = 12;
            for (int group = 4; group <= 5; group++) {
                i = level.groups[group][6];
                while (i < level.groups[group][6] + level.groups[group][5]) {
                    level.objects[level.getMemberIndex(i)][33] = 1;
                    level.objects[level.getMemberIndex(i)][4] = 2;
                    level.objects[level.getMemberIndex(i)][5] = 100;
                    level.objects[level.getMemberIndex(i)][2] = Level.frameTable[level.objects[level.getMemberIndex(i)][17]][0];
                    level.objects[level.getMemberIndex(i)][3] = Level.frameTable[level.objects[level.getMemberIndex(i)][17]][1];
                    level.objects[level.getMemberIndex(i)][16] = Level.frameTable[level.objects[level.getMemberIndex(i)][17]][2];
                    level.objects[level.getMemberIndex(i)][11] = 6;
                    setAnimation(75 + level.getMemberIndex(i), level.getResourceId(level.getMemberIndex(i)), 0 + level.objects[level.getMemberIndex(i)][16]
                            + level.getFrameOffset(level.getMemberIndex(i)));
                    i++;
                }
            }
        }
        if (gameMode == 1) {
            // In gameMode 1, specialState follows group 1's [3]: 202 while it equals 2, otherwise
            // 0. Other modes leave specialState unchanged.
            if (this.level.groups[1][3] == 2) {
                this.level.specialState = 202;
            } else {
                this.level.specialState = 0;
            }
        }
    }
}
