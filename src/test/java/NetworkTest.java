/*
 * Runs Command, ActorRoster, MessageKeys and TaskRunner against a fresh GameServer per test.
 * Values of every wire type sent in a MOVE come back from another client's POLL, failure statuses
 * reach the caller, and a search answer plus polled events build the roster. The handler loop runs
 * queued commands, polls once seated, and reports each result to a Listener.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NetworkTest
{
    @Before
    public void startServer() throws Exception
    {
        // A new server per test starts with no users or rooms, and clearing Settings.etag drops
        // any session token left over from before.
        Phone.startServer();
        Settings.etag = null;
    }

    @After
    public void stopServer()
    {
        Phone.server.stop();
    }

    /**
     * Returns the first polled event whose Type equals the given number, or null. Type values are
     * Integers, hence the boxed comparison.
     */
    private static Hashtable eventOf(Command poll, int type)
    {
        Vector events = (Vector) poll.getParam(MessageKeys.EVENTS);
        for (int i = 0; i < events.size(); i++)
            if (((Hashtable) events.elementAt(i)).get("Type").equals(new Integer(type)))
                return (Hashtable) events.elementAt(i);
        return null;
    }

    @Test
    public void everyValueTypeMakesTheRoundTrip() throws Exception
    {
        Phone.Other ann = new Phone.Other("ann");
        Phone.Other bob = new Phone.Other("bob");
        // On the empty server ann opens a room and bob takes its second seat, so the MOVE below
        // reaches bob.
        ann.call(Protocol.SEARCH);
        bob.call(Protocol.SEARCH);
        Vector shorts = new Vector();
        shorts.addElement(new Short((short) 3));
        shorts.addElement(new Short((short) -4));
        Hashtable nested = new Hashtable();
        nested.put(new Integer(1), "one");
        // One entry for each type letter the server reads and writes. 70000 overflows a short and
        // 1L << 40 overflows an int, so any narrowed width would show; the Vector of Shorts checks
        // that only its first element carries a type.
        Hashtable data = new Hashtable();
        data.put("s", "stone");
        data.put("a", new String[] { "x", "y" });
        data.put("x", new byte[] { 1, -2 });
        data.put("n", new int[] { 70000, -1 });
        data.put("i", new Integer(-9));
        data.put("h", nested);
        data.put("v", shorts);
        data.put("o", Boolean.TRUE);
        data.put("b", new Byte((byte) -7));
        data.put("k", new Short((short) 300));
        data.put("l", new Long(1L << 40));
        assertEquals(0, ann.call(Protocol.MOVE, MessageKeys.MOVE_DATA, data).statusCode);

        // The MOVE reaches only the room's other members, as event type 3 with the data under
        // "Move".
        Hashtable move = (Hashtable) eventOf(bob.call(Protocol.POLL), 3).get("Move");
        assertEquals("stone", move.get("s"));
        assertArrayEquals(new String[] { "x", "y" }, (String[]) move.get("a"));
        assertArrayEquals(new byte[] { 1, -2 }, (byte[]) move.get("x"));
        assertArrayEquals(new int[] { 70000, -1 }, (int[]) move.get("n"));
        assertEquals(new Integer(-9), move.get("i"));
        assertEquals(nested, move.get("h"));
        assertEquals(shorts, move.get("v"));
        assertEquals(Boolean.TRUE, move.get("o"));
        assertEquals(new Byte((byte) -7), move.get("b"));
        assertEquals(new Short((short) 300), move.get("k"));
        assertEquals(new Long(1L << 40), move.get("l"));
    }

    @Test
    public void errorsReachTheCaller() throws Exception
    {
        // With no URL, execute returns 40. With no session token, the server sends its error flag
        // for POLL instead of an answer, giving 41. A port just closed refuses the connection,
        // giving 42.
        assertEquals(40, new Command(null, null, Protocol.POLL).execute());
        assertEquals(41, new Command(Settings.serverUrl, null, Protocol.POLL).execute());
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        assertEquals(42, new Command("http://localhost:" + closed.getLocalPort() + "/", null, Protocol.POLL).execute());

        Command login = new Command(Settings.serverUrl, null, Protocol.LOGIN);
        login.setParam(MessageKeys.USERNAME, "nobody");
        login.setParam(MessageKeys.PASSWORD, "pw");
        // The server's statuses 0x77 for an unknown name and 0x78 for a wrong password come back
        // as execute's result.
        assertEquals(0x77, login.execute());
        new Phone.Other("cat");
        login = new Command(Settings.serverUrl, null, Protocol.LOGIN);
        login.setParam(MessageKeys.USERNAME, "cat");
        login.setParam(MessageKeys.PASSWORD, "wrong");
        assertEquals(0x78, login.execute());
    }

    @Test
    public void aPlainRequestThatReadsItsBodySucceeds() throws Exception
    {
        HttpServer page = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        page.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write(new byte[] { 1, 2 });
            exchange.close();
        });
        page.start();
        Command get = new Command("http://localhost:" + page.getAddress().getPort() + "/", null, Protocol.POLL);
        // The handler sends two raw bytes outside the server's answer format, and the test expects
        // a command with requestType 3 to succeed on them.
        get.requestType = 3;
        assertEquals(0, get.execute());
        page.stop(0);
    }

    @Test
    public void searchBuildsTheRosterAndAnotherClientsEventsReachIt() throws Exception
    {
        Phone.Other cid = new Phone.Other("cid");
        // The roster takes its user and actors from the SEARCH answer. cid is alone in a new room,
        // so its actor number is 1.
        ActorRoster roster = new ActorRoster(cid.call(Protocol.SEARCH), new Connection(Settings.serverUrl, cid.room));
        assertEquals("cid", roster.username);
        int me = roster.findIndex("cid");
        assertTrue(me > 0);

        Phone.Other dan = new Phone.Other("dan");
        dan.call(Protocol.SEARCH);
        dan.call(Protocol.READY);
        dan.call(Protocol.CHAT, MessageKeys.CHAT_TEXT, "hello");
        // cid's poll holds its own poll settings (53) and dan's join (5), READY (1) and chat (4)
        // events. Applied in order, they add dan as the next actor with state 2 while cid stays at
        // 1.
        Command poll = cid.call(Protocol.POLL);
        Vector events = (Vector) poll.getParam(MessageKeys.EVENTS);
        for (int i = 0; i < events.size(); i++)
        {
            Hashtable event = (Hashtable) events.elementAt(i);
            roster.applyEvent(((Integer) event.get("Type")).intValue(), event);
        }
        int other = roster.findIndex("dan");
        assertEquals(me + 1, other);
        assertEquals(2, roster.actorStates[other]);
        assertEquals(1, roster.actorStates[me]);
        assertEquals("hello", eventOf(poll, 4).get("Text"));
        assertEquals(new Integer(other), eventOf(poll, 4).get("ActorNr"));
    }

    /** Records what the handler reports, and builds the roster as the canvas does. */
    static final class Recorder implements Listener
    {
        Vector calls = new Vector();
        Command search;
        ActorRoster roster;

        public void onResponse(int id) { calls.addElement("response " + id); }

        public void onCommand(int id) { }

        public void onPlayerList(int status, String[] actors)
        {
            // search must be set before its command is queued. The test sets inRoom only after
            // this report, so onNetworkEvent always finds this roster.
            roster = new ActorRoster(search, new Connection(Settings.serverUrl, (byte[]) search.getParam(Protocol.BODY)));
            calls.addElement("players " + actors.length / 4);
        }

        public void onInvoiceList(int status, String[] invoices) { calls.addElement("invoices " + invoices.length); }

        public void onSessionResult(int status) { calls.addElement("session " + status); }

        public void onSubscription(int status, String[] list) { }

        public void onNetworkEvent(int type, Hashtable event)
        {
            roster.applyEvent(type, event);
            calls.addElement("event " + type);
        }

        public void onError(int id, int status) { calls.addElement("error " + id + " " + status); }
    }

    @Test
    public void handlerRunsCommandsPollsAndPingsAndReportsToTheListener() throws Exception
    {
        Recorder recorder = new Recorder();
        // Commands added to the static pendingCommands queue are run by this handler, and each
        // step waits for the listener's report.
        MessageKeys handler = new MessageKeys(recorder);
        Command login = new Command(Settings.serverUrl, null, Protocol.LOGIN);
        login.setParam(MessageKeys.USERNAME, "eve");
        login.setParam(MessageKeys.PASSWORD, "pw");
        MessageKeys.pendingCommands.addElement(login);
        // eve is not registered yet, so the login reports 0x77, which is 119.
        Phone.waitFor(() -> recorder.calls.contains("session 119"));

        Command register = new Command(Settings.serverUrl, null, Protocol.REGISTER);
        register.setParam(MessageKeys.USERNAME, "eve");
        register.setParam(MessageKeys.PASSWORD, "pw");
        MessageKeys.pendingCommands.addElement(register);
        // A successful register stores the session token and opens the shared stream the answer
        // names.
        Phone.waitFor(() -> recorder.calls.contains("session 0"));
        assertNotNull(Settings.etag);
        assertNotNull(StreamClient.output);

        recorder.search = new Command(Settings.serverUrl, null, Protocol.SEARCH);
        MessageKeys.pendingCommands.addElement(recorder.search);
        Phone.waitFor(() -> recorder.calls.contains("players 1"));
        // Setting inRoom starts the polls. The first poll brings event 53, whose values the
        // handler then takes as its poll settings.
        handler.inRoom = true;
        Phone.waitFor(() -> recorder.calls.contains("event 53"));
        assertEquals(GameServer.POLL_FREQ, MessageKeys.defaultPollFrequency);
        assertEquals(GameServer.POLL_IDLE, MessageKeys.pollIdle);
        Phone.waitFor(() -> Phone.server.pings > 0);
        assertTrue(StreamClient.bytesSent > 0);

        MessageKeys.pendingCommands.addElement(new Command(Settings.serverUrl, null, Protocol.BILL));
        Phone.waitFor(() -> recorder.calls.contains("invoices 0"));
        MessageKeys.pendingCommands.addElement(new Command("http://localhost:1/", null, Protocol.READY));
        Phone.waitFor(() -> recorder.calls.contains("error 30 42"));
        handler.stop();

        // A task handed to a runner while another is running runs next.
        TaskRunner runner = new TaskRunner(handler);
        ServerSocket silent = new ServerSocket(0);
        // This socket accepts but never answers, so the POLL stays running until the sockets
        // close.
        runner.submit(new Command("http://localhost:" + silent.getLocalPort() + "/", null, Protocol.POLL));
        // accept returns only after the POLL has connected, so the CHAT is submitted while the
        // POLL runs. The CHAT's null URL then fails with 40.
        Socket running = silent.accept();
        runner.submit(new Command(null, null, Protocol.CHAT));
        silent.close();
        running.close();
        Phone.waitFor(() -> recorder.calls.contains("error 12 40"));
        runner.stop();
    }
}
