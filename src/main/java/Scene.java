import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music player. One tune plays at a time; tune n is the resource /music/n.mid. Where the
 * phone has no sound device the player cannot start and the game goes on without sound.
 */
public class Scene
{
	/** Volume in percent, 0..100 in steps of 20. */
	static byte volume = 100;

	static Player player;

	public static void setVolume(int percent)
	{
		volume = (byte) percent;
		try {
			if (player != null) {
				((VolumeControl) player.getControl("VolumeControl")).setLevel(percent);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Plays tune id; loop -1 plays it for ever, n > 0 plays it n times. The tune playing before
	 * is stopped first.
	 */
	public static void play(int id, int loop)
	{
		stopBgm();
		try {
			InputStream in = "".getClass().getResourceAsStream("/music/" + id + ".mid");
			player = Manager.createPlayer(in, "audio/midi");
			player.realize();
			player.setLoopCount(loop);
			setVolume(volume);
			player.start();
		} catch (Throwable e) {
			player = null;
		}
	}

	public void playMusic(int id, int loop)
	{
		play(id, loop);
	}

	public static void playBgm(int id, int loop)
	{
		play(id, loop);
	}

	public static void stopBgm()
	{
		if (player != null) {
			try {
				player.close();
			} catch (Exception e) {
			}
			player = null;
		}
	}

	public static void pause()
	{
		try {
			if (player != null) {
				player.stop();
			}
		} catch (Exception e) {
		}
	}

	public static void resume()
	{
		try {
			if (player != null) {
				player.start();
			}
		} catch (Exception e) {
		}
	}
}
