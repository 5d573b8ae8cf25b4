/**
 * Per-frame game screen for one player character: tool selection, loading, attacks, carrying,
 * movement and goal tracking. Positions posX and posY are fixed point with 8 fractional bits, so
 * 5120 is pixel 20.
 */
public class GameScreen extends BaseScreen
  implements Updatable, Drawable, Listener, Tickable, Selectable, Assets
{
  public AudioPlayer menu;
  public byte state = -3;
  public byte mode = 0;
  public short pageIndex = 0;
  public int frameCount = 0;
  public byte[] codeTableA;
  public int currentSlot;
  public boolean paused;
  public byte lastScreen;
  public int pendingScore = -1;
  public Level level;
  public int pendingAction = -1;
  public int[][] fieldRecords;
  public int[][] spawnLinks;
  public int animState;
  public int goalCount;
  public boolean busy;
  public int spawnCount;
  public int counter;
  public int pendingPrompt;
  public long startTime;
  public int lastFlag = -1;
  public byte pickupType = 0;
  public int pickupValue = 0;
  public boolean alarmOn;
  public static int goalIndexA;
  public static int goalIndexB;
  public static int stageFlag;
  public int[] queue;
  public int activeSlot;
  public int levelOffset;
  public boolean[] flags;
  public boolean isAttacking;
  public int goalX;
  public int goalY;
  public int goalW;
  public int goalH;
  public int log = 0;
  public boolean hasTarget = false;
  public short targetId2 = -1;
  public boolean dirty = false;
  public int centerX2;
  public int centerY2;
  public int[] bounds = new int[4];
  public Sprite[][] spriteSheets;
  public int posX = 0;
  public int posY = 0;
  public byte facing = 0;
  public byte actionState = 0;
  public int airTime = 0;
  public byte animIndex = 0;
  public short energy2 = 0;
  public short countdown = -1;
  public short currentSlot2 = -1;
  public short pendingDelay = -1;
  public short limit = 155;
  public boolean blocked = false;
  public byte facingFlip = -1;
  public boolean[] flags3 = new boolean[8];
  public boolean[] collected = new boolean[17];
  public short[] timers = new short[16];
  public byte selection = -1;
  public byte attackStyle = -1;
  public byte lastSelection = -1;
  public byte dirC = -1;
  public boolean pendingThrow = false;
  public byte countA = 0;
  public byte countB = 0;
  public short energy = 0;
  public byte prevTool = 0;
  public byte prevSlot = 0;
  public boolean hasCarried = false;
  public short speedB = 0;
  public byte bonus = 0;
  public byte slotIndex = 0;
  public short maxHealth = 100;
  public short capacityB = 100;
  public boolean grabbing = false;
  public byte facing2 = 0;
  public boolean lockedAim = false;
  public boolean isReady = false;
  public short damageTaken = 0;
  public boolean autoFire = false;
  private boolean carrying = false;
  public int forcedTarget = -1;
  public boolean aiming = false;
  public boolean hasTarget2 = false;
  public short activeIndex = -1;
  public byte countdown2 = 0;
  public short stepDx = 0;
  public short stepDy = 0;
  public byte actionTicks = 0;
  public short cooldown = 0;
  public boolean initialized = true;
  public byte toolAHolds = 0;
  public byte toolBHolds = 0;
  public byte actorCount = 0;
  public byte stage2 = -1;
  public short[][] animFrames = new short[24][7];
  public byte activeZone = 0;
  public short lockCount = -1;
  public byte hasWait = 0;
  public byte mode2 = 0;
  public short hitZone = -1;
  public short focusIndex = -1;
  public byte hitCount = 0;
  public short bonusTimer = 0;
  public byte action = 0;
  public short[][] entities;
  public short entryCount = 0;
  public short lastStaticIndex = -1;
  public short lastKey3 = -1;
  public byte alertMode = 0;
  public int gameMode = 1;
  public boolean commandReady = false;
  public String debugText = " ";
  public short bonusFlag = 0;
  public int gridCols = 0;
  public int blockTile = 0;
  public byte hdrB;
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
      initLevel();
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
              if (this.flags3[i]) {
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
          if (this.flags3[idx]) {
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
        this.dirC = 3;
        refreshSprite();
      } else if (this.toolBHolds++ == 0) {
        // Coming from group A (0..2), restore dirC or pick the first owned item in 3..7. Otherwise
        // cycle within 3..7.
        if (this.selection > -1 && this.selection < 3) {
          if (this.dirC == -1) {
            for (byte i = 3; i <= 7; i++) {
              if (this.flags3[i]) {
                this.selection = i;
                this.attackStyle = i;
                this.dirC = i;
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
            this.selection = this.dirC;
            this.attackStyle = this.dirC;
            if (this.dirC > 3) {
              this.attackStyle = (byte) (4 + (this.dirC - 4) * 3);
            }
          }
        } else {
          selectNextItem((byte) 3, (byte) 7);
        }
        refreshSprite();
      } else if (this.toolBHolds > 5) {
        byte count = 0;
        for (byte i = 3; i <= 7; i++) {
          if (this.flags3[i]) {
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
    } else if (checkAction(12) && this.countA > 0 && this.energy2 < this.maxHealth) {
      if (this.pendingAction == 94) {
        this.pendingAction = -1;
      }
      this.countA--;
      heal(70);
      this.isAttacking = false;

      if (hasFlag(6)) {
        restoreEnergy(10);
      }
      if (hasFlag(9)) {
        heal(14);
      }
      this.toolAHolds = 0;
      this.toolBHolds = 0;
      releaseSlot(14);
    } else if (checkAction(13) && this.selection > 3) {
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
        byte previousIndex = this.slotIndex;
        this.slotIndex++;
        if (this.slotIndex > 2) {
          this.slotIndex = 0;
        }
        byte var5 = 0;
        // The offset is zero only when the search is back on the starting sub-slot. Only then does
        // the amount already loaded in bonus count as available.
        if (this.attackStyle == this.attackStyle + (this.slotIndex - previousIndex))
        {
          var5 = this.bonus;
        }
        // skip sub-slots that have nothing left to load
        while (this.timers[this.attackStyle + (this.slotIndex - previousIndex)] + var5 <= 0) {
          this.slotIndex++;
          if (this.slotIndex > 2) {
            this.slotIndex = 0;
          }
          if (this.attackStyle == this.attackStyle + (this.slotIndex - previousIndex))
          {
            var5 = this.bonus;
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

      releaseSlot(15);
      this.toolAHolds = 0;
      this.toolBHolds = 0;
    } else {
      this.toolAHolds = 0;
      this.toolBHolds = 0;
    }
    if (!this.initialized) {
      releaseSlot(16);
    }
    checkAction(6);
    checkAction(7);
    boolean isZeroPressed = pressed(this.codeTableA[8]);
    // Key codes 8 and 21 are interchangeable for this action. Whichever one codeTableA[8] holds,
    // the other is accepted too.
    if (!isZeroPressed && this.codeTableA[8] == 8) {
      isZeroPressed = pressed((byte) 21);
    }
    if (!isZeroPressed && this.codeTableA[8] == 21) {
      isZeroPressed = pressed((byte) 8);
    }
    checkAction(11);
    boolean pressed = checkAction(15);
    boolean isOkPressed = checkAction(14);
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
      isFirePressed();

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
          // Special command codes come from countdown, and only when commandReady is set.
          // Otherwise index stays -1 and the default branch runs.
          if (this.commandReady) {
            index = this.countdown;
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
            this.pickupType = (byte) this.entities[this.currentSlot2][11];
            this.pickupValue = this.entities[this.currentSlot2][12];
            this.stage2 = 0;
            break;
          case 33:
            if (this.entities[this.currentSlot2][6] == -1)
            {
              this.state = 73;
              this.pageIndex = -1;
              break;
            }
            if (this.entities[this.currentSlot2][6] > -1) {
              canUse((short) (byte) (21 + this.entities[this.currentSlot2][6]), (short) 0);
              this.entities[this.currentSlot2][6] = -50;
              // Entities up to lastStaticIndex are marked -111 in column 9 once handled. Cases 52
              // and 55 check this mark so they do not run twice.
              if (this.currentSlot2 <= this.lastStaticIndex) {
                this.entities[this.currentSlot2][9] = -111;
              }
            }
            break;
          case 34:
            // A value of -50 in column 6 marks the entity as already used. The reward is granted
            // only while speedB is below 500.
            if (this.entities[this.currentSlot2][6] != -50 && this.speedB < 500) {
              this.pendingScore = this.speedB;
              grantReward(this.entities[this.currentSlot2][9]);
              this.entities[this.currentSlot2][9] = 0;
              this.entities[this.currentSlot2][6] = -50;
            }
            break;
          case 36:
          case 37:
          case 38:
            int size = 0;
            if (size == 0) {
              // The first press only sets alertMode. Later presses try the three keys in columns 6
              // to 8, and each one accepted is cleared to -1.
              if (this.alertMode == 0) {
                this.alertMode = 1;
                break;
              }
              if (this.entities[this.currentSlot2][6] != -50) {
                int count2 = 0;
                int count3 = 0;
                int count4 = 0;
                if (canUse(this.entities[this.currentSlot2][6], this.currentSlot2)) {
                  count2 = 1;
                  this.entities[this.currentSlot2][6] = -1;
                }
                if (canUse(this.entities[this.currentSlot2][7], this.currentSlot2)) {
                  count3 = 1;
                  this.entities[this.currentSlot2][7] = -1;
                }
                if (canUse(this.entities[this.currentSlot2][8], this.currentSlot2)) {
                  count4 = 1;
                  this.entities[this.currentSlot2][8] = -1;
                }
                // The entity is marked used only when all three keys succeed in the same press.
                if (count2 != 0 && count3 != 0 && count4 != 0)
                {
                  this.entities[this.currentSlot2][6] = -50;
                  this.alertMode = 0;
                  this.lastKey3 = -1;
                }
              }
            }
            break;
          case 52:
            if (this.currentSlot2 <= this.lastStaticIndex && this.entities[this.currentSlot2][9] != -111)
            {
              this.entities[this.currentSlot2][9] = -111;
              this.animState = 0;
              this.busy = true;
              this.lastFlag = 229;
              removeItem(228);
              addItem(229);
              this.lastKey3 = -1;
              this.counter = 2;
            }
            break;
          case 55:
            if (this.currentSlot2 <= this.lastStaticIndex) {
              if (this.entities[this.currentSlot2][9] != -111 && this.entities[this.currentSlot2][9] != -112)
              {
                this.entities[this.currentSlot2][9] = -111;
                queueAction(4, 0);
                this.lastKey3 = -1;
                this.animState = 9;
                this.counter = 10;
                this.busy = true;
                break;
              }
              // The second stage of case 55 needs the first stage's -111 mark, the alarm already
              // raised, and the linked level object (column 8) in state 0 or 32.
              if (this.entities[this.currentSlot2][9] == -111
                  && (this.level.objects[this.level.findIndex(this.entities[this.currentSlot2][8])][4] == 0
                      || this.level.objects[this.level.findIndex(this.entities[this.currentSlot2][8])][4] == 32)
                  && this.alarmOn)
              {
                this.entities[this.currentSlot2][9] = -112;
                this.lastFlag = 237;
                removeItem(236);
                this.lastKey3 = -1;
                this.busy = true;
                queueAction(4, 13);
                this.counter = 9;
                this.animState = 0;
              }
            }
            break;
          default: {
            if (index != -1 && this.currentSlot2 != -1) {
              if (this.entities[this.currentSlot2][3] == 0) {
                if (this.entities[this.currentSlot2][4] == 51) {
                  if (!this.collected[this.entities[this.currentSlot2][6]]) {
                    this.collectedCount++;
                    this.collected[this.entities[this.currentSlot2][6]] = true;
                    boostStat((byte) this.entities[this.currentSlot2][6]);
                    this.entities[this.currentSlot2][2] = 1;
                    clearSelection();
                  }
                  break;
                }
                if (canUse(this.entities[this.currentSlot2][4], this.currentSlot2)) {
                  this.entities[this.currentSlot2][2] = 1;
                  clearSelection();
                  break;
                }
                startMessage(this.entities[this.currentSlot2][4]);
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
                // stored value of 17 after the subtraction is a reward gated by speedB being below
                // 500.
                if (this.level.objects[this.focusIndex][7] - 1 == 17) {
                  if (this.speedB < 500) {
                    this.pendingScore = this.speedB;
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
                  if (this.speedB < 500) {
                    this.pendingScore = this.speedB;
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
                  if (this.speedB < 500) {
                    this.pendingScore = this.speedB;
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
            // locked for 20 frames. mode2 0 reloads the item, and mode2 1 below reloads energy for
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
                this.mode2 = 0;
              }
              break;
            }
            if (this.selection >= 0 && this.selection < 3 && this.energy < this.capacityB && this.countB > 0)
            {
              if (this.pendingAction == 105) {
                this.pendingAction = -1;
              }
              this.lockCount = 20;
              this.hasWait = 1;
              this.mode2 = 1;
            }
            break;
          }
          }
        }

        releaseSlot(17);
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
          releaseSlot(18);
        }
        // Firing is allowed only with something to fire: selection 3 always, 0 or 1 with energy, 2
        // with energy while aiming, a carried entity, or a group B item with a loaded amount.
        if (this.selection == 3 || this.selection > -1 && this.selection < 2 && this.energy > 0
            || this.energy > 0 && this.selection == 2 && this.aiming || this.actionState == 13
            || this.selection > 3 && this.attackStyle != -1 && this.bonus > 0)
        {
          // SpriteData column 2 is the base direction 0..3. Sideways shots start 10 or 15 pixels
          // ahead and are raised by the per-item offset in stepDeltas.
          int num = SpriteData[this.facing][2];
          int xx = this.posX >> 8;
          int yy = this.posY >> 8;
          int lineY = yy;
          int dis = 0;
          switch (num)
          {
          case 0:
            yy = lineY += stepDeltas[num][this.selection * 2 + 1];
            xx -= 10;
            dis = 2;
            break;
          case 1:
            yy = lineY += stepDeltas[num][this.selection * 2 + 1];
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

          this.targetId2 = -1;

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
        int look1 = tileAt((this.posX >> 8) + hitBoxes[move][0], (this.posY >> 8) + hitBoxes[move][1]);
        int look2 = tileAt((this.posX >> 8) + hitBoxes[move][2], (this.posY >> 8) + hitBoxes[move][3]);
        // shiftHorizontal above is used only to probe the tiles at the turned position. The
        // position is restored here, and the turn is committed further down only if both probes
        // pass.
        this.posX = originalX;
        this.posY = originalY;
        if (!this.blocked && move != this.facing) {
          // Tile values above gridCols are impassable in every direction. blockTile stops only the
          // directions above 3.
          if (move > 3 && (look1 == this.blockTile || look2 == this.blockTile) || look1 > this.gridCols || look2 > this.gridCols) {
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
          int look3 = -1;
          if (this.facing > 3 && this.facing < 12) {
            if (SpriteData[this.facing][2] != 0 && SpriteData[this.facing][2] != 1) {
              if (SpriteData[this.facing][2] == 2 || SpriteData[this.facing][2] == 3)
              {
                look3 = tileAt((this.posX >> 8) + hitBoxes[this.facing][0], (this.posY >> 8) + (hitBoxes[this.facing][1] + hitBoxes[this.facing][3]) / 2);
              }
            } else {
              look3 = tileAt((this.posX >> 8) + (hitBoxes[this.facing][0] + hitBoxes[this.facing][2]) / 2, (this.posY >> 8) + hitBoxes[this.facing][1]);
            }
          }

          // The step is allowed when both foot probes and the centre probe (look3) are within
          // gridCols and no enemy is hit. For directions above 3, neither probe may be blockTile
          // either.
          if ((this.facing <= 3 && move <= 3 || ahead1 != this.blockTile && ahead2 != this.blockTile) && ahead1 <= this.gridCols && ahead2 <= this.gridCols && look3 <= this.gridCols && !checkEnemyHit())
          {
            if (ahead1 != this.blockTile && ahead2 != this.blockTile) {
              if (this.pendingDelay != -1 && this.entities[this.pendingDelay][2] != 1) {
                short[] var31 = new short[5];
                getFrameBox(var31, getEffectFrame(this.entities[this.pendingDelay][10]), this.entities[this.pendingDelay][5], 0);
                int varx = 1;
                if (this.entities[this.pendingDelay][3] == 11 && this.entities[this.pendingDelay][2] == 6) {
                  varx = 0;
                }
                int range = 10;
                if (this.facing > 7 && this.facing < 12) {
                  range = 15;
                }
                if (varx != 0 && intersects(var31[0] + this.entities[this.pendingDelay][0], var31[1] + this.entities[this.pendingDelay][1], var31[2], var31[3], (footX >> 8) + offsets[this.facing][0], (footY >> 8) - 8 + offsets[this.facing][1], range, 8)) {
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

        this.airTime = SpriteData[this.facing][3];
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
      if (this.dirty && this.bonusFlag != -1 && this.gameMode == 1 && this.activeZone == 2 && this.flags3[0]
          && this.energy <= 0 && this.countB == 0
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
        int var32;
        if (this.facing == 1)
          var32 = tileAt((this.posX >> 8) - 13, (this.posY >> 8) - 4);
        else {
          var32 = tileAt((this.posX >> 8) + 13, (this.posY >> 8) - 4);
        }

        int look1 = tileAt((this.posX >> 8) + hitBoxes[this.facing][0], (this.posY >> 8) + hitBoxes[this.facing][1]);

        int look2 = tileAt((this.posX >> 8) + hitBoxes[this.facing][2], (this.posY >> 8) + hitBoxes[this.facing][3]);

        if (this.blocked && var32 != this.blockTile && look1 != this.blockTile && look2 != this.blockTile)
        {
          this.blocked = false;
        }

        refreshSprite();
      }

      if (this.actionState != 0 && this.actionState != 13 && move == this.facing) {
        isFirePressed();
        // Post-increment: no movement on the first walking frame (log 0). After that, each frame
        // moves by the SpriteData step, shifted into the 8-bit fixed-point position.
        if (this.log++ > 0 && !this.blocked) {
          this.grabbing = true;
          this.posX += SpriteData[this.facing][0] << 8;
          this.posY += SpriteData[this.facing][1] << 8;
        }
        int look1 = tileAt((this.posX >> 8) + hitBoxes[this.facing][0], (this.posY >> 8) + hitBoxes[this.facing][1]);

        int look2 = tileAt((this.posX >> 8) + hitBoxes[this.facing][2], (this.posY >> 8) + hitBoxes[this.facing][3]);

        int look3 = -1;
        if (this.facing > 3 && this.facing < 12) {
          if (SpriteData[this.facing][2] != 0 && SpriteData[this.facing][2] != 1) {
            if (SpriteData[this.facing][2] == 2 || SpriteData[this.facing][2] == 3)
            {
              look3 = tileAt((this.posX >> 8) + hitBoxes[this.facing][0], (this.posY >> 8) + (hitBoxes[this.facing][1] + hitBoxes[this.facing][3]) / 2);
            }
          } else {
            look3 = tileAt((this.posX >> 8) + (hitBoxes[this.facing][0] + hitBoxes[this.facing][2]) / 2, (this.posY >> 8) + hitBoxes[this.facing][1]);
          }
        }

        // A direction above 3 that runs into blockTile has its step undone and walking stops. Only
        // directions 0..3 go on to moveStep.
        if (this.log > 1 && this.facing > 3 && (look1 == this.blockTile || look2 == this.blockTile)) {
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
        if (this.log > 1 && this.facing < 4 && (look2 == this.blockTile || look1 == this.blockTile || this.blocked))
        {
          moveStep(look1, look2, true);
        }

        if (this.blocked) {
          int hitTile = 0;
          int var32;
          if (this.facing == 1)
            var32 = tileAt((this.posX >> 8) - 13, (this.posY >> 8) - 4);
          else {
            var32 = tileAt((this.posX >> 8) + 13, (this.posY >> 8) - 4);
          }

          if (var32 != this.blockTile && look1 != this.blockTile && look2 != this.blockTile)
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
        if (!this.blocked && look1 > this.gridCols || look2 > this.gridCols || look3 > this.gridCols)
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

        this.airTime = SpriteData[this.facing][3];
        syncRoomOffset();
        refreshSprite();
      }

      if (this.carrying) {
        alignHeldItem();
      }
      int xx = this.posX >> 8;
      int yy = this.posY >> 8;
      // Zone rectangles are the even rows of animFrames, from 0 to hdrB * 2. For example, hdrB 3
      // checks rows 0, 2, 4 and 6. activeZone stores the row index, not the zone number.
      for (byte i = 0; i <= this.hdrB * 2; i += 2) {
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
      if (this.gameMode == 2 && this.flags3[2] && !this.level.debrisShown && this.level.checkDebris())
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
          int w;
          int h;
          // spawnLinks row: x, y, goal index, length, orientation (0 is a horizontal strip of
          // height 10, otherwise a vertical strip of width 10), then an armed flag. The player box
          // tested is 20 by 32 ending at the feet.
          if (this.spawnLinks[i][4] == 0) {
            w = this.spawnLinks[i][3];
            h = 10;
          } else {
            w = 10;
            h = this.spawnLinks[i][3];
          }
          if (intersects(this.spawnLinks[i][0], this.spawnLinks[i][1], w, h, this.posX >> 8, (this.posY >> 8) - 32, 20, 32) && this.spawnLinks[i][5] == 1)
          {
            if (this.spawnLinks[i][2] == 0 && this.animState == -1) {
              this.animState = this.spawnLinks[i][2];
              this.spawnLinks[i][5] = 0;
              this.lastFlag = 225;
              addItem(225);
              this.busy = true;
            }

            this.animState = this.spawnLinks[i][2];
          }
        }
        break;
      case 2:
        for (int i = 0; i < this.spawnCount; i++) {
          int w;
          int h;
          if (this.spawnLinks[i][4] == 0) {
            w = this.spawnLinks[i][3];
            h = 10;
          } else {
            w = 10;
            h = this.spawnLinks[i][3];
          }
          if (intersects(this.spawnLinks[i][0], this.spawnLinks[i][1], w, h, this.posX >> 8, (this.posY >> 8) - 32, 20, 32))
          {
            if (this.spawnLinks[i][2] == 7) {
              if (this.counter == 3 || this.counter == 5 || this.counter == 7)
              {
                this.busy = true;
                this.animState = this.spawnLinks[i][2];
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

      if (this.goalCount != 0 && this.animState != -1) {
        int xx3 = 0;
        int yy3 = 0;
        switch (this.gameMode) {
        case 1:
          if (this.animState == 4) {
            break;
          }

          // fieldRecords row: x, y, counter value to apply (0 means none), length and orientation.
          // The crossing depth is fixed at 25.
          if (this.fieldRecords[this.animState][4] == 0) {
            if (isInsideRect(xx, yy, this.fieldRecords[this.animState][0], this.fieldRecords[this.animState][1], this.fieldRecords[this.animState][3], 25))
            {
              if (this.animState == 5)
              {
                this.busy = false;
              }
              if (this.animState == 1 && this.counter != 4)
              {
                this.busy = true;
                this.lastFlag = 226;
                addItem(226);
              }

              if (this.fieldRecords[this.animState][2] != 0) {
                if (this.counter == 0) {
                  this.counter = this.fieldRecords[this.animState][2];
                  this.lastFlag = 438;
                  removeItem(225);
                  this.busy = false;
                  this.animState = -1;
                } else if (this.counter == 1) {
                  this.counter = this.fieldRecords[this.animState][2];
                }
              }
              if (this.animState == 0) {
                this.animState = 7;
                this.busy = true;
              } else if (this.goalCount > this.animState && this.animState != 5)
              {
                this.animState++;
              }
            }
          }
          else if (isInsideRect(xx, yy, this.fieldRecords[this.animState][0], this.fieldRecords[this.animState][1], 25, this.fieldRecords[this.animState][3]))
          {
            if (this.fieldRecords[this.animState][2] != 0) {
              if (this.counter == 0) {
                this.counter = this.fieldRecords[this.animState][2];
                this.lastFlag = 438;
                removeItem(225);
                this.busy = false;
                this.animState = -1;
              } else if (this.counter == 1) {
                this.counter = this.fieldRecords[this.animState][2];
              } else {
                this.counter = this.fieldRecords[this.animState][2];
                this.lastFlag = 438;
              }
            }

            if (this.animState == 0) {
              this.animState = 7;
              this.busy = true;
            } else if (this.animState == 3 && this.counter == 2) {
              this.animState = 5;
            } else if (this.goalCount > this.animState) {
              if (this.animState == 6) {
                this.animState = 2;
              } else {
                this.animState++;
              }
            }
          }
          break;
        case 2:
          if (this.fieldRecords[this.animState][4] == 0) {
            this.goalX = this.fieldRecords[this.animState][0];
            this.goalY = this.fieldRecords[this.animState][1];
            this.goalW = this.fieldRecords[this.animState][3];
            this.goalH = 25;
            if (isInsideRect(xx, yy, this.fieldRecords[this.animState][0], this.fieldRecords[this.animState][1], this.fieldRecords[this.animState][3], 25))
            {
              if (this.animState == 1 && this.counter >= 10)
              {
                // Counter 10 or more at goal 1 branches on the owned items in flags3 slots 1 and
                // 2.
                System.out.println("hello in incinerate 111111");
                if (this.flags3[1]) {
                  if (this.flags3[2]) {
                    this.animState = 2;
                  } else {
                    this.animState = 15;
                  }
                }
                else
                {
                  this.animState = 11;
                }
              } else {
                if (this.fieldRecords[this.animState][2] != 0) {
                  this.counter = this.fieldRecords[this.animState][2];
                }
                if (this.animState == 7) {
                  if (this.counter == 3) {
                    this.animState = 2;
                    this.busy = true;
                  } else if (this.counter == 5) {
                    this.animState = 3;
                    this.busy = true;
                  } else if (this.counter == 7) {
                    this.animState = 4;
                    this.busy = true;
                  } else if ((this.counter == 15 || this.counter == 16 || this.counter == 17) && !this.flags3[1])
                  {
                    this.animState = 15;
                    this.busy = true;
                  }
                } else if (this.animState == 5 && this.counter == 9) {
                  this.animState = 0;
                  this.busy = true;
                  this.animState = -1;
                } else if (this.animState == 9) {
                  this.animState = -1;
                  this.busy = false;
                } else if (this.animState == 12 || this.animState == 17) {
                  System.out.println("in incinerate 12   ");
                } else if (this.goalCount > this.animState) {
                  this.animState++;
                }
              }

              System.out.println("currentGoalIndex =" + this.animState);
              System.out.println("goalCompleted =" + this.counter);
            }
          }
          else
          {
            this.goalX = this.fieldRecords[this.animState][0];
            this.goalY = this.fieldRecords[this.animState][1];
            this.goalW = 25;
            this.goalH = this.fieldRecords[this.animState][3];
            if (isInsideRect(xx, yy, this.fieldRecords[this.animState][0], this.fieldRecords[this.animState][1], 25, this.fieldRecords[this.animState][3]))
            {
              if (this.animState == 2) {
                int val = 0;
                boolean val3 = false;
                // queue holds at most 10 entries and ends at the first -1. The scan stops item 230
                // from being added again while 230 or 233 is already queued.
                for (byte j = 0; j < 10 && this.queue[j] != -1; j++) {
                  if (this.queue[j] == 230 || this.queue[j] == 233) {
                    val3 = true;
                    break;
                  }
                }

                // Item 230 is queued only when it is not already queued and no debris has been
                // destroyed yet.
                if (!val3 && this.level.debrisDestroyed == 0) {
                  this.lastFlag = 230;
                  addItem(230);
                }
                if (this.fieldRecords[this.animState][2] != 0) {
                  this.counter = this.fieldRecords[this.animState][2];
                }
                if (this.flags3[2]) {
                  System.out.println("debrisDestroyed....11=" + this.level.debrisDestroyed);
                  if (this.level.debrisDestroyed > 0) {
                    System.out.println("debrisDestroyed....2222=" + this.level.debrisDestroyed);
                    this.busy = true;
                    this.animState = 3;
                  } else {
                    System.out.println("debrisDestroyed....34444=" + this.level.debrisDestroyed);
                    this.busy = false;
                    this.animState = -1;
                  }
                }
                else {
                  this.animState = 10;
                  this.busy = true;
                }
              }
              else if (this.animState != 7) {
                if ((this.animState == 0 || this.animState == 4) && this.counter == 9)
                {
                  this.animState = 8;
                  this.busy = true;
                } else if (this.animState == 5 && this.counter == 10) {
                  this.animState = 9;
                  this.busy = true;
                } else {
                  if (this.animState == 3) {
                    this.busy = false;
                  }
                  if (this.fieldRecords[this.animState][2] != 0) {
                    this.counter = this.fieldRecords[this.animState][2];
                  }
                  if (this.animState == 10 && this.flags3[1]) {
                    this.animState = 15;
                  }
                  if (this.goalCount > this.animState) {
                    System.out.println("incinerate   4444 ");
                    this.animState++;
                  }
                }
              }
              System.out.println("currentGoalIndex =" + this.animState);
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
        else if (this.entities[this.targetId2][4] == 75 && this.entities[this.targetId2][6] == 1 && this.entities[this.targetId2][2] == 0)
        {
          this.bonusFlag = -1;
          spawnEffect(getEffectType(this.entities[this.targetId2][10]), getEffectFrame(this.entities[this.targetId2][10]), this.entities[this.targetId2][8]);
          this.startTime = 0L;
          this.entities[this.targetId2][2] = 5;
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

      if (isFirePressed() && holdCount == 0 && (this.selection != 5 || this.pendingThrow)) {
        // A projectile leaves only on the animation frame given by throwFrame: frame 1 for
        // selections 4 and 5, otherwise frame 3.
        if (this.pendingThrow && getAnimFrame(0) == throwFrame && this.selection != 3 && this.selection != 2 && this.selection != 0)
        {
          this.pendingThrow = false;
          int var10 = this.attackStyle + 1;

          if (this.selection == 1 || this.selection == 0) {
            drainEnergy(25);
          }

          // Each shot uses one loaded unit. At zero the slot is released and no further shots are
          // armed.
          if (this.attackStyle > 3) {
            this.bonus--;
            if (this.bonus == 0) {
              this.pendingThrow = false;
              releaseSlot(22);
            }
          }

          if (!this.hasTarget) {
            if (this.aiming) {
              issueCommand(var10, this.posX >> 8, this.posY >> 8, 1, -1);
            }
            else
              issueCommand(var10, this.posX >> 8, this.posY >> 8, 0, -1);
          }
        }
      } else {
        if (this.selection == 2 && this.aiming) {
          String oldText = this.debugText;
          this.debugText = oldText + "5 ";
          startPull();
          clearSelection();
          releaseSlot(19);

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

            dropEntity(this.activeIndex);
            removeEntity(this.activeIndex);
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
            this.mode2 = 0;
          }
          releaseSlot(20);
        } else if (this.selection == 3) {
          this.actionState = 0;
          releaseSlot(21);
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
        if (this.currentSlot2 == -1 || this.entities[this.currentSlot2][3] != 18) {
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
          this.entities[this.currentSlot2][2] = 1;
          this.startTime = 0L;
        }

        this.pendingThrow = false;
      }
      break;
    }
    case 3:
      if (!isFirePressed()) {
        this.actionState = 0;
        refreshSprite();
      }
      break;
    case 4:
      if (!isFirePressed()) {
        closeMenu();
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
          this.bonusTimer = 200;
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
      this.bonusTimer = 0;
      drainEnergy(10);
      this.actionState = 8;
      // Throwing the carried entity always costs 10 energy and marks the entity with state 1.
      releaseSlot(26);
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
      if (!isFirePressed()) {
        this.actionState = 0;
        this.carrying = false;
        refreshSprite();
      }
      break;
    case 9:
      if (!isFirePressed()) {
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
      if (!isFirePressed()) {
        this.actionState = 0;
        refreshSprite();
      }
      break;
    default:
      break;
    }
    computeSpriteBounds(this.spriteSheets[0], 0, this.posX >> 8, this.posY >> 8, this.airTime, this.bounds);
    this.centerX2 = this.bounds[0] + this.bounds[2] / 2;
    this.centerY2 = this.bounds[1] + this.bounds[3] / 2;

    // Scroll while walking has lasted more than two frames, or when a 20 by 20 box around the
    // sprite centre is outside the view.
    if (this.log > 2 || !isInView(this.centerX2 - 10, this.centerY2 - 10, 20, 20)) {
      updateScroll();
    }
  }

}
