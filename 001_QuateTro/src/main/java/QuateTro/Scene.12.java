package QuateTro;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas: table setup, menus, the scrolling text list, the versus screen
 * and the sliding message panel.
 */
public class Scene extends Canvas implements Runnable
{
  public static final String[] languageNames = { "ENGLISH", "FRENCH", "GERMAN", "ITALIAN", "SPANISH" };
  public static int currentScreen = 0;
  private static int[] layoutData;
  private static int compareCount = 0;
  private static int timeStamp = 0;
  private static String resourcePath = "/QuateTro/";
  private static int randomSeed;
  static StringBuffer regionBuffer;
  private static Image[] imageSlots = new Image[7];
  private static int currentResourceId = -1;
  private static byte lastTarget;
  private static int keyRepeat = 0;
  private static int lastKeyCode = -1;
  static int previousKeys;
  static int currentKeys;
  static int frameCount = 0;
  static int[] ballFlags = new int[16];
  static int lengthValue;
  static int outValue;
  static boolean painting;
  static int[] playerData = new int[8];
  static int readCount;
  int[] clipValues = new int[8];
  int colorValue;
  static int currentIndex;
  static int fullScreenFlag;
  static int[] recordData;
  static int tickCount;
  static boolean paused;
  static int timer;
  static int selection = 0;
  int[] scratch = new int[8];
  int state;
  /** Back-buffer allocated for full-screen drawing. */
  public static Image backBuffer = null;
  static boolean started;
  /** Extra frames for which the menu wheel keeps moving. */
  static int scrollFrames;
  static boolean musicEnabled;
  static boolean soundEnabled;
  static boolean vibrationEnabled;
  static boolean hintsEnabled;
  static int selectedMode;
  static boolean menuRebuild;
  static byte gamePhase;
  static int menuChoice;
  static int gameMode;
  static int profileIndex;
  /**
   * Entry i is i << 16; adding it to a text id steps the id by one per character.
   */
  static int[] indexKeys = {0, 65536, 131072, 196608, 262144, 327680, 393216, 458752, 524288};
  static boolean gameStarted;
  static byte powerLevel;
  static boolean foul;
  static int pulse;
  static boolean pulseRising = true;
  static String[] labelTexts = new String[50];
  static Widget[] labelPool = new Widget[50];
  static Widget backButton;
  static Widget[] playerSprites;
  static Widget[] portraits = new Widget[9];
  static Widget versusSprite;
  static Widget[] nameLabels;
  static Widget[] softKeyLabels = new Widget[2];
  static Widget[] footerLabels = new Widget[3];
  static Widget[] menuItems = new Widget[12];
  static int menuItemCount;
  static int wheelSize;
  static int menuCursor;
  static Widget cursorSprite;
  static Widget pointerSprite;
  static Widget menuBackground;
  static boolean menuInit;
  static boolean menuReady;
  static int[] menuArea = new int[4];
  static int menuPhase;
  static int pointerAngle;
  static int menuCenterY;
  static int menuScroll;
  static int pointerBaseX;
  static Widget downArrow;
  static Widget upArrow;
  static int targetColor;
  static int currentColor;
  static int pulseColorA;
  static int pulseColorB;
  static int[][] ballTables;
  static int rowCount;
  static int currentRow;
  static int previousRow;
  static int[] rowData;
  static byte[] rowTextOffsets;
  static int[] playerIds = new int[2];
  static String[] playerNames = new String[2];
  static int currentPlayer;
  static boolean shotInProgress;
  static int[][] pocketData;
  static int[] characterIds = new int[2];
  static Ball[] balls = new Ball[16];
  static Widget fadePanel;
  static int tableColor;
  static boolean listChanged;
  static int opponentType;
  /**
   * Static fields initialise in textual order and currentPlayer is still 0 here, so this starts as
   * 60.
   */
  static int timeLimit = 60 - currentPlayer * 60;
  static int timeElapsed;
  static String[] creditLines;
  static String creditsText;
  static int creditLineCount;
  static int nextCreditLine;
  static int visibleCreditLines;
  static boolean rackReady;
  static boolean[] playerReady = new boolean[2];
  static int[][] profileStats = new int[3][8];
  /** 0 = hidden, 1 = sliding in, 2 = shown, 3 = sliding out. */
  int fadeState;
  /** Text lines shown on the fade panel. */
  Widget[] fadeSprites = new Widget[2];
  static boolean fadeEnabled;
  static int scrollSpeed;
  boolean showBack;

