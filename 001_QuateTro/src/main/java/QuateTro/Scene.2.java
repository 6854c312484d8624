package QuateTro;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class Scene extends Canvas implements Runnable {
  static final short NO_ENTRY = -1;
  static final int MAX_AURAL_PLAYERS = 16;
  static final byte DEFAULT_LETTER_SPACING = -1;
  static final byte DEFAULT_SPACE_WIDTH = 4;
  static final byte DEFAULT_TAB_WIDTH = 12;
  static final byte DEFAULT_LINE_HEIGHT = 11;

  int[] clipRect = new int[8];
  private static Object[] slotBuffer;
  private static byte[] pendingBytes;
  private static int[] loadedIds;
  private static int loadCount = 0;
  private static int queued = 0;
  private static int frameCounter = 0;
  private static DataInputStream dataStream = null;
  private static int ticks = 0;
  private static int elapsed = 0;
  private static String resourcePath = "/QuateTro/";
  private static Player[] players = new Player[MAX_AURAL_PLAYERS];
  private static int activePlayers;
  private static boolean playing = false;
  private static int currentPlayer;

  public static byte[] charMap;

  static StringBuffer wrapBuffer;

  private static Widget fontWidget;
  /**
   * Slot 0 holds the base font, slot 1 the current color scheme, slot 5 a gray copy.
   */
  private static Image[] fonts = {null, null, null, null, null, null, null};
  private static int fontIndex = -1;

  private static byte letterGap;
  private static byte spaceWidth;
  private static byte tabWidth;
  private static byte lineHeight;

  private static int gcState = 0;
  private static int textPos = 0;
  private static int styleIndex = -1;
  static int lineCount;
  static int baseX;
  static int baseY;
  static int startX;
  static int startY;
  static int totalLength;

  private static void loadTrack(int index) {
    int assetIndex = playerSlot(index);
    if (assetIndex == NO_ENTRY) {
      return;
    }
    // An already loaded player is kept rather than reopened.
    if (players[index] != null) {
      return;
    }
    try {
      // Closes every open player before opening the new one, so at most one player is loaded at a
      // time.
      if (activePlayers >= 1) {
        for (int i = 0; i < MAX_AURAL_PLAYERS; i++) {
          if (players[i] != null) {
            players[i].close();
            players[i] = null;
            activePlayers--;
            if (activePlayers < 1) {
              break;
            }
          }
        }
      }
      System.gc();
      // Slots 5 and above are opened as WAV, lower slots as MIDI.
      players[index] = openPlayer(assetIndex, index >= 5 ? "audio/x-wav" : "audio/midi");
      players[index].realize();
      players[index].prefetch();
      activePlayers++;
    }
    catch (Exception e) {
    }
  }

  /**
   * Start playback of a track.
   */ 
  public static final void startTrack(int index, boolean loop, int delay) {
    if (!audioEnabled || index == Scene.NO_ENTRY) {
      return;
    }
    // Stops the current track first so only one plays at a time.
    stopTrack();
    try {
      if (currentPlayer != Scene.NO_ENTRY) {
        playing = false;
        currentPlayer = Scene.NO_ENTRY;
      }
      if (players[index] == null) {
        loadTrack(index);
      }
      if (players[index] != null) {
        playing = true;
        players[index].start();
        currentPlayer = index;
      }
    } catch (Exception e) {
    }
  }

  /**
   * Stops the current player.
   */ 
  private static void stopTrack() {
    // NO_ENTRY or any negative value means nothing is playing; the flags are cleared only if
    // stop() succeeds.
    if (currentPlayer < 0) {
      return;
    }
    try {
      players[currentPlayer].stop();
      playing = false;
      currentPlayer = Scene.NO_ENTRY;
    } catch (Exception e) {
    }
  }

  public static final boolean isTrackReady(int index) {
    // True only once the player is prefetched; NO_ENTRY is tested first so -1 is never used as an
    // index.
    return index != Scene.NO_ENTRY && players[index] != null && players[index].getState() == Player.PREFETCHED;
  }

  public static final void resumeTrack(int index, boolean loop, int delay) {
    if (!paused) {
      return;
    }
    if (index != Scene.NO_ENTRY) {
      startTrack(index, loop, 1);
    }
  }

  public static final int readyTrack() {
    // Only slots 0 to 4 count; any other slot, or a player not yet prefetched, gives NO_ENTRY.
    if (currentPlayer > 4 || currentPlayer == Scene.NO_ENTRY || players[currentPlayer] == null) {
      return Scene.NO_ENTRY;
    }
    int playerState = players[currentPlayer].getState();
    if (playerState != Player.PREFETCHED) {
      return Scene.NO_ENTRY;
    }
    return currentPlayer;
  }

  /**
   * The lite set is images 118 and 126; the full set includes 126 too. unloadImageSet must list
   * the same ids.
   */
  private static void loadImageSet(boolean lite) {
    if (lite) {
      loadImage(118);
      loadImage(126);
    }
    else {
      loadImage(117);
      loadImage(119);
      loadImage(116);
      loadImage(115);
      loadImage(130);
      loadImage(120);
      loadImage(121);
      loadImage(126);
      loadImage(128);
      loadImage(123);
      loadImage(127);
      loadImage(122);
      loadImage(124);
      loadImage(125);
      loadImage(129);
    }
    flushImages(NO_ENTRY);
  }

  private static void unloadImageSet(boolean lite) {
    if (lite) {
      releaseImage(118);
      releaseImage(126);
    }
    else {
      releaseImage(117);
      releaseImage(119);
      releaseImage(116);
      releaseImage(115);
      releaseImage(130);
      releaseImage(120);
      releaseImage(121);
      releaseImage(126);
      releaseImage(128);
      releaseImage(123);
      releaseImage(127);
      releaseImage(122);
      releaseImage(124);
      releaseImage(125);
      releaseImage(129);
    }
    flushImages(NO_ENTRY);
  }

  /**
   * Little-endian: the byte at offset is the low one, so bytes 0x34, 0x12 give 0x1234 = 4660. The
   * range is 0..65535.
   */
  static final int readUInt16(byte[] buffer, int offset) {
    return
      (( ((int)buffer[ offset     ]) & 0xFF ) << 0) +
      (( ((int)buffer[ offset + 1 ]) & 0xFF ) << 8);
  }

  /**
   * Big-endian: a first byte of 0x80 or more gives a negative int.
   */
  static final int readBigEndianInt(byte[] buffer, int offset) {
    return
      (( ((int)buffer[ offset     ]) & 0xFF ) << 24) +
      (( ((int)buffer[ offset + 1 ]) & 0xFF ) << 16) +
      (( ((int)buffer[ offset + 2 ]) & 0xFF ) << 8 ) +
      (( ((int)buffer[ offset + 3 ]) & 0xFF ) << 0 );
  }

  /**
   * For ubound > 0 the result is 0..ubound-1: the remainder lies in -(ubound-1)..ubound-1 and is
   * then made non-negative.
   */
  private static final int randomInt(int ubound) {
    int r = (new Random()).nextInt();
    if (ubound > 0) {
      r = r % ubound;
    }
    r = r < 0 ? -r : r;
    return r;
  }

  /**
   * Scales the color so that its strongest channel becomes max.
   */ 
  static final int scaleColor(int color, int max) {
    // The color must have a nonzero RGB part, or high is 0 and the division fails. Alpha is
    // dropped. Example: 0x804020 with max 255 has high 128 and gives 0xFF7F3F.
    int r = (color & 0x00FF0000) >> 16;
    int g = (color & 0x0000FF00) >> 8;
    int b = (color & 0x000000FF) >> 0;
    int high = r > g ? r : g;
    high = high > b ? high : b;
    return (r * max / high) << 16 | (g * max / high) << 8 | (b * max / high) << 0;
  }

  /**
   * Counts set bits, e.g. 0xB (1011) gives 3.
   */
  private static final int countBits(int bits) {
    int c = 0;
    for (; bits != 0; bits = bits >> 1) {
      if ((bits & 0x00000001) != 0) {
        c++;
      }
    }
    return c;
  }

  /**
   * Returns the index of the highest set bit, e.g. 0x10 gives 4 and 0x80000000 gives 31; 0 gives
   * NO_ENTRY. Each left shift moves the next lower bit into the tested top position.
   */
  private static final int highestBit(int flags) {
    int i = 0x80000000;
    for (int bit = 31; flags != 0; flags = flags << 1, bit--) {
      if ((flags & i) != 0) {
        return bit;
      }
    }
    return NO_ENTRY;
  }

  /**
   * At each position the find strings are tried in array order and the first match wins. Matching
   * is case-sensitive, and inserted text is not scanned again.
   */
  private static String replaceTokens(String string, String find[], String replaceWith[]) {
    int i;
    int iAppend = 0;
    int len = string.length();
    int len2[] = new int[find.length];
    StringBuffer strb = new StringBuffer(len);

    for (i = 0; i < find.length; i++) {
      len2[i] = find[i].length();
    }

    for (i = 0; i < len; i++) {
      for (int t = 0; t < find.length; t++) {
        if (i + len2[t] > len) {
          continue;
        }
        if (string.regionMatches(false, i, find[t], 0, len2[t])) {
          if (iAppend < i) {
            strb.append(string.substring(iAppend, i));
          }
          strb.append(replaceWith[t]);
          // skip over what was replaced:
          iAppend = i + len2[t];
          i = iAppend;
          break;
        }
      }
    }
    if (iAppend < len) {
      strb.append(string.substring(iAppend, len));
    }
    return strb.toString();
  }

  private static String replaceFirst(String subject, String find, String replace) {
    int iFind = subject.indexOf(find);
    String temp;
    if (iFind < 0) {
      return subject;
    }
    StringBuffer replacement = new StringBuffer(subject);
    replacement.delete(iFind, iFind + find.length());
    replacement.insert(iFind, replace);
    temp = replacement.toString();
    replacement = null;
    return temp;
  }

  /**
   * Replaces only the first "%i": ("Score %i", 42) gives "Score 42". Without "%i" the source comes
   * back unchanged.
   */
  private static String formatInt(String source, int value) {
    source = replaceFirst(source, "%i", Integer.toString(value));
    return source;
  }

  static final void drawTextLines(Graphics g, String text, int x, int y, int color, int line, int lineCount) {
    gcState = SCAN_BEGIN;
    for (int i = 0; i < line; i++) {
      // skip lines above the first one to draw:
      if (nextToken(text) == null) {
        return;
      }
    }
    for (int i = 0; i < lineCount; i++) {
      String currentline = nextToken(text);
      if (currentline == null) {
        return;
      }
      drawCentered(g, currentline, x, y, color);
      // Carries the font left by '_' selectors into the next line.
      color = fontIndex;
      // Line pitch is 5/4 of lineHeight: with the default 11, (11 * 5) >> 2 = 13 pixels.
      y += (lineHeight * 5) >> 2;
    }
  }

  /**
   * Marks line breaks with 127 so each line fits width pixels. Break points are spaces not
   * followed by ! ? : ;, plus '|', 127 and '-'. testPage is the current word's width, testLine the
   * line before it, testWord the tab indent.
   */
  private static final String wrapText(String inputStream, int width) {
    int testPage = 0;
    // Starts at -spaceWidth so the space counted before a line's first word cancels out.
    int testLine = -spaceWidth;
    int testWord = 0;
    int testChar = -1;
    byte a = 0, b = 0;
    if (inputStream.length() == 0) {
      return inputStream;
    }
    if (wrapBuffer == null) {
      wrapBuffer = new StringBuffer(inputStream);
    }
    else {
      wrapBuffer.ensureCapacity(inputStream.length());
      wrapBuffer.insert(0, inputStream);
    }
    for (int i = 0; i < wrapBuffer.length(); i++) {
      b = (byte)wrapBuffer.charAt(i);
      byte bNext = ' ';
      if (i + 1 < wrapBuffer.length()) {
        bNext = (byte)wrapBuffer.charAt(i + 1);
      }
      if ((b == ' ' && bNext != '!' && bNext != '?' && bNext != ':' && bNext != ';')
           || b == '|' || b == 127 || b == '-') {
        if (testLine + testPage + testWord + spaceWidth > width) {
          // After a hyphen the break is inserted behind it so the hyphen stays; a space is
          // overwritten instead.
          if ((byte)wrapBuffer.charAt(testChar) == '-') {
            wrapBuffer.insert(testChar + 1, (char)127);
            // entries[136] is the width column of glyph 45 (45 * 3 + 1).
            testPage += SpriteSheet.sprites[35].entries[136] & 0xFF;
          }
          else {
            wrapBuffer.setCharAt(testChar, (char)127);
          }
          testLine = testPage;
        }
        else {
          testLine += testPage + spaceWidth;
        }
        // '|' is a hard break that also drops the tab indent; 127 starts a new line but keeps it.
        if (b == '|') {
          testLine = -spaceWidth;
          testWord = 0;
        }
        else if (b == 127) {
          testLine = -spaceWidth;
        }
        testPage = 0;
        testChar = i;
      }
      else if (b == '%' && i + 1 < wrapBuffer.length() && wrapBuffer.charAt(i + 1) == 't') {
        testWord += tabWidth;
      }
      else if (b != '_') {
        a = charMap[b & 0xFF];
        if (a >= 0) {
          testPage += (SpriteSheet.sprites[35].entries[a * 3 + 1] & 0xFF) + letterGap;
        }
        else {
          testPage += spaceWidth;
        }
      }
    }
    // Repeats the fit test for the last word, which has no break character after it.
    if (testLine + testPage + spaceWidth > width) {
      if ((byte)wrapBuffer.charAt(testChar) == '-') {
        wrapBuffer.insert(testChar + 1, (char)127);
      }
      else {
        wrapBuffer.setCharAt(testChar, (char)127);
      }
    }
    String temp = wrapBuffer.toString();
    wrapBuffer = null;
    return temp;
  }

  private static int maxTokenWidth(String string) {
    int widest = 0;
    // This check is needed because for "" nextToken leaves gcState at 0 (SCAN_BEGIN). Every call
    // would then reset and return "", and the loop would never end.
    if (string.length() == 0) {
      return 0;
    }
    gcState = SCAN_BEGIN;
    for (;;) {
      String currentline = nextToken(string);
      if (currentline == null) {
        break;
      }
      int linewidth = textWidth(currentline);
      if (linewidth > widest) {
        widest = linewidth;
      }
    }
    return widest;
  }

  private static final byte SCAN_BEGIN = 0;
  private static final byte SCAN_PIPE = '|';
  private static final byte SCAN_BELL = 127;

  /**
   * Returns the text up to the next '|' or 127, "" for an empty segment, and null once the last
   * segment has been returned. The state lives in gcState and textPos, so callers set gcState to
   * SCAN_BEGIN first and must not interleave scans of two strings. Byte positions are used as char
   * indices, which line up only while every char encodes to one byte.
   */
  private static String nextToken(String string) {
    String temp;
    if (gcState == SCAN_BEGIN) {
      textPos = 0;
    }
    if (textPos == NO_ENTRY) {
      return null;
    }
    boolean exit;
    int startPos;
    byte[] bString = null;
    bString = string.getBytes();
    gcState = textPos;
    startPos = gcState;
    exit = false;
    for (; gcState < bString.length; gcState++) {
      if (bString[gcState] == SCAN_PIPE || bString[gcState] == SCAN_BELL) {
        exit = true;
        break;
      }
    }
    if (exit) {
      if (gcState - textPos == 0) {
        temp = "";
        textPos = gcState + 1;
        // Moves gcState past 0 when the separator sits at position 0. Left at 0, it would read as
        // SCAN_BEGIN, and the next call would restart the scan and return "" forever.
        gcState++;
      }
      else {
        temp = string.substring(startPos, gcState);
        textPos = gcState + 1;
      }
    }
    else {
      temp = string.substring(startPos, bString.length);
      textPos = NO_ENTRY;
    }
    return temp;
  }

  private static int countTokens(String string) {
    int tokens = 1;
    byte[] bString = null;
    bString = string.getBytes();
    for (int i = 0; i < bString.length; i++) {
      if (bString[i] == 124 || bString[i] == 127) {
        tokens++;
      }
    }
    return bString.length == 0 ? 0 : tokens;
  }

  /**
   * True when each of R, G and B differs by less than margin; alpha is ignored.
   */
  private static boolean colorsClose(int p_color, int color, int margin) {
    return ((Math.abs(((p_color & 0x00FF0000) >> 16) - ((color & 0x00FF0000) >> 16)) < margin) &&
            (Math.abs(((p_color & 0x0000FF00) >> 8 ) - ((color & 0x0000FF00) >> 8 )) < margin) &&
            (Math.abs(((p_color & 0x000000FF) >> 0 ) - ((color & 0x000000FF) >> 0 )) < margin));
  }

  /**
   * Copies the base font image, replacing its main and shadow colors.
   */ 
  private static Image recolorFont(int fontMain, int fontShadow) {
    int[] rgb = new int[ fonts[0].getWidth() * fonts[0].getHeight() ];
    int i = rgb.length - 1;
    fonts[0].getRGB(rgb, 0, fonts[0].getWidth(), 0, 0, fonts[0].getWidth(), fonts[0].getHeight());
    // Pixels within 10 per channel of the main or shadow reference color are replaced; all others
    // keep their value.
    for (; i >= 0; i--) {
      if (colorsClose(rgb[i], 0xFFF8F8E8, 0xA)) {
        rgb[i] = fontMain;
      }
      else if (colorsClose(rgb[i], 0xFF401098, 0xA)) {
        rgb[i] = fontShadow;
      }
    }
    Image view = Image.createRGBImage(rgb, fonts[0].getWidth(), fonts[0].getHeight(), true);
    rgb = null;
    System.gc();
    return view;
  }

  /**
   * Draws each '|'- or 127-separated line centered on x, lineHeight apart, and returns the number
   * drawn. The text must not be empty, for the reason given in maxTokenWidth.
   */
  public static final int drawLinesCount(Graphics g, String scriptRaw, int x, int y, int color) {
    int texty = 0;
    gcState = SCAN_BEGIN;
    for (;;) {
      String currentline = nextToken(scriptRaw);
      if (currentline == null) {
        break;
      }
      drawCentered(g, currentline, x, y, color);
      // Later lines start in the font the previous line ended in, since a '_' selector inside a
      // line changes fontIndex.
      color = fontIndex;
      // update vertical position:
      y += lineHeight;
      texty++;
    }
    return texty;
  }

  /**
   * x is the center: a width of 40 at x 120 starts drawing at 100.
   */
  public static final int drawCentered(Graphics g, String scriptRaw, int x, int y, int color) {
    int width = textWidth(scriptRaw);
    drawStyledText(g, scriptRaw, x - (width >> 1), y, color);
    return width;
  }

  /**
   * Swaps the widget image only when the font changes; fontIndex starts at -1, so the first call
   * always sets it.
   */
  private static void setFontIndex(int color) {
    if (fontIndex == color) {
      return;
    }
    fontIndex = color;
    fontWidget.setImage(fonts[fontIndex]);
  }

  public static final void drawStyledText(Graphics g, String text, int x, int y, int color) {
    int testWidth = 0;
    int testHeight = 0;
    int tabOffset = 0;
    setFontIndex(color);
    final byte row = 35;
    byte[] buffer = null;
    byte a = 0;
    buffer = text.getBytes();
    int cx = g.getClipX();
    int cy = g.getClipY();
    int cw = g.getClipWidth();
    int ch = g.getClipHeight();
    for (int i = 0; i < buffer.length; i++) {
      // Restores the clip captured on entry before each glyph, so a clip left by one glyph does
      // not carry over.
      g.setClip(cx, cy, cw, ch);

      // '_' plus the next char selects font 1, 2 or 5, and anything else selects font 0. A
      // trailing '_' ends drawing.
      if (buffer[i] == '_') {
        i++;
        if (i >= buffer.length) {
          return;
        }
        switch (buffer[i]) {
        case '1':
          setFontIndex(1);
          break;
        case '2':
          setFontIndex(2);
          break;
        case '5':
          setFontIndex(5);
          break;
        default:
          setFontIndex(0);
        }
      }
      else if (buffer[i] == '%' && i + 1 < buffer.length && buffer[i + 1] == 't') {
        i++;
        tabOffset += tabWidth;
      }
      else if (buffer[i] == '|') {
        // Clears the tab indent; a 127 break below keeps it, so wrapped text stays indented.
        testWidth = 0;
        testHeight += lineHeight;
        tabOffset = 0;
      }
      else if (buffer[i] == SCAN_BELL) {
        testWidth = 0;
        testHeight += lineHeight;
      }
      else {
        a = charMap[buffer[i] & 0xFF];
        // These accented letters reuse substitute glyphs; charAt(i) matches buffer[i] only while
        // each char is one byte.
        if (text.charAt(i) == '\u00ea' || text.charAt(i) == '\u00fb' || text.charAt(i) == '\u00e2') {
          a = 'N';
        }
        if (text.charAt(i) == '\u00f4') {
          a = 'T';
        }
        if (text.charAt(i) == '\u00ee') {
          a = 'U';
        }
        // '^' plus u, d, r or l selects glyph 'I', 'J', 'L' or 'K'. Any other char keeps a, and a
        // trailing '^' ends drawing.
        if (buffer[i] == 0x5E) { // ^
          i++;
          if (i >= buffer.length) {
            return;
          }
          switch (buffer[i]) {
          case 'u':
            a = 'I';
            break;
          case 'd':
            a = 'J';
            break;
          case 'r':
            a = 'L';
            break;
          case 'l':
            a = 'K';
            break;
          default:
          }
        }
        if (a >= 0) {
          // these glyphs are drawn 3 pixels higher
          int raise;
          if (a >= 56 && a != 64 && a != 72) {
            raise = -3;
          }
          else {
            raise = 0;
          }
          fontWidget.resource.draw(fontWidget, a, x + testWidth + tabOffset, y + testHeight + raise, 0, g);
          // These two letters get a second glyph drawn over the base one, without the raise.
          if (text.charAt(i) == '\u00fb') {
            fontWidget.resource.draw(fontWidget, 20, x + testWidth + tabOffset, y + testHeight, 0, g);
          }
          else if (text.charAt(i) == '\u00e2') {
            fontWidget.resource.draw(fontWidget, 0, x + testWidth + tabOffset, y + testHeight, 0, g);
          }
          testWidth += (SpriteSheet.sprites[row].entries[a * 3 + 1] & 0xFF) + letterGap;
        }
        else {
          // Chars with no glyph (charMap below 0) advance by spaceWidth.
          testWidth += spaceWidth;
        }
      }
    }
  }

  /**
   * Draws the text top to bottom, one glyph under the other.
   */
  public static final void drawPlainText(Graphics g, String text, int x, int y, int color) {
    // Each glyph advances down by its column a * 3 + 2 plus letterGap. Only selectors '1' and '2'
    // are recognised here.
    int testWidth = 0;
    int testHeight = 0;
    setFontIndex(color);
    final byte row = 35;
    byte[] buffer = null;
    buffer = text.getBytes();
    byte a = 0;
    for (int i = 0; i < buffer.length; i++) {
      if (buffer[i] == '_') {
        i++;
        if (i >= buffer.length) {
          return;
        }
        switch (buffer[i]) {
        case '1':
          setFontIndex(1);
          break;
        case '2':
          setFontIndex(2);
          break;
        default:
          setFontIndex(0);
        }
        continue;
      }
      else {
        a = charMap[buffer[i] & 0xFF];
      }
      if (buffer[i] == 0x5E) { // ^
        i++;
        if (i >= buffer.length) {
          return;
        }
        switch (buffer[i]) {
        case 'u':
          a = 'I';
          break;
        case 'd':
          a = 'J';
          break;
        case 'r':
          a = 'L';
          break;
        case 'l':
          a = 'K';
          break;
        }
      }
      if (a < 0) {
        testHeight += spaceWidth;
      }
      else {
        fontWidget.resource.draw(fontWidget, a, x + testWidth, y + testHeight, 0, g);
        testHeight += (SpriteSheet.sprites[row].entries[a * 3 + 2] & 0xFF) + letterGap;
      }
    }
  }

  /**
   * Sums glyph widths plus letterGap, with spaceWidth for unmapped chars; '_' and its selector add
   * nothing. Example: two glyphs of width 5 with the default gap -1 give 8.
   */
  public static final int textWidth(String text) {
    int testWidth = 0;

    final byte row = 35;
    byte[] buffer;
    buffer = null;
    buffer = text.getBytes();
    byte a = 0;

    for (int i = 0; i < buffer.length; i++) {
      if (buffer[i] == '_') {
        i++; // skip the font selector after '_'
        continue;
      }
      else {
        a = charMap[buffer[i] & 0xFF];
      }
      if (a < 0) {
        testWidth += spaceWidth;
      }
      else {
        testWidth += (SpriteSheet.sprites[row].entries[a * 3 + 1] & 0xFF) + letterGap;
      }
    }
    return testWidth;
  }

  /**
   * Each value is cast to byte, so it must lie in -128..127.
   */
  private static void setMetrics(int letter, int space, int tab, int line) {
    letterGap = (byte)letter;
    spaceWidth = (byte)space;
    tabWidth = (byte)tab;
    lineHeight = (byte)line;
  }

  private static void useDefaultMetrics() {
    letterGap = Scene.DEFAULT_LETTER_SPACING;
    spaceWidth = Scene.DEFAULT_SPACE_WIDTH;
    tabWidth = Scene.DEFAULT_TAB_WIDTH;
    lineHeight = Scene.DEFAULT_LINE_HEIGHT;
  }

  /**
   * Repeated calls with the same scheme do nothing. Only fonts[1] is rebuilt. Unlisted schemes
   * leave both colors 0, so matching pixels become fully transparent.
   */
  public static final void setColorScheme(int scheme) {
    if (styleIndex == scheme) {
      return;
    }
    styleIndex = scheme;
    int fill = 0;
    int border = 0;
    switch (styleIndex) {
    case 0:
      fill = 0xFF3F00CB;
      border = 0xFFFFFFFF;
      break;
    case 1:
      fill = 0xFFFFFFFF;
      border = 0xFF800505;
      break;
    case 2:
      fill = 0xFF0000FF;
      border = 0xFFFFFFFF;
      break;
    case 3:
      fill = 0xFFFFFFFF;
      border = 0xFF000000;
      break;
    case 5:
      fill = 0xFF808080;
      border = 0xFF4C4C4C;
      break;
    }
    fonts[1] = recolorFont(fill, border);
    System.gc();
  }

  /**
   * The glyph table and charMap are reloaded on every call; fonts[0] is built only once.
   */
  private static void initFonts() {
    SpriteSheet.sprites[35] = null;
    loadImage(97);
    flushImages(NO_ENTRY);
    charMap = readCharMap(97);
    if (fonts[0] == null) {
      loadImage(7);
      loadImage(38);
      flushImages(NO_ENTRY);
      fonts[0] = loadFontImage(38);
      fontWidget = new Widget(7, NO_ENTRY);
      fontWidget.image = fonts[0];
      releaseImage(38);
      releaseImage(7);
      flushImages(NO_ENTRY);
      // fonts[0] must already be set, since both recolors copy it; styleIndex starting at -1 keeps
      // this call from being skipped.
      setColorScheme(0);
      fonts[5] = recolorFont(0xff808080, 0xff4c4c4c);
      useDefaultMetrics();
    }
  }

  static int counter;
  static byte fontFlag;
  static boolean audioEnabled;
  static boolean paused;
}
