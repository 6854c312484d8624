/*
 * Holds the game's shared static state and works on it in three ways: it expands message templates
 * into display text, saves and restores whole game slots and a small options record in RMS record
 * stores, and loads media entries on demand from packaged resource files. saveSlot and loadSlot
 * write and read one long list of static fields and Actor fields in a single fixed order, so any
 * change to one must be mirrored in the other. acquire and release only mark media entries and
 * adjust per-group counters; loadResources later frees and reads everything in one pass. initCache
 * must run before any of the media methods.
 */
package QuateTix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

public final class ByteCodec extends Canvas implements Runnable {

  private static boolean optionFlagA;
  private static boolean optionFlagB;

  private boolean started = false;

  static int stateCode;
  static String[] menuStrings;
  static String[] recordNames;
  static String[] fixedStrings = new String[9];
  static int[][][] maps;
  static int[][][] mapsB;
  static byte[][] vdaTable;
  static String[] titleStrings;
  static String[] fieldNames;
  private static byte[] pushBytes;
  private static String[] boolNames;
  static byte[] byteBytes;
  private static byte[] levelBytes;
  private static byte[] stageBytes;
  private static String[] hintStrings;
  private static byte[] utfBytes;
  private static String[] promptStrings;
  static byte[] sceneBytes;
  private static byte[] tileBytes;
  static String statusText;
  static long lastTick;
  private static Sprite gameSprite;
  private static String titleText;
  private static String[] optionStrings;
  private static String[] creditStrings;
  private static int optionSize;
  private static boolean paused = false;
  private static int selection;
  private static Sprite cursorSprite;
  static byte[] recordBuffer;
  static byte version;
  static byte subVersion;
  private static byte[] runFlags = new byte[8];
  static boolean texCheckB;
  static boolean vdaFlag;
  static int ending;
  private static byte[][] megaBuffers = new byte[9][38];
  static int currentEnding;
  static Calendar tstamp = Calendar.getInstance();
  static Date today = tstamp.getTime();
  static long lastSec;
  private static short[][] mapMarkers = new short[80][];
  private static long[] mapTimes = new long[80];
  private static int mapPointA;
  private static byte[] wipeMap = new byte[42];
  private static short[] statCards = new short[5];
  private static short[] scores = new short[5];
  private static short trimValue;
  private static byte multiplier = 1;
  private static byte gridSize = 2;
  private static byte[] walkMap = new byte[4];
  private static byte[] walkDelta = new byte[9];
  private static byte[] walkTable = new byte[9];
  private static byte[] runnyFlags = new byte[9];
  static short[] msgStates = new short[40];
  static short[] msgPixels = new short[40];
  static short[][] messageData = new short[40][];
  static int msgCount = 0;
  static byte rushFlags;
  static byte timeCheck;
  static byte cursorD;
  private static boolean autoSave;
  private static boolean debug;
  static short[][] powerPoints = new short[30][];
  /**
   * Each row has four shorts: the counting methods treat column 0 equal to zero as empty, and
   * column 3 equal to -1 as unassigned, otherwise as an index into wipeMap. Only the first
   * charCount rows are counted, but all 30 rows are saved and loaded.
   */
  static short[][] ghostTable = new short[30][4];
  static long[] lampTable = new long[30];
  static int charCount;

  public static int loadState;

  /**
   * mediaData holds each of the 65 entries once loaded, as a byte[] or, for type 3 entries, a
   * byte[][]. In mediaFlags, bit 1 marks an entry as wanted and bit 2 as loaded. mediaCounts keeps
   * entries per group at 0..2, pending loads per group at 3..5 and pending frees per group at
   * 6..8.
   */
  private static Object mediaData[];
  private static byte mediaFlags[];
  private static int mediaCounts[];

  private static final int countEmpty()
  {
    int empty = 0;
    for (int i = 0; i < charCount; i++) {
      if (ghostTable[i][0] == 0) {
        empty++;
      }
    }

    return empty;
  }

  private static final int countAssigned()
  {
    int assigned = 0;
    for (int i = 0; i < charCount; i++) {
      if (ghostTable[i][3] != -1) {
        assigned++;
      }
    }

    return assigned;
  }

