public class GameScreen extends BaseScreen implements CommonDefs, KeyDefs, ActorDefs, EventDefs, DrawDefs, LevelDefs {
    public String[] textStrings;
    public boolean confirming = false;
    public LevelData level;
    public int anchorX;
    public int anchorY;
    public int[][] fieldRecords;
    public int[][] spawnLinks;
    public int activeSlot;
    public Sprite[] gobsD;
    public Sprite[] playerSprites;
    public int posX = 0;
    public int posY = 0;
    public byte facing = 0;
    public short[][] panelTable = new short[24][7];
    public short[][] pathTable = new short[12][3];
    public short[][] entityStates;
    public short entryCount = 0;
    public short[][] pathPoints;
    public byte pathIndex = 0;
    public int enemyCount = 0;
    public int[][] enemyTable = null;
    public int levelRecordCount = 0;
    public int new_mapmode = 1;
    public Renderer display;
    public short[] animPoints_A;
    public short[] animPoints_B;
    public short[] animPoints_C;
    public short[] animPoints_D;
    public byte animACount = 0;
    public byte animBCount = 0;
    public byte animCCount = 0;
    public byte animDCount = 0;
    public short markedEntry = 0;
    public short selectedItem = -1;
    public int[][] hitBoxes;
    public int recordIndex;
    public int hitBoxCount;
    public int startTileX;
    public int startTileY;
    public int lastX;
    public int lastY;
    public byte markerIndex;
    public int[][] hotspots;
    public byte hotspotCount;

