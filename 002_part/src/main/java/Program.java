/*
 * Holds one channel record (id, name and logo key) and converts it to and from the byte form
 * "|C|id|name|logo|". fromBytes skips the 3-byte prefix and assigns the text before each '|' to
 * the fields in order. Text after a fourth '|' is ignored, and fields with no closing '|' stay
 * null.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class Program
{

    public String programId;
    public String channelName;
    public String channelLogo;
    private static byte fieldSeparator[] = "|".getBytes();
    public static byte recordPrefix[] = "|C|".getBytes();

    public static Program fromBytes(byte data[])
    {
        Program program = new Program();
        int fieldIndex = 0;
        int fieldStart = recordPrefix.length;
        // Starts at 3, the prefix length. Example: "|C|7|News|n.png|" gives programId "7",
        // channelName "News" and channelLogo "n.png".
        for(int i = 3; i < data.length; i++)
        {
            if(data[i] == fieldSeparator[0])
            {
                String field = new String(data, fieldStart, i - fieldStart);
                fieldStart = i + 1;
                fieldIndex++;
                switch(fieldIndex)
                {
                default:
                    break;

                case 1:
                    program.programId = field;
                    break;

                case 2:
                    program.channelName = field;
                    break;

                case 3:
                    program.channelLogo = field;
                    break;
                }
            }
        }

        return program;
    }

    /**
     * All three fields must be non-null; each is written followed by '|', so a '|' inside a field
     * would shift the fields read back.
     */
    public static byte[] toBytes(Program program)
        throws IOException
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(recordPrefix);
        stream.write(program.programId.getBytes());
        stream.write(fieldSeparator);
        stream.write(program.channelName.getBytes());
        stream.write(fieldSeparator);
        stream.write(program.channelLogo.getBytes());
        stream.write(fieldSeparator);
        stream.flush();
        byte data[] = stream.toByteArray();
        stream.close();
        return data;
    }
}
