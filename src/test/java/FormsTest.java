/*
 * Drives the menu's forms against the loopback GameServer that Phone starts. Each test picks a
 * menu entry, fills the form that appears, and waits for the screen, canvas state or message that
 * follows. One MIDlet and one server serve the whole class, so users registered in one test stay
 * known to the others.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class FormsTest
{
    private static CatapultCanvas game;

    @BeforeClass
    public static void start() throws Exception
    {
        Phone.startMidlet();
        game = Phone.game;
    }

    /** Back on a form leads to the menu. */
    @Before
    public void toMenu() throws Exception
    {
        // The wait needs both the canvas on screen and STATE_MENU, so no test starts while a form
        // or message from the previous one is still up.
        game.onScreenResult(1);
        Phone.waitFor(() -> Phone.current() == game && game.state == CatapultCanvas.STATE_MENU);
    }

    /**
     * Sets the highlighted entry directly and presses FIRE on it. Entry 0 opens a
     * name-and-password form, and entries 1 and 2 open forms with one text field.
     */
    private static void choose(int item)
    {
        game.menuIndex = item;
        game.keyPressed(game.getKeyCode(Canvas.FIRE));
    }

    private static String text(String key)
    {
        return Localization.getInstance().getString(key);
    }

    /**
     * True only while a Form is on screen and one of its StringItems holds exactly the localized
     * text for key. Any other screen gives false, so it also works as a wait condition.
     */
    private static boolean formShows(String key)
    {
        if (!(Phone.current() instanceof Form))
            return false;
        Form form = (Form) Phone.current();
        for (int i = 0; i < form.size(); i++)
            if (form.get(i) instanceof StringItem && text(key).equals(((StringItem) form.get(i)).getText()))
                return true;
        return false;
    }

    @Test
    public void unknownUserIsAskedToRegisterAndThenPlays() throws Exception
    {
        choose(0);
        Phone.fill("zed", "pw");
        Phone.waitFor(() -> formShows("NOTREG"));
        // GameServer answers the login of an unknown name with 0x77, and the canvas keeps that
        // status in sessionStatus.
        assertEquals(0x77, CatapultCanvas.sessionStatus);
        assertTrue(formShows("ILLIGALUSERNAME"));

        // Sending the same name and password from the form now shown ends in the lobby with zed as
        // the roster's user.
        Phone.fill("zed", "pw");
        Phone.waitFor(() -> game.state == CatapultCanvas.STATE_LOBBY && Phone.current() == game);
        assertEquals("zed", game.roster.username);
    }

    @Test
    public void wrongPasswordShowsTheLoginFormWithItsHint() throws Exception
    {
        new Phone.Other("amy");
        choose(0);
        Phone.fill("amy", "bad");
        Phone.waitFor(() -> formShows("ILLIGALPW"));
        // GameServer answers 0x78 for a known name with another password; the form shown for that
        // case has a ChoiceGroup as its fourth item.
        assertEquals(0x78, CatapultCanvas.sessionStatus);
        assertTrue(((Form) Phone.current()).get(3) instanceof ChoiceGroup);
    }

    @Test
    public void nicknameThenCorrectLoginKeepsTheSession() throws Exception
    {
        new Phone.Other("bea");
        choose(1);
        Phone.fill("bea");
        Phone.waitFor(() -> Phone.current() == game);
        assertEquals("bea", game.userName);

        // Clearing the token first means the later assertNotNull shows that this login stored a
        // new one.
        Settings.etag = null;
        choose(0);
        Phone.waitFor(() -> Phone.current() instanceof Form);
        assertEquals("bea", ((TextField) ((Form) Phone.current()).get(1)).getString());
        Phone.fill("bea", "pw");
        Phone.waitFor(() -> game.state == CatapultCanvas.STATE_LOBBY);
        assertNotNull(Settings.etag);
        assertEquals("bea", game.roster.username);
    }

    @Test
    public void buyEndsUnpaid() throws Exception
    {
        choose(2);
        Phone.fill("bea");
        Phone.waitFor(() -> game.state == CatapultCanvas.STATE_MESSAGE);
        // GameServer answers BILL with no invoice, which the canvas shows as the UNPAID message
        // before going back to the menu by itself.
        assertEquals(text("UNPAID"), game.message);
        Phone.waitFor(() -> game.state == CatapultCanvas.STATE_MENU);
    }

    @Test
    public void emptyPasswordLeavesTheLoginFormOpen() throws Exception
    {
        choose(0);
        Phone.fill("zed", "");
        Form form = (Form) Phone.current();
        // The same form still up after half a second, with nothing queued, shows that the empty
        // password never reached the handler.
        Thread.sleep(500);
        assertSame(form, Phone.current());
        assertTrue(formShows("PLSLOG"));
        assertTrue(MessageKeys.pendingCommands.isEmpty());
    }

    @Test
    public void connectionFailureIsShownThenTheMenu() throws Exception
    {
        String url = Settings.serverUrl;
        Settings.serverUrl = "http://localhost:1/";
        choose(0);
        Phone.fill("zed", "pw");
        Phone.waitFor(() -> game.state == CatapultCanvas.STATE_MESSAGE);
        Settings.serverUrl = url;
        // 42 is the status a refused connection gives, shown after the localized ERROR text.
        assertEquals(text("ERROR") + " 42", game.message);
        assertSame(game, Phone.current());
        Phone.waitFor(() -> game.state == CatapultCanvas.STATE_MENU);
    }
}
