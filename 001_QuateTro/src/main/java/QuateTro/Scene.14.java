package QuateTro;

import SellaNia.cMIDlet;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *
 * The Scene runs the main game loop and draws the screen.
 * It keeps a stack of states (an int array of state identifiers); a state is
 * run with mode 0 when entered, 1 on every frame and 2 when left.
 *
 */
public class Scene extends Canvas implements Runnable {

    public static final String[]languageNames = {"ENGLISH","FRENCH","GERMAN","ITALIAN","SPANISH"};
    private static int createCounter = 0;
    public static int appendCount;
    static int pendingKey;
    static int keyMask;
    static int lastKey = 0;
    static int heldKey = 0;
    static int keyDownCount = 0;
    static int keyDownState = 0;
    static int keyCode = 0;
    static boolean fontReady = false;
    static int lengthValue = 0;
    static boolean paintLocked = false;
    static int[] prefetchBuf=new int[2];
    int[] clipBuf = new int[8];
    int colorIndex;
    static int fullScreenState = 0;
    static boolean startPending = false;
    static int stateCount = 0;
    int gIndex;
    public static Image backBuffer = null;
    static boolean dirty = false;
    static int lCount = 0;
    static boolean isSplit = false;
    static boolean wasHidden = false;
    static boolean lockFlag = false;
    static boolean mFlag = false;
    static boolean nFlag = false;
    static boolean oFlag = false;
    static int cheatCode=0;
    static int lives;
    static byte direction=0;
    static Widget[] cueBalls=new Widget[3];
    static Widget[] ballList=new Widget[12];
    static int cueBallCount;
    static int activeCueIndex;
    static Widget cueBall2;
    static int playMode;
    static int currentPlayer=0;
    static Widget levelPanel;
    static long keyPressTime = 0;
    static boolean showScore=false;
    static boolean consumed = false;
    static int savedLevel = 0;
    /**
     * This is set once when the class loads, with currentPlayer at 0, so it is 60.
     */
    static int originX = 60 - currentPlayer * 60;
    static int originY;
    static boolean clipEnabled;
    static long elapsedTime;
    int[] stateStack = new int[8];
    int stackTop;
    static int cameraX;
    static int drawY;
    static boolean frameSkip;
    boolean running = true;
    boolean surfaceReady;
    static boolean clearPending;
    static boolean clearClip;
    static Image backBuffer2;
    static Graphics screenGraphics;
    volatile boolean painting;
    static long frameNow;
    long framePrev;
    static int frameDelta;
    static int frameCounter;
    static long animTicks;
    Font hintFont = Font.getFont(32, 0, 8);
    boolean showCheatHelp;
    static Random random;
    boolean firstRun = true;



    /**
     * Needs a state above the base, or stackTop would become -1.
     */
    private void popState() {
        runState(stateStack[stackTop], 2, false);
        stateStack[stackTop--] = -1;
    }
    /**
     * States are left from the top down before the base state is swapped.
     */
    private void  resetStack(int gIndex) {
        while (stackTop > 0) {
            runState(stateStack[stackTop], 2, false);
            stateStack[stackTop--] = -1;
        }
        runState(stateStack[0], 2, false);
        stateStack[0] = gIndex;
        runState(gIndex, 0, false);
    }
    /**
     * The stack holds 8 entries, so at most 7 states fit above the base.
     */
    private void pushState(int gIndex) {
        stackTop++;
        stateStack[stackTop] = gIndex;
        runState(gIndex, 0, false);
    }
    private void replaceState(int gIndex) {
        runState(stateStack[stackTop], 2, false);
        stateStack[stackTop] = gIndex;
        runState(stateStack[stackTop], 0, false);
    }

    private void setClipValue(int val){

        clipBuf[colorIndex]=val;
        runSubState(val,0,false);
    }

    private void enterMenu(){
        savedLevel = currentPlayer;
        direction=1;
        pushState(6);
    }

    public Scene() {
        random=new Random();
    this.setFullScreenMode(true);
    new Thread(this).start();
    }
      static Graphics dummyGraphics;
      static Image dummyImage;