  /**
   * Column 3 of row r indexes wipeMap, so it must be within 0..41 here; a value of -1 would throw.
   * A wipeMap value of 1 or 2 sets the row's state column to 2, and any other value leaves it
   * unchanged.
   */
  private static final void updateState(int r)
  {
    switch (wipeMap[ghostTable[r][3]]) {
    case 1:
      ghostTable[r][0] = 2;
      break;
    case 2:
      ghostTable[r][0] = 2;
      break;
    default:
      // nothing
    }
  }
  
  /**
   * Bracket groups choose between two alternatives: "[A:B]" yields A when the player actor has
   * flag 16 and B otherwise. "<A:B>" needs both the player and actor r to have the flag, and
   * "{A:B}" tests actor r alone. Percent specifiers read values from data, starting at index limit
   * and moving forward one value per use.
   */
  static final String formatMessage(String mesg, int r, short[] data,
      int limit)
  {
    StringBuffer sb = new StringBuffer();
    int x = 0;
    int skip = 0;
    int rsub = 0;
    int di = limit;
    for (int i = 0; i < mesg.length(); i++) {
      char c = mesg.charAt(i);
      // When the flag is set, i stays on the bracket, so A is copied when the colon is reached.
      // When it is clear, i jumps to the colon and A is dropped, and B is copied when the closing
      // character is reached.
      if (c == '[') {
        sb.append(mesg.substring(x, i));
        rsub = mesg.indexOf(':', i);
        // With no colon the group has a single alternative, and scanning continues after the
        // bracket.
        if (rsub == -1) {
          rsub = i;
        }
        i = Actor.actors[Actor.playerIndex].hasFlag(16) ? i
            : rsub;
        x = i + 1;
        skip = 1;
        // rsub now holds the closing character for this group: 93 is ']', 62 is '>' and 125 is
        // '}'.
        rsub = 93;
      } else if (c == '<') {
        sb.append(mesg.substring(x, i));
        rsub = mesg.indexOf(':', i);
        i = Actor.actors[Actor.playerIndex].hasFlag(16)
            && Actor.actors[r].hasFlag(16) ? i : rsub;

        x = i + 1;
        skip = 1;
        rsub = 62;
      } else if (c == '{') {
        sb.append(mesg.substring(x, i));
        rsub = mesg.indexOf(':', i);
        i = Actor.actors[r].hasFlag(16) ? i : rsub;
        x = i + 1;
        skip = 1;
        rsub = 125;
      } else if (c == ':' && skip != 0 || c == rsub) {
        sb.append(mesg.substring(x, i));
        i = mesg.indexOf(rsub, i);

        x = i + 1;
        skip = 0;
      } else if (c == '%') {
        sb.append(mesg.substring(x, i));
        c = mesg.charAt(++i);
        switch (c) {
        // The cases use character codes: 100 is 'd', 110 'n', 76 'L', 102..106 'f'..'j', 99 'c',
        // 116 't', 122 'z', 111..114 'o'..'r', 115 's', 98 'b', 109 'm', 68 'D', 108 'l', 49..56
        // '1'..'8' and 45 '-'.
        case 100:
          sb.append(data[di++]);
          break;
        case 110:
          sb.append(fixedStrings[data[di++]]);
          break;
        case 76:
          int o;
          // The data values pair up as 1 and 6, 2 and 5, and 3 and 7, each pair choosing one
          // message; all other values choose a fourth. That message is formatted with no data
          // array, so it must not contain specifiers that read data.
          switch (data[di++]) {
          case 1:
          case 6:
            o = 3211485;
            break;
          case 2:
          case 5:
            o = 3211486;
            break;
          case 3:
          case 7:
            o = 3211487;
            break;
          default:
            o = 3211488;
          }
          sb.append(formatMessage(getMessage(o), 0, null, 0));
          break;
        case 102:
        case 103:
        case 104:
        case 105:
        case 106:
          // 'f'..'j' select recordNames entries 2..6, because 102 - 100 = 2.
          sb.append(recordNames[-100 + c]);
          break;
        case 99:
          sb.append(fixedStrings[r]);
          break;
        case 71:
          sb.append("''");
          break;
        case 116:
          // Four shorts form one long, highest part first. Masking with 0xffff stops sign
          // extension; for example, {0, 0, 1, -1} gives 65536 | 65535 = 131071.
          sb.append(formatLong(((long) data[di++] & 0xffffL) << 48 | ((long) data[di++] & 0xffffL) << 32 | ((long) data[di++] & 0xffffL) << 16 | (long) data[di++] & 0xffffL));
          break;
        case 122:
          sb.append(getMessage(data[di++] == 1 ? 3211481 : 3211482));
          break;
        case 111:
        case 112:
        case 113:
        case 114:
          // 'o'..'r' select boolNames entries 0..3 directly, with no data consumed.
          sb.append(boolNames[c - 111]);
          break;
        case 115:
          sb.append(boolNames[data[di++]]);
          break;
        case 98:
          sb.append(boolNames[pushBytes[r]]);
          break;
        case 109:
          sb.append(Actor.label);
          break;
        case 81:
          sb.append(getString(2621451));
          break;
        case 68:
          sb.append(fieldNames[data[di++]]);
          break;
        case 108:
          sb.append(recordNames[data[di++]]);
          break;
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
          // '1'..'8' select fixedStrings entries 1..8.
          sb.append(fixedStrings[c - 48]);
          break;
        case 45:
          sb.append("------------");
          break;
        }
        x = i + 1;
      }
    }

    // Copies whatever text remains after the last group or specifier.
    sb.append(mesg.substring(x, mesg.length()));
    return sb.toString();
  }
  
