/**
 * The room a player sits in: room commands go to url, with roomId as their body.
 */
public final class Connection
{
    public String url;
    public byte[] roomId;

    public Connection(String url, byte[] roomId)
    {
        this.url = url;
        this.roomId = roomId;
    }
}
