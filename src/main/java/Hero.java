/*
 * Moves one map figure each tick and decides whether a map position is caught by its sight.
 * updateMovement follows scripted rows of levelData, and stepAlongPath walks a Vector of PathNodes
 * back and forth. Both methods set posX, posY and facing and share timer, so a Hero should be
 * driven by only one of them. Sight checks run from checkHitNear or checkHitAtEdge through
 * isHitAt to inSightRange for distance and cone. They then call hasSafePath, a breadth-first
 * search over a copied byte map whose tiles are coded 1 to 4.
 */
import java.util.Vector;

public class Hero {
	public int posX;
	public int posY;
	public int screenX;
	public int screenY;
	/**
	 * Each row is one segment: [0],[1] start position, [2] facing at the start, [3] ticks to wait
	 * there, [4],[5] end position, [6] mode and facing while moving, [7] ticks to wait at the end.
	 */
	public short[][] levelData;
	int frame = 0;
	boolean doubting = false;
	boolean discovered = false;
	/**
	 * Tick counter shared by both movement methods; -1 means the current segment's wait has not
	 * started yet.
	 */
	public int timer = -1;
	/**
	 * Values 1 to 4 move toward smaller Y, larger Y, smaller X and larger X; values above 4 turn
	 * in place without moving.
	 */
	public byte moveMode;
	/**
	 * Uses the same 1 to 4 direction codes as the moving modes.
	 */
	public byte facing;
	int segment = 0;
	/**
	 * Index of the last segment: segment wraps to 0 only after it goes past this value.
	 */
	int segmentCount;
	int direction = 0;
	int nextIndex;
	public int lightX;
	public int lightY;

	/**
	 * Counts a hit only when the position is off the row seven tiles ahead. checkHitAtEdge is the
	 * complement, so at most one of the two reaches isHitAt for a given position.
	 */
	public boolean checkHitNear(int x, int y, byte[] map, int w,
			int h, int range) {
		if (!isAheadOf(x, y)) {
			return this.isHitAt(x, y, map, w, h, range);
		}
		return false;
	}

	public boolean checkHitAtEdge(int x, int y, byte[] map, int w,
			int h, int range) {
		if (isAheadOf(x, y)) {
			return this.isHitAt(x, y, map, w, h, range);
		}
		return false;
	}

	/**
	 * True only for the seven tiles lying exactly seven tiles in front along facing and within
	 * three tiles to either side. For example, facing 4 at (10,5) matches x=17 with y from 2 to 8;
	 * any other facing value gives false.
	 */
	public boolean isAheadOf(int x, int y) {
		switch (facing) {
			case 1:
				if ((((posX - 1 == x && posY - 7 == y) ||
						(posX == x && posY - 7 == y) ||
						(posX + 1 == x && posY - 7 == y) ||
						(posX - 2 == x && posY - 7 == y) ||
						(posX + 2 == x && posY - 7 == y) ||
						(posX - 3 == x && posY - 7 == y) ||
						(posX + 3 == x && posY - 7 == y)))) {
					return true;
				}
				break;
			case 2:
				if ((((posX - 1 == x && posY + 7 == y) ||
						(posX == x && posY + 7 == y) ||
						(posX + 1 == x && posY + 7 == y) ||
						(posX - 2 == x && posY + 7 == y) ||
						(posX + 2 == x && posY + 7 == y) ||
						(posX - 3 == x && posY + 7 == y) ||
						(posX + 3 == x && posY + 7 == y)))) {
					return true;
				}
				break;
			case 3:
				if ((((posX - 7 == x && posY - 1 == y) ||
						(posX - 7 == x && posY == y) ||
						(posX - 7 == x && posY + 1 == y) ||
						(posX - 7 == x && posY - 2 == y) ||
						(posX - 7 == x && posY + 2 == y) ||
						(posX - 7 == x && posY - 3 == y) ||
						(posX - 7 == x && posY + 3 == y)))) {
					return true;
				}
				break;
			case 4:
				if ((((posX + 7 == x && posY - 1 == y) ||
						(posX + 7 == x && posY == y) ||
						(posX + 7 == x && posY + 1 == y) ||
						(posX + 7 == x && posY - 2 == y) ||
						(posX + 7 == x && posY + 2 == y) ||
						(posX + 7 == x && posY - 3 == y) ||
						(posX + 7 == x && posY + 3 == y)))) {
					return true;
				}
				break;

		}
		return false;
	}

	/**
	 * Covers a 9 by 9 square centred on the figure, borders included.
	 */
	public boolean isNearby(int x, int y) {
		return posX - 4 <= x && posX + 4 >= x && posY - 4 <= y && posY + 4 >= y;
	}

