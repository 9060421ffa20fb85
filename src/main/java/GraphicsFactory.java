/*
 * Creates sound clips and Renderer wrappers around a given Graphics.
 */
import javax.microedition.lcdui.Graphics;

public interface GraphicsFactory {
	AudioClip createSound(String resourceName, String soundName);

	Renderer createGraphics(Graphics graphics);
}
