/*
 * Simulates one person on the map, staff (team 0) or guest (team 1), as a queue of int[] commands
 * that tick runs each frame through processCommands: commands run from the front until one has to
 * wait, and each command may queue more. Route ops call executeGoMode or goToTile, which pick a
 * goal and hand start and goal to RoutePlanner.applyRoute; op 14 then walks the steps in hitList
 * through updateAi, and processClick decides what to do at the goal cell. Room visits run as ops
 * 24 to 30, driven by setWorkPhase and the work array, while seat work, reception and jumping run
 * in updateAttack, updateChase and updateAlert. The static controller, gameState, candidate lists
 * and scratch arrays are shared by every instance, so their contents hold only until the next call
 * that fills them. computeAction fills energyHistory, which addSprites and draw read for sprite
 * set, image, frame and offsets, and load reads the fields in exactly the order and widths save
 * writes them.
 */
package app.map;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.Vector;

import app.form.Avatar;
import app.form.GameScreen;
import app.model.Campaign;
import app.model.Country;
import app.model.Crop;
import app.model.Product;
import app.model.TenantData;
import app.model.Worker;
import game.GameController;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.FrameSet;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.Bits;
import ralrarex.android.util.StreamUtil;

/**
 * One actor on the map, staff (team 0) or guest (team 1), driven by a queue of int[] commands:
 * element 0 is the opcode and the rest are that opcode's arguments.
 */
public final class Building {
    /**
     * These statics are shared by every instance and must be set before processClick or
     * detachFromCell run. controller and gameState are dereferenced there without a null check.
     */
    public static GameController  controller;
    /**
     * Per room width (row index width - 1), the lower and upper x bounds in pixels, from the
     * room's left edge, of the range where people wait in line or pick an item spot. initTables
     * fills it from baseRanges as percent of (i + 1) * tileWidth and it is null until then; op 24
     * and setWorkPhase phases 0 and 9 index it by the room's width, so it needs a row for every
     * room width that can occur.
     */
    public static int[][]         ranges;
    /**
     * Per room width, the x offset from the room's left edge of the counter spot, filled by
     * initTables from baseCosts as percent of one tileWidth. setWorkPhase phases 9, 10 and 12 walk
     * people toward it or onto it when they leave a room through op 30.
     */
    public static int[]           colOffsets;
    /**
     * Set from UiManager.getInstance() in initState.
     */
    public static UiManager hud;
    /**
     * Set from GameState.getInstance() in initState, so every instance shares the humans list, the
     * pile cell and its stones, the tick counter and the points that gameState holds.
     */
    public static GameState gameState;

    public static final String[] roleNames = {"\u804c\u5458", "\u5ba2\u4eba"};
    /**
     * One name per action value 0 to 15, the same count as the rows of layoutOffsets, frameOffsets
     * and frameTimings that the action indexes.
     */
    public static final String[] actionNames = {"\u8d70\u8def", "\u5f97\u5230", "\u6b22\u4e50", "\u96f7\u5409", "\u7761\u7720",
            "DIG", "\u7eb8\u5c51", "\u4f20\u5355", "\u5236\u4f5c\u5de5\u827a\u54c1", "\u63a5\u5f85", "\u643a\u5e26",
            "\u98de\u543b", "\u5403\u996d", "\u9a91\u9a86\u9a7c", "\u54ac", "\u5403\u60ca"};

    /**
     * tileStep and the start and step values below only feed layoutOffsets while the class is
     * initialised; changing them at run time leaves that table as it was built.
     */
    public static int tileStep = 4;
    public static int startOffset = 16;
    public static int stepA = 6;
    public static int stepB = 6;
    public static int stepC = 6;
    public static int stepD = 6;

    // 每个动作的帧表
    public static final int[][] layoutOffsets = {
            { tileStep, tileStep * 2, tileStep * 3, tileStep * 4 },
            { 2, 14, 16 },
            { 6, 22, 28 },
            { 2, 14, 24 },
            { startOffset, startOffset + stepA * 1, startOffset + stepA * 2, startOffset + stepA * 3, startOffset + stepA * 4, startOffset + stepA * 5,
                    startOffset + stepA * 6, startOffset + stepA * 7, startOffset + stepA * 8 },
            { 10, 12, 18, 19 },
            { stepB * 1, stepB * 2, stepB * 2 + stepB / 2, stepB * 3, stepB * 4, stepB * 5, stepB * 5 + stepB / 2, stepB * 6 },
            { stepC * 1, stepC * 2, stepC * 2 + stepC / 2, stepC * 3, stepC * 4, stepC * 5, stepC * 5 + stepC / 2, stepC * 6 },
            { 6, 12 },
            { 2, 14, 16 },
            { tileStep, tileStep * 2, tileStep * 3, tileStep * 4 },
            { 2, 8, 26 },
            { stepD * 1, stepD * 2, stepD * 3, stepD * 4, stepD * 5, stepD * 6, stepD * 7 },
            { 1 },
            { 2, 5, 8 },
            { 2, 10, 12 }
    };

    // 开始/结束 帧偏移
    // There is one row per kind, and each row gives the base frame for team 0 and for team 1.
    public static final int[][] frameOffsets = {
            { 0, 2 },
            { 4, 6 },
            { 8, 10 },
            { 12, 14 },
            { 16, 16 },
            { 17, 17 },
            { 4, 6 },
            { 4, 6 },
            { 19, 19 },
            { 20, 20 },
            { 22, 22 },
            { 4, 6 },
            { 24, 25 },
            { 26, 26 },
            { 30, 30 },
            { 32, 34 },
    };

