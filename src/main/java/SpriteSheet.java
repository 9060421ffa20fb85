/*
 * Keeps one image and a two-level table, from sheet name to action name to frame rectangles, and
 * draws a frame by clipping to its rectangle and shifting the whole image so that the cell lands
 * in the clip. Tables are built in order: clearActions, then putFrame or putFrames for each
 * action, then addSheet. addSheet stores that same map, so the next sheet needs clearActions first
 * or its actions join the previous sheet. Each draw that is not skipped ends by resetting the clip
 * to imageWidth by imageHeight.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
    private int imageWidth;

    private int imageHeight;
    private Image image;
    private Hashtable frameMap;
    private Hashtable actionMap;

    public SpriteSheet(String resourceFile, String maskFile, int imageWidth, int imageHeight)
    {
        try
        {
            // If loading throws, the exception is swallowed and frameMap stays null, so later
            // lookups throw.
            image = Image.createImage("/" + resourceFile);
            if ( maskFile != null )
            {
                Image.createImage("/" + maskFile);
            }
            frameMap = new Hashtable();
            // These two sizes act as the drawing area: draws that fall wholly outside them are
            // skipped, and clips are reset to them.
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
        }
        catch ( Exception ex )
        { }
    }

    public final void clearActions()
    {
        actionMap = new Hashtable();
    }

    public final void addSheet(String sheetName)
    {
        frameMap.put(sheetName, actionMap);
    }

    public final void putFrames(String name, int[][] rects)
    {
        actionMap.put(name, rects);
    }

    public final void putFrame(String name, int[] rect)
    {
        // Copies all six entries, so rect needs at least six; a four-int rect belongs in drawRect.
        int frame[][] = new int[1][6];
        frame[0][0] = rect[0];
        frame[0][1] = rect[1];
        frame[0][2] = rect[2];
        frame[0][3] = rect[3];
        frame[0][4] = rect[4];
        frame[0][5] = rect[5];
        actionMap.put(name, frame);
    }

    public final void drawFrame(Graphics g, String sheetName, String action, int frameIdx, int x, int y, int flip)
    {
        Hashtable frames = (Hashtable) frameMap.get(sheetName);
        int[][] frameAction = (int[][]) frames.get(action);

        // bounds check
        int xpos = x + frameAction[frameIdx][4];
        int ypos = y + frameAction[frameIdx][5];

        // Skips a frame that lies wholly outside the area, for example xpos 250 with imageWidth
        // 240.
        if ( xpos > imageWidth || xpos + frameAction[frameIdx][2] < 0
            || ypos > imageHeight || ypos + frameAction[frameIdx][3] < 0 )
            return;

        // The image is shifted so the clip window shows the frame: tile 5 (x 160) at x 10 draws
        // the image at -150 and clips to 10..41.
        drawClipped(xpos, ypos, frameAction[frameIdx][2], frameAction[frameIdx][3], g, image,
                   x - frameAction[frameIdx][0] + frameAction[frameIdx][4], y - frameAction[frameIdx][1] + frameAction[frameIdx][5], Graphics.TOP | Graphics.LEFT, flip,
                   frameAction[frameIdx]);

        CatapultCanvas.screen.setClip(0, 0, imageWidth, imageHeight);
    }

    public final void drawFrame(Graphics g, String sheetName, String action, int frameIdx, int x, int y)
    {
        drawFrame(g, sheetName, action, frameIdx, x, y, -1);
    }

    public final void drawRect(Graphics g, int x, int y, int rect[], int flip)
    {
        // bounds check
        if ( x > imageWidth
            || x + rect[2] < 0
            || y > imageHeight
            || y + rect[3] < 0 )
        {
            return;
        }
        // Reads only the first four entries; the offset pair in a six-int rect is not applied
        // here.
        drawClipped(x, y, rect[2], rect[3], g, image, x - rect[0], y - rect[1], Graphics.TOP | Graphics.LEFT, flip, rect);

        CatapultCanvas.screen.setClip(0, 0, imageWidth, imageHeight);
    }

    public final void drawRect(Graphics g, int x, int y, int rect[])
    {
        drawRect(g, x, y, rect, -1);
    }

    public final int frameCount(String sheetName, String action)
    {
        Hashtable frames = (Hashtable) frameMap.get(sheetName);
        // An unknown sheet or action gives null here, and the lookup then throws.
        int[][] frameAction = (int [][]) frames.get(action);
        return frameAction.length;
    }

    public final int getFrameWidth(String sheetName, String action, int frameIdx)
    {
        Hashtable frames = (Hashtable) frameMap.get(sheetName);
        int[][] frameAction = (int [][]) frames.get(action);
        return frameAction[frameIdx][2];
    }

    public final int getFrameHeight(String sheetName, String action, int frameIdx)
    {
        Hashtable frames = (Hashtable) frameMap.get(sheetName);
        int[][] frameAction = (int [][]) frames.get(action);
        return frameAction[frameIdx][3];
    }

    private final void drawClipped(int xStart, int yStart, int width, int height, Graphics g, Image image, int x, int y, int drawMode, int flip, int[] frame)
    {
        // Resetting before clipRect makes the clip exactly the frame rectangle instead of its
        // overlap with an earlier clip.
        CatapultCanvas.screen.setClip(0, 0, imageWidth, imageHeight);
        CatapultCanvas.screen.clipRect(xStart, yStart, width, height);
        if ( flip != 0 )
            CatapultCanvas.screen.drawImage(image, x, y, drawMode);
        else
        {
            // With flip 0 the image goes through drawImageDirect, shifted left by the image width
            // minus frame x, width and frame x again; for a 340-wide image and a 20-wide frame at
            // x 160, that shift is 0.
            int w = image.getWidth() - (frame[0] + width) - frame[0];
            CatapultCanvas.screen.drawImageDirect(image, x - w, y, drawMode, 0);
        }
    }
}
