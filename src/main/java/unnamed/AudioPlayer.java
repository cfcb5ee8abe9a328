package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the archive's sounds through javax.microedition.media players. A track's bytes are kept
 * under its name; its player is made when the track starts, and made again after a reset or when
 * the host has closed it. Any media failure leaves the game silent, never stopped, and nothing
 * plays while sound is off.
 */
public final class AudioPlayer {
	private static boolean enabled = true;
	private final Hashtable tracks = new Hashtable();
	private final Hashtable players = new Hashtable();
	private final Vector paused = new Vector();

	public static void setEnabled(boolean on) {
		enabled = on;
	}

	private static boolean soundOn() {
		return enabled && AppContext.soundEnabled;
	}

	/**
	 * Keeps the track's bytes for playTrack, which also gives the number of times it plays; the
	 * loop flag is carried by that count.
	 */
	public void loadTrack(String name, byte[] data, boolean loop) {
		if (data != null) {
			tracks.put(name, data);
		}
	}

	/**
	 * Starts the track from its beginning, played cycles times (-1 without end).
	 */
	public void playTrack(String name, int cycles) {
		if (!soundOn()) {
			return;
		}
		try {
			Player player = (Player) players.get(name);
			if (player == null || player.getState() == Player.CLOSED) {
				byte[] data = (byte[]) tracks.get(name);
				if (data == null) {
					return;
				}
				player = Manager.createPlayer(new ByteArrayInputStream(data),
						name.endsWith(".mid") ? "audio/midi" : "audio/x-wav");
				player.realize();
				player.prefetch();
				players.put(name, player);
			} else if (player.getState() == Player.STARTED) {
				player.stop();
			}
			player.setMediaTime(0);
			player.setLoopCount(cycles == 0 ? 1 : cycles);
			player.start();
		} catch (Throwable e) {
			// No player for this track: it stays silent.
		}
	}
	public void playEffect(String name) {
		playTrack(name, 1);
	}

	public void stop() {
		paused.removeAllElements();
		for (Enumeration e = players.elements(); e.hasMoreElements();) {
			stopPlayer((Player) e.nextElement());
		}
	}

	/** Stops the tracks that are playing, to resume them later. */
	public void pause() {
		for (Enumeration e = players.elements(); e.hasMoreElements();) {
			Player player = (Player) e.nextElement();
			if (player.getState() == Player.STARTED) {
				stopPlayer(player);
				paused.addElement(player);
			}
		}
	}

	public void resume() {
		for (int i = 0; i < paused.size() && soundOn(); ++i) {
			try {
				((Player) paused.elementAt(i)).start();
			} catch (Throwable e) {
			}
		}
		paused.removeAllElements();
	}

	/** Closes every player; the tracks stay known. */
	public void reset() {
		stop();
		for (Enumeration e = players.elements(); e.hasMoreElements();) {
			((Player) e.nextElement()).close();
		}
		players.clear();
	}

	public boolean isPlaying() {
		for (Enumeration e = players.elements(); e.hasMoreElements();) {
			if (((Player) e.nextElement()).getState() == Player.STARTED) {
				return true;
			}
		}
		return false;
	}

	private static void stopPlayer(Player player) {
		try {
			player.stop();
		} catch (Throwable e) {
		}
	}
}