    /**
     * Sprite frame per animation zone, one row per action. Each row has as many entries as the
     * matching layoutOffsets row, whose entries are ascending tick thresholds ending with the
     * cycle length; findZoneIndex turns actionStep into a zone and computeFrame reads the frame
     * from here, so the two tables must keep equal row lengths. Example for action 1, thresholds
     * {2, 14, 16}: tick 20 wraps to 4, which is past 2 but not past 14, so zone 1 and frame
     * frameTimings[1][1] = 1.
     */
    public static final int[][] frameTimings = {{0, 1, 2, 3}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 1, 2, 1}, {1, 1, 0, 0, 1, 1, 0, 0}, {1, 1, 1, 0, 1, 1, 1, 0}, {0, 0}, {0, 1, 2}, {0, 1, 2, 3}, {0, 1, 2}, {0, 1, 2, 3, 2, 3, 2}, {0}, {0, 1, 2}, {0, 1, 2}};

    // Row 0 and row 1 of tierSteps supply the two bounds the held-item cycle interpolates
    // between in computeFrame.
    public static final int[][] tierSteps = {{8, 16, 24, 32}, {3, 6, 9, 12}};

    /**
     * Percent chance that executeGoMode draws its weighted pick from priorityTargets (type 1 rooms
     * with cleaning 1) instead of from all type 1 rooms, when both lists have rooms.
     */
    public static int maxEnergy = 40;

    /**
     * Scratch outputs of computeFrame, zeroed at its start and copied into energyHistory at its
     * end; being static, they are overwritten by the next person's call, so only energyHistory
     * keeps a person's values.
     */
    private static int eatTicks = 0;
    private static int flagsOut = 0;
    private static int offsetOut = 0;
    private static int paletteOut = 0;
    private static int modeOut = 0;
    private static int frameOut;

    /**
     * Added to a base frame according to facing: only facing 1 picks the second sprite of a pair,
     * and facings 0, 2 and 3 all pick the first.
     */
    private static final int[] dirSpriteIndex = {0, 1, 0, 0};
    /**
     * Offset, from the drawn position, of the overlay sprite that addSprites lays over a person in
     * action 4.
     */
    private static final int[] closeButtonOffset = {-7, -4};
    /**
     * Offsets of the arrow sprite of action 4 in addSprites, one row per arrow direction 0 to 3
     * that addSprites derives from the zone.
     */
    private static final int[][] arrowOffsets = {
            {-8, -12},
            {-8, -12},
            {-7, -13},
            {-7, -12}
    };
    /**
     * Hand positions of the tool drawn with action 5, indexed [worker category][frame]. Frames 0
     * to 2 are used when facing is not 1 and frames 3 to 5 when it is, so each category needs six
     * rows and a worker's category must stay within 0 to 3.
     */
    private static final int[][][] hitBoxes = {
            {{-8, -1}, {-7, -10}, {9, -12}, {7, -1}, {6, -10}, {-10, -12}},
            {{-9, -1}, {-8, -12}, {8, -14}, {8, -1}, {7, -12}, {-9, -14}},
            {{-9, 0}, {-6, -10}, {9, -11}, {8, 0}, {5, -10}, {-10, -11}},
            {{-9, -1}, {-8, -13}, {7, -14}, {8, -1}, {7, -13}, {-8, -14}}
    };
    /**
     * The first three rows have negative x and the last three positive x. badgeOffsets uses the
     * same six-row split.
     * Indexed by pose 0..5. Rows 0..2 sit left of the unit and rows 3..5 mirror them to the right.
     */
    private static final int[][] collisionBoxes = {
            {-19, -19},
            {-22, -15},
            {-20, -11},
            {17, -19},
            {23, -15},
            {20, -11}
    };
    /**
     * Offsets of the mark drawn with action 7, indexed by the pose slot 0 to 3 that draw derives
     * from the zone.
     */
    private static final int[][] markOffsets = {
            {3, -9},
            {3, -8},
            {-6, -9},
            {-6, -8}
    };
    /**
     * Offsets of the badge drawn with action 7, indexed by the badge pose 0 to 5 that draw derives
     * from the zone.
     */
    private static final int[][] badgeOffsets = {
            {-14, -23},
            {-23, -19},
            {-22, -11},
            {18, -23},
            {24, -16},
            {20, -10}
    };
    /**
     * Offsets of the three layered sprites that draw adds for staff in action 12: base, anchor and
     * seat.
     */
    private static final int[] baseOffset = {3, -8};
    private static final int[] anchorOffset = {-2, 0};
    private static final int[] seatOffset = {-2, -6};

    /**
     * Shared screen-coordinate scratch for addSprites and for the clip rectangle of a held load in
     * draw.
     */
    private static int[] pixelBuf = new int[2];
    private static int[] projectedPos = new int[2];
    private static Point3f pendingRequestA = new Point3f();
    private static Point3f pendingRequestB = new Point3f();
    /**
     * Ground point in screen coordinates for the shadow that addSprites draws under a level-4
     * guest in the air.
     */
    private static int[] groundPixelBuf = new int[2];
    /**
     * Scratch points for addSprites: one is the drawn position (position plus velocity), two is
     * the same spot dropped to the floor height of the person's row.
     */
    private static Point3f one = new Point3f();
    private static Point3f two = new Point3f();

    /**
     * Narrowest and widest crafting progress bar in pixels; draw maps the product's price 0 to 10
     * onto this span, so a price of 5 gives a 28-pixel bar.
     */
    private static final int[] doorTile = {18, 38};

    public static int nextId = 0;

    public static final String[] stateNames = {
            "FREE",
            "GO_HOME",
            "GO_ROCK",
            "GO_\u804c\u5de5\u4f4f\u5c4b",
            "MOVEONLY",
            "\u8fd0\u77f3\u5934",
            "\u83b7\u5f97\u77f3\u5934",
            "GO_\u5de5\u574a",
            "GO_\u98df\u5802"
    };

    /**
     * Candidate buckets shared by every instance and refilled by executeGoMode from its filtered
     * path list: type 1 rooms go to meleeTargets (and also priorityTargets when cleaning is 1),
     * built rooms with flag 1024 to eatQueue, types 2, 3, 5, 6 and 7 to restQueue, buyQueue,
     * siegeTargets, mineQueue and freeQueue, and every state 0 room also to craftQueue.
     */
    public static Vector meleeTargets = new Vector();
    public static Vector priorityTargets = new Vector();
    public static Vector eatQueue = new Vector();
    public static Vector restQueue = new Vector();
    public static Vector buyQueue = new Vector();
    public static Vector craftQueue = new Vector();
    public static Vector siegeTargets = new Vector();
    public static Vector mineQueue = new Vector();
    public static Vector freeQueue = new Vector();

    private static int eatHour = 13;
    /**
     * frameCount and frameStart are the two ends of the ramp zone that updateAi tests with
     * isInRange on row-0 cells whose count is 2 or 3, measured from the cell's left edge for count
     * 2 and mirrored from cellWidth for count 3.
     */
    private static int frameCount = 21;
    private static int restDuration = 4;
    /**
     * maxLevel and minLevel bound the ramp zone of row-0 cells whose count is 4 or 5, in the same
     * way frameStart and frameCount do for counts 2 and 3.
     */
    private static int maxLevel = 12;

    public static final float[] rageFactors = {2f, 2f, 4f, 1.5f, 0.6f, 0.4f};
    /**
     * There are six rows, one per rageFactors entry. Each row is a {low, high} pair with low not
     * above high.
     * Keep-mode chance range as {value at dayWeight 0, value at dayWeight 100} in percent, one row
     * per carried item count; from six items on the chance is 0.
     */
    private static final int[][] chanceRanges = { { 100, 100 }, { 40, 90 }, { 20, 80 }, { 10, 60 }, { 0, 35 },
            { 0, 10 } };
    public static final int[] moodLevels = {10, 35, 70, 95, 105};
    /**
     * rollRank draws a roll below the last entry, 105, and picks a rank shift from the first entry
     * the roll is under: -2, -1, 0, +1 or +2, with odds of 10, 25, 35, 25 and 10 out of 105.
     */
    public static final int[] fatigueLevels = {10, 35, 70, 95, 105};
    public static int[][] stayRanges = {{60, 90}, {38, 90}, {30, 90}, {30, 90}, {30, 90}};
    public static int[] stayChances = {30, 50, 30, 30, 30};
    private static int[] pairBuf = new int[2];
    private static int[] spreadCounts = new int[4];
    private static final float[] spreadRatios = {0.28F, 0.120000005F, 0.4F, 0.1F};
    private static int[] scoreSteps = {0, 250, 500, 750, 1000};
    private static int[] bounceCounts = new int[4];
    /**
     * Weights of the four skill samples that performTurn averages into the reception score; the
     * weighted sum is divided by their total, 1.0, so the score stays within the range of the
     * samples.
     */
    private static final float bounceOffsets[] = {
        0.4F, 0.05F, 0.05F, 0.5F
    };
    private static int[] splitCounts = new int[3];
    private static final float[] splitRatios = {0.4F, 0.1F, 0.5F};
    private static int[] blendCounts = new int[3];
    private static final float[] blendRatios = {0.4F, 0.1F, 0.5F};
    private static final int[][] rarityOdds = {{100, 0, 0, 0, 0, 0}, {50, 30, 20, 15, 10, 0}, {30, 20, 20, 20, 20, 20}};
    private static int[] rarityBuf = new int[Building.rarityOdds[0].length];
    private static final int[][] rewardItems = {{9, 0}, {6, 0}, {7, 0}, {7, 1}, {7, 2}, {11, 0}};
    private static final int[][] dropOdds = {{90, 10, 0, 0, 0, 0}, {50, 30, 10, 5, 0, 0}, {30, 20, 20, 20, 20, 0}};
    /**
     * Chance per thousand, indexed by timeType, that tryAddAction shows a speech line; 38 entries,
     * one per row of dialogLines, actionCosts and dialogIndexMap. Entry 34, the line level-4
     * guests may say on every tick, is 2, so at most about one tick in 500 starts it.
     */
    public static final int[] stockLimits = {1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000,
            1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 400, 400, 400, 1000, 200, 1000, 1000, 1000, 1000,
            1000, 500, 2, 1000, 300, 500};
    public static final int[] textWidths = {30, 22, 22, 22, 22, 12, 12, 22, 22, 22, 22, 12, 22, 22, 22, 22, 22, 22, 22, 22, 22,
            22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 12, 22, 22, 22, 22, 22};

    /**
     * Speech lines by timeType: row i holds the lines tryAddAction can pick for timeType i, 38
     * rows in all. Each row must be as long as row i of dialogIndexMap, because the same random
     * index picks the text drawn here and the pre-drawn label frame from that table.
     */
    public static final String[][] dialogLines = {{"\u56de\u4e0d\u53bb\u4e86\u2026"},
            {"\u65e9\u4e0a\u597d!", "\u65e9\u4e0a\u597d!", "\u65e9\u5b89", "\u8981\u52a0\u6cb9\u4e86"},
            {"\u4f60\u597d", "\u5df2\u7ecf\u4e2d\u5348\u4e86", "\u8981\u52a0\u6cb9\u4e86", "\u7761\u5f97\u771f\u597d"},
            {"\u4f60\u597d", "\u5982\u4f55", "\u6b22\u8fce\u5149\u4e34", "\u6b22\u8fce"},
            {"\u56de\u5bb6", "\u7ed3\u675f", "\u7d2f\u4e86"}, {"\u597d\u561e"}, {"\u597d\u54df"},
            {"\u563f~", "\u770b\u6211\u7684"}, {"\u62dc\u6258\u4e86", "\u8bf7\u591a\u5173\u7167", "\u62dc\u6258"},
            {"\u563f\u8428", "\u563f"}, {"\u54e6\u54df"}, {"\u55e8\u54df"},
            {"\u53bb\u7761\u89c9", "\u8981\u52a0\u6cb9\u4e86", "\u505a\u5f97\u597d"},
            {"\u665a\u5b89", "\u597d\u56f0\u2026", "\u660e\u5929\u89c1"}, {"\u81ea\u7531\u9009\u62e9\u4e2d"},
            {"\u8fd0\u77f3\u5934\u4e2d"}, {"\u91c7\u6398\u4e2d"}, {"\u8d2d\u7269\u4e2d"}, {"\u63a5\u5f85\u4e2d"},
            {"\u5236\u4f5c\u5de5\u827a\u54c1\u4e2d"}, {"\u5b66\u4e60\u4e2d"}, {"\u5403\u996d\u4e2d"},
            {"\u56de\u5bb6\u4e2d"},
            {"\u5c45\u7136!", "\u8fd9\u662f", "\u55ef\u55ef", "\u5c31\u662f\u8fd9\u4e2a!", "\u54c7!", "\u5475\u5475",
            "\u627e\u5230\u4e86!", "\u5c31\u8fd9\u4e2a\u5427"},
            {"\u5475", "\u54e6", "\u653e\u677e", "\u6b47\u4e00\u4e0b", "\u4f11\u606f\u4e2d",
            "\u88ab\u6cbb\u6108\u4e86\u2026"},
            {"\u5475", "\u54e6", "\u554a!", "\u539f\u6765\u5982\u6b64", "\u55ef\u55ef", "\u4e0d\u9519\u5462",
            "\u592a\u7f8e\u5999\u4e86!"},
            {"\u55ef\u55ef", "\u597d\u7f8e\u5473", "\u4e0d\u9519\u5462", "\u597d\u5403!", "\u5495\u53fd\u5495\u53fd"},
            {"\u6ee1\u8db3", "\u597d\u9ad8\u5174", "\u592a\u597d\u4e86", "\u83b7\u5f97\u4e86", "\u5514\u5475\u5475",
            "\u592a\u597d\u4e86"}, {"\u2026"}, {"\u54c8\u54c8"}, {"\u563f\u563f"}, {"\u5514\u5475\u5475"},
            {"\u597d\u75db!", "\u54e6\u54df", "\u554a~!", "\u5413\u4e86\u4e00\u8df3!", "\u554a"},
            {"\u6551\u6551\u6211!", "\u9003\u8dd1\u5427!"}, {"\u5475", "\u54d4", "\u54bb"},
            {"\u5475", "\u54d4", "\u54bb"},
            {"\u60a8\u597d!", "\u54c7\u54e6", "\u5f88\u671f\u5f85", "\u54e6", "\u597d\u4e45\u4e0d\u89c1\u4e86"},
            {"\u4f60\u597d!", "\u6211\u56de\u6765\u4e86", "\u52a0\u6cb9\u54e6!"}};

    // 每种场合可用的台词序号（dialogLines 展平后的下标）
    public static final int[][] dialogIndexMap = {
            {0},
            {1, 2, 3, 4},
            {5, 6, 4, 7},
            {5, 8, 9, 10},
            {11, 12, 13},
            {14},
            {15},
            {16, 17},
            {18, 19, 20},
            {21, 22},
            {23},
            {24},
            {25, 26, 27},
            {28, 29, 30},
            {31},
            {32},
            {33},
            {34},
            {35},
            {36},
            {37},
            {38},
            {39},
            {40, 41, 42, 43, 44, 45, 46, 47},
            {48, 49, 50, 51, 52, 53},
            {48, 49, 54, 55, 42, 56, 57},
            {42, 58, 56, 59, 60},
            {61, 62, 63, 64, 65, 66},
            {67},
            {68},
            {69},
            {70},
            {71, 72, 73, 74, 84},
            {85, 75},
            {76, 77, 78},
            {76, 77, 78},
            {87, 79, 80, 81, 82},
            {87, 83, 86},
    };

    /**
     * Per icon frame 0 to 5 handed to drawIcons: row 0 is the base sprite frame, row 1 is -1 when
     * the extra pair of sprites is left out, and row 2 is the clipPolygons set to draw, or -1 for
     * none.
     */
    public static final int iconLayout[][] = {
        {
            0, 1, 2, 2, 2, 2
        }, {
            -1, -1, 0, 0, 0, 0
        }, {
            -1, -1, 1, 2, 0, -1
        }
    };
    /**
     * Three sets of four corner offsets; drawIcons draws one corner piece at each, shifted left by
     * 24, or for even k by 19 at corners 0 and 3 and by 29 at corners 1 and 2.
     */
    public static final int clipPolygons[][][] = {
        {
            {
                -7, -10
            }, {
                55, -10
            }, {
                55, 21
            }, {
                -7, 21
            }
        }, {
            {
                -2, -2
            }, {
                51, -2
            }, {
                51, 13
            }, {
                -2, 13
            }
        }, {
            {
                -3, -4
            }, {
                51, -4
            }, {
                51, 15
            }, {
                -3, 15
            }
        }
    };


    private static Vector pendingArrivals = new Vector();
    private static Vector pendingDepartures = new Vector();
    private static int[] levelExp = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 110};
    public static final int[] ATTACK_DELAYS = {30, 80, 0};
    private static Vector levelCaps = new Vector();
    public static final int[][] speedSteps = {{15, 36}, {12, 72}, {10, 108}, {7, 144}};
    /**
     * Per-tick movement step used by stepToward, indexed by its speed argument, so speed must stay
     * within 0..5.
     * Used by index as step speeds in the movement code.
     */
    public static final float[] moodMultipliers = { 2.0F, 2.0F, 4.0F, 1.5F, 0.6F, 0.4F };
    /**
     * Per timeType, the value tryAddAction stores in element 2 of a speech effect; 38 entries like
     * stockLimits. performTurn also uses entry 3 minus 5, 17, as the delay of its reputation
     * popups.
     */
    public static final int[] actionCosts = { 30, 22, 22, 22, 22, 12, 12, 22, 22, 22, 22, 12, 22, 22, 22, 22, 22, 22,
            22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 12, 22, 22, 22, 22, 22 };
    public static int baseCount = 40;
    /**
     * Near end of the ramp zone of row-0 cells with count 2 or 3; see frameCount.
     */
    private static int frameStart = 13;
    /**
     * Near end of the ramp zone of row-0 cells with count 4 or 5; see maxLevel.
     */
    private static int minLevel = 4;
    /**
     * Scratch for the four skill samples that performTurn averages.
     */
    private static int skillSamples[] = new int[4];
    /**
     * Outcome weights of performTurn's first draw, one column per pickTable row: row 0 applies at
     * score 0, row 1 at 50 and row 2 at 100, with linear blending between neighbouring rows.
     */
    private static final int outcomeWeights[][] = {
        {
            100, 0, 0, 0, 0, 0
        }, {
            50, 30, 20, 15, 10, 0
        }, {
            30, 20, 20, 20, 20, 20
        }
    };
    /**
     * Scratch for the blended weights of performTurn; the static block sizes it to one slot per
     * outcome column.
     */
    private static int outcomeCounts[];
    /**
     * Action and level for each outcome of performTurn's first draw, passed straight to setAction.
     */
    private static final int pickTable[][] = {
        {
            9, 0
        }, {
            6, 0
        }, {
            7, 0
        }, {
            7, 1
        }, {
            7, 2
        }, {
            11, 0
        }
    };
    /**
     * Weights of performTurn's second draw, blended like outcomeWeights; the index drawn plus 1 is
     * the reputation the served guest gives.
     */
    private static final int rollTableB[][] = {
        {
            90, 10, 0, 0, 0, 0
        }, {
            50, 30, 10, 5, 0, 0
        }, {
            30, 20, 20, 20, 20, 0
        }
    };
    /**
     * Shared scratch list of findNearestEnemy, created in the static block.
     */
    private static Vector candidates;

    /**
     * Shared cell buffer handed to Sprite.create when updateAttack drops an item.
     */
    private static int[] hungerTicks = new int[2];

    /**
     * Shared scratch for the four values updateAttack averages into the hit score.
     */
    private static int[] actionCounters = new int[4];

    /**
     * Weights of those four values; the weighted sum is divided by their total, 0.9, so the score
     * stays within the range of the inputs.
     */
    private static final float[] hungerScales = { 0.28F, 0.120000005F, 0.4F, 0.1F };

    /**
     * Indexed by a worker's toolLevel, so that value must stay between 0 and 4.
     */
    private static int[] expThresholds = { 0, 250, 500, 750, 1000 };

    /**
     * Scratch for the three skill values computeAverage reads.
     */
    private static int[] giftCounters = new int[3];

    /**
     * Weights of computeAverage; they total 1.0.
     */
    private static final float[] giftWeights = { 0.4F, 0.1F, 0.5F };

    /**
     * Shared {taskType, weight} entries that chooseAction rebuilds on each call and draws from.
     */
    private static Vector dropTable = new Vector<>();

    /** Drop rate per mille and the upper bound it applies below. */
    public static final int[][] UPGRADE_TABLE = { { 15, 36 }, { 12, 72 }, { 10, 108 }, { 7, 144 } };

    /**
     * Counter spot per room width in percent of one tileWidth; initTables turns it into
     * colOffsets.
     */
    public static int[] baseCosts = {30, 50, 30, 30, 30};
    /**
     * Waiting range per room width in percent of that room's full width; initTables turns it into
     * ranges.
     */
    public static int[][] baseRanges = {{60, 90}, {38, 90}, {30, 90}, {30, 90}, {30, 90}};
    /**
     * Screen-position scratch for op 38's off-screen test.
     */
    private static int[] viewPos = new int[2];
    /**
     * Rank-shift thresholds of op 25, used the same way as fatigueLevels in rollRank: below 10
     * gives -2, below 35 -1, below 70 0, below 95 +1, and the rest +2.
     */
    public static final int[] rollThresholds = {10, 35, 70, 95, 105};
    private static final float[] weights = {0.4F, 0.1F, 0.5F};
    public static final int[][] levelTable = {{15, 36}, {12, 72}, {10, 108}, {7, 144}};

    /**
     * Index of the route step being walked: op 14 reads hitList and actions at this index and
     * advances it after each finished step. resetMotion and every route planning set it back to 0.
     */
    public int maxHealth;
    /**
     * Waypoint index inside the current updateAi layout. Most layouts set it back to 0 when they
     * finish, op 14 clears it when the next route step lies on another row, and route planning
     * clears it too.
     */
    public int attackPower;
    public int actionTimer;
    public int animFrame;
    public int expReward;
    public int cost;
    /**
     * Group id the guest came with; initState compares it with each held ticket's variant to hand
     * the guest that ticket.
     */
    public int ownerId;
    /**
     * clearCommands sets it to 0 unless it is -1, which it keeps.
     */
    public int animIndex;
    /**
     * Index into controller.workerList for staff and controller.customerList for guests; getWorker
     * and getCampaign read it without checking team, so callers check team first.
     */
    public int depth;
    /**
     * Identity compared by seats (excluded), targets (timers[1]), lines, queues and tickets;
     * firstFreeSerial finds the smallest one not in use.
     */
    public int unitId;
    /**
     * Palette handed through computeAction to computeFrame, which stores it in energyHistory[3],
     * the image index draw uses.
     */
    public int subState;
    /**
     * Tick count, wrapped to 0 when it reaches Integer.MAX_VALUE.
     */
    public int ticks;
    public int team;
    /**
     * 0 to 3, an index into dirSpriteIndex. tick sets 1 when the last step went toward larger x
     * and 2 toward smaller x, and keeps it when x did not change.
     */
    public int facing;
    /**
     * Current pose, 0 to 15: the row of layoutOffsets, frameOffsets and frameTimings used to
     * animate the person. It is set through setAction, op 1 or op 2.
     */
    public int action;
    /**
     * Ticks since the pose was set; findZoneIndex wraps it by the pose's cycle length to pick the
     * zone, and several ops time their steps with it.
     */
    public int actionStep;
    /**
     * Pose variant from setAction's second argument. Staff in action 4 get their task room's
     * rentRate instead; computeFrame, draw and addSprites read it for poses 3, 4 and 7.
     */
    public int level;
    public int moveSpeed;
    /**
     * Tick count that setAction never resets; updateChase, updateAlert and updateAi use it for
     * periodic checks every 20, every period and every 100 ticks.
     */
    public int animTimer;
    /**
     * Bit set: 1 hidden (addSprites skips the person), 2 animated (without it the pose stays on
     * its first zone), 4, 8 and 16 stages of the lift ride, 32 off duty, 64 keeps a lost floor
     * from starting a fall and makes a failed way home bring the person back, 512 gives a guest
     * the top shop score, 1024 hides the tool sprites and 128 hides a guest's spending icon.
     */
    public int flags;
    public int idleTimer;
    public int stepCount;
    /**
     * Room visit state of ops 25 to 30: work[1] items gained so far, work[2] items wanted, work[3]
     * length of the current phase in calls, work[4] the phase set by setWorkPhase and work[5] the
     * calls spent in it.
     */
    public int[] work = new int[6];
    /**
     * Copy of position taken at the start of update, before anything in that call moves the
     * person.
     */
    public Point3f inventory = new Point3f();
    public int[] anchorCell = new int[2];
    /**
     * Live effects as int[]: element 0 the effect type and element 1 its age, which starts
     * negative as a delay; draw shows an effect only from age 0 on, and tick ages and removes
     * them.
     */
    public Vector effects = new Vector();
    /**
     * Where draw last placed the sprite, in the canvas coordinates it was given.
     */
    public int[] lastPos = new int[2];
    /**
     * Commands as int[]: element 0 the op, the rest its arguments. processCommands runs them from
     * the front; appendCommand adds at the end and enqueueCommand(int[]) at the front.
     */
    public Vector commands = new Vector<>();
    /**
     * World position; settle sets y to tileHeight times the row, so y is the height above row 0's
     * floor. tick turns it into tilePos and screenPos.
     */
    public Point3f position = new Point3f();
    /**
     * Drawing offset that addSprites adds to position; update and isInRange set its y to -7 or
     * along a ramp, which moves only the sprite, not the person.
     */
    public Point3f velocity = new Point3f();
    /**
     * Working target point: walks, seat work and visit phases write the point to reach here, and
     * op 21 and the jump in updateAlert use it as the start point.
     */
    public Point3f curPos = new Point3f();
    /**
     * End point of op 21's six-step move and of a jump in updateAlert.
     */
    public Point3f aimPoint = new Point3f();
    /**
     * The last movement step; update zeroes it and tick sets facing from the sign of its x.
     */
    public Point3f aimPos = new Point3f();
    // 当前所在格 {列, 行}
    public int[] tilePos = new int[2];
    /**
     * Pixel position from MapView.posToPixel, refreshed each tick; effects and popups are placed
     * relative to it.
     */
    public int[] screenPos = new int[2];
    /**
     * screenPos as it was before the last tick refreshed it.
     */
    public int[] cellSize = new int[2];
    /**
     * Route steps {column, row}; actions holds the matching updateAi flags at the same index, and
     * maxHealth is the index being walked.
     */
    public Vector hitList = new Vector();
    public Vector actions = new Vector();
    // 目标格 {列, 行, 设施X, 设施槽, 是否点中}
    public int[] targetCell = new int[5];
    /**
     * computeFrame's output: [0] x offset, [1] y offset, [2] sprite set index, [3] image index,
     * [4] frame and [5] zone. addSprites and draw read it as last filled.
     */
    public int[] energyHistory = new int[6];
    /**
     * Items gained on the current room visit as {room type id, rank}; applyMove turns them into
     * money and clears them, and op 25 clears them when a visit starts.
     */
    public Vector history = new Vector();
    /**
     * Every item gained as {room type id, rank}; executeGoMode's search leaves out rooms whose
     * type id is already here and lowers the chance to keep searching as the list grows, and op 36
     * clears it.
     */
    public Vector items = new Vector();
    /**
     * Rooms visited as {column, row, type id, slot}, appended by onHitBy; blockCount is derived
     * from its last two entries, and op 36 clears it.
     */
    public Vector actionLog = new Vector();
    /**
     * Seat work state of applyAction, updateAttack and op 38: [0] phase (0 waiting, 1 walking to
     * the seat, 2 working, 3 fetching a loose item, 4 holding it), [1] calls since the last
     * applyAction, [2] seat 0 or 1, [3] set once the single retry for another room is used.
     */
    public int[] cooldowns = new int[4];
    /**
     * [1] the unit id being served or jumped at, or -1 (setSlot, performTurn); [2] idle calls
     * counted by updateChase and updateAlert; [3] calls into a jump. [0] is only set to 0 by
     * initState.
     */
    public int[] timers = new int[4];
    /**
     * Amount held between commands. Ops 38, 43 and 45 set it, and ops 38 and 44 bring it back to
     * zero once it is spent.
     * 0 means no popup or icon is drawn.
     */
    private int itemCode = 0;
    public int[] counters = new int[2];
    /**
     * Random 0 to 99 drawn once at creation; it spreads people over spots (visit phases 3 and 6,
     * the flag-2 waypoint jitter), picks their facing in phases 4 and 7, and with odd values
     * mirrors the last flag-1024 waypoint across the cell.
     */
    public int mode;
    /**
     * Count of consecutive visits on the same row, kept by onHitBy; from 2 on, executeGoMode's
     * search leaves out rooms on the person's own row.
     */
    public int blockCount;
    public int priority;
    public int phase;
    public int variant;
    public int slotValues[] = new int[6];
    public int info2;
    public int info3;
    public int info4;
    public int info5;
    public int info6;
    public int info7;
    /**
     * Receives MapView.pointToScreen's output for type 4 effects in draw.
     */
    private int[] cachedPosition = new int[2];
    /**
     * Calls op 23 still waits before the walk back into the cell.
     */
    public int waitTicks;
    public int timer;
    public int counter;
    /**
     * Step count of op 21, 0 to 6; queueGlide and resetMotion set it to 0.
     */
    public int lerpStep;
    /**
     * 1 when this guest holds a ticket, as set up in initState; 0 otherwise.
     */
    public int ticketState;
    /**
     * Id of the held ticket: applyMove looks it up by id in gameState.inventoryItems and op 13
     * indexes controller.ticketList with it.
     */
    public int ticketIndex;
    /**
     * 1 while processCommands runs a command and -1 after it.
     */
    public int processing;
    public int kind;
    public int layer;

    public Building() {

        this.effects = new Vector();
    }

    /**
     * Queues op 35, which holds the queue until canUseBuilding(4) returns true.
     */
    private void sendGreet() {
        appendCommand(new int[]{35});
    }

    /**
     * Queues op 36, the timed stay in a flag-0x1000 room.
     */
    private void sendWait() {
        appendCommand(new int[]{36});
    }

    /**
     * Staff get ensureCraft on their worker before op 39 starts updateHarvest.
     */
    private void sendDone() {
        if (team == 0) getWorker().ensureCraft();
        appendCommand(new int[]{39});
    }

    /**
     * Stops serving any guest first (performTurn(-1) stands the person still and clears
     * timers[1]), then queues op 40, reception.
     */
    private void sendLeave() {
        performTurn(-1, (Building) null);
        appendCommand(new int[]{40});
    }

    /**
     * Clears any jump target and stands the person still, then queues op 41, the watch for someone
     * to jump at.
     */
    private void sendClose() {
        setSlot(-1);
        appendCommand(new int[]{41});
    }

    /**
     * Queues op 44, which delivers or hands back the held load.
     */
    private void sendStop() {
        appendCommand(new int[]{44});
    }

    /**
     * Queues op 45, which takes stones from the pile or from a flag-0x8000 room.
     */
    private void sendStart() {
        appendCommand(new int[]{45});
    }

    /**
     * 到达目标格后按所在格的类型排入动作；目标已变化时重置并返回 false。
     */
    private boolean processClick() {
        // rc is the column and tc the row the person stands in now.
        int rc = this.tilePos[0];
        int tc = this.tilePos[1];
        boolean targetValid;
        // An index-2 value of -1 marks a target with no facility, so only the cell coordinates
        // must still match. Otherwise the unit now in that cell must also carry the stored floor
        // and slotIndex, so a target whose unit changed since the order fails.
        if (this.targetCell[2] == -1) {
            targetValid = (this.targetCell[0] == rc && this.targetCell[1] == tc);
        } else {
            // tileGrid is indexed [row][column], so tilePos[1] comes first.
            Tenant mon = controller.tileGrid[tc][rc].getTenant();
            targetValid = (mon != null && this.targetCell[0] == rc && this.targetCell[1] == tc
                    && this.targetCell[2] == mon.floor && this.targetCell[3] == mon.slotIndex);
        }

        if (!targetValid) {
            resetState();
            return false;
        }

        // wd stays null when the cell has no room, so the flag test below treats a bare cell as a
        // place that is not a source.
        Tenant wo = currentCell();
        TenantData wd = null;
        if (wo != null) wd = wo.getRoomType();

        Worker side = null;
        if (this.team == 0) side = getWorker();

        // Staff on task 1 carry stones: at a source (a flag-0x8000 room or the pile) with empty
        // hands they load up, and anywhere else with a load they unload.
        if (side != null && side.taskType == 1) {
            int getRes = getHeldAmount();
            if (wd != null && ralrarex.android.util.Bits.has(wd.flags, 0x8000)) {
                if (getRes == 0) {
                    // Empty-handed at a source: stand at mid cell at depth 7, face 2, play one
                    // pose-3 cycle with speech 9, then take stones (op 45) and route with mode 5
                    // to a site that needs them. queueHold(9) queues op 7, a speech line of
                    // timeType 9, which waits for nothing.
                    queueSkill(MapView.cellWidth / 2, 7);
                    queueIdle();
                    queueMove(3, 0);
                    queueHold(9);
                    // enqueueCommand(int) appends an op 0 wait; layoutOffsets[3] ends at 24, so
                    // the command after it runs on the 24th call.
                    enqueueCommand(layoutOffsets[3][layoutOffsets[3].length - 1]);
                    queueMove(0, 0);
                    sendStart();
                    sendUse(5);
                } else {
                    // Already loaded while this room needs no attention and work is pending
                    // elsewhere: route on at once with mode 5 instead of unloading here.
                    if (wo != null && !wo.isBusy() && Tenant.hasPendingTasks()) {
                        sendUse(5);
                        return true;
                    }
                    // Unload: stand at three quarters of the cell at depth rowGap - 2, pose 3
                    // level 2, deliver (op 44) 17 calls in, then let the remaining 7 calls of the
                    // 24-call cycle play before standing up and choosing the next task (op 42).
                    queueSkill(MapView.cellWidth * 75 / 100, MapView.rowGap - 2);
                    queueIdle();
                    queueMove(3, 2);
                    queueHold(7);
                    enqueueCommand(17);
                    sendStop();
                    enqueueCommand(layoutOffsets[3][layoutOffsets[3].length - 1] - 17);
                    queueMove(0, 0);
                    queueChooseAction();
                }
            } else {
                // The pile cell counts as a source just like a flag-0x8000 room.
                if (this.tilePos[0] == gameState.pileCell[0] && this.tilePos[1] == gameState.pileCell[1]) {
                    queueSkill(MapView.cellWidth / 2, 7);
                    queueIdle();
                    queueMove(3, 0);
                    queueHold(9);
                    enqueueCommand(layoutOffsets[3][layoutOffsets[3].length - 1]);
                    queueMove(0, 0);
                    sendStart();
                    sendUse(5);
                } else {
                    // Not at a source and nothing held: there is nothing to do here, so the person
                    // replans.
                    if (getRes <= 0) {
                        resetState();
                        return false;
                    }
                    if (wo != null && !wo.isBusy() && Tenant.hasPendingTasks()) {
                        sendUse(5);
                        return true;
                    }
                    queueSkill(MapView.cellWidth * 75 / 100, MapView.rowGap - 2);
                    // Op 49 checks again for pending work elsewhere; when there is none it ends
                    // this call, and the commands behind it run on the next one.
                    appendCommand(new int[]{49});
                    queueHold(8);
                    queueIdle();
                    queueMove(3, 2);
                    enqueueCommand(layoutOffsets[3][layoutOffsets[3].length - 1]);
                    queueMove(0, 0);
                    sendStop();
                    queueChooseAction();
                }
            }
        } else if (side != null && side.taskType == 4) {
            queueRandomMove();
            sendLeave();
        } else if (this.team == 1 && getCampaign().level == 4) {
            queueRandomMove();
            sendClose();
        } else if (side != null && side.taskType == 5) {
            appendCommand(new int[]{34});
            queueMove(8, 0);
            sendDone();
        } else {
            Tenant occ = currentCell();
            if (occ == null) {
                resetState();
            } else if (this.targetCell[4] != 0) {
                TenantData wo2d = occ.getRoomType();

                if (this.team == 1) {
                    getCampaign().applyChoice(1, wo2d.id);
                }

                // Flag-0x1000 rooms: the person is marked off duty (flag 32), its pose frozen (op
                // 6 clears flag 2) for 12 calls, then animated again in pose 4 and kept there by
                // op 36.
                if (ralrarex.android.util.Bits.has(wo2d.flags, 0x1000)) {
                    this.flags = ralrarex.android.util.Bits.set(this.flags, 32);
                    appendCommand(new int[]{6, 2});
                    enqueueCommand(12);
                    appendCommand(new int[]{5, 2});
                    queueMove(4, 0);
                    sendWait();
                } else if (ralrarex.android.util.Bits.has(wo2d.flags, 0x800)) {
                    applyAction(0, occ);
                    appendCommand(new int[]{37});
                } else if (occ.attachedA.size() != 0 || occ.attachedB.size() >= 4) {
                    appendCommand(new int[]{24});
                } else {
                    queueGuard();
                }
            }
        }
        // Returning true lets op 14 drop itself, so the commands queued here start in the same
        // call.
        return true;
    }

    /**
     * Takes the person off its cell and queues op 12, which waits 100 calls and brings it back
     * through startReturning; flag 64 is cleared so update can start a fall again, flag 2 animates
     * it and speech 0 is offered.
     */
    private void applyDefault() {
        detachFromCell();
        appendCommand(new int[]{12, 0});
        this.flags = ralrarex.android.util.Bits.clear(this.flags, 64);
        this.flags = ralrarex.android.util.Bits.set(this.flags, 2);
        tryAddAction(0, 0);
    }

    /**
     * 断开与所在格的所有关联，并清除命令队列与状态标志。
     */
    public final void detachFromCell() {
        // 清除命令队列
        clearCommands();
        setAction(0, 0);
        // 0x1D sets bits 1, 4, 8 and 16, hiding the person (addSprites skips flag 1); bits 2 and
        // 32 are then cleared, so the pose stops animating and the person counts as on duty.
        this.flags = ralrarex.android.util.Bits.set(this.flags, 0x1D);
        this.flags = ralrarex.android.util.Bits.clear(this.flags, 2);
        this.flags = ralrarex.android.util.Bits.clear(this.flags, 32);
        // 从所在格的列表中移除
        if (tilePos[0] >= 0 && tilePos[0] < controller.tileGrid[0].length
                && tilePos[1] >= 0 && tilePos[1] < controller.tileGrid.length) {
            // The person is removed from every list of the room at its cell: the waiting line
            // (attachedA), the people inside (attachedB) and the exit line (attachedC).
            Tenant occ = controller.tileGrid[tilePos[1]][tilePos[0]].getTenant();
            if (occ != null) {
                occ.attachedA.removeElement(this);
                occ.attachedB.removeElement(this);
                occ.attachedC.removeElement(this);

                // Only flag-0x40 rooms keep a sublet queue, the lift line that ops 22 and 23 use.
                if (ralrarex.android.util.Bits.has(occ.getRoomType().flags, 0x40) && occ.sublet != null) {
                    occ.sublet.queue.removeElement(this);
                }
                detachFromUnit(occ);
            }
        }
        // getWorker is called only for team 0 here, as in processClick and sendDone.
        if (this.team == 0) getWorker().setTaskType(0);
        // The itemCode refund happens at most once, because itemCode is zeroed in the same step
        // that subtracts w points; for example, w = 3 calls addPoints(-3). If getHeldAmount returns
        // 0 or less, itemCode stays set and a later detach tries again.
        if (itemCode != 0) {
            int w = getHeldAmount();
            if (w > 0) {
                itemCode = 0;
                gameState.addPoints(-w);
            }
        }
    }

    /**
     * 获取当前所在格的 Tenant，越界时返回 null。
     */
    private Tenant currentCell() {
        if (tilePos[0] < 0 || tilePos[0] >= controller.tileGrid[0].length
                || tilePos[1] < 0 || tilePos[1] >= controller.tileGrid.length) {
            return null;
        }
        return controller.tileGrid[tilePos[1]][tilePos[0]].getTenant();
    }

    /**
     * True when the cell lies inside tileGrid, by the same bounds test as currentCell.
     */
    private boolean isValidCell(int col, int row) {
        return col >= 0 && col < controller.tileGrid[0].length && row >= 0 && row < controller.tileGrid.length;
    }

    /**
     * 计算等级：基础技能映射到 1~6，再加 -2~+2 的随机偏移。
     */
    private int rollRank() {
        int base = computeScore();
        // Roll 0 to 104 for the rank shift; see fatigueLevels for the odds of each shift.
        int cap_pct = MathUtil.randomBelow(fatigueLevels[fatigueLevels.length - 1]);
        int rank;
        if (cap_pct < fatigueLevels[0]) {
            rank = -2;
        } else if (cap_pct < fatigueLevels[1]) {
            rank = -1;
        } else if (cap_pct < fatigueLevels[2]) {
            rank = 0;
        } else if (cap_pct < fatigueLevels[3]) {
            rank = 1;
        } else {
            rank = 2;
        }
        // Score 0 maps to 1 and score 100 to 6; the shift can push it out of range, so it is
        // clamped: score 0 with -2 gives -1, clamped to 1, and score 100 with +2 gives 8, clamped
        // to 6.
        int interp = MathUtil.interpolateInt(base, 0, 100, 1, 6, true);
        return GameController.clampInt(interp + rank, 1, 6);
    }


    /**
     * Queues op 3 with 2: face toward smaller x.
     */
    private void queueIdle() {
        appendCommand(new int[]{3, 2});
    }

    /**
     * Queues op 10: head home, with the fallbacks op 10 applies when no way home is found.
     */
    private void queueAttack() {
        appendCommand(new int[]{10, 0});
    }

    /**
     * Queues op 13, which hands back a ticket if needed and ends processCommands with true.
     */
    private void queueHold() {
        appendCommand(new int[]{13});
    }

    /**
     * Queues op 16 to a random point of the current cell, 5 to cellWidth - 5 across and 3 to
     * rowGap - 3 in z from the cell origin.
     */
    private void queueRandomMove() {
        appendCommand(new int[]{16, MathUtil.interpolateInt(MathUtil.randomBelow(100), 0, 99, 5, MapView.cellWidth - 5, true), MathUtil.interpolateInt(MathUtil.randomBelow(100), 0, 99, 3, MapView.rowGap - 3, true)});
    }

    /**
     * Queues op 25, the start of a room visit.
     */
    private void queueGuard() {
        appendCommand(new int[]{25});
    }

    /**
     * Queues op 30, the walk to the counter and out of the room.
     */
    private void queueRetreat() {
        appendCommand(new int[]{30});
    }

    // The computed values are handed back through energyHistory; the return value is always 0.
    public final int computeFrame(int palette, int kind, int index, int tick) {
        Building.flagsOut = 0;
        Building.offsetOut = 0;
        Building.frameOut = 0;
        Building.paletteOut = palette;
        Building.eatTicks = 0;
        // frameTimings[kind][index] is read before any kind check, so index must be valid for that row
        // even when a branch below replaces it.
        Building.eatTicks = frameTimings[kind][index];
        // Kind 0 is walking: level-4 guests use sprite set 28, others their team's base set, each
        // plus 1 when facing is 1.
        if (kind == 0) {
            Building.paletteOut = palette;
            if (this.team == 1 && this.getCampaign().level == 4) {
                Building.frameOut = dirSpriteIndex[this.facing] + 28;
            } else {
                Building.frameOut = frameOffsets[kind][this.team] + dirSpriteIndex[this.facing];
            }
            // Holding any item switches to the carrying sprite set of frameOffsets row 10.
            if (this.itemCode != 0) {
                Building.frameOut = frameOffsets[10][this.team] + dirSpriteIndex[this.facing];
                if (this.getHeldAmount() > 0 && this.team == 0) {
                    // Staff carrying stones step faster with skill: perStep runs from 8 calls per
                    // frame at skillBonus[1] 0 to 3 at 1000, and the index loops 0 to 3. With
                    // perStep 8 and tick 20, 20 % 32 = 20 and 20 / 8 = 2.
                    final int perStep = (int) MathUtil.interpolate(this.getWorker().skillBonus[1], 0.0f, 1000.0f, tierSteps[0][0], tierSteps[1][0]);
                    index = tick % (perStep * 4) / perStep;
                    Building.eatTicks = frameTimings[0][index];
                }
            }
        } else {
            Building.paletteOut = palette;
            // Staff in kind 3 always use the facing frame; otherwise kinds 4, 8 and 12 show one
            // frame for every facing.
            if (this.team != 0 || kind != 3) {
                if (kind == 4 || kind == 8 || kind == 12) {
                    Building.frameOut = frameOffsets[kind][this.team];
                }
                else if (kind == 6 || kind == 7) {
                    // For kinds 6 and 7, steps 0, 1, 2 and the last step of layoutOffsets[6] use the
                    // base frame. Every other step uses base + 1.
                    if (index != 0 && index != 1 && index != 2 && index != layoutOffsets[6].length - 1) {
                        Building.frameOut = frameOffsets[kind][this.team] + 1;
                    }
                    else {
                        Building.frameOut = frameOffsets[kind][this.team];
                    }
                }
                else {
                    Building.frameOut = frameOffsets[kind][this.team] + dirSpriteIndex[this.facing];
                }
            }
            else {
                Building.frameOut = frameOffsets[kind][this.team] + dirSpriteIndex[this.facing];
            }
            if (kind == 4) {
                // Kind 4 shifts y by 2 - level: +2 at level 0 and -1 at level 3.
                Building.offsetOut = 2 - this.level;
            }
        }
        // draw uses [2] and [3] as indexes into unitSheet's sprites and images and [4] as the
        // frame; [5] is the zone and picks the overlays.
        this.energyHistory[0] = Building.flagsOut;
        this.energyHistory[1] = Building.offsetOut;
        this.energyHistory[2] = Building.frameOut;
        this.energyHistory[3] = Building.paletteOut;
        this.energyHistory[4] = Building.eatTicks;
        this.energyHistory[5] = index;
        return 0;
    }

    public final void clearCommands() {
        // Only the queue is emptied: the route in hitList and actions stays, which is why
        // resetMotion clears those lists itself.
        this.commands.removeAllElements();
        if (this.animIndex != -1) {
            this.animIndex = 0;
        }
    }

    /**
     * Appends, not prepends, an op 0 wait of n: op 0 counts command[1] down once per call, so the
     * commands behind it run on the n-th call, and n = 1 passes at once. Element 2 is 0, so the
     * person stays visible while waiting.
     */
    public final void enqueueCommand(final int n) {
        this.appendCommand(new int[]{0, n, 0});
    }

    /**
     * Effect {type, -delay, x, y, value}: the age starts at -n4, so draw shows nothing for n4
     * ticks. performTurn's addRecord(3, x, y, actionCosts[3] - 5, j), for example, waits 17 ticks
     * before the popup appears.
     */
    public final void addRecord(final int n, final int n2, final int n3, final int n4, final int n5) {
        this.effects.addElement(new int[] { n, -n4, n2, n3, n5 });
    }

    /**
     * Sets the seat phase and restarts its call count. Phase 1 places curPos at the seat on the
     * room's first linked cell, 8 pixels in from the left for seat 0 or from the right for seat 1,
     * at depth 7; phase 2 sits down in pose 5 facing the other seat. Phases 0, 3 and 4 only store
     * the value.
     */
    public final void applyAction(final int n, final Tenant tenant) {
        this.cooldowns[0] = n;
        this.cooldowns[1] = 0;
        if (this.cooldowns[0] != 0) {
            if (this.cooldowns[0] == 1) {
                final int[] pos = tenant.linkedCells[0].pos;
                MapView.pixelToPos(GameScreen.tileData[pos[1]][pos[0]], this.curPos);
                this.curPos.z = 7.0f;
                if (this.cooldowns[2] == 0) {
                    final Point3f curPos = this.curPos;
                    curPos.x += 8.0f;
                }
                else {
                    curPos.x += MapView.tileWidth - 8;
                }
                this.cooldowns[3] = 0;
            }
            else if (this.cooldowns[0] == 2) {
                this.setAction(5, 0);
                if (this.cooldowns[2] == 0) {
                    this.facing = 1;
                }
                else {
                    this.facing = 2;
                }
                // With a partner in the other seat, this person starts half a cycle away from it,
                // so the two do not move in step.
                if (tenant.excluded[1 - this.cooldowns[2]] != -1) {
                    Building building = null;
                    for (int i = 0; i < Building.gameState.humans.size(); ++i) {
                        final Building candidate = (Building)Building.gameState.humans.elementAt(i);
                        if (candidate.unitId == tenant.excluded[1 - this.cooldowns[2]]) {
                            building = candidate;
                            break;
                        }
                    }
                    int actionStep = 0;
                    if (building != null) {
                        actionStep = building.actionStep;
                    }
                    // Start half a cycle away from the partner's animation step.
                    final int n2 = Building.layoutOffsets[5][Building.layoutOffsets[5].length - 1];
                    // layoutOffsets[5] ends at 19: a partner at step 4 gives (9 + 4) % 19 = 13.
                    this.actionStep = (n2 / 2 + actionStep) % n2;
                }
            }
        }
    }

    /**
     * Sets up a new person from {team, depth, cost, ownerId}; it is also what binds the shared
     * controller, hud and gameState, so it has run before any method that reads them.
     */
    public final void initState(final int unitId, final int[] array) {
        Building.controller = GameController.getInstance();
        Building.hud = UiManager.getInstance();
        Building.gameState = GameState.getInstance();
        this.unitId = unitId;
        this.team = array[0];
        this.depth = array[1];
        this.cost = array[2];
        this.ownerId = array[3];
        this.ticks = 0;
        this.facing = 0;
        this.action = 0;
        this.flags = 0;
        this.moveSpeed = 0;
        this.animTimer = 0;
        this.flags = Bits.set(this.flags, 2);
        // mode is drawn once here; every later placement by mode reuses the same value.
        this.mode = MathUtil.randomBelow(100);
        this.timers[0] = 0;
        this.itemCode = 0;
        this.counters = new int[2];
        this.expReward = 0;
        // A guest of a group that a held business ticket is for carries that ticket: applyMove
        // credits the ticket with what the guest pays, and op 13 hands it back when the last
        // guest carrying it leaves.
        this.ticketState = 0;
        this.ticketIndex = 0;
        if (this.team == 1) {
            for (int i = 0; i < Building.gameState.inventoryItems.size(); ++i) {
                final Crop ticket = (Crop) Building.gameState.inventoryItems.elementAt(i);
                if (ticket.variant == this.ownerId) {
                    this.ticketState = 1;
                    this.ticketIndex = ticket.id;
                    break;
                }
            }
        }
    }

    public final void setSelection(final Tile tile, final boolean b) {
        final Tenant unit = tile.getTenant();
        this.targetCell[0] = tile.pos[0];
        this.targetCell[1] = tile.pos[1];
        // targetCell holds tile x, tile y, unit floor, unit slot, and 1 or 0 for b.
        this.targetCell[4] = 1;
        if (!b) {
            this.targetCell[4] = 0;
        }
        if (unit == null) {
            this.targetCell[2] = -1;
            this.targetCell[3] = -1;
        }
        else {
            this.targetCell[2] = unit.floor;
            this.targetCell[3] = unit.slotIndex;
        }
    }

    /**
     * Reads the fields in save's order and widths. A command is a short length and that many ints;
     * hitList, items and history entries are two shorts, actionLog entries four shorts, actions
     * ints. effects and the fields not read here keep their current values.
     */
    public final void load(final InputStream inputStream) throws IOException {
        this.depth = StreamUtil.readShort(inputStream);
        this.unitId = StreamUtil.readInt(inputStream);
        this.team = StreamUtil.readShort(inputStream);
        this.subState = StreamUtil.readShort(inputStream);
        this.ticks = StreamUtil.readShort(inputStream);
        this.facing = StreamUtil.readShort(inputStream);
        this.action = StreamUtil.readShort(inputStream);
        this.actionStep = StreamUtil.readInt(inputStream);
        this.level = StreamUtil.readShort(inputStream);
        this.commands = new Vector();
        // A short count comes first, so at most 32767 commands can be read back.
        for (short d = StreamUtil.readShort(inputStream), n = 0; n < d; ++n) {
            final int[] array = new int[StreamUtil.readShort(inputStream)];
            for (int i = 0; i < array.length; ++i) {
                array[i] = StreamUtil.readInt(inputStream);
            }
            this.commands.addElement(array);
        }
        this.position = StreamUtil.readPoint(inputStream);
        this.velocity = StreamUtil.readPoint(inputStream);
        this.curPos = StreamUtil.readPoint(inputStream);
        this.aimPoint = StreamUtil.readPoint(inputStream);
        this.aimPos = StreamUtil.readPoint(inputStream);
        for (int j = 0; j < this.tilePos.length; ++j) {
            this.tilePos[j] = StreamUtil.readShort(inputStream);
        }
        for (int k = 0; k < this.screenPos.length; ++k) {
            this.screenPos[k] = StreamUtil.readShort(inputStream);
        }
        for (int l = 0; l < this.cellSize.length; ++l) {
            this.cellSize[l] = StreamUtil.readShort(inputStream);
        }
        this.flags = StreamUtil.readInt(inputStream);
        this.moveSpeed = StreamUtil.readShort(inputStream);
        this.animTimer = StreamUtil.readInt(inputStream);
        for (int n2 = 0; n2 < this.targetCell.length; ++n2) {
            this.targetCell[n2] = StreamUtil.readShort(inputStream);
        }
        this.hitList = new Vector();
        for (short e = StreamUtil.readShort(inputStream), n3 = 0; n3 < e; ++n3) {
            final int[] array2 = { StreamUtil.readShort(inputStream), StreamUtil.readShort(inputStream) };
            this.hitList.addElement(array2);
        }
        this.actions = new Vector();
        for (short e2 = StreamUtil.readShort(inputStream), n4 = 0; n4 < e2; ++n4) {
            this.actions.addElement(new Integer(StreamUtil.readInt(inputStream)));
        }
        this.maxHealth = StreamUtil.readShort(inputStream);
        this.attackPower = StreamUtil.readInt(inputStream);
        this.actionTimer = StreamUtil.readShort(inputStream);
        this.mode = StreamUtil.readShort(inputStream);
        for (int n5 = 0; n5 < this.work.length; ++n5) {
            this.work[n5] = StreamUtil.readInt(inputStream);
        }
        this.items = new Vector();
        for (short e3 = StreamUtil.readShort(inputStream), n6 = 0; n6 < e3; ++n6) {
            final int[] array3 = { StreamUtil.readShort(inputStream), StreamUtil.readShort(inputStream) };
            this.items.addElement(array3);
        }
        this.history = new Vector();
        for (short d2 = StreamUtil.readShort(inputStream), n6 = 0; n6 < d2; ++n6) {
            final int[] array4 = { StreamUtil.readShort(inputStream), StreamUtil.readShort(inputStream) };
            this.history.addElement(array4);
        }
        this.actionLog = new Vector();
        for (short d3 = StreamUtil.readShort(inputStream), n6 = 0; n6 < d3; ++n6) {
            final int[] array5 = { StreamUtil.readShort(inputStream), StreamUtil.readShort(inputStream), StreamUtil.readShort(inputStream), StreamUtil.readShort(inputStream) };
            this.actionLog.addElement(array5);
        }
        this.blockCount = StreamUtil.readShort(inputStream);
        for (int n7 = 0; n7 < this.cooldowns.length; ++n7) {
            this.cooldowns[n7] = StreamUtil.readShort(inputStream);
        }
        for (int n8 = 0; n8 < this.timers.length; ++n8) {
            this.timers[n8] = StreamUtil.readShort(inputStream);
        }
        this.itemCode = StreamUtil.readShort(inputStream);
        for (int n9 = 0; n9 < this.counters.length; ++n9) {
            this.counters[n9] = StreamUtil.readShort(inputStream);
        }
        this.animFrame = StreamUtil.readShort(inputStream);
        this.expReward = StreamUtil.readShort(inputStream);
        this.cost = StreamUtil.readShort(inputStream);
        this.ownerId = StreamUtil.readShort(inputStream);
        this.ticketState = StreamUtil.readShort(inputStream);
        this.ticketIndex = StreamUtil.readShort(inputStream);
    }

    /**
     * Writes the fields in the order load reads them. writeShort keeps 16 bits, so depth, ticks,
     * tilePos, itemCode and the other short fields survive a round trip only between -32768 and
     * 32767, while unitId, actionStep, flags, animTimer, attackPower and work are written as full
     * ints.
     */
    public final void save(final OutputStream outputStream) throws IOException {
        StreamUtil.writeShort(outputStream, (short)this.depth);
        StreamUtil.writeInt(outputStream, this.unitId);
        StreamUtil.writeShort(outputStream, (short)this.team);
        StreamUtil.writeShort(outputStream, (short)this.subState);
        StreamUtil.writeShort(outputStream, (short)this.ticks);
        StreamUtil.writeShort(outputStream, (short)this.facing);
        StreamUtil.writeShort(outputStream, (short)this.action);
        StreamUtil.writeInt(outputStream, this.actionStep);
        StreamUtil.writeShort(outputStream, (short)this.level);
        StreamUtil.writeShort(outputStream, (short)this.commands.size());
        for (int i = 0; i < this.commands.size(); ++i) {
            final int[] array = (int[]) this.commands.elementAt(i);
            StreamUtil.writeShort(outputStream, (short)array.length);
            for (int j = 0; j < array.length; ++j) {
                StreamUtil.writeInt(outputStream, array[j]);
            }
        }
        StreamUtil.writePoint(outputStream, this.position);
        StreamUtil.writePoint(outputStream, this.velocity);
        StreamUtil.writePoint(outputStream, this.curPos);
        StreamUtil.writePoint(outputStream, this.aimPoint);
        StreamUtil.writePoint(outputStream, this.aimPos);
        for (int k = 0; k < this.tilePos.length; ++k) {
            StreamUtil.writeShort(outputStream, (short)this.tilePos[k]);
        }
        for (int l = 0; l < this.screenPos.length; ++l) {
            StreamUtil.writeShort(outputStream, (short)this.screenPos[l]);
        }
        for (int n = 0; n < this.cellSize.length; ++n) {
            StreamUtil.writeShort(outputStream, (short)this.cellSize[n]);
        }
        StreamUtil.writeInt(outputStream, this.flags);
        StreamUtil.writeShort(outputStream, (short)this.moveSpeed);
        StreamUtil.writeInt(outputStream, this.animTimer);
        for (int n2 = 0; n2 < this.targetCell.length; ++n2) {
            StreamUtil.writeShort(outputStream, (short)this.targetCell[n2]);
        }
        StreamUtil.writeShort(outputStream, (short)this.hitList.size());
        for (int n3 = 0; n3 < this.hitList.size(); ++n3) {
            final int[] array2 = (int[]) this.hitList.elementAt(n3);
            StreamUtil.writeShort(outputStream, (short)array2[0]);
            StreamUtil.writeShort(outputStream, (short)array2[1]);
        }
        StreamUtil.writeShort(outputStream, (short)this.actions.size());
        for (int n4 = 0; n4 < this.actions.size(); ++n4) {
            StreamUtil.writeInt(outputStream, ((Integer)this.actions.elementAt(n4)).intValue());
        }
        StreamUtil.writeShort(outputStream, (short)this.maxHealth);
        StreamUtil.writeInt(outputStream, this.attackPower);
        StreamUtil.writeShort(outputStream, (short)this.actionTimer);
        StreamUtil.writeShort(outputStream, (short)this.mode);
        for (int n5 = 0; n5 < this.work.length; ++n5) {
            StreamUtil.writeInt(outputStream, this.work[n5]);
        }
        StreamUtil.writeShort(outputStream, (short)this.items.size());
        for (int n6 = 0; n6 < this.items.size(); ++n6) {
            final int[] array3 = (int[]) this.items.elementAt(n6);
            StreamUtil.writeShort(outputStream, (short)array3[0]);
            StreamUtil.writeShort(outputStream, (short)array3[1]);
        }
        StreamUtil.writeShort(outputStream, (short)this.history.size());
        for (int n7 = 0; n7 < this.history.size(); ++n7) {
            final int[] array4 = (int[]) this.history.elementAt(n7);
            StreamUtil.writeShort(outputStream, (short)array4[0]);
            StreamUtil.writeShort(outputStream, (short)array4[1]);
        }
        StreamUtil.writeShort(outputStream, (short)this.actionLog.size());
        for (int n8 = 0; n8 < this.actionLog.size(); ++n8) {
            final int[] array5 = (int[]) this.actionLog.elementAt(n8);
            StreamUtil.writeShort(outputStream, (short)array5[0]);
            StreamUtil.writeShort(outputStream, (short)array5[1]);
            StreamUtil.writeShort(outputStream, (short)array5[2]);
            StreamUtil.writeShort(outputStream, (short)array5[3]);
        }
        StreamUtil.writeShort(outputStream, (short)this.blockCount);
        for (int n9 = 0; n9 < this.cooldowns.length; ++n9) {
            StreamUtil.writeShort(outputStream, (short)this.cooldowns[n9]);
        }
        for (int n10 = 0; n10 < this.timers.length; ++n10) {
            StreamUtil.writeShort(outputStream, (short)this.timers[n10]);
        }
        StreamUtil.writeShort(outputStream, (short)this.itemCode);
        for (int n11 = 0; n11 < this.counters.length; ++n11) {
            StreamUtil.writeShort(outputStream, (short)this.counters[n11]);
        }
        StreamUtil.writeShort(outputStream, (short)this.animFrame);
        StreamUtil.writeShort(outputStream, (short)this.expReward);
        StreamUtil.writeShort(outputStream, (short)this.cost);
        StreamUtil.writeShort(outputStream, (short)this.ownerId);
        StreamUtil.writeShort(outputStream, (short)this.ticketState);
        StreamUtil.writeShort(outputStream, (short)this.ticketIndex);
    }

    /**
     * Runs one frame: counters advance, then processCommands. Only when that returns false do the
     * effects age, the periodic effects and speech fire, and tilePos, screenPos and facing get
     * refreshed; tick returns true only when op 13 ended the run.
     */
    public final boolean tick() {
        boolean busy = true;
        // Wrapping at Integer.MAX_VALUE sends a counter from MAX_VALUE - 1 to 0 instead of letting
        // it turn negative.
        ticks = (ticks+1) % Integer.MAX_VALUE;
        actionStep = (actionStep+1) % Integer.MAX_VALUE;
        animTimer = (animTimer+1) % Integer.MAX_VALUE;

         if (!processCommands()) { 
             for (int i=0; i < effects.size(); i++) {
                 int[] e = (int[])effects.elementAt(i);
                 // effectTable[type][0] picks the behaviour; element 1 is the age in every effect.
                 switch (GameController.effectTable[e[0]][0]) {
                    case 1 :
                        // Behaviour 1 integrates a motion: element 5 is added to element 4 and
                        // element 4 to element 3, while the age stays within effectTable[type][2].
                        if (e[1] >= 0 && e[1] < GameController.effectTable[e[0]][2]) {
                            e[4] += e[5]; e[3] += e[4];
                        }
                        break;

                    case 3 :
                        break;

                    case 4 :
                        // animation: increment frame and remove if end reached
                        e[1]++;
                        // i steps back after a removal, so the next effect is not skipped.
                        if (e[1] >= e[2]) effects.removeElementAt(i--);
                        continue;

                    case 5 :
                        // steady drift (reversed when e[5] == 2) plus random jitter
                        int speed = 60000;
                        if (e[5] == 2) speed = -60000;
                        int move = speed/GameController.effectTable[e[0]][3];
                        e[4] += move + MathUtil.interpolateInt(MathUtil.randomBelow(100),0,99,-10000,10000,true);
                        break;
                 }
                 // increment frame count and remove if end reached
                 e[1]++;
                 // Every behaviour other than 4 ends when the age reaches effectTable[type][3].
                 if (e[1] >= GameController.effectTable[e[0]][3]) effects.removeElementAt(i--);
             }

             // Action 11 spawns effect 17 at the person once per 26-call cycle, on step 1 of it.
             if (action == 11 && (actionStep)%layoutOffsets[action][layoutOffsets[action].length-1] == 1) {
                 controller.addEffect(17,screenPos[0],screenPos[1],0,facing);
             }

             if (team == 1 && getCampaign().level == 4 && action != 14) {
                 tryAddAction(34, 0);
             }

             // remember the previous screen position before recomputing it
             cellSize[0] = screenPos[0]; 
             cellSize[1] = screenPos[1]; 
             // Tile and pixel positions are rebuilt from position here, so methods that read
             // tilePos between ticks see the cell as of the last tick.
             MapView.posToTile(position,tilePos);
             MapView.posToPixel(position,screenPos);
             // When aimPos.x is exactly 0, the previous facing is kept.
             if (aimPos.x > 0.0F) facing = 1;
             else if (aimPos.x < 0.0F) facing = 2;
             busy = false;
         }
         return busy;
    }


    /**
     * Checks the ground under the person: off the map it returns at once, a locked tile does
     * nothing, a lost floor above row 0 starts a fall unless flag 64 is set, and every other case
     * replans through resetState. Always returns false.
     */
    public final boolean update() {
        nextId = 0;

        // inventory keeps the position before anything in this call changes it.
        inventory.set(position);

        velocity.set(0.0F,0.0F,0.0F);

        aimPos.set(0.0F,0.0F,0.0F);

        // The bounds are checked before the ground row is read: a guest just off the ship can
        // stand left of column 0.
        if (tilePos[0] < 0 || tilePos[0] >= controller.tileGrid[0].length ||
            tilePos[1] < 0 || tilePos[1] >= controller.tileGrid.length) return false;

        // Row-0 cells with count 6 shift the drawn sprite by -7 in y through velocity; the person
        // itself does not move.
        if (tilePos[1] == 0 && controller.tileGrid[tilePos[1]][tilePos[0]].count != 0) {
            if (controller.tileGrid[tilePos[1]][tilePos[0]].count == 6)
                velocity.y = -7.0F;
        }

        Tile tile = controller.tileGrid[tilePos[1]][tilePos[0]];
        if (tile.locked) return false;

         // With flag 64 the person stays where it is when its floor goes.
         if (tilePos[1] > 0 && !tile.active) { 
             if (!Bits.has(this.flags, 64))
                 startFall();
        }
        else {
            this.resetState();
        }

        return false;
    }

    /**
     * Drops the current plan (settle) and queues op 10, the way home.
     */
    public final void resetState() {
        settle();
        queueAttack();
    }

    /**
     * Drops whatever the person is doing, before it plans again: its plan and route, its place in
     * the lines, seats and lift car of the room at its cell, its job and the job's counters.
     * Stones it carries go back onto the pile, and it stands on the floor of its row, seen and in
     * the walking pose.
     */
    private void settle() {
        resetMotion();
        Tenant room = currentCell();
        if (room != null) {
            room.attachedA.removeElement(this);
            room.attachedB.removeElement(this);
            room.attachedC.removeElement(this);
            if (room.sublet != null) {
                room.sublet.queue.removeElement(this);
            }
            detachFromUnit(room);
        }
        if (this.team == 0) {
            getWorker().setTaskType(0);
        }
        int carried = getHeldAmount();
        if (carried > 0) {
            gameState.addPoints(carried);
        }
        itemCode = 0;
        setAction(0, 0);
        timers[1] = -1;
        timers[2] = 0;
        timers[3] = 0;
        cooldowns[0] = 0;
        cooldowns[1] = 0;
        cooldowns[3] = 0;
        for (int i = 0; i < work.length; i++) {
            work[i] = 0;
        }
        // Hidden (1) and the lift stages (4, 8, 16) end here. Flag 32, off duty, is set: the way
        // home that follows is walked on past the day's limits (updateAi) and nobody jumps at
        // the person (updateAlert).
        flags = Bits.clear(flags, 1 | 4 | 8 | 16);
        flags = Bits.set(flags, 2 | 32);
        position.y = MapView.tileHeight * tilePos[1];
    }

    /**
     * Stops the person where it is: the rest of its plan, its route and the step under way are
     * dropped, so the caller can queue a new plan at once.
     */
    private void resetMotion() {
        // clearCommands keeps hitList and actions, so the route lists are emptied here as well.
        clearCommands();
        if (hitList.size() > 0) {
            hitList.removeAllElements();
        }
        if (actions.size() > 0) {
            actions.removeAllElements();
        }
        maxHealth = 0;
        attackPower = 0;
        lerpStep = 0;
        aimPos.set(0.0F, 0.0F, 0.0F);
    }

    /**
     * The floor under the person has gone (a room or the stairs it stood on were taken away): it
     * drops, startled, to the first floor at or below it in its column, over op 21's six calls,
     * and then goes home from there. Row 0 is always a floor.
     */
    private void startFall() {
        // settle snaps position.y to the row's floor, so the height is taken first and the glide
        // starts from it.
        final float fromY = position.y;
        settle();
        int row = tilePos[1];
        while (row > 0 && !controller.tileGrid[row][tilePos[0]].active) {
            row--;
        }
        // Pose 15, then op 21 from the old height down to the floor found, speech 32, the walking
        // pose and op 10 home.
        setAction(15, 0);
        curPos.set(position.x, fromY, position.z);
        aimPoint.set(position.x, MapView.tileHeight * row, position.z);
        position.y = fromY;
        queueGlide();
        tryAddAction(32, 0);
        queueMove(0, 0);
        queueAttack();
    }

    /**
     * Op 10 found no way home from a row of a tall room (category 2 and up) other than the room's
     * own row: the person first goes over to that row, then tries the way home again.
     */
    private void moveToFloor() {
        // Only reached from op 10, which has already checked that the room at the cell is not
        // null.
        final Tenant room = currentCell();
        curPos.set(position);
        aimPoint.set(position.x, MapView.tileHeight * room.position[1], position.z);
        queueGlide();
        queueAttack();
    }

    /**
     * Op 11, once its wait is over: there is no way home, so the person leaves the map where it
     * stands. It is no longer drawn (flag 1) and op 13 takes it off.
     */
    private void startLeaving() {
        // Op 5 with 1 hides the person, then op 13 ends its run.
        appendCommand(new int[]{5, 1});
        queueHold();
    }

    /**
     * A person coming (back) onto the map where it stands, new arrivals included: seen again, out
     * of any lift stage and on duty, it walks in through the gate when one stands on its cell
     * (op 19), and then staff choose a job (op 42) while guests look for a shop (route mode 0).
     */
    public final void startReturning() {
        flags = Bits.clear(flags, 1 | 4 | 8 | 16 | 32 | 64);
        flags = Bits.set(flags, 2);
        queueEnterGate();
        if (this.team == 0) {
            queueChooseAction();
        } else {
            sendUse(0);
        }
    }

    /**
     * The room at the person's target cell (targetCell), as long as it is still the one that was
     * chosen (same floor and slot, not in state 0); otherwise null.
     */
    private Tenant findTargetTenant() {
        if (targetCell[2] == -1 || !isValidCell(targetCell[0], targetCell[1]) || !hasUnitAt(targetCell[0], targetCell[1])) {
            return null;
        }
        return controller.tileGrid[targetCell[1]][targetCell[0]].getTenant();
    }

    /**
     * Empties the nine shared candidate buckets, which otherwise keep the rooms of the last
     * search until the next one that finds candidates.
     */
    private void clearQueues() {
        meleeTargets.removeAllElements();
        priorityTargets.removeAllElements();
        eatQueue.removeAllElements();
        restQueue.removeAllElements();
        buyQueue.removeAllElements();
        craftQueue.removeAllElements();
        siegeTargets.removeAllElements();
        mineQueue.removeAllElements();
        freeQueue.removeAllElements();
    }

    /**
     * Closes a job in the room: the pose set by the op 2 queued last is held for one full cycle
     * of its layoutOffsets row, then the person stands up in the walking pose.
     */
    private void finishStep() {
        int pose = 0;
        for (int i = commands.size() - 1; i >= 0; i--) {
            final int[] command = (int[]) commands.elementAt(i);
            if (command[0] == 2) {
                pose = command[1];
                break;
            }
        }
        // Pose 4, for example, ends at 64, so the person stands up on the 64th call.
        enqueueCommand(layoutOffsets[pose][layoutOffsets[pose].length - 1]);
        queueMove(0, 0);
    }

    /**
     * Ends a round of reception (op 40): no guest is served any more and the count of ticks
     * without one starts again.
     */
    private void endChase() {
        performTurn(-1, (Building) null);
        timers[2] = 0;
    }

    /**
     * Ends a watch for a guest to jump at (op 41): no target, and the jump and idle counts start
     * again.
     */
    private void endAlert() {
        setSlot(-1);
        timers[2] = 0;
        timers[3] = 0;
    }

    final public Campaign getCampaign() {
        return controller.customerList[depth];
    }

    final public Worker getWorker() {
        return controller.workerList[depth];
    }

    // amount held (1-4), or 0 when none
    public final int getHeldAmount() {
        // Codes 1 to 4 are a stone load. Found items are stored as 100 plus their index and count
        // as nothing held here, so draw shows their icon and deliveries skip them.
        if (itemCode > 0 && itemCode <= 4) return itemCode;
        return 0;
    }

    /**
     * Queues op 2: setAction(a, b), pose a with level b.
     */
    private final void queueMove(int a, int b) {
        int[] cmd = { 2, a, b };
        appendCommand(cmd);
    }

    /**
     * Only flag-2048 rooms have seats: the person leaves their list, and any seat in excluded
     * holding its id becomes free (-1).
     */
    private final void detachFromUnit(Tenant unit) {
        if (Bits.has(unit.getRoomType().flags, 2048)) {
            unit.attachedD.removeElement(this);
            for (int i = 0; i < unit.excluded.length; i++) {
                if (unit.excluded[i] == unitId) {
                    unit.excluded[i] = -1;
                }
            }
        }
    }

    /**
     * Goes to the front of commands, ahead of every command queued earlier.
     */
    private final void enqueueCommand(int[] cmd) {
        commands.insertElementAt(cmd, 0);
    }

    /**
     * Routes to the cell addr with goMode mode. findRoute from the current cell runs first, and
     * the cell is taken as goal only when it returned rooms. After applyRoute, goMode 4 adds a
     * random spot in the goal cell and the next step: a jump watch for level-4 guests, a search
     * with route mode 0 for everyone else.
     */
    private final boolean goToTile(int mode, int[] addr) {
        if (hitList.size() > 0)
            hitList.removeAllElements();

        if (actions.size() > 0)
            actions.removeAllElements();

        maxHealth = 0;
        attackPower = 0;
        boolean result = false;
        GameScreen mapManager = Building.controller.mapManager;
        GameScreen.startFrameTimer();
        // tileGrid is indexed [y][x], so tilePos[1] is the row.
        Tile start_pos = Building.controller.tileGrid[tilePos[1]][tilePos[0]];
        Vector paths = RoutePlanner.getInstance().findRoute(start_pos, 1);
        Tile goal_pos = null;

        if (paths.size() > 0) {
            if (addr != null) {
                if (addr[0] < 0 || addr[0] >= Building.controller.tileGrid[0].length || addr[1] < 0
                        || addr[1] >= Building.controller.tileGrid.length)
                    return false;

                goal_pos = Building.controller.tileGrid[addr[1]][addr[0]];
            }
        } else {
            System.out.println("■Human.java setGoMapchip() 没有此地点 " + "address : "
                    + tilePos[0] + ", " + tilePos[1] + ", goMode = " + mode);
        }

        mapManager = Building.controller.mapManager;
        GameScreen.stopFrameTimer();
        if (goal_pos != null) {
            try {
                RoutePlanner finder = RoutePlanner.getInstance();
                finder.applyRoute(this, start_pos, goal_pos, mode);

                if (mode == 4) {
                    queueRandomMove();
                    if (team == 1 && getCampaign().level == 4) {
                        sendClose();
                    } else {
                        sendUse(0);
                    }
                }
            } catch (Exception e) {
                // An exception is printed and result is still true, so op 9 does not replan.
                e.printStackTrace();
            }
            result = true;
        }
        return result;
    }

    /**
     * Moves at most one step of moodMultipliers[speed], scaled by scaleByTerrain, toward end_p on
     * all three axes. Arrival is reported only on a call that starts within 0.1, so a walk takes
     * one call more than its steps: at distance 3 with step 2 the calls move 2, then 1, then
     * return true.
     */
    private final boolean stepToward(Point3f end_p, int speed) {
        final float dx = end_p.x - position.x;
        final float dy = end_p.y - position.y;
        final float dz = end_p.z - position.z;
        final float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        boolean is_arrived = false;
        if (dist < 0.1f) {
            is_arrived = true;
        } else {
            float step = scaleByTerrain(moodMultipliers[speed]);
            if (step > dist) {
                step = dist;
            }

            // aimPos keeps the step taken; on the arrival call it is left as it was.
            aimPos.x = step * (end_p.x - position.x) / dist;
            aimPos.y = step * (end_p.y - position.y) / dist;
            aimPos.z = step * (end_p.z - position.z) / dist;

            position.x += aimPos.x;
            position.y += aimPos.y;
            position.z += aimPos.z;
        }
        return is_arrived;
    }

    /**
     * Queues op 15: walk to the current cell's origin shifted by a on x and b on z.
     */
    private final void queueSkill(int a, int b) {
        int[] cmd = { 15, a, b };
        appendCommand(cmd);
    }

    /**
     * Changes pose and restarts actionStep, so the new pose starts at its first zone.
     */
    public final void setAction(int act, int val) {
        action = act;
        actionStep = 0;

        level = val;

        // Staff in action 4 take the task room's rentRate as the level instead of val, when they
        // have a task room.
        if (action == 4 && team == 0) {
            Worker p = getWorker();
            Tenant task = p.getRoom();

            if (task != null) {
                level = task.getRoomType().rentRate;
            }
        }
    }

    /**
     * Spending tier for the guest icon in draw: spent 75, for example, gives 1.
     */
    public static int classifyLevel(int score) {
        return score < 50 ? 0 : (score < 100 ? 1 : 2);
    }

    private boolean hasUnitAt(int x, int y) {
        // Indexes tileGrid as [y][x]; findTargetTenant checks the bounds with isValidCell before
        // calling.
        Tenant u = Building.controller.tileGrid[y][x].getTenant();

        // Matches on floor against targetCell[2] and slotIndex against targetCell[3].
        return (u != null && u.state != 0
                && u.floor == targetCell[2] && u.slotIndex == targetCell[3]);
    }

    /**
     * Queues op 7, which offers speech line delay through tryAddAction and goes straight on to the
     * next command.
     */
    private final void queueHold(int delay) {
        int[] cmd = { 7, delay };
        appendCommand(cmd);
    }

    /**
     * Ramp test for row-0 cells: velocity.y moves from 0 at min_x to -7 at max_x to lift the
     * sprite, then the x test accepts the bounds in either order. With min 13 and max 21, an x 17
     * past the cell's left edge gives -3.5 and true.
     */
    private final boolean isInRange(int min_x, int max_x) {
        boolean is_arrived = false;
        velocity.y = MathUtil.interpolate(position.x, tilePos[0] * MapView.tileWidth + min_x,
                tilePos[0] * MapView.tileWidth + max_x, 0.0F, -7.0F);
        if (min_x > max_x) {
            int middle = max_x;
            max_x = min_x;
            min_x = middle;
        }
        // Inclusive bounds relative to the tile's left edge, tilePos[0] * MapView.tileWidth.
        is_arrived = position.x >= tilePos[0] * MapView.tileWidth + min_x
                && position.x <= tilePos[0] * MapView.tileWidth + max_x;
        return is_arrived;
    }

    /**
     * Picks a goal room for route mode mode, applies a route to it and returns false when no goal
     * comes out. Mode 0 searches rooms to visit, 1 goes home, 2 finds seat work, 3 the staff task
     * room, 4 any built room, 5 a stone delivery, 6 a stone pick-up, 7 a type 6 room and 8 a type
     * 7 room. findRoute returns the candidate rooms, which are filtered by mode, sorted into the
     * shared buckets and drawn from.
     */
    private final boolean executeGoMode(int mode) {
        boolean result = false;
        if (hitList.size() > 0)
            hitList.removeAllElements();

        if (actions.size() > 0)
            actions.removeAllElements();

        maxHealth = 0;
        attackPower = 0;
        GameScreen mapManager = Building.controller.mapManager;
        GameScreen.startFrameTimer();
        Tile start_pos = Building.controller.tileGrid[tilePos[1]][tilePos[0]];
        Tile goal_pos = null;
        // Mode 5 asks findRoute for path mode 2, every other mode for 0.
        int pathMode = mode == 5 ? 2 : 0;
        Vector paths = RoutePlanner.getInstance().findRoute(start_pos, pathMode);

        if (mode == 0) {
            // decides whether to keep the current mode or fall back to mode 1
            boolean keep = false;
            // From tickLimit on, the search always falls back to mode 1.
            if (gameState.tickCounter < GameState.tickLimit) {
                if (team == 0) {
                    // Staff keep searching with 100, 60, 30, 10 or 0 percent as they hold 0 to 4
                    // or more items; since the test is p >= roll over 0 to 99, a chance of 0 still
                    // passes when the roll is 0.
                    int p = items.size() == 0 ? 100
                            : (items.size() == 1 ? 60
                                    : (items.size() == 2 ? 30
                                            : (items.size() == 3 ? 10 : 0)));
                    int rnd = MathUtil.randomBelow(100);
                    keep = p >= rnd;
                } else if (team == 1) {
                    int dayWeight = 0;
                    if (team == 1) {
                        Campaign tile = getCampaign();
                        Country dayView = null;
                        if (tile.index != -1) {
                            dayView = Building.controller.countryList[tile.index];
                        }
                        int baseScore = dayView != null ? dayView.cost : 50;
                        // dayWeight averages the country's cost (50 without one) and the guest's
                        // score. Cost 60 and score 40 give 50; with one item held, chanceRanges[1]
                        // {40, 90} turns 50 into 65, which keeps the search on 66 rolls of 100.
                        dayWeight = (int) ((baseScore * 0.3f + getHealth() * 0.3f) / 0.6f);
                        if (Bits.has(flags, 512)) {
                            dayWeight = 100;
                        }
                    } else if (team == 0) {
                        dayWeight = 0;
                    }
                    int sp = items.size() < chanceRanges.length ? MathUtil
                            .interpolateInt(dayWeight, 0, 100,
                                    chanceRanges[items.size()][0],
                                    chanceRanges[items.size()][1],
                                    true)
                            : 0;
                    int rnd = MathUtil.randomBelow(100);

                    keep = sp >= rnd;
                }
            }
            if (!keep) {
                mode = 1;
            }
        }
        // Staff whose task room is built go there instead of home.
        if (mode == 1) {
            if (team == 0) {
                Worker p2 = getWorker();
                if (p2.getRoom() != null && p2.getRoom().state != 0) {
                    mode = 3;
                }
            }
        }

        // Home: built rooms with flag 1024.
        if (mode == 1) {
            for (int i = paths.size() - 1; i >= 0; i--) {
                Tenant u = (Tenant) paths.elementAt(i);
                TenantData unitView = u.getRoomType();
                if (u.state == 0 || !Bits.has(unitView.flags, 1024)) {
                    paths.removeElementAt(i);
                }
            }
        } else if (mode == 0) {
            // Search: only rooms in state 1. With items held, rooms without flag 1024 stay only at
            // or below the person's row, only when their type is not in items yet, and, after two
            // visits on one row, only when they lie on another row.
            for (int i = paths.size() - 1; i >= 0; i--) {
                Tenant u = (Tenant) paths.elementAt(i);
                if (u.state != 1) {
                    paths.removeElementAt(i);
                }
            }
            if (items.size() != 0) {
                for (int i = paths.size() - 1; i >= 0; i--) {
                    Tenant u = (Tenant) paths.elementAt(i);
                    TenantData unitView = u.getRoomType();
                    if (u.state != 0 && !Bits.has(unitView.flags, 1024)) {
                        if (u.position[1] <= tilePos[1]) {
                            boolean inPack = false;
                            for (int j = 0; j < items.size(); j++) {
                                if (((int[]) items.elementAt(j))[0] == unitView.id) {
                                    inPack = true;
                                    break;
                                }
                            }
                            if (inPack) {
                                paths.removeElementAt(i);
                            } else {
                                if (blockCount >= 2
                                        && u.position[1] == tilePos[1]) {
                                    paths.removeElementAt(i);
                                }
                            }
                        } else {
                            paths.removeElementAt(i);
                        }
                    }
                }

            }
        } else if (mode == 2) {
            // Seat work: flag-2048 rooms.
            for (int i = paths.size() - 1; i >= 0; i--) {
                Tenant u = (Tenant) paths.elementAt(i);
                TenantData unitView = u.getRoomType();
                if (!Bits.has(unitView.flags, 2048)) {
                    paths.removeElementAt(i);
                }
            }
        } else if (mode == 3) {
            // Task room: flag-4096 rooms with the same slotIndex as the worker's room; without a
            // task room every path stays.
            Tenant future = null;
            if (team == 0) {
                Worker p2 = getWorker();
                future = p2.getRoom();
            }
            if (future != null) {
                for (int i = paths.size() - 1; i >= 0; i--) {
                    Tenant u = (Tenant) paths.elementAt(i);
                    TenantData unitView = u.getRoomType();
                    if (!Bits.has(unitView.flags, 4096) || u.slotIndex != future.slotIndex) {
                        paths.removeElementAt(i);
                    }
                }
            }

        } else if (mode == 4) {
            // Any built room.
            for (int i = paths.size() - 1; i >= 0; i--) {
                Tenant u = (Tenant) paths.elementAt(i);

                if (u.state == 0) {
                    paths.removeElementAt(i);
                }
            }
        } else if (mode == 5) {

            // Carrying stones: keep only rooms that need attention (isBusy); empty-handed: drop
            // rooms that still have a rating.
            int energy = getHeldAmount();
            for (int i = paths.size() - 1; i >= 0; i--) {
                Tenant u = (Tenant) paths.elementAt(i);

                if (energy > 0) {
                    if (!u.isBusy()) {
                        paths.removeElementAt(i);
                    }
                } else {
                    if (u.hasRating()) {
                        paths.removeElementAt(i);
                    }
                }
            }
        } else if (mode == 6) {
            // Pick-up while some unbuilt site still takes stones: among rooms with a rating and
            // the pile, the nearest wins. With no such site, the pile is the only goal, when it is
            // reachable and holds stones.
            boolean orecart_possible = false;
            for (int i = paths.size() - 1; i >= 0; i--) {
                Tenant u = (Tenant) paths.elementAt(i);
                if (u.state == 0 && u.servedCount < u.capacity) {
                    orecart_possible = true;
                    break;
                }
            }

            if (orecart_possible) {
                for (int i = paths.size() - 1; i >= 0; i--) {
                    Tenant u = (Tenant) paths.elementAt(i);
                    if (!(u.hasRating())) {
                        paths.removeElementAt(i);
                    }
                }
                // -99 means no target yet; -1 means the cursor cell beats every candidate;
                // Integer.MAX_VALUE distance marks a cell with no known distance.
                int targetIdx = -99, milestone = Integer.MAX_VALUE;
                Tile tile = Building.controller.tileGrid[gameState.pileCell[1]][gameState.pileCell[0]];
                if (tile.distance != Integer.MAX_VALUE && gameState.pileStones > 0) {
                    milestone = tile.distance;
                    targetIdx = -1;
                }
                if (paths.size() > 0) {
                    for (int i = paths.size() - 1; i >= 0; i--) {
                        Tenant u = (Tenant) paths.elementAt(i);
                        for (int j = 0; j < u.linkedCells.length; j++) {
                            Tile t = u.linkedCells[j];
                            if (t.distance < milestone) {
                                milestone = t.distance;
                                targetIdx = i;
                            }
                        }
                    }
                }

                // the cursor cell is closer than every candidate
                if (targetIdx == -1) {
                    try {
                        RoutePlanner finder = RoutePlanner.getInstance();
                        // The pile is routed to directly and the buckets are skipped.
                        finder.applyRoute(this, start_pos, tile, mode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    result = true;
                    return result;
                }
            } else {
                Tile tile = Building.controller.tileGrid[gameState.pileCell[1]][gameState.pileCell[0]];
                if (tile.distance != Integer.MAX_VALUE && gameState.pileStones > 0) {

                    try {
                        RoutePlanner finder = RoutePlanner.getInstance();
                        finder.applyRoute(this, start_pos, tile, mode);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    result = true;
                    return result;
                }
                // No site and no reachable pile: nothing is left to choose from.
                paths.removeAllElements();
            }
        } else if (mode == 7) {
            // Type 6 rooms that are built and free of conflict with this person; the room already
            // targeted is left out.
            for (int i = paths.size() - 1; i >= 0; i--) {
                Tenant u = (Tenant) paths.elementAt(i);
                if (u.getRoomType().type != 6
                        || u.state == 0) {
                    paths.removeElementAt(i);
                    continue;
                }

                if (Tenant.hasConflict(u, this)) {
                    paths.removeElementAt(i);
                }
            }

            Tenant n = findTargetTenant();
            if (n != null && n.getRoomType().type == 6) {
                paths.removeElement(n);
            }
        } else if (mode == 8) {
            // Type 7 rooms.
            for (int i = paths.size() - 1; i >= 0; i--) {
                Tenant u = (Tenant) paths.elementAt(i);
                if (u.getRoomType().type != 7) {
                    paths.removeElementAt(i);
                }
            }
        }

        if (paths.size() > 0) {
            // The buckets are emptied before they are refilled; being static, they would otherwise
            // still hold the last search's rooms.
            if (meleeTargets.size() > 0) {
                meleeTargets.removeAllElements();
            }
            if (priorityTargets.size() > 0) {
                priorityTargets.removeAllElements();
            }
            if (eatQueue.size() > 0) {
                eatQueue.removeAllElements();
            }

            if (restQueue.size() > 0) {
                restQueue.removeAllElements();
            }

            if (buyQueue.size() > 0) {
                buyQueue.removeAllElements();
            }

            if (craftQueue.size() > 0) {
                craftQueue.removeAllElements();
            }
            if (siegeTargets.size() > 0) {
                siegeTargets.removeAllElements();
            }
            if (mineQueue.size() > 0) {
                mineQueue.removeAllElements();
            }
            if (freeQueue.size() > 0) {
                freeQueue.removeAllElements();
            }

            for (int i = paths.size() - 1; i >= 0; i--) {
                Tenant u = (Tenant) paths.elementAt(i);
                TenantData unitView = u.getRoomType();
                if (unitView.type == 1) {
                    meleeTargets.addElement(u);
                    if (u.cleaning == 1) {
                        priorityTargets.addElement(u);
                    }
                } else if (u.state != 0 && Bits.has(unitView.flags, 1024)) {
                    eatQueue.addElement(u);
                } else if (unitView.type == 2) {
                    restQueue.addElement(u);
                } else if (unitView.type == 3) {
                    buyQueue.addElement(u);
                } else if (unitView.type == 5) {
                    siegeTargets.addElement(u);
                } else if (unitView.type == 6) {
                    mineQueue.addElement(u);
                } else if (unitView.type == 7) {
                    freeQueue.addElement(u);
                }
                if (u.state == 0) {
                    craftQueue.addElement(u);
                }
            }

            Tenant target = null;

            // Carrying stones: a random unbuilt site; when there is none, or with empty hands, a
            // random type 5 room.
            if (mode == 5) {
                int energy = getHeldAmount();
                if (craftQueue.size() > 0 && energy > 0) {
                    target = (Tenant) craftQueue.elementAt(MathUtil.randomBelow(craftQueue
                            .size()));
                } else if (siegeTargets.size() > 0) {
                    target = (Tenant) siegeTargets.elementAt(MathUtil.randomBelow(siegeTargets
                            .size()));
                }
            } else if (meleeTargets.size() > 0) {
                Vector source = null;
                if (priorityTargets.size() > 0) {
                    // Type 1 rooms with cleaning 1 are preferred 40 times in 100 (maxEnergy).
                    if (MathUtil.randomBelow(100) < maxEnergy) {
                        source = priorityTargets;
                    } else {
                        source = meleeTargets;
                    }
                } else {
                    source = meleeTargets;
                }

                // weighted random pick by stats[3]
                int totalWeight = 0;
                for (int i = 0; i < source.size(); i++) {
                    Tenant candidate = (Tenant) source.elementAt(i);
                    totalWeight += candidate.stats[3];
                }
                // With weights 3 and 1 the roll is 0 to 3: rolls 0 to 2 land on the first room and
                // 3 on the second. A null target after the loop falls back to the first room.
                int rawWt = MathUtil.randomBelow(totalWeight);
                for (int i = 0; i < source.size(); i++) {
                    target = (Tenant) source.elementAt(i);
                    if (rawWt < target.stats[3]) {
                        break;
                    }
                    rawWt = rawWt - target.stats[3];
                    target = null;
                }
                if (target == null) {
                    target = (Tenant) source.elementAt(0);
                }
            } else if (restQueue.size() > 0) {
                // sort by the distance of the first linked cell, nearest first
                for (int k = 0; k < restQueue.size() - 1; k++) {
                    for (int x = restQueue.size() - 1; x > k; x--) {
                        Tenant base = (Tenant) restQueue.elementAt(k);
                        Tenant neighbor = (Tenant) restQueue.elementAt(x);
                        if (neighbor.linkedCells[0].distance < base.linkedCells[0].distance) {
                            restQueue.setElementAt(neighbor, k);
                            restQueue.setElementAt(base, x);
                        }
                    }
                }

                // Then the nearest room with fewer than two people in attachedD is taken, or the
                // nearest overall when all are full.
                int k = 0;
                boolean hasEmpty = false;
                while (k < restQueue.size()) {
                    Tenant t = (Tenant) restQueue.elementAt(k);

                    if (t.attachedD.size() < 2) {
                        target = t;
                        hasEmpty = true;
                        break;
                    }
                    k++;
                }
                if (!hasEmpty) {
                    target = (Tenant) restQueue.elementAt(0);
                }
            } else if (buyQueue.size() > 0) {
                target = (Tenant) buyQueue.elementAt(MathUtil.randomBelow(buyQueue.size()));
            } else if (eatQueue.size() > 0 || siegeTargets.size() > 0
                    || mineQueue.size() > 0 || freeQueue.size() > 0) {
                Vector targs = null;
                if (eatQueue.size() > 0) {
                    targs = eatQueue;
                } else if (siegeTargets.size() > 0) {
                    targs = siegeTargets;
                } else if (mineQueue.size() > 0) {
                    targs = mineQueue;
                } else if (freeQueue.size() > 0) {
                    targs = freeQueue;
                }

                // The chosen bucket is sorted the same way, nearest first, and its nearest room is
                // taken.
                for (int k = 0; k < targs.size() - 1; k++) {
                    for (int x = targs.size() - 1; x > k; x--) {
                        Tenant base = (Tenant) targs.elementAt(k);
                        Tenant neighbor = (Tenant) targs.elementAt(x);
                        if (neighbor.linkedCells[0].distance < base.linkedCells[0].distance) {
                            targs.setElementAt(neighbor, k);
                            targs.setElementAt(base, x);
                        }
                    }
                }

                target = (Tenant) targs.elementAt(0);
            }
            // No bucket produced a room: no goal.
            if (target == null) {
                return false;
            }
            Tile s = null;
            int dx = Integer.MAX_VALUE;
            // The goal is the linked cell with the lowest distance; it stays null if every distance is
            // Integer.MAX_VALUE.
            for (int i = 0; i < target.linkedCells.length; i++) {
                Tile t = target.linkedCells[i];
                if (t.distance < dx) {
                    dx = t.distance;
                    s = t;
                }
            }
            goal_pos = s;
        } else {
            // No rooms came back at all. Carrying stones, the person stays: task 0, face 1, wait
            // 30 calls, play one pose-3 level-2 cycle, stand, then go home through op 10.
            int energy = getHeldAmount();
            if (mode == 5 && energy > 0) {
                if (team == 0) {
                    getWorker().taskType = 0;
                }
                facing = 1;

                enqueueCommand(30);
                queueMove(3, 2);

                int[] cmd = layoutOffsets[3];
                enqueueCommand(cmd[cmd.length - 1]);

                queueMove(0, 0);
                clearQueues();
                queueAttack();
                result = true;
                return result;
            }
        }
        mapManager = Building.controller.mapManager;
        GameScreen.stopFrameTimer();
        if (goal_pos != null) {
            try {
                RoutePlanner finder = RoutePlanner.getInstance();
                finder.applyRoute(this, start_pos, goal_pos, mode);
                Tenant u = goal_pos.getTenant();

                // A home goal (flag 1024) gets op 20 to walk in, then op 13 ends the run. A
                // flag-4096 task room gets op 31 to walk in, except for task 5, whose processClick
                // walks in through op 34 itself.
                if (u != null && u.state != 0
                        && Bits.has(u.getRoomType().flags, 1024)) {
                    appendCommand(new int[] { 20 });
                    queueHold();
                } else if (u != null && u.state != 0
                        && Bits.has(u.getRoomType().flags, 4096)) {
                    Worker p = getWorker();
                    if (p == null || p.taskType != 5) {
                        appendCommand(new int[] { 31 });
                    }
                }

                // Guests heading for a type 2 room are replanned instead.
                if (u != null && team == 1
                        && u.getRoomType().type == 2) {
                    resetState();
                    return result = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            result = true;
        }

        return result;
    }

    /**
     * Offers a speech bubble of timeType, delayed by value ticks, and returns true when one is
     * added.
     */
    private final boolean tryAddAction(int timeType, int value) {
        boolean result = false;

        // stockLimits holds chances per thousand for each timeType.
        if (MathUtil.randomBelow(1000) < stockLimits[timeType]) {
            if (team == 1) {

                Campaign info = getCampaign();

                if (Bits.has(info.flags, 8)) {
                    timeType = 28;
                }
            }
            if (timeType != 11 && timeType != 33) {
                for (int i = effects.size() - 1; i >= 0; i--) {
                    int[] lv = (int[]) effects.elementAt(i);
                    if (lv[0] == 9 || lv[0] == 10) {
                        return result;
                    }
                }
            }
            // The line index is random within the row; draw reads the text from dialogLines and
            // the label frame from dialogIndexMap with this same index.
            int dR = MathUtil.randomBelow(dialogLines[timeType].length);
            int tmp = actionCosts[timeType];
            int[] cmd = { 9, -value, tmp, timeType, dR };
            effects.addElement(cmd);
            result = true;
        }
        return result;
    }

    /**
     * True at once unless the cell's room has flag 1024; then the flag-512 layout (type 0) or the
     * flag-1024 layout (type 1) is walked through updateAi, and the result is true once it ends.
     * Any other type never passes.
     */
    private boolean canUseTile(int type) {
        Tile tile = Building.controller.tileGrid[tilePos[1]][tilePos[0]];
        Tenant u = tile.getTenant();
        return u == null
                || !Bits.has(u.getRoomType().flags, 1024)
                || (type == 0 ? updateAi(tilePos, 512)
                        : type == 1 && updateAi(tilePos, 1024));
    }

    private boolean canUseBuilding(int kind) {
        boolean result = true;
        Tile tile = Building.controller.tileGrid[tilePos[1]][tilePos[0]];
        Tenant u = tile.getTenant();

        // Only units with flag 4096 can make this false; kind 1 also queues action 1 or 2
        // depending on saveData.values[3].
        if (u != null && Bits.has(u.getRoomType().flags, 4096)) {
            // Kinds 0 to 4 walk the flag-2048, 4096, 8192, 16384 and 32768 layouts of updateAi,
            // and each is true once its layout ends.
            if (kind == 0) {
                if (updateAi(tilePos, 2048)) {
                    return result;
                }
            } else if (kind == 1) {
                if (updateAi(tilePos, 4096)) {
                    if (Building.controller.saveData.values[3] == 0) {
                        tryAddAction(1, 0);
                        return result;
                    }
                    tryAddAction(2, 0);
                    return result;
                }
            } else if (kind == 2 ? updateAi(tilePos, 8192)
                    : kind == 3 ? updateAi(tilePos, 16384)
                            : kind == 4 && updateAi(tilePos, 32768)) {
                return result;
            }
            result = false;
        }
        return result;
    }

    /**
     * Returns the sprite with maxTicks 1 and state 0 nearest in x to building, or null. Each
     * candidate's speed field is overwritten with that distance and used as the sort key.
     */
    public static Sprite findNearestEnemy(Building building)
    {
        // candidates is shared and static, so it is emptied first.
        while(candidates.size() > 0) 
            candidates.removeAllElements();
        Sprite sprite = null;
        for(int i = 0; i < gameState.effectList.size(); i++)
        {
            Sprite sprite1 = (Sprite)gameState.effectList.elementAt(i);
            if(sprite1.maxTicks == 1 && sprite1.state == 0)
            {
                sprite1.speed = Math.abs(building.position.x - sprite1.position.x);
                candidates.addElement(sprite1);
            }
        }

        if(candidates.size() == 0)
            sprite = null;
        else
        {
            // sort candidates by ascending distance
            for(int j = 0; j < candidates.size() - 1; j++)
            {
                for(int k = candidates.size() - 1; k > j; k--)
                {
                    Sprite sprite2 = (Sprite)candidates.elementAt(j);
                    Sprite sprite3 = (Sprite)candidates.elementAt(k);
                    if(sprite3.speed < sprite2.speed)
                    {
                        candidates.setElementAt(sprite3, j);
                        candidates.setElementAt(sprite2, k);
                    }
                }

            }

            sprite = (Sprite)candidates.elementAt(0);
        }
        return sprite;
    }


    /**
     * i == -1 stops serving: the person stands still. Otherwise staff draw a serving pose and a
     * reputation from their skill, and when building is given it gets the popup, reputation and
     * spending. timers[1] ends up as i in both cases.
     */
    private void performTurn(int i, Building building)
    {
        if(i == -1)
            setAction(0, 0);

        else 
        {


        // j is the reputation handed out; guests keep 1 and their pose.
        int j = 1;

        if(team != 1)
        {
            Worker worker = getWorker();
            skillSamples[0] = worker.skillScore(3);
            skillSamples[1] = worker.skillScore(1);
            skillSamples[2] = worker.skillScore(2);
            skillSamples[3] = worker.boostedSkill(2);
            // Weighted reception score, also stored as the worker's bonus 2.
            int k1 = (int)((bounceOffsets[0] * skillSamples[0] + bounceOffsets[1] * skillSamples[1] + bounceOffsets[2] * skillSamples[2] + bounceOffsets[3] * skillSamples[3]) / (bounceOffsets[0] + bounceOffsets[1] + bounceOffsets[2] + bounceOffsets[3]));
            worker.setBonus(2, k1);
            MathUtil.interpolateInt(k1, 0, 1000, 10, 40, true);
        }
        if(team == 0)
        {
            Worker worker = getWorker();
            // l1 is bonus 2 on a 0 to 100 scale, multiplied by the tool weight when the tool can
            // be used.
            int l1 = MathUtil.interpolateInt(worker.skillBonus[2], 0, 1000, 0, 100, true);
            if(worker.canUseTool(this))
                l1 = (int)((float)l1 * Worker.skillWeights[2]);
            // Below 50 the weights blend rows 0 and 1, from 50 on rows 1 and 2. At l1 50 they are
            // row 1, {50, 30, 20, 15, 10, 0}, total 125: rolls 0 to 49 give action 9, 50 to 79
            // action 6, 80 to 99 action 7 level 0, 100 to 114 level 1 and 115 to 124 level 2.
            if(l1 < 50)
            {
                for(int j2 = 0; j2 < outcomeCounts.length; j2++)
                    outcomeCounts[j2] = MathUtil.interpolateInt(l1, 0, 50, outcomeWeights[0][j2], outcomeWeights[1][j2], true);

            } else
            {
                for(int k2 = 0; k2 < outcomeCounts.length; k2++)
                    outcomeCounts[k2] = MathUtil.interpolateInt(l1, 50, 100, outcomeWeights[1][k2], outcomeWeights[2][k2], true);

            }
            int l2 = 0;
            for(int i3 = 0; i3 < outcomeCounts.length; i3++)
                l2 += outcomeCounts[i3];

            // weighted random pick of an outcome index
            int j3 = MathUtil.randomBelow(l2);
            int k3 = 0;
            for(int l3 = 0; l3 < outcomeCounts.length; l3++)
            {
                if(j3 < outcomeCounts[l3])
                {
                    k3 = l3;
                    break;
                }
                j3 -= outcomeCounts[l3];
            }

            setAction(pickTable[k3][0], pickTable[k3][1]);
            // A second draw over rollTableB picks the reputation j, the index plus 1: at 50 the
            // weights {50, 30, 10, 5, 0, 0} give 1 to 4.
            if(l1 < 50)
            {
                for(int i4 = 0; i4 < outcomeCounts.length; i4++)
                    outcomeCounts[i4] = MathUtil.interpolateInt(l1, 0, 50, rollTableB[0][i4], rollTableB[1][i4], true);

            } else
            {
                for(int j4 = 0; j4 < outcomeCounts.length; j4++)
                    outcomeCounts[j4] = MathUtil.interpolateInt(l1, 50, 100, rollTableB[1][j4], rollTableB[2][j4], true);

            }
            int k4 = 0;
            for(int l4 = 0; l4 < outcomeCounts.length; l4++)
                k4 += outcomeCounts[l4];

            int i5 = MathUtil.randomBelow(k4);
            int j5 = 0;
            for(int k5 = 0; k5 < outcomeCounts.length; k5++)
            {
                if(i5 < outcomeCounts[k5])
                {
                    j5 = k5;
                    break;
                }
                i5 -= outcomeCounts[k5];
            }

            j = j5 + 1;
        }
        tryAddAction(3, 0);
        if(building != null)
        {
        if(team == 0)
            getWorker().addExpIfAssigned(2);
        building.addRecord(3, building.screenPos[0], building.screenPos[1], actionCosts[3] - 5, j);
        gameState.addReputation(j);
        if(building.team == 1)
            building.getCampaign().addSpending(j);
        // Actions 6 and 7 also reach level-0 guests on the same row within one cell width: each
        // adds 1 spending and gets a rising effect whose drift direction follows the served
        // guest's facing.
        if(action == 6 || action == 7)
        {
            for(int l5 = 0; l5 < gameState.humans.size(); l5++)
            {
                Building other = (Building)gameState.humans.elementAt(l5);
                if(other.team == 1 && other.tilePos[1] == tilePos[1] && other.unitId != building.unitId)
                {
                    Campaign campaign = other.getCampaign();
                    if(campaign.level == 0 && Math.abs(other.position.x - position.x) < (float)MapView.cellWidth)
                    {
                        int k6 = actionCosts[3] - 5;
                        int i7 = building.facing;
                        other.effects.addElement(new int[] {
                            15, -k6, 0, 0, 0, i7
                        });
                        campaign.addSpending(1);
                    }
                }
            }

        }
        }
        }
        // timers[1] records who is served; updateChase looks that guest up by this id.
        timers[1] = i;
    }

    /**
     * Pays out the visit: the sum of each item's rank times the room's stats[0], halved when the
     * room has cleaning 1. Ranks 2 and 3 with stats[0] 10 give 50, or 25 halved. The money also
     * goes to the room's income and, for a ticket holder, to the ticket's progress.
     */
    private void applyMove(Tenant tenant)
    {
        int i = 0;
        for(int j = 0; j < history.size(); j++)
        {
            int ai[] = (int[])history.elementAt(j);
            i += ai[1] * tenant.stats[0];
        }

        if(tenant.cleaning == 1)
            i /= 2;
        controller.addEffect(1, screenPos[0], screenPos[1] + 22, 0, i);
        if(history.size() > 0)
            history.removeAllElements();
        controller.addMoney(i, 0);
        if(team == 1)
            tryAddAction(27, 10);
        tenant.addIncome(i);
        if(ticketState == 1)
        {
            Crop crop = null;
            for(int k = 0; k < gameState.inventoryItems.size(); k++)
            {
                Crop candidate = (Crop)gameState.inventoryItems.elementAt(k);
                if(candidate.id == ticketIndex)
                {
                    crop = candidate;
                    break;
                }
            }

            if(crop != null)
                crop.progress += i;
        }
    }

    /**
     * Ends a room visit: queues the next step (guests route mode 0, staff op 42), reports the room
     * to the guest's campaign, logs the visit and updates blockCount. Staff leaving a type 1 room
     * with buildCost 4 learn: a random skill 0 to 3 gains 1 to 3, shown by effect 10.
     */
    private void onHitBy(Tenant tenant, TenantData tenantdata)
    {
        if(team == 1)
            sendUse(0);
        else
        if(team == 0)
            queueChooseAction();
        if(team == 1)
            getCampaign().onEvent(tenant);
        if(team == 1)
        {
            Campaign campaign = getCampaign();
            // Visiting the room type the campaign asks for gives one reputation and one spending,
            // with a popup.
            if(campaign.allowed[0] == tenantdata.id)
            {
                addRecord(3, screenPos[0], screenPos[1] + 18, 0, 1);
                gameState.addReputation(1);
                campaign.addSpending(1);
            }
        }
        actionLog.addElement(new int[] {
            tenant.position[0], tenant.position[1], tenantdata.id, tenant.slotIndex
        });
        boolean flag = false;
        // blockCount grows while consecutive visits share a row and drops to 0 otherwise.
        if(actionLog.size() >= 2)
        {
            int ai[] = (int[])actionLog.elementAt(actionLog.size() - 2);
            if(ai[1] == tenant.position[1])
            {
                blockCount++;
                flag = true;
            }
        }
        if(!flag)
            blockCount = 0;
        if(team == 0 && tenantdata.type == 1 && tenantdata.buildCost == 4)
        {
            int i = MathUtil.randomBelow(4);
            int j = MathUtil.randomBelow(3) + 1;
            effects.addElement(new int[] {
                10, -2, 22, i, j
            });
            getWorker().addSkill(i, j);
        }
    }

    /**
     * Draws a composed icon 17 pixels above (i, j): the base sprite from iconLayout row 0,
     * switched from 2 to 3 for k 1 or 3, an optional pair of sprites placed by k, and four corner
     * pieces from clipPolygons.
     */
    public static void drawIcons(Graphics canvas, int i, int j, int k, int l)
    {
        j -= 17;
        int i1 = iconLayout[0][l];
        if(i1 == 2 && (k == 1 || k == 3))
            i1 = 3;
        GameController.drawImageSprites(canvas, i, j, controller.spriteSheet.sprites[75], controller.spriteSheet.images[264], i1);
        if(iconLayout[1][l] != -1)
        {
            int j1 = -24;
            int k1 = 8;
            if(k == 0 || k == 2)
            {
                j1 = -19;
                k1 = 3;
            }
            GameController.drawImageSprites(canvas, i + j1, j - 15, controller.spriteSheet.sprites[77], controller.spriteSheet.images[266], k);
            GameController.drawImageSprites(canvas, i + k1, j - 16, controller.spriteSheet.sprites[73], controller.spriteSheet.images[259], 0);
        }
        int l1 = iconLayout[2][l];
        if(l1 != -1)
        {
            int ai[][] = clipPolygons[l1];
            for(int i2 = 0; i2 < 4; i2++)
            {
                int j2 = -24;
                if(k == 0 || k == 2)
                {
                    if(i2 != 0 && i2 != 3)
                        j2 = -29;
                    else
                        j2 = -19;
                }
                GameController.drawImageSprites(canvas, i + j2 + ai[i2][0], j - 15 + ai[i2][1], controller.spriteSheet.sprites[76], controller.spriteSheet.images[265], l1);
            }

        }
    }

    private void appendCommand(int ai[])
    {
        commands.addElement(ai);
    }


    /**
     * Depth-only variant for ops 17 and 18: moves z by at most the speed-0 step; x and y stay, and
     * arrival is reported on a call that starts within 0.1.
     */
    private boolean stepToward(Point3f point3)
    {
        float f = (float)Math.sqrt((point3.z - position.z) * (point3.z - position.z));
        if(f < 0.1F)
            return true;
        float f1 = scaleByTerrain(moodMultipliers[0]);
        if(f1 > f)
            f1 = f;
        aimPos.z = ((point3.z - position.z) * f1) / f;
        position.z += aimPos.z;
        return false;
    }

    /**
     * Moves x and z toward the point with base step moodMultipliers[i]; y is left alone.
     */
    private boolean stepTowardWithSpeed(Point3f point3, int i)
    {
        float f = (float)Math.sqrt((point3.x - position.x) * (point3.x - position.x) + (point3.z - position.z) * (point3.z - position.z));
        if(f < 0.1F)
            return true;
        float f1 = scaleByTerrain(moodMultipliers[i]);
        if(f1 > f)
            f1 = f;
        aimPos.x = ((point3.x - position.x) * f1) / f;
        aimPos.z = ((point3.z - position.z) * f1) / f;
        position.x += aimPos.x;
        position.z += aimPos.z;
        return false;
    }

    /**
     * Walks one route step of kind i toward cell ai, one call at a time, and returns true when
     * that step is done. curPos starts at the cell's origin on every call, so each waypoint is an
     * offset from the cell, not from the previous waypoint. Flag 256 walks along the floor; the
     * other flags follow waypoint lists in Tenant.layouts.
     */
    private boolean updateAi(int ai[], int i)
    {
        MapView.tileToPos(ai, curPos);
        if(Bits.has(i, 256))
        {
            // Without flag bit 32, a walk is abandoned past the tick limits: team 1 past
            // guestLeaveTick only at campaign level 0, and team 0 past staffLeaveTick unless taskType is
            // 1.
            if(!Bits.has(flags, 32))
                if(team == 1 && gameState.tickCounter >= GameState.guestLeaveTick)
                {
                    if(getCampaign().level == 0)
                    {
                        resetState();
                        return false;
                    }
                } else
                if(team == 0 && gameState.tickCounter >= GameState.staffLeaveTick && getWorker().taskType != 1)
                {
                    resetState();
                    return false;
                }
            // Staff on task 4 check every 100 ticks for a non-staff person in their cell and start
            // reception at once.
            if(animTimer % 100 == 0 && team == 0 && getWorker().taskType == 4)
            {
                for(int k = 0; k < gameState.humans.size(); k++)
                {
                    Building building = (Building)gameState.humans.elementAt(k);
                    if(building.team != 0 && tilePos[0] == building.tilePos[0] && tilePos[1] == building.tilePos[1])
                    {
                        clearCommands();
                        sendLeave();
                        return false;
                    }
                }

            }
            if(team == 0 && getHeldAmount() > 0 && MathUtil.randomBelow(1000) < 5)
            {
                if(MathUtil.randomBelow(2) == 0)
                    tryAddAction(10, 0);
                else
                {
                    tryAddAction(11, 0);
                    tryAddAction(11, 22);
                }
            }
            // The target is the middle of the cell at depth 7.
            curPos.x += MapView.tileWidth / 2;
            curPos.z = 7.0F;
            boolean flag = false;
            // Row-0 cells with count 2 to 5 have ramps; inside the ramp zone the base step is 1.5
            // (speed 3) instead of 2.0.
            if(tilePos[1] == 0 && controller.tileGrid[tilePos[1]][tilePos[0]].count != 0)
            {
                int l = controller.tileGrid[tilePos[1]][tilePos[0]].count;
                if(l == 6)
                {
                    velocity.y = -7.0F;
                    flag = false;
                } else
                if(l == 2)
                    flag = isInRange(frameStart, frameCount);
                else
                if(l == 3)
                    flag = isInRange(MapView.cellWidth - frameStart, MapView.cellWidth - frameCount);
                else
                if(l == 4)
                    flag = isInRange(minLevel, maxLevel);
                else
                if(l == 5)
                    flag = isInRange(MapView.cellWidth - minLevel, MapView.cellWidth - maxLevel);
                else
                    flag = false;
            } else
            {
                flag = false;
            }
            if(!flag)
                stepTowardWithSpeed(curPos, 0);
            else
                stepTowardWithSpeed(curPos, 3);
            MapView.posToTile(position, tilePos);
            // Done once position falls inside the target cell, before reaching its middle.
            if(tilePos[0] == ai[0] && tilePos[1] == ai[1])
                return true;
        } else
        if(Bits.has(i, 8) || Bits.has(i, 16))
        {
            int layout = 0;
            if(Bits.has(i, 16))
                layout = 1;
            int waypoints[][] = Tenant.layouts[layout];
            int step = attackPower;
            int k2 = ai[0];
            int k4 = ai[1];
            if(Bits.has(i, 8))
            {
                // Flag 8 looks one flagPairs offset back for the cell's item.
                k2 += -Tenant.flagPairs[0][0];
                k4 += -Tenant.flagPairs[0][1];
            }
            Actor actor = controller.tileGrid[k4][k2].getItem();
            TenantData tenantdata = null;
            if(actor != null)
                tenantdata = actor.getSpriteFrame();
            // Continues only against tenant data with flag 8 and rentRate 0; otherwise waypoint
            // column 3 decides between startFall and resetState.
            if(tenantdata == null || !Bits.has(tenantdata.flags, 8) || tenantdata.rentRate != 0)
            {
                if(waypoints[step][3] == 1)
                    startFall();
                else
                    resetState();
                return false;
            }
            // Flag 128 mirrors the waypoint's x across the tile.
            if(Bits.has(i, 128))
                curPos.x += MapView.tileWidth - waypoints[step][0];
            else
                curPos.x += waypoints[step][0];
            curPos.y += waypoints[step][1];
            curPos.z += waypoints[step][2];
            int i7 = 3;
            if(waypoints[step][3] == 1)
                i7 = 1;
            float f = (float)Math.sqrt((curPos.x - position.x) * (curPos.x - position.x) + (curPos.y - position.y) * (curPos.y - position.y) + (curPos.z - position.z) * (curPos.z - position.z));
            boolean arrived = false;
            if(f < 0.1F)
            {
                arrived = true;
            } else
            {
                // The scaled step may not exceed the base step, so a faster guest or loaded worker
                // gains nothing on these waypoints.
                float f2 = scaleByTerrain(moodMultipliers[i7]);
                if(f2 > moodMultipliers[i7])
                    f2 = moodMultipliers[i7];
                if(f2 > f)
                    f2 = f;
                aimPos.x = ((curPos.x - position.x) * f2) / f;
                aimPos.y = ((curPos.y - position.y) * f2) / f;
                aimPos.z = ((curPos.z - position.z) * f2) / f;
                position.x += aimPos.x;
                position.y += aimPos.y;
                position.z += aimPos.z;
                arrived = false;
            }
            if(arrived)
                if(attackPower + 1 >= waypoints.length)
                {
                    attackPower = 0;
                    return true;
                } else
                {
                    attackPower++;
                }
        } else
        if(Bits.has(i, 1))
        {
            Tenant room = controller.tileGrid[tilePos[1]][tilePos[0]].getTenant();
            TenantData roomType = null;
            if(room != null)
                roomType = room.getRoomType();
            // Flag-64 rooms: the person is hidden and moves straight to the layout-10 start depth
            // at speed 2, then snaps there.
            if(roomType != null && Bits.has(roomType.flags, 64))
            {
                flags = Bits.set(flags, 1);
                curPos.x = position.x;
                curPos.z = Tenant.layouts[10][0][2];
                if(stepToward(curPos, 2))
                {
                    position.set(curPos);
                    return true;
                }
            } else
            {
                startFall();
                return false;
            }
        } else
        if(Bits.has(i, 2) || Bits.has(i, 4))
        {
            int layout = 9;
            if(Bits.has(i, 4))
                layout = 10;
            int waypoints[][] = Tenant.layouts[layout];
            int step = attackPower;
            curPos.x += waypoints[step][0];
            curPos.y += waypoints[step][1];
            curPos.z += waypoints[step][2];
            // The last waypoint of layout 9 and the first of layout 10 get a horizontal jitter of
            // -3..3 driven by mode.
            if((layout == 9 && step == waypoints.length - 1) || (layout == 10 && step == 0))
                curPos.x += MathUtil.interpolateInt(mode, 0, 99, -3, 3, true);
            if(stepToward(curPos, 3))
                if(attackPower + 1 >= waypoints.length)
                    return true;
                else
                    attackPower++;
        } else
        if(Bits.has(i, 512) || Bits.has(i, 1024))
        {
            int layout = 2;
            if(Bits.has(i, 1024))
                layout = 3;
            int waypoints[][] = Tenant.layouts[layout];
            int step = attackPower;
            curPos.y += waypoints[step][1];
            curPos.z += waypoints[step][2];
            // On the last waypoint of 1024, an odd mode mirrors the x offset across the cell;
            // campaign level 4 then shifts x by 4, subtracted when mirrored and added otherwise.
            if(step == waypoints.length - 1 && Bits.has(i, 1024) && mode % 2 == 1)
            {
                curPos.x = (MapView.cellWidth - waypoints[step][0]) + curPos.x;
                if(team == 1 && getCampaign().level == 4)
                    curPos.x -= 4F;
            } else
            {
                curPos.x += waypoints[step][0];
                if(team == 1 && getCampaign().level == 4)
                    curPos.x += 4F;
            }
            if(stepToward(curPos, 3))
                if(attackPower + 1 >= waypoints.length)
                {
                    attackPower = 0;
                    if(Bits.has(i, 512))
                    {
                        // Follow-up after 512: team 1 queues 36 at level 0, 35 half the time at
                        // level 4, and otherwise 28 half the time when campaign.flags has 8; other teams
                        // always queue 37.
                        int j5;
                        if(team == 1)
                        {
                            j5 = -1;
                            Campaign campaign = getCampaign();
                            if(campaign.level == 0)
                                j5 = 36;
                            else
                            if(campaign.level == 4)
                            {
                                if(MathUtil.randomBelow(100) < 50)
                                    j5 = 35;
                            } else
                            if(Bits.has(campaign.flags, 8) && MathUtil.randomBelow(100) < 50)
                                j5 = 28;
                        } else
                        {
                            j5 = 37;
                        }
                        if(j5 != -1)
                            tryAddAction(j5, 0);
                    }
                    return true;
                } else
                {
                    attackPower++;
                }
        } else
        if(Bits.has(i, 2048) || Bits.has(i, 4096))
        {
            int layout = 4;
            if(Bits.has(i, 4096))
                layout = 5;
            int waypoints[][] = Tenant.layouts[layout];
            int step = attackPower;
            curPos.x += waypoints[step][0];
            curPos.y += waypoints[step][1];
            curPos.z += waypoints[step][2];
            int j7 = 4;
            // Waypoint mode 4 uses base step 0.4, mode 3 uses 0.6 and any other 1.5.
            if(waypoints[step][3] == 4)
                j7 = 5;
            else
            if(waypoints[step][3] != 3)
                j7 = 3;
            if(stepToward(curPos, j7))
                if(attackPower + 1 >= waypoints.length)
                {
                    attackPower = 0;
                    return true;
                } else
                {
                    attackPower++;
                    // Speech 13 on reaching the third waypoint of the flag-2048 layout.
                    if(Bits.has(i, 2048) && attackPower == 2)
                        tryAddAction(13, 0);
                }
        } else
        if(Bits.has(i, 8192) || Bits.has(i, 16384) || Bits.has(i, 32768))
        {
            int layout = 6;
            if(Bits.has(i, 16384))
                layout = 7;
            else
            if(Bits.has(i, 32768))
                layout = 8;
            int waypoints[][] = Tenant.layouts[layout];
            int step = attackPower;
            curPos.x += waypoints[step][0];
            curPos.y += waypoints[step][1];
            curPos.z += waypoints[step][2];
            int k7 = 4;
            if(waypoints[step][3] == 4)
                k7 = 5;
            else
            if(waypoints[step][3] != 3)
                k7 = 3;
            if(stepToward(curPos, k7))
                if(attackPower + 1 >= waypoints.length)
                {
                    attackPower = 0;
                    return true;
                } else
                {
                    attackPower++;
                }
        }
        return false;
    }


    /** Works on the unit at the target cell: takes a seat, walks up and wears its progress down. */
    private boolean updateAttack()
    {
        Tenant unit = null;
        if (this.targetCell[2] != -1) {
            unit = controller.tileGrid[this.targetCell[1]][this.targetCell[0]].getTenant();
        }
        if ((unit != null) && (Bits.has(unit.getRoomType().flags, 2048)) && (unit.state == 1))
        {
            // Calls since the last applyAction.
            this.cooldowns[1] += 1;

            int queueIndex = -1;
            for (int i = 0; i < unit.attachedD.size(); i++)
            {
                Building attached = (Building)unit.attachedD.elementAt(i);
                if (this.unitId == attached.unitId) {
                    queueIndex = i;
                    break;
                }
            }
            // Arriving to find two people already there, the person tries another room once
            // through route mode 2; cooldowns[3] blocks a second try.
            if ((queueIndex == -1) && (this.cooldowns[0] == 0) && (unit.attachedD.size() >= 2) && (this.cooldowns[3] == 0))
            {
                this.cooldowns[3] += 1;
                sendUse(2);
                return true;
            }
            // Otherwise it joins attachedD; only the first two in that list can sit.
            if (queueIndex == -1)
            {
                unit.attachedD.addElement(this);
                queueIndex = unit.attachedD.size() - 1;
            }
            if (this.cooldowns[0] == 0)
            {
                // Clearing flag 2 keeps the pose still while the person waits for a seat.
                this.flags = Bits.clear(this.flags, 2);
                if (queueIndex < 2)
                {
                    // pick one of the two seats at random, the other one if taken
                    int seat = MathUtil.randomBelow(2);

                    // excluded[] holds the unitId of the seat's occupant, or -1 when the seat is
                    // free. If both seats are taken, this tick does nothing and phase 0 tries
                    // again.
                    if (unit.excluded[seat] != -1)
                    {
                        if (unit.excluded[(1 - seat)] == -1) {
                            seat = 1 - seat;
                        } else
                            seat = -1;
                    }
                    if (seat != -1)
                    {
                        this.cooldowns[2] = seat;
                        unit.excluded[seat] = this.unitId;
                        applyAction(1, unit);

                        this.flags = Bits.set(this.flags, 2);
                    }
                }

            }
            else if (this.cooldowns[0] == 1)
            {
                // Walk to the seat at speed 3, then sit (phase 2).
                if (stepToward(this.curPos, 3)) {
                    applyAction(2, unit);
                }
            }
            else if (this.cooldowns[0] == 2)
            {
                // The last entry of a layoutOffsets row is its cycle length, so there is one hit per
                // cycle.
                int cycleLength = layoutOffsets[5][(layoutOffsets[5].length - 1)];

                // 300 calls in phase 2 end the work: a loose item nearby is fetched (phase 3, op
                // 38); otherwise speech 4 and the way home with route mode 1.
                if (this.cooldowns[1] >= 300)
                {
                    setAction(0, 0);
                    detachFromUnit(unit);

                    if (findNearestEnemy(this) == null)
                    {
                        tryAddAction(4, 0);
                        sendUse(1);
                    }
                    else
                    {
                        applyAction(3, (Tenant)null);
                        sendSpecial();
                    }
                    return true;
                }
                // Speech 5 or 6 by seat, 3 calls in 1000.
                if (MathUtil.randomBelow(1000) < 3)
                {
                    if (this.cooldowns[2] == 0)
                    {
                        tryAddAction(5, 0);
                    }
                    else
                    {
                        tryAddAction(6, 0);
                    }
                }
                // one hit at the end of each cycle
                if (this.actionStep % cycleLength == cycleLength - 1)
                {
                    int damage = 0;

                    if (this.team != 1)
                    {
                        Worker sprite = getWorker();
                        actionCounters[0] = sprite.skillScore(0);
                        actionCounters[1] = sprite.skillScore(1);
                        actionCounters[2] = sprite.boostedSkill(0);
                        actionCounters[3] = expThresholds[sprite.toolLevel];
                        // The score averages four values, the tool level's threshold included,
                        // with hungerScales; score 500 gives a base damage near 55 and a jitter of
                        // about 4 either way.
                        int score = (int)((hungerScales[0] * actionCounters[0] + hungerScales[1] * actionCounters[1] + hungerScales[2] * actionCounters[2] + hungerScales[3] * actionCounters[3]) / (hungerScales[0] + hungerScales[1] + hungerScales[2] + hungerScales[3]));

                        sprite.setBonus(0, score);

                        int baseDamage = MathUtil.interpolateInt(score, 0, 1000, 1, 110, true);

                        damage = baseDamage + MathUtil.interpolateInt(MathUtil.randomBelow(100), 0, 99, -baseDamage / 12, baseDamage / 12, true);

                        if (damage <= 0)
                            damage = 1;
                        if ((this.team == 0) && (getWorker().canUseTool(this)))
                            damage = (int)(damage * Worker.skillWeights[0]);
                        if (MathUtil.randomBelow(100) < 10)
                        {
                            // critical hit, flagged by adding 10000 for the effect
                            int critical = damage * 3 / 2;
                            // A damage of 1 stays 1 after the 3/2 rise, so it becomes 2; 10
                            // becomes 15.
                            damage = critical == damage ? critical + 1 : critical;
                            damage += 10000;
                        }
                    }

                    controller.addEffect(11, GameController.jumpOffsets[this.cooldowns[2]][0] + this.screenPos[0], GameController.jumpOffsets[this.cooldowns[2]][1] + this.screenPos[1], 3, 1 - this.cooldowns[2]);

                    controller.addIconEffect(this.screenPos[0] + GameController.bounceOffsets[this.cooldowns[2]][0], this.screenPos[1] + GameController.bounceOffsets[this.cooldowns[2]][1], damage);

                    // The 10000 marker only tells the icon effect the hit was critical; it is
                    // taken off before progress drops.
                    if (damage >= 10000)
                        damage -= 10000;
                    if (this.team == 0)
                        getWorker().addExpIfAssigned(0);
                    // The map refreshes when progress crosses a quarter of maxProgress: with 400,
                    // going from 310 to 290 moves from quarter 0 to quarter 1.
                    int quarter = (unit.maxProgress - unit.progress) / (unit.maxProgress / 4);
                    unit.progress -= damage;
                    if (quarter != (unit.maxProgress - unit.progress) / (unit.maxProgress / 4))
                    {
                        controller.mapManager.refresh();
                    }

                    // The default is the last row's rate, used when stonesMined is at or past every
                    // bound. For example, stonesMined 50 gives a 12 per mille chance. This relies on the
                    // bounds being ascending.
                    int dropChance = UPGRADE_TABLE[(UPGRADE_TABLE.length - 1)][0];

                    for (int row = 0; row < UPGRADE_TABLE.length; row++)
                    {
                        if (gameState.stonesMined < UPGRADE_TABLE[row][1])
                        {
                            dropChance = UPGRADE_TABLE[row][0];
                            break;
                        }
                    }
                    boolean drops = MathUtil.randomBelow(1000) < dropChance;

                    // Drops are held back while date[1] is 0 or less and date[2] is 5 or less.
                    if ((controller.saveData.date[1] + 1 <= 1) && (controller.saveData.date[2] + 1 <= 6))
                    {
                        drops = false;
                    }
                    if (drops)
                    {
                        hungerTicks[0] = this.tilePos[0];
                        hungerTicks[1] = this.tilePos[1];
                        Product product = Product.randomProduct();

                        // The item appears in the person's cell.
                        Sprite.create(hungerTicks, product.demand, product.id);
                        gameState.itemsFound += 1;
                    }

                    // Progress at 0 or below: the first time, two dialogs name the worker; the
                    // person stands up, stops animating and Tenant.drawTenant is called with the
                    // room and this person.
                    if (unit.progress <= 0)
                    {
                        if (!controller.isMessageShown(32))
                        {
                            controller.queueDialog(32, getWorker().name + "\t" + controller.saveData.names[0], null);

                            Avatar avatar = controller.queueDialog(33, getWorker().name + "\t" + controller.saveData.names[0], null);
                            avatar.mode = 1;
                            avatar.portrait = getWorker().tier;
                        }
                        setAction(0, 0);
                        this.flags = Bits.clear(this.flags, 2);
                        Tenant.drawTenant(unit, this);
                    }

                    return false;
                }

            }

        }
        else
        {
            // The target room is gone, has no seats or is no longer in state 1: replan.
            resetState();
        }
        return false;
    }

    /** Works on the current task's unit until the product is done or time runs out. */
    private boolean updateHarvest()
    {
        Worker sprite;
        Tenant room;
        if (this.team == 1) {
            return true;
        }
        sprite = getWorker();
        room = currentCell();
        // Staff must stand in the room of their task; anything else replans.
        if ((sprite.getRoom() == null) || (room == null) || (room.slotIndex != sprite.getRoom().slotIndex))
        {
            resetState();
            return false;
        }

        int rate = sprite.craft[2];
        int gain = this.team == 0 ? getWorker().canUseTool(this) ? (int)(rate * Worker.skillWeights[3]) : rate : rate;

        // Progress grows by craft[2] each tick, raised for staff with a usable tool. The
        // product is done once progress reaches craft[3].
        sprite.craft[1] += gain;
        if (sprite.craft[1] >= sprite.craft[3])
        {
            if (this.team == 0) {
                sprite.addExpIfAssigned(3);
            }
            // A finished product is counted, shown with effects and a notice, and the first time
            // with dialogs.
            Product product = controller.itemList[sprite.craft[0]];
            product.addOne();
            gameState.updateOffers();

            controller.addEffect(24, this.screenPos[0], this.screenPos[1] + 21, 0, controller.itemList[sprite.craft[0]].cost);

            controller.addEffect(22, this.screenPos[0], this.screenPos[1] + 21 + GameController.effectTable[24][1], 6, 0);

            controller.addNotice(21, product.name);

            if (!controller.isMessageShown(76))
            {
                controller.queueDialog(76, gameState.getTitle() + "\t" + sprite.name + "\t" + product.name, null);

                Avatar avatar = controller.queueDialog(77, sprite.name + "\t" + product.name, null);

                controller.queueDialog(78, sprite.name + "\t" + product.name, null);
                avatar.mode = 1;
                avatar.portrait = sprite.tier;
            }
            // The worker's craft state is set up again from the same product.
            sprite.initFrom(controller.itemList[sprite.craft[0]]);
            setAction(0, 0);
            // Op 42 runs at once in this call, but the commands it queues come after the closing
            // pose below, which lasts one pose-4 cycle of 64 calls.
            queueChooseAction();
            queueMove(4, 0);
            finishStep();
            return true;
        }
        // After 300 calls in the pose, the person gives up with speech 12 and leaves the same way.
        if (this.actionStep >= 300)
        {
            setAction(0, 0);
            tryAddAction(12, 0);
            queueChooseAction();
            queueMove(4, 0);
            finishStep();
            return true;
        }
        return false;
    }

    /** Index of the first phase whose threshold the tick, taken modulo the cycle length, has not reached. */
    public static int findZoneIndex(int action, int tick)
    {
        // Example for action 5, thresholds {10, 12, 18, 19}: tick 30 wraps to 11, which is past 10
        // but not 12, so zone 1.
        int cycleTick = tick % layoutOffsets[action][(layoutOffsets[action].length - 1)];

        int zone = 0;
        while ((zone < layoutOffsets[action].length) && (cycleTick >= layoutOffsets[action][zone]))
        {
            zone++;
        }
        if (zone >= layoutOffsets[action].length) {
            // past every threshold: back to the first phase
            zone = 0;
        }

        return zone;
    }

    /** Follows the guest in {@code timers[1]}, or looks for one on the same row every 20 ticks. */
    private boolean updateChase()
    {
        Building target = null;

        Tenant room = currentCell();
        // In a type 2 room, reception ends and the person goes to a random built room (route mode
        // 4).
        if ((room != null) && (room.getRoomType().type == 2))
        {
            sendUse(4);
            endChase();
            return true;
        }

        if (this.timers[1] != -1) {
            for (int i = 0; i < gameState.humans.size(); i++)
            {
                Building human = (Building)gameState.humans.elementAt(i);
                if ((human.team != 0) && (human.unitId == this.timers[1]))
                {
                    target = human;
                    break;
                }
            }
            // The served guest is no longer on the map: stop serving.
            if (target == null)
            {
                performTurn(-1, (Building)null);
                return false;
            }

            int toRight = 0;
            int inReach = 0;
            // The target counts as reachable only on the same row and within one cell width.
            // toRight is 1 when the target lies toward larger x, matching facing 1.
            if ((this.tilePos[1] == target.tilePos[1]) && (Math.abs(target.position.x - this.position.x) < MapView.cellWidth))
            {
                if (this.position.x < target.position.x) {
                    toRight = 1;
                    inReach = 1;
                } else {
                    toRight = 0;
                    inReach = 1;
                }
            }

            // Out of reach: stop serving, so the next calls search again.
            if (inReach == 0)
            {
                performTurn(-1, (Building)null);

            }
            else if (((this.facing == 1) && (toRight == 0)) || ((this.facing == 2) && (toRight == 1)))
            {
                // turn round unless someone is close ahead
                int blocked = 0;
                for (int j = 0; j < gameState.humans.size(); j++)
                {
                    Building other = (Building)gameState.humans.elementAt(j);

                    // Another non-staff person (not a level-4 guest) within two columns ahead
                    // keeps the person facing that way.
                    if ((other.team != 0) && (other.tilePos[1] == this.tilePos[1]) && ((other.team != 1) || (other.getCampaign().level != 4)) && (Math.abs(other.tilePos[0] - this.tilePos[0]) < 2) && (((this.facing == 1) && (other.position.x > this.position.x)) || ((this.facing == 2) && (other.position.x < this.position.x))))
                    {
                        blocked = 1;
                        break;
                    }
                }
                if (blocked == 0)
                {
                    if (this.facing == 1) this.facing = 2;
                    else if (this.facing == 2) this.facing = 1;
                }
            }
        }
        else
        {
            // A search runs every 20 ticks and serves the first non-staff person, not a level-4
            // guest, on the row within one cell width.
            if (this.animTimer % 20 == 0)
            {
                int foundId = -1;
                Building guest = null;
                for (int j = 0; j < gameState.humans.size(); j++)
                {
                    guest = (Building)gameState.humans.elementAt(j);

                    if ((guest.team != 0) && (guest.tilePos[1] == this.tilePos[1]) && (guest.getCampaign().level != 4) && ((Math.abs(guest.position.x - this.position.x) < MapView.cellWidth)))
                    {
                        foundId = guest.unitId;
                        break;
                    }
                }
                if (foundId != -1)
                {
                    performTurn(foundId, guest);
                }
            }
            else
            {
                // Other ticks count as idle; 120 of them end reception before staffLeaveTick, or
                // after it replan staff not on task 1.
                this.timers[2] += 1;
                if (this.timers[2] >= 120)
                {
                    this.timers[2] = 0;
                    // Past staffLeaveTick the chase goes on for task type 1 and resets otherwise;
                    // before that limit, the chase ends.
                    if (gameState.tickCounter >= GameState.staffLeaveTick)
                    {
                        if (getWorker().taskType != 1) resetState();
                    }
                    else
                    {
                        sendUse(4);
                        endChase();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Jumps at a guest on the same row and, on landing, knocks it down. */
    private boolean updateAlert()
    {
        Tenant room = currentCell();
        if ((room != null) && (room.getRoomType().type == 2))
        {
            sendUse(4);
            endAlert();
            return true;
        }

        if (this.timers[1] != -1)
        {
            // The jump lasts one pose-14 cycle, 8 calls, followed by 30 calls of rest before the
            // watch ends.
            int cycleLength = layoutOffsets[14][(layoutOffsets[14].length - 1)];
            int endTick = cycleLength + 30;
            this.timers[3] += 1;
            if (this.timers[3] < cycleLength)
            {
                // x and z move linearly from curPos to aimPoint; the height comes from
                // MathUtil.distanceAfter with 6, on top of the row's floor.
                this.position.x = MathUtil.interpolate(this.timers[3], 0.0F, cycleLength, this.curPos.x, this.aimPoint.x);

                this.position.y = MathUtil.distanceAfter(6.0F, cycleLength, this.timers[3]) + MapView.tileHeight * this.tilePos[1];

                this.position.z = MathUtil.interpolate(this.timers[3], 0.0F, cycleLength, this.curPos.z, this.aimPoint.z);

                // landing
                if (this.timers[3] == cycleLength - 1)
                {
                    setAction(0, 0);
                    this.position.y = (MapView.tileHeight * this.tilePos[1]);

                    Building target = null;
                    for (int i = 0; i < gameState.humans.size(); i++)
                    {
                        Building candidate = (Building)gameState.humans.elementAt(i);
                        if (candidate.unitId == this.timers[1])
                        {
                            target = candidate;
                            break;
                        }
                    }

                    // The target is knocked down: animated, pose 15, op 48 put in front of its
                    // queue, a hit effect placed 80 percent of the way toward it, speech 32 at
                    // once and speech 33 after its 12-call knock-down cycle plus 2.
                    if (target != null)
                    {
                        target.flags = Bits.set(target.flags, 2);
                        target.setAction(15, 0);
                        target.enqueueCommand(new int[] { 48 });
                        int hitX = this.screenPos[0] * 2 / 10 + target.screenPos[0] * 8 / 10;
                        int hitY = this.screenPos[1] * 2 / 10 + target.screenPos[1] * 8 / 10;
                        controller.addEffect(29, hitX, hitY + 10, 0, 0);
                        int knockCycle = layoutOffsets[15][(layoutOffsets[15].length - 1)];

                        target.tryAddAction(32, 0);
                        target.tryAddAction(33, knockCycle + 2);
                        // knockDowns counts knock-downs, and the hint at 10 is shown only once, guarded
                        // by flag 134.
                        gameState.knockDowns += 1;

                        if ((gameState.knockDowns >= 10) && (!controller.isMessageShown(134)))
                        {
                            controller.queueDialog(134, null, null);
                        }
                    }
                }
            }
            else if (this.timers[3] >= endTick)
            {
                this.timers[3] = 0;
                setSlot(-1);
                sendUse(4);
                endAlert();
                return true;
            }
            return false;
        }

        // By default a jump is tried at tick 30 of every 60 with 30 percent chance; level-4 guests
        // use their campaign's delay and limit instead.
        int period = 60;
        int chance = 30;
        if (this.team == 1)
        {
            Campaign campaign = getCampaign();
            if (campaign.level == 4)
            {
                period = campaign.delay;
                chance = campaign.limit;
            }
        }

        if ((this.animTimer % period == period / 2) && (MathUtil.randomBelow(100) < chance))
        {
            int targetId = -1;
            Building target = null;
            for (int i = 0; i < gameState.humans.size(); i++)
            {
                Building candidate = (Building)gameState.humans.elementAt(i);
                // Targets are staff or level-0 guests on the same row, on duty, near the front (z
                // below rowGap - 2), not in pose 4 and within one cell width.
                if (((candidate.team != 1) || (candidate.getCampaign().level == 0)) && (candidate.tilePos[1] == this.tilePos[1]) && (!Bits.has(candidate.flags, 32)) && (candidate.position.z < MapView.rowGap - 2) && (candidate.action != 4) && ((Math.abs(candidate.position.x - this.position.x) < MapView.cellWidth)))
                {
                    targetId = candidate.unitId;
                    target = candidate;
                    break;
                }
            }
            if (targetId != -1)
            {
                setSlot(targetId);
                this.timers[3] = 0;
                setAction(14, 0);
                float distance = (float)Math.sqrt((target.position.x - this.position.x) * (target.position.x - this.position.x) + (target.position.z - this.position.z) * (target.position.z - this.position.z));
                this.curPos.set(this.position.x, 0.0F, this.position.z);
                // land 5 units short of the target
                if (distance >= 5.0F)
                    this.aimPoint.set((target.position.x - this.position.x) * (distance - 5.0F) / distance + this.position.x, 0.0F, (target.position.z - this.position.z) * (distance - 5.0F) / distance + this.position.z);
                else {
                    this.aimPoint.set(this.position.x, 0.0F, this.position.z);
                }
                if (this.position.x > target.position.x) {
                    this.facing = 2;
                } else {
                    this.facing = 1;
                }
            }
            return false;
        }
        // Every other tick counts as idle; at 40, the person replans 7 times in 100 and otherwise
        // ends the watch and goes to a random built room.
        this.timers[2] += 1;
        if (this.timers[2] >= 40)
        {
            if (MathUtil.randomBelow(100) < 7)
                resetState();
            else
            {
                this.timers[2] = 0;
                setSlot(-1);
                sendUse(4);
                endAlert();
                return true;
            }
        }
        return false;
    }

    /** Picks the staff member's next task by weighted random draw. */
    private boolean chooseAction()
    {
        if (gameState.tickCounter >= GameState.staffLeaveTick)
        {
            resetState();
            return false;
        }

        if (this.team != 0) {
            resetState();
            return false;
        }
        // A job is chosen, so the person is on duty again (flag 32 was set on the way home).
        this.flags = Bits.clear(this.flags, 32);
        Worker sprite = getWorker();
        gameState.updateEvents();

        if (dropTable.size() > 0)
            dropTable.removeAllElements();
        // Entries are {taskType, weight} rows from Worker.skillBonusTable; row 1 joins only while
        // an alert is pending, and the worker's energy row of Worker.actionTable joins unless
        // energy is 2 with no alert.
        dropTable.addElement(Worker.skillBonusTable[2]);
        if (gameState.hasPendingAlert)
        {
            dropTable.addElement(Worker.skillBonusTable[1]);
        }
        dropTable.addElement(Worker.skillBonusTable[4]);
        dropTable.addElement(Worker.skillBonusTable[3]);
        dropTable.addElement(Worker.skillBonusTable[0]);
        dropTable.addElement(Worker.skillBonusTable[5]);

        if ((sprite.energy != 2) || (gameState.hasPendingAlert))
        {
            dropTable.addElement(Worker.actionTable[sprite.energy]);
        }

        // Task 4 needs game flag 32; task 5 needs game flag 64 and a task room.
        if (!gameState.hasFlag(32))
        {
            for (int i = dropTable.size() - 1; i >= 0; i--)
                if (((int[])dropTable.elementAt(i))[0] == 4)
                    dropTable.removeElementAt(i);
        }
        if ((!gameState.hasFlag(64)) || (sprite.getRoom() == null))
        {
            for (int i = dropTable.size() - 1; i >= 0; i--)
                if (((int[])dropTable.elementAt(i))[0] == 5)
                    dropTable.removeElementAt(i);
        }
        int total = 0;
        for (int i = 0; i < dropTable.size(); i++)
        {
            total += ((int[])dropTable.elementAt(i))[1];
        }
        // Weighted draw, skipping zero weights. Weights 20, 0 and 30 give a roll of 0 to 49: 0 to
        // 19 picks the first entry and 20 to 49 the third.
        int roll = MathUtil.randomBelow(total);

        int index = 0;
        for (int i = 0; i < dropTable.size(); i++)
        {
            int[] entry = (int[])dropTable.elementAt(i);
            if (entry[1] != 0)
            {
                if (roll < entry[1])
                {
                    index = i;
                    break;
                }
                roll -= entry[1];
            }
        }

        int[] chosen = (int[])dropTable.elementAt(index);
        sprite.setTaskType(chosen[0]);

        // total is reused as a flag: 1 when the worker already stands in its task's room.
        if (sprite.getRoom() != null)
        {
            Tenant room = sprite.getRoom();
            if (currentCell() == room)
            {
                total = 1;
                // Already in its task room, a worker not crafting first walks out through op 32.
                if (chosen[0] != 5)
                    appendCommand(new int[] { 32 });
            }
            else {
                total = 0;
            }
        }
        else total = 0;

        // Task 1 routes with mode 6, task 2 mode 2, task 3 mode 0, task 4 mode 4 and task 7 mode
        // 8; tasks 0 and 6 queue nothing more.
        if (chosen[0] == 0)
        {
            // nothing to start
        }
        else if (chosen[0] == 1)
        {
            sendUse(6);
        }
        else if (chosen[0] == 2)
        {
            sendUse(2);
        }
        else if (chosen[0] == 3)
        {
            sendUse(0);
        }
        else if (chosen[0] == 4)
        {
            sendUse(4);
        }
        else if (chosen[0] == 5)
        {
            // Task 5 routes to the task room (mode 3) unless the worker is already there, in which
            // case it walks in through op 33, takes pose 8 and crafts.
            if (total == 0)
            {
                sendUse(3);
            }
            else
            {
                appendCommand(new int[] { 33 });

                queueMove(8, 0);
                sendDone();
            }
        }
        else if (chosen[0] == 6)
        {
            // nothing to start
        }
        else if (chosen[0] == 7)
        {
            sendUse(8);
        }
        return true;
    }

    /**
     * Guests: 0.4 of their score, 0.2 of the country's cost (50 without one) and 0.4 of the room's
     * stats[2] mapped from 3..50 to 0..100 (100 with flag 512); score 50, cost 50 and room 100
     * give 70. Staff: the room's stats[2]. No room counts as 0.
     */
    private int computeScore()
    {
        int score = 0;

        Tenant room = currentCell();

        if (this.team == 1)
        {
            Campaign campaign = getCampaign();

            Country country = null;
            if (campaign.index != -1) country = controller.countryList[campaign.index];
            int rating = country != null ? country.cost : 50;

            if (room != null)
            {
                score = MathUtil.interpolateInt(room.stats[2], 3, 50, 0, 100, true);

                if (Bits.has(this.flags, 512))
                    score = 100;
            }

            score = (int)((getHealth() * 0.4F + (0.2F * rating + score * 0.4F)) / 1.0F);
        }
        else if (this.team == 0)
        {
            if (room != null)
            {
                score = room.stats[2];
            }

            score = (int)(score * 0.5F / 0.5F);
        }

        return score;
    }

    /**
     * A guest's campaign score; 0 for staff.
     */
    private int getHealth()
    {
        int health = 0;

        if (this.team == 1)
        {
            Campaign campaign = getCampaign();
            health = campaign.getScore();
        }
        return health;
    }

    /**
     * Scales a step: staff carrying stones by 0.5 to 2.0 along skillBonus[1] 0 to 1000 (1.25 at
     * 500), times the tool weight when usable; guests are halved with campaign flag 8, else scaled
     * 0.7 to 1.2 by score 0 to 100 (0.95 at 50). Empty-handed staff are unchanged.
     */
    private float scaleByTerrain(float value)
    {
        if (this.team == 0)
        {
            Worker worker = getWorker();
            int held = getHeldAmount();
            if (held > 0) {
                float qty = worker.skillBonus[1];
                value *= MathUtil.interpolate(qty, 0.0F, 1000.0F, 0.5F, 2.0F);
                if (getWorker().canUseTool(this)) {
                    value *= Worker.skillWeights[1];
                }
            }
        } else if (this.team == 1)
        {
            Campaign campaign = getCampaign();
            if (Bits.has(campaign.flags, 8)) {
                value /= 2.0F;
            } else {
                float score = campaign.getScore();
                value *= MathUtil.interpolate(score, 0.0F, 100.0F, 0.7F, 1.2F);
            }
        }
        return value;
    }

    /** Weighted average of the worker's skills; also stored as its bonus 4. */
    public static int computeAverage(Worker worker)
    {
        giftCounters[0] = worker.skillScore(1);
        giftCounters[1] = worker.skillScore(0);
        giftCounters[2] = worker.boostedSkill(3);
        // Skills 100, 500 and 300 give (40 + 50 + 150) / 1.0 = 240.
        int average = (int)((giftWeights[0] * giftCounters[0] + giftWeights[1] * giftCounters[1] + giftWeights[2] * giftCounters[2]) / (giftWeights[0] + giftWeights[1] + giftWeights[2]));

        worker.setBonus(4, average);
        return average;
    }

    /**
     * Stores the phase in work[4] and restarts its counter in work[5]. A null tenant is
     * only logged here, and each branch then handles it on its own.
     */
    private void setWorkPhase(int phase) {
        work[4] = phase;
        work[5] = 0;
        Tenant level = this.currentCell();
        TenantData tenant = level != null ? level.getRoomType() : null;
        if(tenant == null) {
            System.out.println("■Human.java changeBuyPhase() error tenantData == null");
        }

        // Phase 0: stand still and pick a random spot in the room's waiting range, at depth
        // rowGap.
        if(this.work[4] == 0) {
            this.setAction(0, 0);
            int widthIndex = 0;
            if(tenant != null) {
                widthIndex = tenant.width - 1;
            }

            MapView.pixelToPos(GameScreen.tileData[level.position[1]][level.position[0]], this.curPos);
            this.curPos.x += MathUtil.interpolateInt(MathUtil.randomBelow(100), 0, 99, ranges[widthIndex][0], ranges[widthIndex][1], true);
            this.curPos.z = MapView.rowGap;
        } else if(this.work[4] == 1) {
            int roll = this.rollRank();
            // The same entry goes into both items and history, and work[1] counts them.
            // Phases 2 and 7 repeat this.
            this.items.addElement(new int[]{tenant.id, roll});
            this.history.addElement(new int[]{tenant.id, roll});
            ++this.work[1];
            // layoutOffsets[1] ends at 16, so phase 1 lasts 16 calls.
            this.setAction(1, 0);
            // Waits for the last value in the action's layoutOffsets row.
            this.work[3] = layoutOffsets[1][layoutOffsets[1].length - 1];
        } else if(this.work[4] == 2) {
            int roll = this.rollRank();
            this.items.addElement(new int[]{tenant.id, roll});
            this.history.addElement(new int[]{tenant.id, roll});
            ++this.work[1];
            this.setAction(12, 0);
            // Phase 2 holds pose 12 for two cycles, 2 × 42 = 84 calls.
            this.work[3] = layoutOffsets[12][layoutOffsets[12].length - 1] * 2;
        } else if(this.work[4] == 3) {
            this.setAction(0, 0);
            MapView.pixelToPos(GameScreen.tileData[level.position[1]][level.position[0]], this.curPos);
            // Phases 3 and 6 spread people across the room by mode: 5 pixels in from the left at
            // mode 0 and 5 from the right at 99.
            this.curPos.x += MathUtil.interpolateInt(this.mode, 0, 99, 5, tenant.width * MapView.cellWidth - 5, true);
            this.curPos.z = MapView.rowGap;
        } else if(this.work[4] == 4) {
            // Phases 4 and 7 face by mode, animate and stay 60 or 90 calls.
            if(this.mode < 50) {
                this.facing = 1;
            } else {
                this.facing = 2;
            }

            this.setAction(0, 0);
            this.flags = Bits.set(this.flags, 2);
            this.work[3] = 60;
        } else if(this.work[4] == 5) {
            // Phases 5 and 8 step straight forward to depth rowGap / 2.
            this.setAction(0, 0);
            this.curPos.x = this.position.x;
            this.curPos.z = MapView.rowGap / 2;
        } else if(this.work[4] == 6) {
            this.setAction(0, 0);
            MapView.pixelToPos(GameScreen.tileData[level.position[1]][level.position[0]], this.curPos);
            this.curPos.x += MathUtil.interpolateInt(this.mode, 0, 99, 5, tenant.width * MapView.cellWidth - 5, true);
            this.curPos.z = MapView.rowGap;
        } else if(this.work[4] == 7) {
            if(this.mode < 50) {
                this.facing = 1;
            } else {
                this.facing = 2;
            }

            this.setAction(0, 0);
            this.flags = Bits.set(this.flags, 2);
            this.work[3] = 90;
            int roll = this.rollRank();
            this.items.addElement(new int[]{tenant.id, roll});
            this.history.addElement(new int[]{tenant.id, roll});
            ++this.work[1];
        } else if(this.work[4] == 8) {
            this.flags = Bits.clear(this.flags, 2);
            this.setAction(0, 0);
            this.curPos.x = this.position.x;
            this.curPos.z = MapView.rowGap / 2;
        } else if(this.work[4] == 9) {
            this.setAction(0, 0);
            int widthIndex = 0;
            if(tenant != null) {
                widthIndex = tenant.width - 1;
            }

            MapView.pixelToPos(GameScreen.tileData[level.position[1]][level.position[0]], this.curPos);
            // Phase 9 heads for the midpoint between the waiting range's lower bound and the
            // counter spot, phase 10 for the counter itself.
            this.curPos.x += (ranges[widthIndex][0] + colOffsets[widthIndex]) / 2;
            this.curPos.z = MapView.rowGap;
        } else if(this.work[4] == 10) {
            this.setAction(0, 0);
            int widthIndex = 0;
            if(tenant != null) {
                widthIndex = tenant.width - 1;
            }

            MapView.pixelToPos(GameScreen.tileData[level.position[1]][level.position[0]], this.curPos);
            this.curPos.x += colOffsets[widthIndex];
            this.curPos.z = MapView.rowGap;
        } else if(this.work[4] == 11) {
            // Phase 11 plays one pose-3 cycle, level 0 in type 7 rooms and level 1 elsewhere;
            // phase 12 steps forward at the counter.
            if(tenant.type == 7) {
                this.setAction(3, 0);
            } else {
                this.setAction(3, 1);
            }

            this.work[3] = layoutOffsets[3][layoutOffsets[3].length - 1];
        } else if(this.work[4] == 12) {
            this.setAction(0, 0);
            int widthIndex = 0;
            if(tenant != null) {
                widthIndex = tenant.width - 1;
            }

            MapView.pixelToPos(GameScreen.tileData[level.position[1]][level.position[0]], this.curPos);
            this.curPos.x += colOffsets[widthIndex];
            this.curPos.z = MapView.rowGap / 2;
        }

    }

    /**
     * -1 clears the target and stands the person still.
     */
    private void setSlot(int slot) {
        if(slot == -1) {
            this.setAction(0, 0);
        }

        this.timers[1] = slot;
    }

    // Returns the smallest unit id that no human currently uses.
    public static int firstFreeSerial() {
        Vector vec = GameState.getInstance().humans;
        int id = 0;
        boolean free = false;

        // Ids 0, 1 and 3 in use give 2; the scan goes over all humans again for each id tried.
        while(!free) {
            boolean found = false;

            for(int i = 0; i < vec.size(); ++i) {
                if(((Building)vec.elementAt(i)).unitId == id) {
                    found = true;
                    break;
                }
            }

            if(!found) {
                free = true;
            } else {
                ++id;
            }
        }

        return id;
    }

    public static void initTables() {
        // The arrays are allocated once, but their values are refilled on every call. It must run
        // after MapView.tileWidth is set.
        if(ranges == null) {
            int[] dims = new int[]{baseRanges.length, 2};
            ranges = (int[][])Array.newInstance(int.class, dims);
        }

        if(colOffsets == null) {
            colOffsets = new int[baseCosts.length];
        }

        for(int i = 0; i < baseRanges.length; ++i) {
            // With a tileWidth of 40, width 1 turns {60, 90} into {24, 36}, and colOffsets[0] is
            // 30 percent of 40, 12.
            ranges[i][0] = MathUtil.interpolateInt(baseRanges[i][0], 0, 100, 0, (i + 1) * MapView.tileWidth, true);
            ranges[i][1] = MathUtil.interpolateInt(baseRanges[i][1], 0, 100, 0, (i + 1) * MapView.tileWidth, true);
        }

        for(int i = 0; i < baseCosts.length; ++i) {
            colOffsets[i] = MathUtil.interpolateInt(baseCosts[i], 0, 100, 0, MapView.tileWidth, true);
        }

    }


    public final void draw(Graphics canvas, int screenX, int screenY) {
        // Selection marker around the currently selected unit.
        if (controller.mapCursor.selected != null && controller.mapCursor.selected.unitId == this.unitId) {
            // The current tint is saved and restored, so only the marker is drawn green.
            int prevXOR = canvas.getTintRed();
            int prevAND = canvas.getTintGreen();
            int prevOR = canvas.getTintBlue();
            canvas.setTint(0, 255, 0);
            canvas.drawImage(controller.spriteSheet.images[216], screenX - 5, screenY - 29);
            canvas.drawImage(controller.spriteSheet.images[215], screenX - 8, screenY - 5);
            canvas.setTint(prevXOR, prevAND, prevOR);
        }
        // Staff with a usable tool get a sparkle that switches frame every 2 ticks: animTimer % 4
        // / 2 runs 0, 0, 1, 1.
        if (this.team == 0 && getWorker().canUseTool(this) && !Bits.has(this.flags, 1024)) {
            int toolFrame = (this.animTimer % 4) / 2;
            GameController.drawImageSprites(canvas, screenX + this.energyHistory[0], screenY + this.energyHistory[1], controller.uiSheet.sprites[20], controller.uiSheet.images[10], toolFrame);
        }
        // Pose 4 draws 4 pixels to the right.
        int tx = screenX + (this.action == 4 ? 4 : 0);
        int ty = screenY + 0;
        // In zone 2 of pose 5 the tool is drawn before the body, behind it; in the other zones
        // after it, in front. hitBoxes rows 3 to 5 are for facing 1.
        if (this.action == 5 && this.team == 0 && !Bits.has(this.flags, 1024) && this.energyHistory[5] == 2) {
            int handFrame = this.energyHistory[4];
            if (this.facing == 1) {
                handFrame += 3;
            }
            Worker actor = getWorker();
            int[][] handPoints = hitBoxes[actor.category];
            GameController.drawImageSprites(canvas, tx + handPoints[handFrame][0], ty + handPoints[handFrame][1], controller.effectSheet.sprites[19], controller.effectSheet.images[Worker.itemIds[getWorker().toolLevel]], handFrame);
        }
        GameController.drawImageSprites(canvas, tx, ty, controller.unitSheet.sprites[this.energyHistory[2]], controller.unitSheet.images[this.energyHistory[3]], this.energyHistory[4]);
        if (this.action == 5 && !Bits.has(this.flags, 1024)) {
            if (this.energyHistory[5] != 2 && this.team == 0) {
                int taskFrame = this.energyHistory[4];
                if (this.facing == 1) {
                    taskFrame += 3;
                }
                Worker actor = getWorker();
                int[][] taskPoints = hitBoxes[actor.category];
                GameController.drawImageSprites(canvas, tx + taskPoints[taskFrame][0], ty + taskPoints[taskFrame][1], controller.effectSheet.sprites[19], controller.effectSheet.images[Worker.itemIds[getWorker().toolLevel]], taskFrame);
            }
        } else if (this.action == 6) {
            // Zones 0 and 4 use indicator frame 0, zones 1 and 5 frame 1, others 2; the zone also
            // picks one of the six collisionBoxes offsets.
            int indicatorType = 2;
            if (this.energyHistory[5] == 0 || this.energyHistory[5] == 4) {
                indicatorType = 0;
            } else if (this.energyHistory[5] == 1 || this.energyHistory[5] == 5) {
                indicatorType = 1;
            }
            int pose = 5;
            if (this.energyHistory[5] == 0) {
                pose = 0;
            } else if (this.energyHistory[5] == 1) {
                pose = 1;
            } else if (this.energyHistory[5] == 2 || this.energyHistory[5] == 3) {
                pose = 2;
            } else if (this.energyHistory[5] == 4) {
                pose = 3;
            } else if (this.energyHistory[5] == 5) {
                pose = 4;
            }
            GameController.drawImageSprites(canvas, tx + collisionBoxes[pose][0], ty + collisionBoxes[pose][1], controller.uiSheet.sprites[4], controller.uiSheet.images[23], indicatorType);
        } else if (this.action == 7) {
            // The badge frame is level × 3 plus the zone's sub-frame; the mark uses the level as
            // its frame.
            int badgeBase = this.level;
            int subIndex = 2;
            if (this.energyHistory[5] == 0 || this.energyHistory[5] == 4) {
                subIndex = 0;
            } else if (this.energyHistory[5] == 1 || this.energyHistory[5] == 5) {
                subIndex = 1;
            }
            int badgePose = 5;
            if (this.energyHistory[5] == 0) {
                badgePose = 0;
            } else if (this.energyHistory[5] == 1) {
                badgePose = 1;
            } else if (this.energyHistory[5] == 2 || this.energyHistory[5] == 3) {
                badgePose = 2;
            } else if (this.energyHistory[5] == 4) {
                badgePose = 3;
            } else if (this.energyHistory[5] == 5) {
                badgePose = 4;
            }
            int poseSlot = 0;
            if (this.energyHistory[5] == 0 || this.energyHistory[5] == 1 || this.energyHistory[5] == 2) {
                poseSlot = 0;
            } else if (this.energyHistory[5] == 3) {
                poseSlot = 3;
            } else if (this.energyHistory[5] == 4 || this.energyHistory[5] == 5 || this.energyHistory[5] == 6) {
                poseSlot = 2;
            } else if (this.energyHistory[5] == 7) {
                poseSlot = 1;
            }
            GameController.drawImageSprites(canvas, tx + badgeOffsets[badgePose][0], ty + badgeOffsets[badgePose][1], controller.uiSheet.sprites[6], controller.uiSheet.images[25], (badgeBase * 3) + subIndex);
            GameController.drawImageSprites(canvas, tx + markOffsets[poseSlot][0], ty + markOffsets[poseSlot][1], controller.uiSheet.sprites[5], controller.uiSheet.images[24], badgeBase);
        } else if (this.action == 8) {
            // Pose 8 overlays an effect sprite whose frame is the zone.
            int entering = this.energyHistory[5];
            GameController.drawImageSprites(canvas, tx - 2, ty, controller.effectSheet.sprites[21], controller.effectSheet.images[120], entering);
        } else if (this.itemCode != 0 && this.action != 3) {
            int itemType = getHeldAmount();
            if (itemType > 0) {
                int popOffset = 0;
                if (this.team == 0) {
                    Worker popActor = getWorker();
                    if (popActor.category == 2) {
                        popOffset = 3;
                    } else if (popActor.category == 1) {
                        popOffset = 1;
                    }
                }
                boolean clipped = false;
                // Past rowGap in z the load is clipped to the rectangle of the current cell.
                if (this.position.z > MapView.rowGap) {
                    clipped = true;
                    MapView.offsetToScreen(GameScreen.tileData[this.tilePos[1]][this.tilePos[0]], pixelBuf);
                    canvas.setClip(pixelBuf[0], pixelBuf[1] - MapView.tileHeight, MapView.cellWidth, MapView.tileHeight);
                }
                int popY = (screenY - 16) + (this.energyHistory[5] % 2) + popOffset;
                FrameSet popFrame = controller.spriteSheet.sprites[46];
                Image popImage = controller.spriteSheet.images[225 + (itemType - 1)];
                GameController.drawImageSprites(canvas, tx + 0, popY, popFrame, popImage, itemType - 1);
                if (clipped) {
                    canvas.resetClip();
                }
                // The cycle wraps actionStep by the last pointerFrameEnds entry. ii ends as the first index
                // whose entry exceeds the cycle.
                int cycle = this.actionStep % GameController.pointerFrameEnds[GameController.pointerFrameEnds.length - 1];
                int pointerRow = 0;
                int length = GameController.pointerFrameEnds.length;
                int ii = 0;
                // Find the phase of the cycle; past the end counts as phase 0.
                while (true) {
                    if (ii >= length) {
                        ii = 0;
                        break;
                    }
                    if (cycle < GameController.pointerFrameEnds[ii]) {
                        break;
                    }
                    ii++;
                }
                // The pointer shows only in even phases of the second half of the cycle, on the
                // other side for facing 1.
                if (ii >= GameController.pointerFrameEnds.length / 2 && ii % 2 == 0) {
                    pointerRow = 1;
                    if (this.facing == 1) {
                        pointerRow = 0;
                    }
                    GameController.drawImageSprites(canvas, tx + GameController.pointOffsets[pointerRow][0], ty + GameController.pointOffsets[pointerRow][1], controller.uiSheet.sprites[11], controller.uiSheet.images[30], pointerRow);
                }
            } else {
                int code = this.itemCode % 100;
                Avatar.drawIcon(canvas, tx - 11, ((ty - 16) - 22) + 4, 10, controller.itemList[code].cost);
            }
        } else if (this.action == 12 && this.team == 0) {
            // Pose 12 stacks three sprites: the seat shows only in zones 0 and 1, and zone 1
            // raises seat and base by one pixel.
            int offs = 0;
            if (this.energyHistory[5] == 1) {
                offs = -1;
            }
            GameController.drawImageSprites(canvas, tx + anchorOffset[0], ty + anchorOffset[1], controller.effectSheet.sprites[33], controller.effectSheet.images[136], 0);
            if (this.energyHistory[5] == 0 || this.energyHistory[5] == 1) {
                GameController.drawImageSprites(canvas, tx + seatOffset[0], ty + seatOffset[1] + offs, controller.effectSheet.sprites[32], controller.effectSheet.images[135], 0);
            }
            GameController.drawImageSprites(canvas, tx + baseOffset[0], ty + baseOffset[1] + offs, controller.effectSheet.sprites[31], controller.effectSheet.images[134], 0);
        }
        // Level-0 guests show their spending tier beside them (classifyLevel of spent), frame
        // alertIndex + 2 × tier, bobbing with the zone and fixed in pose 1.
        if (this.team == 1 && this.action != 3 && this.action != 15 && this.action != 12 && !Bits.has(this.flags, 128) && getCampaign().level == 0) {
            int alertFrame = this.energyHistory[5];
            if (this.action == 1) {
                alertFrame = 0;
            }
            int alertIndex = 0;
            if (this.facing == 1) {
                alertIndex = 1;
            }
            int warnX = 4 - (alertIndex * 9);
            int warnY = (alertFrame % 2) - 6;
            int alertLevel = classifyLevel(getCampaign().spent);
            GameController.drawImageSprites(canvas, tx + warnX, ty + warnY, controller.spriteSheet.sprites[68], controller.spriteSheet.images[251], alertIndex + (alertLevel * 2));
        }
        int ox = tx + this.energyHistory[0];
        int oy = ty + this.energyHistory[1];
        if (this.team != 1) {
            Worker worker = getWorker();
            if (this.action == 8) {
                Tenant level = currentCell();
                if (level != null && level.getRoomType().category == 3 && worker.craft[0] != -1) {
                    // Progress bar above the unit.
                    int textWidth = MathUtil.interpolateInt(controller.itemList[worker.craft[0]].price, 0, 10, doorTile[0], doorTile[1], true);
                    canvas.setColor(Graphics.rgb(255, 255, 255));
                    // Outer box, dark inner area, then the green fill. Price 5 gives a 28-pixel
                    // bar; with craft[1] at half of craft[3] the fill covers 13 of its 26 inner
                    // pixels.
                    canvas.drawRect(ox - textWidth / 2, oy - 27, textWidth - 1, 3.0f);
                    canvas.setColor(Graphics.rgb(0, 0, 0));
                    canvas.fillRect(ox - textWidth / 2 + 1, oy - 27 + 1, textWidth - 2, 2.0f);
                    int doorW = MathUtil.interpolateInt(worker.craft[1], 0, worker.craft[3], 0, textWidth - 2, true);
                    canvas.setColor(Graphics.rgb(0, 255, 50));
                    canvas.fillRect(ox - textWidth / 2 + 1, oy - 27 + 1, doorW, 2.0f);
                }
            }
        }
        int effectX = tx + this.energyHistory[0];
        int effectY = ty + this.energyHistory[1];
        for (int effi = 0; effi < this.effects.size(); effi++) {
            int[] eff = (int[]) this.effects.elementAt(effi);
            int type = eff[0];
            // Effects with a negative age are still delayed and are not drawn.
            if (eff[1] >= 0) {
                if (type == 4) {
                    MapView.pointToScreen(eff[2], eff[3], this.cachedPosition);
                    GameController.drawImageSprites(canvas, effectX, effectY - 29, controller.uiSheet.sprites[0], controller.uiSheet.images[20], GameController.getEffectFrame(type, eff[1]));
                } else if (type == 9) {
                    // Speech bubbles show only while mapManager.mode is 0.
                    if (controller.mapManager.mode == 0) {
                        int levelId = dialogIndexMap[eff[3]][eff[4]];
                        int ypos = effectY - 30;
                        int barHeight = 10;
                        FrameSet left = controller.spriteSheet.sprites[85];
                        int tileW = left.getFrame(levelId, 0)[4];
                        // The label's width comes from its pre-drawn frame; up to 60 pixels the
                        // background is one region of the bar image.
                        if (tileW <= 60) {
                            canvas.drawRegion(controller.spriteSheet.images[7], effectX - (tileW / 2), ypos - barHeight, 36 - (tileW / 2), 0, tileW, 21);
                        } else {
                            // Wide labels are filled in segments of the bar image.
                            int startX = effectX - (tileW / 2);
                            int remaining = tileW;
                            // A 70-pixel label, for example, takes pieces of 27, 27 and 16.
                            do {
                                int segment = GameController.minInt(27, remaining);
                                canvas.drawRegion(controller.spriteSheet.images[7], startX, ypos - barHeight, 6, 0, segment, 21);
                                startX += segment;
                                remaining -= segment;
                            } while (remaining > 0);
                            canvas.drawRegion(controller.spriteSheet.images[7], effectX - 2, ypos - barHeight, 33, 0, 5, 21);
                        }
                        GameController.drawImageSprites(canvas, (effectX - (tileW / 2)) - 6, ypos - barHeight, controller.spriteSheet.sprites[21], controller.spriteSheet.images[7], 0);
                        GameController.drawImageSprites(canvas, effectX + (tileW / 2), ypos - barHeight, controller.spriteSheet.sprites[21], controller.spriteSheet.images[7], 1);
                        GameController.drawImageSprites(canvas, (effectX - (tileW / 2)) + 1, (ypos - barHeight) + 3 + 1, left, controller.spriteSheet.images[298], levelId);
                        // The line itself is written on its frame, which is as wide as the line.
                        canvas.setColor(Graphics.rgb(40, 30, 20));
                        canvas.drawString(dialogLines[eff[3]][eff[4]], (effectX - (tileW / 2)) + 2, (ypos - barHeight) + 3);
                    }
                } else if (type == 10) {
                    // A value popup: a fixed 34-pixel bar with icon eff[3] and the number eff[4].
                    int ypos = effectY - 30;
                    int barHeight = 10;
                    int iconX = eff[3];
                    int value = eff[4];
                    int tileW = 34;
                    canvas.drawRegion(controller.spriteSheet.images[7], effectX - (tileW / 2), ypos - barHeight, 19, 0, tileW, 21);
                    GameController.drawImageSprites(canvas, (effectX - (tileW / 2)) - 6, ypos - barHeight, controller.spriteSheet.sprites[21], controller.spriteSheet.images[7], 0);
                    GameController.drawImageSprites(canvas, effectX + (tileW / 2), ypos - barHeight, controller.spriteSheet.sprites[21], controller.spriteSheet.images[7], 1);
                    Avatar.drawIcon(canvas, effectX - (tileW / 2), (ypos - barHeight) + 1, 9, iconX);
                    controller.drawNumberAt(canvas, effectX + (tileW / 2), (ypos - barHeight) + 4, (long) value, 32);
                } else if (type == 15) {
                    // eff[4] is the x drift in ten-thousandths of a pixel, and the height comes
                    // from riseOffsets by age.
                    GameController.drawImageSprites(canvas, effectX + (eff[4] / 10000), effectY - (int) GameController.riseOffsets[eff[1]], controller.spriteSheet.sprites[54], controller.spriteSheet.images[217], 0);
                } else if (type == 16) {
                    GameController.getEffectFrame(type, eff[1]);
                } else if (type == 17) {
                    int pathEnd = GameController.pathFrameEnds[GameController.pathFrameEnds.length - 1];
                    int count = GameController.pathFrameEnds.length;
                    int phase = 0;
                    while (true) {
                        if (phase >= count) {
                            phase = 0;
                            break;
                        }
                        if (eff[1] < GameController.pathFrameEnds[phase]) {
                            break;
                        }
                        phase++;
                    }
                    // eff[4] == 1 picks the second path. Position runs from the path start to its
                    // end as eff[1] goes from 0 to the last pathFrameEnds entry. The frame is the phase
                    // index found above.
                    int pathIndex = eff[4] == 1 ? 0 + 1 : 0;
                    int pathX = effectX + MathUtil.interpolateInt(eff[1], 0, pathEnd, GameController.pathOffsets[pathIndex][0][0], GameController.pathOffsets[pathIndex][1][0], true);
                    int pathY = effectY + MathUtil.interpolateInt(eff[1], 0, pathEnd, GameController.pathOffsets[pathIndex][0][1], GameController.pathOffsets[pathIndex][1][1], true);
                    GameController.drawImageSprites(canvas, pathX, pathY, controller.uiSheet.sprites[12], controller.uiSheet.images[31], phase);
                } else if (type == 26) {
                    int sphereIndex = GameController.getEffectFrame(type, eff[1]);
                    drawIcons(canvas, effectX, effectY, eff[4], sphereIndex);
                } else if (type == 3) {
                    // The bounce height stops at its last entry once the age runs past the table.
                    int bounceIndex = GameController.minInt(eff[1], GameController.bounceHeights.length - 1);
                    GameController.drawImageSprites(canvas, effectX, effectY + GameController.bounceHeights[bounceIndex], controller.uiSheet.sprites[17], controller.uiSheet.images[35], eff[4] - 1);
                }
            }
        }
        lastPos[0] = tx;
        lastPos[1] = ty;
    }

    /**
     * Queues op 2 back to pose 0, level 0.
     */
    public final void resetMove() {
        queueMove(0, 0);
    }

    /**
     * Puts op 7 at the front, so the speech is offered before anything already queued.
     */
    public final void enqueueTryAction(int timeType) {
        enqueueCommand(new int[]{7, timeType});
    }

    /**
     * Queues op 14, the walk along the planned route and the action at its end (processClick).
     */
    public final void queueWalk() {
        appendCommand(new int[]{14});
    }

    /**
     * Queues op 8, a route search with goMode dir through executeGoMode.
     */
    public final void sendUse(int dir) {
        appendCommand(new int[]{8, dir});
    }

    /**
     * Queues op 17 with depth 7.
     */
    public final void queueStepToCell() {
        appendCommand(new int[]{17, 7});
    }

    /**
     * Queues this person's sprites for the frame when not hidden (flag 1) and on screen; it also
     * refreshes energyHistory through computeAction, which draw then reads.
     */
    public final void addSprites(int depth) {
        if (!Bits.has(this.flags, 1)) {
            one.set(this.position.x + this.velocity.x, this.position.y + this.velocity.y, this.position.z + this.velocity.z);
            MapView.posToScreenCoords(one, pixelBuf);
            // Only queue sprites that are on screen.
            if (MathUtil.overlaps(pixelBuf[0] - 9, pixelBuf[1] - 24, 18, 24, 0, 22, GameScreen.screenWidth, GameScreen.viewHeight)) {
                // Depth layer 6 by default, layer 2 past rowGap in z and layer 4 in pose 4, where
                // the person is also drawn at alpha 120.
                int fgDepth = pixelBuf[1] + 1 + GameController.layerDepths[6];
                int fade = 255;
                if (this.action == 4) {
                    fade = 120;
                }
                computeAction();
                // A level-4 guest above the floor in pose 14 gets a shadow on the row's floor.
                if (this.team == 1 && getCampaign().level == 4 && this.position.y > 0.0f) {
                    if (this.action == 14) {
                        two.x = this.position.x;
                        two.y = this.tilePos[1] * MapView.tileHeight;
                        two.z = this.position.z;
                        MapView.posToScreenCoords(two, groundPixelBuf);
                        controller.addSpriteWithAlpha(5, depth, (fgDepth - 1) + 1, 247, 65, 0, groundPixelBuf[0] + this.energyHistory[0], groundPixelBuf[1] + this.energyHistory[1], fade);
                    }
                }
                if (this.position.z > MapView.rowGap) {
                    fgDepth = pixelBuf[1] + 1 + GameController.layerDepths[2];
                }
                if (this.action == 4) {
                    fgDepth = pixelBuf[1] + 1 + GameController.layerDepths[4];
                }
                controller.addSpriteWithAlpha(7, depth, fgDepth, 0, 0, 0, pixelBuf[0] + this.energyHistory[0], pixelBuf[1] + this.energyHistory[1], fade);
                // Pose 3 in zone 1 adds a sprite for level 1 or 2.
                if (this.action == 3 && findZoneIndex(this.action, this.actionStep) == 1) {
                    if (this.level == 1) {
                        controller.addSprite(5, depth, fgDepth - 1, 212, 52, 0, (pixelBuf[0] + this.energyHistory[0]) - 9, (pixelBuf[1] + this.energyHistory[1]) - 6);
                    } else if (this.level == 2) {
                        controller.addSprite(5, depth, fgDepth - 1, 225, 46, 0, (pixelBuf[0] + this.energyHistory[0]) - 9, (pixelBuf[1] + this.energyHistory[1]) - 6);
                    }
                } else if (this.action == 4) {
                    // Pose 4 overlays frame 2 × level, plus 1 in zones 3 to 5, and an arrow whose
                    // direction pairs zones 1 and 8, 2 and 7, 3 and 6, 4 and 5.
                    int vertLevel = 0;
                    if (this.energyHistory[5] >= 3 && this.energyHistory[5] <= 5) {
                        vertLevel = 1;
                    }
                    int arrowDir = -1;
                    if (this.energyHistory[5] == 1 || this.energyHistory[5] == 8) {
                        arrowDir = 0;
                    } else if (this.energyHistory[5] == 2 || this.energyHistory[5] == 7) {
                        arrowDir = 1;
                    } else if (this.energyHistory[5] == 3 || this.energyHistory[5] == 6) {
                        arrowDir = 2;
                    } else if (this.energyHistory[5] == 4 || this.energyHistory[5] == 5) {
                        arrowDir = 3;
                    }
                    controller.addSpriteWithAlpha(3, depth, fgDepth + 1, 116, 17, (this.level * 2) + vertLevel, pixelBuf[0] + this.energyHistory[0] + closeButtonOffset[0], pixelBuf[1] + this.energyHistory[1] + closeButtonOffset[1], fade);
                    if (arrowDir != -1) {
                        controller.addSpriteWithAlpha(3, depth, fgDepth + 1 + 1, 117, 18, arrowDir, pixelBuf[0] + this.energyHistory[0] + arrowOffsets[arrowDir][0], pixelBuf[1] + this.energyHistory[1] + arrowOffsets[arrowDir][1], 255);
                    }
                }
            }
        }
    }

    /**
     * Queues op 18, which walks to whatever curPos holds when it runs.
     */
    public final void queueStepToCurPos() {
        appendCommand(new int[]{18});
    }

    /**
     * Queues op 19: when the cell's room has flag 1024, the flag-512 layout is walked first.
     */
    public final void queueEnterGate() {
        appendCommand(new int[]{19});
    }

    public final void queueGlide() {
        // aimPos.y is zeroed before trail 21 is queued, and op 21 starts its six steps at 0.
        this.aimPos.y = 0.0f;
        lerpStep = 0;
        appendCommand(new int[]{21});
    }

    /**
     * A guest set down by a carpet drops from curPos to aimPoint in the airborne pose, over op 21's
     * six calls. The caller sets both points first.
     */
    public final void startDrop() {
        queueMove(14, 0);
        queueGlide();
    }

    /**
     * A guest leaving the ship: it stands on the gangway point (curPos) at once, waits there for
     * whatever delay is queued before this call, and then steps down to where it stood, the quay,
     * over op 21's six calls.
     */
    public final void startUnload() {
        aimPoint.set(position);
        position.set(curPos);
        queueGlide();
    }

    /**
     * Queues op 38, the walk to a loose item and holding it; callers set the seat phase to 3 just
     * before.
     */
    public final void sendSpecial() {
        appendCommand(new int[]{38});
    }

    /**
     * Queues op 42, chooseAction.
     */
    public final void queueChooseAction() {
        appendCommand(new int[]{42});
    }

    public final void startAction4() {
        setAction(4, 0);
    }

    public final int computeAction() {
        int actionTest = this.actionStep;
        if (!Bits.has(this.flags, 2)) {
            actionTest = 0;
        }
        int seq = this.subState;
        int zone = findZoneIndex(this.action, actionTest);
        int frame = computeFrame(seq, this.action, zone, actionTest);
        return frame;
    }


    /**
     * Runs the queued commands in order until one of them has to wait for later frames.
     * Returns true only when the ticket command (13) ends the run.
     */
    private boolean processCommands() {
        int personIndex = 0;
        while (commands.size() > 0) {
            processing = 1;
            try {
                int[] command;
                if (commands.size() == 0) {
                    command = null;
                } else {
                    command = (int[]) commands.firstElement();
                }
                int op = command[0];
                if (op == 0) {
                    if (command[2] == 1) {
                        flags = Bits.set(flags, 1);
                    }
                    command[1]--;
                    if (command[1] <= 0) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 1) {
                    commands.removeElementAt(0);
                    action = command[1];
                    actionStep = 0;
                    actionTimer = 0;
                    resetMotion();
                    continue;
                }
                if (op == 2) {
                    setAction(command[1], command[2]);
                    actionTimer = 0;
                    commands.removeElementAt(0);
                    continue;
                }
                if (op == 3) {
                    facing = command[1];
                    commands.removeElementAt(0);
                    continue;
                }
                if (op == 4) {
                    flags = command[1];
                    commands.removeElementAt(0);
                    continue;
                }
                if (op == 5) {
                    flags = Bits.set(flags, command[1]);
                    commands.removeElementAt(0);
                    continue;
                }
                if (op == 6) {
                    flags = Bits.clear(flags, command[1]);
                    commands.removeElementAt(0);
                    continue;
                }
                if (op == 7) {
                    tryAddAction(command[1], 0);
                    commands.removeElementAt(0);
                    continue;
                }
                // The command is dropped before the route is tried, so a failed route is not
                // retried and resetState() runs instead. The break lets the new route start on the
                // next call.
                if (op == 8) {
                    commands.removeElementAt(0);
                    if (!executeGoMode(command[1])) {
                        resetState();
                    }
                    break;
                }
                if (op == 9) {
                    commands.removeElementAt(0);
                    if (!goToTile(command[1], new int[]{command[2], command[3]})) {
                        resetState();
                    }
                    break;
                }
                if (op == 10) {
                    commands.removeElementAt(0);
                    if (!executeGoMode(1)) {
                        if (Bits.has(flags, 64)) {
                            startReturning();
                            continue;
                        }
                        Tenant room = currentCell();
                        if (room != null && room.getRoomType().category >= 2 && tilePos[1] != room.position[1]) {
                            moveToFloor();
                            continue;
                        }
                        appendCommand(new int[]{11, 0});
                        tryAddAction(0, 0);
                    }
                    break;
                }
                if (op == 11) {
                    commands.removeElementAt(0);
                    enqueueCommand(200);
                    startLeaving();
                    break;
                }
                if (op == 12) {
                    commands.removeElementAt(0);
                    enqueueCommand(100);
                    startReturning();
                    break;
                }
                if (op == 13) {
                    if (ticketState == 1) {
                        Crop ticket = controller.ticketList[ticketIndex];
                        int sameTypeCount = 0;
                        for (; personIndex < gameState.humans.size(); personIndex++) {
                            Building other = (Building) gameState.humans.elementAt(personIndex);
                            if (other.team == 1 && other.ticketState == 1) {
                                Crop otherTicket = controller.ticketList[other.ticketIndex];
                                if (ticket.kind == otherTicket.kind) {
                                    sameTypeCount++;
                                    if (sameTypeCount >= 2) {
                                        break;
                                    }
                                }
                            }
                        }
                        // only the last holder of this ticket type hands it back
                        if (sameTypeCount <= 1) {
                            Avatar avatar = new Avatar(48);
                            avatar.state = 1;
                            avatar.ticket = ticket;
                            avatar.placement = controller.customerList[ticket.variant];
                            GameController.addAvatar(avatar);
                            gameState.inventoryItems.removeElement(ticket);
                        }
                    }
                    commands.removeElementAt(0);
                    return true;
                }
                if (op == 14) {
                    boolean arrived;
                    // The cell must lie inside tileGrid before any walking; outside it the
                    // command just waits.
                    if (tilePos[1] >= 0 && tilePos[1] < controller.tileGrid.length && tilePos[0] >= 0 && tilePos[0] < controller.tileGrid[0].length) {
                        if (hitList.size() == 0) {
                            arrived = processClick();
                        } else if (hitList.size() > 0) {
                            int[] step = (int[]) hitList.elementAt(maxHealth);
                            int stepFlags = (Integer) actions.elementAt(maxHealth);
                            if (updateAi(step, stepFlags)) {
                                if (Bits.has(stepFlags, 4)) {
                                    enqueueCommand(new int[]{23});
                                }
                                if (maxHealth + 1 < hitList.size()) {
                                    maxHealth++;
                                    int[] nextStep = (int[]) hitList.elementAt(maxHealth);
                                    // attackPower restarts whenever the next step lies on a
                                    // different row.
                                    if (tilePos[1] != nextStep[1]) {
                                        attackPower = 0;
                                    }
                                    if (Bits.has(((Integer) actions.elementAt(maxHealth)).intValue(), 2)) {
                                        enqueueCommand(new int[]{22});
                                    }
                                }
                                // The walk ends on reaching the goal cell, not the end of the
                                // path. maxHealth stops at the last step, so updateAi keeps aiming
                                // there.
                                if (tilePos[0] == targetCell[0] && tilePos[1] == targetCell[1]) {
                                    arrived = processClick();
                                } else {
                                    arrived = false;
                                }
                            } else {
                                arrived = false;
                            }
                        } else {
                            arrived = false;
                        }
                    } else {
                        arrived = false;
                    }
                    if (arrived) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                // Ops 15 and 16 aim at the world origin of the current cell, shifted by command[1]
                // on x and command[2] on z. They end once stepToward reports arrival.
                if (op == 15) {
                    MapView.tileToPos(tilePos, curPos);
                    curPos.x += (float) command[1];
                    curPos.z += (float) command[2];
                    if (stepToward(curPos, 0)) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 16) {
                    MapView.tileToPos(tilePos, curPos);
                    curPos.x += (float) command[1];
                    curPos.z += (float) command[2];
                    if (stepToward(curPos, 0)) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 17) {
                    MapView.tileToPos(tilePos, curPos);
                    curPos.z += (float) command[1];
                    if (stepToward(curPos)) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                // This reuses whatever curPos the previous command left, so it has to follow a
                // command that set curPos.
                if (op == 18) {
                    if (stepToward(curPos)) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 19) {
                    if (canUseTile(0)) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 20) {
                    if (canUseTile(1)) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                // Moves from curPos to aimPoint over six calls. lerpStep is not reset here, so it
                // must be zero when this command starts for all six steps to run.
                if (op == 21) {
                    // The step is counted first, so the sixth call lands on aimPoint itself.
                    lerpStep++;
                    position.x = MathUtil.interpolate(lerpStep, 0.0F, 6.0F, curPos.x, aimPoint.x);
                    position.y = MathUtil.interpolate(lerpStep, 0.0F, 6.0F, curPos.y, aimPoint.y);
                    position.z = MathUtil.interpolate(lerpStep, 0.0F, 6.0F, curPos.z, aimPoint.z);
                    if (lerpStep >= 6) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 22) {
                    // The room comes from the cell's placed object. resetState() runs when there is
                    // none or when its type lacks flag 64.
                    Tenant room = controller.tileGrid[tilePos[1]][tilePos[0]].getTenant();
                    int done;
                    decide: {
                        pending: {
                            if (room == null) {
                                resetState();
                            } else if (!Bits.has(room.getRoomType().flags, 64)) {
                                resetState();
                            } else {
                                // Flag 16 marks a person already moved from the waiting line into
                                // sublet.queue, so this join happens only once.
                                if (room.sublet != null && !Bits.has(flags, 16)) {
                                    int order = room.sublet.phase;
                                    // find or take a place in the room's waiting line
                                    int slot = 0;
                                    while (true) {
                                        if (slot >= room.attachedA.size()) {
                                            slot = -1;
                                            break;
                                        }
                                        if (((Building) room.attachedA.elementAt(slot)).unitId == unitId) {
                                            break;
                                        }
                                        slot++;
                                    }
                                    if (slot == -1 && room.attachedA.size() < 10) {
                                        room.attachedA.addElement(this);
                                        slot = room.attachedA.size() - 1;
                                    }
                                    if (slot == -1) {
                                        break pending;
                                    }
                                    // Joining is allowed only while sublet.phase is 0, the sublet
                                    // delay is not above 0, and the queue is below Creature.maxMembers.
                                    // Otherwise flag 2 is cleared and the person stays in line.
                                    if (order != 0 || order == 0 && room.sublet.delay > 0) {
                                        flags = Bits.clear(flags, 2);
                                        break pending;
                                    }
                                    if (room.sublet.queue.size() >= Creature.maxMembers) {
                                        flags = Bits.clear(flags, 2);
                                        break pending;
                                    }
                                    // The move from attachedA to the queue checks for an existing
                                    // entry, so a person is never listed twice.
                                    room.attachedA.removeElement(this);
                                    int index = 0;
                                    int found;
                                    while (true) {
                                        if (index >= room.sublet.queue.size()) {
                                            found = 0;
                                            break;
                                        }
                                        if (((Building) room.sublet.queue.elementAt(index)).unitId == unitId) {
                                            found = 1;
                                            break;
                                        }
                                        index++;
                                    }
                                    if (found == 0) {
                                        room.sublet.queue.addElement(this);
                                    }
                                    room.sublet.tick = 0;
                                    flags = Bits.set(flags, 16);
                                    flags = Bits.set(flags, 2);
                                }
                                // After joining, the command ends on reaching the cell when there
                                // is no sublet membership. It also ends once sublet.phase becomes 1,
                                // which takes the person off the queue.
                                if (updateAi(tilePos, 2)) {
                                    flags = Bits.clear(flags, 2);
                                    if (!Bits.has(flags, 16) || room.sublet == null) {
                                        flags = Bits.clear(flags, 16);
                                        done = 1;
                                        break decide;
                                    }
                                    if (room.sublet.phase == 1) {
                                        flags = Bits.clear(flags, 16);
                                        room.sublet.queue.removeElement(this);
                                        done = 1;
                                        break decide;
                                    }
                                }
                            }
                        }
                        done = 0;
                    }
                    if (done != 0) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                // Three stages held in flags. Without bit 4, the person waits for sublet.phase 1,
                // then gets a spot and bit 4. With bit 4, it waits for sublet.phase 0, then gets bit
                // 8 and leaves the queue. With bit 8, it counts down waitTicks and walks back to the
                // cell, clearing bits 8 and 4 on arrival.
                if (op == 23) {
                    Tenant room = controller.tileGrid[tilePos[1]][tilePos[0]].getTenant();
                    int done;
                    if (room == null) {
                        resetState();
                        done = 0;
                    } else if (!Bits.has(room.getRoomType().flags, 64)) {
                        resetState();
                        done = 0;
                    } else {
                        flags = Bits.clear(flags, 1);
                        if (!Bits.has(flags, 8)) {
                            int order = room.sublet.phase;
                            flags = Bits.set(flags, 1);
                            flags = Bits.clear(flags, 2);
                            if (!Bits.has(flags, 4)) {
                                if (order == 1) {
                                    flags = Bits.set(flags, 4);
                                    MapView.tileToPos(tilePos, curPos);
                                    float offsetX = MathUtil.interpolateInt(MathUtil.randomBelow(101), 0, 100, MapView.cellWidth * 40 / 100, MapView.cellWidth * 60 / 100, true);
                                    position.x = offsetX + curPos.x;
                                    position.z = MapView.rowGap + 4;
                                    room.sublet.queue.addElement(this);
                                }
                            } else {
                                if (order == 0 || order == 3) {
                                    flags = Bits.clear(flags, 1);
                                }
                                if (order == 0) {
                                    flags = Bits.set(flags, 8);
                                    room.sublet.queue.removeElement(this);
                                }
                            }
                            done = 0;
                        } else {
                            flags = Bits.clear(flags, 1);
                            if (waitTicks > 0) {
                                waitTicks--;
                                done = 0;
                            } else {
                                flags = Bits.set(flags, 2);
                                if (updateAi(tilePos, 4)) {
                                    attackPower = 0;
                                    flags = Bits.clear(flags, 8);
                                    flags = Bits.clear(flags, 4);
                                    done = 1;
                                } else {
                                    done = 0;
                                }
                            }
                        }
                    }
                    if (done != 0) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 24) {
                    Tenant room = currentCell();
                    int done;
                    if (room != null) {
                        TenantData type = room.getRoomType();
                        int slot = 0;
                        while (true) {
                            if (slot >= room.attachedA.size()) {
                                slot = -1;
                                break;
                            }
                            if (((Building) room.attachedA.elementAt(slot)).unitId == unitId) {
                                break;
                            }
                            slot++;
                        }
                        if (slot == -1) {
                            room.attachedA.addElement(this);
                            slot = room.attachedA.size() - 1;
                        }
                        int rangeIndex;
                        if (type != null) {
                            // ranges needs one row for every room width that can appear here.
                            rangeIndex = type.width - 1;
                        } else {
                            rangeIndex = 0;
                        }
                        MapView.pixelToPos(GameScreen.tileData[room.position[1]][room.position[0]], curPos);
                        // spread the waiting people along the room's queue range
                        int span = Math.abs(ranges[rangeIndex][1] - ranges[rangeIndex][0]);
                        int spacing = room.attachedA.size() > 0 ? GameController.clampInt(span / room.attachedA.size(), 3, 20) : 0;
                        int offsetX = GameController.maxInt(ranges[rangeIndex][1] - spacing * slot, ranges[rangeIndex][0]);
                        curPos.x += offsetX;
                        curPos.z = 4.0F;
                        boolean reached = stepToward(curPos, 0);
                        if (slot == 0 && reached && room.attachedB.size() < 4) {
                            room.attachedA.removeElement(this);
                            queueGuard();
                            done = 1;
                        } else {
                            done = 0;
                        }
                    } else {
                        resetState();
                        done = 0;
                    }
                    if (done != 0) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 25) {
                    commands.removeElementAt(0);
                    Tenant room = currentCell();
                    if (room != null) {
                        TenantData type = room.getRoomType();
                        if (type.buildCost == 1) {
                            room.attachedB.addElement(this);
                            appendCommand(new int[]{26});
                            int skill = computeScore();
                            int roll = MathUtil.randomBelow(rollThresholds[rollThresholds.length - 1]);
                            int bonus = roll < rollThresholds[0] ? -2 : roll < rollThresholds[1] ? -1 : roll < rollThresholds[2] ? 0 : roll < rollThresholds[3] ? 1 : 2;
                            work[2] = GameController.clampInt(MathUtil.interpolateInt(skill, 0, 100, 1, 4, true) + bonus, 1, 4);
                            setWorkPhase(0);
                        } else if (type.buildCost == 4) {
                            room.attachedB.addElement(this);
                            appendCommand(new int[]{27});
                            work[2] = 1;
                            setWorkPhase(0);
                        } else if (type.buildCost == 2) {
                            room.attachedB.addElement(this);
                            appendCommand(new int[]{28});
                            work[2] = 1;
                            setWorkPhase(3);
                        } else if (type.buildCost == 5) {
                            room.attachedB.addElement(this);
                            appendCommand(new int[]{29});
                            work[2] = 1;
                            setWorkPhase(6);
                        }
                        if (history.size() > 0) {
                            history.removeAllElements();
                        }
                    }
                    continue;
                }
                if (op == 26) {
                    int done;
                    finish: {
                        if (!isValidCell(tilePos[0], tilePos[1])) {
                            resetState();
                        } else {
                            Tenant room = currentCell();
                            if (room != null) {
                                if (room.state != 1) {
                                    resetState();
                                } else {
                                    work[5]++;
                                    if (work[4] == 0) {
                                        if (stepToward(curPos, 3)) {
                                            setWorkPhase(1);
                                            if (this.team == 1) {
                                                tryAddAction(23, 0);
                                            }
                                        }
                                    } else if (work[4] == 1) {
                                        if (work[5] == 1) {
                                            // items must hold an entry when this phase starts.
                                            // lastElement on an empty Vector throws, and the
                                            // finally block still resets processing.
                                            int[] product = (int[]) items.lastElement();
                                            MapView.posToPixel(position, screenPos);
                                            int shift = 0;
                                            for (int n = 0; n < product[1]; n++) {
                                                int delayFrames = n * 4 + 8;
                                                if (facing == 1) {
                                                    shift = 3;
                                                } else if (facing == 2) {
                                                    shift = -3;
                                                }
                                                controller.addEffect(0, screenPos[0] + shift, screenPos[1] + 18, delayFrames, product[0]);
                                            }
                                        }
                                        if (work[5] >= work[3]) {
                                            if (work[1] >= work[2]) {
                                                queueRetreat();
                                                setWorkPhase(9);
                                                room.attachedB.removeElement(this);
                                                done = 1;
                                                break finish;
                                            }
                                            setWorkPhase(0);
                                        }
                                    }
                                }
                            }
                        }
                        done = 0;
                    }
                    if (done != 0) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 27) {
                    int done;
                    if (!isValidCell(tilePos[0], tilePos[1])) {
                        resetState();
                        done = 0;
                    } else {
                        Tenant room = currentCell();
                        if (room != null) {
                            if (room.state != 1) {
                                resetState();
                                done = 0;
                            } else {
                                work[5]++;
                                if (work[4] == 0) {
                                    if (stepToward(curPos, 3)) {
                                        setWorkPhase(2);
                                    }
                                    done = 0;
                                } else if (work[4] == 2) {
                                    if (work[5] == 1) {
                                        int[] product = (int[]) items.lastElement();
                                        MapView.posToPixel(position, screenPos);
                                        for (int n = 0; n < product[1]; n++) {
                                            int delayFrames = n * 4 + 2 + work[3] / 2;
                                            controller.addEffect(0, screenPos[0] + 0, screenPos[1] + 18, delayFrames, product[0]);
                                        }
                                        tryAddAction(26, 60);
                                    }
                                    if (work[5] >= work[3]) {
                                        queueRetreat();
                                        setWorkPhase(9);
                                        room.attachedB.removeElement(this);
                                        done = 1;
                                    } else {
                                        done = 0;
                                    }
                                } else {
                                    done = 0;
                                }
                            }
                        } else {
                            done = 0;
                        }
                    }
                    if (done != 0) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 28) {
                    int done;
                    if (!isValidCell(tilePos[0], tilePos[1])) {
                        resetState();
                        done = 0;
                    } else {
                        Tenant room = currentCell();
                        if (room != null) {
                            if (room.state != 1) {
                                resetState();
                                done = 0;
                            } else {
                                work[5]++;
                                if (work[4] == 3) {
                                    if (stepToward(curPos, 3)) {
                                        setWorkPhase(4);
                                    }
                                    done = 0;
                                } else if (work[4] == 4) {
                                    if (work[5] == 1) {
                                        tryAddAction(24, 5);
                                        addRecord(3, screenPos[0], screenPos[1] + 18, 40, 1);
                                        gameState.addReputation(1);
                                        if (this.team == 1) {
                                            getCampaign().addSpending(1);
                                        }
                                    }
                                    if (work[5] >= work[3]) {
                                        flags = Bits.set(flags, 2);
                                        room.attachedB.removeElement(this);
                                        setWorkPhase(5);
                                    }
                                    done = 0;
                                } else if (work[4] == 5 && stepToward(curPos, 3)) {
                                    onHitBy(room, room.getRoomType());
                                    done = 1;
                                } else {
                                    done = 0;
                                }
                            }
                        } else {
                            done = 0;
                        }
                    }
                    if (done != 0) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 29) {
                    int done;
                    if (!isValidCell(tilePos[0], tilePos[1])) {
                        resetState();
                        done = 0;
                    } else {
                        Tenant room = currentCell();
                        if (room != null) {
                            if (room.state != 1) {
                                resetState();
                                done = 0;
                            } else {
                                work[5]++;
                                if (work[4] == 6) {
                                    if (stepToward(curPos, 3)) {
                                        setWorkPhase(7);
                                    }
                                    done = 0;
                                } else if (work[4] == 7) {
                                    if (work[5] == 1) {
                                        tryAddAction(25, 0);
                                    }
                                    // These fire at fixed calls into phase 7. Product effects
                                    // appear only when work[3] is at least 31, and applyMove runs
                                    // only when work[3] is above 20. With work[3] of 60, effects
                                    // start at call 31 and applyMove runs at call 40.
                                    if (work[5] == 31) {
                                        int[] product = (int[]) items.lastElement();
                                        MapView.posToPixel(position, screenPos);
                                        int shift = 0;
                                        for (int n = 0; n < product[1]; n++) {
                                            int delayFrames = n * 4 + 2;
                                            if (facing == 1) {
                                                shift = 3;
                                            } else if (facing == 2) {
                                                shift = -3;
                                            }
                                            controller.addEffect(0, screenPos[0] + shift, screenPos[1] + 18, delayFrames, product[0]);
                                        }
                                    }
                                    if (work[5] == work[3] - 20) {
                                        room.getRoomType();
                                        applyMove(room);
                                    }
                                    if (work[5] >= work[3]) {
                                        room.attachedB.removeElement(this);
                                        setWorkPhase(8);
                                    }
                                    done = 0;
                                } else if (work[4] == 8 && stepToward(curPos, 3)) {
                                    onHitBy(room, room.getRoomType());
                                    done = 1;
                                } else {
                                    done = 0;
                                }
                            }
                        } else {
                            done = 0;
                        }
                    }
                    if (done != 0) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 30) {
                    int done;
                    if (!isValidCell(tilePos[0], tilePos[1])) {
                        resetState();
                        done = 0;
                    } else {
                        work[5]++;
                        Tenant room = currentCell();
                        if (room != null) {
                            TenantData type = room.getRoomType();
                            int slot;
                            if (work[4] == 9 || work[4] == 10 || work[4] == 11) {
                                slot = 0;
                                while (true) {
                                    if (slot < room.attachedC.size()) {
                                        if (((Building) room.attachedC.elementAt(slot)).unitId != unitId) {
                                            slot++;
                                            continue;
                                        }
                                    } else {
                                        slot = -1;
                                    }
                                    if (slot == -1) {
                                        room.attachedC.addElement(this);
                                        slot = room.attachedC.size() - 1;
                                    }
                                    break;
                                }
                            } else {
                                slot = -1;
                            }
                            if (work[4] == 9 && stepToward(curPos, 3)) {
                                setWorkPhase(10);
                            }
                            if (slot == 0 || work[4] == 12) {
                                if (work[4] == 10) {
                                    if (stepToward(curPos, 3)) {
                                        setWorkPhase(11);
                                    }
                                    done = 0;
                                } else if (work[4] == 11) {
                                    // applyMove runs four calls before the phase ends, so a phase of
                                    // 4 calls or fewer never reaches it.
                                    if (work[5] == work[3] - 4) {
                                        applyMove(room);
                                    }
                                    if (work[5] >= work[3]) {
                                        setWorkPhase(12);
                                        room.attachedC.removeElement(this);
                                    }
                                    done = 0;
                                } else if (work[4] == 12 && stepToward(curPos, 3)) {
                                    onHitBy(room, type);
                                    done = 1;
                                } else {
                                    done = 0;
                                }
                            } else {
                                done = 0;
                            }
                        } else {
                            done = 0;
                        }
                    }
                    if (done != 0) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 31) {
                    if (canUseBuilding(0)) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 32) {
                    if (canUseBuilding(1)) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 33) {
                    if (canUseBuilding(2)) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 34) {
                    if (canUseBuilding(3)) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 35) {
                    if (canUseBuilding(4)) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 36) {
                    int done;
                    check: {
                        // Staff must still stand in the room of their task, on any of its cells;
                        // otherwise the command is cancelled.
                        if (this.team == 0) {
                            Tenant task = getWorker().getRoom();
                            if (task == null || currentCell() != task) {
                                resetState();
                                done = 0;
                                break check;
                            }
                        }
                        if (actionStep == 0) {
                            MapView.moveCursorToCamera();
                        }
                        // The command ends only once actionStep reaches 130 while the shop tick counter
                        // is still below zoneEdges[1]. The action, the lists and every work entry
                        // are then cleared.
                        if (gameState.tickCounter < GameScreen.zoneEdges[1] && actionStep >= 130) {
                            setAction(0, 0);
                            queueChooseAction();
                            if (actionLog.size() > 0) {
                                actionLog.removeAllElements();
                            }
                            if (items.size() > 0) {
                                items.removeAllElements();
                            }
                            for (int n = 0; n < work.length; n++) {
                                work[n] = 0;
                            }
                            MapView.moveCursorToCamera();
                            done = 1;
                        } else {
                            done = 0;
                        }
                    }
                    if (done != 0) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 37) {
                    if (updateAttack()) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 38) {
                    // cooldowns[1] counts every call spent in this command, including the walk.
                    cooldowns[1]++;
                    int done;
                    if (cooldowns[0] == 3) {
                        Sprite facility = findNearestEnemy(this);
                        if (facility == null) {
                            resetState();
                        } else {
                            curPos.x = facility.position.x;
                            curPos.z = facility.position.z;
                            if (stepToward(curPos, 3)) {
                                facility.setState(2);
                                itemCode = facility.spriteIndex + 100;
                                flags = Bits.clear(flags, 2);
                                applyAction(4, (Tenant) null);
                                controller.addEffect(22, screenPos[0], screenPos[1] + 20, 2, 0);
                                Sprite.triggerEffect(facility.spriteIndex);
                                int shown;
                                if (this.team == 0 && !controller.isMessageShown(150)) {
                                    Product facilityType = controller.itemList[facility.spriteIndex];
                                    Worker staff = getWorker();
                                    Avatar avatar = controller.queueDialog(150, facilityType.name, null);
                                    avatar.type = 1;
                                    avatar.ownerId = staff.id;
                                    controller.queueDialog(151, null, null);
                                    shown = 1;
                                } else {
                                    shown = 0;
                                }
                                MapView.posToPixel(position, screenPos);
                                MapView.offsetToScreen(screenPos, viewPos);
                                // report it when a message was shown or the spot is off screen
                                if ((shown != 0 || !MathUtil.overlaps(viewPos[0] - 9, viewPos[1] - 24, 18, 24, 0, 22, GameScreen.screenWidth, GameScreen.viewHeight))
                                        && this.team == 0) {
                                    int[] event = new int[5];
                                    event[0] = 0;
                                    event[1] = 1;
                                    event[3] = getWorker().id;
                                    event[4] = facility.spriteIndex;
                                    gameState.enqueueTask(event);
                                }
                            }
                        }
                        done = 0;
                    } else if (cooldowns[0] == 4 && cooldowns[1] >= GameController.effectTable[22][3] + 55) {
                        flags = Bits.set(flags, 2);
                        setAction(0, 0);
                        if (findNearestEnemy(this) == null) {
                            sendUse(1);
                        } else {
                            applyAction(3, (Tenant) null);
                            sendSpecial();
                        }
                        itemCode = 0;
                        done = 1;
                    } else {
                        done = 0;
                    }
                    if (done != 0) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 39) {
                    if (updateHarvest()) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 40) {
                    if (updateChase()) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 41) {
                    if (updateAlert()) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 42) {
                    if (chooseAction()) {
                        commands.removeElementAt(0);
                        continue;
                    }
                    break;
                }
                if (op == 43) {
                    commands.removeElementAt(0);
                    int requested = command[1];
                    int amount;
                    if (requested > 0 && requested <= 4) {
                        requested--;
                        amount = requested + 1;
                    } else {
                        amount = 0;
                    }
                    if (amount > 0) {
                        if (tilePos[0] == gameState.pileCell[0] && tilePos[1] == gameState.pileCell[1]) {
                            if (gameState.pileStones > 0) {
                                itemCode = command[1];
                                gameState.addPoints(-amount);
                                continue;
                            }
                            resetState();
                            continue;
                        }
                        Tenant room = currentCell();
                        TenantData type = null;
                        if (room != null) {
                            type = room.getRoomType();
                        }
                        // Elsewhere the amount comes from a room of a flag-32768 type, taking no
                        // more than its rating. With command[1] of 3 and a rating of 1, one unit
                        // is taken and itemCode becomes 1.
                        if (room != null && type != null && Bits.has(type.flags, 32768) && room.rating > 0) {
                            int taken = GameController.minInt(amount, room.rating);
                            itemCode = command[1] - (amount - taken);
                            room.addRating(-taken);
                        }
                    }
                    continue;
                }
                if (op == 44) {
                    int value = getHeldAmount();
                    if (value > 0) {
                        Tenant room = currentCell();
                        TenantData type = null;
                        if (room != null) {
                            type = room.getRoomType();
                        }
                        if (room != null && room.state == 0 && room.servedCount < room.capacity) {
                            if (this.team == 0) {
                                getWorker().addExpIfAssigned(1);
                            }
                            // Overflow: with capacity 10, 7 served and a value of 5, served
                            // becomes 10 and 2 remain. When repair requests are pending, those 2
                            // stay in itemCode, the rest of the plan is dropped and route mode 5
                            // takes them on to the next site. Otherwise they are dropped.
                            if (value > room.capacity - room.servedCount) {
                                int rest = value - (room.capacity - room.servedCount);
                                room.servedCount += room.capacity - room.servedCount;
                                if (Tenant.hasPendingJobs()) {
                                    rest--;
                                    itemCode = rest + 1;
                                    resetMotion();
                                    sendUse(5);
                                    continue;
                                }
                                itemCode = 0;
                            } else {
                                room.servedCount += value;
                                itemCode = 0;
                            }
                        } else if (type != null && Bits.has(type.flags, 32768) && room.rating < 12) {
                            if (this.team == 0) {
                                getWorker().addExpIfAssigned(1);
                            }
                            if (value > 12 - room.rating) {
                                int rest = value - (12 - room.rating);
                                room.addRating(12 - room.rating);
                                if (Tenant.hasPendingJobs()) {
                                    rest--;
                                    itemCode = rest + 1;
                                    resetMotion();
                                    sendUse(5);
                                    continue;
                                }
                                itemCode = 0;
                            } else {
                                room.addRating(value);
                                itemCode = 0;
                            }
                        } else {
                            if (room != null) {
                                // A room that needs no attention while work requests exist sends
                                // the person, still holding the value, on with route mode 5, and
                                // the rest of its plan is dropped.
                                if (!room.isBusy() && Tenant.hasPendingTasks()) {
                                    resetMotion();
                                    sendUse(5);
                                    continue;
                                }
                                gameState.addPoints(value);
                            } else {
                                gameState.addPoints(value);
                            }
                            itemCode = 0;
                        }
                    }
                    commands.removeElementAt(0);
                    continue;
                }
                if (op == 45) {
                    commands.removeElementAt(0);
                    int amount;
                    // Guests carry one unit and staff carry as many as their skill. The amount
                    // taken is capped by what the source holds and stored in itemCode, and
                    // taking nothing cancels.
                    if (this.team == 1) {
                        amount = 1;
                    } else {
                        amount = getWorker().carryCount;
                    }
                    if (tilePos[0] == gameState.pileCell[0] && tilePos[1] == gameState.pileCell[1]) {
                        int taken = GameController.minInt(amount, gameState.pileStones);
                        if (taken > 0) {
                            itemCode = taken + 1 - 1;
                            gameState.addPoints(-taken);
                            continue;
                        }
                        resetState();
                        continue;
                    }
                    Tenant room = currentCell();
                    TenantData type = null;
                    if (room != null) {
                        type = room.getRoomType();
                    }
                    if (room != null && type != null && Bits.has(type.flags, 32768) && room.rating > 0) {
                        int taken = GameController.minInt(amount, room.rating);
                        itemCode = taken + 1 - 1;
                        room.addRating(-taken);
                        continue;
                    }
                    resetState();
                    continue;
                }
                if (op == 46) {
                    if (this.team == 0) {
                        int statId = command[1];
                        int statValue = command[2];
                        getWorker();
                        gameState.addStat(statId, statValue);
                    }
                    commands.removeElementAt(0);
                    continue;
                }
                if (op == 48) {
                    // Eases y between frames layoutOffsets[15][0] and layoutOffsets[15][1], on top of
                    // the height of the current row. The command never removes itself; it ends
                    // through resetState() once actionStep reaches the last entry.
                    if (actionStep >= layoutOffsets[15][0] && actionStep < layoutOffsets[15][1]) {
                        int elapsed = actionStep - layoutOffsets[15][0];
                        position.y = MathUtil.distanceAfter(6.0F, layoutOffsets[15][1] - layoutOffsets[15][0], elapsed) + MapView.tileHeight * tilePos[1];
                    }
                    if (actionStep >= layoutOffsets[15][layoutOffsets[15].length - 1]) {
                        setAction(0, 0);
                        resetState();
                    }
                    break;
                }
                if (op != 49) {
                    break;
                }
                commands.removeElementAt(0);
                Tenant room = currentCell();
                if (room != null && !room.isBusy() && Tenant.hasPendingTasks()) {
                    resetMotion();
                    sendUse(5);
                    continue;
                }
                if (commands.size() != 0) {
                    break;
                }
                resetState();
            } finally {
                processing = -1;
            }
        }
        return false;
    }

    static 
    {
        outcomeCounts = new int[outcomeWeights[0].length];
        candidates = new Vector();
    }

    static {
        Building.flagsOut = 0;
        Building.offsetOut = 0;
        Building.frameOut = 0;
        Building.paletteOut = 0;
        Building.eatTicks = 0;
    }
}