  private static final void initPlayers(int first, int second) {
    painting = false;
    rackReady = true;
    playerReady[0] = true;
    playerReady[1] = true;
    // Each player owns four ints in playerData starting at player << 2. The second player's value
    // is the first's shifted up one byte (254 << 8 = 65024).
    playerData[(first << 2) + 0] = 254;
    playerData[(second << 2) + 0] = 65024;
    playerData[(first << 2) + 1] = 254;
    playerData[(second << 2) + 1] = 65024;
    playerSprites[first].frame = 3;
    playerSprites[second].frame = 11;
    if (gameMode == 1) {
      playerSprites[first].frame = 1;
      playerSprites[second].frame = 3;
    }
    playerSprites[0].flipped = false;
    playerSprites[1].flipped = false;
    playerSprites[0].show();
    playerSprites[1].show();
  }

  private final void createLabels() {
    for (int i = 0; i < 50; i++) {
      labelPool[i] = new Widget();
      labelPool[i].slot = -1;
    }
    if (nameLabels == null) {
      nameLabels = new Widget[2];
    }
    if (nameLabels == null) {
      nameLabels = new Widget[2];
    }
    for (int i = 0; i < 2; i++) {
      nameLabels[i] = createLabel("");
      nameLabels[i].init(39, 0, 0, -99, -99, -99, 1, 1, true);
    }
    for (int i = 0; i < 2; i++) {
      softKeyLabels[i] = createLabel("");
      softKeyLabels[i].init(39, 0, 209, -99, -99, 0, 8, 2, false);
      footerLabels[i] = createLabel("");
      footerLabels[i].init(39, footerLabels[i].x, 209, -99, -99, 0, 8, 2, footerLabels[i].centered);
      footerLabels[i] = createLabel("");
    }
    footerLabels[2] = createLabel("");
    footerLabels[2].init(39, 86, 209, -99, -99, 0, 8, 2, footerLabels[0].centered);
  }

  /** Puts the position at a random spot near the head of the table (16.14 fixed point). */
  private static final void placeRandomly(int[] position) {
    int dx = randomInt(15);
    int dy = -randomInt(15 - dx);
    // Shift binds looser than addition, so the whole sum is shifted. For dx = 4 the x is (63 <<
    // 14) or (55 << 14), and y is (dy - 147) << 14. dy is drawn from what dx leaves of 15, so both
    // offsets share one range.
    setVector(position, (randomInt(2) < 1 ? -dx : dx) + 58 + 1 << 14, dy - 147 << 14);
  }

  /** Loads a resource as an array of 4-byte integers unless it is already loaded. */
  private static final int[] loadIntTable(int[] table, int resourceId) {
    if (table == null) {
      openResource(resourceId);
      selectResource(-1);
      byte[] data = loadResource(resourceId);
      // Trailing bytes beyond a multiple of four are ignored.
      table = new int[data.length >> 2];
      int offset = 0;
      for (int i = 0; i < table.length; i++) {
        table[i] = readInt(data, offset);
        offset += 4;
      }
      closeResource(resourceId);
      selectResource(-1);
    }
    return table;
  }

