/*
 * Holds the game's shared static data: source rectangles into sprite images, frame lists for
 * animations, layout offsets, and the mutable settings the rest of the game reads and writes. A
 * six-int rectangle is source x, source y, width, height, then an x,y drawing offset, which is the
 * layout SpriteSheet.putFrame and drawFrame read. Four-int rectangles carry no offset and suit
 * SpriteSheet.drawRect, which reads only the first four. Frame lists walk a grid of equal cells in
 * the order they play.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public abstract class BaseCanvas extends FullCanvas
{
    public abstract void paint(Graphics g);

    public static final int[] areaARect = { 0, 0, 15, 37, 0, 0 };
    /**
     * Each destroyed variant carries its own drawing offset from the intact area's position; here
     * it is 1 right and 14 down.
     */
    public static final int[] areaADestroyedRect = { 0, 37, 10, 19, 1, 14 };
    public static final int[] areaBRect = { 0, 56, 8, 33, 0, 0 };
    public static final int[] areaBDestroyedRect = { 0, 89, 8, 33, 0, 0 };
    public static final int[] areaCRect = { 12, 30, 32, 46, 0, 0 };
    public static final int[] areaCDestroyedRect = { 15, 0, 32, 30, 0, 16 };
    public static final int[] areaDRect = { 8, 76, 33, 20, 0, 0 };
    public static final int[] areaDDestroyedRect = { 47, 0, 34, 34, 0, -14 };
    public static final int[] areaERect = { 44, 34, 14, 35, 0, 0 };
    public static final int[] areaEDestroyedRect = { 83, 50, 14, 11, 0, 25 };
    public static final int[] areaFRect = { 83, 37, 14, 13, 0, 0 };
    public static final int[] areaFDestroyedRect = { 58, 34, 16, 16, 0, -3 };
    public static final int[] areaGRect = { 58, 50, 20, 51, 0, 0 };
    public static final int[] areaGDestroyedRect = { 81, 0, 18, 37, 0, 14 };

    // Unused rectangle
    private static final int[] spareRect0 = { 78, 37, 5, 17, 0, 0 };

    public static final int[] areaHRect = { 78, 61, 21, 40, 0, 0 };
    public static final int[] areaHDestroyedRect = { 16, 96, 21, 26, 0, 14 };
    public static final int[] areaIRect = { 44, 69, 10, 37, 0, 0 };
    public static final int[] areaIDestroyedRect = { 44, 106, 10, 15, 0, 21 };
    public static final int[] areaJRect = { 54, 101, 21, 25, 0, 0 };
    public static final int[] areaJDestroyedRect = { 99, 0, 21, 53, 0, -28 };
    public static final int[] areaKRect = { 99, 88, 11, 29, 0, 0 };
    public static final int[] areaKDestroyedRect = { 110, 88, 11, 31, 0, -2 };
    public static final int[] areaHTowerRect = { 8, 96, 8, 25, 0, 0 };

    /**
     * Sixteen 32-pixel cells along one row, cell i at x 32*i.
     */
    public static final int[][] explosion2Frames = {
        { 0, 0, 32, 32, 0, 0},
        { 32, 0, 32, 32, 0, 0},
        { 64, 0, 32, 32, 0, 0},
        { 96, 0, 32, 32, 0, 0},
        { 128, 0, 32, 32, 0, 0},
        { 160, 0, 32, 32, 0, 0},
        { 192, 0, 32, 32, 0, 0},
        { 224, 0, 32, 32, 0, 0},
        { 256, 0, 32, 32, 0, 0},

        { 288, 0, 32, 32, 0, 0},
        { 320, 0, 32, 32, 0, 0},
        { 352, 0, 32, 32, 0, 0},
        { 384, 0, 32, 32, 0, 0},
        { 416, 0, 32, 32, 0, 0},
        { 448, 0, 32, 32, 0, 0},
        { 480, 0, 32, 32, 0, 0}
    };
    
    /**
     * Five 26-pixel cells at a 28-pixel pitch starting at x 1, leaving two-pixel gaps between
     * cells.
     */
    public static final int[][] castleFrames = {
        { 1, 1, 26, 25, 0, 0},
        { 29, 1, 26, 25, 0, 0},
        { 57, 1, 26, 25, 0, 0},
        { 85, 1, 26, 25, 0, 0},
        { 113, 1, 26, 25, 0, 0}
    };

    /**
     * Walks columns right to left (x 172, 115, 58, 1, pitch 57) and each column top to bottom (y
     * 1, 52, 103, pitch 51); there are eleven frames, so the last column stops after two.
     */
    public static final int[][] explosion1Frames = {
        { 172, 1, 56, 50, 0, 0},
        { 172, 52, 56, 50, 0, 0},
        { 172, 103, 56, 50, 0, 0},
        { 115, 1, 56, 50, 0, 0},
        { 115, 52, 56, 50, 0, 0},
        { 115, 103, 56, 50, 0, 0},
        { 58, 1, 56, 50, 0, 0},
        { 58, 52, 56, 50, 0, 0},
        { 58, 103, 56, 50, 0, 0},
        { 1, 1, 56, 50, 0, 0},
        { 1, 52, 56, 50, 0, 0}
    };

    /**
     * Seventeen 20-pixel cells along one row, cell i at x 20*i.
     */
    public static final int[][] fireFrames = {
        { 0, 0, 20, 20, 0, 0},
        { 20, 0, 20, 20, 0, 0},
        { 40, 0, 20, 20, 0, 0},
        { 60, 0, 20, 20, 0, 0},
        { 80, 0, 20, 20, 0, 0},
        { 100, 0, 20, 20, 0, 0},
        { 120, 0, 20, 20, 0, 0},
        { 140, 0, 20, 20, 0, 0},
        { 160, 0, 20, 20, 0, 0},
        { 180, 0, 20, 20, 0, 0},
        { 200, 0, 20, 20, 0, 0},
        { 220, 0, 20, 20, 0, 0},
        { 240, 0, 20, 20, 0, 0},
        { 260, 0, 20, 20, 0, 0},
        { 280, 0, 20, 20, 0, 0},
        { 300, 0, 20, 20, 0, 0},
        { 320, 0, 20, 20, 0, 0}
    };

    /**
     * Four ints each, so these rows can go to drawRect but not to putFrame, which reads six.
     */
    public static final int[][] cloudRects = {
        { 0, 0, 30, 15},
        { 0, 15, 31, 17},
        { 31, 0, 43, 21}
    };

    /**
     * The same eight 8-pixel cells as projectileFrames, listed in reverse, so this plays that strip
     * backwards.
     */
    public static final int[][] projectileLeftFrames = {
        { 56, 0, 8, 8, 0, 0},
        { 48, 0, 8, 8, 0, 0},
        { 40, 0, 8, 8, 0, 0},
        { 32, 0, 8, 8, 0, 0},
        { 24, 0, 8, 8, 0, 0},
        { 16, 0, 8, 8, 0, 0},
        { 8, 0, 8, 8, 0, 0},
        { 0, 0, 8, 8, 0, 0}
    };
    
    /**
     * Eight 8-pixel cells along row 0, cell i at x 8*i.
     */
    public static final int[][] projectileFrames = {
        { 0, 0, 8, 8, 0, 0},
        { 8, 0, 8, 8, 0, 0},
        { 16, 0, 8, 8, 0, 0},
        { 24, 0, 8, 8, 0, 0},
        { 32, 0, 8, 8, 0, 0},
        { 40, 0, 8, 8, 0, 0},
        { 48, 0, 8, 8, 0, 0},
        { 56, 0, 8, 8, 0, 0}
    };

    public static final int[] treeRect = { 10, 11, 20, 41, 0, 0 };
    /**
     * The -10,-11 offset places a 40x53 cell so it spans 10 pixels either side of the 20-wide
     * tree.
     */
    public static final int[] treeDestroyedRect = { 240, 53, 40, 53, -10, -11};

    /**
     * Twelve 40x53 cells, six per row: x 40 to 240 on row 0, then x 0 to 200 on row 53, continuing
     * up to treeDestroyedRect at 240,53.
     */
    public static final int[][] treeHitFrames = {
        { 40, 0, 40, 53, -10, -11},
        { 80, 0, 40, 53, -10, -11},
        { 120, 0, 40, 53, -10, -11},
        { 160, 0, 40, 53, -10, -11},
        { 200, 0, 40, 53, -10, -11},
        { 240, 0, 40, 53, -10, -11},
        { 0, 53, 40, 53, -10, -11},
        { 40, 53, 40, 53, -10, -11},
        { 80, 53, 40, 53, -10, -11},
        { 120, 53, 40, 53, -10, -11},
        { 160, 53, 40, 53, -10, -11},
        { 200, 53, 40, 53, -10, -11}
    };

    public static final int[] treeBurnedRect = { 9, 118, 20, 41, -1, 1};
    public static final int[] treeBurnedDestroyedRect = { 160, 159, 40, 53, -9, -12};

    /**
     * Nine cells continuing the same grid on rows 106 and 159; treeBurnedDestroyedRect at 160,159
     * follows the last one.
     */
    public static final int[][] treeHitBurnedFrames = {
        { 40, 106, 40, 53, -9, -12},
        { 80, 106, 40, 53, -9, -12},
        { 120, 106, 40, 53, -9, -12},
        { 160, 106, 40, 53, -9, -12},
        { 200, 106, 40, 53, -9, -12},
        { 0, 159, 40, 53, -9, -12},
        { 40, 159, 40, 53, -9, -12},
        { 80, 159, 40, 53, -9, -12},
        { 120, 159, 40, 53, -9, -12}
    };

    /**
     * Per instance and mutable, unlike the static tables around it; four ints per row.
     */
    public int[][] hitboxes = { { 120, 0, 6, 38 }, { 120, 38, 6, 31 } };

    /**
     * Six bytes, the three x,y pairs layout of Animation.offsets.
     */
    public static final byte[] treeOffsets = { 1, 16, -3, 7, 0, 0 };
    /**
     * The scaled values are cast to byte, so each must fit in -128 to 127 or it wraps.
     */
    public static final byte[] cloudHeights = { (byte)CatapultCanvas.scale(10), (byte)CatapultCanvas.scale(25) };

    /**
     * Eleven rows of six bytes, each row three x,y pairs in the Animation.offsets layout; the row
     * count matches areaPositions.
     */
    public static final byte[][] areaEffectOffsets = {
        { -2, 14, -5, 15, -18, -5 },
        { -2, 0, -2, 0, -18, -10 },
        { 8, 16, 2, 13, -7, 0 },
        { 8, -8, 2, -5, -10, -22 },
        { -2, -7, -4, -4, -17, -17 },
        { 0, 14, -3, 9, -16, -2 },
        { 0, 17, -2, 13, -17, 3 },
        { 3, 16, 0, 11, -12, 0 },
        { -4, 14, -4, 11, -18, 0 },
        { 2, -9, 0, -10, -14, -17 },
        { -3, 0, -3, 3, -15, -13 }
    };
    public static final byte[][] areaPositions = {
        { 40, -19 },
        { 0, 0 },
        { 8, -1 },
        { 40, 16 },
        { 54, 0 },
        { 75, 0 },
        { 0, 32 },
        { 8, 45 },
        { 38, 14 },
        { 54, 40 },
        { 75, 36 }
    };

    public final static int[][] menuLayout = {
        { 62, 76, 19, 15 },
        { 187, 76, 12, 15 },
        { 41, 91, 170, 14 },
        { 101, 81, 66, 10 }
    };

    public final static int[] towerFall = { 50, 40, -19 };

    public static final int[] angleLimits = { 11, 43, 1, 36 };
    public static final int[] powerLimits = { 103, 135, 110, 145 };
    public static final int[] speedLimits = { 167, 189 };
    public final static byte[] phaseTable = { 0, 2, 4, 7 };

    private static final byte[] spareBytes = { 1, -1, 1, -1 };

    public final static int[] pivotRect = { 0, 0, 5, 6 };
    private final static int[] spareRect1 = { 5, 0, 5, 6 };
    public final static int[] ropeRect = { 0, 6, 10, 41 };
    public final static int[] wheelRect = { 11, 54, 25, 19 };
    public final static int[] axleRect = { 11, 78, 19, 26 };
    public final static int[] leverRect = { 11, 10, 30, 16 };
    public final static int[] hookRect = { 11, 31, 28, 21 };
    private final static int[] spareRect2 = { 10, 0, 22, 9 };

    public static final int[] flagPoleRect = { 0, 47, 11, 14, 0, 0 };
    public static final int[] bannerRect = { 0, 196, 98, 48 };
    public static final int[] fullScreenRect = { 0, 0, 98, 98, 0, 0 };

    /**
     * Seven 98x98 cells, four per row; row 0 starts at x 98 because its first cell is the area
     * fullScreenRect covers.
     */
    public static final int[][] stoneFrames = {
        { 98, 0, 98, 98, 0, 0 },
        { 196, 0, 98, 98, 0, 0 },
        { 294, 0, 98, 98, 0, 0 },
        { 0, 98, 98, 98, 0, 0 },
        { 98, 98, 98, 98, 0, 0 },
        { 196, 98, 98, 98, 0, 0 },
        { 294, 98, 98, 98, 0, 0 }
    };

    public static final int[] arrowRect = { 0, 0, 26, 39 };
    public static final int[] crateRect = { 26, 0, 20, 57, 0, 0 };
    /**
     * Seven 20x57 cells along row 0 starting at x 46, right after crateRect (x 26, width 20).
     */
    public static final int[][] towerAFrames = {
        { 46, 0, 20, 57, 0, 0 },
        { 66, 0, 20, 57, 0, 0 },
        { 86, 0, 20, 57, 0, 0 },
        { 106, 0, 20, 57, 0, 0 },
        { 126, 0, 20, 57, 0, 0 },
        { 146, 0, 20, 57, 0, 0 },
        { 166, 0, 20, 57, 0, 0 }
    };

    /**
     * With the 48-pixel-high banner this is 208 - 48 - 2 = 158.
     */
    public static final int groundLevelY = 208 - bannerRect[3] - 2;
    /**
     * 158 - 98 + 39 = 99.
     */
    public static final int towerTopY = groundLevelY - fullScreenRect[3] + 39;
    /**
     * This is 168, so horizonY below is 168 - 18 = 150.
     */
    public static final int skyLineY = groundLevelY + 10;
    public static final int horizonY = skyLineY - 18;
    public static int score = 0;

    /**
     * Twenty-three packed 0xRRGGBB values; index 0 is black.
     */
    public static final int[] skyColors = { 0x000000, 0x993300, 0x9e4500, 0xa25900, 0xa76b00, 0xac7e00, 0xb19100, 0xb5a400, 0xbab700, 0xbfca00, 0xc3dd00, 0xc8f000,
            0xc9ff00, 0xb6ff00, 0xa3ff00, 0x91ff00, 0x7eff00, 0x6cff00, 0x5aff00, 0x46ff00, 0x34ff00, 0x22ff00, 0x0fff00 };

    /**
     * Static and not final from here on, so every reader sees one shared value, and a change made
     * anywhere persists until it is reassigned.
     */
    public static int gravity = 70;
    public static int windSpeed = 40;
    public static int currentLevel = 17;
    public static int maxPower = 75;
    public static int turnTime = 20;
    public static int shotsLeft = 3;
    public static int cannonAngle = 166;
    public static boolean soundEnabled = true;
    public static boolean paused = false;
    public static int levelTimer = 40;
    public static boolean musicEnabled = true;
    public static boolean debugMode = false;
    public static boolean vibrationEnabled = true;
    public static int frameRate = 30;
    /** The Renderer of the frame being painted. */
    public static Renderer screen;
    /** Half the ground length of the duel. */
    public static int scrollWidth = 240;
    /** The type of the shot in play: 0 stone, 1 fire. */
    public static int shotType = 0;
}
