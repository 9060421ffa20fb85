/**
 * Ids and keys of the game server protocol that Command speaks.
 */
public final class Protocol
{
    /** Taken by each new Command as its invocation id. */
    public static short nextInvocationId = 0;

    /** The request body: the room a room command is for, and the room in a SEARCH answer. */
    public static final Byte BODY = new Byte((byte) 0);
    /** In every answer: 0, or 0x77 (unknown or taken user name), 0x78 (wrong password). */
    public static final Byte STATUS_CODE = new Byte((byte) 1);

    public static final byte LOGIN = 1;
    public static final byte REGISTER = 2;
    public static final byte SEARCH = 10;
    public static final byte CHAT = 12;
    public static final byte POLL = 20;
    public static final byte MOVE = 29;
    public static final byte READY = 30;
    public static final byte START = 31;
    public static final byte BILL = 40;
    public static final byte PING = 50;
}
