/*
 * Drawing calls that SpriteSheet makes through CatapultCanvas.screen, shaped after
 * javax.microedition.lcdui.Graphics methods.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public interface Renderer
{
    public void translate( int x, int y );
    /**
     * setClip replaces the clip and clipRect intersects with it; SpriteSheet calls them in that
     * order.
     */
    public void setClip( int x, int y, int w, int h );
    public void clipRect( int x, int y, int w, int h );
    public void fillRect( int x, int y, int w, int h );
    public void fillPolygon( int xPoints[], int xOffset,
        int yPoints[], int yOffset, int nPoints, int color );
    public void drawImageDirect( Image image, int x, int y,
        int anchor, int transform );
    public void setColor( int color );
    public void setColorRgb( int red, int green, int blue );
    public void drawImage( Image image, int x, int y, int anchor );
    public void drawLine( int x1, int y1, int x2, int y2 );
    public void setFont( Font font );
    public void drawText( String text, int x, int y, int anchor );
}
