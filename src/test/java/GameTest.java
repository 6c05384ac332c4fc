/*
 * Drives the game through the emulated phone and checks the canvas fields after each key, covering
 * the level select, moving, luring a drone, losing to sight or to the clock, winning, and the
 * in-game options. Each test starts a fresh MIDlet through the inherited helpers. `press` returns
 * only after the canvas has handled the keys, so the asserts that follow read settled state.
 * `await` and `until` poll fields that change over time, with a timeout.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/*
 * Plays the first level: the player starts at (1,10) on an outer ring of floor that no drone sees,
 * the goal is at (10,1), and the one drone patrols the inner ring, which opens at (2,6).
 */
public class GameTest extends Phone {
	@Test
	public void levelSelectOffersOnlyUnlockedLevelsAndLoadsTheChosenOne() {
		MazeCanvas canvas = start().gameView;
		// A saved first slot of 2 lets the level select cursor wrap over indices 0 to 2: UP from 0
		// lands on 2, and DOWN from 2 wraps back to 0.
		int[] progress = new int[21];
		progress[0] = 2;
		SaveData.saveProgress(progress);
		press(-5, -5);
		await(canvas, canvas.stateMainMenu);
		press(LEFT_SOFT, UP);
		assertEquals(2, canvas.menuIndex);
		press(DOWN);
		assertEquals(0, canvas.menuIndex);
		press(UP, LEFT_SOFT);
		await(canvas, canvas.stateGame);
		// A fresh `LevelData` from `loadLevel2` shows that menu index 2 loads that level's board
		// and drone count.
		LevelData level = new LevelData();
		level.loadLevel2();
		assertArrayEquals(level.board, canvas.board);
		assertEquals(level.drones.length, canvas.drones.length);
		// Waiting for the first drone to leave its tile and then seeing the clock lower shows that
		// the game loop runs after loading.
		int timeLeft = canvas.timeLeftMs;
		int droneX = canvas.drones[0].posX, droneY = canvas.drones[0].posY;
		until(() -> canvas.drones[0].posX != droneX || canvas.drones[0].posY != droneY, 10000);
		assertTrue(canvas.timeLeftMs < timeLeft);
	}

	@Test
	public void arrowKeysMoveOntoFloorNotIntoWallsAndSetTheFacing() {
		MazeCanvas canvas = game();
		// From (1,10), UP moves to (1,9) with facing 1. RIGHT leaves the player in place but turns
		// facing to 4. DOWN returns to (1,10) with facing 2. LEFT into the wall on column 0 only
		// turns facing to 3.
		press(UP);
		assertPlayer(canvas, 1, 9, 1);
		press(RIGHT);
		assertPlayer(canvas, 1, 9, 4);
		press(DOWN);
		assertPlayer(canvas, 1, 10, 2);
		press(LEFT);
		assertPlayer(canvas, 1, 10, 3);
	}

	@Test
	public void knockLuresANearDroneToThePlayerAndBackToItsRoute() {
		MazeCanvas canvas = game();
		// Five UPs bring the player from (1,10) to (1,5), and RIGHT only turns them; the drone is
		// then awaited in column 3, rows 4 to 7, near the player.
		press(UP, UP, UP, UP, UP, RIGHT);
		until(() -> canvas.drones[0].posX == 3 && canvas.drones[0].posY >= 4 && canvas.drones[0].posY <= 7, 20000);
		Hero patrol = canvas.drones[0];
		press(KEY_1);
		until(() -> canvas.luring, 2000);
		// An empty task on the event thread waits out the turn that set `luring`, so
		// `selectedDrone` and `solutionPath` are read after that turn finishes.
		onCanvas(() -> { });
		assertEquals(0, canvas.selectedDrone);
		// Element 0 of the path is its end, the player's tile (1,5).
		PathNode end = (PathNode) canvas.solutionPath.elementAt(0);
		assertEquals(1, end.posX);
		assertEquals(5, end.posY);
		// The player walks off to (1,1) and then (5,1); the lured drone still ends at (1,5) and
		// afterwards resumes its route as the same `Hero` object, with no loss.
		press(UP, UP, UP, UP, RIGHT, RIGHT, RIGHT, RIGHT);
		until(() -> canvas.drones[0].posX == 1 && canvas.drones[0].posY == 5, 20000);
		until(() -> !canvas.luring, 20000);
		assertSame(patrol, canvas.drones[0]);
		assertEquals(-1, canvas.selectedDrone);
		assertEquals(canvas.stateGame, canvas.state);
	}

