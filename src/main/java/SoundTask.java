/**
 * Runnable that plays one MusicPlayer track, so playback can run on another thread.
 */
public class SoundTask implements Runnable {
	MusicPlayer sound;
	int trackIndex;

	public SoundTask(MusicPlayer sound, int trackIndex) {
		this.sound = sound;
		this.trackIndex = trackIndex;
	}

	public void run() {
		sound.playTrack(trackIndex);
	}
}
