/*
 * Loads a resource named after the first argument, with .amr appended, as an AMR player. Load and
 * media errors are swallowed and leave player null, after which play does nothing.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundClip implements AudioClip
{
  public Player player;
  
  public SoundClip(String soundResourceName, String soundName)
  {
    player = null;
    InputStream soundStream = null;
    String contentType = "audio/amr";
    String soundResource = soundResourceName + ".amr";
    if(soundResource != null)
      try
      {
        soundStream = getClass().getResourceAsStream(soundResource);
        player = Manager.createPlayer(soundStream, contentType);
      }
      catch(IOException ioException) { }
      catch(MediaException me) { }
    else
      player = null;
  }

  public final void play(int repeat)
  {
	  // A request made while the player is already started is dropped, not restarted.
	  if ( player != null && player.getState() != Player.STARTED  )
	  {
		  try 
	      {
	          player.setLoopCount(repeat);
	          player.start();
	      }catch(MediaException me){
	      }
	  }
  }
}
