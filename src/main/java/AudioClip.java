/**
 * A sound the game can play; SoundClip is the one made by DefaultPlatformFactory.createSound.
 */
public interface AudioClip
{
    public void play(int repeat);
}
