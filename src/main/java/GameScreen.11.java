import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends BaseScreen implements Updatable, Drawable, Listener, Tickable, Selectable, Assets {

    public BitmapFont[] fonts;
    public byte screenState = -3;
    public byte previousScreenState = screenState;
    public int firstLine = 0;
    public int lineCount;
    public boolean paused;
    public boolean autoScroll;
    public BioShockMIDlet midlet;
    public byte facing = 0;
    public byte actionState = 0;
    public byte selection = -1;
    public boolean hasCarried = false;
    public byte attackTimer = 0;
    public byte chargeTimer2 = 0;
    public short damageTaken = 0;
    public int aimX = 0;
    public int aimY = 0;
    public boolean aiming = false;
    public short activeIndex = -1;
    public int menuIndex = 0;
    public short[][] shortBuf;
    public short entryCount = 0;
    public short lastStaticIndex = -1;
    public int cursor;
    public Graphics graphics;

    public static byte lineHeight = (byte) 9;
    public int scrollLine;
    public String text;
    // Slot pool: 16 slots, recycled through a ring of free slot indices
    public int[] freeSlots;
    public int[][] slots;
    public int allocHead;
    public int freeCount;
    public int lastSlot;
    public int auxValue;

    /**
     * Writes row entryCount and then advances it, so shortBuf needs a free row of at least 14
     * columns. Column 2 is always reset to 0, and int arguments are cut to short.
     */
    public void addEntry(int column0, int column1, byte column3, byte column4, byte column5, byte column6, byte column7, byte column8, short column9, int column10, int column11, int column12, byte column13)
{
        shortBuf[entryCount][0] = (short)column0;
        shortBuf[entryCount][1] = (short)column1;
        shortBuf[entryCount][2] = 0;
        shortBuf[entryCount][3] = column3;
        shortBuf[entryCount][4] = column4;
        shortBuf[entryCount][5] = column5;
        shortBuf[entryCount][6] = column6;
        shortBuf[entryCount][7] = column7;
        shortBuf[entryCount][8] = column8;
        shortBuf[entryCount][9] = column9;
        shortBuf[entryCount][10] = (short)column10;
        shortBuf[entryCount][11] = (short)column11;
        shortBuf[entryCount][12] = (short)column12;
        shortBuf[entryCount][13] = column13;
        entryCount++;
}

/**
 * lastStaticIndex tracks the highest index passed here. A row with column 0 equal to -1 is not
 * copied. Otherwise the row is appended at entryCount, and a cursor on the source row moves to the
 * copy.
 */
public void activateEntry(int index)
{
        if (lastStaticIndex < index)
        {
            lastStaticIndex = (short)index;
        }
        if (shortBuf[index][0] != -1)
        {
            if (index == cursor)
            {
                cursor = entryCount;
            }
          addEntry(shortBuf[index][0], shortBuf[index][1], (byte)shortBuf[index][3], (byte)shortBuf[index][4], (byte)shortBuf[index][5], (byte)shortBuf[index][6], (byte)shortBuf[index][7], (byte)shortBuf[index][8], shortBuf[index][9], shortBuf[index][10], shortBuf[index][11], shortBuf[index][12], (byte)shortBuf[index][13]); 
        }
}

 public void drawWrappedText(int textId, int maxWidth, int lines, int y, int x) {
     String str;
     if (screenState == 50) {
         str = getString(textId);
     } else {
         str = this.loadString(textId);
     }
     this.setFonts(fonts);
     int lastVisible = lines - 1;
     // 20 is TOP|LEFT; x == -1 switches to 17, TOP|HCENTER, centred at x 88.
     int anchor = 20;
     int lineIndex = -1;
     char[] chars = str.toCharArray();
     int length = str.length();
     // Sized on a guess of about 7 pixels per character plus 50 spare entries; maxWidth must not
     // be zero.
     int[] lineBreaks = new int[length * 7 / maxWidth + 50];
     int[] lineWidths = new int[lineBreaks.length - 1];
     // The -1 makes the first line's substring start at index 0, since each line starts one past
     // the previous break.
     lineBreaks[0] = -1;
     this.prepareText();
     if (x == -1) {
         anchor = 17;
         x = 88;
     }

     int wordWidth = 0;
     for (int i = 0; i < length; ++i) {
         int charWidth = this.charWidth(chars[i]);
         if (chars[i] != ' ' && chars[i] != '^') {
             wordWidth += charWidth;
         }
         // a space, '^' (forced line break) or the end of the text closes a word
         if (i == length - 1 || chars[i] == ' ' || chars[i] == '^') {
             if (lineIndex == -1 || lineWidths[lineIndex] + wordWidth + charWidth > maxWidth) {
                 ++lineIndex;
             } else {
                 lineWidths[lineIndex] += charWidth;
             }
             lineWidths[lineIndex] += wordWidth;
             // A break stores the separator's index, which the substring end excludes; at the last
             // character it stores length so that character is kept.
             lineBreaks[lineIndex + 1] = i == length - 1 ? i + 1 : i;
             wordWidth = 0;
             if (chars[i] == '^') {
                 chars[i] = ' ';
                 // A '^' always starts a new line, and because it sits at a break it is never
                 // drawn.
                 ++lineIndex;
             }
         }
     }

     // lineIndex is the index of the last line, so lineCount is one less than the number of lines.
     this.lineCount = lineIndex;
     StringBuffer buffer = new StringBuffer(0);
     if (this.firstLine < 0) {
         this.firstLine = 0;
     }

     // Keeps firstLine in 0..lineIndex-lastVisible; for example 10 lines with lines = 4 allow
     // firstLine 0 to 6.
     if (lineIndex > lastVisible) {
         if (this.firstLine >= lineIndex - lastVisible) {
             this.firstLine = lineIndex - lastVisible;
         }
     } else {
         this.firstLine = 0;
     }

     for (int line = this.firstLine; line <= this.firstLine + lastVisible; ++line) {
         if (line < lineIndex + 1 && line > -1) {
             buffer.setLength(0);
             buffer.insert(0, str.substring(lineBreaks[line] + 1, lineBreaks[line + 1]));
             if (buffer.length() > 0) {
                 if (buffer.charAt(0) == '~') {
                     buffer = buffer.deleteCharAt(0);
                 }

                 if (buffer.charAt(0) == '`') {
                     buffer = buffer.deleteCharAt(0);
                 }

                 // On screen state 5 the '`' in the second position is replaced by the
                 // MIDlet-Version application property.
                 if (this.screenState == 5 && buffer.charAt(1) == '`') {
                     buffer = buffer.deleteCharAt(1);
                     buffer.append(((MIDlet)this.midlet).getAppProperty("MIDlet-Version"));
                 }

                 drawString(this.graphics, buffer, x, y + (line - this.firstLine) * lineHeight, anchor);
             }
         }
     }

     if (this.autoScroll && (!this.paused || this.screenState != 50)) {
         if (this.firstLine < lineIndex - lastVisible) {
             // The arrow at x 88 means more lines below, the one at x 78 more lines above.
             this.drawArrow(2, 88, 197);
         }

         if (this.firstLine > 0) {
             this.drawArrow(0, 78, 197);
         }
     }

 }

public void drawLabel(int textId, int maxWidth, int lines, int y, int x, boolean reload) {
    if (textId == 601) {
        y -= 25;
    }

    // Without reload the text cached from an earlier call is reused.
    if (reload) {
        this.text = getString(textId);
        if (textId == 601) {
            this.text = new StringBuffer(String.valueOf(getString(textId))).append(getString(355 + this.menuIndex)).toString();
        }
    }

    // lines becomes the index of the last visible row, as lastVisible does in drawWrappedText.
    --lines;
    int anchor = 20;
    int lineIndex = -1;
    char[] chars = this.text.toCharArray();
    this.setFonts(this.fonts);
    int length = this.text.length();
    int[] lineBreaks = new int[length * 7 / maxWidth + 50];
    int[] lineWidths = new int[lineBreaks.length - 1];
    lineBreaks[0] = -1;
    this.prepareText();
	
    if (x == -1) {
        x = 88;
        anchor = 17;
    }

    int wordWidth = 0;
    for (int i = 0; i < length; ++i) {
        int charWidth = this.charWidth(chars[i]);
        if (chars[i] != ' ' && chars[i] != '^') {
            wordWidth += charWidth;
        }

        if (i == length - 1 || chars[i] == ' ' || chars[i] == '^') {
            if (lineIndex == -1 || lineWidths[lineIndex] + wordWidth + charWidth > maxWidth) {
                ++lineIndex;
            } else {
                lineWidths[lineIndex] += charWidth;
            }

            lineWidths[lineIndex] += wordWidth;
            lineBreaks[lineIndex + 1] = i == length - 1 ? i + 1 : i;
            wordWidth = 0;
            if (chars[i] == '^') {
                chars[i] = ' ';
                ++lineIndex;
            }
        }
    }

    this.lineCount = lineIndex;
    StringBuffer buffer = new StringBuffer(0);
    if (this.scrollLine < 0) {
        this.scrollLine = 0;
    }

    if (lineIndex > lines) {
        if (this.scrollLine >= lineIndex - lines) {
            this.scrollLine = lineIndex - lines;
        }
    } else {
        this.scrollLine = 0;
    }

    for (int line = this.scrollLine; line <= this.scrollLine + lines; ++line) {
        if (line < lineIndex + 1 && line > -1) {
            buffer.setLength(0);
            buffer.insert(0, this.text.substring(lineBreaks[line] + 1, lineBreaks[line + 1]));
            drawString(this.graphics, buffer, x, y + (line - this.scrollLine) * lineHeight, anchor);
        }
    }

   
}
public void initSlots()
{
        this.slots = null;
        this.freeSlots = null;
	this.slots = new int[16][15];
	this.freeSlots = new int[16];
        this.allocHead = 0;
	this.freeCount = 0;
        for (int i = 0; i < 16; ++i)
        {
            this.freeSlots[i] = i;
        }
        for (byte i = 0; i < 16; ++i)
        {
            this.slots[i][0] = 0;
        }
        return;
}
public void queueCommand(int type, int value1, int x, int y, int value4, int value5, int value6, int value10, int value11, int value8, int value9, int value7, int value12, int value13, int value14)
{
    // allocHead counts every allocation and freeCount every release, so allocHead - freeCount is
    // the number of slots in use; both index the 16-entry ring through & 15. When all 16 are taken
    // the command is dropped without notice.
    if (this.allocHead < this.freeCount + 16)
        {
            int slot = this.freeSlots[this.allocHead & 15];
            ++this.allocHead;
            int[] data = this.slots[slot];
            data[0] = type;
            data[1] = value1;
            data[2] = x;
            data[3] = y;
            data[4] = value4;
            data[5] = value5;
            data[6] = value6;
            data[7] = 0;
            data[10] = value10;
            data[11] = value11;
            data[8] = value8;
            data[9] = value9;
            // value7 overwrites the 0 written above; type 1 then replaces fields 1, 6 and 7.
            data[7] = value7;
            data[12] = value12;
            data[13] = value13;
            data[14] = value14;
            if (type == 1)
            {
                this.damageTaken = (short)slot;
                data[1] = x;
                data[6] = y;
                data[7] = this.attackTimer;
                ((BaseScreen)this).setupSprite(25 + this.attackTimer++, 9216, 27 + Listener.SpriteData[this.facing][2]);
            }
            else if (type == 2)
            {
                data[7] = this.chargeTimer2;
                ((BaseScreen)this).setupSprite(50 + this.chargeTimer2++, 9216, 23 + Listener.SpriteData[this.facing][2]);
            }
            else if (type == 22)
            {
                this.initSlot((byte)slot);
                // x and y carry 8 fraction bits, so x >> 8 is the whole part: 2560 becomes 10.
                if (!this.hasCarried && this.selection == 2 && this.actionState == 0 && this.isInZone(x >> 8, y >> 8, 10, 10))
                {
                    this.hasCarried = true;
                    // slot is 0..15, so the byte cast keeps its value.
                    this.activeIndex = (byte)slot;
                    this.aimX = x >> 8;
                    this.aimY = y >> 8;
                    this.aiming = true;
                }
            }
        }
        return;
}
public void queueTimer(int type, int x, int y, int value1, int value9, int value5)
{
        if (this.allocHead < this.freeCount + 16)
        {
            int slot = this.freeSlots[this.allocHead & 15];
            ++this.allocHead;
            int[] data = this.slots[slot];
            // Left unchanged when the pool is full.
            this.lastSlot = slot;
            data[0] = type;
            data[2] = x;
            data[3] = y;
            data[1] = value1;
            data[9] = value9;
            data[5] = value5;
        }
        return;
    }
public void queueUpdate(int type, int x, int y, int value1)
{
        if (this.allocHead < this.freeCount + 16)
        {
            int slot = this.freeSlots[this.allocHead & 15];
            int[] data = this.slots[slot];
            ++this.allocHead;
            data[0] = type;
            data[2] = x;
            data[3] = y;
            // Only fields 0 to 3 are set; the rest keep values from the slot's previous use.
            data[1] = value1;
        }
        return;
}

public void releaseSlot(int slot)
{
        this.slots[slot][0] = 0;
        // Type 0 marks a slot as empty. Each allocated slot must be released exactly once, or its
        // index enters the ring twice and two commands share one slot.
        this.freeSlots[this.freeCount++ & 15] = slot;
        return;
}

/**
 * Reuses the arrays made by initSlots, which must have run first, and also restarts both sprite
 * counters.
 */
public void resetSlots()
{
        this.allocHead = 0;
        this.freeCount = 0;
        int i = 0;
        while (i < 16)
        {
            this.freeSlots[i] = i;
            this.slots[i][0] = 0;
            ++i;
        }
        this.attackTimer = 0;
        this.chargeTimer2 = 0;
        return;
}

}
