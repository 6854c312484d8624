/*
 * Keeps per-channel programme schedules parsed from one delimited string and answers which
 * programme is on for each channel. parseData splits the data into "|C|" channel records and "|P|"
 * programme records and stores each channel's TimedEntry array under its id. findEntry picks the
 * entry whose time span covers the current time plus timeWindow. refreshSnapshot runs findEntry
 * for every channel and keeps only the titles, and getValue reads those titles, so new data shows
 * up in getValue only after refreshSnapshot has been called.
 */
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The EPG cache.
 */
public final class ProgramCache
{
    /**
     * Channel id to TimedEntry array in data order; parsing a channel id again replaces its array,
     * and channels that are not repeated keep theirs.
     */
    private Hashtable entries = new Hashtable();

    /**
     * Channel id to the title that was current at the last refreshSnapshot.
     */
    private Hashtable valueSnapshot = new Hashtable();

    /**
     * Milliseconds added to the current time before matching, so a positive value looks ahead.
     */
    public long timeWindow;

    /**
     * Initializes a new instance.
     *
     * @param timeWindow   the time window
     */
    public ProgramCache(long timeWindow)
    {
        this.timeWindow = timeWindow;
    }

    /**
     * Find the matching cached entry.
     *
     * @param channelId   the channel id
     *
     * @return the time entry
     */
    public final TimedEntry findEntry(String channelId)
    {
        TimedEntry[] programEntries;

        if((programEntries = (TimedEntry[]) entries.get(channelId)) != null)
        {
            long startTime;

            // Times are compared directly with System.currentTimeMillis, so the parsed times must
            // be epoch milliseconds.
            startTime = System.currentTimeMillis() + timeWindow;

            for(int i = 0; i < programEntries.length; i++)
            {
                // An entry with an end time matches only strictly inside its span; the first
                // matching entry in array order wins.
                if(programEntries[i].endTime != 0)
                {

                    if(programEntries[i].startTime < startTime && programEntries[i].endTime > startTime)
                    {
                        return programEntries[i];
                    }
                }
                else if(i < programEntries.length - 1)
                {
                    // An entry without an end time lasts until the next entry starts. Example:
                    // starts 100 and 200 with a reference of 150 pick the first entry, and 250
                    // picks the second.
                    if(programEntries[i].startTime < startTime && programEntries[i + 1].startTime > startTime)
                    {
                        return programEntries[i];
                    }
                }
                else
                {
                    // A final entry without an end time is open-ended and matches any later
                    // reference time.
                    if(programEntries[i].startTime < startTime)
                    {
                        return programEntries[i];
                    }
                }
            }
        }

        return null;
    }

    /**
     * Get the current program name for the given channel.
     *
     * @param channelId   the channel id
     *
     * @return the program name
     */
    public final String getValue(String channelId)
    {
        return (String) valueSnapshot.get(channelId);
    }

    /**
     * Rebuilds the snapshot of the current values of all channels.
     */
    public final void refreshSnapshot()
    {
        // Cleared first, so channels with no current entry give null from getValue afterwards.
        valueSnapshot.clear();
        String key;

        Enumeration keyList = entries.keys();

        while(keyList.hasMoreElements())
        {
            key = (String) keyList.nextElement();
            TimedEntry entry;

            if((entry = findEntry(key)) != null)
            {
                valueSnapshot.put(key, entry.title);
            }
        }
    }

    /**
     * Parse the given data into the cache.
     *
     * @param data   the data
     */
    public final void parseData(String data)
    {
        // Skips the first three characters, so the data is expected to begin with "|C|".
        int channelOffset = "|C|".length();
        int channelEnd = 0;

        while(true)
        {
            if((channelEnd = data.indexOf("|C|", channelOffset)) < 0)
            {
                channelEnd = data.length();
            }

            String channel = data.substring(channelOffset, channelEnd);
            String channelId;
            int idEnd = 0;

            // A segment with no "|", or one that starts with it (idEnd 0), is skipped. Example:
            // "c1|P|p1|100|200|News|x|" gives the id "c1".
            if((idEnd = channel.indexOf("|")) > 0)
            {
                channelId = channel.substring(0, idEnd);

                // Skips the "|P|" right after the id; in the example the first programme is
                // "p1|100|200|News|x|".
                int programOffset = idEnd + "|P|".length();
                int programEnd = 0;
                ImageList list = new ImageList();

                while(programEnd < channel.length() && programOffset <= channel.length())
                {
                    if((programEnd = channel.indexOf("|P|", programOffset)) < 0)
                    {
                        programEnd = channel.length();
                    }

                    String program = channel.substring(programOffset, programEnd);
                    TimedEntry entry = new TimedEntry();
                    int tokenEnd = 0;

                    // Each programme needs five fields each ended by "|"; a missing "|" or a
                    // non-numeric time throws, ending the parse with the channels stored so far
                    // kept.
                    tokenEnd = program.indexOf("|");
                    String programId = program.substring(0, tokenEnd);
                    int tokenOffset = tokenEnd + 1;

                    tokenEnd = program.indexOf("|", tokenOffset);
                    entry.startTime = Long.parseLong(program.substring(tokenOffset, tokenEnd));
                    tokenOffset = tokenEnd + 1;

                    tokenEnd = program.indexOf("|", tokenOffset);
                    entry.endTime = Long.parseLong(program.substring(tokenOffset, tokenEnd));
                    tokenOffset = tokenEnd + 1;

                    tokenEnd = program.indexOf("|", tokenOffset);
                    entry.title = program.substring(tokenOffset, tokenEnd);
                    tokenOffset = tokenEnd + 1;

                    tokenEnd = program.indexOf("|", tokenOffset);
                    String state = program.substring(tokenOffset, tokenEnd);
                    tokenOffset = tokenEnd + 1;
                    list.add(entry);
                    // Next programme starts after the marker; the loop ends once the last
                    // programme ran to the end of the channel segment.
                    programOffset = programEnd + "|P|".length();
                }

                TimedEntry[] programEntries;

                programEntries = new TimedEntry[list.size];
                
                for(int index = 0; index < list.size; index++)
                {
                    programEntries[index] = (TimedEntry) list.get(index);
                    // rowIndex records each entry's position in its channel's array.
                    programEntries[index].rowIndex = index;
                }

                entries.put(channelId, programEntries);
            }

            // Continues with the next channel record, or stops after the segment that ran to the
            // end of the data.
            if(channelEnd != data.length())
            {
                channelOffset = channelEnd + "|C|".length();
            }
            else
            {
                break;
            }
        }
    }

    /**
     * Returns null for a channel id that has never been parsed.
     */
    public final TimedEntry[] getEntries(String channelId)
    {
        return (TimedEntry[]) entries.get(channelId);
    }
}