  /**
   * Reads only the first two fields of slot 1, its saved time and boolean, without loading the
   * rest. It returns them as {time, 1 or 0}, or null if the store is missing or unreadable.
   */
  private static final long[] loadFirstRecord()
  {
    long[] tstamp = null;
    try {
      RecordStore rs = RecordStore.openRecordStore("NYNights1",
          false);
      byte[] data = rs.getRecord(1);
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

      tstamp = new long[] { dis.readLong(), dis.readBoolean() ? 1L : 0L };
      rs.closeRecordStore();
    } catch (Exception e) {
      // nothing
    }

    return tstamp;
  }

  /**
   * The read order must match saveSlot field for field. vdaTable, maps, mapsB and recordBuffer
   * must already be set up, since the Actor tables are rebuilt from them and recordBuffer's length
   * sets how many bytes are read. Any failure is rethrown unchecked.
   */
  private static final void loadSlot(int i)
  {
    try {
      RecordStore rs = RecordStore.openRecordStore("NYNights" + i, false);
      byte[] data = rs.getRecord(1);
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
          data));
      lastSec = dis.readLong();
      // Moves the shared Calendar and Date to the saved time, so today and tstamp describe the
      // loaded game.
      today.setTime(lastSec);
      tstamp.setTime(today);
      debug = dis.readBoolean();
      ending = dis.readInt();
      multiplier = dis.readByte();
      gridSize = dis.readByte();
      version = dis.readByte();
      subVersion = dis.readByte();
      rushFlags = dis.readByte();
      timeCheck = dis.readByte();
      cursorD = dis.readByte();
      vdaFlag = dis.readBoolean();
      texCheckB = dis.readBoolean();
      autoSave = dis.readBoolean();
      dis.read(runFlags);
      for (int j = 0; j < fixedStrings.length; j++) {
        fixedStrings[j] = dis.readUTF();
      }

      Actor.tileMap = new byte[3];
      dis.read(Actor.tileMap);
      Actor.bufData = new int[3];
      Actor.bufData2 = new int[4];
      Actor.mapDataE = new byte[3];
      dis.read(Actor.mapDataE);
      Actor.tileData = dis.readInt();
      Actor.mapData = vdaTable[Actor.tileData];
      Actor.roomTag = dis.readInt();
      Actor.label = dis.readUTF();
      // These are not stored in the slot; they are looked up from maps and mapsB using the saved
      // room and the three tileMap indexes.
      Actor.bufData = new int[] {
        maps[Actor.roomTag][0][Actor.tileMap[0]],
        maps[Actor.roomTag][1][Actor.tileMap[1]],
        maps[Actor.roomTag][2][Actor.tileMap[2]] };

      Actor.bufData2 = new int[] {
        mapsB[Actor.roomTag][0][Actor.tileMap[0]],
        mapsB[Actor.roomTag][1][Actor.tileMap[1]],
        mapsB[Actor.roomTag][2][Actor.tileMap[2]], 5250396 };