  private static final void loadTables() {
    // A fresh array makes every entry null, so all five tables are reloaded on each call.
    ballTables = new int[5][];
    ballTables[0] = loadIntTable(ballTables[0], 106);
    ballTables[1] = loadIntTable(ballTables[1], 107);
    ballTables[2] = loadIntTable(ballTables[2], 108);
    ballTables[3] = loadIntTable(ballTables[3], 109);
    ballTables[4] = loadIntTable(ballTables[4], 110);
    tableColor = 49216;
    rowData = loadIntTable(rowData, 93);
    if (rowTextOffsets == null) {
      // One offset byte per row, added to a base text id when the row is loaded.
      rowTextOffsets = new byte[rowData.length];
    }
    if (pocketData == null) {
      openResource(92);
      selectResource(-1);
      byte[] data = loadResource(92);
      // Reads exactly 8 x 4 ints, i.e. the first 128 bytes of the resource.
      pocketData = new int[8][4];
      int offset = 0;
      for (int row = 0; row < 8; row++) {
        for (int col = 0; col < 4; col++) {
          pocketData[row][col] = readInt(data, offset);
          offset += 4;
        }
      }
      closeResource(92);
      selectResource(-1);
    }
  }

  private final void showFadePanel() {
    // Only opens from the hidden state, so an active panel is never restarted.
    if (fadeEnabled && fadeState == 0 && timeSinceStart() != 0) {
      // Starts at y 220, the bottom screen edge, so it begins fully hidden.
      fadePanel.init(-99, 0, 220, 119, 26, -99, -99, -99, false);
      fadePanel.show();
      fadeSprites[0] = createLabel(getText(4653061));
      fadeSprites[0].init(39, fadePanel.x + 3, fadePanel.y + 3, 0, -99, 0, 8, 2, false);
      fadeSprites[0].show();
      fadeSprites[1] = createLabel(getText(4653062));
      fadeSprites[1].init(39, fadePanel.x + 3, fadePanel.y + 14, 0, -99, 0, 8, 2, false);
      fadeSprites[1].show();
      fadeState = 1;
      return;
    }
  }

  private final void updateFadePanel() {
    if (!fadeEnabled) {
      return;
    }
    switch (fadeState) {
      case 1:
        fadeSprites[0].y -= 2;
        fadeSprites[1].y -= 2;
        fadePanel.y -= 2;
        // 220 - 194 = 26, the panel height, so sliding 2 px per frame stops after 13 frames with
        // the panel just fully visible.
        if (fadePanel.y <= 194) {
          startTimer(4000L);
          fadeState = 2;
        }
        return;
      case 2:
        if (isTimerDone()) {
          fadeState = 3;
        }
        return;
      case 3:
        fadeSprites[0].y += 2;
        fadeSprites[1].y += 2;
        fadePanel.y += 2;
        // Closes only once the panel is completely below the screen.
        if (fadePanel.y > 220) {
          closeFadePanel();
        }
        break;
      default:
        break;
    }
  }

  private final void closeFadePanel() {
    // Guard so the labels are hidden and released only once.
    if (fadeState == 0) {
      return;
    }
    fadeState = 0;
    fadeSprites[0].hide();
    fadeSprites[1].hide();
    fadePanel.hide();
    releaseLabel(fadeSprites[0]);
    releaseLabel(fadeSprites[1]);
    refreshScreen();
  }

  /** Moves the cursor through the text list, loading rows as it scrolls past the six visible ones. */
  private final void scrollList() {
    previousRow = currentRow;
    // The cursor stays within the six visible slots (0..5) while currentRow runs over
    // 0..rowCount-1. A new row is loaded before the clamps below, and only when the cursor has
    // pushed past the window.
    if (isKeyPressed(1573184)) {
      menuCursor++;
      currentRow++;
      if (currentRow != previousRow && menuCursor > 5 && currentRow >= 6 && currentRow < rowCount) {
        loadRowBelow(4522057 + rowTextOffsets[currentRow]);
        invalidate(true);
      }
      if (menuCursor >= 6) {
        menuCursor--;
      }
      if (currentRow >= rowCount) {
        currentRow--;
      }
      if (currentRow >= 6 && !upArrow.isVisible()) {
        upArrow.show();
      }
      if (currentRow >= rowCount - 1 && downArrow.isVisible()) {
        downArrow.hide();
      }
      cursorSprite.x = menuItems[menuCursor].x - 6 - 2;
      cursorSprite.y = menuItems[menuCursor].y + 1;
      listChanged = true;
    } else if (isKeyPressed(393236)) {
      menuCursor--;
      currentRow--;
      // A row is loaded above only when the cursor moved above slot 0 and a row still exists
      // there.
      if (currentRow != previousRow && menuCursor < 0 && currentRow >= 0) {
        loadRowAbove(4522057 + rowTextOffsets[currentRow]);
        invalidate(true);
      }
      if (menuCursor < 0) {
        menuCursor++;
      }
      if (currentRow < 0) {
        currentRow++;
      }
      if (currentRow <= 0 && upArrow.isVisible()) {
        upArrow.hide();
      }
      if (currentRow < rowCount - 6 && !downArrow.isVisible()) {
        downArrow.show();
      }
      cursorSprite.x = menuItems[menuCursor].x - 6 - 2;
      cursorSprite.y = menuItems[menuCursor].y + 1;
      listChanged = true;
    }
  }