	/**
	 * Starts at the first segment's start cell in that segment's mode; segmentCount must be below
	 * levelData.length.
	 */
	public Hero(short[][] levelData, int segmentCount) {
		this.levelData = levelData;
		this.segmentCount = segmentCount;
		this.posX = levelData[0][0];
		this.posY = levelData[0][1];
		this.moveMode = (byte) levelData[0][6];
	}

	public Hero() {
	}

	/**
	 * Called once per tick. Modes above 4 face [2]-4 for [3] ticks, then [6]-4 for [7] ticks, then
	 * go to the next segment. Moving modes wait about [3] ticks on the start cell, step one tile
	 * every four calls, count down [7] at the end cell, then advance and reset timer to -1.
	 */
	public void updateMovement() {
		if (moveMode > 4) {
			if (timer == -1)
				timer = 0;
			if (timer < levelData[segment][3])
				facing = (byte) (levelData[segment][2] - 4);
			if (timer >= levelData[segment][3] &&
					timer < levelData[segment][3] + levelData[segment][7])
				facing = (byte) (levelData[segment][6] - 4);
			if (timer >= levelData[segment][3] + levelData[segment][7]) {
				// Set to -2 so the increment below leaves -1, the fresh state the next segment
				// expects.
				timer = -2;
				segment++;
				if (segment > segmentCount)
					segment = 0;
				moveMode = (byte) levelData[segment][6];
			}
			timer++;
		}
		// Each moving block acts only while the figure is on its segment's fixed line, here row
		// [5]. The end-cell check runs before the start and middle checks, so the end wait is
		// counted down on the calls after arrival.
		if (moveMode == 4 && posY == levelData[segment][5]) {
			if (posX == levelData[segment][4]) {
				timer--;
				if (timer == 0) {
					timer = -1;
					segment++;
					if (segment > segmentCount)
						segment = 0;
					moveMode = (byte) levelData[segment][6];
				}
			}
			if (posX == levelData[segment][0]) {
				facing = (byte) levelData[segment][2];
				if (timer == -1)
					timer = levelData[segment][3];
				if (timer == 0) {
					// Resetting to 4 before the trailing decrement gives one step every four
					// calls: 3, 2, 1, 0, then a step.
					timer = 4;
					posX++;
				}
				timer--;
			}
			if (posX > levelData[segment][0] && posX < levelData[segment][4]) {
				facing = (byte) levelData[segment][6];
				if (timer == 0) {
					timer = 4;
					posX++;
				}
				timer--;
				if (posX == levelData[segment][4])
					timer = levelData[segment][7];
			}
		}
		// The same scheme runs along column [4] toward larger Y; facing switches to [6] as the
		// figure leaves the start cell.
		if (moveMode == 2 && posX == levelData[segment][4]) {
			if (posY == levelData[segment][5]) {
				timer--;
				if (timer == 0) {
					timer = -1;
					segment++;
					if (segment > segmentCount)
						segment = 0;
					moveMode = (byte) levelData[segment][6];
				}
			}
			if (posY == levelData[segment][1]) {
				facing = (byte) levelData[segment][2];
				if (timer == -1)
					timer = levelData[segment][3];
				if (timer == 0) {
					timer = 4;
					facing = (byte) levelData[segment][6];
					posY++;
				}
				timer--;
			}
			if (posY > levelData[segment][1] && posY < levelData[segment][5]) {
				facing = (byte) levelData[segment][6];
				if (timer == 0) {
					timer = 4;
					posY++;
				}
				timer--;
				if (posY == levelData[segment][5])
					timer = levelData[segment][7];
			}
		}
		// Toward smaller Y, the middle range is written with [5] below [1] because the end row is
		// the smaller one.
		if (moveMode == 1 && posX == levelData[segment][4]) {
			if (posY == levelData[segment][5]) {
				timer--;
				facing = (byte) levelData[segment][6];
				if (timer == 0) {
					timer = -1;
					segment++;
					if (segment > segmentCount)
						segment = 0;
					moveMode = (byte) levelData[segment][6];
				}
			}
			if (posY == levelData[segment][1]) {
				facing = (byte) levelData[segment][2];
				if (timer == -1)
					timer = levelData[segment][3];
				if (timer == 0) {
					timer = 4;
					facing = (byte) levelData[segment][6];
					posY--;
				}
				timer--;
			}
			if (posY > levelData[segment][5] && posY < levelData[segment][1]) {
				if (timer == 0) {
					timer = 4;
					posY--;
				}
				timer--;
				if (posY == levelData[segment][5])
					timer = levelData[segment][7];
			}
		}
		// The same scheme runs along row [5] toward smaller X.
		if (moveMode == 3 && posY == levelData[segment][5]) {
			if (posX == levelData[segment][4]) {
				timer--;
				if (timer == 0) {
					timer = -1;
					segment++;
					if (segment > segmentCount)
						segment = 0;
					moveMode = (byte) levelData[segment][6];
				}
			}
			if (posX == levelData[segment][0]) {
				facing = (byte) levelData[segment][2];
				if (timer == -1)
					timer = levelData[segment][3];
				if (timer == 0) {
					timer = 4;
					posX--;
				}
				timer--;
			}
			if (posX > levelData[segment][4] && posX < levelData[segment][0]) {
				facing = (byte) levelData[segment][6];
				if (timer == 0) {
					timer = 4;
					posX--;
				}
				timer--;
				if (posX == levelData[segment][4])
					timer = levelData[segment][7];
			}
		}
	}

