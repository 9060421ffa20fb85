/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only the
 * members this game calls. DirectUtils.getDirectGraphics hands out the implementation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
    /** Manipulation for drawImage: mirror the image left to right. */
    public static final int FLIP_HORIZONTAL = 1;

    /** Fills the polygon of nPoints points, each shifted by the offsets, in the ARGB colour. */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);

    public void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
