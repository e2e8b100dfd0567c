package app.map;

import java.util.Vector;

import app.model.TenantData;
import app.model.Worker;
import game.GameController;
import ralrarex.android.engine.geom.Point3;

public final class Building {
    /**
     * These statics are shared by every instance and must be set before processClick or
     * detachFromCell run. world and world2 are dereferenced there without a null check.
     */
    public static GameController  world;
    public static int[][]         ranges;
    public static int[]           colOffsets;
    public static ralrarex.android.ui.HudLayer hud;
    public static GameState world2;

    public static final String[] roleNames = {"\u804c\u5458", "\u5ba2\u4eba"};
    public static final String[] actionNames = {"\u8d70\u8def", "\u5f97\u5230", "\u6b22\u4e50", "\u96f7\u5409", "\u7761\u7720",
            "DIG", "\u7eb8\u5c51", "\u4f20\u5355", "\u5236\u4f5c\u5de5\u827a\u54c1", "\u63a5\u5f85", "\u643a\u5e26",
            "\u98de\u543b", "\u5403\u996d", "\u9a91\u9a86\u9a7c", "\u54ac", "\u5403\u60ca"};

    /**
     * layoutOffsets reads tileStep, startOffset and stepA to stepD once, when the class
     * initializes, so these must stay declared above it. Changing them later does not alter the
     * table. With tileStep 4, row 0 is 4, 8, 12, 16.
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
     * Each row has as many entries as the layoutOffsets row at the same action index. Both tables,
     * frameOffsets and actionNames each hold 16 rows.
     */
    public static final int[][] frameTimings = {{0, 1, 2, 3}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 1, 2, 1}, {1, 1, 0, 0, 1, 1, 0, 0}, {1, 1, 1, 0, 1, 1, 1, 0}, {0, 0}, {0, 1, 2}, {0, 1, 2, 3}, {0, 1, 2}, {0, 1, 2, 3, 2, 3, 2}, {0}, {0, 1, 2}, {0, 1, 2}};

    public static final int[][] tierSteps = {{8, 16, 24, 32}, {3, 6, 9, 12}};

    public static int maxEnergy = 40;

    /**
     * These outputs are static and therefore shared across all instances.
     */
    private static int eatTicks = 0;
    private static int flagsOut = 0;
    private static int offsetOut = 0;
    private static int paletteOut = 0;
    private static int modeOut = 0;

    private static final int[] dirSpriteIndex = {0, 1, 0, 0};
    private static final int[] closeButtonOffset = {-7, -4};
    private static final int[][] arrowOffsets = {
            {-8, -12},
            {-8, -12},
            {-7, -13},
            {-7, -12}
    };
    /**
     * This table has four rows, matching the four-entry dirSpriteIndex, arrowOffsets and
     * markOffsets tables; each row holds six points.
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
     */
    private static final int[][] collisionBoxes = {
            {-19, -19},
            {-22, -15},
            {-20, -11},
            {17, -19},
            {23, -15},
            {20, -11}
    };
    private static final int[][] markOffsets = {
            {3, -9},
            {3, -8},
            {-6, -9},
            {-6, -8}
    };
    private static final int[][] badgeOffsets = {
            {-14, -23},
            {-23, -19},
            {-22, -11},
            {18, -23},
            {24, -16},
            {20, -10}
    };
    private static final int[] baseOffset = {3, -8};
    private static final int[] anchorOffset = {-2, 0};
    private static final int[] seatOffset = {-2, -6};

    /**
     * These scratch buffers are static, so every instance writes the same arrays. A value left in
     * one is overwritten by the next use from any instance.
     */
    private static int[] pixelBuf = new int[2];
    private static int[] projectedPos = new int[2];
    private static Point3 pendingRequestA = new Point3();
    private static Point3 pendingRequestB = new Point3();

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
    private static int frameCount = 21;
    private static int restDuration = 4;
    private static int maxLevel = 12;

    public static final float[] rageFactors = {2f, 2f, 4f, 1.5f, 0.6f, 0.4f};
    /**
     * There are six rows, one per rageFactors entry. Each row is a {low, high} pair with low not
     * above high.
     */
    private static final int[][] chanceRanges = {{100, 100}, {40, 90}, {20, 80}, {10, 60}, {0, 35}, {0, 10}};
    /**
     * These are cumulative thresholds ending at 105. rollRank reads the identical fatigueLevels
     * table.
     */
    public static final int[] moodLevels = {10, 35, 70, 95, 105};
    public static final int[] fatigueLevels = {10, 35, 70, 95, 105};
    public static int[][] stayRanges = {{60, 90}, {38, 90}, {30, 90}, {30, 90}, {30, 90}};
    public static int[] stayChances = {30, 50, 30, 30, 30};
    private static int[] pairBuf = new int[2];
    private static int[] spreadCounts = new int[4];
    private static final float[] spreadRatios = {0.28F, 0.120000005F, 0.4F, 0.1F};
    private static int[] scoreSteps = {0, 250, 500, 750, 1000};
    private static int[] bounceCounts = new int[4];
    /**
     * These values sum to 1.0, as do splitRatios and blendRatios.
     */
    private static final float[] bounceOffsets = {0.4f, 0.05f, 0.05f, 0.5f};
    private static int[] splitCounts = new int[3];
    private static final float[] splitRatios = {0.4F, 0.1F, 0.5F};
    private static int[] blendCounts = new int[3];
    private static final float[] blendRatios = {0.4F, 0.1F, 0.5F};
    /**
     * rarityBuf takes its length from row 0, so every row here and in dropOdds must keep six
     * entries. rewardItems also has six.
     */
    private static final int[][] rarityOdds = {{100, 0, 0, 0, 0, 0}, {50, 30, 20, 15, 10, 0}, {30, 20, 20, 20, 20, 20}};
    private static int[] rarityBuf = new int[Building.rarityOdds[0].length];
    private static final int[][] rewardItems = {{9, 0}, {6, 0}, {7, 0}, {7, 1}, {7, 2}, {11, 0}};
    private static final int[][] dropOdds = {{90, 10, 0, 0, 0, 0}, {50, 30, 10, 5, 0, 0}, {30, 20, 20, 20, 20, 0}};
    /**
     * stockLimits and textWidths both hold 38 entries; keep them the same length when adding one.
     */
    public static final int[] stockLimits = {1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000,
            1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 400, 400, 400, 1000, 200, 1000, 1000, 1000, 1000,
            1000, 500, 2, 1000, 300, 500};
    public static final int[] textWidths = {30, 22, 22, 22, 22, 12, 12, 22, 22, 22, 22, 12, 22, 22, 22, 22, 22, 22, 22, 22, 22,
            22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 12, 22, 22, 22, 22, 22};

    /**
     * dialogLines and dialogIndexMap both have 38 rows. Each map row has as many indices as the
     * dialogLines row at the same position.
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

    public static final int[][] iconLayout = {
            {0, 1, 2, 2, 2, 2},
            {-1, -1, 0, 0, 0, 0},
            {-1, -1, 1, 2, 0, -1},
    };

    public static final int[][][] clipPolygons = {
            { { -7, -10 }, { 55, -10 }, { 55, 21 }, { -7, 21 } },
            { { -2, -2 }, { 51, -2 }, { 51, 13 }, { -2, 13 } },
            { { -3, -4 }, { 51, -4 }, { 51, 15 }, { -3, 15 } },
    };

    private static Vector pendingArrivals = new Vector();
    private static Vector pendingDepartures = new Vector();
    /**
     * There are twelve entries, one per level up to maxLevel 12; the last value repeats 110.
     */
    private static int[] levelExp = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 110};
    public static final int[] ATTACK_DELAYS = {30, 80, 0};
    private static Vector levelCaps = new Vector();
    /**
     * The second column steps by 36 (36, 72, 108, 144) while the first column falls.
     */
    public static final int[][] speedSteps = {{15, 36}, {12, 72}, {10, 108}, {7, 144}};

    public int maxHealth;
    public int attackPower;
    public int actionTimer;
    public int animFrame;
    public int expReward;
    public int cost;
    public int ownerId;
    public int animIndex;
    public int depth;
    public int unitId;
    public int subState;
    public int facing;
    public int team;
    public int facing2;
    public int action;
    public int actionStep;
    public int level;
    public int moveSpeed;
    public int animTimer;
    public int flags;
    public int idleTimer;
    public int stepCount;
    public int[] animState = new int[6];
    public Point3 inventory = new Point3();
    public int[] anchorCell = new int[2];
    public Vector effects = new Vector();
    private int[] lastPos = new int[2];
    public Vector commandQueue = new Vector();
    public Point3 position = new Point3();
    public Point3 velocity = new Point3();
    public Point3 curPos = new Point3();
    public Point3 aimPoint = new Point3();
    public Point3 bullets = new Point3();
    // 当前所在格 {列, 行}
    public int[] counters = new int[2];
    public int[] screenPos = new int[2];
    public int[] cellSize = new int[2];
    public Vector hitList = new Vector();
    public Vector actions = new Vector();
    // 目标格 {列, 行, 设施X, 设施槽, 是否点中}
    public int[] cooldowns2Arr = new int[5];
    public int[] energyHistory = new int[6];
    public Vector history = new Vector();
    public Vector items = new Vector();
    public Vector actionLog = new Vector();
    public int[] cooldowns = new int[4];
    public int[] timers = new int[4];
    private int itemCode = 0;
    public int[] homePos = new int[2];

    public Building() {

        this.effects = new Vector();
    }

    private void sendGreet() {
        addTrail(new int[]{35});
    }

    private void sendWait() {
        addTrail(new int[]{36});
    }

    private void sendDone() {
        if (team == 0) getSprite().ensureTask();
        addTrail(new int[]{39});
    }

    private void sendLeave() {
        // The turn is cleared with -1 and no partner before the leave trail is added.
        performTurn(-1, (Building) null);
        addTrail(new int[]{40});
    }

    private void sendClose() {
        setSlot(-1);
        addTrail(new int[]{41});
    }

    private void sendStop() {
        addTrail(new int[]{44});
    }

    private void sendStart() {
        addTrail(new int[]{45});
    }

    /**
     * 到达目标格后按所在格的类型排入动作；目标已变化时重置并返回 false。
     */
    private boolean processClick() {
        int rc = this.counters[0];
        int tc = this.counters[1];
        boolean targetValid;
        // An index-2 value of -1 marks a target with no facility, so only the cell coordinates
        // must still match. Otherwise the unit now in that cell must also carry the stored originX
        // and slotIndex, so a target whose unit changed since the order fails.
        if (this.cooldowns2Arr[2] == -1) {
            targetValid = (this.cooldowns2Arr[0] == rc && this.cooldowns2Arr[1] == tc);
        } else {
            // placedObjects is indexed [row][column], so counters[1] comes first.
            Tenant mon = world.placedObjects[tc][rc].getUnit();
            targetValid = (mon != null && this.cooldowns2Arr[0] == rc && this.cooldowns2Arr[1] == tc
                    && this.cooldowns2Arr[2] == mon.originX && this.cooldowns2Arr[3] == mon.slotIndex);
        }

        if (!targetValid) {
            resetState();
            return false;
        }

        Tenant wo = currentCell();
        TenantData wd = null;
        if (wo != null) wd = wo.getRoomType();

        Worker side = null;
        if (this.team == 0) side = getSprite();

        if (side != null && side.taskType == 1) {
            int getRes = getDirection();
            if (wd != null && ralrarex.android.util.Bits.has(wd.flags, 0x8000)) {
                if (getRes == 0) {
                    queueSkill(MapView.cellWidth / 2, 7);
                    queueIdle();
                    queueMove(3, 0);
                    queueHold(9);
                    // The last offset of layoutOffsets[3] is 24.
                    enqueueCommand(layoutOffsets[3][layoutOffsets[3].length - 1]);
                    queueMove(0, 0);
                    sendStart();
                    sendUse(5);
                } else {
                    // When the cell needs no attention and pending tasks exist, only sendUse(5) is
                    // queued and no movement is added.
                    if (wo != null && !wo.needsAttention() && Tenant.hasPendingTasks()) {
                        sendUse(5);
                        return true;
                    }
                    queueSkill(MapView.cellWidth * 75 / 100, MapView.rowGap - 2);
                    queueIdle();
                    queueMove(3, 2);
                    queueHold(7);
                    enqueueCommand(17);
                    sendStop();
                    // The two enqueueCommand values in this branch, 17 and then 24 - 17 = 7 after
                    // sendStop, add up to the same 24 that the other branches pass in one call.
                    // Inserting sendStop therefore splits action 3's span without lengthening it.
                    enqueueCommand(layoutOffsets[3][layoutOffsets[3].length - 1] - 17);
                    queueMove(0, 0);
                    sendConfirm();
                }
            } else {
                if (this.counters[0] == world2.cursorCell[0] && this.counters[1] == world2.cursorCell[1]) {
                    queueSkill(MapView.cellWidth / 2, 7);
                    queueIdle();
                    queueMove(3, 0);
                    queueHold(9);
                    enqueueCommand(layoutOffsets[3][layoutOffsets[3].length - 1]);
                    queueMove(0, 0);
                    sendStart();
                    sendUse(5);
                } else {
                    // In the flag-0x8000 branch a result of 0 takes the first path. Here any
                    // result of 0 or below abandons the target and reports failure.
                    if (getRes <= 0) {
                        resetState();
                        return false;
                    }
                    if (wo != null && !wo.needsAttention() && Tenant.hasPendingTasks()) {
                        sendUse(5);
                        return true;
                    }
                    queueSkill(MapView.cellWidth * 75 / 100, MapView.rowGap - 2);
                    addTrail(new int[]{49});
                    queueHold(8);
                    queueIdle();
                    queueMove(3, 2);
                    enqueueCommand(layoutOffsets[3][layoutOffsets[3].length - 1]);
                    queueMove(0, 0);
                    sendStop();
                    sendConfirm();
                }
            }
        } else if (side != null && side.taskType == 4) {
            queueRandomMove();
            sendLeave();
        } else if (this.team == 1 && getTile().level == 4) {
            queueRandomMove();
            sendClose();
        } else if (side != null && side.taskType == 5) {
            addTrail(new int[]{34});
            queueMove(8, 0);
            sendDone();
        } else {
            Tenant occ = currentCell();
            if (occ == null) {
                resetState();
            } else if (this.cooldowns2Arr[4] != 0) {
                TenantData wo2d = occ.getRoomType();

                if (this.team == 1) {
                    // Only team 1 applies the room's param as a choice to its tile.
                    getTile().applyChoice(1, wo2d.param);
                }

                if (ralrarex.android.util.Bits.has(wo2d.flags, 0x1000)) {
                    // detachFromCell clears this flag again when the unit leaves the cell.
                    this.flags = ralrarex.android.util.Bits.set(this.flags, 32);
                    addTrail(new int[]{6, 2});
                    enqueueCommand(12);
                    addTrail(new int[]{5, 2});
                    queueMove(4, 0);
                    sendWait();
                } else if (ralrarex.android.util.Bits.has(wo2d.flags, 0x800)) {
                    applyAction(0, occ);
                    addTrail(new int[]{37});
                } else if (occ.attachedA.size() != 0 || occ.attachedB.size() >= 4) {
                    addTrail(new int[]{24});
                } else {
                    queueGuard();
                }
            }
        }
        return true;
    }

    private void applyDefault() {
        detachFromCell();
        addTrail(new int[]{12, 0});
        this.flags = ralrarex.android.util.Bits.clear(this.flags, 64);
        // This must follow detachFromCell, which clears flag 2; setting the flag earlier would be
        // undone.
        this.flags = ralrarex.android.util.Bits.set(this.flags, 2);
        tryAddAction(0, 0);
    }

    /**
     * 断开与所在格的所有关联，并清除命令队列与状态标志。
     */
    private void detachFromCell() {
        // 清除命令队列
        clearCommands();
        setAction(0, 0);
        this.flags = ralrarex.android.util.Bits.set(this.flags, 0x1D);
        this.flags = ralrarex.android.util.Bits.clear(this.flags, 2);
        // Flag 32 is the one processClick sets for a 0x1000 room, so leaving the cell ends it.
        this.flags = ralrarex.android.util.Bits.clear(this.flags, 32);
        // 从所在格的列表中移除
        if (counters[0] >= 0 && counters[0] < world.placedObjects[0].length
                && counters[1] >= 0 && counters[1] < world.placedObjects.length) {
            // This uses the same [row][column] order as currentCell, and runs only after the
            // bounds check above.
            Tenant occ = world.placedObjects[counters[1]][counters[0]].getUnit();
            if (occ != null) {
                // Removing the unit from all three lists does nothing to lists that do not hold
                // it, since Vector.removeElement then returns false without change.
                occ.attachedA.removeElement(this);
                occ.attachedB.removeElement(this);
                occ.attachedC.removeElement(this);

                // The sublet's neighbor list is touched only when the room type has flag 0x40 and
                // a sublet exists.
                if (ralrarex.android.util.Bits.has(occ.getRoomType().flags, 0x40) && occ.sublet != null) {
                    occ.sublet.neighbors.removeElement(this);
                }
                detachFromUnit(occ);
            }
        }
        // getSprite is called only for team 0 here, as in processClick and sendDone.
        if (this.team == 0) getSprite().setTaskType(0);
        // The itemCode refund happens at most once, because itemCode is zeroed in the same step
        // that subtracts w points; for example, w = 3 calls addPoints(-3). If getDirection returns
        // 0 or less, itemCode stays set and a later detach tries again.
        if (itemCode != 0) {
            int w = getDirection();
            if (w > 0) {
                itemCode = 0;
                world2.addPoints(-w);
            }
        }
    }

    /**
     * 获取当前所在格的 Tenant，越界时返回 null。
     */
    private Tenant currentCell() {
        if (counters[0] < 0 || counters[0] >= world.placedObjects[0].length
                || counters[1] < 0 || counters[1] >= world.placedObjects.length) {
            return null;
        }
        return world.placedObjects[counters[1]][counters[0]].getUnit();
    }

    /**
     * 计算等级：基础技能映射到 1~6，再加 -2~+2 的随机偏移。
     */
    private int rollRank() {
        int base = baseSkill();
        // The draw is bounded by the last fatigueLevels entry, 105. The thresholds 10, 35, 70 and
        // 95 split it into bands 10, 25, 35, 25 and 10 wide, giving offsets -2 to +2.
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
        int interp = MathUtil.interpolateInt(base, 0, 100, 1, 6, true);
        // Clamping keeps the sum within 1 to 6. A mapped base of 6 plus 2 gives 8, returned as 6;
        // a mapped base of 1 minus 2 gives -1, returned as 1.
        return GameController.clampInt(interp + rank, 1, 6);
    }

}