    /**
     * The 176x220 back buffer and state 0 are set up only on the first call.
     */
    public final void resume() {
        if (GameApp.ready==true && firstRun==false) {
            Display.getDisplay(GameApp.midlet).setCurrent(this);
        }
        if(backBuffer2==null){
            backBuffer2=Image.createImage(176, 220);
            screenGraphics=backBuffer2.getGraphics();
            initGame();
            stackTop=0;
            stateStack[0]=0;
            runState(0, 0, false);
        }
        GameApp.ready=false;
        surfaceReady=true;
        this.repaint();
    }

    long pausedMillis=0;
    boolean pauseRequested=false;
    int maxPauseMillis;

    /**
     * Before the canvas is first shown, frames are painted into a 10x10 off-screen image so the
     * states keep running. Pauses add up in pausedMillis; once they pass maxPauseMillis the app is
     * destroyed.
     */
    public final void run() {
        maxPauseMillis=cMIDlet.lives;
        while (running && GameApp.midlet != null) {
            long l = System.currentTimeMillis();

            if (!painting) {
                if(GameApp.ready==false){
                    if(firstRun){
                        if(dummyGraphics==null){
                            dummyImage=Image.createImage(10,10);
                            dummyGraphics=dummyImage.getGraphics();
                        }
                        paint(dummyGraphics);
                    } else {
                        repaint();
                        serviceRepaints();
                    }
                }
                Thread.yield();
                if(pauseRequested){
                    pauseRequested= false;
                    pausedMillis+=(System.currentTimeMillis()-l);
                    if(pausedMillis>maxPauseMillis){
                        running=false;
                        cMIDlet.running=true;
                        GameApp.midlet.destroyApp(true);
                        return;
                    }
                }
            }
        }

        if (GameApp.midlet != null) {
            cMIDlet.running=false;
            GameApp.midlet.destroyApp(false);
        }
    }

     /**
      * Paint does nothing while another paint is running or while hidden (GameApp.ready). The
      * first call after showNotify only marks widgets for redraw and draws nothing.
      */
     public final void paint(Graphics g) {
      if (painting || GameApp.ready == true) {
        return;
      }
      animTicks++;
      // After resuming, mark the widgets for redraw
      if(GameApp.paused){
          if(stateStack[stackTop]==26||stateStack[stackTop]==28||lives==5){
              levelPanel.dirty=true;
              for(int i2=0;i2<8;i2++){
                  ballList[i2].dirty=true;
              }
              cueBall2.dirty=true;
              if(stateStack[stackTop]==28){
                  for(int i2=0;i2<cueBallCount;i2++){
                      cueBalls[i2].dirty=true;
                  }
                  if(cheatCode==4522015){
                      activeCueIndex=1;
                      cueBall2.posY=cueBalls[activeCueIndex].posY+1;
                  }
              }
          }
          if(stateStack[stackTop]==1){
              cueBall2.dirty=true;
              replaceState(1);
          }
          GameApp.paused=false;
          Thread.yield();
          return;
      }

      painting = true;
      throttleFrame();
          updateScene(true);
          runState(stateStack[stackTop], 1, true);
          // Any exception from widget drawing is caught so that painting is set back to false
          // below. If it stayed true, every later paint would return at once.
          try {Widget.drawAll(null, true);Widget.drawAll(screenGraphics,true);}catch(Exception e){}
          if(clipEnabled) g.setClip(originX+10,originY+8,96,212);
          // A full clip lasts one frame from clearClip, or every frame while clearPending is set.
          if(clearPending || clearClip) g.setClip(0,0,176,220);
          if(!clearPending)clearClip=false;
          g.drawImage(backBuffer2,cameraX, drawY, 20);
          try {Widget.drawAll(null, false);Widget.drawAll(g,false);}catch(Exception e){}
          consumed=false;

      if(stateStack[stackTop]==2){
       g.setClip(0,0,176,220);
       g.setColor(0xffffff);
       g.setFont(Font.getFont(0,0,8));
       g.drawString(getLanguageName(0x440000),88,176,17);
      }

          // The text is drawn on 5 of every 10 frames, which makes it blink.
          if(stateStack[stackTop]==37 && animTicks%10 < 5){
              drawCentered(g, getLanguageName(0x480001), 88, 100, 0);
          }

          if(showScore){
              drawScore(g);
              showScore=false;
          }

          if(showCheatHelp){
              g.setColor(0x000000);
              g.setClip(30,30,116,110);
              g.fillRect(30,30,116,110);
              g.setColor(0x00FFFF);
              g.setFont(hintFont);
              g.drawString("Key 1: Move cue ball", 40,40,20);
              g.drawString("Key 2: Replay shot", 40,53,20);
              g.drawString("Key 3: Win", 40,66,20);
              g.drawString("Key 4: Lose", 40,79,20);
              g.drawString("Key 5: Unlock all", 40,92,20);
              g.drawString("Key *: Exit cheat", 40,118,20);
          }

      painting = false;
      // Only a deferred release lands here. The key state is cleared after the frame has used the
      // press; keyMask^=keyMask sets it to zero.
      if(keyCode!=0){
          lastKey=heldKey;
          pendingKey=0;
          keyDownCount=0;
          keyDownState=0;
          keyMask^=keyMask;
          keyCode=0;
      }

      // The canvas is made current only once state 37 is reached on the first run.
      if(firstRun && stateStack[stackTop]==37){
          Display.getDisplay(GameApp.midlet).setCurrent(this);
          firstRun=false;
      }
    }

