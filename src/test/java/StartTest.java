/*
 * Starts the MIDlet and checks that it opens on the menu. It then moves down three entries and
 * presses FIRE, expecting the MIDlet to clear its game field.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startsAtTheTitleMenuAndExitDestroysTheMidlet() throws Exception
    {
        Phone.startMidlet();
        CatapultCanvas game = Phone.game;
        assertEquals(CatapultCanvas.STATE_MENU, game.state);

        for (int i = 0; i < 3; i++)
            game.keyPressed(game.getKeyCode(Canvas.DOWN));
        game.keyPressed(game.getKeyCode(Canvas.FIRE));
        Phone.waitFor(() -> Phone.midlet.game == null);
    }
}
