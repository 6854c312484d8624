package QuateTro;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class PoolCanvas extends Canvas implements Runnable{
	public static final String[] languageNames = {"ENGLISH", "FRENCH", "GERMAN", "ITALIAN", "SPANISH"};

	public static int score = 0;
	public static boolean hasSavedGame = false;
	public static int pendingAction;
	private static boolean paused = false;
	public static byte[] dataBuffer;
	static StringBuffer textBuffer;
	private static SpriteActor cachedSprite;
	private static byte modeFlags;
	private static byte stateFlags;
	private static int tickCounter = 0;
	static int[] stateValues = new int[16];
	static int[] rowValues;
	static int[] recordSizes;
	static Unit firstUnit = null;	//Head of the linked list of units
	static SpriteActor activeSprite;
	static Unit activeUnit;
	static int elapsedTime = 0;
	static int menuIndex;
	static int menuCount;
	static int[] pathPoints = null;
	static int textLength;
	static int recordCount;
	static int[] touchPoint = new int[2];
	static int lineCount;
	static int readCount;
	static boolean soundEnabled;
	static boolean vibraEnabled;
	static Unit[] units;
	static int unitCount;
	static int charIndex;
	int[] keyStates = new int[8];
	int keyState;
	static int timeLeft;
	static int timeLimit;
	static int shotCount;
	static boolean firstShot;
	static int ballCount;
	static int pocketedCount = 0;
	static boolean shiftedLayout;	//Shifts the game slots 6 pixels to the right
	static int activeRow = -1;
	static int bonusMode;
	static int aimType;
	static int shotMode;
	static int selectedSlot;
	static String[] rowNames;
	static int[][] rowParams;
	static boolean canFire;
	static boolean hasTarget;
	static int[] previewOffset = makeVector(0, 0);
	static SpriteActor previewSprite;
	static SpriteActor[] ballSprites = new SpriteActor[9];
	static int cursorIndex;
	static boolean drawingSprite;
	static boolean clipActive;
	static int[] clipRect = new int[4];
	static int targetColor;
	static int shownColor;
	static int firstColor;
	static int secondColor;
	static int counterValue;
	static int scoreThreshold;
	static int[][] levelScores;
	static String[] previewLabels;
	static boolean redrawPending;
	static boolean overlayShown;
	static int[] previewImages;
	static int rowPage;
	static boolean redrawn;
	/**
	 * A tableFlip of 1 puts the table at x 0, and 0 puts it at x 60.
	 */
	static int tableX = 60 - PoolCanvas.tableFlip * 60;
	static int tableY;
	static Image tableImage;
	/**
	 * One row per slot: 0 is the slot state, 1 the ball sprite, 2 a text offset, 3 the score, 4
	 * the packed level and flag, and 6 the progress input.
	 */
	static int[][] challengeStats = new int[3][8];
	static StringBuffer[][] challengeText = new StringBuffer[3][1];
	int[] stateStack = new int[8];
	int level;
	static Graphics screenGraphics;
	static int currentFrame;

	private static final void drawSlot(Graphics g, int i){
		int x, y;
		x=3+(shiftedLayout?6:0); y=15+(59*i);
		boolean ongoingLevel;
		int currentLevel;
		int challengeLevel;
		int progress;

		// Field 4 packs two values: bit 0 marks a level in progress, and the upper bits hold the
		// level number.
		ongoingLevel=(challengeStats[i][4] & 1) != 0;
		currentLevel=challengeStats[i][4]>>1;
		progress = currentLevel + challengeProgress( challengeStats[i][6] );
		// Scales to a percentage of 15 steps, so level 6 plus 3 from challengeProgress gives 9 *
		// 100 / 15 = 60%.
		progress = 100*progress / 15;
		challengeLevel=currentLevel;
		if(currentLevel >= challengeStats[i][1])
			challengeLevel++;
		// Cases 0 and 1 return after the box. Every other state, default included, goes on to draw
		// the preview, name, score and progress.
		switch(challengeStats[i][0]){
			case 0:
			drawRoundedBox(g,x,y,156,59,0,0xFFFFFF);
			drawCentered(g,formatLabel(getText(4522045), i+1),x+78, y+24, 0);
			return;

			case 1:
			drawRoundedBox(g,x,y,156,59,0,0xFFFFFF);
			g.setColor(0x333399);
			g.setClip(x+3,y+3,44,52);
			g.drawRect(x+3,y+3, 43, 51);
			return;

			case 2:
			drawRoundedBox(g,x,y,156,59,0,0xFFFFFF);
			if(ongoingLevel) drawStyledText(g,joinText(getText(4522043), "%s", getText(4653109+challengeLevel)), x+49, y+31, 0);
			else drawStyledText(g,formatLabel(getText(4522042), currentLevel+1)+getText(4653121)+" "+getText(4653109+challengeLevel), x+49, y+31, 0);
			break;

			case 3:
			drawRoundedBox(g,x,y,156,59,0,0x7F7F7F);
			drawStyledText(g,getText(4522046), x+49, y+31, 0);
			break;

			case 4:
			drawRoundedBox(g,x,y,156,59,0,0x7F7F7F);
			drawStyledText(g,getText(4522047), x+49, y+31, 0);
			break;

			default:
			break;
		}
		ballSprites[challengeStats[i][1]].setFlag(false,(byte)1);
		drawingSprite=true;
		g.setClip(x+3,y+3,44,52);
		ballSprites[challengeStats[i][1]].drawParts(0, x+3, y+3+52, g);
		drawingSprite=false;

		//Frame for the preview box
		g.setColor(0x333399);
		g.setClip(x+3,y+3,44,52);
		g.drawRect(x+3,y+3, 43, 51);

		drawStyledText(g,challengeText[i][0].toString(), x+49, y+5, 0);
		drawStyledText(g,getText(4522001+challengeStats[i][2]), x+49, y+18, 0);
		drawStyledText(g,formatLabel(getText(4653119),challengeStats[i][3]), x+49, y+44, 0);
		drawStyledText(g,progress+"%",x+123,y+44,0);
		drawRoundedBox(g,x+156,y+0,15,59,0,0xFFFFFF);
		drawSideText(g,getText(4522044),x+159,y+5,0);
	}

	private static final void drawSlotName(Graphics g, int i){

		int x, y;
		x=3+(shiftedLayout?6:0); y=15+(59*i);
		g.setColor(0x333399);

		x+=49;
		// Five name cells, each 10 pixels apart with a 9-pixel underline.
		for(int j=0; j<5;j++){
			g.setClip(x,y+15,9,1);
			g.drawLine(x,y+15,x+9-1,y+15);
			//The letter under the cursor blinks
			if(j<challengeText[i][0].length() && (j!=cursorIndex || (currentFrame & 7)!=0))
				drawCentered(g,""+challengeText[i][0].charAt(j), x+4, y+5, 0);

			x+=10;
		}
	}

	private static final void drawSlotCursor(Graphics g,int slot, int column) {
		// Column centres match drawSlotName: slot x 3 + 49 plus 4 is 56, and cells are 10 pixels
		// apart.
		int x = 56 + 10 * column;
		int y = 15 + slot * 59 + 15 + 2;

		x += (shiftedLayout) ? 6 : 0;

		g.setClip(0, 0, 176, 220);
		// The colour alternates every frame.
		g.setColor(((currentFrame & 1) != 0)? 0x333399 : 0xFF0000);
		g.drawLine(x - 1, y, x + 1, y);
		g.drawLine(x, y, x, y + 1);
		g.drawLine(x - 1, y - 14, x + 1, y - 14);
		g.drawLine(x, y - 14, x, y - 15);
	}

	private final void drawRows() {
		setPending(true);
		int offset = 10;
		int j = rowPage * 2;
		// Slots are filled bottom first, so the top slot shows the row just before the bottom one.
		// If j is past the last row (5), it is lowered and the same slot is retried, because
		// continue undoes i++. For rowPage 3, j starts at 6 and rows 5 and 4 are drawn.
		for (int i = 1; i >= 0; i--) {
			if(j <= 0 && i != 0)
				j++;

			if (j > 5) {
				j--;
				i++;
				continue;
			}
			screenGraphics.setClip(0, offset + i * 80 + i * 10, 176, 81);
			drawInfoRow(screenGraphics, 0, offset + i * 80 + i * 10, 176, 80, j--);

			// j was already decremented after drawing, so j + 1 is the row just drawn.
			if(activeRow == j + 1) { //Current game selected
				screenGraphics.setColor(0xFF0000);
				screenGraphics.setClip(0, offset + i * 80 + i * 10, 176, 81);
				screenGraphics.drawRect(0, offset + i * 80 + i * 10, 175, 79);
			}
		}
	}

	private static final void drawInfoRow(Graphics g, int xVal, int yVal, int width, int height, int i) {
		int j;
		// Line spacing for the four text lines, drawn from the bottom up: a height of 80 gives 19
		// pixels.
		j=(height - 4)/4;

		// Only the low 16 bits of field 0 select the ball sprite.
		ballSprites[rowParams[i][0] & 0xffff].setFlag(false,(byte)1);
		SpriteActor ball = ballSprites[rowParams[i][0] & 0xffff];
		xVal+=10;
		yVal+=(height - 4);
		ball.drawParts(0, xVal, yVal, g);
		PoolCanvas canvasRef = PoolMidlet.canvas;
		String label = formatLabel(getText(4522108).trim() + " ", rowParams[i][2]);
		xVal+=50;
		yVal-=(SpriteData.cache[35].dimensions[2] & 0xff);
		drawStyledText(g,label, xVal, yVal, 0);
		canvasRef = PoolMidlet.canvas;
		yVal-=j;
		drawStyledText(g,getText(4522106).trim() + " " + formatLabel(getText(4653119), rowParams[i][1]), xVal, yVal, 0);
		canvasRef = PoolMidlet.canvas;
		yVal-=j;
		drawStyledText(g,getText(4522041).trim() + " " + rowNames[i], xVal, yVal, 0);
		canvasRef = PoolMidlet.canvas;
		yVal-=j;
		drawStyledText(g,getText(4522107).trim() + " " + getText(4522109 + i), xVal, yVal, 0);
	}

	static final void drawFramedRect(Graphics g, int x, int y, int w, int h, int color) {
		g.setClip(x, y, w, h);
		// A white outline with the colour filled inside it, one pixel in from top and bottom.
		g.setColor(0xFFFFFF); g.drawRect(x, y, w, h-1);
		g.setColor(color); g.fillRect(x, y+1, w, h-2);
	}
	
	static final void drawRoundedBox(Graphics g, int x, int y, int w, int h, int bgColor,int borderColor) {
		g.setClip(x, y, w, h);
		g.setColor(bgColor); g.fillRoundRect(x+1, y+1, w-2, h-2,13,13);
		g.setColor(borderColor); g.drawRoundRect(x, y, w-2, h-2,16,16);

	}	

	private static final void drawInfoPanel(Graphics g) {
		int top=65, height=90;
		// When the slot score is below scoreThreshold, the panel is 12 pixels lower and 20
		// shorter.
		if(challengeStats[selectedSlot][3]< scoreThreshold) {top+=12; height-=20;}
		drawFramedRect(g, 0, top, 176, height, 0);
		drawLinesCount(g, getText(4653063), 88, top+5, 0);

		int k=challengeStats[selectedSlot][4]>>1;
		// k uses the same level packing as drawSlot. The score lines appear only once the slot
		// reaches that level's first score.
		if(challengeStats[selectedSlot][3]>= levelScores[k][0]) {
			drawLinesCount(g,getText(4653064)+formatLabel(getText(4653119), levelScores[k][0]), 88, top+38, 0);
			drawLinesCount(g,getText(4653065)+formatLabel(getText(4653119), levelScores[k][1]), 88, top+50, 0);
			drawLinesCount(g,getText(4653066)+formatLabel(getText(4653119), challengeStats[selectedSlot][3]), 88, top+74, 0);
		}

	}

	//Larger values make the counter advance in larger steps
	private static final void advanceCounter(int steps) {
		// The step grows with the value: 480 plus one step gives 505, and from there each step
		// adds 50.
		if (counterValue < 100) counterValue += steps * 10;
		else if (counterValue < 500) counterValue += steps * 25;
		else if (counterValue < 1000) counterValue += steps * 50;
		else counterValue += steps * 100;
	}

	private final void drawAim() {
        // aimType 1 with canFire draws only the line and semicircle near the bottom. All other
        // cases outline a rectangle ending at y 190 or 191.
        if(aimType == 1) {
            if (canFire) {
                int top = 147;
                screenGraphics.setClip(15 + tableX, top, 86, 190 - top + 1);
                screenGraphics.drawLine(43 + tableX, top, 73 + tableX, top);
                screenGraphics.drawArc(43 + tableX, top - 13, 30, 30, 180, 360);
            } else {
                int top = 13;
                screenGraphics.setClip(15 + tableX, top, 86, 190 - top + 1);
                screenGraphics.drawRect(15 + tableX, top, 85, 190 - top);
            }
        } else {
            int top = (canFire ? 147 : 14);
            screenGraphics.setClip(15 + tableX, top, 86, 190 - top + 2);
            screenGraphics.drawRect(15 + tableX, top, 85, 190 - top + 1);
        }
	  }
		
	//Moves the shown color halfway toward the target; once reached, the target swaps between the two colors
	private final void fadeColor() {
			if (targetColor == shownColor) targetColor = (targetColor == firstColor ? secondColor : firstColor);
			else {
			  int []colors =new int[3];
			  int [] newColor2 =new int[3];
			  colors[0] = (targetColor & 0x00FF0000) >> 16;
			  colors[1] = (targetColor & 0x0000FF00) >>8;
			  colors[2] = targetColor & 0x000000FF;
			  newColor2[0] = (shownColor & 0x00FF0000) >> 16;
			  newColor2[1] = (shownColor & 0x0000FF00) >>8;
			  newColor2[2] = shownColor & 0x000000FF;
			  for(int i=0;i<3;i++){
				   // Stepping by half the gap plus one never overshoots and always lands exactly:
				   // a channel going from 0 to 255 takes 128, 192, 224, 240, 248, 252, 254, 255.
				   if(newColor2[i]<colors[i] ) newColor2[i]+=((colors[i]-newColor2[i]) >>1)+1;
				   else if(newColor2[i]>colors[i] ) newColor2[i]-=((newColor2[i]-colors[i]) >>1)+1;
			  }
			  shownColor = (newColor2[0]<<16 | newColor2[1]<<8 | newColor2[2]);
			}
			  screenGraphics.setColor(shownColor);
			  drawAim();
	  }

	private static final void drawArrowHeads(Graphics g, int x, int y) {
		g.drawLine(x, y, x,   y+8); //axe
		g.drawLine(x-1, y+2, x-1, y+2+4);
		g.drawLine(x-2, y+4, x-2, y+4);
		g.drawLine(x+1, y+2, x+1, y+2+4);
		g.drawLine(x+2, y+4, x+2, y+4);
	}

	private static final void drawAimGuide(Graphics g,int x1, int y1, int x2, int y2, int arcX, int arcY, int guideColor) {
		g.setColor(guideColor);
		g.drawLine(x1, y1, x2, y2);
		g.drawArc(arcX, arcY, 30, 30, 180, 360);
	}

	private static final void drawBackground(Graphics g,Image img) {
		g.setClip(tableX, tableY, 101 + tableX + 15, 220 + tableY);

		// Corner squares
		g.setColor(0x701500); g.fillRect(tableX,             tableY,             4,4);
		g.setColor(0x884B96); g.fillRect(tableX + 116 - 4,   tableY,             4,4);
		g.setColor(0x9B2100); g.fillRect(tableX,             tableY + 204 - 4,   4,4);
		g.setColor(0x360380); g.fillRect(tableX + 116 - 4,   tableY + 204 - 4,   4,4);

		// Top left / top half (mirrored) / bottom left / bottom half (mirrored)
		g.drawImage(img,      tableX,                                                              tableY,        Graphics.TOP|Graphics.LEFT);
		// The quarter image is mirrored at x 57, overlapping the left copy by one column. The
		// bottom halves sit at a fixed y of 103, not offset by tableY.
		g.drawRegion(img, 0,0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR,         tableX + 58 - 1, tableY,        Graphics.TOP|Graphics.LEFT);
		g.drawRegion(img, 0,0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR_ROT180,   tableX,          103,           Graphics.TOP|Graphics.LEFT);
		g.drawRegion(img, 0,0, img.getWidth(), img.getHeight(), Sprite.TRANS_ROT180,          tableX + 58 - 1, 103,           Graphics.TOP|Graphics.LEFT);

		g.drawImage((loadImage(44)), tableX + 25, 110 + tableY - 8, Graphics.TOP|Graphics.LEFT);

		int top = 147;
		g.setClip(15 + tableX, top, 86, 190 - top + 1);
		drawAimGuide(g,15 + tableX, top, 101 + tableX, top, 43 + tableX, top - 13, 0xBCEECC);

		g.setClip(tableX, tableY, 101 + tableX + 15, 220 + tableY);
		drawArrowHeads(g,58 + tableX, 82);
		drawArrowHeads(g,58 + tableX, 115);
	}

	private final void redrawBoard() {
		SpriteActor.resetBuffers();
		drawBackground(screenGraphics,tableImage);
	}

	//Tiles the screen with a recolored part of image 15
	private final void drawFrame(Graphics g) {
		showBand(132,14,0,0);
		Image squareImage = loadImage(15);
		// Drops the two right columns and the top 16 rows of image 15, then recolours the
		// 0xFF404040 pixels. A fresh image is built on every call.
		int tileWidth = squareImage.getWidth()-2;
		int tileHeight = squareImage.getHeight() - 16;
		int[] newPixels = new int[tileWidth * tileHeight];
		squareImage.getRGB(newPixels,0,tileWidth,0,16,tileWidth,tileHeight);
		for (int temp = newPixels.length-1; temp >= 0 ; temp--)
			if( ( (newPixels[temp])) == 0xFF404040)
				newPixels[temp]=0xFF8A9DDD;

		squareImage = Image.createRGBImage(newPixels, tileWidth, tileHeight, true);

		newPixels=null;  
		g.setClip(0,0 , 176, 220);
		showBand(132,14,0,0);
		// Tiles cover the full 176x220 screen, and the last row and column are cut by the clip.
		for (int i = 0; i <  220 ; i += tileHeight)
			for (int j = 0; j < 176; j += tileWidth ) {
				g.setClip(j, i, tileWidth,tileHeight);
				g.drawImage(squareImage, j,i, Graphics.TOP|Graphics.LEFT);
			}
		squareImage=null;
	}

	private final void setPending(boolean flag) {
		// Processing runs at once, so passing true redraws during this call rather than on a later
		// frame.
		redrawPending = flag;
		processState();
	}

	private final void processState() {

		redrawn = false;

		// The first group redraws whether or not a redraw was pending. The second redraws only
		// when pending and keeps clipRect while clipActive. States 37 and 74 clear the pending
		// flag without setting redrawn.
		switch (stateStack[level]) {
		case 28:
		case 29:
		case 36:
		case 38:
		case 70:
			// State 38 shows the tiled frame unless bonusMode or shotMode is 5.
			if (bonusMode != 5 && stateStack[level] == 38 && shotMode != 5) {
				redrawn = true;
				redrawPending = false;
				screenGraphics.setClip(0, 0, 176, 220);
				drawFrame(screenGraphics);
				break;
			}
			// The board is redrawn only when the overlay is hidden and the state below is not 53.
			// Level 0, a 53 parent, or a shown overlay all get the tiled frame.
			if (level != 0 && (stateStack[level - 1] != 53 || bonusMode != 1 && bonusMode != 2)) {
				if (level != 0 && !overlayShown && stateStack[level - 1] != 53) {
					if (!overlayShown && stateStack[level - 1] != 53) {
						redrawn = true;
						redrawPending = false;
						redrawBoard();
						break;
					}
					redrawn = true;
					redrawPending = false;
					screenGraphics.setClip(0, 0, 176, 220);
					drawFrame(screenGraphics);
					break;
				}
				redrawn = true;
				redrawPending = false;
				screenGraphics.setClip(0, 0, 176, 220);
				drawFrame(screenGraphics);
				break;
			}
			redrawn = true;
			redrawPending = false;
			screenGraphics.setClip(0, 0, 176, 220);
			drawFrame(screenGraphics);
			break;
		case 32:
		case 33:
		case 34:
		case 52:
		case 53:
		case 64:
		case 66:
		case 67:
		case 68:
		case 69:
		case 73:
			if (redrawPending) {
				redrawn = true;
				redrawPending = false;
				if (clipActive) screenGraphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
				else screenGraphics.setClip(0, 0, 176, 220);
				drawFrame(screenGraphics);
			}
			break;
		case 37:
		case 74:
			redrawPending = false;
			if (clipActive) screenGraphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
			else screenGraphics.setClip(0, 0, 176, 220);
			showBand(132, 14, 0, 0);
			break;
		default:
			if (redrawPending) {
				redrawn = true;
				redrawPending = false;
				redrawBoard();
			}
			break;
		}
	}

	private static final void drawTable(Graphics g) {
		Image tile = loadImage(15);
		for (int j = 0; j < 176; j += 10) {
			// A 10x46 strip is drawn across the screen, with a 180-degree copy below it, giving a
			// 92-pixel band from y 56.
			g.setClip(j, 56, 10, 46);
			g.drawImage(tile, j, 56, Graphics.TOP|Graphics.LEFT);
			g.setClip(j, 102, 10, 46);
			g.drawRegion(tile,0,0,10,46,Sprite.TRANS_ROT180,j,102,Graphics.TOP|Graphics.LEFT);
		}
	}


	static final void drawPreviewBox(Graphics g,int xVal,int yVal) {
		g.setClip(xVal,yVal,163,72);
		g.setColor(0x7893F3); g.drawRect(xVal+1,yVal+1,160,69);
		g.setColor(0xFFF9FF); g.drawRect(xVal,yVal,162,71);
		// The fill is larger than the box, but the clip keeps it inside the frame.
		g.setColor(0); g.setClip(xVal+2,yVal+2,159,68);
		g.fillRect(xVal+2,yVal+2,162,71);
		g.drawImage( (loadImage(previewImages[0])),81+xVal,36+yVal, Graphics.VCENTER|Graphics.HCENTER);
		drawCross(g,81+xVal, 36+yVal);

		// The offsets are fixed point with 14 fraction bits, so 16384 moves the marker by one
		// pixel.
		int offx = previewOffset[0] >>14;
		int offy = previewOffset[1] >>14;
		g.setColor(0x7C8E);
		g.fillArc(81+xVal-2+offx,36+yVal-2+offy, 5, 5, 0, 360);
		previewSprite.setSequence(( hasTarget?1:0 ));
		drawingSprite=true;
		// The blob entry is a byte, so it is masked to read frames above 127 as unsigned.
		int finalFrame = SpriteData.cache[previewSprite.kind].blobs[previewSprite.sequence][1+previewSprite.frameIndex]&0xff;
		previewSprite.drawParts(finalFrame, 81+xVal+offx, 36+yVal+offy, g);drawingSprite=false;

		drawStyledText(g,previewLabels[0], xVal + 8, yVal + 10, 0);
		drawStyledText(g,(hasTarget?previewLabels[2]:previewLabels[1]), xVal + 101, yVal + 10, 0);
		drawCentered(g,previewLabels[3], xVal + 81, yVal + 56, 0);
	}

	private static final void stepUnits() {
		// Units form a list linked through parent, starting at firstUnit. Units that have arrived
		// are skipped.
		Unit unit = firstUnit;
		while (unit != null) {
			if (!unit.arrived) {
				// Actors of kind 0 are relayered before registering.
				if (unit.actor.kind == 0)
					unit.actor.relayer(1, -1);
				unit.actor.register();
			}
			unit = unit.parent;
		}
	}

	private static final void updateUnits() {

		// Unregisters every unit, including those that have arrived.
		Unit unit = firstUnit;
		while (unit != null) {
			unit.actor.unregister();
			unit = unit.parent;
		}
	}

	private static final void renderUnits() {
		Unit unit = firstUnit;
		while (unit != null) {
			if (!unit.arrived) unit.update();
			unit = unit.parent;
		}
	}

}
