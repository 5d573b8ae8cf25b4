import javax.microedition.lcdui.Image;

public class GameScreen extends BaseScreen
implements Updatable, Drawable, Listener, Tickable, Selectable, Assets
{
    public Controller controller;
    public Image backImage;
    public Image frontImage;
    public Sprite[] sprites;
    /**
     * screenState selects both the input handling in updateState3 and the menu flow. 119 shows a
     * new item announcement and 50 is normal play.
     */
    public byte screenState = -3;
    public short selectedIndex = 0;
    public short pageIndex = 0;
    public int menuCounter = 0;
    public Image logoImage;
    public String[] texts;
    public int pricePerExp = -1;
    public Level level;
    public boolean optionFlag;
    public boolean specialMode;
    public int finalTime = -1;
    public short cost;
    public int animState;
    public boolean condition2;
    public boolean introShow;
    public int counter;
    public int pendingFlag = -1;
    public int lastFlag;
    public short selectX;
    public int flags2 = 0;
    public long saveTimer;
    public short drawCount = 0;
    public short drawBufferCount = 0;
    public int[] drawQueue = new int[105];
    public int[] drawBufferAlt = new int[350];
    /**
     * posX and posY are fixed point with 8 fraction bits (256 = 1 pixel).
     */
    public int posX = 0;
    public int posY = 0;
    public byte facing = 0;
    public byte actionState = 0;
    public short moveAngle = 155;
    public boolean autoMove = false;
    public byte exitSide = -1;
    public boolean[] specialItems = new boolean[8];
    public boolean[] collected = new boolean[17];
    /**
     * Slots 4 and up hold weapon reserves for pickups 7 to 17. A value of -1 marks a weapon not
     * yet owned.
     */
    public short[] weapons = new short[16];
    public byte selection = -1;
    public byte attackStyle = -1;
    public byte lastSelection = -1;
    public byte dirC = -1;
    public byte countA = 0;
    public byte countB = 0;
    public boolean isCutscene = true;
    public short energy = 0;
    public byte preAttackStyle = 0;
    public short speedA = 0;
    public short speedB = 0;
    public byte bonus = 0;
    public byte chargeTimer = 0;
    public short maxHealth = 100;
    public short capacityB = 100;
    public byte countC = 0;
    public byte slideDirection = 0;
    public short cooldown = 0;
    public boolean initialized = true;
    public byte tier = 0;
    public byte action = 0;
    public int sideMessageTime = 0;
    public int item1 = 0;
    public boolean firstEntry = true;
    public short[][] entities;
    public short keyPressed = -1;
    public int gameMode = 1;
    public byte tileW;
    public int mapW;
    public int mapH;
    public TileMap display;
    public short[] collisionsA;
    public short[] collisionsB;
    public short[] collisionsC;
    public short[] collisionsD;
    public int Qmin = 0;
    public int Qmax = 0;
    public int specialTimer;
    public short firstItem;
    public short lastItem;
    public byte pageSize;
    public short messageId;
    public byte messageTime;

    public boolean useItem( short collectedItem, short elementIndex )
    {
        System.out.println( " collectedItem " + collectedItem + " elementIndex " + elementIndex );

        boolean result = true;

        int way = 0;
        // An elementIndex of -2 marks a purchase. It becomes -1 so amounts come from the Limits
        // table, and way suppresses the new-weapon announcement.
        if ( elementIndex == -2 )
        {
            elementIndex = -1;
            way = -2;
        }
        switch ( collectedItem )
        {
            case 0:
                // Counts stop at 9, and a full count makes the pickup return false.
                if ( countA < 9 )
                    countA++;
                else
                    result = false;

                // In mode 1, the first pickup of item 0 ends the intro and sets finalTime to 92.
                if ( gameMode == 1 && introShow )
                {
                    introShow = false;
                    finalTime = 92;
                }
                break;

            case 1:
                if ( countB < 9 )
                    countB++;
                else
                    result = false;
                break;

            case 2:
            case 4:
            case 5:
            case 6:
            {
                // Rows are indexed by item - 2 and hold {health, energy}. Item 2 and item 6 heal
                // 5, item 4 restores 5 energy, item 5 gives both. Row 1 is not reached here
                // because item 3 has its own case.
                byte[][] addHpEnergy = {{5, 0}, {0, 0}, {0, 5}, {5, 5}, {5, 0}};
                int index = collectedItem - 2;
                heal( addHpEnergy[index][0] );
                restoreEnergy( addHpEnergy[index][1] );

                // Flag 7 adds 5 more health to every item of this group except item 4.
                if ( collectedItem != 4 && hasFlag( 7 ) )
                    heal( 5 );
                break;
            }

            case 3:
                // countC stops at 5.
                if ( countC < 5 )
                    countC++;
                else
                    result = false;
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
            case 17:
            {
                // Pickups 7 to 15 and 17 map to weapon slots 4 + (item - 7), so slots 4 to 12 and
                // 14. Limits is indexed by item - 7: column 0 is the bonus chunk, column 1 the
                // cap, column 2 the default pickup amount.
                int thisWeapon = collectedItem - 7;
                byte sumBonus = 0;
                if ( attackStyle == 4 + thisWeapon )
                    sumBonus = bonus;

                // The cap counts the loaded bonus when this weapon is the active style, so reserve
                // plus bonus never passes Limits[thisWeapon][1]. With a cap of 30 and a bonus of
                // 5, the reserve may reach only 25.
                if ( weapons[4 + thisWeapon] + sumBonus < Limits[thisWeapon][1] )
                {
                    // A slot of -1 marks a weapon not yet owned. The first pickup sets it to 0
                    // before adding, and announces the weapon unless the call came from a
                    // purchase.
                    if ( weapons[4 + thisWeapon] == -1 )
                    {
                        weapons[4 + thisWeapon] = 0;
                        if ( way != -2 )
                        {
                            lastFlag = 26 + ( collectedItem - 7 );
                            selectX = (short) ( 8 + ( collectedItem - 7 ) );
                            screenState = 119;
                        }
                    }

                    if ( elementIndex == -1 )
                        weapons[4 + thisWeapon] += Limits[thisWeapon][2];
                    else
                        weapons[4 + thisWeapon] += entities[elementIndex][9];

                    if ( weapons[4 + thisWeapon] + sumBonus > Limits[thisWeapon][1] )
                        weapons[4 + thisWeapon] = (short) ( Limits[thisWeapon][1] - sumBonus );

                    // When this weapon is active with an empty bonus, refill the bonus from the
                    // reserve, at most Limits[thisWeapon][0] at a time. With that limit at 6 and a
                    // reserve of 10, the bonus becomes 6 and the reserve 4; with a reserve of 4,
                    // the bonus becomes 4 and the reserve 0.
                    if ( bonus == 0 && attackStyle == 4 + thisWeapon )
                    {
                        if ( weapons[4 + thisWeapon] > Limits[thisWeapon][0] )
                        {
                            bonus = (byte) Limits[thisWeapon][0];
                            weapons[4 + thisWeapon] -= Limits[thisWeapon][0];
                        }
                        else
                        {
                            bonus = (byte) weapons[4 + thisWeapon];
                            weapons[4 + thisWeapon] = 0;
                        }
                    }
                }
                else
                    result = false;
                break;
            }

            case 20:
                // Item 20 sets everything at once, with no check for an earlier pickup.
                specialItems[3] = true;
                weapons[3] = 1;
                selection = 3;
                dirC = 3;
                attackStyle = 3;
                refreshSprite();
                finalTime = 89;
                lastFlag = 616;
                selectX = 375;
                screenState = 119;
                break;

            case 21:
                if ( !specialItems[0] )
                {
                    selection = 0;
                    lastSelection = 0;
                    attackStyle = 0;
                    refreshSprite();
                    isCutscene = false;
                    keyPressed = -1;
                }
                else if ( countB < 9 )
                    countB++;
                // A repeat pickup of an already owned item adds 1 to countB, up to 9, while
                // weapons[0] counts every pickup.
                specialItems[0] = true;
                weapons[0]++;
                break;

            case 22:
                if ( !specialItems[1] )
                {
                    if ( animState == 12 )
                    {
                        counter = 12;
                        condition2 = true;
                        animState = 13;
                    }
                    keyPressed = -1;
                    selection = 1;
                    lastSelection = 1;
                    preAttackStyle = attackStyle;
                    attackStyle = 1;
                    // rechargeSlot runs only when the style being left was above 3, that is, one
                    // of the slot-based weapon styles.
                    if ( preAttackStyle > 3 )
                        rechargeSlot();

                    refreshSprite();
                }
                else if ( countB < 9 )
                    countB++;
                // The first of items 22 and 23 picked up during the cutscene ends it and fills
                // energy to 100.
                if ( isCutscene )
                {
                    isCutscene = false;
                    energy = 100;
                }
                specialItems[1] = true;
                weapons[1]++;
                break;

            case 23:
                if ( !specialItems[2] )
                {
                    condition2 = true;
                    animState = 7;

                    int k = level.indexOf( 14 );

                    if ( level.objects[k][11] == 7 && level.objects[k][4] != 32 )
                    {
                        level.objects[k][2] = Level.spawnData[level.objects[k][17]][0];
                        level.objects[k][3] = Level.spawnData[level.objects[k][17]][1];
                        level.objects[k][16] = Level.spawnData[level.objects[k][17]][2];

                        level.setState( k, 2 );
                        ((BaseScreen) this).setSprite( 75 + k, level.spriteOf( k ), level.objects[k][16] + level.frameOffset( k ) );
                    }

                    keyPressed = -1;
                    // Counters 16 and 17 are replaced by pending flag 232, and items 230 and 231
                    // are removed.
                    if ( counter == 16 || counter == 17 )
                    {
                        pendingFlag = 232;
                        removeItem( 230 );
                        removeItem( 231 );
                    }
                    selection = 2;
                    attackStyle = 2;
                    refreshSprite();
                    counter = 3;
                }
                else if ( countB < 9 )
                    countB++;
                if ( isCutscene )
                {
                    isCutscene = false;
                    energy = 100;
                }
                specialItems[2] = true;
                weapons[2]++;
                break;

            case 24:
                if ( !specialItems[4] )
                {
                    selection = 4;
                    dirC = 4;
                    attackStyle = 4;
                    weapons[4] = 0;
                    bonus = 6;
                    chargeTimer = 0;
                    refreshSprite();
                    finalTime = 100;
                    lastFlag = 614;
                    selectX = 379;
                    screenState = 119;
                }
                else
                    weapons[4] += 6;

                // Slot 4 shares Limits row 0 with pickup 7, which also fills slot 4.
                if ( weapons[4] > Limits[0][1] )
                    weapons[4] = Limits[0][1];

                if ( attackStyle == 4 && bonus == 0 )
                {
                    weapons[4] = 0;
                    bonus = 6;
                }
                specialItems[4] = true;
                break;

            case 25:
                if ( !specialItems[5] )
                {
                    selection = 5;
                    dirC = 5;
                    preAttackStyle = attackStyle;
                    attackStyle = 7;

                    if ( preAttackStyle > 3 )
                        rechargeSlot();

                    // A reserve of 0 or less is reset to 0. A positive reserve gains the same 40
                    // that a repeat pickup gives.
                    if ( weapons[7] <= 0 )
                        weapons[7] = 0;
                    else
                        weapons[7] += 40;

                    bonus = 40;
                    chargeTimer = 0;
                    refreshSprite();
                    lastFlag = 613;
                    selectX = 380;
                    screenState = 119;
                }
                else
                    weapons[7] += 40;

                // Slot 7 shares Limits row 3 with pickup 10.
                if ( weapons[7] > Limits[3][1] )
                    weapons[7] = Limits[3][1];

                if ( attackStyle == 7 && bonus == 0 )
                {
                    weapons[7] = 0;
                    bonus = 40;
                }
                specialItems[5] = true;
                break;

            case 26:
            {
                if ( !specialItems[6] )
                {
                    specialMode = true;
                    specialTimer = 0;
                    selection = 6;
                    dirC = 6;
                    preAttackStyle = attackStyle;
                    attackStyle = 10;

                    if ( preAttackStyle > 3 )
                        rechargeSlot();

                    if ( weapons[10] <= 0 )
                        weapons[10] = 0;
                    else
                        weapons[10] += 4;

                    bonus = 4;
                    chargeTimer = 0;
                    refreshSprite();

                    // In mode 2, this pickup needs a real element index, because it activates the
                    // two level objects stored in entities[elementIndex][6] and [7].
                    if ( gameMode == 2 )
                    {
                        level.activate( entities[elementIndex][6] );
                        level.activate( entities[elementIndex][7] );
                    }

                    // firstEntry makes this announcement show only once per screen instance.
                    if ( firstEntry )
                    {
                        firstEntry = false;
                        lastFlag = 615;
                        selectX = 381;
                        screenState = 119;
                    }
                }
                else
                    weapons[10] += 4;

                byte sumBonus = 0;
                if ( attackStyle == 10 )
                    sumBonus = bonus;

                // Slot 10 shares Limits row 6 with pickup 13. As in the general weapon case, the
                // loaded bonus counts toward the cap.
                if ( weapons[10] + sumBonus > Limits[6][1] )
                    weapons[10] = (short) ( Limits[6][1] - sumBonus );

                if ( attackStyle == 10 && bonus == 0 )
                {
                    weapons[10] = 0;
                    bonus = 4;
                }
                specialItems[6] = true;
                break;
            }

            case 28:
                result = heal( 10 );
                if ( hasFlag( 7 ) )
                    heal( 5 );
                break;

            case 30:
                // Points can be bought only while speedB is below 500 and only from a placed
                // element, because the amount comes from entities[elementIndex][9]. pricePerExp
                // keeps speedB as it was before the purchase.
                if ( speedB < 500 && elementIndex != -1 )
                {
                    pricePerExp = speedB;
                    addPoints( entities[elementIndex][9] );
                    break;
                }
                result = false;
                break;

            case 35:
                restoreEnergy( 5 );
                break;

            default:
                break;
        }

        if ( result && collectedItem > -1 && !result && collectedItem > -1 && screenState == 50 )
            startMessage( collectedItem );

        return result;
    }

    /**
     * sideMessageTime 601 sets how long the side message stays on screen.
     */
    private void startMessage( int item )
    {
        action = 10;
        item1 = item;
        sideMessageTime = 601;
    }

    public void boostStat( byte stat )
    {
        switch ( stat )
        {
            case 0:
                // Boosts raise the cap to a fixed 150, so repeating a boost has no further effect.
                maxHealth = 150;
                break;
            case 1:
                capacityB = 150;
                break;
            default:
                break;
        }
    }

    public boolean hasFlag( int flag )
    {
        return collected[flag];
    }

    public void refreshSprite()
    {
        // A selection of -1 means nothing is selected, so selection + 1 makes that frame offset 0.
        // With id 1 and selection 2, standing uses frame 1 * 9 + 3 = 12.
        int id = SpriteData[facing][2];
        switch ( actionState )
        {
            case 0:
            case 13:
                ((BaseScreen) this).setSprite( 0, 3072, id * 9 + ( selection + 1 ) );
                break;

            case 1:
            case 14:
                ((BaseScreen) this).setSprite( 0, 3072, SpriteData[facing][6] + ( selection + 1 ) );
                break;

            case 2:
                ((BaseScreen) this).setSprite( 0, 3072, 180 + id * 8 + selection );
                break;

            case 4:
                ((BaseScreen) this).setSprite( 0, 3072, 212 + id );
                break;

            case 5:
            case 6:
                ((BaseScreen) this).setSprite( 0, 3072, 216 + id * 2 );
                break;

            case 8:
                ((BaseScreen) this).setSprite( 0, 3072, 217 + id * 2 );
                break;

            case 11:
                ((BaseScreen) this).setSprite( 0, 3072, 224 );
                break;

            default:
                break;
        }
        // Every sprite change is pushed immediately with the current flags2.
        flushFrame();
    }

    public boolean flushFrame()
    {
        return ((BaseScreen) this).updateSprite( 0, flags2 );
    }

    public void moveStep( int dMoveX, int dMoveY, boolean is )
    {
        int unused = 0;
        boolean touchedDown = false;
        if ( !autoMove )
        {
            if ( facing == 0 )
            {
                int count = ( collisionsA == null ) ? 0 : collisionsA.length;
                byte ii = 0;
                while ( ii < count )
                {
                    // Positions are fixed point with 8 fraction bits, so >> 8 gives pixels. Each
                    // pair in collisionsA is an (x, y) corner, and the test box is 40 by 48
                    // pixels.
                    if ( !isInsideRect( ( posX >> 8 ) + 5, posY >> 8, collisionsA[ii], collisionsA[ii + 1], 40, 48 ) )
                    {
                        ii += 2;
                        continue;
                    }
                    touchedDown = true;
                    // The 4-pixel strip at y + 22 starts the slide. Elsewhere in the box, the step
                    // is undone using SpriteData[facing], and the position is pushed 3 pixels (768
                    // = 3 << 8) away from the strip's middle at y + 24.
                    if ( !isInsideRect( ( posX >> 8 ) + 5, posY >> 8, collisionsA[ii], collisionsA[ii + 1] + 22, 40, 4 ) )
                    {
                        posX -= SpriteData[facing][0] << 8;
                        posY -= SpriteData[facing][1] << 8;
                        if ( posY >> 8 > collisionsA[ii + 1] + 24 ) posY -= 768; else posY += 768;
                    }
                    else
                    {
                        slideDirection = 0;
                        moveAngle = 153;
                        exitSide = 0;
                        autoMove = true;
                    }
                    break;
                }
                // The second list is checked only when no rectangle in the first was touched, so
                // at most one rectangle reacts per step.
                if ( !touchedDown )
                {
                    int count2 = ( collisionsB == null ) ? 0 : collisionsB.length;
                    for ( byte byte0 = 0; byte0 < count2; byte0 += 2 )
                    {
                        if ( isInsideRect( ( posX >> 8 ) + 5, posY >> 8, collisionsB[byte0], collisionsB[byte0 + 1], 40, 48 ) )
                        {
                            int hit = 1;
                            if ( !isInsideRect( ( posX >> 8 ) + 5, posY >> 8, collisionsB[byte0], collisionsB[byte0 + 1] + 22, 40, 4 ) )
                            {
                                posX -= SpriteData[facing][0] << 8;
                                posY -= SpriteData[facing][1] << 8;
                                if ( posY >> 8 > collisionsB[byte0 + 1] + 24 ) posY -= 768; else posY += 768;
                                break;
                            }
                            slideDirection = 1;
                            moveAngle = 200;
                            exitSide = 1;
                            autoMove = true;
                            break;
                        }
                    }
                }
            }
            else if ( facing == 1 )
            {
                int count = ( collisionsC == null ) ? 0 : collisionsC.length;
                byte ii = 0;
                while ( ii < count )
                {
                    if ( !isInsideRect( ( posX >> 8 ) + 5, posY >> 8, collisionsC[ii], collisionsC[ii + 1], 40, 48 ) )
                    {
                        ii += 2;
                        continue;
                    }
                    touchedDown = true;
                    if ( !isInsideRect( ( posX >> 8 ) + 5, posY >> 8, collisionsC[ii], collisionsC[ii + 1] + 22, 40, 4 ) )
                    {
                        posX -= SpriteData[facing][0] << 8;
                        posY -= SpriteData[facing][1] << 8;
                        if ( posY >> 8 > collisionsC[ii + 1] + 24 ) posY -= 768; else posY += 768;
                    }
                    else
                    {
                        slideDirection = 1;
                        moveAngle = 20;
                        exitSide = 0;
                        autoMove = true;
                    }
                    break;
                }
                if ( !touchedDown )
                {
                    int count2 = ( collisionsD == null ) ? 0 : collisionsD.length;
                    for ( byte byte0 = 0; byte0 < count2; byte0 += 2 )
                    {
                        if ( isInsideRect( ( posX >> 8 ) + 5, posY >> 8, collisionsD[byte0], collisionsD[byte0 + 1], 40, 48 ) )
                        {
                            int hit = 1;
                            if ( !isInsideRect( ( posX >> 8 ) + 5, posY >> 8, collisionsD[byte0], collisionsD[byte0 + 1] + 22, 40, 4 ) )
                            {
                                posX -= SpriteData[facing][0] << 8;
                                posY -= SpriteData[facing][1] << 8;
                                if ( posY >> 8 > collisionsD[byte0 + 1] + 24 ) posY -= 768; else posY += 768;
                                break;
                            }
                            slideDirection = 0;
                            moveAngle = 333;
                            exitSide = 1;
                            autoMove = true;
                            break;
                        }
                    }
                }
            }
        }

        // once triggered, keep moving along the fixed angle
        if ( autoMove )
        {
            // The step is 1024 in fixed point, so a full-scale table entry moves 4 pixels per
            // call.
            int stepX = cosScaled( 1024, moveAngle );
            int stepY = sinScaled( 1024, moveAngle );
            posX += stepX;
            posY += stepY;
        }
    }

    public void bounceOff( int mi1, int mi2 )
    {
        if ( facing == 0 )
        {
            // 2304 is 9 pixels in 8-bit fixed point. Both facings push the same way.
            if ( mi2 > Qmin )
                posY += 2304;
            else if ( mi1 > Qmin )
                posY -= 2304;
        }
        else if ( facing == 1 )
        {
            if ( mi2 > Qmin )
                posY += 2304;
            else if ( mi1 > Qmin )
                posY -= 2304;
        }
    }

    public boolean isSolid( int i, int j )
    {
        int unused = 0;
        int w = 3;

        if ( i >> w < mapW && j >> w < mapH && ( i >> w ) > -1 && ( j >> w ) > -1 )
        {
            // Masking with 0x1fff and then 0xfff keeps the low 12 bits, the tile number. This
            // lookup always uses 8-pixel tiles (shift 3), whatever tileW says.
            int tileNumber = display.getTile( i >> w, j >> w ) & 0x1fff & 0xfff;
            // Only tile numbers strictly between Qmin and Qmax are solid. Cells outside the map
            // are never solid.
            if ( tileNumber > Qmin && tileNumber < Qmax ) { return true; } else return false;
        }
        else
            return false;
    }

    public boolean isBlocked( int i, int j )
    {
        int unused = 0;
        int w = 3;

        if ( i >> w < mapW && j >> w < mapH && ( i >> w ) > -1 && ( j >> w ) > -1 )
        {
            if ( ( display.getTile( i >> w, j >> w ) & 0x1fff & 0xfff ) > Qmin ) { return true; } else return false;
        }
        else
            return false;
    }

    public int tileAt( int col, int row )
    {
        int unused = 0;
        // 8-pixel tiles shift by 3. Any other tileW is treated as 16 pixels (shift 4).
        int w = tileW == 8 ? 3 : 4;

        if ( col >> w < mapW && row >> w < mapH &&
             ( col >> w ) > -1 && ( row >> w ) > -1 )
        {
            // Cells outside the map return -1.
            return display.getTile( col >> w, row >> w ) & 0x1fff & 0xfff;
        }
        else
            return -1;
    }

    public void enableInput()
    {
        initialized = true;
    }

    public void disableInput()
    {
        initialized = false;
    }

    // the angle table holds sine values scaled by 10000
    public final int cosScaled( int scale, int degree )
    {
        // Angles wrap into 0..360. -30 becomes 330, but -360 becomes 360, which the last branch
        // handles like 0.
        if ( degree >= 360 )
            degree %= 360;
        if ( degree < 0 )
            degree = 360 + degree % 360;

        if ( degree <= 90 )
            return ( scale * ( Updatable.Angles[ 90 - degree ] ) ) / 10000;
        else
        if ( degree > 90 && degree <= 180 )
            return -( scale * ( Updatable.Angles[ degree - 90 ] ) ) / 10000;
        else
        if ( degree > 180 && degree <= 270 )
            return -( scale * ( Updatable.Angles[ 270 - degree ] ) ) / 10000;
        else
        if ( degree > 270 && degree <= 360 )
            return ( scale * ( Updatable.Angles[ degree - 270 ] ) ) / 10000;
        else
            return 0;
    }

    public final int sinScaled( int scale, int degree )
    {
        if ( degree >= 360 )
            degree %= 360;
        if ( degree < 0 )
            degree = 360 + degree % 360;

        // The sine is negated for 0 to 180 because screen y grows downward, so those angles move
        // up.
        if ( degree <= 90 )
            return -( scale * ( Updatable.Angles[ degree ] ) ) / 10000;
        else
        if ( degree > 90 && degree <= 180 )
            return -( scale * ( Updatable.Angles[ 180 - degree ] ) ) / 10000;
        else
        if ( degree > 180 && degree <= 270 )
            return ( scale * Updatable.Angles[ degree - 180 ] ) / 10000;
        else
        if ( degree > 270 && degree <= 360 )
            return ( scale * ( Updatable.Angles[ 360 - degree ] ) ) / 10000;
        else
            return 0;
    }

    public int angleTo( int x1, int y1, int x2, int y2, int tolerance )
    {
        int unused = 0;
        int constantF = x2 - x1;
        int dy = y2 - y1;
        long hyp = isqrt( constantF * constantF + dy * dy );
        int ang = 0;
        int theta = y2 - y1;
        if ( theta < 0 ) theta *= ( -1 );

        // find the table angle whose sine matches the vertical distance
        for ( int i = 0; i < 91; i++ )
        {
            // This picks the first angle from 0 to 90 whose scaled sine matches |dy| within the
            // tolerance. If none matches, ang stays 0.
            if ( ( Math.abs( theta ) >= ( ( hyp * Updatable.Angles[i] ) / 10000L ) - tolerance ) &&
                 ( Math.abs( theta ) <= ( ( hyp * Updatable.Angles[i] ) / 10000L ) + tolerance ) )
            {
                ang = i;
                break;
            }
        }

        int result = ang;
        // Quadrant mapping. When x2 <= x1, the result is ang, or 360 - ang if the target is above.
        // When x2 > x1, it is 180 - ang, or ang + 180 if the target is above.
        if ( x2 <= x1 )
        {
            if ( y2 < y1 ) result = 360 - ang;
        }
        else
        {
            result = 180 - ang;
            if ( y2 < y1 ) result = ang + 180;
        }

        // Near-vertical results are snapped by the horizontal offset. With dx = 9, a result
        // between 84 and 96 becomes 93, and one between 265 and 276 becomes 272.
        if ( Math.abs( constantF ) < 21 )
        {
            if ( result > 83 && result < 97 ) result = 90 + constantF / 3; else
            if ( result > 264 && result < 277 ) result = 270 + constantF / 4;
        }

        return result;
    }

    // integer square root by bit scanning
    public final static long isqrt( long n )
    {
        long tmpSqrt = 0;
        // The root is built one bit at a time from bit 17 down, so the result is at most 262143.
        // For n = 100 it returns 10.
        for ( int scanner = 0x20000; scanner != 0; scanner >>= 1 )
        {
            long candidate = tmpSqrt | scanner;
            if ( candidate * candidate <= n )
                tmpSqrt = candidate;
        }
        return tmpSqrt;
    }

    public void updateState3()
    {
        isFirePressed();
        isSoftKeyPressed();
        boolean fire = isBackPressed() | isDownHeld();
        boolean softButton = isMenuPressed();
        boolean keyDir1 = ((BaseScreen) this).isKeyPressed( (byte) 1 );
        boolean keyDir2 = ((BaseScreen) this).isKeyPressed( (byte) 6 );

        switch ( screenState )
        {
            case 62:
            case 63:
            {
                int minOption = 3;
                int maxOption = 7;
                // State 62 cycles over selections 0 to 2 and state 63 over 3 to 7, wrapping at
                // both ends and skipping items not yet owned.
                if ( screenState == 62 )
                {
                    minOption = 0;
                    maxOption = 2;
                }

                if ( keyDir1 )
                {
                    cooldown = 300;
                    selection--;
                    if ( selection < minOption )
                        selection = (byte) maxOption;

                    // This search requires at least one owned item in the range. With none, the
                    // loop never ends.
                    while ( !specialItems[selection] )
                    {
                        selection--;
                        if ( selection < minOption ) selection = (byte) maxOption;
                    }
                    break;
                }
                if ( keyDir2 )
                {
                    cooldown = 300;
                    selection++;
                    if ( selection > maxOption ) selection = (byte) minOption;

                    while ( !specialItems[selection] )
                    {
                        selection++;
                        if ( selection > maxOption ) selection = (byte) minOption;
                    }
                }
                break;
            }

            case 73:
                scrollItems( 165 );
                // Buying requires a non-empty list; a lastItem of -1 means there is nothing to
                // select.
                if ( fire && lastItem != -1 )
                {
                    screenState = 88;
                    break;
                }
                if ( softButton )
                {
                    loadImages();
                    screenState = 50;
                    saveTimer = System.currentTimeMillis();
                }
                break;

            case 74:
                scrollItems( 1 );
                if ( fire )
                {
                    screenState = 89;
                    break;
                }
                if ( softButton )
                {
                    saveTimer = System.currentTimeMillis();
                    loadImages();
                    screenState = 50;
                }
                break;

            case 88:
                if ( fire )
                {
                    if ( speedA < cost )
                    {
                        messageId = 216;
                        messageTime = 30;
                        break;
                    }
                    screenState = 97;
                    break;
                }
                if ( softButton )
                    screenState = 73;
                break;

            case 89:
                stepCursor();
                if ( fire )
                {
                    if ( hasRoom() )
                    {
                        if ( speedB < PriceTable[pageIndex][tier] )
                        {
                            messageId = 217;
                            messageTime = 30;
                            break;
                        }

                        // The price is checked against PriceTable for the current page and tier.
                        // Money is deducted only if useItem accepts the item, and a full stock
                        // makes useItem return false.
                        if ( useItem( pageIndex, (short) -2 ) )
                        {
                            pricePerExp = speedB;
                            speedB -= cost;
                        }
                        break;
                    }
                    messageId = 639;
                    messageTime = 30;
                    break;
                }
                if ( softButton )
                    screenState = 74;
                break;

            default:
                break;
        }

        requestRepaint( 4 );
    }

    public void scrollItems( int mode )
    {
        boolean keyDir1 = ((BaseScreen) this).isKeyPressed( (byte) 1 );

        if ( ((BaseScreen) this).isKeyPressed( (byte) 6 ) )
        {
            selectedIndex++;
            // The visible window covers firstItem through firstItem + pageSize. Moving past its
            // end scrolls by one. If scrolling would pass lastItem, it is undone and the cursor
            // stays on lastItem.
            if ( selectedIndex > firstItem + pageSize )
            {
                firstItem++;
                if ( firstItem + pageSize > lastItem )
                {
                    firstItem--;
                    selectedIndex = lastItem;
                }
            }
        }
        else if ( keyDir1 )
        {
            selectedIndex--;
            if ( selectedIndex < firstItem )
            {
                firstItem--;
                // The window never starts below 0. At the top, the scroll is undone and the cursor
                // is clamped to the first visible item.
                if ( firstItem < 0 )
                {
                    firstItem++;
                    if ( selectedIndex < firstItem )
                        selectedIndex = firstItem;
                }
            }
        }
    }

    public void addDraw( int g1, int g2, int g3, int g4, int g5, int g6, int g7 )
    {
        // Each record is 7 ints, so drawQueue holds 15 records (105 / 7). The index is not
        // bounds-checked, so drawCount must be reset before a sixteenth call.
        drawQueue[ drawCount++ ] = g1; drawQueue[ drawCount++ ] = g2; drawQueue[ drawCount++ ] = g3;
        drawQueue[ drawCount++ ] = g4; drawQueue[ drawCount++ ] = g5; drawQueue[ drawCount++ ] = g6;
        drawQueue[ drawCount++ ] = g7;
    }

    public void addDrawAlt( int font, int cX, int cY, int size, int b, int px, int py )
    {
        // Each record is 7 ints, so drawBufferAlt holds 50 records (350 / 7).
        drawBufferAlt[ drawBufferCount++ ] = font; drawBufferAlt[ drawBufferCount++ ] = cX; drawBufferAlt[ drawBufferCount++ ] = cY;
        drawBufferAlt[ drawBufferCount++ ] = size; drawBufferAlt[ drawBufferCount++ ] = b; drawBufferAlt[ drawBufferCount++ ] = px;
        drawBufferAlt[ drawBufferCount++ ] = py;
    }
}