  private final void updateWheelMenu() {
    if (menuInit || menuRebuild) {
      if (menuInit) {
        resetInput(0);
      }
      if (showBack && !backButton.isVisible()) {
        backButton.show();
      }
      enterState(6);
      menuCursor = menuChoice;
      menuItems[0].hide();
      // Centres the frame vertically in the 45 px band that starts at 127. For a frame 15 px high
      // this gives 127 + 15 = 142.
      menuCenterY = 127 + (45 - (Sprites.sheets[35].frameSizes[2] & 0xff) >> 1);
      int y = menuCenterY;
      int widest = 0;
      int i = 0;
      int item = menuCursor;
      // Lay the items out around the centre, starting with the selected one and wrapping
      while (i < menuItemCount) {
        if (item >= menuItemCount) {
          item = 0;
        }
        menuItems[item].y = y;
        menuItems[item].centered = true;
        // After the item just before the halfway point, y jumps above the centre so the remaining
        // items wrap in above. With 4 items they land at centre, +15, -30 and -15.
        if (i == (menuItemCount >> 1) - 1) {
          y = menuCenterY - (menuItemCount >> 1) * 15;
          if ((menuItemCount & 1) != 0) {
            y -= 15;
          }
        } else {
          y += 15;
        }
        int width = labelWidth(labelTexts[menuItems[i].textIndex]);
        if (width > widest) {
          widest = width;
        }
        i++;
        item++;
      }
      pointerSprite.x = 88 - (widest >> 1) - 15;
      pointerSprite.y = 149;
      pointerBaseX = pointerSprite.x;
    }
    // Adding wheelSize keeps the modulo non-negative when the cursor is 0. Only the selected item
    // and its two neighbours are shown.
    menuItems[(menuCursor + 1 + wheelSize) % wheelSize].show();
    menuItems[menuCursor].show();
    menuItems[(menuCursor - 1 + wheelSize) % wheelSize].show();
    if (menuInit) {
      menuPhase = 0;
      Widget.setLayer(0);
      menuArea[0] = 0;
      menuArea[1] = 127;
      menuArea[2] = 176;
      menuArea[3] = 45;
      menuInit = false;
      pointerAngle = 0;
      pointerSprite.show();
      upArrow.setPosition(88, menuArea[1] - 2);
      upArrow.show();
      downArrow.setPosition(88, menuArea[1] + menuArea[3] + 0);
      downArrow.show();
      setSoftKeys(-1, 4653073);
    } else {
      menuReady = true;
    }
    int step = 0;
    int pressed = 0;
    // Counts only keys newly down this frame, not held ones.
    if ((currentKeys & ~previousKeys & 0x208020) != 0) {
      pressed = 1;
    }
    // Steps of 5 move menuScroll towards zero. It reaches zero only if it started at a multiple of
    // 5.
    if (menuScroll == 0 && menuPhase < 2 && pressed == 0) {
      menuBackground.dirty = true;
      // When the wheel is at rest, items two away from the cursor are hidden again.
      menuItems[(menuCursor + 2 + wheelSize) % wheelSize].hide();
      menuItems[(menuCursor - 2 + wheelSize) % wheelSize].hide();
      checkSelection(true, false);
    } else if (menuScroll < 0 && menuPhase < 2) {
      step = 5;
    } else if (menuScroll > 0 && menuPhase < 2) {
      step = -5;
    }
    menuScroll += step;
    if (step != 0 || scrollFrames > 0) {
      if (scrollFrames > 0) {
        scrollFrames--;
      }
      menuPhase = 1;
      menuBackground.dirty = true;
      int top = menuCenterY - (menuItemCount >> 1) * 15;
      int bottom = menuCenterY + (menuItemCount >> 1) * 15;
      if ((menuItemCount & 1) != 0) {
        top -= 7;
        bottom += 7;
      }
      for (int j = 0; j < menuItemCount; j++) {
        menuItems[j].y += step;
        // Items leaving the band re-enter at the other end, moved by its full span.
        if (menuItems[j].y >= bottom) {
          menuItems[j].y -= bottom - top;
        } else if (menuItems[j].y < top) {
          menuItems[j].y += bottom - top;
        }
        menuItems[j].dirty = true;
      }
      invalidate(true);
    }
    if (menuScroll == 0 && menuPhase == 1) {
      menuPhase = 0;
    }
    if (menuPhase == 0) {
      if ((currentKeys & ~previousKeys & 0x208020) != 0) {
        // These entries skip straight to the pointer slide on selection.
        if (menuCursor == 0 || menuCursor == 8 || menuCursor == 11 || menuCursor == 10) {
          menuPhase = 3;
        }
      } else if (menuItems[menuCursor].x > 88) {
        menuPhase = 4;
      }
    }
    if (menuPhase != 0 && menuPhase != 1) {
      if (menuPhase == 2) {
        pointerAngle += 12;
        if (pointerAngle >= 184 && pointerAngle <= 200) {
          menuPhase = 3;
          pointerAngle = pointerSprite.x;
        }
        pointerSprite.dirty = true;
      } else if (menuPhase == 3) {
        pointerSprite.x += 12;
        if (pointerSprite.x >= menuItems[menuCursor].x - (labelWidth(labelTexts[menuItems[menuCursor].textIndex]) >> 1)) {
          pointerSprite.x = menuItems[menuCursor].x - (labelWidth(labelTexts[menuItems[menuCursor].textIndex]) >> 1);
          menuPhase = 4;
          playSound(5, false, 1);
        }
        menuItems[(menuCursor + 1 + wheelSize) % wheelSize].dirty = true;
        menuItems[menuCursor].dirty = true;
        menuItems[(menuCursor - 1 + wheelSize) % wheelSize].dirty = true;
        invalidate(true);
      } else if (menuPhase == 4) {
        menuItems[menuCursor].x += 16;
        // The item slides right 16 px per frame until it is more than 176 px past the centre line,
        // i.e. off screen.
        if (menuItems[menuCursor].x - 88 > 176) {
          menuPhase = 5;
        }
        menuItems[(menuCursor + 1 + wheelSize) % wheelSize].dirty = true;
        menuItems[menuCursor].dirty = true;
        menuItems[(menuCursor - 1 + wheelSize) % wheelSize].dirty = true;
        cursorSprite.x += 16;
        invalidate(true);
      }
    } else {
      pointerAngle += 6;
    }
    if (menuPhase <= 2) {
      // The angle wraps at 256, so 256 units make one full swing.
      if (pointerAngle > 256) {
        pointerAngle -= 256;
      }
      // Swing the pointer sideways along a sine curve
      int swing = sin(pointerAngle) * 10 >> 14;
      pointerSprite.x = pointerBaseX + swing;
    }
  }

