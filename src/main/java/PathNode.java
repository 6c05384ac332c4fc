/**
 * Grid cell with a parent link for walking back; cost holds either a step count or an angle.
 */
public class PathNode {
	public int posX;
	public int posY;
	public PathNode parent;
	public int cost;

	public PathNode() {
	}
}
