/*
 * Covers the MIDlet from splash to main menu, with assets and saved progress loaded and input
 * surviving a pause. It also checks that the six-item main menu wraps and opens each screen or
 * exits, that sound settings apply only on confirm, and how the guide and records screens scroll
 * and return.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class MenuTest extends Phone {
	@Test
	public void startShowsSplashThenLoadsThenMainMenuAndResumesAfterAPause() throws Exception {
		MazeCanvas canvas = start().gameView;
		assertEquals(canvas.stateSplash, canvas.state);
		assertNotNull(canvas.mobileInternetLogo);
		// Progress saved while the splash shows must appear in `bestTimes` once loading ends, so
		// loading reads the store.
		SaveData.saveProgress(new int[] { 3, 41000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		await(canvas, canvas.stateLoading);
		await(canvas, canvas.stateMainMenu);
		assertNotNull(canvas.backgroundTile);
		assertNotNull(canvas.floorImage);
		assertNotNull(canvas.light10Image);
		assertNotNull(canvas.failureImage);
		assertNotNull(canvas.sounds);
		assertEquals(3, canvas.bestTimes[0]);
		assertEquals(41000, canvas.bestTimes[1]);
		// Pausing and restarting through the emulator's access must leave the canvas taking keys.
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		access.pauseApp();
		access.startApp();
		press(LEFT_SOFT);
		await(canvas, canvas.stateLevelSelect);
	}

	@Test
	public void mainMenuCursorWrapsAndEachItemOpensItsScreen() {
		MazeCanvas canvas = menu();
		// UP from item 0 wraps to 5, so the menu has six items.
		press(UP);
		assertEquals(5, canvas.menuIndex);
		press(DOWN);
		assertEquals(0, canvas.menuIndex);
		int[] screens = { canvas.stateLevelSelect, canvas.stateSoundMenu, canvas.stateGuide, canvas.stateControls,
				canvas.stateRecords };
		for (int item = 0; item < screens.length; item++) {
			// The cursor is reset on the event thread so it falls between canvas turns.
			onCanvas(() -> canvas.menuIndex = 0);
			for (int i = 0; i < item; i++) {
				press(DOWN);
			}
			press(LEFT_SOFT);
			assertEquals(screens[item], canvas.state);
			press(RIGHT_SOFT);
			assertEquals(canvas.stateMainMenu, canvas.state);
		}
		FAMidlet midlet = (FAMidlet) MIDletBridge.getCurrentMIDlet();
		// Back from records the cursor is on 4, so DOWN selects item 5, which closes the MIDlet;
		// `send` is used because `press` would then wait on the display of the closing MIDlet.
		press(DOWN);
		send(LEFT_SOFT);
		until(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
	}

	@Test
	public void soundSettingsApplyOnlyWithTheLeftSoftKey() {
		MazeCanvas canvas = menu();
		press(DOWN, LEFT_SOFT);
		assertEquals(canvas.stateSoundMenu, canvas.state);
		// RIGHT on row 0 turns effects off and LEFT on row 1 turns vibration off, but RIGHT_SOFT
		// leaves both applied values true.
		press(RIGHT);
		assertFalse(canvas.effectsOption);
		press(DOWN, LEFT);
		assertEquals(1, canvas.soundMenuRow);
		assertFalse(canvas.vibrationOption);
		press(RIGHT_SOFT);
		assertEquals(canvas.stateMainMenu, canvas.state);
		assertTrue(canvas.playEffects);
		assertTrue(canvas.vibrateOn);
		// The toggled options outlive the cancel and the reopening, so LEFT_SOFT now applies both
		// as false.
		press(LEFT_SOFT, DOWN);
		assertEquals(0, canvas.soundMenuRow);
		press(LEFT_SOFT);
		assertEquals(canvas.stateMainMenu, canvas.state);
		assertFalse(canvas.playEffects);
		assertFalse(canvas.vibrateOn);
	}

	@Test
	public void guidePagesScrollAndEveryScreenGoesBack() {
		MazeCanvas canvas = menu();
		press(DOWN, DOWN, LEFT_SOFT);
		assertEquals(canvas.stateGuide, canvas.state);
		// Inside the guide `menuIndex` is the page, wrapping over 0 to 2; leaving puts the main
		// menu cursor back on item 2.
		assertEquals(0, canvas.menuIndex);
		press(DOWN, DOWN);
		assertEquals(2, canvas.menuIndex);
		press(DOWN);
		assertEquals(0, canvas.menuIndex);
		press(UP);
		assertEquals(2, canvas.menuIndex);
		press(RIGHT_SOFT);
		assertEquals(canvas.stateMainMenu, canvas.state);
		assertEquals(2, canvas.menuIndex);
		press(DOWN, LEFT_SOFT);
		assertEquals(canvas.stateControls, canvas.state);
		press(RIGHT_SOFT, DOWN, LEFT_SOFT);
		assertEquals(canvas.stateRecords, canvas.state);
		press(UP);
		// Records wrap UP from 0 to 15; back on the main menu the cursor returns to item 4.
		assertEquals(15, canvas.menuIndex);
		press(RIGHT_SOFT);
		assertEquals(canvas.stateMainMenu, canvas.state);
		assertEquals(4, canvas.menuIndex);
	}
}
