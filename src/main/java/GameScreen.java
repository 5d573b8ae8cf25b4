import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends BaseScreen implements Updatable, Drawable,
        Listener, Tickable, Selectable, Assets {

    public AudioPlayer menu;
    public Image banner;
    public Image backImage;
    public Image bottomIcon;
    public Sprite[] fonts;
    /**
     * Field initializers run in declaration order, so previousState starts at the same -3 as
     * screenState. Declaring it above screenState would start it at 0 instead.
     */
    public byte screenState = -3;
    public byte previousState = screenState;
    public byte altMode = 0;
    public byte menuMode = 0;
    public Random random;
    public short selectedIndex = 0;
    public short pageIndex = 0;
    public int frameCount = 0;
    public short lastKey = 0;
    public int firstLine = 0;
    public String pendingCommand = "";
    public int blinkTimer = 0;
    public int cursorPos;
    public int cursorDelay;
    public String alphabet = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public StringBuffer codeDisplay;
    public Sprite[] mapSprites;
    public Image backdrop;
    public String[] labels;
    public byte[] codeTableA;
    public byte[] codeTableB;
    public short selectedOption = -1;
    public int messageTimer2;
    public byte messageTimer = 0;
    public int panelX;
    public int panelY;
    public boolean firstRun = true;
    public int actionStep;
    public int lineCount;
    public boolean paused;
    public boolean confirming = false;
    public byte lastScreen;
    public byte pendingScreen;
    public boolean isBlocked;
    public byte lockedCount;
    public int[][] actionTable;
    public int pendingScore = -1;
    public int lastHit = -1;
    public int popupOffset = 0;
    public byte popupFrames = 0;
    public byte cheatLevel = 0;
    public byte pressCount = 0;
    public Level level;
    public byte[] lockedList;
    public short highlightRow;
    public byte level2 = 50;
    public byte backdropType = 0;
    public short frameCounter = 0;
    public Sprite[] extraSprites;
    public Sprite[] overlaySprites;
    public boolean debugMode;
    public int actionTimer = 0;
    public int angle;
    public boolean autoScroll;
    public boolean actionFlag;
    public int prevTarget = -1;
    public int pendingAction = -1;
    public int nextScreen = -1;
    public byte blinkTimer2;
    public short cost;
    public int targetId;
    public int messageID2;
    public int rowIdx;
    public int anchorX;
    public int anchorY;
    public int[][] fieldRecords;
    public int[][] spawnLinks;
    public int animState;
    public int goalCount;
    public int mode;
    public boolean busy;
    public boolean introShown;
    public int spawnCount;
    public int counter;
    public int pendingPrompt;
    public long startTime;
    public long timeAccum;
    public int pendingMessage = -1;
    public int lastFlag2 = 0;
    public int lastFlag = -1;
    public byte pickupType = 0;
    public byte difficulty = 0;
    public int pickupValue = 0;
    public int phaseTimer = -2;
    public boolean doorOpenD;
    public boolean alarmOn;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public int[] queue;
    public int activeSlot;
    public int anchorX2;
    public short savedState;
    public boolean[] flags;
    public short[] slotKinds;
    public String label;
    public boolean isMoving;
    public boolean isAttacking;
    public static int lastKey2 = 0;
    public BioShockMIDlet midlet;
    public String helpUrl = "";
    public boolean cheatEnabled = false;
    public String urlKey = "";
    public int flags2 = 0;
    public int extraFlags = 0;
    public int pendingCount = 0;
    public static int tickCount;
    public boolean skipFrame = false;
    public boolean wasPaused = false;
    public long lastSaveTime;
    public long saveInterval = 1000L;
    public boolean hasSave = false;
    public int goalX;
    public int goalY;
    public int goalW;
    public int goalH;
    public static String separator = " ";
    public int hintCount = 0;
    public int idleCount = 0;
    public boolean hasTarget = false;
    public short targetId2 = -1;
    public boolean dirty = false;
    public int centerX2;
    public int centerY2;
    public int[] bounds = new int[4];
    public byte fadeStep = 4;
    public byte lastDir = -1;
    public int spawnTimer = 0;
    public byte freezeCount = 0;
    public int lastHitCount = 0;
    public short drawCount = 0;
    public short effectCount = 0;
    public int[] drawData;
    public short drawDataPos = 0;
    public short[] drawOrder;
    public byte drawCount2 = 0;
    public int[] drawQueue = new int[105];
    public int[] drawQueueAlt = new int[350];
    public Sprite[][] spriteSheets;
    public Sprite[] itemSprites;
    public Sprite[] playerSprites;
    public Sprite[] enemies;
    public int lastSelection2 = -1;
    /**
     * posX and posY carry 8 fractional bits. Shifting right by 8 gives pixels, so 2560 is pixel
     * 10.
     */
    public int posX = 0;
    public int posY = 0;
    public byte facing = 0;
    public byte actionState = 0;
    public int airTime = 0;
    public byte jumpHeld = 0;
    public byte animIndex = 0;
    public short energy2 = 0;
    public short countdown = -1;
    public short currentSlot2 = -1;
    public short pendingDelay = -1;
    public short limit = 155;
    public byte lives = 0;
    public boolean blocked = false;
    public byte facingFlip = -1;
    /**
     * flags3 has eight entries, so selection and any range passed to selectNextItem must stay
     * within 0..7.
     */
    public boolean[] flags3 = new boolean[8];
    public boolean[] collected = new boolean[17];
    public boolean[] unlockC = new boolean[10];
    /**
     * Indexed by attackStyle. Selections up to 7 map to at most 13 (4 + 3 * 3), which fits in
     * these 16 slots.
     */
    public short[] timers = new short[16];
    public byte selection = -1;
    public byte attackStyle = -1;
    public byte lastSelection = -1;
    public byte dirC = -1;
    public boolean debugEnabled = false;
    public int totalScore = 0;
    public int killCount = 0;
    public int collectCount = 0;
    public int shotCount = 0;
    public byte countC = 0;
    public byte countA = 0;
    public byte countB = 0;
    public boolean showHud = true;
    public short energy = 0;
    public byte prevTool = 0;
    public byte nextTool = 0;
    public boolean toolChanged = false;
    public byte[] inventory = new byte[15];
    public byte inventoryCount = 0;
    public short money = 0;
    public short score = 0;
    public byte bonus = 0;
    public byte reserve = 0;
    public short health = 100;
    public short maxHealth = 100;
    public byte hitFlash = 0;
    public short hitSource = -1;
    public byte damageTimer = 0;
    public boolean invulnerable = false;
    public byte deathTimer = 0;
    public boolean isDead = false;
    public boolean isRespawning = false;
    public byte shakeX = 0;
    public byte shakeY = 0;
    public boolean isReady = false;
    public byte stepCount = 0;
    public byte stepDelay = 0;
    public short rechargeTimer = 0;
    public int nearestEnemy = -1;
    public boolean hudVisible = true;
    public boolean mapVisible = false;
    public byte mapZoom = 0;
    public byte lastDoor = -1;
    public boolean doorOpening = false;
    public short doorTimer = 0;
    public byte doorState = 0;
    public boolean switchPressed = false;
    private boolean carrying = false;
    public int carriedIndex = -1;
    public int carryX = 0;
    public int carryY = 0;
    public boolean throwing = false;
    public boolean dropped = false;
    public short throwTimer = 0;
    public byte throwDir = 0;
    public short activeIndex = -1;
    public int activeX = 0;
    public int activeY = 0;
    public short regionLeft = 0;
    public short regionTop = 0;
    public short regionRight = 0;
    public short regionBottom = 0;
    public byte regionId = 0;
    public short scrollX = 0;
    public short scrollY = 0;
    public byte scrollSpeedX = 0;
    public byte scrollSpeedY = 0;
    public short cooldown = 0;
    public boolean canFire = true;
    public byte toolAHolds = 0;
    public byte toolBHolds = 0;
    public short hackTimer = 0;
    public short hackProgress = 0;
    public short hackTarget = 0;
    public short hackResult = 0;
    public byte hackState = 0;
    public byte hackTries = 0;
    public short[] pipeTiles = new short[18];
    public byte pipeIndex = 0;
    public byte pipeSelected = -1;
    public byte pipeRotation = 0;
    public short[][] particles = new short[24][7];
    public short[][] bullets = new short[12][3];
    public short particleCount = 0;
    public short bulletCount = 0;
    public byte weaponLevel = 0;
    public boolean reloading = false;
    public byte reloadTimer = 0;
    public byte fireTimer = 0;
    public byte fireRate = 1;
    public byte muzzleFlash = 0;
    public int targetX = -1;
    public int targetY = -1;
    public byte aimDir = 0;
    public short lockCount = -1;
    public byte hasWait = 0;
    public byte mode2 = 0;
    public boolean soundOn = true;
    public byte volume = 3;
    public short musicId = -1;
    public short nextMusicId = -1;
    public int[] scoreTable = new int[75];
    public byte scoreIndex = 0;
    public boolean loading = false;
    public int prevMode = 0;
    public short doorIdA = -1;
    public short doorIdB = -1;
    public byte doorCount = 0;
    public boolean canMove = true;
    public short bonusTimer = 0;
    public byte alertLevel = 0;
    public byte alertTimer = 0;
    public int alertX = 0;
    public int alertY = 0;
    public boolean alertEnabled = true;
    private boolean doorOpenA = false;
    private boolean doorOpenB = false;
    private boolean doorOpenC = false;
    public boolean subPanelShown = false;
    public String statusText = "";
    public int statusTimer = 0;
    public short[][] entities;
    public short entityCount = 0;
    public short[] entityTypes;
    public byte entityPhase;
    public short[][] pickups;
    public byte pickupCount = 0;
    public short nearestPickup = -1;
    public short[] recentPickups = new short[10];
    public byte recentCount = 0;
    public short lastPickup = -1;
    public boolean pickupShown;
    public boolean pickupBlocked = false;
    public short pickupX = 0;
    public short pickupY = 0;
    public int pickupTimer = 0;
    private short hoverIndex = -1;
    private byte hoverTimer = 0;
    public int zoomX = 1;
    public int zoomY = 1;
    public short cameraTarget = -1;
    public byte cameraMode = 0;
    public int cameraTimer = 0;
    public int[][] waypoints = null;
    public int waypointIndex = 0;
    public int gameMode = 1;
    public int fieldOfView = 45;
    public int viewAngle;
    public int lastAngle = -1;
    public int cameraX;
    public int cameraY;
    public int shake = 0;
    public Graphics graphics;
    public boolean redrawAll;
    public boolean redrawHud = false;
    public boolean redrawMap = false;
    public byte lastPercent = -100;
    public String lastText = " ";
    public int lastValue = -100;
    public byte hudMode;
    public byte hudPage;
    public int hudX;
    public int hudY;
    public Overlay overlay;
    public int overlayFrame;
    public short[] groundTiles;
    public short[] wallTiles;
    public short[] objectTiles;
    public short[] roofTiles;
    public byte groundFlag = 0;
    public byte wallFlag = 0;
    public byte objectFlag = 0;
    public byte roofFlag = 0;
    public short tileCount = 0;
    public int mapX = 0;
    public int mapY = 0;
    public int mapWidth = 0;
    public int mapHeight = 0;
    public int mapOffsetX = 0;
    public int mapOffsetY = 0;
    public short mapId = -1;
    public final int maxWidth;
    public byte introStep;
    public byte introTimer;
    public int[][] introData;
    public byte introPage;
    public int[] introLines;
    public byte[] textWidths;
    public byte[] textOffsets;
    public int textLength;
    public boolean textDone;
    public int textX;
    public int textY;
    public int textWidth;
    public int textHeight;
    public int textScroll;
    public short textStart;
    public short textEnd;
    public short textLine;
    public int textTimer;
    public int textSpeed;
    public byte textColor;
    public static byte lineHeight = 9;
    public int messageCount;
    public String messageText;
    public int[] messageQueue;
    public int[][] messageData;
    public int messageX;
    public int messageY;
    public int messageOwner;
    public int effectCounter;
    public int effectX;
    public int effectY;
    public int effectTimer;
    public int effectType;
    public int flashTimer;
    public int flashColor;
    public int flashCount;
    public short hintId;
    public short hintTimer;
    public int[][] effects;
    public byte effectIndex;
    public boolean effectsActive;
    public int[] effectSlots;
    public int shotX;
    public int shotY;
    public int shotDx;
    public int shotDy;
    public boolean shotActive;
    public byte menuPage;
    public byte menuSelection;
    public byte menuScroll;
    public short firstItem;
    public short lastItem;
    public short baseY;
    public short headerText;
    public short iconId;
    public short cursorRow;
    public short labelRight;
    public byte iconAlign;
    public byte pageSize;
    public byte[] itemOrder;
    public boolean confirmed;
    public short messageId;
    public byte messageTime;
    public boolean demoMode;
    public int rowShift;
    public String[][] strings;
    public int frameCounter2;
    public String[] leftLabels;
    public int lang2;
    public String[] rightLabels;
    public int lang3;
    public byte pendingFlag;
    private byte[] buffer;
    private char[] chars;
    public static int[] palette;
    public static byte[] fontWidths;
    public static int currentResource = -1;
    private static String resourceName;
    public static byte[] resourceData;

    public GameScreen(BioShockMIDlet midlet) {
        super(midlet);
        maxWidth = 208;
        introStep = 0;
        introTimer = 0;
        textDone = false;
        textX = 0;
        textY = 0;
        textWidth = 0;
        textHeight = 0;
        textScroll = 0;
        textStart = 0;
        textEnd = 0;
        textLine = 0;
        messageCount = 0;
        messageText = null;
        messageX = 0;
        messageY = 0;
        messageOwner = -1;
        effectCounter = 0;
        effectX = 0;
        effectY = 0;
        effectTimer = 0;
        effectType = 0;
        flashTimer = 0;
        flashColor = 0;
        flashCount = 0;
        hintId = 0;
        hintTimer = 0;
        effects = new int[30][4];
        effectIndex = 0;
        effectsActive = false;
        shotDy = 0;
        menuPage = 0;
        menuSelection = -1;
        menuScroll = 0;
        firstItem = 0;
        lastItem = 0;
        baseY = 0;
        headerText = 0;
        iconId = 0;
        cursorRow = -1;
        labelRight = -1;
        iconAlign = 5;
        pageSize = 10;
        itemOrder = null;
        confirmed = true;
        messageId = 0;
        messageTime = 0;
        demoMode = false;
        rowShift = 0;
        // One row per language, with rows and columns both in the order English, French, Italian,
        // German, Spanish. Each row names all five languages in that row's own language.
        strings = new String[][]{{"ENGLISH", "FRENCH", "ITALIAN", "GERMAN", "SPANISH"},
                {"ANGLAIS", "FRAN\u00c7AIS", "ITALIEN", "ALLEMAND", "ESPAGNOL"},
                {"INGLESE", "FRANCESE", "ITALIANO", "TEDESCO", "SPAGNOLO"},
                {"ENGLISCH", "FRANZ\u00d6SISCH", "ITALIENISCH", "DEUTSCH", "SPANISCH"},
                {"INGL\u00c9S", "FRANC\u00c9S", "ITALIANO", "ALEM\u00c1N", "ESPA\u00d1OL"}};
        frameCounter2 = 0;
        // Uses the same language order as the rows of strings, as does rightLabels.
        leftLabels = new String[]{"Select", "S\u00e9lection", "Scegli", "Ausw\u00e4hlen", "Seleccionar"};
        lang2 = 0;
        rightLabels = new String[]{"Back", "Retour", "Indietro", "Zur\u00fcck", "Atr\u00e1s"};
        lang3 = 0;
        pendingFlag = 0;
        this.midlet = midlet;
    }

    /**
     * The second lookup uses the value of URL_SUPPORT as the attribute name. getAppProperty
     * returns null for an absent attribute, so each field keeps its prior value in that case.
     */
    private void readUrlProperties() {
        System.out.println("shorteddddddddddddddddddddd.......");
        // Any exception is swallowed, so fields set before the failing call keep their new values
        // and the rest keep their old ones.
        try {
            if (((MIDlet) midlet).getAppProperty("URL_SUPPORT") != null) {
                urlKey = ((MIDlet) midlet).getAppProperty("URL_SUPPORT");
            }
            if (((MIDlet) midlet).getAppProperty(urlKey) != null) {
                helpUrl = ((MIDlet) midlet).getAppProperty(urlKey);
            }

            if (helpUrl != "") {
                cheatEnabled = true;
            }
        } catch (Exception e) {
        }
    }

    public void onCommand(int cmd) {
        // Command 0 does the one-time setup. It also resets lastKey, which state 49 later reuses
        // as its frame counter.
        if (cmd == 0) {
            ((BaseScreen) this).setFrameRate(50);
            initMenu();

            lastKey = 0;

            labels = new String[]{" ", " ", " "};

            // The two tables differ only at index 8. checkAction reads only codeTableA, and any
            // code passed to it must be below 16.
            codeTableA = new byte[]{1, 6, 2, 5, 18, 24, 20, 22, 8, 23, 25, 17, 10, 3, 16, 19};
            codeTableB = new byte[]{1, 6, 2, 5, 18, 24, 20, 22, 21, 23, 25, 17, 10, 3, 16, 19};

            ((BaseScreen) this).setBackColor(34816);
            ((BaseScreen) this).setSpacing(110);

            setupState();

            fonts = ResourceLoader.loadFonts(1029);

            backdrop = ResourceLoader.getImage(1036);
        } else if (cmd == 1) {
            // Makes the same move to state 51 as holding key 29 in update, but without clearing
            // the tool holds or closing the menu.
            if (screenState == 50 && canMove) {
                screenState = 51;
            }
        } else if (cmd != 2 && cmd != 5 && cmd == 3) {
            // In debug mode a save only happens when record 3 cannot be loaded. Outside debug mode
            // every command 3 saves.
            if (debugMode) {
                BaseScreen.record = ((BaseScreen) this).loadRecord(3);
                if (BaseScreen.record == null) {
                    persist((byte) 1, 3);
                    saveGameData((byte) 1);
                }
            } else {
                saveGameData((byte) 1);
            }
        }

        // Every command, including ones not matched above, is passed on to the base screen
        // afterwards.
        super.onCommand(cmd);
    }

    /**
     * Runs once per frame. State 50 is live play; every other state goes through the switch and
     * then updateState2.
     */
    public void update() {
        flags2 = ((BaseScreen) this).getFrameTime();

        tickCount++;
        ((BaseScreen) this).pollInput();

        if (screenState == 50) {
            ((BaseScreen) this).isHeld((byte) 10);
            ((BaseScreen) this).isHeld((byte) 3);
            ((BaseScreen) this).isHeld((byte) 16);

            // The tool hold counters are cleared before leaving play so they do not carry into
            // state 51.
            if (canMove && ((BaseScreen) this).isHeld((byte) 29)) {
                toolAHolds = 0;
                toolBHolds = 0;
                closeMenu();
                screenState = 51;
                repaintScreenFrames(13);
            }
            clearDrawList();
            updateFrame();
            // bonusTimer only counts down while an entity is active and actionState is 13 or 14.
            // On reaching zero it hits a 50x50 box centred on that entity.
            if (bonusTimer > 0 && activeIndex > -1) {
                if (actionState == 13 || actionState == 14) {
                    --bonusTimer;
                    if (bonusTimer == 0) {
                        actionState = 0;
                        checkHits(-2, entities[activeIndex][0] - 25, entities[activeIndex][1] - 25, 50, 50, 22);
                        // queueUpdate and playEffect must both see the same 8 + effectCounter. The
                        // increment comes only after playEffect, so each firing moves to the next
                        // id.
                        queueUpdate(18, entities[activeIndex][0] << 8, entities[activeIndex][1] << 8, 8 + effectCounter);
                        ((BaseScreen) this).playEffect(8 + effectCounter++, 9216, 0);
                        entities[activeIndex][2] = 1;
                        carrying = false;
                        refreshSprite();
                        clearSelection();
                    }
                }
            }

            updateTargeting();
            shiftHorizontal();
            clearQueue();
            findHostiles();
            restoreEnergy();
            if (canMove) {
                // The player entry is added before sortDrawList so it is ordered together with the
                // other entries.
                addDrawEntry(posX >> 8, posY >> 8, 0, 0, 0, 0, 1);
            }
            runCommands();
            sortDrawList();
            // Once energy is used up, with a reserve left and a selection below 4, one reserve is
            // spent for 150 energy in this same frame. hasWait is set and then consumed
            // immediately below.
            if (hasWait == 0 && energy <= 0 && countB > 0 && selection < 4) {
                lockCount = 20;
                hasWait = 1;
                mode2 = 1;
            }
            if (hasWait == 1) {
                hasWait = 0;
                lockCount = 0;
                int oe = 0;
                if (mode2 == 0) {
                    // move as much charge from the weapon's timer into the bonus as its limit allows
                    int overheat = Assets.limits[attackStyle - 4][0] + oe - bonus;
                    // With a limit of 30, bonus 10 and timer 50, bonus becomes 30 and the timer
                    // drops by 20 to 30. With a timer of 15, only 15 moves, giving bonus 25 and
                    // timer 0.
                    if (timers[attackStyle] > Assets.limits[attackStyle - 4][0] + oe) {
                        bonus = (byte) (Assets.limits[attackStyle - 4][0] + oe);
                    } else {
                        if (overheat > timers[attackStyle]) {
                            overheat = timers[attackStyle];
                        }
                        bonus = (byte) (overheat + bonus);
                    }
                    timers[attackStyle] -= overheat;
                } else {
                    isMoving = false;
                    addEnergy(150);
                    countB--;
                }
            }

            // Column 9 of the prompted entity counts frames. The prompt clears once that count
            // passes 50.
            if (pendingPrompt != -1) {
                entities[pendingPrompt][9]++;
                if (entities[pendingPrompt][9] > 50) {
                    pendingPrompt = -1;
                }
            }

            // A startTime of 0 means no timer is running. After more than 10000 ms the pending
            // action is set once, and zeroing startTime stops it from firing again.
            if (gameMode == 1 && startTime != 0L) {
                timeAccum = System.currentTimeMillis() - startTime;
                if (timeAccum > 10000L) {
                    pendingAction = nextScreen;
                    startTime = 0L;
                }
            }

            // Automatic actions are queued only when nothing is pending. The check on energy2 wins
            // over the one on energy, and the isAttacking and isMoving flags stop either from
            // re-queuing every frame.
            if (pendingAction == -1) {
                if (!isAttacking && energy2 < 21 && countA > 0) {
                    pendingAction = 94;
                    isAttacking = true;
                } else if (!isMoving && energy < 26 && countB > 0 && selection <= 2 && !isReady && hasWait == 0) {
                    pendingAction = 105;
                    isMoving = true;
                }
            }

            if (checkAction(11)) {
                repaintScreenFrames(12);
            }

            // The exit box depends on the mode: 16x80 in mode 2 and 89x16 in mode 1. It is tested
            // against the 32x32 player box in pixels, and mode advances 1 to 2 to 3 through state
            // 117.
            if (actionState == 1 || actionState == 14) {
                if (gameMode == 2) {
                    if (intersects(anchorX, anchorY, 16, 80, posX >> 8, posY >> 8, 32, 32)) {
                        closeMenu();
                        loading = true;
                        gameMode = 3;
                        screenState = 117;
                    }
                } else if (gameMode == 1 &&
                        intersects(anchorX, anchorY, 89, 16, posX >> 8, posY >> 8, 32, 32)) {
                    closeMenu();
                    loading = true;
                    subPanelShown = true;
                    gameMode = 2;
                    screenState = 117;
                }
            }
        } else {
            switch (screenState) {
                case 49:
                    if (prevMode != gameMode) {
                        startSequence();
                    }
                    // lastKey counts frames here. endSequence runs on frame 20, and that frame
                    // breaks before the later check. After frame 40 play starts.
                    if (++lastKey == 20) {
                        endSequence();
                        break;
                    }
                    if (lastKey > 40) {
                        loadImages();
                        screenState = 50;
                        lastSaveTime = System.currentTimeMillis();
                    }
                    break;
                case 62:
                case 63:
                    // From 0, frameCount passes 70 on the 15th frame (75). Clamping it back to 70
                    // below keeps it past the limit on every later frame.
                    frameCount += 5;

                    if (frameCount > 70) {
                        // The wait ends by itself once cooldown has run down to 0, or earlier if
                        // key 27 is held. cooldown drops by one each frame past the limit.
                        boolean key = cooldown <= 0;
                        if (!key) {
                            key |= ((BaseScreen) this).isHeld((byte) 27);
                        }

                        if (key) {
                            toolAHolds = 0;
                            toolBHolds = 0;
                            setSelection(selection);

                            // Leaving state 63 for a different tool above 3 recharges the slot of
                            // the tool left behind. prevTool is compared with selection, which
                            // setSelection has just updated.
                            if (screenState == 63 && prevTool > 3 && prevTool != selection) {
                                rechargeSlot();
                            }
                            // Same transfer from the weapon's timer into the bonus as in live
                            // play, capped by the weapon's limit.
                            if (attackStyle > 3) {
                                int overheat = 0;
                                int xo = Assets.limits[attackStyle - 4][0] + overheat - bonus;
                                if (timers[attackStyle] > Assets.limits[attackStyle - 4][0] + overheat) {
                                    bonus = (byte) (Assets.limits[attackStyle - 4][0] + overheat);
                                } else {
                                    if (xo > timers[attackStyle]) {
                                        xo = timers[attackStyle];
                                    }

                                    bonus = (byte) (xo + bonus);
                                }
                                timers[attackStyle] -= xo;
                            }

                            clearSelection();
                            refreshSprite();
                            loadImages();
                            screenState = 50;
                            lastSaveTime = System.currentTimeMillis();
                        }
                    }

                    // This also runs in the frame that switched to state 50, so cooldown and
                    // updateState3 are processed once more then.
                    if (frameCount > 70) {
                        cursorRow = 39;
                        frameCount = 70;
                        cooldown--;
                        updateState3();
                        break;
                    }
                    cursorRow = -1;
                    break;
                case 73:
                case 74:
                case 88:
                case 89:
                    updateState3();
                    break;
                default:
                    break;
            }
            updateState2();

            // These checks follow the state switch so that a move into state 50 made this frame is
            // handled before the next update.
            if (screenState == 50) {
                skipFrame = true;
                closeMenu();
                if (paused) {
                    firstLine = actionTimer;
                }
                // resetPlay runs only on the move from state 49. Setting previousState to 50 stops
                // it from repeating.
                if (previousState == 49) {
                    resetPlay();
                }
                previousState = 50;
            }
            // resetPlay runs whenever screenState is 87 while previousState is not 87.
            if (previousState != 87 && screenState == 87) {
                resetPlay();
            }
        }
    }

    /**
     * Moves selection to the next entry in scrollPos..scrollEnd whose flags3 entry is set,
     * wrapping to the start of the range. If no other entry is flagged, selection stays as it was.
     */
    public void selectNextItem(byte scrollPos, byte scrollEnd) {
        byte keyLine = 0;
        boolean inRange = false;

        if (selection != -1 && scrollPos != selection && selection != scrollEnd) {
            // try the entries after the current selection first
            for (int counter = selection + 1; counter <= scrollEnd; ++counter) {
                if (flags3[counter] == true) {
                    inRange = true;
                    keyLine = (byte) counter;
                    break;
                }
            }

            // if failed, wrap around to the entries before it
            if (!inRange) {
                for (int counter = scrollPos; counter < selection; ++counter) {
                    if (flags3[counter] == true) {
                        inRange = true;
                        keyLine = (byte) counter;
                        break;
                    }
                }
            }
        } else {
            // At the end of the range, the search covers the range minus the last entry, which
            // amounts to wrapping. At the start of the range it begins one entry later. With no
            // selection it covers the full range. If the range is a single entry equal to the
            // selection, nothing changes.
            if (selection == scrollEnd) {
                --scrollEnd;
            } else if (selection != -1) {
                ++scrollPos;
            }

            for (byte counter = scrollPos; counter <= scrollEnd; ++counter) {
                if (flags3[counter] == true) {
                    inRange = true;
                    keyLine = counter;
                    break;
                }
            }
        }

        if (inRange) {
            setSelection(keyLine);
        }
    }

    /**
     * Entries 0..2 also record lastSelection. Entries above 2 record dirC instead. From 4 upward
     * each entry takes three timer slots: 4 maps to 4, 5 to 7, 6 to 10 and 7 to 13.
     */
    public void setSelection(byte key) {
        selection = key;
        if (key > 2) {
            dirC = key;
            attackStyle = key;
            if (key > 3) {
                // each selectable entry above 3 uses three timer slots
                attackStyle = (byte) (4 + (key - 4) * 3);
            }
        } else {
            attackStyle = key;
            lastSelection = key;
        }
    }

    /**
     * The code indexes codeTableA, so it must be below 16.
     */
    private boolean checkAction(int code) {
        boolean pressed = ((BaseScreen) this).isHeld(codeTableA[code]);
        // key 21 also accepts key 8
        if (!pressed && codeTableA[code] == 21) {
            pressed = ((BaseScreen) this).isHeld((byte) 8);
        }
        return pressed;
    }
}
