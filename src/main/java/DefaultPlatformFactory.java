/*
 * Wraps a Graphics in a GraphicsAdapter and builds SoundClip objects; the private constructor
 * leaves create() as the only way to obtain one.
 */
import javax.microedition.lcdui.Graphics;

public final class DefaultPlatformFactory implements GraphicsFactory
{

    private DefaultPlatformFactory() { }

    public static final GraphicsFactory create()
    {
        return new DefaultPlatformFactory();
    }

    public final Renderer createGraphics(Graphics gc)
    {
        return new GraphicsAdapter(gc);
    }

    public final AudioClip createSound( String resourceName, String soundName )
    {
        return new SoundClip(resourceName, soundName);
    }
}
