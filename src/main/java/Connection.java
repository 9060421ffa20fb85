/**
 * The room a player sits in: room commands go to clientId, with roomId as their body.
 */
public final class Connection
{
    public String clientId;
    public byte[] roomId;

    public Connection(String clientId, byte[] roomId)
    {
        this.clientId = clientId;
        this.roomId = roomId;
    }
}
