import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;
import java.io.EOFException;
import java.io.IOException;

public class GameScreen extends BaseScreen implements Updatable, Drawable,
        Listener, Tickable, Selectable, Assets {

    public AudioPlayer music;
    public Image banner;
    public Image backImage;
    public Image bottomIcon;
    public Sprite[] fonts;
    /**
     * Field initializers run in declaration order, so previousState starts at the same -3 as
     * screenState. Declaring it above screenState would start it at 0 instead.
     */
    public byte state = -3;
    public byte previousState = state;
    public byte soundSetting = 0;
    public byte autoAimSetting = 0;
    public Random random;
    public short selectedIndex = 0;
    public short pageIndex = 0;
    public int frameCount = 0;
    public short lastKey = 0;
    public int scrollOffset = 0;
    public String pendingCommand = "";
    public int cursorBlink = 0;
    public int textCursorIdx;
    public int cursorDelay;
    public String transparentLetters = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public StringBuffer nameInput;
    public Sprite[] mapSprites;
    public Image backdrop;
    public String[] labels;
    public byte[] keyBindings;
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
    public boolean restoringSavedGame = false;
    public byte returnState;
    public byte transitionPhase;
    public boolean isBlocked;
    public byte lockedCount;
    public int[][] actionTable;
    public int displayedCash = -1;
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
    public boolean gameInProgress;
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
    public int activeGoal = -1;
    public int goalCount;
    public int mode;
    public boolean busy;
    public boolean introShown;
    public int spawnCount;
    public int counter;
    public int pendingPrompt;
    public long startTime;
    public long timeAccum;
    public String pendingMessage = "";
    public int lastFlag2 = 0;
    public int lastFlag = -1;
    public byte pickupType = 0;
    public short difficulty = 0;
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
    public boolean eveHintQueued;
    public boolean medKitHintQueued;
    public static int firstHackedUnit = 0;
    public BioShockMIDlet midlet;
    public String helpUrl = "";
    public boolean cheatEnabled = false;
    public String urlKey = "";
    public int frameDelta = 0;
    public int extraFlags = 0;
    public int pendingCount = 0;
    public static int tickCount;
    public boolean skipFrame = false;
    public boolean wasPaused = false;
    public long savedTime;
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
    public short tracedEntityId = -1;
    public boolean dirty = false;
    public int playerCenterX;
    public int playerCenterY;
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
    public byte drawEntryCount = 0;
    public int[] drawQueue = new int[105];
    public int[] drawQueueAlt = new int[350];
    public Sprite[][] spriteSheets;
    public Sprite[] itemSprites;
    public Sprite[] playerSprites;
    public Sprite[] enemies;
    public int loadedLanguageId = -1;
    /**
     * posX and posY carry 8 fractional bits. Shifting right by 8 gives pixels, so 2560 is pixel
     * 10.
     */
    public int posX = 0;
    public int posY = 0;
    public byte facing = 0;
    public byte actionState = 0;
    public int poseDrawFlags = 0;
    public byte jumpHeld = 0;
    public byte animIndex = 0;
    public short playerHealth = 0;
    public short interactSubtype = -1;
    public short interactEntity = -1;
    public short pendingDelay = -1;
    public short limit = 155;
    public byte lives = 0;
    public boolean blocked = false;
    public byte facingFlip = -1;
    /**
     * ownedTools has eight entries, so selection and any range passed to selectNextItem must stay
     * within 0..7.
     */
    public boolean[] ownedTools = new boolean[8];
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
    public byte lastWeapon = -1;
    public boolean debugEnabled = false;
    public int totalScore = 0;
    public int killCount = 0;
    public int collectCount = 0;
    public int shotCount = 0;
    public byte bandages = 0;
    public byte medKits = 0;
    public byte eveHypos = 0;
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
    public byte reloadKind = 0;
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
    public short fuseTimer = 0;
    public byte alertLevel = 0;
    public byte alertTimer = 0;
    public int alertX = 0;
    public int alertY = 0;
    public boolean alertEnabled = true;
    private boolean hackDoorOpened = false;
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
    public int langNamesRow;
    public String[] leftLabels;
    public int leftLabelLang;
    public String[] rightLabels;
    public int rightLabelLang;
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
        // useItem and the wheels name the ammunition reserves and the owned tools otherwise.
        weapons = timers;
        specialItems = ownedTools;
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
        langNamesRow = 0;
        // Uses the same language order as the rows of strings, as does rightLabels.
        leftLabels = new String[]{"Select", "S\u00e9lection", "Scegli", "Ausw\u00e4hlen", "Seleccionar"};
        leftLabelLang = 0;
        rightLabels = new String[]{"Back", "Retour", "Indietro", "Zur\u00fcck", "Atr\u00e1s"};
        rightLabelLang = 0;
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

            if (!"".equals(helpUrl)) {
                cheatEnabled = true;
            }
        } catch (Exception e) {
        }
    }

    public void onCommand(int cmd) {
        // Command 0 does the one-time setup. It also resets lastKey, which state 49 later reuses
        // as its frame counter.
        if (cmd == 0) {
            setFrameRate(50);
            initMusic();

            lastKey = 0;

            labels = new String[]{" ", " ", " "};
            label = new String(" ");

            // The two tables differ only at index 8. checkAction reads only keyBindings, and any
            // code passed to it must be below 16.
            keyBindings = new byte[]{1, 6, 2, 5, 18, 24, 20, 22, 8, 23, 25, 17, 10, 3, 16, 19};
            codeTableB = new byte[]{1, 6, 2, 5, 18, 24, 20, 22, 21, 23, 25, 17, 10, 3, 16, 19};

            loadStrings(34816);
            setSpacing(110);

            setupState();

            fonts = ResourceLoader.loadSprites(1029);

            backdrop = ResourceLoader.getImage(1036);
        } else if (cmd == 1) {
            // Makes the same move to state 51 as holding key 29 in update, but without clearing
            // the tool holds or stopping the music.
            if (state == 50 && canMove) {
                state = 51;
            }
        } else if (cmd != 2 && cmd != 5 && cmd == 3) {
            // In debug mode a save only happens when record 3 cannot be loaded. Outside debug mode
            // every command 3 saves.
            if (gameInProgress) {
                BaseScreen.record = loadRecord(3);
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
     * then updateMenuInput.
     */
    public void update() {
        frameDelta = getFrameTime();

        tickCount++;
        pollInput();

        if (state == 50) {
            isHeld((byte) 10);
            isHeld((byte) 3);
            isHeld((byte) 16);

            // The tool hold counters are cleared before leaving play so they do not carry into
            // state 51.
            if (canMove && isHeld((byte) 29)) {
                toolAHolds = 0;
                toolBHolds = 0;
                stopMusic();
                state = 51;
                repaintScreenFrames(13);
            }
            clearDrawList();
            updateFrame();
            // fuseTimer only counts down while an entity is active and actionState is 13 or 14.
            // On reaching zero it hits a 50x50 box centred on that entity.
            if (fuseTimer > 0 && activeIndex > -1) {
                if (actionState == 13 || actionState == 14) {
                    --fuseTimer;
                    if (fuseTimer == 0) {
                        actionState = 0;
                        checkHits(-2, entities[activeIndex][0] - 25, entities[activeIndex][1] - 25, 50, 50, 22);
                        // queueUpdate and setAnimation must both see the same 8 + effectCounter. The
                        // increment comes only after setAnimation, so each firing moves to the next
                        // id.
                        queueUpdate(18, entities[activeIndex][0] << 8, entities[activeIndex][1] << 8, 8 + effectCounter);
                        setAnimation(8 + effectCounter++, 9216, 0);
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
            updateEntities();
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
            if (hasWait == 0 && energy <= 0 && eveHypos > 0 && selection < 4) {
                lockCount = 20;
                hasWait = 1;
                reloadKind = 1;
            }
            if (hasWait == 1) {
                hasWait = 0;
                lockCount = 0;
                int capOffset = 0;
                if (reloadKind == 0) {
                    // move as much charge from the weapon's timer into the bonus as its limit allows
                    int overheat = Assets.Limits[attackStyle - 4][0] + capOffset - bonus;
                    // With a limit of 30, bonus 10 and timer 50, bonus becomes 30 and the timer
                    // drops by 20 to 30. With a timer of 15, only 15 moves, giving bonus 25 and
                    // timer 0.
                    if (timers[attackStyle] > Assets.Limits[attackStyle - 4][0] + capOffset) {
                        bonus = (byte) (Assets.Limits[attackStyle - 4][0] + capOffset);
                    } else {
                        if (overheat > timers[attackStyle]) {
                            overheat = timers[attackStyle];
                        }
                        bonus = (byte) (overheat + bonus);
                    }
                    timers[attackStyle] -= overheat;
                } else {
                    eveHintQueued = false;
                    restoreEnergy(150);
                    eveHypos--;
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

            // Automatic actions are queued only when nothing is pending. The check on playerHealth wins
            // over the one on energy, and the medKitHintQueued and eveHintQueued flags stop either from
            // re-queuing every frame.
            if (pendingAction == -1) {
                if (!medKitHintQueued && playerHealth < 21 && medKits > 0) {
                    pendingAction = 94;
                    medKitHintQueued = true;
                } else if (!eveHintQueued && energy < 26 && eveHypos > 0 && selection <= 2 && !isReady && hasWait == 0) {
                    pendingAction = 105;
                    eveHintQueued = true;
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
                        stopMusic();
                        loading = true;
                        gameMode = 3;
                        state = 117;
                    }
                } else if (gameMode == 1 &&
                        intersects(anchorX, anchorY, 89, 16, posX >> 8, posY >> 8, 32, 32)) {
                    stopMusic();
                    loading = true;
                    subPanelShown = true;
                    gameMode = 2;
                    state = 117;
                }
            }
        } else {
            switch (state) {
                case 49:
                    if (prevMode != gameMode) {
                        loadLevelGobs();
                    }
                    // lastKey counts frames here. endSequence runs on frame 20, and that frame
                    // breaks before the later check. After frame 40 play starts.
                    if (++lastKey == 20) {
                        endSequence();
                        break;
                    }
                    if (lastKey > 40) {
                        loadImages();
                        state = 50;
                        savedTime = System.currentTimeMillis();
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
                            key |= isHeld((byte) 27);
                        }

                        if (key) {
                            toolAHolds = 0;
                            toolBHolds = 0;
                            setSelection(selection);

                            // Leaving state 63 for a different tool above 3 recharges the slot of
                            // the tool left behind. prevTool is compared with selection, which
                            // setSelection has just updated.
                            if (state == 63 && prevTool > 3 && prevTool != selection) {
                                rechargeSlot();
                            }
                            // Same transfer from the weapon's timer into the bonus as in live
                            // play, capped by the weapon's limit.
                            if (attackStyle > 3) {
                                int overheat = 0;
                                int loadAmount = Assets.Limits[attackStyle - 4][0] + overheat - bonus;
                                if (timers[attackStyle] > Assets.Limits[attackStyle - 4][0] + overheat) {
                                    bonus = (byte) (Assets.Limits[attackStyle - 4][0] + overheat);
                                } else {
                                    if (loadAmount > timers[attackStyle]) {
                                        loadAmount = timers[attackStyle];
                                    }

                                    bonus = (byte) (loadAmount + bonus);
                                }
                                timers[attackStyle] -= loadAmount;
                            }

                            clearSelection();
                            refreshSprite();
                            loadImages();
                            state = 50;
                            savedTime = System.currentTimeMillis();
                        }
                    }

                    // This also runs in the frame that switched to state 50, so cooldown and
                    // updateInGameMenuInput are processed once more then.
                    if (frameCount > 70) {
                        cursorRow = 39;
                        frameCount = 70;
                        cooldown--;
                        updateInGameMenuInput();
                        break;
                    }
                    cursorRow = -1;
                    break;
                case 73:
                case 74:
                case 88:
                case 89:
                    updateInGameMenuInput();
                    break;
                default:
                    break;
            }
            updateMenuInput();

            // These checks follow the state switch so that a move into state 50 made this frame is
            // handled before the next update.
            if (state == 50) {
                skipFrame = true;
                stopMusic();
                // The key that left the screen is not carried into play, where held it acts again.
                resetInput();
                if (paused) {
                    scrollOffset = actionTimer;
                }
                // resetPlay runs only on the move from state 49. Setting previousState to 50 stops
                // it from repeating.
                if (previousState == 49) {
                    resetPlay();
                }
                previousState = 50;
            }
            // resetPlay runs whenever screenState is 87 while previousState is not 87.
            if (previousState != 87 && state == 87) {
                resetPlay();
            }
        }
    }

    /**
     * Moves selection to the next entry in scrollPos..scrollEnd whose ownedTools entry is set,
     * wrapping to the start of the range. If no other entry is flagged, selection stays as it was.
     */
    public void selectNextItem(byte scrollPos, byte scrollEnd) {
        byte keyLine = 0;
        boolean inRange = false;

        if (selection != -1 && scrollPos != selection && selection != scrollEnd) {
            // try the entries after the current selection first
            for (int counter = selection + 1; counter <= scrollEnd; ++counter) {
                if (ownedTools[counter] == true) {
                    inRange = true;
                    keyLine = (byte) counter;
                    break;
                }
            }

            // if failed, wrap around to the entries before it
            if (!inRange) {
                for (int counter = scrollPos; counter < selection; ++counter) {
                    if (ownedTools[counter] == true) {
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
                if (ownedTools[counter] == true) {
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
     * Entries 0..2 also record lastSelection. Entries above 2 record lastWeapon instead. From 4 upward
     * each entry takes three timer slots: 4 maps to 4, 5 to 7, 6 to 10 and 7 to 13.
     */
    public void setSelection(byte key) {
        selection = key;
        if (key > 2) {
            lastWeapon = key;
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
     * The code indexes keyBindings, so it must be below 16.
     */
    private boolean checkAction(int code) {
        boolean pressed = isHeld(keyBindings[code]);
        // key 21 also accepts key 8
        if (!pressed && keyBindings[code] == 21) {
            pressed = isHeld((byte) 8);
        }
        return pressed;
    }
  public int currentSlot;
  public byte lastScreen;
  public static int goalIndexA;
  public static int goalIndexB;
  public static int stageFlag;
  public int levelOffset;
  public int log = 0;
  public boolean pendingThrow = false;
  public byte prevSlot = 0;
  public boolean hasCarried = false;
  public short cash = 0;
  public byte slotIndex = 0;
  public short maxEnergy = 100;
  public boolean grabbing = false;
  public byte facing2 = 0;
  public boolean lockedAim = false;
  public short damageTaken = 0;
  public boolean autoFire = false;
  public int forcedTarget = -1;
  public boolean aiming = false;
  public boolean hasTarget2 = false;
  public byte countdown2 = 0;
  public short stepDx = 0;
  public short stepDy = 0;
  public byte actionTicks = 0;
  public boolean initialized = true;
  public byte actorCount = 0;
  public byte stage2 = -1;
  public short[][] animFrames = new short[24][7];
  public byte activeZone = 0;
  public short hitZone = -1;
  public short focusIndex = -1;
  public byte hitCount = 0;
  public byte action = 0;
  public short entryCount = 0;
  public short lastStaticIndex = -1;
  public short lastKey3 = -1;
  public byte alertMode = 0;
  public boolean commandReady = false;
  public String debugText = " ";
  public short bonusFlag = 0;
  public int gridCols = 0;
  public int blockTile = 0;
  public byte lastZone;
  public byte[] actorIds;
  public short collectedCount;
  public int[][] slots;

  /**
   * One frame of input and state handling. Tool and item input is handled first, then the
   * actionState machine, then the sprite bounds and scroll. The bounds use the position as it
   * stands after this frame's movement.
   */
  public void updateFrame() {
    if (!this.initialized) {
      resetInput();
    }
    boolean canAct = true;
    // Input that changes tools or fires is ignored while attacking (2), pulling (5), throwing (6),
    // carrying (13, 14), while isReady is set, or while lockCount is positive.
    if (this.isReady || this.actionState == 2 || this.actionState == 5 || this.actionState == 13 || this.actionState == 14 || this.actionState == 6 || this.lockCount > 0) {
      canAct = false;
    }
    if (canAct && checkAction(9)) {
      clearSelection();
      this.prevTool = this.selection;
      this.prevSlot = this.attackStyle;
      this.toolBHolds = 0;
      // Post-increment, so this branch runs only on the first frame of a hold. Later frames fall
      // through to the long-hold check.
      if (this.toolAHolds++ == 0) {
        // A selection above 2 means the last item came from the other group. Return to the
        // remembered item in 0..2, or else to the first owned one.
        if (this.selection > 2) {
          if (this.lastSelection == -1) {
            for (byte i = 0; i < 3; i++) {
              if (this.ownedTools[i]) {
                this.selection = i;
                this.attackStyle = i;
                this.lastSelection = i;
                break;
              }
            }
          } else {
            this.selection = this.lastSelection;
            this.attackStyle = this.lastSelection;
            this.lastSelection = this.lastSelection;
          }
        } else {
          selectNextItem((byte) 0, (byte) 2);
        }
        refreshSprite();
      } else if (this.toolAHolds > 5) {
        byte count = 0;
        for (byte idx = 0; idx < 3; idx++) {
          if (this.ownedTools[idx]) {
            count++;
          }
        }
        if (count > 1) {
          this.state = 62;
          this.cooldown = 300;
          this.toolAHolds = 0;
        }
      }

      if (this.prevTool > 3 && this.prevTool != this.selection) {
        rechargeSlot();
      }

      clearSelection();
    } else if (canAct && checkAction(10)) {
      if (this.pendingAction == 105) {
        this.pendingAction = -1;
      }
      this.prevTool = this.selection;
      this.prevSlot = this.attackStyle;
      this.toolAHolds = 0;
      // With autoFire set, this action always forces selection 3 rather than cycling.
      if (this.autoFire) {
        this.selection = 3;
        this.attackStyle = 3;
        this.lastWeapon = 3;
        refreshSprite();
      } else if (this.toolBHolds++ == 0) {
        // Coming from group A (0..2), restore lastWeapon or pick the first owned item in 3..7. Otherwise
        // cycle within 3..7.
        if (this.selection > -1 && this.selection < 3) {
          if (this.lastWeapon == -1) {
            for (byte i = 3; i <= 7; i++) {
              if (this.ownedTools[i]) {
                this.selection = i;
                this.attackStyle = i;
                this.lastWeapon = i;
                if (i > 3) {
                  // Each selection above 3 owns three consecutive timer slots starting at 4 + (i -
                  // 4) * 3. So 4 maps to 4, 5 to 7, 6 to 10 and 7 to 13, and the last one ends at
                  // 15, the final index of timers. Limits is indexed by attackStyle - 4.
                  this.attackStyle = (byte) (4 + (i - 4) * 3);
                }
                break;
              }
            }
          } else {
            this.selection = this.lastWeapon;
            this.attackStyle = this.lastWeapon;
            if (this.lastWeapon > 3) {
              this.attackStyle = (byte) (4 + (this.lastWeapon - 4) * 3);
            }
          }
        } else {
          selectNextItem((byte) 3, (byte) 7);
        }
        refreshSprite();
      } else if (this.toolBHolds > 5) {
        byte count = 0;
        for (byte i = 3; i <= 7; i++) {
          if (this.ownedTools[i]) {
            count++;
          }
        }
        if (count > 1) {
          this.state = 63;
          this.cooldown = 300;
          this.toolBHolds = 0;
        }
      }

      if (this.prevTool > 3 && this.prevTool != this.selection) {
        rechargeSlot();
      } else if (this.prevTool == this.selection) {
        this.selection = this.prevTool;
        this.attackStyle = this.prevSlot;
      }

      if (this.attackStyle > 3)
      {
        int offset = 0;
        // Top up the loaded amount (bonus) from this sub-slot's reserve in timers. Limits[row][0]
        // caps one load and Limits[row][1] caps reserve plus load. With a cap of 6, bonus 2 and
        // reserve 10, bonus becomes 6 and reserve 6. With reserve 3 instead, var6 is clamped to 3,
        // giving bonus 5 and reserve 0.
        int var6 = Assets.Limits[this.attackStyle - 4][0] + offset - this.bonus;
        if (this.timers[this.attackStyle] > Assets.Limits[this.attackStyle - 4][0] + offset) {
          this.bonus = (byte) (Assets.Limits[this.attackStyle - 4][0] + offset);
        } else {
          if (var6 > this.timers[this.attackStyle])
          {
            var6 = this.timers[this.attackStyle];
          }
          this.bonus = (byte) (var6 + this.bonus);
        }
        this.timers[this.attackStyle] -= var6;
        if (this.timers[this.attackStyle] + this.bonus > Assets.Limits[this.attackStyle - 4][1]) {
          this.timers[this.attackStyle] = (short) (Assets.Limits[this.attackStyle - 4][1] - this.bonus);
        }
      }

      clearSelection();
    } else if (isKeyPressed(this.keyBindings[12]) && this.medKits > 0 && this.playerHealth < this.maxHealth) {
      if (this.pendingAction == 94) {
        this.pendingAction = -1;
      }
      this.medKits--;
      heal(70);
      this.medKitHintQueued = false;

      if (hasFlag(6)) {
        restoreEnergy(10);
      }
      if (hasFlag(9)) {
        heal(14);
      }
      this.toolAHolds = 0;
      this.toolBHolds = 0;
      repaintScreenFrames(14);
    } else if (isKeyPressed(this.keyBindings[13]) && this.selection > 3) {
      int anyCharged = 0;
      // The selected item's three sub-slots are end - 3 to end - 1. For selection 5 that is timers
      // 7, 8 and 9.
      int end = 4 + (this.selection - 4) * 3 + 3;
      for (int i = 4 + (this.selection - 4) * 3; i < end; i++) {
        if (this.timers[i] > 0) {
          anyCharged = 1;
        }
      }

      if (anyCharged != 0)
      {
        // The sub-slot is the one attackStyle is on: setSelection puts a new weapon on its first.
        this.slotIndex = (byte) ((this.attackStyle - 4) % 3);
        byte previousIndex = this.slotIndex;
        this.slotIndex++;
        if (this.slotIndex > 2) {
          this.slotIndex = 0;
        }
        byte countedBonus = 0;
        // The offset is zero only when the search is back on the starting sub-slot. Only then does
        // the amount already loaded in bonus count as available.
        if (this.attackStyle == this.attackStyle + (this.slotIndex - previousIndex))
        {
          countedBonus = this.bonus;
        }
        // skip sub-slots that have nothing left to load
        while (this.timers[this.attackStyle + (this.slotIndex - previousIndex)] + countedBonus <= 0) {
          this.slotIndex++;
          if (this.slotIndex > 2) {
            this.slotIndex = 0;
          }
          if (this.attackStyle == this.attackStyle + (this.slotIndex - previousIndex))
          {
            countedBonus = this.bonus;
          }
        }

        if (previousIndex != this.slotIndex) {
          // Return the loaded amount to the old sub-slot's reserve, clamped to its total cap. Then
          // move attackStyle by the slot delta and load at most the per-load cap from the new
          // reserve.
          this.timers[this.attackStyle] += this.bonus;
          if (this.timers[this.attackStyle] > Assets.Limits[this.attackStyle - 4][1]) {
            this.timers[this.attackStyle] = Assets.Limits[this.attackStyle - 4][1];
          }
          int var6 = 0;
          this.attackStyle += this.slotIndex - previousIndex;
          if (this.timers[this.attackStyle] > Assets.Limits[this.attackStyle - 4][0] + var6)
          {
            this.bonus = (byte) (Assets.Limits[this.attackStyle - 4][0] + var6);
          } else {
            this.bonus = (byte) this.timers[this.attackStyle];
          }
          this.timers[this.attackStyle] -= this.bonus;
        }
      }

      repaintScreenFrames(15);
      this.toolAHolds = 0;
      this.toolBHolds = 0;
    } else {
      this.toolAHolds = 0;
      this.toolBHolds = 0;
    }
    if (!this.initialized) {
      repaintScreenFrames(16);
    }
    checkAction(6);
    checkAction(7);
    boolean isZeroPressed = isHeld(this.keyBindings[8]);
    // Key codes 8 and 21 are interchangeable for this action. Whichever one keyBindings[8] holds,
    // the other is accepted too.
    if (!isZeroPressed && this.keyBindings[8] == 8) {
      isZeroPressed = isHeld((byte) 21);
    }
    if (!isZeroPressed && this.keyBindings[8] == 21) {
      isZeroPressed = isHeld((byte) 8);
    }
    checkAction(11);
    boolean pressed = checkAction(15);
    boolean isOkPressed = isKeyPressed(this.keyBindings[14]);
    // While blocked, the drop action (pressed) is ignored.
    if (this.blocked) {
      pressed = false;
    }
    int dir = -1;

    switch (this.actionState) {
    case 0:
    case 13: {
      this.forcedTarget = -1;
      checkEnemyHit();
      flushFrame();

      byte move = pickMoveAction();
      if (isOkPressed) {
        // Carrying (13): a category 0 entity is either a collectible (kind 51, indexed into
        // collected by column 6) or is used through canUse. Any other result shows that item's
        // message.
        if (this.actionState == 13 && this.entities[this.activeIndex][3] == 0) {
          if (this.entities[this.activeIndex][4] == 51) {
            // A collectible already marked in collected is left as it is, but the hit count is
            // still cleared.
            if (!this.collected[this.entities[this.activeIndex][6]]) {
              this.collectedCount++;
              // This map's count of found pickups beside its totals from the header (269, 270).
              this.bonusCounter++;
              this.collected[this.entities[this.activeIndex][6]] = true;
              boostStat((byte) this.entities[this.activeIndex][6]);
              this.entities[this.activeIndex][2] = 1;
              this.actionState = 0;
              clearSelection();
              refreshSprite();
              this.carrying = false;
            }
            this.hitCount = 0;
          } else if (canUse(this.entities[this.activeIndex][4], this.activeIndex))
          {
            this.carrying = false;
            this.actionState = 0;
            refreshSprite();
            this.entities[this.activeIndex][2] = 1;
            clearSelection();
            endCarry();
            this.hitCount = 0;
          } else {
            startMessage(this.entities[this.activeIndex][4]);
          }
        }
        else if (canAct)
        {
          short index = -1;
          // Special command codes come from interactSubtype, and only when commandReady is set.
          // Otherwise index stays -1 and the default branch runs.
          if (this.commandReady) {
            index = this.interactSubtype;
          }
          switch (index) {
          case 29:
            this.pageIndex = -1;
            if (!this.flags[2]) {
              this.state = 112;
              this.flags[2] = true;
              this.levelOffset = 2;
            } else {
              this.state = 74;
            }
            this.pickupType = (byte) this.entities[this.interactEntity][11];
            this.pickupValue = this.entities[this.interactEntity][12];
            this.stage2 = 0;
            break;
          case 33:
            if (this.entities[this.interactEntity][6] == -1)
            {
              this.state = 73;
              this.pageIndex = -1;
              break;
            }
            if (this.entities[this.interactEntity][6] > -1) {
              canUse((short) (byte) (21 + this.entities[this.interactEntity][6]), (short) 0);
              this.entities[this.interactEntity][6] = -50;
              // Entities up to lastStaticIndex are marked -111 in column 9 once handled. Cases 52
              // and 55 check this mark so they do not run twice.
              if (this.interactEntity <= this.lastStaticIndex) {
                this.entities[this.interactEntity][9] = -111;
              }
            }
            break;
          case 34:
            // A value of -50 in column 6 marks the entity as already used. The reward is granted
            // only while cash is below 500.
            if (this.entities[this.interactEntity][6] != -50 && this.cash < MAX_CAPACITY) {
              this.displayedCash = this.cash;
              grantReward(this.entities[this.interactEntity][9]);
              this.entities[this.interactEntity][9] = 0;
              this.entities[this.interactEntity][6] = -50;
            }
            break;
          case 36:
          case 37:
          case 38:
            int size = 0;
            if (size == 0) {
              // The first press only sets alertMode. Later presses try the three keys in columns 6
              // to 8, and each one accepted is cleared to -1.
              // An emptied one (-50 in column 6) opens no list.
              if (this.alertMode == 0 && this.entities[this.interactEntity][6] != -50) {
                this.alertMode = 1;
                this.strikeId = this.interactEntity;
                break;
              }
              if (this.entities[this.interactEntity][6] != -50) {
                int firstKeyUsed = 0;
                int secondKeyUsed = 0;
                int thirdKeyUsed = 0;
                if (canUse(this.entities[this.interactEntity][6], this.interactEntity)) {
                  firstKeyUsed = 1;
                  this.entities[this.interactEntity][6] = -1;
                }
                if (canUse(this.entities[this.interactEntity][7], this.interactEntity)) {
                  secondKeyUsed = 1;
                  this.entities[this.interactEntity][7] = -1;
                }
                if (canUse(this.entities[this.interactEntity][8], this.interactEntity)) {
                  thirdKeyUsed = 1;
                  this.entities[this.interactEntity][8] = -1;
                }
                // The entity is marked used only when all three keys succeed in the same press.
                if (firstKeyUsed != 0 && secondKeyUsed != 0 && thirdKeyUsed != 0)
                {
                  this.entities[this.interactEntity][6] = -50;
                  this.alertMode = 0;
                  this.lastKey3 = -1;
                }
              }
            }
            break;
          case 52:
            if (this.interactEntity <= this.lastStaticIndex && this.entities[this.interactEntity][9] != -111)
            {
              this.entities[this.interactEntity][9] = -111;
              this.activeGoal = 0;
              this.busy = true;
              this.lastFlag = 229;
              removeItem(228);
              addItem(229);
              this.lastKey3 = -1;
              this.counter = 2;
            }
            break;
          case 55:
            if (this.interactEntity <= this.lastStaticIndex) {
              if (this.entities[this.interactEntity][9] != -111 && this.entities[this.interactEntity][9] != -112)
              {
                this.entities[this.interactEntity][9] = -111;
                queueAction(4, 0);
                this.lastKey3 = -1;
                this.activeGoal = 9;
                this.counter = 10;
                this.busy = true;
                break;
              }
              // The second stage of case 55 needs the first stage's -111 mark, the alarm already
              // raised, and the linked level object (column 8) in state 0 or 32.
              if (this.entities[this.interactEntity][9] == -111
                  && (this.level.objects[this.level.unitIndex(this.entities[this.interactEntity][8])][4] == 0
                      || this.level.objects[this.level.unitIndex(this.entities[this.interactEntity][8])][4] == 32)
                  && this.alarmOn)
              {
                this.entities[this.interactEntity][9] = -112;
                this.lastFlag = 237;
                removeItem(236);
                this.lastKey3 = -1;
                this.busy = true;
                queueAction(4, 13);
                this.counter = 9;
                this.activeGoal = 0;
              }
            }
            break;
          default: {
            if (index != -1 && this.interactEntity != -1) {
              if (this.entities[this.interactEntity][3] == 0) {
                if (this.entities[this.interactEntity][4] == 51) {
                  if (!this.collected[this.entities[this.interactEntity][6]]) {
                    this.collectedCount++;
                    this.bonusCounter++;
                    this.collected[this.entities[this.interactEntity][6]] = true;
                    boostStat((byte) this.entities[this.interactEntity][6]);
                    this.entities[this.interactEntity][2] = 1;
                    clearSelection();
                  }
                  break;
                }
                if (canUse(this.entities[this.interactEntity][4], this.interactEntity)) {
                  this.entities[this.interactEntity][2] = 1;
                  clearSelection();
                  break;
                }
                startMessage(this.entities[this.interactEntity][4]);
              }
              break;
            }
            if (this.pendingPrompt != -1 && this.entities[this.pendingPrompt][8] == 0) {
              break;
            }
            if (this.focusIndex != -1) {
              // Container objects in column 10 go from -1 (closed) to -2 (open) on one press, then
              // to -3 once all three contents are taken. Column 7 equal to -1111 keeps it closed.
              if (this.level.objects[this.focusIndex][10] == -1 && this.level.objects[this.focusIndex][7] != -1111)
              {
                this.action = 0;
                this.level.objects[this.focusIndex][10] = -2;
              } else if (this.level.objects[this.focusIndex][10] == -2) {
                this.level.objects[this.focusIndex][10] = -1;
                // Contents in columns 7 to 9 are stored plus one, so 0 or less means empty. A
                // stored value of 17 after the subtraction is a reward gated by cash being below
                // 500.
                if (this.level.objects[this.focusIndex][7] - 1 == 17) {
                  if (this.cash < MAX_CAPACITY) {
                    this.displayedCash = this.cash;
                    grantReward(this.level.objects[this.focusIndex][34]);
                    this.level.objects[this.focusIndex][7] = -1;
                  } else {
                    startMessage(17);
                  }
                } else if (canUse((short) (byte) (this.level.objects[this.focusIndex][7] - 1), (short) -1)) {
                  this.level.objects[this.focusIndex][7] = -1;
                } else if (this.level.objects[this.focusIndex][7] > 0) {
                  startMessage(this.level.objects[this.focusIndex][7] - 1);
                }
                if (this.level.objects[this.focusIndex][8] - 1 == 17) {
                  if (this.cash < MAX_CAPACITY) {
                    this.displayedCash = this.cash;
                    grantReward(this.level.objects[this.focusIndex][34]);
                    this.level.objects[this.focusIndex][8] = -1;
                  } else {
                    startMessage(17);
                  }
                } else if (canUse((short) (byte) (this.level.objects[this.focusIndex][8] - 1), (short) -1)) {
                  this.level.objects[this.focusIndex][8] = -1;
                } else if (this.level.objects[this.focusIndex][8] > 0) {
                  startMessage(this.level.objects[this.focusIndex][8] - 1);
                }
                if (this.level.objects[this.focusIndex][9] - 1 == 17) {
                  if (this.cash < MAX_CAPACITY) {
                    this.displayedCash = this.cash;
                    grantReward(this.level.objects[this.focusIndex][34]);
                    this.level.objects[this.focusIndex][9] = -1;
                  } else {
                    startMessage(17);
                  }
                } else if (canUse((short) (byte) (this.level.objects[this.focusIndex][9] - 1), (short) -1)) {
                  this.level.objects[this.focusIndex][9] = -1;
                } else if (this.level.objects[this.focusIndex][9] > 0) {
                  startMessage(this.level.objects[this.focusIndex][9] - 1);
                }

                if (this.level.objects[this.focusIndex][7] == -1 && this.level.objects[this.focusIndex][9] == -1 && this.level.objects[this.focusIndex][8] == -1)
                {
                  this.level.objects[this.focusIndex][10] = -3;
                }
              }
              // Raising the alarm happens once: it reconfigures both goal objects and sets the
              // static stageFlag.
              if (this.level.objects[this.focusIndex][0] == 7 && !this.alarmOn)
              {
                queueAction(4, 4);
                this.lastFlag = 235;
                removeItem(229);
                this.busy = false;
                this.alarmOn = true;
                this.counter = 7;
                if (this.activeSlot != -1)
                {
                  this.entities[this.activeSlot][2] = 0;
                }
                this.level.objects[goalIndexA][33] = 0;
                this.level.objects[goalIndexA][4] = 3;
                this.level.objects[goalIndexB][33] = 0;
                this.level.objects[goalIndexB][4] = 6;
                stageFlag = 1;
              }
              break;
            }
            int varx = 0;
            // Reloading: if a loaded item is below its per-load cap and has reserve, input is
            // locked for 20 frames. reloadKind 0 reloads the item, and reloadKind 1 below reloads energy for
            // the group A items.
            if (this.selection > 3 && this.timers[this.attackStyle] > 0 && this.bonus < Assets.Limits[this.attackStyle - 4][0] + varx)
            {
              this.toolAHolds = 0;
              this.toolBHolds = 0;
              this.actionTicks = 0;
              if (this.hasWait == 0 && this.selection > 3 && this.timers[this.attackStyle] > 0 && this.bonus < Assets.Limits[this.attackStyle - 4][0] + varx)
              {
                this.lockCount = 20;
                this.hasWait = 1;
                this.reloadKind = 0;
              }
              break;
            }
            if (this.selection >= 0 && this.selection < 3 && this.energy < this.maxEnergy && this.eveHypos > 0)
            {
              if (this.pendingAction == 105) {
                this.pendingAction = -1;
              }
              this.lockCount = 20;
              this.hasWait = 1;
              this.reloadKind = 1;
            }
            break;
          }
          }
        }

        repaintScreenFrames(17);
      } else if (pressed && this.actionState == 13 && this.entities[this.activeIndex][3] == 0) {
        this.carrying = false;
        this.hitCount = 0;
        this.entities[this.activeIndex][2] = 0;
        this.entities[this.activeIndex][0] = (short) (this.posX >> 8);
        this.entities[this.activeIndex][1] = (short) (this.posY >> 8);
        this.actionState = 0;
        this.lastKey3 = -1;
        refreshSprite();
        clearSelection();
        endCarry();
      } else if (isZeroPressed) {
        if (this.selection != 5) {
          repaintScreenFrames(18);
        }
        // Firing is allowed only with something to fire: selection 3 always, 0 or 1 with energy, 2
        // with energy while aiming, a carried entity, or a group B item with a loaded amount.
        if (this.selection == 3 || this.selection > -1 && this.selection < 2 && this.energy > 0
            || this.energy > 0 && this.selection == 2 && this.aiming || this.actionState == 13
            || this.selection > 3 && this.attackStyle != -1 && this.bonus > 0)
        {
          // SpriteData column 2 is the base direction 0..3. Sideways shots start 10 or 15 pixels
          // ahead and are raised by the per-item offset in stepDeltas.
          int shotDir = SpriteData[this.facing][2];
          int xx = this.posX >> 8;
          int yy = this.posY >> 8;
          int lineY = yy;
          int dis = 0;
          switch (shotDir)
          {
          case 0:
            yy = lineY += stepDeltas[shotDir][this.selection * 2 + 1];
            xx -= 10;
            dis = 2;
            break;
          case 1:
            yy = lineY += stepDeltas[shotDir][this.selection * 2 + 1];
            xx += 15;
            dis = 2;
            break;
          case 2:
            yy += 10;
            break;
          case 3:
            yy -= 20;
            break;
          default:
            break;
          }

          this.tracedEntityId = -1;

          // The attack starts only when traceLine returns false. A carried entity turns the attack
          // into a throw (state 6).
          if (!traceLine(xx, yy, this.posX >> 8, lineY, 4, dis)) {
            this.hasTarget = false;
            this.log = 0;
            if (this.actionState == 13) {
              this.carrying = false;
              this.hitCount = 0;
              this.actionState = 6;
            } else {
              this.actionState = 2;
            }
            this.pendingThrow = true;
            move = -1;

            refreshSprite();
          }
        }
      }

      if (move != -1) {
        int originalX = this.posX;
        int originalY = this.posY;
        if (move != this.facing) {
          shiftHorizontal(move);
        }
        int probeTile1 = tileAt((this.posX >> 8) + hitBoxes[move][0], (this.posY >> 8) + hitBoxes[move][1]);
        int probeTile2 = tileAt((this.posX >> 8) + hitBoxes[move][2], (this.posY >> 8) + hitBoxes[move][3]);
        // shiftHorizontal above is used only to probe the tiles at the turned position. The
        // position is restored here, and the turn is committed further down only if both probes
        // pass.
        this.posX = originalX;
        this.posY = originalY;
        if (!this.blocked && move != this.facing) {
          // Tile values above gridCols are impassable in every direction. blockTile stops only the
          // directions above 3.
          if (move > 3 && (probeTile1 == this.blockTile || probeTile2 == this.blockTile) || probeTile1 > this.gridCols || probeTile2 > this.gridCols) {
            if (this.actionState != 13) {
              this.actionState = 0;
            }
            move = this.facing;
          } else {
            shiftHorizontal(move);
          }
        } else if (!this.blocked && move == this.facing) {
          int footX = this.posX + (SpriteData[this.facing][0] << 8);
          int footY = this.posY + (SpriteData[this.facing][1] << 8);
          if (this.actionState == 13)
          {
            this.actionState = 14;
          }
          else {
            this.actionState = 1;
          }
          int ahead1 = tileAt((footX >> 8) + hitBoxes[this.facing][0], (footY >> 8) + hitBoxes[this.facing][1]);
          int ahead2 = tileAt((footX >> 8) + hitBoxes[this.facing][2], (footY >> 8) + hitBoxes[this.facing][3]);
          int centerTile = -1;
          if (this.facing > 3 && this.facing < 12) {
            if (SpriteData[this.facing][2] != 0 && SpriteData[this.facing][2] != 1) {
              if (SpriteData[this.facing][2] == 2 || SpriteData[this.facing][2] == 3)
              {
                centerTile = tileAt((this.posX >> 8) + hitBoxes[this.facing][0], (this.posY >> 8) + (hitBoxes[this.facing][1] + hitBoxes[this.facing][3]) / 2);
              }
            } else {
              centerTile = tileAt((this.posX >> 8) + (hitBoxes[this.facing][0] + hitBoxes[this.facing][2]) / 2, (this.posY >> 8) + hitBoxes[this.facing][1]);
            }
          }

          // The step is allowed when both foot probes and the centre probe (centerTile) are within
          // gridCols and no enemy is hit. For directions above 3, neither probe may be blockTile
          // either.
          if ((this.facing <= 3 && move <= 3 || ahead1 != this.blockTile && ahead2 != this.blockTile) && ahead1 <= this.gridCols && ahead2 <= this.gridCols && centerTile <= this.gridCols && !checkEnemyHit())
          {
            if (ahead1 != this.blockTile && ahead2 != this.blockTile) {
              if (this.pendingDelay != -1 && this.entities[this.pendingDelay][2] != 1) {
                short[] frameBox = new short[5];
                getFrameBox(frameBox, getEffectFrame(this.entities[this.pendingDelay][10]), this.entities[this.pendingDelay][5], 0);
                int varx = 1;
                if (this.entities[this.pendingDelay][3] == 11 && this.entities[this.pendingDelay][2] == 6) {
                  varx = 0;
                }
                int range = 10;
                if (this.facing > 7 && this.facing < 12) {
                  range = 15;
                }
                if (varx != 0 && intersects(frameBox[0] + this.entities[this.pendingDelay][0], frameBox[1] + this.entities[this.pendingDelay][1], frameBox[2], frameBox[3], (footX >> 8) + offsets[this.facing][0], (footY >> 8) - 8 + offsets[this.facing][1], range, 8)) {
                  if (this.entities[this.pendingDelay][3] == 11 && this.entities[this.pendingDelay][2] == 0) {
                    processUnit(this.pendingDelay);
                  }
                  if (this.carrying) {
                    this.actionState = 13;
                  } else {
                    this.actionState = 0;
                  }
                }
              }
            } else {
              moveStep(ahead1, ahead2, false);
            }
          }
          else if (this.carrying)
            this.actionState = 13;
          else
            this.actionState = 0;
        }

        // When blocked, a turn between directions 0..3 flips facingFlip and picks a new limit pair
        // from facing2. Any other turn is refused and the old facing is kept.
        if (this.blocked && this.facing != move) {
          if (this.facing <= 3 && move <= 3) {
            this.facingFlip = (this.facingFlip == 1) ? (byte) 0 : (byte) 1;

            if (this.facing2 == 0) {
              this.limit = (this.facingFlip == 0) ? (short) 153 : (short) 333;
            } else if (this.facing2 == 1) {
              this.limit = (this.facingFlip == 0) ? (short) 20 : (short) 200;
            }

            int turn1 = tileAt((this.posX >> 8) + hitBoxes[move][0], (this.posY >> 8) + hitBoxes[move][1]);
            int turn2 = tileAt((this.posX >> 8) + hitBoxes[move][2], (this.posY >> 8) + hitBoxes[move][3]);

            if (this.actionState != 0 && this.actionState != 1) {
              this.actionState = 14;
            } else {
              this.actionState = 1;
            }
            this.facing = move;
            bounceOff(turn1, turn2);
          } else {
            if (this.actionState != 13) {
              this.actionState = 0;
            }
            move = this.facing;
          }
        } else if (this.blocked && this.facing == move) {
          if (this.facing > 3) {
            if (this.actionState != 13) {
              this.actionState = 0;
            }
            // When blocked, directions above 3 fall back to their base direction from SpriteData.
            move = (byte) SpriteData[this.facing][2];
          } else if (this.actionState != 0 && this.actionState != 1) {
            this.actionState = 14;
          } else {
            this.actionState = 1;
          }
        }

        this.facing = move;

        // animIndex packs the direction and the held item: base direction 0..3 plus 4 per
        // selection step. Selection -1 uses 0..3, and base 2 with selection 1 gives 10.
        this.animIndex = (byte) (SpriteData[this.facing][2] + (this.selection + 1) * 4);

        this.poseDrawFlags = SpriteData[this.facing][3];
        syncRoomOffset();
        if (!this.hasTarget2) {
          clearSelection();
        }
        this.log = 0;
        if (this.carrying) {
          alignHeldItem();
        }
        refreshSprite();
      }

      if (this.carrying) {
        alignHeldItem();
      }
      if (this.dirty && this.bonusFlag != -1 && this.gameMode == 1 && this.activeZone == 2 && this.ownedTools[0]
          && this.energy <= 0 && this.eveHypos == 0
          && (this.entities[this.bonusFlag][6] == -1 || this.entities[this.bonusFlag][6] == -50))
      {
        this.lastKey3 = -1;
        this.entities[this.bonusFlag][6] = 1;
        // Post-increment: the first trigger queues one hint and leaves the case. Later triggers
        // queue the other hint unless paused.
        if (this.entities[this.bonusFlag][9]++ == 0) {
          queueAction(4, 5);
          break;
        }
        if (!this.paused) {
          queueAction(4, 6);
        }
      }
      break;
    }
    case 1:
    case 14: {
      // Both results are unused.
      tileAt((this.posX >> 8) + hitBoxes[this.facing][0], (this.posY >> 8) + hitBoxes[this.facing][1]);
      tileAt((this.posX >> 8) + hitBoxes[this.facing][2], (this.posY >> 8) + hitBoxes[this.facing][3]);
      this.forcedTarget = -1;

      byte move = pickMoveAction();
      if (move == -1) {
        clearSelection();
        int hitTile = 0;

        if (this.carrying) {
          this.actionState = 13;
        } else {
          this.actionState = 0;
        }
        int sideTile;
        if (this.facing == 1)
          sideTile = tileAt((this.posX >> 8) - 13, (this.posY >> 8) - 4);
        else {
          sideTile = tileAt((this.posX >> 8) + 13, (this.posY >> 8) - 4);
        }

        int probeTile1 = tileAt((this.posX >> 8) + hitBoxes[this.facing][0], (this.posY >> 8) + hitBoxes[this.facing][1]);

        int probeTile2 = tileAt((this.posX >> 8) + hitBoxes[this.facing][2], (this.posY >> 8) + hitBoxes[this.facing][3]);

        if (this.blocked && sideTile != this.blockTile && probeTile1 != this.blockTile && probeTile2 != this.blockTile)
        {
          this.blocked = false;
        }

        refreshSprite();
      }

      if (this.actionState != 0 && this.actionState != 13 && move == this.facing) {
        flushFrame();
        // Post-increment: no movement on the first walking frame (log 0). After that, each frame
        // moves by the SpriteData step, shifted into the 8-bit fixed-point position.
        if (this.log++ > 0 && !this.blocked) {
          this.grabbing = true;
          this.posX += SpriteData[this.facing][0] << 8;
          this.posY += SpriteData[this.facing][1] << 8;
        }
        int probeTile1 = tileAt((this.posX >> 8) + hitBoxes[this.facing][0], (this.posY >> 8) + hitBoxes[this.facing][1]);

        int probeTile2 = tileAt((this.posX >> 8) + hitBoxes[this.facing][2], (this.posY >> 8) + hitBoxes[this.facing][3]);

        int centerTile = -1;
        if (this.facing > 3 && this.facing < 12) {
          if (SpriteData[this.facing][2] != 0 && SpriteData[this.facing][2] != 1) {
            if (SpriteData[this.facing][2] == 2 || SpriteData[this.facing][2] == 3)
            {
              centerTile = tileAt((this.posX >> 8) + hitBoxes[this.facing][0], (this.posY >> 8) + (hitBoxes[this.facing][1] + hitBoxes[this.facing][3]) / 2);
            }
          } else {
            centerTile = tileAt((this.posX >> 8) + (hitBoxes[this.facing][0] + hitBoxes[this.facing][2]) / 2, (this.posY >> 8) + hitBoxes[this.facing][1]);
          }
        }

        // A direction above 3 that runs into blockTile has its step undone and walking stops. Only
        // directions 0..3 go on to moveStep.
        if (this.log > 1 && this.facing > 3 && (probeTile1 == this.blockTile || probeTile2 == this.blockTile)) {
          this.posX -= SpriteData[this.facing][0] << 8;
          this.posY -= SpriteData[this.facing][1] << 8;
          this.grabbing = false;
          if (this.carrying) {
            this.actionState = 13;
          } else {
            this.actionState = 0;
          }
          refreshSprite();
        }
        if (this.log > 1 && this.facing < 4 && (probeTile2 == this.blockTile || probeTile1 == this.blockTile || this.blocked))
        {
          moveStep(probeTile1, probeTile2, true);
        }

        if (this.blocked) {
          int hitTile = 0;
          int sideTile;
          if (this.facing == 1)
            sideTile = tileAt((this.posX >> 8) - 13, (this.posY >> 8) - 4);
          else {
            sideTile = tileAt((this.posX >> 8) + 13, (this.posY >> 8) - 4);
          }

          if (sideTile != this.blockTile && probeTile1 != this.blockTile && probeTile2 != this.blockTile)
          {
            this.blocked = false;
          }
        }

        if (this.lockedAim && tileAt(this.posX >> 8, (this.posY >> 8) - 4) != this.blockTile)
        {
          this.lockedAim = false;
        }

        // Moving into a tile beyond gridCols ends the walk through release(true). An enemy hit
        // ends it through release(false).
        if (!this.blocked && probeTile1 > this.gridCols || probeTile2 > this.gridCols || centerTile > this.gridCols)
        {
          release(true);
        }
        else if (checkEnemyHit())
        {
          release(false);
        }
      } else if (move != -1) {
        clearSelection();
        if (!this.blocked) {
          shiftHorizontal(move);
        }
        if (this.blocked && this.facing != move) {
          if (move > 3) {
            if (!this.carrying) {
              this.actionState = 0;
            }
            move = this.facing;
          } else {
            this.facingFlip = (this.facingFlip == 1) ? (byte) 0 : (byte) 1;

            if (this.facing2 == 0) {
              this.limit = (this.facingFlip == 0) ? (short) 153 : (short) 333;
            } else if (this.facing2 == 1) {
              this.limit = (this.facingFlip == 0) ? (short) 20 : (short) 200;
            }

            bounceOff(tileAt((this.posX >> 8) + hitBoxes[move][0], (this.posY >> 8) + hitBoxes[move][1]),
                tileAt((this.posX >> 8) + hitBoxes[move][2], (this.posY >> 8) + hitBoxes[move][3]));
          }
        }

        this.facing = move;
        if (this.carrying) {
          alignHeldItem();
        }
        this.animIndex = (byte) (SpriteData[this.facing][2] + (this.selection + 1) * 4);

        this.poseDrawFlags = SpriteData[this.facing][3];
        syncRoomOffset();
        refreshSprite();
      }

      if (this.carrying) {
        alignHeldItem();
      }
      int xx = this.posX >> 8;
      int yy = this.posY >> 8;
      // Zone rectangles are the even rows of animFrames, from 0 to lastZone * 2. For example, lastZone 3
      // checks rows 0, 2, 4 and 6. activeZone stores the row index, not the zone number.
      for (byte i = 0; i <= this.lastZone * 2; i += 2) {
        if (isInsideRect(xx, yy, this.animFrames[i][0], this.animFrames[i][1], this.animFrames[i][2], this.animFrames[i][3]))
        {
          this.hitZone = -1;
          this.activeZone = i;
          loadRoom();
          break;
        }
      }
      if (this.level.pendingCount > 0) {
        this.level.processPending();
      }
      if (this.gameMode == 2 && this.ownedTools[2] && !this.level.debrisShown && this.level.checkDebris())
      {
        System.out.println("in debris page ");
        this.level.debrisShown = true;
        this.state = 118;
      }

      int xx2 = 0;
      int yy2 = 0;
      switch (this.gameMode) {
      case 1:
        for (int i = 0; i < this.spawnCount; i++) {
          int stripWidth;
          int stripHeight;
          // spawnLinks row: x, y, goal index, length, orientation (0 is a horizontal strip of
          // height 10, otherwise a vertical strip of width 10), then an armed flag. The player box
          // tested is 20 by 32 ending at the feet.
          if (this.spawnLinks[i][4] == 0) {
            stripWidth = this.spawnLinks[i][3];
            stripHeight = 10;
          } else {
            stripWidth = 10;
            stripHeight = this.spawnLinks[i][3];
          }
          if (intersects(this.spawnLinks[i][0], this.spawnLinks[i][1], stripWidth, stripHeight, this.posX >> 8, (this.posY >> 8) - 32, 20, 32) && this.spawnLinks[i][5] == 1)
          {
            if (this.spawnLinks[i][2] == 0 && this.activeGoal == -1) {
              this.activeGoal = this.spawnLinks[i][2];
              this.spawnLinks[i][5] = 0;
              this.lastFlag = 225;
              addItem(225);
              this.busy = true;
            }

            this.activeGoal = this.spawnLinks[i][2];
          }
        }
        break;
      case 2:
        for (int i = 0; i < this.spawnCount; i++) {
          int stripWidth;
          int stripHeight;
          if (this.spawnLinks[i][4] == 0) {
            stripWidth = this.spawnLinks[i][3];
            stripHeight = 10;
          } else {
            stripWidth = 10;
            stripHeight = this.spawnLinks[i][3];
          }
          if (intersects(this.spawnLinks[i][0], this.spawnLinks[i][1], stripWidth, stripHeight, this.posX >> 8, (this.posY >> 8) - 32, 20, 32))
          {
            if (this.spawnLinks[i][2] == 7) {
              if (this.counter == 3 || this.counter == 5 || this.counter == 7)
              {
                this.busy = true;
                this.activeGoal = this.spawnLinks[i][2];
              } else if (this.counter == 4 || this.counter == 6)
              {
                this.busy = false;
              }
            }

            // Link 0 grants item 228 once, and only while counter is still 0. It then disarms the
            // link and advances counter to 1.
            if (this.spawnLinks[i][5] == 1 && this.spawnLinks[i][2] == 0 && this.counter == 0) {
              this.spawnLinks[i][5] = 0;
              this.lastFlag = 228;
              addItem(228);
              this.counter++;
            }
          }
        }
        break;
      default:
        break;
      }

      if (this.goalCount != 0 && this.activeGoal != -1) {
        int xx3 = 0;
        int yy3 = 0;
        switch (this.gameMode) {
        case 1:
          if (this.activeGoal == 4) {
            break;
          }

          // fieldRecords row: x, y, counter value to apply (0 means none), length and orientation.
          // The crossing depth is fixed at 25.
          if (this.fieldRecords[this.activeGoal][4] == 0) {
            if (isInsideRect(xx, yy, this.fieldRecords[this.activeGoal][0], this.fieldRecords[this.activeGoal][1], this.fieldRecords[this.activeGoal][3], 25))
            {
              if (this.activeGoal == 5)
              {
                this.busy = false;
              }
              if (this.activeGoal == 1 && this.counter != 4)
              {
                this.busy = true;
                this.lastFlag = 226;
                addItem(226);
              }

              if (this.fieldRecords[this.activeGoal][2] != 0) {
                if (this.counter == 0) {
                  this.counter = this.fieldRecords[this.activeGoal][2];
                  this.lastFlag = 438;
                  removeItem(225);
                  this.busy = false;
                  this.activeGoal = -1;
                } else if (this.counter == 1) {
                  this.counter = this.fieldRecords[this.activeGoal][2];
                }
              }
              if (this.activeGoal == 0) {
                this.activeGoal = 7;
                this.busy = true;
              } else if (this.goalCount > this.activeGoal && this.activeGoal != 5 && this.activeGoal != -1)
              {
                this.activeGoal++;
              }
            }
          }
          else if (isInsideRect(xx, yy, this.fieldRecords[this.activeGoal][0], this.fieldRecords[this.activeGoal][1], 25, this.fieldRecords[this.activeGoal][3]))
          {
            if (this.fieldRecords[this.activeGoal][2] != 0) {
              if (this.counter == 0) {
                this.counter = this.fieldRecords[this.activeGoal][2];
                this.lastFlag = 438;
                removeItem(225);
                this.busy = false;
                this.activeGoal = -1;
              } else if (this.counter == 1) {
                this.counter = this.fieldRecords[this.activeGoal][2];
              } else {
                this.counter = this.fieldRecords[this.activeGoal][2];
                this.lastFlag = 438;
              }
            }

            if (this.activeGoal == 0) {
              this.activeGoal = 7;
              this.busy = true;
            } else if (this.activeGoal == 3 && this.counter == 2) {
              this.activeGoal = 5;
            } else if (this.goalCount > this.activeGoal && this.activeGoal != -1) {
              if (this.activeGoal == 6) {
                this.activeGoal = 2;
              } else {
                this.activeGoal++;
              }
            }
          }
          break;
        case 2:
          if (this.fieldRecords[this.activeGoal][4] == 0) {
            this.goalX = this.fieldRecords[this.activeGoal][0];
            this.goalY = this.fieldRecords[this.activeGoal][1];
            this.goalW = this.fieldRecords[this.activeGoal][3];
            this.goalH = 25;
            if (isInsideRect(xx, yy, this.fieldRecords[this.activeGoal][0], this.fieldRecords[this.activeGoal][1], this.fieldRecords[this.activeGoal][3], 25))
            {
              if (this.activeGoal == 1 && this.counter >= 10)
              {
                // Counter 10 or more at goal 1 branches on the owned items in ownedTools slots 1 and
                // 2.
                System.out.println("hello in incinerate 111111");
                if (this.ownedTools[1]) {
                  if (this.ownedTools[2]) {
                    this.activeGoal = 2;
                  } else {
                    this.activeGoal = 15;
                  }
                }
                else
                {
                  this.activeGoal = 11;
                }
              } else {
                if (this.fieldRecords[this.activeGoal][2] != 0) {
                  this.counter = this.fieldRecords[this.activeGoal][2];
                }
                if (this.activeGoal == 7) {
                  if (this.counter == 3) {
                    this.activeGoal = 2;
                    this.busy = true;
                  } else if (this.counter == 5) {
                    this.activeGoal = 3;
                    this.busy = true;
                  } else if (this.counter == 7) {
                    this.activeGoal = 4;
                    this.busy = true;
                  } else if ((this.counter == 15 || this.counter == 16 || this.counter == 17) && !this.ownedTools[1])
                  {
                    this.activeGoal = 15;
                    this.busy = true;
                  }
                } else if (this.activeGoal == 5 && this.counter == 9) {
                  this.activeGoal = 0;
                  this.busy = true;
                  this.activeGoal = -1;
                } else if (this.activeGoal == 9) {
                  this.activeGoal = -1;
                  this.busy = false;
                } else if (this.activeGoal == 12 || this.activeGoal == 17) {
                  System.out.println("in incinerate 12   ");
                } else if (this.goalCount > this.activeGoal) {
                  this.activeGoal++;
                }
              }

              System.out.println("currentGoalIndex =" + this.activeGoal);
              System.out.println("goalCompleted =" + this.counter);
            }
          }
          else
          {
            this.goalX = this.fieldRecords[this.activeGoal][0];
            this.goalY = this.fieldRecords[this.activeGoal][1];
            this.goalW = 25;
            this.goalH = this.fieldRecords[this.activeGoal][3];
            if (isInsideRect(xx, yy, this.fieldRecords[this.activeGoal][0], this.fieldRecords[this.activeGoal][1], 25, this.fieldRecords[this.activeGoal][3]))
            {
              if (this.activeGoal == 2) {
                int val = 0;
                boolean alreadyQueued = false;
                // queue holds at most 10 entries and ends at the first -1. The scan stops item 230
                // from being added again while 230 or 233 is already queued.
                for (byte j = 0; j < 10 && this.queue[j] != -1; j++) {
                  if (this.queue[j] == 230 || this.queue[j] == 233) {
                    alreadyQueued = true;
                    break;
                  }
                }

                // Item 230 is queued only when it is not already queued and no debris has been
                // destroyed yet.
                if (!alreadyQueued && this.level.debrisDestroyed == 0) {
                  this.lastFlag = 230;
                  addItem(230);
                }
                if (this.fieldRecords[this.activeGoal][2] != 0) {
                  this.counter = this.fieldRecords[this.activeGoal][2];
                }
                if (this.ownedTools[2]) {
                  System.out.println("debrisDestroyed....11=" + this.level.debrisDestroyed);
                  if (this.level.debrisDestroyed > 0) {
                    System.out.println("debrisDestroyed....2222=" + this.level.debrisDestroyed);
                    this.busy = true;
                    this.activeGoal = 3;
                  } else {
                    System.out.println("debrisDestroyed....34444=" + this.level.debrisDestroyed);
                    this.busy = false;
                    this.activeGoal = -1;
                  }
                }
                else {
                  this.activeGoal = 10;
                  this.busy = true;
                }
              }
              else if (this.activeGoal != 7) {
                if ((this.activeGoal == 0 || this.activeGoal == 4) && this.counter == 9)
                {
                  this.activeGoal = 8;
                  this.busy = true;
                } else if (this.activeGoal == 5 && this.counter == 10) {
                  this.activeGoal = 9;
                  this.busy = true;
                } else {
                  if (this.activeGoal == 3) {
                    this.busy = false;
                  }
                  if (this.fieldRecords[this.activeGoal][2] != 0) {
                    this.counter = this.fieldRecords[this.activeGoal][2];
                  }
                  if (this.activeGoal == 10 && this.ownedTools[1]) {
                    this.activeGoal = 15;
                  }
                  if (this.goalCount > this.activeGoal) {
                    System.out.println("incinerate   4444 ");
                    this.activeGoal++;
                  }
                }
              }
              System.out.println("currentGoalIndex =" + this.activeGoal);
              System.out.println("goalCompleted =" + this.counter);
            }
          }
          break;
        default:
          break;
        }
      }

      this.level.update();
      break;
    }
    case 2: {
      // Post-increment, so the melee hit for selection 0 is issued exactly once, on the third
      // frame of the attack.
      if (this.log++ == 2 && this.selection == 0) {
        this.damageTaken = 0;
        if (!this.hasTarget) {
          if (this.aiming) {
            issueCommand(1, this.posX >> 8, this.posY >> 8, 1, -1);
          }
          else
            issueCommand(1, this.posX >> 8, this.posY >> 8, 0, -1);
        }
        else if (this.entities[this.tracedEntityId][4] == 75 && this.entities[this.tracedEntityId][6] == 1 && this.entities[this.tracedEntityId][2] == 0)
        {
          this.bonusFlag = -1;
          setAnimation(getEffectType(this.entities[this.tracedEntityId][10]), getEffectFrame(this.entities[this.tracedEntityId][10]), this.entities[this.tracedEntityId][8]);
          this.startTime = 0L;
          this.entities[this.tracedEntityId][2] = 5;
        }
        this.actionState = 9;
        this.dirty = false;
        drainEnergy(25);
      }

      int throwFrame = 3;
      if (this.selection == 4 || this.selection == 5) {
        throwFrame = 1;
      }
      int holdCount = 0;
      // For selection 5, each fire press re-arms pendingThrow, so one shot goes per press while
      // anything stays loaded.
      if (isZeroPressed && this.bonus > 0 && this.selection == 5) {
        this.pendingThrow = true;
      }

      if (flushFrame() && holdCount == 0 && (this.selection != 5 || this.pendingThrow)) {
        // A projectile leaves only on the animation frame given by throwFrame: frame 1 for
        // selections 4 and 5, otherwise frame 3.
        if (this.pendingThrow && getAnimFrame(0) == throwFrame && this.selection != 3 && this.selection != 2 && this.selection != 0)
        {
          this.pendingThrow = false;
          int shotKind = this.attackStyle + 1;

          if (this.selection == 1 || this.selection == 0) {
            drainEnergy(25);
          }

          // Each shot uses one loaded unit. At zero the slot is released and no further shots are
          // armed.
          if (this.attackStyle > 3) {
            this.bonus--;
            if (this.bonus == 0) {
              this.pendingThrow = false;
              repaintScreenFrames(22);
            }
          }

          if (!this.hasTarget) {
            if (this.aiming) {
              issueCommand(shotKind, this.posX >> 8, this.posY >> 8, 1, -1);
            }
            else
              issueCommand(shotKind, this.posX >> 8, this.posY >> 8, 0, -1);
          }
        }
      } else {
        if (this.selection == 2 && this.aiming) {
          String oldText = this.debugText;
          this.debugText = oldText + "5 ";
          disableInput();
          clearSelection();
          repaintScreenFrames(19);

          this.actionState = 5;

          if (this.hasCarried) {
            // A carried slot is turned into a new entity at index entryCount. slots holds
            // fixed-point coordinates, hence the shift. activeIndex is then moved to the new
            // entity.
            this.entities[this.entryCount][0] = (short) (this.slots[this.activeIndex][2] >> 8);
            this.entities[this.entryCount][1] = (short) (this.slots[this.activeIndex][3] >> 8);

            this.entities[this.entryCount][4] = 21;
            this.entities[this.entryCount][5] = 20;
            this.entities[this.entryCount][3] = 1;
            this.entities[this.entryCount][10] = 2;

            releaseSlot(this.activeIndex);
            removeFromQueue(this.activeIndex);
            this.activeIndex = this.entryCount;
            this.hasCarried = false;
          }
          this.entities[this.activeIndex][2] = 3;
          moveTowardTarget();
        } else if (this.selection != 3) {
          this.pendingThrow = false;
          this.actionState = 0;

          if (this.hasWait == 0 && this.selection > 3 && this.timers[this.attackStyle] > 0 && this.bonus <= 0)
          {
            this.lockCount = 20;
            this.hasWait = 1;
            this.reloadKind = 0;
          }
          repaintScreenFrames(20);
        } else if (this.selection == 3) {
          this.actionState = 0;
          repaintScreenFrames(21);
        }
        refreshSprite();
      }

      short[] aimRect = new short[5];
      getAttackBox(aimRect, 0, 0);
      // Melee selection 3 damages at most one actor per swing, and only on a frame whose attack
      // box is active (aimRect[4] equal to 1). The actor box is 17 by 23 ending at its feet.
      if (this.pendingThrow && this.selection == 3 && aimRect[4] == 1)
      {
        aimRect[0] += (short) (this.posX >> 8);
        aimRect[1] += (short) (this.posY >> 8);
        int dis = 0;
        if (this.interactEntity == -1 || this.entities[this.interactEntity][3] != 18) {
          for (byte enemyIndex = 0; enemyIndex < this.actorCount; enemyIndex++) {
            byte index = this.actorIds[enemyIndex];
            // Only actors with a type of 10 or more, or a nonzero column 4, can be hit.
            if ((this.level.objects[index][0] >= 10 || this.level.objects[index][4] != 0)
                && intersects(aimRect[0], aimRect[1], aimRect[2], aimRect[3], this.level.objects[index][2] + dis, this.level.objects[index][3] - 23, 17, 23)) {
              damageEntity(index, 4);
              break;
            }
          }
        } else {
          if (this.pendingAction == 90 || this.pendingAction == 89) {
            this.pendingAction = -1;
          }
          this.entities[this.interactEntity][2] = 1;
          this.startTime = 0L;
        }

        this.pendingThrow = false;
      }
      break;
    }
    case 3:
      if (!flushFrame()) {
        this.actionState = 0;
        refreshSprite();
      }
      break;
    case 4:
      if (!flushFrame()) {
        stopMusic();
        this.state = 70;
      }
      break;
    case 5:
      // Pre-decrement: the pulled entity moves by stepDx and stepDy once per frame until the
      // countdown runs out. Then carrying starts and the countdown is reset to 30 for the next
      // pull.
      if (--this.countdown2 <= 0) {
        alignHeldItem();
        this.hitCount = 100;
        drainEnergy(10);
        this.actionState = 13;
        this.carrying = true;
        // Entities with column 5 equal to 20, which includes those created from a carried slot
        // above, start a bonus timer of 200 when picked up.
        if (this.entities[this.activeIndex][5] == 20) {
          this.fuseTimer = 200;
        }
        this.entities[this.activeIndex][2] = 4;
        this.countdown2 = 30;
        enableInput();
        refreshSprite();
        break;
      }
      this.entities[this.activeIndex][0] += this.stepDx;
      this.entities[this.activeIndex][1] += this.stepDy;
      break;
    case 6:
      this.fuseTimer = 0;
      drainEnergy(10);
      this.actionState = 8;
      // Throwing the carried entity always costs 10 energy and marks the entity with state 1.
      repaintScreenFrames(26);
      if (this.aiming)
        issueCommand(3, this.posX >> 8, this.posY >> 8, 1, this.activeIndex);
      else {
        issueCommand(3, this.posX >> 8, this.posY >> 8, 0, this.activeIndex);
      }
      refreshSprite();
      this.entities[this.activeIndex][2] = 1;
      clearSelection();
      break;
    case 8:
      if (!flushFrame()) {
        this.actionState = 0;
        this.carrying = false;
        refreshSprite();
      }
      break;
    case 9:
      if (!flushFrame()) {
        this.actionState = 0;
        refreshSprite();
      }
      break;
    case 11:
      // Leaves this state when left is held, or after the counter passes 30. frameCount advances
      // only on frames without left held, so from 0 the change comes on the 32nd such frame.
      // frameCount is not reset here.
      if (!isLeftHeld() && this.frameCount++ <= 30) {
        break;
      }

      this.actionState = 12;
      refreshSprite();
      queueAction(4, 4);
      break;
    case 12:
      if (!flushFrame()) {
        this.actionState = 0;
        refreshSprite();
      }
      break;
    default:
      break;
    }
    getFrameBounds(this.spriteSheets[0], 0, this.posX >> 8, this.posY >> 8, this.poseDrawFlags, this.bounds);
    this.playerCenterX = this.bounds[0] + this.bounds[2] / 2;
    this.playerCenterY = this.bounds[1] + this.bounds[3] / 2;

    // Scroll while walking has lasted more than two frames, or when a 20 by 20 box around the
    // sprite centre is outside the view.
    if (this.log > 2 || !isInView(this.playerCenterX - 10, this.playerCenterY - 10, 20, 20)) {
      updateScroll();
    }
  }
	private static final int MAX_CAPACITY = 500;
	public byte hurtTimer = 0;
	public byte chargeTimer = 0;
	public boolean holding = false;
	public byte holdKind = 0;
	public byte holdIndex = 0;
	public boolean attacking = false;
	public short recoveryTimer = 0;
	public byte verticalSpeed = 0;
	public boolean airborne = false;
	public short focusId = 0;
	public short homeX = 0;
	public short homeY = 0;
	public short offsetX = 0;
	public short offsetY = 0;
	public short[][] pathTable = new short[12][3];
	public short limitX = 0;
	public short limitY = 0;
	public byte scrollMode = 0;
	public byte inventoryMode = 0;
	public byte stepDx2 = 0;
	public byte stepDy2 = 1;
	public boolean grounded = true;
	public byte groundTimer = 3;
	public short focusTarget = -1;
	public byte lastPhase;
	public short lastSwitch = -1;
	public int carry;
	public short[] slopesUpLeft;
	public short[] slopesDownLeft;
	public byte pathCount;
	public boolean frozenOrigin;

	// Moves the player to the next teleport point and resets the movement state.
	public void loadRoom() {
		enableInput();
		focusIndex = -1;
		verticalSpeed = -15;
		recoveryTimer = 44;
		boolean syncNeeded = false;
		holding = false;
		blocked = false;
		
		if(gameMode == 1) {
			if (activeZone == 8) {
				activeGoal = 6;
			}
			else if (activeZone == 6) {
				activeGoal = 1;
				busy = false;
				facing = 1;
				syncNeeded = true;
			} 
			else if(activeZone == 2) {
				syncNeeded = true;
				facing = 0;
			}
		}
		else if (this.gameMode == 2) {
			System.out.println("nextTeleport " + activeZone);
			if (this.activeZone == 0) {
				if (this.activeGoal == 1 || this.activeGoal == 8) {
					this.activeGoal = 0;
				}
			}
			else if (this.activeZone == 2) {
				if ((this.activeGoal == 6 && this.counter == 8) || this.activeGoal == 9) {
					System.out.println("nextTeleport 11111" + activeZone);
					this.activeGoal = 5;
					this.busy = true;
				}
			}
			else if (this.activeZone == 4) {
				this.facing = 1;
				syncNeeded = true;
				if ((this.activeGoal == 5 || this.activeGoal == 8)
						&& (this.counter == 8 || this.counter == 9)) {
					System.out.println("nextTeleport 22222" + activeZone);
					this.activeGoal = 4;
					this.busy = true;
				}
			}
			else if (this.activeZone == 14) {
				if ((this.activeGoal == 2 || this.activeGoal == 3 || (this.activeGoal >= 11 && this.activeGoal <= 15))
						&& this.busy) {
					System.out.println("nextTeleport 333333" + activeZone);
					this.activeGoal = 1;
				}
				if (this.activeGoal == 4 && this.busy) {
					System.out.println("helllo pat.r ");
					this.activeGoal = 5;
				}
				syncNeeded = true;
				this.facing = 2;
			}
			else if (this.activeZone == 8) {
				if ((this.counter == 15 || this.counter == 16 || this.counter == 17)
						&& !this.ownedTools[2]) {
					System.out.println("nextTeleport 444444" + activeZone);
					this.activeGoal = 15;
					this.busy = true;
				}
			} 
			else {
				clampView();
			}
			refreshSprite();
		}
		if (syncNeeded) {
			syncRoomOffset();

			offsetX = homeX;
			offsetY = homeY;
			clampView();
		}
		inventoryMode = (byte) animFrames[activeZone][4];
		// A mode with no pathTable row sets scrollMode to -1 and leaves limitX and limitY
		// unchanged.
		if (inventoryMode < pathCount) {
			limitX = pathTable[inventoryMode][0];
			limitY = pathTable[inventoryMode][1];
			scrollMode = (byte) pathTable[inventoryMode][2];
		} else {
			scrollMode = -1;
		}

		// The table step is doubled, so a stored step of 3 gives 6.
		stepDx2 = (byte) (animFrames[activeZone][5] * 2);
		stepDy2 = (byte) (animFrames[activeZone][6] * 2);

		activeZone++;
		// Each teleport uses two rows of animFrames: the current row gives the inventory mode and
		// step, the next row gives the destination. Starting at zone 2, row 2 sets the mode, row 3
		// sets the position and the zone ends at 4.
		this.posX = animFrames[activeZone][0] << 8;
		this.posY = animFrames[activeZone][1] << 8;

		for (int i = 0; i < actorCount; i++) {
			byte actor = actorIds[i];
		}

		activeZone++;

		// The second increment can reach 24. Clamping to 23 keeps the next call's
		// animFrames[activeZone] lookup inside the 24 rows.
		if (activeZone >= 24) {
			activeZone = 23;
		}
		
		// State 4 is the death state set in takeDamage, and a teleport never leaves it.
		if (carrying && actionState != 4) {
			actionState = 13;
		} else if (actionState != 4) {
			actionState = 0;
		}

		clampView();
		refreshSprite();
		repaintScreenFrames(27);
		clampView();

		enableInput();
		attacking = false;

	}

	// Places the carried entity relative to the player for the current facing.
	public void alignHeldItem() {
		if (activeIndex < 0) {
			return;
		}
		int dir = SpriteData[facing][2];
		// HeldOffsets holds one x,y pair per selection, so selection must not be negative here.
		entities[activeIndex][0] = (short) ((posX >> 8)
				+ HeldOffsets[SpriteData[dir][2]][selection * 2]);
		entities[activeIndex][1] = (short) ((posY >> 8)
				+ HeldOffsets[SpriteData[dir][2]][selection * 2 + 1]);
		int[] bounds = new int[4];
		
		getFrameBounds(spriteSheets[entities[activeIndex][10]],
				getEffectFrame(entities[activeIndex][10]),
				entities[activeIndex][5], 0, bounds);
		// Direction 0 moves the item left by bounds[2], and directions 2 and 3 move it left by
		// half of that.
		switch (dir) {
		case 0:
			entities[activeIndex][0] -= bounds[2];
			break;
		case 2:
			entities[activeIndex][0] -= (bounds[2] >> 1);
			break;
		case 3:
			entities[activeIndex][0] -= (bounds[2] >> 1);
			break;
		default:
			break;
		}
	}

	public void syncRoomOffset() {
		// lastDir starts at -1, so the first call always runs. Later calls only act when facing
		// changes.
		if (lastDir == facing) {
			return;
		}
		lastDir = facing;
		// fadeStep moves between 4 and 7 only.
		if (fadeStep == 4) {
			if ((SpriteData[facing][2] == 3 && offsetY != SpriteData[0x02][5])
					|| ((SpriteData[facing][2] == 0 || SpriteData[facing][2] == 1) && offsetY == SpriteData[0x03][5])) {
				fadeStep = 7;
			}
		} else if (fadeStep == 7 && SpriteData[facing][2] == 2) {
			fadeStep = 4;
		}
		// While frozenOrigin is set, the home point keeps its old value.
		if (!frozenOrigin) {
			homeX = (short) SpriteData[facing][4];
			homeY = (short) SpriteData[facing][5];
		}
	}

	public void shiftHorizontal(int newDir) {
		switch (facing) {
		case 0x08:
		case 0x09:
		case 0x00:
		case 0x0C:
			if (newDir == 1) {
				posX += 2304; // 9 * 256
			} else if (newDir == 2 || newDir == 3) {
				posX += 1536; // 6 * 256
			}
			break;
		case 0x0B:
		case 0x0A:
		case 0x01:
		case 0x0D:
			if (newDir == 0) {
				posX += -9 * 256;
			} else if (newDir == 2 || newDir == 3) {
				posX += -3 * 256;
			}
			break;
		case 0x06:
		case 0x07:
		case 0x02:
		case 0x0F:
			if (newDir == 0) {
				posX += -6 * 256;
			} else if (newDir == 1) {
				posX += 3 * 256;
			}
			break;
		case 0x03:
		case 0x04:
		case 0x05:
		case 0x0E:
			if (newDir == 0) {
				posX += -6 * 256;
			} else if (newDir == 1) {
				posX += 3 * 256;
			}
			break;
		}
	}

	/**
	 * The 16 comes off the raw fixed-point value, before any >> 8.
	 */
	public int getAdjustedX() {
		int posX = this.posX;
		switch (facing) {
		case 1:
		case 10:
		case 11:
		case 13:
			posX -= 16;
			break;
		}
		return posX;
	}

	// false when an active actor of type 12 or above overlaps the given rectangle
	public boolean isClear(int x, int y, int rectWidth, int rectHeight) {
		for (byte i = 0; i < actorCount; i++) {
			byte actor = actorIds[i];
			if (level.actors[actor][0] < 12 || level.actors[actor][4] == 0) {
				continue;
			}
			int[] bounds = new int[4];
			getFrameBounds(spriteSheets[SHEET_BY_TYPE[level.actors[actor][0]]],
					75 + actor, level.actors[actor][2], level.actors[actor][3], 0, bounds);
			// The anchor test also counts an actor whose anchor is inside the rectangle even when
			// its frame bounds miss.
			if (intersects(bounds[0], bounds[1], bounds[2], bounds[3],
					x, y, rectWidth, rectHeight) || isInsideRect(level.actors[actor][2],
					level.actors[actor][3], x, y, rectWidth, rectHeight)) {
				return false;
			}
		}
		return true;
	}
		
	// true when an active actor overlaps the player's hit box; remembers the enemy that was hit
	public boolean checkEnemyHit() {
		boolean hitFound = false;
		for (byte i = 0; i < actorCount; i++) {
			byte actor = actorIds[i];
			if (level.actors[actor][4] == 0) {
				continue;
			}
			// Each actor's box is 15 by 10 pixels, sitting just above its anchor. Checking stops
			// at the first overlap, and an actor of type 12 or above counts without changing
			// forcedTarget.
			if (intersects(level.actors[actor][2] + 0,
					level.actors[actor][3] - 10, 15, 10, (getAdjustedX() >> 8) + HitBoxes[facing][4], (posY >> 8)
							+ HitBoxes[facing][5], HitBoxes[facing][6], HitBoxes[facing][7])) {
				hitFound = true;
				if (level.actors[actor][0] < 12) {
					forcedTarget = actor;
				}
			}
			if (hitFound) {
				return hitFound;
			}
		}
		return hitFound;		
	}

	public byte pickMoveAction() {
		boolean holdU = checkAction(0);
		boolean holdR = checkAction(2);
		boolean holdD = checkAction(3);
		boolean holdL = checkAction(1);
		boolean combo = false;

		// Inputs 4 to 7 stand in for up, left, right and down, and they switch to the
		// direction-dependent actions.
		if (!holdU && checkAction(4)) {
			combo = true;
			holdU = true;
		}
		if (!holdL && checkAction(5)) {
			combo = true;
			holdL = true;
		}
		if (!holdR && checkAction(6)) {
			combo = true;
			holdR = true;
		}
		if (!holdD && checkAction(7)) {
			combo = true;
			holdD = true;
		}

		// moving away from the held object lets go of it
		if (holding && (holdU || holdL)) {
			if (holdKind == 0) {
				// holdIndex points at an x value, with its y at holdIndex + 1. The hold ends once
				// the player point (5 pixels right of posX) leaves a 40 by 40 box starting 10
				// pixels above the object.
				if (!isInsideRect(
						(posX >> 8) + 5,
						posY >> 8,
						slopesUpLeft[holdIndex], slopesUpLeft[holdIndex + 1] - 10,
						40, 40)) {
					holding = false;
				}
			} else {
				if (!isInsideRect(
						(posX >> 8) + 5,
						posY >> 8,
						slopesDownLeft[holdIndex], slopesDownLeft[holdIndex + 1] - 10,
						40, 40)) {
					holding = false;
				}
			}
		}

		if (blocked || holding) {
			holdL = false;
			holdU = false;
		}
		if (lockedAim) {
			holdR = false;
			holdD = false;
		}
		int action = -1;
		int phase = 0;
		// Priority is up, then left, right, down. Up is ignored while airborne, so left, right or
		// down can still be chosen. With nothing chosen the result is -1.
		if (holdU && !airborne) {
			if (phase == 0 && !combo) {
				action = 3;
			} else {
				switch (SpriteData[facing][2]) {
				case 0:
					action =8;
					break;
				case 1:
					action =10;
					break;
				case 2:
					action =15;
					break;
				case 3:
					action = 3;
					break;
				}
			}
		} else {
			if (holdL) {
				if (phase == 0 && !combo) {
					action =2;
				} else {
					switch (SpriteData[facing][2]) {
					case 0:
						action =9;
						break;
					case 1:
						action =11;
						break;
					case 2:
						action =2;
						break;
					case 3:
						action =14;
						break;
					}
				}
			} else {
				if (holdR) {
					if (phase == 0 && !combo) {
						action =0;
					} else {
						switch (SpriteData[facing][2]) {
						case 0:
							action =0;
							break;
						case 1:
							action =13;
							break;
						case 2:
							action =6;
							break;
						case 3:
							action =4;
							break;
						}
					}
				} else if (holdD) {
					if (phase == 0 && !combo) {
						action = 0x01;
					} else {
						switch (SpriteData[facing][2]) {
						case 0:
							action =12;
							break;
						case 1:
							action =1;
							break;
						case 2:
							action =7;
							break;
						case 3:
							action =5;
							break;
						}
					}
				} 
			}
		}
		return (byte) action;
	}

	public boolean heal(int amount) {
		// Returns false only at exactly maxHealth. 95 healed by 20 stops at 100 and returns true.
		if (playerHealth == maxHealth) {
			return false;
		}
		playerHealth += amount;
		if (playerHealth > maxHealth) {
			playerHealth = maxHealth;
		}
		return true;
	}

	public void restoreEnergy(int amount) {
		energy += amount;
		if (energy > maxEnergy) {
			energy = maxEnergy;
		}
	}

	public void addCash(int amount) {
		// Message 17 shows when the cap was already reached before adding, and the value still
		// ends at 500.
		if (cash >= MAX_CAPACITY) {
			startMessage(17);
		}

		cash += amount;

		if (cash > MAX_CAPACITY) {
			cash = MAX_CAPACITY;
		}
	}

	public final void drainEnergy(int cost) {
		energy -= cost;
		if (energy < 0) {
			energy = 0;
		}
	}

	// hurts the player; with flag 13 set the attacker is hit back
	public final void strikeEntity(int amount, int master) {
		// States 11 and 12 ignore the hit completely, including the counter-hit.
		if (actionState == 11 || actionState == 12) {
			return;
		} else if (hasFlag(13)) {
			damageEntity(master, 17);
			if (level.actors[master][5] > 0) {
				// A live attacker is also frozen (amount 1) on about one roll in 23.
				if (randomRange(0, 2000) % 23 == 0) {
					damageEntity(master, 1);
				}
			}
		}
		takeDamage(amount, false);
	}

	public final void takeDamage(int damageBase, boolean onBuilding) {
		if (hasFlag(12)) {
			// Integer cut of 20 percent, so 37 becomes 37 - 7 = 30.
			damageBase = damageBase - (damageBase * 20) / 100;
		}
		// playerHealth only drops while grounded is false. A hit then sets grounded again unless
		// actionState is 3 or 4, so a following hit costs nothing until grounded is cleared
		// elsewhere.
		if (!grounded) {
			playerHealth -= damageBase;
		}

		hurtTimer = 10;
		if (actionState != 4 && actionState != 3) {
			if (!grounded) {
				grounded = true;
				groundTimer = 3;
			}
		}
		if (playerHealth <= 0) {
			// State 4 is entered only once, so input is disabled and the selection is cleared a
			// single time.
			if (actionState != 4) {
				recoveryTimer = 0;
				attacking = false;
				fuseTimer = 0;
				// Dying in a carrying state drops the carried entity. activeIndex must be valid
				// here, and kind 20 is marked 1 instead of 0.
				if (actionState == 13 || actionState == 14 || actionState == 10
						|| actionState == 6) {
					carrying = false;
					if (entities[activeIndex][5] != 20) {
						entities[activeIndex][2] = 0;
					} else {
						entities[activeIndex][2] = 1;

					}
				}
				playerHealth = 0;
				actionState = 4;
				
				debugText = debugText + "6 ";
				disableInput();
				refreshSprite();
				clearSelection();
			}
			return;
		}

	}

	public final void damageEntity(int target, int amount) {
		// A hit does nothing on the focus target while its field 34 is 0, or in mode 2 on an actor
		// whose field 17 is 14.
		if ((target != focusTarget || level.actors[target][34] != 0)
				&& (gameMode != 2 || level.actors[target][17] != 14)) {
			if (attackStyle < 0) {
			}

			switch (amount) {
			case 1:
			case 12:
				// Amount 12 applies damage before freezing, while amount 1 freezes without damage.
				if (amount == 12) {
					computeDamage(target, amount);
				}
				if (level.actors[target][5] <= 0) {
					killEntity(target);
					return;
				}
				if (level.actors[target][0] < 9 && level.actors[target][4] != 27) {
					level.setState(target, 27);
					int frame = 36 + level.actors[target][16]
							+ level.frameBase(target);
					setAnimation(75 + target,
							level.spriteOf(target),
							frame);
					if (level.actors[target][0] < 9) {
						System.out.println("splicerFreeze:" + freezeCount);
						// freezeCount rises to at most 3. Only the first two freezes set field 36
						// to -1, and only the first queues action 104 in mode 1.
						if (freezeCount <= 2) {
							freezeCount++;
							if (freezeCount == 1) {
								if (gameMode == 1) {
									pendingAction = 104;
								}
							}
							if (freezeCount <= 2) {
								level.actors[target][36] = -1;
							}
						}
					}
					int effectFrame = 0;
					// The effect frame base depends on type (0, 1 to 7, or 8) plus direction field
					// 16. Marked actors in mode 1 use 40, 56 or 48; the rest use 36, 52 or 44 and
					// have field 1 reset.
					if (gameMode == 1 && level.actors[target][36] == -1) {
						if (level.actors[target][0] == 0) {
							effectFrame = 40 + level.actors[target][16];
						} else if (level.actors[target][0] > 0
								&& level.actors[target][0] < 8) {
							effectFrame = 56 + level.actors[target][16];
						} else if (level.actors[target][0] == 8) {
							effectFrame = 48 + level.actors[target][16];
						}
						setAnimation(110 + target,
								9216, effectFrame);
					} else {
						level.actors[target][1] = 0;
						if (level.actors[target][0] == 0) {
							effectFrame = 36 + level.actors[target][16];
						} else if (level.actors[target][0] > 0
								&& level.actors[target][0] < 8) {
							effectFrame = 52 + level.actors[target][16];
						} else if (level.actors[target][0] == 8) {
							effectFrame = 44 + level.actors[target][16];
						}
						setAnimation(110 + target,
								9216, effectFrame);
					}
					level.actors[target][37] = -4;
					queueTimer(29, level.actors[target][2] - 0 << 8,
							level.actors[target][3] << 8, 110 + target,
							target, effectFrame);
				}
				break;
			case 2:
			case 13:
				if (level.actors[target][0] < 9) {
					// A target already knocked back (field 37 from -1 to -3) takes no second
					// knockback.
					if (level.actors[target][37] == -1
							|| level.actors[target][37] == -2
							|| level.actors[target][37] == -3) {
						return;
					}
					if (amount == 13) {
						computeDamage(target, amount);
					}
					if (level.actors[target][5] <= 0) {
						killEntity(target);
						return;
					}
					if (level.actors[target][4] == 27) {
						level.actors[target][37] = -1;
					} else {
						level.actors[target][37] = -3;
					}

					if (level.actors[target][37] == -1
							|| level.actors[target][37] == -3) {
						if (level.actors[target][11] == 7) {
							if (level.mode == 0) {
								level.actors[target][6] = (short) angleTo(
										(posX >> 8) - 16, posY >> 8,
										level.actors[target][2],
										level.actors[target][3], 1);
								// Angles in (45,135] face 0, (135,225] face 3, (225,315] face 2,
								// and the rest face 1. An angle of exactly 0 leaves field 16 as it
								// was.
								if (level.actors[target][6] <= 135
										&& level.actors[target][6] > 45) {
									level.actors[target][16] = 0;
								} else if (level.actors[target][6] > 135
										&& level.actors[target][6] <= 225) {
									level.actors[target][16] = 3;
								} else if (level.actors[target][6] > 225
										&& level.actors[target][6] <= 315) {
									level.actors[target][16] = 2;
								} else if ((level.actors[target][6] > 315 && level.actors[target][6] <= 360)
										|| (level.actors[target][6] > 0 && level.actors[target][6] <= 45)) {
									level.actors[target][16] = 1;
								}
								level.setState(target, 28);
								// The actor's own coordinate cancels out, so fields 24 and 25 hold
								// the player's pixel position.
								level.actors[target][24] = (short) ((posX >> 8)
										- level.actors[target][2] + level.actors[target][2]);
								level.actors[target][25] = (short) ((posY >> 8)
										- level.actors[target][3] + level.actors[target][3]);
								level.actors[target][1] = 0;
							} else {
								if (level.actors[target][12] == -11
										&& Math.abs(level.actors[target][10]) < level.chaseLimit) {
									level.actors[target][4] = 36;
									level.actors[target][16] = 0;
									setAnimation(75 + target,
											level.spriteOf(target),
											(16 + level.frameBase(target)) + level.actors[target][16]);
								} else if (level.actors[target][12] == -11
										&& Math.abs(level.actors[target][10]) >= level.chaseLimit) {
									level.actors[target][12] = -12;
									level.actors[target][16] = 3;
									level.actors[target][4] = 36;
									setAnimation(75 + target,
											level.spriteOf(target),
											(16 + level.frameBase(target)) + level.actors[target][16]);
									level.actors[target][10] = 0;
								}

								else if (level.actors[target][12] == -12) {
									level.actors[target][4] = 36;
									level.actors[target][16] = 3;
									setAnimation(75 + target,
											level.spriteOf(target),
											(16 + level.frameBase(target)) + level.actors[target][16]);
								}
								
							}

						} else {
							level.setState(target, 4);
							int frame = 16 + level.actors[target][16]
									+ level.frameBase(target);
							setAnimation(75 + target,
									level.spriteOf(target),
									frame);
						}
					}

					int frame = 0;
					if (level.actors[target][0] == 0) {
						frame = 1 + level.actors[target][16];
					} else if (level.actors[target][0] > 0 && level.actors[target][0] < 8) {
						frame = 5 + level.actors[target][16];
					} else if (level.actors[target][0] == 8) {
						frame = 5 + level.actors[target][16];
					}
					setAnimation(106 + target,
							9216, frame);
					queueTimer(
							28,
							level.actors[target][2] << 8,
							level.actors[target][3] << 8, 106 + target,
							target, frame);
				}
				break;
			default:
				// Amounts 19 to 22 take DAMAGE entries 0 to 3 and skip the table formula.
				if (amount >= 19 && amount <= 22) {
					level.actors[target][5] -= DAMAGE[amount - 19];
				} else if (amount != 2) {
					computeDamage(target, amount);
				}
				if (level.actors[target][5] <= 0) {
					killEntity(target);
				} else if (((level.actors[target][0] < 9 && level.actors[target][4] != 8)
						|| (level.actors[target][0] > 9 && level.actors[target][4] != 2)) && amount != 1) {
					level.setState(target, 8);
					level.nextNode[target] = -1;
					level.nodeStep[target] = 0;
					if ((level.actors[target][11] == 5 || level.actors[target][11] == 0)
							&& (((level.actors[target][11] == 5 || level.actors[target][11] == 6
									|| level.actors[target][11] == 8 || level.actors[target][11] == 7) && slotKinds[target] == 2) || (level.actors[target][11] == 0 && slotKinds[target] == 1))) {
						int dxTile = (posX >> 8) - level.actors[target][2];
						int dyTile = (posY >> 8) - level.actors[target][3];
						level.actors[target][24] = (short) (dxTile + level.actors[target][2]);
						level.actors[target][25] = (short) (dyTile + level.actors[target][3]);
						// Fields 21 to 23 keep the actor's position and direction from before the
						// reaction.
						level.actors[target][21] = level.actors[target][2];
						level.actors[target][22] = level.actors[target][3];
						level.actors[target][23] = level.actors[target][16];
					}
					int frame = 32 + (level.actors[target][16])
							+ level.frameBase(target);
					setAnimation(75 + target,
							level.spriteOf(target),
							frame);
				}
				break;

			}
		}
	}

	public void computeDamage(int entityIndex, int weaponType) {
		short baseDamageMelee = DamageTable[0][level.actors[entityIndex][0]];
		short baseDamageWeapon = DamageTable[weaponType][13];
		int baseWeaponType = weaponType;
		// A negative entry redirects to row 17 + |value| with no weapon bonus, so -2 selects row
		// 19.
		if (baseDamageWeapon < 0) {
			baseWeaponType = 17 + Math.abs(baseDamageWeapon);
			baseDamageWeapon = 0;
		}
		int iceDamage = 0;
		// Selection 3 adds 20 against frozen actors of type below 9. Flag 14 sets the weapon bonus
		// to 250, and otherwise flag 15 sets it to 50 against frozen targets.
		if (selection == 3) {
			iceDamage = 0;
			if (level.actors[entityIndex][0] < 9) {
				if (level.actors[entityIndex][4] == 27) {
					iceDamage = 20;
				}
			}
			if (hasFlag(14)) {
				baseDamageWeapon = 250;
			} else if (hasFlag(15)) {
				if (level.actors[entityIndex][0] < 9) {
					if (level.actors[entityIndex][4] == 27) {
						baseDamageWeapon = 50;
					}
				}
			}
		}
		// Integer division truncates. Base 40 with a row value of 100 and no bonus deals 40 * 100
		// / 100 = 40.
		int damage = (iceDamage + baseDamageMelee)
				* (DamageTable[baseWeaponType][level.actors[entityIndex][0]] + baseDamageWeapon)
				/ 100;
		level.actors[entityIndex][5] -= damage;
	}

	public void killEntity(int entityIndex) {
		// Only actors of type below 9 can be killed here; others keep their health even at 0 or
		// less.
		if (level.actors[entityIndex][0] < 9) {
			level.actors[entityIndex][5] = 0;
			if (focusId == entityIndex) {
				clearSelection();
			}
			int cause = -1;
			int frame = (20 + (level.actors[entityIndex][16]))
					+ level.frameBase(entityIndex);
			carry = 0;
			level.setState(entityIndex, 0);
			setAnimation(75 + entityIndex,
					level.spriteOf(entityIndex),
					frame);
			level.actors[entityIndex][1] = 0;
		}
	}

	public void setTarget(short id, short position) {
		this.interactSubtype = id;
		this.interactEntity = position;
	}

	public void clearPending() {
		interactEntity = -1;
		interactSubtype = -1;
		lastSwitch = -1;
		lastPhase = 0;
	}

	public void setDelay(short bonusTime) {
		this.pendingDelay = bonusTime;
	}

	public void release(boolean facingMode) {
		if (!grabbing)
			return;

		if(facingMode) {
			posX -= (SpriteData[facing][0] << 8);
			posY -= (SpriteData[facing][1] << 8);

			// Direction plus four per selection step, so direction 2 with selection 1 gives
			// animIndex 10.
			animIndex = (byte) ((SpriteData[facing][2]) + (selection + 1) * 4);
			poseDrawFlags = SpriteData[facing][3];
			clampView();
		}

		if (carrying) {
			actionState = 13;
			alignHeldItem();
		} else {
			actionState = 0;
		}
		refreshSprite();
		grabbing = false;
	}

	
	public void rechargeSlot() {
		this.timers[prevSlot] += bonus;
		// prevSlot must be 4 or more, because the Limits row is prevSlot - 4. The bonus is used
		// once, then cleared.
		if (this.timers[prevSlot] > Limits[prevSlot - 4][1]) {
			this.timers[prevSlot] = Limits[prevSlot - 4][1];
		}
		this.chargeTimer = 0;
		this.bonus = 0;
	}
    public Image frontImage;
    public Sprite[] sprites;
    public int menuCounter = 0;
    public Image logoImage;
    public String[] texts;
    public int pricePerExp = -1;
    public boolean optionFlag;
    public boolean specialMode;
    public int finalTime = -1;
    public boolean condition2;
    public boolean introShow;
    public short selectX;
    public short drawBufferCount = 0;
    public int[] drawBufferAlt = new int[350];
    public short moveAngle = 155;
    public boolean autoMove = false;
    public byte exitSide = -1;
    public boolean[] specialItems = new boolean[8];
    /**
     * Slots 4 and up hold weapon reserves for pickups 7 to 17. A value of -1 marks a weapon not
     * yet owned.
     */
    public short[] weapons = new short[16];
    public boolean isCutscene = true;
    public byte preAttackStyle = 0;
    public short adam = 0;
    public byte slideDirection = 0;
    public byte tier = 0;
    public int sideMessageTime = 0;
    public int item1 = 0;
    public boolean firstEntry = true;
    public short keyPressed = -1;
    public byte tileW;
    public int mapW;
    public int mapH;
    public TileMap display;
    public short[] slopesUpRight;
    public short[] slopesDownRight;
    public int solidTileMin = 0;
    public int solidTileMax = 0;
    public int specialTimer;

    public boolean useItem( short collectedItem, short elementIndex )
    {
        System.out.println( " collectedItem " + collectedItem + " elementIndex " + elementIndex );

        boolean result = true;

        int purchaseMarker = 0;
        // An elementIndex of -2 marks a purchase. It becomes -1 so amounts come from the Limits
        // table, and purchaseMarker suppresses the new-weapon announcement.
        if ( elementIndex == -2 )
        {
            elementIndex = -1;
            purchaseMarker = -2;
        }
        switch ( collectedItem )
        {
            case 0:
                // Counts stop at 9, and a full count makes the pickup return false.
                if ( medKits < 9 )
                    medKits++;
                else
                    result = false;

                // In mode 1, the first pickup of item 0 ends the intro and shows hint 92.
                if ( gameMode == 1 && introShow )
                {
                    introShow = false;
                    pendingAction = 92;
                }
                break;

            case 1:
                if ( eveHypos < 9 )
                    eveHypos++;
                else
                    result = false;
                break;

            case 2:
            case 4:
            case 5:
            case 6:
            {
                // Rows are indexed by item - 2 and hold {health, energy}. Item 2 and item 6 heal
                // 5, item 4 restores 5 energy, item 5 gives both. Row 1 is not reached here
                // because item 3 has its own case.
                byte[][] addHpEnergy = {{5, 0}, {0, 0}, {0, 5}, {5, 5}, {5, 0}};
                int index = collectedItem - 2;
                heal( addHpEnergy[index][0] );
                restoreEnergy( addHpEnergy[index][1] );

                // Flag 7 adds 5 more health to every item of this group except item 4.
                if ( collectedItem != 4 && hasFlag( 7 ) )
                    heal( 5 );
                break;
            }

            case 3:
                // bandages stops at 5.
                if ( bandages < 5 )
                    bandages++;
                else
                    result = false;
                break;

            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
            {
                // Pickups 7 to 15 and 17 map to weapon slots 4 + (item - 7), so slots 4 to 12 and
                // 14. Limits is indexed by item - 7: column 0 is the bonus chunk, column 1 the
                // cap, column 2 the default pickup amount.
                int thisWeapon = collectedItem - 7;
                byte sumBonus = 0;
                if ( attackStyle == 4 + thisWeapon )
                    sumBonus = bonus;

                // The cap counts the loaded bonus when this weapon is the active style, so reserve
                // plus bonus never passes Limits[thisWeapon][1]. With a cap of 30 and a bonus of
                // 5, the reserve may reach only 25.
                if ( weapons[4 + thisWeapon] + sumBonus < Limits[thisWeapon][1] )
                {
                    // A slot of -1 marks a weapon not yet owned. The first pickup sets it to 0
                    // before adding, and announces the weapon unless the call came from a
                    // purchase.
                    if ( weapons[4 + thisWeapon] == -1 )
                    {
                        weapons[4 + thisWeapon] = 0;
                        if ( purchaseMarker != -2 )
                        {
                            levelOffset = 26 + ( collectedItem - 7 );
                            selectX = (short) ( 8 + ( collectedItem - 7 ) );
                            state = 119;
                        }
                    }

                    if ( elementIndex == -1 )
                        weapons[4 + thisWeapon] += Limits[thisWeapon][2];
                    else
                        weapons[4 + thisWeapon] += entities[elementIndex][9];

                    if ( weapons[4 + thisWeapon] + sumBonus > Limits[thisWeapon][1] )
                        weapons[4 + thisWeapon] = (short) ( Limits[thisWeapon][1] - sumBonus );

                    // When this weapon is active with an empty bonus, refill the bonus from the
                    // reserve, at most Limits[thisWeapon][0] at a time. With that limit at 6 and a
                    // reserve of 10, the bonus becomes 6 and the reserve 4; with a reserve of 4,
                    // the bonus becomes 4 and the reserve 0.
                    if ( bonus == 0 && attackStyle == 4 + thisWeapon )
                    {
                        if ( weapons[4 + thisWeapon] > Limits[thisWeapon][0] )
                        {
                            bonus = (byte) Limits[thisWeapon][0];
                            weapons[4 + thisWeapon] -= Limits[thisWeapon][0];
                        }
                        else
                        {
                            bonus = (byte) weapons[4 + thisWeapon];
                            weapons[4 + thisWeapon] = 0;
                        }
                    }
                }
                else
                    result = false;
                break;
            }

            case 20:
                // Item 20 sets everything at once, with no check for an earlier pickup.
                specialItems[3] = true;
                weapons[3] = 1;
                selection = 3;
                lastWeapon = 3;
                attackStyle = 3;
                refreshSprite();
                pendingAction = 89;
                levelOffset = 616;
                selectX = 375;
                state = 119;
                break;

            case 21:
                if ( !specialItems[0] )
                {
                    selection = 0;
                    lastSelection = 0;
                    attackStyle = 0;
                    refreshSprite();
                    isCutscene = false;
                    keyPressed = -1;
                }
                else if ( eveHypos < 9 )
                    eveHypos++;
                // A repeat pickup of an already owned item adds 1 to eveHypos, up to 9, while
                // weapons[0] counts every pickup.
                specialItems[0] = true;
                weapons[0]++;
                break;

            case 22:
                if ( !specialItems[1] )
                {
                    if ( activeGoal == 12 )
                    {
                        counter = 12;
                        condition2 = true;
                        activeGoal = 13;
                    }
                    keyPressed = -1;
                    selection = 1;
                    lastSelection = 1;
                    preAttackStyle = attackStyle;
                    attackStyle = 1;
                    // rechargeSlot runs only when the style being left was above 3, that is, one
                    // of the slot-based weapon styles.
                    if ( preAttackStyle > 3 )
                        rechargeSlot();

                    refreshSprite();
                }
                else if ( eveHypos < 9 )
                    eveHypos++;
                // The first of items 22 and 23 picked up during the cutscene ends it and fills
                // energy to 100.
                if ( isCutscene )
                {
                    isCutscene = false;
                    energy = 100;
                }
                specialItems[1] = true;
                weapons[1]++;
                break;

            case 23:
                if ( !specialItems[2] )
                {
                    condition2 = true;
                    activeGoal = 7;

                    int k = level.unitIndex( 14 );

                    if ( level.objects[k][11] == 7 && level.objects[k][4] != 32 )
                    {
                        level.objects[k][2] = Level.spawnData[level.objects[k][17]][0];
                        level.objects[k][3] = Level.spawnData[level.objects[k][17]][1];
                        level.objects[k][16] = Level.spawnData[level.objects[k][17]][2];

                        level.setState( k, 2 );
                        setAnimation( 75 + k, level.spriteOf( k ), level.objects[k][16] + level.frameBase( k ) );
                    }

                    keyPressed = -1;
                    // Counters 16 and 17 are replaced by pending flag 232, and items 230 and 231
                    // are removed.
                    if ( counter == 16 || counter == 17 )
                    {
                        lastFlag = 232;
                        removeItem( 230 );
                        removeItem( 231 );
                    }
                    selection = 2;
                    attackStyle = 2;
                    refreshSprite();
                    counter = 3;
                }
                else if ( eveHypos < 9 )
                    eveHypos++;
                if ( isCutscene )
                {
                    isCutscene = false;
                    energy = 100;
                }
                specialItems[2] = true;
                weapons[2]++;
                break;

            case 24:
                if ( !specialItems[4] )
                {
                    selection = 4;
                    lastWeapon = 4;
                    attackStyle = 4;
                    weapons[4] = 0;
                    bonus = 6;
                    chargeTimer = 0;
                    refreshSprite();
                    pendingAction = 100;
                    levelOffset = 614;
                    selectX = 379;
                    state = 119;
                }
                else
                    weapons[4] += 6;

                // Slot 4 shares Limits row 0 with pickup 7, which also fills slot 4.
                if ( weapons[4] > Limits[0][1] )
                    weapons[4] = Limits[0][1];

                if ( attackStyle == 4 && bonus == 0 )
                {
                    weapons[4] = 0;
                    bonus = 6;
                }
                specialItems[4] = true;
                break;

            case 25:
                if ( !specialItems[5] )
                {
                    selection = 5;
                    lastWeapon = 5;
                    preAttackStyle = attackStyle;
                    attackStyle = 7;

                    if ( preAttackStyle > 3 )
                        rechargeSlot();

                    // A reserve of 0 or less is reset to 0. A positive reserve gains the same 40
                    // that a repeat pickup gives.
                    if ( weapons[7] <= 0 )
                        weapons[7] = 0;
                    else
                        weapons[7] += 40;

                    bonus = 40;
                    chargeTimer = 0;
                    refreshSprite();
                    levelOffset = 613;
                    selectX = 380;
                    state = 119;
                }
                else
                    weapons[7] += 40;

                // Slot 7 shares Limits row 3 with pickup 10.
                if ( weapons[7] > Limits[3][1] )
                    weapons[7] = Limits[3][1];

                if ( attackStyle == 7 && bonus == 0 )
                {
                    weapons[7] = 0;
                    bonus = 40;
                }
                specialItems[5] = true;
                break;

            case 26:
            {
                if ( !specialItems[6] )
                {
                    specialMode = true;
                    specialTimer = 0;
                    selection = 6;
                    lastWeapon = 6;
                    preAttackStyle = attackStyle;
                    attackStyle = 10;

                    if ( preAttackStyle > 3 )
                        rechargeSlot();

                    if ( weapons[10] <= 0 )
                        weapons[10] = 0;
                    else
                        weapons[10] += 4;

                    bonus = 4;
                    chargeTimer = 0;
                    refreshSprite();

                    // In mode 2, this pickup needs a real element index, because it activates the
                    // two level objects stored in entities[elementIndex][6] and [7].
                    if ( gameMode == 2 )
                    {
                        level.activate( entities[elementIndex][6] );
                        level.activate( entities[elementIndex][7] );
                    }

                    // firstEntry makes this announcement show only once per screen instance.
                    if ( firstEntry )
                    {
                        firstEntry = false;
                        levelOffset = 615;
                        selectX = 381;
                        state = 119;
                    }
                }
                else
                    weapons[10] += 4;

                byte sumBonus = 0;
                if ( attackStyle == 10 )
                    sumBonus = bonus;

                // Slot 10 shares Limits row 6 with pickup 13. As in the general weapon case, the
                // loaded bonus counts toward the cap.
                if ( weapons[10] + sumBonus > Limits[6][1] )
                    weapons[10] = (short) ( Limits[6][1] - sumBonus );

                if ( attackStyle == 10 && bonus == 0 )
                {
                    weapons[10] = 0;
                    bonus = 4;
                }
                specialItems[6] = true;
                break;
            }

            case 28:
                result = heal( 10 );
                if ( hasFlag( 7 ) )
                    heal( 5 );
                break;

            case 30:
                // Points can be bought only while cash is below 500 and only from a placed
                // element, because the amount comes from entities[elementIndex][9]. pricePerExp
                // keeps cash as it was before the purchase.
                if ( cash < MAX_CAPACITY && elementIndex != -1 )
                {
                    pricePerExp = cash;
                    // displayedCash is the money the HUD shows, stepped toward cash.
                    displayedCash = pricePerExp;
                    addCash( entities[elementIndex][9] );
                    break;
                }
                result = false;
                break;

            case 35:
                restoreEnergy( 5 );
                break;

            default:
                break;
        }

        // The announcement (state 119) takes the new tool's name as its title.
        savedState = selectX;
        if ( result && collectedItem > -1 && !result && collectedItem > -1 && state == 50 )
            startMessage( collectedItem );

        return result;
    }

    /**
     * sideMessageTime 601 sets how long the side message stays on screen.
     */
    private void startMessage( int item )
    {
        action = 10;
        menuIndex = item;
        sideMessageTime = 601;
        msgCode = sideMessageTime;
    }

    public void boostStat( byte stat )
    {
        switch ( stat )
        {
            case 0:
                // Boosts raise the cap to a fixed 150, so repeating a boost has no further effect.
                maxHealth = 150;
                break;
            case 1:
                maxEnergy = 150;
                break;
            default:
                break;
        }
    }

    public boolean hasFlag( int flag )
    {
        return collected[flag];
    }

    public void refreshSprite()
    {
        // A selection of -1 means nothing is selected, so selection + 1 makes that frame offset 0.
        // With id 1 and selection 2, standing uses frame 1 * 9 + 3 = 12.
        int id = SpriteData[facing][2];
        switch ( actionState )
        {
            case 0:
            case 13:
                setAnimation( 0, 3072, id * 9 + ( selection + 1 ) );
                break;

            case 1:
            case 14:
                setAnimation( 0, 3072, SpriteData[facing][6] + ( selection + 1 ) );
                break;

            case 2:
                setAnimation( 0, 3072, 180 + id * 8 + selection );
                break;

            case 4:
                setAnimation( 0, 3072, 212 + id );
                break;

            case 5:
            case 6:
                setAnimation( 0, 3072, 216 + id * 2 );
                break;

            case 8:
                setAnimation( 0, 3072, 217 + id * 2 );
                break;

            case 11:
                setAnimation( 0, 3072, 224 );
                break;

            default:
                break;
        }
        // Every sprite change is pushed immediately with the current frameDelta.
        flushFrame();
    }

    public boolean flushFrame()
    {
        return advanceAnimation( 0, frameDelta );
    }

    public void moveStep( int dMoveX, int dMoveY, boolean is )
    {
        int unused = 0;
        boolean touchedDown = false;
        // updateFrame keeps the slide as blocked, limit, facing2 and facingFlip.
        autoMove = blocked;
        moveAngle = limit;
        slideDirection = facing2;
        exitSide = facingFlip;
        if ( !autoMove )
        {
            if ( facing == 0 )
            {
                int count = ( slopesUpLeft == null ) ? 0 : slopesUpLeft.length;
                byte upIndex = 0;
                while ( upIndex < count )
                {
                    // Positions are fixed point with 8 fraction bits, so >> 8 gives pixels. Each
                    // pair in slopesUpLeft is an (x, y) corner, and the test box is 40 by 48
                    // pixels.
                    if ( !isInsideRect( ( posX >> 8 ) + 5, posY >> 8, slopesUpLeft[upIndex], slopesUpLeft[upIndex + 1], 40, 48 ) )
                    {
                        upIndex += 2;
                        continue;
                    }
                    touchedDown = true;
                    // The 4-pixel strip at y + 22 starts the slide. Elsewhere in the box, the step
                    // is undone using SpriteData[facing], and the position is pushed 3 pixels (768
                    // = 3 << 8) away from the strip's middle at y + 24.
                    if ( !isInsideRect( ( posX >> 8 ) + 5, posY >> 8, slopesUpLeft[upIndex], slopesUpLeft[upIndex + 1] + 22, 40, 4 ) )
                    {
                        posX -= SpriteData[facing][0] << 8;
                        posY -= SpriteData[facing][1] << 8;
                        if ( posY >> 8 > slopesUpLeft[upIndex + 1] + 24 ) posY -= 768; else posY += 768;
                    }
                    else
                    {
                        slideDirection = 0;
                        moveAngle = 153;
                        exitSide = 0;
                        autoMove = true;
                    }
                    break;
                }
                // The second list is checked only when no rectangle in the first was touched, so
                // at most one rectangle reacts per step.
                if ( !touchedDown )
                {
                    int downCount = ( slopesDownLeft == null ) ? 0 : slopesDownLeft.length;
                    for ( byte downIndex = 0; downIndex < downCount; downIndex += 2 )
                    {
                        if ( isInsideRect( ( posX >> 8 ) + 5, posY >> 8, slopesDownLeft[downIndex], slopesDownLeft[downIndex + 1], 40, 48 ) )
                        {
                            int hit = 1;
                            if ( !isInsideRect( ( posX >> 8 ) + 5, posY >> 8, slopesDownLeft[downIndex], slopesDownLeft[downIndex + 1] + 22, 40, 4 ) )
                            {
                                posX -= SpriteData[facing][0] << 8;
                                posY -= SpriteData[facing][1] << 8;
                                if ( posY >> 8 > slopesDownLeft[downIndex + 1] + 24 ) posY -= 768; else posY += 768;
                                break;
                            }
                            slideDirection = 1;
                            moveAngle = 200;
                            exitSide = 1;
                            autoMove = true;
                            break;
                        }
                    }
                }
            }
            else if ( facing == 1 )
            {
                int count = ( slopesUpRight == null ) ? 0 : slopesUpRight.length;
                byte upIndex = 0;
                while ( upIndex < count )
                {
                    if ( !isInsideRect( ( posX >> 8 ) + 5, posY >> 8, slopesUpRight[upIndex], slopesUpRight[upIndex + 1], 40, 48 ) )
                    {
                        upIndex += 2;
                        continue;
                    }
                    touchedDown = true;
                    if ( !isInsideRect( ( posX >> 8 ) + 5, posY >> 8, slopesUpRight[upIndex], slopesUpRight[upIndex + 1] + 22, 40, 4 ) )
                    {
                        posX -= SpriteData[facing][0] << 8;
                        posY -= SpriteData[facing][1] << 8;
                        if ( posY >> 8 > slopesUpRight[upIndex + 1] + 24 ) posY -= 768; else posY += 768;
                    }
                    else
                    {
                        slideDirection = 1;
                        moveAngle = 20;
                        exitSide = 0;
                        autoMove = true;
                    }
                    break;
                }
                if ( !touchedDown )
                {
                    int downCount = ( slopesDownRight == null ) ? 0 : slopesDownRight.length;
                    for ( byte downIndex = 0; downIndex < downCount; downIndex += 2 )
                    {
                        if ( isInsideRect( ( posX >> 8 ) + 5, posY >> 8, slopesDownRight[downIndex], slopesDownRight[downIndex + 1], 40, 48 ) )
                        {
                            int hit = 1;
                            if ( !isInsideRect( ( posX >> 8 ) + 5, posY >> 8, slopesDownRight[downIndex], slopesDownRight[downIndex + 1] + 22, 40, 4 ) )
                            {
                                posX -= SpriteData[facing][0] << 8;
                                posY -= SpriteData[facing][1] << 8;
                                if ( posY >> 8 > slopesDownRight[downIndex + 1] + 24 ) posY -= 768; else posY += 768;
                                break;
                            }
                            slideDirection = 0;
                            moveAngle = 333;
                            exitSide = 1;
                            autoMove = true;
                            break;
                        }
                    }
                }
            }
        }

        // once triggered, keep moving along the fixed angle
        if ( autoMove )
        {
            // The step is 1024 in fixed point, so a full-scale table entry moves 4 pixels per
            // call.
            int stepX = cosScaled( 1024, moveAngle );
            int stepY = sinScaled( 1024, moveAngle );
            posX += stepX;
            posY += stepY;
        }
        blocked = autoMove;
        limit = moveAngle;
        facing2 = slideDirection;
        facingFlip = exitSide;
    }

    public void bounceOff( int upperTile, int lowerTile )
    {
        if ( facing == 0 )
        {
            // 2304 is 9 pixels in 8-bit fixed point. Both facings push the same way.
            if ( lowerTile > solidTileMin )
                posY += 2304;
            else if ( upperTile > solidTileMin )
                posY -= 2304;
        }
        else if ( facing == 1 )
        {
            if ( lowerTile > solidTileMin )
                posY += 2304;
            else if ( upperTile > solidTileMin )
                posY -= 2304;
        }
    }

    public boolean isSolid( int i, int j )
    {
        int unused = 0;
        int tileShift = 3;

        if ( i >> tileShift < mapW && j >> tileShift < mapH && ( i >> tileShift ) > -1 && ( j >> tileShift ) > -1 )
        {
            // Masking with 0x1fff and then 0xfff keeps the low 12 bits, the tile number. This
            // lookup always uses 8-pixel tiles (shift 3), whatever tileW says.
            int tileNumber = display.getTile( i >> tileShift, j >> tileShift ) & 0x1fff & 0xfff;
            // Only tile numbers strictly between solidTileMin and solidTileMax are solid. Cells outside the map
            // are never solid.
            if ( tileNumber > solidTileMin && tileNumber < solidTileMax ) { return true; } else return false;
        }
        else
            return false;
    }

    public boolean isBlocked( int i, int j )
    {
        int unused = 0;
        int tileShift = 3;

        if ( i >> tileShift < mapW && j >> tileShift < mapH && ( i >> tileShift ) > -1 && ( j >> tileShift ) > -1 )
        {
            if ( ( display.getTile( i >> tileShift, j >> tileShift ) & 0x1fff & 0xfff ) > solidTileMin ) { return true; } else return false;
        }
        else
            return false;
    }

    public int tileAt( int col, int row )
    {
        int unused = 0;
        // 8-pixel tiles shift by 3. Any other tileW is treated as 16 pixels (shift 4).
        int tileShift = tileW == 8 ? 3 : 4;

        if ( col >> tileShift < mapW && row >> tileShift < mapH &&
             ( col >> tileShift ) > -1 && ( row >> tileShift ) > -1 )
        {
            // Cells outside the map return -1.
            return display.getTile( col >> tileShift, row >> tileShift ) & 0x1fff & 0xfff;
        }
        else
            return -1;
    }

    public void enableInput()
    {
        initialized = true;
    }

    public void disableInput()
    {
        initialized = false;
    }

    // the angle table holds sine values scaled by 10000
    public final int cosScaled( int scale, int degree )
    {
        // Angles wrap into 0..360. -30 becomes 330, but -360 becomes 360, which the last branch
        // handles like 0.
        if ( degree >= 360 )
            degree %= 360;
        if ( degree < 0 )
            degree = 360 + degree % 360;

        if ( degree <= 90 )
            return ( scale * ( Updatable.Angles[ 90 - degree ] ) ) / 10000;
        else
        if ( degree > 90 && degree <= 180 )
            return -( scale * ( Updatable.Angles[ degree - 90 ] ) ) / 10000;
        else
        if ( degree > 180 && degree <= 270 )
            return -( scale * ( Updatable.Angles[ 270 - degree ] ) ) / 10000;
        else
        if ( degree > 270 && degree <= 360 )
            return ( scale * ( Updatable.Angles[ degree - 270 ] ) ) / 10000;
        else
            return 0;
    }

    public final int sinScaled( int scale, int degree )
    {
        if ( degree >= 360 )
            degree %= 360;
        if ( degree < 0 )
            degree = 360 + degree % 360;

        // The sine is negated for 0 to 180 because screen y grows downward, so those angles move
        // up.
        if ( degree <= 90 )
            return -( scale * ( Updatable.Angles[ degree ] ) ) / 10000;
        else
        if ( degree > 90 && degree <= 180 )
            return -( scale * ( Updatable.Angles[ 180 - degree ] ) ) / 10000;
        else
        if ( degree > 180 && degree <= 270 )
            return ( scale * Updatable.Angles[ degree - 180 ] ) / 10000;
        else
        if ( degree > 270 && degree <= 360 )
            return ( scale * ( Updatable.Angles[ 360 - degree ] ) ) / 10000;
        else
            return 0;
    }

    public int angleTo( int x1, int y1, int x2, int y2, int tolerance )
    {
        int unused = 0;
        int deltaX = x2 - x1;
        int dy = y2 - y1;
        long hyp = isqrt( deltaX * deltaX + dy * dy );
        int ang = 0;
        int theta = y2 - y1;
        if ( theta < 0 ) theta *= ( -1 );

        // find the table angle whose sine matches the vertical distance
        for ( int i = 0; i < 91; i++ )
        {
            // This picks the first angle from 0 to 90 whose scaled sine matches |dy| within the
            // tolerance. If none matches, ang stays 0.
            if ( ( Math.abs( theta ) >= ( ( hyp * Updatable.Angles[i] ) / 10000L ) - tolerance ) &&
                 ( Math.abs( theta ) <= ( ( hyp * Updatable.Angles[i] ) / 10000L ) + tolerance ) )
            {
                ang = i;
                break;
            }
        }

        int result = ang;
        // Quadrant mapping. When x2 <= x1, the result is ang, or 360 - ang if the target is above.
        // When x2 > x1, it is 180 - ang, or ang + 180 if the target is above.
        if ( x2 <= x1 )
        {
            if ( y2 < y1 ) result = 360 - ang;
        }
        else
        {
            result = 180 - ang;
            if ( y2 < y1 ) result = ang + 180;
        }

        // Near-vertical results are snapped by the horizontal offset. With dx = 9, a result
        // between 84 and 96 becomes 93, and one between 265 and 276 becomes 272.
        if ( Math.abs( deltaX ) < 21 )
        {
            if ( result > 83 && result < 97 ) result = 90 + deltaX / 3; else
            if ( result > 264 && result < 277 ) result = 270 + deltaX / 4;
        }

        return result;
    }

    // integer square root by bit scanning
    public final static long isqrt( long n )
    {
        long tmpSqrt = 0;
        // The root is built one bit at a time from bit 17 down, so the result is at most 262143.
        // For n = 100 it returns 10.
        for ( int scanner = 0x20000; scanner != 0; scanner >>= 1 )
        {
            long candidate = tmpSqrt | scanner;
            if ( candidate * candidate <= n )
                tmpSqrt = candidate;
        }
        return tmpSqrt;
    }

    public void updateInGameMenuInput()
    {
        isFirePressed();
        isSoftKeyPressed();
        boolean fire = isBackPressed() | isDownHeld();
        boolean softButton = isMenuPressed();
        boolean upPressed = isKeyPressed( (byte) 1 );
        boolean downPressed = isKeyPressed( (byte) 6 );

        switch ( state )
        {
            case 62:
            case 63:
            {
                int minOption = 3;
                int maxOption = 7;
                // State 62 cycles over selections 0 to 2 and state 63 over 3 to 7, wrapping at
                // both ends and skipping items not yet owned.
                if ( state == 62 )
                {
                    minOption = 0;
                    maxOption = 2;
                }

                if ( upPressed )
                {
                    cooldown = 300;
                    selection--;
                    if ( selection < minOption )
                        selection = (byte) maxOption;

                    // This search requires at least one owned item in the range. With none, the
                    // loop never ends.
                    while ( !specialItems[selection] )
                    {
                        selection--;
                        if ( selection < minOption ) selection = (byte) maxOption;
                    }
                    break;
                }
                if ( downPressed )
                {
                    cooldown = 300;
                    selection++;
                    if ( selection > maxOption ) selection = (byte) minOption;

                    while ( !specialItems[selection] )
                    {
                        selection++;
                        if ( selection > maxOption ) selection = (byte) minOption;
                    }
                }
                break;
            }

            case 73:
                scrollItems( 165 );
                // Buying requires a non-empty list; a lastItem of -1 means there is nothing to
                // select.
                if ( fire && lastItem != -1 )
                {
                    state = 88;
                    break;
                }
                if ( softButton )
                {
                    loadImages();
                    state = 50;
                    savedTime = System.currentTimeMillis();
                }
                break;

            case 74:
                scrollItems( 1 );
                if ( fire )
                {
                    state = 89;
                    break;
                }
                if ( softButton )
                {
                    savedTime = System.currentTimeMillis();
                    loadImages();
                    state = 50;
                }
                break;

            case 88:
                if ( fire )
                {
                    if ( adam < cost )
                    {
                        messageId = 216;
                        messageTime = 30;
                        break;
                    }
                    state = 97;
                    break;
                }
                if ( softButton )
                    state = 73;
                break;

            case 89:
                stepCursor();
                if ( fire )
                {
                    if ( hasRoom() )
                    {
                        if ( cash < PriceTable[pageIndex][tier] )
                        {
                            messageId = 217;
                            messageTime = 30;
                            break;
                        }

                        // The price is checked against PriceTable for the current page and tier.
                        // Money is deducted only if useItem accepts the item, and a full stock
                        // makes useItem return false.
                        if ( useItem( pageIndex, (short) -2 ) )
                        {
                            pricePerExp = cash;
                            displayedCash = pricePerExp;
                            cash -= cost;
                        }
                        break;
                    }
                    messageId = 639;
                    messageTime = 30;
                    break;
                }
                if ( softButton )
                    state = 74;
                break;

            default:
                break;
        }

        repaintScreenFrames( 4 );
    }

    public void scrollItems( int mode )
    {
        boolean upPressed = isKeyPressed( (byte) 1 );

        if ( isKeyPressed( (byte) 6 ) )
        {
            selectedIndex++;
            // The visible window covers firstItem through firstItem + pageSize. Moving past its
            // end scrolls by one. If scrolling would pass lastItem, it is undone and the cursor
            // stays on lastItem.
            if ( selectedIndex > firstItem + pageSize )
            {
                firstItem++;
                if ( firstItem + pageSize > lastItem )
                {
                    firstItem--;
                    selectedIndex = lastItem;
                }
            }
        }
        else if ( upPressed )
        {
            selectedIndex--;
            if ( selectedIndex < firstItem )
            {
                firstItem--;
                // The window never starts below 0. At the top, the scroll is undone and the cursor
                // is clamped to the first visible item.
                if ( firstItem < 0 )
                {
                    firstItem++;
                    if ( selectedIndex < firstItem )
                        selectedIndex = firstItem;
                }
            }
        }
    }

    public void addDraw( int drawX, int drawY, int sheetIndex, int resource, int frameIndex, int drawFlags, int drawKind )
    {
        // Each record is 7 ints, so drawQueue holds 15 records (105 / 7). The index is not
        // bounds-checked, so drawCount must be reset before a sixteenth call.
        drawQueue[ drawCount++ ] = drawX; drawQueue[ drawCount++ ] = drawY; drawQueue[ drawCount++ ] = sheetIndex;
        drawQueue[ drawCount++ ] = resource; drawQueue[ drawCount++ ] = frameIndex; drawQueue[ drawCount++ ] = drawFlags;
        drawQueue[ drawCount++ ] = drawKind;
    }

    public void addDrawAlt( int font, int goalCenterX, int goalCenterY, int size, int b, int px, int py )
    {
        // Each record is 7 ints, so drawBufferAlt holds 50 records (350 / 7).
        drawBufferAlt[ drawBufferCount++ ] = font; drawBufferAlt[ drawBufferCount++ ] = goalCenterX; drawBufferAlt[ drawBufferCount++ ] = goalCenterY;
        drawBufferAlt[ drawBufferCount++ ] = size; drawBufferAlt[ drawBufferCount++ ] = b; drawBufferAlt[ drawBufferCount++ ] = px;
        drawBufferAlt[ drawBufferCount++ ] = py;
    }
    public Sprite[] goalArrowSprites;
    public Sprite[] gobsC;
    public static int languageId = 0;
    public Sprite[] mapDecorSprites;
    public boolean pendingDrop = false;
    public int zoneX = 0;
    public int zoneY = 0;
    public int zoneW = 0;
    public int zoneH = 0;
    public boolean firstFlag = true;
    public byte[] grenadeSlots = new byte[15];
    public byte queueSize = 0;
    public short currentRow = -1;
    public byte attackTimer = 0;
    public byte defaultAnim = 0;
    public byte incinerateCount = 0;
    public int activeSlot2 = -1;
    public boolean idle = true;
    public boolean forceFire = false;
    public int pendingX = -1;
    public int pendingY = -1;
    public int itemTotal;

    // Each queued draw entry occupies seven ints: x, y, sheet, frame, frame2, flags, kind.
    public void drawEffects() {
        int x = 0;
        // effectCount counts ints, not entries, so it must be a multiple of seven; each step of i
        // skips one whole entry. drawQueueAlt holds 350 ints, which is 50 entries. Kind 0 draws an
        // animated frame from frame and frame2. Kind 4 ignores sheet and frame. Any other kind
        // draws a single frame. World positions become screen positions by subtracting viewX and
        // viewY.
        for (int i = 0; i < effectCount; i += 7) {
            final int drawEntryIndex = i;
            if (drawQueueAlt[drawEntryIndex + 6] == 0) {
                x = drawQueueAlt[drawEntryIndex + 3];
                drawSprite(graphics, spriteSheets[drawQueueAlt[drawEntryIndex + 2]], x, drawQueueAlt[drawEntryIndex + 4], drawQueueAlt[drawEntryIndex] - viewX, drawQueueAlt[drawEntryIndex + 1] - viewY, drawQueueAlt[drawEntryIndex + 5]);
            } else {
                if (drawQueueAlt[drawEntryIndex + 6] == 4) {
                    // mapSprites is only loaded by loadLevelGobs step 16 in gameMode 1, so kind 4
                    // entries need that step to have run in that mode.
                    drawSprite(graphics, mapSprites, 18432, 0, drawQueueAlt[drawEntryIndex] - viewX, drawQueueAlt[drawEntryIndex + 1] - viewY, 0);
                } else {
                    x = drawQueueAlt[drawEntryIndex + 3];
                    drawFrame(graphics, spriteSheets[drawQueueAlt[drawEntryIndex + 2]], x, drawQueueAlt[drawEntryIndex] - viewX, drawQueueAlt[drawEntryIndex + 1] - viewY, drawQueueAlt[drawEntryIndex + 5]);
                }
            }
        }
    }

    public void drawOverlays() {
        int x = 0;
        // Same seven-int stride as drawEffects, but over drawQueue, whose 105 ints give 15
        // entries. Here only kind 0 is animated; every other kind, 4 included, draws a single
        // frame from spriteSheets.
        for (byte i = 0; i < drawCount; i += 7) {
            final byte drawEntryIndex = i;

            if (drawQueue[drawEntryIndex + 6] == 0) {
                x = drawQueue[drawEntryIndex + 3];
                drawSprite(graphics, spriteSheets[drawQueue[drawEntryIndex + 2]], x, drawQueue[drawEntryIndex + 4], drawQueue[drawEntryIndex] - viewX, drawQueue[drawEntryIndex + 1] - viewY, drawQueue[drawEntryIndex + 5]);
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
            drawOrder[drawEntryCount++] = drawDataPos;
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
            this.drawEntryCount = 0;
            this.effectCount = 0;
        }
    }

    // Orders the draw entries by their second value.
    public void sortDrawList() {
        byte i = 0;
        // Exchange sort over the offset list. After pass i, drawOrder[i] holds the smallest
        // remaining x, so entries end up in ascending x. Equal values are never swapped, but
        // earlier swaps can still reorder them, so ties have no fixed order. drawData itself never
        // moves.
        while (i < this.drawEntryCount) {
            for (int j = i + 1; j < this.drawEntryCount; j++) {
                if (this.drawData[this.drawOrder[i] + 1] > this.drawData[this.drawOrder[j] + 1]) {
                    short savedOffset = this.drawOrder[i];
                    this.drawOrder[i] = this.drawOrder[j];
                    this.drawOrder[j] = savedOffset;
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
        keyBindings = new byte[]{1, 6, 2, 5, 18, 24, 20, 22, 8, 23, 25, 17, 10, 3, 16, 19};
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
            // In gameMode 4, mapDecorSprites keeps whatever it held before.
            if (gameMode != 4) {
                mapDecorSprites = ResourceLoader.loadSprites(4102);
                loadResource(4098);
            }
            goalArrowSprites = ResourceLoader.loadSprites(8194);
            loadResource(8192);
        }
        // Runs after every step, including steps that load nothing.
        ResourceLoader.clearCache(null);
    }

    public void loadResource(int resId) {
        super.loadResource(resId);
    }

    public void updateSelection() {
        // loadedLanguageId starts at -1, so the first call always loads; after that the chunk
        // reloads only when languageId changes. Ids 0 and 1 map to swapped chunk ids, and so do 2
        // and 3. An id outside 0 to 4 is recorded but loads nothing, so it is not retried.
        if (loadedLanguageId != languageId) {
            // gameMode 1 reads from one chunk set; every other mode reads from the second set.
            if (gameMode == 1) {
                loadedLanguageId = languageId;
                switch (languageId) {
                    case 0 ->
                        loadStrings(32769);
                    case 1 ->
                        loadStrings(32768);
                    case 2 ->
                        loadStrings(32771);
                    case 3 ->
                        loadStrings(32770);
                    case 4 ->
                        loadStrings(32772);
                }
            } else {
                loadedLanguageId = languageId;
                switch (languageId) {
                    case 0 ->
                        loadStrings(22529);
                    case 1 ->
                        loadStrings(22528);
                    case 2 ->
                        loadStrings(22531);
                    case 3 ->
                        loadStrings(22530);
                    case 4 ->
                        loadStrings(22532);
                }
            }
        }
        ResourceLoader.clearCache(null);
    }

    public void loadLevelGobs() {
        System.out.println("in loadlevelgobs...");

        loadImages();
        switch (lastKey) {
            // Unlike updateSelection, this reloads the language chunk unconditionally. It also
            // updates loadedLanguageId, so a following updateSelection does not load it again.
            case 5:
                if (gameMode == 1) {
                    loadedLanguageId = languageId;
                    switch (languageId) {
                        case 0:
                            loadStrings(32769);
                            break;
                        case 1:
                            loadStrings(32768);
                            break;
                        case 2:
                            loadStrings(32771);
                            break;
                        case 3:
                            loadStrings(32770);
                            break;
                        case 4:
                            loadStrings(32772);
                            break;
                    }
                } else {
                    System.out.println("medical...");
                    loadedLanguageId = languageId;
                    switch (languageId) {
                        case 0:
                            loadStrings(22529);
                            break;
                        case 1:
                            loadStrings(22528);
                            break;
                        case 2:
                            loadStrings(22531);
                            break;
                        case 3:
                            loadStrings(22530);
                            break;
                        case 4:
                            loadStrings(22532);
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
        ResourceLoader.clearCache(null);
    }

    /**
     * Resets per-level state. While loading is set, the progress fields in the block below are
     * kept. loading is then cleared, so it affects only this one call.
     */
    public void resetPlayer() {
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
            playerHealth = 100;
            selection = -1;
            attackStyle = -1;
            adam = 0;
            lastSelection = -1;
            lastWeapon = -1;
            maxHealth = 100;
            maxEnergy = 100;
            bonus = 0;
            medKits = 0;
            eveHypos = 0;
            bandages = 0;
            firstFlag = true;
            energy = 100;
            cash = 0;
            for (byte i = 0; i < 8; i++) {
                ownedTools[i] = false;
            }
            // timers and grenadeSlots are reset to -1, not 0. collected and the flag arrays are reset to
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
                grenadeSlots[i] = -1;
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
        interactSubtype = -1;
        interactEntity = -1;
        limit = 155;
        lives = 0;
        blocked = false;
        // The tile probes read the map under these names: its size and tile size as decoded,
        // walls above gridCols, and shots stopped by tiles from there up to gridStep.
        tileW = tileSize;
        mapW = mapCols;
        mapH = mapHeight;
        solidTileMin = gridCols;
        solidTileMax = gridStep;
        facingFlip = -1;
        // These two fields start at 0 but are reset to -1 here.
        prevTool = -1;
        prevSlot = -1;

        facing2 = 0;
        defaultAnim = 0;
        holdIndex = 0;
        activeSlot2 = -1;
        // currentRow survives a reset while restoringSavedGame is set.
        if (!restoringSavedGame) {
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
        // idle is the reset's name for initialized: a death takes the input away (disableInput),
        // and a new game or a load after it gives it back here.
        initialized = idle;
        chargeTimer = 0;
        incinerateCount = 0;
        queueSize = 0;
        // resetTargets and refreshSprite run last so they see the fields that were just reset.
        resetTargets();
        refreshSprite();
    }

    public void updateTiles() {
        int i;
        int frameOffset = 0;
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
                        setAnimation(75 + i, this.level.spriteOf(i), 4 + this.level.objects[i][16] + this.level.frameBase(i));
                        this.level.objects[i][4] = 1;
                    }
                } else {
                    // Types 0, 1, 7 and 8 in states 5 to 7 reload [2], [3] and [16] from
                    // Level.frameTable row [17], play from their base frame, and get [4] set to 2.
                    // frameOffset stays 0, so [36] is always set to 0. Other types are left unchanged.
                    switch (this.level.objects[i][0]) {
                        case 0:
                        case 1:
                        case 7:
                        case 8:
                            this.level.objects[i][2] = Level.frameTable[this.level.objects[i][17]][0];
                            this.level.objects[i][3] = Level.frameTable[this.level.objects[i][17]][1];
                            this.level.objects[i][16] = Level.frameTable[this.level.objects[i][17]][2];
                            this.level.objects[i][36] = (short) frameOffset;
                            setAnimation(i + 75, this.level.spriteOf(i), this.level.objects[i][16] + frameOffset + this.level.frameBase(i));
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
                    level.objects[level.unitIndex(i)][33] = 1;
                    level.objects[level.unitIndex(i)][4] = 2;
                    level.objects[level.unitIndex(i)][5] = 100;
                    level.objects[level.unitIndex(i)][2] = Level.frameTable[level.objects[level.unitIndex(i)][17]][0];
                    level.objects[level.unitIndex(i)][3] = Level.frameTable[level.objects[level.unitIndex(i)][17]][1];
                    level.objects[level.unitIndex(i)][16] = Level.frameTable[level.objects[level.unitIndex(i)][17]][2];
                    level.objects[level.unitIndex(i)][11] = 6;
                    setAnimation(75 + level.unitIndex(i), level.spriteOf(level.unitIndex(i)), 0 + level.objects[level.unitIndex(i)][16]
                            + level.frameBase(level.unitIndex(i)));
                    i++;
                }
            }
        }
        if (gameMode == 1) {
            // In gameMode 1, specialState follows group 1's [3]: 202 while it equals 2, otherwise
            // 0. Other modes leave specialState unchanged.
            if (this.level.groups[1][3] == 2) {
                this.level.eventState = 202;
            } else {
                this.level.eventState = 0;
            }
        }
    }
   public int firstLine = 0;
   public int aimX = 0;
   public int aimY = 0;
   public byte cursorIndex = 0;
   public int hitX = 0;
   public int hitY = 0;
   public short minRangeA = 0;
   public short maxRangeA = 0;
   public short minRangeB = 0;
   public short maxRangeB = 0;
   public byte nearCount = 0;
   public short[] nearList = new short[18];
   public byte listCount = 0;
   public int menuIndex = 0;
   private short comboId = -1;
   private byte comboTimer = 0;
   public int cursorIcon = 1;
   public int overlayIcon = 1;
   public int gridTop = 0;
   public byte hdrA;
   public byte[] bufferA;

   public void restartLevel() {
      this.comboId = -1;
      this.comboTimer = 0;
      this.stopMusic();
      this.mode = 2;
      if (this.gameMode == 1 && this.pendingY >= 11 && this.pendingY <= 13 && this.paused) {
         this.pendingX = -1;
         this.pendingY = -1;
         this.paused = false;
      }

      // A carried entity (states 13 and 14) whose [3] is 0 is dropped at the player's old
      // position. This must run before posX and posY are reset below.
      if (this.actionState == 13 || this.actionState == 14) {
         this.carrying = false;
         if (this.activeIndex > -1 && this.entities[this.activeIndex][3] == 0) {
            this.entities[this.activeIndex][2] = 0;
            this.entities[this.activeIndex][0] = (short)(this.posX >> 8);
            this.entities[this.activeIndex][1] = (short)(this.posY >> 8);
         }
      }

      if (this.gameMode == 2 && this.actionFlag) {
         this.ownedTools[6] = false;
      }

      this.hasWait = 0;
      this.menuIndex = -1;
      this.action = 0;
      this.airborne = false;
      this.canMove = true;
      // The death (takeDamage) locked the input; the respawned player has it back.
      this.enableInput();
      this.frozenOrigin = false;
      this.updateTiles();
      this.forcedTarget = -1;
      // resetState sets scrollMode to -1 and lockCount to 0, so the pathTable values and the lock
      // below must be assigned after this call.
      this.resetState();
      this.grounded = false;
      this.groundTimer = 0;
      this.hitZone = -1;
      this.shiftHorizontal();
      this.resetSlots();
      this.clearSelection();
      this.posX = this.entities[this.currentRow][0] << 8;
      // The addition binds before the shift, so the spawn point is 30 pixels below the row's y, in
      // 8.8. A row at (50,100) gives posX 12800 and posY 33280.
      this.posY = this.entities[this.currentRow][1] + 30 << 8;
      this.playerHealth = this.maxHealth;
      this.actionState = 0;
      this.activeZone = this.defaultAnim;
      this.lastHit = -1;
      this.isReady = false;
      if (this.selection < 0 && this.ownedTools[3]) {
         this.selection = 3;
         this.lastWeapon = 3;
         this.attackStyle = 3;
      }

      // Only the first type 26 entity is reset, and the mode test is the same on every pass.
      for(short i = 0; i < this.entryCount; ++i) {
         if (this.entities[i][4] == 26 && this.gameMode == 2 && this.actionFlag) {
            this.entities[i][2] = 0;
            this.selection = 3;
            this.lastWeapon = 3;
            this.attackStyle = 3;
            break;
         }
      }

      this.inventoryMode = (byte)this.entities[this.currentRow][6];
      // Only rows below hdrA read pathTable, which has 12 rows; any other row turns scrolling off
      // with -1.
      if (this.inventoryMode < this.hdrA) {
         this.limitX = this.pathTable[this.inventoryMode][0];
         this.limitY = this.pathTable[this.inventoryMode][1];
         this.scrollMode = (byte)this.pathTable[this.inventoryMode][2];
      } else {
         this.scrollMode = -1;
      }

      this.clearDrawList();
      this.refreshSprite();
      this.refreshLayout();
      this.updateState();
      if (this.selection > 3 && this.bonus <= 0 && this.timers[this.attackStyle] > 0) {
         this.lockCount = 20;
         this.hasWait = 1;
         this.reloadKind = 0;
      }

      // Both members of the pair are cleared in slotsA and in slotsB. The pair indices are then
      // set to -1, so this block does nothing on the next restart.
      if (this.gameMode == 2 && this.level.pairFirst != -1 && this.level.pairSecond != -1) {
         this.level.slotsA[this.level.pairFirst] = -1;
         this.level.slotsA[this.level.pairSecond] = -1;
         this.level.slotsB[this.level.pairFirst] = -1;
         this.level.slotsB[this.level.pairSecond] = -1;
         this.level.pairFirst = -1;
         this.level.pairSecond = -1;
      }

      // actionFlag is read by the steps above, so it is cleared only after them.
      this.actionFlag = false;
      this.updateScroll();
      this.queueSize = 0;
   }

   /**
    * This leaves activeIndex, focusId and the aim point alone; resetTargets clears those.
    * cursorIcon and overlayIcon become -1 here, while they start at 1.
    */
   public void resetState() {
      this.eveHintQueued = false;
      this.medKitHintQueued = false;
      this.isBlocked = false;
      this.carrying = false;
      this.firstLine = 0;
      this.actionTimer = 0;
      this.startTime = 0L;
      this.pendingAction = -1;
      this.blinkTimer2 = 0;
      this.action = 0;
      this.airborne = false;
      this.hitCount = 0;
      this.messageTimer2 = 0;
      this.scrollMode = -1;
      this.activeSlot2 = -1;
      this.clearSelection();
      this.hasWait = 0;
      this.grounded = false;
      this.groundTimer = 0;
      this.lockCount = 0;
      this.interactSubtype = -1;
      this.alertMode = 0;
      this.cursorIcon = -1;
      this.overlayIcon = -1;
      this.hitZone = -1;
      this.phaseTimer = -2;
      this.attacking = false;
      this.focusIndex = -1;
   }

   public void resetTargets() {
      this.aimX = 0;
      this.aimY = 0;
      this.aiming = false;
      this.hasTarget2 = false;
      this.focusId = 0;
      this.cursorIndex = 0;
      this.activeIndex = -1;
   }

   /**
    * Only the aiming flags and the cursor are dropped. focusId and activeIndex survive, so later
    * checks still compare against them.
    */
   public void clearSelection() {
      this.aiming = false;
      this.hasTarget2 = false;
      this.cursorIndex = 0;
   }

   public void updateTargeting() {
      if (this.playerHealth > 0) {
         boolean canAim = false;
         // && binds tighter than ||. A new aim may start only in action states 0, 6 or 13. An
         // existing aim is kept while checkAction(11) holds, a unit is held, or a slot is carried.
         if (!this.aiming && (this.actionState == 0 || this.actionState == 6 || this.actionState == 13) || this.aiming && this.checkAction(11) || this.aiming && this.hasTarget2 || this.aiming && this.hasCarried) {
            canAim = true;
         }

         if (canAim && this.actionState != 5 && this.selection != -1 && (this.nearCount >= 1 || this.listCount >= 1)) {
            this.updateZones();
            int i;
            byte idx;
            // A carried slot stays aimed at only while canReachSlot passes; otherwise the carry is
            // dropped and the code falls through to the unit or entity cases below. Selection 2
            // outside states 6, 13 and 14 takes the first reachable slot in grenadeSlots.
            if (this.hasCarried) {
               if (this.canReachSlot(this.activeIndex)) {
                  this.aimX = this.slots[this.activeIndex][2] >> 8;
                  this.aimY = this.slots[this.activeIndex][3] >> 8;
                  return;
               }

               this.clearSelection();
               this.hasCarried = false;
            } else if (this.selection == 2 && this.actionState != 6 && this.actionState != 13 && this.actionState != 14) {
               if (this.queueSize > 0) {
                  this.clearSelection();
               }

               this.hasCarried = false;
               i = 0;

               while(true) {
                  if (i >= this.queueSize) {
                     break;
                  }

                  idx = this.grenadeSlots[i];
                  if (this.canReachSlot(idx)) {
                     this.hasCarried = true;
                     this.activeIndex = idx;
                     this.aimX = this.slots[idx][2] >> 8;
                     this.aimY = this.slots[idx][3] >> 8;
                     this.aiming = true;
                     return;
                  }

                  ++i;
               }
            }

            if (this.selection != 2 || this.actionState == 5 || this.actionState == 6 || this.actionState == 13 || this.actionState == 14) {
               if (this.selection != 3) {
                  if (this.forcedTarget == -1 && this.aiming && this.cursorIndex < this.nearCount && this.bufferA[this.cursorIndex] != this.focusId) {
                     this.aiming = false;
                     this.hasTarget2 = false;
                  }

                  if (this.forcedTarget == -1 && this.aiming && this.hasTarget2 && (this.level.entityTable[this.focusId][4] == 0 || this.level.entityTable[this.focusId][4] == 0 || this.level.entityTable[this.focusId][4] == 32 || !this.canAttackUnit(this.focusId))) {
                     this.clearSelection();
                  }

                  if (this.forcedTarget == -1 && !this.aiming) {
                     for(i = 0; i < this.nearCount; ++i) {
                        if (this.canAttackUnit(this.bufferA[i])) {
                           this.cursorIndex = (byte)i;
                           break;
                        }

                        // A failing entry is overwritten with -1. canAttackUnit rejects -1, so the
                        // entry fails every later check.
                        this.bufferA[i] = -1;
                     }
                  }

                  if (this.cursorIndex > this.nearCount) {
                     this.cursorIndex = 0;
                  }

                  if (this.forcedTarget == -1 && this.aiming && this.hasTarget2 && this.checkAction(11)) {
                     this.repaintScreenFrames(29);
                     ++this.cursorIndex;
                     if (this.cursorIndex >= this.nearCount) {
                        this.cursorIndex = 0;
                     }

                     // This search ends only when some entry passes canAttackUnit. It depends on
                     // the checks above, which keep aiming and hasTarget2 set only while the
                     // current focus still passes that test, so at worst the wrap comes back to
                     // it.
                     while(!this.canAttackUnit(this.bufferA[this.cursorIndex])) {
                        this.bufferA[this.cursorIndex] = -1;
                        ++this.cursorIndex;
                        if (this.cursorIndex >= this.nearCount) {
                           this.cursorIndex = 0;
                        }
                     }
                  }

                  this.focusId = this.bufferA[this.cursorIndex];
                  if (this.forcedTarget != -1) {
                     this.focusId = (short)this.forcedTarget;
                  }

                  if (this.nearCount > 0 && this.focusId > -1) {
                     int[] bounds = new int[4];
                     // The aim point is half of bounds[2] right of the unit and half of bounds[3]
                     // plus 5 above it. A unit at (40,120) measured 16 by 24 gives (48,103).
                     this.getFrameBounds(this.spriteSheets[SHEET_BY_TYPE[this.level.entityTable[this.focusId][0]]], 75 + this.focusId, this.level.entityTable[this.focusId][2], this.level.entityTable[this.focusId][3], 0, bounds);
                     this.aimX = this.level.entityTable[this.focusId][2] + (bounds[2] >> 1);
                     this.aimY = this.level.entityTable[this.focusId][3] - (bounds[3] >> 1) - 5;
                     this.aiming = true;
                     this.hasTarget2 = true;
                  }

               }
            } else {
               // As for the units: an aim whose item has left its list place or its reach is
               // dropped, so the search below always has the focus to come back to.
               if (this.aiming && (this.cursorIndex >= this.listCount || this.nearList[this.cursorIndex] != this.focusId || !this.canReachEntity(this.focusId))) {
                  this.clearSelection();
               }

               if (!this.aiming) {
                  for(i = 0; i < this.listCount; ++i) {
                     if (this.canReachEntity(this.nearList[i])) {
                        this.cursorIndex = (byte)i;
                        break;
                     }

                     this.nearList[i] = -1;
                  }
               }

               if (this.cursorIndex > this.listCount) {
                  this.cursorIndex = 0;
               }

               if (this.aiming && this.checkAction(11)) {
                  this.repaintScreenFrames(28);
                  ++this.cursorIndex;
                  if (this.cursorIndex >= this.listCount) {
                     this.cursorIndex = 0;
                  }

                  // This is the same wrap-around search over nearList, and it ends only if some
                  // entry passes canReachEntity, at worst the focus checked above. Entries marked
                  // -1 always fail that test.
                  while(!this.canReachEntity(this.nearList[this.cursorIndex])) {
                     this.nearList[this.cursorIndex] = -1;
                     ++this.cursorIndex;
                     if (this.cursorIndex >= this.listCount) {
                        this.cursorIndex = 0;
                     }
                  }
               }

               this.focusId = this.nearList[this.cursorIndex];
               if (this.listCount > 0 && this.focusId > -1) {
                  this.activeIndex = this.focusId;
                  this.aimX = this.entities[this.focusId][0];
                  this.aimY = this.entities[this.focusId][1];
                  this.aiming = true;
               }

            }
         }
      }
   }

   public boolean canReachEntity(int index) {
      boolean reachable = false;
      int baseDir = Listener.SpriteData[this.facing][2];
      int ty = this.posY >> 8;
      if (baseDir == 1 || baseDir == 0) {
         // The hand's y offset is added only for directions 0 and 1.
         ty += handOffsets[baseDir][this.selection * 2 + 1];
      }

      // An entity's reach box is 20 by 20 and sits above its base point (y - 20).
      if (index != -1 && this.entities[index][2] != 1 && this.entities[index][4] != 26 && this.isInZone(this.entities[index][0], this.entities[index][1] - 20, 20, 20) && !this.traceLine(this.entities[index][0], this.entities[index][1], this.posX >> 8, ty, 4, 0) && !this.findEntityHit(this.posX, ty << 8, this.entities[index][0] << 8, this.entities[index][1] << 8, -1, -1, -1, -1, -1, -1, -1)) {
         reachable = true;
      }

      return reachable;
   }

   public boolean canReachSlot(int index) {
      boolean reachable = false;
      int baseDir = Listener.SpriteData[this.facing][2];
      int ty = this.posY >> 8;
      if (baseDir == 1 || baseDir == 0) {
         ty += handOffsets[baseDir][this.selection * 2 + 1];
      }

      if (index != -1 && this.isInZone(this.slots[index][2] >> 8, this.slots[index][3] >> 8, 10, 10) && !this.traceLine(this.slots[index][2] >> 8, this.slots[index][3] >> 8, this.posX >> 8, ty, 4, 0) && !this.findEntityHit(this.posX, ty << 8, this.slots[index][2], this.slots[index][3], -1, -1, -1, -1, -1, -1, -1)) {
         reachable = true;
      }

      return reachable;
   }

   public boolean canAttackUnit(int index) {
      boolean attackable = false;
      // In gameMode 2 a unit whose [17] is 14 can never be attacked.
      if (this.gameMode == 2 && index != -1 && this.level.entityTable[index][17] == 14) {
         return false;
      } else {
         int baseDir = Listener.SpriteData[this.facing][2];
         int ty = this.posY >> 8;
         if (baseDir == 1 || baseDir == 0) {
            ty += handOffsets[baseDir][this.selection * 2 + 1];
         }

         if (index != -1 && this.level.entityTable[index][4] != 0 && this.level.entityTable[index][4] != 0 && this.level.entityTable[index][4] != 32 && this.level.entityTable[index][0] < 12 && this.isInAttackRange(index) && !this.traceLine(this.level.entityTable[index][2], this.level.entityTable[index][3], this.posX >> 8, ty, 4, 0) && this.level.entityTable[index][0] != 12 && !this.findEntityHit(this.posX, ty << 8, this.level.entityTable[index][2] << 8, this.level.entityTable[index][3] << 8, -1, -1, -1, -1, -14, -1, -1)) {
            attackable = true;
         }

         return attackable;
      }
   }

   public final boolean isInAttackRange(int index) {
      int[] rect = new int[4];
      this.getFrameBounds(this.spriteSheets[SHEET_BY_TYPE[this.level.entityTable[index][0]]], 75 + index, this.level.entityTable[index][2], this.level.entityTable[index][3], 0, rect);
      int tx = this.level.entityTable[index][2] + (rect[2] >> 1);
      int ty = this.level.entityTable[index][3] - (rect[3] >> 1) - 5;
      if (!this.isInsideRect(tx, ty, this.zoneX, this.zoneY, this.zoneW, this.zoneH)) {
         return false;
      } else {
         int baseDir = Listener.SpriteData[this.facing][2];
         int sy = this.posY >> 8;
         if (baseDir == 1 || baseDir == 0) {
            sy += handOffsets[baseDir][this.selection * 2 + 1];
         }

         int angle1 = this.angleTo(tx, ty, this.posX >> 8, sy, 1);
         // Both the aim point and the unit's base y are tested, so the unit counts if either one
         // falls inside a window.
         int angle2 = this.angleTo(tx, this.level.entityTable[index][3], this.posX >> 8, sy, 1);
         return angle1 > this.minRangeA && angle1 < this.maxRangeA || angle1 > this.minRangeB && angle1 < this.maxRangeB || angle2 > this.minRangeA && angle2 < this.maxRangeA || angle2 > this.minRangeB && angle2 < this.maxRangeB;
      }
   }

   public final boolean isInZone(int x, int y, int width, int height) {
      // The whole width by height box must fit strictly inside the zone. After that, the angle to
      // the hand point must fall strictly inside window A or window B.
      boolean insideZone = x > this.zoneX && x + width < this.zoneX + this.zoneW && y > this.zoneY && y + height < this.zoneY + this.zoneH;
      if (!insideZone) {
         return false;
      } else {
         int dir = Listener.SpriteData[this.facing][2];
         int sy = this.posY >> 8;
         if (dir == 1 || dir == 0) {
            sy += handOffsets[dir][this.selection * 2 + 1];
         }

         int angle = this.angleTo(x, y, this.posX >> 8, sy, 1);
         return angle > this.minRangeA && angle < this.maxRangeA || angle > this.minRangeB && angle < this.maxRangeB;
      }
   }

   // Steps from one point toward another and reports whether the chosen kind of obstacle lies in between.
   public boolean traceLine(int fromX, int fromY, int toX, int toY, int step, int checkType) {
      int x = fromX << 8;
      int y = fromY << 8;
      int tx = toX << 8;
      int ty = toY << 8;
      int dy = ty - y;
      int dx = tx - x;
      int stepX;
      int stepY;
      if (Math.abs(dx) > Math.abs(dy)) {
         stepX = dx < 0 ? -(step << 8) : step << 8;
         // The major axis moves step pixels per sample and the minor axis moves in proportion, all
         // in 8.8. From (0,0) to (40,10) with step 4, stepX is 1024 and stepY is 2560 * 1024 /
         // 10240 = 256, so y gains one pixel for every four in x. dy * stepX is an int product, so
         // with step 4 the minor span must stay under about 8192 pixels.
         stepY = dy == 0 ? 0 : dy * stepX / dx;
      } else {
         stepY = dy < 0 ? -(step << 8) : step << 8;
         stepX = dx == 0 ? 0 : dx * stepY / dy;
      }

      do {
         // Exits are tested before each move, so the start point is never tested for an obstacle.
         // A zero-length trace returns false at once, because its start lies inside the box around
         // itself. The box is 6x6 with strict edges, so it only catches samples within 2 pixels of
         // the target. The loop has no other way out, so step must let some sample land there; the
         // callers here pass 4.
         if (this.isInsideRect(x >> 8, y >> 8, (tx >> 8) - 3, (ty >> 8) - 3, 6, 6) || x == tx && Math.abs(dx) > Math.abs(dy) || y == ty && Math.abs(dx) <= Math.abs(dy)) {
            return false;
         }

         x += stepX;
         y += stepY;
         // Only checkType 0 to 3 can report a hit; any other value walks to the target and returns
         // false. hitX and hitY keep the first blocked pixel.
         if (checkType == 0) {
            if (this.isBlocked(x >> 8, y >> 8)) {
               this.hitX = x >> 8;
               this.hitY = y >> 8;
               return true;
            }
         } else if (checkType == 1) {
            if (this.level.isWall(x >> 8, y >> 8)) {
               this.hitX = x >> 8;
               this.hitY = y >> 8;
               return true;
            }
         } else {
            int tile;
            if (checkType == 2) {
               if (this.isSolid(x >> 8, y >> 8)) {
                  this.hitX = x >> 8;
                  this.hitY = y >> 8;
                  return true;
               }
            } else if (checkType == 3) {
               tile = this.tileAt(x >> 8, y >> 8);
               if (tile == this.blockTile || tile == this.gridTop) {
                  this.hitX = x >> 8;
                  this.hitY = y >> 8;
                  return true;
               }
            }
         }
      } while((x != tx || Math.abs(dx) <= Math.abs(dy)) && (y != ty || Math.abs(dx) > Math.abs(dy)));

      return false;
   }

   public boolean isInsideRect(int px, int py, int left, int top, int width, int height) {
      return px > left && px < left + width && py > top && py < top + height;
   }

   public void updateZones() {
      // For a direction outside 0 to 3 the zone stays zero-sized, so isInZone and isInsideRect
      // reject every point. minRangeB and maxRangeB keep their previous values.
      this.zoneX = 0;
      this.zoneY = 0;
      this.zoneW = 0;
      this.zoneH = 0;
      this.minRangeA = 0;
      this.maxRangeA = 0;
      int px = this.posX >> 8;
      int py = this.posY >> 8;
      // For each facing direction the zone runs from the hand offset to the edge of the 175 by 207
      // view. In case 1, with viewX 0 and hand x 100, the zone starts at 100 with width 75. The
      // windows span about 32 degrees and widen to about 92 when autoAimSetting is 0 or selection is 2.
      // Cases 0, 2 and 3 set B equal to A. Case 1 needs two windows because its cone crosses
      // 0/360: the minimum of -1 lets 0 pass and the upper bound of 360 lets 359 pass.
      switch(Listener.SpriteData[this.facing][2]) {
      case 0:
         this.zoneX = this.viewX;
         this.zoneY = this.viewY;
         this.zoneW = px + handOffsets[Listener.SpriteData[this.facing][2]][this.selection * 2] - this.viewX;
         this.zoneH = 207;
         this.minRangeA = 164;
         this.maxRangeA = 196;
         this.minRangeB = 164;
         this.maxRangeB = 196;
         if (this.autoAimSetting != 0 && this.selection != 2) {
            break;
         }

         this.minRangeA = 134;
         this.maxRangeA = 226;
         this.minRangeB = 134;
         this.maxRangeB = 226;
         break;
      case 1:
         this.zoneX = px + handOffsets[Listener.SpriteData[this.facing][2]][this.selection * 2];
         this.zoneY = this.viewY;
         this.zoneW = 175 - (this.zoneX - this.viewX);
         this.zoneH = 207;
         this.minRangeA = -1;
         this.maxRangeA = 16;
         this.minRangeB = 344;
         this.maxRangeB = 360;
         if (this.autoAimSetting != 0 && this.selection != 2) {
            break;
         }

         this.minRangeA = -1;
         this.maxRangeA = 46;
         this.minRangeB = 315;
         this.maxRangeB = 360;
         break;
      case 2:
         this.zoneX = this.viewX;
         this.zoneY = py + handOffsets[Listener.SpriteData[this.facing][2]][this.selection * 2 + 1];
         this.zoneW = 175;
         this.zoneH = 207 - (this.zoneY - this.viewY);
         this.minRangeA = 254;
         this.maxRangeA = 286;
         this.minRangeB = 254;
         this.maxRangeB = 286;
         if (this.autoAimSetting != 0 && this.selection != 2) {
            break;
         }

         this.minRangeA = 224;
         this.maxRangeA = 316;
         this.minRangeB = 224;
         this.maxRangeB = 316;
         break;
      case 3:
         this.zoneX = this.viewX;
         this.zoneY = this.viewY;
         this.zoneW = 175;
         this.zoneH = py + handOffsets[Listener.SpriteData[this.facing][2]][this.selection * 2 + 1] - this.viewY;
         this.minRangeA = 74;
         this.maxRangeA = 105;
         this.minRangeB = 74;
         this.maxRangeB = 105;
         if (this.autoAimSetting != 0 && this.selection != 2) {
            break;
         }

         this.minRangeA = 44;
         this.maxRangeA = 136;
         this.minRangeB = 44;
         this.maxRangeB = 136;
      }

   }

   public void moveTowardTarget() {
      this.countdown2 = 0;
      this.stepDx = 0;
      this.stepDy = 0;
      short tx = this.entities[this.activeIndex][0];
      short ty = this.entities[this.activeIndex][1];
      long dx = (long)Math.abs((this.posX >> 8) + handOffsets[Listener.SpriteData[this.facing][2]][this.selection * 2] - tx);
      long dy = (long)Math.abs(ty - ((this.posY >> 8) + handOffsets[Listener.SpriteData[this.facing][2]][this.selection * 2 + 1]));
      // Distance from the hand to the entity, counted in 60-pixel steps minus one. The squares are
      // taken in long so large spans cannot overflow an int. A distance of 250 gives 3 steps;
      // anything under 120 snaps straight to the hand.
      int count = (int)isqrt(dx * dx + dy * dy) / 60 - 1;
      if (count <= 0) {
         this.countdown2 = 0;
         this.entities[this.activeIndex][0] = (short)((this.posX >> 8) + handOffsets[Listener.SpriteData[this.facing][2]][this.selection * 2]);
         this.entities[this.activeIndex][1] = (short)((this.posY >> 8) + handOffsets[Listener.SpriteData[this.facing][2]][this.selection * 2 + 1]);
      } else {
         int angle = this.angleTo((this.posX >> 8) + handOffsets[Listener.SpriteData[this.facing][2]][this.selection * 2], (this.posY >> 8) + handOffsets[Listener.SpriteData[this.facing][2]][this.selection * 2 + 1], this.entities[this.activeIndex][0], this.entities[this.activeIndex][1], 1);
         this.countdown2 = (byte)count;
         // 15360 is 60 in 8.8, so after the shift each step is about 60 pixels, matching the
         // divisor above. countdown2 holds the steps that remain.
         this.stepDx = (short)(this.cosScaled(15360, angle) >> 8);
         this.stepDy = (short)(this.sinScaled(15360, angle) >> 8);
         this.entities[this.activeIndex][0] += this.stepDx;
         this.entities[this.activeIndex][1] += this.stepDy;
      }
   }

   public void issueCommand(int kind, int x, int y, int targetMode, int targetIndex) {
      int originalTarget = targetIndex;
      int launchData = 0;
      int range = 0;
      int startX = 0;
      int startY = 0;
      short health = 0;
      int ownerId = Listener.SpriteData[this.facing][2];
      byte startOffX = 0;
      byte startOffY = 0;
      int ownerCenterX = 0;
      int ownerCenterY = 0;
      int entityId = this.focusId;
      int ownerIdFinal = -1;
      byte multiplier;
      // Kind 3 copies column [5] of the active entity as health, so activeIndex must be 0 or more.
      if (kind == 3) {
         health = this.entities[this.activeIndex][5];
      }

      if (targetMode == 1) {
         // targetMode 1 with no focus queues nothing.
         if (entityId == -1) {
            return;
         }

         if (kind >= 1 && kind <= 13) {
            // With a forced target, kinds 1 to 13 damage it directly and skip the queue.
            if (this.forcedTarget != -1) {
               this.damageEntity(this.forcedTarget, kind);
               return;
            }

            ownerIdFinal = ownerId;
            ownerCenterX = this.posX >> 8;
            ownerCenterY = this.posY >> 8;
            startX = this.aimX;
            startY = this.aimY;
            x += handOffsets[ownerId][this.selection * 2];
            y += handOffsets[ownerId][this.selection * 2 + 1];
            startOffX = handOffsets[ownerId][this.selection * 2];
            startOffY = handOffsets[ownerId][this.selection * 2 + 1];
         }
      } else if (targetMode == 2) {
         startX = this.playerCenterX;
         startY = this.playerCenterY;
      }

      if (kind == 1 || kind == 2) {
         entityId = ownerId;
      }

      // Speed scale: 25 by default, 24 for kind 1 and 5 for kind 22. The queued velocity is the
      // cosine and sine of multiplier << 8 at the chosen angle.
      multiplier = 25;
      int angle;
      if (kind == 1) {
         multiplier = 24;
      } else if (kind == 22) {
         multiplier = 5;
         kind = 22;
      }

      if (targetMode == 0) {
         angle = Listener.SpriteData[this.facing][7];
         ownerIdFinal = ownerId;
         ownerCenterX = this.posX >> 8;
         ownerCenterY = this.posY >> 8;
         x += handOffsets[ownerId][this.selection * 2];
         y += handOffsets[ownerId][this.selection * 2 + 1];
         startOffX = handOffsets[ownerId][this.selection * 2];
         startOffY = handOffsets[ownerId][this.selection * 2 + 1];
      } else {
         angle = this.angleTo(startX, startY, x, y, 1);
         // The angle is wrapped only once in each direction, so it ends up in 0 to 359 only when
         // angleTo returns a value from -360 to 719.
         if (angle < 0) {
            angle += 360;
         }

         if (angle > 359) {
            angle -= 360;
         }

         // diagonal angles are snapped to the direction stored for the target
         if (targetMode == 2 && kind == 19 && (angle < 75 && angle > 15 || angle > 105 && angle < 165 || angle > 195 && angle < 255 || angle > 285 && angle < 345)) {
            // Angles within 15 degrees of an axis are kept. A stored direction outside 0 to 3 also
            // leaves the angle unchanged.
            if (this.level.entityTable[targetIndex][16] == 0) {
               angle = 90;
            } else if (this.level.entityTable[targetIndex][16] == 1) {
               angle = 0;
            } else if (this.level.entityTable[targetIndex][16] == 2) {
               angle = 270;
            } else if (this.level.entityTable[targetIndex][16] == 3) {
               angle = 180;
            }
         }
      }

      // x and y become 8.8 here. originalTarget keeps the caller's targetIndex, while entityId becomes the
      // owner direction for kinds 1 and 2.
      this.queueCommand(kind, angle, x << 8, y << 8, (short)this.cosScaled(multiplier << 8, angle), (short)this.sinScaled(multiplier << 8, angle), originalTarget, startOffX, startOffY, targetMode, entityId, health, ownerIdFinal, ownerCenterX, ownerCenterY);
   }
	public int saveSlot;
	public boolean textActive;
	public byte loadedSlot;
	public boolean levelStarted;
	public int selectedItem;
	public int textMode;
	public boolean menuOpen;
	public int lastChoice = -1;
	public int previousChoice = -2;
	public boolean choiceMade;
	public static int scoreTotal;
	public static int targetRow;
	public static int bonusCount;
	public static int comboCount;
	public static int extraA;
	public static int extraB;
	public boolean doorsOpen;
	public int[] eventSlots;
	public boolean[] progressFlags = new boolean[8];
	public byte comboStep = 0;
	public byte prevSelection = 0;
	public boolean dirLocked = false;
	public byte savedDir = -1;
	public byte hitTimer = 0;
	public byte hitState = 0;
	public short hitCooldown = 0;
	public byte flashState = 0;
	public short baseStepX = 0;
	public short baseStepY = 0;
	public short stepX = 0;
	public short stepY = 0;
	public byte extraCount = 0;
	public byte pendingByte = -1;
	public short[][] cameraZones = new short[12][3];
	public boolean scrolling = false;
	public byte cameraZone = 0;
	public byte moveDirX = 0;
	public byte moveDirY = 1;
	public int textId = -1;
	public int textType = -1;
	public short heldItem = -1;
	public byte animFrame = 0;
	public byte animTimer = 0;
	public boolean introVisible = true;
	public short transitionTarget = -1;
	public byte slotCount = 0;
	public int savedMode = 0;
	public byte difficulty2 = 0;
	public boolean hintFlag = true;
	public boolean bonusUnlocked = false;
	public String errorText = "";
	public int stage = 0;
	public short[] spriteOrder;
	public byte limit2 = 0;
	public byte moveQueueSize = 0;
	public boolean waiting;
	public boolean strikePending = false;
	public short strikeUnit = 0;
	public short pickedSlot = 0;
	public boolean commandSent = false;
	public String traceLog = " ";
	public byte cameraZoneCount;
	public boolean overlayVisible;
	public int inputState;

	public void reset() {
		try {
			hackDoorOpened = false; doorOpenB = false; doorOpenC = false;

			textMode = 2;

			levelOffset = -1;

			activeIndex = -1;

			clearSelection();
			menuIndex = -1;
			action = 0;
			canMove = true;
			AudioPlayer.stopCurrent(null);
			fuseTimer = 0;
			hitCount = 0;
			prevMode = gameMode;
			selectedItem = -1;
			choiceMade = false;
			menuOpen = false;
			previousChoice = -2;
			lastChoice = -1;
			slotCount = 0;
			extraA = 0;
			extraB = 0;
			doorsOpen = false;
			hoverIndex = -1;
			waiting = false;
			comboId = -1;
			comboTimer = 0;
			comboStep = 0;
			scoreTotal = 0;
			firstHackedUnit = -1;
			targetRow = -1;
			bonusCount = 0;
			comboCount = 0;
			textActive = false;
			overlayVisible = false;
			lastHit = -1;
			lockedList = null;
			lockedList = new byte[20];
			// The objective list (addItem/removeItem): ten ids, -1 marks the free tail.
			queue = new int[10];
			for (int j = 0; j < 10; j++) {
				queue[j] = -1;
			}
			// stage marks how far the reset got, reported on failure
			stage = 1;
			for (int j = 0; j < 20; j++) {
				lockedList[j] = -1;
			}
			// The list holds entries 0 to lockedCount, so an empty list has -1.
			lockedCount = -1;
			stage = 2;
			actionTable = null;
			actionTable = new int[10][3];
			locTable = actionTable;
			for (int j = 0; j < 10; j++) {
				actionTable[j][0] = -1;
			}
			textTimer = 0;
			// Two tables only the saved record holds, fresh for each map.
			sf_jg = new boolean[4];
			activeTiles = new int[10];
			stage = 3;
			// Progress flags, the collected count and the bonus unlock survive a reset while
			// loading is set.
			if (!loading) {
				bonusUnlocked = false;
				collectedCount = 0;
				for (byte j = 0; j < progressFlags.length; j++) {
					progressFlags[j] = false;
				}
			}
			stage = 4;
			shiftHorizontal();
			stage = 5;
			resetPlayer();
			stage = 6;
			introVisible = false;
			introStep = 0;
			transitionTarget = -1;
			// The step sizes come from the current pose, so facing must be set before this point.
			baseStepX = (short) Listener.SpriteData[facing][4];
			stage = 7;
			baseStepY = (short) Listener.SpriteData[facing][5];
			stage = 8;
			stepX = baseStepX;
			stepY = baseStepY;
			heldItem = -1;
			animFrame = 0;
			animTimer = 0;
			activeZone = 0;
			moveDirX = 0;
			moveDirY = 1;
			stepCount = 0;
			levelStarted = true;
			if (gameMode == 1) {
				hintFlag = true;
				difficulty2 = 0;
				// A fresh start in mode 1 begins with movement locked. A restored save keeps
				// canMove true.
				if (!restoringSavedGame) {
					canMove = false;
				}
				cameraZone = 0;
				stage = 9;
				limitX = cameraZones[cameraZone][0];
				stage = 10;
				limitY = cameraZones[cameraZone][1];
				stage = 11;
				scrollMode = (byte) cameraZones[cameraZone][2];
				stage = 12;
			} else {
				commandSent = false;
			}
			scrolling = false;
			hitTimer = 0;
			hitState = 0;
			hitCooldown = 0;
			flashTimer = 0;
			flashState = 0;
			pendingByte = -1;
			pendingCount = 0;
			listCount = 0;
			extraCount = 0;
			textActive = false;
			resetEffects();
			resetView();
			resetHud();
			eventSlots = null;
			eventSlots = new int[10];
			for (int j = 0; j < 10; j++) {
				eventSlots[j] = -1;
			}
			if (restoringSavedGame) {
				commandSent = false;
				persist((byte) 0, saveSlot);
				activeZone = prevSelection;
				// Path entries are stored in half units here, so a stored 1 becomes a move
				// direction of 2.
				moveDirX = (byte) (animFrames[activeZone][5] * 2);
				moveDirY = (byte) (animFrames[activeZone][6] * 2);
				if (currentRow != -1) {
					cameraZone = (byte) entities[currentRow][6];
				}
				// A camera zone index outside the defined zones disables scrolling with scrollMode
				// -1 instead of reading cameraZones.
				if (cameraZone < cameraZoneCount) {
					limitX = cameraZones[cameraZone][0];
					limitY = cameraZones[cameraZone][1];
					scrollMode = (byte) cameraZones[cameraZone][2];
				} else {
					scrollMode = -1;
				}
				spawnAtEntity();
				restorePlayerState();
				if (gameMode == 1) {
					// A first locked entry still at -1 after saveLevel shows the two start texts.
					// The markers appended to traceLog record which branch ran.
					if (lockedList[0] == -1) {
						traceLog = new StringBuffer(String.valueOf(traceLog)).append("1 ").toString();
						textActive = false;
						refreshHud();
						queueAction(4, 0);
						queueAction(4, 1);
					} else if (textActive && (textType == 0 || textType == 1)) {
						traceLog = new StringBuffer(String.valueOf(traceLog)).append("2 ").toString();
						refreshHud();
					}
				}
			} else {
				loadedSlot = -1;
				if (gameMode == 1) {
					traceLog = new StringBuffer(String.valueOf(traceLog)).append("3 ").toString();
					refreshHud();
				}
			}
			startLevel();
			actionFlag = false;
			finishReset();
			// restoringSave is cleared only after startLevel and finishReset, so both still see
			// whether a save is being restored.
			restoringSavedGame = false;
			if (!pendingMessage.equals("")) {
				showMessage(pendingMessage);
				pendingMessage = "";
			}
		} catch (Exception e) {
			errorText = new StringBuffer().append("EXC ").append(stage).toString();
		}
	}

	public void spawnAtEntity() {
		if (currentRow != -1) {
			// Positions are 8.8 fixed point. An entity at (100, 50) gives posX 25600 and posY (50
			// + 30) << 8 = 20480.
			posX = ((entities[currentRow][0] << 8));
			posY = (((entities[currentRow][1] + 30) << 8));
		}
		// A player with no energy left respawns with 10.
		if (playerHealth <= 0) {
			playerHealth = 10;
		}

		if(ownedTools[3]){
			selection = lastWeapon = attackStyle = 3;
		}
		refreshSprite();

	}

	public void processTriggers(short[] data) {
		short pos = 0;
		int first = 0;

		// data holds the rows to restore, each followed by its extra values where the entity type takes some
		short limit = data[pos];
		int count = 0;
		short row = (short) first;
		// Rows before the current limit get the default treatment; the row equal to the limit
		// takes its saved values from data, and the next data entry becomes the new limit. For
		// example, data {2, 5} with row 2 of kind 16 and subtype 34: rows 0 and 1 get defaults,
		// row 2 gets 5 in column 9, and after that limit becomes entryCount.
		while (row < limit + 1) {

			short kind = entities[row][3];

			if (row == limit) {

				if (kind == 11) {
					entities[row][2] = 6;
					entities[row][5]++;

					if (gameMode == 1) {
						if (entities[row][4] == 75) {
							if (entities[row][6] == 1) {
								bonusFlag = (short) -1;
							}
						}
					}
				} else if (kind == 16) {

					// Subtype 34 reads one value and subtypes 36 and 37 read three. A count of
					// zero or less, or all three values negative, parks column 6 at -50.
					switch (entities[row][4]) {
					case 34:
						entities[row][9] = data[++pos];
						if (entities[row][9] <= 0) {
							entities[row][6] = -50;
						}
						break;
					case 37:
					case 36:
						for (int j = 0; j < 3; j++) {
							entities[row][6 + j] = data[++pos];
						}
						if (entities[row][6] < 0 && entities[row][7] < 0 && entities[row][8] < 0) {
							entities[row][6] = -50;
						}
						break;
					}
					// Subtype 38 reads four values and subtypes 52 and 55 read one. Every read
					// advances pos, so these counts must match what the data was written with.
					if (entities[row][4] == 29) {
						entities[row][6] = -100;
					} else if (entities[row][4] == 33) {
						entities[row][6] = -50;
						entities[row][9] = -111;
					} else if (entities[row][4] == 38) {
						entities[row][6] = data[++pos];
						entities[row][7] = data[++pos];
						entities[row][8] = data[++pos];
						entities[row][9] = data[++pos];
					} else if (entities[row][4] == 55 || entities[row][4] == 52) {
						
						entities[row][9] = data[++pos];
					}

				}

				// The row++ and row-- pair only tests whether the next row is entryCount. Together
				// with the row++ at the end of the loop, the row still advances by exactly one.
				row++;
				if ((row) == entryCount) {
					break;
				}

				pos++;
				// Once data is used up, limit becomes entryCount, so the rows that are left are
				// compared against entryCount.
				if(pos >= data.length){
					limit = entryCount;
				} else {
					limit = data[pos];
				}
				
				row--;

			} else if (!(kind == 0 || kind == 3 || kind == 18 || kind == 10)) {
				if (kind == 16) {
					if (entities[row][4] == 38) {
						entities[row][6] = -50;
						entities[row][7] = -1;
						entities[row][8] = -1;
					}

					if (entities[row][4] == 34 || entities[row][4] == 36 || entities[row][4] == 37) {
						entities[row][2] = 1;
					}
				}
			} else {
				entities[row][2] = 1;
			}
			row++;
		}
	}

	public void clearSlots() {
		slotCount = 0;
	}
	public void addSlot(int index) {
		nearSlots[slotCount++] = index;
	}
	public void shiftHorizontal() {
		nearCount = 0;
		actorCount = 0;
		
	}
	public void addNearTarget(byte unit) {
		bufferA[nearCount++] = unit;	
	}
	public void addActiveActor(byte unit) {
		actorIds[actorCount++] = unit;
		
	}
	public void enqueueByte(byte value) {
		// A full queue wraps and overwrites from index 0.
		if(queueSize >= 15){
			queueSize = 0;
		}
		grenadeSlots[queueSize++] = value;
		
	}
 /**
  * Removes the value from the queue, if present.
  * **/
	public void removeFromQueue(short data) {
		// Removing the carried entry drops the carry first.
		if(hasCarried && data == activeIndex){
			hasCarried = false;
			clearSelection();
		}
		
		// Only the first match is removed. The tail shifts left, and the freed last cell is set to
		// -1.
		for (byte i = 0; i < 15; i++) {
			if (grenadeSlots[i] == data) {
				for (byte j = i; j < 14; j++) {
					grenadeSlots[j] = grenadeSlots[j + 1];
				}
				grenadeSlots[14] = -1;
				queueSize--;
				return;
			}
		}
		
	}
	public void initEntities() {
		lastStaticIndex = -1;
		targetId = -1;
		lastSwitch = -1;
		entryCount = 0;
		lastPhase = 0;
		moveQueueSize = 0;
		entities = null;
		spriteOrder = null;
		limit2 = 0;

			spriteOrder = null;
			spriteOrder = new short[37];
			entities = new short[76][14];
			shortBuf = entities;
			// An x of -1 in column 0 marks an unused entity row.
			for (short i = 0; i < 76; i++) {
				entities[i][0] = -1;
			}
		
	}
	public void updateEntities() {

		frameCount++;
		airborne = false;
		int x4 = 0;
		int y4 = 0;
		int x1 = 0;
		int y1 = 0;
		int w2 = 0;
		int h2 = 0;
		int s1 = 0;
		int s2 = 0;

		moveQueueSize = 0;
		strikePending = false;
		strikeUnit = 0;
		clearPending();
		clearSlots();
		
		// player hitbox width, wider in poses 8 to 11
		int playerHitWidth = 10;
		if (facing > 7 && facing < 12) {
			playerHitWidth = 15;
		}

		// The loop runs through entryCount inclusive.
		for (short i = 0; i < entryCount + 1; i++) {
			
			short[] boxes = new short[10];
			short state = entities[i][2];
			short x = entities[i][0];
			short y = entities[i][1];
			short spriteBank = entities[i][10];

			// Entities in state 3 or 4 are not processed. strikeUnit ends up holding the last such
			// index.
			if (state != 4 && state != 3) {
				short entityKind = entities[i][3];
				short init = entities[i][5];

				// Entities of type 11 and above within 452 pixels are recorded in slotIndex. The
				// list is cleared at the start of each update.
				if (entityKind >= 11 && distance(x, y, posX >> 8, posY >> 8) < 452) {
					addSlot(i);
				}
				short subtype = entities[i][4];

				// skip entities that are not in view
				if (state != 1 && isInView(x, y - 120, 160, 140)
						|| entityKind == 9 && subtype == 124 && actionFlag
						|| entityKind == 8 && isInView(x, y, 120, 200)
						|| entityKind == 10 && state != 1) {
					
					getFrameBox(boxes, getEffectFrame(spriteBank), init, 0);
					
					// Box type 4 swaps the first box in vX[0..3] with the second in vX[5..8], so
					// the touch test below uses the other box.
					if(boxes[4] == 4){
						int swapValue = boxes[0];
						boxes[0] = boxes[5];
						boxes[5] = (short)swapValue;
						
						swapValue = boxes[1];
						boxes[1] = boxes[6];
						boxes[6] = (short)swapValue;
						
						swapValue = boxes[2];
						boxes[2] = boxes[7];
						boxes[7] = (short)swapValue;
						
						swapValue = boxes[3];
						boxes[3] = boxes[8];
						boxes[8] = (short)swapValue;
					}

					if (subtype == 31 && isInView(x, y - 100, 60, 80)) {

						prevSelection = activeZone;

						// A checkpoint saves only when the player enters a different checkpoint
						// row. Staying inside the same one does not save again.
						if (currentRow != i) {
							
							currentRow = i;
							persist((byte) 1, 3);
							
							saveGameData((byte) 1);
						}
					}

					boolean touchingPlayer = intersects(boxes[0] + x, boxes[1] + y, boxes[2], boxes[3], (posX >> 8) + Listener.poseHitOffsets[facing][0], (posY >> 8) - 8 + Listener.poseHitOffsets[facing][1], playerHitWidth, 8);

					switch (entityKind) {
					case 0:
					{
						if (touchingPlayer)
							setTarget((short) (byte) subtype, i);

						spriteOrder[lastPhase++] = i;
						enqueue(i);
						break;
					}
					case 3:
					{
						boolean touching;
						// Column 8 sets the trigger strip's direction: 0 lays it out horizontally
						// with length in column 9, and 1 vertically. Any other value is skipped.
						if (entities[i][8] == 0) {
							touching = intersects(x, y, entities[i][9], 20, posX >> 8, (posY >> 8) - 15, 20, 15);
						} else {
							if (entities[i][8] != 1) {
								break;
							}
							touching = intersects(x, y, 20, entities[i][9], posX >> 8, (posY >> 8) - 15, 20, 15);
						}
						if (touching) {
							if (gameMode == 1) {
								if (entities[i][7] == 11) {
									pickedSlot = i;
									savedDir = lastWeapon;
									dirLocked = true;
									lastWeapon = -1;
									attackStyle = -1;
									refreshSprite();
								}
								if (entities[i][7] == 7) {
									pendingAction = 102;
								}
							}
							queueAction(entities[i][6], entities[i][7]);
							if (textActive) {
								int start = 0;
								int slot;
								// first free slot, or the one already holding this text type
								for (slot = 0; slot < 10 && (actionTable[slot][0] != -1 && actionTable[slot][1] != entities[i][7]); slot++) {
								}
								actionTable[slot][0] = entities[i][6];
								actionTable[slot][1] = entities[i][7];
								actionTable[slot][2] = 48;
							} else {
								textId = entities[i][6];
								textType = entities[i][7];
								textTimer = 0;
								textScroll = 0;
								textLine = 0;
								textActive = true;
								textMode = 2;
							}
							entities[i][2] = 1;
						}
						break;
					}
					case 9:
					{
						// Zone sizes in column 9 and column 11 count 16-pixel tiles. A zero in
						// column 6 turns the strip upright.
						int zoneWidth = entities[i][9] * 16;
						int zoneHeight = 40;

						if (entities[i][6] == 0) {
							zoneHeight = entities[i][9] * 16;
							zoneWidth = 40;
						}

						switch (subtype) {
						case 122:
							if (intersects(x, y, zoneWidth, zoneHeight, (posX >> 8),
									((posY >> 8) - 15), 20, 15)) {
								cameraZone = (byte) entities[i][8];
								if (cameraZone < cameraZoneCount) {
									limitX = cameraZones[cameraZone][0];
									limitY = cameraZones[cameraZone][1];
									scrollMode = (byte) cameraZones[cameraZone][2];
								}
							}
							// Zone entities use continue, so they never add a draw entry.
							continue;
						case 123:
							if (isInsideRect(posX >> 8, posY >> 8, x, y, zoneWidth,
									entities[i][11] * 16)) {
								airborne = true;
							}
							continue;
						case 124:
						{
							int depth = entities[i][9] * 16;
							if (actionFlag && !isInsideRect(posX >> 8, posY >> 8, x, y, depth,
									entities[i][11] * 16)) {
								release(true);
							}
							continue;
						}
						case 125:
							if ((!hackDoorOpened) && intersects(x, y, zoneWidth, zoneHeight, (posX >> 8),
									((posY >> 8) - 15), 20, 15)) {
								// The pending action is column 8 offset by 88. Zone 126 also
								// requires ownedTools[1].
								pendingAction = (entities[i][8]) + 88;
							}
							continue;
						case 126:
							if ((!doorOpenB) && ownedTools[1] && intersects(x, y, zoneWidth, zoneHeight, (posX >> 8),
									((posY >> 8) - 15), 20, 15)) {
								pendingAction = (entities[i][8]) + 88;
							}
							continue;
						default:
							continue;
						}
					}
					case 10:
						// Column 9 set to 1 makes this trigger fire only once.
						if (entities[i][9] != 1) {
							int width = 0;
							if (intersects(x, y, 20, 640, posX >> 8, posY >> 8, 20, 15)) {
								entities[i][9] = 1;
								entities[i][2] = 1;
								this.state = 104;
							}
						}
						break;
					case 11:
					{
						// Door states go 0, then 5 while opening (the frame goes up when the
						// animation ends), then 6 while open, then 7 while closing (the frame goes
						// down), then back to 0.
						if (entities[i][2] == 5) {
							if (touchingPlayer) {
								release(true);
								setDelay(i);
							}

							if (!advanceAnimation(getEffectType(spriteBank), frameDelta)) {
								entities[i][5]++;
								entities[i][2] = 6;
							}
							addDrawEntry(x, y, spriteBank,
									getEffectType(spriteBank), entities[i][5],
									0, 1);
							break;
						}
						if (entities[i][2] == 6) {

							if (entities[i][6] == 6) {
								boxes[5] += x;
								boxes[6] += y;

								if (posX >> 8 > x && !isInsideRect(posX >> 8, ((posY >> 8) - 8), boxes[5],
										boxes[6], boxes[7], boxes[8])) {
									setAnimation(
											getEffectType(spriteBank),
											getEffectFrame(spriteBank),
											entities[i][8] + 1);
									entities[i][2] = 7;
								}
							} 
							else if (entities[i][6] == 7) {
								boxes[5] += x;
								boxes[6] += y;

								if (!isInsideRect(posX >> 8, ((posY >> 8) - 8), boxes[5], boxes[6], boxes[7], boxes[8])
										&& isClear(boxes[5], boxes[6], boxes[7], boxes[8])) {
									setAnimation(
											getEffectType(spriteBank),
											getEffectFrame(spriteBank),
											entities[i][8] + 1);
									entities[i][2] = 7;
								}
							}

							if (subtype == 98) {
								addDraw(x, y, spriteBank,
										getEffectFrame(spriteBank), entities[i][5],
										0, 0);
								break;
							}
							addDrawEntry(x, y, spriteBank, i, entities[i][5], 0, 0);
							break;
						}
						if (entities[i][2] == 7) {
							
							addToMoveQueue(i);

							if (touchingPlayer) {
								release(true);
								setDelay(i);
							}

							if (!advanceAnimation(getEffectType(spriteBank), frameDelta)) {

								entities[i][5]--;
								entities[i][2] = 0;

								// A door that closes once the player has passed is switched to
								// mode 2 after closing, so it does not close again.
								if(entities[i][6] == 6){
									entities[i][6] = 2;
								}
							}
							addDrawEntry(x, y, spriteBank,
									getEffectType(spriteBank), entities[i][5],
									0, 1);
							break;
						}
						if (entities[i][2] != 6) {
							// Mode 8 opens when the linked tile's column 4 is 0 or 32. Mode 12
							// opens when the focused tile's column 34 is 1, and it also clears a
							// pending action 97.
							if (entities[i][6] == 8
									&& (level.tiles[level.unitIndex(entities[i][7])][4] == 0
									|| level.tiles[level.unitIndex(entities[i][7])][4] == 32)) {
								setAnimation(
										getEffectType(spriteBank),
										getEffectFrame(spriteBank),
										entities[i][8]);
								entities[i][2] = 5;
							}
							addToMoveQueue(i);

							if (touchingPlayer) {
								release(true);
								setDelay(i);
								processUnit(i);
							} else if (entities[i][6] == 12 && focusTarget != -1
									&& level.tiles[focusTarget][34] == 1) {

								hackDoorOpened = true;
								if (pendingAction == 97)
									pendingAction = -1;

								setAnimation(
										getEffectType(spriteBank),
										getEffectFrame(spriteBank),
										entities[i][8]);
								entities[i][2] = 5;
							}
							addDrawEntry(x, y, spriteBank, i, entities[i][5], 0, 0);
						}
						break;
					}
					case 12:
					case 14:
					{
						if (touchingPlayer) {
							release(true);
							setDelay(i);
						}

						addDrawEntry(x, y, spriteBank, i, entities[i][5], 0, 0);
						break;
					}
					case 15:
					{
						spriteOrder[lastPhase++] = i;
						break;
					}
					case 16:
					{
						if (touchingPlayer) {
							setDelay(i);
							release(true);
						}

						int[] frameBox = new int[4];
						getFrameBounds(spriteSheets[spriteBank], getEffectFrame(spriteBank), entities[i][5], 0, frameBox);
						int width = frameBox[2];
						int height = 20;
						boxes[5] += x;
						boxes[6] += y;
						
						if (boxes[9] != 4) {
							boxes[7] = (short) width;
							boxes[8] = (short) height;
						}

						if (isInsideRect(posX >> 8, (posY >> 8) - 8, boxes[5], boxes[6], boxes[7], boxes[8])) {

							if (subtype != 73) {
								setTarget((short) (byte) subtype, i);
							}
							// path trigger
							if (subtype == 73 && entities[i][6] != 111) {
								state = 92;
								transitionTarget = -1;

								// Path rows in animFrames go in order. Row [6]*2 gives the camera
								// zone in column 4, and the next row gives the spawn position.
								// activeZone ends two rows past the start, for example 6, then 7,
								// then 8, and is capped at 23.
								activeZone = (byte) (entities[i][6] * 2);
								cameraZone = (byte) animFrames[activeZone][4];
								limitX = cameraZones[cameraZone][0];
								limitY = cameraZones[cameraZone][1];
								scrollMode = (byte) cameraZones[cameraZone][2];

								activeZone++;

								posX = animFrames[activeZone][0] << 8;
								posY = animFrames[activeZone][1] << 8;
								activeZone++;
								if (activeZone >= 24) {
									activeZone = 23;
								}

								// A player who is carrying keeps the carry action across the jump.
								if (carrying) {
									actionState = 13;
								} else {
									actionState = 0;
								}

								refreshSprite();

								repaintScreenFrames(30);
							}
						}
						// The last switch in this pass whose column 6 is not negative is
						// remembered.
						if (subtype == 33 && entities[i][6] > -1) {
							lastSwitch = i;
						}

						addDrawEntry(x, y, spriteBank, i, entities[i][5], 0, 0);
						break;
					}
					case 18: {
						if (touchingPlayer) {
							release(true);
							setDelay(i);
						}

						// Only a player whose pose direction matches column 6 of the entity can
						// target it.
						if (Listener.SpriteData[facing][2] == entities[i][6]
								&& isInsideRect(posX >> 8, (posY >> 8) - 8, boxes[5] + x, boxes[6] + y, boxes[7], boxes[8])) {
							setTarget((short) (byte) subtype, i);
						}

						addDrawEntry(x, y, spriteBank, i, entities[i][5], 0, 0);
						break;
					}
					default:
					{
						break;
					}
					}
				}
			} else {
				strikePending = true;
				strikeUnit = i;
			}
		}
    
		finishUpdate();

	}
    public int alphaLimit;
    public int[] distances;
    public int eventCount = 0;
    // Empty while a save is restored: rebuildWorld runs before persist loads the record, and an
    // empty list keeps every unit.
    public int[] activeIds = new int[0];
    public short targetType = -1;
    public short targetIndex = -1;
    public short[] moveQueue = new short[10];
    public int captionId = 1;
    public short shownType = -1;
    public byte captionStyle = 0;
    public int[][] enemyTable = null;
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
                    // Kind 1 with ownedTools[0] shows combo 4 instead, but only when [11] is positive.
                    if (entities[unit][6] == 1 && this.ownedTools[0]) {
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
                if (this.ownedTools[4]) {
                    this.comboId = -1;
                    this.comboTimer = 0;
                    this.setAnimation(this.getEffectType(kind), this.getEffectFrame(kind), entities[unit][8]);
                    entities[unit][2] = 5;
                    if (this.pendingAction != 103) break;
                    this.pendingAction = -1;
                    break;
                }
                // Pending action 103 is held until ownedTools[4] is set. The effect then clears it
                // only if it is still 103.
                this.pendingAction = 103;
                break;
            }
            case 16: {
                if (this.ownedTools[1]) {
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
        if (x + ew > this.viewX && this.viewX + WIDTH > x && y + eh > this.viewY && this.viewY + HEIGHT > y) {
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
            // While restoringSavedGame, slotOrders keep their values. Otherwise every slot is reset to -1.
            if (!this.restoringSavedGame) {
                for (i = 0; i < this.level.slotOrders.length; ++i) {
                    this.level.slotOrders[i] = -1;
                }
            }
        }
        // The per-unit arrays are dropped and then reallocated with itemTotal entries, so
        // clearWorldRefs and this list must name the same arrays.
        this.clearWorldRefs();
        Level.routes = new short[this.routeCount][];
        Level.frameTable = Level.spawnData = Level.routes;
        // The decoder counts its waypoint rows as enemyCount; the fill loop below reads eventCount.
        this.eventCount = this.enemyCount;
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
            for (int j = 0; j < this.enemyCount; ++j) {
                if (this.enemyTable[j][1] != i) continue;
                ++n;
            }
            // Route sizing counts every decoded row (enemyCount) for the route, including rows whose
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
            if (this.restoringSavedGame) {
                // While restoringSavedGame, n becomes 1 for every id that does not match i. It drops back
                // to 0 only when a kind-below-9 unit with index i is found, which also ends the
                // scan. With an empty activeIds, n stays 0 and the unit is kept.
                for (int k = 0; k < this.activeIds.length; ++k) {
                    int activeId = this.activeIds[k];
                    if (i != activeId || this.level.units[activeId][0] >= 9) {
                        n = 1;
                        continue;
                    }
                    n = 0;
                    if (this.level.units[activeId][0] < 9 && this.level.units[activeId][4] == 0) {
                        this.level.units[i][2] = this.level.units[activeId][2];
                        this.level.units[i][3] = this.level.units[activeId][3];
                        this.level.units[i][16] = this.level.units[activeId][16];
                        this.level.units[i][11] = this.level.units[activeId][11];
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
                this.setAnimation(75 + i, this.level.spriteOf(i), 4 + this.level.units[i][16] + this.level.frameBase(i));
                this.level.units[i][4] = 1;
                if (this.restoringSavedGame && restoreState) {
                    this.setAnimation(75 + i, this.level.spriteOf(i), 20 + this.level.units[i][16] + this.level.frameBase(i));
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
                    if (this.restoringSavedGame && restoreState) {
                        this.setAnimation(75 + i, this.level.spriteOf(i), 20 + this.level.units[i][16] + this.level.frameBase(i));
                        this.setIcon(75 + i, this.getUnitIconIndex(i));
                        this.level.units[i][4] = 0;
                        this.level.units[i][33] = 0;
                        break;
                    }
                    if (this.level.units[i][11] == 7 && this.level.units[i][17] == 14) {
                        this.level.units[i][33] = 0;
                    }
                    this.setAnimation(75 + i, this.level.spriteOf(i), 0 + this.level.units[i][16] + this.level.frameBase(i));
                    this.level.units[i][4] = 2;
                }
            }
        }
        if (this.restoringSavedGame) {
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
        // Applies in game mode 2 with ownedTools[2], while unit 14 or unit 15 is not in state 32. Unit
        // 14 is put back on the first waypoint of its route with [5] set to 200.
        if (this.gameMode == 2 && 
            this.ownedTools[2] && (this.level.units[this.level.unitIndex(14)][4] != 32 || this.level.units[this.level.unitIndex(15)][4] != 32)) {
            this.level.units[this.level.unitIndex(14)][33] = 0;
            this.level.units[this.level.unitIndex(14)][5] = 200;
            this.level.setState(this.level.unitIndex(14), 2);
            this.level.units[this.level.unitIndex(14)][2] = Level.routes[this.level.units[this.level.unitIndex(14)][17]][0];
            this.level.units[this.level.unitIndex(14)][3] = Level.routes[this.level.units[this.level.unitIndex(14)][17]][1];
            this.level.units[this.level.unitIndex(14)][16] = Level.routes[this.level.units[this.level.unitIndex(14)][17]][2];
            this.setAnimation(75 + this.level.unitIndex(14), this.level.spriteOf(this.level.unitIndex(14)), 0 + this.level.units[this.level.unitIndex(14)][16] + this.level.frameBase(this.level.unitIndex(14)));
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
            for (int groupIndex = 4; groupIndex <= 5; ++groupIndex) {
                for (int memberPos = this.level.groups[groupIndex][6]; memberPos < this.level.groups[groupIndex][6] + this.level.groups[groupIndex][5]; ++memberPos) {
                    this.level.units[this.level.unitIndex(memberPos)][33] = 1;
                    this.level.units[this.level.unitIndex(memberPos)][4] = 2;
                    this.level.units[this.level.unitIndex(memberPos)][5] = 100;
                    this.level.units[this.level.unitIndex(memberPos)][2] = Level.routes[this.level.units[this.level.unitIndex(memberPos)][17]][0];
                    this.level.units[this.level.unitIndex(memberPos)][3] = Level.routes[this.level.units[this.level.unitIndex(memberPos)][17]][1];
                    this.level.units[this.level.unitIndex(memberPos)][16] = Level.routes[this.level.units[this.level.unitIndex(memberPos)][17]][2];
                    this.level.units[this.level.unitIndex(memberPos)][11] = 6;
                    this.setAnimation(75 + this.level.unitIndex(memberPos), this.level.spriteOf(this.level.unitIndex(memberPos)), 0 + this.level.units[this.level.unitIndex(memberPos)][16] + this.level.frameBase(this.level.unitIndex(memberPos)));
                }
            }
        }
        if (this.restoringSavedGame) {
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
            this.addNearTarget((byte)unit);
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
            int actorUnit = this.actorIds[i];
            if (this.level.units[actorUnit][0] >= 9 || this.level.units[actorUnit][4] == 0 || this.level.units[actorUnit][4] == 32 || this.level.units[actorUnit][11] == 7 || this.level.units[actorUnit][11] == 2) continue;
            int maxHealth = 0;
            if (this.level.units[actorUnit][0] == 0) {
                maxHealth = 100;
            } else if (this.level.units[actorUnit][0] >= 1 && this.level.units[actorUnit][0] <= 7) {
                maxHealth = 150;
            } else if (this.level.units[actorUnit][0] == 8) {
                maxHealth = 200;
            }
            // Health [5] is scaled to a bar of at most 10 pixels. Example: kind 0 with [5]=50
            // gives 50*10/100 = 5. Kinds 9 and up are skipped above, but a negative kind leaves
            // maxHealth at 0 and the division throws ArithmeticException.
            int barWidth = this.level.units[actorUnit][5] * 10 / maxHealth;
            this.graphics.setColor(65280);
            this.graphics.fillRect(this.level.units[actorUnit][2] - this.viewX, this.level.units[actorUnit][3] - 20 - 9 - this.viewY, barWidth, 2);
            this.graphics.setColor(0xFFFFFF);
            // The white 11 by 3 outline sits one pixel left of and above the green bar.
            this.graphics.drawRect(this.level.units[actorUnit][2] - 1 - this.viewX, this.level.units[actorUnit][3] - 20 - 10 - this.viewY, 10 + 1, 2 + 1);
        }
    }

    public void drawOffscreenMarkers() {
        for (int i = 0; i < this.actorCount; ++i) {
            int actorUnit = this.actorIds[i];
            // A marker is drawn only when all of these hold: the unit is in state 10, 24, 29, 28,
            // 11, 5 or 6; its [11] is not 2; it is outside the view shrunk by 15 per side (146 =
            // 176 - 30, 178 = 208 - 30); and it is within 150 of the view (476 = 176 + 300, 508 =
            // 208 + 300).
            if (this.level.units[actorUnit][4] != 10 && this.level.units[actorUnit][4] != 24 && this.level.units[actorUnit][4] != 29 && this.level.units[actorUnit][4] != 28 && this.level.units[actorUnit][4] != 11 && this.level.units[actorUnit][4] != 5 && this.level.units[actorUnit][4] != 6 || this.level.units[actorUnit][11] == 2 || this.isInsideRect(this.level.units[actorUnit][2], this.level.units[actorUnit][3], this.viewX + 15, this.viewY + 15, 146, 178) || !this.isInsideRect(this.level.units[actorUnit][2], this.level.units[actorUnit][3], this.viewX - 150, this.viewY - 150, 476, 508)) continue;
            this.graphics.setColor(255, 0, 0);
            // Each branch needs the other axis inside the view, so units off a corner get no
            // marker.
            if (this.level.units[actorUnit][2] < this.viewX && this.level.units[actorUnit][3] > this.viewY && this.level.units[actorUnit][3] < this.viewY + HEIGHT) {
                this.spriteSheets[14][0].draw(this.graphics, 0, this.level.units[actorUnit][3] - this.viewY, 0);
                continue;
            }
            if (this.level.units[actorUnit][2] > this.viewX + WIDTH && this.level.units[actorUnit][3] > this.viewY && this.level.units[actorUnit][3] < this.viewY + HEIGHT) {
                // x 166 is 10 pixels in from the 176-pixel right edge.
                this.spriteSheets[14][0].draw(this.graphics, 166, this.level.units[actorUnit][3] - this.viewY, 2);
                continue;
            }
            if (this.level.units[actorUnit][3] < this.viewY && this.level.units[actorUnit][2] > this.viewX && this.level.units[actorUnit][2] < this.viewX + WIDTH) {
                if (this.level.units[actorUnit][3] - this.viewY < 0) {
                    this.spriteSheets[14][1].draw(this.graphics, 85, 8, 0);
                    continue;
                }
                this.spriteSheets[14][1].draw(this.graphics, 85, this.level.units[actorUnit][3] - this.viewY, 0);
                continue;
            }
            if (this.level.units[actorUnit][3] <= this.viewY + HEIGHT || this.level.units[actorUnit][2] <= this.viewX || this.level.units[actorUnit][2] >= this.viewX + WIDTH) continue;
            // Bottom markers are held at y 160.
            if (this.level.units[actorUnit][3] - this.viewY > 150) {
                this.spriteSheets[14][1].draw(this.graphics, 85, 160, 1);
                continue;
            }
            this.spriteSheets[14][1].draw(this.graphics, 85, this.level.units[actorUnit][3] - this.viewY, 1);
        }
    }
    public int stateValue;
    public String alphabet = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public int selectedSlot;
    public int progress;
    public int selectedEntry;
    public int playerX = 0;
    public int playerY = 0;
    public byte controlState = 0;
    public short strikeId = -1;
    public int heldUnit = -1;
    public short[][] slotTable = new short[24][7];
    public int msgCode = 0;
    public short[][] pathPoints;
    public int enemyCount = 0;
    public byte tileSize;
    public byte tileH;
    public int mapCols;
    public int mapImageId;
    public byte stepXCount = 0;
    public byte stepYCount = 0;
    public byte delaysACount = 0;
    public byte delaysBCount = 0;
    public short scoreDelta = 0;
    public int gridStep = 0;
    public int altItemA = 0;
    public int altItemB = 0;
    public int[][] hitBoxes = HitBoxes;
    /** The map's box list (opcodes 192); hitBoxes are the player's pose probes. */
    public int[][] mapBoxes;
    public byte waveCount;
    public byte[] sampleProducts;
    public byte[] itemList;
    public int recordIndex;
    public int hitBoxCount;
    public short bonusValue;
    public short bonusLimit;
    public short bonusCounter;
    public byte phase;
    public int pixelX;
    public int bottomBound;
    public int[][] hotspots = new int[128][3];
    public byte hotspotCount;

    public void updateFocus() {
        // Nothing is drawn while a unit is held, when there is no focus, or in control states 13
        // and 14.
        if (heldUnit == -1 && this.focusIndex >= 0 && controlState != 13 && controlState != 14) {
            short targetIndex = this.focusIndex;
            if (gameMode == 2 && targetIndex == level.unitIndex(14)) {
                return;
            }
            boolean b = false;
            pendingPrompt = -1;
            comboId = -1;
            comboTimer = 0;
            // Unit field 10 selects the panel. -1 and -3 show a status text chosen by the unit
            // type in field 0, and -2 shows an entry list.
            if (level.units[targetIndex][10] == -1 || level.units[targetIndex][10] == -3) {
                commandReady = false;
                if (level.units[targetIndex][0] == 0) {
                    drawString(graphics, getString(344), 88 - (stringWidth(getString(344)) >> 1), 87, 20);
                } else if (level.units[targetIndex][0] > 0 && level.units[targetIndex][0] < 7) {
                    drawString(graphics, getString(349), 88 - (stringWidth(getString(349)) >> 1), 87, 20);
                } else if (level.units[targetIndex][0] == 8) {
                    drawString(graphics, getString(350), 88 - (stringWidth(getString(350)) >> 1), 87, 20);
                } else if (level.units[targetIndex][0] == 7) {
                    drawString(graphics, getString(511), 88 - (stringWidth(getString(511)) >> 1), 87, 20);
                }

                // A field 7 value of -1111 or a field 10 value of -3 suppresses the action label.
                // Type 7 also hides it while the alarm is on.
                if (level.units[targetIndex][7] != -1111 && level.units[targetIndex][10] != -3) {
                    if (level.units[targetIndex][0] == 7) {
                        if (!alarmOn) {
                            drawLabel(600, 146, iconAlign, 95, -1, true);
                        }
                    } else {
                        drawLabel(345, 146, iconAlign, 95, -1, true);
                    }
                }

            } else if (level.units[targetIndex][10] == -2 && b == false && level.units[targetIndex][0] != 7) {
                // menu item
                commandReady = false;
                int spare1 = 0;
                int spare2 = 0;
                short rot = level.units[targetIndex][16];
                // draw items
                byte emptyEntries = 0;
                final int x = 88;
                final int y = 80;

                // Fields 7 to 9 hold up to three entry ids. An entry of -1 is shown as string 0,
                // and both -1 and 0 count as empty.
                for (int i = 7; i < 10; i++) {
                    if (level.units[targetIndex][i] != -1) {
                        if (level.units[targetIndex][i] == 0) emptyEntries++;
                        drawString(graphics, this.getString(level.units[targetIndex][i]), x + 9 - (stringWidth(this.getString(level.units[targetIndex][i])) >> 1), y + 10 * (i - 7), 20);
                    } else {
                        emptyEntries++;
                        drawString(graphics, this.getString(0), x + 9 - (stringWidth(this.getString(0)) >> 1), y + 10 * (i - 7), 20);
                    }
                }
                // The prompt appears only when at least one of the three entries is not empty.
                if (emptyEntries < 3) {
                    drawLabel(611, 146, iconAlign, y + 40, -1, true);
                }
            }
        }
    }


    public void drawHud() {

        graphics.setColor(255, 255, 255);
        // health and energy frames
        graphics.drawRect(14, 6, 34, 9);
        graphics.drawRect(14, 18, 34, 9);

        graphics.drawImage(backImage, 7, 4, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(bottomIcon, 7, 18, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(255, 0, 0);
        // The red bar fills up to 32 pixels inside the 34-wide frame. A small but positive value
        // is drawn as 1 pixel so it does not look empty. For example, 2 * 32 / 100 = 0, which
        // becomes 1. maxHealth must not be 0.
        int healthBarWidth = (playerHealth * 32) / maxHealth;
        if (playerHealth > 0 && healthBarWidth <= 0) {
            healthBarWidth = 1;
        }
        graphics.fillRect(15, 7, healthBarWidth, 7);
        graphics.setColor(0, 0, 255);
        // The blue bar has no 1-pixel minimum, and maxEnergy must not be 0.
        graphics.fillRect(15, 19, (energy * 32) / maxEnergy, 7);
        setFont(fonts);
        if (medKits > 0) {
            drawString(graphics, new StringBuffer().append(medKits).toString(), 53, 7, 20);
        }
        // The B count is hidden only when reloadKind is 1, lockCount is above 0, energy is 0 or less
        // and eveHypos is exactly 1.
        if (eveHypos > 0 && (reloadKind != 1 || lockCount <= 0 || energy > 0 || eveHypos != 1)) {
            drawString(graphics, new StringBuffer().append(eveHypos).toString(), 53, 15, 20);
        }

        if (displayedCash > -1) {
            graphics.setColor(0);
            // The popup slides down from y = -15 by one pixel per frame until popupOffset reaches
            // 30. After that, displayedCash steps one unit per frame toward cash.
            graphics.fillRect(73, -15 + (popupOffset), 32, 10);
            graphics.setColor(16776960);
            graphics.drawRect(73, -15 + (popupOffset), 8, 10);
            graphics.drawRect(81, -15 + (popupOffset), 8, 10);
            graphics.drawRect(89, -15 + (popupOffset), 8, 10);
            graphics.drawRect(97, -15 + (popupOffset), 8, 10);
            setFont(fonts);
            // Digits are right-aligned in the boxes: ones at x 100, tens at 92, hundreds at 84.
            // For example, 47 is drawn as "4" at 92 and "7" at 98.
            if (displayedCash < 10) {
                drawString(graphics, new StringBuffer().append(displayedCash).toString(), 100, -13 + (popupOffset), 20);
            } else if (displayedCash >= 10 && displayedCash < 100) {
                drawString(graphics, new StringBuffer().append(displayedCash / 10).toString(), 92, -13 + (popupOffset), 20);
                drawString(graphics, new StringBuffer().append(displayedCash % 10).toString(), 98, -13 + (popupOffset), 20);
            } else if (displayedCash >= 100) {
                drawString(graphics, new StringBuffer().append((displayedCash / 100)).toString(), 84, -13 + (popupOffset), 20);
                drawString(graphics, new StringBuffer().append((displayedCash / 10 % 10)).toString(), 92, -13 + (popupOffset), 20);
                drawString(graphics, new StringBuffer().append((displayedCash % 100 % 10)).toString(), 100, -13 + (popupOffset), 20);
            }
            if (displayedCash >= cash) {
                // The post-increment means the popup closes on the 21st frame counted once
                // displayedCash has reached cash. The count can start while the popup is still
                // sliding.
                if ((popupFrames++) == 20) {
                    popupFrames = 0;
                    displayedCash = -1;
                    popupOffset = 0;
                }
            }
            if (popupOffset < 30) {
                ++popupOffset;
            } else {
                if (displayedCash < cash) {
                    ++displayedCash;
                } else if (displayedCash > cash) --displayedCash;
                popupOffset = 30;
            }
        }

        if (selection < 0) {
            return;
        }


        // While paused with no message timer, paintFrame draws the progress bar here instead of
        // the item line.
        if (paused && messageTimer2 == 0) {
            return;
        }
        int yPos = 188;

        if (selection < 4) {
            drawSprite(graphics, this.spriteSheets[15], 10240, 0 + selection, 8, yPos, 0);
            if (attackStyle < 3) {
                drawString(graphics, getString(425 + attackStyle), 25, yPos + 2, 20);
            } else if (attackStyle == 3) {
                drawString(graphics, getString(375), 25, yPos + 2, 20);
            }
        } else {
            drawSprite(graphics, this.spriteSheets[15], 10240, 0 + selection, 8, yPos, 0);
            drawString(graphics, new StringBuffer(String.valueOf(bonus)).append(" / ").append(timers[attackStyle]).toString(), 25, yPos + 2, 20);
            if (attackStyle > 3) {
                if (attackStyle < 10) {
                    drawString(graphics, getString(651 + (attackStyle - 4)), 55, yPos + 2, 20);
                    // The second text line is skipped when the first line is one of these
                    // localized names. Because the match is on the exact strings, changing those
                    // texts brings the second line back.
                    if (!getString(651 + (attackStyle - 4)).equals("Proyectiles de ametralladora") && !getString(651 + (attackStyle - 4)).equals("Munitions pour mitrailleuse") && !getString(651 + (attackStyle - 4)).equals("Proiettili per la mitragliatrice") && !getString(651 + (attackStyle - 4)).equals("MG-Munition")) {
                        drawString(graphics, getString(657 + (attackStyle - 4)), 55, yPos + 2 + 8, 20);
                    }
                } else {
                    drawString(graphics, getString(8 + (attackStyle - 4)), 55, yPos + 2, 20);
                }
            }
        }

    }

    public void drawSprites() {
        // Each draw record in drawData starts at the offset held in drawOrder and uses fields +0
        // x, +1 y, +2 sheet index, +3 frame or entity index, +4 and +5 draw arguments, and +6
        // kind, where nonzero means drawFrame and zero means drawSprite.
        int entityRow = 0, tmp2 = 0, frameIndex = 0;
        for (byte i = 0; i < drawEntryCount; ++i) {
            short recordOffset = drawOrder[i];
            if (drawData[recordOffset + 6] != 0) {
                drawFrame(graphics, spriteSheets[drawData[recordOffset + 2]], drawData[recordOffset + 3], drawData[recordOffset] - viewX, drawData[recordOffset + 1] - viewY, drawData[recordOffset + 5]);
                // The strike effect is drawn right after the first sheet-0 record and is then
                // cleared, so it is drawn at most once per frame and sits above that record but
                // below later ones.
                if (strikePending) {
                    if (drawData[recordOffset + 2] == 0) {
                        drawSprite(graphics, this.spriteSheets[entities[strikeUnit][10]], getEffectFrame(entities[strikeUnit][10]), entities[strikeUnit][5], entities[strikeUnit][0] - viewX, entities[strikeUnit][1] - viewY, 0);
                        strikePending = false;
                    }
                }
            } else if (drawData[recordOffset + 6] == 0) {
                // Field +3 is both the frame and, for sheet 2, the row in entities. For sheets 2
                // and 3 the frame drawn comes from getEffectFrame instead.
                entityRow = frameIndex = drawData[recordOffset + 3];
                if (drawData[recordOffset + 2] == 2 || drawData[recordOffset + 2] == 3) {
                    frameIndex = getEffectFrame(drawData[recordOffset + 2]);
                }
                drawSprite(graphics, spriteSheets[drawData[recordOffset + 2]], frameIndex, drawData[recordOffset + 4], drawData[recordOffset] - viewX, drawData[recordOffset + 1] - viewY, drawData[recordOffset + 5]);
                if (drawData[recordOffset + 2] == 2) {
                    switch (entities[entityRow][4]) {
                        case 33:
                            if (lastSwitch > -1) {
                                spriteSheets[2][12].draw(graphics, entities[lastSwitch][0] - viewX, entities[lastSwitch][1] - viewY, 0);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * While screenState is 50 the method returns before the lastScreenState check, so
     * lastScreenState keeps the state shown before play, and returning to that same state later
     * does not rerun setupState.
     */
    public void paintFrame(Graphics graphics) {
        this.graphics = graphics;
        // The goal pointer and the objective message draw through g.
        g = graphics;

        // in-game screen
        if (state == 50) {
            // This skips exactly one frame with nothing drawn, then clears the flag.
            if (skipFrame) {
                skipFrame = false;
                return;
            }
            display.paint(graphics);

            drawUnits();
            drawOverlays();
            drawSprites();
            drawEffects();
            if (gameMode != 2 && isInView(level.markerX, level.markerY, 150, 200)) {
                drawSprite(graphics, mapSprites, 18432, 0, level.markerX - viewX, (level.markerY - viewY), 0);
            }
            drawHealthBars();


            if (aiming) {
                if (hasTarget2) {
                    if (focusId < itemTotal) {
                        if (this.level.units[focusId][5] > 0) {
                            int[] frameBounds = new int[4];
                            getFrameBounds(spriteSheets[Updatable.SHEET_BY_TYPE[level.units[focusId][0]]], 75 + focusId, this.level.units[focusId][2], this.level.units[focusId][3], 0, frameBounds);
                            drawSprite(graphics, this.spriteSheets[14], 1025, 3, this.level.units[focusId][2] + (frameBounds[2] >> 1) - this.viewX, this.level.units[focusId][3] - this.viewY, 0);
                        }
                    }
                } else {
                    graphics.setColor(0, 255, 0);
                    graphics.drawLine(aimX - viewX - 5, aimY - viewY, aimX - viewX + 5, aimY - viewY);
                    graphics.drawLine(aimX - viewX, aimY - viewY - 5, aimX - viewX, aimY - viewY + 5);
                }
            }
            drawWaypoints();
            // This must be set before updateFocus, which clears it while a focused unit's panel is
            // shown. That in turn keeps drawAlertMenu from drawing over the panel further down.
            commandReady = true;

            updateFocus();

            drawOffscreenMarkers();

            if (busy) {
                drawPlayer();
            }

            drawHud();


            if (grounded) {
                // The post-decrement clears grounded on the frame that groundTimer reaches 0. From
                // the starting value of 3 that is the third frame.
                if (groundTimer-- > 0) {
                    if (groundTimer == 0) {
                        grounded = false;
                    }
                }
            }


            // Only one bottom message is drawn per frame. The order of priority is the alert menu,
            // then the pending prompt, then the hit message, then the blinking pending action,
            // then the combo label.
            // The alert menu lists the three entries of the locker whose list the OK key's cases
            // 36-38 opened (strikeId); the list closes once that locker is out of reach.
            if (interactEntity != strikeId) {
                alertMode = 0;
            }
            if (controlState != 14 && controlState != 13 && commandReady && interactSubtype != -1 && interactSubtype < 60 && action < 1) {
                drawAlertMenu(strikeId);
            } else {
                if (pendingPrompt != -1) {
                    comboId = -1;
                    comboTimer = 0;
                    drawLabel(407, 146, iconAlign, 104, -1, true);
                } else {
                    if (hitCount > 0) {
                        --hitCount;
                        if (activeIndex > -1 && entities[activeIndex][3] == 0) {
                            drawLabel(596, 146, iconAlign, 104, -1, true);
                        } else {
                            drawLabel(597, 146, iconAlign, 104, -1, true);
                        }
                    } else if (pendingAction != -1 && action <= 0) {
                        comboId = -1;
                        comboTimer = 0;
                        updateBlink();
                    } else if (comboTimer > 0 && comboId > 0) {
                        drawLabel(663 + comboId, 146, iconAlign, 45, -1, true);
                        comboTimer--;
                    }
                }
            }

            if (action > 0) {
                --action;
                if (msgCode == 601) {
                    drawLabel(msgCode, 146, iconAlign, 55, -1, true);
                } else {
                    drawLabel(msgCode, 146, iconAlign, 45, -1, true);
                }
            }

            if (paused && messageTimer2 == 0) {
                drawProgressBar(pendingX, pendingY);
            } else {
                if (canMove) {
                    drawString(graphics, this.getString(42), WIDTH - stringWidth(getString(42)), 200, 20);
                }
                // The post-increment means a queued action is taken on the twelfth frame after the
                // last one, when actionStep was 11 before the increment. Column 0 equal to -1
                // marks the end of the queue.
                if (actionTable[0][0] != -1 && actionStep++ > 10) {
                    pendingX = actionTable[0][0];
                    pendingY = actionTable[0][1];
                    paused = true;
                    mode = 2;
                    // shift the queued actions up by one
                    for (int j = 1; j < 10; j++) {
                        actionTable[j - 1][0] = actionTable[j][0];
                        actionTable[j - 1][1] = actionTable[j][1];
                        actionTable[j - 1][2] = actionTable[j][2];
                        if (actionTable[j][0] == -1) {
                            break;
                        }
                    }
                    actionTimer = 0;
                    firstLine = 0;
                    actionStep = 0;
                }

            }
            if (lastFlag != -1) {
                if (!paused || messageTimer2 > 0) {
                    updateMessage();
                }
            }
            if (gameMode == 1 && level.groups[1][3] == 2) {
                if (level.units[level.groupUnits[level.currentGroup]][0] < 9 && level.units[level.groupUnits[level.currentGroup]][4] != 0
                        && level.units[level.groupUnits[level.currentGroup]][4] != 32 && level.timer >= 200
                        && level.units[level.groupUnits[level.currentGroup]][33] != 0) {
                    // Player coordinates are fixed point with 8 fraction bits, so shifting right
                    // by 8 gives pixels. For example, 25600 >> 8 = 100.
                    if (level.distance(level.units[level.groupUnits[level.currentGroup]][2], level.units[level.groupUnits[level.currentGroup]][3], playerX >> 8, playerY >> 8) <= 104L) {
                        level.units[level.groupUnits[level.currentGroup]][2] += 184;
                        level.units[level.groupUnits[level.currentGroup]][16] = 3;
                    }
                    // Clearing field 33 makes this check run at most once until that field is set
                    // again elsewhere.
                    level.units[level.groupUnits[level.currentGroup]][33] = 0;
                } else {
                    level.timer++;
                    // The timer is held at 202, just past the 200 threshold above, so it cannot
                    // count on without limit.
                    if (level.timer > 202) {
                        level.timer = 202;
                    }
                }
            }
            return;
        }

        if (previousState != state) {
            previousState = state;
            frameCount = 0;
            lastKey = 0;
            setupState();
        }

        graphics.setColor(0);
        graphics.fillRect(0, 0, WIDTH, HEIGHT);
        setFont(fonts);

        if (state >= 0) {
            switch (backdropType) {
                case 0:
                    graphics.setColor(3287826);
                    graphics.fillRect(0, 0, WIDTH, HEIGHT);
                    break;
                case 1:
                    graphics.setColor(3287826);
                    graphics.fillRect(0, 0, WIDTH, HEIGHT);

                    break;
                case 2:
                    graphics.setColor(9264189);
                    graphics.fillRect(0, 0, WIDTH, HEIGHT);

                    break;

                case 4:
                    graphics.setColor(3287826);
                    graphics.fillRect(0, 0, WIDTH, HEIGHT);
                    break;
                default:
                    break;
            }
        }

        drawScreen();
        paintButtons();
    }

    public void showLoading() {
        try {
            graphics.setColor(0);
            // The fill covers 228 rows, more than the 208 used elsewhere.
            graphics.fillRect(0, 0, 176, 228);
            graphics.setColor(255, 255, 255);
            fonts = ResourceLoader.loadSprites(1029);
            String waitText = "";
            switch (languageId) {
                case 0:

                    waitText = "Please Wait...";
                    break;
                case 1:
                    waitText = "Attendez SVP...";
                    break;
                case 2:
                    waitText = "Attendere...";
                    break;
                case 3:
                    waitText = "Bitte warten...";
                    break;
                case 4:
                    waitText = "Un momento, por favor...";
                    break;
                default:
                    break;
            }

            // The Spanish text is longer, so it starts further left.
            if (languageId == 4) {
                drawString(graphics, waitText, 43, 104, 20);
            } else {
                drawString(graphics, waitText, 63, 104, 20);
            }
            // These calls force the text onto the screen before loading continues. Any exception
            // is swallowed, so a drawing failure cannot stop the load.
            repaint();
            serviceRepaints();
            Thread.yield();
        } catch (Exception ex) {
        }
    }


    public void drawAlertMenu(int id) {
        comboId = -1;
        comboTimer = 0;
        if (alertMode == 0 || alertMode == 2) {
            pendingPrompt = -1;
            if (cursorIcon != -1) {
                drawLabel(cursorIcon, 176, iconAlign, 104, -1, true);
            }
            if (overlayIcon != -1) {
                drawLabel(overlayIcon, 176, iconAlign, 104, -1, true);
            }
        } else if (alertMode == 1) {
            pendingPrompt = -1;
            // Three option lines come from entities fields 6 to 8. A value of -1 shows string 0,
            // and any other value v shows string v + 1.
            for (int i = 0; i < 3; i++) {
                if (entities[id][6 + i] == -1) {
                    drawString(graphics, getString(0), 88, 104 + i * 11, 17);
                } else {
                    drawString(graphics, getString(1 + entities[id][6 + i]), 88, 104 + i * 11, 17);
                }
            }
        }
    }

    public void resetLevel() {
        level.timer = 0;
        targetId = -1;
        bonusValue = 0;
        bonusLimit = 0;
        bonusCounter = 0;
        selectedSlot = -1;
        scoreDelta = 0;
        selectedItem = -1;
        level.time = 0;
        focusTarget = -1;
        selectedEntry = -1;
        slopesUpLeft = null;
        slopesDownLeft = null;
        slopesUpRight = null;
        slopesDownRight = null;
        stepXCount = 0;
        stepYCount = 0;
        delaysACount = 0;
        delaysBCount = 0;
        slotTable = null;
        slotTable = new short[24][7];
        // The teleport rows: the decoder writes panelTable, the walk and loadRoom read animFrames.
        animFrames = panelTable = slotTable;
        hotspots[0][2] = 0;
        hdrA = -1;
        lastZone = 0;
        inventoryMode = 0;
        // The scroll is reset before the map is dropped. initMap creates a new one.
        if (display != null) {
            display.setScroll(0, false);
        }
        display = null;
        clearPaths();
        enemyCount = 0;
        phase = 0;
        hotspotCount = 1;
        enemyTable = null;
        enemyTable = new int[100][5];
        for (int i = 0; i < 100; ++i) {
            // Column 1 set to -1 marks an enemy slot as unused.
            enemyTable[i][1] = -1;
        }
        itemTotal = 0;
        level.units = null;
        // Unit rows are left null and must be filled before anything reads level.units.
        level.units = new short[120][];
        distances = new int[30];
        bufferA = new byte[30];
        actorIds = new byte[60];
        int[] fontIds = {8199, 11265};
        hitBoxCount = 0;
        recordIndex = 0;
        messageTimer2 = 0;
        lastFlag = -1;
        progress = 0;

        level.loadMap(fontIds[gameMode - 1]);
        ResourceLoader.clearCache(null);

        // These defaults apply only when gameMode is neither 1 nor 2. Note that gridStep differs
        // from the mode 1 value.
        gridCols = 8;
        blockTile = 5;
        gridTop = 6;
        gridStep = 17;
        switch (gameMode) {
            case 1:
                gridCols = 8;
                blockTile = 5;
                gridTop = 6;
                gridStep = 14;
                altItemA = 35;
                altItemB = 36;
                break;
            case 2:
                gridCols = 8;
                blockTile = 6;
                gridTop = 7;
                gridStep = 17;
                altItemA = -1;
                altItemB = -1;
                break;
            default:
                break;
        }
    }


    public void setTileImage(int x, int y, int mapImageId, int tileSize, int tileHeight, int localImage, int showImage) {
        this.mapImageId = mapImageId;
        // The narrowing cast wraps values above 127 to negative numbers.
        this.tileSize = (byte) tileSize;
        this.tileH = (byte) tileHeight;
        // tileAt and the other tile probes read the tile size and map size as tileW, mapW, mapH.
        tileW = this.tileSize;
    }

    /**
     * setTileImage must run first, because this uses mapImageId, tileSize and tileH. Map size in
     * pixels is columns times tile size, for example 20 * 16 = 320.
     */
    public void initMap(int mapCols, int mapHeight) {
        this.mapCols = mapCols;
        this.mapHeight = mapHeight;
        mapW = mapCols;
        mapH = mapHeight;
        display = TileMap.create(WIDTH, HEIGHT);
        display.setup(mapCols, mapHeight, ResourceLoader.getImage(mapImageId), tileSize, tileH);
        pixelX = mapCols * tileSize;
        bottomBound = mapHeight * tileH;
        display.setScroll(120, false);
    }

    public void drawMapTile(int x, int y, int tile) {
        display.setTile(x, y, tile);
    }


    public void applyServerParam(int id, int value) {
        switch (id) {
            case 96:
            case 97:
            case 98:
            case 99:
            case 156:
            case 157:
            case 158:
            case 159:
            case 160:
            case 161:
            case 162:
            case 163:
            case 164:
            case 165:
            case 166:
            case 167:
            case 168:
            case 169:
            case 170:
            case 171:
            case 172:
            case 173:
            case 174:
            case 175:
            case 176:
            case 177:
            case 178:
            case 179:
            case 185:
            case 186:
            case 187:
            case 188:
            case 193:
            case 194:
            case 195:
            case 196:
            case 249:
            case 250:
            case 251:
            case 252:
            case 265:
            case 266:
            case 267:
            case 268:
                // Item counts accumulate across calls. itemTotal is reset only in resetLevel.
                itemTotal += value;
                break;
            case 138:
                this.spawnCount = value;
                // A count of 0 keeps the previous array. recordIndex is restarted only when a new
                // array is made.
                if (value != 0) {
                    spawnLinks = null;
                    spawnLinks = new int[this.spawnCount][6];
                    recordIndex = 0;
                }
                break;
            case 139:
                goalCount = value;
                if (value != 0) {
                    fieldRecords = null;
                    fieldRecords = new int[goalCount][5];
                    // The goal pointer (drawPlayer) reads these records as assetsRecord.
                    assetsRecord = fieldRecords;
                }
                break;
            case 151:
                slopesDownLeft = null;
                // Each collision entry takes two shorts, so the array length is twice the count.
                slopesDownLeft = new short[value * 2];
                slopePointsDownLeft = slopesDownLeft;
                slopeFillDownLeft = 0;
                break;
            case 152:
                slopesUpLeft = null;
                slopesUpLeft = new short[value * 2];
                slopePointsUpLeft = slopesUpLeft;
                slopeFillUpLeft = 0;
                break;
            case 153:
                slopesDownRight = null;
                slopesDownRight = new short[value * 2];
                slopePointsDownRight = slopesDownRight;
                slopeFillDownRight = 0;
                break;
            case 154:
                slopesUpRight = null;
                slopesUpRight = new short[value * 2];
                slopePointsUpRight = slopesUpRight;
                slopeFillUpRight = 0;
                break;
            case 192:
                if (value != 0) {
                    mapBoxes = null;
                    mapBoxes = new int[value][3];
                    hitBoxCount = 0;
                }
                break;
            case 220:
                hdrA = (byte) value;
                break;
            case 237:
                level.groupCount = (byte) value;
                level.groups = null;
                level.groupUnits = null;
                level.groupStates = null;
                level.groupModes = null;
                // All four group arrays are reallocated together so that they always share the
                // same length, groupCount.
                level.groups = new short[level.groupCount][7];
                level.groupUnits = new byte[level.groupCount];
                level.groupStates = new byte[level.groupCount];
                level.groupModes = new byte[level.groupCount];
                break;
            case 261:
                lastZone = (byte) value;
                break;
            case 269:
                bonusValue = (short) value;
                break;
            case 270:
                bonusLimit = (short) value;
                break;
            case 294:
                // The value is ignored, and the path always gets five points.
                waveCount = 5;
                pathPoints = null;
                pathPoints = new short[waveCount][2];
                break;
            default:
                break;
        }
    }
    public String[] textStrings;
    public short[][] panelTable = new short[24][7];
    public short[][] entityStates;
    public byte pathIndex = 0;
    public int levelRecordCount = 0;
    public int mapGameMode = 1;
    public short[] slopePointsUpLeft;
    public short[] slopePointsDownLeft;
    public short[] slopePointsUpRight;
    public short[] slopePointsDownRight;
    public byte slopeFillUpLeft = 0;
    public byte slopeFillDownLeft = 0;
    public byte slopeFillUpRight = 0;
    public byte slopeFillDownRight = 0;
    public short markedEntry = 0;
    public int startTileX;
    public int startTileY;
    public int lastX;
    public int lastY;
    public byte markerIndex;

    // Places one map object of the given type at (x, y); further values of the object come from readBits.
    public void decodeOpcode(int opcode, int x, int y) {
        // Holds entryCount only between a slot override and its restore; otherwise it stays 0.
        short savedCount = 0;
        switch (opcode) {
        case 0:
            // hotspotCount is a byte, so at most 127 hotspots can be counted. Slot 2 is 0, 1 or 2
            // for opcodes 0, 24 and 133.
            this.hotspots[this.hotspotCount][0] = x;
            this.hotspots[this.hotspotCount][1] = y;
            this.hotspots[this.hotspotCount][2] = 0;
            ++this.hotspotCount;
            break;
        case 22:
            this.display.drawSprite(this.playerSprites[2], x, y, 0);
            break;
        case 23:
            // Drawn with flag 2 and shifted right by one sprite width. The pairs 22/23, 239/240
            // and 298/299 each give a flag-0 and a flag-2 draw of the same sprite.
            this.display.drawSprite(this.playerSprites[2], x + this.playerSprites[2].width, y, 2);
            break;
        case 24:
            this.hotspots[this.hotspotCount][0] = x;
            this.hotspots[this.hotspotCount][1] = y;
            this.hotspots[this.hotspotCount][2] = 1;
            ++this.hotspotCount;
            break;
        case 27:
            this.addEntry(x, y, (byte)12, (byte)85, (byte)24, (byte)-1, (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-100);
            break;
        case 33:
            this.addEntry(x, y, (byte)12, (byte)91, (byte)26, (byte)-1, (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-100);
            break;
        case 38:
            this.addEntry(x, y, (byte)12, (byte)90, (byte)25, (byte)-1, (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-100);
            break;
        case 42:
            this.addEntry(x, y, (byte)12, (byte)95, (byte)27, (byte)-1, (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-101);
            break;
        case 44:
            this.addEntry(x, y, (byte)12, (byte)96, (byte)28, (byte)-1, (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-101);
            break;
        case 81:
            this.level.markerX = x;
            this.level.markerY = y;
            // Only the low 8 bits of the read value are kept.
            this.level.extra = (byte)this.readBits(16);
            break;
        case 83:
            this.addEntry(x, y, (byte)0, (byte)2, (byte)1, (byte)-1, (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-100);
            break;
        case 84: {
            int startValue = this.readBits(16);
            int endValue = this.readBits(16);
            this.addEntry(x, y, (byte)16, (byte)29, (byte)9, (byte)startValue, (byte)endValue, (byte)-1, (short)0, 2, startValue, endValue, (byte)-101);
            break;
        }
        case 85:
            this.addEntry(x, y, (byte)0, (byte)30, (byte)6, (byte)-1, (byte)-1, (byte)-1, (byte)this.readBits(16), 2, -1, -1, (byte)-100);
            break;
        case 86:
            this.addEntry(x, y, (byte)0, (byte)1, (byte)2, (byte)-1, (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-100);
            break;
        case 87:
            this.addEntry(x, y, (byte)0, (byte)1, (byte)10, (byte)-1, (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-100);
            break;
        case 88:
            this.addEntry(x, y, (byte)0, (byte)0, (byte)0, (byte)-1, (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-100);
            break;
        case 89: {
            int linkIndex = this.readBits(16) - 1;
            int overrideSlot = this.readBits(16);
            int slot = this.readBits(16);
            // the entry is written into the given slot instead of the next free one
            if (overrideSlot == 1) {
                this.activateEntry(slot);
                // savedCount is captured before entryCount is pointed at the slot. Restoring it
                // after addEntry leaves the running count as it was, so an override never advances
                // it.
                savedCount = this.entryCount;
                this.entryCount = (short)slot;
            }

            this.addEntry(x, y, (byte)16, (byte)33, (byte)11, (byte)linkIndex, (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-101);
            if (overrideSlot == 1) {
                this.entryCount = savedCount;
            }
            break;
        }
        case 91:
            this.addEntry(x, y, (byte)0, (byte)24, (byte)5, (byte)-1, (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-100);
            break;
        case 93: {
            int linkIndex = this.readBits(16);
            int linkMode = this.readBits(16);
            int overrideSlot = this.readBits(16);
            int slot = this.readBits(16);
            // Same slot override as opcode 89; opcodes 216, 339 and 368 repeat it.
            if (overrideSlot == 1) {
                this.activateEntry(slot);
                savedCount = this.entryCount;
                this.entryCount = (short)slot;
            }

            this.addEntry(x, y, (byte)16, (byte)31, (byte)10, (byte)linkIndex, (byte)linkMode, (byte)-1, (short)0, 2, -1, -1, (byte)-101);
            if (overrideSlot == 1) {
                this.entryCount = savedCount;
            }
            break;
        }
        case 95:
            this.addEntry(x, y, (byte)0, (byte)20, (byte)4, (byte)-1, (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-100);
            break;
        case 96:
        case 97:
        case 98:
        case 99:
        case 156:
        case 157:
        case 158:
        case 159:
        case 160:
        case 161:
        case 162:
        case 163:
        case 164:
        case 165:
        case 166:
        case 167:
        case 168:
        case 169:
        case 170:
        case 171:
        case 172:
        case 173:
        case 174:
        case 175:
        case 176:
        case 177:
        case 178:
        case 179:
        case 185:
        case 186:
        case 187:
        case 188:
        case 193:
        case 194:
        case 195:
        case 196:
        case 249:
        case 250:
        case 251:
        case 252:
        case 265:
        case 266:
        case 267:
        case 268:
        case 302:
        case 303:
        case 304:
        case 305:
            // Shared by groups of four opcodes: 96–99, the six groups from 156 to 179, 185–188,
            // 193–196, 249–252, 265–268 and 302–305. Each one appends a 39-slot record at
            // levelRecordCount. Slot 0 gets the group's type and slot 16 the opcode's position
            // within its group.
            this.level.levelRecords[this.levelRecordCount] = new short[39];
            this.level.levelRecords[this.levelRecordCount][4] = -1;
            // Slot 0 is 0 for 265–268, 8 for 193–196, 1 for 156–179 and 7 for 249–252. 96–99,
            // 185–188 and 302–305 keep the array default of 0.
            if (opcode != 265 && opcode != 268 && opcode != 266 && opcode != 267) {
                if (opcode != 193 && opcode != 196 && opcode != 194 && opcode != 195) {
                    if (opcode != 156 && opcode != 157 && opcode != 158 && opcode != 159) {
                        if (opcode != 160 && opcode != 161 && opcode != 162 && opcode != 163) {
                            if (opcode != 164 && opcode != 165 && opcode != 166 && opcode != 167) {
                                if (opcode != 168 && opcode != 169 && opcode != 170 && opcode != 171) {
                                    if (opcode != 172 && opcode != 173 && opcode != 174 && opcode != 175) {
                                        if (opcode != 176 && opcode != 177 && opcode != 178 && opcode != 179) {
                                            if (opcode == 252 || opcode == 251 || opcode == 249 || opcode == 250) {
                                                this.level.levelRecords[this.levelRecordCount][0] = 7;
                                            }
                                        } else {
                                            this.level.levelRecords[this.levelRecordCount][0] = 1;
                                        }
                                    } else {
                                        this.level.levelRecords[this.levelRecordCount][0] = 1;
                                    }
                                } else {
                                    this.level.levelRecords[this.levelRecordCount][0] = 1;
                                }
                            } else {
                                this.level.levelRecords[this.levelRecordCount][0] = 1;
                            }
                        } else {
                            this.level.levelRecords[this.levelRecordCount][0] = 1;
                        }
                    } else {
                        this.level.levelRecords[this.levelRecordCount][0] = 1;
                    }
                } else {
                    this.level.levelRecords[this.levelRecordCount][0] = 8;
                }
            } else {
                this.level.levelRecords[this.levelRecordCount][0] = 0;
            }

            this.level.levelRecords[this.levelRecordCount][2] = (short)x;
            this.level.levelRecords[this.levelRecordCount][3] = (short)y;
            this.level.levelRecords[this.levelRecordCount][1] = 0;
            // Slot 16 is 0 for the fourth opcode of a group, 2 for the first, 3 for the second and
            // 1 for the third. 302, 303 and 304 are in none of these lists and keep 0.
            if (opcode != 268 && opcode != 159 && opcode != 163 && opcode != 167 && opcode != 171 && opcode != 175 && opcode != 179 && opcode != 196
                    && opcode != 99 && opcode != 188 && opcode != 252 && opcode != 305) {
                if (opcode != 265 && opcode != 156 && opcode != 160 && opcode != 164 && opcode != 168 && opcode != 172 && opcode != 176
                        && opcode != 193 && opcode != 96 && opcode != 185 && opcode != 249) {
                    if (opcode != 266 && opcode != 157 && opcode != 161 && opcode != 165 && opcode != 169 && opcode != 173 && opcode != 177
                            && opcode != 194 && opcode != 97 && opcode != 186 && opcode != 250) {
                        if (opcode == 267 || opcode == 158 || opcode == 162 || opcode == 166 || opcode == 170 || opcode == 174 || opcode == 178
                                || opcode == 195 || opcode == 98 || opcode == 187 || opcode == 251) {
                            this.level.levelRecords[this.levelRecordCount][16] = 1;
                        }
                    } else {
                        this.level.levelRecords[this.levelRecordCount][16] = 3;
                    }
                } else {
                    this.level.levelRecords[this.levelRecordCount][16] = 2;
                }
            } else {
                this.level.levelRecords[this.levelRecordCount][16] = 0;
            }

            this.level.levelRecords[this.levelRecordCount][18] = 0;
            this.level.levelRecords[this.levelRecordCount][19] = 0;
            this.level.levelRecords[this.levelRecordCount][20] = 0;
            this.level.levelRecords[this.levelRecordCount][6] = 500;
            this.level.levelRecords[this.levelRecordCount][21] = -1;
            this.level.levelRecords[this.levelRecordCount][22] = -1;
            this.level.levelRecords[this.levelRecordCount][23] = -1;
            this.level.levelRecords[this.levelRecordCount][24] = 0;
            this.level.levelRecords[this.levelRecordCount][25] = 0;
            this.level.levelRecords[this.levelRecordCount][26] = 0;
            this.level.levelRecords[this.levelRecordCount][27] = 0;
            this.level.levelRecords[this.levelRecordCount][28] = -1;
            this.level.levelRecords[this.levelRecordCount][29] = -1;
            this.level.levelRecords[this.levelRecordCount][30] = -1;
            this.level.levelRecords[this.levelRecordCount][31] = -1;
            this.level.levelRecords[this.levelRecordCount][12] = 0;
            this.level.levelRecords[this.levelRecordCount][13] = 0;
            this.level.levelRecords[this.levelRecordCount][14] = 0;
            this.level.levelRecords[this.levelRecordCount][15] = 0;
            this.level.levelRecords[this.levelRecordCount][10] = 0;
            // The values after the position are read in a fixed order: slots 5, 17, 32 and 11,
            // then 7–9, then 33 and 34. Slot 0 is only ever 0, 1, 7 or 8 here, so all three
            // conditions below hold and every record consumes nine values.
            this.level.levelRecords[this.levelRecordCount][5] = (short)this.readBits(16);
            // While restoringSavedGame, slot 5 is still read so the stream stays aligned, and is then
            // zeroed.
            if (this.restoringSavedGame) {
                this.level.levelRecords[this.levelRecordCount][5] = 0;
            }

            this.level.levelRecords[this.levelRecordCount][17] = (short)this.readBits(16);
            this.level.levelRecords[this.levelRecordCount][32] = (short)this.readBits(16);
            this.level.levelRecords[this.levelRecordCount][11] = (short)this.readBits(16);
            if (this.level.levelRecords[this.levelRecordCount][0] != 12) {
                this.level.levelRecords[this.levelRecordCount][7] = (short)this.readBits(16);
                this.level.levelRecords[this.levelRecordCount][8] = (short)this.readBits(16);
                this.level.levelRecords[this.levelRecordCount][9] = (short)this.readBits(16);
            }

            if (this.level.levelRecords[this.levelRecordCount][0] <= 12) {
                this.level.levelRecords[this.levelRecordCount][33] = (short)this.readBits(16);
                if (this.level.levelRecords[this.levelRecordCount][33] == 2) {
                    this.level.levelRecords[this.levelRecordCount][2] = (short)x;
                    this.level.levelRecords[this.levelRecordCount][3] = (short)y;
                }
            }

            if (this.level.levelRecords[this.levelRecordCount][0] < 9) {
                this.level.levelRecords[this.levelRecordCount][35] = 1000;
            }

            if (this.level.levelRecords[this.levelRecordCount][0] <= 11) {
                this.level.levelRecords[this.levelRecordCount][34] = (short)this.readBits(16);
            }

            ++this.levelRecordCount;
            break;
        case 108:
            this.addEntry(x, y, (byte)16, (byte)41, (byte)17, (byte)(this.readBits(16) - 1), (byte)-1, (byte)-1, (short)this.readBits(16), 2, -1, -1, (byte)-101);
            break;
        case 109: {
            int variant = this.readBits(16);
            if (this.mapGameMode == 2) {
                this.addEntry(x, y, (byte)18, (byte)67, (byte)18, (byte)variant, (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-102);
            } else {
                this.addEntry(x, y, (byte)18, (byte)67, (byte)18, (byte)variant, (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-102);
            }
            break;
        }
        case 115:
            // Read order: the first value is added to 7 for the second argument, and the second
            // becomes the state argument.
            this.addEntry(x, y, (byte)0, (byte)(7 + this.readBits(16)), (byte)3, (byte)-1, (byte)-1, (byte)-1, (byte)this.readBits(16), 2, -1, -1, (byte)-100);
            break;
        case 129:
            // Cast to short before widening back to int, so 40000 would be stored as -25536.
            this.lastX = (short)x;
            this.lastY = (short)y;
            break;
        case 133:
            // The value is read and discarded so the data of the following opcode stays aligned.
            this.readBits(16);
            this.hotspots[this.hotspotCount][0] = x;
            this.hotspots[this.hotspotCount][1] = y;
            this.hotspots[this.hotspotCount][2] = 2;
            ++this.hotspotCount;
            break;
        case 138: {
            int size = this.readBits(16);
            int period = this.readBits(16);
            int kind = this.readBits(16);
            // Rows are filled in order of appearance at recordIndex, and slot 5 is always set to
            // 1.
            this.spawnLinks[this.recordIndex][0] = x;
            this.spawnLinks[this.recordIndex][1] = y;
            this.spawnLinks[this.recordIndex][2] = size;
            // The period is scaled by 16: a stream value of 3 stores 48.
            this.spawnLinks[this.recordIndex][3] = period * 16;
            this.spawnLinks[this.recordIndex][4] = kind;
            this.spawnLinks[this.recordIndex][5] = 1;
            ++this.recordIndex;
            break;
        }
        case 139: {
            int index = this.readBits(16);
            int size = this.readBits(16);
            int period = this.readBits(16);
            int kind = this.readBits(16);
            // All four values are read before this check, so a null fieldRecords skips the store
            // but not the stream data. The row comes from the stream, not from a counter.
            if (this.fieldRecords != null) {
                this.fieldRecords[index][0] = x;
                this.fieldRecords[index][1] = y;
                this.fieldRecords[index][2] = size;
                this.fieldRecords[index][3] = period * 16;
                this.fieldRecords[index][4] = kind;
            }
            break;
        }
        case 144:
            this.startTileX = x;
            this.startTileY = y;
            break;
        case 145:
            // Stored in 8-bit fixed point: tile x 5 becomes 1280. Opcodes 145–148 differ only in
            // facing.
            this.posX = x << 8;
            this.posY = y << 8;
            this.facing = 2;
            break;
        case 146:
            this.posX = x << 8;
            this.posY = y << 8;
            this.facing = 0;
            break;
        case 147:
            this.posX = x << 8;
            this.posY = y << 8;
            this.facing = 1;
            break;
        case 148:
            this.posX = x << 8;
            this.posY = y << 8;
            this.facing = 3;
            break;
        case 151:
            // Each point takes two shorts and advances the byte counter by 2. The array needs room
            // for twice the point count, and a counter past 127 goes negative.
            this.slopePointsDownLeft[this.slopeFillDownLeft++] = (short)x;
            this.slopePointsDownLeft[this.slopeFillDownLeft++] = (short)y;
            break;
        case 152:
            this.slopePointsUpLeft[this.slopeFillUpLeft++] = (short)x;
            this.slopePointsUpLeft[this.slopeFillUpLeft++] = (short)y;
            break;
        case 153:
            this.slopePointsDownRight[this.slopeFillDownRight++] = (short)x;
            this.slopePointsDownRight[this.slopeFillDownRight++] = (short)y;
            break;
        case 154:
            this.slopePointsUpRight[this.slopeFillUpRight++] = (short)x;
            this.slopePointsUpRight[this.slopeFillUpRight++] = (short)y;
            break;
        case 182:
            this.anchorX = x;
            this.anchorY = y;
            break;
        case 189:
            this.addEntry(x, y, (byte)0, (byte)25, (byte)12, (byte)-1, (byte)-1, (byte)-1, (short)0, 3, -1, -1, (byte)-100);
            break;
        case 190:
            // Java evaluates arguments left to right, so these readBits calls take stream values
            // in argument order. Reordering the parameters reorders what is read.
            this.addEntry(x, y, (byte)11, (byte)75, (byte)0, (byte)this.readBits(16), (byte)this.readBits(16), (byte)0, (short)0, 3, this.readBits(16), -1, (byte)-102);
            break;
        case 192: {
            int kind = this.readBits(16);
            this.mapBoxes[this.hitBoxCount][0] = x;
            this.mapBoxes[this.hitBoxCount][1] = y;
            this.mapBoxes[this.hitBoxCount][2] = kind;
            ++this.hitBoxCount;
            break;
        }
        case 216: {
            // Links are 1-based in the stream. A read 0 becomes -1, the value passed for unused
            // links in the other addEntry calls.
            int firstLink = this.readBits(16) - 1;
            int secondLink = this.readBits(16) - 1;
            int thirdLink = this.readBits(16) - 1;
            int amount = this.readBits(16);
            int overrideSlot = this.readBits(16);
            int slot = this.readBits(16);
            // In mode 1, an entry with no links (each read as 0) and amount 1000 is recorded in
            // markedEntry and stored with amount 0. Unchanged, (byte)1000 would give -24.
            if (this.mapGameMode == 1 && firstLink == -1 && secondLink == -1 && thirdLink == -1 && amount == 1000) {
                // markedEntry takes entryCount before any slot override below, so it holds the
                // sequential count even when overrideSlot is 1.
                this.markedEntry = this.entryCount;
                amount = 0;
            }

            if (overrideSlot == 1) {
                this.activateEntry(slot);
                savedCount = this.entryCount;
                this.entryCount = (short)slot;
            }

            this.addEntry(x, y, (byte)16, (byte)38, (byte)16, (byte)firstLink, (byte)secondLink, (byte)thirdLink, (byte)amount, 2, -1, -1, (byte)-100);
            if (overrideSlot == 1) {
                this.entryCount = savedCount;
            }
            break;
        }
        case 218: {
            int owner = this.readBits(16);
            int kind = this.readBits(16);
            // Arguments are read as owner, kind, then the third value, then the fourth scaled by
            // 16 (2 becomes 32).
            this.addEntry(x, y, (byte)3, (byte)48, (byte)0, (byte)owner, (byte)kind, (byte)this.readBits(16), (short)(this.readBits(16) * 16), 2, -1, -1, (byte)-100);
            // entryCount - 1 is taken as the entry addEntry just placed. In mode 2, kind 12
            // becomes activeSlot, and unless restoringSavedGame its state slot 2 is set to 1.
            if (this.mapGameMode == 2 && kind == 12) {
                if (!this.restoringSavedGame) {
                    this.entityStates[this.entryCount - 1][2] = 1;
                }

                this.activeSlot = this.entryCount - 1;
            }
            break;
        }
        case 220: {
            int value = this.readBits(16);
            int index = this.readBits(16);
            // value is read before index, the reverse of the storage order. index must be 0 to 11
            // for the 12-row pathTable.
            this.pathTable[index][0] = (short)x;
            this.pathTable[index][1] = (short)y;
            this.pathTable[index][2] = (short)value;
            break;
        }
        case 221:
            this.addEntry(x, y, (byte)14, (byte)67, (byte)18, (byte)-1, (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-102);
            break;
        case 227:
            this.addEntry(x, y, (byte)0, (byte)26, (byte)11, (byte)this.readBits(16), (byte)this.readBits(16), (byte)-1, (short)0, 3, -1, -1, (byte)-100);
            break;
        case 231:
            this.addEntry(x, y, (byte)16, (byte)42, (byte)19, (byte)(this.readBits(16) - 1), (byte)-1, (byte)-1, (short)this.readBits(16), 2, -1, -1, (byte)-102);
            break;
        case 234:
            // enemyTable starts null and must be allocated before any of 234–236 or 238 appears.
            // Slot 4 is 2, 3, 1 or 0 for 234, 235, 236 and 238.
            this.enemyTable[this.enemyCount][0] = this.readBits(16);
            this.enemyTable[this.enemyCount][1] = this.readBits(16);
            this.enemyTable[this.enemyCount][2] = x;
            this.enemyTable[this.enemyCount][3] = y;
            this.enemyTable[this.enemyCount][4] = 2;
            ++this.enemyCount;
            break;
        case 235:
            this.enemyTable[this.enemyCount][0] = this.readBits(16);
            this.enemyTable[this.enemyCount][1] = this.readBits(16);
            this.enemyTable[this.enemyCount][2] = x;
            this.enemyTable[this.enemyCount][3] = y;
            this.enemyTable[this.enemyCount][4] = 3;
            ++this.enemyCount;
            break;
        case 236:
            this.enemyTable[this.enemyCount][0] = this.readBits(16);
            this.enemyTable[this.enemyCount][1] = this.readBits(16);
            this.enemyTable[this.enemyCount][2] = x;
            this.enemyTable[this.enemyCount][3] = y;
            this.enemyTable[this.enemyCount][4] = 1;
            ++this.enemyCount;
            break;
        case 237:
            // The marker row comes from the stream and is also stored in slot 0. It is cast to
            // byte, so values above 127 go negative.
            this.markerIndex = (byte)this.readBits(16);
            this.level.markers[this.markerIndex][0] = this.markerIndex;
            this.level.markers[this.markerIndex][1] = (short)x;
            this.level.markers[this.markerIndex][2] = (short)y;
            this.level.markers[this.markerIndex][3] = (short)this.readBits(16);
            this.level.markers[this.markerIndex][4] = (short)this.readBits(16);
            this.level.markers[this.markerIndex][5] = (short)this.readBits(16);
            this.level.markers[this.markerIndex][6] = (short)this.readBits(16);
            break;
        case 238:
            this.enemyTable[this.enemyCount][0] = this.readBits(16);
            this.enemyTable[this.enemyCount][1] = this.readBits(16);
            this.enemyTable[this.enemyCount][2] = x;
            this.enemyTable[this.enemyCount][3] = y;
            this.enemyTable[this.enemyCount][4] = 0;
            ++this.enemyCount;
            break;
        case 239:
            this.display.drawSprite(this.mapDecorSprites[0], x, y, 0);
            break;
        case 240:
            this.display.drawSprite(this.mapDecorSprites[0], x + this.mapDecorSprites[0].width, y, 2);
            break;
        case 253:
            this.addEntry(x, y, (byte)12, (byte)80, (byte)21, (byte)-1, (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-101);
            break;
        case 254:
            this.addEntry(x, y, (byte)12, (byte)80, (byte)22, (byte)-1, (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-101);
            break;
        case 256:
            this.addEntry(x, y, (byte)12, (byte)80, (byte)23, (byte)-1, (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-101);
            break;
        case 257: {
            int firstLink = this.readBits(16) - 1;
            int secondLink = this.readBits(16) - 1;
            int thirdLink = this.readBits(16) - 1;
            this.addEntry(x, y, (byte)16, (byte)36, (byte)13, (byte)firstLink, (byte)secondLink, (byte)thirdLink, (byte)this.readBits(16), 2, -1, -1, (byte)-100);
            break;
        }
        case 258:
            this.addEntry(x, y, (byte)16, (byte)36, (byte)14, (byte)(this.readBits(16) - 1), (byte)(this.readBits(16) - 1), (byte)(this.readBits(16) - 1), (byte)this.readBits(16), 2, -1, -1, (byte)-100);
            break;
        case 261: {
            // Odd rows hold only a position, from opcode 261. Even rows get all seven fields from
            // 262 or 263. A stream value of 3 gives row 6 for 262/263 and row 7 for 261; the
            // 24-row table fits values 0 to 11.
            int index = this.readBits(16) * 2 + 1;
            this.panelTable[index][0] = (short)x;
            this.panelTable[index][1] = (short)y;
            break;
        }
        case 262: {
            int index = this.readBits(16) * 2;
            int first = this.readBits(16);
            int second = this.readBits(16);
            int third = this.readBits(16);
            this.panelTable[index][0] = (short)x;
            this.panelTable[index][1] = (short)y;
            // 262 stores 50 then 25 in slots 2 and 3, and 263 stores them the other way round.
            this.panelTable[index][2] = 50;
            this.panelTable[index][3] = 25;
            this.panelTable[index][4] = (short)first;
            this.panelTable[index][5] = (short)second;
            this.panelTable[index][6] = (short)third;
            break;
        }
        case 263: {
            int index = this.readBits(16) * 2;
            int first = this.readBits(16);
            int second = this.readBits(16);
            int third = this.readBits(16);
            this.panelTable[index][0] = (short)x;
            this.panelTable[index][1] = (short)y;
            this.panelTable[index][2] = 25;
            this.panelTable[index][3] = 50;
            this.panelTable[index][4] = (short)first;
            this.panelTable[index][5] = (short)second;
            this.panelTable[index][6] = (short)third;
            break;
        }
        case 264:
            this.addEntry(x, y, (byte)10, (byte)127, (byte)0, (byte)-1, (byte)-1, (byte)-1, (short)-1, 2, -1, -1, (byte)-100);
            break;
        case 269:
            // The stream value is added to 6, so 0 gives 6.
            this.addEntry(x, y, (byte)0, (byte)51, (byte)7, (byte)(6 + this.readBits(16)), (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-100);
            break;
        case 270:
            this.addEntry(x, y, (byte)0, (byte)51, (byte)8, (byte)(6 + this.readBits(16)), (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-100);
            break;
        case 271:
            this.addEntry(x, y, (byte)16, (byte)37, (byte)15, (byte)(this.readBits(16) - 1), (byte)(this.readBits(16) - 1), (byte)(this.readBits(16) - 1), (byte)this.readBits(16), 2, -1, -1, (byte)-100);
            break;
        case 293: {
            int owner = this.readBits(16);
            int kind = this.readBits(16);
            if (kind == 3) {
                // selectedItem takes entryCount before addEntry runs, i.e. the count at the moment
                // this kind-3 object is placed.
                this.selectedItem = this.entryCount;
            }

            int variant = this.readBits(16);
            int state = this.readBits(16);
            int extra = this.readBits(16);
            // Kind 4 with variant 19 is raised to 5. The second argument then becomes 126 instead
            // of 125, and kind 5 is stored.
            if (kind == 4 && variant == 19) {
                ++kind;
            }

            this.addEntry(x, y, (byte)9, (byte)(121 + kind), (byte)0, (byte)owner, (byte)kind, (byte)variant, (byte)state, 2, extra, -1, (byte)-100);
            break;
        }
        case 294:
            // pathIndex comes from the stream and selects the pathPoints row directly.
            this.pathIndex = (byte)this.readBits(16);
            this.pathPoints[this.pathIndex][0] = (short)x;
            this.pathPoints[this.pathIndex][1] = (short)y;
            // The path point is drawn twice at the same spot, with flags 0 and 2.
            this.display.drawSprite(this.mapDecorSprites[2], x, y, 0);
            this.display.drawSprite(this.mapDecorSprites[2], x, y, 2);
            break;
        case 295:
            this.addEntry(x, y, (byte)11, (byte)98, (byte)29, (byte)this.readBits(16), (byte)this.readBits(16), (byte)0, (short)0, 2, this.readBits(16), -1, (byte)-102);
            break;
        case 298:
            this.display.drawSprite(this.mapDecorSprites[1], x, y, 0);
            break;
        case 299:
            this.display.drawSprite(this.mapDecorSprites[1], x + this.mapDecorSprites[1].width, y, 2);
            break;
        case 308: {
            int owner = this.readBits(16);
            int kind = this.readBits(16);
            int extra = this.readBits(16);
            // extra is always read, but it reaches addEntry only for kind 99, which also passes
            // -100 as the last argument instead of -102.
            if (kind != 99) {
                this.addEntry(x, y, (byte)11, (byte)76, (byte)3, (byte)owner, (byte)kind, (byte)1, (short)0, 3, -1, -1, (byte)-102);
            } else {
                this.addEntry(x, y, (byte)11, (byte)76, (byte)3, (byte)owner, (byte)kind, (byte)1, (short)0, 3, extra, -1, (byte)-100);
            }
            break;
        }
        case 313:
            this.addEntry(x, y, (byte)11, (byte)99, (byte)2, (byte)this.readBits(16), (byte)this.readBits(16), (byte)0, (short)0, 3, this.readBits(16), -1, (byte)-102);
            break;
        case 339: {
            int overrideSlot = this.readBits(16);
            int slot = this.readBits(16);
            int link = this.readBits(16);
            if (overrideSlot == 1) {
                this.activateEntry(slot);
                savedCount = this.entryCount;
                this.entryCount = (short)slot;
            }

            this.addEntry(x, y, (byte)16, (byte)55, (byte)0, (byte)-1, (byte)-1, (byte)link, (short)0, 3, -1, -1, (byte)-101);
            if (overrideSlot == 1) {
                this.entryCount = savedCount;
            }
            break;
        }
        case 368: {
            int overrideSlot = this.readBits(16);
            int slot = this.readBits(16);
            if (overrideSlot == 1) {
                this.activateEntry(slot);
                savedCount = this.entryCount;
                this.entryCount = (short)slot;
            }

            this.addEntry(x, y, (byte)16, (byte)52, (byte)1, (byte)-1, (byte)-1, (byte)-1, (short)0, 3, -1, -1, (byte)-102);
            if (overrideSlot == 1) {
                this.entryCount = savedCount;
            }
            break;
        }
        // Unknown opcodes read nothing from the stream.
        default:
            break;
        }

    }
    public short[][] shortBuf;
    public int cursor;
    public int scrollLine;
    public String text;
    // Slot pool: 16 slots, recycled through a ring of free slot indices
    public int[] freeSlots;
    public int allocHead;
    public int freeCount;
    public int lastSlot;
    public int auxValue;

    /**
     * Writes row entryCount and then advances it, so shortBuf needs a free row of at least 14
     * columns. Column 2 is always reset to 0, and int arguments are cut to short.
     */
    public void addEntry(int entryX, int entryY, byte entryType, byte column4, byte column5, byte column6, byte column7, byte column8, short column9, int column10, int column11, int column12, byte column13)
{
        shortBuf[entryCount][0] = (short)entryX;
        shortBuf[entryCount][1] = (short)entryY;
        shortBuf[entryCount][2] = 0;
        shortBuf[entryCount][3] = entryType;
        shortBuf[entryCount][4] = column4;
        shortBuf[entryCount][5] = column5;
        shortBuf[entryCount][6] = column6;
        shortBuf[entryCount][7] = column7;
        shortBuf[entryCount][8] = column8;
        shortBuf[entryCount][9] = column9;
        shortBuf[entryCount][10] = (short)column10;
        shortBuf[entryCount][11] = (short)column11;
        shortBuf[entryCount][12] = (short)column12;
        shortBuf[entryCount][13] = column13;
        entryCount++;
}

/**
 * lastStaticIndex tracks the highest index passed here. A row with column 0 equal to -1 is not
 * copied. Otherwise the row is appended at entryCount, and a cursor on the source row moves to the
 * copy.
 */
public void activateEntry(int index)
{
        if (lastStaticIndex < index)
        {
            lastStaticIndex = (short)index;
        }
        if (shortBuf[index][0] != -1)
        {
            if (index == cursor)
            {
                cursor = entryCount;
            }
          addEntry(shortBuf[index][0], shortBuf[index][1], (byte)shortBuf[index][3], (byte)shortBuf[index][4], (byte)shortBuf[index][5], (byte)shortBuf[index][6], (byte)shortBuf[index][7], (byte)shortBuf[index][8], shortBuf[index][9], shortBuf[index][10], shortBuf[index][11], shortBuf[index][12], (byte)shortBuf[index][13]); 
        }
}

 public void drawWrappedText(int textId, int maxWidth, int lines, int y, int x) {
     String fullText;
     if (state == 50) {
         fullText = getString(textId);
     } else {
         fullText = this.getString(textId);
     }
     this.setFont(fonts);
     int lastVisible = lines - 1;
     // 20 is TOP|LEFT; x == -1 switches to 17, TOP|HCENTER, centred at x 88.
     int anchor = 20;
     int lineIndex = -1;
     char[] chars = fullText.toCharArray();
     int length = fullText.length();
     // Sized on a guess of about 7 pixels per character plus 50 spare entries; maxWidth must not
     // be zero.
     int[] lineBreaks = new int[length * 7 / maxWidth + 50];
     int[] lineWidths = new int[lineBreaks.length - 1];
     // The -1 makes the first line's substring start at index 0, since each line starts one past
     // the previous break.
     lineBreaks[0] = -1;
     this.prepareText();
     if (x == -1) {
         anchor = 17;
         x = 88;
     }

     int wordWidth = 0;
     for (int i = 0; i < length; ++i) {
         int charWidth = this.charWidth(chars[i]);
         if (chars[i] != ' ' && chars[i] != '^') {
             wordWidth += charWidth;
         }
         // a space, '^' (forced line break) or the end of the text closes a word
         if (i == length - 1 || chars[i] == ' ' || chars[i] == '^') {
             if (lineIndex == -1 || lineWidths[lineIndex] + wordWidth + charWidth > maxWidth) {
                 ++lineIndex;
             } else {
                 lineWidths[lineIndex] += charWidth;
             }
             lineWidths[lineIndex] += wordWidth;
             // A break stores the separator's index, which the substring end excludes; at the last
             // character it stores length so that character is kept.
             lineBreaks[lineIndex + 1] = i == length - 1 ? i + 1 : i;
             wordWidth = 0;
             if (chars[i] == '^') {
                 chars[i] = ' ';
                 // A '^' always starts a new line, and because it sits at a break it is never
                 // drawn.
                 ++lineIndex;
             }
         }
     }

     // lineIndex is the index of the last line, so lineCount is one less than the number of lines.
     this.lineCount = lineIndex;
     StringBuffer buffer = new StringBuffer(0);
     if (this.scrollOffset < 0) {
         this.scrollOffset = 0;
     }

     // Keeps firstLine in 0..lineIndex-lastVisible; for example 10 lines with lines = 4 allow
     // firstLine 0 to 6.
     if (lineIndex > lastVisible) {
         if (this.scrollOffset >= lineIndex - lastVisible) {
             this.scrollOffset = lineIndex - lastVisible;
         }
     } else {
         this.scrollOffset = 0;
     }

     for (int line = this.scrollOffset; line <= this.scrollOffset + lastVisible; ++line) {
         if (line < lineIndex + 1 && line > -1) {
             buffer.setLength(0);
             buffer.insert(0, fullText.substring(lineBreaks[line] + 1, lineBreaks[line + 1]));
             if (buffer.length() > 0) {
                 if (buffer.charAt(0) == '~') {
                     buffer = buffer.deleteCharAt(0);
                 }

                 if (buffer.length() > 0 && buffer.charAt(0) == '`') {
                     buffer = buffer.deleteCharAt(0);
                 }

                 // On screen state 5 the '`' in the second position is replaced by the
                 // MIDlet-Version application property.
                 if (this.state == 5 && buffer.length() > 1 && buffer.charAt(1) == '`') {
                     buffer = buffer.deleteCharAt(1);
                     buffer.append(((MIDlet)this.midlet).getAppProperty("MIDlet-Version"));
                 }

                 drawString(this.graphics, buffer, x, y + (line - this.scrollOffset) * lineHeight, anchor);
             }
         }
     }

     if (this.autoScroll && (!this.paused || this.state != 50)) {
         if (this.scrollOffset < lineIndex - lastVisible) {
             // The arrow at x 88 means more lines below, the one at x 78 more lines above.
             this.drawMarker(2, 88, 197);
         }

         if (this.scrollOffset > 0) {
             this.drawMarker(0, 78, 197);
         }
     }

 }

public void drawLabel(int textId, int maxWidth, int lines, int y, int x, boolean reload) {
    if (textId == 601) {
        y -= 25;
    }

    // Without reload the text cached from an earlier call is reused.
    if (reload) {
        this.text = getString(textId);
        if (textId == 601) {
            this.text = new StringBuffer(String.valueOf(getString(textId))).append(getString(355 + this.menuIndex)).toString();
        }
    }

    // lines becomes the index of the last visible row, as lastVisible does in drawWrappedText.
    --lines;
    int anchor = 20;
    int lineIndex = -1;
    char[] chars = this.text.toCharArray();
    this.setFont(this.fonts);
    int length = this.text.length();
    int[] lineBreaks = new int[length * 7 / maxWidth + 50];
    int[] lineWidths = new int[lineBreaks.length - 1];
    lineBreaks[0] = -1;
    this.prepareText();
	
    if (x == -1) {
        x = 88;
        anchor = 17;
    }

    int wordWidth = 0;
    for (int i = 0; i < length; ++i) {
        int charWidth = this.charWidth(chars[i]);
        if (chars[i] != ' ' && chars[i] != '^') {
            wordWidth += charWidth;
        }

        if (i == length - 1 || chars[i] == ' ' || chars[i] == '^') {
            if (lineIndex == -1 || lineWidths[lineIndex] + wordWidth + charWidth > maxWidth) {
                ++lineIndex;
            } else {
                lineWidths[lineIndex] += charWidth;
            }

            lineWidths[lineIndex] += wordWidth;
            lineBreaks[lineIndex + 1] = i == length - 1 ? i + 1 : i;
            wordWidth = 0;
            if (chars[i] == '^') {
                chars[i] = ' ';
                ++lineIndex;
            }
        }
    }

    this.lineCount = lineIndex;
    StringBuffer buffer = new StringBuffer(0);
    if (this.scrollLine < 0) {
        this.scrollLine = 0;
    }

    if (lineIndex > lines) {
        if (this.scrollLine >= lineIndex - lines) {
            this.scrollLine = lineIndex - lines;
        }
    } else {
        this.scrollLine = 0;
    }

    for (int line = this.scrollLine; line <= this.scrollLine + lines; ++line) {
        if (line < lineIndex + 1 && line > -1) {
            buffer.setLength(0);
            buffer.insert(0, this.text.substring(lineBreaks[line] + 1, lineBreaks[line + 1]));
            drawString(this.graphics, buffer, x, y + (line - this.scrollLine) * lineHeight, anchor);
        }
    }

   
}
public void initSlots()
{
        this.slots = null;
        this.freeSlots = null;
	this.slots = new int[16][15];
	this.freeSlots = new int[16];
        this.allocHead = 0;
	this.freeCount = 0;
        for (int i = 0; i < 16; ++i)
        {
            this.freeSlots[i] = i;
        }
        for (byte i = 0; i < 16; ++i)
        {
            this.slots[i][0] = 0;
        }
        return;
}
public void queueCommand(int type, int shotAngle, int x, int y, int velocityX, int velocityY, int value6, int startOffX, int startOffY, int targetMode, int value9, int value7, int sideFilter, int ownerCenterX, int ownerCenterY)
{
    // allocHead counts every allocation and freeCount every release, so allocHead - freeCount is
    // the number of slots in use; both index the 16-entry ring through & 15. When all 16 are taken
    // the command is dropped without notice.
    if (this.allocHead < this.freeCount + 16)
        {
            int slot = this.freeSlots[this.allocHead & 15];
            ++this.allocHead;
            int[] data = this.slots[slot];
            data[0] = type;
            data[1] = shotAngle;
            data[2] = x;
            data[3] = y;
            data[4] = velocityX;
            data[5] = velocityY;
            data[6] = value6;
            data[7] = 0;
            data[10] = startOffX;
            data[11] = startOffY;
            data[8] = targetMode;
            data[9] = value9;
            // value7 overwrites the 0 written above; type 1 then replaces fields 1, 6 and 7.
            data[7] = value7;
            data[12] = sideFilter;
            data[13] = ownerCenterX;
            data[14] = ownerCenterY;
            if (type == 1)
            {
                this.damageTaken = (short)slot;
                data[1] = x;
                data[6] = y;
                data[7] = this.attackTimer;
                ((BaseScreen)this).setAnimation(25 + this.attackTimer++, 9216, 27 + Listener.SpriteData[this.facing][2]);
            }
            else if (type == 2)
            {
                data[7] = this.incinerateCount;
                ((BaseScreen)this).setAnimation(50 + this.incinerateCount++, 9216, 23 + Listener.SpriteData[this.facing][2]);
            }
            else if (type == 22)
            {
                this.enqueueByte((byte)slot);
                // x and y carry 8 fraction bits, so x >> 8 is the whole part: 2560 becomes 10.
                if (!this.hasCarried && this.selection == 2 && this.actionState == 0 && this.isInZone(x >> 8, y >> 8, 10, 10))
                {
                    this.hasCarried = true;
                    // slot is 0..15, so the byte cast keeps its value.
                    this.activeIndex = (byte)slot;
                    this.aimX = x >> 8;
                    this.aimY = y >> 8;
                    this.aiming = true;
                }
            }
        }
        return;
}
public void queueTimer(int type, int x, int y, int animId, int actorIndex, int frame)
{
        if (this.allocHead < this.freeCount + 16)
        {
            int slot = this.freeSlots[this.allocHead & 15];
            ++this.allocHead;
            int[] data = this.slots[slot];
            // Left unchanged when the pool is full.
            this.lastSlot = slot;
            data[0] = type;
            data[2] = x;
            data[3] = y;
            data[1] = animId;
            data[9] = actorIndex;
            data[5] = frame;
        }
        return;
    }
public void queueUpdate(int type, int x, int y, int animId)
{
        if (this.allocHead < this.freeCount + 16)
        {
            int slot = this.freeSlots[this.allocHead & 15];
            int[] data = this.slots[slot];
            ++this.allocHead;
            data[0] = type;
            data[2] = x;
            data[3] = y;
            // Only fields 0 to 3 are set; the rest keep values from the slot's previous use.
            data[1] = animId;
        }
        return;
}

public void releaseSlot(int slot)
{
        this.slots[slot][0] = 0;
        // Type 0 marks a slot as empty. Each allocated slot must be released exactly once, or its
        // index enters the ring twice and two commands share one slot.
        this.freeSlots[this.freeCount++ & 15] = slot;
        return;
}

/**
 * Reuses the arrays made by initSlots, which must have run first, and also restarts both sprite
 * counters.
 */
public void resetSlots()
{
        this.allocHead = 0;
        this.freeCount = 0;
        int i = 0;
        while (i < 16)
        {
            this.freeSlots[i] = i;
            this.slots[i][0] = 0;
            ++i;
        }
        this.attackTimer = 0;
        this.incinerateCount = 0;
        return;
}
	public boolean targetLocked = false;
	public boolean shotFinished = false;
	public int foundIndex;
	public short luckCounter = 0;
	public int auxIndex;

	public void runCommands() {
		boolean effectActive = false;
		boolean attackActive = false;
		boolean chargeActive = false;
		int[] bounds = new int[10];
		for (int slotNo = 0; slotNo < 16; slotNo++) {
			int[] cmd = this.slots[slotNo];
			if (cmd[0] != 0) {
				int cmdType = cmd[0];
				switch (cmdType) {
					case 1:
					case 3:
					case 2:
					case 13:
					case 22:
					case 5:
					case 6:
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
					case 19:
					case 7: {
						// index of the actor that was hit, -1 for the player
						byte hitTarget = -2;
						boolean shotEnded = false;
						// positions are fixed point, 8 fractional bits
						int oldX = cmd[2];
						int oldY = cmd[3];
						int newX = oldX + cmd[4];
						int newY = oldY + cmd[5];
						this.hitX = newX;
						this.hitY = newY;
						boolean hitWall = false;
						// traceLine works in whole pixels and, on a wall hit, leaves the clipped
						// end point in hitX/hitY as pixels, which is shifted back into fixed point
						// here.
						if (traceLine(oldX >> 8, oldY >> 8, newX >> 8, newY >> 8, 4, 2)) {
							shotEnded = true;
							hitWall = true;
							newX = this.hitX << 8;
							newY = this.hitY << 8;
						}
						boolean hitEntity = false;
						this.foundIndex = 0;
						if (findEntityHit(oldX, oldY, newX, newY, cmdType, cmd[9], cmd[11], cmd[11], cmd[12], cmd[13], cmd[14])) {
							hitEntity = true;
							int ent = this.foundIndex;
							if (cmdType == 1 && this.entities[ent][4] == 75) {
								if (this.entities[ent][6] == 1 && this.entities[ent][2] == 0) {
									this.comboId = -1;
									this.comboTimer = 0;
									this.luckCounter = -1;

									setAnimation(getEffectType(this.entities[ent][10]), getEffectFrame(this.entities[ent][10]),
											this.entities[ent][8]);
									this.startTime = 0L;
									this.entities[ent][2] = 5;
								}
							} else if (cmdType == 3) {
								if (cmd[7] == 20) {
									if (this.entities[ent][3] == 18) {
										this.entities[ent][2] = 1;
										this.level.stage = 1;
										if (this.level.stage == 1) {
											this.level.stage = 2;
											this.level.actors[level.unitIndex(14)][16] = 2;
											this.level.setState(level.unitIndex(14),
													36);
											setAnimation(75 + level.unitIndex(14),
													this.level.spriteOf(level
															.unitIndex(14)),
													16 + this.level.frameBase(level.unitIndex(14))
															+ this.level.actors[level
															.unitIndex(14)][16]);
										}
										if (this.gameMode == 2) {
											this.lastFlag = 234;
											removeItem(230);
											removeItem(231);
											removeItem(232);
											removeItem(233);
											this.activeGoal = 3;
											this.busy = true;
											this.counter = 5;
										}
									}
								}
							}
							shotEnded = true;
						}
						// Pixel bounding box of the shot segment for the cheap overlap test. A
						// zero span is widened to 5 so a purely horizontal or vertical shot still
						// has a box that can overlap; an old and new x of 2560 give spanX 0, which
						// becomes 5.
						int minX = newX >> 8;
						if (oldX < newX) {
							minX = oldX >> 8;
						}
						int minY = newY >> 8;
						if (oldY < newY) {
							minY = oldY >> 8;
						}
						int spanX = Math.abs(oldX - newX) >> 8;
						int spanY = Math.abs(oldY - newY) >> 8;
						if (spanX == 0) {
							spanX = 5;
						}
						if (spanY == 0) {
							spanY = 5;
						}
						for (byte i = 0; i < this.nearCount; i++) {
							byte nearActor = this.bufferA[i];
							if (nearActor != cmd[6] && this.level.actors[nearActor][4] != 0) {
								boolean skipActor = false;
								// After an entity was hit, cmd[12] decides which actors are still
								// tested against it. Case 0 skips actors with a smaller x than the
								// entity, 1 a larger x, 2 a larger y and 3 a smaller y.
								switch (cmd[12]) {
									case 0:
										if (hitEntity && this.level.actors[nearActor][2] < this.entities[this.foundIndex][0]) {
											skipActor = true;
										}
										break;
									case 1:
										if (hitEntity && this.level.actors[nearActor][2] > this.entities[this.foundIndex][0]) {
											skipActor = true;
										}
										break;
									case 2:
										if (hitEntity && this.level.actors[nearActor][3] > this.entities[this.foundIndex][1]) {
											skipActor = true;
										}
										break;
									case 3:
										if (hitEntity && this.level.actors[nearActor][3] < this.entities[this.foundIndex][1]) {
											skipActor = true;
										}
										break;
								}
								if (!skipActor) {
									getFrameBounds(this.spriteSheets[Updatable.SHEET_BY_TYPE[this.level.actors[nearActor][0]]], 75 + nearActor, this.level.actors[nearActor][2], this.level.actors[nearActor][3], 0, bounds);
									// The box overlap is checked first, then the segment against
									// the four edges of the actor's bounds. A segment lying wholly
									// inside the bounds crosses no edge and does not count.
									if (intersects(bounds[0], bounds[1], bounds[2], bounds[3], minX, minY, spanX, spanY)
											&& (segmentsCross(bounds[0], bounds[1], bounds[0], bounds[1] + bounds[3], oldX >> 8, oldY >> 8,
											newX >> 8, newY >> 8)
											|| segmentsCross(bounds[0] + bounds[2], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3],
											oldX >> 8, oldY >> 8, newX >> 8, newY >> 8)
											|| segmentsCross(bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1], oldX >> 8, oldY >> 8,
											newX >> 8, newY >> 8)
											|| segmentsCross(bounds[0], bounds[1] + bounds[3], bounds[0] + bounds[2], bounds[1] + bounds[3],
											oldX >> 8, oldY >> 8, newX >> 8, newY >> 8))) {
										// Explosive shots (types 13 and 22, and type 3 with cmd[7]
										// 20) spawn a burst offset from the actor. The
										// post-increment gives each burst its own animation id, 8
										// + effectCounter.
										if (cmdType == 13 || cmdType == 22
												|| (cmdType == 3 && cmd[7] == 20)) {
											spawnEffect(18, this.level.actors[nearActor][2] + 15 << 8,
													this.level.actors[nearActor][3] - 25 << 8, 8 + effectCounter);
											setAnimation(8 + effectCounter++, 9216, 0);
										}
										hitTarget = nearActor;
										damageEntity(hitTarget, cmdType);
										shotEnded = true;
										break;
									}
								}
							}
						}
						// DAMAGE is indexed by cmdType - 19, so a shot that can reach the player
						// (cmd[8] == 2) must have a type of at least 19; in this branch only 19
						// and 22 qualify.
						if (cmd[8] == 2) {
							getFrameBounds(this.spriteSheets[0], 0, this.posX >> 8, this.posY >> 8, 0, bounds);
							if (segmentsCross(bounds[0], bounds[1], bounds[0], bounds[1] + bounds[3], oldX >> 8, oldY >> 8, newX >> 8,
									newY >> 8)
									|| segmentsCross(bounds[0] + bounds[2], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3], oldX >> 8,
									oldY >> 8, newX >> 8, newY >> 8)
									|| segmentsCross(bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1], oldX >> 8, oldY >> 8, newX >> 8,
									newY >> 8)
									|| segmentsCross(bounds[0], bounds[1] + bounds[3], bounds[0] + bounds[2], bounds[1] + bounds[3], oldX >> 8,
									oldY >> 8, newX >> 8, newY >> 8)) {
								hitTarget = -1;
								takeDamage(Assets.DAMAGE[cmdType - 19], true);
								shotEnded = true;
							}
						}
						// A type 1 shot that hit no entity draws a trail from its origin (cmd[1],
						// cmd[6]) in pieces of 12 pixels. A distance of 84 gives 7 pieces; beyond
						// 5 pieces the first ones near the origin are skipped, and the count is
						// capped at 30.
						if (!hitEntity && cmdType == 1) {
							int step = 0;
							advanceAnimation(25 + cmd[7], this.frameDelta);
							int distance = 0;
							int yStep = cmd[6] >> 8;
							int xStep = cmd[1] >> 8;
							if (cmd[9] == 0 || cmd[9] == 1) {
								distance = Math.abs(cmd[1] - newX) >> 8;
								yStep -= cmd[11];
								xStep -= cmd[10];
							}
							if (cmd[9] == 2 || cmd[9] == 3) {
								if (cmd[9] == 2) {
									step = 2;
									distance = Math.abs(cmd[6] - (newY - (cmd[11] << 8))) >> 8;
								} else {
									distance = Math.abs(cmd[6] - newY) >> 8;
								}
							}
							int segments = distance / 12;
							if (segments > 5) {
								step += segments - 5;
								if (this.actionState == 9) {
									this.actionState = 0;
									this.refreshSprite();
								}
							}
							int extra = 0;
							if (cmd[9] == 2) {
								extra = 2;
							}
							if (segments > 30) {
								segments = 30;
							}
							// draw the trail in half-step pieces along the shot
							for (; step < segments + extra; step++) {
								// Each piece advances by half the per-frame velocity in pixels: a
								// velocity of 1024 is 4 pixels, giving 2 pixels per piece.
								drawSprite(xStep + step * (cmd[4] >> 8 >> 1), yStep + step * (cmd[5] >> 8 >> 1), 13, 25 + cmd[7],
										30 + cmd[9], 0, 1);
							}
							attackActive = true;
						}
						// A wall hit on any type other than 1 keeps the stored position and spawns
						// an impact. Every other case stores the advanced, possibly clipped,
						// position.
						if (hitWall && cmdType != 1) {
							shotEnded = true;
							spawnEffect(18, newX, newY, 8 + effectCounter);
							if (cmdType == 13 || cmdType == 22 || (cmdType == 3 && cmd[7] == 20)) {
								// The 50 by 50 blast box is centred on the impact; checkHits adds
								// 25 back to trace its line of sight from that centre.
								checkHits(hitTarget, (newX >> 8) - 25, (newY >> 8) - 25, 50, 50, cmdType);
								setAnimation(8 + effectCounter++, 9216, 0);
							} else {
								setAnimation(8 + effectCounter++, 9216, 21);
							}
						} else {
							cmd[2] = newX;
							cmd[3] = newY;
						}
						// Any hit frees the slot.
						if (shotEnded) {
							releaseSlot(slotNo);
							if (!hitWall && (cmdType == 13 || cmdType == 22
									|| (cmdType == 3 && cmd[7] == 20))) {
								spawnEffect(18, newX, newY, 8 + effectCounter);
								checkHits(hitTarget, (newX >> 8) - 25, (newY >> 8) - 25, 50, 50, cmdType);
								setAnimation(8 + effectCounter++, 9216, 0);
							}
							if (cmdType == 22) {
								// l is below 16, so the byte cast keeps its value.
								removeFromQueue((short) (byte) (slotNo));
							} else if (cmdType == 1) {
								this.shotFinished = true;
								if (this.actionState == 9) {
									this.actionState = 0;
									this.refreshSprite();
								}
							}

						} else {
							if (cmdType == 3) {
								this.drawSprite(cmd[2] >> 8, cmd[3] >> 8, 2, cmd[6], cmd[7], 0, 0);
							} else if (cmdType == 2) {
								chargeActive = true;
								int xofs = 0;
								int yofs = 0;
								if (cmd[9] == 0 || cmd[9] == 1) {
									xofs = cmd[10];
									yofs = cmd[11];
								}
								advanceAnimation(50 + cmd[7], this.frameDelta);
								drawSprite((cmd[2] >> 8) - xofs, (cmd[3] >> 8) - yofs, 13, 50 + cmd[7],
										23 + cmd[9], 0, 1);
							} else if (cmdType == 22) {
								this.drawSprite(cmd[2] >> 8, cmd[3] >> 8, 13, 9216, 65, 0,
										0);
							}
						}
						// A shot that hit nothing is released once it leaves the view, allowing a
						// 10 pixel margin. Only types 1 to 13 expire this way.
						if (!shotEnded) {
							if (cmdType >= 1) {
								if (cmdType <= 13) {
									if (!this.isInView(newX >> 8, newY >> 8, 10, 10)) {
										this.shotFinished = true;
										this.releaseSlot(slotNo);
										if (cmdType == 22) {
											this.removeFromQueue((short) (byte) (slotNo));
										} else if (cmdType == 1) {
											if (this.actionState == 9) {
												this.actionState = 0;
												this.refreshSprite();
											}
										}
									}
								}
							}

						}
						break;
					}
					case 18:
						effectActive = true;
						if (!advanceAnimation(cmd[1], this.frameDelta)) {
							this.releaseSlot(slotNo);
							break;
						}
						this.drawSprite(cmd[2] >> 8, cmd[3] >> 8, 13, cmd[1], 0, 0, 1);
						break;
					case 28: {
						int index = cmd[9];
						// Only actor kinds up to 12 take their facing from actors[16]; others use
						// 0.
						cmd[4] = this.level.actors[index][0] <= 12 ? (int) this.level.actors[index][16] : 0;
						boolean slotReleased = false;
						if (advanceAnimation(cmd[1], this.frameDelta)) {
							drawSprite(this.level.actors[index][2], this.level.actors[index][3] + 1,
									13, cmd[1], cmd[5], 0,
									1);
							// The countdown in actors[5] runs once per frame change, not once per
							// tick. Kinds below 9 lose 2 per change, others 1, and the value is
							// clamped at 0; kind 3 starting at 5 goes 5, 3, 1, then 0.
							this.level.frames[index] = this.getAnimFrame(106 + index);
							if (this.level.frames[index] != this.level.lastFrames[index]) {
								if (this.level.actors[index][5] > 0) {
									if (this.level.actors[index][0] < 9) {
										this.level.actors[index][5] -= 2;
									} else {
										this.level.actors[index][5]--;
									}
								}
								if (this.level.actors[index][5] <= 0 && this.level.actors[index][4] != 0) {
									this.level.actors[index][5] = 0;
									if (this.level.actors[index][0] < 9 && this.level.actors[index][4] != 0) {
										slotReleased = true;
										this.releaseSlot(slotNo);
										this.level.setState(index, 0);
										int anim = 20 + cmd[4] + this.level.frameBase(index);
										setAnimation(75 + index,
												this.level.spriteOf(index),
												anim);
									}
								}
								this.level.lastFrames[index] = this.level.frames[index];
							}
						} else {
							slotReleased = true;
							this.releaseSlot(slotNo);
							// actors[37] is cleared when the bound animation ends or the actor's
							// state is 0.
							this.level.actors[index][37] = 0;
						}
						if (this.level.actors[index][4] == 0 || this.level.actors[index][4] == 0) {
							if (!slotReleased) {
								this.releaseSlot(slotNo);
							}
							this.level.actors[index][37] = 0;
						}
					}
					break;
					case 30: {
						int index = cmd[9];
						if (advanceAnimation(cmd[1], this.frameDelta)) {
							this.drawEffect(cmd[2] >> 8, cmd[3] >> 8, 13, cmd[1], cmd[5],
									0, 1);
						} else {
							this.releaseSlot(slotNo);
							// Setting effectIds to -1 marks the actor as having no live effect.
							this.level.effectIds[index] = -1;
						}
						break;
					}
					case 33:
						int index = cmd[9];
						if (!advanceAnimation(120, this.frameDelta)) {
							this.releaseSlot(slotNo);
						}
						break;
					case 34:
						index = cmd[9];
						if (!advanceAnimation(122, this.frameDelta)) {
							this.releaseSlot(slotNo);
						}
						break;
					case 29:
						index = cmd[9];
						boolean slotReleased = false;
						if (advanceAnimation(cmd[1], this.frameDelta)) {
							drawSprite(cmd[2] >> 8, (cmd[3] >> 8) + 1, 13,
									cmd[1], cmd[5], 0, 1);
						} else {
							slotReleased = true;
							this.releaseSlot(slotNo);
						}
						if (!slotReleased) {
							// The bound effect ends early when actors[37] is -1 or -2 or the
							// actor's state becomes 0, 8 or 32.
							if (this.level.actors[index][37] == -1 || this.level.actors[index][37] == -2) {
								this.releaseSlot(slotNo);
							} else if (this.level.actors[index][4] == 0) {
								this.releaseSlot(slotNo);
							} else if (this.level.actors[index][4] == 0) {
								this.releaseSlot(slotNo);
							} else if (this.level.actors[index][4] == 8) {
								this.releaseSlot(slotNo);
							} else if (this.level.actors[index][4] == 32) {
								this.releaseSlot(slotNo);
							}
						}
						break;
					case 36: {
						index = cmd[9];
						if (advanceAnimation(cmd[1], this.frameDelta)) {
							if (this.level.actors[index][16] != 2) {
								this.drawEffect(cmd[2] >> 8, cmd[3] >> 8, 13, cmd[1], cmd[5],
										0, 1);
							} else {
								this.drawEffectFlipped(cmd[2] >> 8, cmd[3] >> 8, 13, cmd[1], cmd[5],
										0, 1);
							}
						} else {
							this.releaseSlot(slotNo);
						}
						break;
					}
					case 37: {
						if (advanceAnimation(cmd[1], this.frameDelta)) {
							this.drawEffect(cmd[2] >> 8, cmd[3] >> 8, 13, cmd[1], cmd[5],
									0, 1);
						} else {
							this.releaseSlot(slotNo);
						}
						break;
					}
				}
			}
		}
		// Resetting when no effect is live or past 50 stops the ids 8 + effectCounter from growing
		// across frames.
		if (!effectActive || this.effectCounter > 50) {
			this.effectCounter = 0;
		}
		if (!attackActive) {
			this.attackTimer = 0;
		}
		if (!chargeActive) {
			this.incinerateCount = 0;
		}
	}

	/**
	 * Damages every nearby actor except avoid whose bounds overlap the rectangle and that has a
	 * clear line from the rectangle's centre. The centre is taken as (x + 25, y + 25), so boxWidth and boxHeight
	 * are assumed to be 50. The player is tested the same way unless avoid is -1.
	 */
	public void checkHits(int avoid, int x, int y, int boxWidth, int boxHeight, int command) {
		int[] bounds = new int[4];
		for (byte i = 0; i < this.nearCount; i++) {
			byte nearActor = this.bufferA[i];
			if (avoid != nearActor && this.level.actors[nearActor][4] != 0) {
				this.getFrameBounds(this.spriteSheets[Updatable.SHEET_BY_TYPE[this.level.actors[nearActor][0]]], 75 + nearActor,
						this.level.actors[nearActor][2], this.level.actors[nearActor][3], 0, bounds);
				if (intersects(bounds[0], bounds[1], bounds[2], bounds[3], x, y, boxWidth, boxHeight)) {
					if (!traceLine(x + 25, y + 25, this.level.actors[nearActor][2], this.level.actors[nearActor][3], 4, 1)) {
						damageEntity(nearActor, command);
					}
				}
			}
		}
		// fi is -1 when the player already took the direct hit, so the blast does not damage them
		// a second time; -2 leaves nobody excluded.
		if (avoid != (byte) -1) {
			this.getFrameBounds(this.spriteSheets[0], 0, posX >> 8,
					posY >> 8, 0, bounds);
			if (intersects(bounds[0], bounds[1], bounds[2], bounds[3], x, y, boxWidth, boxHeight)) {
				if (!traceLine(x + 25, y + 25, posX >> 8,
						posY >> 8, 4, 1)) {
					takeDamage(Assets.DAMAGE[3], true);
				}
			}
		}
	}

	/**
	 * Returns true for the first entity in slotIndex order whose hit rectangle the segment
	 * crosses. It sets foundIndex, and sets tracedEntityId unless targetLocked. In mode 2, command 22
	 * passes through entities of type 18.
	 */
	public boolean findEntityHit(int firstX, int firstY, int secondX, int secondY, int currentCommand, int CHECK_BACK_FRONT, int TARGET_LOWEST_X, int HITRECT_ENTITIES, int CHECK_NEARER_TARGET, int Xmin, int Ymax) {
		int minX = secondX >> 8;
		if (firstX < secondX) {
			minX = firstX >> 8;
		}
		int minY = secondY >> 8;
		if (firstY < secondY) {
			minY = firstY >> 8;
		}
		int spanX = Math.abs(firstX - secondX) >> 8;
		int spanY = Math.abs(firstY - secondY) >> 8;
		if (spanX == 0) {
			spanX = 5;
		}
		if (spanY == 0) {
			spanY = 5;
		}
		for (byte nearIndex = 0; nearIndex < this.slotCount; nearIndex++) {
			int entityIndex = this.nearSlots[nearIndex];
			if (this.entities[entityIndex][13] != -100 && this.entities[entityIndex][3] >= 11 && this.entities[entityIndex][2] != 1
					&& (this.entities[entityIndex][3] != 11 || this.entities[entityIndex][2] != 6)
					&& (this.gameMode != 2 || currentCommand != 22 || this.entities[entityIndex][3] != 18)) {
				boolean skip = false;
				int yup = 0;
				// Side filter against Xmin or Ymax. In cases 0 and 1, entities marked -101 have
				// their rectangle raised by 30 after the box test.
				switch (CHECK_NEARER_TARGET) {
					case 0:
						if (this.entities[entityIndex][0] > Xmin) {
							skip = true;
						}
						if (this.entities[entityIndex][13] == -101) {
							yup = -30;
						}
						break;
					case 1:
						if (this.entities[entityIndex][0] < Xmin) {
							skip = true;
						}
						if (this.entities[entityIndex][13] == -101) {
							yup = -30;
						}
						break;
					case 2:
						if (this.entities[entityIndex][1] < Ymax) {
							skip = true;
						}
						break;
					case 3:
						if (this.entities[entityIndex][1] > Ymax) {
							skip = true;
						}
						break;
					default:
						break;
				}
				if (!skip) {
					short[] rect = new short[10];
					getFrameBox(rect, getEffectFrame(this.entities[entityIndex][10]), this.entities[entityIndex][5], 0);
					// an alternative hit rectangle is stored in slots 5..8
					if (rect[4] == 4) {
						rect[0] = rect[5];
						rect[1] = rect[6];
						rect[2] = rect[7];
						rect[3] = rect[8];
					}
					rect[0] += this.entities[entityIndex][0];
					rect[1] += this.entities[entityIndex][1];
					// In case 3, a rectangle within 60 pixels above the player's y is moved to 70
					// above it.
					if (CHECK_NEARER_TARGET == 3 && rect[1] > (this.posY >> 8) - 60) {
						rect[1] = (short) ((this.posY >> 8) - 70);
					}
					if (intersects(rect[0], rect[1], rect[2], rect[3], minX, minY, spanX, spanY)) {
						// The raise is applied only after the coarse box test, so that test uses
						// the unshifted rectangle.
						rect[1] += yup;
						if (segmentsCross(rect[0], rect[1], rect[0], rect[1] + rect[3],
								firstX >> 8, firstY >> 8, secondX >> 8, secondY >> 8)
								|| segmentsCross(rect[0] + rect[2], rect[1], rect[0] + rect[2], rect[1] + rect[3],
								firstX >> 8, firstY >> 8, secondX >> 8, secondY >> 8)
								|| segmentsCross(rect[0], rect[1], rect[0] + rect[2], rect[1],
								firstX >> 8, firstY >> 8, secondX >> 8, secondY >> 8)
								|| segmentsCross(rect[0], rect[1] + rect[3], rect[0] + rect[2], rect[1] + rect[3],
								firstX >> 8, firstY >> 8, secondX >> 8, secondY >> 8)) {
							if (!this.targetLocked) {
								this.tracedEntityId = (short) entityIndex;
							}
							this.foundIndex = entityIndex;
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Given a line segment (x1,y1)-(x2,y2) and a second line segment
	 * (x3,y3)-(x4,y4), this determines whether the two segments intersect.
	 */
	public final boolean segmentsCross(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		// first line segment
		// find line equation as Ax + By + C = 0
		// therefore A = y2 - y1, B = x1 - x2 and C = x2*y1 - x1*y2
		int A = y2 - y1;
		int B = x1 - x2;
		int C = x2 * y1 - x1 * y2;
		// Check points of second line segment in equation
		int firstSide = A * x3 + B * y3 + C;
		int secondSide = A * x4 + B * y4 + C;
		// If result has same sign for the 2 points, there is no intersection
		if (firstSide != 0 && secondSide != 0 && sameSide(firstSide, secondSide)) {
			return false;
		}
		int A2 = y4 - y3;
		int B2 = x3 - x4;
		int C2 = x4 * y3 - x3 * y4;
		firstSide = A2 * x1 + B2 * y1 + C2;
		secondSide = A2 * x2 + B2 * y2 + C2;
		if (firstSide != 0 && secondSide != 0 && sameSide(firstSide, secondSide)) {
			return false;
		}
		// Parallel or collinear segments are not counted as crossing
		if (A * B2 - A2 * B == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Zero has its own sign here, so zero against a positive value is not the same side;
	 * segmentsCross rules out zeros before calling.
	 */
	public final boolean sameSide(int a, int b) {
		if (sign(a) != sign(b)) {
			return false;
		}
		return true;
	}

	public final int sign(int val) {
		if (val < 0) {
			return -1;
		}
		if (val > 0) {
			return 1;
		}
		return 0;
	}

	/**
	 * Moves the offset toward home by 4 horizontally and by fadeStep vertically, clamping so it
	 * never overshoots: offset 10 with home 12 steps to 14 and is clamped to 12.
	 */
	public final void updateScroll() {
		if (this.offsetX != this.homeX) {
			if (this.offsetX < this.homeX) {
				this.offsetX += 4;
				if (this.offsetX > this.homeX) {
					this.offsetX = (short) this.homeX;
				}
			} else if (this.offsetX > this.homeX) {
				this.offsetX -= 4;
				if (this.offsetX < this.homeX) {
					this.offsetX = (short) this.homeX;
				}
			}
		}
		if (this.offsetY != this.homeY) {
			if (this.offsetY < this.homeY) {
				this.offsetY += this.fadeStep;
				if (this.offsetY > this.homeY) {
					this.offsetY = (short) this.homeY;
				}
			} else if (this.offsetY > this.homeY) {
				this.offsetY -= this.fadeStep;
				if (this.offsetY < this.homeY) {
					this.offsetY = (short) this.homeY;
				}
			}
		}
		clampView();
	}
    public short minX;
    public short minY;
    public boolean soundPromptShown;

    // Keeps the 176x208 view inside the level, with extra limits depending on the scroll mode.
    public void clampView() {
        minX = 0;
        minY = 0;
        // posX and posY carry 8 fractional bits, so shifting by 8 gives whole pixels; posX 25600
        // with offsetX 88 puts the view's left edge at 100 - 88 = 12.
        targetX = (posX >> 8) - offsetX;
        targetY = (posY >> 8) - offsetY;
        // Start from the level's right and bottom edges; some scroll modes below pull these in to
        // limitX or limitY.
        int bottomEdge = bottomBound;
        int rightEdge = pixelX;

        // Each mode either raises the lower bound (minX, minY) or lowers the far edge (rightEdge,
        // bottomEdge), and only while the limit point is near the 176x208 view.
        switch (scrollMode) {
            default:
                break;
            case 0:
                if (isInsideRect(limitX, limitY, targetX, targetY, WIDTH, HEIGHT) || isInsideRect(limitX, limitY + 150, targetX, targetY, WIDTH, HEIGHT)) {
                    if (targetX < limitX) {
                        minX = limitX;
                    }
                }
                break;
            case 1:
                if (isInsideRect(limitX, limitY, targetX, targetY, WIDTH, HEIGHT) || isInsideRect(limitX + 150, limitY, targetX, targetY, WIDTH, HEIGHT)) {
                    if (targetY < limitY) {
                        minY = limitY;
                    }
                }
                break;
            case 3:
                if (isInsideRect(limitX, limitY, targetX, targetY, WIDTH, HEIGHT) || isInsideRect(limitX, limitY + 150, targetX, targetY, WIDTH, HEIGHT)) {
                    if (limitX > targetX && limitX < targetX + WIDTH) {
                        rightEdge = limitX;
                    }
                }
                break;
            case 4:
                if (isInsideRect(limitX, limitY, targetX, targetY, WIDTH, HEIGHT) || isInsideRect(limitX + 150, limitY, targetX, targetY, WIDTH, HEIGHT)) {
                    if (limitY > targetY && limitY < targetY + HEIGHT) {
                        bottomEdge = limitY;
                    }
                }
                break;
            case 6:
                if (isInsideRect(limitX, limitY, targetX, targetY, WIDTH, HEIGHT)) {
                    if (targetX < limitX) {
                        minX = limitX;
                    }
                    if (limitY > targetY && limitY < targetY + HEIGHT) {
                        bottomEdge = limitY;
                    }
                }
                break;
            case 8:
                if (limitY > targetY && limitY < targetY + HEIGHT) {
                    bottomEdge = limitY;
                }
                break;
            case 9:
                if (targetX < limitX) {
                    minX = limitX;
                }
                break;
            case 10:
                if (targetY < limitY) {
                    minY = limitY;
                }
                break;
        }

        // The lower bound is tested first, so when both bounds are broken the top or left limit
        // wins. With bottomEdge 400 and targetY 250, 250 + 208 = 458 exceeds 400 and targetY
        // becomes 192.
        if (targetY < minY) {
            targetY = minY;
        } else if (targetY + HEIGHT > bottomEdge) {
            targetY = bottomEdge - HEIGHT;
        }
        if (targetX < minX) {
            targetX = minX;
        } else if (targetX + WIDTH > rightEdge) {
            targetX = rightEdge - WIDTH;
        }
        // viewX and viewY must match the tile map origin, because sprites and waypoints are drawn
        // at world position minus viewX and viewY.
        viewX = targetX;
        viewY = targetY;
        display.setOrigin(targetX, targetY);
    }

    public void drawWaypoints() {
        switch (gameMode) {
            case 1:
                // Each hotspot row holds x, y and a frame index in slots 0, 1 and 2; only the
                // first hotspotCount rows are read.
                for (byte i = 0; i < hotspotCount; i++) {
                    if (isInView(hotspots[i][0], hotspots[i][1] - 60, 150, 260)) {
                        drawSprite(graphics, enemies, 14336, hotspots[i][2], hotspots[i][0] - viewX, hotspots[i][1] - viewY, 0);
                    }
                }
                break;
        }
    }

    public void drawNameEntry() {
        if (messageTimer > 0) {
            messageTimer--;
            String message = getString(222);
            int messageLength = message.length();
            // The message is drawn only when it is longer than 15 characters, split into two lines
            // at character 15.
            if (messageLength > 15) {
                drawString(graphics, message.substring(0, 15), 88, 15, 17);
                drawString(graphics, message.substring(15, messageLength), 88, 27, 17);
            }
        }
        drawString(graphics, getString(221), 88, baseY - 55, 17);
        drawString(graphics, getString(567), 78, 158, 17);
        // Characters sit 11 pixels apart from x 44, so index 3 is drawn at x 77.
        for (int i = 0; i < nameInput.length(); i++) {
            // The cursor character is left out here and drawn only in the blink phase below, so it
            // flashes.
            if (i != textCursorIdx) {
                drawClippedText(new StringBuffer().append(nameInput.charAt(i)).toString(), i * 11 + 44, baseY, 17, 0, 1);
            }
            // Bit 2 of blinkTimer switches every 4 ticks, showing the cursor for 4 ticks and
            // hiding it for 4.
            if ((cursorBlink & 4) == 0) {
                drawClippedText(new StringBuffer().append(nameInput.charAt(textCursorIdx)).toString(), textCursorIdx * 11 + 44, baseY, 17, 0, 1);
            }
        }
        repaintScreen();
    }

    /**
     * The last two arguments are not used; fonts are loaded again before every call.
     */
    public final void drawClippedText(String text, int x, int y, int anchor, int j, int k) {
        setFont(fonts);
        drawString(graphics, text, x, y, anchor);
    }

    public void repaintScreen() {
        commitFrame();
    }

    public void repaintScreenFrames(int i) {
        commitFrame();
    }

    public boolean isSelectPressed() {
        return takePress((byte) 10);
    }

    public boolean isLeftHeld() {
        return takePress((byte) 18) || takePress((byte) 1);
    }

    public boolean isRightHeld() {
        return takePress((byte) 21) || takePress((byte) 8);
    }

    public boolean isFirePressed() {
        return takePress((byte) 2);
    }

    public boolean isSoftKeyPressed() {
        return takePress((byte) 5);
    }

    public boolean isBackPressed() {
        return takePress((byte) 27);
    }

    public boolean isMenuPressed() {
        return takePress((byte) 29);
    }

    public boolean isDownHeld() {
        return takePress((byte) 8);
    }

    public void drawMenu() {
        if (messageTimer > 0) {
            messageTimer--;
            drawString(graphics, new StringBuffer().append(getString(220)).toString(), 88, 124, 17);
            repaintScreenFrames(11);
        }
        for (int i = 0; i < labels.length; i++) {
            if (i == selectedIndex) {
                graphics.setColor(14069323);
                graphics.drawRect(5, baseY + (i - firstItem) * 13 - 1, 166, 10);
            }
            // A null or single-space label marks an empty slot, which is drawn with a placeholder
            // string.
            if (labels[i] == null || labels[i].equals(new String(" "))) {
                drawString(graphics, getString(219), 88, baseY + i * 13, 17);
            } else {
                drawString(graphics, new StringBuffer().append(labels[i]).toString(), 88, baseY + i * 13, 17);
            }
        }
    }

    public void saveGameData(byte mode) {
        RecordStore recordStore = null;
        ByteArrayInputStream bais = null;
        ByteArrayOutputStream baos = null;
        DataInputStream dis = null;
        DataOutputStream dos = null;
        try {
            recordStore = RecordStore.openRecordStore("game", true);
            // Mode 0 loads the record and mode 1 writes it. The fields must be read in the same
            // order and with the same array lengths as they are written, because the record stores
            // no lengths or tags.
            if (mode == 0) {
                // With no records at all, nothing is loaded and the current fields stay as they
                // are.
                if (recordStore.getNumRecords() > 0) {
                    byte[] record = recordStore.getRecord(1);
                    if (record != null) {
                        bais = new ByteArrayInputStream(record);
                        dis = new DataInputStream(bais);
                        if (labels == null) {
                            System.out.println("saveList NULL");
                        }
                        if (keyBindings == null) {
                            System.out.println("keyCodes NULL");
                        }
                        // The slot count comes from the current labels array, which must already
                        // exist and match the saved count.
                        for (byte i = 0; i < labels.length; i++) {
                            labels[i] = dis.readUTF();
                        }
                        for (byte i = 0; i < keyBindings.length; i++) {
                            keyBindings[i] = dis.readByte();
                        }
                        gameInProgress = dis.readBoolean();
                        autoAimSetting = dis.readByte();
                        label = dis.readUTF();
                        soundSetting = dis.readByte();
                        soundPromptShown = dis.readBoolean();
                        // A saved key table with duplicates is replaced in both tables by the
                        // default layout.
                        if (hasDuplicateEntry()) {
                            keyBindings = new byte[]{1, 6, 2, 5, 18, 24, 20, 22, 21, 23, 25, 17, 10, 3, 16, 19};
                            codeTableB = new byte[]{1, 6, 2, 5, 18, 24, 20, 22, 21, 23, 25, 17, 10, 3, 16, 19};
                        }
                        dis.close();
                        dis = null;
                        bais.close();
                        bais = null;
                    } else {
                        // An empty record resets every field to its defaults and writes them
                        // straight back with mode 1.
                        label = new String(" ");
                        labels = (new String[]{
                            " ", " ", " "
                        });
                        keyBindings = (new byte[]{
                            1, 6, 2, 5, 18, 24, 20, 22, 21, 23, 25, 17, 10, 3, 16, 19
                        });
                        codeTableB = (new byte[]{
                            1, 6, 2, 5, 18, 24, 20, 22, 21, 23, 25, 17, 10, 3, 16, 19
                        });
                        saveGameData((byte) 1);
                    }
                }
            } else if (mode == 1) {
                syncProgress();
                savedTime = System.currentTimeMillis();
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                for (byte i = 0; i < labels.length; i++) {
                    // writeUTF throws on null, so an empty slot is stored as a single space, the
                    // same marker drawMenu treats as empty.
                    if (labels[i] == null) {
                        labels[i] = " ";
                    }
                    dos.writeUTF(labels[i]);
                }
                for (byte i = 0; i < keyBindings.length; i++) {
                    dos.writeByte(keyBindings[i]);
                }
                syncProgress();
                savedTime = System.currentTimeMillis();
                dos.writeBoolean(gameInProgress);
                dos.writeByte(autoAimSetting);
                dos.writeUTF(label);
                dos.writeByte(soundSetting);
                dos.writeBoolean(soundPromptShown);
                byte[] data = baos.toByteArray();
                dos.close();
                dos = null;
                baos.close();
                baos = null;
                // The first addRecord on an empty store gets ID 1, which is the ID that setRecord
                // and getRecord use later.
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
                syncProgress();
                savedTime = System.currentTimeMillis();
            }
            recordStore.closeRecordStore();
            recordStore = null;
            System.gc();
        } catch (Exception e) {
            System.out.println(new StringBuffer("exception in saveGameData...").append(e).toString());
        }
    }

    public void saveLevel(byte mode, int value) {
        RecordStore recordStore = null;
        ByteArrayInputStream bais = null;
        ByteArrayOutputStream baos = null;
        DataInputStream dis = null;
        DataOutputStream dos = null;
        try {
            recordStore = RecordStore.openRecordStore("level", true);
            // Mode 0 reads gameMode and any other mode writes it. Record value + 1 holds slot
            // value (slots 0 to 2, autosave 3); slots never written are empty records.
            if (mode == 0) {
                if (recordStore.getNumRecords() > value) {
                    byte[] record = recordStore.getRecord(value + 1);
                    if (record != null) {
                        bais = new ByteArrayInputStream(record);
                        dis = new DataInputStream(bais);
                        gameMode = dis.readByte();
                        dis.close();
                        dis = null;
                        bais.close();
                        bais = null;
                    }
                }
            } else {
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                // gameMode is stored as one signed byte, so it only round-trips for values from
                // -128 to 127.
                dos.writeByte((byte) gameMode);
                byte[] data = baos.toByteArray();
                dos.close();
                dos = null;
                baos.close();
                baos = null;
                while (recordStore.getNumRecords() < value) {
                    recordStore.addRecord(null, 0, 0);
                }
                if (recordStore.getNumRecords() == value) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(value + 1, data, 0, data.length);
                }
            }
            recordStore.closeRecordStore();
            recordStore = null;
            System.gc();
        } catch (Exception e) {
            System.out.println(new StringBuffer("exception in saveLevel...").append(e).toString());
        }
    }
    public Sprite[] fSmallFont;
    public byte menuState = 0;
    public byte subState = 0;
    public Random rand4;
    public Sprite[] fBigFont;
    public int scrollTimer;
    public int panelLineCount;
    public boolean anitem;
    public int[][] locTable;
    public int rowOffset = 0;
    public boolean modeFlag;
    public int hintLabel = -1;
    public byte hintLabelTimer;
    public int iduration;
    public int dm;
    public byte keyCount = 0;
    public boolean sf_mi;
    public boolean drawing;
    public static int japeFlag1;
    public static int japeFlag2;
    public static int japeFlag3;
    public static int altCount1;
    public static int altCount2;
    public static int altFlags;
    public int[] activeTiles;
    public boolean[] sf_jg;
    public byte mm_curPhase = 0;
    public short playerMoney = 0;
    public byte playerHP = 0;
    public boolean[] itemFlags = new boolean[17];
    public boolean[] eventFlags = new boolean[10];
    public byte bonusSlot = -1;
    public byte spriteNum = 0;
    public byte gameNumber = 0;
    public short dX = 0;
    public short dY = 0;
    public short dropMode = 0;
    public byte bonusAmmo = 0;
    public short playerMaxHp = 100;
    public short playerMaxEnergy = 100;
    public byte lockState = 0;
    public short startLevel = -1;
    public byte tileSet = 0;
    public boolean sf_jx = false;
    public int goalCenterX = -1;
    public int goalCenterY = -1;
    public boolean startFlag = false;
    public short i_x = -1;
    public byte mm_curLevel = 0;
    public boolean sf_hc = true;
    private boolean gateOpen = false;
    private boolean gateUsed = false;
    public boolean inputHandled;
    public short currentLevel;
    public short baseLevel;
    public int[] changedIds;
    public short statusY;
    public short statusTextId;
    public short statusTitleId;
    public byte statusMode;


    /**
     * Reads or writes the whole game state as record rsNum + 1 of the "data" store (action 0 loads, action
     * 1 saves). The load branch must read every field in exactly the order, type and condition the
     * save branch writes it. Adding, removing or reordering a field on one side only shifts every
     * later read.
     */
    public void persist(byte action, int rsNum) {
        // The record's names for the live tables, in the order the game declares them: powers
        // (ownedTools), items (collected), unlocks (unlockC) and the weapons' ammo (timers).
        progressFlags = ownedTools;
        itemFlags = collected;
        eventFlags = unlockC;
        short[] activeIds = timers;
        try {
            RecordStore recordStore = RecordStore.openRecordStore("data", true);

            ByteArrayInputStream byteArrayInputStream = null;
            DataInputStream dataInputStream = null;
            ByteArrayOutputStream byteArrayOutputStream = null;
            DataOutputStream dataOutputStream = null;

            if (action == 0) { //Loading
                if (recordStore.getNumRecords() > rsNum) { //Save exists
                    byte[] byteArray = recordStore.getRecord(rsNum + 1);

                    if (byteArray != null) {
                        byteArrayInputStream = new ByteArrayInputStream(byteArray);
                        dataInputStream = new DataInputStream(byteArrayInputStream);

                        // Which door or gate flags lead the record depends on gameMode, so a
                        // record must be loaded under the same gameMode it was saved with.
                        if (gameMode == 1) {
                            doorsOpen = dataInputStream.readBoolean();
                        } else if (gameMode == 2) {

                            gateOpen = dataInputStream.readBoolean();
                            gateUsed = dataInputStream.readBoolean();
                        }

                        playerMoney = dataInputStream.readShort();
                        playerHP = dataInputStream.readByte();

                        playerMaxHp = dataInputStream.readShort();
                        playerMaxEnergy = dataInputStream.readShort();
                        currentLevel = dataInputStream.readShort();
                        baseLevel = dataInputStream.readShort();
                        difficulty = dataInputStream.readShort();
                        // The record's names for the checkpoint row, the two caps, money, health and
                        // energy.
                        currentRow = currentLevel;
                        maxHealth = playerMaxHp;
                        maxEnergy = playerMaxEnergy;
                        cash = playerMoney;
                        playerHealth = playerHP;
                        energy = baseLevel;

                        for (byte i = 0; i < progressFlags.length; i++) {
                            progressFlags[i] = dataInputStream.readBoolean();
                        }

                        for (byte i = 0; i < itemFlags.length; i++) {
                            itemFlags[i] = dataInputStream.readBoolean();
                        }

                        for (byte i = 0; i < eventFlags.length; i++) {
                            eventFlags[i] = dataInputStream.readBoolean();
                        }

                        for (byte i = 0; i < activeIds.length; i++)
                        {
                            activeIds[i] = dataInputStream.readShort();
                        }

                        spriteNum = dataInputStream.readByte();
                        gameNumber = dataInputStream.readByte();
                        loading = dataInputStream.readBoolean();
                        dX = dataInputStream.readShort();
                        dY = dataInputStream.readShort();
                        dropMode = dataInputStream.readShort();
                        bonusAmmo = dataInputStream.readByte();
                        lockState = dataInputStream.readByte();
                        startLevel = dataInputStream.readShort();
                        tileSet = dataInputStream.readByte();
                        sf_jx = dataInputStream.readBoolean();
                        if (gameMode == 1 || gameMode == 2) {
                            modeFlag = dataInputStream.readBoolean();
                        }

                        for (byte i = 0; i < 4; i++) {
                            sf_jg[i] = dataInputStream.readBoolean();
                        }

                        iduration = dataInputStream.readInt();
                        dm = dataInputStream.readInt();
                        sf_mi = dataInputStream.readBoolean();
                        mm_curLevel = dataInputStream.readByte();
                        japeFlag1 = dataInputStream.readInt();
                        japeFlag2 = dataInputStream.readInt();
                        japeFlag3 = dataInputStream.readInt();
                        keyCount = dataInputStream.readByte();
                        sf_hc = dataInputStream.readBoolean();
                        if (gameMode == 2) {
                            altCount1 = dataInputStream.readInt();
                            altCount2 = dataInputStream.readInt();
                            altFlags = dataInputStream.readInt();
                        }

                        anitem = dataInputStream.readBoolean();
                        if (anitem) {
                            goalCenterX = dataInputStream.readInt();
                            goalCenterY = dataInputStream.readInt();
                            //* In mode 1, a pending action with id 11 to 13 is dropped */
                            if (gameMode == 1 && goalCenterY >= 11 && goalCenterY <= 13 && anitem) {
                                goalCenterX = -1;
                                goalCenterY = -1;
                                anitem = false;
                            }
                        }

                        lockedCount = dataInputStream.readByte();
                        // The list holds entries 0 through lockedCount inclusive, so lockedCount +
                        // 1 bytes follow the count byte.
                        for (int lockIndex = 0; lockIndex <= lockedCount; lockIndex++) {
                            lockedList[lockIndex] = dataInputStream.readByte();

                        }

                        byte locCount = dataInputStream.readByte();
                        // The saved pairs arrive already compacted, so they fill slots 0 to locCount - 1
                        // whatever slots they held before saving. Column 2 is not stored.
                        for (byte locRow = 0; locRow < locCount; locRow++) {
                            locTable[locRow][0] = dataInputStream.readInt();
                            locTable[locRow][1] = dataInputStream.readInt();
                        }
                        short thingCount = dataInputStream.readShort(); //**activeCount **//
                        short[] activeThings = new short[thingCount];

                        for (short x = 0; x < thingCount; x++) {
                            activeThings[x] = dataInputStream.readShort();
                        }
                        applyEntries(activeThings);
                        activeThings = null; //* clear */

                        mm_curPhase = dataInputStream.readByte();
                        level.phase = dataInputStream.readByte();
                        level.cleared = dataInputStream.readBoolean();
                        level.exitId = dataInputStream.readByte();

                        int minusCount = dataInputStream.readInt(); //* minusCount */
                        // Only the listed indices are set back to 2, and items not listed keep
                        // their current value. An index outside level.items matches no n and is
                        // ignored.
                        for (int k = 0; k < minusCount; k++) {
                            int itemIndex = dataInputStream.readInt();
                            for (int n = 0; n < level.items.length; n++) {

                                if (n == itemIndex) {
                                    level.items[n][3] = 2;
                                }

                            }

                        }
                        for (byte i = 0; i < level.tileTypes.length; i++) {
                            level.tileTypes[i] = dataInputStream.readByte();
                        }
                        for (byte i = 0; i < level.tileStates.length; i++) {
                            level.tileStates[i] = dataInputStream.readByte();
                        }

                        // In mode 2 with modeFlag set, the two bridge tiles are cleared after
                        // loading and both bridge indices become -1, so this runs only once per
                        // level.
                        if (gameMode == 2 && modeFlag && level.bridgeStart != -1 && level.bridgeEnd != -1) {
                            level.tileTypes[level.bridgeStart] = -1;
                            level.tileTypes[level.bridgeEnd] = -1;
                            level.tileStates[level.bridgeStart] = -1;
                            level.tileStates[level.bridgeEnd] = -1;
                            level.bridgeStart = -1;
                            level.bridgeEnd = -1;
                        }

                        int changedTotal = dataInputStream.readInt();
                        changedIds = null;
                        changedIds = new int[changedTotal];
                        int id = 0;
                        for (int k = 0; k < changedTotal; k++) {
                            changedIds[k] = dataInputStream.readInt();
                            id = changedIds[k];
                            // Field 11 is read before the type check below, so the same [11] value
                            // decides the optional fields on both sides. Type [0] is not saved, so
                            // it comes from the loaded level and must match the saved one.
                            level.objects[id][11] = dataInputStream.readShort();
                            level.objects[id][35] = dataInputStream.readShort();

                            if (level.objects[id][0] <= 12) level.objects[id][33] = dataInputStream.readShort();

                            if (level.objects[id][0] > 12 || level.objects[id][0] <= 12 && level.objects[id][11] != 2) {
                                level.objects[id][5] = dataInputStream.readShort();
                                level.objects[id][4] = dataInputStream.readShort();
                            }
                        }
                        this.activeIds = changedIds;
                        byte loadedTileCount = dataInputStream.readByte();
                        for (int k = 0; k < loadedTileCount; k++) {
                            activeTiles[k] = dataInputStream.readInt();
                        }
                        lastFlag = dataInputStream.readInt();


                        //* Recycle resources */
                        dataInputStream.close();
                        dataInputStream = null;
                        byteArrayInputStream.close();
                        byteArrayInputStream = null;
                    }

                }

                // Cleared after every load attempt, including when no record exists.
                pendingData = null;

            } else if (action == 1) { //Saving
                byteArrayOutputStream = new ByteArrayOutputStream();
                dataOutputStream = new DataOutputStream(byteArrayOutputStream);

                pumpEvents();
                savedTime = System.currentTimeMillis();

                // This changes the live level as well as the saved copy. Tiles 14 and 15 stay set
                // to 32 after the save returns.
                if (level.phase != 0) {
                    level.setState(level.unitIndex(14), 32);
                    level.setState(level.unitIndex(15), 32);
                }
                if (gameMode == 1) {
                    dataOutputStream.writeBoolean(doorsOpen);

                } else if (gameMode == 2) {
                    dataOutputStream.writeBoolean(gateOpen);
                    dataOutputStream.writeBoolean(gateUsed);
                }

                pumpEvents();
                savedTime = System.currentTimeMillis();

                currentLevel = currentRow;
                playerMaxHp = maxHealth;
                playerMaxEnergy = maxEnergy;
                playerMoney = cash;
                playerHP = (byte) playerHealth;
                baseLevel = energy;
                dataOutputStream.writeShort(playerMoney);
                dataOutputStream.writeByte(playerHP);
                dataOutputStream.writeShort(playerMaxHp);
                dataOutputStream.writeShort(playerMaxEnergy);
                dataOutputStream.writeShort(currentLevel);
                dataOutputStream.writeShort(baseLevel);
                dataOutputStream.writeShort(difficulty);
                pumpEvents();
                savedTime = System.currentTimeMillis();


                for (byte i = 0; i < progressFlags.length; i++) {
                    // In mode 2 with modeFlag set, progress flag 6 is always stored as false,
                    // whatever its value in memory.
                    if (gameMode == 2 && modeFlag && i == 6)
                        dataOutputStream.writeBoolean(false);
                    else
                        dataOutputStream.writeBoolean(progressFlags[i]);

                }

                for (byte i = 0; i < itemFlags.length; i++) {
                    dataOutputStream.writeBoolean(itemFlags[i]);
                }

                for (byte i = 0; i < eventFlags.length; i++) {
                    dataOutputStream.writeBoolean(eventFlags[i]);
                }
                pumpEvents();
                savedTime = System.currentTimeMillis();


                // The slot equal to bonusSlot is stored with bonusAmmo added, and the load reads that
                // sum back unchanged. With bonusSlot at -1 no slot matches.
                for (byte i = 0; i < activeIds.length; i++) {
                    if (i == bonusSlot) {
                        dataOutputStream.writeShort((short) (activeIds[i] + bonusAmmo));
                    } else {
                        dataOutputStream.writeShort(activeIds[i]);
                    }
                }
                pumpEvents();
                savedTime = System.currentTimeMillis();


                dataOutputStream.writeByte(spriteNum);
                dataOutputStream.writeByte(gameNumber);
                dataOutputStream.writeBoolean(loading);
                dataOutputStream.writeShort(dX);
                dataOutputStream.writeShort(dY);
                dataOutputStream.writeShort(dropMode);
                dataOutputStream.writeByte(bonusAmmo);
                dataOutputStream.writeByte(lockState);
                // An unset start level is stored as 5 in mode 2 and as 0 otherwise. The field
                // itself is also updated.
                if (startLevel == -1) {
                    if (gameMode == 2) startLevel = 5;
                    else startLevel = 0;
                }
                dataOutputStream.writeShort(startLevel);
                dataOutputStream.writeByte(tileSet);
                dataOutputStream.writeBoolean(sf_jx);
                if (gameMode == 1 || gameMode == 2)
                    dataOutputStream.writeBoolean(modeFlag);
                pumpEvents();
                savedTime = System.currentTimeMillis();


                for (byte i = 0; i < 4; i++) {
                    dataOutputStream.writeBoolean(sf_jg[i]);
                }
                dataOutputStream.writeInt(iduration);
                dataOutputStream.writeInt(dm);
                dataOutputStream.writeBoolean(sf_mi);
                dataOutputStream.writeByte(mm_curLevel);
                dataOutputStream.writeInt(japeFlag1);
                dataOutputStream.writeInt(japeFlag2);
                dataOutputStream.writeInt(japeFlag3);
                dataOutputStream.writeByte(keyCount);
                dataOutputStream.writeBoolean(sf_hc);
                pumpEvents();
                savedTime = System.currentTimeMillis();


                if (gameMode == 2) {
                    dataOutputStream.writeInt(altCount1);
                    dataOutputStream.writeInt(altCount2);
                    dataOutputStream.writeInt(altFlags);
                }
                dataOutputStream.writeBoolean(anitem);
                if (anitem) {
                    dataOutputStream.writeInt(goalCenterX);
                    dataOutputStream.writeInt(goalCenterY);
                }
                pumpEvents();
                savedTime = System.currentTimeMillis();

                dataOutputStream.writeByte(lockedCount);
                for (int lockIndex = 0; lockIndex <= lockedCount; lockIndex++) {
                    dataOutputStream.writeByte(lockedList[lockIndex]);
                }

                // locEnd ends at the first slot whose column 0 is -1, or at 10. locCount counts the slots
                // before that point, leaving out mode-1 ids 11 to 13. The write loop below skips
                // the same ids, so exactly locCount pairs follow the count byte.
                byte locCount = 0;
                byte locEnd = 0;
                for (; locEnd < 10; locEnd++) {
                    if (gameMode == 1 && (locTable[locEnd][1] >= 11 && locTable[locEnd][1] <= 13)) continue;
                    else if (locTable[locEnd][0] != -1) locCount++;
                    else break;  //done
                }
                pumpEvents();
                savedTime = System.currentTimeMillis();


                dataOutputStream.writeByte(locCount);
                for (byte locRow = 0; locRow < locEnd; locRow++) {
                    if (gameMode == 1 && (locTable[locRow][1] >= 11 && locTable[locRow][1] <= 13)) continue;
                    dataOutputStream.writeInt(locTable[locRow][0]);
                    dataOutputStream.writeInt(locTable[locRow][1]);
                }

                pumpEvents();
                savedTime = System.currentTimeMillis();
                short thingCount = 0;

                // Each entry can add at most four references (case 38 adds three plus one), so the
                // slack of 200 covers 50 such entries beyond entr. For example, with entr = 10 the
                // array holds 210.
                short[] activeThings = new short[entryCount + 200];

                boolean restoreModeEntry = false;
                boolean restoreActionEntry = false;
                int entityType = 0;

                for (short x = 0; x < entryCount; x++) {
                    pumpEvents();
                    savedTime = System.currentTimeMillis();

                    entityType = entities[x][3];

                    // Clearing field 2 lets this entry pass the filter below, which leaves out
                    // types 0, 3, 18 and 10 while field 2 is 1. The flag puts the 1 back once the
                    // entry is recorded.
                    if (gameMode == 1 && i_x > 0 && entityType == 3 && entities[x][7] >= 11 && entities[x][7] <= 13 && entities[x][2] == 1 && entities[i_x][2] == 0) {
                        entities[x][2] = 0;
                        restoreActionEntry = true;
                    }

                    if (gameMode == 2 && modeFlag && entities[x][4] == 26) {
                        entities[x][2] = 0;
                        restoreModeEntry = true;
                    }

                    // An entry is saved only when none of these exclusions applies. Its index goes
                    // first, and for type 16 any extra references follow it, so the load sees them
                    // as one flat list.
                    if (entityType != 2 && entityType != 1 && entityType != 12 && entityType != 14 && entityType != 15
                            && !((entityType == 0 || entityType == 3 || entityType == 18 || entityType == 10) && entities[x][2] == 1)
                            && !(entityType == 11 && entities[x][2] != 6)
                            && !(entityType == 16 && (entities[x][4] == 34 || entities[x][4] == 36 || entities[x][4] == 37) && entities[x][2] == 1)
                            && !(entityType == 16 && (entities[x][4] == 29 && entities[x][6] != -100 || entities[x][4] == 33 && entities[x][6] != -50 || entities[x][4] == 38 && entities[x][6] == -50))) {
                        activeThings[thingCount] = x;
                        thingCount++;

                        if (entityType == 16) { //* save multiple references per entry! */
                            switch (entities[x][4]) {
                                case 34:
                                    activeThings[thingCount] = entities[x][9];
                                    thingCount++;
                                    break;
                                case 36:
                                    for (int n = 0; n < 3; n++) {
                                        activeThings[thingCount] = entities[x][6 + n];
                                        thingCount++;
                                    }
                                    break;
                                case 37:
                                    for (int n = 0; n < 3; n++) {
                                        activeThings[thingCount] = entities[x][6 + n];
                                        thingCount++;
                                    }
                                    break;
                            }
                        }

                        if (entityType == 16) { //* save multiple references per entry! */
                            switch (entities[x][4]) {
                                case 38:
                                    for (int n = 0; n < 3; n++) {
                                        activeThings[thingCount] = entities[x][6 + n];
                                        thingCount++;
                                    }
                                    activeThings[thingCount] = entities[x][9];
                                    thingCount++;
                                    break;
                                case 52:
                                case 55:
                                    activeThings[thingCount] = entities[x][9];
                                    thingCount++;
                                    break;
                            }
                        }

                        if (restoreActionEntry) {
                            entities[x][2] = 1;
                            restoreActionEntry = false;
                        }
                        if (restoreModeEntry) {
                            entities[x][2] = 1;
                            restoreModeEntry = false;
                        }
                        pumpEvents();
                        savedTime = System.currentTimeMillis();
                    }
                }

                dataOutputStream.writeShort(thingCount);
                for (short x = 0; x < thingCount; x++) {
                    dataOutputStream.writeShort(activeThings[x]);
                }
                dataOutputStream.writeByte(mm_curPhase);
                dataOutputStream.writeByte(level.phase);

                dataOutputStream.writeBoolean(level.cleared);
                dataOutputStream.writeByte(level.exitId);
                int minusCount = 0;
                for (int n = 0; n < level.items.length; n++) {
                    if (level.items[n][3] == 2) {
                        minusCount++;
                    }
                }

                dataOutputStream.writeInt(minusCount); //* minusCount */
                for (int n = 0; n < level.items.length; n++) {
                    if (level.items[n][3] == 2) {
                        dataOutputStream.writeInt(n);
                    }
                }

                pumpEvents();
                savedTime = System.currentTimeMillis();
                for (byte i = 0; i < level.tileTypes.length; i++) {
                    dataOutputStream.writeByte(level.tileTypes[i]);
                }
                for (byte i = 0; i < level.tileStates.length; i++) {
                    dataOutputStream.writeByte(level.tileStates[i]);
                }
                pumpEvents();
                savedTime = System.currentTimeMillis();
                int changedCount = 0;

                // The object scan stops at the first null slot or after 120 objects. The counting
                // pass and the writing pass use the same test, so changedCount always equals the
                // number of entries written.
                for (int n = 0; n < 120 && level.objects[n] != null; n++) {
                    short[] obj = level.objects[n];
                    if (gameMode == 1 && gameInProgress) {
                        short type = obj[0];
                    }
                    if (obj[0] < 9 && (obj[7] != -1 || obj[8] != -1 || obj[9] != -1) && obj[4] != 32) {
                        changedCount++;
                    }
                }
                pumpEvents();
                savedTime = System.currentTimeMillis();

                dataOutputStream.writeInt(changedCount);
                for (int n = 0; n < 120 && level.objects[n] != null; n++) {
                    short[] obj = level.objects[n];
                    if (gameMode == 1 && gameInProgress) {
                        short type = obj[0];
                    }
                    if (obj[0] < 9 && (obj[7] != -1 || obj[8] != -1 || obj[9] != -1) && obj[4] != 32) {
                        dataOutputStream.writeInt(n);
                        dataOutputStream.writeShort(obj[11]);
                        dataOutputStream.writeShort(obj[35]);
                        // Objects saved here have type below 9, so field 33 is always written for
                        // them. Fields 5 and 4 are left out when field 11 is 2.
                        if (obj[0] <= 12) dataOutputStream.writeShort(obj[33]);
                        if (obj[0] > 12 || obj[0] <= 12 && obj[11] != 2) {
                            dataOutputStream.writeShort(obj[5]);
                            dataOutputStream.writeShort(obj[4]);
                        }
                    }
                }
                pumpEvents();
                savedTime = System.currentTimeMillis();

                byte activeTileCount = 0;
                // Up to 10 active tiles are saved, stopping at the first -1.
                for (activeTileCount = 0; activeTileCount < 10; activeTileCount++) {
                    if (activeTiles[activeTileCount] == -1) break;
                }

                dataOutputStream.writeByte(activeTileCount);
                for (int n = 0; n < activeTileCount; n++) {
                    dataOutputStream.writeInt(activeTiles[n]);
                }

                dataOutputStream.writeInt(lastFlag);
                pumpEvents();
                savedTime = System.currentTimeMillis();

                byte[] data = byteArrayOutputStream.toByteArray();

                dataOutputStream.close();
                dataOutputStream = null;
                byteArrayOutputStream.close();
                byteArrayOutputStream = null;

                // Record rsNum + 1 holds slot rsNum. Slots below it that were never written get
                // empty records first, so the new record takes id rsNum + 1.
                while (recordStore.getNumRecords() < rsNum) {
                    recordStore.addRecord(null, 0, 0);
                }
                if (recordStore.getNumRecords() == rsNum) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(rsNum + 1, data, 0, data.length);
                }
            }

            recordStore.closeRecordStore();
            recordStore = null;
            System.gc();
            // The level is saved to slot rsNum only after the main record is written and the store
            // is closed.
            if (action == 1) saveLevel((byte) 1, rsNum);
        } catch (Exception ex) {
        }
    }


    /**
     * Draws a centred title box when endY is not -1, then the scrolling text panel, and advances
     * the text scroll once every 37 calls.
     */
    public void drawProgressBar(int endY, int currentY) {

        if (endY != -1) {
            setFont(fSmallFont);

            graphics.setColor(255, 255, 255);

            int textWidth = stringWidth(getString(640 + endY));
            // The box is centred on x = 88 and one pixel wider than the text on each side. For
            // example, with a text width of 40, bx = 88 - 22 = 66 and bw = 42, so the box spans 66
            // to 108.
            int bx = 88 - (textWidth / 2 + 2);
            int by = 177;
            int bw = textWidth + 2;
            int bh = 10;

            graphics.setColor(0);
            graphics.fillRect(bx, by, bw, bh);
            graphics.setColor(255, 255, 255);

            graphics.drawRect(bx, by, bw, bh);

            drawString(graphics, getString(640 + endY), 88, 178, 17);


            // Each gameMode starts its texts at a different id. Mode 5 always shows text 571 and
            // ignores currentY.
            switch (gameMode) {
                case 1:
                    currentY += 267;
                    break;
                case 2:
                    currentY += 301;
                    break;
                case 3:
                    currentY += 478;
                    break;
                case 4:
                    currentY += 452;
                    break;
                case 5:
                    currentY = 571;
                    break;
            }


            drawing = true;
            bx = 1;
            by = 164 + 24;
            bw = 174;
            bh = 19;
            graphics.setColor(0);

            graphics.fillRect(bx, by, bw, bh);
            graphics.setColor(255, 255, 255);

            graphics.drawRect(bx, by, bw, bh);

            drawWrappedText(currentY, 164, mode, 189, 5);
            drawing = false;
        } else {
            int bx = 1;
            int by = 164 + 24;
            int bw = 174;
            int bh = 19;
            graphics.setColor(255, 255, 255);

            graphics.drawRect(bx, by, bw, bh);
            drawWrappedText(currentY, 164, mode, 189, 5);

        }

        // scrollTimer is compared before it is incremented, so the scroll step runs on the 37th
        // call after a reset, when the old value is 36.
        if (!attacking && scrollTimer++ > 35) {
            // The text moves down two rows per step. When scrollOffset reaches panelLineCount -
            // mode, mode drops to 1 and the next step goes to the reset branch.
            if (rowOffset < panelLineCount - 2 + 1 && mode == 2) {
                rowOffset += 2;

                if (scrollOffset >= panelLineCount - mode) {
                    mode = 1;
                    rowOffset = panelLineCount;
                }

                scrollOffset = rowOffset;
            } else {
                mode = 2;

                if (gameMode == 1 && pendingY == 1) {
                    canMove = true;
                    resetInput();
                    pendingAction = 98;
                }

                scrollOffset = 0;
                rowOffset = 0;

                paused = false;
            }

            scrollTimer = 0;
        }
    }

    public void drawStatusIcon() {
        drawString(graphics, getString(statusTitleId), 88, 5, 17);
        drawWrappedText(statusTextId, 146, statusMode, statusY + 20, -1);
    }

    public void onSelect() {
        moveCursor();
        // Key 27 or holding down confirms the highlighted slot.
        if (isKeyPressed((byte) 27) || isDownHeld()) {
            actionFlag = true;
            inputHandled = true;
            //* An empty slot only shows a prompt */
            if (labels[selectedIndex].equals(new String(" "))) {
                messageTimer = 10;
                return;
            }

            // Action 0 loads the chosen slot, which is then kept in selectedSlot.
            saveLevel((byte) 0, (int) selectedIndex);
            startFlag = false;
            saveSlot = selectedIndex;
            state = 49;
            restoringSavedGame = true;
        }
    }

    public void stopMusic() {
        if (music != null)
            music.stop(0);
    }

    public void playMusic(int trackId) {
        // The track playing is stopped first, so one track plays at a time.
        stopMusic();
        music.setEnabled(true);
        music.playLoop(0, trackId);
    }


    public void initMusic() {
        music = new AudioPlayer(this, 2);
        music.addTrack(0, 20480, 1, 0);
        music.addTrack(1, 35840, 1, 0);
    }


    /**
     * Adds the id to lockedThings only when it is not already among entries 0 through lockedCount.
     * The value is stored cast to a byte.
     */
    public void addLockedItem(short itemId) {
        int x = 0;
        for (x = 0; x <= lockedCount && lockedList[x] != itemId; x++) {
        }

        if (x > lockedCount) {
            lockedCount++;
            lockedList[lockedCount] = (byte) itemId;
        }
    }

    /**
     * The id is always added to the locked list, even when the action is queued instead of shown.
     */
    public void queueAction(int x, int y) {
        addLockedItem((short) y);
        //* While an action is showing, further ones wait in locTable */
        if (paused) {
            // A free queue slot is one whose column 0 is -1. The new entry goes in the first free
            // slot, with column 2 set to 48.
            int i = 0;
            for (; i < 10; i++) {
                if (locTable[i][0] != -1) continue;
                else break; //done
            }

            locTable[i][0] = x;
            locTable[i][1] = y;
            locTable[i][2] = 48;
            return;
        }
        // Starting an action resets the scroll state, so drawProgressBar shows it from the first
        // row.
        pendingX = x;
        pendingY = y;
        paused = true;
        scrollTimer = 0;
        rowOffset = 0;

        scrollOffset = 0;
        mode = 2;
    }

    //* Index of the highest set bit, or -1 for zero */
    public int log2Floor(int i) {
        int log = 0;

        // For example, with i = 1000: 1000 >= 256 gives i = 3 and log = 8, then 3 >= 2 gives log =
        // 9. A negative input passes no test and returns 0.
        if (i >= 65536) {
            i >>= 16;
            log += 16;
        }
        if (i >= 256) {
            i >>= 8;
            log += 8;
        }
        if (i >= 16) {
            i >>= 4;
            log += 4;
        }
        if (i >= 4) {
            i >>= 2;
            log += 2;
        }
        if (i >= 2) {
            log++;
        }
        return ((i == 0) ? -1 : log);
    }


    public void updateBlink() {
        // The hint shown is the frame's pendingAction.
        hintLabel = pendingAction;
        // Label 98 is drawn with a width of 55, and every other label with 45.
        if (hintLabel == 98) drawLabel(hintLabel, 156, 5, 55, -1, true);
        else drawLabel(hintLabel, 156, 5, 45, -1, true);
        // hintLabelTimer is compared before it is incremented, so the label changes on the 82nd call. Label
        // 89 moves on to 90, 96 moves on to 101, and any other label is cleared to -1.
        if (hintLabelTimer++ > 80) {
            if (hintLabel == 89)
                hintLabel = 90;
            else if (hintLabel == 96)
                hintLabel = 101;
            else hintLabel = -1;

            hintLabelTimer = 0;
        }
        pendingAction = hintLabel;
    }
    
    public int[][] assetsRecord;
    
    /**
     * Picks one of eight frames from where the player stands relative to the centre of the current
     * asset record, then draws it.
     */
    public void drawPlayer(){
        int dir=0;
        // Column 4 selects the axis. With 0, the centre moves along x by half of column 3; with
        // anything else, it moves along y. Example: column 0 = 40 and column 3 = 30 give goalCenterX 55.
        if(assetsRecord[activeGoal][4]==0){
            goalCenterX=assetsRecord[activeGoal][0]+(assetsRecord[activeGoal][3]>>1);
            goalCenterY=assetsRecord[activeGoal][1];
        }else{
            goalCenterX=assetsRecord[activeGoal][0];
            goalCenterY=assetsRecord[activeGoal][1]+(assetsRecord[activeGoal][3]>>1);
        }
        // Bands of 88 either side in x and 104 in y. Inside the x band frames 0/1 follow y, inside
        // the y band frames 2/3 follow x, and outside both one of the corner frames 4-7 is used.
        int rightLimit=goalCenterX+88;
        int leftLimit=goalCenterX-88;
        int topLimit=goalCenterY-104;
        int bottomLimit=goalCenterY+104;
        
        // posX and posY carry 8 fractional bits, so shifting by 8 gives whole units. For example,
        // 0x1280 becomes 18.
        int xPlayer=posX>>8;
        int yPlayer=posY>>8;
        
        // When the centre is in view, only column 4 decides, choosing frames 0/1 by y or 2/3 by x,
        // wherever the player is.
        if(isInView(goalCenterX,goalCenterY,5,5)){
            if(assetsRecord[activeGoal][4]==0){
                if(yPlayer<goalCenterY){
                    dir=1;
                }else{
                    dir=0;
                }
            }else{
                if(xPlayer<goalCenterX){
                    dir=3;
                }else{
                    dir=2;
                }
            }
        }else if(xPlayer<rightLimit&&xPlayer>leftLimit){
            if(yPlayer<goalCenterY){
                dir=1;
            }else{
                dir=0;
            }
        }else if(yPlayer<bottomLimit&&yPlayer>topLimit){
            if(xPlayer<goalCenterX){
                dir=3;
            }else{
                dir=2;
            }
        }else if(xPlayer>=rightLimit){
            if(yPlayer<goalCenterY){
                dir=5;
            }else{
                dir=4;
            }
        }else if(xPlayer<=leftLimit){
            if(yPlayer<goalCenterY){
                dir=6;
            }else{
                dir=7;
            }
        }
        
        drawSprite(g,goalArrowSprites,8192,dir,88,5,0);
        
    }
    
    //chooses the next asset record from the current entity and the story stage
    public void updateState(){
        int loc=100;
        // The story stage here is counter; the field stage is only reset()'s progress mark.
        int stage=counter;
        
        switch(gameMode){
            case 1:{
                short kind=entities[currentRow][7];
                // A kind-1 entity resets to record 0 only while activeGoal is not -1. Kinds
                // unmatched below leave activeGoal unchanged, and busy follows stage alone.
                if(activeGoal!=-1&&kind==1){
                    activeGoal=0;
                }else if(stage==1&&kind==5){
                    activeGoal=8;
                }else if(stage==2&&kind==4){
                    activeGoal=5;
                }else if(stage==4&&kind==2){
                    activeGoal=1;
                }else if(kind==3){
                    activeGoal=3;
                }
                if(stage>0){
                    busy=true;
                }else{
                    busy=false;
                }
                break;
            }
            case 2:
                // Mode 2 starts from the entity kind in column 7. A stage with no branch below
                // leaves that raw kind as activeGoal and busy unchanged.
                activeGoal=entities[currentRow][7];
                if(activeGoal==1){
                    if(stage==1){
                        activeGoal=-1;
                        busy=false;
                    }else if(stage==2||stage==3){
                        activeGoal=1;
                        busy=true;
                    }else if(stage==8||stage==10){
                        activeGoal=5;
                        busy=true;
                    }else if(stage==9){
                        activeGoal=8;
                        busy=true;
                    }
                }else if(activeGoal==2||activeGoal==3){
                    if(stage==3){
                        activeGoal=2;
                        busy=true;
                    }else if(stage==5){
                        activeGoal=3;
                        busy=true;
                    }else if(stage==6){
                        activeGoal=-1;
                        busy=false;
                    }else if(stage==7||stage==8||stage==9){
                        activeGoal=4;
                        busy=true;
                    }else if(stage==4||(stage>=10&&stage<=17)){
                        busy=true;
                        if(activeGoal==2){
                            if(ownedTools[1]&&!ownedTools[2])
                                activeGoal=15;
                            else if(ownedTools[1]&&ownedTools[2])
                                activeGoal=2;
                            else
                                activeGoal=11;
                        }else if(ownedTools[2]){
                            System.out.println("PLASMID TELEK ");
                            activeGoal=2;
                            busy=false;
                        }else{
                            activeGoal=10;
                        }
                    }
                }else if(activeGoal==4){
                    if(stage==3||stage==5||stage==7){
                        activeGoal=7;
                        busy=true;
                    }else if(stage==4||stage==6){
                        activeGoal=-1;
                        busy=false;
                    }else if(stage==15||stage==16){
                        activeGoal=16;
                        // Stage 16 is pulled back to 15, so both values land on record 16.
                        counter=15;
                        busy=true;
                    }
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Keeps ids in a ten-slot queue where -1 marks the free tail. An id already present is written
     * back into its own slot, so it is never stored twice.
     */
    public void addItem(int id){
        int k=0;
        
        // Callers must leave a free slot or pass an id already queued. With ten other ids, k ends
        // at 10 and the store below lands past the end of the array.
        for(k=0;k<10;k++){
            if(queue[k]==-1||queue[k]==id)
                break;
        }

        queue[k]=id;
    }
    
    /**
     * Removes id by shifting later entries one slot left, stopping after the first -1 moves down;
     * with no -1 behind it (a full queue, or id in the last slot) slot 9 is cleared. If id is
     * absent, k ends at 10 and nothing changes. Example: [5,7,9,-1] minus 7 gives [5,9,-1,-1].
     */
    public void removeItem(int id){
        int k=0;
        for(k=0;k<10;k++){
            if(queue[k]==id)
                break;
        }
        
        for(;k<9;k++){
            queue[k]=queue[k+1];
            if(queue[k]==-1)
                break;
        }
        if(k==9)
            queue[9]=-1;
    }
    public int lastFlagTimer=0;
    public byte ci2=0;
    
    public Graphics g;
    
    /**
     * Shows label lastFlag in a 156x28 box for 30 calls (lastFlagTimer 0-29). On the next call it
     * picks a follow-up label or clears lastFlag to -1, then resets the timer so a chained label
     * gets its own 30 calls.
     */
    public void updateMessage(){
        // As in updateState, the story stage is counter.
        int stage=counter;
        if(lastFlagTimer<30){
            g.setColor(0,0,0);
            g.fillRect(10,10,156,28);
            g.setColor(255,255,255);
            g.drawRect(10,10,156,28);
            
            drawLabel(lastFlag,146,2,11,21,true);
            lastFlagTimer++;
        }else{
            if(gameMode==1){
                if(stage==2&&lastFlag==0x1b6){
                    lastFlag=0xe3;
                    busy=true;
                }else if(stage==3){
                    // Stage 3 in mode 1 ends the message by moving to mode 2, with loading and
                    // screenState set alongside the mode change.
                    stopMusic();
                    loading=true;
                    gameMode++;
                    state=117;
                }else{
                    lastFlag=-1;
                }
            }else if(gameMode==2){
                if(lastFlag==0xe6&&!ownedTools[2]){                    
                    lastFlag=0xe7;
                    addItem(0xe7);
                }else if(lastFlag==0xe8){
                    lastFlag=0xe9;
                    addItem(0xe9);
                }else if(lastFlag==0xeb){
                    lastFlag=0xec;
                    addItem(0xec);
                    // This chain step also takes 0xe4 out of the queue and forces activeGoal to 4.
                    removeItem(0xe4);
                    busy=true;
                    activeGoal=4;
                }else{
                    lastFlag=-1;
                }
            }else {
                lastFlag=-1;
            }
            lastFlagTimer=0;
        }
    }

    //returns 0 for a valid password, 1 otherwise
    private int decodePassword(String encPassword){
        int errorCode=0;
        int e=0;
        
        // Spaces are removed first so that the length and position checks count only significant
        // characters. The k-- re-examines the index the next character has just moved into.
        for(int k=0;k<encPassword.length();k++){
            if(encPassword.charAt(k)==' '){
                encPassword=encPassword.substring(0,k)+encPassword.substring(k+1,encPassword.length());
                k--;
            }
        }
        for(int k=0;k<encPassword.length();k++){
            if((encPassword.charAt(k)<'0'||encPassword.charAt(k)>'9')&&
            (encPassword.charAt(k)<'A'||encPassword.charAt(k)>'Z')&&
            (encPassword.charAt(k)<'a'||encPassword.charAt(k)>'z')){
                errorCode=1;
                break;
            }
        }
        
        if(errorCode==1){
            return 1;
        }
        
        // After stripping, the layout is 8 hex digits, 10 timer digits (8-17), two single digits
        // (18, 19), four three-digit numbers (20-31) and four letters (32-35): 8+10+2+12+4=36.
        if(encPassword.length()!=36){
            return 1;
        }
        
        String hexa=encPassword.substring(0,8);
        for(int k=0;k<hexa.length();k++){
            if((hexa.charAt(k)<'0'||hexa.charAt(k)>'9')&&
            (hexa.charAt(k)<'A'||hexa.charAt(k)>'F')&&
            (hexa.charAt(k)<'a'||hexa.charAt(k)>'f')){
                errorCode=1;
                break;
            }
        }
        
        if(errorCode==1){
            return 1;
        }
        
        // Long.toString drops leading zeros, and the padding only happens when the first character
        // is '0' or '1'. So the 30-bit check below passes for a leading '0' to '3'; '4' to 'F'
        // give 31 or 32 bits.
        String binary=Long.toString(Long.parseLong(hexa,16),2);
        if(encPassword.charAt(0)<='1'){
            while(binary.length()<30){
                binary="0"+binary;
            }
        }
        
        //must be 30 bits
        if(binary.length()!=30){
            errorCode=1;
        }
        for(int k=0;k<binary.length();k++){
            if(binary.charAt(k)<'0'||binary.charAt(k)>'1'){
                errorCode=1;
                break;
            }
        }
        
        if(errorCode==1){
            return 1;
        }
        
        // Bits 0-3 go to ownedTools[4..7], bits 4-20 go to collected[0..16] and bit 29 goes to
        // difficulty. Bits 21-28 are not read.
        String toolBits=binary.substring(0,4);
        String collectedBits=binary.substring(4,21);
        String difficultyBit=binary.substring(29,30);
        
        // Fields are written as parsing goes, so a password rejected further on still leaves every
        // field set before that point changed.
        for(int k=4;k<8;k++){
            if(toolBits.substring(k-4,k-4+1).equals("1")){
                ownedTools[k]=true;
                
            }else if(toolBits.substring(k-4,k-4+1).equals("0")){
                ownedTools[k]=false;
            }else{
                errorCode=1;
                break;
            }
        }
        
        if(errorCode==1){
            return 1;
        }
        
        //17 bits
        for(int k=0;k<collected.length;k++){
            if(collectedBits.substring(k,k+1).equals("1")){
                collected[k]=true;
            }else if(collectedBits.substring(k,k+1).equals("0")){
                collected[k]=false;
            }else{
                errorCode=1;
                break;
            }
        }

        // This method only raises these two to 150. A 0 bit leaves whatever value they already
        // had.
        if(collected[0]){
            maxHealth=150;
        }
        if(collected[1]){
            maxEnergy=150;
        }

        if(errorCode==1){
            return 1;
        }

        if(errorCode==1){
            return 1;
        }
        
        //1 bit difficulty
        if(difficultyBit.equals("1")){
            difficulty=4;
        }else if(difficultyBit.equals("0")){
            difficulty=0;
        }else{
            errorCode=1;
        }
        
        if(errorCode==1){
            return 1;
        }
        
        // Characters 8-17 fill timers[4..13]. Positions 11-13 (k 7..9) use the 1-5 table and the
        // rest use 9 and 0-4, so any other digit rejects the password.
        for(int k=4;k<14;k++){
            String timerDigit=encPassword.substring(8+(k-4),8+(k-4)+1);
            if(timerDigit.charAt(0)>='0'&&timerDigit.charAt(0)<='9'){
                
            }else{
                errorCode=1;
                break;
            }
            if(k>6&&k<10){
                if(timerDigit.charAt(0)>='1'&&timerDigit.charAt(0)<='5'){
                    
                }else{
                    e=1;
                    return 1;
                }
                
                if(timerDigit.equals("1")){
                    timers[k]=-1;
                }else if(timerDigit.equals("2")){
                    timers[k]=100;
                }else if(timerDigit.equals("3")){
                    timers[k]=180;
                }else if(timerDigit.equals("4")){
                    timers[k]=300;
                }else if(timerDigit.equals("5")){
                    timers[k]=360;
                }else{
                    errorCode=1;
                }
            }else{
                if(timerDigit.equals("9")){
                    timers[k]=-1;
                }else if(timerDigit.equals("0")){
                    timers[k]=9;
                }else if(timerDigit.equals("1")){
                    timers[k]=12;
                }else if(timerDigit.equals("2")){
                    timers[k]=24;
                }else if(timerDigit.equals("3")){
                    timers[k]=35;
                }else if(timerDigit.equals("4")){
                    timers[k]=48;
                }else{
                    errorCode=1;
                }
            }
        }   

        if(errorCode==1){
            return 1;
        }
        
        String i=encPassword.substring(18,19);
        for(int k=0;k<i.length();k++){
            if(i.charAt(k)>='0'&&i.charAt(k)<='9'){
                
            }else{
                errorCode=1;
                break;
            }
        }
        if(errorCode==1){
            return 1;
        }
        
        if(i.equals("0")){
            medKits=0;
        }else if(i.equals("1")){
            medKits=1;
        }else if(i.equals("2")){
            medKits=2;
        }else if(i.equals("3")){
            medKits=3;
        }else if(i.equals("4")){
            medKits=4;
        }else if(i.equals("5")){
            medKits=5;
        }else if(i.equals("6")){
            medKits=6;
        }else if(i.equals("7")){
            medKits=7;
        }else if(i.equals("8")){
            medKits=8;
        }else if(i.equals("9")){
            medKits=9;
        }else{
            errorCode=1;
        }
        
        if(errorCode==1){
            return 1;
        }
        
        String i2=encPassword.substring(19,20);
        for(int k=0;k<i2.length();k++){
            if(i2.charAt(k)>='0'&&i2.charAt(k)<='9'){
                
            }else{
                errorCode=1;
                break;
            }
        }
        if(errorCode==1){
            return 1;
        }
        
        if(i2.equals("0")){
            ci2=0;
        }else if(i2.equals("1")){
            ci2=1;
        }else if(i2.equals("2")){
            ci2=2;
        }else if(i2.equals("3")){
            ci2=3;
        }else if(i2.equals("4")){
            ci2=4;
        }else if(i2.equals("5")){
            ci2=5;
        }else if(i2.equals("6")){
            ci2=6;
        }else if(i2.equals("7")){
            ci2=7;
        }else if(i2.equals("8")){
            ci2=8;
        }else if(i2.equals("9")){
            ci2=9;
        }else{
            errorCode=1;
        }
        
        if(errorCode==1){
            return 1;
        }
        
        String adamText=encPassword.substring(20,23);
        
        if(adamText.length()==0)
            errorCode=1;
        
        if(errorCode==1){
            return 1;
        }
        
        for(int k=0;k<adamText.length();k++){
            if(adamText.charAt(k)>='0'&&adamText.charAt(k)<='9'){
                
            }else{
                errorCode=1;
                break;
            }
        }
        
        if(errorCode==1){
            return 1;
        }
        
        // Leading zeros are stripped so that "000" becomes empty and maps to 0 instead of reaching
        // parseInt. Three digits give at most 999, which fits a short before the range check.
        while(adamText.startsWith("0")){
            adamText=adamText.substring(1,adamText.length());
        }
        
        if(errorCode==1){
            return 1;
        }
        
        if(adamText.length()==0){
            adam=0;
        }else{
            adam=(short)Integer.parseInt(adamText);
        }
        
        String speedText=encPassword.substring(23,26);
        
        if(speedText.length()==0)
            errorCode=1;
        
        if(errorCode==1){
            return 1;
        }
        
        for(int k=0;k<speedText.length();k++){
            if(speedText.charAt(k)>='0'&&speedText.charAt(k)<='9'){
                
            }else{
                errorCode=1;
                break;
            }
        }
        
        if(errorCode==1){
            return 1;
        }
        
        while(speedText.startsWith("0")){
            speedText=speedText.substring(1,speedText.length());
        }
        
        if(errorCode==1){
            return 1;
        }
        
        if(speedText.length()==0){
            cash=0;
        }else{
            cash=(short)Integer.parseInt(speedText);
        }
        
        String energyText=encPassword.substring(26,29);
        for(int k=0;k<energyText.length();k++){
            if(energyText.charAt(k)>='0'&&energyText.charAt(k)<='9'){
                
            }else{
                errorCode=1;
                break;
            }
        }
        
        if(errorCode==1){
            return 1;
        }
        
        while(energyText.startsWith("0")){
            energyText=energyText.substring(1,energyText.length());
        }
        
        if(errorCode==1){
            return 1;
        }
        
        if(energyText.length()==0){
            energy=0;
        }else{
            energy=(short)Integer.parseInt(energyText);
        }
        
        String healthText=encPassword.substring(29,32);
        for(int k=0;k<healthText.length();k++){
            if(healthText.charAt(k)>='0'&&healthText.charAt(k)<='9'){
                
            }else{
                errorCode=1;
                break;
            }
        }
        
        if(errorCode==1){
            return 1;
        }
        
        while(healthText.startsWith("0")){
            healthText=healthText.substring(1,healthText.length());
        }
        
        if(errorCode==1){
            return 1;
        }
        
        if(healthText.length()==0){
            playerHealth=0;
        }else{
            playerHealth=(short)Integer.parseInt(healthText);
        }
        
        String firstLetter=encPassword.substring(32,33);
        if((firstLetter.charAt(0)>='A'&&firstLetter.charAt(0)<='Z')||
            (firstLetter.charAt(0)>='a'&&firstLetter.charAt(0)<='z')){
            
        }else{
            errorCode=1;
        }
        
        if(errorCode==1){
            return 1;
        }
        // Subtracting 'A' gives 0-25 for upper case and 32-57 for lower case, so only 'A' to 'D'
        // survive the >3 check at the end.
        int firstLetterValue=firstLetter.charAt(0)-(new String("A")).charAt(0);
        
        String secondLetter=encPassword.substring(33,34);
        if((secondLetter.charAt(0)>='A'&&secondLetter.charAt(0)<='Z')||
            (secondLetter.charAt(0)>='a'&&secondLetter.charAt(0)<='z')){
            
        }else{
            errorCode=1;
        }
        
        if(errorCode==1){
            return 1;
        }
        
        int secondLetterValue=secondLetter.charAt(0)-(new String("A")).charAt(0);
        String thirdLetter=encPassword.substring(34,35);
        if((thirdLetter.charAt(0)>='A'&&thirdLetter.charAt(0)<='Z')||
            (thirdLetter.charAt(0)>='a'&&thirdLetter.charAt(0)<='z')){
            
        }else{
            errorCode=1;
        }
        
        if(errorCode==1){
            return 1;
        }
        
        int thirdLetterValue=thirdLetter.charAt(0)-(new String("A")).charAt(0);
        String fourthLetter=encPassword.substring(35,36);
        if((fourthLetter.charAt(0)>='A'&&fourthLetter.charAt(0)<='Z')||
            (fourthLetter.charAt(0)>='a'&&fourthLetter.charAt(0)<='z')){
            
        }else{
            errorCode=1;
        }
        
        if(errorCode==1){
            return 1;
        }
        
        int fourthLetterValue=fourthLetter.charAt(0)-(new String("A")).charAt(0);
        
        if(errorCode==1){
            return 1;
        }
        
        // Limits: energy and playerHealth at most 150, cash at most 500, adam at most 640, and each
        // letter value 0-3.
        if(playerHealth>150||energy>150||cash>MAX_CAPACITY||adam>640||firstLetterValue>3||secondLetterValue>3||thirdLetterValue>3||fourthLetterValue>3){
            errorCode=1;
        }
        
        // ownedTools[0..3] are set on every path that reaches here, including when the range check
        // above has just set errorCode to 1.
        ownedTools[3]=true;
        for(int k1=0;k1<3;k1++){
            ownedTools[k1]=true;
        }
        
        return errorCode;
    }
    public byte altMode = 0;
    public byte volumeLevel = 50;
    public short pickupTotal;
    public short bonusPickupTotal;
    public short pickupsFound;

    // ints
    public int cursorPos;
    public int blinkTimer = 0;

    ////////////////////////////////////////////////////////////////////////////////////////
    // drawScreen
    ////////////////////////////////////////////////////////////////////////////////////////
    public void drawScreen() {
        switch (state) {
            default:
                break;
            case -1:
                // Anchor 20 is TOP|LEFT and 17 is HCENTER|TOP. The backdrop sits 30 pixels above
                // where state 0 draws it.
                graphics.drawImage(backdrop, panelX, panelY - 30, 20);
                setFont(fonts);
                drawString(graphics, getString(50), 88, 119, 17);
                return;
            case 126:
                setFont(fonts);
                drawString(graphics, getString(iconId), 88, 20, 17);
                // -1 means no header text.
                if (headerText != -1) {
                    setFont(fonts);
                    drawTextBlock(headerText, 160, 3, 104, 23);
                }
                return;
            case 62:
                // Slots 0..2 each show icon frame equal to the slot and text from 425, 20 pixels
                // apart. An unset slot leaves its row empty.
                for (byte slot = 0; slot <= 2; slot++) {
                    if (ownedTools[slot]) {
                        drawSprite(graphics, spriteSheets[15], 10240, 0 + (slot - 0), 10, 20 + (slot - 0) * 20, 0);
                        if (slot == selection) {
                            graphics.setColor(14069323);
                            graphics.drawRect(30, 22 + (slot - 0) * 20, 85, 15);
                        }
                        drawString(graphics, getString(425 + (slot - 0)), 35, 25 + (slot - 0) * 20, 20);
                    }
                }
                return;
            case 63:
                // Slots 3..7 start again from the top row, with text from 323 and a wider
                // highlight.
                for (byte slot = 3; slot <= 7; slot++) {
                    if (ownedTools[slot]) {
                        drawSprite(graphics, spriteSheets[15], 10240, 3 + (slot - 3), 10, 20 + (slot - 3) * 20, 0);
                        if (slot == selection) {
                            graphics.setColor(14069323);
                            graphics.drawRect(30, 22 + (slot - 3) * 20, 135, 15);
                        }
                        drawString(graphics, getString(323 + (slot - 3)), 35, 25 + (slot - 3) * 20, 20);
                    }
                }
                return;
            case 49:
                setFont(fonts);
                graphics.setColor(9317398);
                graphics.fillRect(0, 0, WIDTH, HEIGHT);
                drawString(graphics, getString(88), 88, 43, 17);
                drawString(graphics, getString(iconId), 88, 58, 17);
                drawTextBlock(headerText, 136, 4, baseY, -1);
                drawFooter();
                return;
            case 57:
            case 59:
            case 70:
            case 80:
            case 86:
            case 114:
            case 116:
            case 118:
                // -1 means no title line.
                if (iconId != -1) {
                    setFont(fonts);
                    drawString(graphics, getString(iconId), 88, 5, 17);
                }
                drawTextBlock(headerText, 144, iconAlign - 1, baseY, -1);
                return;
            case 127:
            case -3:
                drawMenuList();
                return;
            case 92:
                // angle drops by one every frame, so the sprite rises a pixel per frame until
                // paused clears.
                angle--;
                drawSprite(graphics, spriteSheets[0], 3072, 18, 78, angle - 5, 0);
                getFrameBounds(spriteSheets[0], 3072, animIndex, poseDrawFlags, bounds);
                advanceAnimation(4, 8);
                // Once paused clears, the player, input, offsets, stage and HUD are reset and the
                // sheets loaded, all within this frame, before the switch to state 50.
                if (!paused) {
                    facing = 1;
                    resetPlayer();
                    resetInput();
                    offsetX = homeX;
                    offsetY = homeY;
                    initStage();
                    initHud();
                    loadImages();
                    state = 50;
                    return;
                }
                return;
            case -2:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 85:
            case 93:
            case 100:
            case 112:
            case 119:
            case 123:
                if (iconId != -1) {
                    setFont(fonts);
                    drawString(graphics, getString(iconId), 88, 5, 17);
                }
                drawTextBlock(headerText, 144, iconAlign - 1, baseY, -1);
                return;
            case -4:
                // lastKey counts frames in this state. For the first 40 frames it is also the
                // width in pixels of the red fill inside the 40-pixel frame.
                lastKey++;
                loadStageAssets();
                if (lastKey <= 40) {
                    if (banner == null) {
                        banner = ResourceLoader.getImage(1035);
                    }
                    graphics.drawImage(banner, 88, 26, 17);
                    graphics.setColor(16777215);
                    graphics.drawRect(68, 26 + banner.getHeight() + 10, 40, 8);
                    graphics.setColor(16711680);
                    graphics.fillRect(69, 26 + banner.getHeight() + 11, lastKey, 7);
                    commitFrame();
                } else {
                    setFont(fonts);
                    graphics.drawImage(banner, 88, 104, 1 | 2);
                    drawString(graphics, getString(638), 88, 4, 17);
                }
                // On frame 40 the banner image is swapped. From frame 41 the new one is drawn
                // centred, with text 638 at the top.
                if (lastKey == 40) {
                    banner = ResourceLoader.getImage(1032);
                }
                // At frame 120 the splash ends, and the main menu's entries slide in once (state 0's
                // setup starts them at x 226 while firstRun is set).
                if (lastKey == 120) {
                    firstRun = true;
                    // 88 is the horizontal centre of the 176-pixel screen, so this centres the
                    // backdrop.
                    panelX = 88 - (backdrop.getWidth() >> 1);
                    panelY = 0;
                    lastKey = 275;
                    banner = null;
                    state = 0;
                    return;
                }
                return;
            case 0:
                // Gameplay sheets are dropped on every frame of the menu states. loadImages brings
                // them back before state 50.
                releaseImages();
                if (backdrop == null) {
                    backdrop = ResourceLoader.getImage(1036);
                }
                graphics.drawImage(backdrop, panelX, panelY, 20);
                if (firstRun) {
                    graphics.setColor(255, 255, 204);
                    setTextStyle(4);
                    // the entries slide in from the right until they reach the centre
                    for (short item = this.firstItem; item <= lastItem; item++) {
                        drawString(graphics, getString(item), lastKey, baseY + (item - this.firstItem) * 13, 17);
                    }
                    // Entries are drawn at lastKey before it drops by 5 each frame, so they appear
                    // at 226, 221 … 91; the next step to 86 ends the slide, leaving the last slid
                    // position at 91, three pixels right of the centre drawMenuList uses.
                    lastKey -= 5;
                    if (lastKey <= 88) {
                        firstRun = false;
                    }
                    return;
                }
                drawMenuList();
                return;
            case 51:
            case 107:
            case 4:
            case 55:
                releaseImages();
                if (iconId != -1) {
                    setFont(fonts);
                    drawString(graphics, getString(iconId), 88, 5, 17);
                }
                drawMenuList();
                return;
            case 97:
                drawItemPanel();
                return;
            case 88:
                setFont(fonts);
                drawItemPanel();
                drawTextBlock(351, 146, iconAlign, 65, 75);
                drawString(graphics, new StringBuffer().append(adam).toString(), 88, 65, 20);
                drawTextBlock(354, 146, 1, baseY, 75);
                drawString(graphics, new StringBuffer().append(cost).toString(), 170, baseY, 20);
                // The message box stays up for messageTime frames, losing one per draw, over the
                // band from y 84 to 124.
                if (messageTime > 0) {
                    messageTime--;
                    graphics.setColor(0);
                    graphics.fillRect(0, 84, WIDTH, 40);
                    drawString(graphics, getString(messageId), 88, 104, 17);
                    graphics.setColor(0, 255, 0);
                    graphics.drawRect(0, 84, 175, 40);
                }
                return;
            case 74:
                drawItemList(1);
                setFont(fonts);
                drawString(graphics, getString(iconId), 88, 5, 17);
                drawString(graphics, new StringBuffer(String.valueOf(getString(352))).append(cash).toString(), 90, 20, 20);
                if (messageTime > 0) {
                    messageTime--;
                    graphics.setColor(0);
                    graphics.fillRect(0, 84, WIDTH, 40);
                    drawString(graphics, getString(messageId), 88, 104, 17);
                    graphics.setColor(0, 255, 0);
                    graphics.drawRect(0, 84, 175, 40);
                }
                return;
            case 77:
                drawNameEntry();
                return;
            case 3:
            case 54:
            case 53:
                setFont(fonts);
                drawString(graphics, getString(iconId), 88, 20, 17);
                drawMenu();
                return;
            case 89:
                setFont(fonts);
                drawItemPanel();
                // row is iconId less one, so iconId 1 shows medKits out of 9.
                int row = iconId - 1;
                switch (row) {
                    case 0:
                        drawString(graphics, new StringBuffer().append(medKits).append("/9").toString(), 90, 35, 20);
                        break;
                    case 1:
                        drawString(graphics, new StringBuffer().append(eveHypos).append("/9").toString(), 90, 35, 20);
                        break;
                    case 3:
                        drawString(graphics, new StringBuffer().append(bandages).append("/5").toString(), 90, 35, 20);
                        break;
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        // Which counter gets the bonus depends on pageIndex, not on row. With
                        // pageIndex 9 the bonus is added only when attackStyle is 6.
                        int page = pageIndex - 7;
                        byte extra = 0;
                        if (attackStyle == 4 + page) {
                            extra = bonus;
                        }
                        // Rows 7..16 read timers 4..13 and Limits rows 0..9. A timer of -1 is
                        // shown as zero against the limit. Rows 2, 4, 5 and 6 show no counter.
                        if (timers[4 + (row - 7)] != -1) {
                            drawString(graphics, new StringBuffer().append(timers[4 + (row - 7)] + extra).append("/").append(Assets.Limits[row - 7][1]).toString(), 90, 35, 20);
                            break;
                        } else {
                            drawString(graphics, new StringBuffer("0/").append(Assets.Limits[row - 7][1]).toString(), 90, 35, 20);
                            break;
                        }
                }
                drawString(graphics, getString(352), 5, 30, 20);
                drawString(graphics, new StringBuffer().append(cash).toString(), 18, 30, 20);
                drawString(graphics, getString(353), 5, 40, 20);
                drawString(graphics, new StringBuffer().append(cost).toString(), 35, 40, 20);
                if (messageTime > 0) {
                    messageTime--;
                    graphics.setColor(0);
                    graphics.fillRect(0, 84, WIDTH, 40);
                    drawLabel(messageId, 146, 3, 89, 17, true);
                    graphics.setColor(0, 255, 0);
                    graphics.drawRect(0, 84, 175, 40);
                }
                return;
            case 73:
                if (lastItem == -1) {
                    drawString(graphics, getString(0), 88, 100, 17);
                }
                drawItemList(165);
                graphics.setColor(255, 255, 204);
                setFont(fonts);
                drawString(graphics, getString(iconId), 88, 20, 17);
                drawString(graphics, new StringBuffer(String.valueOf(getString(351))).append(adam).toString(), 25, 50, 20);
                if (messageTime > 0) {
                    messageTime--;
                    graphics.setColor(0);
                    graphics.fillRect(0, 84, WIDTH, 40);
                    drawString(graphics, getString(messageId), 88, 104, 17);
                    graphics.setColor(0, 255, 0);
                    graphics.drawRect(0, 84, 175, 40);
                }
                return;
            case 117:
                graphics.setColor(255, 255, 204);
                drawString(graphics, getString(iconId), 88, 20, 17);
                drawString(graphics, new StringBuffer(String.valueOf(getString(609))).append(":").append(pickupsFound).append("/").append(pickupTotal + bonusPickupTotal).toString(), 90, 114, 17);
                return;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // releaseImages
    ////////////////////////////////////////////////////////////////////////////////////////
    public void releaseImages() {
        if (spriteSheets[0] != null) {
            spriteSheets[0] = null;
        }
        if (spriteSheets[2] != null) {
            spriteSheets[2] = null;
        }
        if (spriteSheets[13] != null) {
            spriteSheets[13] = null;
        }
        if (spriteSheets[4] != null) {
            spriteSheets[4] = null;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // loadImages
    ////////////////////////////////////////////////////////////////////////////////////////
    public void loadImages() {
        // Each sheet is loaded only when its slot is empty, set up under its sheet id and marked
        // loaded. The slots match those cleared by releaseImages.
        if (spriteSheets[0] == null) {
            spriteSheets[0] = ResourceLoader.loadSprites(3074);
            loadResource(3072);
            setResourceFlag(3072, true);
        }
        if (spriteSheets[2] == null) {
            spriteSheets[2] = ResourceLoader.loadSprites(4099);
            loadResource(4096);
            setResourceFlag(4096, true);
        }
        if (spriteSheets[13] == null) {
            spriteSheets[13] = ResourceLoader.loadSprites(9217);
            loadResource(9216);
            setResourceFlag(9216, true);
        }
        if (spriteSheets[4] == null) {
            spriteSheets[4] = ResourceLoader.loadSprites(5121);
            loadResource(5120);
            setResourceFlag(5120, true);
        }
        // This runs after the four checks even when nothing was loaded.
        ResourceLoader.clearCache(null);
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // drawMenuList
    ////////////////////////////////////////////////////////////////////////////////////////
    public final void drawMenuList() {
        setFont(fonts);
        for (short item = this.firstItem; item <= lastItem; item++) {
            String blank = "";
            // without cheatEnabled the first of these entries is skipped and the rest move up a row
            if (!cheatEnabled && (item == 628 || item == 54)) {
                item++;
            }
            // While the first entry is hidden, the entries in 628..632 and 54..58 are lifted 10
            // pixels, and the selection frame moves with them.
            if (!cheatEnabled && ((item >= 628 && item <= 632) || (item >= 54 && item <= 58))) {
                rowShift = -10;
            } else {
                rowShift = 0;
            }
            String label;
            if (state != -3 && state != 127) {
                label = getString(item);
            } else {
                // In states -3 and 127 labels come from the strings table instead of getString, so
                // every id drawn there through label must be at least 669. langNamesRow selects
                // the row.
                label = strings[langNamesRow][item - 669];
            }
            if (item == selectedIndex) {
                graphics.setColor(14069323);
                graphics.drawRect(5, baseY + rowShift + (item - this.firstItem) * 13 - 1, 166, 10);
            }
            // volumeLevel is shown with arrows for the directions it can still move: both between 2 and 99,
            // only "<" at 100, only ">" at 1. Outside 1..100 the label is left bare.
            if (item == 60) {
                if (volumeLevel > 1 && volumeLevel < 100) {
                    label = new StringBuffer(String.valueOf(label)).append(" < ").append(volumeLevel).append(" >").toString();
                } else if (volumeLevel == 100) {
                    label = new StringBuffer(String.valueOf(label)).append(" < ").append(volumeLevel).toString();
                } else if (volumeLevel == 1) {
                    label = new StringBuffer(String.valueOf(label)).append(" ").append(volumeLevel).append(" >").toString();
                }
            }
            // These rows ignore label and append the text for soundSetting or autoAimSetting, counted from id
            // 77. In states -3 and 127 they still come from getString.
            if (item == 61 || item == 675) {
                drawString(graphics, new StringBuffer(String.valueOf(getString(item))).append(" ").append(getString(77 + soundSetting)).toString(), 88, baseY + (item - this.firstItem) * 13, 17);
            } else if (item == 62 || item == 676) {
                drawString(graphics, new StringBuffer(String.valueOf(getString(item))).append(getString(77 + autoAimSetting)).toString(), 88, baseY + (item - this.firstItem) * 13, 17);
            } else {
                drawString(graphics, label, 88, baseY + rowShift + (item - this.firstItem) * 13, 17);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // drawItemList
    ////////////////////////////////////////////////////////////////////////////////////////
    public final void drawItemList(int textBase) {
        setFont(fonts);
        // The bound is inclusive, so pageSize + 1 rows are drawn, and itemOrder needs an entry at
        // firstItem + pageSize. Each entry is a text offset from textBase.
        for (short item = this.firstItem; item <= this.firstItem + pageSize; item++) {
            String label = getString(textBase + itemOrder[item]);
            if (item == selectedIndex) {
                graphics.setColor(14069323);
                graphics.drawRect(4, baseY + (item - this.firstItem) * 13 - 1, 170, 10);
            }
            drawString(graphics, label, 6, baseY + (item - this.firstItem) * 13, 20);
        }
    }
  public byte subMode = 0;
  public int cursorPos2;
  public int hintShown;
  public int alphaStart;
  public boolean hasSubPanel;
  public byte loadingStep;
  public byte charSpell;
  public byte hintStep;
  public int labelState;

  /* sets up the layout values of the current screen */
  public void setupState()
  {
    // These defaults are reset on every call, so each case sets only what differs. firstItem and
    // lastItem are not reset.
    backdropType = 1;
    baseY = 0;
    headerText = 0;
    iconId = -1;
    cursorRow = -1;
    labelRight = -1;
    iconAlign = 7;
    pageSize = 5;
    messageId = 0;
    messageTime = 0;
    scrollOffset = 0;
    autoScroll = true;
    cost = 0;
    // Counts the entries written to itemOrder in case 73.
    byte itemCount = 0;

    switch (state)
    {
      case -3:
        firstItem = 669;
        lastItem = 673;
        baseY = 30;
        cursorRow = 39;
        break;
      case -2:
        cursorRow = 37;
        labelRight = 38;
        headerText = 36;
        baseY = 104;
        break;
      case -1:
        if (soundSetting == 0) playMusic(0);
        lastKey = 0;
        panelX = 25;
        panelY = 52;
        backdropType = 3;
        break;
      case 0:
        // A label of a single space selects the first menu range. Outside debug mode, the else
        // branch leaves firstItem as it was before.
        if (label.equals(new String(" ")))
        {
          if (gameInProgress) firstItem = 51;
          else firstItem = 52;
          lastItem = 58;
        } else {
          if (gameInProgress) firstItem = 624;
          lastItem = 632;
        }
        baseY = 80;
        cursorRow = 39;
        // The value 226 is set only while firstRun is true.
        if (firstRun) lastKey = 226;
        backdropType = 0;
        break;
      case 3:
      case 54:
        restoringSavedGame = false;
        baseY = 40;
        cursorRow = 39;
        labelRight = 40;
        firstItem = 0;
        lastItem = 2;
        messageTimer = 0;
        iconId = 53;
        break;
      case 4:
        firstItem = 675;
        lastItem = 680;
        baseY = 40;
        cursorRow = 39;
        labelRight = 41;
        iconId = 55;
        break;
      case 5:
        this.labelRight = 41;
        this.headerText = 81;
        this.baseY = 30;
        this.iconAlign = 20;
        this.iconId = 56;
        break;
      case 6:
        this.labelRight = 41;
        this.headerText = 82;
        this.baseY = 30;
        this.iconAlign = 15;
        this.iconId = 57;
        break;
      case 7:
        cursorRow = 37;
        labelRight = 38;
        baseY = 104;
        headerText = 79;
        break;
      case 8:
      case 86:
        baseY = 30;
        cursorRow = -1;
        labelRight = 40;
        headerText = 84;
        iconId = 63;
        iconAlign = 16;
        break;
      case 9:
      case 59:
        cursorRow = 37;
        labelRight = 38;
        headerText = 85;
        baseY = 104;
        break;
      case 10:
      case 80:
        baseY = 30;
        cursorRow = -1;
        labelRight = 40;
        headerText = 83;
        scrollOffset = 0;
        iconId = 65;
        iconAlign = 18;
        break;
      case 45:
        cursorRow = 39;
        firstItem = 120;
        lastItem = 120;
        baseY = 30;
        break;
      case 49:
        this.hintShown = 1;
        this.backdropType = 3;
        // gameMode starts at 1, so the first mode uses icon 120.
        this.iconId = (short)(120 + (gameMode - 1));
        // Picks one of several header texts starting at 513.
        this.headerText = (short)(513 + randomRange(0, 3));
        this.baseY = 159;
        break;
      case 50:
        hasSubPanel = false;
        // Precondition: display must be non-null here, since case 117 sets it to null.
        display.setOffset(0, 0);
        cursorRow = 42;
        backdropType = 3;
        actionStep = 0;
        scrollOffset = 0;
        actionTimer = 0;
        break;
      case 51:
        stopMusic();
        firstItem = 69;
        lastItem = 74;
        baseY = 30;
        cursorRow = 39;
        backdropType = 4;
        break;
      case 53:
        baseY = 40;
        cursorRow = 39;
        labelRight = 40;
        firstItem = 0;
        lastItem = 2;
        iconId = 70;
        break;
      case 55:
        firstItem = 61;
        lastItem = 65;
        baseY = 40;
        cursorRow = 39;
        labelRight = 40;
        iconId = 72;
        break;
      case 57:
        cursorRow = 37;
        labelRight = 38;
        baseY = 104;
        headerText = 80;
        break;
      case 62:
      case 63:
        this.cursorRow = -1;
        stopMusic();
        break;
      case 70:
        this.cursorRow = 37;
        this.labelRight = 38;
        this.baseY = 104;
        this.headerText = 129;
        break;
      case 73:
        {
          this.itemOrder = null;
          this.itemOrder = new byte[17];
          int[] allowedItems = new int[]{0, 1, 6};
          /* keep the not yet collected items from the allowed set */
          for (byte b2 = 0; b2 < 17; ++b2) {
            if (!collected[b2]) {
              for (int allowedIndex = 0; allowedIndex < allowedItems.length; ++allowedIndex) {
                if (allowedItems[allowedIndex] == b2) {
                  this.itemOrder[itemCount++] = b2;
                  break;
                }
              }
            }
          }

          firstItem = 0;
          // With nothing left to collect, b is 0, so lastItem becomes -1 and cursorRow stays -1
          // below.
          lastItem = (short)(itemCount - 1);
          baseY = 50;
          labelRight = 40;
          pageSize = 7;
          // Clamps the visible page to the item count and stops scrolling. For example, two items
          // left give lastItem 1 and pageSize 1.
          if (pageSize > lastItem) {
            pageSize = (byte)lastItem;
            autoScroll = false;
          }

          if (lastItem != -1) cursorRow = 39;
          highlightRow = cursorRow;
          frameCounter = 0;
          backdropType = 2;
          iconId = 420;
          if (pageIndex != -1) {
            selectedIndex = pageIndex;
            // Scrolls so the restored selection is on screen. For example, pageIndex 9 with
            // pageSize 7 gives firstItem 2.
            if (selectedIndex - pageSize > 0) firstItem = (short)(selectedIndex - pageSize);
            confirmed = false;
          }
          break;
        }
      case 74:
        {
          this.itemOrder = null;
          tier = 0;
          // tier picks the PriceTable column used by case 89. interactEntity must index a row of
          // entities here.
          if (entities[interactEntity][6] == -100) tier = 1;
          this.itemOrder = new byte[16];
          firstItem = 0;
          lastItem = 11;
          baseY = 35;
          cursorRow = 39;
          labelRight = 40;
          pageSize = 11;
          /* every item except index 3 */
          byte b2 = 0;
          for (byte itemId = 0; itemId < 16; ++itemId) {
            if (itemId != 3) {
              this.itemOrder[b2++] = itemId;
            }
          }

          backdropType = 2;
          highlightRow = cursorRow;
          frameCounter = 0;
          iconId = 422;
          if (pageIndex != -1) {
            // Converts the item index stored by case 89 back to a list position, since item 3 is
            // left out. For example, stored item 5 gives position 4.
            if (pageIndex > 2) --pageIndex;
            selectedIndex = pageIndex;
            if (selectedIndex - pageSize > 0) firstItem = (short)(selectedIndex - pageSize);
            confirmed = false;
          }
          break;
        }
      case 77:
        this.baseY = 104;
        this.cursorRow = 44;
        this.cursorPos2 = -1;
        this.textCursorIdx = 0;
        this.nameInput = null;
        // Seven dashes, one per code position, with the cursor starting at the first.
        this.nameInput = new StringBuffer("-------");
        this.messageTimer = 0;
        this.loadingStep = 20;
        this.charSpell = -1;
        this.hintStep = 0;
        this.textCursorIdx = 0;
        break;
      case 85:
      case 93:
        this.baseY = 104;
        this.cursorRow = 37;
        this.labelRight = 38;
        this.headerText = 343;
        break;
      case 88:
        baseY = 40;
        cursorRow = 48;
        labelRight = 40;
        highlightRow = cursorRow;
        backdropType = 2;
        // Precondition: itemOrder and selectedIndex come from the list built in case 73.
        iconId = (short)(this.itemOrder[selectedIndex] + 165);
        headerText = (short)(this.itemOrder[selectedIndex] + 182);
        cost = (short)Selectable.ITEM_COSTS[this.itemOrder[selectedIndex]];
        // Remembers the selection so that case 73 can restore it on return.
        pageIndex = selectedIndex;
        break;
      case 89:
        {
          baseY = 40;
          cursorRow = 48;
          labelRight = 40;
          backdropType = 2;
          highlightRow = cursorRow;
          frameCounter = 0;
          backdropType = 2;
          /* index 3 is skipped in the list */
          int skipOffset = 0;
          if (selectedIndex > 2) skipOffset = 1;

          // Maps the list position back to an item index past the skipped item 3. For example,
          // position 4 gives item 5, icon 6 and header text 24.
          iconId = (short)(selectedIndex + skipOffset + 1);
          headerText = (short)(selectedIndex + skipOffset + 19);
          cost = (short)Drawable.PriceTable[selectedIndex + skipOffset][tier];
          pageIndex = (short)(selectedIndex + skipOffset);
          break;
        }
      case 92:
        stopMusic();
        addLockedItem((short)8);
        activeGoal = 1;
        busy = false;
        paused = true;
        mode = 2;
        backdropType = 3;
        angle = 288;
        autoScroll = false;
        break;
      case 94:
        actionTimer = 0;
        paused = true;
        mode = 2;
        backdropType = 3;
        autoScroll = false;
        hintShown = 0;
        alphaStart = 0;
        alphaLimit = 255;
        addLockedItem((short)3);
        labelRight = 45;
        break;
      case 97:
        {
          this.selectedIndex = this.pageIndex;
          this.cursorRow = 47;
          this.highlightRow = this.cursorRow;
          this.iconId = (short)(this.itemOrder[this.selectedIndex] + 165);
          this.headerText = (short)(this.itemOrder[this.selectedIndex] + 199);
          this.backdropType = 2;
          this.baseY = 40;
          // Every read of itemOrder[selectedIndex] must come before the rebuild below, which
          // shifts the entries. The rebuild lists all 17 uncollected items, not only the set used
          // by case 73.
          this.collected[this.itemOrder[this.selectedIndex]] = true;
          this.adam -= Selectable.ITEM_COSTS[this.itemOrder[this.selectedIndex]];
          this.boostStat(this.itemOrder[this.selectedIndex]);
          /* rebuild the list of items not yet collected */
          byte remainingCount = 0;
          for (byte itemIndex = 0; itemIndex < 17; ++itemIndex) {
            if (!this.collected[itemIndex]) {
              this.itemOrder[remainingCount++] = itemIndex;
            }
          }
          break;
        }
      case 100:
        this.baseY = 54;
        this.headerText = 428;
        this.cursorRow = 47;
        break;
      case 101:
        this.stopMusic();
        break;
      case 102:
        this.labelRight = 45;
        this.backdropType = 3;
        this.paused = true;
        this.mode = 2;
        this.autoScroll = false;
        this.actionTimer = 0;
        this.actionStep = 0;
        break;
      case 104:
        this.labelRight = 45;
        this.stopMusic();
        this.backdropType = 3;
        this.paused = true;
        this.mode = 2;
        this.autoScroll = false;
        this.actionTimer = 0;
        this.hintShown = 0;
        this.alphaStart = 0;
        this.alphaLimit = 255;
        this.pendingX = 5;
        this.lastKey = 0;
        break;
      case 107:
        firstItem = 120;
        lastItem = 121;
        baseY = 80;
        cursorRow = 39;
        labelRight = 40;
        break;
      case 112:
        this.iconId = (short)(420 + this.levelOffset);
        this.headerText = (short)(603 + this.levelOffset);
        this.baseY = 40;
        this.cursorRow = 47;
        this.iconAlign = 10;
        break;
      case 114:
      case 116:
        this.cursorRow = 37;
        this.labelRight = 38;
        this.headerText = 86;
        this.baseY = 104;
        break;
      case 117:
        // The count drawn here is the map's: pickups 269/270 found over the header's totals of
        // them (resetLevel clears all three for each map).
        this.pickupsFound = this.bonusCounter;
        this.pickupTotal = this.bonusValue;
        this.bonusPickupTotal = this.bonusLimit;
        // Hides the layer before the reference is dropped.
        if (this.display != null) this.display.setLayerVisible(0, false);
        this.display = null;
        this.baseY = 104;
        this.headerText = 428;
        this.cursorRow = 47;
        this.iconId = 607;
        break;
      case 118:
        this.backdropType = 5;
        this.baseY = 84;
        this.headerText = 612;
        this.cursorRow = 47;
        break;
      case 119:
        this.iconId = this.savedState;
        this.headerText = (short)this.levelOffset;
        this.baseY = 30;
        this.cursorRow = 47;
        this.iconAlign = 12;
        break;
      case 123:
        this.baseY = 70;
        this.labelRight = 41;
        this.iconId = 625;
        this.headerText = 634;
        break;
      case 126:
        this.cursorRow = 37;
        this.labelRight = 38;
        this.baseY = 40;
        this.iconId = 54;
        this.headerText = 682;
        break;
      case 127:
        this.firstItem = 669;
        this.lastItem = 673;
        this.baseY = 30;
        this.cursorRow = 39;
        this.labelRight = 40;
        this.confirmed = false;
        // The selection stays inside the list 669 to 673 only while languageId is 0 to 4.
        this.selectedIndex = (short)(669 + languageId);
        this.scrollOffset = (short)(669 + languageId);
        break;
      default:
        break;
    }

    // Runs after every case. A confirmed flag snaps the selection back to the first item, so cases
    // 73, 74 and 127 clear it to keep the selection they restore.
    if (confirmed) selectedIndex = firstItem;
    // The clear holds for that one screen only; the next screen snaps again.
    confirmed = true;
    repaintScreen();
  }

  /* draws the soft key labels */
  public final void paintButtons() {
    setFont(this.fonts);
    // States -3 and 127 take their labels from the leftLabels and rightLabels arrays, two pixels
    // lower. State -3 has no right label.
    if(state == -3) {
      if(cursorRow != -1) {
        drawString(graphics, leftLabels[leftLabelLang]+"", 5, 198, Graphics.TOP | Graphics.LEFT);
      }
    } else if(state == 127) {
      if(cursorRow != -1) {
        drawString(graphics, leftLabels[leftLabelLang]+"", 5, 198, Graphics.TOP | Graphics.LEFT);
      }
      if(labelRight != -1) {
        drawString(graphics, rightLabels[rightLabelLang]+"", 171, 198, Graphics.TOP | Graphics.RIGHT);
      }
    } else {
      // Here the label fields are text ids for getString, and -1 hides that soft key.
      if(cursorRow != -1) drawString(graphics, getString(cursorRow)+"", 5, 196, Graphics.TOP | Graphics.LEFT);
      if(labelRight != -1) drawString(graphics, getString(labelRight)+"", 171, 196, Graphics.TOP | Graphics.RIGHT);
    }
  }
    public Image arrowImage;
    public Image frameImage;
    public Sprite[] menuSprites;
    public String devTextInput = "";
    public Sprite[] letterGlyphs;
    public byte pauseBarCurrent;
    public byte loadingBarCurrent = 0;
    public int levelMode;
    public byte direction = 0;
    public boolean gameInited = false;
    public boolean newGameStarted;
    public int numLevels;
    public boolean canSkipIntroToMenu;
    public byte prevState;
    private byte[] stringBytes;
    private char[] stringChars;
    /**
     * Pack data shared by all instances: chunks holds the chunk lengths, progressIndex the pack
     * bytes, and currentChunk the loaded pack number, or -1 for none.
     */
    public static int[] chunkOffsets;
    public static byte[] payloadData;
    public static int currentChunk = -1;
    private static String packagePath;
    public static byte[] chunkData;

    public final void updateMenuInput() {
        // confirmPressed and backPressed are sampled once here. Codes 1 and 6 are read and discarded here;
        // moveCursor and stepCursor read them again themselves.
        boolean confirmPressed = isKeyPressed((byte) 27);
        boolean backPressed = isKeyPressed((byte) 29);
        isKeyPressed((byte) 1);
        isKeyPressed((byte) 6);
        // Handlers that clear repaint skip the repaintScreenFrames(31) at the end.
        boolean repaint = true;
        canSkipIntroToMenu = true;
        switch (state) {
            case -3:
                moveCursor();

                if (confirmPressed || isDownHeld()) {
                    // The data is saved with 0 before the language changes and with 1 after it.
                    saveGameData((byte) 0);
                    if (selectedIndex == 669) {
                        languageId = 0;
                    } else {
                        if (selectedIndex == 670) {
                            languageId = 1;
                            setLanguage(21504);
                        } else {
                            if (selectedIndex == 671) {
                                languageId = 2;
                                setLanguage(33792);
                            } else {
                                if (selectedIndex == 672) {
                                    languageId = 3;
                                    setLanguage(34817);
                                } else {
                                    if (selectedIndex == 673) {
                                        languageId = 4;
                                        setLanguage(33793);
                                    }

                                }

                            }

                        }

                    }
                    System.out.println("LANG : - " + languageId +
                            " sndEnableFirst " + soundPromptShown);
                    // State -2 is reached only while soundPromptShown is false, and the flag is
                    // saved along with the language.
                    if (!soundPromptShown) {
                        state = -2;
                    } else {
                        state = -1;
                    }
                    soundPromptShown = true;
                    saveGameData((byte) 1);
                }
                break;

            case -2:
                if (backPressed) {
                    // backPressed here also sets soundSetting to 1, then leaves the same way as confirmPressed.
                    soundSetting = 1;
                    // Saved now, or the splash's initGame loads the sound setting back over it.
                    saveGameData((byte) 1);
                    firstRun = false;
                    // Centres bgImage on x 88, so a 176-wide image starts at 0.
                    panelX = 88 - (backdrop.getWidth() >> 1);
                    panelY = 0;
                    lastKey = 275;
                    state = -1;

                } else {
                    if (confirmPressed) {
                        firstRun = false;
                        panelX = 88 - (backdrop.getWidth() >> 1);
                        panelY = 0;
                        lastKey = 275;

                        state = -1;
                    }

                }
                break;
            case -1:
                if (isKeyPressed((byte) 21)) {
                    firstRun = false;
                    panelX = 88 - (backdrop.getWidth() >> 1);
                    panelY = 0;
                    lastKey = 275;

                    state = -4;
                    stopMusic();
                    music.play(0);
                    readUrlProperties();
                }

                break;

            case 0:
                if (!firstRun) {
                    moveCursor();
                    if (confirmPressed || isDownHeld()) {
                        // bgImage is dropped on any confirm, before the chosen item is checked.
                        backdrop = null;

                        switch (selectedIndex) {
                            case 51:
                            case 624:
                                newGameStarted = true;
                                saveLevel((byte) 0, 3);
                                gameInited = false;
                                saveSlot = 3;
                                state = 49;
                                restoringSavedGame = true;
                                break;
                            case 52:
                            case 626:
                                if (gameInProgress) {
                                    state = 93;
                                } else {
                                    restoringSavedGame = false;
                                    state = 49;
                                    gameMode = 1;
                                    gameInited = false;
                                    // A game is now in progress, as on the path through 93: the
                                    // menu offers Continue and the next new game warns first.
                                    gameInProgress = true;
                                }
                                break;
                            case 53:
                                state = 3;
                                break;
                            case 627:
                                state = 3;

                                break;
                            case 54:
                                state = 126;
                                break;
                            case 628:
                                state = 126;

                                break;
                            case 55:
                                state = 4;

                                break;
                            case 629:
                                state = 4;

                                break;
                            case 56:
                                state = 5;
                                break;
                            case 630:
                                state = 5;

                                break;
                            case 57:
                                state = 6;
                                break;
                            case 631:
                                state = 6;

                                break;
                            case 58:
                                state = 7;
                                break;
                            case 632:
                                state = 7;

                                break;
                            case 625:
                                state = 123;
                                break;
                        }
                    }

                }
                break;

            case 3:
                onSelect();
                if (backPressed)
                    state = 0;
                break;

            case 4:
                moveCursor();
                if (backPressed) {
                    state = 0;
                } else if (confirmPressed || isDownHeld()) {
                    switch (selectedIndex) {
                        case 677:
                            state = 8;
                            break;
                        case 678:
                            state = 9;
                            break;
                        case 679:
                            state = 10;
                            break;
                        case 680:
                            state = 127;

                            break;
                        case 675:
                            // soundSetting flips between 0 and 1 and is saved at once. Music restarts
                            // only when it becomes 0.
                            soundSetting =
                                    soundSetting == 0 ? (byte) 1 : (byte) 0;
                            saveGameData((byte) 1);
                            if (soundSetting == 0) {
                                playMusic(1);
                            }
                            break;
                        case 676:
                            autoAimSetting =
                                    autoAimSetting == 0 ? (byte) 1 : (byte) 0;
                            break;
                    }
                }

                // On item 60, cursorRow is -1, and while soundSetting is 0 the two keys move volumeLevel
                // within 1 to 100.
                if (selectedIndex == 60) {
                    cursorRow = -1;

                    if (soundSetting == 0) {
                        if (isSoftKeyPressed()) {
                            if (volumeLevel < 100) {
                                volumeLevel++;
                            }
                            repaint = false;
                        }
                        if (isFirePressed()) {
                            if (volumeLevel > 1) {
                                volumeLevel--;
                            }
                            repaint = false;
                        }
                    }
                } else {
                    cursorRow =
                            39;
                }
                break;

            case 5:
                repaint = false;
                stepCursor();
                if (backPressed) {
                    state = 0;
                }
                break;

            case 6:
                repaint = false;
                stepCursor();
                if (backPressed) {
                    state = 0;
                }
                break;

            case 7:
                if (backPressed) {
                    if (prevState == 1) {
                        state = 51;
                        prevState = 0;
                    } else {
                        state = 0;
                    }
                } else if (confirmPressed) {
                    try {
                        saveGameData((byte) 1);
                        requestScreen(3);
                    } catch (Exception _ex) {
                    }
                }

                break;

            case 127:
                moveCursor();
                if (confirmPressed || isDownHeld()) {
                    if (selectedIndex == 669) {
                        languageId = 0;

                        // -1 is passed before each new language, and the resource cache is cleared
                        // after the switch.
                        setLanguage(- 1);
                        setLanguage(34816);

                    } else {
                        if (selectedIndex == 670) {
                            languageId = 1;
                            setLanguage(- 1);
                            setLanguage(21504);
                        } else {
                            if (selectedIndex == 671) {
                                languageId = 2;
                                setLanguage(- 1);
                                setLanguage(33792);
                            } else {
                                if (selectedIndex == 672) {
                                    languageId = 3;
                                    setLanguage(- 1);
                                    setLanguage(34817);
                                } else {
                                    if (selectedIndex == 673) {
                                        languageId = 4;
                                        setLanguage(- 1);
                                        setLanguage(33793);
                                    }

                                }

                            }

                        }

                    }
                    ResourceLoader.clearCache(null);
                    System.out.println("LANG : - " + languageId);
                    repaint = false;
                    state = (byte) 4;
                } else if (backPressed) {
                    repaint = false;
                    state = 4;
                }
                break;

            case 9:
                if (confirmPressed) {
                    int cnt = 0;
                    do {
                        try {
                            // Three passes are made; exceptions are ignored, and a pass ends at
                            // the first store that throws.
                            RecordStore.deleteRecordStore("game");
                            RecordStore.deleteRecordStore("level");
                            RecordStore.deleteRecordStore("data");
                        } catch (Exception _ex) {
                        }
                        cnt++;
                    }
                    while (cnt < 3);
                    labels = null;
                    // Three " " entries are what state 53 treats as empty slots.
                    labels = (new String[]{" ", " ", " "});
                    label = new String(" ");
                    // With no saves left there is nothing to continue.
                    gameInProgress = false;
                    saveGameData((byte) 1);
                    state = 3;
                } else if (backPressed) {
                    state = 4;
                }
                break;

            case 8:

                moveCursor();
                repaint = false;
                if (backPressed) {
                    state = 4;
                    repaint = true;
                }
                break;

            case 10:
                moveCursor();
                repaint = false;
                if (backPressed) {
                    state = 4;
                }
                break;

            case 45:
                moveCursor();
                if (confirmPressed || isDownHeld()) {
                    state = 49;
                } else if (backPressed) {
                    state = 0;
                }
                break;

            case 51:
                moveCursor();
                if (confirmPressed || isDownHeld()) {
                    if (selectedIndex == 69) {
                        loadImages();
                        state = 50;
                        savedTime = System.currentTimeMillis();
                    } else {
                        // Items after firstItem map to consecutive states: firstItem + 1 gives 53
                        // and firstItem + 4 gives 56.
                        state = (byte) (53 + (selectedIndex - firstItem - 1));
                    }
                    // returnState is taken before 56 is rewritten to 57, so states 57 and 77 can
                    // still tell that 56 was chosen.
                    returnState = state;
                    if (state == 56) {
                        state = 57;
                    }
                }
                break;

            case 53:
                moveCursor();
                if (confirmPressed || isDownHeld()) {
                    saveSlot =
                            selectedIndex;
                    // A slot whose text equals " " is empty and goes straight to name entry; any
                    // other slot asks first in state 85.
                    if ((labels[selectedIndex]).equals(new String(" "))) {
                        state = 77;
                    } else {
                        state = 85;
                    }
                } else {
                    if (backPressed) {
                        persist((byte) 1, 3);
                        saveGameData((byte) 1);
                        state = 51;
                    }
                }
                break;

            case 54:
                onSelect();
                if (backPressed) {
                    state = 51;
                }
                break;

            case 55:
                moveCursor();
                if (backPressed) {
                    state = 51;
                } else if (confirmPressed || isDownHeld()) {
                    switch (selectedIndex) {
                        case 61:
                            soundSetting =
                                    soundSetting == 0 ? (byte) 1 : (byte) 0;
                            saveGameData((byte) 1);
                            if (soundSetting == 0) {
                                playMusic(1);
                            }
                            break;
                        case 62:
                            autoAimSetting =
                                    autoAimSetting == 0 ? (byte) 1 : (byte) 0;
                            break;
                        case 63:
                            state = 86;
                            break;
                        case 68:
                            state = 79;
                            break;
                        case 64:
                            state = 59;
                            break;
                        case 65:
                            state = 80;
                            break;
                    }
                }

                if (selectedIndex ==
                        60) {
                    cursorRow =
                            -1;

                    if (soundSetting ==
                            0) {
                        if (isSoftKeyPressed()) {
                            if (volumeLevel < 100) {
                                volumeLevel++;
                            }
                            repaint = false;
                        }
                        if (isFirePressed()) {
                            if (volumeLevel > 1) {
                                volumeLevel--;
                            }
                            repaint = false;
                        }
                    }
                } else {
                    cursorRow =
                            39;
                }
                break;

            case 57:
                if (backPressed) {
                    showLoadingScreen();
                    if (returnState == 56) {
                        persist((byte) 1, 3);
                        saveGameData((byte) 1);
                        state = 0;
                    } else {
                        state = 7;
                        prevState = 1;
                    }
                    returnState = -1;
                } else if (confirmPressed) {
                    transitionPhase =
                            57;
                    state = 53;
                    showLoadingScreen();
                    persist((byte) 1, 3);
                    saveGameData((byte) 1);
                }

                break;
            case 59:
                if (confirmPressed) {
                    int cnt = 0;
                    do {
                        try {
                            RecordStore.deleteRecordStore("game");
                            RecordStore.deleteRecordStore("level");
                            RecordStore.deleteRecordStore("data");
                        } catch (Exception _ex) {
                        }
                        cnt++;
                    }
                    while (cnt < 3);
                    labels = null;
                    labels = (new String[]{" ", " ", " "});
                    label = new String(" ");
                    gameInProgress = false;
                    saveGameData((byte) 1);
                    state = 54;
                } else if (backPressed) {
                    state = 55;
                }
                break;

            case 70:
                if (confirmPressed) {
                    savedTime = System.currentTimeMillis();
                    // With faceDuration below 0, confirm only moves to 49 and nothing is reset.
                    if (currentRow < 0) {
                        state = 49;
                        break;
                    }
                    scoreTotal = 0;
                    firstHackedUnit = -1;
                    targetRow = -1;
                    bonusCount = 0;
                    comboCount = 0;
                    // Clears column 37 of grid rows 0 to numLevels - 1.
                    for (int cnt = 0; cnt < numLevels; cnt++) {
                        level.grid[cnt][37] = 0;
                    }
                    restartLevel();
                    loadImages();
                    state = 50;
                } else if (backPressed) {
                    // idleTimer is set to 100 only if it had run down to 0 or below.
                    if (playerHealth <= 0) {
                        playerHealth = 100;
                    }
                    showLoadingScreen();
                    persist((byte) 1, 3);
                    saveGameData((byte) 1);
                    state = 0;
                }
                break;

            case 77: {
                int keyState = readKeyCode();
                // cursorBlink counts from 0 to 31 and wraps.
                if (cursorBlink++ > 30) {
                    cursorBlink = 0;
                }
                // Select deletes the character under the cursor and appends '-', so the name keeps
                // its length. When the cursor sits on a blank past the first position it steps
                // back first, so the key removes the previous letter.
                if (isSelectPressed()) {
                    if (nameInput.charAt(textCursorIdx) == '-' &&
                            textCursorIdx > 0) {
                        textCursorIdx--;
                    }
                    nameInput =
                            nameInput.deleteCharAt(textCursorIdx);
                    nameInput.append("-");
                } else if (isFirePressed()) {
                    // Fire and the soft key move the cursor left and right, wrapping at both ends,
                    // and restart animFrame.
                    animFrame = 0;
                    if (textCursorIdx > 0) {
                        textCursorIdx--;
                    } else {
                        textCursorIdx =
                                nameInput.length() - 1;
                    }
                    repaintScreenFrames(6);
                } else if (isSoftKeyPressed()) {
                    animFrame = 0;
                    if (textCursorIdx < nameInput.length() - 1) {
                        textCursorIdx++;
                    } else {
                        textCursorIdx =
                                0;
                    }
                    repaintScreenFrames(7);
                } else if (keyState >= 0x40000 && keyState <= 0x2000000) {
                    // number keys cycle through their letters, phone keypad style
                    int val = log2Floor(keyState / 0x10000);
                    int insert = 0;
                    // A key different from the last one starts a new letter. If the previous
                    // letter was still open (loadingStep 1 to 19), the cursor first steps past it,
                    // unless it is already on the last position.
                    if (val != charSpell) {
                        if (loadingStep < 20 && loadingStep > 0 &&
                                textCursorIdx < nameInput.length() - 1) {
                            textCursorIdx++;
                        }
                        hintStep =
                                0;
                        loadingStep =
                                0;
                    } else if (loadingStep < 20 || textCursorIdx == nameInput.length() - 1) {
                        loadingStep =
                                0;
                        hintStep++;
                        if (val != 7 && val != 9) {
                            if (hintStep > 2) {
                                hintStep = 0;
                            }
                        } else if (hintStep > 3) {
                            hintStep = 0;
                        }
                    }
                    if (val > 7) {
                        insert =
                                1;
                    }
                    charSpell = (byte) val;
                    val -= 2;
                    // The letter index is (val - 2) * 3 + hintStep + insert + 1, and the +1 skips
                    // '_' at index 0. Keys 7 and 9 cycle four letters. insert moves keys 8 and 9
                    // past the fourth letter of key 7. Key 7 gives 16 to 19 ('P' to 'S'), key 8
                    // starts at 20 ('T'), and key 9 with hintStep 3 reaches 26 ('Z').
                    nameInput.setCharAt(textCursorIdx, transparentLetters.charAt(val *
                            3 + hintStep + insert + 1));
                    repaintScreenFrames(8);
                } else if (loadingStep < 20 && ++loadingStep == 20) {
                    // no key for a while: move on to the next character
                    if (textCursorIdx < nameInput.length() - 1) {
                        textCursorIdx++;
                    }
                    charSpell = 0;
                    hintStep = 0;
                }

                if (confirmPressed || isDownHeld()) {
                    // '-' marks an unfilled position. On confirm each '-' becomes a space, and a
                    // name made only of blanks is rejected and reset to seven '-'.
                    int blanks = 0;
                    for (int cnt = 0; cnt < nameInput.length(); cnt++) {
                        if (nameInput.charAt(cnt) == '-')

                        {
                            blanks++;
                            nameInput.setCharAt(cnt, ' ');
                        }

                    }

                    if (blanks < nameInput.length()) {
                        labels[saveSlot] = nameInput.toString();
                        showLoadingScreen();
                        persist((byte) 1, saveSlot);
                        persist((byte) 1, 3);
                        saveGameData((byte) 1);
                        // returnState tells which menu started the save. 56 returns to the main
                        // menu. 57 goes to state 7 with prevState 1, so backing out of 7 lands on
                        // 51. Anything else returns to 51. Afterwards returnState is -1.
                        if (returnState == 56) {
                            state = 0;
                        } else {
                            if (returnState == 57) {
                                state = 7;
                                prevState = 1;
                            } else {
                                state = 51;
                            }
                        }
                        returnState = -1;
                    } else {
                        messageTimer =
                                10;
                        nameInput =
                                null;
                        nameInput = new StringBuffer("-------");
                    }
                    repaintScreenFrames(9);
                }
                break;
            }

            case 80:
                moveCursor();
                repaint = false;
                if (backPressed) {
                    state = 55;
                }
                break;

            case 85:
                if (confirmPressed) {
                    state = 77;
                } else {

                    if (backPressed) {
                        state = 53;
                    }
                }
                break;

            case 86:
                stepCursor();
                repaint = false;
                if (backPressed) {
                    state = 55;
                    repaint = true;
                }
                break;

            case 93:
                if (confirmPressed) {
                    gameInited = false;
                    restoringSavedGame = false;
                    loadingBarCurrent = 0;
                    gameMode = 1;
                    state = 49;
                    devTextInput = "";
                    try {
                        RecordStore.deleteRecordStore("game");
                        RecordStore.deleteRecordStore("level");
                        RecordStore.deleteRecordStore("data");
                    } catch (Exception _ex) {
                    }
                    // The slots' records are gone with the stores, so their names go too.
                    labels = new String[]{" ", " ", " "};
                    gameInProgress = true;
                } else if (backPressed) {
                    state = 0;
                }
                break;

            case 94:
                if (backPressed) {
                    startTime = System.currentTimeMillis();
                    nextScreen = 93;
                    tickCount = 0;
                    // Tile coordinates are shifted left 8, so tile 3 gives 768.
                    posX = startTileX << 8;
                    posY = startTileY << 8;
                    direction = 0;
                    action =
                            11;
                    refreshSprite();
                    clampView();
                    state = 50;
                    scrollOffset = 0;
                    actionTimer = 0;
                    paused = false;
                    mode = 2;
                    actionStep = 0;
                }
                break;

            case 97:
                if (confirmPressed || isKeyPressed((byte) 8)) {
                    loadImages();
                    state = 50;
                    savedTime = System.currentTimeMillis();
                }
                break;

            case 100:
                if (confirmPressed || isDownHeld()) {
                    gameInProgress = false;
                    saveGameData((byte) 1);
                    state = 0;
                }
                break;

            case 102:
                if (backPressed) {
                    loadImages();
                    state = 50;
                    scrollOffset = 0;
                    actionTimer = 0;
                    paused = false;
                    mode = 2;
                    actionStep = 0;
                }
                break;

            case 104:
                if (backPressed) {
                    loadImages();
                    state = 50;
                    scrollOffset = 0;
                    actionTimer = 0;
                    paused = false;
                    mode = 2;
                    actionStep = 0;
                }
                break;

            case 107:
                moveCursor();
                if (backPressed) {
                    state = 0;
                } else if (confirmPressed) {
                    demoMode = true;
                    restoringSavedGame = false;
                    state = 49;
                    // Items from 120 upward map to gameMode 1, 2, 3 and so on.
                    gameMode = 1 + (selectedIndex - 120);
                    gameInited = false;
                }
                break;
            case 110:
                if (alphaLimit == 0) {
                    if (isRightHeld()) {
                        hintShown = 1;
                    }

                }
                break;

            case 112:
                moveCursor();
                if (confirmPressed || isDownHeld()) {
                    switch (levelOffset) {
                        case 0:
                            state = 94;
                            savedTime = System.currentTimeMillis();
                            break;
                        case 2:
                            state = 74;
                            break;
                    }
                }
                break;

            case 116:
                if (confirmPressed) {
                    keyBindings =
                            new byte[]{(byte) 1, (byte) 6, (byte) 2, (byte) 5,
                                    (byte) 18, (byte) 24, (byte) 20, (byte) 22, (byte) 21,
                                    (byte) 23, (byte) 25, (byte) 17, (byte) 10, (byte) 3,
                                    (byte) 16, (byte) 19};
                    codeTableB =
                            new byte[]{(byte) 1, (byte) 6, (byte) 2, (byte) 5,
                                    (byte) 18, (byte) 24, (byte) 20, (byte) 22, (byte) 21,
                                    (byte) 23, (byte) 25, (byte) 17, (byte) 10, (byte) 3,
                                    (byte) 16, (byte) 19};
                    saveGameData((byte) 1);
                    state = (byte) 106;
                } else if (backPressed) {
                    state = 9;
                }
                break;

            case 126:
                if (backPressed) {
                    state = 0;
                } else {
                    if (confirmPressed) {
                        // state is set before platformRequest, so a failed request still returns
                        // to state 0.
                        state = 0;
                        try {
                            platformRequest(helpUrl);
                        } catch (Exception _ex1) {
                            System.out.println("urlFunction1111" + _ex1);
                        }
                    }

                }
                break;

            case 117:
                if (confirmPressed || isDownHeld()) {
                    // gameMode 3 ends in state 100 instead of 49.
                    if (gameMode == 3) {
                        gameInProgress = false;
                        state = 100;
                    } else {
                        state = 49;
                    }
                }
                break;

            case 118:
            {
                if (confirmPressed) {
                    loadImages();
                    state = 50;
                    savedTime = System.currentTimeMillis();
                }
                break;
            }

            case 119:
                stepCursor();

                if (confirmPressed || isDownHeld()) {
                    loadImages();
                    state = 50;
                    savedTime = System.currentTimeMillis();
                }
                break;

            case 123:
                if (backPressed) {
                    state =
                            0;
                }
                break;
        }

        if (repaint) {
            repaintScreenFrames(31);
        }
    }

    public void moveCursor() {
        boolean upPressed = isKeyPressed((byte) 1);
        boolean downPressed = isKeyPressed((byte) 6);
        if (downPressed) {
            // Without the cheat, the entry right after 627 or 53 is skipped: this extra step plus
            // the normal one below moves the cursor two places. Going up, the same entry is
            // skipped from 629 or 55.
            if (!cheatEnabled && (selectedIndex == 627 || selectedIndex == 53)) {
                selectedIndex++;
                scrollOffset++;
            }
            // Past lastItem the cursor wraps to firstItem, and below firstItem it wraps to
            // lastItem. scrollOffset follows every step.
            selectedIndex = selectedIndex >= lastItem ? firstItem : (short) (selectedIndex + 1);
            scrollOffset++;
        } else if (upPressed) {
            if (!cheatEnabled && (selectedIndex == 629 || selectedIndex == 55)) {
                System.out.println("here down");
                selectedIndex--;
                scrollOffset--;
            }
            selectedIndex = selectedIndex <= firstItem ? lastItem : (short) (selectedIndex - 1);
            scrollOffset--;
        }
        // On the two language menus, entries 669 to 673 set langNamesRow, leftLabelLang and rightLabelLang to 0
        // through 4.
        if (state == -3 || state == 127) {
            if (selectedIndex == 669) {
                langNamesRow = 0;
                leftLabelLang = 0;
                rightLabelLang = 0;
            } else if (selectedIndex == 670) {
                langNamesRow = 1;
                leftLabelLang = 1;
                rightLabelLang = 1;
            } else if (selectedIndex == 671) {
                langNamesRow = 2;
                leftLabelLang = 2;
                rightLabelLang = 2;
            } else if (selectedIndex == 672) {
                langNamesRow = 3;
                leftLabelLang = 3;
                rightLabelLang = 3;
            } else if (selectedIndex == 673) {
                langNamesRow = 4;
                leftLabelLang = 4;
                rightLabelLang = 4;
            }
        }
    }

    public void stepCursor() {
        boolean upPressed = isKeyPressed((byte) 1);
        boolean downPressed = isKeyPressed((byte) 6);

        if (upPressed) {
            scrollOffset--;
        } else if (downPressed) {
            scrollOffset++;
        }
    }

    public boolean hasRoom() {
        // itemType is 1-based here. Items 7 to 16 keep their counts in playerInventory[4] to [13],
        // where -1 counts as 0. Types without a case count as 1 against a limit of 5, so they
        // always have room.
        int item = iconId - 1;
        int count;
        short limit;
        switch (item) {
            case 0:
                count = medKits;
                limit = 9;
                break;
            case 1:
                count = eveHypos;
                limit = 9;
                break;
            case 3:
                count = bandages;
                limit = 5;
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16: {
                int offset = pageIndex - 7;
                byte bonus = 0;
                // The upgrade bonus depends on selectedItem and gameState, not on item.
                if (attackStyle == 4 + offset) {
                    bonus = bonus;
                }
                if (timers[4 + (item - 7)] != -1) {
                    count = timers[4 + (item - 7)] + bonus;
                } else {
                    count = 0;
                }
                limit = Assets.Limits[item - 7][1];
                break;
            }
            default:
                count = 1;
                limit = 5;
                break;
        }
        // Room means the count is strictly below the limit.
        if (count < limit) {
            return true;
        }
        return false;
    }

    /**
     * Compares every pair of positions, and the inner break leaves only the inner loop. An empty
     * layout gives false.
     */
    public boolean hasDuplicateEntry() {
        boolean found = false;
        for (byte i = 0; i < keyBindings.length; i++) {
            for (byte j = 0; j < keyBindings.length; j++) {
                if (i != j && keyBindings[i] == keyBindings[j]) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    public final void loadStrings(int resourceId) {
        stringBytes = null;
        stringChars = null;
        // -1 only clears the string tables.
        if (resourceId == -1) {
            return;
        }
        // A read failure is dropped, leaving the tables filled only as far as reading got.
        try {
            DataInputStream stream = openResource(resourceId);
            // Layout: a short count N, then N short lengths, then the string bytes.
            // buttonStrByteArray receives N + 1 start offsets, the last one being the total, so
            // string k spans offsets k to k + 1.
            stringChars = new char[stream.readShort() + 1];
            // The header takes 2 * (N + 1) bytes of the chunk and the rest is string bytes.
            // Lengths 4, 0, 5 give offsets 0, 4, 4, 9 in a 17-byte chunk.
            stringBytes = new byte[chunkOffsets[resourceId & 0x3ff] - (stringChars.length << 1)];
            char offset = '\0';
            int i;
            for (i = 0; i < stringChars.length - 1; i++) {
                stringChars[i] = offset;
                short length = stream.readShort();
                // A zero-length string reads nothing and shares its start offset with the next
                // string.
                if (length > 0) {
                    stream.readFully(stringBytes, offset, length);
                }
                offset += length;
            }
            stringChars[i] = offset;
            stream.close();
        } catch (Exception e) {
        }
        // the pack is no longer needed once the strings are read
        chunkOffsets = null;
        payloadData = null;
        currentChunk = -1;
        packagePath = null;
        chunkData = null;
    }

    public DataInputStream openResource(int resourceId) {
        loadPack(resourceId);
        // The low ten bits index a chunk inside the pack. Its bytes start after the sum of all
        // earlier chunk lengths: lengths 10, 20, 5 with index 2 give offset 30 and length 5.
        int index = resourceId & 0x3ff;
        return openStream(payloadData, sumOffsets(index), chunkOffsets[index]);
    }

    public void loadPack(int resourceId) {
        // the bits above the low ten select the pack file
        int pack = resourceId >> 10;
        // Pack 0 never triggers a load and keeps whatever pack is loaded. Any other new pack
        // unloads the current one first. A negative pack, as from resourceId -1, only unloads.
        if (pack != 0 && pack != currentChunk) {
            load((DataInputStream) null);
            if (pack > 0) {
                try {
                    StringBuffer buffer = new StringBuffer(8);
                    buffer.setLength(0);
                    buffer.append('/');
                    buffer.append("RP");
                    buffer.append(pack);
                    buffer.append(".rp");
                    // For example, resourceId 2050 is pack 2, chunk 2, read from "/RP2.rp".
                    String name = buffer.toString();
                    DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(name));
                    load(stream);
                    stream.close();
                } catch (Exception e) {
                    System.out.println(" exception B " + e);
                }
            }
            // currentChunk is set even when the load threw, so the same pack is not tried again
            // until a different one is requested.
            currentChunk = pack;
        }
    }

    public DataInputStream openStream(byte[] data, int offset, int length) {
        // The stream reads the array in place; ByteArrayInputStream does not copy it.
        return new DataInputStream(new ByteArrayInputStream(data, offset, length));
    }

    /**
     * Sums chunks[0] to chunks[size - 1]; a size of 0 gives 0.
     */
    private int sumOffsets(int size) {
        int sum = 0;
        while (--size >= 0) {
            sum += chunkOffsets[size];
        }
        return sum;
    }

    public static boolean load(DataInputStream dis) {
        // Fields are cleared first so a failed or partial load never leaves tables from an earlier
        // load.
        chunkOffsets = null;
        chunkData = null;
        payloadData = null;
        if (dis == null) {
            currentChunk = -1;
            return false;
        }
        currentChunk = 0;
        try {
            // each table entry is 2 or 4 bytes wide, chosen by the low bit of the first byte
            int i = 1 + (dis.read() & 1);
            // Width is now 2 or 4 bytes per offset entry.
            i <<= 1;
            char chunkCount = dis.readChar();
            byte[] tableBytes = new byte[i * chunkCount];
            dis.readFully(tableBytes);
            chunkOffsets = new int[chunkCount];
            int totalSize = 0;
            int j = 0;
            for (int k = 0; k < chunkCount; k++) {
                // Entries are big-endian: with width 2, bytes 01 02 give 0x0102 = 258.
                for (int l = i - 1; l >= 0; l--)
                    chunkOffsets[k] |= (0xff & tableBytes[j++]) << (l << 3);
                totalSize += chunkOffsets[k];
            }

            // One byte follows per table entry, so this array matches chunkOffsets in length.
            chunkData = new byte[chunkCount];
            dis.readFully(chunkData);
            int size = dis.readInt();
            payloadData = readBytes(dis, size);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    private static byte[] readBytes(DataInputStream dis, int size) throws IOException {
        if (size < 0)
            throw new IOException("negative size");
        // Reading in 8 KB pieces means a large declared size allocates only as data arrives; a
        // short stream throws EOFException.
        byte[] buf = new byte[8192];
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, buf.length));
        int remaining = size;
        while (remaining > 0) {
            int n = dis.read(buf, 0, Math.min(buf.length, remaining));
            if (n < 0)
                throw new EOFException();
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }


    public final String getString(int index) {
        char offset = stringChars[index];
        // A string's byte length is the next entry's offset minus its own, so index + 1 must be
        // valid.
        int length = stringChars[index + 1] - offset;
        if (stringChars[0] != 0)
            length -= 2;
        return decodeUtf8(stringBytes, offset, length);
    }

    private static String decodeUtf8(byte[] bytes, int offset, int length) {
        // Each char takes at least one byte, so length chars is always enough.
        char[] chars = new char[length];
        int i = 0, j = 0;
        while (j < length) {
            int plainByte = bytes[offset + j] & 0xff;
            if (plainByte > 127)
                break;
            j++;
            chars[i++] = (char) plainByte;
        }
        while (j < length) {
            int leadByte = bytes[offset + j] & 0xff;
            switch (leadByte >> 4) {
                case 0, 1, 2, 3, 4, 5, 6, 7:
                    j++;
                    chars[i++] = (char) leadByte;
                    break;
                case 12, 13:
                    j += 2;
                    int secondByte = bytes[offset + j - 1];
                    // Example: bytes C3 A9 give (3 << 6) | 0x29 = 0xE9.
                    chars[i++] = (char) ((leadByte & 0x1f) << 6 | secondByte & 0x3f);
                    break;
                case 14:
                    j += 3;
                    secondByte = bytes[offset + j - 2];
                    int thirdByte = bytes[offset + j - 1];
                    chars[i++] = (char) ((leadByte & 0xf) << 12 | (secondByte & 0x3f) << 6 | (thirdByte & 0x3f) << 0);
                    break;
                default:
                    // A stray continuation byte or a four-byte lead is skipped.
                    j++;
                    break;
            }
        }
        return new String(chars, 0, i);
    }

    // Frame 20 of the loading screen (state 49): builds the map of gameMode. The entity rows
    // must exist before the decode adds to them; finishReset places the decoded units.
    public void endSequence() {
        initEntities();
        levelRecordCount = 0;
        resetLevel();
    }

    public void resetPlay() {
        reset();
    }

    public boolean canUse(short item, short elementIndex) {
        return useItem(item, elementIndex);
    }

    // Ends a carry after the object is used or dropped: no fuse, no carried row.
    public void endCarry() {
        fuseTimer = 0;
        activeIndex = -1;
    }

    public void grantReward(int amount) {
        addCash(amount);
    }

    public void spawnEffect(int type, int x, int y, int anim) {
        queueUpdate(type, x, y, anim);
    }

    public void reloadLevel() {
    }

    // Camera offsets start at the home point of the current pose (see syncRoomOffset).
    public void refreshLayout() {
        homeX = (short) SpriteData[facing][4];
        homeY = (short) SpriteData[facing][5];
        offsetX = homeX;
        offsetY = homeY;
    }

    // Level start: no live shots or effects, no caught grenades.
    public void resetEffects() {
        resetSlots();
        queueSize = 0;
        effectCounter = 0;
    }

    public void resetView() {
        refreshLayout();
        clampView();
    }

    public void resetHud() {
        pendingPrompt = -1;
        displayedCash = -1;
    }

    // After a restore places the player at the checkpoint (as restartLevel does).
    public void restorePlayerState() {
        if (currentRow != -1) {
            updateState();
        }
        if (selection > 3 && bonus <= 0 && timers[attackStyle] > 0) {
            lockCount = 20;
            hasWait = 1;
            reloadKind = 0;
        }
    }

    // Shows the current message again from its first row (the reset queueAction does).
    public void refreshHud() {
        scrollTimer = 0;
        rowOffset = 0;
        scrollOffset = 0;
        mode = 2;
    }

    // Fresh mode-1 start: the two opening texts; the end of text 1 unlocks movement.
    public void startLevel() {
        if (gameMode == 1 && !restoringSavedGame) {
            queueAction(4, 0);
            queueAction(4, 1);
        }
    }

    // After the map is built and a restored save is read (restoringSavedGame still set): rebuildWorld
    // places the decoded units; a restored save keeps only its units (activeIds), as saved.
    public void finishReset() {
        rebuildWorld();
    }

    public void showMessage(String text) {
    }

    // End of the entity pass: the units in view are queued for drawing, and the unit the player
    // touches that can be opened (a container or money box, [11] 2, closed at first; a body that
    // carries something, [10] set by its step) becomes focusIndex for OK and its panel.
    public void finishUpdate() {
        focusIndex = -1;
        for (short i = 0; i < itemTotal; i++) {
            short[] unitRecord = level.units[i];
            if (unitRecord[4] == 32 || unitRecord[0] > 12 || !isInView(unitRecord[2], unitRecord[3] - 24, 24, 32)) {
                continue;
            }
            addDrawEntry(unitRecord[2], unitRecord[3], Updatable.SHEET_BY_TYPE[unitRecord[0]], 75 + i, 0, 0, 1);
            if ((unitRecord[11] == 2 || unitRecord[4] == 0 && unitRecord[10] != 0) && intersects(unitRecord[2] - 4, unitRecord[3] - 20, 24, 24,
                    (posX >> 8) + Listener.poseHitOffsets[facing][0], (posY >> 8) - 8 + Listener.poseHitOffsets[facing][1], 15, 8)) {
                if (unitRecord[10] == 0) {
                    unitRecord[10] = -1;
                }
                focusIndex = i;
            }
        }
    }

    // A unit within range runs its AI this frame (findHostiles' level.updateUnit loop).
    public void checkUnit(byte unit) {
        addActiveActor(unit);
    }

    // Per-map path data, filled again by the map decode (opcode 220, header 294).
    public void clearPaths() {
        pathTable = new short[12][3];
        pathPoints = null;
    }

    // Restored units: the slot's animation jumps to the given step (-1 or a missing step: unchanged).
    public void setIcon(int slot, int step) {
        short[] animSteps = animation(slotResource[slot], slotAnimation[slot]);
        if (animSteps != null && step >= 0 && 2 * step + 2 < animSteps.length) {
            slotStep[slot] = step;
            slotTime[slot] = 0;
        }
    }

    // Queues one effect record for drawEffects: x, y, sheet, resource or slot, frame, flags, kind.
    public void drawSprite(int x, int y, int sheet, int res, int frame, int flags, int kind) {
        if (effectCount < 350) {
            drawQueueAlt[effectCount++] = x; drawQueueAlt[effectCount++] = y;
            drawQueueAlt[effectCount++] = sheet; drawQueueAlt[effectCount++] = res;
            drawQueueAlt[effectCount++] = frame; drawQueueAlt[effectCount++] = flags;
            drawQueueAlt[effectCount++] = kind;
        }
    }

    public void drawEffect(int x, int y, int sheet, int res, int frame, int flags, int kind) {
        drawSprite(x, y, sheet, res, frame, flags, kind);
    }

    public void drawEffectFlipped(int x, int y, int sheet, int res, int frame, int flags, int kind) {
        drawSprite(x, y, sheet, res, frame, flags | 2, kind);
    }

    // Between the steps of a long save: lets other threads run once saveInterval ms have passed
    // since savedTime; the caller then restamps savedTime.
    public void pumpEvents() {
        if (System.currentTimeMillis() - savedTime > saveInterval) {
            Thread.yield();
        }
    }

    public void syncProgress() {
        pumpEvents();
    }

    public byte[] pendingData;

    // Inverse of the entity list persist saves (see the filter there): listed rows get their saved
    // state and extra values, saveable rows that are not listed were used up.
    public void applyEntries(short[] list) {
        boolean[] listed = new boolean[entryCount + 1];
        for (int p = 0; p < list.length; p++) {
            short[] e = entities[list[p]];
            listed[list[p]] = true;
            if (e[3] == 11) {
                e[2] = 6;
            } else if (e[3] == 16) {
                if (e[4] == 29) {
                    e[6] = -100;
                } else if (e[4] == 33) {
                    e[6] = -50;
                } else if (e[4] == 36 || e[4] == 37 || e[4] == 38) {
                    for (int n = 0; n < 3; n++) {
                        e[6 + n] = list[++p];
                    }
                }
                if (e[4] == 34 || e[4] == 38 || e[4] == 52 || e[4] == 55) {
                    e[9] = list[++p];
                }
            }
        }
        for (short x = 0; x < entryCount; x++) {
            short[] e = entities[x];
            if (listed[x]) {
                continue;
            }
            if (e[3] == 0 || e[3] == 3 || e[3] == 10 || e[3] == 18
                    || e[3] == 16 && (e[4] == 34 || e[4] == 36 || e[4] == 37)) {
                e[2] = 1;
            } else if (e[3] == 16 && e[4] == 38) {
                e[6] = -50;
            }
        }
    }

    public void drawTextBlock(int textId, int maxWidth, int lines, int y, int x) {
        drawWrappedText(textId, maxWidth, lines, y, x);
    }

    // Loading progress of state 49: lastKey frames (play starts after 40) as the splash bar.
    public void drawFooter() {
        graphics.setColor(16777215);
        graphics.drawRect(68, 100, 40, 8);
        graphics.setColor(16711680);
        graphics.fillRect(69, 101, lastKey > 40 ? 40 : lastKey, 7);
    }

    // Shop item panel of states 88, 89 and 97: name (iconId) as title, text (headerText) below.
    public void drawItemPanel() {
        drawString(graphics, getString(iconId), 88, 5, 17);
        drawWrappedText(headerText, 146, 6, 130, -1);
    }

    public void initStage() {
    }

    public void initHud() {
        resetHud();
    }

    public void showLoadingScreen() {
        showLoading();
    }

    public void setLanguage(int resourceId) {
        loadStrings(resourceId);
    }

    public int[] nearSlots = new int[75];

    public int readBits(int n) {
        return level.readBits(n);
    }

    // The hack puzzle: where it was started from (0 vending machine, 1 other machine, 2 unit),
    // whether the first fixed board was played, and whether it was left for the pause menu.
    public int puzzleSource;
    public int continues;
    public boolean bonusActive;
    public Sprite[] cardSprites;

    public void drawWrappedText(Graphics g, int textId, int maxWidth, int lines, int y, int x) {
        graphics = g;
        drawWrappedText(textId, maxWidth, lines, y, x);
    }

    // Unit row's animation anim, turned to its facing, as rebuildWorld starts them.
    public void setFrame(int row, int anim) {
        setAnimation(75 + row, level.spriteOf(row), anim + level.units[row][16] + level.frameBase(row));
    }

    // The idle animation a hacked unit shows.
    public int unitFrame(int row) {
        return 4;
    }
}
