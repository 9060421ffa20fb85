/*
 * Plays duels end to end between the MIDlet's canvas and a second player that the test drives with
 * direct server calls, then checks towers, budgets and turns. Class setup starts the MIDlet, seats
 * olga in a room and registers mia there. Before each test, olga readies and starts, so the canvas
 * enters a duel on the right side and waits for her. The tests send olga's moves, wait until the
 * canvas has played them, and read the towers' private fields by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The MIDlet plays mia, actor 2 on the right; the test plays olga, actor 1 on the left. */
public class DuelTest
{
    private static final byte LEFT = ArcherDuel.SIDE_LEFT, RIGHT = ArcherDuel.SIDE_RIGHT;
    private static CatapultCanvas game;
    private static Phone.Other olga;

    @BeforeClass
    public static void start() throws Exception
    {
        Phone.startMidlet();
        game = Phone.game;
        olga = new Phone.Other("olga");
        // olga searches before mia registers, so olga becomes actor 1.
        olga.call(Protocol.SEARCH);
        Phone.register("mia");
    }

    /** A new match in the room: olga readies and starts. */
    @Before
    public void newMatch() throws Exception
    {
        // onNetworkEvent starts a duel only from the lobby, so the state is forced back to it
        // before each match.
        game.setState(CatapultCanvas.STATE_LOBBY);
        olga.call(Protocol.READY);
        olga.call(Protocol.START);
        Phone.waitFor(() -> game.state == CatapultCanvas.STATE_DUEL);
        assertEquals(RIGHT, game.mySide);
        assertFalse(game.myTurn);
    }

    private static TowerAreaManager tower(byte side) throws Exception
    {
        // Each side's TowerAreaManager is a private field of the duel.
        Field field = ArcherDuel.class.getDeclaredField(side == LEFT ? "leftCannon" : "rightCannon");
        field.setAccessible(true);
        return (TowerAreaManager) field.get(game.duel);
    }

    /** The area a move's code names: 1 is area A, 11 area K. */
    private static Animation area(byte side, int code) throws Exception
    {
        // For example, code 3 gives 'A' + 2 = 'C', the field areaC.
        Field field = TowerAreaManager.class.getDeclaredField("area" + (char) ('A' + code - 1));
        field.setAccessible(true);
        return (Animation) field.get(tower(side));
    }

    /** Olga's move, and the wait until it has been played and the turn is mia's. */
    private static void olgaPlays(int... move) throws Exception
    {
        olga.call(Protocol.MOVE, MessageKeys.MOVE_DATA, move);
        // A played move passes the turn, so mia's turn marks the end of olga's move.
        Phone.waitFor(() -> game.myTurn);
    }

    private static int[] lastMove(Phone.Other player) throws Exception
    {
        // Keeps the last polled event that carries a Move; the result is null when no event does.
        Vector events = (Vector) player.call(Protocol.POLL).getParam(MessageKeys.EVENTS);
        int[] move = null;
        for (int i = 0; i < events.size(); i++)
            if (((Hashtable) events.elementAt(i)).get("Move") != null)
                move = (int[]) ((Hashtable) events.elementAt(i)).get("Move");
        return move;
    }

    @Test
    public void ownShotHitsTheSimulatedAreaAndTheSameMoveDamagesTheOtherPhoneAlike() throws Exception
    {
        // ned sits first in a new room, so he plays on the left and shoots first.
        Phone.register("ned");
        assertEquals(1, game.myActor);
        Phone.Other kai = new Phone.Other("kai");
        kai.call(Protocol.SEARCH);
        kai.call(Protocol.READY);
        // Waiting until kai is ready makes canStart true, so the FIRE below sends START instead of
        // READY.
        Phone.waitFor(() -> game.roster.findIndex("kai") == 2 && game.roster.actorStates[2] == 2);
        game.keyPressed(game.getKeyCode(Canvas.FIRE));
        Phone.waitFor(() -> game.state == CatapultCanvas.STATE_DUEL);
        assertEquals(LEFT, game.mySide);

        // Wind 0 makes the simulated shot and the expected move predictable.
        game.wind = 0;
        game.keyPressed(game.getKeyCode(Canvas.FIRE));
        // shoot fills hitArea synchronously through the simulation, so it can be read right after
        // the key press.
        int code = game.getHitArea();
        assertTrue(code > 0);
        Phone.waitFor(() -> !game.myTurn);
        assertEquals("ACTION_DESTROYED", area(RIGHT, code).action);
        assertEquals(1, tower(RIGHT).getDestroyedCount());
        byte budget = game.otherBudget;
        // A stone hit costs 2 of the starting 22.
        assertEquals(20, budget);
        int[] move = lastMove(kai);
        assertArrayEquals(new int[] { 0, game.power, 0, 0, code }, move);

        // Back as mia on the right: olga sends ned's move, and mia's own tower takes the same hit.
        game.userName = "mia";
        game.login();
        Phone.waitFor(() -> game.state == CatapultCanvas.STATE_LOBBY && game.myActor == 2);
        // @Before does not run again within a test, so newMatch is called directly.
        newMatch();
        olgaPlays(move);
        assertEquals("ACTION_DESTROYED", area(RIGHT, code).action);
        assertEquals(1, tower(RIGHT).getDestroyedCount());
        // mia's own budget equals ned's otherBudget, so one move does the same damage on both
        // phones.
        assertEquals(budget, game.ownBudget);
    }