  private final void startGame() {
    outValue = 0;
    gameMode = selectedMode;
    gamePhase = 4;
    if (gameMode == 0) {
      clearGame();
      loadLayout(111);
    } else if (gameMode == 1) {
      clearGame();
      loadLayout(111);
      initModeExtras();
    } else if (gameMode == 2) {
      clearGame();
      loadLayout(112);
    }
    resetPlayers();
    shotInProgress = false;
    foul = false;
    resetTurn();
    if (menuChoice == 1) {
      // Counts down but never below zero.
      if (profileStats[profileIndex][5] > 0) {
        profileStats[profileIndex][5]--;
      } else {
        profileStats[profileIndex][5] = 0;
      }
    }
    if (gameMode == 2) {
      rackReady = true;
      painting = false;
      powerLevel = 1;
      // With powerLevel 1 both players get 1 << 1 = 2 in their second slot.
      playerData[(currentPlayer << 2) + 1] = 1 << powerLevel;
      playerData[(1 - currentPlayer << 2) + 1] = 1 << powerLevel;
      playerSprites[0].frame = (short) powerLevel;
      playerSprites[1].frame = (short) powerLevel;
      showMessage(4390942, 0);
    } else {
      powerLevel = 0;
    }
    resetCamera();
    gameStarted = true;
    invalidate(true);
    beginTurn();
    if (menuChoice == 0) {
      showMessage(3735552 + indexKeys[characterIds[1]], 1);
    }
  }

