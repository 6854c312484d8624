/*
 * Keeps channel icons as serialized PackedMessage records in the "icons" RMS record store and
 * mirrors them in a Hashtable keyed by title. Each method opens the store, works on it and closes
 * it in finally. loadIcons creates the store when missing, while removeIcons and saveIcons open it
 * without creating it and so need it to exist. Each entry's index holds its record id, which links
 * table entries to records.
 */
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class IconStore
{

    public static Hashtable loadIcons()
        throws Exception
    {
        Hashtable icons = new Hashtable();
        RecordStore store = null;
        try
        {
            // Creates the store if it does not exist. If opening fails, store stays null.
            store = RecordStore.openRecordStore("icons", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            while(enumeration.hasNextElement())
            {
                int index = enumeration.nextRecordId();
                byte serialized[] = store.getRecord(index);
                PackedMessage entry = PackedMessage.deserialize(serialized);
                // The record id is kept on the entry so removeIcons can delete that record later.
                entry.index = index;
                icons.put(entry.title, entry);
            }

        }
        finally
        {
            if(store != null)
            {
                store.closeRecordStore();
            }
        }
        return icons;
    }

    /**
     * Every key must be in the table; its record is deleted before its table entry is removed.
     */
    public static Hashtable removeIcons(Hashtable icons, Object keys[])
        throws Exception
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("icons", false);
            for(int i = 0; i < keys.length; i++)
            {
                PackedMessage icon = (PackedMessage)icons.get(keys[i]);
                store.deleteRecord(icon.index);
                icons.remove(keys[i]);
            }

        }
        finally
        {
            if(store != null)
            {
                store.closeRecordStore();
            }
        }
        return icons;
    }

    /**
     * Removes the whole store; errors, including a missing store, are ignored.
     */
    public static void deleteIconStore()
    {
        try
        {
            RecordStore.deleteRecordStore("icons");
        }
        catch(RecordStoreNotFoundException ex) { }
        catch(RecordStoreException ex) { }
    }

    /**
     * Here keys holds the PackedMessage objects themselves. Each is appended as a new record, gets
     * the new record id and is put in the table under its title.
     */
    public static Hashtable saveIcons(Hashtable icons, Object keys[])
        throws Exception
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("icons", false);
            for(int i = 0; i < keys.length; i++)
            {
                PackedMessage icon = (PackedMessage)keys[i];
                byte serialized[] = PackedMessage.serialize(icon);
                icon.index = store.addRecord(serialized, 0, serialized.length);
                icons.put(icon.title, icon);
            }

        }
        finally
        {
            if(store != null)
            {
                store.closeRecordStore();
            }
        }
        return icons;
    }
}
