/**
 * A sound the game can play; SoundClip is the one made by DefaultPlatformFactory.createText.
 */
public interface AudioClip
{
    public void play(int repeat);
}