    // Places one map object of the given type at (x, y); further values of the object come from readBits.
    public void decodeOpcode(int opcode, int x, int y) {
        // Holds entryCount only between a slot override and its restore; otherwise it stays 0.
        short savedCount = 0;
        switch (opcode) {
        case 0:
            // hotspotCount is a byte, so at most 127 hotspots can be counted. Slot 2 is 0, 1 or 2
            // for opcodes 0, 24 and 133.
            this.hotspots[this.hotspotCount][0] = x;
            this.hotspots[this.hotspotCount][1] = y;
            this.hotspots[this.hotspotCount][2] = 0;
            ++this.hotspotCount;
            break;
        case 22:
            this.display.drawSprite(this.playerSprites[2], x, y, 0);
            break;
        case 23:
            // Drawn with flag 2 and shifted right by one sprite width. The pairs 22/23, 239/240
            // and 298/299 each give a flag-0 and a flag-2 draw of the same sprite.
            this.display.drawSprite(this.playerSprites[2], x + this.playerSprites[2].width, y, 2);
            break;
        case 24:
            this.hotspots[this.hotspotCount][0] = x;
            this.hotspots[this.hotspotCount][1] = y;
            this.hotspots[this.hotspotCount][2] = 1;
            ++this.hotspotCount;
            break;
        case 27:
            this.addEntry(x, y, (byte)12, (byte)85, (byte)24, (byte)-1, (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-100);
            break;
        case 33:
            this.addEntry(x, y, (byte)12, (byte)91, (byte)26, (byte)-1, (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-100);
            break;
        case 38:
            this.addEntry(x, y, (byte)12, (byte)90, (byte)25, (byte)-1, (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-100);
            break;
        case 42:
            this.addEntry(x, y, (byte)12, (byte)95, (byte)27, (byte)-1, (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-101);
            break;
        case 44:
            this.addEntry(x, y, (byte)12, (byte)96, (byte)28, (byte)-1, (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-101);
            break;
        case 81:
            this.level.x = x;
            this.level.y = y;
            // Only the low 8 bits of the read value are kept.
            this.level.extra = (byte)this.readBits(16);
            break;
        case 83:
            this.addEntry(x, y, (byte)0, (byte)2, (byte)1, (byte)-1, (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-100);
            break;
        case 84: {
            int startValue = this.readBits(16);
            int endValue = this.readBits(16);
            this.addEntry(x, y, (byte)16, (byte)29, (byte)9, (byte)startValue, (byte)endValue, (byte)-1, (short)0, 2, startValue, endValue, (byte)-101);
            break;
        }
        case 85:
            this.addEntry(x, y, (byte)0, (byte)30, (byte)6, (byte)-1, (byte)-1, (byte)-1, (byte)this.readBits(16), 2, -1, -1, (byte)-100);
            break;
        case 86:
            this.addEntry(x, y, (byte)0, (byte)1, (byte)2, (byte)-1, (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-100);
            break;
        case 87:
            this.addEntry(x, y, (byte)0, (byte)1, (byte)10, (byte)-1, (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-100);
            break;
        case 88:
            this.addEntry(x, y, (byte)0, (byte)0, (byte)0, (byte)-1, (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-100);
            break;
        case 89: {
            int linkIndex = this.readBits(16) - 1;
            int overrideSlot = this.readBits(16);
            int slot = this.readBits(16);
            // the entry is written into the given slot instead of the next free one
            if (overrideSlot == 1) {
                this.activateEntry(slot);
                // savedCount is captured before entryCount is pointed at the slot. Restoring it
                // after addEntry leaves the running count as it was, so an override never advances
                // it.
                savedCount = this.entryCount;
                this.entryCount = (short)slot;
            }

            this.addEntry(x, y, (byte)16, (byte)33, (byte)11, (byte)linkIndex, (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-101);
            if (overrideSlot == 1) {
                this.entryCount = savedCount;
            }
            break;
        }
        case 91:
            this.addEntry(x, y, (byte)0, (byte)24, (byte)5, (byte)-1, (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-100);
            break;
        case 93: {
            int linkIndex = this.readBits(16);
            int linkMode = this.readBits(16);
            int overrideSlot = this.readBits(16);
            int slot = this.readBits(16);
            // Same slot override as opcode 89; opcodes 216, 339 and 368 repeat it.
            if (overrideSlot == 1) {
                this.activateEntry(slot);
                savedCount = this.entryCount;
                this.entryCount = (short)slot;
            }

            this.addEntry(x, y, (byte)16, (byte)31, (byte)10, (byte)linkIndex, (byte)linkMode, (byte)-1, (short)0, 2, -1, -1, (byte)-101);
            if (overrideSlot == 1) {
                this.entryCount = savedCount;
            }
            break;
        }
        case 95:
            this.addEntry(x, y, (byte)0, (byte)20, (byte)4, (byte)-1, (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-100);
            break;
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
        case 302:
        case 303:
        case 304:
        case 305:
            // Shared by groups of four opcodes: 96–99, the six groups from 156 to 179, 185–188,
            // 193–196, 249–252, 265–268 and 302–305. Each one appends a 39-slot record at
            // levelRecordCount. Slot 0 gets the group's type and slot 16 the opcode's position
            // within its group.
            this.level.levelRecords[this.levelRecordCount] = new short[39];
            this.level.levelRecords[this.levelRecordCount][4] = -1;
            // Slot 0 is 0 for 265–268, 8 for 193–196, 1 for 156–179 and 7 for 249–252. 96–99,
            // 185–188 and 302–305 keep the array default of 0.
            if (opcode != 265 && opcode != 268 && opcode != 266 && opcode != 267) {
                if (opcode != 193 && opcode != 196 && opcode != 194 && opcode != 195) {
                    if (opcode != 156 && opcode != 157 && opcode != 158 && opcode != 159) {
                        if (opcode != 160 && opcode != 161 && opcode != 162 && opcode != 163) {
                            if (opcode != 164 && opcode != 165 && opcode != 166 && opcode != 167) {
                                if (opcode != 168 && opcode != 169 && opcode != 170 && opcode != 171) {
                                    if (opcode != 172 && opcode != 173 && opcode != 174 && opcode != 175) {
                                        if (opcode != 176 && opcode != 177 && opcode != 178 && opcode != 179) {
                                            if (opcode == 252 || opcode == 251 || opcode == 249 || opcode == 250) {
                                                this.level.levelRecords[this.levelRecordCount][0] = 7;
                                            }
                                        } else {
                                            this.level.levelRecords[this.levelRecordCount][0] = 1;
                                        }
                                    } else {
                                        this.level.levelRecords[this.levelRecordCount][0] = 1;
                                    }
                                } else {
                                    this.level.levelRecords[this.levelRecordCount][0] = 1;
                                }
                            } else {
                                this.level.levelRecords[this.levelRecordCount][0] = 1;
                            }
                        } else {
                            this.level.levelRecords[this.levelRecordCount][0] = 1;
                        }
                    } else {
                        this.level.levelRecords[this.levelRecordCount][0] = 1;
                    }
                } else {
                    this.level.levelRecords[this.levelRecordCount][0] = 8;
                }
            } else {
                this.level.levelRecords[this.levelRecordCount][0] = 0;
            }

            this.level.levelRecords[this.levelRecordCount][2] = (short)x;
            this.level.levelRecords[this.levelRecordCount][3] = (short)y;
            this.level.levelRecords[this.levelRecordCount][1] = 0;
            // Slot 16 is 0 for the fourth opcode of a group, 2 for the first, 3 for the second and
            // 1 for the third. 302, 303 and 304 are in none of these lists and keep 0.
            if (opcode != 268 && opcode != 159 && opcode != 163 && opcode != 167 && opcode != 171 && opcode != 175 && opcode != 179 && opcode != 196
                    && opcode != 99 && opcode != 188 && opcode != 252 && opcode != 305) {
                if (opcode != 265 && opcode != 156 && opcode != 160 && opcode != 164 && opcode != 168 && opcode != 172 && opcode != 176
                        && opcode != 193 && opcode != 96 && opcode != 185 && opcode != 249) {
                    if (opcode != 266 && opcode != 157 && opcode != 161 && opcode != 165 && opcode != 169 && opcode != 173 && opcode != 177
                            && opcode != 194 && opcode != 97 && opcode != 186 && opcode != 250) {
                        if (opcode == 267 || opcode == 158 || opcode == 162 || opcode == 166 || opcode == 170 || opcode == 174 || opcode == 178
                                || opcode == 195 || opcode == 98 || opcode == 187 || opcode == 251) {
                            this.level.levelRecords[this.levelRecordCount][16] = 1;
                        }
                    } else {
                        this.level.levelRecords[this.levelRecordCount][16] = 3;
                    }
                } else {
                    this.level.levelRecords[this.levelRecordCount][16] = 2;
                }
            } else {
                this.level.levelRecords[this.levelRecordCount][16] = 0;
            }

            this.level.levelRecords[this.levelRecordCount][18] = 0;
            this.level.levelRecords[this.levelRecordCount][19] = 0;
            this.level.levelRecords[this.levelRecordCount][20] = 0;
            this.level.levelRecords[this.levelRecordCount][6] = 500;
            this.level.levelRecords[this.levelRecordCount][21] = -1;
            this.level.levelRecords[this.levelRecordCount][22] = -1;
            this.level.levelRecords[this.levelRecordCount][23] = -1;
            this.level.levelRecords[this.levelRecordCount][24] = 0;
            this.level.levelRecords[this.levelRecordCount][25] = 0;
            this.level.levelRecords[this.levelRecordCount][26] = 0;
            this.level.levelRecords[this.levelRecordCount][27] = 0;
            this.level.levelRecords[this.levelRecordCount][28] = -1;
            this.level.levelRecords[this.levelRecordCount][29] = -1;
            this.level.levelRecords[this.levelRecordCount][30] = -1;
            this.level.levelRecords[this.levelRecordCount][31] = -1;
            this.level.levelRecords[this.levelRecordCount][12] = 0;
            this.level.levelRecords[this.levelRecordCount][13] = 0;
            this.level.levelRecords[this.levelRecordCount][14] = 0;
            this.level.levelRecords[this.levelRecordCount][15] = 0;
            this.level.levelRecords[this.levelRecordCount][10] = 0;
            // The values after the position are read in a fixed order: slots 5, 17, 32 and 11,
            // then 7–9, then 33 and 34. Slot 0 is only ever 0, 1, 7 or 8 here, so all three
            // conditions below hold and every record consumes nine values.
            this.level.levelRecords[this.levelRecordCount][5] = (short)this.readBits(16);
            // While confirming, slot 5 is still read so the stream stays aligned, and is then
            // zeroed.
            if (this.confirming) {
                this.level.levelRecords[this.levelRecordCount][5] = 0;
            }

            this.level.levelRecords[this.levelRecordCount][17] = (short)this.readBits(16);
            this.level.levelRecords[this.levelRecordCount][32] = (short)this.readBits(16);
            this.level.levelRecords[this.levelRecordCount][11] = (short)this.readBits(16);
            if (this.level.levelRecords[this.levelRecordCount][0] != 12) {
                this.level.levelRecords[this.levelRecordCount][7] = (short)this.readBits(16);
                this.level.levelRecords[this.levelRecordCount][8] = (short)this.readBits(16);
                this.level.levelRecords[this.levelRecordCount][9] = (short)this.readBits(16);
            }

            if (this.level.levelRecords[this.levelRecordCount][0] <= 12) {
                this.level.levelRecords[this.levelRecordCount][33] = (short)this.readBits(16);
                if (this.level.levelRecords[this.levelRecordCount][33] == 2) {
                    this.level.levelRecords[this.levelRecordCount][2] = (short)x;
                    this.level.levelRecords[this.levelRecordCount][3] = (short)y;
                }
            }

            if (this.level.levelRecords[this.levelRecordCount][0] < 9) {
                this.level.levelRecords[this.levelRecordCount][35] = 1000;
            }

            if (this.level.levelRecords[this.levelRecordCount][0] <= 11) {
                this.level.levelRecords[this.levelRecordCount][34] = (short)this.readBits(16);
            }

            ++this.levelRecordCount;
            break;
        case 108:
            this.addEntry(x, y, (byte)16, (byte)41, (byte)17, (byte)(this.readBits(16) - 1), (byte)-1, (byte)-1, (short)this.readBits(16), 2, -1, -1, (byte)-101);
            break;
        case 109: {
            int variant = this.readBits(16);
            if (this.new_mapmode == 2) {
                this.addEntry(x, y, (byte)18, (byte)67, (byte)18, (byte)variant, (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-102);
            } else {
                this.addEntry(x, y, (byte)18, (byte)67, (byte)18, (byte)variant, (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-102);
            }
            break;
        }
        case 115:
            // Read order: the first value is added to 7 for the second argument, and the second
            // becomes the state argument.
            this.addEntry(x, y, (byte)0, (byte)(7 + this.readBits(16)), (byte)3, (byte)-1, (byte)-1, (byte)-1, (byte)this.readBits(16), 2, -1, -1, (byte)-100);
            break;
        case 129:
            // Cast to short before widening back to int, so 40000 would be stored as -25536.
            this.lastX = (short)x;
            this.lastY = (short)y;
            break;
        case 133:
            // The value is read and discarded so the data of the following opcode stays aligned.
            this.readBits(16);
            this.hotspots[this.hotspotCount][0] = x;
            this.hotspots[this.hotspotCount][1] = y;
            this.hotspots[this.hotspotCount][2] = 2;
            ++this.hotspotCount;
            break;
        case 138: {
            int size = this.readBits(16);
            int period = this.readBits(16);
            int kind = this.readBits(16);
            // Rows are filled in order of appearance at recordIndex, and slot 5 is always set to
            // 1.
            this.spawnLinks[this.recordIndex][0] = x;
            this.spawnLinks[this.recordIndex][1] = y;
            this.spawnLinks[this.recordIndex][2] = size;
            // The period is scaled by 16: a stream value of 3 stores 48.
            this.spawnLinks[this.recordIndex][3] = period * 16;
            this.spawnLinks[this.recordIndex][4] = kind;
            this.spawnLinks[this.recordIndex][5] = 1;
            ++this.recordIndex;
            break;
        }
        case 139: {
            int index = this.readBits(16);
            int size = this.readBits(16);
            int period = this.readBits(16);
            int kind = this.readBits(16);
            // All four values are read before this check, so a null fieldRecords skips the store
            // but not the stream data. The row comes from the stream, not from a counter.
            if (this.fieldRecords != null) {
                this.fieldRecords[index][0] = x;
                this.fieldRecords[index][1] = y;
                this.fieldRecords[index][2] = size;
                this.fieldRecords[index][3] = period * 16;
                this.fieldRecords[index][4] = kind;
            }
            break;
        }
        case 144:
            this.startTileX = x;
            this.startTileY = y;
            break;
        case 145:
            // Stored in 8-bit fixed point: tile x 5 becomes 1280. Opcodes 145–148 differ only in
            // facing.
            this.posX = x << 8;
            this.posY = y << 8;
            this.facing = 2;
            break;
        case 146:
            this.posX = x << 8;
            this.posY = y << 8;
            this.facing = 0;
            break;
        case 147:
            this.posX = x << 8;
            this.posY = y << 8;
            this.facing = 1;
            break;
        case 148:
            this.posX = x << 8;
            this.posY = y << 8;
            this.facing = 3;
            break;
        case 151:
            // Each point takes two shorts and advances the byte counter by 2. The array needs room
            // for twice the point count, and a counter past 127 goes negative.
            this.animPoints_B[this.animBCount++] = (short)x;
            this.animPoints_B[this.animBCount++] = (short)y;
            break;
        case 152:
            this.animPoints_A[this.animACount++] = (short)x;
            this.animPoints_A[this.animACount++] = (short)y;
            break;
        case 153:
            this.animPoints_D[this.animDCount++] = (short)x;
            this.animPoints_D[this.animDCount++] = (short)y;
            break;
        case 154:
            this.animPoints_C[this.animCCount++] = (short)x;
            this.animPoints_C[this.animCCount++] = (short)y;
            break;
        case 182:
            this.anchorX = x;
            this.anchorY = y;
            break;
        case 189:
            this.addEntry(x, y, (byte)0, (byte)25, (byte)12, (byte)-1, (byte)-1, (byte)-1, (short)0, 3, -1, -1, (byte)-100);
            break;
        case 190:
            // Java evaluates arguments left to right, so these readBits calls take stream values
            // in argument order. Reordering the parameters reorders what is read.
            this.addEntry(x, y, (byte)11, (byte)75, (byte)0, (byte)this.readBits(16), (byte)this.readBits(16), (byte)0, (short)0, 3, this.readBits(16), -1, (byte)-102);
            break;
        case 192: {
            int kind = this.readBits(16);
            this.hitBoxes[this.hitBoxCount][0] = x;
            this.hitBoxes[this.hitBoxCount][1] = y;
            this.hitBoxes[this.hitBoxCount][2] = kind;
            ++this.hitBoxCount;
            break;
        }
        case 216: {
            // Links are 1-based in the stream. A read 0 becomes -1, the value passed for unused
            // links in the other addEntry calls.
            int firstLink = this.readBits(16) - 1;
            int secondLink = this.readBits(16) - 1;
            int thirdLink = this.readBits(16) - 1;
            int amount = this.readBits(16);
            int overrideSlot = this.readBits(16);
            int slot = this.readBits(16);
            // In mode 1, an entry with no links (each read as 0) and amount 1000 is recorded in
            // markedEntry and stored with amount 0. Unchanged, (byte)1000 would give -24.
            if (this.new_mapmode == 1 && firstLink == -1 && secondLink == -1 && thirdLink == -1 && amount == 1000) {
                // markedEntry takes entryCount before any slot override below, so it holds the
                // sequential count even when overrideSlot is 1.
                this.markedEntry = this.entryCount;
                amount = 0;
            }

            if (overrideSlot == 1) {
                this.activateEntry(slot);
                savedCount = this.entryCount;
                this.entryCount = (short)slot;
            }

            this.addEntry(x, y, (byte)16, (byte)38, (byte)16, (byte)firstLink, (byte)secondLink, (byte)thirdLink, (byte)amount, 2, -1, -1, (byte)-100);
            if (overrideSlot == 1) {
                this.entryCount = savedCount;
            }
            break;
        }
        case 218: {
            int owner = this.readBits(16);
            int kind = this.readBits(16);
            // Arguments are read as owner, kind, then the third value, then the fourth scaled by
            // 16 (2 becomes 32).
            this.addEntry(x, y, (byte)3, (byte)48, (byte)0, (byte)owner, (byte)kind, (byte)this.readBits(16), (short)(this.readBits(16) * 16), 2, -1, -1, (byte)-100);
            // entryCount - 1 is taken as the entry addEntry just placed. In mode 2, kind 12
            // becomes activeSlot, and unless confirming its state slot 2 is set to 1.
            if (this.new_mapmode == 2 && kind == 12) {
                if (!this.confirming) {
                    this.entityStates[this.entryCount - 1][2] = 1;
                }

                this.activeSlot = this.entryCount - 1;
            }
            break;
        }
        case 220: {
            int value = this.readBits(16);
            int index = this.readBits(16);
            // value is read before index, the reverse of the storage order. index must be 0 to 11
            // for the 12-row pathTable.
            this.pathTable[index][0] = (short)x;
            this.pathTable[index][1] = (short)y;
            this.pathTable[index][2] = (short)value;
            break;
        }
        case 221:
            this.addEntry(x, y, (byte)14, (byte)67, (byte)18, (byte)-1, (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-102);
            break;
        case 227:
            this.addEntry(x, y, (byte)0, (byte)26, (byte)11, (byte)this.readBits(16), (byte)this.readBits(16), (byte)-1, (short)0, 3, -1, -1, (byte)-100);
            break;
        case 231:
            this.addEntry(x, y, (byte)16, (byte)42, (byte)19, (byte)(this.readBits(16) - 1), (byte)-1, (byte)-1, (short)this.readBits(16), 2, -1, -1, (byte)-102);
            break;
        case 234:
            // enemyTable starts null and must be allocated before any of 234–236 or 238 appears.
            // Slot 4 is 2, 3, 1 or 0 for 234, 235, 236 and 238.
            this.enemyTable[this.enemyCount][0] = this.readBits(16);
            this.enemyTable[this.enemyCount][1] = this.readBits(16);
            this.enemyTable[this.enemyCount][2] = x;
            this.enemyTable[this.enemyCount][3] = y;
            this.enemyTable[this.enemyCount][4] = 2;
            ++this.enemyCount;
            break;
        case 235:
            this.enemyTable[this.enemyCount][0] = this.readBits(16);
            this.enemyTable[this.enemyCount][1] = this.readBits(16);
            this.enemyTable[this.enemyCount][2] = x;
            this.enemyTable[this.enemyCount][3] = y;
            this.enemyTable[this.enemyCount][4] = 3;
            ++this.enemyCount;
            break;
        case 236:
            this.enemyTable[this.enemyCount][0] = this.readBits(16);
            this.enemyTable[this.enemyCount][1] = this.readBits(16);
            this.enemyTable[this.enemyCount][2] = x;
            this.enemyTable[this.enemyCount][3] = y;
            this.enemyTable[this.enemyCount][4] = 1;
            ++this.enemyCount;
            break;
        case 237:
            // The marker row comes from the stream and is also stored in slot 0. It is cast to
            // byte, so values above 127 go negative.
            this.markerIndex = (byte)this.readBits(16);
            this.level.markers[this.markerIndex][0] = this.markerIndex;
            this.level.markers[this.markerIndex][1] = (short)x;
            this.level.markers[this.markerIndex][2] = (short)y;
            this.level.markers[this.markerIndex][3] = (short)this.readBits(16);
            this.level.markers[this.markerIndex][4] = (short)this.readBits(16);
            this.level.markers[this.markerIndex][5] = (short)this.readBits(16);
            this.level.markers[this.markerIndex][6] = (short)this.readBits(16);
            break;
        case 238:
            this.enemyTable[this.enemyCount][0] = this.readBits(16);
            this.enemyTable[this.enemyCount][1] = this.readBits(16);
            this.enemyTable[this.enemyCount][2] = x;
            this.enemyTable[this.enemyCount][3] = y;
            this.enemyTable[this.enemyCount][4] = 0;
            ++this.enemyCount;
            break;
        case 239:
            this.display.drawSprite(this.gobsD[0], x, y, 0);
            break;
        case 240:
            this.display.drawSprite(this.gobsD[0], x + this.gobsD[0].width, y, 2);
            break;
        case 253:
            this.addEntry(x, y, (byte)12, (byte)80, (byte)21, (byte)-1, (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-101);
            break;
        case 254:
            this.addEntry(x, y, (byte)12, (byte)80, (byte)22, (byte)-1, (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-101);
            break;
        case 256:
            this.addEntry(x, y, (byte)12, (byte)80, (byte)23, (byte)-1, (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-101);
            break;
        case 257: {
            int firstLink = this.readBits(16) - 1;
            int secondLink = this.readBits(16) - 1;
            int thirdLink = this.readBits(16) - 1;
            this.addEntry(x, y, (byte)16, (byte)36, (byte)13, (byte)firstLink, (byte)secondLink, (byte)secondLink, (byte)this.readBits(16), 2, -1, -1, (byte)-100);
            break;
        }
        case 258:
            this.addEntry(x, y, (byte)16, (byte)36, (byte)14, (byte)(this.readBits(16) - 1), (byte)(this.readBits(16) - 1), (byte)(this.readBits(16) - 1), (byte)this.readBits(16), 2, -1, -1, (byte)-100);
            break;
        case 261: {
            // Odd rows hold only a position, from opcode 261. Even rows get all seven fields from
            // 262 or 263. A stream value of 3 gives row 6 for 262/263 and row 7 for 261; the
            // 24-row table fits values 0 to 11.
            int index = this.readBits(16) * 2 + 1;
            this.panelTable[index][0] = (short)x;
            this.panelTable[index][1] = (short)y;
            break;
        }
        case 262: {
            int index = this.readBits(16) * 2;
            int first = this.readBits(16);
            int second = this.readBits(16);
            int third = this.readBits(16);
            this.panelTable[index][0] = (short)x;
            this.panelTable[index][1] = (short)y;
            // 262 stores 50 then 25 in slots 2 and 3, and 263 stores them the other way round.
            this.panelTable[index][2] = 50;
            this.panelTable[index][3] = 25;
            this.panelTable[index][4] = (short)first;
            this.panelTable[index][5] = (short)second;
            this.panelTable[index][6] = (short)third;
            break;
        }
        case 263: {
            int index = this.readBits(16) * 2;
            int first = this.readBits(16);
            int second = this.readBits(16);
            int third = this.readBits(16);
            this.panelTable[index][0] = (short)x;
            this.panelTable[index][1] = (short)y;
            this.panelTable[index][2] = 25;
            this.panelTable[index][3] = 50;
            this.panelTable[index][4] = (short)first;
            this.panelTable[index][5] = (short)second;
            this.panelTable[index][6] = (short)third;
            break;
        }
        case 264:
            this.addEntry(x, y, (byte)10, (byte)127, (byte)0, (byte)-1, (byte)-1, (byte)-1, (short)-1, 2, -1, -1, (byte)-100);
            break;
        case 269:
            // The stream value is added to 6, so 0 gives 6.
            this.addEntry(x, y, (byte)0, (byte)51, (byte)7, (byte)(6 + this.readBits(16)), (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-100);
            break;
        case 270:
            this.addEntry(x, y, (byte)0, (byte)51, (byte)8, (byte)(6 + this.readBits(16)), (byte)-1, (byte)-1, (short)0, 2, -1, -1, (byte)-100);
            break;
        case 271:
            this.addEntry(x, y, (byte)16, (byte)37, (byte)15, (byte)(this.readBits(16) - 1), (byte)(this.readBits(16) - 1), (byte)(this.readBits(16) - 1), (byte)this.readBits(16), 2, -1, -1, (byte)-100);
            break;
        case 293: {
            int owner = this.readBits(16);
            int kind = this.readBits(16);
            if (kind == 3) {
                // selectedItem takes entryCount before addEntry runs, i.e. the count at the moment
                // this kind-3 object is placed.
                this.selectedItem = this.entryCount;
            }

            int variant = this.readBits(16);
            int state = this.readBits(16);
            int extra = this.readBits(16);
            // Kind 4 with variant 19 is raised to 5. The second argument then becomes 126 instead
            // of 125, and kind 5 is stored.
            if (kind == 4 && variant == 19) {
                ++kind;
            }

            this.addEntry(x, y, (byte)9, (byte)(121 + kind), (byte)0, (byte)owner, (byte)kind, (byte)variant, (byte)state, 2, extra, -1, (byte)-100);
            break;
        }
        case 294:
            // pathIndex comes from the stream and selects the pathPoints row directly.
            this.pathIndex = (byte)this.readBits(16);
            this.pathPoints[this.pathIndex][0] = (short)x;
            this.pathPoints[this.pathIndex][1] = (short)y;
            // The path point is drawn twice at the same spot, with flags 0 and 2.
            this.display.drawSprite(this.gobsD[2], x, y, 0);
            this.display.drawSprite(this.gobsD[2], x, y, 2);
            break;
        case 295:
            this.addEntry(x, y, (byte)11, (byte)98, (byte)29, (byte)this.readBits(16), (byte)this.readBits(16), (byte)0, (short)0, 2, this.readBits(16), -1, (byte)-102);
            break;
        case 298:
            this.display.drawSprite(this.gobsD[1], x, y, 0);
            break;
        case 299:
            this.display.drawSprite(this.gobsD[1], x + this.gobsD[1].width, y, 2);
            break;
        case 308: {
            int owner = this.readBits(16);
            int kind = this.readBits(16);
            int extra = this.readBits(16);
            // extra is always read, but it reaches addEntry only for kind 99, which also passes
            // -100 as the last argument instead of -102.
            if (kind != 99) {
                this.addEntry(x, y, (byte)11, (byte)76, (byte)3, (byte)owner, (byte)kind, (byte)1, (short)0, 3, -1, -1, (byte)-102);
            } else {
                this.addEntry(x, y, (byte)11, (byte)76, (byte)3, (byte)owner, (byte)kind, (byte)1, (short)0, 3, extra, -1, (byte)-100);
            }
            break;
        }
        case 313:
            this.addEntry(x, y, (byte)11, (byte)99, (byte)2, (byte)this.readBits(16), (byte)this.readBits(16), (byte)0, (short)0, 3, this.readBits(16), -1, (byte)-102);
            break;
        case 339: {
            int overrideSlot = this.readBits(16);
            int slot = this.readBits(16);
            int link = this.readBits(16);
            if (overrideSlot == 1) {
                this.activateEntry(slot);
                savedCount = this.entryCount;
                this.entryCount = (short)slot;
            }

            this.addEntry(x, y, (byte)16, (byte)55, (byte)0, (byte)-1, (byte)-1, (byte)link, (short)0, 3, -1, -1, (byte)-101);
            if (overrideSlot == 1) {
                this.entryCount = savedCount;
            }
            break;
        }
        case 368: {
            int overrideSlot = this.readBits(16);
            int slot = this.readBits(16);
            if (overrideSlot == 1) {
                this.activateEntry(slot);
                savedCount = this.entryCount;
                this.entryCount = (short)slot;
            }

            this.addEntry(x, y, (byte)16, (byte)52, (byte)1, (byte)-1, (byte)-1, (byte)-1, (short)0, 3, -1, -1, (byte)-102);
            if (overrideSlot == 1) {
                this.entryCount = savedCount;
            }
            break;
        }
        // Unknown opcodes read nothing from the stream.
        default:
            break;
        }

    }

}
