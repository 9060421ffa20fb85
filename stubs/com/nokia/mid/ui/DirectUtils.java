/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only the
 * members this game calls. Draws through the MIDP 2.0 Graphics it wraps.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Wraps a MIDP Graphics in a DirectGraphics that scanline-fills polygons and mirrors images via
 * drawRegion; unlike the Nokia API, which also rotates and combines manipulations, any value but
 * FLIP_HORIZONTAL draws the image unchanged.
 */
public final class DirectUtils
{
    private DirectUtils() { }

    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics()
        {
            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor)
            {
                int color = g.getColor();
                g.setColor(argbColor & 0xFFFFFF);
                int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++)
                {
                    minY = Math.min(minY, yPoints[i] + yOffset);
                    maxY = Math.max(maxY, yPoints[i] + yOffset);
                }
                int[] crossings = new int[nPoints];
                // Even-odd scanline fill: each row is filled between pairs of edge crossings.
                for (int y = minY; y <= maxY; y++)
                {
                    int n = 0;
                    for (int i = 0, j = nPoints - 1; i < nPoints; j = i++)
                    {
                        int x1 = xPoints[j] + xOffset, y1 = yPoints[j] + yOffset;
                        int x2 = xPoints[i] + xOffset, y2 = yPoints[i] + yOffset;
                        if ((y1 <= y && y < y2) || (y2 <= y && y < y1))
                            crossings[n++] = x1 + (y - y1) * (x2 - x1) / (y2 - y1);
                    }
                    java.util.Arrays.sort(crossings, 0, n);
                    for (int k = 0; k + 1 < n; k += 2)
                        g.fillRect(crossings[k], y, crossings[k + 1] - crossings[k] + 1, 1);
                }
                g.setColor(color);
            }

            public void drawImage(Image img, int x, int y, int anchor, int manipulation)
            {
                int transform = manipulation == FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
