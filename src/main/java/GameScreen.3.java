public class GameScreen extends BaseScreen implements Updatable, Drawable, Listener, Tickable, Selectable, Assets {
	private static final int MAX_CAPACITY = 500;

	public Level level;
	public int pendingAction = -1;
	public int animState;
	public boolean busy;
	public int counter;
	public short[] slotKinds;
	public byte fadeStep = 4;
	public byte lastDir = -1;
	public byte freezeCount = 0;
	public Sprite[][] spriteSheets;
	/**
	 * Positions are fixed point with 8 fractional bits, so posX >> 8 is the pixel and 9 * 256 is a
	 * 9-pixel move.
	 */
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
	public boolean blocked = false;
	public boolean[] flags3 = new boolean[8];
	public short[] timers = new short[16];
	public byte selection = -1;
	public byte attackStyle = -1;
	public byte hurtTimer = 0;
	public short energy = 0;
	public byte prevSlot = 0;
	public short speedB = 0;
	public byte bonus = 0;
	public byte chargeTimer = 0;
	public short maxHealth = 100;
	public short capacityB = 100;
	public boolean grabbing = false;
	public boolean lockedAim = false;
	public boolean holding = false;
	public byte holdKind = 0;
	public byte holdIndex = 0;
	public boolean attacking = false;
	public short recoveryTimer = 0;
	public byte verticalSpeed = 0;
	public boolean airborne = false;
	private boolean carrying = false;
	public int forcedTarget = -1;
	public short focusId = 0;
	public short activeIndex = -1;
	public short homeX = 0;
	public short homeY = 0;
	public short offsetX = 0;
	public short offsetY = 0;
	public byte actorCount = 0;
	public short[][] animFrames = new short[24][7];
	public short[][] pathTable = new short[12][3];
	public short limitX = 0;
	public short limitY = 0;
	public byte scrollMode = 0;
	public byte inventoryMode = 0;
	public byte stepDx2 = 0;
	public byte stepDy2 = 1;
	public byte activeZone = 0;
	public boolean grounded = true;
	public byte groundTimer = 3;
	public short focusIndex = -1;
	public short focusTarget = -1;
	public short bonusTimer = 0;
	public short[][] entities;
	public byte lastPhase;
	public short lastSwitch = -1;
	public int gameMode = 1;
	public int carry;
	public String debugText = " ";
	public short[] collisionsA;
	public short[] collisionsB;
	public byte pathCount;
	public byte[] actorIds;
	public boolean frozenOrigin;
	public int frameCounter2;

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
				animState = 6;
			}
			else if (activeZone == 6) {
				animState = 1;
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
				if (this.animState == 1 || this.animState == 8) {
					this.animState = 0;
				}
			}
			else if (this.activeZone == 2) {
				if ((this.animState == 6 && this.counter == 8) || this.animState == 9) {
					System.out.println("nextTeleport 11111" + activeZone);
					this.animState = 5;
					this.busy = true;
				}
			}
			else if (this.activeZone == 4) {
				this.facing = 1;
				syncNeeded = true;
				if ((this.animState == 5 || this.animState == 8)
						&& (this.counter == 8 || this.counter == 9)) {
					System.out.println("nextTeleport 22222" + activeZone);
					this.animState = 4;
					this.busy = true;
				}
			}
			else if (this.activeZone == 14) {
				if ((this.animState == 2 || this.animState == 3 || (this.animState >= 11 && this.animState <= 15))
						&& this.busy) {
					System.out.println("nextTeleport 333333" + activeZone);
					this.animState = 1;
				}
				if (this.animState == 4 && this.busy) {
					System.out.println("helllo pat.r ");
					this.animState = 5;
				}
				syncNeeded = true;
				this.facing = 2;
			}
			else if (this.activeZone == 8) {
				if ((this.counter == 15 || this.counter == 16 || this.counter == 17)
						&& !this.flags3[2]) {
					System.out.println("nextTeleport 444444" + activeZone);
					this.animState = 15;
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
		repaintScreen(27);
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

	public void shiftHorizontal(int param) {
		switch (facing) {
		case 0x08:
		case 0x09:
		case 0x00:
		case 0x0C:
			if (param == 1) {
				posX += 2304; // 9 * 256
			} else if (param == 2 || param == 3) {
				posX += 1536; // 6 * 256
			}
			break;
		case 0x0B:
		case 0x0A:
		case 0x01:
		case 0x0D:
			if (param == 0) {
				posX += -9 * 256;
			} else if (param == 2 || param == 3) {
				posX += -3 * 256;
			}
			break;
		case 0x06:
		case 0x07:
		case 0x02:
		case 0x0F:
			if (param == 0) {
				posX += -6 * 256;
			} else if (param == 1) {
				posX += 3 * 256;
			}
			break;
		case 0x03:
		case 0x04:
		case 0x05:
		case 0x0E:
			if (param == 0) {
				posX += -6 * 256;
			} else if (param == 1) {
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
	public boolean isClear(int x, int y, int w, int h) {
		for (byte i = 0; i < actorCount; i++) {
			byte actor = actorIds[i];
			if (level.actors[actor][0] < 12 || level.actors[actor][4] == 0) {
				continue;
			}
			int[] bounds = new int[4];
			getFrameBoundsAt(spriteSheets[SheetIndex[level.actors[actor][0]]],
					75 + actor, level.actors[actor][2], level.actors[actor][3], 0, bounds);
			// The anchor test also counts an actor whose anchor is inside the rectangle even when
			// its frame bounds miss.
			if (intersects(bounds[0], bounds[1], bounds[2], bounds[3],
					x, y, w, h) || isInsideRect(level.actors[actor][2],
					level.actors[actor][3], x, y, w, h)) {
				return false;
			}
		}
		return true;
	}
		
	// true when an active actor overlaps the player's hit box; remembers the enemy that was hit
	public boolean checkEnemyHit() {
		boolean z = false;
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
				z = true;
				if (level.actors[actor][0] < 12) {
					forcedTarget = actor;
				}
			}
			if (z) {
				return z;
			}
		}
		return z;		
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
						collisionsA[holdIndex], collisionsA[holdIndex + 1] - 10,
						40, 40)) {
					holding = false;
				}
			} else {
				if (!isInsideRect(
						(posX >> 8) + 5,
						posY >> 8,
						collisionsB[holdIndex], collisionsB[holdIndex + 1] - 10,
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
		if (energy2 == maxHealth) {
			return false;
		}
		energy2 += amount;
		if (energy2 > maxHealth) {
			energy2 = maxHealth;
		}
		return true;
	}

	public void restoreEnergy(int v) {
		energy += v;
		if (energy > capacityB) {
			energy = capacityB;
		}
	}

	public void addSpeed(int v) {
		// Message 17 shows when the cap was already reached before adding, and the value still
		// ends at 500.
		if (speedB >= MAX_CAPACITY) {
			startMessage(17);
		}

		speedB += v;

		if (speedB > MAX_CAPACITY) {
			speedB = MAX_CAPACITY;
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
		// energy2 only drops while grounded is false. A hit then sets grounded again unless
		// actionState is 3 or 4, so a following hit costs nothing until grounded is cleared
		// elsewhere.
		if (!grounded) {
			energy2 -= damageBase;
		}

		hurtTimer = 10;
		if (actionState != 4 && actionState != 3) {
			if (!grounded) {
				grounded = true;
				groundTimer = 3;
			}
		}
		if (energy2 <= 0) {
			// State 4 is entered only once, so input is disabled and the selection is cleared a
			// single time.
			if (actionState != 4) {
				recoveryTimer = 0;
				attacking = false;
				bonusTimer = 0;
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
				energy2 = 0;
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
				// Amounts 19 to 22 take FixedDamage entries 0 to 3 and skip the table formula.
				if (amount >= 19 && amount <= 22) {
					level.actors[target][5] -= FixedDamage[amount - 19];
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
		this.countdown = id;
		this.currentSlot2 = position;
	}

	public void clearPending() {
		currentSlot2 = -1;
		countdown = -1;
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
			airTime = SpriteData[facing][3];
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
	
}
