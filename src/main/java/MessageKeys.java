import java.util.Hashtable;
import java.util.Vector;

/**
 * The network handler: the keys of the server's messages, the queue of commands that go one at a
 * time through the TaskRunner, and the polls and pings of a room. Answers reach the Listener.
 */
public final class MessageKeys implements Runnable
{
    public static final Byte USERNAME = new Byte((byte) 2);
    public static final Byte PASSWORD = new Byte((byte) 3);
    public static final Byte SERVER_VERSION = new Byte((byte) 4);
    public static final Byte ACTOR_COUNT = new Byte((byte) 5);
    public static final Byte FLAGS = new Byte((byte) 6);
    public static final Byte ACTOR_LIST = new Byte((byte) 7);
    public static final Byte MOVE_DATA = new Byte((byte) 8);
    public static final Byte CHAT_TEXT = new Byte((byte) 9);
    /** The session token of a LOGIN or REGISTER answer. */
    public static final Byte TOKEN = new Byte((byte) 10);
    /** The address of the shared stream, in a LOGIN or REGISTER answer. */
    public static final Byte STREAM = new Byte((byte) 11);
    /** The events of a POLL answer: a Vector of Hashtables, each with its "Type". */
    public static final Byte EVENTS = new Byte((byte) 12);
    /** The invoices of a BILL answer. */
    public static final Byte INVOICES = new Byte((byte) 13);

    public static Vector pendingCommands = new Vector();
    /** Milliseconds between polls; it grows by pollMultiplier up to pollIdle while no event comes. */
    public static int pollFrequency = 1000;
    public static int pollIdle = 8000;
    public static int pollMultiplier = 2;
    public static int defaultPollFrequency = 1000;

    private static Listener listener;
    /** The command handed to the runner and not yet reported. */
    private static volatile Command current = null;
    /** Polls and pings run while this is set. */
    public boolean inRoom = false;
    private TaskRunner runner;
    private volatile boolean running = true;
    private long nextPoll = 0;
    private long nextPing = 0;

    public MessageKeys(Listener listener)
    {
        MessageKeys.listener = listener;
        runner = new TaskRunner(this);
        new Thread(this).start();
    }

    public final void stop()
    {
        running = false;
        runner.stop();
    }

    public final void run()
    {
        while (running)
        {
            Command command = current;
            // The runner reports no command that ended in 42.
            if (command != null && !runner.busy && command.statusCode == 42)
            {
                current = null;
                listener.onError(command.commandId, 42);
            }
            if (current == null && !runner.busy)
                submitNext();
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e) { }
        }
    }

    private final void submitNext()
    {
        long now = System.currentTimeMillis();
        Command command = null;
        if (!pendingCommands.isEmpty())
        {
            command = (Command) pendingCommands.elementAt(0);
            pendingCommands.removeElementAt(0);
        }
        else if (inRoom && StreamClient.output != null && now >= nextPing)
        {
            command = new Command(Settings.serverUrl, null, Protocol.PING);
            command.requestType = 5;
            nextPing = now + pollIdle;
        }
        else if (inRoom && now >= nextPoll)
        {
            command = new Command(Settings.serverUrl, null, Protocol.POLL);
            nextPoll = now + pollFrequency;
        }
        if (command != null)
        {
            current = command;
            runner.submit(command);
        }
    }

    /**
     * Called by the TaskRunner when a command has run, unless it ended in 42.
     */
    public static final void taskCompleted(Command command)
    {
        current = null;
        int status = command.statusCode;
        byte id = command.commandId;
        if ((id == Protocol.LOGIN || id == Protocol.REGISTER) && (status == 0 || status == 0x77 || status == 0x78))
        {
            if (status == 0)
            {
                Settings.etag = (String) command.getParam(TOKEN);
                StreamClient.open((String) command.getParam(STREAM));
            }
            listener.onSessionResult(status);
        }
        else if (status != 0)
            listener.onError(id, status);
        else if (id == Protocol.SEARCH)
            listener.onPlayerList(status, (String[]) command.getParam(ACTOR_LIST));
        else if (id == Protocol.BILL)
            listener.onInvoiceList(status, (String[]) command.getParam(INVOICES));
        else if (id == Protocol.POLL)
        {
            Vector events = (Vector) command.getParam(EVENTS);
            if (events.size() > 0)
                pollFrequency = defaultPollFrequency;
            else
                pollFrequency = Math.min(pollFrequency * pollMultiplier, pollIdle);
            for (int i = 0; i < events.size(); i++)
            {
                Hashtable event = (Hashtable) events.elementAt(i);
                int type = ((Integer) event.get("Type")).intValue();
                listener.onNetworkEvent(type, event);
                // New poll settings hold until the next ones.
                if (type == 53)
                    defaultPollFrequency = pollFrequency;
            }
        }
        else
            listener.onResponse(id);
    }
}
