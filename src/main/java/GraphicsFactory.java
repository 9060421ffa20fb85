import javax.microedition.lcdui.Graphics;

public interface GraphicsFactory {
	AudioClip createText(String text, String param);

	Renderer createGraphics(Graphics graphics);
}
