package QuateTro;

import SellaNia.cMIDlet;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class Scene extends Canvas implements Runnable
{
    public static final String[]    languageNames     = { "ENGLISH", "FRENCH", "GERMAN", "ITALIAN", "SPANISH" };
    public static int               currentGame       = 0;
    public static boolean           recordAdded       = false;
    public static int               sharedValue;
    private static byte[]           byteTable;
    private static int[]            intTable;
    private static int              compareValue      = 0;
    private static int              imageCount        = 0;
    private static DataInputStream  dataInput         = null;
    private static int              rgbCount          = 0;
    private static String           resourcePath      = "/QuateTro/";
    private static Player[]         players           = new Player[16];
    private static int              arcValue;
    private static boolean          imagesReady       = false;
    private static int              lineValue;
    public static byte[]            resourceData;
    static StringBuffer             textBuffer;
    private static Sprite           activeSprite;
    private static Image[]          images            = { null, null, null, null, null, null, null };
    private static int              pendingIndex      = -1;
    private static byte             errorState;
    private static byte             modeByte;
    private static byte             stepByte;
    private static byte             phaseByte;
    private static int              propertyValue     = 0;
    private static int              lastIndex         = -1;
    static int                      timeCount;
    static int                      timeMode;
    static int                      clipWidth;
    static int                      clipY;
    static int                      displayMode       = 0;
    static boolean                  fontFlag;
    static int[]                    timeBuffer        = new int[16];
    static Sprite                   currentSprite;
    static Unit                     selectedUnit;
    static Unit                     lastUnit          = null;
    static int                      widthValue        = 0;
    static int                      indexValue;
    static int[]                    requestValues     = new int[8];
    int                             colorValue;
    static int                      stringValue;
    static int                      writeCount;
    static int                      waitValue;
    static int                      classTypeIndex;
    int[]                           writeBuffer       = new int[8];
    int                             intValue;
    static int                      gameVolume;
    static boolean                  gamePaused;
    static boolean                  keysDisabled;
    static boolean                  controlsInverted;
    static boolean                  allSlotsFull;
    static int                      currentIndex      = -1;
    static int                      lastSlotValue;
    static int                      bonusState;
    static int                      difficulty2;
    static int                      activeValue;
    static boolean                  focusFlag;
    static String[]                 labels;
    static int[][]                  highScores;
    static boolean                  autoMode;
    static byte                     lastTarget;
    static boolean                  hasTarget;
    static int[]                    cameraOffset      = newVector(0, 0);
    static int                      bestScore;
    static int                      cameraTilt;
    static boolean                  cameraReset       = true;
    static int[]                    cameraPath        = newVector(0, 0);
    static int                      powerLevel        = 131072;
    static Unit                     cueBall;
    static Sprite[]                 buttonLabels2;
    static Sprite[]                 labelPair         = new Sprite[2];
    static int                      prevLabelA        = -1;
    static int                      prevLabelB        = -1;
    static int                      collisionCount;
    static int                      roundIndex;
    static int                      targetCount;
    static boolean                  targetVisible;
    static boolean                  music;
    static boolean                  firstRun;
    static int                      optionValue       = 1;
    static int                      optionLevel       = 7;
    static int                      threadParameter   = 63;
    static int                      bonusBase;
    static int                      currentPlayer;
    static boolean                  ballsMoving;
    static boolean                  autoRepeat;
    static int                      baseBonus;
    static int[][]                  bonusTable        = new int[2][4];
    static int[][]                  bonusRows;
    static int[]                    ratings           = new int[2];
    static Unit[]                   balls             = new Unit[16];
    static int[][]                  targetOrder       = new int[15][2];
    static int                      targetTotal;
    static int                      targetIndex;
    static boolean                  Zen               = true;
    static Sprite                   cursorBody;
    static long                     flagValue;
    static int[]                    settingValues     = new int[2];
    static int[]                    labelValues       = new int[2];
    static int[][]                  Stats             = new int[3][8];
    static StringBuffer[][]         Names             = new StringBuffer[3][1];
    static long                     frameNow;
    static int                      frameCounter;
    static Random                   random;
    
    
    private static final void clearName(int slot, int row) { Names[slot][row].delete(0, Names[slot][row].length()); }
    private static final boolean isStateIdle(int slot)     { return Stats[slot][0] == 0; }
    private static final boolean isStateRecorded(int index)        { return Stats[index][0] == 3; }
    private static final boolean isStateDone(int index)         { return Stats[index][0] == 4; }
    
    private final boolean loadSlot(int slot)    {
        // Slot n is kept in record n + 1. Its layout is eight little-endian ints (32 bytes), then
        // a length byte and that many name bytes.
        if(!hasRecord(slot + 1))   return(false);
        int i, j, bufferIndex = 0;
        int k = 0;
        byte data[] = readState(slot + 1);
        for(i = 0; i < 8; i++)   {
            Stats[slot][i] = ((data[bufferIndex] & 0xff) + ((data[bufferIndex + 1] & 0xff) << 8) + ((data[bufferIndex + 2] & 0xff) << 16) + ((data[bufferIndex + 3] & 0xff) << 24));
            bufferIndex += 4;
        }
        for(i = 0; i < 1; i++)    {
            // The length byte is signed, so a value above 127 reads as negative and appends no
            // characters.
            k = (int)data[bufferIndex++];
            clearName(slot, i);
            for(j = 0; j < k; j++)  Names[slot][i].append((char)data[bufferIndex++]);
        }
        return(true);
    }
    
    private final boolean syncCurrentGame()  { cMIDlet midlet = GameApp.midlet; currentGame = midlet.currentGame; return(true); }
    
    private static final void selectSlot(int slot)    {
        activeValue = slot;
        setSlotValue(Stats[activeValue][1]);
        difficulty2 = Stats[activeValue][2];
        lastSlotValue = Stats[activeValue][2];
        focusFlag = (Stats[activeValue][7] != 0);
        setLabel(buttonLabels2[currentPlayer], Names[activeValue][0].toString());
    }
    
    private final void resetSlot(int slot)    {
        Stats[slot][0] = 0;
        // A fresh slot starts with 0x96 (150) in field 3 and 3 in field 5. State 0 is what
        // isStateIdle checks.
        Stats[slot][3] = 0x00000096;
        Stats[slot][4] = 0x00000000;
        Stats[slot][5] = 3;
        Stats[slot][6] = 0x00000000;
        Stats[slot][7] = 0;
        for(int i = 0; i < 1; i++)   clearName(slot, i);
    }
    
    private static final void applyBonus(int index, int bonusMode)   {
        int half;
        switch(bonusMode)
        {
            case 1:
                // Half of field 4 is both the bonusRows row and the bit set in field 6, which
                // insertScore later counts.
                half = Stats[index][4] >> 1;
                Stats[index][3] += baseBonus;
                Stats[index][3] += bonusRows[half][2];
                for(int i = 0; i < 4; i++)  Stats[index][3] += bonusTable[1][i];
                break;
            case 4:
                if(bonusState == 1)    {
                    half = Stats[index][4] >> 1;
                    Stats[index][3] += bonusFor(bonusBase);
                    Stats[index][6] |= 1 << half;
                }
                break;
            default:
                break;
        }
    }
    
    private static final int bonusFor(int bonusType)  {
        // Always reads the active slot, whatever index applyBonus was given.
        int bonusIndex = Stats[activeValue][4] >> 1;
        int bonus = bonusRows[bonusIndex][3];
        // Type 2 gives the full row value, type 1 half and any other type a fifth; with 100 that
        // is 100, 50 and 20, by integer division.
        if(bonusType == 2) return bonus;
        else if(bonusType == 1) return (bonus / 2);
        else    return (bonus / 5);
    }
    
    private void saveRecords(){
        ByteArrayOutputStream br = new ByteArrayOutputStream();
        for (int i = 0; i < 5; i++){
            // score
            writeInt(br, highScores[i][1]);
            writeInt(br, highScores[i][2]);
            br.write(highScores[i][0]);
            // name
            byte name[] = labels[i].getBytes();
            // The length is stored in one byte and read back signed, so only names of up to 127
            // bytes round-trip. Each byte is read back as one char.
            br.write((byte)name.length);
            for(int j = 0; j < name.length; j++)    br.write(name[j]);
        }
        byte[] dt = br.toByteArray();
        
        writeResource(4, dt, dt.length);
    }
    
    private void loadRecords(){
        int offset = 0;
        // Loads at most once per run; later calls keep the table in memory.
        if(highScores != null) return;
        labels = new String[5];
        highScores = new int[5][3];
        // With no saved table the defaults come from resource 96.
        if(!hasRecord(4)){
            loadHighScores();
            return;
        }
        byte br[] = readState(4);
        for(int i = 0; i < 5; i++){
            // score -> 4 bytes
            highScores[i][1] = (br[offset] & 0xff) + ((br[offset + 1] & 0xff) << 8) + ((br[offset + 2] & 0xff) << 16) + ((br[offset + 3] & 0xff) << 24);
            offset += 4;
            highScores[i][2] = (br[offset] & 0xff) + ((br[offset + 1] & 0xff) << 8) + ((br[offset + 2] & 0xff) << 16) + ((br[offset + 3] & 0xff) << 24);
            offset += 4;
            highScores[i][0] = (int)br[offset++];
            // name -> n bytes
            byte len = br[offset++];
            labels[i] = "";
            for (int j = 0; j < len; j++){
                labels[i] = new StringBuffer().append(labels[i]).append((char)br[offset++]).toString();
            }
        }
    }
    /**
     * The default table is big-endian, 10 bytes per entry: a name index, a score, then two single
     * bytes in a different order from the saved layout.
     */
    private final void loadHighScores()   {
        int byte1, i;
        prepareResource(96);
        setResource(-1);
        byte data[] = loadBytes(96);
        int bufferIndex = 0;
        for(i = 0; i < 5; i++)   {
            byte1 = readBigEndianInt(data, bufferIndex);
            bufferIndex += 4;
            labels[i] = getLanguageName(byte1);
            highScores[i][1] = readBigEndianInt(data, bufferIndex); bufferIndex += 4;
            highScores[i][0] = (int)data[bufferIndex++];
            highScores[i][2] = (int)data[bufferIndex++];
        }
    }
    
    private final boolean insertScore()   {
        byte j;
        int score, i;
        loadRecords();
        // Stops at the first entry the score is not below, so a tie ranks above the older equal
        // score.
        for(i = 0; i < 5 && Stats[activeValue][3] < highScores[i][1]; i++);
        // currentIndex is -1 whenever the score does not make the table.
        if(i >= 5)  { currentIndex = -1; return(false); }
        // Shifts lower entries down one place and drops the fifth.
        for(j = 4; j > i; j--)   {
            labels[j] = labels[j - 1];
            highScores[j][1] = highScores[j - 1][1];
            highScores[j][0] = highScores[j - 1][0];
            highScores[j][2] = highScores[j - 1][2];
        }
        // A percentage out of 15: (Stats[4] >> 1) plus the set bits of Stats[6]. For example, 6 +
        // 3 gives 900 / 15 = 60.
        score = ((Stats[activeValue][4] >> 1) + countBits(Stats[activeValue][6])) * 100 / 15;
        labels[i] = Names[activeValue][0].toString();
        highScores[i][1] = Stats[activeValue][3];
        highScores[i][0] = ratings[0];
        highScores[i][2] = score;
        saveRecords();
        currentIndex = i;
        return(true);
    }
    
    private final void saveSettings()  {
        ByteArrayOutputStream br = new ByteArrayOutputStream();
        int settings = 0;
        if(Zen)
            settings |= 0x01;
        if(music)
            settings |= 0x02;
        br.write((byte)settings);
        // Six ints follow the flag byte. The second and sixth are always written as 0 and are
        // skipped on load.
        writeInt(br, optionValue); writeInt(br, 0); writeInt(br, optionLevel); writeInt(br, threadParameter); writeInt(br, settingValues[0]); writeInt(br, 0);
        byte dt[] = br.toByteArray();
        writeResource(6, dt, dt.length);
    }
    
    
    private void loadSettings(){
        int offset = 0;
        // A missing record sets Zen and music to true and leaves firstRun unchanged.
        if(!hasRecord(6)){
            Zen = true;
            music = true;
            return;
        }
        firstRun = false;
        byte br[] = readState(0x6);
        int settings = (int)br[offset++];
        Zen = ((settings & 0x01) != 0);
        music = ((settings & 0x02) != 0);
        
        optionValue = (br[offset] & 0xff) + ((br[offset + 1] & 0xff) << 8) + ((br[offset + 2] & 0xff) << 16) + ((br[offset + 3] & 0xff) << 24);
        offset += 4;
        // The zero placeholders are read into i and discarded so the offsets of later fields stay
        // aligned.
        int i = (br[offset] & 0xff) + ((br[offset + 1] & 0xff) << 8) + ((br[offset + 2] & 0xff) << 16) + ((br[offset + 3] & 0xff) << 24);
        offset += 4;
        optionLevel = (br[offset] & 0xff) + ((br[offset + 1] & 0xff) << 8) + ((br[offset + 2] & 0xff) << 16) + ((br[offset + 3] & 0xff) << 24);
        offset += 4;
        threadParameter = (br[offset] & 0xff) + ((br[offset + 1] & 0xff) << 8) + ((br[offset + 2] & 0xff) << 16) + ((br[offset + 3] & 0xff) << 24);
        offset += 4;
        settingValues[0] = (br[offset] & 0xff) + ((br[offset + 1] & 0xff) << 8) + ((br[offset + 2] & 0xff) << 16) + ((br[offset + 3] & 0xff) << 24);
        offset += 4;
        i = 0;
        i = (br[offset] & 0xff) + ((br[offset + 1] & 0xff) << 8) + ((br[offset + 2] & 0xff) << 16) + ((br[offset + 3] & 0xff) << 24);
        offset += 4;
    }
    
    private static final void jitterBalls()    {
        int[] rnd = new int[2];
        Unit r = cueBall;
        // Walks the ball list from the cue ball and stops at the first unit whose type is above
        // 15.
        while(r != null && r.type <= 15)   {
            // Masking with 40 leaves only 0, 8, 32 or 40, and the shift pair amounts to a multiply
            // by 163, so each step is 0, 1304, 5216 or 6520 and never negative.
            rnd[0] = (((random.nextInt() & 40) << 14) * 163) >> 14;
            r.move(0, rnd[0]);
            rnd[1] = (((random.nextInt() & 40) << 14) * 163) >> 14;
            r.move(rnd[1], 0);
            r = r.next;
        }
    }
    
    private static final void randomizeBalls() {
        Unit r = cueBall;
        while(r != null && r.type <= 15)   {
            // Types up to 8 always get sequence 2, and the others get a random sequence from 2 to
            // 5.
            r.actor.setSequence(r.type <= 8 ? 2 : (random.nextInt() & 3) + 2);
            r = r.next;
        }
    }
    
    static final void layoutSprite(Unit ball, boolean v)    {
        // 16384 is 1.0 in the 14-bit fixed point used here, so a preview always lays out a
        // full-strength shot.
        int force = v ? 16384 : bestScore;
        int[] dir = cameraOffset;
        normalize(cameraPath);
        rotateVector(ball.heading, cameraPath);
        // Equals force * 275; at full force (16384) speed is 4505600.
        ball.speed = (int)(force * 4505600L >> 14);
        if(hasTarget && vectorLengthSq(dir) <= 0x40000 && force >= 12288)   {
            // Fixed point with 14 fraction bits: (force - 12288) * 4 runs from 0 to 16384 as force
            // goes from 0.75 to 1.0, so ms runs from 200 to 500 and delayMax from 66 to 166.
            int ms = 200 + (300 * (int)(((long)(force - 12288) << 28) / 4096L >> 14) >> 14);
            ball.delay = ms;
            ball.delayMax = ms / 3;
            autoMode = true;
        }
        else    {
            // Dividing by 147456 (0x24000, the cap nudgeCamera applies) turns the offset into a
            // 14-bit fraction between -1.0 and 1.0, so 0x24000 maps to 16384.
            int sina = (int)(((long)-dir[1] << 28) / 147456L >> 14);
            int cosa = (int)(((long)dir[0] << 28) / 147456L >> 14);
            rotateVector(ball.impulse, cameraPath);
            // 3276800 >> 14 is 200, so the impulse is the sine times 200.
            scaleVector(ball.impulse, (int)(sina * 3276800L >> 14));
            if(hasTarget)  {
                int[] perp = new int[2];
                rotateVector(perp, cameraPath);
                perpendicular(perp);
                scaleVector(perp, (int)(cosa * 3276800L >> 14));
                subtractVector(ball.impulse, perp);
            }
            else    {
                scaleVector(ball.impulse, force);
                ball.spin = (int)((long)force * cosa >> 14);
            }
        }
    }
    
    
    private static final void setAim(int angle)   {
        setAimVector(cameraPath, angle);
        targetIndex = -1;
        updateSelection();
    }
    
    private static final void updateSelection()  {
        if(targetCount <= 0)   return;
        Unit dst = balls[targetCount];
        layoutSprite(cueBall.snapshot, true);
        // A finite collision time from the full-force preview means the aimed shot reaches the
        // target ball.
        targetVisible = (Unit.computeCollisionTime(Integer.MAX_VALUE, balls[0].snapshot, dst) < Integer.MAX_VALUE);
        if(targetVisible) {
            // In round 2 the aim follows balls[3] instead of the counted target.
            Unit trg = (roundIndex == 2 ? balls[3] : dst);
            setVector(cameraPath, trg.x - cueBall.x, trg.y - cueBall.y);
        }
    }
    
    private static final void moveTarget(int modifier)
    {
        if(targetTotal <= 0)   return;
        if(targetIndex < 0) {
            int angle = angleOf(cameraPath[1], cameraPath[0]);
            int index;
            index = -1;
            while(angle > targetOrder[++index][0] && index < targetTotal);
            targetIndex = index + modifier;
            // The search already lands on the next target, so a forward step must not move one
            // further.
            if(modifier > 0) targetIndex--;
        }
        else    targetIndex += modifier;
        // Wraps in both directions; with 5 targets an index of -1 becomes 4. This holds only while
        // the modifier is no larger than targetTotal.
        targetIndex = (targetIndex + targetTotal) % targetTotal;
        Unit trg = balls[targetOrder[targetIndex][1]];
        setVector(cameraPath, trg.x - cueBall.x, trg.y - cueBall.y);
        if(targetCount > 0)   targetVisible = (balls[roundIndex == 2 ? 3 : targetCount].type == targetOrder[targetIndex][1]);
    }
    
    private static final void sortTargets()   {
        int minI, i;
        int[] tmp;
        targetTotal = 0;
        targetIndex = -1;
        for(i = 0; i < 16; i++)    {
            Unit ball = balls[i];
            if(ball.done || ball == cueBall)   continue;
            // A ball is a target only if its type bit is set in word 1 of the current player's
            // four-word block.
            int pocketFlags = requestValues[(currentPlayer << 2) + 1];
            if((pocketFlags & (1 << ball.type)) == 0)    continue;
            int angle = angleOf(ball.y - cueBall.y, ball.x - cueBall.x);
            targetOrder[targetTotal][1] = i;
            targetOrder[targetTotal][0] = angle;
            
            targetTotal++;
        }
        // Selection sort by angle; rows are swapped as references, so each angle stays with its
        // ball index.
        for(i = 0; i < targetTotal; i++)   {
            minI = i;
            for(int j = i + 1; j < targetTotal; j++)
                if(targetOrder[j][0] < targetOrder[minI][0])    minI = j;
            tmp = targetOrder[i]; targetOrder[i] = targetOrder[minI]; targetOrder[minI] = tmp;
        }
    }
    
    private static final void nudgeCamera(int dxa, int dya)    {
        cameraOffset[0] += dxa; cameraOffset[1] += dya;
        int m = vectorLength(cameraOffset);
        // The offset length is held at 0x24000 because layoutSprite divides by that figure, and a
        // longer offset would push its sine and cosine past 1.0.
        if(m > 0x24000)  {
            scaleVector(cameraOffset, 0x24000);
            divideVector(cameraOffset, m);
        }
        cursorBody.dirty = true;
    }
    
    private static final void resetCamera()    {
        collisionCount = 0;
        powerLevel = 131072;
        if(!ballsMoving)   setVector(cameraPath, 0, 0x4000);
        setAim(0);
        setVector(cameraOffset, 0, 0);
        hasTarget = false;
        bestScore = 0;
        cameraTilt = 0;
        cameraReset = true;
        int len = 0;
        byte sum = 0;
        if(autoRepeat && (difficulty2 == 0 || difficulty2 == 1))   {
            // Stops once two candidates are seen, so lastTarget is set only when exactly one
            // eligible ball is left, and is 0 otherwise.
            for(int i = 1; i < 16 && len <= 1; i++)
                if(!balls[i].done && (requestValues[(currentPlayer << 2) + 0] & (1 << balls[i].type)) != 0)   {
                    len++;
                    sum = (byte)i;
                }
            if(len == 1) lastTarget = sum;
            else lastTarget = 0;
        }
    }
    
    /**
     * True when the flag is set in timeMode but not in timeCount, or when it is set in timeMode
     * and flagValue is more than 300 behind frameNow.
     */
    private static final boolean hasFlag(int flag)    { return ((timeMode & ~timeCount & flag) != 0) || (((timeMode & flag) != 0) && (flagValue + 300L < frameNow)); }
    
    private static final boolean isLabelSet(int index)     {
        if(labelValues[index] == -1)    return(false);
        else    return(true);
    }
    
    private final void updateLabels(int a, int b) {
        int right = a;
        if(b != -1)  {
            labelValues[0] = b;
            setLabel(labelPair[0], getLanguageName(b));
            labelPair[0].posX = 2;
            labelPair[0].posY = 210;
            labelPair[0].pendingSequence = 0;
            labelPair[0].register();
        }
        else    clearLabel(0);
        if(right != -1)    {
            labelValues[1] = right;
            String text = getLanguageName(right);
            setLabel(labelPair[1], text);
            // Right-aligned to x 174 with a 2-pixel margin, so the width is measured from the
            // final text.
            labelPair[1].posX = 174 - measureText(text) - 2;
            labelPair[1].posY = 210;
            labelPair[1].pendingSequence = 0;
            labelPair[1].register();
        }
        else    clearLabel(1);
    }
    
    private final void clearLabel(int index)  {
        if(isLabelSet(index))   {
            labelPair[index].unregister();
            labelValues[index] = -1;
        }
    }
    
    private static final void saveLabelIndex()    {
        // The right label is stored in prevLabelA and the left in prevLabelB, matching the
        // argument order of updateLabels.
        prevLabelA = labelValues[1];
        prevLabelB = labelValues[0];
    }
    
    private final void restoreLabels(){ updateLabels(prevLabelA, prevLabelB); }
    
    private static final void updateFullness(Graphics g)     {
        int count = 0;
        for(int i = 0; i < 3; i++)    {
            // allSlotsFull is true only when all three slots are in state 0 or 1; when it is set,
            // the frames are shifted right by 6.
            if(Stats[i][0] ==0 || Stats[i][0] == 1) count++;
        }
        allSlotsFull = (count == 3);
        for(int i = 0; i < 3; i++)    drawSlot(g, i);
    }
    
    
    private static final void drawSlotFrame(Graphics g, int slot, boolean side, boolean outline)   {
        int color = 0;
        g.setColor(color);
        if(outline)  {
            // Brightness falls from 255 to 15 in steps of 16 and repeats every 16 frames.
            color = scaleColor(0x00FF0000, 0xFF - ((frameCounter & 0x0F) * 16));
            g.setColor(color);
        }
        int sel = 3 + (allSlotsFull ? 6 : 0);
        // Resets the clip to the full 176x220 area so earlier clipping cannot cut the frame.
        g.setClip(0, 0, 176, 220);
        if(!side)  {
            g.drawRoundRect(sel, 15 + slot * 59, 154, 57, 16, 16);
            g.drawRoundRect(sel + 1, 15 + slot * 59 + 1, 152, 55, 13, 13);
        }
        else    {
            g.drawRoundRect(sel + 156, 15 + slot * 59, 13, 57, 16, 16);
            g.drawRoundRect(sel + 156 + 1, 15 + slot * 59 + 1, 11, 55, 13, 13);
        }
    }
}