	public int distanceSquared(int x1, int y1, int x2, int y2) {
		int dx = x1 - x2;
		int dy = y1 - y2;
		return dx * dx + dy * dy;
	}

	/**
	 * The same cell always counts. Otherwise the squared distance must be at most radiusSq: with
	 * 56, an offset of (7,2) gives 53 and passes, while (7,3) gives 58 and fails.
	 */
	public boolean inSightRange(int x, int y, int tx, int ty, int dir,
			int radiusSq, int angleLower, int angleUpper) {
		if (x == tx && y == ty) {
			return true;
		}
		if (distanceSquared(x, y, tx, ty) > radiusSq) {
			return false;
		}
		return inAngleCone(x, y, tx, ty, dir, angleLower, angleUpper);
	}

	/**
	 * Turns the offset into the viewer's frame: dy is how far (x,y) lies ahead of (tx,ty) along
	 * dir and dx is the sideways offset, and cells not strictly ahead fail. With ratio =
	 * 1000*dx/dy in integer division, the value is 57*(ratio - ratio³/3000000). For example, dx=1,
	 * dy=2 gives 500-41=459 and a value of 26163, and dx=dy gives 38019. The value must lie in
	 * [-angleLower, angleUpper].
	 */
	public boolean inAngleCone(int x, int y, int tx, int ty, int dir,
			int angleLower, int angleUpper) {
		if (x == tx && y == ty) {
			return true;
		}
		int dx, dy;
		if (dir == 1) {
			dx = x - tx;
			dy = ty - y;
		} else if (dir == 2) {
			dx = tx - x;
			dy = y - ty;
		} else if (dir == 3) {
			dx = y - ty;
			dy = tx - x;
		} else if (dir == 4) {
			dx = ty - y;
			dy = x - tx;
		} else {
			return false;
		}
		if (dy <= 0) {
			return false;
		}
		int ratio = dx * 1000 / dy;
		int approxAngle = 57 * (ratio - ratio * ratio * ratio / 3000000);
		return -angleLower <= approxAngle && approxAngle <= angleUpper;
	}

	/**
	 * Computes the same value as inAngleCone; -180000 marks a cell that is not ahead or a dir
	 * outside 1 to 4.
	 */
	public int computeAngle(int x, int y, int tx, int ty, int dir) {
		int dx, dy;
		if (dir == 1) {
			dx = x - tx;
			dy = ty - y;
		} else if (dir == 2) {
			dx = tx - x;
			dy = y - ty;
		} else if (dir == 3) {
			dx = y - ty;
			dy = tx - x;
		} else if (dir == 4) {
			dx = ty - y;
			dy = x - tx;
		} else {
			return -180000;
		}
		if (dy <= 0) {
			return -180000;
		}
		int ratio = dx * 1000 / dy;
		return 57 * (ratio - ratio * ratio * ratio / 3000000);
	}

