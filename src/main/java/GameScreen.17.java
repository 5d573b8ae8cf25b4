import javax.microedition.lcdui.Graphics;

public class GameScreen extends BaseScreen
  implements Updatable, Drawable, Listener, Tickable, Selectable, Assets
{
  public BitmapFont[] fonts;
  public byte screenState = -3;
  public byte subMode = 0;
  public byte altMode = 0;
  public short selectedIndex = 0;
  public short pageIndex = 0;
  public short lastKey2 = 0;
  public int scrollOffset = 0;
  public int cursorPos;
  public int cursorPos2;
  public String alphabet = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ";
  public StringBuffer codeDisplay;
  public byte messageTimer = 0;
  public int panelX;
  public int panelY;
  public boolean firstRun = true;
  public int actionStep;
  public boolean paused;
  public boolean confirming = false;
  public short highlightRow;
  public byte backdropType = 0;
  public short frameCounter = 0;
  public boolean debugMode;
  public int actionTimer = 0;
  public int angle;
  public boolean autoScroll;
  public short cost;
  public int animState;
  public int mode;
  public boolean busy;
  public int levelOffset;
  public short savedState;
  public String label;
  public static int languageId = 0;
  public short currentSlot2 = -1;
  /**
   * One flag per item, indexed 0 to 16 as itemOrder entries are.
   */
  public boolean[] collected = new boolean[17];
  public short speedA = 0;
  public byte tier = 0;
  public int pendingX = -1;
  public short[][] entities;
  public int gameMode = 1;
  public Graphics graphics;
  public TileMap display;
  public int hintShown;
  public int alphaLimit;
  public int alphaStart;
  public boolean hasSubPanel;
  public byte inputHold;
  public byte lastCharCode;
  public byte charOffset;
  public short firstItem;
  public short lastItem;
  public short baseY;
  public short headerText;
  public short iconId;
  public short cursorRow;
  public short labelRight;
  public byte iconAlign;
  public byte pageSize;
  public byte[] itemOrder;
  public boolean confirmed;
  public short messageId;
  public byte messageTime;
  public int labelState;
  public String[] leftLabels;
  public int lang2;
  public String[] rightLabels;
  public int lang3;

  /* sets up the layout values of the current screen */
  public void setupState()
  {
    // These defaults are reset on every call, so each case sets only what differs. firstItem and
    // lastItem are not reset.
    backdropType = 1;
    baseY = 0;
    headerText = 0;
    iconId = -1;
    cursorRow = -1;
    labelRight = -1;
    iconAlign = 7;
    pageSize = 5;
    messageId = 0;
    messageTime = 0;
    scrollOffset = 0;
    autoScroll = true;
    cost = 0;
    // Counts the entries written to itemOrder in case 73.
    byte b = 0;

    switch (screenState)
    {
      case -3:
        firstItem = 669;
        lastItem = 673;
        baseY = 30;
        cursorRow = 39;
        break;
      case -2:
        cursorRow = 37;
        labelRight = 38;
        headerText = 36;
        baseY = 104;
        break;
      case -1:
        if (subMode == 0) initMode(0);
        lastKey2 = 0;
        panelX = 25;
        panelY = 52;
        backdropType = 3;
        break;
      case 0:
        // A label of a single space selects the first menu range. Outside debug mode, the else
        // branch leaves firstItem as it was before.
        if (label.equals(new String(" ")))
        {
          if (debugMode) firstItem = 51;
          else firstItem = 52;
          lastItem = 58;
        } else {
          if (debugMode) firstItem = 624;
          lastItem = 632;
        }
        baseY = 80;
        cursorRow = 39;
        // The value 226 is set only while firstRun is true.
        if (firstRun) lastKey2 = 226;
        backdropType = 0;
        break;
      case 3:
      case 54:
        confirming = false;
        baseY = 40;
        cursorRow = 39;
        labelRight = 40;
        firstItem = 0;
        lastItem = 2;
        messageTimer = 0;
        iconId = 53;
        break;
      case 4:
        firstItem = 675;
        lastItem = 680;
        baseY = 40;
        cursorRow = 39;
        labelRight = 41;
        iconId = 55;
        break;
      case 5:
        this.labelRight = 41;
        this.headerText = 81;
        this.baseY = 30;
        this.iconAlign = 20;
        this.iconId = 56;
        break;
      case 6:
        this.labelRight = 41;
        this.headerText = 82;
        this.baseY = 30;
        this.iconAlign = 15;
        this.iconId = 57;
        break;
      case 7:
        cursorRow = 37;
        labelRight = 38;
        baseY = 104;
        headerText = 79;
        break;
      case 8:
      case 86:
        baseY = 30;
        cursorRow = -1;
        labelRight = 40;
        headerText = 84;
        iconId = 63;
        iconAlign = 16;
        break;
      case 9:
      case 59:
        cursorRow = 37;
        labelRight = 38;
        headerText = 85;
        baseY = 104;
        break;
      case 10:
      case 80:
        baseY = 30;
        cursorRow = -1;
        labelRight = 40;
        headerText = 83;
        scrollOffset = 0;
        iconId = 65;
        iconAlign = 18;
        break;
      case 45:
        cursorRow = 39;
        firstItem = 120;
        lastItem = 120;
        baseY = 30;
        break;
      case 49:
        this.hintShown = 1;
        this.backdropType = 3;
        // gameMode starts at 1, so the first mode uses icon 120.
        this.iconId = (short)(120 + (gameMode - 1));
        // Picks one of several header texts starting at 513.
        this.headerText = (short)(513 + randomRange(0, 3));
        this.baseY = 159;
        break;
      case 50:
        hasSubPanel = false;
        // Precondition: display must be non-null here, since case 117 sets it to null.
        display.setOffset(0, 0);
        cursorRow = 42;
        backdropType = 3;
        actionStep = 0;
        scrollOffset = 0;
        actionTimer = 0;
        break;
      case 51:
        closeMenu();
        firstItem = 69;
        lastItem = 74;
        baseY = 30;
        cursorRow = 39;
        backdropType = 4;
        break;
      case 53:
        baseY = 40;
        cursorRow = 39;
        labelRight = 40;
        firstItem = 0;
        lastItem = 2;
        iconId = 70;
        break;
      case 55:
        firstItem = 61;
        lastItem = 65;
        baseY = 40;
        cursorRow = 39;
        labelRight = 40;
        iconId = 72;
        break;
      case 57:
        cursorRow = 37;
        labelRight = 38;
        baseY = 104;
        headerText = 80;
        break;
      case 62:
      case 63:
        this.cursorRow = -1;
        closeMenu();
        break;
      case 70:
        this.cursorRow = 37;
        this.labelRight = 38;
        this.baseY = 104;
        this.headerText = 129;
        break;
      case 73:
        {
          this.itemOrder = null;
          this.itemOrder = new byte[17];
          int[] array2 = new int[]{0, 1, 6};
          /* keep the not yet collected items from the allowed set */
          for (byte b2 = 0; b2 < 17; ++b2) {
            if (!collected[b2]) {
              for (int i2 = 0; i2 < array2.length; ++i2) {
                if (array2[i2] == b2) {
                  this.itemOrder[b++] = b2;
                  break;
                }
              }
            }
          }

          firstItem = 0;
          // With nothing left to collect, b is 0, so lastItem becomes -1 and cursorRow stays -1
          // below.
          lastItem = (short)(b - 1);
          baseY = 50;
          labelRight = 40;
          pageSize = 7;
          // Clamps the visible page to the item count and stops scrolling. For example, two items
          // left give lastItem 1 and pageSize 1.
          if (pageSize > lastItem) {
            pageSize = (byte)lastItem;
            autoScroll = false;
          }

          if (lastItem != -1) cursorRow = 39;
          highlightRow = cursorRow;
          frameCounter = 0;
          backdropType = 2;
          iconId = 420;
          if (pageIndex != -1) {
            selectedIndex = pageIndex;
            // Scrolls so the restored selection is on screen. For example, pageIndex 9 with
            // pageSize 7 gives firstItem 2.
            if (selectedIndex - pageSize > 0) firstItem = (short)(selectedIndex - pageSize);
            confirmed = false;
          }
          break;
        }
      case 74:
        {
          this.itemOrder = null;
          tier = 0;
          // tier picks the PriceTable column used by case 89. currentSlot2 must index a row of
          // entities here.
          if (entities[currentSlot2][6] == -100) tier = 1;
          this.itemOrder = new byte[16];
          firstItem = 0;
          lastItem = 11;
          baseY = 35;
          cursorRow = 39;
          labelRight = 40;
          pageSize = 11;
          /* every item except index 3 */
          byte b2 = 0;
          for (byte b3 = 0; b3 < 16; ++b3) {
            if (b3 != 3) {
              this.itemOrder[b2++] = b3;
            }
          }

          backdropType = 2;
          highlightRow = cursorRow;
          frameCounter = 0;
          iconId = 422;
          if (pageIndex != -1) {
            // Converts the item index stored by case 89 back to a list position, since item 3 is
            // left out. For example, stored item 5 gives position 4.
            if (pageIndex > 2) --pageIndex;
            selectedIndex = pageIndex;
            if (selectedIndex - pageSize > 0) firstItem = (short)(selectedIndex - pageSize);
            confirmed = false;
          }
          break;
        }
      case 77:
        this.baseY = 104;
        this.cursorRow = 44;
        this.cursorPos2 = -1;
        this.cursorPos = 0;
        this.codeDisplay = null;
        // Seven dashes, one per code position, with the cursor starting at the first.
        this.codeDisplay = new StringBuffer("-------");
        this.messageTimer = 0;
        this.inputHold = 20;
        this.lastCharCode = -1;
        this.charOffset = 0;
        this.cursorPos = 0;
        break;
      case 85:
      case 93:
        this.baseY = 104;
        this.cursorRow = 37;
        this.labelRight = 38;
        this.headerText = 343;
        break;
      case 88:
        baseY = 40;
        cursorRow = 48;
        labelRight = 40;
        highlightRow = cursorRow;
        backdropType = 2;
        // Precondition: itemOrder and selectedIndex come from the list built in case 73.
        iconId = (short)(this.itemOrder[selectedIndex] + 165);
        headerText = (short)(this.itemOrder[selectedIndex] + 182);
        cost = (short)Selectable.ITEM_COSTS[this.itemOrder[selectedIndex]];
        // Remembers the selection so that case 73 can restore it on return.
        pageIndex = selectedIndex;
        break;
      case 89:
        {
          baseY = 40;
          cursorRow = 48;
          labelRight = 40;
          backdropType = 2;
          highlightRow = cursorRow;
          frameCounter = 0;
          backdropType = 2;
          /* index 3 is skipped in the list */
          int i1 = 0;
          if (selectedIndex > 2) i1 = 1;

          // Maps the list position back to an item index past the skipped item 3. For example,
          // position 4 gives item 5, icon 6 and header text 24.
          iconId = (short)(selectedIndex + i1 + 1);
          headerText = (short)(selectedIndex + i1 + 19);
          cost = (short)Drawable.PriceTable[selectedIndex + i1][tier];
          pageIndex = (short)(selectedIndex + i1);
          break;
        }
      case 92:
        closeMenu();
        addLockedItem((short)8);
        animState = 1;
        busy = false;
        paused = true;
        mode = 2;
        backdropType = 3;
        angle = 288;
        autoScroll = false;
        break;
      case 94:
        actionTimer = 0;
        paused = true;
        mode = 2;
        backdropType = 3;
        autoScroll = false;
        hintShown = 0;
        alphaStart = 0;
        alphaLimit = 255;
        addLockedItem((short)3);
        labelRight = 45;
        break;
      case 97:
        {
          this.selectedIndex = this.pageIndex;
          this.cursorRow = 47;
          this.highlightRow = this.cursorRow;
          this.iconId = (short)(this.itemOrder[this.selectedIndex] + 165);
          this.headerText = (short)(this.itemOrder[this.selectedIndex] + 199);
          this.backdropType = 2;
          this.baseY = 40;
          // Every read of itemOrder[selectedIndex] must come before the rebuild below, which
          // shifts the entries. The rebuild lists all 17 uncollected items, not only the set used
          // by case 73.
          this.collected[this.itemOrder[this.selectedIndex]] = true;
          this.speedA -= Selectable.ITEM_COSTS[this.itemOrder[this.selectedIndex]];
          this.boostStat(this.itemOrder[this.selectedIndex]);
          /* rebuild the list of items not yet collected */
          byte b5 = 0;
          for (byte b6 = 0; b6 < 17; ++b6) {
            if (!this.collected[b6]) {
              this.itemOrder[b5++] = b6;
            }
          }
          break;
        }
      case 100:
        this.baseY = 54;
        this.headerText = 428;
        this.cursorRow = 47;
        break;
      case 101:
        this.closeMenu();
        break;
      case 102:
        this.labelRight = 45;
        this.backdropType = 3;
        this.paused = true;
        this.mode = 2;
        this.autoScroll = false;
        this.actionTimer = 0;
        this.actionStep = 0;
        break;
      case 104:
        this.labelRight = 45;
        this.closeMenu();
        this.backdropType = 3;
        this.paused = true;
        this.mode = 2;
        this.autoScroll = false;
        this.actionTimer = 0;
        this.hintShown = 0;
        this.alphaStart = 0;
        this.alphaLimit = 255;
        this.pendingX = 5;
        this.lastKey2 = 0;
        break;
      case 107:
        firstItem = 120;
        lastItem = 121;
        baseY = 80;
        cursorRow = 39;
        labelRight = 40;
        break;
      case 112:
        this.iconId = (short)(420 + this.levelOffset);
        this.headerText = (short)(603 + this.levelOffset);
        this.baseY = 40;
        this.cursorRow = 47;
        this.iconAlign = 10;
        break;
      case 114:
      case 116:
        this.cursorRow = 37;
        this.labelRight = 38;
        this.headerText = 86;
        this.baseY = 104;
        break;
      case 117:
        // Hides the layer before the reference is dropped.
        if (this.display != null) this.display.setLayerVisible(0, false);
        this.display = null;
        this.baseY = 104;
        this.headerText = 428;
        this.cursorRow = 47;
        this.iconId = 607;
        break;
      case 118:
        this.backdropType = 5;
        this.baseY = 84;
        this.headerText = 612;
        this.cursorRow = 47;
        break;
      case 119:
        this.iconId = this.savedState;
        this.headerText = (short)this.levelOffset;
        this.baseY = 30;
        this.cursorRow = 47;
        this.iconAlign = 12;
        break;
      case 123:
        this.baseY = 70;
        this.labelRight = 41;
        this.iconId = 625;
        this.headerText = 634;
        break;
      case 126:
        this.cursorRow = 37;
        this.labelRight = 38;
        this.baseY = 40;
        this.iconId = 54;
        this.headerText = 682;
        break;
      case 127:
        this.firstItem = 669;
        this.lastItem = 673;
        this.baseY = 30;
        this.cursorRow = 39;
        this.labelRight = 40;
        this.confirmed = false;
        // The selection stays inside the list 669 to 673 only while languageId is 0 to 4.
        this.selectedIndex = (short)(669 + languageId);
        this.scrollOffset = (short)(669 + languageId);
        break;
      default:
        break;
    }

    // Runs after every case. A confirmed flag snaps the selection back to the first item, so cases
    // 73, 74 and 127 clear it to keep the selection they restore.
    if (confirmed) selectedIndex = firstItem;
    repaintScreen();
  }

  /* draws the soft key labels */
  public final void paintButtons() {
    useFonts(this.fonts);
    // States -3 and 127 take their labels from the leftLabels and rightLabels arrays, two pixels
    // lower. State -3 has no right label.
    if(screenState == -3) {
      if(cursorRow != -1) {
        drawString(graphics, leftLabels[lang2]+"", 5, 198, Graphics.TOP | Graphics.LEFT);
      }
    } else if(screenState == 127) {
      if(cursorRow != -1) {
        drawString(graphics, leftLabels[lang2]+"", 5, 198, Graphics.TOP | Graphics.LEFT);
      }
      if(labelRight != -1) {
        drawString(graphics, rightLabels[lang3]+"", 171, 198, Graphics.TOP | Graphics.RIGHT);
      }
    } else {
      // Here the label fields are text ids for getText, and -1 hides that soft key.
      if(cursorRow != -1) drawString(graphics, getText(cursorRow)+"", 5, 196, Graphics.TOP | Graphics.LEFT);
      if(labelRight != -1) drawString(graphics, getText(labelRight)+"", 171, 196, Graphics.TOP | Graphics.RIGHT);
    }
  }
}