    /**
     * Holds each frame until at least 50 ms have passed since the previous one, unless frameSkip
     * is set, so the game runs at about 20 frames a second at most. For example, if the last frame
     * was at 1000 and now is 1030, it waits until 1050 and frameDelta ends as 50 or more.
     */
    private final void throttleFrame() {
      frameCounter++;
      framePrev = frameNow;
      frameNow = System.currentTimeMillis();
      frameDelta = (int)(frameNow-framePrev);
      while(frameDelta<50 && !frameSkip) {
          Thread.yield();
        frameNow = System.currentTimeMillis();
        frameDelta = (int)(frameNow-framePrev);
      }
    }

    /**
     * Any held key is cleared so that it does not stay down after the canvas is hidden.
     */
    public final void hideNotify(){
        GameApp.paused = false;
        GameApp.ready = true;
        if(isSplit || playMode == 4 || playMode == 3){
         clearPending=true;
         clearClip = true;
        }
        wasHidden=true;
        suspendGame();
        suspendGame();
        lastKey=heldKey;
        pendingKey=0;
        keyDownCount=0;
        keyDownState=0;
        keyMask^=keyMask;
        surfaceReady=true;
    }

    public final void showNotify() {
       if (surfaceReady){
        if(wasHidden) {
            consumed = true;
            wasHidden = false;
        }
        GameApp.paused=true;
        GameApp.ready=false;
        lCount=2;
         lastKey=heldKey;
         pendingKey=0;
         keyDownCount=0;
         keyDownState=0;
         keyMask^=keyMask;
         // Zero means no timer is running. Otherwise the value moves later by the time since the
         // last frame, so the hidden span is not counted. For example, 5000 with a last frame at
         // 8000, shown again at 12000, becomes 9000.
         if(elapsedTime!=0) elapsedTime=elapsedTime-frameNow+System.currentTimeMillis();
        }
    }

    protected final void keyPressed(int i) {
        handleKey(mapKey(i), 1);
      keyPressTime=frameNow;  // a release in the same frame is only recorded, not handled
    }
    /**
     * A release that arrives in the same frame as its press is only stored in keyCode. The end of
     * paint then clears the key state, so the press is still seen for one whole frame.
     */
    protected final void keyReleased(int i) {
      if(keyPressTime!=frameNow){
          keyCode=0;
          handleKey(mapKey(i), 0);
      } else {
          keyCode=i;
      }
    }


}
