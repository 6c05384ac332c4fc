/*
 * Loads each of the twenty levels by reflection and checks board shape, timer, sprite capacity and
 * floor connectivity. It then runs every drone for TICKS ticks, checking one-tile steps on floor
 * and a repeating loop, and records which floor cells any drone sees at each tick. Finally
 * `canWin` searches those per-tick sightings for a hidden walk from the player's start to the
 * goal.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelDataTest {
	/**
	 * Ticks simulated for the drones and for the win search; `seen` holds one row of cells for
	 * each tick.
	 */
	static final int TICKS = 1200;

	static LevelData level(int index) throws Exception {
		LevelData level = new LevelData();
		// Names run from `loadLevel0` to `loadLevel19`; a missing one throws and fails the test.
		LevelData.class.getMethod("loadLevel" + index).invoke(level);
		return level;
	}

	@Test
	public void everyLevelKeepsTheBoardRulesAndItsDronesPatrolInLoops() throws Exception {
		for (int index = 0; index < 20; index++) {
			String name = "level " + (index + 1);
			LevelData level = level(index);
			int side = level.rowLength;
			assertEquals(name, side, level.rowCount);
			assertEquals(name, side, level.colCount);
			assertEquals(name, side * side, level.cellCount);
			assertEquals(name, side * side, level.board.length);
			assertEquals(name, 2 * 60 * 1000, level.timeLeftMs);
			assertEquals(name, 60, level.timeFraction);
			assertEquals(name, -1, level.selectedDrone);
			assertTrue(name, level.moveDirection >= 1 && level.moveDirection <= 4);
			int walls = 0;
			for (int i = 0; i < level.cellCount; i++) {
				walls += level.board[i] == 2 ? 1 : 0;
				boolean edge = i % side == 0 || i % side == side - 1;
				// Keeping floor off the left and right edges means the ±1 neighbours in `reach`
				// and `canWin`, which wrap to the next row, never land on floor.
				assertFalse(name + " has floor on its left or right edge", edge && level.board[i] == 1);
			}
			// Room for three sprites per wall, one per drone, and two more.
			assertTrue(name, level.sprites.length >= 3 * walls + level.drones.length + 2);
			boolean[] reached = reach(level);
			for (int i = 0; i < level.cellCount; i++) {
				// Each floor cell must be reachable from the start, and no wall cell may be
				// marked.
				assertEquals(name + " cell " + i + " connected", level.board[i] == 1, reached[i]);
			}
			assertTrue(name, reached[level.goalRow * side + level.goalCol]);

			boolean[][] seen = new boolean[TICKS][level.cellCount];
			for (int d = 0; d < level.drones.length; d++) {
				Hero drone = level.drones[d];
				// `returns` counts arrivals back on the start tile after the drone has left it, so
				// a level passes only once each drone has come back at least twice.
				int startX = drone.posX, startY = drone.posY, returns = 0;
				boolean away = false;
				for (int t = 0; t < TICKS; t++) {
					int x = drone.posX, y = drone.posY;
					drone.updateMovement();
					assertTrue(name + " drone " + d + " steps", Math.abs(drone.posX - x) + Math.abs(drone.posY - y) <= 1);
					assertEquals(name + " drone " + d + " on floor", 1, level.board[drone.posY * side + drone.posX]);
					away |= drone.posX != startX || drone.posY != startY;
					// A return counts only when the previous tile was not the start, so waiting on
					// the start for several ticks counts once.
					returns += away && drone.posX == startX && drone.posY == startY && (x != startX || y != startY) ? 1 : 0;
					for (int cell = 0; cell < level.cellCount; cell++) {
						// Sight is sampled after each update, so `seen[t]` holds positions after
						// t+1 moves.
						seen[t][cell] |= level.board[cell] == 1
								&& drone.isHitAt(cell % side, cell / side, level.board, side, side, 0);
					}
				}
				assertTrue(name + " drone " + d + " loops", returns >= 2);
			}
			assertFalse(name + " start seen", seen[0][level.playerRow * side + level.playerCol]);
			assertTrue(name + " can be won", canWin(level, seen));
		}
	}

	/**
	 * Breadth-first search over floor from the player's start; each cell is queued at most once,
	 * so a queue of `cellCount` entries suffices.
	 */
	private static boolean[] reach(LevelData level) {
		int side = level.rowLength;
		boolean[] reached = new boolean[level.cellCount];
		int[] queue = new int[level.cellCount];
		int head = 0, tail = 0;
		queue[tail++] = level.playerRow * side + level.playerCol;
		reached[queue[0]] = true;
		while (head < tail) {
			int cell = queue[head++];
			for (int next : new int[] { cell - side, cell + side, cell - 1, cell + 1 }) {
				if (next >= 0 && next < level.cellCount && level.board[next] == 1 && !reached[next]) {
					reached[next] = true;
					queue[tail++] = next;
				}
			}
		}
		return reached;
	}

	/** Searches the cells that the player can stand on, one step a tick, without being seen. */
	private static boolean canWin(LevelData level, boolean[][] seen) {
		int side = level.rowLength;
		// `here` is the set of cells the player can occupy at tick t-1. Each tick allows staying
		// put or one step onto floor unseen at tick t. On the first level, going from (1,10) to
		// (10,1) needs at least 18 such steps.
		boolean[] here = new boolean[level.cellCount];
		here[level.playerRow * side + level.playerCol] = true;
		for (int t = 1; t < TICKS; t++) {
			boolean[] next = new boolean[level.cellCount];
			for (int cell = 0; cell < level.cellCount; cell++) {
				if (here[cell]) {
					for (int to : new int[] { cell, cell - side, cell + side, cell - 1, cell + 1 }) {
						next[to] |= level.board[to] == 1 && !seen[t][to];
					}
				}
			}
			if (next[level.goalRow * side + level.goalCol]) {
				return true;
			}
			here = next;
		}
		return false;
	}
}
