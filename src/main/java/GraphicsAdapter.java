/*
 * Implements Renderer over a MIDP Graphics, passing most calls straight through. It uses the Nokia
 * DirectGraphics obtained from that same Graphics for two things: polygon fills with an explicit
 * ARGB color, and horizontally flipped images.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsAdapter implements Renderer {
	private DirectGraphics directGraphics = null;
	private Graphics graphics = null;

	public GraphicsAdapter(Graphics g) {
		graphics = g;
		// The adapter stays bound to this one Graphics for its whole life.
		directGraphics = DirectUtils.getDirectGraphics(graphics);
	}

	@Override
	public final void translate(int x, int y) {
		graphics.translate(x, y);
	}

	@Override
	public final void setClip(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}

	@Override
	public final void clipRect(int x, int y, int w, int h) {
		graphics.clipRect(x, y, w, h);
	}

	@Override
	public final void fillRect(int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}

	@Override
	public final void fillPolygon(int[] xPoints, int xOffset, int[] yPoints,
			int yOffset, int nPoints, int argbColor) {
		// The color comes from argbColor, not from any earlier setColor call.
		directGraphics.fillPolygon(xPoints, xOffset, yPoints, yOffset, nPoints, argbColor);
	}

	// the manipulation argument is ignored; the image is always flipped horizontally
	@Override
	public final void drawImageDirect(Image img, int x, int y, int anchor,
			int manipulation) {
		directGraphics.drawImage(img, x, y, anchor,
				DirectGraphics.FLIP_HORIZONTAL);
	}

	@Override
	public final void drawImage(Image img, int x, int y, int anchor) {
		graphics.drawImage(img, x, y, anchor);
	}

	@Override
	public final void setFont(Font font) {
		graphics.setFont(font);
	}

	@Override
	public final void setColor(int rgb) {
		graphics.setColor(rgb);
	}

	@Override
	public final void setColorRgb(int r, int g, int b) {
		// Each component is expected in the range 0 to 255.
		graphics.setColor(r, g, b);
	}

	@Override
	public final void drawText(String text, int x, int y, int anchor) {
		// Forwards to drawString, so anchor follows the usual MIDP text anchor rules.
		graphics.drawString(text, x, y, anchor);
	}

	@Override
	public final void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}
}
