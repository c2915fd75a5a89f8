/*
 * Plays a bundled sound resource through one MMAPI Player: loadSound creates a player for the
 * chosen type and sets its loop count, and play and stop act on that player.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {

  private Player player;

  public int mode;

  public final void loadSound(String file, int loop, int type) {

    InputStream stream = getClass().getResourceAsStream(file);
    mode = type;

    try {

      Player previous = player;
      // Types 2 and 3 both create a WAV player; any other type keeps the current player and only
      // resets its loop count.
      if (type == 1) {
        player = Manager.createPlayer(stream, "audio/midi");
      }
      else if (type == 2) {
        player = Manager.createPlayer(stream, "audio/x-wav");
      }
      else if (type == 3)
        player = Manager.createPlayer(stream, "audio/x-wav");
      // A new player releases the one that it replaces.
      if (previous != null && previous != player)
        previous.close();

      // With no player yet, this throws and the catch ignores it.
      player.setLoopCount(loop);
    }
    catch (Exception e) {
    }

  }

  public final void play() {

    try {
      // Calling play before any successful load is ignored by the catch.
      player.start();
    }
    catch (Exception e) {}

  }

  public final void stop() {

    try {
      if (player == null)
        return;
      player.stop();

    }
    catch (Exception e) {}

  }

  public final void playerUpdate(Player source, String event, Object eventData) {
  }

  public SoundPlayer() {
    player = null;
    mode = 0;
  }
}
