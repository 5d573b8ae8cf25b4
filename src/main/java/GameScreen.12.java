public class GameScreen extends BaseScreen implements Updatable, Drawable, Listener, Tickable, Selectable, Assets {
	public Controller controller;
	public Level level;
	public int animState;
	public boolean busy;
	public int counter;
	public long startTime;
	public int lastFlag = -1;
	public int flags2 = 0;
	public boolean targetLocked = false;
	public short targetId2 = -1;
	public boolean shotFinished = false;
	public byte fadeStep = 4;
	public Sprite[][] spriteSheets;
	public int posX = 0;
	public int posY = 0;
	public byte actionState = 0;
	public byte attackTimer = 0;
	public byte chargeTimer2 = 0;
	public int effectCounter;
	public int foundIndex;
	public int hitX = 0;
	public int hitY = 0;
	public short homeX = 0;
	public short homeY = 0;
	public short offsetX = 0;
	public short offsetY = 0;
	public byte nearCount = 0;
	private byte comboTimer = 0;
	public byte[] bufferA;
	public short[][] entities;
	private short comboId = -1;
	public int gameMode = 1;
	public short luckCounter = 0;
	public int[][] slots;
	public int[] slotIndex = new int[75];
	public byte slotCount = 0;
	public int auxIndex;

	public void runCommands() {
		boolean effectActive = false;
		boolean attackActive = false;
		boolean chargeActive = false;
		int[] bounds = new int[10];
		for (int l = 0; l < 16; l++) {
			int[] cmd = this.slots[l];
			if (cmd[0] != 0) {
				int firstInt = cmd[0];
				switch (firstInt) {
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
						byte fi = -2;
						boolean mark10 = false;
						// positions are fixed point, 8 fractional bits
						int oldX = cmd[2];
						int oldY = cmd[3];
						int newX = oldX + cmd[4];
						int newY = oldY + cmd[5];
						this.hitX = newX;
						this.hitY = newY;
						boolean mark11 = false;
						// traceLine works in whole pixels and, on a wall hit, leaves the clipped
						// end point in hitX/hitY as pixels, which is shifted back into fixed point
						// here.
						if (traceLine(oldX >> 8, oldY >> 8, newX >> 8, newY >> 8, 4, 2)) {
							mark10 = true;
							mark11 = true;
							newX = this.hitX << 8;
							newY = this.hitY << 8;
						}
						boolean mark12 = false;
						this.foundIndex = 0;
						if (findEntityHit(oldX, oldY, newX, newY, firstInt, cmd[9], cmd[11], cmd[11], cmd[12], cmd[13], cmd[14])) {
							mark12 = true;
							int ent = this.foundIndex;
							if (firstInt == 1 && this.entities[ent][4] == 75) {
								if (this.entities[ent][6] == 1 && this.entities[ent][2] == 0) {
									this.comboId = -1;
									this.comboTimer = 0;
									this.luckCounter = -1;

									playAnimation(getEffectType(this.entities[ent][10]), getEffectFrame(this.entities[ent][10]),
											this.entities[ent][8]);
									this.startTime = 0L;
									this.entities[ent][2] = 5;
								}
							} else if (firstInt == 3) {
								if (cmd[7] == 20) {
									if (this.entities[ent][3] == 18) {
										this.entities[ent][2] = 1;
										this.level.stage = 1;
										if (this.level.stage == 1) {
											this.level.stage = 2;
											this.level.actors[level.findActor(14)][16] = 2;
											this.level.setAction(level.findActor(14),
													36);
											playAnimation(75 + level.findActor(14),
													this.level.getSheet(level
															.findActor(14)),
													16 + this.level.getAnimBase(level.findActor(14))
															+ this.level.actors[level
															.findActor(14)][16]);
										}
										if (this.gameMode == 2) {
											this.lastFlag = 234;
											removeItem(230);
											removeItem(231);
											removeItem(232);
											removeItem(233);
											this.animState = 3;
											this.busy = true;
											this.counter = 5;
										}
									}
								}
							}
							mark10 = true;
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
							byte fm = this.bufferA[i];
							if (fm != cmd[6] && this.level.actors[fm][4] != 0) {
								boolean mark13 = false;
								// After an entity was hit, cmd[12] decides which actors are still
								// tested against it. Case 0 skips actors with a smaller x than the
								// entity, 1 a larger x, 2 a larger y and 3 a smaller y.
								switch (cmd[12]) {
									case 0:
										if (mark12 && this.level.actors[fm][2] < this.entities[this.foundIndex][0]) {
											mark13 = true;
										}
										break;
									case 1:
										if (mark12 && this.level.actors[fm][2] > this.entities[this.foundIndex][0]) {
											mark13 = true;
										}
										break;
									case 2:
										if (mark12 && this.level.actors[fm][3] > this.entities[this.foundIndex][1]) {
											mark13 = true;
										}
										break;
									case 3:
										if (mark12 && this.level.actors[fm][3] < this.entities[this.foundIndex][1]) {
											mark13 = true;
										}
										break;
								}
								if (!mark13) {
									getSpriteBounds(this.spriteSheets[Updatable.SHEET_INDEX[this.level.actors[fm][0]]], 75 + fm, this.level.actors[fm][2], this.level.actors[fm][3], 0, bounds);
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
										if (firstInt == 13 || firstInt == 22
												|| (firstInt == 3 && cmd[7] == 20)) {
											spawnEffect(18, this.level.actors[fm][2] + 15,
													this.level.actors[fm][3] - 25, 8 + effectCounter);
											playAnimation(8 + effectCounter++, 9216, 0);
										}
										fi = fm;
										damageEntity(fi, firstInt);
										mark10 = true;
										break;
									}
								}
							}
						}
						// DAMAGE is indexed by firstInt - 19, so a shot that can reach the player
						// (cmd[8] == 2) must have a type of at least 19; in this branch only 19
						// and 22 qualify.
						if (cmd[8] == 2) {
							getSpriteBounds(this.spriteSheets[0], 0, this.posX >> 8, this.posY >> 8, 0, bounds);
							if (segmentsCross(bounds[0], bounds[1], bounds[0], bounds[1] + bounds[3], oldX >> 8, oldY >> 8, newX >> 8,
									newY >> 8)
									|| segmentsCross(bounds[0] + bounds[2], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3], oldX >> 8,
									oldY >> 8, newX >> 8, newY >> 8)
									|| segmentsCross(bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1], oldX >> 8, oldY >> 8, newX >> 8,
									newY >> 8)
									|| segmentsCross(bounds[0], bounds[1] + bounds[3], bounds[0] + bounds[2], bounds[1] + bounds[3], oldX >> 8,
									oldY >> 8, newX >> 8, newY >> 8)) {
								fi = -1;
								takeDamage(Assets.DAMAGE[firstInt - 19], true);
								mark10 = true;
							}
						}
						// A type 1 shot that hit no entity draws a trail from its origin (cmd[1],
						// cmd[6]) in pieces of 12 pixels. A distance of 84 gives 7 pieces; beyond
						// 5 pieces the first ones near the origin are skipped, and the count is
						// capped at 30.
						if (!mark12 && firstInt == 1) {
							int step = 0;
							advanceAnimation(25 + cmd[7], this.flags2);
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
						if (mark11 && firstInt != 1) {
							mark10 = true;
							spawnEffect(18, newX, newY, 8 + effectCounter);
							if (firstInt == 13 || firstInt == 22 || (firstInt == 3 && cmd[7] == 20)) {
								// The 50 by 50 blast box is centred on the impact; checkHits adds
								// 25 back to trace its line of sight from that centre.
								checkHits(fi, (newX >> 8) - 25, (newY >> 8) - 25, 50, 50, firstInt);
								playAnimation(8 + effectCounter++, 9216, 0);
							} else {
								playAnimation(8 + effectCounter++, 9216, 21);
							}
						} else {
							cmd[2] = newX;
							cmd[3] = newY;
						}
						// Any hit frees the slot.
						if (mark10) {
							releaseSlot(l);
							if (!mark11 && firstInt == 13 || firstInt == 22
									|| (firstInt == 3 && cmd[7] == 20)) {
								spawnEffect(18, newX, newY, 8 + effectCounter);
								checkHits(fi, (newX >> 8) - 25, (newY >> 8) - 25, 50, 50, firstInt);
								playAnimation(8 + effectCounter++, 9216, 0);
							}
							if (firstInt == 22) {
								// l is below 16, so the byte cast keeps its value.
								clearProjectile((short) (byte) (l));
							} else if (firstInt == 1) {
								this.shotFinished = true;
								if (this.actionState == 9) {
									this.actionState = 0;
									this.refreshSprite();
								}
							}

						} else {
							if (firstInt == 3) {
								this.drawSprite(cmd[2] >> 8, cmd[3] >> 8, 2, cmd[6], cmd[7], 0, 0);
							} else if (firstInt == 2) {
								chargeActive = true;
								int xofs = 0;
								int yofs = 0;
								if (cmd[9] == 0 || cmd[9] == 1) {
									xofs = cmd[10];
									yofs = cmd[11];
								}
								advanceAnimation(50 + cmd[7], this.flags2);
								drawSprite((cmd[2] >> 8) - xofs, (cmd[3] >> 8) - yofs, 13, 50 + cmd[7],
										23 + cmd[9], 0, 1);
							} else if (firstInt == 22) {
								this.drawSprite(cmd[2] >> 8, cmd[3] >> 8, 13, 9216, 65, 0,
										0);
							}
						}
						// A shot that hit nothing is released once it leaves the view, allowing a
						// 10 pixel margin. Only types 1 to 13 expire this way.
						if (!mark10) {
							if (firstInt >= 1) {
								if (firstInt <= 13) {
									if (!this.isInView(newX >> 8, newY >> 8, 10, 10)) {
										this.shotFinished = true;
										this.releaseSlot(l);
										if (firstInt == 22) {
											this.clearProjectile((short) (byte) (l));
										} else if (firstInt == 1) {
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
						if (!advanceAnimation(cmd[1], this.flags2)) {
							this.releaseSlot(l);
							break;
						}
						this.drawSprite(cmd[2] >> 8, cmd[3] >> 8, 13, cmd[1], 0, 0, 1);
						break;
					case 28: {
						int index = cmd[9];
						// Only actor kinds up to 12 take their facing from actors[16]; others use
						// 0.
						cmd[4] = this.level.actors[index][0] <= 12 ? (int) this.level.actors[index][16] : 0;
						boolean mark9 = false;
						if (advanceAnimation(cmd[1], this.flags2)) {
							drawSprite(this.level.actors[index][2], this.level.actors[index][3] + 1,
									13, cmd[1], cmd[5], 0,
									1);
							// The countdown in actors[5] runs once per frame change, not once per
							// tick. Kinds below 9 lose 2 per change, others 1, and the value is
							// clamped at 0; kind 3 starting at 5 goes 5, 3, 1, then 0.
							this.level.frames[index] = this.getFrame(106 + index);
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
										mark9 = true;
										this.releaseSlot(l);
										this.level.setAction(index, 0);
										int anim = 20 + cmd[4] + this.level.getAnimBase(index);
										playAnimation(75 + index,
												this.level.getSheet(index),
												anim);
									}
								}
								this.level.lastFrames[index] = this.level.frames[index];
							}
						} else {
							mark9 = true;
							this.releaseSlot(l);
							// actors[37] is cleared when the bound animation ends or the actor's
							// state is 0.
							this.level.actors[index][37] = 0;
						}
						if (this.level.actors[index][4] == 0 || this.level.actors[index][4] == 0) {
							if (!mark9) {
								this.releaseSlot(l);
							}
							this.level.actors[index][37] = 0;
						}
					}
					break;
					case 30: {
						int index = cmd[9];
						if (advanceAnimation(cmd[1], this.flags2)) {
							this.drawEffect(cmd[2] >> 8, cmd[3] >> 8, 13, cmd[1], cmd[5],
									0, 1);
						} else {
							this.releaseSlot(l);
							// Setting effectIds to -1 marks the actor as having no live effect.
							this.level.effectIds[index] = -1;
						}
						break;
					}
					case 33:
						int index = cmd[9];
						if (!advanceAnimation(120, this.flags2)) {
							this.releaseSlot(l);
						}
						break;
					case 34:
						index = cmd[9];
						if (!advanceAnimation(122, this.flags2)) {
							this.releaseSlot(l);
						}
						break;
					case 29:
						index = cmd[9];
						boolean mark9 = false;
						if (advanceAnimation(cmd[1], this.flags2)) {
							drawSprite(cmd[2] >> 8, (cmd[3] >> 8) + 1, 13,
									cmd[1], cmd[5], 0, 1);
						} else {
							mark9 = true;
							this.releaseSlot(l);
						}
						if (!mark9) {
							// The bound effect ends early when actors[37] is -1 or -2 or the
							// actor's state becomes 0, 8 or 32.
							if (this.level.actors[index][37] == -1 || this.level.actors[index][37] == -2) {
								this.releaseSlot(l);
							} else if (this.level.actors[index][4] == 0) {
								this.releaseSlot(l);
							} else if (this.level.actors[index][4] == 0) {
								this.releaseSlot(l);
							} else if (this.level.actors[index][4] == 8) {
								this.releaseSlot(l);
							} else if (this.level.actors[index][4] == 32) {
								this.releaseSlot(l);
							}
						}
						break;
					case 36: {
						index = cmd[9];
						if (advanceAnimation(cmd[1], this.flags2)) {
							if (this.level.actors[index][16] != 2) {
								this.drawEffect(cmd[2] >> 8, cmd[3] >> 8, 13, cmd[1], cmd[5],
										0, 1);
							} else {
								this.drawEffectFlipped(cmd[2] >> 8, cmd[3] >> 8, 13, cmd[1], cmd[5],
										0, 1);
							}
						} else {
							this.releaseSlot(l);
						}
						break;
					}
					case 37: {
						if (advanceAnimation(cmd[1], this.flags2)) {
							this.drawEffect(cmd[2] >> 8, cmd[3] >> 8, 13, cmd[1], cmd[5],
									0, 1);
						} else {
							this.releaseSlot(l);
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
			this.chargeTimer2 = 0;
		}
	}

	/**
	 * Damages every nearby actor except avoid whose bounds overlap the rectangle and that has a
	 * clear line from the rectangle's centre. The centre is taken as (x + 25, y + 25), so w and h
	 * are assumed to be 50. The player is tested the same way unless avoid is -1.
	 */
	public void checkHits(int avoid, int x, int y, int w, int h, int command) {
		int[] bounds = new int[4];
		for (byte i = 0; i < this.nearCount; i++) {
			byte ind = this.bufferA[i];
			if (avoid != ind && this.level.actors[ind][4] != 0) {
				this.getSpriteBounds(this.spriteSheets[Updatable.SHEET_INDEX[this.level.actors[ind][0]]], 75 + ind,
						this.level.actors[ind][2], this.level.actors[ind][3], 0, bounds);
				if (intersects(bounds[0], bounds[1], bounds[2], bounds[3], x, y, w, h)) {
					if (!traceLine(x + 25, y + 25, this.level.actors[ind][2], this.level.actors[ind][3], 4, 1)) {
						damageEntity(ind, command);
					}
				}
			}
		}
		// fi is -1 when the player already took the direct hit, so the blast does not damage them
		// a second time; -2 leaves nobody excluded.
		if (avoid != (byte) -1) {
			this.getSpriteBounds(this.spriteSheets[0], 0, posX >> 8,
					posY >> 8, 0, bounds);
			if (intersects(bounds[0], bounds[1], bounds[2], bounds[3], x, y, w, h)) {
				if (!traceLine(x + 25, y + 25, posX >> 8,
						posY >> 8, 4, 1)) {
					takeDamage(Assets.DAMAGE[3], true);
				}
			}
		}
	}

	/**
	 * Returns true for the first entity in slotIndex order whose hit rectangle the segment
	 * crosses. It sets foundIndex, and sets targetId2 unless targetLocked. In mode 2, command 22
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
		for (byte b = 0; b < this.slotCount; b++) {
			int m = this.slotIndex[b];
			if (this.entities[m][13] != -100 && this.entities[m][3] >= 11 && this.entities[m][2] != 1
					&& (this.entities[m][3] != 11 || this.entities[m][2] != 6)
					&& (this.gameMode != 2 || currentCommand != 22 || this.entities[m][3] != 18)) {
				boolean skip = false;
				int yup = 0;
				// Side filter against Xmin or Ymax. In cases 0 and 1, entities marked -101 have
				// their rectangle raised by 30 after the box test.
				switch (CHECK_NEARER_TARGET) {
					case 0:
						if (this.entities[m][0] > Xmin) {
							skip = true;
						}
						if (this.entities[m][13] == -101) {
							yup = -30;
						}
						break;
					case 1:
						if (this.entities[m][0] < Xmin) {
							skip = true;
						}
						if (this.entities[m][13] == -101) {
							yup = -30;
						}
						break;
					case 2:
						if (this.entities[m][1] < Ymax) {
							skip = true;
						}
						break;
					case 3:
						if (this.entities[m][1] > Ymax) {
							skip = true;
						}
						break;
					default:
						break;
				}
				if (!skip) {
					short[] rect = new short[10];
					getFrameRect(rect, getEffectFrame(this.entities[m][10]), this.entities[m][5], 0);
					// an alternative hit rectangle is stored in slots 5..8
					if (rect[4] == 4) {
						rect[0] = rect[5];
						rect[1] = rect[6];
						rect[2] = rect[7];
						rect[3] = rect[8];
					}
					rect[0] += this.entities[m][0];
					rect[1] += this.entities[m][1];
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
								this.targetId2 = (short) m;
							}
							this.foundIndex = m;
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
		int r3 = A * x3 + B * y3 + C;
		int r4 = A * x4 + B * y4 + C;
		// If result has same sign for the 2 points, there is no intersection
		if (r3 != 0 && r4 != 0 && sameSide(r3, r4)) {
			return false;
		}
		int A2 = y4 - y3;
		int B2 = x3 - x4;
		int C2 = x4 * y3 - x3 * y4;
		r3 = A2 * x1 + B2 * y1 + C2;
		r4 = A2 * x2 + B2 * y2 + C2;
		if (r3 != 0 && r4 != 0 && sameSide(r3, r4)) {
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

}
