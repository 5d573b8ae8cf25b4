import javax.microedition.lcdui.Graphics;

public class GameScreen extends BaseScreen implements 
Updatable,Drawable,Listener
,Tickable,Selectable,Assets{
    
    public AudioPlayer menu;
    
    public byte screenState=-3;
    
    public byte menuMode=0; 
    
    public short pageIndex=0;
    
    public int frameCount=0;
    
    public byte difficulty=0;
    
    public short lastKey=0;
    
    public GameSprite[] gobsB;
    public int cX;
    public int cY;
    
    public int[][] assetsRecord;
    public int assetIndex;
    
    public boolean busy;
    public int stage;
    
    /**
     * Picks one of eight frames from where the player stands relative to the centre of the current
     * asset record, then draws it.
     */
    public void drawPlayer(){
        int dir=0;
        // Column 4 selects the axis. With 0, the centre moves along x by half of column 3; with
        // anything else, it moves along y. Example: column 0 = 40 and column 3 = 30 give cX 55.
        if(assetsRecord[assetIndex][4]==0){
            cX=assetsRecord[assetIndex][0]+(assetsRecord[assetIndex][3]>>1);
            cY=assetsRecord[assetIndex][1];
        }else{
            cX=assetsRecord[assetIndex][0];
            cY=assetsRecord[assetIndex][1]+(assetsRecord[assetIndex][3]>>1);
        }
        // Bands of 88 either side in x and 104 in y. Inside the x band frames 0/1 follow y, inside
        // the y band frames 2/3 follow x, and outside both one of the corner frames 4-7 is used.
        int r=cX+88;
        int l=cX-88;
        int u=cY-104;
        int d=cY+104;
        
        // posX and posY carry 8 fractional bits, so shifting by 8 gives whole units. For example,
        // 0x1280 becomes 18.
        int xPlayer=posX>>8;
        int yPlayer=posY>>8;
        
        // When the centre is in view, only column 4 decides, choosing frames 0/1 by y or 2/3 by x,
        // wherever the player is.
        if(isInView(cX,cY,5,5)){
            if(assetsRecord[assetIndex][4]==0){
                if(yPlayer<cY){
                    dir=1;
                }else{
                    dir=0;
                }
            }else{
                if(xPlayer<cX){
                    dir=3;
                }else{
                    dir=2;
                }
            }
        }else if(xPlayer<r&&xPlayer>l){
            if(yPlayer<cY){
                dir=1;
            }else{
                dir=0;
            }
        }else if(yPlayer<d&&yPlayer>u){
            if(xPlayer<cX){
                dir=3;
            }else{
                dir=2;
            }
        }else if(xPlayer>=r){
            if(yPlayer<cY){
                dir=5;
            }else{
                dir=4;
            }
        }else if(xPlayer<=l){
            if(yPlayer<cY){
                dir=6;
            }else{
                dir=7;
            }
        }
        
        drawFrame(g,gobsB,8192,dir,88,5,0);
        
    }
    
    //chooses the next asset record from the current entity and the story stage
    public void updateState(){
        int loc=100;
        
        switch(gameMode){
            case 1:{
                short kind=entities[currentRow][7];
                // A kind-1 entity resets to record 0 only while assetIndex is not -1. Kinds
                // unmatched below leave assetIndex unchanged, and busy follows stage alone.
                if(assetIndex!=-1&&kind==1){
                    assetIndex=0;
                }else if(stage==1&&kind==5){
                    assetIndex=8;
                }else if(stage==2&&kind==4){
                    assetIndex=5;
                }else if(stage==4&&kind==2){
                    assetIndex=1;
                }else if(kind==3){
                    assetIndex=3;
                }
                if(stage>0){
                    busy=true;
                }else{
                    busy=false;
                }
                break;
            }
            case 2:
                // Mode 2 starts from the entity kind in column 7. A stage with no branch below
                // leaves that raw kind as assetIndex and busy unchanged.
                assetIndex=entities[currentRow][7];
                if(assetIndex==1){
                    if(stage==1){
                        assetIndex=-1;
                        busy=false;
                    }else if(stage==2||stage==3){
                        assetIndex=1;
                        busy=true;
                    }else if(stage==8||stage==10){
                        assetIndex=5;
                        busy=true;
                    }else if(stage==9){
                        assetIndex=8;
                        busy=true;
                    }
                }else if(assetIndex==2||assetIndex==3){
                    if(stage==3){
                        assetIndex=2;
                        busy=true;
                    }else if(stage==5){
                        assetIndex=3;
                        busy=true;
                    }else if(stage==6){
                        assetIndex=-1;
                        busy=false;
                    }else if(stage==7||stage==8||stage==9){
                        assetIndex=4;
                        busy=true;
                    }else if(stage==4||(stage>=10&&stage<=17)){
                        busy=true;
                        if(assetIndex==2){
                            if(flags3[1]&&!flags3[2])
                                assetIndex=15;
                            else if(flags3[1]&&flags3[2])
                                assetIndex=2;
                            else
                                assetIndex=11;
                        }else if(flags3[2]){
                            System.out.println("PLASMID TELEK ");
                            assetIndex=2;
                            busy=false;
                        }else{
                            assetIndex=10;
                        }
                    }
                }else if(assetIndex==4){
                    if(stage==3||stage==5||stage==7){
                        assetIndex=7;
                        busy=true;
                    }else if(stage==4||stage==6){
                        assetIndex=-1;
                        busy=false;
                    }else if(stage==15||stage==16){
                        assetIndex=16;
                        // Stage 16 is pulled back to 15, so both values land on record 16.
                        stage=15;
                        busy=true;
                    }
                }
                break;
            default:
                break;
        }
    }
    
    public int[] queue;
    
    /**
     * Keeps ids in a ten-slot queue where -1 marks the free tail. An id already present is written
     * back into its own slot, so it is never stored twice.
     */
    public void addItem(int id){
        int k=0;
        
        // Callers must leave a free slot or pass an id already queued. With ten other ids, k ends
        // at 10 and the store below lands past the end of the array.
        for(k=0;k<10;k++){
            if(queue[k]==-1||queue[k]==id)
                break;
        }

        queue[k]=id;
    }
    
    /**
     * Removes id by shifting later entries one slot left, stopping after the first -1 moves down.
     * If id is absent, k ends at 10 and nothing changes. Example: [5,7,9,-1] minus 7 gives
     * [5,9,-1,-1].
     */
    public void removeItem(int id){
        int k=0;
        for(k=0;k<10;k++){
            if(queue[k]==id)
                break;
        }
        
        for(;k<9;k++){
            queue[k]=queue[k+1];
            if(queue[k]==-1)
                break;
        }
    }
    
    public boolean loading=false;
    public int timerFlag=0;
    public int lastFlag=-1;
    public int gameMode=1;
    
    public int posX=0;
    public int posY=0;
    public short energy2=0;
    public boolean[] flags3=new boolean[8];
    public boolean[] collected=new boolean[17];
    public short[] timers=new short[16];
    public byte countA=0;
    public byte ci2=0;
    
    public Graphics g;
    
    /**
     * Shows label lastFlag in a 156x28 box for 30 calls (timerFlag 0-29). On the next call it
     * picks a follow-up label or clears lastFlag to -1, then resets the timer so a chained label
     * gets its own 30 calls.
     */
    public void updateMessage(){
        if(timerFlag<30){
            g.setColor(0,0,0);
            g.fillRect(10,10,156,28);
            g.setColor(255,255,255);
            g.drawRect(10,10,156,28);
            
            drawLabel(lastFlag,146,2,11,21,true);
            timerFlag++;
        }else{
            if(gameMode==1){
                if(stage==2&&lastFlag==0x1b6){
                    lastFlag=0xe3;
                    busy=true;
                }else if(stage==3){
                    // Stage 3 in mode 1 ends the message by moving to mode 2, with loading and
                    // screenState set alongside the mode change.
                    closeMenu();
                    loading=true;
                    gameMode++;
                    screenState=117;
                }else{
                    lastFlag=-1;
                }
            }else if(gameMode==2){
                if(lastFlag==0xe6&&!flags3[2]){                    
                    lastFlag=0xe7;
                    addItem(0xe7);
                }else if(lastFlag==0xe8){
                    lastFlag=0xe9;
                    addItem(0xe9);
                }else if(lastFlag==0xeb){
                    lastFlag=0xec;
                    addItem(0xec);
                    // This chain step also takes 0xe4 out of the queue and forces assetIndex to 4.
                    removeItem(0xe4);
                    busy=true;
                    assetIndex=4;
                }else{
                    lastFlag=-1;
                }
            }else {
                lastFlag=-1;
            }
            timerFlag=0;
        }
    }
    
    public short energy;
    public short speedA=0;
    public short speedB=0;
    public short maxHealth=100;
    public short capacityB=100;
    public short currentRow=-1;
    public short[][] entities;

    //returns 0 for a valid password, 1 otherwise
    private int decodePassword(String encPassword){
        int errorCode=0;
        int e=0;
        
        // Spaces are removed first so that the length and position checks count only significant
        // characters. The k-- re-examines the index the next character has just moved into.
        for(int k=0;k<encPassword.length();k++){
            if(encPassword.charAt(k)==' '){
                encPassword=encPassword.substring(0,k)+encPassword.substring(k+1,encPassword.length());
                k--;
            }
        }
        for(int k=0;k<encPassword.length();k++){
            if((encPassword.charAt(k)<'0'||encPassword.charAt(k)>'9')&&
            (encPassword.charAt(k)<'A'||encPassword.charAt(k)>'Z')&&
            (encPassword.charAt(k)<'a'||encPassword.charAt(k)>'z')){
                errorCode=1;
                break;
            }
        }
        
        if(errorCode==1){
            return 1;
        }
        
        // After stripping, the layout is 8 hex digits, 10 timer digits (8-17), two single digits
        // (18, 19), four three-digit numbers (20-31) and four letters (32-35): 8+10+2+12+4=36.
        if(encPassword.length()!=36){
            return 1;
        }
        
        String hexa=encPassword.substring(0,8);
        for(int k=0;k<hexa.length();k++){
            if((hexa.charAt(k)<'0'||hexa.charAt(k)>'9')&&
            (hexa.charAt(k)<'A'||hexa.charAt(k)>'F')&&
            (hexa.charAt(k)<'a'||hexa.charAt(k)>'f')){
                errorCode=1;
                break;
            }
        }
        
        if(errorCode==1){
            return 1;
        }
        
        // Long.toString drops leading zeros, and the padding only happens when the first character
        // is '0'. So the 30-bit check below passes only for a leading '0', '2' or '3'. A leading
        // '1' gives 29 bits, and '4' to 'F' give 31 or 32.
        String binary=Long.toString(Long.parseLong(hexa,16),2);
        if(encPassword.charAt(0)=='0'){
            while(binary.length()<30){
                binary="0"+binary;
            }
        }
        
        //must be 30 bits
        if(binary.length()!=30){
            errorCode=1;
        }
        for(int k=0;k<binary.length();k++){
            if(binary.charAt(k)<'0'||binary.charAt(k)>'1'){
                errorCode=1;
                break;
            }
        }
        
        if(errorCode==1){
            return 1;
        }
        
        // Bits 0-3 go to flags3[4..7], bits 4-20 go to collected[0..16] and bit 29 goes to
        // difficulty. Bits 21-28 are not read.
        String part1=binary.substring(0,4);
        String part2=binary.substring(4,21);
        String part5=binary.substring(29,30);
        
        // Fields are written as parsing goes, so a password rejected further on still leaves every
        // field set before that point changed.
        for(int k=4;k<8;k++){
            if(part1.substring(k-4,k-4+1).equals("1")){
                flags3[k]=true;
                
            }else if(part1.substring(k-4,k-4+1).equals("0")){
                flags3[k]=false;
            }else{
                errorCode=1;
                break;
            }
        }
        
        if(errorCode==1){
            return 1;
        }
        
        //17 bits
        for(int k=0;k<collected.length;k++){
            if(part2.substring(k,k+1).equals("1")){
                collected[k]=true;
            }else if(part2.substring(k,k+1).equals("0")){
                collected[k]=false;
            }else{
                errorCode=1;
                break;
            }
        }

        // This method only raises these two to 150. A 0 bit leaves whatever value they already
        // had.
        if(collected[0]){
            maxHealth=150;
        }
        if(collected[1]){
            capacityB=150;
        }

        if(errorCode==1){
            return 1;
        }

        if(errorCode==1){
            return 1;
        }
        
        //1 bit difficulty
        if(part5.equals("1")){
            difficulty=4;
        }else if(part5.equals("0")){
            difficulty=0;
        }else{
            errorCode=1;
        }
        
        if(errorCode==1){
            return 1;
        }
        
        // Characters 8-17 fill timers[4..13]. Positions 11-13 (k 7..9) use the 1-5 table and the
        // rest use 9 and 0-4, so any other digit rejects the password.
        for(int k=4;k<14;k++){
            String c=encPassword.substring(8+(k-4),8+(k-4)+1);
            if(c.charAt(0)>='0'&&c.charAt(0)<='9'){
                
            }else{
                errorCode=1;
                break;
            }
            if(k>6&&k<10){
                if(c.charAt(0)>='1'&&c.charAt(0)<='5'){
                    
                }else{
                    e=1;
                    return 1;
                }
                
                if(c.equals("1")){
                    timers[k]=-1;
                }else if(c.equals("2")){
                    timers[k]=100;
                }else if(c.equals("3")){
                    timers[k]=180;
                }else if(c.equals("4")){
                    timers[k]=300;
                }else if(c.equals("5")){
                    timers[k]=360;
                }else{
                    errorCode=1;
                }
            }else{
                if(c.equals("9")){
                    timers[k]=-1;
                }else if(c.equals("0")){
                    timers[k]=9;
                }else if(c.equals("1")){
                    timers[k]=12;
                }else if(c.equals("2")){
                    timers[k]=24;
                }else if(c.equals("3")){
                    timers[k]=35;
                }else if(c.equals("4")){
                    timers[k]=48;
                }else{
                    errorCode=1;
                }
            }
        }   

        if(errorCode==1){
            return 1;
        }
        
        String i=encPassword.substring(18,19);
        for(int k=0;k<i.length();k++){
            if(i.charAt(k)>='0'&&i.charAt(k)<='9'){
                
            }else{
                errorCode=1;
                break;
            }
        }
        if(errorCode==1){
            return 1;
        }
        
        if(i.equals("0")){
            countA=0;
        }else if(i.equals("1")){
            countA=1;
        }else if(i.equals("2")){
            countA=2;
        }else if(i.equals("3")){
            countA=3;
        }else if(i.equals("4")){
            countA=4;
        }else if(i.equals("5")){
            countA=5;
        }else if(i.equals("6")){
            countA=6;
        }else if(i.equals("7")){
            countA=7;
        }else if(i.equals("8")){
            countA=8;
        }else if(i.equals("9")){
            countA=9;
        }else{
            errorCode=1;
        }
        
        if(errorCode==1){
            return 1;
        }
        
        String i2=encPassword.substring(19,20);
        for(int k=0;k<i2.length();k++){
            if(i2.charAt(k)>='0'&&i2.charAt(k)<='9'){
                
            }else{
                errorCode=1;
                break;
            }
        }
        if(errorCode==1){
            return 1;
        }
        
        if(i2.equals("0")){
            ci2=0;
        }else if(i2.equals("1")){
            ci2=1;
        }else if(i2.equals("2")){
            ci2=2;
        }else if(i2.equals("3")){
            ci2=3;
        }else if(i2.equals("4")){
            ci2=4;
        }else if(i2.equals("5")){
            ci2=5;
        }else if(i2.equals("6")){
            ci2=6;
        }else if(i2.equals("7")){
            ci2=7;
        }else if(i2.equals("8")){
            ci2=8;
        }else if(i2.equals("9")){
            ci2=9;
        }else{
            errorCode=1;
        }
        
        if(errorCode==1){
            return 1;
        }
        
        String c2=encPassword.substring(20,23);
        
        if(c2.length()==0)
            errorCode=1;
        
        if(errorCode==1){
            return 1;
        }
        
        for(int k=0;k<c2.length();k++){
            if(c2.charAt(k)>='0'&&c2.charAt(k)<='9'){
                
            }else{
                errorCode=1;
                break;
            }
        }
        
        if(errorCode==1){
            return 1;
        }
        
        // Leading zeros are stripped so that "000" becomes empty and maps to 0 instead of reaching
        // parseInt. Three digits give at most 999, which fits a short before the range check.
        while(c2.startsWith("0")){
            c2=c2.substring(1,c2.length());
        }
        
        if(errorCode==1){
            return 1;
        }
        
        if(c2.length()==0){
            speedA=0;
        }else{
            speedA=(short)Integer.parseInt(c2);
        }
        
        String c3=encPassword.substring(23,26);
        
        if(c3.length()==0)
            errorCode=1;
        
        if(errorCode==1){
            return 1;
        }
        
        for(int k=0;k<c3.length();k++){
            if(c3.charAt(k)>='0'&&c3.charAt(k)<='9'){
                
            }else{
                errorCode=1;
                break;
            }
        }
        
        if(errorCode==1){
            return 1;
        }
        
        while(c3.startsWith("0")){
            c3=c3.substring(1,c3.length());
        }
        
        if(errorCode==1){
            return 1;
        }
        
        if(c3.length()==0){
            speedB=0;
        }else{
            speedB=(short)Integer.parseInt(c3);
        }
        
        String c4=encPassword.substring(26,29);
        for(int k=0;k<c4.length();k++){
            if(c4.charAt(k)>='0'&&c4.charAt(k)<='9'){
                
            }else{
                errorCode=1;
                break;
            }
        }
        
        if(errorCode==1){
            return 1;
        }
        
        while(c4.startsWith("0")){
            c4=c4.substring(1,c4.length());
        }
        
        if(errorCode==1){
            return 1;
        }
        
        if(c4.length()==0){
            energy=0;
        }else{
            energy=(short)Integer.parseInt(c4);
        }
        
        String c5=encPassword.substring(29,32);
        for(int k=0;k<c5.length();k++){
            if(c5.charAt(k)>='0'&&c5.charAt(k)<='9'){
                
            }else{
                errorCode=1;
                break;
            }
        }
        
        if(errorCode==1){
            return 1;
        }
        
        while(c5.startsWith("0")){
            c5=c5.substring(1,c5.length());
        }
        
        if(errorCode==1){
            return 1;
        }
        
        if(c5.length()==0){
            energy2=0;
        }else{
            energy2=(short)Integer.parseInt(c5);
        }
        
        String r32=encPassword.substring(32,33);
        if((r32.charAt(0)>='A'&&r32.charAt(0)<='Z')||
            (r32.charAt(0)>='a'&&r32.charAt(0)<='z')){
            
        }else{
            errorCode=1;
        }
        
        if(errorCode==1){
            return 1;
        }
        // Subtracting 'A' gives 0-25 for upper case and 32-57 for lower case, so only 'A' to 'D'
        // survive the >3 check at the end.
        int r2=r32.charAt(0)-(new String("A")).charAt(0);
        
        String r33=encPassword.substring(33,34);
        if((r33.charAt(0)>='A'&&r33.charAt(0)<='Z')||
            (r33.charAt(0)>='a'&&r33.charAt(0)<='z')){
            
        }else{
            errorCode=1;
        }
        
        if(errorCode==1){
            return 1;
        }
        
        int r3=r33.charAt(0)-(new String("A")).charAt(0);
        String r34=encPassword.substring(34,35);
        if((r34.charAt(0)>='A'&&r34.charAt(0)<='Z')||
            (r34.charAt(0)>='a'&&r34.charAt(0)<='z')){
            
        }else{
            errorCode=1;
        }
        
        if(errorCode==1){
            return 1;
        }
        
        int r4=r34.charAt(0)-(new String("A")).charAt(0);
        String r35=encPassword.substring(35,36);
        if((r35.charAt(0)>='A'&&r35.charAt(0)<='Z')||
            (r35.charAt(0)>='a'&&r35.charAt(0)<='z')){
            
        }else{
            errorCode=1;
        }
        
        if(errorCode==1){
            return 1;
        }
        
        int r5=r35.charAt(0)-(new String("A")).charAt(0);
        
        if(errorCode==1){
            return 1;
        }
        
        // Limits: energy and energy2 at most 150, speedB at most 500, speedA at most 640, and each
        // letter value 0-3.
        if(energy2>150||energy>150||speedB>500||speedA>640||r2>3||r3>3||r4>3||r5>3){
            errorCode=1;
        }
        
        // flags3[0..3] are set on every path that reaches here, including when the range check
        // above has just set errorCode to 1.
        flags3[3]=true;
        for(int k1=0;k1<3;k1++){
            flags3[k1]=true;
        }
        
        return errorCode;
    }
}