	@Test
	public void steppingIntoADronesSightLosesTheLevel() {
		MazeCanvas canvas = game();
		// Four UPs leave the player at (1,6), next to the opening at (2,6); once the drone is at
		// (3,3), stepping RIGHT into the opening puts the player in its sight.
		press(UP, UP, UP, UP);
		until(() -> canvas.drones[0].posX == 3 && canvas.drones[0].posY == 3, 20000);
		press(RIGHT);
		await(canvas, canvas.stateLose);
		await(canvas, canvas.stateLevelSelect);
	}

	@Test
	public void theClockRunningOutLosesTheLevel() {
		MazeCanvas canvas = game();
		// The clock is set on the event thread so the write falls between game loop turns; the
		// lose state then shows it clamped to 0.
		onCanvas(() -> canvas.timeLeftMs = 500);
		await(canvas, canvas.stateLose);
		assertEquals(0, canvas.timeLeftMs);
		await(canvas, canvas.stateLevelSelect);
	}

	@Test
	public void reachingTheGoalUnlocksTheNextLevelAndSavesTheTime() {
		MazeCanvas canvas = game();
		// Nine UPs and nine RIGHTs walk the outer ring from (1,10) to the goal at (10,1).
		for (int i = 0; i < 9; i++) {
			press(UP);
		}
		for (int i = 0; i < 9; i++) {
			press(RIGHT);
		}
		await(canvas, canvas.stateWin);
		assertEquals(1, canvas.bestTimes[0]);
		// The saved time is the elapsed time: 120000 ms, the level's starting clock, minus what is
		// left.
		assertEquals(2 * 60 * 1000 - canvas.timeLeftMs, canvas.bestTimes[1]);
		assertArrayEquals(canvas.bestTimes, SaveData.loadProgress());
		await(canvas, canvas.stateLevelSelect);
		// The cursor can now reach index 1, so the second level is unlocked.
		press(DOWN);
		assertEquals(1, canvas.menuIndex);
		// RIGHT_SOFT goes back to the main menu, and four DOWNs reach the records item, the fifth
		// screen in the main menu order.
		press(RIGHT_SOFT, DOWN, DOWN, DOWN, DOWN, LEFT_SOFT);
		assertEquals(canvas.stateRecords, canvas.state);
	}

	@Test
	public void inGameOptionsContinueOpenSettingsAndGoBackToTheMainMenu() {
		MazeCanvas canvas = game();
		// In-game options: item 0 continues the game, item 1 opens the sound menu (RIGHT_SOFT
		// returns to options), and item 2 leaves for the main menu.
		press(LEFT_SOFT);
		assertEquals(canvas.stateOptions, canvas.state);
		press(LEFT_SOFT);
		assertEquals(canvas.stateGame, canvas.state);
		press(LEFT_SOFT, DOWN, LEFT_SOFT);
		assertEquals(canvas.stateSoundMenu, canvas.state);
		press(RIGHT_SOFT);
		assertEquals(canvas.stateOptions, canvas.state);
		press(DOWN, LEFT_SOFT);
		assertEquals(canvas.stateMainMenu, canvas.state);
	}

	/**
	 * Facing codes follow the key pressed: 1 up, 2 down, 3 left, 4 right.
	 */
	private static void assertPlayer(MazeCanvas canvas, int col, int row, int facing) {
		assertEquals(col, canvas.playerCol);
		assertEquals(row, canvas.playerRow);
		assertEquals(facing, canvas.moveDirection);
	}
}
