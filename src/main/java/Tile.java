/**
 * Grid position with a byte kind and a weight that is set separately.
 */
public class Tile {
	int tileX;
	int tileY;
	byte kind = 0;
	public int weight;

	public Tile(int x, int y, byte kind) {
		this.tileX = x;
		this.tileY = y;
		this.kind = kind;
	}
}
