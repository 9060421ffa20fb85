import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: the game server stand-in on a free loopback port, the MIDlet started as the
 * emulator starts it and pointed at that server, and a second player talking through Command.
 */
final class Phone
{
    static GameServer server;
    static Catapults midlet;
    static CatapultCanvas game;

    static void startServer() throws Exception
    {
        server = new GameServer(0);
        Settings.serverUrl = "http://localhost:" + server.getPort() + "/";
    }

    static void startMidlet() throws Exception
    {
        startServer();
        File jad = File.createTempFile("catapults", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("Server-URL: " + Settings.serverUrl + "\n");
        out.close();
        Headless.main(new String[] { "--appclassloader", "system", "Catapults", "--propertiesjad", jad.getPath() });
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Catapults && ((Catapults) MIDletBridge.getCurrentMIDlet()).game != null);
        midlet = (Catapults) MIDletBridge.getCurrentMIDlet();
        game = midlet.game;
        waitFor(() -> current() == game);
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    /** Registers the MIDlet's player as the register form does, and waits for the lobby. */
    static void register(String name) throws Exception
    {
        game.userName = name;
        game.password = "pw";
        game.register();
        waitFor(() -> game.state == CatapultCanvas.STATE_LOBBY && current() == game);
    }

    static void waitFor(Condition condition) throws Exception
    {
        for (long end = System.currentTimeMillis() + 10000; !condition.holds(); Thread.sleep(20))
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
    }

    static Displayable current()
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits for a form, fills its text fields in order and presses OK. */
    static void fill(String... values) throws Exception
    {
        waitFor(() -> current() instanceof ChoiceScreen);
        Form form = (Form) current();
        for (int i = 0, v = 0; i < form.size(); i++)
            if (form.get(i) instanceof TextField)
                ((TextField) form.get(i)).setString(values[v++]);
        ((ChoiceScreen) form).commandAction(new javax.microedition.lcdui.Command("OK", javax.microedition.lcdui.Command.OK, 1), form);
    }

    /** A second player: its own session token, its room once seated. */
    static final class Other
    {
        String token;
        byte[] room;

        Other(String name) throws Exception
        {
            token = (String) call(Protocol.REGISTER, MessageKeys.USERNAME, name, MessageKeys.PASSWORD, "pw").getParam(MessageKeys.TOKEN);
        }

        /** Runs a command with this player's token while the MIDlet's runner starts none. */
        Command call(byte id, Object... keysAndValues) throws Exception
        {
            TaskRunner.paused = true;
            try
            {
                Thread.sleep(100);
                waitFor(() -> Command.activeConnections == 0);
                String own = Settings.etag;
                Settings.etag = token;
                Command command = new Command(Settings.serverUrl, room, id);
                for (int i = 0; i < keysAndValues.length; i += 2)
                    command.setParam((Byte) keysAndValues[i], keysAndValues[i + 1]);
                command.execute();
                Settings.etag = own;
                if (id == Protocol.SEARCH)
                    room = (byte[]) command.getParam(Protocol.BODY);
                return command;
            }
            finally
            {
                TaskRunner.paused = false;
            }
        }
    }
}