      Actor.fadeIn = dis.readLong();
      Actor.fadeOut = dis.readLong();
      readShorts(dis, statCards);
      readShorts(dis, scores);
      trimValue = dis.readShort();
      dis.read(walkMap);
      dis.read(walkDelta);
      dis.read(walkTable);
      dis.read(runnyFlags);
      dis.read(recordBuffer);
      for (int j = 0; j < megaBuffers.length; j++) {
        dis.read(megaBuffers[j]);
      }
      mapPointA = dis.readInt();
      readLongs(dis, mapTimes);
      for (int j = 0; j < mapMarkers.length; j++) {
        // Each of these entries has a length prefix, and a stored -1 restores null.
        mapMarkers[j] = readShortArray(dis);
      }
      dis.read(wipeMap);
      for (int j = 0; j < powerPoints.length; j++) {
        powerPoints[j] = readShortArray(dis);
      }
      for (int j = 0; j < ghostTable.length; j++) {
        readShorts(dis, ghostTable[j]);
      }
      readLongs(dis, lampTable);
      charCount = dis.readInt();
      readShorts(dis, msgStates);
      readShorts(dis, msgPixels);
      for (int j = 0; j < messageData.length; j++) {
        messageData[j] = readShortArray(dis);
      }
      msgCount = dis.readInt();
      rs.closeRecordStore();
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }
  }

  /**
   * First deletes the slot's store, repeating until deletion throws, which means it no longer
   * exists. It then creates a new store and adds a single record, which the new store numbers 1,
   * where loadSlot and loadFirstRecord look for it. The value written as the ending comes from
   * currentEnding, and loadSlot reads it back into ending.
   */
  private static final void saveSlot(int i)
  {
    try {
      boolean delOk = false;
      do {
        delOk = false;
        try {
          RecordStore.deleteRecordStore("NYNights" + i);
          delOk = true;
        } catch (Exception e) {
          // nothing
        }
      } while (delOk);

      RecordStore rs = RecordStore.openRecordStore("NYNights" + i, true);
      // 3000 is only the initial capacity; the stream grows as needed.
      ByteArrayOutputStream bos = new ByteArrayOutputStream(3000);
      DataOutputStream dos = new DataOutputStream(bos);
      dos.writeLong(lastSec);
      dos.writeBoolean(debug);
      dos.writeInt(currentEnding);
      dos.writeByte(multiplier);
      dos.writeByte(gridSize);
      dos.writeByte(version);
      dos.writeByte(subVersion);
      dos.writeByte(rushFlags);
      dos.writeByte(timeCheck);
      dos.writeByte(cursorD);
      dos.writeBoolean(vdaFlag);
      dos.writeBoolean(texCheckB);
      dos.writeBoolean(autoSave);
      dos.write(runFlags);
      for (int j = 0; j < fixedStrings.length; j++) {
        dos.writeUTF(fixedStrings[j]);
      }

      dos.write(Actor.tileMap);
      dos.write(Actor.mapDataE);
      dos.writeInt(Actor.tileData);
      dos.writeInt(Actor.roomTag);
      dos.writeUTF(Actor.label);
      dos.writeLong(Actor.fadeIn);
      dos.writeLong(Actor.fadeOut);
      writeShorts(dos, statCards);
      writeShorts(dos, scores);
      dos.writeShort(trimValue);
      dos.write(walkMap);
      dos.write(walkDelta);
      dos.write(walkTable);
      dos.write(runnyFlags);
      dos.write(recordBuffer);
      for (int j = 0; j < megaBuffers.length; j++) {
        dos.write(megaBuffers[j]);
      }
      dos.writeInt(mapPointA);
      writeLongs(dos, mapTimes);
      for (int j = 0; j < mapMarkers.length; j++) {
        writeShortArray(dos, mapMarkers[j]);
      }
      dos.write(wipeMap);
      for (int j = 0; j < powerPoints.length; j++) {
        writeShortArray(dos, powerPoints[j]);
      }
      for (int j = 0; j < ghostTable.length; j++) {
        writeShorts(dos, ghostTable[j]);
      }
      writeLongs(dos, lampTable);
      dos.writeInt(charCount);
      writeShorts(dos, msgStates);
      writeShorts(dos, msgPixels);
      for (int j = 0; j < messageData.length; j++) {
        writeShortArray(dos, messageData[j]);
      }
      dos.writeInt(msgCount);
      byte[] data = bos.toByteArray();
      rs.addRecord(data, 0, data.length);
      rs.closeRecordStore();
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }

  }
  
  /**
   * If the options store is missing or unreadable, the current values are kept. Loading a slot
   * later overwrites gridSize with the value stored in that slot.
   */
  private static final void loadOptions()
  {
    try {
      RecordStore rs = RecordStore.openRecordStore("NYNightsOptions", false);
      byte[] data = rs.getRecord(1);
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
          data));
      optionFlagA = dis.readBoolean();
      optionFlagB = dis.readBoolean();
      optionSize = dis.readInt();
      gridSize = dis.readByte();
      rs.closeRecordStore();
    } catch (Exception e) {
      // nothing
    }
  }
  
  /**
   * Deletion fails harmlessly on first use, when no store exists yet. Any later failure leaves the
   * options unsaved without reporting it.
   */
  private static final void saveOptions()
  {
    try {
      RecordStore.deleteRecordStore("NYNightsOptions");
    } catch (Exception e) {
      // nothing
    }

    try {
      RecordStore rs = RecordStore.openRecordStore("NYNightsOptions", true);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      dos.writeBoolean(optionFlagA);
      dos.writeBoolean(optionFlagB);
      dos.writeInt(optionSize);
      dos.writeByte(gridSize);
      byte[] data = bos.toByteArray();
      rs.addRecord(data, 0, data.length);
      rs.closeRecordStore();
    } catch (Exception e) {
      // nothing
    }
  }

  private static final void writeShorts(DataOutputStream dos, short[] data)
      throws IOException
  {
    for (int i = 0; i < data.length; i++) {
      dos.writeShort(data[i]);
    }
  }

  /**
   * Fills the given array completely, so its length alone decides how many shorts are read.
   */
  private static final void readShorts(DataInputStream dis, short[] data)
      throws IOException
  {
    for (int i = 0; i < data.length; i++) {
      data[i] = dis.readShort();
    }

  }

  private static final void writeLongs(DataOutputStream dos, long[] data)
      throws IOException
  {
    for (int i = 0; i < data.length; i++) {
      dos.writeLong(data[i]);
    }
  }

  private static final void readLongs(DataInputStream dis, long[] data)
      throws IOException
  {
    for (int i = 0; i < data.length; i++) {
      data[i] = dis.readLong();
    }
  }

  // A null array is stored as length -1.
  private static final void writeShortArray(DataOutputStream dos, short[] data)
      throws IOException
  {
    if (data == null) {
      dos.writeInt(-1);
    } else {
      dos.writeInt(data.length);
      writeShorts(dos, data);
    }
  }

  /**
   * The length prefix becomes the new array's size, and -1 restores null.
   */
  private static final short[] readShortArray(DataInputStream dis)
      throws IOException
  {
    int len = dis.readInt();
    if (len == -1) {
      return null;
    }
    short[] data = new short[len];
    readShorts(dis, data);
    return data;
  }
  
  private static Object getObject(int i)
  {
    return mediaData[i];
  }
  
  /**
   * Throws ClassCastException if the entry was loaded as a type 3 part array, and returns null if
   * it is not loaded.
   */
  public static final byte[] getBytes(int i)
  {
    return (byte[]) mediaData[i];
  }

  // High 16 bits select the resource, low 16 bits the entry within it.
  public static final String getString(int i)
  {
    return new String(((byte[][]) mediaData[i >>> 16])[i & 0xffff]);
  }
  
  /**
   * Subtracts each group's size until the index goes negative. With sizes 40, 11 and 14, index 45
   * gives 45-40 = 5, then 5-11 = -6, so group 1. Indexes 0..39 are group 0, 40..50 group 1 and
   * 51..64 group 2.
   */
  private static int findGroup(int r)
  {
    int g = -1;
    do {
      g++;
      r -= mediaCounts[g];
    } while (r >= 0);
    return g;
  }
  
  // 7 bits per byte, most significant first; a set high bit means more follow.
  private static int readVarInt(DataInputStream dis)
  {
    int val = 0;
    try {
      int i;
      do {
        i = dis.readByte();
        val = val << 7 | i & 0x7f;
      } while (i < 0);
    } catch (Exception ex) {
      // nothing
    }
    return val;
  }
  
  /**
   * The three group sizes add up to 65, matching the array sizes, and findGroup relies on this.
   * loadState 1 means no changes are pending.
   */
  public static final void initCache()
  {
    loadState = 1;
    mediaData = new Object[65];
    mediaFlags = new byte[65];
    mediaCounts = new int[9];
    mediaCounts[0] = 40;
    mediaCounts[1] = 11;
    mediaCounts[2] = 14;
  }

  /**
   * Asking again for an entry that is already wanted does nothing. If the entry is not loaded, a
   * load is queued. If it is still loaded after an earlier release, the free queued by that
   * release is cancelled instead.
   */
  public static final void acquire(int i)
  {
    if ((mediaFlags[i] & 1) == 0) {
      mediaFlags[i] |= 1;
      int g = findGroup(i);
      if ((mediaFlags[i] & 2) == 0) {
        mediaCounts[g + 3]++;
      } else {
        mediaCounts[g + 6]--;
      }
      if (loadState == 1)
        loadState = 2;
    }
  }
  
  /**
   * The generic cast lets a checked exception be rethrown without declaring it. The return type
   * lets callers write the call as a throw statement.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
    throw (T) throwable;
    }

  /**
   * Only marks the entry: loaded data is dropped later by loadResources, and an entry never loaded
   * just has its queued load cancelled.
   */
  public static final void release(int i)
  {
    if ((mediaFlags[i] & 1) != 0) {
      mediaFlags[i] &= ~1;
      int g = findGroup(i);
      if ((mediaFlags[i] & 2) != 0) {
        mediaCounts[g + 6]++;
      } else {
        mediaCounts[g + 3]--;
      }

      if (loadState == 1) {
        loadState = 2;
      }
    }
  }

  // Frees released entries, then reads requested ones from the group resource files.
  public static final void loadResources()
  {
    loadState = 3;
    int i = 0;
    // i walks the global index while n counts the entries left in the group. Adding n after the
    // loop moves i to the start of the next group once its frees are done.
    for (int g = 0; g < 3; g++) {
      int n = mediaCounts[g];
      while (mediaCounts[g + 6] > 0) {
        // Flag value 2 means loaded but no longer wanted.
        if ((mediaFlags[i] & 3) == 2) {
          mediaData[i] = null;
          mediaFlags[i] &= ~2;
          mediaCounts[g + 6]--;
        }
        i++;
        n--;
      }
      i += n;
    }

    System.gc();
    loadState = 4;
    i = 0;
    for (int g = 0; g < 3; g++) {
      int n = mediaCounts[g];
      if (mediaCounts[g + 3] > 0) {
        try {
          int r = g;
          // Group 1 can come from a different file: optionSize 1 reads file "3" instead of "1".
          if (r == 1 && optionSize != 0) {
            r = 2 + optionSize;
          }

          DataInputStream dis = new DataInputStream(new Object().getClass()
              .getResourceAsStream(
                  "/QuateTix/" + String.valueOf(r)));
          // Entries are stored in index order, each with a varint length first. Reading stops once
          // the group's pending loads reach zero, and the rest of the group is skipped by the i +=
          // n below.
          while (mediaCounts[g + 3] > 0) {
            int ll = readVarInt(dis);
            // Flag value 1 means wanted but not yet loaded.
            if ((mediaFlags[i] & 3) == 1) {
              int len = ll;
              int type = dis.readUnsignedByte();
              len--;
              switch (type) {
              // Type 3 holds a part count and then length-prefixed parts; this is the layout
              // getString reads.
              case 3:
                int n2 = readVarInt(dis);
                byte[][] parts = new byte[n2][];
                for (int j = 0; j < parts.length; j++) {
                  byte[] subo = new byte[readVarInt(dis)];
                  for (int k = 0; k < subo.length;) {
                    int read = dis.read(subo, k, subo.length - k);
                    if (read == -1) {
                      break;
                    }
                    k += read;
                  }

                  parts[j] = subo;
                }

                mediaData[i] = parts;
                break;
              default:
                byte[] bytes = new byte[len];
                for (int j = 0; j < bytes.length;) {
                  int read = dis.read(bytes, j, bytes.length - j);
                  if (read == -1) {
                    break;
                  }
                  j += read;
                }

                mediaData[i] = bytes;
              }

              // Sets the loaded bit (2) and bit 4.
              mediaFlags[i] |= 6;
              mediaCounts[g + 3]--;
              System.gc();
              Thread.yield();
            } else {
              int len = 0;
              // Entries not being loaded are skipped by their full stored length.
              while (len < ll) {
                int skip = (int) dis.skip(ll - len);
                if (skip < 0) {
                  continue;
                }
                len += skip;
              }

            }

            i++;
            n--;
          }

          dis.close();
          dis = null;
          System.gc();
        } catch (Exception e) {
          // nothing
        }
      }

      i += n;
    }

    // Returns to the idle state, so the next acquire or release moves it to 2 again.
    loadState = 1;
  }
}