  /** Splits the text into lines at '|' and 0x7F and shows the first six of them. */
  private final void initCredits() {
    if (creditLines == null) {
      String text = wrapText(creditsText, 132);
      creditLineCount = countLines(text);
      creditLines = new String[creditLineCount];
      int start = 0;
      for (int i = 0; i < creditLineCount; i++) {
        // A line ends at the earlier of '|' (124) or 0x7F (127). When only one is found, max picks
        // it. When neither is found, the line runs to the end.
        int pipe = text.indexOf(124, start);
        int breakMark = text.indexOf(127, start);
        int end;
        if (pipe != -1 && breakMark != -1) {
          end = Math.min(pipe, breakMark);
        } else {
          end = Math.max(pipe, breakMark);
        }
        if (end == -1) {
          end = text.length();
        }
        creditLines[i] = text.substring(start, end);
        start = end + 1;
      }
    }
    // At most six lines are placed, 20 px apart from y 159.
    visibleCreditLines = Math.min(creditLineCount, 6);
    nextCreditLine = 0;
    int y = 159;
    for (int i = 0; i < visibleCreditLines; i++) {
      menuItems[i] = createLabel(creditLines[nextCreditLine]);
      menuItems[i].init(39, 88, y, -99, -99, 1, 8, 1, false);
      menuItems[i].show();
      y += 20;
      nextCreditLine++;
    }
  }

  /** Scrolls the text lines up, reusing lines that leave the top; returns how many are still shown. */
  private final int scrollCredits() {
    // The shifts cancel, leaving scrollSpeed * 341 >> 14, about scrollSpeed / 48; 96 gives 1. At
    // least 1 px per frame is always moved.
    int step = (int) ((scrollSpeed << 14) * 341L >> 14) >> 14;
    if (step <= 0) {
      step = 1;
    }
    int remaining = visibleCreditLines;
    for (int i = 0; i < visibleCreditLines; i++) {
      menuItems[i].y -= step;
      if (menuItems[i].y < 40) {
        if (nextCreditLine < creditLineCount) {
          setLabelText(menuItems[i], creditLines[nextCreditLine++]);
          // 120 = six lines x 20 px, so the slot reappears just below the last line with the next
          // text.
          menuItems[i].y += 120;
        } else {
          // Once no text is left, slots leaving the top are released. A return of 0 means
          // everything has scrolled off.
          releaseLabel(menuItems[i]);
          remaining--;
        }
      }
    }
    return remaining;
  }

  /** Moves the pulse value back and forth between 0 and 16384. */
  private final void updatePulse() {
    // The step grows with the value: 491 at 0, 491 + 1474 = 1965 near 16384. So it moves faster
    // near the top.
    int step = (int) (pulse * 1474L >> 14) + 491;
    if (pulseRising) {
      pulse += step;
      if (pulse > 16384) {
        pulse = 16384;
        pulseRising = false;
      }
    } else {
      pulse -= step;
      if (pulse < 0) {
        pulse = 0;
        pulseRising = true;
      }
    }
  }

