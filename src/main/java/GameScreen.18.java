import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Front-end screen. updateState2 reads the keys once and then dispatches on state, which is a menu
 * or dialog id. Most handlers use flag to go forward and flag1 to go back.
 */
public class GameScreen extends BaseScreen implements Updatable,
        Drawable, Listener, Tickable, Selectable, Assets {
    public AudioPlayer soundPlayer;
    public Image titleImage;
    public Image arrowImage;
    public Image frameImage;
    public Sprite[] menuSprites;
    /**
     * state starts at -3, the language menu. runFX and runVibrate are 0/1 toggles.
     */
    public byte state = -3, runFX = 0, runVibrate = 0;
    public short menuIndex = 0, selectedItem = 0;
    public int tickCount = 0;
    public short menuTop = 0;
    public int scrollOffset = 0;
    public String devTextInput = "";
    public int cursorBlink = 0, textCursorIdx, animFrame;
    /**
     * Index 0 is '_' and A to Z sit at 1 to 26, which is how name entry indexes it.
     */
    public String transparentLetters = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public StringBuffer nameInput;
    public Sprite[] letterGlyphs;
    public Image bgImage;
    public String[] saveSlotText;
    public byte[] savedTileLayout;
    public byte[] savedEntityStates;
    public int slotIndex;
    public byte enterAlpha = 0;
    public int bgImageX, bgImageY;
    public boolean stubToSplashScreen = true;
    public int startupPhase;
    public boolean levelEnded;
    public boolean backgroundScreenMode = false;
    public byte returnState;
    public byte transitionPhase;
    public byte pauseBarCurrent;
    public Level currentLevel;
    /**
     * pauseBarHeld stays within 1 to 100 when adjusted on item 60.
     */
    public byte pauseBarHeld = 50;
    public boolean debugMode;
    public int overlayTimer = 0;
    public int returnScreen = -1;
    public int gameLoopMode;
    public long startTime;
    public byte loadingBarCurrent = 0;
    public static int lastCursor;
    public static int lastCopylink;
    public static int linksSnapped;
    public static int linkLikeFactor;
    public static int linkLikeFactorProgress;
    public int levelMode;
    public String currentMenuText;
    public static int languageId = 0;
    public String helpUrl = "";
    public boolean cheatEnabled = false;
    public long csTimeStamp;
    public int posX = 0, posY = 0;
    public byte direction = 0;
    public byte action = 0;
    public short idleTimer = 0;
    /**
     * Slots 4 to 13 hold the counts of items 7 to 16, or -1 when empty.
     */
    public short[] playerInventory = new short[16];
    public byte gameState = -1;
    public byte playerLives = 0;
    public byte currentLaserCount = 0;
    public byte upgradeLevel = 0;
    public byte playerHealth = 0;
    public short faceDuration = -1;
    public boolean gameInited = false;
    public int gameMode = 1;
    public boolean newGameStarted;
    public int numLevels;
    public int startTileX;
    public int startTileY;
    public boolean soundPromptShown;
    public int hintShown;
    public int alphaLimit;
    public byte loadingStep;
    public byte charSpell;
    public byte hintStep;
    public short firstItem;
    public short lastItem;
    public short itemType;
    public short cursorRow;
    public boolean canSkipIntroToMenu;
    public boolean demoMode;
    public int frameCounter2;
    public int lang2;
    public int lang3;
    public byte prevState;
    private byte[] menuStrByteArray;
    private char[] buttonStrByteArray;
    /**
     * Pack data shared by all instances: chunks holds the chunk lengths, progressIndex the pack
     * bytes, and currentChunk the loaded pack number, or -1 for none.
     */
    public static int[] chunks;
    public static byte[] progressIndex;
    public static int currentChunk = -1;
    private static String packagePath;
    public static byte[] chunkBBFile;

    public final void updateState2() {
        // flag and flag1 are sampled once here. Codes 1 and 6 are read and discarded here;
        // moveCursor and stepCursor read them again themselves.
        boolean flag = keyPressed((byte) 27);
        boolean flag1 = keyPressed((byte) 29);
        keyPressed((byte) 1);
        keyPressed((byte) 6);
        // Handlers that clear repaint skip the repaintScreenFrames(31) at the end.
        boolean repaint = true;
        canSkipIntroToMenu = true;
        switch (state) {
            case -3:
                moveCursor();

                if (flag || isDownHeld()) {
                    // The data is saved with 0 before the language changes and with 1 after it.
                    saveGameData((byte) 0);
                    if (menuIndex == 669) {
                        languageId = 0;
                    } else {
                        if (menuIndex == 670) {
                            languageId = 1;
                            setLanguage(21504);
                        } else {
                            if (menuIndex == 671) {
                                languageId = 2;
                                setLanguage(33792);
                            } else {
                                if (menuIndex == 672) {
                                    languageId = 3;
                                    setLanguage(34817);
                                } else {
                                    if (menuIndex == 673) {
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
                if (flag1) {
                    // flag1 here also sets runFX to 1, then leaves the same way as flag.
                    runFX = 1;
                    stubToSplashScreen = false;
                    // Centres bgImage on x 88, so a 176-wide image starts at 0.
                    bgImageX = 88 - (bgImage.getWidth() >> 1);
                    bgImageY = 0;
                    menuTop = 275;
                    state = -1;

                } else {
                    if (flag) {
                        stubToSplashScreen = false;
                        bgImageX = 88 - (bgImage.getWidth() >> 1);
                        bgImageY = 0;
                        menuTop = 275;

                        state = -1;
                    }

                }
                break;
            case -1:
                if (keyPressed((byte) 21)) {
                    stubToSplashScreen = false;
                    bgImageX = 88 - (bgImage.getWidth() >> 1);
                    bgImageY = 0;
                    menuTop = 275;

                    state = -4;
                    closeMenu();
                    soundPlayer.play(0);
                    readUrlProperties();
                }

                break;

            case 0:
                if (!stubToSplashScreen) {
                    moveCursor();
                    if (flag || isDownHeld()) {
                        // bgImage is dropped on any confirm, before the chosen item is checked.
                        bgImage = null;

                        switch (menuIndex) {
                            case 51:
                            case 624:
                                newGameStarted = true;
                                loadRecord((byte) 0, 3);
                                gameInited = false;
                                slotIndex = 3;
                                state = 49;
                                backgroundScreenMode = true;
                                break;
                            case 52:
                            case 626:
                                if (debugMode) {
                                    state = 93;
                                } else {
                                    backgroundScreenMode = false;
                                    state = 49;
                                    gameMode = 1;
                                    gameInited = false;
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
                if (flag1)
                    state = 0;
                break;

            case 4:
                moveCursor();
                if (flag1) {
                    state = 0;
                } else if (flag || isDownHeld()) {
                    switch (menuIndex) {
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
                            // runFX flips between 0 and 1 and is saved at once. Music restarts
                            // only when it becomes 0.
                            runFX =
                                    runFX == 0 ? (byte) 1 : (byte) 0;
                            saveGameData((byte) 1);
                            if (runFX == 0) {
                                playMusic(1);
                            }
                            break;
                        case 676:
                            runVibrate =
                                    runVibrate == 0 ? (byte) 1 : (byte) 0;
                            break;
                    }
                }

                // On item 60, cursorRow is -1, and while runFX is 0 the two keys move pauseBarHeld
                // within 1 to 100.
                if (menuIndex == 60) {
                    cursorRow = -1;

                    if (runFX == 0) {
                        if (isSoftKeyPressed()) {
                            if (pauseBarHeld < 100) {
                                pauseBarHeld++;
                            }
                            repaint = false;
                        }
                        if (isFirePressed()) {
                            if (pauseBarHeld > 1) {
                                pauseBarHeld--;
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
                if (flag1) {
                    state = 0;
                }
                break;

            case 6:
                repaint = false;
                stepCursor();
                if (flag1) {
                    state = 0;
                }
                break;

            case 7:
                if (flag1) {
                    if (prevState == 1) {
                        state = 51;
                        prevState = 0;
                    } else {
                        state = 0;
                    }
                } else if (flag) {
                    try {
                        saveGameData((byte) 1);
                        requestScreen(3);
                    } catch (Exception _ex) {
                    }
                }

                break;

            case 127:
                moveCursor();
                if (flag || isDownHeld()) {
                    if (menuIndex == 669) {
                        languageId = 0;

                        // -1 is passed before each new language, and the resource cache is cleared
                        // after the switch.
                        setLanguage(- 1);
                        setLanguage(34816);

                    } else {
                        if (menuIndex == 670) {
                            languageId = 1;
                            setLanguage(- 1);
                            setLanguage(21504);
                        } else {
                            if (menuIndex == 671) {
                                languageId = 2;
                                setLanguage(- 1);
                                setLanguage(33792);
                            } else {
                                if (menuIndex == 672) {
                                    languageId = 3;
                                    setLanguage(- 1);
                                    setLanguage(34817);
                                } else {
                                    if (menuIndex == 673) {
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
                } else if (flag1) {
                    repaint = false;
                    state = 4;
                }
                break;

            case 9:
                if (flag) {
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
                    saveSlotText = null;
                    // Three " " entries are what state 53 treats as empty slots.
                    saveSlotText = (new String[]{" ", " ", " "});
                    currentMenuText = new String(" ");
                    saveGameData((byte) 1);
                    state = 3;
                } else if (flag1) {
                    state = 4;
                }
                break;

            case 8:

                moveCursor();
                repaint = false;
                if (flag1) {
                    state = 4;
                    repaint = true;
                }
                break;

            case 10:
                moveCursor();
                repaint = false;
                if (flag1) {
                    state = 4;
                }
                break;

            case 45:
                moveCursor();
                if (flag || isDownHeld()) {
                    state = 49;
                } else if (flag1) {
                    state = 0;
                }
                break;

            case 51:
                moveCursor();
                if (flag || isDownHeld()) {
                    if (menuIndex == 69) {
                        loadImages();
                        state = 50;
                        csTimeStamp = System.currentTimeMillis();
                    } else {
                        // Items after firstItem map to consecutive states: firstItem + 1 gives 53
                        // and firstItem + 4 gives 56.
                        state = (byte) (53 + (menuIndex - firstItem - 1));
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
                if (flag || isDownHeld()) {
                    slotIndex =
                            menuIndex;
                    // A slot whose text equals " " is empty and goes straight to name entry; any
                    // other slot asks first in state 85.
                    if ((saveSlotText[menuIndex]).equals(new String(" "))) {
                        state = 77;
                    } else {
                        state = 85;
                    }
                } else {
                    if (flag1) {
                        persist((byte) 1, 3);
                        saveGameData((byte) 1);
                        state = 51;
                    }
                }
                break;

            case 54:
                onSelect();
                if (flag1) {
                    state = 51;
                }
                break;

            case 55:
                moveCursor();
                if (flag1) {
                    state = 51;
                } else if (flag || isDownHeld()) {
                    switch (menuIndex) {
                        case 61:
                            runFX =
                                    runFX == 0 ? (byte) 1 : (byte) 0;
                            saveGameData((byte) 1);
                            if (runFX == 0) {
                                playMusic(1);
                            }
                            break;
                        case 62:
                            runVibrate =
                                    runVibrate == 0 ? (byte) 1 : (byte) 0;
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

                if (menuIndex ==
                        60) {
                    cursorRow =
                            -1;

                    if (runFX ==
                            0) {
                        if (isSoftKeyPressed()) {
                            if (pauseBarHeld < 100) {
                                pauseBarHeld++;
                            }
                            repaint = false;
                        }
                        if (isFirePressed()) {
                            if (pauseBarHeld > 1) {
                                pauseBarHeld--;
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
                if (flag1) {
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
                } else if (flag) {
                    transitionPhase =
                            57;
                    state = 53;
                    showLoadingScreen();
                    persist((byte) 1, 3);
                    saveGameData((byte) 1);
                }

                break;
            case 59:
                if (flag) {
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
                    saveSlotText = null;
                    saveSlotText = (new String[]{" ", " ", " "});
                    currentMenuText = new String(" ");
                    saveGameData((byte) 1);
                    state = 54;
                } else if (flag1) {
                    state = 55;
                }
                break;

            case 70:
                if (flag) {
                    csTimeStamp = System.currentTimeMillis();
                    // With faceDuration below 0, confirm only moves to 49 and nothing is reset.
                    if (faceDuration < 0) {
                        state = 49;
                        break;
                    }
                    lastCursor = 0;
                    lastCopylink = -1;
                    linksSnapped = -1;
                    linkLikeFactor = 0;
                    linkLikeFactorProgress = 0;
                    // Clears column 37 of grid rows 0 to numLevels - 1.
                    for (int cnt = 0; cnt < numLevels; cnt++) {
                        currentLevel.grid[cnt][37] = 0;
                    }
                    resetLevel();
                    loadImages();
                    state = 50;
                } else if (flag1) {
                    // idleTimer is set to 100 only if it had run down to 0 or below.
                    if (idleTimer <= 0) {
                        idleTimer = 100;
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

                if (flag || isDownHeld()) {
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
                        saveSlotText[slotIndex] = nameInput.toString();
                        showLoadingScreen();
                        persist((byte) 1, slotIndex);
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
                        enterAlpha =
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
                if (flag1) {
                    state = 55;
                }
                break;

            case 85:
                if (flag) {
                    state = 77;
                } else {

                    if (flag1) {
                        state = 53;
                    }
                }
                break;

            case 86:
                stepCursor();
                repaint = false;
                if (flag1) {
                    state = 55;
                    repaint = true;
                }
                break;

            case 93:
                if (flag) {
                    gameInited = false;
                    backgroundScreenMode = false;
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
                    debugMode = true;
                } else if (flag1) {
                    state = 0;
                }
                break;

            case 94:
                if (flag1) {
                    startTime = System.currentTimeMillis();
                    returnScreen = 93;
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
                    overlayTimer = 0;
                    levelEnded = false;
                    gameLoopMode = 2;
                    startupPhase = 0;
                }
                break;

            case 97:
                if (flag || keyPressed((byte) 8)) {
                    loadImages();
                    state = 50;
                    csTimeStamp = System.currentTimeMillis();
                }
                break;

            case 100:
                if (flag || isDownHeld()) {
                    debugMode = false;
                    saveGameData((byte) 1);
                    state = 0;
                }
                break;

            case 102:
                if (flag1) {
                    loadImages();
                    state = 50;
                    scrollOffset = 0;
                    overlayTimer = 0;
                    levelEnded = false;
                    gameLoopMode = 2;
                    startupPhase = 0;
                }
                break;

            case 104:
                if (flag1) {
                    loadImages();
                    state = 50;
                    scrollOffset = 0;
                    overlayTimer = 0;
                    levelEnded = false;
                    gameLoopMode = 2;
                    startupPhase = 0;
                }
                break;

            case 107:
                moveCursor();
                if (flag1) {
                    state = 0;
                } else if (flag) {
                    demoMode = true;
                    backgroundScreenMode = false;
                    state = 49;
                    // Items from 120 upward map to gameMode 1, 2, 3 and so on.
                    gameMode = 1 + (menuIndex - 120);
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
                if (flag || isDownHeld()) {
                    switch (levelMode) {
                        case 0:
                            state = 94;
                            csTimeStamp = System.currentTimeMillis();
                            break;
                        case 2:
                            state = 74;
                            break;
                    }
                }
                break;

            case 116:
                if (flag) {
                    savedTileLayout =
                            new byte[]{(byte) 1, (byte) 6, (byte) 2, (byte) 5,
                                    (byte) 18, (byte) 24, (byte) 20, (byte) 22, (byte) 21,
                                    (byte) 23, (byte) 25, (byte) 17, (byte) 10, (byte) 3,
                                    (byte) 16, (byte) 19};
                    savedEntityStates =
                            new byte[]{(byte) 1, (byte) 6, (byte) 2, (byte) 5,
                                    (byte) 18, (byte) 24, (byte) 20, (byte) 22, (byte) 21,
                                    (byte) 23, (byte) 25, (byte) 17, (byte) 10, (byte) 3,
                                    (byte) 16, (byte) 19};
                    saveGameData((byte) 1);
                    state = (byte) 106;
                } else if (flag1) {
                    state = 9;
                }
                break;

            case 126:
                if (flag1) {
                    state = 0;
                } else {
                    if (flag) {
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
                if (flag || isDownHeld()) {
                    // gameMode 3 ends in state 100 instead of 49.
                    if (gameMode == 3) {
                        debugMode = false;
                        state = 100;
                    } else {
                        state = 49;
                    }
                }
                break;

            case 118:
            {
                if (flag) {
                    loadImages();
                    state = 50;
                    csTimeStamp = System.currentTimeMillis();
                }
                break;
            }

            case 119:
                stepCursor();

                if (flag || isDownHeld()) {
                    loadImages();
                    state = 50;
                    csTimeStamp = System.currentTimeMillis();
                }
                break;

            case 123:
                if (flag1) {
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
        boolean flag = keyPressed((byte) 1);
        boolean flag1 = keyPressed((byte) 6);
        if (flag1) {
            // Without the cheat, the entry right after 627 or 53 is skipped: this extra step plus
            // the normal one below moves the cursor two places. Going up, the same entry is
            // skipped from 629 or 55.
            if (!cheatEnabled && (menuIndex == 627 || menuIndex == 53)) {
                menuIndex++;
                scrollOffset++;
            }
            // Past lastItem the cursor wraps to firstItem, and below firstItem it wraps to
            // lastItem. scrollOffset follows every step.
            menuIndex = menuIndex >= lastItem ? firstItem : (short) (menuIndex + 1);
            scrollOffset++;
        } else if (flag) {
            if (!cheatEnabled && (menuIndex == 629 || menuIndex == 55)) {
                System.out.println("here down");
                menuIndex--;
                scrollOffset--;
            }
            menuIndex = menuIndex <= firstItem ? lastItem : (short) (menuIndex - 1);
            scrollOffset--;
        }
        // On the two language menus, entries 669 to 673 set frameCounter2, lang2 and lang3 to 0
        // through 4.
        if (state == -3 || state == 127) {
            if (menuIndex == 669) {
                frameCounter2 = 0;
                lang2 = 0;
                lang3 = 0;
            } else if (menuIndex == 670) {
                frameCounter2 = 1;
                lang2 = 1;
                lang3 = 1;
            } else if (menuIndex == 671) {
                frameCounter2 = 2;
                lang2 = 2;
                lang3 = 2;
            } else if (menuIndex == 672) {
                frameCounter2 = 3;
                lang2 = 3;
                lang3 = 3;
            } else if (menuIndex == 673) {
                frameCounter2 = 4;
                lang2 = 4;
                lang3 = 4;
            }
        }
    }

    public void stepCursor() {
        boolean flag = keyPressed((byte) 1);
        boolean flag1 = keyPressed((byte) 6);

        if (flag) {
            scrollOffset--;
        } else if (flag1) {
            scrollOffset++;
        }
    }

    public boolean hasRoom() {
        // itemType is 1-based here. Items 7 to 16 keep their counts in playerInventory[4] to [13],
        // where -1 counts as 0. Types without a case count as 1 against a limit of 5, so they
        // always have room.
        int item = itemType - 1;
        int count;
        short limit;
        switch (item) {
            case 0:
                count = playerLives;
                limit = 9;
                break;
            case 1:
                count = currentLaserCount;
                limit = 9;
                break;
            case 3:
                count = playerHealth;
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
                int offset = selectedItem - 7;
                byte bonus = 0;
                // The upgrade bonus depends on selectedItem and gameState, not on item.
                if (gameState == 4 + offset) {
                    bonus = upgradeLevel;
                }
                if (playerInventory[4 + (item - 7)] != -1) {
                    count = playerInventory[4 + (item - 7)] + bonus;
                } else {
                    count = 0;
                }
                limit = Assets.itemLimits[item - 7][1];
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
        for (byte i = 0; i < savedTileLayout.length; i++) {
            for (byte j = 0; j < savedTileLayout.length; j++) {
                if (i != j && savedTileLayout[i] == savedTileLayout[j]) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    public final void loadStrings(int resourceId) {
        menuStrByteArray = null;
        buttonStrByteArray = null;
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
            buttonStrByteArray = new char[stream.readShort() + 1];
            // The header takes 2 * (N + 1) bytes of the chunk and the rest is string bytes.
            // Lengths 4, 0, 5 give offsets 0, 4, 4, 9 in a 17-byte chunk.
            menuStrByteArray = new byte[chunks[resourceId & 0x3ff] - (buttonStrByteArray.length << 1)];
            char offset = '\0';
            int i;
            for (i = 0; i < buttonStrByteArray.length - 1; i++) {
                buttonStrByteArray[i] = offset;
                short length = stream.readShort();
                // A zero-length string reads nothing and shares its start offset with the next
                // string.
                if (length > 0) {
                    stream.readFully(menuStrByteArray, offset, length);
                }
                offset += length;
            }
            buttonStrByteArray[i] = offset;
            stream.close();
        } catch (Exception e) {
        }
        // the pack is no longer needed once the strings are read
        chunks = null;
        progressIndex = null;
        currentChunk = -1;
        packagePath = null;
        chunkBBFile = null;
    }

    public DataInputStream openResource(int resourceId) {
        loadPack(resourceId);
        // The low ten bits index a chunk inside the pack. Its bytes start after the sum of all
        // earlier chunk lengths: lengths 10, 20, 5 with index 2 give offset 30 and length 5.
        int index = resourceId & 0x3ff;
        return openStream(progressIndex, sumOffsets(index), chunks[index]);
    }

    public void loadPack(int resourceId) {
        // the bits above the low ten select the pack file
        int pack = resourceId >> 10;
        // Pack 0 never triggers a load and keeps whatever pack is loaded. Any other new pack
        // unloads the current one first. A negative pack, as from resourceId -1, only unloads.
        if (pack != 0 && pack != currentChunk) {
            readPack((DataInputStream) null);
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
                    readPack(stream);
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
            sum += chunks[size];
        }
        return sum;
    }
}
