/*
 * Loads four MIDI resources into players at construction and plays one on request, first stopping
 * any player that is started. Any I/O or media failure while loading is swallowed, leaving the
 * remaining players null.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class MusicPlayer {
	Player[] players = new Player[4];

	public MusicPlayer() {
		try {
			InputStream stream = getClass().getResourceAsStream(
					"/sound/discoveredsound.mid");
			players[0] = Manager.createPlayer(stream, "audio/midi");
			stream = getClass().getResourceAsStream("/sound/passstagesound.mid");
			players[1] = Manager.createPlayer(stream, "audio/midi");
			stream = getClass().getResourceAsStream("/sound/doubtsound.mid");
			players[2] = Manager.createPlayer(stream, "audio/midi");
			stream = getClass().getResourceAsStream("/sound/strikewallsound.mid");
			players[3] = Manager.createPlayer(stream, "audio/midi");
		} catch (IOException exception) {
		} catch (MediaException exception) {
		}
	}

	/**
	 * Synchronized so that concurrent SoundTask threads cannot interleave the stop loop with the
	 * start; a failure to start is ignored.
	 */
	public synchronized void playTrack(int index) {

		for (int i = 0; i < players.length; i++) {
			if (players[i] != null && players[i].getState() == Player.STARTED) {
				try {
					players[i].stop();
				} catch (Exception exception) {
				}
			}
		}
		try {
			players[index].start();
		} catch (Exception exception) {
		}
	}
}