    @Test
    public void repairAfterAHitRestoresTheAreaAndItsBudget() throws Exception
    {
        olgaPlays(0, 30, 0, 0, 2);
        assertEquals("ACTION_DESTROYED", area(RIGHT, 2).action);
        assertEquals(20, game.ownBudget);

        // Repair restores the area and the 2 points of budget, and passes the turn.
        game.keyPressed(Canvas.KEY_NUM2);
        assertEquals("ACTION_DEFAULT", area(RIGHT, 2).action);
        assertEquals(22, game.ownBudget);
        assertFalse(game.myTurn);
        Phone.waitFor(() -> lastMove(olga) != null);
    }

    @Test
    public void extinguishPutsOutAFireThatBurnsEachTurn() throws Exception
    {
        olgaPlays(0, 30, 1, 0, 3);
        assertNotNull(area(RIGHT, 3).overlay);
        // A fire hit costs 3 of the starting 22.
        assertEquals(19, game.ownBudget);

        game.keyPressed(Canvas.KEY_NUM3);
        assertNull(area(RIGHT, 3).overlay);
        assertEquals(0, tower(RIGHT).getActiveCount());
        assertFalse(game.myTurn);
    }

    /** Mia's shot flies over the left tower, and the turn is olga's again. */
    private static void miaShootsWide() throws Exception
    {
        // Power 75 with no wind lands on nothing, as shotOutOfRangeChangesNoTowerAndPassesTheTurn
        // shows.
        game.power = 75;
        game.wind = 0;
        game.keyPressed(game.getKeyCode(Canvas.FIRE));
        Phone.waitFor(() -> !game.myTurn);
        game.power = 30;
    }

    @Test
    public void fireMovingDownToAHitAreaBurnsOnceAndAnUnknownShotTypeDamagesNothing() throws Exception
    {
        // Shot type 2 is neither stone nor fire, so the area stays at default and the budget stays
        // at 22.
        olgaPlays(0, 30, 2, 0, 4);
        assertEquals("ACTION_DEFAULT", area(RIGHT, 4).action);
        assertTrue(area(RIGHT, 4).finished);
        assertEquals(0, tower(RIGHT).getDestroyedCount());
        assertEquals(22, game.ownBudget);
        miaShootsWide();

        olgaPlays(0, 30, 1, 0, 1);
        assertNotNull(area(RIGHT, 1).overlay);
        miaShootsWide();
        olgaPlays(0, 30, 1, 0, 4);
        assertNotNull(area(RIGHT, 4).overlay);
        assertEquals(1, tower(RIGHT).getActiveCount());
    }

    @Test
    public void treesPassedToResetAreTheOnesHitTested() throws Exception
    {
        // With no trees passed to reset, olga's shot at power 75 must still be played and hand the
        // turn back.
        tower(RIGHT).reset(game.getGroundLength(), game.getRightX(), game.getRightY(), new int[0][]);
        olgaPlays(0, 75, 0, 0, 0);
    }

    @Test
    public void destroyingAreaIEndsTheMatchForThatSide() throws Exception
    {
        // Code 9 is area I; losing it ends the match, so the test waits for the message rather
        // than for mia's turn.
        olga.call(Protocol.MOVE, MessageKeys.MOVE_DATA, new int[] { 0, 30, 0, 0, 9 });
        Phone.waitFor(() -> game.state == CatapultCanvas.STATE_MESSAGE);
        assertTrue(game.message.startsWith(Localization.getInstance().getString("LOSE")));
        assertEquals(0, tower(RIGHT).budget);
        // After the message timer runs out, the canvas returns to the lobby.
        Phone.waitFor(() -> game.state == CatapultCanvas.STATE_LOBBY);
    }

    @Test
    public void shotOutOfRangeChangesNoTowerAndPassesTheTurn() throws Exception
    {
        olgaPlays(0, 75, 0, 0, 0);
        assertEquals(0, tower(LEFT).getDestroyedCount());
        assertEquals(0, tower(RIGHT).getDestroyedCount());
        assertEquals(22, game.ownBudget);
        assertEquals(22, game.otherBudget);
    }
}
