/*
 * Plays sounds held in memory through a single MMAPI Player. play restarts the current player when
 * the sound id matches the loaded one. Otherwise load turns the bytes into a new realized and
 * prefetched player, with the MIME type chosen by mediaType, and startPlayback starts it. Empty
 * input or a failed load leaves no player and loadedId at -1.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer
{
  public Player player;
  /**
   * -1 means no sound is loaded; otherwise it holds the id whose data the current player was built
   * from, and only play sets it to an id.
   */
  public int loadedId;

  public SoundPlayer()
  {
    this.player = null;
    this.loadedId = -1;
  }

  public final void release()
  {
    loadedId = -1;
    // If stop or deallocate throws, the handler still closes the player and drops it.
    if(player != null)
    {
      try
      {
        player.stop();
        player.deallocate();
        player.close();
        player = null;
        System.gc();
      } catch(MediaException mediaexception) { player.close(); player = null; }
    }
  }

  public final void play(int id, byte[] data, int length, int mediaType)
  {
    if(length <= 0 || data == null)
    {
        if(player != null)
          player.close();
        player = null;
        loadedId = -1;
        return;
    }

    // A repeat of the loaded id restarts the existing player, and data, length and mediaType are
    // ignored.
    if(id == loadedId)
        startPlayback();
    else if(load(data, length, false, mediaType)) // load
    {
        loadedId = id;
        startPlayback();
    } else {
        if(player != null)
          player.close();
        player = null;
        loadedId = -1;
    }
  }

  public final boolean load(byte[] data, int size, boolean loop, int mediaType)
  {
    // The previous player is always closed first and loadedId cleared, so the caller must record
    // the id after a successful load.
    if(player != null)
      player.close();
    player = null;
    loadedId = -1;
    if(size <= 0 || data == null)
      return false;
    boolean loaded = false;
    try
    {
        String mime;
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data, 0, size);
        // Media types 1 to 5 map to MIME strings; any other value throws an IOException, which is
        // caught below, so load returns false.
        if ( mediaType == 1 ) mime = "audio/midi";
        else if ( mediaType == 2 ) mime = "audio/vnd.qcelp";
        else if ( mediaType == 3 ) mime = "audio/amr";
        else if ( mediaType == 4 ) mime = "audio/x-wav";
        else if ( mediaType == 5 ) mime = "audio/mp3";
        else throw new IOException("Invalid MediaType: "+mediaType);
        player = Manager.createPlayer(byteArrayInputStream, mime);
        if(player != null)
        {
          player.realize();
          // In MMAPI a loop count of -1 repeats without end; 1 plays once.
          if (loop) player.setLoopCount(-1);
          else player.setLoopCount(1);
          // Prefetching here keeps later start calls from paying for setup.
          player.prefetch();
            loaded = true;
        }
        byteArrayInputStream.close();
    } catch(MediaException mediaexception) { } catch(IOException ioexception)
    {
    }
    return loaded;
  }

  public final boolean startPlayback()
  {
    // Returns true whenever a player exists, even if start threw a MediaException.
    if (player != null) {
        try
        {
          player.start();
        } catch(MediaException mediaexception) { }
        return true;
    }
    return false;
  }
}
