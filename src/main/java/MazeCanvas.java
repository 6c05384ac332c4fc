/*
 * Runs the whole game on one full-screen canvas. paint switches on state to draw the splash, the
 * staged loading, the menus, guide, records, level select and the isometric maze. keyPressed
 * switches on the same state to move cursors, commit settings and move the player. Each paint call
 * is one frame, and stateTimer counts frames for timed screens and for the knock cooldown. In
 * play, a frame projects the board, updates the drones, queues wall, drone, player and goal tiles
 * into sprites, sorts them by screen y and draws them, then checks for detection, time-out and
 * reaching the goal. Unlock progress and best times live in bestTimes, which is loaded and saved
 * through SaveData.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Extends FullCanvas, so drawing covers the whole display and the soft keys arrive as ordinary key
 * codes. The clip resets and layouts throughout assume a 176×208 drawing area.
 */
public class MazeCanvas extends FullCanvas {

    /**
     * Only the two logos are loaded here, because the splash and loading screens draw them before
     * the staged loading in paint has run. If loading fails, the stack trace is printed and the
     * field stays null.
     */
    public MazeCanvas(MIDlet midlet) {
        this.midlet = midlet;
        try {
            mobileInternetLogo = Image.createImage("/image/mobileinternet.png");
            gameLogo = Image.createImage("/image/gameimage.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Breadth-first search from the drone to the player; visited cells are marked with 3.
    private Vector findPath(int droneIndex, int width, int height, byte[] maze) {
        // Works on a copy, so the visited mark 3 never reaches the live board. Only cells holding
        // 1 are entered, so walls (2) and empty cells (0) block the search. A cell index is row *
        // width + col, and the caller passes rowLength as width.
        byte[] map = new byte[width * height];
        for (int i = 0; i < width * height; i++) {
            map[i] = maze[i];
        }
        // nodes is the queue: elements are taken from the front and appended at the back. That
        // breadth-first order means the first time the player's cell is dequeued, its parent chain
        // is a shortest route in four-neighbour steps.
        Vector nodes = new Vector();
        Vector path = new Vector();
        boolean found = false;
        // The root node is the drone's current cell, and its null parent is what ends the path
        // walk-back below.
        PathNode node = new PathNode();
        node.posX = drones[droneIndex].posX;
        node.posY = drones[droneIndex].posY;
        node.parent = null;
        nodes.addElement(node);
        while (found == false && nodes.size() != 0) {
            node = (PathNode) nodes.elementAt(0);
            nodes.removeElementAt(0);

            // The target is read from the playerCol and playerRow fields at call time, not from a
            // parameter.
            if (node.posX == playerCol && node.posY == playerRow) {
                found = true;
            } else {

                // Each neighbour check keeps the flat index inside 0..width*height-1 before
                // reading map. Marking a cell 3 as it is queued means no cell is queued twice,
                // which bounds the queue by the number of floor cells.
                if ((node.posY - 1) * width + node.posX < width * height && (node.posY - 1) * width + node.posX >= 0) {
                    if (map[(node.posY - 1) * width + node.posX] == 1) {

                        map[(node.posY - 1) * width + node.posX] = 3;
                        PathNode next = new PathNode();
                        next.posX = node.posX;
                        next.posY = node.posY - 1;
                        next.parent = node;
                        nodes.addElement(next);

                    }
                }

                if ((node.posY + 1) * width + node.posX < width * height && (node.posY + 1) * width + node.posX >= 0) {
                    if (map[(node.posY + 1) * width + node.posX] == 1) {

                        map[(node.posY + 1) * width + node.posX] = 3;
                        PathNode next = new PathNode();
                        next.posX = node.posX;
                        next.posY = node.posY + 1;
                        next.parent = node;
                        nodes.addElement(next);

                    }
                }

                if (node.posY * width + node.posX + 1 < width * height && node.posY * width + node.posX + 1 >= 0) {
                    if (map[node.posY * width + node.posX + 1] == 1) {

                        map[node.posY * width + node.posX + 1] = 3;
                        PathNode next = new PathNode();
                        next.posX = node.posX + 1;
                        next.posY = node.posY;
                        next.parent = node;
                        nodes.addElement(next);

                    }
                }

                if (node.posY * width + node.posX - 1 < width * height && node.posY * width + node.posX - 1 >= 0) {
                    if (map[node.posY * width + node.posX - 1] == 1) {
                        map[node.posY * width + node.posX - 1] = 3;
                        PathNode next = new PathNode();
                        next.posX = node.posX - 1;
                        next.posY = node.posY;
                        next.parent = node;
                        nodes.addElement(next);
                    }
                }

            }
        }

        // An empty queue that never reached the player means there is no route through floor
        // cells. The caller then stores null in solutionPath.
        if (found == false) {
            return null;
        }

        // Walks parent links back from the player's node, so element 0 is the player's cell and
        // the last element is the drone's start. Example: with the drone at col 2 row 3, the
        // player at col 2 row 1 and floor at col 2 row 2, the result is [(2,1), (2,2), (2,3)].
        while (node.parent != null) {
            path.addElement(node);
            node = node.parent;
        }
        // After the loop, node is the root, so the drone's own cell is appended as the final
        // element.
        if (node.parent == null) {
            path.addElement(node);
        }

        return path;
    }

    /**
     * Board, sprite and HUD images, created in batches by the stateLoading branch of paint. Each
     * one is null until stateTimer reaches its batch.
     */
    Image floorImage;
    Image floorLeftImage;
    Image floorRightImage;
    Image blockFaceImage;
    Image blockLeftImage;
    Image blockRightImage;
    Image run1Image;
    Image run2Image;
    Image shadowImage;
    Image bug1Image;
    Image bug3Image;
    Image light10Image;
    Image light8Image;
    Image digitsImage;
    Image clockImage;
    Image timeSpaceImage;
    Image discoveryImage;
    Image wallPointerImage;
    Image endPointerImage;
    Image successImage;
    Image failureImage;
    Image dPointerImage;
    Image returnImage;
    Image keyImage;
    /**
     * Board dimensions with defaults that loadLevel overwrites. Cells are indexed row * rowLength
     * + col, and cellCount is how many bytes drawBoard walks.
     */
    int colCount = 7;
    int rowCount = 13;
    int rowLength = 13;
    int cellCount = 13 * 13;
    /**
     * Scratch values that drawBoard rewrites for every cell.
     */
    int cellCol;
    int cellRow;
    int cellScreenX;
    int cellScreenY;
    /**
     * Camera shift added to every projected position so the player stays in view. updateOffsets
     * sets it, and it keeps the previous frame's value whenever no clamp applies.
     */
    int offsetX;
    int offsetY;
    /**
     * The player's on-screen anchor for the current frame. The lose screen also uses it to place
     * the discovery image.
     */
    int drawX;
    int drawY;
    /**
     * Starting cell, replaced by loadLevel.
     */
    int playerCol = 5;
    int playerRow = 12;
    int boardX;
    int boardY;
    /**
     * Direction the player faces: 1 toward row−1, 2 toward row+1, 3 toward col−1, 4 toward col+1.
     * It picks the run sprite and decides which neighbour a knock tests.
     */
    byte moveDirection = 1;
    /**
     * Set by the knock key and cleared at the end of the next game frame, so exactly one frame
     * sees it.
     */
    boolean knocking = false;
    /**
     * Route from findPath for the lured drone, with element 0 at the player's cell. It holds null
     * when no route existed.
     */
    Vector solutionPath = new Vector();
    /**
     * Index of the lured drone, or −1. While luring is true, its slot holds a copy and
     * grabbedDrone keeps the original object.
     */
    int selectedDrone = -1;
    boolean luring = false;
    Hero grabbedDrone;
    boolean enabled = true;
    /**
     * Goal cell, and its projected screen position recomputed every frame.
     */
    int goalCol;
    int goalRow;
    int goalX;
    int goalY;
    /**
     * directGraphics wraps the current Graphics for mirrored drawing and is fetched again each
     * game frame. currentGraphics is the target that drawClipped draws on.
     */
    DirectGraphics directGraphics;
    Graphics currentGraphics;
    /**
     * While tiles are being queued, spriteCount is the next free slot. At draw time the last valid
     * entry sits at index spriteCount itself, so the sort and draw loops both run to spriteCount
     * inclusive. The array's capacity comes from the level data.
     */
    int spriteCount = 0;
    Tile[] sprites;
    /**
     * One byte per cell. 0 draws nothing, 1 is floor the player and the path search can enter, and
     * 2 is a wall drawn as a block.
     */
    byte[] board;
    Hero[] drones;
    MIDlet midlet;
    /**
     * Screen state, starting at the splash. stateLoadLevel builds a level in a single frame and
     * passes straight on to stateGame.
     */
    int state = 100;
    final int stateSplash = 100;
    final int stateIntro = 101;
    final int stateLoading = 102;
    final int stateMainMenu = 103;
    final int stateSoundMenu = 104;
    final int stateGuide = 105;
    final int stateRecords = 106;
    final int stateReserved = 107;
    final int stateLevelSelect = 108;
    final int stateOptions = 109;
    final int stateControls = 110;
    final int stateLoadLevel = 119;
    final int stateGame = 120;
    final int stateWin = 130;
    final int stateLose = 131;
    /**
     * Shared small system font for the guide, records and controls text.
     */
    static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Records whether the sound menu was opened from the main menu or from the in-game options, so
     * leaving it returns to the right screen.
     */
    boolean settingsFromMenu = true;
    /**
     * Frame counter for timed screens. In play, a negative value is the knock cooldown counting
     * back up to 0.
     */
    int stateTimer = 0;
    /**
     * One cursor shared by every menu. Each screen either sets it on entry or keeps the value it
     * arrives with, and moveCursor bounds it to that screen's range.
     */
    int menuIndex = 0;
    int selectedLevel = 0;
    /**
     * Slot 0 holds the highest unlocked level index (0–19). Slots 1–20 hold each level's best
     * completion time in milliseconds, where 0 means no record. SaveData.loadProgress replaces the
     * whole array at the end of loading.
     */
    int[] bestTimes = new int[21];
    /**
     * vibrationOption and effectsOption are the choices shown in the sound menu. vibrateOn and
     * playEffects are what play actually uses, and the choices are copied into them only on
     * confirm.
     */
    boolean vibrationOption = true;
    boolean vibrateOn = true;
    /**
     * Selected sound-menu row: 0 for effects, 1 for vibration.
     */
    int soundMenuRow = 0;
    boolean playEffects = true;
    boolean effectsOption = true;
    MusicPlayer sounds;
    Image mobileInternetLogo;
    Image gameLogo;
    Image backgroundTile;
    Image pointerImage;
    Image menuRectImage;
    Image startImage;
    Image setImage;
    Image helpImage;
    Image recordImage;
    Image exitImage;
    Image continueImage;

    /**
     * Projects the player's cell the same way drawBoard projects cells (x = 100 − row·16 + col·16,
     * y = row·8 + col·8), then sets the view shift. offsetX changes only when boardX leaves
     * 70..107, pulling the player back to the nearer edge. Example with the default row 12, col 5:
     * boardX = 100 − 192 + 80 + 10 = −2, which is below 70, so offsetX = 72.
     */
    private void updateOffsets() {
        boardX = 100 - playerRow * 16 + playerCol * 16 + 10;
        boardY = playerRow * 8 + playerCol * 8 - 8 * 3;
        if (boardX < 70) {
            offsetX = 70 - boardX;
        }
        if (boardX > 107) {
            offsetX = 107 - boardX;
        }
        // Example with row 12, col 5: boardY = 96 + 40 − 24 = 112 and playerRow is under 100, so
        // offsetY = 100 − 112 = −12.
        if (playerRow < 100) {
            offsetY = 100 - boardY;
        }
        if (playerRow > 108) {
            offsetY = 108 - boardY;
        }
    }

    /**
     * Draws floors and edge faces at once but only queues the wall pieces into sprites, because
     * walls must be depth-sorted together with the drones, player and goal. It must run after
     * updateOffsets, and before the drones are queued, since it fills sprites from spriteCount
     * onward.
     */
    private void drawBoard(Graphics graphics) {
        for (int i = 0; i < cellCount; i++) {
            cellCol = i % rowLength;
            cellRow = i / rowLength;
            // Isometric projection: each column step moves the cell 16 right and 8 down, and each
            // row step moves it 16 left and 8 down. Example: row 0 col 0 lands at (100 + offsetX,
            // offsetY), and row 1 col 0 at (84 + offsetX, 8 + offsetY).
            cellScreenX = 100 - cellRow * 16 + cellCol * 16 + offsetX;
            cellScreenY = cellRow * 8 + cellCol * 8 + offsetY;
            if (board[i] != 0) {
                graphics.drawImage(floorImage, cellScreenX, cellScreenY, 0);
                // A left edge face is drawn under the floor where the next row's cell is empty, or
                // along the last row where no neighbour exists. Testing cellRow first keeps i +
                // rowLength inside the board.
                if (cellRow < rowCount - 1) {
                    if (board[i + rowLength] == 0) {
                        graphics.drawImage(floorLeftImage, cellScreenX, cellScreenY + 8, 0);
                    }
                }
                if (cellRow == rowCount - 1) {
                    graphics.drawImage(floorLeftImage, cellScreenX, cellScreenY + 8, 0);
                }
                // A right edge face is drawn where the next column's cell is empty, or along the
                // last column. Testing cellCol first keeps i + 1 from reaching into the next row.
                if (cellCol < colCount - 1) {
                    if (board[i + 1] == 0) {
                        graphics.drawImage(floorRightImage, cellScreenX + 16, cellScreenY + 8, 0);
                    }
                }
                if (cellCol == colCount - 1) {
                    graphics.drawImage(floorRightImage, cellScreenX + 16, cellScreenY + 8, 0);
                }
                // A wall queues its top face 16 pixels up (kind 1). It also queues a left face
                // (kind 2) and a right face (kind 3), 8 pixels up, wherever the neighbour in that
                // direction is not also a wall, so faces hidden between adjacent walls are never
                // drawn.
                if (board[i] == 2) {
                    sprites[spriteCount] = new Tile(cellScreenX, cellScreenY - 16, (byte) 1);
                    spriteCount++;
                    if (i + rowLength < cellCount && board[i + rowLength] != 2) {
                        sprites[spriteCount] = new Tile(cellScreenX, cellScreenY - 8, (byte) 2);
                        spriteCount++;
                    }
                    if (cellRow == rowLength - 1) {
                        sprites[spriteCount] = new Tile(cellScreenX, cellScreenY - 8, (byte) 2);
                        spriteCount++;
                    }
                    if (i + 1 < cellCount && board[i + 1] != 2) {
                        sprites[spriteCount] = new Tile(cellScreenX + 16, cellScreenY - 8, (byte) 3);
                        spriteCount++;
                    }
                }
            }
        }
    }

    /**
     * Shows one aW×aH window of image, whose top-left inside the image is (aX, aY), at (x, y). The
     * clip hides the rest, and drawing the image shifted by (aX, aY) lines the window up. The clip
     * is reset to 176×208 afterwards. It draws on currentGraphics, so the game frame must set that
     * field before any call.
     */
    public void drawClipped(Image image, int x, int y, int aX, int aY, int aW, int aH, int anchor) {
        currentGraphics.setClip(x, y, aW, aH);
        currentGraphics.drawImage(image, x - aX, y - aY, anchor);
        currentGraphics.setClip(0, 0, 176, 208);
    }

    /**
     * digitsImage is a strip of 9×11 cells. A digit d from 1 to 9 sits at x = 9·(d − 1), and 0
     * sits in the tenth cell at x = 81. Example: 3 reads from x = 18, 0 from x = 81.
     */
    private void drawDigit(int x, int y, int digit) {
        if (digit == 0) {
            drawClipped(digitsImage, x, y, 9 * 9, 0, 9, 11, Graphics.TOP | Graphics.LEFT);
        } else {
            drawClipped(digitsImage, x, y, 9 * (digit - 1), 0, 9, 11, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the six characters of formatTime as three two-digit pairs at x 101/110, 126/135 and
     * 151/160, with separators at 120 and 145. Because formatTime advances the clock, calling this
     * exactly once per game frame is what makes the countdown run, at 100 ms per frame.
     */
    private void drawTimer(Graphics graphics) {
        String time = formatTime();
        graphics.drawImage(clockImage, 9 * 9, 8, 0);
        drawDigit(101, 12, Character.digit(time.charAt(0), 10));
        drawDigit(110, 12, Character.digit(time.charAt(1), 10));
        drawDigit(126, 12, Character.digit(time.charAt(2), 10));
        drawDigit(135, 12, Character.digit(time.charAt(3), 10));
        drawDigit(151, 12, Character.digit(time.charAt(4), 10));
        drawDigit(160, 12, Character.digit(time.charAt(5), 10));
        graphics.drawImage(timeSpaceImage, 120, 11, 0);
        graphics.drawImage(timeSpaceImage, 145, 11, 0);
    }

    /**
     * Returns minutes, seconds and a two-digit fraction as six digits, for example "015954". As a
     * side effect it ticks the clock: each call takes 100 ms off timeLeftMs and 6 off
     * timeFraction. Once timeLeftMs is 0 or less, it returns "000000" and leaves both counters
     * alone.
     */
    private String formatTime() {
        StringBuffer out = new StringBuffer();
        long minutes = 0;
        if (timeLeftMs > 0) {
            if (timeLeftMs >= 0) {
                timeLeftMs -= 100;
            }
            // Example from the full 120000 ms: the call leaves 119900, so totalSeconds is 119,
            // seconds 59 and minutes 1, which appends "01" and then "59".
            long totalSeconds = timeLeftMs / 1000;
            long seconds = totalSeconds % 60;
            minutes = totalSeconds / 60;

            if (minutes < 10) {
                out.append('0');
            }
            out.append(minutes);

            if (seconds < 10) {
                out.append('0');
            }
            out.append(seconds);

            // timeFraction runs 60, 54, …, 6, 0 over ten calls, the same ten calls that remove
            // 1000 ms, so the last pair counts down once per displayed second. At 0 it shows as
            // "00" and is then reset to 60. Any negative value is shown as 0.
            timeFraction -= 6;
            if (timeFraction < 10) {
                out.append('0');
            }

            if (timeFraction < 0) {
                timeFraction = 0;
            }

            out.append(timeFraction);

            if (timeFraction == 0) {
                timeFraction = 60;
            }

            return out.toString();
        } else {
            return "000000";
        }
    }
    /**
     * Countdown in milliseconds, two minutes by default and replaced by loadLevel. The win check
     * measures the time taken against a fixed 120000.
     */
    int timeLeftMs = 2 * 60 * 1000;
    /**
     * Sub-second counter shown as the last two digits of the timer.
     */
    int timeFraction = 60;

    /**
     * Draws the queued tiles in array order, by kind: 1, 2 and 3 are a wall's top, left and right
     * faces; 4 is the player; 7 is a drone; 8 is the goal. Kinds 4, 7 and 8 each get a shadow
     * first. The caller sorts beforehand so tiles lower on screen paint over higher ones.
     */
    private void drawSprites(Graphics graphics) {
        for (int i = 0; i <= spriteCount; i++) {
            switch (sprites[i].kind) {
                case 1:
                    graphics.drawImage(blockFaceImage, sprites[i].tileX, sprites[i].tileY, 0);
                    break;
                case 7:
                    graphics.drawImage(shadowImage, sprites[i].tileX + 7, sprites[i].tileY + 10 + 5, 0);
                    // The four drone facings share two images: facings 1 and 2 use bug3 and bug1
                    // as drawn, and facings 3 and 4 use the same images mirrored through
                    // DirectGraphics.
                    switch (drones[sprites[i].droneIndex].facing) {
                        case 1:
                            graphics.drawImage(bug3Image, sprites[i].tileX + 4, sprites[i].tileY - 14 + 2, 0);
                            break;
                        case 2:
                            graphics.drawImage(bug1Image, sprites[i].tileX + 4, sprites[i].tileY - 14 + 2, 0);
                            break;
                        case 3:
                            directGraphics.drawImage(bug3Image, sprites[i].tileX + 4, sprites[i].tileY - 14 + 2, 0, DirectGraphics.FLIP_HORIZONTAL);
                            break;
                        case 4:
                            directGraphics.drawImage(bug1Image, sprites[i].tileX + 4, sprites[i].tileY - 14 + 2, 0, DirectGraphics.FLIP_HORIZONTAL);
                            break;
                    }
                    break;
                case 2:
                    graphics.drawImage(blockLeftImage, sprites[i].tileX, sprites[i].tileY, 0);
                    break;
                case 3:
                    graphics.drawImage(blockRightImage, sprites[i].tileX, sprites[i].tileY, 0);
                    break;
                case 4:
                    graphics.drawImage(shadowImage, sprites[i].tileX - 2, sprites[i].tileY + 16 + 3, 0);
                    drawPlayerSprite(graphics, i);
                    break;
                case 8:
                    graphics.drawImage(shadowImage, sprites[i].tileX, sprites[i].tileY + 20, 0);
                    directGraphics.drawImage(endPointerImage, sprites[i].tileX, sprites[i].tileY, 0, 0);
                    break;
            }
        }
    }

    /**
     * Exchange sort over indices 0..spriteCount inclusive by ascending tileY, done in place; the
     * same array is returned. Drawing in this order lets a sprite further down the screen cover
     * one behind it. The work grows with the square of the tile count every frame.
     */
    private Tile[] sortSprites(Tile[] array) {
        for (int i = 0; i < spriteCount; i++) {
            for (int j = i + 1; j <= spriteCount; j++) {
                if (array[i].tileY > array[j].tileY) {
                    Tile temp = array[i];
                    array[i] = array[j];
                    array[j] = temp;
                }
            }
        }
        return array;
    }

    /**
     * Picks the running frame from moveDirection: row−1 uses run2 mirrored, row+1 uses run1, col−1
     * uses run2, and col+1 uses run1 mirrored. Each is drawn 10 pixels above the tile, and any
     * other value draws nothing.
     */
    private void drawPlayerSprite(Graphics graphics, int i) {
        switch (moveDirection) {
            case 1:
                directGraphics.drawImage(run2Image, sprites[i].tileX, sprites[i].tileY - 10, 0, DirectGraphics.FLIP_HORIZONTAL);
                break;
            case 2:
                directGraphics.drawImage(run1Image, sprites[i].tileX, sprites[i].tileY - 10, 0, 0);
                break;
            case 3:
                directGraphics.drawImage(run2Image, sprites[i].tileX, sprites[i].tileY - 10, 0, 0);
                break;
            case 4:
                directGraphics.drawImage(run1Image, sprites[i].tileX, sprites[i].tileY - 10, 0, DirectGraphics.FLIP_HORIZONTAL);
                break;
        }
    }

    /**
     * Copies a level's state into the canvas fields. Arrays are assigned by reference, so drone
     * replacement and tile queuing write into the LevelData's own board, sprites and drones
     * arrays. stateLoadLevel builds a new LevelData on every entry.
     */
    private void loadLevel(LevelData data) {
        board = data.board;
        rowCount = data.rowCount;
        colCount = data.colCount;
        rowLength = data.rowLength;
        cellCount = data.cellCount;
        playerCol = data.playerCol;
        playerRow = data.playerRow;
        moveDirection = data.moveDirection;
        knocking = data.knocking;
        luring = data.luring;
        selectedDrone = data.selectedDrone;
        goalCol = data.goalCol;
        goalRow = data.goalRow;
        spriteCount = data.spriteCount;
        sprites = data.sprites;
        drones = data.drones;
        timeFraction = data.timeFraction;
        timeLeftMs = data.timeLeftMs;
    }

    /**
     * Each call renders one frame of the current state and may change state. stateTimer counts the
     * calls. A state change made here only shows on the next call, so a transition frame still
     * displays what the old branch drew.
     */
    protected void paint(Graphics graphics) {
        switch (state) {
            case stateSplash:
                graphics.drawImage(mobileInternetLogo, 88, 88, Graphics.TOP | Graphics.HCENTER);
                // The splash lasts 21 frames. stateTimer is set to −1 so that the shared increment
                // below starts the next state at 0.
                if (stateTimer > 20) {
                    state = stateLoading;
                    stateTimer = -1;
                }
                stateTimer++;
                break;

            case stateLoading:
                graphics.drawImage(gameLogo, 0, 0, 0);
                // Image creation is spread over frames 2–5, and the bar is drawn before each batch
                // so progress is on screen while that batch loads. Frames 0 and 1 show an empty
                // bar.
                if (stateTimer <= 1) {
                    drawProgressBar(graphics, 0);
                }
                if (stateTimer == 2) {
                    drawProgressBar(graphics, 20);
                    try {
                        backgroundTile = Image.createImage("/image/blackground.png");
                        pointerImage = Image.createImage("/image/pointerimage.png");
                        menuRectImage = Image.createImage("/image/menurect.png");
                        startImage = Image.createImage("/image/startgame.png");
                        setImage = Image.createImage("/image/setgame.png");
                        helpImage = Image.createImage("/image/helpgame.png");
                        recordImage = Image.createImage("/image/recordgame.png");
                        exitImage = Image.createImage("/image/exitgame.png");
                        continueImage = Image.createImage("/image/continuegame.png");
                    } catch (Exception ex) {
                        System.out.println(ex.toString());
                    }
                }
                if (stateTimer == 3) {
                    drawProgressBar(graphics, 40);
                    try {
                        floorImage = Image.createImage("/image/floor.png");
                        floorLeftImage = Image.createImage("/image/floorleft.png");
                        floorRightImage = Image.createImage("/image/floorright.png");
                        blockFaceImage = Image.createImage("/image/blockface.png");
                        blockLeftImage = Image.createImage("/image/blockleft.png");
                        blockRightImage = Image.createImage("/image/blockright.png");
                        dPointerImage = Image.createImage("/image/dpointer.png");
                        returnImage = Image.createImage("/image/returnimage.png");
                        keyImage = Image.createImage("/image/keyimage.png");
                    } catch (Exception ex) {
                        System.out.println(ex.toString());
                    }
                }
                if (stateTimer == 4) {
                    drawProgressBar(graphics, 60);
                    try {
                        run1Image = Image.createImage("/image/run11.png");
                        run2Image = Image.createImage("/image/run21.png");
                        shadowImage = Image.createImage("/image/shadow.png");
                        bug1Image = Image.createImage("/image/bug1.png");
                        bug3Image = Image.createImage("/image/bug3.png");
                        light10Image = Image.createImage("/image/light10.png");
                        light8Image = Image.createImage("/image/light8.png");
                    } catch (Exception ex) {
                        System.out.println(ex.toString());
                    }
                }
                if (stateTimer == 5) {
                    drawProgressBar(graphics, 100);
                    try {
                        digitsImage = Image.createImage("/image/num2.png");
                        clockImage = Image.createImage("/image/clock.png");
                        timeSpaceImage = Image.createImage("/image/timespace.png");
                        discoveryImage = Image.createImage("/image/discovery.png");
                        wallPointerImage = Image.createImage("/image/wallpointer.png");
                        endPointerImage = Image.createImage("/image/endpointer.png");
                        successImage = Image.createImage("/image/successimage.png");
                        failureImage = Image.createImage("/image/failtureimage.png");
                        // Exceptions in this last batch, including the MusicPlayer setup, are
                        // swallowed without any output, unlike the earlier batches.
                        sounds = new MusicPlayer();
                    } catch (Exception ex) {
                    }
                }
                // At frame 6, saved progress replaces the default bestTimes before any menu reads
                // it.
                if (stateTimer >= 6) {
                    drawProgressBar(graphics, 100);
                    bestTimes = SaveData.loadProgress();
                    state = stateMainMenu;
                    stateTimer = -1;
                }
                stateTimer++;
                break;

            case stateMainMenu:
                drawBackground(graphics);
                graphics.drawImage(menuRectImage, 20, 19, 0);
                graphics.drawImage(startImage, 61, 30, 0);
                graphics.drawImage(setImage, 61, 30 + 24, 0);
                graphics.drawImage(helpImage, 61, 30 + 24 * 2, 0);
                graphics.drawImage(keyImage, 61, 30 + 24 * 3, 0);
                graphics.drawImage(recordImage, 61, 30 + 24 * 4, 0);
                graphics.drawImage(exitImage, 61, 30 + 24 * 5, 0);
                // Two pointers bracket the selected row. Rows are 24 pixels apart, so menuIndex
                // 0..5 puts the pointers at y 27, 51, 75, 99, 123 and 147.
                graphics.drawImage(pointerImage, 40, 40 + 24 * menuIndex - 13, 0);
                graphics.drawImage(pointerImage, 113, 40 + 24 * menuIndex - 13, 0);
                break;

            case stateSoundMenu:
                drawBackground(graphics);
                graphics.drawImage(menuRectImage, 20, 19, 0);
                // The selected row's heading is green and the other heading red. For each setting,
                // the active choice is drawn green and the other red, on either side of a shared
                // slash.
                if (soundMenuRow == 0) {
                    graphics.setColor(0, 255, 0);
                } else {
                    graphics.setColor(255, 0, 0);
                }
                graphics.drawString("Sound Effects", getWidth() / 2, getHeight() / 2 - 35, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("/", getWidth() / 2 - 5, getHeight() / 2 - 8, 0);
                if (effectsOption) {
                    graphics.setColor(255, 0, 0);
                    graphics.drawString("Off", getWidth() / 2 + 20 - 5, getHeight() / 2 - 8, 0);
                    graphics.setColor(0, 255, 0);
                    graphics.drawString("On", getWidth() / 2 - 20 - 5, getHeight() / 2 - 8, 0);
                } else {
                    graphics.setColor(255, 0, 0);
                    graphics.drawString("On", getWidth() / 2 - 20 - 5, getHeight() / 2 - 8, 0);
                    graphics.setColor(0, 255, 0);
                    graphics.drawString("Off", getWidth() / 2 + 20 - 5, getHeight() / 2 - 8, 0);
                }

                if (soundMenuRow == 0) {
                    graphics.setColor(255, 0, 0);
                } else {
                    graphics.setColor(0, 255, 0);
                }
                graphics.drawString("Vibration", getWidth() / 2, getHeight() / 2 + 10, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("/", getWidth() / 2 - 5, getHeight() / 2 + 28, 0);
                if (vibrationOption) {
                    graphics.setColor(255, 0, 0);
                    graphics.drawString("Off", getWidth() / 2 + 20 - 5, getHeight() / 2 + 28, 0);
                    graphics.setColor(0, 255, 0);
                    graphics.drawString("On", getWidth() / 2 - 20 - 5, getHeight() / 2 + 28, 0);
                } else {
                    graphics.setColor(255, 0, 0);
                    graphics.drawString("On", getWidth() / 2 - 20 - 5, getHeight() / 2 + 28, 0);
                    graphics.setColor(0, 255, 0);
                    graphics.drawString("Off", getWidth() / 2 + 20 - 5, getHeight() / 2 + 28, 0);
                }
                break;
            case stateGuide:
                drawBackground(graphics);
                graphics.drawImage(menuRectImage, 20, 19, 0);
                // The clip keeps the guide text inside the menu frame. menuIndex, bounded to 0..2
                // by keyPressed, picks one of three pages.
                graphics.setClip(0, 28, 176, 136);
                graphics.setColor(255, 255, 0);
                graphics.setFont(smallFont);
                switch (menuIndex) {
                    case 0:
                        graphics.drawString("Guide the art thief dressed ", 25, 30, 0);
                        graphics.drawString("in a strawberry suit away ", 25, 30 + 15, 0);
                        graphics.drawString("from the patrolling drones. ", 25, 30 + 15 * 2, 0);
                        graphics.drawString("The patrol drones have two ", 25, 30 + 15 * 3, 0);
                        graphics.drawString("sensor modes: Light Blue", 25, 30 + 15 * 4, 0);
                        graphics.drawString("and Dark Blue sensors. The", 25, 30 + 15 * 5, 0);
                        graphics.drawString("Light Blue sensor simulates", 25, 30 + 15 * 6, 0);
                        graphics.drawString("being caught. The game is ", 25, 30 + 15 * 7, 0);
                        graphics.drawString("over as soon as you are ", 25, 30 + 15 * 8, 0);
                        break;
                    case 1:
                        graphics.drawString("detected by this type of ", 25, 30, 0);
                        graphics.drawString("sensor. The Dark Blue ", 25, 30 + 15, 0);
                        graphics.drawString("sensor simulates being ", 25, 30 + 15 * 2, 0);
                        graphics.drawString("chased. The drone will pan ", 25, 30 + 15 * 3, 0);
                        graphics.drawString("areas more aggressively if ", 25, 30 + 15 * 4, 0);
                        graphics.drawString("you are detected by this ", 25, 30 + 15 * 5, 0);
                        graphics.drawString("type. Fool and draw the ", 25, 30 + 15 * 6, 0);
                        graphics.drawString("attention of the drones ", 25, 30 + 15 * 7, 0);
                        graphics.drawString("away from you by knocking '", 25, 30 + 15 * 8, 0);
                        break;
                    case 2:
                        graphics.drawString("on walls. Once you knock on ", 25, 30, 0);
                        graphics.drawString("a wall a yellow cube will ", 25, 30 + 15, 0);
                        graphics.drawString("appear above the art ", 25, 30 + 15 * 2, 0);
                        graphics.drawString("thief's head. You complete ", 25, 30 + 15 * 3, 0);
                        graphics.drawString("a level as soon as you ", 25, 30 + 15 * 4, 0);
                        graphics.drawString("reach the goal represented ", 25, 30 + 15 * 5, 0);
                        graphics.drawString("by a blue gemlike object. ", 25, 30 + 15 * 6, 0);
                        break;
                }
                graphics.setClip(0, 0, 176, 208);
                graphics.drawImage(dPointerImage, 82, 167, 0);
                break;
            case stateRecords:
                int scroll;
                graphics.setFont(smallFont);

                // Rows are 24 pixels apart starting at y 43, and each cursor step scrolls the list
                // by 24. With the cursor limit of 15, the twentieth row lands at 499 − 360 = 139,
                // inside the clip band 38..155.
                scroll = 0;
                if (menuIndex >= 0) {
                    scroll = menuIndex * 24;
                }

                drawBackground(graphics);
                graphics.setColor(255, 255, 0);
                graphics.setClip(0, 38, 176, 118);

                graphics.drawString("First Level", 25, 43 - scroll, 0);
                // Times are stored in milliseconds and shown as whole seconds. Slot k + 1 belongs
                // to level k.
                graphics.drawString(String.valueOf(bestTimes[1] / 1000) + "Seconds", 115, 43 - scroll, 0);

                graphics.drawString("Second Level", 25, 67 - scroll, 0);
                graphics.drawString(String.valueOf(bestTimes[2] / 1000) + "Seconds", 115, 67 - scroll, 0);

                graphics.drawString("Third Level", 25, 91 - scroll, 0);
                graphics.drawString(String.valueOf(bestTimes[3] / 1000) + "Seconds", 115, 91 - scroll, 0);

                graphics.drawString("Fourth Level", 25, 115 - scroll, 0);
                graphics.drawString(String.valueOf(bestTimes[4] / 1000) + "Seconds", 115, 115 - scroll, 0);

                graphics.drawString("Fifth Level", 25, 139 - scroll, 0);
                graphics.drawString(String.valueOf(bestTimes[5] / 1000) + "Seconds", 115, 139 - scroll, 0);

                graphics.drawString("Six Level", 25, 163 - scroll, 0);
                graphics.drawString(String.valueOf(bestTimes[6] / 1000) + "Seconds", 115, 163 - scroll, 0);

                graphics.drawString("Seventh Level", 25, 187 - scroll, 0);
                graphics.drawString(String.valueOf(bestTimes[7] / 1000) + "Seconds", 115, 187 - scroll, 0);

                graphics.drawString("Eighth Level", 25, 211 - scroll, 0);
                graphics.drawString(String.valueOf(bestTimes[8] / 1000) + "Seconds", 115, 211 - scroll, 0);

                graphics.drawString("Ninth Level", 25, 235 - scroll, 0);
                graphics.drawString(String.valueOf(bestTimes[9] / 1000) + "Seconds", 115, 235 - scroll, 0);

                graphics.drawString("Tenth Level", 25, 259 - scroll, 0);
                graphics.drawString(String.valueOf(bestTimes[10] / 1000) + "Seconds", 115, 259 - scroll, 0);

                graphics.drawString("Eleventh Level", 25, 283 - scroll, 0);
                graphics.drawString(String.valueOf(bestTimes[11] / 1000) + "Seconds", 115, 283 - scroll, 0);

                graphics.drawString("Twelfth Level", 25, 307 - scroll, 0);
                graphics.drawString(String.valueOf(bestTimes[12] / 1000) + "Seconds", 115, 307 - scroll, 0);

                graphics.drawString("Thirteenth Level", 25, 331 - scroll, 0);
                graphics.drawString(String.valueOf(bestTimes[13] / 1000) + "Seconds", 115, 331 - scroll, 0);

                graphics.drawString("Fourteenth Level", 25, 355 - scroll, 0);
                graphics.drawString(String.valueOf(bestTimes[14] / 1000) + "Seconds", 115, 355 - scroll, 0);

                graphics.drawString("Fifteenth Level", 25, 379 - scroll, 0);
                graphics.drawString(String.valueOf(bestTimes[15] / 1000) + "Seconds", 115, 379 - scroll, 0);

                graphics.drawString("Sixteenth Level", 25, 403 - scroll, 0);
                graphics.drawString(String.valueOf(bestTimes[16] / 1000) + "Seconds", 115, 403 - scroll, 0);

                graphics.drawString("Seventeenth Level", 25, 427 - scroll, 0);
                graphics.drawString(String.valueOf(bestTimes[17] / 1000) + "Seconds", 115, 427 - scroll, 0);

                graphics.drawString("Eighteenth Level", 25, 451 - scroll, 0);
                graphics.drawString(String.valueOf(bestTimes[18] / 1000) + "Seconds", 115, 451 - scroll, 0);

                graphics.drawString("Nineteenth Level", 25, 475 - scroll, 0);
                graphics.drawString(String.valueOf(bestTimes[19] / 1000) + "Seconds", 115, 475 - scroll, 0);

                graphics.drawString("Twentieth Level", 25, 499 - scroll, 0);
                graphics.drawString(String.valueOf(bestTimes[20] / 1000) + "Seconds", 115, 499 - scroll, 0);

                graphics.setClip(0, 0, 176, 208);
                graphics.drawImage(dPointerImage, 82, 167, 0);
                break;
            case stateLevelSelect:
                // The list scrolls only once the cursor passes row 4. Example: menuIndex 7 gives
                // an offset of 72, so the pointer sits at 40 + 168 − 72 = 136, inside the clip.
                int offset = 0;
                if (menuIndex > 4) {
                    offset = (menuIndex - 4) * 24;
                }

                drawBackground(graphics);
                graphics.drawImage(menuRectImage, 20, 19, 0);
                graphics.setClip(0, 28 + 10, 176, 118);
                graphics.setColor(203, 202, 202);
                graphics.drawString("First Level", 53, 43 - offset, 0);
                graphics.drawString("Second Level", 53, 67 - offset, 0);
                graphics.drawString("Third Level", 53, 91 - offset, 0);
                graphics.drawString("Fourth Level", 53, 115 - offset, 0);
                graphics.drawString("Fifth Level", 53, 139 - offset, 0);
                graphics.drawString("Six Level", 53, 163 - offset, 0);
                graphics.drawString("Seventh Level", 53, 187 - offset, 0);
                graphics.drawString("Eighth Level", 53, 211 - offset, 0);
                graphics.drawString("Ninth Level", 53, 235 - offset, 0);
                graphics.drawString("Tenth Level", 53, 259 - offset, 0);
                graphics.drawString("Eleventh Level", 53, 283 - offset, 0);
                graphics.drawString("Twelfth Level", 53, 307 - offset, 0);
                graphics.drawString("Thirteenth Level", 53, 331 - offset, 0);
                graphics.drawString("Fourteenth", 53, 355 - offset, 0);
                graphics.drawString("Fifteenth Level", 53, 379 - offset, 0);
                graphics.drawString("Sixteenth Level", 53, 403 - offset, 0);
                graphics.drawString("Seventeenth Level", 53, 427 - offset, 0);
                graphics.drawString("Eighteenth Level", 53, 451 - offset, 0);
                graphics.drawString("Nineteenth Level", 53, 475 - offset, 0);
                graphics.drawString("Twentieth Level", 53, 499 - offset, 0);

                // Unlocked levels are drawn again in white.
                graphics.setColor(255, 255, 255);
                // Level k is drawn white when bestTimes[0] ≥ k, the same bound keyPressed puts on
                // the cursor, so only white rows can be selected.
                if (bestTimes[0] >= 0) {
                    graphics.drawString("First Level", 53, 43 - offset, 0);
                }
                if (bestTimes[0] >= 1) {
                    graphics.drawString("Second Level", 53, 67 - offset, 0);
                }
                if (bestTimes[0] >= 2) {
                    graphics.drawString("Third Level", 53, 91 - offset, 0);
                }
                if (bestTimes[0] >= 3) {
                    graphics.drawString("Fourth Level", 53, 115 - offset, 0);
                }
                if (bestTimes[0] >= 4) {
                    graphics.drawString("Fifth Level", 53, 139 - offset, 0);
                }
                if (bestTimes[0] >= 5) {
                    graphics.drawString("Six Level", 53, 163 - offset, 0);
                }
                if (bestTimes[0] >= 6) {
                    graphics.drawString("Seventh Level", 53, 187 - offset, 0);
                }
                if (bestTimes[0] >= 7) {
                    graphics.drawString("Eighth Level", 53, 211 - offset, 0);
                }
                if (bestTimes[0] >= 8) {
                    graphics.drawString("Ninth Level", 53, 235 - offset, 0);
                }
                if (bestTimes[0] >= 9) {
                    graphics.drawString("Tenth Level", 53, 259 - offset, 0);
                }
                if (bestTimes[0] >= 10) {
                    graphics.drawString("Eleventh Level", 53, 283 - offset, 0);
                }
                if (bestTimes[0] >= 11) {
                    graphics.drawString("Twelfth Level", 53, 307 - offset, 0);
                }
                if (bestTimes[0] >= 12) {
                    graphics.drawString("Thirteenth Level", 53, 331 - offset, 0);
                }
                if (bestTimes[0] >= 13) {
                    graphics.drawString("Fourteenth", 53, 355 - offset, 0);
                }
                if (bestTimes[0] >= 14) {
                    graphics.drawString("Fifteenth Level", 53, 379 - offset, 0);
                }
                if (bestTimes[0] >= 15) {
                    graphics.drawString("Sixteenth Level", 53, 403 - offset, 0);
                }
                if (bestTimes[0] >= 16) {
                    graphics.drawString("Seventeenth Level", 53, 427 - offset, 0);
                }
                if (bestTimes[0] >= 17) {
                    graphics.drawString("Eighteenth Level", 53, 451 - offset, 0);
                }
                if (bestTimes[0] >= 18) {
                    graphics.drawString("Nineteenth Level", 53, 475 - offset, 0);
                }
                if (bestTimes[0] >= 19) {
                    graphics.drawString("Twentieth Level", 53, 499 - offset, 0);
                }

                // The pointer follows the same 24-pixel rows and the same scroll offset as the
                // level names.
                graphics.drawImage(pointerImage, 23, 40 + 24 * menuIndex - offset, 0);
                graphics.setClip(0, 0, 176, 208);
                graphics.drawImage(dPointerImage, 82, 167, 0);
                break;
            case stateOptions:
                drawBackground(graphics);
                graphics.drawImage(menuRectImage, 20, 19, 0);
                graphics.drawImage(continueImage, 61, 30 + 13, 0);
                graphics.drawImage(setImage, 61, 30 + 24 + 13, 0);
                graphics.drawImage(returnImage, 61, 30 + 24 * 2 + 13, 0);
                // The options rows sit 13 pixels lower than the main menu rows, so here the
                // pointer has no −13 shift.
                graphics.drawImage(pointerImage, 40, 40 + 24 * menuIndex, 0);
                graphics.drawImage(pointerImage, 113, 40 + 24 * menuIndex, 0);
                break;
            case stateControls:
                graphics.setFont(smallFont);
                drawBackground(graphics);
                graphics.drawImage(menuRectImage, 20, 19, 0);
                graphics.setClip(0, 28, 176, 136);
                graphics.setColor(255, 255, 0);
                graphics.drawString("left soft key:", 88, 60, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("confirm/menu", 88, 60 + 15, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("right soft key:return", 88, 100, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("navigation:move", 88, 125, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("no.key1:knock wall", 88, 150, Graphics.TOP | Graphics.HCENTER);
                graphics.setClip(0, 0, 176, 208);
                break;
            case stateLoadLevel:
                // Builds the selected level into a new LevelData and switches straight to play.
                // Nothing is drawn in this frame.
                LevelData data = new LevelData();
                switch (selectedLevel) {
                    case 0:
                        data.loadLevel0();
                        break;
                    case 1:
                        data.loadLevel1();
                        break;
                    case 2:
                        data.loadLevel2();
                        break;
                    case 3:
                        data.loadLevel3();
                        break;
                    case 4:
                        data.loadLevel4();
                        break;
                    case 5:
                        data.loadLevel5();
                        break;
                    case 6:
                        data.loadLevel6();
                        break;
                    case 7:
                        data.loadLevel7();
                        break;
                    case 8:
                        data.loadLevel8();
                        break;
                    case 9:
                        data.loadLevel9();
                        break;
                    case 10:
                        data.loadLevel10();
                        break;
                    case 11:
                        data.loadLevel11();
                        break;
                    case 12:
                        data.loadLevel12();
                        break;
                    case 13:
                        data.loadLevel13();
                        break;
                    case 14:
                        data.loadLevel14();
                        break;
                    case 15:
                        data.loadLevel15();
                        break;
                    case 16:
                        data.loadLevel16();
                        break;
                    case 17:
                        data.loadLevel17();
                        break;
                    case 18:
                        data.loadLevel18();
                        break;
                    case 19:
                        data.loadLevel19();
                        break;
                }
                loadLevel(data);
                state = stateGame;
                break;
            case stateGame:
                // DirectGraphics is fetched from this frame's Graphics before any mirrored
                // drawing. currentGraphics is stored for drawClipped, which drawTimer uses later
                // in the frame.
                directGraphics = DirectUtils.getDirectGraphics(graphics);

                drawBackground(graphics);

                currentGraphics = graphics;

                // The order matters. Offsets come first, then the board, whose wall tiles start
                // the sprite list; drones, player and goal are appended after that, before
                // sorting.
                updateOffsets();
                drawBoard(graphics);

                // The player's anchor is the projected cell lifted by the view offsets and moved
                // 10 pixels down.
                drawX = boardX + offsetX;
                drawY = boardY + offsetY + 10;

                for (int i = 0; i < drones.length; i++) {
                    // A knock near a drone replaces it with a copy that walks towards the player.
                    if (knocking == true) {
                        // Only the first drone for which isNearby reports true is grabbed, because
                        // luring is then set and later drones skip this block. The original object
                        // is kept in grabbedDrone, and a fresh Hero with the same level data,
                        // segment count, position, facing, move mode and timer takes its slot.
                        if (luring == false) {
                            if (drones[i].isNearby(playerCol, playerRow)) {
                                selectedDrone = i;
                                grabbedDrone = drones[i];
                                drones[i] = new Hero(drones[i].levelData, drones[i].segmentCount);
                                drones[i].posX = grabbedDrone.posX;
                                drones[i].posY = grabbedDrone.posY;
                                drones[i].facing = grabbedDrone.facing;
                                drones[i].moveMode = grabbedDrone.moveMode;
                                drones[i].timer = grabbedDrone.timer;
                                luring = true;
                            }
                        }
                    }
                    // While luring, the copy in the selected slot steps along solutionPath from
                    // the frame after the knock. All other drones, and the copy during the knock
                    // frame itself, keep their normal movement.
                    if (luring == true) {
                        if (knocking == false) {
                            if (selectedDrone == i) {
                                // When stepAlongPath returns true, the stashed original goes back
                                // into the slot. It was not updated while the copy walked, so the
                                // drone resumes where and as it was when it was grabbed.
                                if (drones[i].stepAlongPath(solutionPath)) {
                                    luring = false;
                                    drones[i] = grabbedDrone;
                                    selectedDrone = -1;
                                }
                            } else {
                                drones[i].updateMovement();
                            }
                        } else {
                            drones[i].updateMovement();
                        }
                    } else {
                        drones[i].updateMovement();
                    }

                    // discovered and doubting are recomputed every frame from the player's cell
                    // and the board. The checks after drawing turn them into a loss.
                    drones[i].discovered = drones[i].checkHitNear(playerCol, playerRow, board, rowLength, rowCount, colCount);
                    drones[i].doubting = drones[i].checkHitAtEdge(playerCol, playerRow, board, rowLength, rowCount, colCount);

                    // Drones use the board projection, raised 10 pixels so they stand on their
                    // cell.
                    drones[i].screenX = 100 - drones[i].posY * 16 + drones[i].posX * 16 + offsetX;
                    drones[i].screenY = drones[i].posY * 8 + drones[i].posX * 8 + offsetY - 8 - 2;
                    // The light image is positioned for each facing and then drawn below with the
                    // matching flip: facing 1 mirrored horizontally, 2 vertically, 3 unflipped and
                    // 4 both. This lets one image serve all four directions.
                    switch (drones[i].facing) {
                        case 1:
                            drones[i].lightX = drones[i].screenX + 16;
                            drones[i].lightY = drones[i].screenY - 69 + 16 + 4;
                            break;
                        case 2:
                            drones[i].lightX = drones[i].screenX - 142;
                            drones[i].lightY = drones[i].screenY + 8 + 20;
                            break;
                        case 3:
                            drones[i].lightX = drones[i].screenX - 142;
                            drones[i].lightY = drones[i].screenY - 69 + 16 + 4;
                            break;
                        case 4:
                            drones[i].lightX = drones[i].screenX + 16;
                            drones[i].lightY = drones[i].screenY + 8 + 20;
                            break;
                    }
                    // The drone tile carries its drone index so drawSprites can read that drone's
                    // facing when it picks the image.
                    sprites[spriteCount] = new Tile(drones[i].screenX, drones[i].screenY, (byte) 7);
                    sprites[spriteCount].droneIndex = i;
                    spriteCount++;

                    // Lights are drawn at once, before the sorted sprites, so every tile paints
                    // over them. light8 replaces light10 whenever the drone is doubting or has
                    // discovered the player.
                    switch (drones[i].facing) {
                        case 1:
                            if (drones[i].doubting == false && drones[i].discovered == false) {
                                directGraphics.drawImage(light10Image, drones[i].lightX, drones[i].lightY - 10, 0, DirectGraphics.FLIP_HORIZONTAL);
                            } else {
                                directGraphics.drawImage(light8Image, drones[i].lightX, drones[i].lightY - 10, 0, DirectGraphics.FLIP_HORIZONTAL);
                            }
                            break;
                        case 2:
                            if (drones[i].doubting == false && drones[i].discovered == false) {
                                directGraphics.drawImage(light10Image, drones[i].lightX, drones[i].lightY - 10, 0, DirectGraphics.FLIP_VERTICAL);
                            } else {
                                directGraphics.drawImage(light8Image, drones[i].lightX, drones[i].lightY - 10, 0, DirectGraphics.FLIP_VERTICAL);
                            }
                            break;
                        case 3:
                            if (drones[i].doubting == false && drones[i].discovered == false) {
                                directGraphics.drawImage(light10Image, drones[i].lightX, drones[i].lightY - 10, 0, 0);
                            } else {
                                directGraphics.drawImage(light8Image, drones[i].lightX, drones[i].lightY - 10, 0, 0);
                            }
                            break;
                        case 4:
                            if (drones[i].doubting == false && drones[i].discovered == false) {
                                directGraphics.drawImage(light10Image, drones[i].lightX, drones[i].lightY - 10, 0, DirectGraphics.FLIP_VERTICAL | DirectGraphics.FLIP_HORIZONTAL);
                            } else {
                                directGraphics.drawImage(light8Image, drones[i].lightX, drones[i].lightY - 10, 0, DirectGraphics.FLIP_VERTICAL | DirectGraphics.FLIP_HORIZONTAL);
                            }
                            break;
                    }
                }

                // The goal is projected like any cell, nudged 7 right and 16 up.
                goalX = 100 - goalRow * 16 + goalCol * 16 + offsetX + 7;
                goalY = goalRow * 8 + goalCol * 8 + offsetY - 8 * 2;

                // The player tile is appended with an increment but the goal tile is not. That
                // leaves spriteCount on the last valid index, as sortSprites and drawSprites
                // expect. Resetting spriteCount to 0 after drawing empties the list for the next
                // frame.
                sprites[spriteCount] = new Tile(drawX, drawY, (byte) 4);
                spriteCount++;
                sprites[spriteCount] = new Tile(goalX, goalY, (byte) 8);

                sprites = sortSprites(sprites);
                drawSprites(graphics);
                spriteCount = 0;
                drawTimer(graphics);

                // On the knock frame, an indicator is drawn above the player's head.
                if (knocking == true) {
                    graphics.drawImage(wallPointerImage, drawX + 5, drawY - 8 * 3, 0);
                }
                // The path is computed on the knock frame, after the grab above, from the copy's
                // position to the player's current cell. The lured drone follows it from the next
                // frame.
                if (knocking == true && luring == true) {
                    solutionPath = findPath(selectedDrone, rowLength, rowCount, board);
                }

                // Clearing here limits a knock to the one frame after the key press, whether or
                // not a drone was nearby.
                knocking = false;

                // A drone may be doubting for up to 10 frames in a row; the 11th sets the loss.
                // Any frame without doubting resets its count to 0. Discovery ends the frame at
                // once, skipping the time-out and goal checks.
                for (int i = 0; i < drones.length; i++) {
                    if (drones[i].doubting == true) {
                        drones[i].frame++;
                        if (drones[i].frame > 10) {
                            if (playEffects == true) {
                                SoundTask task = new SoundTask(sounds, 2);
                                Thread thread1 = new Thread(task);
                                // run() is called directly instead of start(), so the SoundTask
                                // executes on the thread running paint before the frame continues.
                                thread1.run();
                            }
                            state = stateLose;
                        }
                    }
                    if (drones[i].doubting == false) {
                        drones[i].frame = 0;
                    }

                    if (drones[i].discovered == true) {
                        if (playEffects == true) {
                            SoundTask task = new SoundTask(sounds, 0);
                            Thread thread1 = new Thread(task);
                            thread1.run();
                        }
                        state = stateLose;
                        return;
                    }
                }

                // The clock reaching 0 is a loss, with the same sound as discovery.
                if (timeLeftMs <= 0) {
                    if (playEffects == true) {
                        SoundTask task = new SoundTask(sounds, 0);
                        Thread thread1 = new Thread(task);
                        thread1.run();
                    }
                    state = stateLose;
                }
                if (playerCol == goalCol && playerRow == goalRow) {
                    if (playEffects == true) {
                        SoundTask task = new SoundTask(sounds, 1);
                        Thread thread1 = new Thread(task);
                        thread1.run();
                    }
                    // Finishing the highest unlocked level unlocks the next one, capped at index
                    // 19. Replaying an earlier level leaves the unlock as it is.
                    if (bestTimes[0] == selectedLevel) {
                        if (selectedLevel == 19) {
                            bestTimes[0] = selectedLevel;
                        } else {
                            bestTimes[0] = selectedLevel + 1;
                        }
                    }
                    // Time taken is measured against two minutes. Example: 83400 ms left gives
                    // 36600, shown as 36 seconds. It is stored and saved only if it beats the
                    // record or the slot is still 0.
                    int fullTime = 2 * 60 * 1000;
                    int timeTaken = fullTime - timeLeftMs;
                    if (bestTimes[selectedLevel + 1] > timeTaken || bestTimes[selectedLevel + 1] == 0) {
                        bestTimes[selectedLevel + 1] = timeTaken;
                        SaveData.saveProgress(bestTimes);
                    }
                    state = stateWin;
                }
                // Counts a knock cooldown back up toward 0. The knock key is only accepted at
                // exactly 0, so the −4 set by a knock blocks further knocks for four frames.
                if (stateTimer < 0) {
                    stateTimer++;
                }
                break;
            case stateWin:
                // Vibration is restarted every frame on this screen. Counting from whatever
                // stateTimer the game left (0, or a leftover knock cooldown), nothing is drawn up
                // to 20, the success image shows from 21 to 40, and the next frame returns to
                // level select with the timer restarting at 0.
                if (vibrateOn == true) {
                    DeviceControl.startVibra(100, 200);
                }
                if (stateTimer > 20) {
                    if (stateTimer > 20 && stateTimer <= 40) {
                        graphics.drawImage(successImage, 0, 0, 0);
                    } else {
                        stateTimer = -1;
                        state = stateLevelSelect;
                    }
                }
                stateTimer++;
                break;
            case stateLose:
                // Same timing as the win screen: the discovery image above the player up to frame
                // 20, then the failure image up to 40, then back to level select.
                if (vibrateOn == true) {
                    DeviceControl.startVibra(100, 200);
                }
                if (stateTimer <= 20) {
                    graphics.drawImage(discoveryImage, drawX, drawY - 34, 0);
                } else if (stateTimer > 20 && stateTimer <= 40) {
                    graphics.drawImage(failureImage, 0, 0, 0);
                } else {
                    stateTimer = -1;
                    state = stateLevelSelect;
                }
                stateTimer++;
                break;
        }
    }

    /**
     * Covers the screen with twelve copies of backgroundTile at 64-pixel steps, three across and
     * four down, from (0,0) to (128,192).
     */
    private void drawBackground(Graphics graphics) {
        graphics.drawImage(backgroundTile, 0, 0, 0);
        graphics.drawImage(backgroundTile, 64, 0, 0);
        graphics.drawImage(backgroundTile, 128, 0, 0);
        graphics.drawImage(backgroundTile, 0, 64, 0);
        graphics.drawImage(backgroundTile, 64, 64, 0);
        graphics.drawImage(backgroundTile, 128, 64, 0);
        graphics.drawImage(backgroundTile, 0, 128, 0);
        graphics.drawImage(backgroundTile, 64, 128, 0);
        graphics.drawImage(backgroundTile, 128, 128, 0);
        graphics.drawImage(backgroundTile, 0, 192, 0);
        graphics.drawImage(backgroundTile, 64, 192, 0);
        graphics.drawImage(backgroundTile, 128, 192, 0);
    }

    /**
     * Dispatches on state, like paint. Key codes −1 and −2 step up and down, −3 and −4 step left
     * and right, −6 confirms and −7 goes back, matching the soft key text on the controls screen.
     * In play, KEY_NUM1 knocks. Changes show on the next paint.
     */
    public void keyPressed(int keyCode) {
        switch (state) {
            // Any key skips ahead: from the splash to stateIntro, and from there to loading with
            // stateTimer at 1, one frame before the first image batch.
            case stateSplash:
                state = stateIntro;
                stateTimer = 1;
                break;
            case stateIntro:
                state = stateLoading;
                stateTimer = 1;
                break;
            case stateSoundMenu:
                switch (keyCode) {
                    // −7 leaves without applying, so playEffects and vibrateOn keep their values
                    // even though the displayed choices stay as toggled. −6 copies both choices
                    // into effect.
                    case -7:
                        state = settingsFromMenu ? stateMainMenu : stateOptions;
                        break;
                    case -6:
                        playEffects = effectsOption;
                        vibrateOn = vibrationOption;
                        state = settingsFromMenu ? stateMainMenu : stateOptions;
                        break;
                    // Left and right both flip the setting on the selected row.
                    case -4:
                        if (soundMenuRow == 0) {
                            effectsOption = !effectsOption;
                            break;
                        } else {
                            vibrationOption = !vibrationOption;
                            break;
                        }
                    case -3:
                        if (soundMenuRow == 0) {
                            effectsOption = !effectsOption;
                            break;
                        } else {
                            vibrationOption = !vibrationOption;
                            break;
                        }
                    // The two rows wrap, so up from row 0 goes to row 1 and down from row 1 goes
                    // to row 0.
                    case -1:
                        soundMenuRow--;
                        if (soundMenuRow < 0) {
                            soundMenuRow = 1;
                        }
                        break;
                    case -2:
                        soundMenuRow++;
                        if (soundMenuRow > 1) {
                            soundMenuRow = 0;
                        }
                        break;
                }
                break;
            case stateGuide:
                switch (keyCode) {
                    case -7:
                        // Going back puts the main-menu cursor on the row that opened this screen:
                        // 2 for the guide here, 4 for records below.
                        menuIndex = 2;
                        state = stateMainMenu;
                        break;
                    case -1:
                        moveCursor(0, 2, 0);
                        break;
                    case -2:
                        moveCursor(0, 2, 1);
                        break;
                }
                break;
            case stateRecords:
                switch (keyCode) {
                    case -7:
                        state = stateMainMenu;
                        menuIndex = 4;
                        break;
                    case -1:
                        moveCursor(0, 15, 0);
                        break;
                    case -2:
                        moveCursor(0, 15, 1);
                        break;
                }
                break;
            case stateLevelSelect:
                switch (keyCode) {
                    case -7:
                        state = stateMainMenu;
                        menuIndex = 0;
                        break;
                    case -6:
                        // The cursor row becomes the level index. menuIndex is reset so the
                        // in-game options menu opens on its first item.
                        selectedLevel = menuIndex;
                        state = stateLoadLevel;
                        menuIndex = 0;
                        break;
                    case -1:
                        // The cursor can reach only unlocked levels, capped at index 19. Example:
                        // with bestTimes[0] = 3 the cursor cycles through 0..3.
                        if (bestTimes[0] > 19) {
                            moveCursor(0, 19, 0);
                            break;
                        } else {
                            moveCursor(0, bestTimes[0], 0);
                            break;
                        }
                    case -2:
                        if (bestTimes[0] > 19) {
                            moveCursor(0, 19, 1);
                            break;
                        } else {
                            moveCursor(0, bestTimes[0], 1);
                            break;
                        }
                }
                break;
            case stateOptions:
                switch (keyCode) {
                    case -7:
                        // Going back from options resumes the game as it was left, without
                        // reloading.
                        state = stateGame;
                        break;
                    case -6:
                        activateOptionsItem();
                        break;
                    case -1:
                        moveCursor(0, 2, 0);
                        break;
                    case -2:
                        moveCursor(0, 2, 1);
                        break;
                }
                break;
            case stateControls:
                switch (keyCode) {
                    case -7:
                        state = stateMainMenu;
                        break;
                }
                break;
            case stateMainMenu:
                switch (keyCode) {
                    case -6:
                        activateMenuItem();
                        break;
                    case -1:
                        moveCursor(0, 5, 0);
                        break;
                    case -2:
                        moveCursor(0, 5, 1);
                        break;
                }
                break;
            case stateGame:
                switch (keyCode) {
                    case -6:
                        state = stateOptions;
                        break;
                    case -1:
                        // The player moves only into a cell holding 1, so walls and empty cells
                        // block. The row or column bound is checked first so the neighbour index
                        // stays on the board. moveDirection is set even when the move is blocked,
                        // which turns the player to face the wall pushed against, and that is what
                        // a knock then tests.
                        if (playerRow > 0) {
                            if (board[playerRow * rowLength + playerCol - rowLength] == 1) {
                                playerRow--;
                            }
                        }
                        moveDirection = 1;
                        break;
                    case -2:
                        if (playerRow < rowCount - 1) {
                            if (board[playerRow * rowLength + playerCol + rowLength] == 1) {
                                playerRow++;
                            }
                        }
                        moveDirection = 2;
                        break;
                    case -3:
                        if (playerCol > 0) {
                            if (board[playerRow * rowLength + playerCol - 1] == 1) {
                                playerCol--;
                            }
                        }
                        moveDirection = 3;
                        break;
                    case -4:
                        if (playerCol < colCount - 1) {
                            if (board[playerRow * rowLength + playerCol + 1] == 1) {
                                playerCol++;
                            }
                        }
                        moveDirection = 4;
                        break;
                    case KEY_NUM1:
                        // Knock on the wall the player is facing.
                        if (stateTimer == 0) {
                            if (knocking == false) {
                                if (luring == false) {
                                    switch (moveDirection) {
                                        case 1:
                                            if (playerRow - 1 >= 0) {
                                                if (board[(playerRow - 1) * rowLength + playerCol] == 2) {
                                                    if (playEffects == true) {
                                                        SoundTask task = new SoundTask(sounds, 3);
                                                        Thread thread1 = new Thread(task);
                                                        thread1.run();
                                                    }
                                                    knocking = true;
                                                }
                                            }
                                            break;
                                        case 2:
                                            if (playerRow + 1 < rowCount) {
                                                if (board[(playerRow + 1) * rowLength + playerCol] == 2) {
                                                    if (playEffects == true) {
                                                        SoundTask task = new SoundTask(sounds, 3);
                                                        Thread thread1 = new Thread(task);
                                                        thread1.run();
                                                    }
                                                    knocking = true;
                                                }
                                            }
                                            break;
                                        case 3:
                                            if (playerCol - 1 >= 0) {
                                                if (board[playerRow * rowLength + playerCol - 1] == 2) {
                                                    if (playEffects == true) {
                                                        SoundTask task = new SoundTask(sounds, 3);
                                                        Thread thread1 = new Thread(task);
                                                        thread1.run();
                                                    }
                                                    knocking = true;
                                                }
                                            }
                                            break;
                                        case 4:
                                            if (playerCol + 1 < colCount) {
                                                if (board[playerRow * rowLength + playerCol + 1] == 2) {
                                                    if (playEffects == true) {
                                                        SoundTask task = new SoundTask(sounds, 3);
                                                        Thread thread1 = new Thread(task);
                                                        thread1.run();
                                                    }
                                                    knocking = true;
                                                }
                                            }
                                            break;
                                    }
                                }
                            }
                            stateTimer = -4;
                        }
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * In-game options: 0 resumes play with the level state untouched, 1 opens the sound menu set
     * to return here, and 2 goes to the main menu with the cursor on its first item. The level is
     * rebuilt only when one is picked again from level select.
     */
    private void activateOptionsItem() {
        switch (menuIndex) {
            case 0:
                state = stateGame;
                break;
            case 1:
                settingsFromMenu = false;
                state = stateSoundMenu;
                break;
            case 2:
                menuIndex = 0;
                state = stateMainMenu;
                break;
        }
    }

    /**
     * Main menu rows 0..5 open level select, sound settings, the guide, controls or records, or
     * end the MIDlet through notifyDestroyed. The guide and records reset menuIndex because they
     * reuse it for paging and scrolling.
     */
    private void activateMenuItem() {
        switch (menuIndex) {
            case 0:
                state = stateLevelSelect;
                break;
            case 1:
                settingsFromMenu = true;
                state = stateSoundMenu;
                break;
            case 2:
                menuIndex = 0;
                state = stateGuide;
                break;
            case 3:
                state = stateControls;
                break;
            case 4:
                state = stateRecords;
                menuIndex = 0;
                break;
            case 5:
                midlet.notifyDestroyed();
                break;
        }
    }

    /**
     * Steps menuIndex within aFrom..aTo and wraps around. Direction 0 or 3 moves down one index
     * and wraps from aFrom to aTo; any other value moves up and wraps from aTo to aFrom. Example
     * on the main menu (0..5): up from 0 gives 5, and down from 5 gives 0.
     */
    private void moveCursor(int aFrom, int aTo, int aDir) {
        if (aDir == 0 || aDir == 3) {
            if (menuIndex > aFrom) {
                menuIndex--;
            } else {
                menuIndex = aTo;
            }
        } else {
            if (menuIndex < aTo) {
                menuIndex++;
            } else {
                menuIndex = aFrom;
            }
        }
    }

    /**
     * Draws a 100×10 outline centred horizontally, 50 pixels below the screen centre, and fills
     * progress pixels of it, so the percentages passed in map one to one onto pixels. On a 176×208
     * screen the bar starts at (38, 154).
     */
    void drawProgressBar(Graphics g, int progress) {
        g.setColor(0x000000);
        g.drawRect(getWidth() / 2 - 50, getHeight() / 2 + 50, 100, 10);
        g.setColor(0xFF0000);
        g.fillRect(getWidth() / 2 - 50, getHeight() / 2 + 50, progress, 10);
    }
}
