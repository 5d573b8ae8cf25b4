public class GameScreen extends BaseScreen implements Updatable, Drawable, Listener, Tickable, Selectable, Assets {
	public byte screenState = -3;
	public int frameCount = 0;
	public int textLine = 0;
	public String pendingMessage = "";
	public int saveSlot;
	public int textTimer;
	public boolean textActive;
	public boolean restoringSave = false;
	public byte loadedSlot;
	public int[][] actionTable;
	public int lastHit = -1;
	public Level level;
	public byte[] lockedList;
	public boolean levelStarted;
	public int textScroll = 0;
	public boolean actionFlag;
	public int pendingAction = -1;
	public int selectedItem;
	public int textMode;
	public boolean menuOpen;
	public int hoverIndex;
	public int lastChoice = -1;
	public int previousChoice = -2;
	public boolean choiceMade;
	public static int scoreTotal;
	public static int lastKey2;
	public static int targetRow;
	public static int bonusCount;
	public static int comboCount;
	public static int extraA;
	public static int extraB;
	public static int doorsOpen;
	public int[] eventSlots;
	public int levelOffset;
	public boolean[] progressFlags;
	public int flags2 = 0;
	public byte comboStep = 0;
	public SpriteImage[][] spriteSheets;
	public int posX = 0;
	public int posY = 0;
	public byte facing = 0;
	public byte actionState = 0;
	public short energy2 = 0;
	public boolean[] flags3 = new boolean[8];
	public byte dirC = -1;
	public byte attackStyle = -1;
	public byte selection = -1;
	public boolean hasCarried = false;
	public byte[] queue2 = new byte[15];
	public byte queueSize = 0;
	public byte collectedCount = 0;
	public short currentRow = -1;
	public byte prevSelection = 0;
	public boolean dirLocked = false;
	public byte savedDir = -1;
	public boolean airborne = false;
	private boolean carrying = false;
	public short activeIndex = -1;
	public byte hitTimer = 0;
	public byte hitState = 0;
	public short hitCooldown = 0;
	public byte flashTimer = 0;
	public byte flashState = 0;
	public short baseStepX = 0;
	public short baseStepY = 0;
	public short stepX = 0;
	public short stepY = 0;
	public byte listCount = 0;
	public byte actorCount = 0;
	public byte extraCount = 0;
	public byte pendingByte = -1;
	public byte pendingCount = 0;
	public short[][] animFrames = new short[24][7];
	public short[][] cameraZones = new short[12][3];
	public short limitX = 0;
	public short limitY = 0;
	public byte scrollMode = 0;
	public boolean scrolling = false;
	public byte cameraZone = 0;
	public byte moveDirX = 0;
	public byte moveDirY = 1;
	public byte activeZone = 0;
	public int textId = -1;
	public int textType = -1;
	public byte stepCount = 0;
	public short heldItem = -1;
	public byte animFrame = 0;
	public byte animTimer = 0;
	public boolean introVisible = true;
	public byte introStep = 3;
	public short transitionTarget = -1;
	public int[] slotIndex = new int[75];
	public byte slotCount = 0;
	public boolean loading = false;
	public int savedMode = 0;
	public short focusTarget = -1;
	public byte hitCount = 0;
	public boolean canMove = true;
	public short bonusTimer = 0;
	public byte difficulty2 = 0;
	public byte action = 0;
	public int menuIndex = 0;
	public boolean hintFlag = true;
	private boolean doorOpenA = false;
	private boolean doorOpenB = false;
	private boolean doorOpenC = false;
	public boolean bonusUnlocked = false;
	public String errorText = "";
	public int stage = 0;
	public short[][] entities;
	public short entryCount = 0;
	public short[] spriteOrder;
	public byte lastPhase;
	public byte limit2 = 0;
	public short lastSwitch = -1;
	public byte moveQueueSize = 0;
	public short lastStaticIndex = -1;
	public boolean waiting;
	public boolean strikePending = false;
	public short strikeUnit = 0;
	public short pickedSlot = 0;
	private short comboId = -1;
	private byte comboTimer = 0;
	public int gameMode = 1;
	public int targetId;
	public boolean commandSent = false;
	public String traceLog = " ";
	public short bonusFlag = 0;
	public byte cameraZoneCount;
	public byte[] bufferA;
	public byte[] actorIds;
	public boolean overlayVisible;
	public int inputState;

	public void reset() {
		try {
			doorOpenA = false; doorOpenB = false; doorOpenC = false;

			textMode = 2;

			levelOffset = -1;

			activeIndex = -1;

			clearSelection();
			menuIndex = -1;
			action = 0;
			canMove = true;
			Media.select(null);
			bonusTimer = 0;
			hitCount = 0;
			savedMode = gameMode;
			selectedItem = -1;
			choiceMade = false;
			menuOpen = false;
			previousChoice = -2;
			lastChoice = -1;
			slotCount = 0;
			extraA = 0;
			extraB = 0;
			doorsOpen = 0;
			hoverIndex = -1;
			waiting = false;
			comboId = -1;
			comboTimer = 0;
			comboStep = 0;
			scoreTotal = 0;
			lastKey2 = -1;
			targetRow = -1;
			bonusCount = 0;
			comboCount = 0;
			textActive = false;
			overlayVisible = false;
			lastHit = -1;
			lockedList = null;
			lockedList = new byte[20];
			// stage marks how far the reset got, reported on failure
			stage = 1;
			for (int j = 0; j < 20; j++) {
				lockedList[j] = -1;
			}
			stage = 2;
			actionTable = null;
			actionTable = new int[10][3];
			for (int j = 0; j < 10; j++) {
				actionTable[j][0] = -1;
			}
			textTimer = 0;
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
			baseStepX = (short) Listener.poseInfo[facing][4];
			stage = 7;
			baseStepY = (short) Listener.poseInfo[facing][5];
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
				if (!restoringSave) {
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
			if (restoringSave) {
				commandSent = false;
				saveLevel((byte) 0, saveSlot);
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
						showText(4, 0);
						showText(4, 1);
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
			restoringSave = false;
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
		if (energy2 <= 0) {
			energy2 = 10;
		}

		if(flags3[3]){
			selection = dirC = attackStyle = 3;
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
		slotIndex[slotCount++] = index;
	}
	public void shiftHorizontal() {
		listCount = 0;
		actorCount = 0;
		
	}
	public void writeBufferA(byte v) {
		bufferA[listCount++] = v;	
	}
	public void writeBufferB(byte v) {
		actorIds[actorCount++] = v;
		
	}
	public void enqueueByte(byte value) {
		// A full queue wraps and overwrites from index 0.
		if(queueSize >= 15){
			queueSize = 0;
		}
		queue2[queueSize++] = value;
		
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
			if (queue2[i] == data) {
				for (byte j = i; j < 14; j++) {
					queue2[j] = queue2[j + 1];
				}
				queue2[14] = -1;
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
		int k2 = 10;
		if (facing > 7 && facing < 12) {
			k2 = 15;
		}

		// The loop runs through entryCount inclusive.
		for (short i = 0; i < entryCount + 1; i++) {
			
			short[] vX = new short[10];
			short state = entities[i][2];
			short x = entities[i][0];
			short y = entities[i][1];
			short spriteBank = entities[i][10];

			// Entities in state 3 or 4 are not processed. strikeUnit ends up holding the last such
			// index.
			if (state != 4 && state != 3) {
				short t2 = entities[i][3];
				short init = entities[i][5];

				// Entities of type 11 and above within 452 pixels are recorded in slotIndex. The
				// list is cleared at the start of each update.
				if (t2 >= 11 && distance(x, y, posX >> 8, posY >> 8) < 452) {
					addSlot(i);
				}
				short t1 = entities[i][4];

				// skip entities that are not in view
				if (state != 1 && isInView(x, y - 120, 160, 140)
						|| t2 == 9 && t1 == 124 && actionFlag
						|| t2 == 8 && isInView(x, y, 120, 200)
						|| t2 == 10 && state != 1) {
					
					getHitbox(vX, getEffectFrame(spriteBank), init, 0);
					
					// Box type 4 swaps the first box in vX[0..3] with the second in vX[5..8], so
					// the touch test below uses the other box.
					if(vX[4] == 4){
						int ttmp = vX[0];
						vX[0] = vX[5];
						vX[5] = (short)ttmp;
						
						ttmp = vX[1];
						vX[1] = vX[6];
						vX[6] = (short)ttmp;
						
						ttmp = vX[2];
						vX[2] = vX[7];
						vX[7] = (short)ttmp;
						
						ttmp = vX[3];
						vX[3] = vX[8];
						vX[8] = (short)ttmp;
					}

					if (t1 == 31 && isInView(x, y - 100, 60, 80)) {

						prevSelection = activeZone;

						// A checkpoint saves only when the player enters a different checkpoint
						// row. Staying inside the same one does not save again.
						if (currentRow != i) {
							
							currentRow = i;
							saveLevel((byte) 1,3);
							
							saveGameData((byte) 1);
						}
					}

					boolean return2 = intersects(vX[0] + x, vX[1] + y, vX[2], vX[3], (posX >> 8) + Listener.poseHitOffsets[facing][0], (posY >> 8) - 8 + Listener.poseHitOffsets[facing][1], k2, 8);

					switch (t2) {
					case 0:
					{
						if (return2)
							setTarget((short) (byte) t1, i);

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
									savedDir = dirC;
									dirLocked = true;
									dirC = -1;
									attackStyle = -1;
									refreshSprite();
								}
								if (entities[i][7] == 7) {
									pendingAction = 102;
								}
							}
							triggerEvent(entities[i][7]);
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
						int w = entities[i][9] * 16;
						int h = 40;

						if (entities[i][6] == 0) {
							h = entities[i][9] * 16;
							w = 40;
						}

						switch (t1) {
						case 122:
							if (intersects(x, y, w, h, (posX >> 8),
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
							if (isInsideRect(posX >> 8, posY >> 8, x, y, w,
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
							if ((!doorOpenA) && intersects(x, y, w, h, (posX >> 8),
									((posY >> 8) - 15), 20, 15)) {
								// The pending action is column 8 offset by 88. Zone 126 also
								// requires flags3[1].
								pendingAction = (entities[i][8]) + 88;
							}
							continue;
						case 126:
							if ((!doorOpenB) && flags3[1] && intersects(x, y, w, h, (posX >> 8),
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
							if (overlaps(x, y, 20, 640, posX >> 8, posY >> 8, 20, 15)) {
								entities[i][9] = 1;
								entities[i][2] = 1;
								screenState = 104;
							}
						}
						break;
					case 11:
					{
						// Door states go 0, then 5 while opening (the frame goes up when the
						// animation ends), then 6 while open, then 7 while closing (the frame goes
						// down), then back to 0.
						if (entities[i][2] == 5) {
							if (return2) {
								release(true);
								setDelay(i);
							}

							if (!isAnimating(getEffectType(spriteBank), flags2)) {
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
								vX[5] += x;
								vX[6] += y;

								if (posX >> 8 > x && !isInsideRect(posX >> 8, ((posY >> 8) - 8), vX[5],
										vX[6], vX[7], vX[8])) {
									startAnimation(
											getEffectType(spriteBank),
											getEffectFrame(spriteBank),
											entities[i][8] + 1);
									entities[i][2] = 7;
								}
							} 
							else if (entities[i][6] == 7) {
								vX[5] += x;
								vX[6] += y;

								if (!isInsideRect(posX >> 8, ((posY >> 8) - 8), vX[5], vX[6], vX[7], vX[8])
										&& isClear(vX[5], vX[6], vX[7], vX[8])) {
									startAnimation(
											getEffectType(spriteBank),
											getEffectFrame(spriteBank),
											entities[i][8] + 1);
									entities[i][2] = 7;
								}
							}

							if (t1 == 98) {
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

							if (return2) {
								release(true);
								setDelay(i);
							}

							if (!isAnimating(getEffectType(spriteBank), flags2)) {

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
									&& (level.tiles[level.findIndex(entities[i][7])][4] == 0
									|| level.tiles[level.findIndex(entities[i][7])][4] == 32)) {
								startAnimation(
										getEffectType(spriteBank),
										getEffectFrame(spriteBank),
										entities[i][8]);
								entities[i][2] = 5;
							}
							addToMoveQueue(i);

							if (return2) {
								release(true);
								setDelay(i);
								consumeEntity(i);
							} else if (entities[i][6] == 12 && focusTarget != -1
									&& level.tiles[focusTarget][34] == 1) {

								doorOpenA = true;
								if (pendingAction == 97)
									pendingAction = -1;

								startAnimation(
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
						if (return2) {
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
						if (return2) {
							setDelay(i);
							release(true);
						}

						int[] frameBox = new int[4];
						getFrameBounds(spriteSheets[spriteBank], getEffectFrame(spriteBank), entities[i][5], 0, frameBox);
						int width = frameBox[2];
						int height = 20;
						vX[5] += x;
						vX[6] += y;
						
						if (vX[9] != 4) {
							vX[7] = (short) width;
							vX[8] = (short) height;
						}

						if (isInsideRect(posX >> 8, (posY >> 8) - 8, vX[5], vX[6], vX[7], vX[8])) {

							if (t1 != 73) {
								setTarget((short) (byte) t1, i);
							}
							// path trigger
							if (t1 == 73 && entities[i][6] != 111) {
								screenState = 92;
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
						if (t1 == 33 && entities[i][6] > -1) {
							lastSwitch = i;
						}

						addDrawEntry(x, y, spriteBank, i, entities[i][5], 0, 0);
						break;
					}
					case 18: {
						if (return2) {
							release(true);
							setDelay(i);
						}

						// Only a player whose pose direction matches column 6 of the entity can
						// target it.
						if (Listener.poseInfo[facing][2] == entities[i][6]
								&& isInsideRect(posX >> 8, (posY >> 8) - 8, vX[5] + x, vX[6] + y, vX[7], vX[8])) {
							setTarget((short) (byte) t1, i);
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
}
