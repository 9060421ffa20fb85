/*
 * MIDlet entry point: it creates the game canvas on first start, shows it in menu state, and
 * releases it on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Catapults extends MIDlet
{
    public CatapultCanvas game;

    public final void startApp()
    {
    	// A resume after pauseApp keeps the existing canvas.
    	if ( game == null )
    	{
	        game = new CatapultCanvas(this);
	        Display.getDisplay( this ).setCurrent(game);
	        game.setState(CatapultCanvas.STATE_MENU);
	        game.repaint();
	    }
    }
    
    public final void pauseApp()
    { }
    
    public final void destroyApp(boolean unconditional)
    {
    	game.release();
    	game = null;
    	System.gc();
        notifyDestroyed();
    }
}
