import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The shared stream to the server, opened when a session starts; Command writes type 4 and 5
 * frames to it.
 */
public final class StreamClient
{
    public static DataOutputStream output = null;
    public static int bytesSent = 0;

    /** On failure output stays null, and no frame is sent. */
    public static void open(String url)
    {
        try
        {
            StreamConnection connection = (StreamConnection) Connector.open(url);
            output = connection.openDataOutputStream();
        }
        catch (IOException e)
        {
            output = null;
        }
    }
}
