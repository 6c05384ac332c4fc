/**
 * Screen position with a byte kind that says what to draw, and the index of the drone it draws,
 * which is set separately.
 */
public class Tile {
	int tileX;
	int tileY;
	byte kind = 0;
	public int droneIndex;

	public Tile(int x, int y, byte kind) {
		this.tileX = x;
		this.tileY = y;
		this.kind = kind;
	}
}
