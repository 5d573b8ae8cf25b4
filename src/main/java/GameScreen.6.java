/**
 * Holds the player, targeting and command state for one screen. posX, posY and slots[..][2..3] are
 * 8.8 fixed point. The entities and level.entityTable coordinates are whole pixels and are shifted
 * left by 8 wherever they meet fixed-point values.
 */
public class GameScreen extends BaseScreen implements Updatable, Drawable, Listener, Tickable, Selectable, Assets {
   public byte menuMode = 0;
   public int frameCount = 0;
   public int firstLine = 0;
   public boolean paused;
   public boolean isBlocked;
   public int lastHit = -1;
   public Level level;
   public int actionTimer = 0;
   public boolean actionFlag;
   public int pendingAction = -1;
   public byte blinkTimer2;
   public int mode;
   public long startTime;
   public int messageTimer2 = 0;
   public int phaseTimer = -2;
   public boolean isMoving;
   public boolean isAttacking;
   public int centerX2;
   public int centerY2;
   public Sprite[][] spriteSheets;
   // position in 8.8 fixed point
   public int posX = 0;
   public int posY = 0;
   public byte facing = 0;
   public byte actionState = 0;
   public short energy2 = 0;
   public short countdown = -1;
   public boolean[] flags3 = new boolean[8];
   public short[] timers = new short[16];
   public byte selection = -1;
   public byte attackStyle = -1;
   public byte dirC = -1;
   public int zoneX = 0;
   public int zoneY = 0;
   public int zoneW = 0;
   public int zoneH = 0;
   public boolean hasCarried = false;
   public byte[] queue2 = new byte[15];
   public byte queueSize = 0;
   public byte bonus = 0;
   public short maxHealth = 100;
   public short currentRow = -1;
   public byte defaultAnim = 0;
   public boolean isReady = false;
   public int activeSlot2 = -1;
   public boolean attacking = false;
   public boolean airborne = false;
   private boolean carrying = false;
   public int forcedTarget = -1;
   public int aimX = 0;
   public int aimY = 0;
   public boolean aiming = false;
   public boolean hasTarget2 = false;
   public short focusId = 0;
   public byte cursorIndex = 0;
   public short activeIndex = -1;
   public int hitX = 0;
   public int hitY = 0;
   public short minRangeA = 0;
   public short maxRangeA = 0;
   public short minRangeB = 0;
   public short maxRangeB = 0;
   public byte countdown2 = 0;
   public short stepDx = 0;
   public short stepDy = 0;
   public byte nearCount = 0;
   public short[] nearList = new short[18];
   public byte listCount = 0;
   public short[][] pathTable = new short[12][3];
   public short limitX = 0;
   public short limitY = 0;
   public byte scrollMode = 0;
   public byte inventoryMode = 0;
   public byte activeZone = 0;
   public int pendingX = -1;
   public int pendingY = -1;
   public short lockCount = -1;
   public byte hasWait = 0;
   public byte mode2 = 0;
   public boolean grounded = true;
   public byte groundTimer = 3;
   public short hitZone = -1;
   public short focusIndex = -1;
   public byte hitCount = 0;
   public boolean canMove = true;
   public byte action = 0;
   public int menuIndex = 0;
   public short[][] entities;
   public short entryCount = 0;
   private short comboId = -1;
   private byte comboTimer = 0;
   public int cursorIcon = 1;
   public int overlayIcon = 1;
   public byte alertMode = 0;
   public int gameMode = 1;
   public int blockTile = 0;
   public int gridTop = 0;
   public byte hdrA;
   public byte[] bufferA;
   public boolean frozenOrigin;
   public int[][] slots;
   public int viewX;
   public int viewY;
   public int frameCounter2;

   public void restartLevel() {
      this.comboId = -1;
      this.comboTimer = 0;
      this.closeMenu();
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
         this.flags3[6] = false;
      }

      this.hasWait = 0;
      this.menuIndex = -1;
      this.action = 0;
      this.airborne = false;
      this.canMove = true;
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
      this.energy2 = this.maxHealth;
      this.actionState = 0;
      this.activeZone = this.defaultAnim;
      this.lastHit = -1;
      this.isReady = false;
      if (this.selection < 0 && this.flags3[3]) {
         this.selection = 3;
         this.dirC = 3;
         this.attackStyle = 3;
      }

