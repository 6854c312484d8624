/**
 * Plain data holder for a guide entry: a title, start and end times, and a row index that defaults
 * to -1.
 */
public final class TimedEntry
{
   public String title;
   public long startTime = 0, endTime = 0;
   public int rowIndex = -1;

   public TimedEntry()
   {
   }
}
