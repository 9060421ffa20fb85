/*
 * Tests the lobby of a two-seat room. lia is the MIDlet's player and olaf is a second client
 * driven through Phone.Other; both are seated in one room of a fresh GameServer before any test
 * runs. Each test starts in the lobby and checks readying, starting the duel, chat both ways, or
 * leaving.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class LobbyTest
{
    private static CatapultCanvas game;
    private static Phone.Other olaf;

    @BeforeClass
    public static void start() throws Exception
    {
        Phone.startMidlet();
        game = Phone.game;
        Phone.register("lia");
        olaf = new Phone.Other("olaf");
        // Searching after lia, olaf takes the second seat of her room.
        olaf.call(Protocol.SEARCH);
    }

    /** Play with the kept name and password: the login seats lia in her room again. */
    @Before
    public void toLobby() throws Exception
    {
        if (game.state != CatapultCanvas.STATE_LOBBY)
            game.login();
        // GameServer's seat matches a new session by name and reuses the old actor number and
        // state. Seeing olaf at index 2 again therefore confirms lia is back in the same room.
        Phone.waitFor(() -> game.state == CatapultCanvas.STATE_LOBBY && Phone.current() == game && game.roster.findIndex("olaf") == 2);
    }

    @Test
    public void secondPlayerJoinsAndReadiesThenStartBeginsTheDuelOnTheLeft() throws Exception
    {
        olaf.call(Protocol.READY);
        Phone.waitFor(() -> game.roster.findIndex("olaf") == 2 && game.roster.actorStates[2] == 2);
        assertEquals(1, game.myActor);
        assertEquals("lia", game.roster.getName(1));

        game.keyPressed(game.getKeyCode(Canvas.FIRE));
        Phone.waitFor(() -> game.state == CatapultCanvas.STATE_DUEL);
        assertEquals(3, game.roster.actorStates[1]);
        assertEquals(ArcherDuel.SIDE_LEFT, game.mySide);
        assertTrue(game.myTurn);
    }

    @Test
    public void fireBeforeTheOtherIsReadySaysReady() throws Exception
    {
        // Marking olaf as not ready only on this client makes FIRE ready lia instead of starting
        // the duel.
        game.roster.actorStates[2] = 1;
        game.keyPressed(game.getKeyCode(Canvas.FIRE));
        Phone.waitFor(() -> game.roster.actorStates[1] == 2);
        assertEquals(CatapultCanvas.STATE_LOBBY, game.state);
    }

    @Test
    public void chatGoesToTheOtherAndComesBack() throws Exception
    {
        game.keyPressed(Canvas.KEY_STAR);
        Phone.fill("hi olaf");
        Phone.waitFor(() -> Phone.current() == game);
        assertEquals(CatapultCanvas.STATE_LOBBY, game.state);
        Vector heard = new Vector();
        // Each POLL empties olaf's queue on the server, so texts are gathered across polls until
        // the chat event, type 4, arrives.
        Phone.waitFor(() -> {
            Vector events = (Vector) olaf.call(Protocol.POLL).getParam(MessageKeys.EVENTS);
            for (int i = 0; i < events.size(); i++)
                heard.addElement(((Hashtable) events.elementAt(i)).get("Type") + " " + ((Hashtable) events.elementAt(i)).get("Text"));
            return heard.contains("4 hi olaf");
        });

        olaf.call(Protocol.CHAT, MessageKeys.CHAT_TEXT, "hi lia");
        Phone.waitFor(() -> "olaf: hi lia".equals(game.chatText));
    }

    @Test
    public void backLeavesTheLobbyForTheMenu() throws Exception
    {
        // The check follows keyPressed with no wait, so the room is left within the key handling
        // itself.
        game.keyPressed(-7);
        assertEquals(CatapultCanvas.STATE_MENU, game.state);
        assertFalse(game.network.inRoom);
    }
}
