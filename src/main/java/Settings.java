import javax.microedition.midlet.MIDlet;

/**
 * Where the game server is, and the session it gave.
 */
public final class Settings
{
    public static final String DEFAULT_SERVER_URL = "http://localhost:8090/";

    /** The server's HTTP address: the MIDlet property Server-URL, else DEFAULT_SERVER_URL. */
    public static String serverUrl = DEFAULT_SERVER_URL;

    /** The session token from the LOGIN or REGISTER answer; Command sends it as the ETag header. */
    public static String etag = null;

    public static void load(MIDlet midlet)
    {
        String url = midlet.getAppProperty("Server-URL");
        serverUrl = url != null ? url : DEFAULT_SERVER_URL;
    }
}
