import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseScreen implements Updatable, Drawable, Listener, Tickable, Selectable, Assets {

    public Image backImage;
    public Image bottomIcon;
    public Sprite[] fonts;
    public byte screenState = -3;
    public byte lastScreenState = screenState;
    public short selectedIndex = 0;
    public short pageIndex = 0;
    public int frameCount = 0;
    public short lastKey = 0;
    public int firstLine = 0;
    public int stateValue;
    public String alphabet = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public Sprite[] mapSprites;
    public int actionStep;
    public boolean paused;
    public int[][] actionTable;
    public int pendingScore = -1;
    public int popupOffset = 0;
    public byte popupFrames = 0;
    public Level level;
    public byte backdropType = 0;
    public int actionTimer = 0;
    public int pendingAction = -1;
    public int selectedSlot;
    public int[][] fieldRecords;
    public int[][] spawnLinks;
    public int targetId;
    public int goalCount;
    public int mode;
    public boolean busy;
    public int spawnCount;
    public int progress;
    public int pendingPrompt;
    public int lastFlag = -1;
    public int messageTimer2 = 0;
    public boolean alarmOn;
    public int selectedEntry;
    public static int languageId = 0;
    public boolean skipFrame = false;
    public int[] drawData;
    public short[] drawOrder;
    public byte drawCount = 0;
    public Sprite[][] spriteSheets;
    public int playerX = 0;
    public int playerY = 0;
    public byte controlState = 0;
    public short energy2 = 0;
    public short countdown = -1;
    public short strikeId = -1;
    public short[] timers = new short[16];
    public byte selection = -1;
    public byte attackStyle = -1;
    public byte countA = 0;
    public byte countB = 0;
    public short energy = 0;
    public short speedB = 0;
    public byte bonus = 0;
    public short maxHealth = 100;
    public short capacityB = 100;
    public int heldUnit = -1;
    public int aimX = 0;
    public int aimY = 0;
    public boolean aiming = false;
    public boolean hasTarget2 = false;
    public short focusId = 0;
    public short activeIndex = -1;
    public short[][] slotTable = new short[24][7];
    public byte inventoryMode = 0;
    public int pendingX = -1;
    public int pendingY = -1;
    public short lockCount = -1;
    public byte mode2 = 0;
    public boolean grounded = true;
    public byte groundTimer = 3;
    public short focusIndex = -1;
    public short focusTarget = -1;
    public byte hitCount = 0;
    public boolean canMove = true;
    public byte action = 0;
    public int msgCode = 0;
    public short[][] entities;
    public short[][] pathPoints;
    public short lastSwitch = -1;
    public boolean strikePending = false;
    public short strikeUnit = 0;
    private short comboId = -1;
    private byte comboTimer = 0;
    public int cursorIcon = 1;
    public int overlayIcon = 1;
    public byte alertMode = 0;
    public int[][] enemyTable = null;
    public int enemyCount = 0;
    public int gameMode = 1;
    public Graphics graphics;
    public boolean commandReady = false;
    public byte tileSize;
    public byte tileH;
    public int mapCols;
    public int mapHeight;
    public TileMap display;
    public int mapImageId;
    public short[] collisionsA;
    public short[] collisionsB;
    public short[] collisionsC;
    public short[] collisionsD;
    public byte stepXCount = 0;
    public byte stepYCount = 0;
    public byte delaysACount = 0;
    public byte delaysBCount = 0;
    public short scoreDelta = 0;
    public int gridCols = 0;
    public int blockTile = 0;
    public int gridTop = 0;
    public int gridStep = 0;
    public int altItemA = 0;
    public int altItemB = 0;
    public short selectedItem = -1;
    public byte hdrA;
    public byte hdrB;
    public int[][] hitBoxes;
    public byte waveCount;
    public int[] distances;
    public byte[] sampleProducts;
    public byte[] itemList;
    public int itemTotal;
    public int recordIndex;
    public int hitBoxCount;
    public short bonusValue;
    public short bonusLimit;
    public short bonusCounter;
    public byte phase;
    public int pixelX;
    public int bottomBound;
    public int viewX;
    public int viewY;
    public int[][] hotspots;
    public byte hotspotCount;
    public byte iconAlign;
    public int counter;

    public void updateFocus() {
        // Nothing is drawn while a unit is held, when there is no focus, or in control states 13
        // and 14.
        if (heldUnit == -1 && this.focusIndex >= 0 && controlState != 13 && controlState != 14) {
            short targetIndex = this.focusIndex;
            if (gameMode == 2 && targetIndex == level.findUnitOfType(14)) {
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
                    ((BaseScreen) this).drawString(graphics, getString(344), 88 - (((BaseScreen) this).stringWidth(getString(344)) >> 1), 87, 20);
                } else if (level.units[targetIndex][0] > 0 && level.units[targetIndex][0] < 7) {
                    ((BaseScreen) this).drawString(graphics, getString(349), 88 - (((BaseScreen) this).stringWidth(getString(344)) >> 1), 87, 20);
                } else if (level.units[targetIndex][0] == 8) {
                    ((BaseScreen) this).drawString(graphics, getString(350), 88 - (((BaseScreen) this).stringWidth(getString(344)) >> 1), 87, 20);
                } else if (level.units[targetIndex][0] == 7) {
                    ((BaseScreen) this).drawString(graphics, getString(511), 88 - (((BaseScreen) this).stringWidth(getString(344)) >> 1), 87, 20);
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
                byte b6 = 0;
                final int x = 88;
                final int y = 80;

                // Fields 7 to 9 hold up to three entry ids. An entry of -1 is shown as string 0,
                // and both -1 and 0 count as empty.
                for (int i = 7; i < 10; i++) {
                    if (level.units[targetIndex][i] != -1) {
                        if (level.units[targetIndex][i] == 0) b6++;
                        ((BaseScreen) this).drawString(graphics, this.getString(level.units[targetIndex][i]), x + 9 - (((BaseScreen) this).stringWidth(this.getString(level.units[targetIndex][i])) >> 1), y + 10 * (i - 7), 20);
                    } else {
                        b6++;
                        ((BaseScreen) this).drawString(graphics, this.getString(0), x + 9 - (((BaseScreen) this).stringWidth(this.getString(0)) >> 1), y + 10 * (i - 7), 20);
                    }
                }
                // The prompt appears only when at least one of the three entries is not empty.
                if (b6 < 3) {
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
        int tmp = (energy2 * 32) / maxHealth;
        if (energy2 > 0 && tmp <= 0) {
            tmp = 1;
        }
        graphics.fillRect(15, 7, tmp, 7);
        graphics.setColor(0, 0, 255);
        // The blue bar has no 1-pixel minimum, and capacityB must not be 0.
        graphics.fillRect(15, 19, (energy * 32) / capacityB, 7);
        ((BaseScreen) this).setFont(fonts);
        if (countA > 0) {
            ((BaseScreen) this).drawString(graphics, new StringBuffer().append(countA).toString(), 53, 7, 20);
        }
        // The B count is hidden only when mode2 is 1, lockCount is above 0, energy is 0 or less
        // and countB is exactly 1.
        if (countB > 0 && (mode2 != 1 || lockCount <= 0 || energy > 0 || countB != 1)) {
            ((BaseScreen) this).drawString(graphics, new StringBuffer().append(countB).toString(), 53, 15, 20);
        }

        if (pendingScore > -1) {
            graphics.setColor(0);
            // The popup slides down from y = -15 by one pixel per frame until popupOffset reaches
            // 30. After that, pendingScore steps one unit per frame toward speedB.
            graphics.fillRect(73, -15 + (popupOffset), 32, 10);
            graphics.setColor(16776960);
            graphics.drawRect(73, -15 + (popupOffset), 8, 10);
            graphics.drawRect(81, -15 + (popupOffset), 8, 10);
            graphics.drawRect(89, -15 + (popupOffset), 8, 10);
            graphics.drawRect(97, -15 + (popupOffset), 8, 10);
            ((BaseScreen) this).setFont(fonts);
            // Digits are right-aligned in the boxes: ones at x 100, tens at 92, hundreds at 84.
            // For example, 47 is drawn as "4" at 92 and "7" at 98.
            if (pendingScore < 10) {
                ((BaseScreen) this).drawString(graphics, new StringBuffer().append(pendingScore).toString(), 100, -13 + (popupOffset), 20);
            } else if (pendingScore >= 10 && pendingScore < 100) {
                ((BaseScreen) this).drawString(graphics, new StringBuffer().append(pendingScore / 10).toString(), 92, -13 + (popupOffset), 20);
                ((BaseScreen) this).drawString(graphics, new StringBuffer().append(pendingScore % 10).toString(), 98, -13 + (popupOffset), 20);
            } else if (pendingScore >= 100) {
                ((BaseScreen) this).drawString(graphics, new StringBuffer().append((pendingScore / 100)).toString(), 84, -13 + (popupOffset), 20);
                ((BaseScreen) this).drawString(graphics, new StringBuffer().append((pendingScore / 10 % 10)).toString(), 92, -13 + (popupOffset), 20);
                ((BaseScreen) this).drawString(graphics, new StringBuffer().append((pendingScore % 100 % 10)).toString(), 100, -13 + (popupOffset), 20);
            }
            if (pendingScore >= speedB) {
                // The post-increment means the popup closes on the 21st frame counted once
                // pendingScore has reached speedB. The count can start while the popup is still
                // sliding.
                if ((popupFrames++) == 20) {
                    popupFrames = 0;
                    pendingScore = -1;
                    popupOffset = 0;
                }
            }
            if (popupOffset < 30) {
                ++popupOffset;
            } else {
                if (pendingScore < speedB) {
                    ++pendingScore;
                } else if (pendingScore > speedB) --pendingScore;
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
            ((BaseScreen) this).drawSprite(graphics, this.spriteSheets[15], 10240, 0 + selection, 8, yPos, 0);
            if (attackStyle < 3) {
                ((BaseScreen) this).drawString(graphics, ((BaseScreen) this).getText(425 + attackStyle), 25, yPos + 2, 20);
            } else if (attackStyle == 3) {
                ((BaseScreen) this).drawString(graphics, ((BaseScreen) this).getText(375), 25, yPos + 2, 20);
            }
        } else {
            ((BaseScreen) this).drawSprite(graphics, this.spriteSheets[15], 10240, 0 + selection, 8, yPos, 0);
            ((BaseScreen) this).drawString(graphics, new StringBuffer(String.valueOf(bonus)).append(" / ").append(timers[attackStyle]).toString(), 25, yPos + 2, 20);
            if (attackStyle > 3) {
                if (attackStyle < 10) {
                    ((BaseScreen) this).drawString(graphics, ((BaseScreen) this).getText(651 + (attackStyle - 4)), 55, yPos + 2, 20);
                    // The second text line is skipped when the first line is one of these
                    // localized names. Because the match is on the exact strings, changing those
                    // texts brings the second line back.
                    if (!((BaseScreen) this).getText(651 + (attackStyle - 4)).equals("Proyectiles de ametralladora") && !((BaseScreen) this).getText(651 + (attackStyle - 4)).equals("Munitions pour mitrailleuse") && !((BaseScreen) this).getText(651 + (attackStyle - 4)).equals("Proiettili per la mitragliatrice") && !((BaseScreen) this).getText(651 + (attackStyle - 4)).equals("MG-Munition")) {
                        ((BaseScreen) this).drawString(graphics, ((BaseScreen) this).getText(657 + (attackStyle - 4)), 55, yPos + 2 + 8, 20);
                    }
                } else {
                    ((BaseScreen) this).drawString(graphics, ((BaseScreen) this).getText(8 + (attackStyle - 4)), 55, yPos + 2, 20);
                }
            }
        }

    }

    public void drawSprites() {
        // Each draw record in drawData starts at the offset held in drawOrder and uses fields +0
        // x, +1 y, +2 sheet index, +3 frame or entity index, +4 and +5 draw arguments, and +6
        // kind, where nonzero means drawFrame and zero means drawSprite.
        int tmp = 0, tmp2 = 0, tmp3 = 0;
        for (byte i = 0; i < drawCount; ++i) {
            short tmp4 = drawOrder[i];
            if (drawData[tmp4 + 6] != 0) {
                ((BaseScreen) this).drawFrame(graphics, spriteSheets[drawData[tmp4 + 2]], drawData[tmp4 + 3], drawData[tmp4] - viewX, drawData[tmp4 + 1] - viewY, drawData[tmp4 + 5]);
                // The strike effect is drawn right after the first sheet-0 record and is then
                // cleared, so it is drawn at most once per frame and sits above that record but
                // below later ones.
                if (strikePending) {
                    if (drawData[tmp4 + 2] == 0) {
                        ((BaseScreen) this).drawSprite(graphics, this.spriteSheets[entities[strikeUnit][10]], getEffectFrame(entities[strikeUnit][10]), entities[strikeUnit][5], entities[strikeUnit][0] - viewX, entities[strikeUnit][1] - viewY, 0);
                        strikePending = false;
                    }
                }
            } else if (drawData[tmp4 + 6] == 0) {
                // Field +3 is both the frame and, for sheet 2, the row in entities. For sheets 2
                // and 3 the frame drawn comes from getEffectFrame instead.
                tmp = tmp3 = drawData[tmp4 + 3];
                if (drawData[tmp4 + 2] == 2 || drawData[tmp4 + 2] == 3) {
                    tmp3 = getEffectFrame(drawData[tmp4 + 2]);
                }
                ((BaseScreen) this).drawSprite(graphics, spriteSheets[drawData[tmp4 + 2]], tmp3, drawData[tmp4 + 4], drawData[tmp4] - viewX, drawData[tmp4 + 1] - viewY, drawData[tmp4 + 5]);
                if (drawData[tmp4 + 2] == 2) {
                    switch (entities[tmp][4]) {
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

        // in-game screen
        if (screenState == 50) {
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
                ((BaseScreen) this).drawSprite(graphics, mapSprites, 18432, 0, level.markerX - viewX, (level.markerY - viewY), 0);
            }
            drawHealthBars();


            if (aiming) {
                if (hasTarget2) {
                    if (focusId < itemTotal) {
                        if (this.level.units[focusId][5] > 0) {
                            int[] aint = new int[4];
                            ((BaseScreen) this).getFrameBounds(spriteSheets[Updatable.SHEET_BY_TYPE[level.units[focusId][0]]], 75 + focusId, this.level.units[focusId][2], this.level.units[focusId][3], 0, aint);
                            ((BaseScreen) this).drawSprite(graphics, this.spriteSheets[14], 1025, 3, this.level.units[focusId][2] + (aint[2] >> 1) - this.viewX, this.level.units[focusId][3] - this.viewY, 0);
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
            if (controlState != 14 && controlState != 13 && commandReady && countdown != -1 && countdown < 60 && action < 1) {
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
                    ((BaseScreen) this).drawString(graphics, this.getString(42), 176 - ((BaseScreen) this).stringWidth(((BaseScreen) this).getText(42)), 200, 20);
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

        if (lastScreenState != screenState) {
            lastScreenState = screenState;
            frameCount = 0;
            lastKey = 0;
            setupState();
        }

        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        ((BaseScreen) this).setFont(fonts);

        if (screenState >= 0) {
            switch (backdropType) {
                case 0:
                    graphics.setColor(3287826);
                    graphics.fillRect(0, 0, 176, 208);
                    break;
                case 1:
                    graphics.setColor(3287826);
                    graphics.fillRect(0, 0, 176, 208);

                    break;
                case 2:
                    graphics.setColor(9264189);
                    graphics.fillRect(0, 0, 176, 208);

                    break;

                case 4:
                    graphics.setColor(3287826);
                    graphics.fillRect(0, 0, 176, 208);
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
            fonts = Resources.loadSprites(1029);
            String str = "";
            switch (languageId) {
                case 0:

                    str = "Please Wait...";
                    break;
                case 1:
                    str = "Attendez SVP...";
                    break;
                case 2:
                    str = "Attendere...";
                    break;
                case 3:
                    str = "Bitte warten...";
                    break;
                case 4:
                    str = "Un momento, por favor...";
                    break;
                default:
                    break;
            }

            // The Spanish text is longer, so it starts further left.
            if (languageId == 4) {
                ((BaseScreen) this).drawString(graphics, str, 43, 104, 20);
            } else {
                ((BaseScreen) this).drawString(graphics, str, 63, 104, 20);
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
                    ((BaseScreen) this).drawString(graphics, getString(0), 88, 104 + i * 11, 17);
                } else {
                    ((BaseScreen) this).drawString(graphics, getString(1 + entities[id][6 + i]), 88, 104 + i * 11, 17);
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
        collisionsA = null;
        collisionsB = null;
        collisionsC = null;
        collisionsD = null;
        stepXCount = 0;
        stepYCount = 0;
        delaysACount = 0;
        delaysBCount = 0;
        slotTable = null;
        slotTable = new short[24][7];
        hotspots[0][2] = 0;
        hdrA = -1;
        hdrB = 0;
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
        sampleProducts = new byte[30];
        itemList = new byte[60];
        int[] fontIds = {8199, 11265};
        hitBoxCount = 0;
        recordIndex = 0;
        messageTimer2 = 0;
        lastFlag = -1;
        progress = 0;

        ((BaseScreen) this).loadResources(fontIds[gameMode - 1]);
        Resources.clearCache(null);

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
    }

    /**
     * setTileImage must run first, because this uses mapImageId, tileSize and tileH. Map size in
     * pixels is columns times tile size, for example 20 * 16 = 320.
     */
    public void initMap(int mapCols, int mapHeight) {
        this.mapCols = mapCols;
        this.mapHeight = mapHeight;
        display = TileMap.create(176, 208);
        display.setup(mapCols, mapHeight, Resources.getImage(mapImageId), tileSize, tileH);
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
                }
                break;
            case 151:
                collisionsB = null;
                // Each collision entry takes two shorts, so the array length is twice the count.
                collisionsB = new short[value * 2];
                break;
            case 152:
                collisionsA = null;
                collisionsA = new short[value * 2];
                break;
            case 153:
                collisionsD = null;
                collisionsD = new short[value * 2];
                break;
            case 154:
                collisionsC = null;
                collisionsC = new short[value * 2];
                break;
            case 192:
                if (value != 0) {
                    hitBoxes = null;
                    hitBoxes = new int[value][3];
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
                hdrB = (byte) value;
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


}
