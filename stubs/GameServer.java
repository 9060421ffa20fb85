/*
 * Stand-in for the game's server, not the real one. It speaks Command's format over HTTP on
 * loopback and reads the frames of the shared stream; users, sessions and rooms of two live in
 * memory only. BILL stands in for the billing service and always answers unpaid, with no invoice.
 * One log line per command goes to standard output.
 *
 * Run: GameServer [port]   (default 8090, the port of Settings.DEFAULT_SERVER_URL)
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class GameServer implements HttpHandler, Runnable
{
    /** Poll settings sent to each newcomer as event 53. */
    static final int POLL_FREQ = 500, POLL_IDLE = 4000, POLL_MULT = 2;

    private static final class Session
    {
        String name;
        Room room;
        int actorNr;
        int state;
        Vector events = new Vector();
    }

    private static final class Room
    {
        byte[] id;
        Vector members = new Vector();
    }

    private final HttpServer http;
    private final ServerSocket stream;
    private final Hashtable users = new Hashtable();
    private final Hashtable sessions = new Hashtable();
    private final Vector rooms = new Vector();
    private final Random random = new Random();
    /** Pings read from the shared stream. */
    public volatile int pings = 0;

    public GameServer(int port) throws IOException
    {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        stream = new ServerSocket(0, 50, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        http.createContext("/", this);
        http.start();
        Thread acceptor = new Thread(this);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort()
    {
        return http.getAddress().getPort();
    }

    public void stop()
    {
        http.stop(0);
        try
        {
            stream.close();
        }
        catch (IOException e) { }
    }

    public static void main(String[] args) throws IOException
    {
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("GameServer on http://localhost:" + server.getPort() + "/");
    }

    private static void log(String line)
    {
        System.out.println("GameServer: " + line);
    }

    /** The shared stream: frames of invocation id, length, flag (0 for a ping) and payload. */
    public void run()
    {
        while (!stream.isClosed())
        {
            try
            {
                final Socket socket = stream.accept();
                Thread reader = new Thread()
                {
                    public void run()
                    {
                        try
                        {
                            DataInputStream in = new DataInputStream(socket.getInputStream());
                            while (true)
                            {
                                short invocationId = in.readShort();
                                byte[] payload = new byte[in.readInt()];
                                boolean ping = in.read() == 0;
                                in.readFully(payload);
                                if (ping)
                                    pings++;
                                log("stream " + (ping ? "ping" : "frame") + " " + invocationId);
                            }
                        }
                        catch (IOException e) { }
                    }
                };
                reader.setDaemon(true);
                reader.start();
            }
            catch (IOException e) { }
        }
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        in.readFully(new byte[Command.header.length]);
        in.readShort();
        in.readUnsignedByte();
        byte commandId = in.readByte();
        Hashtable params = new Hashtable();
        for (int n = in.readShort(); n > 0; n--)
        {
            Byte key = new Byte(in.readByte());
            params.put(key, read(in, (char) in.readByte()));
        }
        String token = exchange.getRequestHeaders().getFirst("ETag");
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host.lastIndexOf(':') > host.lastIndexOf(']'))
            host = host.substring(0, host.lastIndexOf(':'));
        Hashtable answer = new Hashtable();
        String error;
        Object user = params.get(MessageKeys.USERNAME);
        synchronized (this)
        {
            error = dispatch(commandId, token, params, answer, host);
            if (token != null && sessions.containsKey(token))
                user = ((Session) sessions.get(token)).name;
        }
        log("command " + commandId + " from " + user + ": " + (error != null ? error : "status " + answer.get(Protocol.STATUS_CODE)));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(error != null);
        if (error != null)
            out.writeUTF(error);
        else
        {
            out.writeShort(answer.size());
            for (Enumeration e = answer.keys(); e.hasMoreElements();)
            {
                Byte key = (Byte) e.nextElement();
                out.writeByte(key.byteValue());
                write(out, answer.get(key), true);
            }
        }
        exchange.sendResponseHeaders(200, bytes.size());
        exchange.getResponseBody().write(bytes.toByteArray());
        exchange.close();
    }

    /** Fills the answer and returns null, or returns the error message sent in its place. */
    private String dispatch(byte commandId, String token, Hashtable params, Hashtable answer, String host)
    {
        String name = (String) params.get(MessageKeys.USERNAME);
        int status = 0;
        Session session = token != null ? (Session) sessions.get(token) : null;
        switch (commandId)
        {
            case Protocol.LOGIN:
                if (!users.containsKey(name))
                    status = 0x77;
                else if (!users.get(name).equals(params.get(MessageKeys.PASSWORD)))
                    status = 0x78;
                else
                    startSession(name, answer, host);
                break;
            case Protocol.REGISTER:
                if (users.containsKey(name))
                    status = 0x77;
                else
                {
                    users.put(name, params.get(MessageKeys.PASSWORD));
                    startSession(name, answer, host);
                }
                break;
            case Protocol.BILL:
                answer.put(MessageKeys.INVOICES, new String[0]);
                break;
            default:
                if (session == null)
                    return "no session";
                switch (commandId)
                {
                    case Protocol.SEARCH:
                        seat(session, answer);
                        break;
                    case Protocol.READY:
                        session.state = 2;
                        sendEvent(session, 1, true, null, null);
                        break;
                    case Protocol.START:
                        for (int i = 0; i < session.room.members.size(); i++)
                        {
                            Session member = (Session) session.room.members.elementAt(i);
                            member.state = 3;
                            sendEvent(member, 2, true, null, null);
                        }
                        break;
                    case Protocol.MOVE:
                        sendEvent(session, 3, false, "Move", params.get(MessageKeys.MOVE_DATA));
                        break;
                    case Protocol.CHAT:
                        sendEvent(session, 4, false, "Text", params.get(MessageKeys.CHAT_TEXT));
                        break;
                    case Protocol.POLL:
                        answer.put(MessageKeys.EVENTS, session.events);
                        session.events = new Vector();
                        break;
                    default:
                        return "unknown command " + commandId;
                }
        }
        answer.put(Protocol.STATUS_CODE, new Integer(status));
        return null;
    }

    private void startSession(String name, Hashtable answer, String host)
    {
        Session session = new Session();
        session.name = name;
        String token = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
        sessions.put(token, session);
        answer.put(MessageKeys.TOKEN, token);
        answer.put(MessageKeys.STREAM, "socket://" + host + ":" + stream.getLocalPort());
    }

    /** Seats the session where its user already sits, else in the first room with room. */
    private void seat(Session session, Hashtable answer)
    {
        Room room = null;
        for (int r = 0; r < rooms.size() && room == null; r++)
        {
            Room candidate = (Room) rooms.elementAt(r);
            for (int i = 0; i < candidate.members.size(); i++)
            {
                Session member = (Session) candidate.members.elementAt(i);
                if (member.name.equals(session.name))
                {
                    session.actorNr = member.actorNr;
                    session.state = member.state;
                    candidate.members.setElementAt(session, i);
                    room = candidate;
                }
            }
        }
        for (int r = 0; r < rooms.size() && room == null; r++)
            if (((Room) rooms.elementAt(r)).members.size() < 2)
                room = (Room) rooms.elementAt(r);
        if (room == null)
        {
            room = new Room();
            room.id = new byte[] { (byte) rooms.size() };
            rooms.addElement(room);
        }
        if (session.room == null && !room.members.contains(session))
        {
            room.members.addElement(session);
            session.actorNr = room.members.size();
            session.state = 1;
        }
        session.room = room;

        Hashtable join = new Hashtable();
        join.put("Username", session.name);
        join.put("Skill", ActorRoster.DEFAULT_SKILL);
        sendEvent(session, 5, false, null, join);
        Hashtable poll = new Hashtable();
        poll.put("Type", new Integer(53));
        poll.put("PollFreq", new Integer(POLL_FREQ));
        poll.put("PollIdle", new Integer(POLL_IDLE));
        poll.put("PollMult", new Integer(POLL_MULT));
        session.events.addElement(poll);

        String[] actors = new String[room.members.size() * 4];
        for (int i = 0; i < room.members.size(); i++)
        {
            Session member = (Session) room.members.elementAt(i);
            actors[i * 4] = String.valueOf(member.actorNr);
            actors[i * 4 + 1] = member.name;
            actors[i * 4 + 2] = String.valueOf(member.state);
            actors[i * 4 + 3] = ActorRoster.DEFAULT_SKILL.toString();
        }
        answer.put(MessageKeys.USERNAME, session.name);
        answer.put(MessageKeys.SERVER_VERSION, new Integer(1));
        answer.put(MessageKeys.ACTOR_COUNT, new Integer(room.members.size()));
        answer.put(MessageKeys.FLAGS, new Integer(0));
        answer.put(MessageKeys.ACTOR_LIST, actors);
        answer.put(Protocol.BODY, room.id);
    }

    /**
     * Queues an event about the sender's actor for the room: to every member with toSender, else
     * to the others. The value goes under key; with no key, a Hashtable value gives the fields.
     */
    private void sendEvent(Session sender, int type, boolean toSender, String key, Object value)
    {
        Vector members = sender.room.members;
        for (int i = 0; i < members.size(); i++)
        {
            Session member = (Session) members.elementAt(i);
            if (member == sender && !toSender)
                continue;
            Hashtable event = key == null && value != null ? (Hashtable) ((Hashtable) value).clone() : new Hashtable();
            if (key != null)
                event.put(key, value);
            event.put("Type", new Integer(type));
            event.put("ActorNr", new Integer(sender.actorNr));
            member.events.addElement(event);
        }
    }

    private static Object read(DataInputStream in, char type) throws IOException
    {
        int n;
        switch (type)
        {
            case 's':
                return in.readUTF();
            case 'a':
                String[] strings = new String[in.readShort()];
                for (int i = 0; i < strings.length; i++)
                    strings[i] = in.readUTF();
                return strings;
            case 'x':
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                return bytes;
            case 'n':
                int[] ints = new int[in.readInt()];
                for (int i = 0; i < ints.length; i++)
                    ints[i] = in.readInt();
                return ints;
            case 'i':
                return new Integer(in.readInt());
            case 'h':
                Hashtable table = new Hashtable();
                for (n = in.readShort(); n > 0; n--)
                    table.put(read(in, (char) in.readByte()), read(in, (char) in.readByte()));
                return table;
            case 'v':
                Vector vector = new Vector();
                n = in.readShort();
                char elementType = n > 0 ? (char) in.readByte() : 0;
                for (; n > 0; n--)
                    vector.addElement(read(in, elementType));
                return vector;
            case 'o':
                return new Boolean(in.readBoolean());
            case 'b':
                return new Byte(in.readByte());
            case 'k':
                return new Short(in.readShort());
            case 'l':
                return new Long(in.readLong());
            default:
                throw new IOException("unknown type " + type);
        }
    }

    private static void write(DataOutputStream out, Object value, boolean withType) throws IOException
    {
        if (value instanceof String)
        {
            tag(out, 's', withType);
            out.writeUTF((String) value);
        }
        else if (value instanceof String[])
        {
            String[] strings = (String[]) value;
            tag(out, 'a', withType);
            out.writeShort(strings.length);
            for (int i = 0; i < strings.length; i++)
                out.writeUTF(strings[i]);
        }
        else if (value instanceof byte[])
        {
            tag(out, 'x', withType);
            out.writeInt(((byte[]) value).length);
            out.write((byte[]) value);
        }
        else if (value instanceof int[])
        {
            int[] ints = (int[]) value;
            tag(out, 'n', withType);
            out.writeInt(ints.length);
            for (int i = 0; i < ints.length; i++)
                out.writeInt(ints[i]);
        }
        else if (value instanceof Integer)
        {
            tag(out, 'i', withType);
            out.writeInt(((Integer) value).intValue());
        }
        else if (value instanceof Hashtable)
        {
            Hashtable table = (Hashtable) value;
            tag(out, 'h', withType);
            out.writeShort(table.size());
            for (Enumeration e = table.keys(); e.hasMoreElements();)
            {
                Object key = e.nextElement();
                write(out, key, true);
                write(out, table.get(key), true);
            }
        }
        else if (value instanceof Vector)
        {
            Vector vector = (Vector) value;
            tag(out, 'v', withType);
            out.writeShort(vector.size());
            for (int i = 0; i < vector.size(); i++)
                write(out, vector.elementAt(i), i == 0);
        }
        else if (value instanceof Boolean)
        {
            tag(out, 'o', withType);
            out.writeBoolean(((Boolean) value).booleanValue());
        }
        else if (value instanceof Byte)
        {
            tag(out, 'b', withType);
            out.writeByte(((Byte) value).byteValue());
        }
        else if (value instanceof Short)
        {
            tag(out, 'k', withType);
            out.writeShort(((Short) value).shortValue());
        }
        else if (value instanceof Long)
        {
            tag(out, 'l', withType);
            out.writeLong(((Long) value).longValue());
        }
        else
            throw new IOException("unknown value " + value);
    }

    private static void tag(DataOutputStream out, char type, boolean withType) throws IOException
    {
        if (withType)
            out.writeByte(type);
    }
}
