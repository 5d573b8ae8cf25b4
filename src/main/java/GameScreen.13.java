import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen extends BaseScreen implements Updatable, Drawable, Listener, Tickable, Selectable, Assets {
    public byte screenState = -3;
    public byte altMode = 0;
    public byte menuMode = 0;
    public short selectedIndex = 0;
    public int blinkTimer = 0;
    public int cursorPos;
    public StringBuffer codeDisplay;
    public String[] labels;
    public byte[] codeTableA;
    public byte[] codeTableB;
    public byte messageTimer = 0;
    public boolean debugMode;
    public String label;
    public long lastSaveTime;
    public Sprite[] enemies;
    public int posX = 0;
    public int posY = 0;
    public short offsetX = 0;
    public short offsetY = 0;
    public short limitX = 0;
    public short limitY = 0;
    public byte scrollMode = 0;
    public int gameMode = 1;
    public Graphics graphics;
    public TileMap display;
    public int pixelX;
    public int bottomBound;
    public int viewX;
    public int viewY;
    public int targetX;
    public int targetY;
    public short minX;
    public short minY;
    public int[][] hotspots;
    public byte hotspotCount;
    public boolean isCompleted;
    public short firstItem;
    public short baseY;
    public AudioPlayer menu;
    public Image banner;
    public Image backImage;
    public Image bottomIcon;
    public Sprite[] fonts;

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
        int tmpPixelY = bottomBound;
        int tmpPixelX = pixelX;

        // Each mode either raises the lower bound (minX, minY) or lowers the far edge (tmpPixelX,
        // tmpPixelY), and only while the limit point is near the 176x208 view.
        switch (scrollMode) {
            default:
                break;
            case 0:
                if (isInsideRect(limitX, limitY, targetX, targetY, 176, 208) || isInsideRect(limitX, limitY + 150, targetX, targetY, 176, 208)) {
                    if (targetX < limitX) {
                        minX = limitX;
                    }
                }
                break;
            case 1:
                if (isInsideRect(limitX, limitY, targetX, targetY, 176, 208) || isInsideRect(limitX + 150, limitY, targetX, targetY, 176, 208)) {
                    if (targetY < limitY) {
                        minY = limitY;
                    }
                }
                break;
            case 3:
                if (isInsideRect(limitX, limitY, targetX, targetY, 176, 208) || isInsideRect(limitX, limitY + 150, targetX, targetY, 176, 208)) {
                    if (limitX > targetX && limitX < targetX + 176) {
                        tmpPixelX = limitX;
                    }
                }
                break;
            case 4:
                if (isInsideRect(limitX, limitY, targetX, targetY, 176, 208) || isInsideRect(limitX + 150, limitY, targetX, targetY, 176, 208)) {
                    if (limitY > targetY && limitY < targetY + 208) {
                        tmpPixelY = limitY;
                    }
                }
                break;
            case 6:
                if (isInsideRect(limitX, limitY, targetX, targetY, 176, 208)) {
                    if (targetX < limitX) {
                        minX = limitX;
                    }
                    if (limitY > targetY && limitY < targetY + 208) {
                        tmpPixelY = limitY;
                    }
                }
                break;
            case 8:
                if (limitY > targetY && limitY < targetY + 208) {
                    tmpPixelY = limitY;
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
        // wins. With tmpPixelY 400 and targetY 250, 250 + 208 = 458 exceeds 400 and targetY
        // becomes 192.
        if (targetY < minY) {
            targetY = minY;
        } else if (targetY + 208 > tmpPixelY) {
            targetY = tmpPixelY - 208;
        }
        if (targetX < minX) {
            targetX = minX;
        } else if (targetX + 176 > tmpPixelX) {
            targetX = tmpPixelX - 176;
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
                        drawSprites(graphics, enemies, 14336, hotspots[i][2], hotspots[i][0] - viewX, hotspots[i][1] - viewY, 0);
                    }
                }
                break;
        }
    }

    public void drawNameEntry() {
        if (messageTimer > 0) {
            messageTimer--;
            String message = getString(222);
            int l = message.length();
            // The message is drawn only when it is longer than 15 characters, split into two lines
            // at character 15.
            if (l > 15) {
                drawText(graphics, message.substring(0, 15), 88, 15, 17);
                drawText(graphics, message.substring(15, l), 88, 27, 17);
            }
        }
        drawText(graphics, getString(221), 88, baseY - 55, 17);
        drawText(graphics, getString(567), 78, 158, 17);
        // Characters sit 11 pixels apart from x 44, so index 3 is drawn at x 77.
        for (int i = 0; i < codeDisplay.length(); i++) {
            // The cursor character is left out here and drawn only in the blink phase below, so it
            // flashes.
            if (i != cursorPos) {
                drawClippedText(new StringBuffer().append(codeDisplay.charAt(i)).toString(), i * 11 + 44, baseY, 17, 0, 1);
            }
            // Bit 2 of blinkTimer switches every 4 ticks, showing the cursor for 4 ticks and
            // hiding it for 4.
            if ((blinkTimer & 4) == 0) {
                drawClippedText(new StringBuffer().append(codeDisplay.charAt(cursorPos)).toString(), cursorPos * 11 + 44, baseY, 17, 0, 1);
            }
        }
        repaintScreen();
    }

    /**
     * The last two arguments are not used; fonts are loaded again before every call.
     */
    public final void drawClippedText(String text, int x, int y, int i, int j, int k) {
        loadFonts(fonts);
        drawText(graphics, text, x, y, i);
    }

    public void repaintScreen() {
        commitFrame();
    }

    public void repaintScreenFrames(int i) {
        commitFrame();
    }

    public boolean isSelectPressed() {
        return isKeyHeld((byte) 10);
    }

    public boolean isLeftHeld() {
        return isKeyHeld((byte) 18) || isKeyHeld((byte) 1);
    }

    public boolean isRightHeld() {
        return isKeyHeld((byte) 21) || isKeyHeld((byte) 8);
    }

    public boolean isFirePressed() {
        return isKeyHeld((byte) 2);
    }

    public boolean isSoftKeyPressed() {
        return isKeyHeld((byte) 5);
    }

    public boolean isBackPressed() {
        return isKeyHeld((byte) 27);
    }

    public boolean isMenuPressed() {
        return isKeyHeld((byte) 29);
    }

    public boolean isDownHeld() {
        return isKeyHeld((byte) 8);
    }

    public void drawMenu() {
        if (messageTimer > 0) {
            messageTimer--;
            drawText(graphics, new StringBuffer().append(getString(220)).toString(), 88, 124, 17);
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
                drawText(graphics, getString(219), 88, baseY + i * 13, 17);
            } else {
                drawText(graphics, new StringBuffer().append(labels[i]).toString(), 88, baseY + i * 13, 17);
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
                        if (codeTableA == null) {
                            System.out.println("keyCodes NULL");
                        }
                        // The slot count comes from the current labels array, which must already
                        // exist and match the saved count.
                        for (byte i = 0; i < labels.length; i++) {
                            labels[i] = dis.readUTF();
                        }
                        for (byte i = 0; i < codeTableA.length; i++) {
                            codeTableA[i] = dis.readByte();
                        }
                        debugMode = dis.readBoolean();
                        menuMode = dis.readByte();
                        label = dis.readUTF();
                        altMode = dis.readByte();
                        isCompleted = dis.readBoolean();
                        // A saved key table with duplicates is replaced in both tables by the
                        // default layout.
                        if (hasDuplicateKeys()) {
                            codeTableA = new byte[]{1, 6, 2, 5, 18, 24, 20, 22, 21, 23, 25, 17, 10, 3, 16, 19};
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
                        codeTableA = (new byte[]{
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
                lastSaveTime = System.currentTimeMillis();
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
                for (byte i = 0; i < codeTableA.length; i++) {
                    dos.writeByte(codeTableA[i]);
                }
                syncProgress();
                lastSaveTime = System.currentTimeMillis();
                dos.writeBoolean(debugMode);
                dos.writeByte(menuMode);
                dos.writeUTF(label);
                dos.writeByte(altMode);
                dos.writeBoolean(isCompleted);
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
                lastSaveTime = System.currentTimeMillis();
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
            // Mode 0 reads gameMode and any other mode writes it; value is not used.
            if (mode == 0) {
                if (recordStore.getNumRecords() > 0) {
                    byte[] record = recordStore.getRecord(1);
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
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            }
            recordStore.closeRecordStore();
            recordStore = null;
            System.gc();
        } catch (Exception e) {
            System.out.println(new StringBuffer("exception in saveLevel...").append(e).toString());
        }
    }
}
