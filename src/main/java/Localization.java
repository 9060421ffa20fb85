/*
 * Loads key=value text lines from the /strings.txt resource once, on the first getInstance call,
 * and answers lookups from that table. A key with no line falls back to the key itself.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The game's texts, read from the key=value lines of /strings.txt.
 */
public final class Localization
{
    /**
     * Built lazily by getInstance.
     */
    private static Localization instance = null;
    private Hashtable strings = new Hashtable();

    private Localization()
    {
        try
        {
            InputStream in = getClass().getResourceAsStream("/strings.txt");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            // The whole file is read before decoding, so a UTF-8 character split across two buffer
            // reads still decodes correctly.
            while ((n = in.read(buffer)) != -1)
                bytes.write(buffer, 0, n);
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            while (start < text.length())
            {
                int end = text.indexOf('\n', start);
                if (end < 0)
                    end = text.length();
                // trim also strips a trailing carriage return.
                String line = text.substring(start, end).trim();
                // eq > 0 skips lines with no '=' and lines that start with one. The split is at
                // the first '=', so "A=b=c" maps A to "b=c". A repeated key keeps its last value.
                int eq = line.indexOf('=');
                if (eq > 0)
                    strings.put(line.substring(0, eq), line.substring(eq + 1));
                start = end + 1;
            }
        }
        catch (IOException e)
        { }
    }

    public static Localization getInstance()
    {
        if (instance == null)
            instance = new Localization();
        return instance;
    }

    /** A key with no line returns itself. */
    public String getString(String key)
    {
        String value = (String) strings.get(key);
        return value != null ? value : key;
    }
}