	/**
	 * Each stored node carries its own signed angle in cost. (x,y) is shadowed when its angle lies
	 * between 0 and that angle on the same side; for example, cost -20000 accepts angles from
	 * -20000 to 0.
	 */
	public boolean isShadowedBy(Vector list, int x, int y, int dir) {
		for (int i = 0; i < list.size(); ++i) {
			PathNode node = (PathNode) list.elementAt(i);
			if ((node.cost < 0) ? inAngleCone(x, y, node.posX, node.posY, dir, -node.cost, 0)
					: inAngleCone(x, y, node.posX, node.posY, dir, 0, node.cost)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Searches breadth-first from the viewer at (hx,hy) toward (x,y) on a copy of mapData, so the
	 * caller's array is left unchanged. Only neighbours inside the cone and within 7 steps are
	 * visited. Tiles coded 2 are recorded with their angle but not entered. Tiles coded 1 are
	 * entered and recoded 3, or 4 when a code-2 tile gathered earlier covers their angle, and the
	 * recoding stops them being queued twice.
	 */
	public boolean hasSafePath(int x, int y, int dir, int hx, int hy, int angleLower,
			int angleUpper,
			byte[] mapData, int w, int h) {
		byte[] map = new byte[w * h];
		for (int i = 0; i < w * h; i++)
			map[i] = mapData[i];

		Vector open = new Vector();
		Vector walls = new Vector();
		int found = 0;
		PathNode tile = new PathNode();
		// Marks the viewer's own tile so the search never re-enters it.
		int heroIndex = hy * w + hx;
		if (heroIndex >= 0 && heroIndex < w * h)
			map[heroIndex] = 3;

		tile.posX = hx;
		tile.posY = hy;
		tile.cost = 0;
		tile.parent = null;
		open.addElement(tile);

		byte[] offX = new byte[] { 0, 0, 1, -1 };
		byte[] offY = new byte[] { -1, 1, 0, 0 };
		while (found == 0) {
			if (open.size() != 0) {
				tile = (PathNode) open.elementAt(0);
				open.removeElementAt(0);
				if (tile.posX == x && tile.posY == y) {
					found = 1;
				} else {
					for (int d = 0; d < 4; d++) {
						int idx = (tile.posY + offY[d]) * w + tile.posX + offX[d];
						// Here cost is the step count, so the cap stops expansion beyond seven
						// tiles from the viewer.
						if (tile.cost < 7 && idx >= 0 && idx < w * h &&
								tile.posX + offX[d] >= 0 && tile.posX + offX[d] < w &&
								inAngleCone(tile.posX + offX[d], tile.posY + offY[d],
										hx, hy, dir, angleLower, angleUpper)) {
							if (map[idx] == 2) {
								int a = computeAngle(tile.posX + offX[d], tile.posY + offY[d],
										hx, hy, dir);
								PathNode t = new PathNode();
								t.posX = tile.posX + offX[d];
								t.posY = tile.posY + offY[d];
								t.parent = null;
								t.cost = a;
								walls.addElement(t);
							} else if (map[idx] == 1) {
								if (isShadowedBy(walls, tile.posX + offX[d], tile.posY + offY[d], dir)) {
									map[idx] = 4;
								} else {
									map[idx] = 3;
								}
								PathNode t = new PathNode();
								t.posX = tile.posX + offX[d];
								t.posY = tile.posY + offY[d];
								t.parent = tile;
								t.cost = tile.cost + 1;
								open.addElement(t);
							}
						}
					}
				}
			} else
				break;
		}
		// An unreached target counts as safe. Otherwise the chain from the target back to just
		// before the viewer is safe only if it passes through a code-4 tile.
		if (found == 0)
			return true;
		while (tile.parent != null) {
			int idx = tile.posY * w + tile.posX;
			if (idx >= 0 && idx < w * h)
				if (map[idx] == 4)
					return true;
			tile = tile.parent;
		}
		return false;
	}

	/**
	 * A hit needs (x,y) to lie within squared distance 56 and the ±27818 cone in front of the
	 * figure, and to be reached by a search chain that has no code-4 tile.
	 */
	public boolean isHitAt(int x, int y, byte[] map, int w, int h, int range) {
		if (inSightRange(x, y, posX, posY, facing, 56, 27818, 27818)) {
			return !hasSafePath(x, y, facing, posX, posY, 27818, 27818, map, w, h);
		}
		return false;
	}

	/**
	 * Called once per tick; every 10 calls the figure jumps to the next node, starting at the last
	 * element, walking down to index 0 and then back up. Facing points from the current node
	 * toward the next one; at both ends the two are the same node, so facing stays unchanged.
	 * Returns true for paths of at most one node, or when the walk runs past the last element. For
	 * example, three nodes are visited 2, 1, 0, 1, 2, and the next jump returns true.
	 */
	public boolean stepAlongPath(Vector path) {
		if (path.size() > 1) {
			if (direction == 0) {
				direction = -1;
				timer = 0;
				nextIndex = path.size() - 1;
			}
			if (timer == 0) {
				timer = 10;
				// Index -1 turns the walk around at node 1, because node 0 was just visited.
				if (nextIndex == -1) {
					nextIndex = 1;
					direction = -direction;
				}
				if (nextIndex == path.size())
					return true;
				PathNode node1, node2;
				if (nextIndex != 0 && nextIndex != path.size() - 1) {
					node1 = (PathNode) path.elementAt(nextIndex);
					nextIndex += direction;
					node2 = (PathNode) path.elementAt(nextIndex);
					posX = node1.posX;
					posY = node1.posY;
				} else {
					node1 = (PathNode) path.elementAt(nextIndex);
					node2 = (PathNode) path.elementAt(nextIndex);
					nextIndex += direction;
					posX = node1.posX;
					posY = node1.posY;
				}
				if (node1.posX == node2.posX) {
					if (node1.posY > node2.posY)
						facing = 1;
					if (node1.posY < node2.posY)
						facing = 2;
				}
				if (node1.posY == node2.posY) {
					if (node1.posX > node2.posX)
						facing = 3;
					if (node1.posX < node2.posX)
						facing = 4;
				}
			}
			timer--;
			return false;
		} else
			return true;
	}
}