  /** Draws a ring around the ball, fading its colour towards the target colour. */
  static final void drawBallMarker(Graphics graphics, int ballIndex) {
    if (targetColor == currentColor) {
      // Once the colour is reached, the target flips between the two pulse colours, giving a
      // continuous pulse.
      targetColor = targetColor == pulseColorA ? pulseColorB : pulseColorA;
    } else {
      int[] target = {(targetColor & 0xff0000) >> 16, (targetColor & 0xff00) >> 8, targetColor & 0xff};
      int[] current = {(currentColor & 0xff0000) >> 16, (currentColor & 0xff00) >> 8, currentColor & 0xff};
      for (int i = 0; i < 3; i++) {
        if (current[i] < target[i]) {
          // Moving half the gap plus one never overshoots. A channel going 0 to 200 passes 101,
          // 151, 176, 189, 195, 198, 200.
          current[i] += (target[i] - current[i] >> 1) + 1;
        } else if (current[i] > target[i]) {
          current[i] -= (current[i] - target[i] >> 1) + 1;
        }
      }
      currentColor = current[0] << 16 | current[1] << 8 | current[2];
    }
    graphics.setColor(currentColor);
    // Resets the clip to the whole 176 x 220 screen, whatever clip the caller left.
    graphics.setClip(0, 0, 176, 220);
    int size = 6;
    graphics.drawArc(balls[ballIndex].sprite.x - 3, balls[ballIndex].sprite.y - 3 - 0, size, size, 0, 360);
  }

  private final void initVersusScreen() {
    // A second player id of -1 selects the opponent with a 60 time limit. Otherwise there is no
    // limit.
    if (playerIds[1] != -1) {
      opponentType = 1;
      currentPlayer = 0;
      timeLimit = 0;
      timeElapsed = 0;
    } else {
      opponentType = 0;
      currentPlayer = 0;
      timeLimit = 60;
      timeElapsed = 0;
    }
    nameLabels[0].init(39, 45, 144, -99, -99, -99, -99, 2, false);
    nameLabels[0].show();
    // Right-aligned against a 5 px margin plus a 40 px portrait area on the 176 px screen.
    nameLabels[1].init(39, 176 - textWidth(playerNames[1]) - 5 - 40, 144, -99, -99, -99, -99, 2, false);
    nameLabels[1].show();
    String title = getText(4653100);
    menuItems[0] = createLabel(title);
    menuItems[0].init(39, 45, 68, -99, -99, -99, -99, 2, false);
    menuItems[0].show();
    String opponent = getText(playerIds[1] == -1 ? 4653101 : 4653102);
    menuItems[1] = createLabel(opponent);
    menuItems[1].init(39, 176 - textWidth(opponent) - 5 - 40, 68, -99, -99, -99, -99, 2, false);
    menuItems[1].show();
    versusSprite.setAnimation(0, 0);
    versusSprite.show();
    int left = characterIds[0];
    // The portraits start off screen on both sides: -40 on the left and 176 + 40 on the right.
    portraits[left].init(-99, -40, 140, -99, 0, -99, -99, 2, false);
    portraits[left].setFacing(false, (byte) 1);
    portraits[left].show();
    int right = characterIds[1];
    portraits[right].init(-99, 216, 140, -99, 0, -99, -99, 2, false);
    portraits[right].setFacing(true, (byte) 1);
    portraits[right].show();
  }

  private static final void createMenuBackground() {
    menuBackground = new Widget();
    menuBackground.init(82, 0, 0, -99, -99, -99, 7, 2, true);
    // Same band as set by the wheel menu (top 127, height 45). The two must match for the wrap and
    // centring maths.
    menuArea[0] = 0;
    menuArea[1] = 127;
    menuArea[2] = 176;
    menuArea[3] = 45;
    menuBackground.show();
  }

  private static final void createPointer() {
    pointerSprite = new Widget();
    pointerSprite.init(24, 40, 149, -99, -99, 0, 6, 2, false);
  }
}
