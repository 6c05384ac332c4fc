/*
 * Checks a drone's sight on all-floor boards, where 1 is floor and 2 is wall, and checks its
 * segment-by-segment patrol.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HeroTest {
	@Test
	public void sightReachesSevenTilesIntoItsConeAndNotBehindAWall() {
		byte[] board = new byte[11 * 11];
		java.util.Arrays.fill(board, (byte) 1);
		Hero drone = new Hero(new short[][] { { 5, 9, 1, 2, 5, 3, 1, 2 } }, 0);
		drone.facing = 1;
		// Facing 1, sight from (5,9) reaches (5,2), seven rows up, but not (5,1) at eight; it
		// covers (4,5) off-axis but misses (2,6) and the tile behind at (5,10).
		assertTrue(drone.isHitAt(5, 9, board, 11, 11, 0));
		assertTrue(drone.isHitAt(5, 2, board, 11, 11, 0));
		assertTrue(drone.isHitAt(4, 5, board, 11, 11, 0));
		assertFalse(drone.isHitAt(5, 1, board, 11, 11, 0));
		assertFalse(drone.isHitAt(2, 6, board, 11, 11, 0));
		assertFalse(drone.isHitAt(5, 10, board, 11, 11, 0));
		// A wall at (5,7) hides (5,5) beyond it, while (5,8) in front stays seen.
		board[7 * 11 + 5] = 2;
		assertFalse(drone.isHitAt(5, 5, board, 11, 11, 0));
		assertTrue(drone.isHitAt(5, 8, board, 11, 11, 0));
	}

	@Test
	public void sightSearchCoversTheWholeOfAMapThatIsNotSquare() {
		byte[] tall = new byte[5 * 11];
		java.util.Arrays.fill(tall, (byte) 1);
		Hero drone = new Hero(new short[][] { { 2, 9, 1, 2, 2, 3, 1, 2 } }, 0);
		drone.facing = 1;
		// Width 5 and height 11 are passed separately; (2,5), four rows up, must be found even
		// though it lies outside a 5 by 5 square.
		assertTrue(drone.isHitAt(2, 5, tall, 5, 11, 0));
	}

	@Test
	public void aDownwardSegmentWithAOneTickEndWaitGoesOnToTheNextSegment() {
		Hero drone = new Hero(new short[][] { { 2, 1, 2, 2, 2, 3, 2, 1 }, { 2, 3, 1, 2, 2, 1, 1, 2 } }, 1);
		// The cap of 60 ticks keeps the loop finite if the drone never leaves segment 0; when it
		// does switch, it must be at row 3.
		for (int t = 0; t < 60 && drone.segment == 0; t++) {
			drone.updateMovement();
		}
		assertEquals(1, drone.segment);
		assertEquals(3, drone.posY);
	}
}