      // Only the first type 26 entity is reset, and the mode test is the same on every pass.
      for(short i = 0; i < this.entryCount; ++i) {
         if (this.entities[i][4] == 26 && this.gameMode == 2 && this.actionFlag) {
            this.entities[i][2] = 0;
            this.selection = 3;
            this.dirC = 3;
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
         this.mode2 = 0;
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
      this.isMoving = false;
      this.isAttacking = false;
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
      this.countdown = -1;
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
      if (this.energy2 > 0) {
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
            // outside states 6, 13 and 14 takes the first reachable slot in queue2.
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

                  idx = this.queue2[i];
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
                     this.measureSprite(this.spriteSheets[spriteSheetIndex[this.level.entityTable[this.focusId][0]]], 75 + this.focusId, this.level.entityTable[this.focusId][2], this.level.entityTable[this.focusId][3], 0, bounds);
                     this.aimX = this.level.entityTable[this.focusId][2] + (bounds[2] >> 1);
                     this.aimY = this.level.entityTable[this.focusId][3] - (bounds[3] >> 1) - 5;
                     this.aiming = true;
                     this.hasTarget2 = true;
                  }

               }
            } else {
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
                  // entry passes canReachEntity. Entries marked -1 always fail that test.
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
      boolean flag = false;
      int y = Listener.SpriteData[this.facing][2];
      int ty = this.posY >> 8;
      if (y == 1 || y == 0) {
         // The hand's y offset is added only for directions 0 and 1.
         ty += handOffsets[y][this.selection * 2 + 1];
      }

      // An entity's reach box is 20 by 20 and sits above its base point (y - 20).
      if (index != -1 && this.entities[index][2] != 1 && this.entities[index][4] != 26 && this.isInZone(this.entities[index][0], this.entities[index][1] - 20, 20, 20) && !this.traceLine(this.entities[index][0], this.entities[index][1], this.posX >> 8, ty, 4, 0) && !this.findEntityHit(this.posX, ty << 8, this.entities[index][0] << 8, this.entities[index][1] << 8, -1, -1, -1, -1, -1, -1, -1)) {
         flag = true;
      }

      return flag;
   }

   public boolean canReachSlot(int index) {
      boolean flag = false;
      int y = Listener.SpriteData[this.facing][2];
      int ty = this.posY >> 8;
      if (y == 1 || y == 0) {
         ty += handOffsets[y][this.selection * 2 + 1];
      }

      if (index != -1 && this.isInZone(this.slots[index][2] >> 8, this.slots[index][3] >> 8, 10, 10) && !this.traceLine(this.slots[index][2] >> 8, this.slots[index][3] >> 8, this.posX >> 8, ty, 4, 0) && !this.findEntityHit(this.posX, ty << 8, this.slots[index][2], this.slots[index][3], -1, -1, -1, -1, -1, -1, -1)) {
         flag = true;
      }

      return flag;
   }

   public boolean canAttackUnit(int index) {
      boolean flag = false;
      // In gameMode 2 a unit whose [17] is 14 can never be attacked.
      if (this.gameMode == 2 && index != -1 && this.level.entityTable[index][17] == 14) {
         return false;
      } else {
         int y = Listener.SpriteData[this.facing][2];
         int ty = this.posY >> 8;
         if (y == 1 || y == 0) {
            ty += handOffsets[y][this.selection * 2 + 1];
         }

         if (index != -1 && this.level.entityTable[index][4] != 0 && this.level.entityTable[index][4] != 0 && this.level.entityTable[index][4] != 32 && this.level.entityTable[index][0] < 12 && this.isInAttackRange(index) && !this.traceLine(this.level.entityTable[index][2], this.level.entityTable[index][3], this.posX >> 8, ty, 4, 0) && this.level.entityTable[index][0] != 12 && !this.findEntityHit(this.posX, ty << 8, this.level.entityTable[index][2] << 8, this.level.entityTable[index][3] << 8, -1, -1, -1, -1, -14, -1, -1)) {
            flag = true;
         }

         return flag;
      }
   }

   public final boolean isInAttackRange(int index) {
      int[] rect = new int[4];
      this.measureSprite(this.spriteSheets[spriteSheetIndex[this.level.entityTable[index][0]]], 75 + index, this.level.entityTable[index][2], this.level.entityTable[index][3], 0, rect);
      int tx = this.level.entityTable[index][2] + (rect[2] >> 1);
      int ty = this.level.entityTable[index][3] - (rect[3] >> 1) - 5;
      if (!this.isInsideRect(tx, ty, this.zoneX, this.zoneY, this.zoneW, this.zoneH)) {
         return false;
      } else {
         int y = Listener.SpriteData[this.facing][2];
         int sy = this.posY >> 8;
         if (y == 1 || y == 0) {
            sy += handOffsets[y][this.selection * 2 + 1];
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
      boolean flag = x > this.zoneX && x + width < this.zoneX + this.zoneW && y > this.zoneY && y + height < this.zoneY + this.zoneH;
      if (!flag) {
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
            if (this.isObstructed(x >> 8, y >> 8)) {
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
      // windows span about 32 degrees and widen to about 92 when menuMode is 0 or selection is 2.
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
         if (this.menuMode != 0 && this.selection != 2) {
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
         if (this.menuMode != 0 && this.selection != 2) {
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
         if (this.menuMode != 0 && this.selection != 2) {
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
         if (this.menuMode != 0 && this.selection != 2) {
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
      int param5 = targetIndex;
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
         startX = this.centerX2;
         startY = this.centerY2;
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

      // x and y become 8.8 here. param5 keeps the caller's targetIndex, while entityId becomes the
      // owner direction for kinds 1 and 2.
      this.queueCommand(kind, angle, x << 8, y << 8, (short)this.cosScaled(multiplier << 8, angle), (short)this.sinScaled(multiplier << 8, angle), param5, startOffX, startOffY, targetMode, entityId, health, ownerIdFinal, ownerCenterX, ownerCenterY);
   }

}
