import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameScreen extends BaseScreen implements Updatable, Drawable, Listener, Tickable, Selectable, Assets {
    public Menu menu;
    public Sprite[] fSmallFont;
    public byte baseStatus = -3;
    public byte statusFlag = baseStatus;
    public byte menuState = 0;
    public byte subState = 0;
    public Random rand4;
    public short selectedIndex = 0;
    public int scrollOffset = 0;
    public Sprite[] fBigFont;
    public String[] labels;
    public int selectedSlot;
    public byte promptState = 0;
    public int scrollTimer;
    public int gp_lineCount;
    public boolean anitem;
    public boolean confirming = false;
    public byte lockedCount;
    public int[][] locTable;
    public Level level;
    public byte[] lockedThings;
    public boolean debugMode;
    public int rowOffset = 0;
    public boolean modeFlag;
    public int anp = -1;
    public byte anp2;
    public int iduration;
    public int mode;
    public int dm;
    public int lastFlag = -1;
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
    public long savedTime;
    public byte mm_curPhase = 0;
    public short spiritCount = 0;
    public byte playerHP = 0;
    public boolean[] progressFlags = new boolean[8];
    public boolean[] itemFlags = new boolean[17];
    public boolean[] eventFlags = new boolean[10];
    public short[] activeIds = new short[16];
    public byte bonusSlot = -1;
    public byte spriteNum = 0;
    public byte gameNumber = 0;
    public boolean loading = true;
    public short dX = 0;
    public short dY = 0;
    public short dropMode = 0;
    public byte extraX = 0;
    public short playerMaxHp = 100;
    public short dashLimit = 100;
    public byte lockState = 0;
    public short startLevel = -1;
    public byte tileSet = 0;
    public boolean sf_jx = false;
    public boolean attacking = false;
    public int cX = -1;
    public int cY = -1;
    public boolean startFlag = false;
    public short i_x = -1;
    public boolean can_move = true;
    public byte mm_curLevel = 0;
    public boolean sf_hc = true;
    private boolean gateOpen = false;
    private boolean gateUsed = false;
    private boolean doorsOpen = false;
    public short[][] fallen;
    public short entr = 0;
    public int gameMode = 1;
    public Graphics graphics;
    public boolean inputHandled;
    public short currentLevel;
    public short baseLevel;
    public short difficulty;
    public int[] changedIds;
    public boolean actionFlag;
    public short statusY;
    public short statusTextId;
    public short statusTitleId;
    public byte statusMode;


    /**
     * Reads or writes the whole game state as record 1 of the "data" store (action 0 loads, action
     * 1 saves). The load branch must read every field in exactly the order, type and condition the
     * save branch writes it. Adding, removing or reordering a field on one side only shifts every
     * later read.
     */
    public void persist(byte action, int rsNum) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("data", true);

            ByteArrayInputStream byteArrayInputStream = null;
            DataInputStream dataInputStream = null;
            ByteArrayOutputStream byteArrayOutputStream = null;
            DataOutputStream dataOutputStream = null;

            if (action == 0) { //Loading
                if (recordStore.getNumRecords() > 0) { //Save exists
                    byte[] byteArray = recordStore.getRecord(1);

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

                        spiritCount = dataInputStream.readShort();
                        playerHP = dataInputStream.readByte();

                        playerMaxHp = dataInputStream.readShort();
                        dashLimit = dataInputStream.readShort();
                        currentLevel = dataInputStream.readShort();
                        baseLevel = dataInputStream.readShort();
                        difficulty = dataInputStream.readShort();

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
                        extraX = dataInputStream.readByte();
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
                            cX = dataInputStream.readInt();
                            cY = dataInputStream.readInt();
                            //* In mode 1, a pending action with id 11 to 13 is dropped */
                            if (gameMode == 1 && cY >= 11 && cY <= 13 && anitem) {
                                cX = -1;
                                cY = -1;
                                anitem = false;
                            }
                        }

                        lockedCount = dataInputStream.readByte();
                        // The list holds entries 0 through lockedCount inclusive, so lockedCount +
                        // 1 bytes follow the count byte.
                        for (int z = 0; z <= lockedCount; z++) {
                            lockedThings[z] = dataInputStream.readByte();

                        }

                        byte c2 = dataInputStream.readByte();
                        // The saved pairs arrive already compacted, so they fill slots 0 to c2 - 1
                        // whatever slots they held before saving. Column 2 is not stored.
                        for (byte xyz = 0; xyz < c2; xyz++) {
                            locTable[xyz][0] = dataInputStream.readInt();
                            locTable[xyz][1] = dataInputStream.readInt();
                        }
                        short ac = dataInputStream.readShort(); //**activeCount **//
                        short[] activeThings = new short[ac];

                        for (short x = 0; x < ac; x++) {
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
                            int neg = dataInputStream.readInt();
                            for (int n = 0; n < level.items.length; n++) {

                                if (n == neg) {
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

                        int cls = dataInputStream.readInt();
                        changedIds = null;
                        changedIds = new int[cls];
                        int id = 0;
                        for (int k = 0; k < cls; k++) {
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
                        byte tcls = dataInputStream.readByte();
                        for (int k = 0; k < tcls; k++) {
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
                    level.setTile(level.tileAt(14), 32);
                    level.setTile(level.tileAt(15), 32);
                }
                if (gameMode == 1) {
                    dataOutputStream.writeBoolean(doorsOpen);

                } else if (gameMode == 2) {
                    dataOutputStream.writeBoolean(gateOpen);
                    dataOutputStream.writeBoolean(gateUsed);
                }

                pumpEvents();
                savedTime = System.currentTimeMillis();

                dataOutputStream.writeShort(spiritCount);
                dataOutputStream.writeByte(playerHP);
                dataOutputStream.writeShort(playerMaxHp);
                dataOutputStream.writeShort(dashLimit);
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


                // The slot equal to bonusSlot is stored with extraX added, and the load reads that
                // sum back unchanged. With bonusSlot at -1 no slot matches.
                for (byte i = 0; i < activeIds.length; i++) {
                    if (i == bonusSlot) {
                        dataOutputStream.writeShort((short) (activeIds[i] + extraX));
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
                dataOutputStream.writeByte(extraX);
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
                    dataOutputStream.writeInt(cX);
                    dataOutputStream.writeInt(cY);
                }
                pumpEvents();
                savedTime = System.currentTimeMillis();

                dataOutputStream.writeByte(lockedCount);
                for (int z = 0; z <= lockedCount; z++) {
                    dataOutputStream.writeByte(lockedThings[z]);
                }

                // c ends at the first slot whose column 0 is -1, or at 10. c2 counts the slots
                // before that point, leaving out mode-1 ids 11 to 13. The write loop below skips
                // the same ids, so exactly c2 pairs follow the count byte.
                byte c2 = 0;
                byte c = 0;
                for (; c < 10; c++) {
                    if (gameMode == 1 && (locTable[c][1] >= 11 && locTable[c][1] <= 13)) continue;
                    else if (locTable[c][0] != -1) c2++;
                    else break;  //done
                }
                pumpEvents();
                savedTime = System.currentTimeMillis();


                dataOutputStream.writeByte(c2);
                for (byte xyz = 0; xyz < c; xyz++) {
                    if (gameMode == 1 && (locTable[xyz][1] >= 11 && locTable[xyz][1] <= 13)) continue;
                    dataOutputStream.writeInt(locTable[xyz][0]);
                    dataOutputStream.writeInt(locTable[xyz][1]);
                }

                pumpEvents();
                savedTime = System.currentTimeMillis();
                short ac = 0;

                // Each entry can add at most four references (case 38 adds three plus one), so the
                // slack of 200 covers 50 such entries beyond entr. For example, with entr = 10 the
                // array holds 210.
                short[] activeThings = new short[entr + 200];

                boolean a_flag2 = false;
                boolean a_flag3 = false;
                int yy = 0;

                for (short x = 0; x < entr; x++) {
                    pumpEvents();
                    savedTime = System.currentTimeMillis();

                    yy = fallen[x][3];

                    // Clearing field 2 lets this entry pass the filter below, which leaves out
                    // types 0, 3, 18 and 10 while field 2 is 1. The flag puts the 1 back once the
                    // entry is recorded.
                    if (gameMode == 1 && i_x > 0 && yy == 3 && fallen[x][7] >= 11 && fallen[x][7] <= 13 && fallen[x][2] == 1 && fallen[i_x][2] == 0) {
                        fallen[x][2] = 0;
                        a_flag3 = true;
                    }

                    if (gameMode == 2 && modeFlag && fallen[x][4] == 26) {
                        fallen[x][2] = 0;
                        a_flag2 = true;
                    }

                    // An entry is saved only when none of these exclusions applies. Its index goes
                    // first, and for type 16 any extra references follow it, so the load sees them
                    // as one flat list.
                    if (yy != 2 && yy != 1 && yy != 12 && yy != 14 && yy != 15
                            && !((yy == 0 || yy == 3 || yy == 18 || yy == 10) && fallen[x][2] == 1)
                            && !(yy == 11 && fallen[x][2] != 6)
                            && !(yy == 16 && (fallen[x][4] == 34 || fallen[x][4] == 36 || fallen[x][4] == 37) && fallen[x][2] == 1)
                            && !(yy == 16 && (fallen[x][4] == 29 && fallen[x][6] != -100 || fallen[x][4] == 33 && fallen[x][6] != -50 || fallen[x][4] == 38 && fallen[x][6] == -50))) {
                        activeThings[ac] = x;
                        ac++;

                        if (yy == 16) { //* save multiple references per entry! */
                            switch (fallen[x][4]) {
                                case 34:
                                    activeThings[ac] = fallen[x][9];
                                    ac++;
                                    break;
                                case 36:
                                    for (int n = 0; n < 3; n++) {
                                        activeThings[ac] = fallen[x][6 + n];
                                        ac++;
                                    }
                                    break;
                                case 37:
                                    for (int n = 0; n < 3; n++) {
                                        activeThings[ac] = fallen[x][6 + n];
                                        ac++;
                                    }
                                    break;
                            }
                        }

                        if (yy == 16) { //* save multiple references per entry! */
                            switch (fallen[x][4]) {
                                case 38:
                                    for (int n = 0; n < 3; n++) {
                                        activeThings[ac] = fallen[x][6 + n];
                                        ac++;
                                    }
                                    activeThings[ac] = fallen[x][9];
                                    ac++;
                                    break;
                                case 52:
                                case 55:
                                    activeThings[ac] = fallen[x][9];
                                    ac++;
                                    break;
                            }
                        }

                        if (a_flag3) {
                            fallen[x][2] = 1;
                            a_flag3 = false;
                        }
                        if (a_flag2) {
                            fallen[x][2] = 1;
                            a_flag2 = false;
                        }
                        pumpEvents();
                        savedTime = System.currentTimeMillis();
                    }
                }

                dataOutputStream.writeShort(ac);
                for (short x = 0; x < ac; x++) {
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
                    if (gameMode == 1 && debugMode) {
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
                    if (gameMode == 1 && debugMode) {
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

                byte tc = 0;
                // Up to 10 active tiles are saved, stopping at the first -1.
                for (tc = 0; tc < 10; tc++) {
                    if (activeTiles[tc] == -1) break;
                }

                dataOutputStream.writeByte(tc);
                for (int n = 0; n < tc; n++) {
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

                // An empty store gets a new record, which is the first added and so takes id 1.
                // Otherwise record 1 is overwritten.
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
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

            int textWidth = stringWidth(getText(640 + endY));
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

            drawString(graphics, getText(640 + endY), 88, 178, 17);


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
            // The text moves down two rows per step. When scrollOffset reaches gp_lineCount -
            // mode, mode drops to 1 and the next step goes to the reset branch.
            if (rowOffset < gp_lineCount - 2 + 1 && mode == 2) {
                rowOffset += 2;

                if (scrollOffset >= gp_lineCount - mode) {
                    mode = 1;
                    rowOffset = gp_lineCount;
                }

                scrollOffset = rowOffset;
            } else {
                mode = 2;

                if (gameMode == 1 && cY == 1) {
                    can_move = true;
                    lockControls();
                    anp = 98;
                }

                scrollOffset = 0;
                rowOffset = 0;

                anitem = false;
            }

            scrollTimer = 0;
        }
    }

    public void drawStatusIcon() {
        drawString(graphics, getText(statusTitleId), 88, 5, 17);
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
                promptState = 10;
                return;
            }

            // Action 0 loads the chosen slot, which is then kept in selectedSlot.
            saveLevel((byte) 0, (int) selectedIndex);
            startFlag = false;
            selectedSlot = selectedIndex;
            baseStatus = 49;
            confirming = true;
        }
    }

    public void closeMenu() {
        if (menu != null)
            menu.hide(0);
    }

    public void openMenu(int arg0) {
        // The menu is hidden before it is shown again, so show always starts from a hidden menu.
        closeMenu();
        menu.setVisible(true);
        menu.show(0, arg0);
    }


    public void initMenu() {
        menu = new Effect(this, 2);
        menu.addItem(0, 20480, 1, 0);
        menu.addItem(1, 35840, 1, 0);
    }


    /**
     * Adds the id to lockedThings only when it is not already among entries 0 through lockedCount.
     * The value is stored cast to a byte.
     */
    public void addLockedItem(short arg0) {
        int x = 0;
        for (x = 0; x <= lockedCount && lockedThings[x] != arg0; x++) {
        }

        if (x > lockedCount) {
            lockedCount++;
            lockedThings[lockedCount] = (byte) arg0;
        }
    }

    /**
     * The id is always added to the locked list, even when the action is queued instead of shown.
     */
    public void queueAction(int x, int y) {
        addLockedItem((short) y);
        //* While an action is showing, further ones wait in locTable */
        if (anitem) {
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
        cX = x;
        cY = y;
        anitem = true;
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
        // Label 98 is drawn with a width of 55, and every other label with 45.
        if (anp == 98) drawLabel(anp, 156, 5, 55, -1, true);
        else drawLabel(anp, 156, 5, 45, -1, true);
        // anp2 is compared before it is incremented, so the label changes on the 82nd call. Label
        // 89 moves on to 90, 96 moves on to 101, and any other label is cleared to -1.
        if (anp2++ > 80) {
            if (anp == 89)
                anp = 90;
            else if (anp == 96)
                anp = 101;
            else anp = -1;

            anp2 = 0;
        }
    }


}
