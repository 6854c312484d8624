/*
 * Saves and restores a channel list in the record store "chlist". The store holds a version, an
 * optional name, one record per Program, one per channel group and one of menu names. Each record
 * type is told apart by its first three bytes, and the nested filter classes both build and parse
 * their format, with '|' ending each field. saveAll parses '#'-separated strings, rewrites the
 * whole store and returns the programs keyed by id. load reads programs, groups and names back,
 * while getSavedVersion and getSavedName read the version and name lazily and cache them until the
 * next save or clear.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class ChannelService {
   /**
    * Seven group slots, each a String array. The constructor fills each slot with a single empty
    * string, and saveAll or load replace a slot by the index stored in its record.
    */
   public ImageList channelGroups;
   /**
    * Menu names from the |N| record; null until saveAll or load sets them.
    */
   public String[] menuNames;
   /**
    * Cached metadata. metaStale forces a reread on the next getter call after construction,
    * clearStore or saveAll.
    */
   private String savedName = null;
   private long savedVersion = -1L;
   private boolean metaStale = true;
   /**
    * The filters are static and shared. ListFilter returns the parsed slot index through a field,
    * so that field must be read straight after each parse.
    */
   private static ChannelService.NameFilter nameFilter = null;
   private static ProgramFilter programFilter = null;
   private static ChannelService.VersionFilter versionFilter = null;
   private static ChannelService.ListFilter listFilter = null;
   private static ChannelService.NamesFilter namesFilter = null;

   public ChannelService() {
      nameFilter = new ChannelService.NameFilter();
      programFilter = new ProgramFilter();
      versionFilter = new ChannelService.VersionFilter();
      listFilter = new ChannelService.ListFilter();
      namesFilter = new ChannelService.NamesFilter();
      this.metaStale = true;
      this.channelGroups = new ImageList(7);

      for(int i = 0; i < 7; ++i) {
         this.channelGroups.add(new String[]{""});
      }

   }

   /**
    * Saves without a name: the string "null" tells saveAll to skip the name record.
    */
   public final Hashtable save(String programs, String groups, String names, long version) throws Exception {
      return this.saveAll(programs, groups, names, version, "null");
   }

   /**
    * Deleting the store also marks the cached version and name stale. A missing store or any other
    * store error is ignored.
    */
   public final void clearStore() {
      this.metaStale = true;

      try {
         RecordStore.deleteRecordStore("chlist");
      } catch (RecordStoreNotFoundException e) {
      } catch (RecordStoreException e) {
      }

   }

   /**
    * All parsing happens before the old store is deleted. If a group or program string fails to
    * parse, the stored records are left as they were.
    */
   public final Hashtable saveAll(String programs, String groups, String names, long version, String name) throws Exception {
      this.metaStale = true;
      int start = -1;
      int end = 0;

      String entry;
      // Splits groups on '#', and each piece is a whole |A| record. For example,
      // "|A|2|News|Sport|" puts {"News","Sport"} in slot 2. An empty groups string skips the loop.
      while(end != groups.length()) {
         if ((end = groups.indexOf("#", start + 1)) < 0) {
            end = groups.length();
         }

         entry = groups.substring(start + 1, end);
         String[] items = listFilter.parse(entry.getBytes());
         this.channelGroups.set(listFilter.listIndex, items);
         start = end;
      }

      // names uses the |N| layout; for example, "|N|Home|Guide|" gives two names.
      this.menuNames = namesFilter.parse(names.getBytes());
      Hashtable table = new Hashtable();
      start = -1;
      int pos = 0;

      // Programs are '#'-separated Program records. A later record with the same programId
      // replaces an earlier one in the table.
      while(pos != programs.length()) {
         if ((pos = programs.indexOf("#", start + 1)) < 0) {
            pos = programs.length();
         }

         entry = programs.substring(start + 1, pos);
         Program program = Program.fromBytes(entry.getBytes());
         table.put(program.programId, program);
         start = pos;
      }

      // Only a missing store is ignored here; any other store error reaches the caller.
      try {
         RecordStore.deleteRecordStore("chlist");
      } catch (RecordStoreNotFoundException e) {
      }

      RecordStore store = null;

      try {
         // Records go in as version, optional name, programs, groups, then names. Readers classify
         // each record by prefix, so they do not depend on this order.
         store = RecordStore.openRecordStore("chlist", true);
         byte[] versionRecord = versionFilter.encode(version);
         store.addRecord(versionRecord, 0, versionRecord.length);
         if (!name.equals("null")) {
            byte[] nameRecord = nameFilter.encode(name);
            store.addRecord(nameRecord, 0, nameRecord.length);
         }

         Enumeration elements = table.elements();

         byte[] record;
         while(elements.hasMoreElements()) {
            Program program;
            record = Program.toBytes(program = (Program)elements.nextElement());
            store.addRecord(record, 0, record.length);
         }

         String[] group;
         // Every non-null slot is written with its index, placeholder slots included. A
         // placeholder is written as "|A|i||" and reads back as {""}.
         for(int i = 0; i < this.channelGroups.count; ++i) {
            if ((group = (String[])this.channelGroups.get(i)) != null) {
               byte[] groupRecord = listFilter.build((String[])this.channelGroups.get(i), i);
               store.addRecord(groupRecord, 0, groupRecord.length);
            }
         }

         record = namesFilter.encode(this.menuNames);
         store.addRecord(record, 0, record.length);
      } finally {
         if (store != null) {
            store.closeRecordStore();
         }
      }

      return table;
   }

   /**
    * Opening with create set means a missing store yields an empty table instead of an exception.
    * Version and name records are skipped here.
    */
   public final Hashtable load() throws Exception {
      Hashtable table = new Hashtable();
      RecordStore store = null;

      try {
         RecordStore openStore;
         // A null filter and comparator enumerate every record in no set order, and each record is
         // classified by calling the filters' matches directly.
         RecordEnumeration records = (openStore = store = RecordStore.openRecordStore("chlist", true)).enumerateRecords(null, null, false);

         while(true) {
            byte[] record;
            while(true) {
               while(records.hasNextElement()) {
                  int recordId = records.nextRecordId();
                  record = openStore.getRecord(recordId);
                  if (programFilter.matches(record)) {
                     Program program;
                     // Records that Program.fromBytes turns into null are left out.
                     if ((program = Program.fromBytes(record)) != null) {
                        Integer.toString(recordId);
                        table.put(program.programId, program);
                     }
                  } else if (listFilter.matches(record)) {
                     String[] items = listFilter.parse(record);
                     this.channelGroups.set(listFilter.listIndex, items);
                  } else if (namesFilter.matches(record)) {
                     this.menuNames = namesFilter.parse(record);
                  }
               }

               return table;
            }
         }
      } finally {
         if (store != null) {
            store.closeRecordStore();
         }
      }
   }

   /**
    * Scans all records for the name and version. If none exist, version stays -1 and name null,
    * and those defaults are cached as well.
    */
   private void loadMeta() throws Exception {
      long version = -1L;
      String name = null;
      RecordStore store = null;

      try {
         RecordStore openStore;
         RecordEnumeration records = (openStore = store = RecordStore.openRecordStore("chlist", true)).enumerateRecords(null, null, false);

         while(true) {
            byte[] record;
            while(true) {
               while(records.hasNextElement()) {
                  int recordId = records.nextRecordId();
                  record = openStore.getRecord(recordId);
                  if (nameFilter.matches(record)) {
                     name = nameFilter.getName(record);
                  } else if (versionFilter.matches(record)) {
                     version = versionFilter.getVersion(record);
                  }
               }

               this.savedVersion = version;
               this.savedName = name;
               this.metaStale = false;
               return;
            }
         }
      } finally {
         if (store != null) {
            store.closeRecordStore();
         }
      }
   }

   /**
    * Loads the metadata on the first call after it went stale.
    */
   public final String getSavedName() throws Exception {
      if (this.metaStale) {
         this.loadMeta();
      }

      return this.savedName;
   }

   public final long getSavedVersion() throws Exception {
      if (this.metaStale) {
         this.loadMeta();
      }

      return this.savedVersion;
   }

   /**
    * Menu names record: "|N|", then each name followed by '|'. parse skips the first three bytes
    * unchecked and drops any text after the last '|'.
    */
   private static final class NamesFilter implements RecordFilter {
      private final byte[] prefix = "|N|".getBytes();
      private final byte[] separator = "|".getBytes();

      public final String[] parse(byte[] record) throws Exception {
         int start = this.prefix.length;
         ImageList items = new ImageList();

         for(int i = this.prefix.length; i < record.length; ++i) {
            if (record[i] == this.separator[0]) {
               items.add(new String(record, start, i - start));
               start = i + 1;
            }
         }

         String[] result = new String[items.count];

         for(int i = 0; i < items.count; ++i) {
            result[i] = (String)items.get(i);
         }

         return result;
      }

      /**
       * Inverse of parse; an empty array gives just "|N|", which parses back to an empty array.
       */
      public final byte[] encode(String[] names) throws Exception {
         ByteArrayOutputStream out;
         (out = new ByteArrayOutputStream()).write(this.prefix);

         for(int i = 0; i < names.length; ++i) {
            out.write(names[i].getBytes());
            out.write(this.separator);
         }

         out.flush();
         return out.toByteArray();
      }

      /**
       * Compares the first three bytes with "|N|"; every filter here uses the same test with its
       * own prefix.
       */
      public final boolean matches(byte[] record) {
         byte[] head;
         return (head = new byte[]{record[0], record[1], record[2]})[0] == this.prefix[0] && head[1] == this.prefix[1] && head[2] == this.prefix[2];
      }
   }

   /**
    * Group record: "|A|", the decimal slot index and '|', then each item followed by '|'.
    */
   private static final class ListFilter implements RecordFilter {
      private final byte[] prefix = "|A|".getBytes();
      private final byte[] separator = "|".getBytes();
      public int listIndex;

      public final String[] parse(byte[] record) {
         int start = this.prefix.length;
         int fieldCount = -1;
         ImageList items = new ImageList();

         for(int i = this.prefix.length; i < record.length; ++i) {
            if (record[i] == this.separator[0]) {
               // The first field is the slot index. It goes into listIndex rather than the
               // returned array, and Integer.parseInt throws NumberFormatException if it is not a
               // number.
               if (fieldCount == -1) {
                  this.listIndex = Integer.parseInt(new String(record, start, i - start));
               } else {
                  items.add(new String(record, start, i - start));
               }

               ++fieldCount;
               start = i + 1;
            }
         }

         String[] result = new String[items.count];

         for(int i = 0; i < items.count; ++i) {
            result[i] = (String)items.get(i);
         }

         return result;
      }

      /**
       * Example: items {"a","b"} at index 4 give "|A|4|a|b|".
       */
      public final byte[] build(String[] items, int index) throws Exception {
         ByteArrayOutputStream out;
         (out = new ByteArrayOutputStream()).write(this.prefix);
         out.write(Integer.toString(index).getBytes());
         out.write(this.separator);

         for(int i = 0; i < items.length; ++i) {
            out.write(items[i].getBytes());
            out.write(this.separator);
         }

         out.flush();
         return out.toByteArray();
      }

      public final boolean matches(byte[] record) {
         byte[] head;
         return (head = new byte[]{record[0], record[1], record[2]})[0] == this.prefix[0] && head[1] == this.prefix[1] && head[2] == this.prefix[2];
      }
   }

   private static final class VersionFilter implements RecordFilter {
      private final byte[] prefix = "|V|".getBytes();
      private final byte[] separator = "|".getBytes();

      public final boolean matches(byte[] record) {
         byte[] head;
         return (head = new byte[]{record[0], record[1], record[2]})[0] == this.prefix[0] && head[1] == this.prefix[1] && head[2] == this.prefix[2];
      }

      /**
       * Parses from just after the prefix up to a '|', so "|V|42|" gives 42. With no '|' after the
       * prefix the result is -1.
       */
      public final long getVersion(byte[] record) {
         int start = this.prefix.length;
         long version = -1L;

         for(int i = 3; i < record.length; ++i) {
            if (record[i] == this.separator[0]) {
               version = Long.parseLong(new String(record, start, i - start));
            }
         }

         return version;
      }

      /**
       * Writes "|V|", the decimal version and '|'; for example, 42 gives "|V|42|".
       */
      public final byte[] encode(long version) throws IOException {
         ByteArrayOutputStream out;
         (out = new ByteArrayOutputStream()).write(this.prefix);
         out.write(Long.toString(version).getBytes());
         out.write(this.separator);
         out.flush();
         byte[] bytes = out.toByteArray();
         out.close();
         return bytes;
      }
   }

   /**
    * Program records are recognised by Program.recordPrefix rather than by a prefix of this class.
    */
   private static final class ProgramFilter implements RecordFilter {
      public final boolean matches(byte[] record) {
         byte[] head;
         return (head = new byte[]{record[0], record[1], record[2]})[0] == Program.recordPrefix[0] && head[1] == Program.recordPrefix[1] && head[2] == Program.recordPrefix[2];
      }
   }

   private static final class NameFilter implements RecordFilter {
      private final byte[] prefix = "|F|".getBytes();
      private final byte[] separator = "|".getBytes();

      public final boolean matches(byte[] record) {
         byte[] head;
         return (head = new byte[]{record[0], record[1], record[2]})[0] == this.prefix[0] && head[1] == this.prefix[1] && head[2] == this.prefix[2];
      }

      /**
       * Returns the text up to the '|', or the string "null" when no separator follows the prefix.
       */
      public final String getName(byte[] record) {
         int start = this.prefix.length;
         String name = "null";

         for(int i = 3; i < record.length; ++i) {
            if (record[i] == this.separator[0]) {
               name = new String(record, start, i - start);
            }
         }

         return name;
      }

      public final byte[] encode(String name) throws IOException {
         ByteArrayOutputStream out;
         (out = new ByteArrayOutputStream()).write(this.prefix);
         // The name is written and read back with the platform default encoding on both sides.
         out.write(name.getBytes());
         out.write(this.separator);
         out.flush();
         byte[] bytes = out.toByteArray();
         out.close();
         return bytes;
      }
   }
}
