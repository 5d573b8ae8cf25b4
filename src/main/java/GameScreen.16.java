import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseScreen implements Updatable, Drawable, Listener, Tickable, Selectable, Assets {
    public Image banner;
    public Sprite[] fonts;
    public Image backdrop;
    public Sprite[][] spriteSheets;
    /**
     * One flag per slot 0..7 drawn in states 62 and 63.
     */
    public boolean[] flags3 = new boolean[8];
    /**
     * Entries 4..13 hold the counters shown in state 89, where -1 is shown as zero.
     */
    public short[] timers = new short[16];

    // other
    public Graphics graphics;
    public String[][] strings;

    // bytes
    public byte screenState = -3;
    /**
     * Set from screenState at construction, so it starts at -3, the menu list state.
     */
    public byte initialState = screenState;
    public byte altMode = 0;
    public byte menuMode = 0;
    public byte facing = 0;
    public byte animIndex = 0;
    public byte selection = -1;
    public byte attackStyle = -1;
    public byte countA = 0;
    public byte countB = 0;
    public byte bonus = 0;
    public byte countC = 0;
    public byte level2 = 50;
    public byte iconAlign;
    public byte pageSize;
    public byte messageTime;
    public byte[] itemOrder;

    // shorts
    public short selectedIndex = 0;
    public short pageIndex = 0;
    public short lastKey = 0;
    public short firstItem;
    public short lastItem;
    public short baseHp;
    public short bonusHp;
    public short bossZ;
    public short baseY;
    public short headerText;
    public short iconId;
    public short messageId;
    public short speedA = 0;
    public short speedB = 0;
    public short cost;
    public short homeX = 0;
    public short homeY = 0;
    public short offsetX = 0;
    public short offsetY = 0;

    // ints
    public int cursorPos;
    public int firstLine = 0;
    public int blinkTimer = 0;
    public int panelX;
    public int panelY;
    public int angle;
    public int airTime = 0;
    public int frameCounter2;
    public int rowShift;

    // booleans
    public boolean firstRun = true;
    public boolean paused;
    public boolean cheatEnabled = false;

    // strings

    public String pendingCommand = "";

    // arrays
    public int[] bounds = new int[4];

    ////////////////////////////////////////////////////////////////////////////////////////
    // drawScreen
    ////////////////////////////////////////////////////////////////////////////////////////
    public void drawScreen() {
        switch (screenState) {
            default:
                break;
            case -1:
                // Anchor 20 is TOP|LEFT and 17 is HCENTER|TOP. The backdrop sits 30 pixels above
                // where state 0 draws it.
                graphics.drawImage(backdrop, panelX, panelY - 30, 20);
                ((BaseScreen) this).setFont(fonts);
                ((BaseScreen) this).drawText(graphics, ((BaseScreen) this).getText(50), 88, 119, 17);
                return;
            case 126:
                ((BaseScreen) this).setFont(fonts);
                ((BaseScreen) this).drawText(graphics, ((BaseScreen) this).getText(iconId), 88, 20, 17);
                // -1 means no header text.
                if (headerText != -1) {
                    ((BaseScreen) this).setFont(fonts);
                    drawTextBlock(headerText, 160, 3, 104, 23);
                }
                return;
            case 62:
                // Slots 0..2 each show icon frame equal to the slot and text from 425, 20 pixels
                // apart. An unset slot leaves its row empty.
                for (byte slot = 0; slot <= 2; slot++) {
                    if (flags3[slot]) {
                        ((BaseScreen) this).drawFrame(graphics, spriteSheets[15], 10240, 0 + (slot - 0), 10, 20 + (slot - 0) * 20, 0);
                        if (slot == selection) {
                            graphics.setColor(14069323);
                            graphics.drawRect(30, 22 + (slot - 0) * 20, 85, 15);
                        }
                        ((BaseScreen) this).drawText(graphics, ((BaseScreen) this).getText(425 + (slot - 0)), 35, 25 + (slot - 0) * 20, 20);
                    }
                }
                return;
            case 63:
                // Slots 3..7 start again from the top row, with text from 323 and a wider
                // highlight.
                for (byte slot = 3; slot <= 7; slot++) {
                    if (flags3[slot]) {
                        ((BaseScreen) this).drawFrame(graphics, spriteSheets[15], 10240, 3 + (slot - 3), 10, 20 + (slot - 3) * 20, 0);
                        if (slot == selection) {
                            graphics.setColor(14069323);
                            graphics.drawRect(30, 22 + (slot - 3) * 20, 135, 15);
                        }
                        ((BaseScreen) this).drawText(graphics, ((BaseScreen) this).getText(323 + (slot - 3)), 35, 25 + (slot - 3) * 20, 20);
                    }
                }
                return;
            case 49:
                ((BaseScreen) this).setFont(fonts);
                graphics.setColor(9317398);
                graphics.fillRect(0, 0, 176, 208);
                ((BaseScreen) this).drawText(graphics, ((BaseScreen) this).getText(88), 88, 43, 17);
                ((BaseScreen) this).drawText(graphics, ((BaseScreen) this).getText(iconId), 88, 58, 17);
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
                    ((BaseScreen) this).setFont(fonts);
                    ((BaseScreen) this).drawText(graphics, ((BaseScreen) this).getText(iconId), 88, 5, 17);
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
                ((BaseScreen) this).drawFrame(graphics, spriteSheets[0], 3072, 18, 78, angle - 5, 0);
                ((BaseScreen) this).updateBounds(spriteSheets[0], 3072, animIndex, airTime, bounds);
                stepAnimation(4, 8);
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
                    screenState = 50;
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
                    ((BaseScreen) this).setFont(fonts);
                    ((BaseScreen) this).drawText(graphics, ((BaseScreen) this).getText(iconId), 88, 5, 17);
                }
                drawTextBlock(headerText, 144, iconAlign - 1, baseY, -1);
                return;
            case -4:
                // lastKey counts frames in this state. For the first 40 frames it is also the
                // width in pixels of the red fill inside the 40-pixel frame.
                lastKey++;
                if (lastKey <= 40) {
                    if (banner == null) {
                        banner = ResourceLoader.getImage(1035);
                    }
                    graphics.drawImage(banner, 88, 26, 17);
                    graphics.setColor(16777215);
                    graphics.drawRect(68, 26 + banner.getHeight() + 10, 40, 8);
                    graphics.setColor(16711680);
                    graphics.fillRect(69, 26 + banner.getHeight() + 11, lastKey, 7);
                    refreshScreen();
                } else {
                    ((BaseScreen) this).setFont(fonts);
                    graphics.drawImage(banner, 88, 104, 1 | 2);
                    ((BaseScreen) this).drawText(graphics, ((BaseScreen) this).getText(638), 88, 4, 17);
                }
                // On frame 40 the banner image is swapped. From frame 41 the new one is drawn
                // centred, with text 638 at the top.
                if (lastKey == 40) {
                    banner = ResourceLoader.getImage(1032);
                }
                // At frame 120 the splash ends, and lastKey is reused as the starting x of the
                // sliding entries in state 0; 275 starts them off the right edge of the 176-pixel
                // screen.
                if (lastKey == 120) {
                    firstRun = false;
                    // 88 is the horizontal centre of the 176-pixel screen, so this centres the
                    // backdrop.
                    panelX = 88 - (backdrop.getWidth() >> 1);
                    panelY = 0;
                    lastKey = 275;
                    banner = null;
                    screenState = 0;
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
                    ((BaseScreen) this).setTextStyle(4);
                    // the entries slide in from the right until they reach the centre
                    for (short item = this.firstItem; item <= lastItem; item++) {
                        ((BaseScreen) this).drawText(graphics, ((BaseScreen) this).getText(item), lastKey, baseY + (item - this.firstItem) * 13, 17);
                    }
                    // Entries are drawn at lastKey before it drops by 5 each frame, so they appear
                    // at 275, 270 … 90; the next step to 85 ends the slide, leaving the last slid
                    // position at 90, two pixels right of the centre drawMenuList uses.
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
                    ((BaseScreen) this).setFont(fonts);
                    ((BaseScreen) this).drawText(graphics, ((BaseScreen) this).getText(iconId), 88, 5, 17);
                }
                drawMenuList();
                return;
            case 97:
                drawItemPanel();
                return;
            case 88:
                ((BaseScreen) this).setFont(fonts);
                drawItemPanel();
                drawTextBlock(351, 146, iconAlign, 65, 75);
                ((BaseScreen) this).drawText(graphics, new StringBuffer().append(speedA).toString(), 88, 65, 20);
                drawTextBlock(354, 146, 1, baseY, 75);
                ((BaseScreen) this).drawText(graphics, new StringBuffer().append(cost).toString(), 170, baseY, 20);
                // The message box stays up for messageTime frames, losing one per draw, over the
                // band from y 84 to 124.
                if (messageTime > 0) {
                    messageTime--;
                    graphics.setColor(0);
                    graphics.fillRect(0, 84, 176, 40);
                    ((BaseScreen) this).drawText(graphics, ((BaseScreen) this).getText(messageId), 88, 104, 17);
                    graphics.setColor(0, 255, 0);
                    graphics.drawRect(0, 84, 175, 40);
                }
                return;
            case 74:
                drawItemList(1);
                ((BaseScreen) this).setFont(fonts);
                ((BaseScreen) this).drawText(graphics, ((BaseScreen) this).getText(iconId), 88, 5, 17);
                ((BaseScreen) this).drawText(graphics, new StringBuffer(String.valueOf(((BaseScreen) this).getText(352))).append(speedB).toString(), 90, 20, 20);
                if (messageTime > 0) {
                    messageTime--;
                    graphics.setColor(0);
                    graphics.fillRect(0, 84, 176, 40);
                    ((BaseScreen) this).drawText(graphics, ((BaseScreen) this).getText(messageId), 88, 104, 17);
                    graphics.setColor(0, 255, 0);
                    graphics.drawRect(0, 84, 175, 40);
                }
                return;
            case 77:
                drawOverview();
                return;
            case 3:
            case 54:
            case 53:
                ((BaseScreen) this).setFont(fonts);
                ((BaseScreen) this).drawText(graphics, ((BaseScreen) this).getText(iconId), 88, 20, 17);
                drawChoices();
                return;
            case 89:
                ((BaseScreen) this).setFont(fonts);
                drawItemPanel();
                // row is iconId less one, so iconId 1 shows countA out of 9.
                int row = iconId - 1;
                switch (row) {
                    case 0:
                        ((BaseScreen) this).drawText(graphics, new StringBuffer().append(countA).append("/9").toString(), 90, 35, 20);
                        break;
                    case 1:
                        ((BaseScreen) this).drawText(graphics, new StringBuffer().append(countB).append("/9").toString(), 90, 35, 20);
                        break;
                    case 3:
                        ((BaseScreen) this).drawText(graphics, new StringBuffer().append(countC).append("/5").toString(), 90, 35, 20);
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
                            ((BaseScreen) this).drawText(graphics, new StringBuffer().append(timers[4 + (row - 7)] + extra).append("/").append(Assets.Limits[row - 7][1]).toString(), 90, 35, 20);
                            break;
                        } else {
                            ((BaseScreen) this).drawText(graphics, new StringBuffer("0/").append(Assets.Limits[row - 7][1]).toString(), 90, 35, 20);
                            break;
                        }
                }
                ((BaseScreen) this).drawText(graphics, ((BaseScreen) this).getText(352), 5, 30, 20);
                ((BaseScreen) this).drawText(graphics, new StringBuffer().append(speedB).toString(), 18, 30, 20);
                ((BaseScreen) this).drawText(graphics, ((BaseScreen) this).getText(353), 5, 40, 20);
                ((BaseScreen) this).drawText(graphics, new StringBuffer().append(cost).toString(), 35, 40, 20);
                if (messageTime > 0) {
                    messageTime--;
                    graphics.setColor(0);
                    graphics.fillRect(0, 84, 176, 40);
                    drawTextBox(messageId, 146, 3, 89, 17, true);
                    graphics.setColor(0, 255, 0);
                    graphics.drawRect(0, 84, 175, 40);
                }
                return;
            case 73:
                if (lastItem == -1) {
                    ((BaseScreen) this).drawText(graphics, ((BaseScreen) this).getText(0), 88, 100, 17);
                }
                drawItemList(165);
                graphics.setColor(255, 255, 204);
                ((BaseScreen) this).setFont(fonts);
                ((BaseScreen) this).drawText(graphics, ((BaseScreen) this).getText(iconId), 88, 20, 17);
                ((BaseScreen) this).drawText(graphics, new StringBuffer(String.valueOf(((BaseScreen) this).getText(351))).append(speedA).toString(), 25, 50, 20);
                if (messageTime > 0) {
                    messageTime--;
                    graphics.setColor(0);
                    graphics.fillRect(0, 84, 176, 40);
                    ((BaseScreen) this).drawText(graphics, ((BaseScreen) this).getText(messageId), 88, 104, 17);
                    graphics.setColor(0, 255, 0);
                    graphics.drawRect(0, 84, 175, 40);
                }
                return;
            case 117:
                graphics.setColor(255, 255, 204);
                ((BaseScreen) this).drawText(graphics, ((BaseScreen) this).getText(iconId), 88, 20, 17);
                ((BaseScreen) this).drawText(graphics, new StringBuffer(String.valueOf(((BaseScreen) this).getText(609))).append(":").append(bossZ).append("/").append(baseHp + bonusHp).toString(), 90, 114, 17);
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
            initSheet(3072);
            ((BaseScreen) this).setSheetLoaded(3072, true);
        }
        if (spriteSheets[2] == null) {
            spriteSheets[2] = ResourceLoader.loadSprites(4099);
            initSheet(4096);
            ((BaseScreen) this).setSheetLoaded(4096, true);
        }
        if (spriteSheets[13] == null) {
            spriteSheets[13] = ResourceLoader.loadSprites(9217);
            initSheet(9216);
            ((BaseScreen) this).setSheetLoaded(9216, true);
        }
        if (spriteSheets[4] == null) {
            spriteSheets[4] = ResourceLoader.loadSprites(5121);
            initSheet(5120);
            ((BaseScreen) this).setSheetLoaded(5120, true);
        }
        // This runs after the four checks even when nothing was loaded.
        ResourceLoader.clearCache(null);
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // drawMenuList
    ////////////////////////////////////////////////////////////////////////////////////////
    public final void drawMenuList() {
        ((BaseScreen) this).setFont(fonts);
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
            if (screenState != -3 && screenState != 127) {
                label = ((BaseScreen) this).getText(item);
            } else {
                // In states -3 and 127 labels come from the strings table instead of getText, so
                // every id drawn there through label must be at least 669. frameCounter2 selects
                // the row.
                label = strings[frameCounter2][item - 669];
            }
            if (item == selectedIndex) {
                graphics.setColor(14069323);
                graphics.drawRect(5, baseY + rowShift + (item - this.firstItem) * 13 - 1, 166, 10);
            }
            // level2 shows arrows for the directions it can still move: both between 2 and 99,
            // only "<" at 100, only ">" at 1. Outside 1..100 the label is left bare.
            if (item == 60) {
                if (level2 > 1 && level2 < 100) {
                    label = new StringBuffer(String.valueOf(label)).append(" < ").append(level2).append(" >").toString();
                } else if (level2 == 100) {
                    label = new StringBuffer(String.valueOf(label)).append(" < ").append(level2).toString();
                } else if (level2 == 1) {
                    label = new StringBuffer(String.valueOf(label)).append(" ").append(level2).append(" >").toString();
                }
            }
            // These rows ignore label and append the text for altMode or menuMode, counted from id
            // 77. In states -3 and 127 they still come from getText.
            if (item == 61 || item == 675) {
                ((BaseScreen) this).drawText(graphics, new StringBuffer(String.valueOf(((BaseScreen) this).getText(item))).append(" ").append(((BaseScreen) this).getText(77 + altMode)).toString(), 88, baseY + (item - this.firstItem) * 13, 17);
            } else if (item == 62 || item == 676) {
                ((BaseScreen) this).drawText(graphics, new StringBuffer(String.valueOf(((BaseScreen) this).getText(item))).append(((BaseScreen) this).getText(77 + menuMode)).toString(), 88, baseY + (item - this.firstItem) * 13, 17);
            } else {
                ((BaseScreen) this).drawText(graphics, label, 88, baseY + rowShift + (item - this.firstItem) * 13, 17);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // drawItemList
    ////////////////////////////////////////////////////////////////////////////////////////
    public final void drawItemList(int textBase) {
        ((BaseScreen) this).setFont(fonts);
        // The bound is inclusive, so pageSize + 1 rows are drawn, and itemOrder needs an entry at
        // firstItem + pageSize. Each entry is a text offset from textBase.
        for (short item = this.firstItem; item <= this.firstItem + pageSize; item++) {
            String label = ((BaseScreen) this).getText(textBase + itemOrder[item]);
            if (item == selectedIndex) {
                graphics.setColor(14069323);
                graphics.drawRect(4, baseY + (item - this.firstItem) * 13 - 1, 170, 10);
            }
            ((BaseScreen) this).drawText(graphics, label, 6, baseY + (item - this.firstItem) * 13, 20);
        }
    }

}
