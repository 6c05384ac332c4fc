/*
 * Starts the emulator, then checks that `loadProgress` gives 21 zeros before anything is saved and
 * returns the latest array after a second save overwrites the first.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SaveDataTest extends Phone {
	@Test
	public void progressReadsZeroWithoutAStoreAndBackAfterItIsCreatedAndOverwritten() {
		start();
		assertArrayEquals(new int[21], SaveData.loadProgress());
		int[] progress = new int[21];
		progress[0] = 1;
		progress[1] = 30000;
		SaveData.saveProgress(progress);
		progress[0] = 2;
		progress[2] = 50000;
		SaveData.saveProgress(progress);
		assertArrayEquals(progress, SaveData.loadProgress());
	}
}
