/*
 * Performs one HTTP request on the thread that calls run and stores the outcome in public fields.
 * These are the response code, the full body on 200, digits from the mtv-status-code header, or
 * failed plus an error message. Callers set path, method, body and optionally headers, then run it
 * and watch the volatile finished flag, which is set only after the streams and connection are
 * closed. parseKeyValues and parseEntries turn response bodies into tables of text or byte
 * records. activeRequests counts requests in progress across all instances.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpRequest implements Runnable
{

    /**
     * Markers for parseEntries: "_" opens a name, ":|||" closes it, and "|" ends the decimal
     * length.
     */
    private static final byte[] recordEnd = ":|||".getBytes();
    private static final byte[] keyPrefix = "_".getBytes();
    private static final byte[] fieldSep = "|".getBytes();
    private static int activeRequests = 0;
    private String baseUrl = null;
    public String path = null;
    public int responseCode = -1;
    public String method = "GET";
    public String body = null;
    public byte[] responseBody = null;
    public String errorMessage = null;
    public boolean failed = false;
    /**
     * Digits of the mtv-status-code header; empty when the header is absent or the request did not
     * return 200.
     */
    public int[] statusDigits = new int[0];
    /**
     * Each row is a {name, value} pair sent as a request property.
     */
    private String headers[][] = null;
    private String userAgentSuffix;
    /**
     * Volatile so another thread polling it sees the final result fields.
     */
    public volatile boolean finished = false;

    public HttpRequest(String apiUrl, String path, String userAgentSuffix)
    {
        baseUrl = apiUrl;
        this.path = path;
        this.userAgentSuffix = userAgentSuffix;
    }

    public HttpRequest(String apiUrl, String userAgentSuffix)
    {
        baseUrl = apiUrl;
        this.userAgentSuffix = userAgentSuffix;
    }

    public final void run()
    {

        System.gc();
        activeRequests++;
        // Clears results from a previous run so the same instance can be reused.
        reset();
        // Base URL and path are joined without any separator.
        String url = (new StringBuffer()).append(baseUrl).append(path).toString();
        HttpConnection connection = null;
        InputStream inputStream = null;
        OutputStream requestStream = null;
        try
        {
            connection = (HttpConnection)Connector.open(url);
            connection.setRequestMethod(method);
            // Content-Length is the body's byte count in the platform default encoding, the same
            // bytes written below.
            if(method.equals("POST"))
            {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                if(body != null)
                {
                    connection.setRequestProperty("Content-Length", Integer.toString(body.getBytes().length));
                }
            }
            if(headers != null)
            {
                for(int i = 0; i < headers.length; i++)
                {
                    connection.setRequestProperty(headers[i][0], headers[i][1]);
                }

            }
            // The agent is the platform agent plus a space when known, then "PureTV-", the suffix
            // and a trailing hyphen.
            StringBuffer agent = new StringBuffer();
            if(MobileTVClient.getUserAgent() != null)
            {
                agent.append(MobileTVClient.getUserAgent());
                agent.append(' ');
            }
            agent.append("PureTV-");
            agent.append(userAgentSuffix);
            agent.append("-");
            connection.setRequestProperty("User-Agent", agent.toString());
            // A non-null body is written for any method, not only POST.
            if(body != null)
            {
                requestStream = connection.openOutputStream();
                requestStream.write(body.getBytes());
                requestStream.flush();
            }
            inputStream = connection.openInputStream();
            responseCode = connection.getResponseCode();
            // Only 200 stores a body, read in 256-byte chunks until end of stream. The return here
            // still runs the finally block.
            if(responseCode == 200)
            {
                statusDigits = parseStatusDigits(connection.getHeaderField("mtv-status-code"));
                ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
                byte buffer[] = new byte[256];
                int len;
                while((len = inputStream.read(buffer, 0, buffer.length)) != -1)
                {
                    responseStream.write(buffer, 0, len);
                }
                responseStream.close();
                responseBody = responseStream.toByteArray();
                return;
            }
            failed = true;
            errorMessage = (new StringBuffer()).append("returncode form server: ").append(responseCode).toString();
        }
        catch(IOException e)
        {
            failed = true;
            errorMessage = (new StringBuffer()).append("IOException URL:").append(url).append(" ").append(e.toString()).append(" returnCode: ").append(responseCode).toString();
            return;
        }
        finally
        {
            // Close errors are ignored so finished and the counter are updated on every path,
            // including after the early returns.
            try
            {
                if(inputStream != null)
                {
                    inputStream.close();
                }
                if(connection != null)
                {
                    connection.close();
                }
                if(requestStream != null)
                {
                    requestStream.close();
                }
            }
            catch(IOException ex) { }
            finished = true;
            activeRequests--;
        }
    }

    /**
     * Subtracts '0' from each character, so "201" becomes {2, 0, 1}; a null header gives an empty
     * array.
     */
    private static int[] parseStatusDigits(String code)
    {
        if(code != null)
        {
            char codeArray[] = code.toCharArray();
            int result[] = new int[codeArray.length];
            try
            {
                for(int i = 0; i < codeArray.length; i++)
                {
                    result[i] = codeArray[i] - 48;
                }

            }
            catch(Exception e)
            {
                return new int[0];
            }
            return result;
        }
        else
        {
            return new int[0];
        }
    }

    /**
     * Reads records "_key:|||value|||". Keys keep their leading underscore, and the value starts
     * four characters after the colon. A fourth '|' after a terminator extends the value, so a
     * value ending in '|' keeps it. Example: "_a:|||x|||_b:|||yy|||" gives {"_a"="x", "_b"="yy"}.
     */
    public static Hashtable parseKeyValues(byte content[])
    {
        String data = new String(content);
        Hashtable result = new Hashtable();
        int keyStart = data.indexOf('_');
        do
        {
            if(keyStart < 0)
            {
                break;
            }
            int typeColon = data.indexOf(":", keyStart + 1);
            String key = data.substring(keyStart, typeColon);
            int valueEnd = data.indexOf("|||", typeColon + 4);
            while(valueEnd + 3 < data.length() && data.charAt(valueEnd + 3) == '|')
            {
                valueEnd++;
            }
            String value = data.substring(typeColon + 4, valueEnd);
            keyStart = data.indexOf("_", valueEnd + 3);
            result.put(key, value);
        }
        while(true);
        return result;
    }

    /**
     * Parses entries of the form "_name:|||length|data" into a table of byte arrays.
     */
    public static Hashtable parseEntries(byte content[]) throws IOException
    {
        Hashtable result = new Hashtable();
        // nameStarted is set after "_" until ":|||"; contentStarted is set after that until the
        // "|" that ends the length.
        boolean nameStarted = false;
        boolean contentStarted = false;
        int nameStart = 0;
        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        String key = null;
        for(int i = 0; i < content.length; i++)
        {
            if(!nameStarted && content[i] == keyPrefix[0])
            {
                nameStarted = true;
                nameStart = i;
                continue;
            }
            if(nameStarted && i + 3 < content.length && content[i] == recordEnd[0] && content[i + 1] == recordEnd[1] && content[i + 2] == recordEnd[2] && content[i + 3] == recordEnd[3])
            {
                nameStarted = false;
                contentStarted = true;
                // The key includes the leading underscore; nameStart is then reused as the start
                // of the length digits.
                key = new String(content, nameStart, i - nameStart);
                nameStart = i + 4;
                i += 4;
                continue;
            }
            if(contentStarted && content[i] == fieldSep[0])
            {
                contentStarted = false;
                // The length must fit in the bytes after the "|", otherwise an IOException is
                // thrown. Example: "_k:|||3|abc" stores "abc" under "_k".
                int size = Integer.parseInt(new String(content, nameStart, i - nameStart));
                if(size < 0 || size > content.length - (i + 1))
                {
                    throw new IOException("invalid entry length");
                }
                dataStream.write(content, i + 1, size);
                dataStream.flush();
                byte entry[] = dataStream.toByteArray();
                dataStream.reset();
                // Skipping the data keeps its bytes from being scanned as markers.
                i += size;
                result.put(key, entry);
            }
        }

        return result;
    }

    public final void reset()
    {
        finished = false;
        failed = false;
        responseBody = null;
        responseCode = -1;
        errorMessage = null;
        statusDigits = new int[0];
    }
}
