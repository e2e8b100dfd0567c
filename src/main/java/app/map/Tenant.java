/*
 * Models one placed unit on the game.tileGrid map, together with the grid-wide passes that keep
 * the map's derived data consistent. Each instance holds a type index into tenantTypes, a top-left
 * position, a small state machine that update advances once per tick, queues of effects and
 * messages, a 12-row income and expense ledger, and lists of attached humans. updateLayout
 * recomputes per-tile edge codes, counts, active flags and route links. It then rebuilds every
 * tenant's alerts and neighbours, spreads block signals upward through refreshLinks, and runs
 * computeStats on each tenant last. The drawing methods either queue sprites through
 * game.addSprite or paint directly on a Graphics, and they share static scratch arrays. save and
 * load stream the fields in one fixed order, and load leaves human references as indices that
 * rebuildQueues turns into objects.
 */
package app.map;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import app.form.Avatar;
import app.form.GameScreen;
import app.model.Product;
import app.model.Route;
import app.model.TenantData;
import app.model.Worker;
import game.GameController;
import ralrarex.android.math.Calc;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.util.Bits;
import ralrarex.android.util.StreamUtil;

/**
 * Static fields are shared by every instance. The non-final static int arrays are scratch buffers
 * that each call of the method writing them overwrites, so a result held in one is good only until
 * the next such call.
 */
public final class Tenant
{

    /**
     * Per-tick growth of the state 2 vertical offset in drawBody. After t ticks the offset is
     * scaleFactor * t * (t + 1) / 2 pixels, so with 0.5 and t = 4 the unit sits 5 pixels lower
     * than at tick 0.
     */
    public static float scaleFactor;
    /**
     * Set again by every constructor call, together with gameState. The static helpers dereference
     * both, so a Tenant must have been constructed before any of them runs.
     */
    public static GameController game;
    /**
     * Source of the shared tenants, humans and blockList vectors that the static passes walk.
     */
    private static GameState gameState;
    /**
     * Second argument to Calc.rate when computeStats derives stats[3] from the final stats[4].
     */
    public static int cap = 100;
    /**
     * Has one label per slot of stats (five), in the same index order.
     */
    public static final String[] statNames = {"\u4ef7\u683c", "\u7ef4\u62a4\u8d39", "P\u70b9\u6570", "P\u70b9\u6570RATE", "\u9b45\u529b"};
    /**
     * Pixel offsets {dx, dy} that drawRoomSprite adds for types with flag 8, selected by rentRate,
     * so such types need a rentRate of 0 or 1. A rentRate of 1 moves the sprite 7 right and 1 up.
     */
    public static final int shapeOffsets[][] = {
        {
            2, -7
        }, {
            7, -1
        }
    };
    public static final int flagPairs[][] = {
        {
            0, 1
        }, {
            0, 1
        }
    };
    public static final int layouts[][][] = {
        {
            {
                10, -40, 9, 0
            }, {
                10, -38, 12, 1
            }, {
                29, 0, 2, 1
            }, {
                29, 0, 7, 0
            }
        }, {
            {
                29, 40, 7, 0
            }, {
                29, 40, 2, 1
            }, {
                10, 2, 12, 1
            }, {
                10, 0, 9, 0
            }
        }, {
            {
                20, 0, 13, 0
            }, {
                20, 0, 10, 0
            }
        }, {
            {
                20, 0, 10, 0
            }, {
                20, 0, 13, 0
            }, {
                7, 0, 13, 0
            }
        }, {
            {
                10, 0, 8, 0
            }, {
                10, 0, 12, 4
            }, {
                28, 0, 12, 3
            }
        }, {
            {
                28, 0, 12, 3
            }, {
                10, 0, 12, 4
            }, {
                10, 0, 8, 0
            }
        }, {
            {
                28, 0, 12, 3
            }, {
                10, 0, 12, 4
            }
        }, {
            {
                10, 0, 12, 4
            }
        }, {
            {
                10, 0, 12, 4
            }, {
                28, 0, 12, 3
            }
        }, {
            {
                20, 0, 10, 0
            }, {
                20, 0, 16, 0
            }
        }, {
            {
                20, 0, 12, 0
            }, {
                20, 0, 10, 0
            }
        }
    };
    public static float ratioBase = 42.0F;
    /**
     * Ticks a unit stays in state 2 before update returns it to state 1. With the default of 60,
     * drawBody's drop offset is recomputed over each of those ticks.
     */
    public static int waitLimit = 60;
    /**
     * Frame boundaries for the state 0 face in drawEmotion: a phase of 0..9 gives frame 0, 10..11
     * frame 1, 12..17 frame 2 and 18 frame 3. The last entry, 19, is also the cycle length, so
     * update grows gauge on each tick where ticks % 19 == 18.
     */
    public static final int cycleSteps[] = {
        10, 12, 18, 19
    };
    /**
     * stallTicks bands for drawEmotion: below 3 the normal face, 3..52 the first stalled face,
     * 53..102 the second, and 103 and up the second face plus an extra sprite. update shows dialog
     * 79 once stallTicks reaches twice the last entry, 206.
     */
    public static final int[] thresholds = {
        3, 53, 103
    };
    public static final String roomNames[] = {
        "\u89d2\u5c4b", "\u597d\u5929\u6c14", "\u9876\u77f3S", "\u9876\u77f3M", "\u9876\u77f3L"
    };
    /**
     * Base and per-row step for statDelta type 2, where amount = base + step * (pos - 1). Entry 1
     * with pos 3 gives 5 + 5 * 2 = 15. Entries 2 to 4 have no step and give a flat 5, 10 or 15.
     */
    public static final int[][] levelSizes = {
        {
            3, 3
        }, {
            5, 5
        }, {
            5, 0
        }, {
            10, 0
        }, {
            15, 0
        }
    };
    /**
     * Bounds of the random moodTimer that update sets: blinkRange[0] plus randomBelow of the width
     * between the two entries.
     */
    public static final int blinkRange[] = {
        20, 100
    };
    /**
     * Set before each section that load reads, so the catch block can report where reading
     * stopped. It becomes 99 after a complete read.
     */
    private static int loadStep = 0;
    private static int scratchA[] = new int[2];
    /**
     * Shared output of MapView.offsetToScreen for the per-instance draw methods. Each method reads
     * it right after filling it, because any other draw call overwrites it.
     */
    private static int screen[] = new int[2];
    /**
     * Pixel offsets from the unit's top-left corner for the up to three overlays that drawBody
     * adds to flag 2048 units as progress falls.
     */
    private static int sparkOffsets[][] = {
        {
            9, 13
        }, {
            29, 13
        }, {
            20, 29
        }
    };
    /**
     * Rating split into four groups of three for drawBody's pips. A rating of 7 becomes {3, 3, 1,
     * 0}.
     */
    private static int ratingPips[] = new int[4];
    /**
     * Column and row of the bottom-row cell that updateLayout's ground check is testing.
     */
    private static int scratch[] = new int[2];
    /**
     * Offset of a linked cell or of the unit top, relative to the unit's origin, used by
     * drawAnimations.
     */
    private static int dropPos[] = new int[2];
    /**
     * Icon image for each message kind, indexed by message[0] in drawMessage, so queued kinds must
     * be 0..6.
     */
    public static final int iconIds[] = {
        111, 112, 113, 114, 115, 137, 138
    };
    /**
     * Message age limits. While a message is younger than 20 ticks its icon rises (except for kind
     * 2), and update removes the head message when its age reaches 38.
     */
    public static final int queueLimits[] = {
        20, 38
    };
    /**
     * Map point under the horizontal centre of the unit, one tile height below its origin, that
     * drawMessage converts to screen space.
     */
    private static int anchorPos[] = new int[2];
    /**
     * Corner sprite positions for drawHighlight, one set per hiType 2..4. Corners 1 and 3 also
     * shift right by the unit's extra width, and corners 2 and 3 shift down by its extra height.
     */
    private static final int bubbleShapes[][][] = {
        {
            {
                3, 6
            }, {
                33, 6
            }, {
                3, 28
            }, {
                33, 28
            }
        }, {
            {
                -2, 4
            }, {
                36, 4
            }, {
                -2, 33
            }, {
                36, 33
            }
        }, {
            {
                -1, 1
            }, {
                38, 1
            }, {
                -1, 34
            }, {
                38, 34
            }
        }
    };
    /**
     * Shared return buffer of statDelta, holding {stat code, amount}. A caller must use the pair
     * before the next call; computeStats reads it at once.
     */
    private static int resultBuf[] = new int[2];
    /**
     * Frame lookup that the offset tables below read during class initialisation. Static
     * initialisers run in declaration order, so it has to stay declared before them.
     */
    public static final int[] spriteIds = {
        0, 0, 1, 2, 3, 4, 5, 6, 0, 0, 
        0, 7, 8
    };
    /**
     * Entries are {dx, dy, kind, value}. Kind 1 draws frame value from uiSheet sprite 13, kind 0 a
     * frame from sprite 14, and kind 2 the bubbleParts outline numbered value. drawIcon picks the
     * set by its type argument, 0..4.
     */
    public static final int drawOffsets[][][] = {
        {
            {
                0, 0, 0, 0
            }, {
                -23, -8, 1, spriteIds[11]
            }, {
                1, -10, 1, spriteIds[1]
            }, {
                17, 13, 1, spriteIds[5]
            }
        }, {
            {
                0, 0, 0, 0
            }, {
                0, 0, 2, 0
            }, {
                -47, 20, 1, spriteIds[1]
            }, {
                -32, -5, 1, spriteIds[4]
            }, {
                10, -11, 1, spriteIds[11]
            }, {
                29, 11, 1, spriteIds[3]
            }
        }, {
            {
                0, 0, 2, 0
            }, {
                0, 0, 2, 1
            }, {
                -57, 20, 1, spriteIds[2]
            }, {
                -42, 0, 1, spriteIds[3]
            }, {
                -17, -14, 1, spriteIds[5]
            }, {
                14, -2, 1, spriteIds[1]
            }, {
                35, 11, 1, spriteIds[4]
            }
        }, {
            {
                0, 0, 2, 1
            }, {
                -56, 16, 1, spriteIds[7]
            }, {
                -32, 1, 1, spriteIds[6]
            }, {
                24, 0, 1, spriteIds[12]
            }, {
                38, 11, 1, spriteIds[11]
            }
        }, {
            {
                -59, 17, 1, spriteIds[12]
            }, {
                -47, 15, 1, spriteIds[11]
            }, {
                43, 18, 1, spriteIds[6]
            }
        }
    };
    /**
     * Outlines as lists of line segments {{x1, y1}, {x2, y2}}. drawIcon subtracts the y values
     * from the screen y, so a positive y lies above the origin.
     */
    public static final int bubbleParts[][][][] = {
        {
            {
                {
                    -10, 0
                }, {
                    19, 29
                }
            }, {
                {
                    -10, -1
                }, {
                    19, 28
                }
            }, {
                {
                    20, 29
                }, {
                    49, 0
                }
            }, {
                {
                    20, 28
                }, {
                    49, -1
                }
            }, {
                {
                    -10, -1
                }, {
                    49, -1
                }
            }
        }, {
            {
                {
                    -15, -2
                }, {
                    19, 32
                }
            }, {
                {
                    -15, -3
                }, {
                    19, 31
                }
            }, {
                {
                    20, 32
                }, {
                    54, -2
                }
            }, {
                {
                    20, 31
                }, {
                    54, -3
                }
            }, {
                {
                    -14, -3
                }, {
                    53, -3
                }
            }
        }
    };
    /**
     * drawFurniture table for types at least two cells wide, indexed by dir. Kind 1 entries are
     * sprite frames; kind 3 entries are frame rectangles, variant 0 inset, 1 flush and 2 outset.
     */
    public static final int largeSprites[][][] = {
        {
            {
                0, 0, 3, 0
            }
        }, {
            {
                0, 0, 3, 1
            }
        }, {
            {
                0, 0, 3, 1
            }, {
                0, 0, 3, 2
            }, {
                -14, -5, 1, spriteIds[3]
            }, {
                14, -12, 1, spriteIds[11]
            }, {
                46, -12, 1, spriteIds[3]
            }, {
                74, -7, 1, spriteIds[5]
            }
        }, {
            {
                0, 0, 3, 1
            }, {
                0, 0, 3, 2
            }, {
                -15, 0, 1, spriteIds[4]
            }, {
                19, -8, 1, spriteIds[3]
            }, {
                43, -2, 1, spriteIds[2]
            }, {
                73, -2, 1, spriteIds[3]
            }
        }, {
            {
                0, 0, 3, 2
            }, {
                -12, 5, 1, spriteIds[7]
            }, {
                19, 10, 1, spriteIds[1]
            }, {
                49, 6, 1, spriteIds[11]
            }, {
                72, 3, 1, spriteIds[5]
            }
        }, {
            {
                -12, 13, 1, spriteIds[12]
            }, {
                2, 16, 1, spriteIds[11]
            }, {
                57, 15, 1, spriteIds[5]
            }, {
                75, 16, 1, spriteIds[6]
            }
        }
    };
    /**
     * Same layout as largeSprites, used for types narrower than two cells.
     */
    public static final int smallSprites[][][] = {
        {
            {
                0, 0, 3, 0
            }
        }, {
            {
                0, 0, 3, 1
            }
        }, {
            {
                0, 0, 3, 1
            }, {
                0, 0, 3, 2
            }, {
                -1, -9, 1, spriteIds[3]
            }, {
                29, -6, 1, spriteIds[5]
            }
        }, {
            {
                0, 0, 3, 1
            }, {
                0, 0, 3, 2
            }, {
                -6, 2, 1, spriteIds[2]
            }, {
                27, -1, 1, spriteIds[3]
            }
        }, {
            {
                0, 0, 3, 2
            }, {
                -6, 8, 1, spriteIds[7]
            }, {
                31, 9, 1, spriteIds[5]
            }
        }, {
            {
                -4, 11, 1, spriteIds[12]
            }, {
                14, 7, 1, spriteIds[5]
            }, {
                30, 8, 1, spriteIds[6]
            }
        }
    };
    /**
     * Scratch screen position of the target cell in drawIcon and drawFurniture, lifted by the
     * unit's height before use.
     */
    private static int cellScreen[] = new int[2];
    /**
     * Number of places to serve before a state 0 unit can finish. It caps gauge growth in update,
     * and drawSign shows it as places left.
     */
    public int capacity;
    /**
     * 0 or 2, chosen at random in update while moodTimer is 0. While moodTimer runs, drawEmotion
     * shows frame 1 for mood 2 and frame 2 otherwise.
     */
    public int mood;
    public int moodTimer;
    /**
     * Last kind passed to setStatOverride; it is saved and loaded with the overrides.
     */
    public int stateFlag;
    /**
     * Product attached through attachBonus. Its slotCounts feed stats 0, 4 and 2 in computeStats
     * and bonusStat.
     */
    public Product bonus;
    /**
     * Counts completed state 0 runs that had flags bit 2 set.
     */
    public int visitCount;
    public int waitTicks;
    /**
     * Set by propagate during a delete pass and cleared at the start of refreshLinks(true). Only
     * affected units receive the staged effects.
     */
    public boolean affected;

    /**
     * Human indices read by load and kept until rebuildQueues resolves them into attachedA.
     * indicesB to indicesD do the same for the other three lists.
     */
    private int indicesA[];
    private int indicesB[];
    private int indicesC[];
    private int indicesD[];
    /**
     * One-shot pass for drawBody. When set, the main-view early return is skipped once and the
     * flag cleared.
     */
    private boolean skipDraw;
    /**
     * Smallest index not used by any other tenant when placeAt ran.
     */
    public int slotIndex;
    /**
     * Per-type counterpart of slotIndex, taken from nextSlot with the type index.
     */
    public int stackOrder;
    public int floor;
    /**
     * 0 while gauge fills, 1 normal, and 2 while dropping into place after drawTenant. States 4, 5
     * and 3 form a timed cycle that leads back to 1; see update.
     */
    public int state;
    /**
     * Ticks since the last setState. Every timed state change in update compares against it.
     */
    public int ticks;
    /**
     * Bits that update reads. Bit 2 takes the completion branch with message 3 and marks the
     * Avatar refurbished, bit 4 queues message 2 every 120 frames, and bit 8 takes a shorter
     * completion path that skips the level increase.
     */
    public int flags;
    /**
     * Compared with maxProgress: drawBody adds one overlay for each quarter of maxProgress already
     * removed, and drawProgressBar fills by the same difference.
     */
    public int progress;
    public int maxProgress;
    /**
     * Horizontal pixel shift added to the drawn position in state 2. update sets it back to 0 on
     * each state 2 tick.
     */
    public int offsetX;
    /**
     * 1 while the cleaning sprite shows. update clears it after tickRate * 20 ticks.
     */
    public int cleaning;
    public int animTicks;
    /**
     * Each level adds 3 to stats[4] in computeStats.
     */
    public int bonusLevel;
    /**
     * Places served during the current state 0 run. setState(0) zeroes it, and it bounds gauge
     * growth.
     */
    public int servedCount;
    /**
     * Kept in 0..12 by addRating. Flag 32768 units count as busy until it reaches 12.
     */
    public int rating;
    /**
     * Fill level of the state 0 run, from 0 to the type's gaugeMax. tierOf turns it into one of
     * three display stages.
     */
    public int gauge;
    /**
     * Counts consecutive gauge steps (one per 19 ticks) in which gauge did not grow. Any growth
     * resets it to 0.
     */
    public int stallTicks;
    /**
     * Twelve rows of {income, expense}, one per value of saveData.date[2]. getBalance sums the
     * rows up to the current one.
     */
    public int ledger[][];
    /**
     * Entries are int arrays {type, tick, ...}. A negative tick holds an entry back from drawing,
     * and update drops the entry once tick reaches effectTable[type][3].
     */
    public Vector effects;
    private int popupPos[];
    /**
     * Queue of {kind, age} arrays. Only the head is aged and drawn, so messages show one at a time
     * in the order they were queued.
     */
    public Vector messages;
    /**
     * Block arrays {col, row, span} that reached this unit during a non-delete refreshLinks.
     * propagate keeps them free of duplicates.
     */
    public Vector pendingMoves;
    /**
     * Tiles tied to this unit. drawAnimations draws effect type 5 on each of them, and
     * updateLayout checks those in the bottom row for support.
     */
    public Tile linkedCells[];
    /**
     * {column, row} of the unit's top-left cell. updateLayout treats row position[1] + height - 1
     * as the bottom row.
     */
    public int position[];
    /**
     * Humans attached to this unit. When attachedA, attachedB and attachedC are all empty after
     * shopCloseTick, a type 1 unit in state 1 enters state 4.
     */
    public Vector attachedA;
    public Vector attachedB;
    public Vector attachedC;
    /**
     * Route entries from powerSpotList. Each one adds a statDelta type 3 result to stats.
     */
    public Vector items;
    /**
     * Integer codes rebuilt by updateLayout: 1 for no ground line, 0 for an unsupported bottom
     * cell, and span + 2 for each block that reaches the unit. computeStats uses each code as a
     * levelSizes index.
     */
    public Vector alerts;
    /**
     * {type id, slotIndex} of each distinct type 1 unit beside a type 1 unit. Each one feeds a
     * statDelta type 5 result.
     */
    public Vector neighbors;
    /**
     * Derived by computeStats. Index 3 is computed from the final value of index 4.
     */
    public int stats[];
    /**
     * Five values that setStatOverride sets to zero or copies in; they are saved and loaded with
     * the stats.
     */
    public int statOverrides[];
    /**
     * Two entries that placeAt sets to -1 and that save and load carry through.
     */
    public int excluded[];
    /**
     * Optional Creature that update advances each tick and rebuildQueues relinks. Its frame
     * selects the flag 64 sprites in drawBody.
     */
    public Creature sublet;
    /**
     * Worker bound through setContract. findVacantRoom skips flag 4096 units that have one, and
     * drawBody fades the unit while that worker's human stands on it.
     */
    private Worker contract;
    /**
     * Humans that drawTenant releases. A non-empty list also shows the progress sprite in
     * drawEmotion.
     */
    public Vector attachedD;
    /**
     * Levels in 0..100 for stats 0, 4 and 2, in that order, passed to calcStat.
     */
    public int upgradeLevels[];

    /**
     * Allocates the per-instance containers and also refreshes the static game and gameState
     * references that the static helpers depend on.
     */
    public Tenant()
    {
        ledger = new int[12][2];
        effects = new Vector();
        popupPos = new int[2];
        messages = new Vector();
        pendingMoves = new Vector();
        game = GameController.getInstance();
        gameState = GameState.getInstance();
        linkedCells = new Tile[0];
        position = new int[2];
        ledger = new int[12][2];
        attachedA = new Vector();
        attachedB = new Vector();
        attachedC = new Vector();
        items = new Vector();
        effects = new Vector();
        alerts = new Vector();
        neighbors = new Vector();
        stats = new int[5];
        statOverrides = new int[5];
        excluded = new int[2];
        sublet = null;
        contract = null;
        attachedD = new Vector();
        alerts = new Vector();
        stats = new int[5];
        statOverrides = new int[5];
        upgradeLevels = new int[3];
    }

    /**
     * Base value of one stat from the type data and an upgrade level given in the range 0..100.
     * Stat 0 runs from visitorLimit to visitorLimit * repairCost / 100, stat 4 from happiness to
     * ten times it, and stat 2 from noiseLevel to noiseLevel + 30, each through
     * MathUtil.interpolateInt with its clamp flag set. Stat 1 is demandLevel at any level; stat 3
     * and other indices give 0. With visitorLimit 200 and repairCost 150, stat 0 ends at 300.
     */
    public static int calcStat(int stat, int level, TenantData rd)
    {
        int value = 0;
        if (stat == 0)
            value = MathUtil.interpolateInt(level, 0, 100, rd.visitorLimit, rd.visitorLimit * rd.repairCost / 100, true);
        else
        if (stat == 4)
            value = MathUtil.interpolateInt(level, 0, 100, rd.happiness, rd.happiness * 10, true);
        else
        if (stat == 2)
            value = MathUtil.interpolateInt(level, 0, 100, rd.noiseLevel, rd.noiseLevel + 30, true);
        else
        if (stat == 1)
            value = rd.demandLevel;
        return value;
    }

    /**
     * Returns the tenant one column past the unit's right edge (dir 1) or one column before its
     * left edge (any other dir), in the given row. With position[0] at 4 and width 2, dir 1 looks
     * at column 6 and dir -1 at column 3. Columns off the grid give null.
     */
    private static Tenant findNeighbor(Tenant room, int row, int dir)
    {
        TenantData rd = room.getRoomType();
        int col;
        if (dir == 1)
            col = room.position[0] + rd.width;
        else
            col = room.position[0] - 1;
        if (col < 0 || col >= game.tileGrid[0].length)
            return null;
        else
            return game.tileGrid[row][col].getTenant();
    }

    /**
     * Replaces the four human lists with objects looked up in gameState.humans by the indices that
     * load stored. It has to run after gameState.humans is loaded in the same order it had at save
     * time, and it then relinks the sublet.
     */
    public final void rebuildQueues()
    {
        attachedA = new Vector();
        for (int i = 0; i < indicesA.length; i++)
        {
            Building person = (Building)gameState.humans.elementAt(indicesA[i]);
            attachedA.addElement(person);
        }

        attachedB = new Vector();
        for (int i = 0; i < indicesB.length; i++)
        {
            Building person = (Building)gameState.humans.elementAt(indicesB[i]);
            attachedB.addElement(person);
        }

        attachedC = new Vector();
        for (int i = 0; i < indicesC.length; i++)
        {
            Building person = (Building)gameState.humans.elementAt(indicesC[i]);
            attachedC.addElement(person);
        }

        attachedD = new Vector();
        for (int i = 0; i < indicesD.length; i++)
        {
            Building person = (Building)gameState.humans.elementAt(indicesD[i]);
            attachedD.addElement(person);
        }

        if (sublet != null)
            sublet.relink();
    }

    /**
     * Runs when the unit at room's column is dug out. It plays effect 6, releases the attachedD
     * humans and rebuilds the column of flag 2048 units one row higher. It then adds points, plays
     * effect 25 over the stone pile and recomputes layout, highlights and the redraw.
     */
    public static void drawTenant(Tenant room, Building person)
    {
        int anchor[] = GameScreen.tileData[room.position[1]][room.position[0]];
        game.addEffect(6, anchor[0] + MapView.tileWidth / 2, anchor[1], 0, 0);
        Sprite personSprite = Building.findNearestEnemy(person);
        // Every human in attachedD is released. With a sprite, each is reassigned to no tenant and
        // the given person re-poses. Without one, each human just resets its pose.
        for (int i = 0; i < room.attachedD.size(); i++)
        {
            Building human = (Building)room.attachedD.elementAt(i);
            if (personSprite == null)
                human.resetState();
            else
            {
                human.applyAction(3, (Tenant)null);
                person.clearCommands();
                person.sendSpecial();
            }
        }

        // Collects the flag 2048 run from the top of this column; the scan stops at the first row
        // without such a unit. The row 0 unit is removed without being kept, and each one below is
        // recorded as {type id, progress} and removed, so the column can be rebuilt one row
        // higher.
        Vector pieces = new Vector();
        for (int i = 0; i < game.tileGrid.length; i++)
        {
            Tile cell = Tile.at(room.position[0], i);
            if (cell == null)
                break;
            Tenant t = cell.getTenant();
            if (t == null || !Bits.has(t.getRoomType().flags, 2048))
                break;
            if (i > 0)
                pieces.addElement(new int[] { t.getRoomType().id, t.progress});
            TenantData.removeTenantSilently(cell.pos);
        }

        // From column 28 on, a fresh stone of stoneType, with nextStoneHardness as its level, is
        // added at the bottom of the rebuilt column.
        if (room.position[0] >= 28)
        {
            int soil = gameState.nextStoneHardness();
            pieces.addElement(new int[] { TenantData.stoneType.id, soil });
        }

        // Piece i is placed at row i, so a unit taken from row 2 lands in row 1. Each one starts
        // in state 2 so it plays the drop, with progress equal to maxProgress.
        for (int i = 0; i < pieces.size(); i++)
        {
            int piece[] = (int[])pieces.elementAt(i);
            TenantData rd = game.tenantTypes[piece[0]];
            int lvl = piece[1];
            Tenant b = TenantData.placeTenant(new int[] { room.position[0], i}, rd.id, false, false);
            b.setState(2);
            b.progress = lvl;
            b.maxProgress = lvl;
        }

        gameState.addPoints(8);
        // 0 below 10 pile stones, 1 for 10 to 19, and 2 from 20 up. With 15 stones the effect
        // height uses rowOffsets[1].
        int pileSize = gameState.pileStones < 10 || gameState.pileStones > 19 ? gameState.pileStones < 20 ? 0 : 2 : 1;
        int cursor[] = GameScreen.tileData[gameState.pileCell[1]][gameState.pileCell[0]];
        game.addEffect(25, cursor[0] + MapView.cellWidth / 2, cursor[1] + MapView.tileHeight - GameState.rowOffsets[pileSize] - 9, 0, 8);
        // Layout and highlights are recomputed only after all the placements, since both read the
        // rebuilt column.
        Tenant.updateLayout();
        GameState.rebuildHighlights();
        game.mapManager.requestRedraw();
        gameState.stonesMined++;
    }

    /**
     * Draws the decoration set drawOffsets[type] above the cell at (col, row), with the cell
     * origin lifted one tile height. level widens the set, moving each sprite or outline sideways
     * by cellWidth * (level + 1) / 2.
     */
    public static void drawIcon(Graphics g, int col, int row, int level, int type)
    {
        MapView.offsetToScreen(GameScreen.tileData[row][col], cellScreen);
        cellScreen[1] += -MapView.tileHeight;
        int s[] = cellScreen;
        for (int i = 0; i < drawOffsets[type].length; i++)
        {
            int offset[] = drawOffsets[type][i];
            // Kind 1 sprites slide right and up as level grows. With cellWidth 40 and level 1, x
            // gains 40 and y loses (80 + 12) / 2 = 46.
            if (offset[2] == 1)
            {
                int x = s[0] + offset[0] + (MapView.cellWidth * (level + 1)) / 2;
                int y = s[1] + offset[1] + -(MapView.cellWidth * (level + 1) + 12) / 2;
                GameController.drawImageSprites(g, x, y, game.uiSheet.sprites[13], game.uiSheet.images[32], offset[3]);
            } else
            if (offset[2] == 0)
            {
                // Kind 0 sprites keep the table offset at level 0. At levels 1 and 2 they move by
                // the same growth less 20 in each direction, and at any other level they are not
                // drawn.
                int x = s[0] + offset[0];
                int y = s[1] + offset[1];
                if (level == 0)
                    GameController.drawImageSprites(g, x, y, game.uiSheet.sprites[14], game.uiSheet.images[33], offset[3]);
                else
                if (level == 1 || level == 2)
                {
                    int dx = (MapView.cellWidth * (level + 1)) / 2 - 20;
                    int dy = ((MapView.cellWidth * (level + 1)) + 12) / 2 - 20;
                    GameController.drawImageSprites(g, x + dx, y - dy, game.uiSheet.sprites[14], game.uiSheet.images[33], offset[3]);
                }
            } else
            if (offset[2] == 2)
            {
                // Kind 2 draws the bubbleParts outline chosen by offset[3] as pale lines. The
                // outline shifts right with level and rises 20 pixels per level.
                int parts[][][] = bubbleParts[offset[3]];
                int px = (MapView.cellWidth * (level + 1)) / 2 - MapView.cellWidth / 2;
                int py = level * -20;
                g.setColor(Graphics.rgb(252, 255, 215));
                for (int j = 0; j < parts.length; j++)
                {
                    int part[][] = parts[j];
                    g.drawLine(s[0] + part[0][0] + px, s[1] - part[0][1] + py, s[0] + part[1][0] + px, s[1] - part[1][1] + py);
                }

            }
        }

    }

    /**
     * Draws the frame pieces for a unit of type rd whose top-left cell is (col, row): the origin
     * is moved up by the type's height, and the table is picked by width and indexed by dir.
     */
    public static void drawFurniture(Graphics g, int col, int row, int dir, TenantData rd)
    {
        MapView.offsetToScreen(GameScreen.tileData[row][col], cellScreen);
        cellScreen[1] += -MapView.tileHeight * rd.height;
        int s[] = cellScreen;
        int data[][][];
        if (rd.width >= 2)
            data = largeSprites;
        else
            data = smallSprites;
        for (int i = 0; i < data[dir].length; i++)
        {
            int offset[] = data[dir][i];
            if (offset[2] == 1)
            {
                // Kind 1 entries draw a sprite 13 frame at the table offset from the unit's
                // top-left corner.
                int x = s[0] + offset[0];
                int y = s[1] + offset[1];
                GameController.drawImageSprites(g, x, y, game.uiSheet.sprites[13], game.uiSheet.images[32], offset[3]);
            } else
            if (offset[2] == 3)
            {
                // Kind 3 draws rectangles around the unit's footprint: variant 0 is inset 2 pixels
                // and doubled, 1 lies on the edge and is doubled, and 2 is a single rectangle 2
                // pixels outside. With cellWidth 40 and width 2, variant 0 is 75 pixels wide.
                g.setColor(Graphics.rgb(252, 255, 218));
                if (offset[3] == 0)
                {
                    int tx = MapView.cellWidth * rd.width - 4 - 1;
                    int ty = MapView.rowBase + MapView.tileHeight * (rd.height - 1) - 4 - 1;
                    g.drawRect(s[0] + 2, s[1] + 2, tx, ty);
                    g.drawRect(s[0] + 2 + 1, s[1] + 2 + 1, tx - 2, ty - 2);
                } else if (offset[3] == 1)
                {
                    int tx = MapView.cellWidth * rd.width + 0 - 1;
                    int ty = MapView.rowBase + MapView.tileHeight * (rd.height - 1) + 0 - 1;
                    g.drawRect(s[0] + 0, s[1] + 0, tx, ty);
                    g.drawRect(s[0] + 0 + 1, s[1] + 0 + 1, tx - 2, ty - 2);
                } else if (offset[3] == 2)
                {
                    int tx = MapView.cellWidth * rd.width + 4 - 1;
                    int ty = MapView.rowBase + MapView.tileHeight * (rd.height - 1) + 4 - 1;
                    g.drawRect(s[0] - 2, s[1] - 2, tx, ty);
                }
            }
        }

    }

    /**
     * Draws one type's art at x, y. The flags are tested in priority order: 8 uses the sprite
     * frame index shifted by shapeOffsets, 64 uses frame 0, and 2048 uses a fixed background
     * sprite. Any other type draws its plain image, and type 5 also gets image 294 near its right
     * edge.
     */
    public static void drawRoomSprite(Graphics g, TenantData rd, int x, int y, int index)
    {
        if (Bits.has(rd.flags, 8))
            GameController.drawImageSprites(g, x + shapeOffsets[rd.rentRate][0], y + shapeOffsets[rd.rentRate][1], game.roomSheet.sprites[rd.sprite], game.roomSheet.images[rd.image], index);
        else
        if (Bits.has(rd.flags, 64))
            GameController.drawImageSprites(g, x, y, game.roomSheet.sprites[rd.sprite], game.roomSheet.images[rd.image], 0);
        else
        if (Bits.has(rd.flags, 2048))
            GameController.drawImageSprites(g, x, y, game.backgroundSheet.sprites[14], game.backgroundSheet.images[20], 0);
        else
        {
            g.drawImage(game.roomSheet.images[rd.image], x, y);
            if (rd.type == 5)
                g.drawImage(game.spriteSheet.images[294], (MapView.cellWidth - 16) + x, y + 1);
        }
    }

    /**
     * Draws a type's art centred in the box x, y, w, h and clipped to it, with the same flag
     * priority as drawRoomSprite plus a flag 131072 case; the clip is reset on exit. In the sprite
     * cases, entries 4 and 5 of frame 0's bounds act as width and height, so a 40-wide frame in an
     * 80-wide box starts 20 pixels in.
     */
    public static void drawRoomFrame(Graphics g, TenantData rd, int x, int y, int w, int h)
    {
        g.setClip((float)x, (float)y, (float)w, (float)h);
        if (Bits.has(rd.flags, 8))
        {
            int bounds[] = game.roomSheet.sprites[rd.sprite].getFrame(0, 0);
            int tx = w / 2 + x - bounds[4] / 2;
            int ty = h / 2 + y - bounds[5] / 2;
            GameController.drawImageSprites(g, tx, ty, game.roomSheet.sprites[rd.sprite], game.roomSheet.images[rd.image], 0);
        } else
        if (Bits.has(rd.flags, 64))
        {
            int bounds[] = game.roomSheet.sprites[rd.sprite].getFrame(0, 0);
            int tx = w / 2 + x - bounds[4] / 2;
            int ty = h / 2 + y - bounds[5] / 2;
            GameController.drawImageSprites(g, tx, ty, game.roomSheet.sprites[rd.sprite], game.roomSheet.images[rd.image], 0);
        } else
        if (Bits.has(rd.flags, 2048))
        {
            int bounds[] = game.backgroundSheet.sprites[14].getFrame(0, 0);
            int tx = w / 2 + x - bounds[4] / 2;
            int ty = h / 2 + y - bounds[5] / 2;
            GameController.drawImageSprites(g, tx, ty, game.backgroundSheet.sprites[14], game.backgroundSheet.images[20], 0);
        } else
        if (Bits.has(rd.flags, 131072))
        {
            // This case does not centre by its bounds: x is the box centre less 20, and y is the
            // centre plus half the frame height.
            int bounds[] = game.backgroundSheet.sprites[8].getFrame(0, 0);
            GameController.drawImageSprites(g, w / 2 + x - 20, h / 2 + y + bounds[5] / 2, game.backgroundSheet.sprites[8], game.backgroundSheet.images[15], 0);
        } else
        {
            Image sprite = game.roomSheet.images[rd.image];
            int tx = w / 2 + x - sprite.getWidth() / 2;
            int ty = h / 2 + y - sprite.getHeight() / 2;
            g.drawImage(sprite, tx, ty);
            if (rd.type == 5)
                g.drawImage(game.spriteSheet.images[294], (w / 2 + x - sprite.getWidth() / 2) + (MapView.cellWidth - 16), (h / 2 + y - sprite.getHeight() / 2) + 1);
        }
        g.resetClip();
    }

    /**
     * Spreads block signals from the cells of a block up through the stacks of service units above
     * them. With deleting false, every block in blockList is spread and the results become alert
     * codes. With deleting true, only block is spread; block must then be non-null, and the
     * reached units get staged effects.
     */
    public static void refreshLinks(boolean deleting, int block[])
    {
        for (int i = 0; i < gameState.tenants.size(); i++)
        {
            Tenant room = (Tenant)gameState.tenants.elementAt(i);
            if (!deleting)
            {
                if (room.pendingMoves.size() > 0)
                    room.pendingMoves.removeAllElements();
            } else
            {
                room.affected = false;
            }
        }

        // A block {3, 5, 2} covers columns 3, 4 and 5 of row 5. Each service unit on those cells
        // that is not in state 0 passes the block upward.
        if (deleting)
        {
            for (int i = 0; i < block[2] + 1; i++)
            {
                Tile cell = Tile.at(block[0] + i, block[1]);
                if (cell == null || cell.getTenant() == null)
                    continue;
                Tenant room = cell.getTenant();
                TenantData rd = room.getRoomType();
                if (room.state != 0 && TenantData.isServiceType(rd))
                    room.propagate(deleting, block);
            }

        } else
        {
            for (int i = 0; i < gameState.blockList.size(); i++)
            {
                int childBlock[] = (int[])gameState.blockList.elementAt(i);
                for (int j = 0; j < childBlock[2] + 1; j++)
                {
                    Tile cell = Tile.at(childBlock[0] + j, childBlock[1]);
                    if (cell == null || cell.getTenant() == null)
                        continue;
                    Tenant room = cell.getTenant();
                    TenantData rd = room.getRoomType();
                    if (room.state != 0 && TenantData.isServiceType(rd))
                        room.propagate(deleting, childBlock);
                }

            }

        }
        if (deleting && block != null)
        {
            game.addEffect(19, block[0], block[1], 0, block[2]);
            game.openScreenSafe(9);
        }
        // In delete mode, effects 20 and 18 are staged for each affected unit. Otherwise each
        // pending block becomes the alert code span + 2, so a one-cell block (span 0) yields code
        // 2.
        int firstDelay = GameState.riseDelay;
        int rowDelay = GameState.riseRowDelay;
        for (int i = 0; i < gameState.tenants.size(); i++)
        {
            Tenant room = (Tenant)gameState.tenants.elementAt(i);
            TenantData rd = room.getRoomType();
            if (room.state == 0 || !TenantData.isServiceType(rd))
                continue;
            if (deleting)
            {
                if (room.affected)
                {
                    // Effects start later for rooms farther from the block row: startTick =
                    // riseDelay + (blockRow - roomRow) * riseRowDelay. With 10 and 5, a room
                    // two rows up starts at 20 and its second effect at 35.
                    int startTick = firstDelay + (block[1] - room.position[1]) * rowDelay;
                    game.addEffect(20, room.position[0], room.position[1], startTick, rd.id);
                    int c[] = GameScreen.tileData[room.position[1]][room.position[0]];
                    game.addEffect(18, c[0] + (MapView.cellWidth * rd.width) / 2, c[1] + MapView.tileHeight, startTick + 15, 0);
                }
            } else
            if (room.pendingMoves.size() != 0)
            {
                for (int j = 0; j < room.pendingMoves.size(); j++)
                {
                    int b[] = (int[])room.pendingMoves.elementAt(j);
                    room.alerts.addElement(new Integer(b[2] + 2));
                }

            }
        }

    }

    /**
     * Tells whether the cell motion = {column, row} cannot be entered, ignoring the cell b.
     * Targets off the grid and any row 0 target are blocked. A target holding a tenant is blocked
     * when a ready tile sits directly above that tenant's top row, anywhere across its width. An
     * empty target with no item is blocked unless it is ready; any other target is blocked when
     * the tile above it is ready.
     */
    public static boolean isBlocked(int motion[], int b[])
    {
        boolean ret = false;
        Tile n = Tile.at(motion[0], motion[1]);
        if (n == null)
            ret = true;
        else
        if (motion[1] == 0)
            ret = true;
        else
        if (n.getTenant() != null)
        {
            Tenant nb = n.getTenant();
            TenantData rd = nb.getRoomType();
            for (int i = 0; i < rd.width; i++)
            {
                int x = nb.position[0] + i;
                int y = nb.position[1] - 1;
                if (x == b[0] && y == b[1])
                    continue;
                Tile m = Tile.at(x, y);
                if (m != null && m.ready)
                    return true;
            }

        } else
        if (n.getItem() == null && !n.ready)
        {
            ret = true;
        } else
        {
            int x = motion[0];
            int y = motion[1] - 1;
            if (x != b[0] || y != b[1])
            {
                Tile m = Tile.at(x, y);
                if (m != null && m.ready)
                    ret = true;
            }
        }
        return ret;
    }

    /**
     * Returns {stat code, amount} for one source of stat bonus; type 1 returns null. Type 2 reads
     * levelSizes with pos as the row count, type 3 reads a route, type 4 gives code 1 and index *
     * 3, and type 5 reads a tenant type's effect. The array returned is the shared resultBuf.
     */
    public static int[] statDelta(int type, int index, int pos)
    {
        if (type == 1)
            return null;
        if (type == 2)
        {
            resultBuf[0] = 2;
            resultBuf[1] = levelSizes[index][0] + levelSizes[index][1] * (pos - 1);
        } else
        if (type == 3)
        {
            // Route widths 0, 1 and 2 map to codes 0, 1 and 2, and the amount is the route's
            // height.
            Route route = game.powerSpotList[index];
            if (route.width == 0)
                resultBuf[0] = 0;
            else
            if (route.width == 1)
                resultBuf[0] = 1;
            else
            if (route.width == 2)
                resultBuf[0] = 2;
            resultBuf[1] = route.height;
        } else
        if (type == 4)
        {
            resultBuf[0] = 1;
            resultBuf[1] = index * 3;
        } else
        if (type == 5)
        {
            TenantData rd = game.tenantTypes[index];
            resultBuf[0] = 1;
            // effectType 1, 2 and 3 map to stats 0, 1 and 2. Anything else stays 1.
            if (rd.effectType == 1)
                resultBuf[0] = 0;
            else
            if (rd.effectType == 2)
                resultBuf[0] = 1;
            else
            if (rd.effectType == 3)
                resultBuf[0] = 2;
            resultBuf[1] = rd.effectValue;
        }
        return resultBuf;
    }

    /**
     * Records a block signal on this unit, then passes it to every tenant in the row above its top
     * row. Outside delete mode the block is queued in pendingMoves; in delete mode the unit is
     * only marked affected.
     */
    private void propagate(boolean isDeleted, int signal[])
    {
        if (!isDeleted)
        {
            boolean sent = false;
            // Blocks compare by their first three entries, so a block that arrives through two
            // cells of a wide unit is stored once.
            for (int i = 0; i < pendingMoves.size(); i++)
            {
                int b[] = (int[])pendingMoves.elementAt(i);
                if (b[0] != signal[0] || b[1] != signal[1] || b[2] != signal[2])
                    continue;
                sent = true;
                break;
            }

            if (!sent)
                pendingMoves.addElement(signal);
        } else
        {
            affected = true;
        }
        TenantData rd = getRoomType();
        // Recurses into each tenant touching the row above, one column at a time, so a chain ends
        // where that row holds no tenant.
        for (int i = 0; i < rd.width; i++)
        {
            Tile m = Tile.at(position[0] + i, position[1] - 1);
            if (m == null || m.getTenant() == null)
                continue;
            m.getTenant().propagate(isDeleted, signal);
        }

    }

    /**
     * True on the bottom row of the grid, or when the tile directly below is not active.
     */
    public static boolean canExtend(int col, int row)
    {
        return row + 1 >= game.tileGrid.length || !Tile.isActive(game.tileGrid[row + 1][col]);
    }

    /**
     * True when another human (not in state 1, not except) with a task-5 worker stands on
     * this room's origin cell.
     */
    public static boolean hasConflict(Tenant tenant, Building except)
    {
        boolean found = false;
        for (int i = 0; i < gameState.humans.size(); i++)
        {
            Building person = (Building)gameState.humans.elementAt(i);
            if (person.team != 1 && (except == null || person.unitId != except.unitId) && person.getWorker().taskType == 5 && person.tilePos[0] == tenant.position[0] && person.tilePos[1] == tenant.position[1])
            {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Reads count, so the answer matches the current grid only after updateLayout's count passes
     * have run.
     */
    public static boolean hasFloorBelow(int col, int row)
    {
        return row + 1 < game.tileGrid.length && game.tileGrid[row + 1][col].count != 0;
    }

    /**
     * Smallest stackOrder not yet used by a tenant of type id anchorRoomIndex. Each pass restarts
     * the scan after a hit, so with orders 0, 1 and 3 in use the passes find 0 and 1 and then
     * return 2.
     */
    public static int nextSlot(int anchorRoomIndex)
    {
        Vector v = GameState.getInstance().tenants;
        int index = 0;
        boolean containsAnchorAlt;
        do
        {
            containsAnchorAlt = true;
            for (int i = 0; i < v.size(); i++)
            {
                Tenant r = (Tenant)v.elementAt(i);
                if (r.getRoomType().id != anchorRoomIndex || r.stackOrder != index)
                    continue;
                index++;
                containsAnchorAlt = false;
                break;
            }

        } while (!containsAnchorAlt);
        return index;
    }

    /**
     * True when (col, row) lies inside a block of blockList, that is on row b[1] between columns
     * b[0] and b[0] + b[2] inclusive.
     */
    private static boolean isCovered(int col, int row)
    {
        boolean res = false;
        for (int i = 0; i < gameState.blockList.size(); i++)
        {
            int b[] = (int[])gameState.blockList.elementAt(i);
            if (row == b[1] && col >= b[0] && col <= b[0] + b[2])
            {
                res = true;
                break;
            }
        }

        return res;
    }

    /**
     * Recomputes all derived per-tile data and then per-tenant data, in an order where each pass
     * reads what the earlier ones wrote. The passes set edge codes in extra[1] and extra[3], then
     * counts, block and run markers in extra[0] and extra[4], level bits for flag 2048 tiles,
     * active and timer bits, and route links. Last come tenant alerts and neighbours, block alerts
     * and stats.
     */
    public static void updateLayout()
    {
        // Pass 1 resets extra to -1 and count to 0 on every tile. For active tiles, it then codes
        // the inactive neighbours at edgeOffsets 1 and 3 by what lies in the row above them.
        for (int i = 0; i < game.tileGrid.length; i++)
        {
            for (int j = 0; j < game.tileGrid[0].length; j++)
            {
                Tile n = game.tileGrid[i][j];
                for (int k = 0; k < n.extra.length; k++)
                    n.extra[k] = -1;

                n.count = 0;
                if (!Tile.isActive(n))
                    continue;
                for (int k = 0; k < MathUtil.edgeOffsets.length; k++)
                {
                    int tx = j + MathUtil.edgeOffsets[k][0];
                    int ty = i + MathUtil.edgeOffsets[k][1];
                    Tile m = Tile.at(tx, ty);
                    if (m == null || Tile.isActive(m) || k == 0)
                        continue;
                    // Neighbour 1 scans the tile above tx and then the tile above tx + 1. The code
                    // is 9 when the first column is off the grid or its upper tile is inactive, 5
                    // when that happens at the second column, and 7 when both upper tiles are
                    // active. On the top edge there is no row above, and the code is 5 when the
                    // tile at (nx, ty) is inactive.
                    if (k == 1)
                    {
                        for (int l = 0; l < 2; l++)
                        {
                            int nx = tx + l;
                            int ny = ty - 1;
                            if (nx < 0 || nx >= game.tileGrid[0].length)
                            {
                                if (l == 0)
                                {
                                    n.extra[k] = 9;
                                    break;
                                }
                                if (l == 1)
                                    n.extra[k] = 5;
                                break;
                            }
                            if (ny < 0 || ny >= game.tileGrid.length)
                            {
                                Tile a = game.tileGrid[ty][nx];
                                if (!Tile.isActive(a))
                                    n.extra[k] = 5;
                                break;
                            }
                            Tile b = game.tileGrid[ny][nx];
                            if (!Tile.isActive(b))
                            {
                                if (l == 0)
                                {
                                    n.extra[k] = 9;
                                    break;
                                }
                                if (l == 1)
                                    n.extra[k] = 5;
                                break;
                            }
                            if (l != 0)
                                n.extra[k] = 7;
                        }

                    } else
                    if (k == 3)
                    {
                        // Mirror of the case above, scanning leftward: 8 for the first column, 1
                        // for the second, and 3 when both upper tiles are active. On the top edge
                        // the test is whether the tile at (nx, ty) has no tenant.
                        for (int l = 0; l < 2; l++)
                        {
                            int nx = tx - l;
                            int ny = ty - 1;
                            if (nx < 0 || nx >= game.tileGrid[0].length)
                            {
                                if (l == 0)
                                {
                                    n.extra[k] = 8;
                                    break;
                                }
                                if (l == 1)
                                    n.extra[k] = 1;
                                break;
                            }
                            if (ny < 0 || ny >= game.tileGrid.length)
                            {
                                Tile a = game.tileGrid[ty][nx];
                                if (a.getTenant() == null)
                                    n.extra[k] = 1;
                                break;
                            }
                            Tile b = game.tileGrid[ny][nx];
                            if (!Tile.isActive(b))
                            {
                                if (l == 0)
                                {
                                    n.extra[k] = 8;
                                    break;
                                }
                                if (l == 1)
                                    n.extra[k] = 1;
                                break;
                            }
                            if (l != 0)
                                n.extra[k] = 3;
                        }

                    }
                }

            }

        }

        // Pass 2 looks 2 to 4 columns further along the same row for an active tile. It stops at
        // the grid edge or under an inactive upper tile, and a hit can only lower the code. Codes
        // 9 and 8 are left as they are.
        for (int i = 0; i < game.tileGrid.length; i++)
        {
            for (int j = 0; j < game.tileGrid[0].length; j++)
            {
                Tile n = game.tileGrid[i][j];
                if (!Tile.isActive(n))
                    continue;
                if (n.extra[1] >= 0 && n.extra[1] < 9)
                {
                    for (int k = 2; k <= 4; k++)
                    {
                        int x = j + k;
                        Tile x_tile = Tile.at(x, i);
                        if (x_tile == null)
                            break;
                        Tile y_tile = Tile.at(x, i - 1);
                        if (y_tile != null && !Tile.isActive(y_tile))
                            break;
                        if (!Tile.isActive(x_tile))
                            continue;
                        // A hit at distance 2, 3 or 4 gives 4, 5 or 6, kept only when smaller. A
                        // code of 7 with the first active tile at j + 3 becomes min(5, 7) = 5.
                        int s = n.extra[1];
                        if (k == 2)
                            n.extra[1] = 4;
                        else
                        if (k == 3)
                            n.extra[1] = 5;
                        else
                        if (k == 4)
                            n.extra[1] = 6;
                        n.extra[1] = (byte)GameController.minInt(n.extra[1], s);
                        break;
                    }

                }
                if (n.extra[3] >= 0 && n.extra[3] < 8)
                {
                    for (int k = 2; k <= 4; k++)
                    {
                        int x = j - k;
                        Tile x_tile = Tile.at(x, i);
                        if (x_tile == null)
                            break;
                        Tile y_tile = Tile.at(x, i - 1);
                        if (y_tile != null && !Tile.isActive(y_tile))
                            break;
                        if (!Tile.isActive(x_tile))
                            continue;
                        int s = n.extra[3];
                        if (k == 2)
                            n.extra[3] = 0;
                        else
                        if (k == 3)
                            n.extra[3] = 1;
                        else
                        if (k == 4)
                            n.extra[3] = 2;
                        n.extra[3] = (byte)GameController.minInt(n.extra[3], s);
                        break;
                    }

                }
            }

        }

        // Pass 3 sets count. Tiles of flag 2048 units get 6. Other tiles mark one or two
        // neighbouring tiles on the coded side with 1, according to their edge codes.
        for (int i = 0; i < game.tileGrid.length; i++)
        {
            for (int j = 0; j < game.tileGrid[0].length; j++)
            {
                Tile n = game.tileGrid[i][j];
                if (!Tile.isActive(n))
                    continue;
                Tenant b = n.getTenant();
                if (b != null && Bits.has(b.getRoomType().flags, 2048))
                {
                    n.count = 6;
                    continue;
                }
                // Codes 4 and 5 mark one tile to the right and 6 and 7 mark two; on row 0 with
                // code 5, the first marked tile instead gets 4 when this tile is locked and 2
                // otherwise.
                if (n.extra[1] != -1)
                {
                    int m = 0;
                    if (n.extra[1] == 5 || n.extra[1] == 4)
                        m = 1;
                    else
                    if (n.extra[1] == 7 || n.extra[1] == 6)
                        m = 2;
                    for (int k = 0; k < m; k++)
                    {
                        Tile o = Tile.at((j + 1) + k, i);
                        o.count = 1;
                        if (k == 0 && i == 0 && n.extra[1] == 5)
                            if (n.locked)
                                o.count = 4;
                            else
                                o.count = 2;
                    }

                }
                if (n.extra[3] == -1)
                    continue;
                // Mirror for the left side: codes 0 and 1 mark one tile and 2 and 3 mark two, and
                // row 0 with code 1 gives 5 when locked and 3 otherwise.
                int m = 0;
                if (n.extra[3] == 1 || n.extra[3] == 0)
                    m = 1;
                else
                if (n.extra[3] == 3 || n.extra[3] == 2)
                    m = 2;
                for (int k = 0; k < m; k++)
                {
                    Tile o = Tile.at(j - 1 - k, i);
                    o.count = 1;
                    if (k == 0 && i == 0 && n.extra[3] == 1)
                        if (n.locked)
                            o.count = 5;
                        else
                            o.count = 3;
                }

            }

        }

        // Inactive top-row tiles that no pass has counted get count 6.
        for (int i = 0; i < game.tileGrid[0].length; i++)
        {
            Tile n = game.tileGrid[0][i];
            if (!Tile.isActive(n) && n.count == 0)
                n.count = 6;
        }

        for (int i = 0; i < game.tileGrid.length; i++)
        {
            for (int j = 0; j < game.tileGrid[0].length; j++)
            {
                Tile n = game.tileGrid[i][j];
                if (n.getTenant() != null)
                    break;
            }

        }

        // extra[0] and extra[4] are rebuilt from scratch by the block and run passes below.
        for (int i = 0; i < game.tileGrid.length; i++)
        {
            for (int j = 0; j < game.tileGrid[0].length; j++)
            {
                Tile cell = game.tileGrid[i][j];
                cell.extra[0] = -1;
                cell.extra[4] = -1;
            }

        }

        // Walks blockList backwards, so removing a block does not shift the ones still to be
        // checked. A block survives only if every cell in its span is active, can extend and has
        // no counted floor below. Each removed block queues dialog 54 unless that message has
        // already been shown.
        for (int i = gameState.blockList.size() - 1; i >= 0; i--)
        {
            int b[] = (int[])gameState.blockList.elementAt(i);
            boolean survives = false;
            for (int j = 0; j < b[2] + 1; j++)
            {
                Tile n = Tile.at(b[0] + j, b[1]);
                if (n == null || !Tile.isActive(n) || !canExtend(n.pos[0], n.pos[1]) || hasFloorBelow(n.pos[0], n.pos[1]))
                    break;
                // Reached only when no earlier cell broke the loop, so survives means every cell
                // of the span passed.
                if (j == b[2] + 1 - 1)
                    survives = true;
            }

            // The first cell stores span + 10, so a block with span 2 (three cells) writes 12.
            if (survives)
                Tile.at(b[0], b[1]).extra[0] = (byte)(b[2] + 10);
            else
            {
                gameState.blockList.removeElementAt(i);
                if (!game.isMessageShown(54))
                {
                    game.queueDialog(54, null, null);
                }
            }
        }

        // Marks runs of extendable, floorless, uncovered active tiles in extra[4]. Bit 1 goes on
        // each tile of the run, bit 2 on the first and bit 4 on the last, and j then jumps past
        // the run.
        for (int i = 0; i < game.tileGrid.length; i++)
        {
            for (int j = 0; j < game.tileGrid[0].length; j++)
            {
                Tile n = game.tileGrid[i][j];
                if (!Tile.isActive(n))
                    continue;
                if (canExtend(j, i) && !hasFloorBelow(j, i) && !isCovered(j, i))
                {
                    int m = 0;
                    for (int k = j + 1; k < game.tileGrid[0].length; k++)
                    {
                        Tile o = game.tileGrid[i][k];
                        if (Tile.isActive(o) && canExtend(k, i) && !hasFloorBelow(k, i) && !isCovered(k, i))
                        {
                            m++;
                            continue;
                        }
                        break;
                    }

                    // A run starting on a flag 2048 tile is not marked. For a three-tile run (m =
                    // 2), extra[4] becomes 3, 1 and 5; a single tile gets 7.
                    Tenant b = n.getTenant();
                    if (b == null || !Bits.has(b.getRoomType().flags, 2048))
                    {
                        for (int k = 0; k <= m; k++)
                        {
                            Tile o = game.tileGrid[i][j + k];
                            o.extra[4] = 0;
                            if (k == 0)
                                o.extra[4] |= 2;
                            if (k == m)
                                o.extra[4] |= 4;
                            o.extra[4] |= 1;
                        }

                        j += m;
                    }
                }
            }

        }

        // For tiles of flag 2048 units, extra is cleared and level collects a bit for each of
        // neighbour offsets 1, 3 and 4 that is not also a flag 2048 tile; a null neighbour off the
        // grid sets its bit too.
        for (int i = 0; i < game.tileGrid.length; i++)
        {
            for (int j = 0; j < game.tileGrid[0].length; j++)
            {
                Tile n = game.tileGrid[i][j];
                n.level = 0;
                Tenant b = n.getTenant();
                if (b == null || !Bits.has(b.getRoomType().flags, 2048))
                    continue;
                for (int k = 0; k < n.extra.length; k++)
                    n.extra[k] = -1;

                for (int k = 0; k < MathUtil.neighbour4Offsets.length; k++)
                {
                    if (k == 0 || k == 2)
                        continue;
                    Tile a = Tile.at(MathUtil.neighbour4Offsets[k][0] + j, MathUtil.neighbour4Offsets[k][1] + i);
                    if (a != null && a.getTenant() != null && Bits.has(a.getTenant().getRoomType().flags, 2048))
                        continue;
                    if (k == 1)
                    {
                        n.level |= 1;
                        continue;
                    }
                    if (k == 3)
                    {
                        n.level |= 8;
                        continue;
                    }
                    if (k == 4)
                        n.level |= 0x10;
                }

                // Bit 2 is added when bits 8 and 1 are both set, and bit 4 when bits 16 and 1 are
                // both set.
                if (Bits.has(n.level, 8) && Bits.has(n.level, 1))
                    n.level |= 2;
                if (Bits.has(n.level, 16) && Bits.has(n.level, 1))
                    n.level |= 4;
            }
        }

        // active is cleared everywhere and then recomputed: row 0 is always active, an active tile
        // is active when it is empty or holds a unit's top row, and an inactive tile is active
        // when the tile above holds an item whose sprite frame has flag 16.
        for (int i = 0; i < game.tileGrid.length; i++)
        {
            for (int j = 0; j < game.tileGrid[0].length; j++)
            {
                game.tileGrid[i][j].active = false;
            }

        }

        for (int i = 0; i < game.tileGrid.length; i++)
        {
            for (int j = 0; j < game.tileGrid[0].length; j++)
            {
                Tile n = game.tileGrid[i][j];
                if (i == 0)
                    n.active = true;
                else
                if (Tile.isActive(n))
                {
                    Tenant b = n.getTenant();
                    if (b == null || b.position[1] == i)
                        n.active = true;
                } else
                {
                    Tile a = game.tileGrid[i - 1][j];
                    if (a.getItem() != null && Bits.has(a.getItem().getSpriteFrame().flags, 16))
                        n.active = true;
                }
            }

        }

        // Timer bit 1 marks a tenant tile to the right that is not active, and bit 2 one to the
        // left. Inactive tiles and tiles of flag 2048 units get 0.
        for (int i = 0; i < game.tileGrid.length; i++)
        {
            for (int j = 0; j < game.tileGrid[0].length; j++)
            {
                Tile n = game.tileGrid[i][j];
                n.timer = 0;
                if (!n.active)
                    continue;
                Tenant b = n.getTenant();
                if (b != null && Bits.has(b.getRoomType().flags, 2048))
                    continue;
                Tile a = Tile.at(j + 1, i);
                if (a != null && a.getTenant() != null && !a.active)
                    n.timer |= 1;
                a = Tile.at(j - 1, i);
                if (a != null && a.getTenant() != null && !a.active)
                    n.timer |= 2;
            }

        }

        // The route links read active, so they are rebuilt after the passes that set it.
        linkCells();
        gameState.updateCursor();
        GameState world = GameState.getInstance();
        // Per tenant, alerts and neighbors are rebuilt from scratch, so codes from the previous
        // layout do not carry over.
        for (int i = 0; i < world.tenants.size(); i++)
        {
            Tenant b = (Tenant)world.tenants.elementAt(i);
            TenantData rd = b.getRoomType();
            if (b.alerts.size() > 0)
                b.alerts.removeAllElements();
            if (b.neighbors.size() > 0)
                b.neighbors.removeAllElements();
            // true when no cell of the bottom row touches an active tile below or at the sides
            boolean noGroundLine = true;
            scratch[1] = b.position[1] + (rd.height - 1);
            for (int j = 0; j < rd.width; j++)
            {
                scratch[0] = b.position[0] + j;
                if (Tile.isActive(Tile.at(scratch[0], scratch[1] + 1)))
                {
                    noGroundLine = false;
                    break;
                }
                if (j == 0 && Tile.isActive(Tile.at(scratch[0] - 1, scratch[1])))
                {
                    noGroundLine = false;
                    break;
                }
                if (j == rd.width - 1 && Tile.isActive(Tile.at(scratch[0] + 1, scratch[1])))
                {
                    noGroundLine = false;
                    break;
                }
            }

            // A unit with no ground line gets alert 1. Otherwise at most one alert 0 is added, for
            // the first linked bottom-row cell that has nothing active below and is not flanked by
            // active tiles on both sides.
            if (noGroundLine)
                b.alerts.addElement(new Integer(1));
            else
            {
                for (int j = 0; j < b.linkedCells.length; j++)
                {
                    int m[] = b.linkedCells[j].pos;
                    if (m[1] != b.position[1] + (rd.height - 1))
                        continue;
                    Tile below = Tile.at(m[0], m[1] + 1);
                    Tile left = Tile.at(m[0] - 1, m[1]);
                    Tile right = Tile.at(m[0] + 1, m[1]);
                    boolean isBelowActive = Tile.isActive(below);
                    boolean isLeftActive = Tile.isActive(left);
                    boolean isRightActive = Tile.isActive(right);
                    if (isBelowActive || isLeftActive && isRightActive)
                        continue;
                    boolean exists = false;
                    for (int k = 0; k < b.alerts.size(); k++)
                    {
                        int code = ((Integer)b.alerts.elementAt(k)).intValue();
                        if (code != 0)
                            continue;
                        exists = true;
                        break;
                    }

                    if (exists)
                        continue;
                    b.alerts.addElement(new Integer(0));
                    break;
                }
            }

            // Type 1 units check rows 0..height-1 on the right and then the same rows on the left.
            // A type 1 neighbour is recorded once by {type id, slotIndex}, even if it touches
            // several rows.
            if (rd.type == 1)
            {
                for (int j = 0; j < rd.height * 2; j++)
                {
                    int m = j % rd.height;
                    Tenant c;
                    if (j < rd.height)
                        c = findNeighbor(b, m + b.position[1], 1);
                    else
                        c = findNeighbor(b, m + b.position[1], -1);
                    if (c == null)
                        continue;
                    TenantData neighbourType = c.getRoomType();
                    if (neighbourType.type != 1)
                        continue;
                    boolean exists = false;
                    for (int k = 0; k < b.neighbors.size(); k++)
                    {
                        int a[] = (int[])b.neighbors.elementAt(k);
                        if (neighbourType.id != a[0] || c.slotIndex != a[1])
                            continue;
                        exists = true;
                        break;
                    }

                    if (!exists)
                    {
                        int a[] = {
                            neighbourType.id, c.slotIndex
                        };
                        b.neighbors.addElement(a);
                    }
                }

            }
        }

        // Block alerts are appended after the ground alerts, and computeStats runs last because it
        // reads alerts, neighbors and items.
        refreshLinks(false, null);
        for (int i = 0; i < world.tenants.size(); i++)
        {
            Tenant b = (Tenant)world.tenants.elementAt(i);
            b.computeStats();
        }

    }

    /**
     * Link costs in ticks at the base speeds of Building.moodMultipliers: a 40 pixel walk at 2.0,
     * the stair path of layouts[0] and layouts[1] (about 52 pixels) at 1.5, and one 40 pixel row
     * of a lift at 4.0.
     */
    public static final int linkCosts[] = {
        20, 35, 10
    };

    /**
     * Rebuilds the route graph that RoutePlanner searches. Every active tile gets, in its Cell,
     * one entry per way out of it: the neighbour's Cell in upperList, the cost in middleList and
     * the link type in lowerList. Types: 256 walks to an active tile beside it; 8 climbs from a
     * tile holding a stair item (flag 8, rentRate 0) to the active tile above, and 16 comes back
     * down; 1 rides between two lift tiles (flag 64) one above the other. Only links between
     * active tiles are made, so this must run after active is set.
     */
    private static void linkCells()
    {
        Tile grid[][] = game.tileGrid;
        for (int i = 0; i < grid.length; i++)
        {
            for (int j = 0; j < grid[i].length; j++)
            {
                Cell c = grid[i][j].layers;
                c.upperList.removeAllElements();
                c.middleList.removeAllElements();
                c.lowerList.removeAllElements();
            }

        }

        for (int i = 0; i < grid.length; i++)
        {
            for (int j = 0; j < grid[i].length; j++)
            {
                Tile n = grid[i][j];
                if (!n.active)
                    continue;
                Tile a = Tile.at(j - 1, i);
                if (a != null && a.active)
                    addLink(n, a, 256, linkCosts[0]);
                a = Tile.at(j + 1, i);
                if (a != null && a.active)
                    addLink(n, a, 256, linkCosts[0]);
                a = Tile.at(j, i + 1);
                if (a == null || !a.active)
                    continue;
                // Building.updateAi looks for the stair item on the lower tile in both directions.
                Actor item = n.getItem();
                if (item != null && Bits.has(item.getSpriteFrame().flags, 8) && item.getSpriteFrame().rentRate == 0)
                {
                    addLink(n, a, 8, linkCosts[1]);
                    addLink(a, n, 16, linkCosts[1]);
                }
                if (isLift(n) && isLift(a))
                {
                    addLink(n, a, 1, linkCosts[2]);
                    addLink(a, n, 1, linkCosts[2]);
                }
            }

        }

    }

    /**
     * The three lists stay index-aligned: entry i of each describes the same link, so they must
     * always be appended together.
     */
    private static void addLink(Tile from, Tile to, int type, int cost)
    {
        from.layers.upperList.addElement(to.layers);
        from.layers.middleList.addElement(new Integer(cost));
        from.layers.lowerList.addElement(new Integer(type));
    }

    /**
     * A tile holding a flag-64 unit, one cell of a lift shaft.
     */
    private static boolean isLift(Tile n)
    {
        return n.getTenant() != null && Bits.has(n.getTenant().getRoomType().flags, 64);
    }

    /**
     * First tenant in list order that has flag 4096 and no contract, or null when there is none.
     */
    public static Tenant findVacantRoom()
    {
        for (int i = 0; i < gameState.tenants.size(); i++)
        {
            Tenant r = (Tenant)gameState.tenants.elementAt(i);
            if (Bits.has(r.getRoomType().flags, 4096) && r.contract == null)
                return r;
        }

        return null;
    }

    /**
     * 0 below a third of gaugeMax, 1 below two thirds, else 2. With gaugeMax 90: 29 gives 0,
     * 30 gives 1, 60 gives 2.
     */
    private int tierOf(int gauge)
    {
        TenantData rd = getRoomType();
        return gauge >= rd.gaugeMax / 3 ? gauge < (rd.gaugeMax * 2) / 3 ? 1 : 2 : 0;
    }

    /**
     * True as soon as one tenant passes the isBusy test: a state 0 unit with servedCount below
     * capacity, or a flag 32768 unit with rating below 12. An empty tenants list gives false.
     */
    public static boolean hasPendingTasks()
    {
        boolean b = false;
        GameState world = GameState.getInstance();
        for (int i = 0; i < world.tenants.size(); i++)
        {
            Tenant r = (Tenant)world.tenants.elementAt(i);
            TenantData rd = r.getRoomType();
            if (r.state == 0 && r.servedCount < r.capacity)
            {
                b = true;
                break;
            }
            if (Bits.has(rd.flags, 32768) && r.rating < 12)
            {
                b = true;
                break;
            }
        }
        return b;
    }


    /**
     * Applies the same per-tenant test as hasPendingTasks and isBusy, stopping at the first match.
     */
    public static boolean hasPendingJobs()
    {
        boolean b = false;
        GameState world = GameState.getInstance();
        for (int i = 0; i < world.tenants.size(); i++)
        {
            Tenant r = (Tenant)world.tenants.elementAt(i);
            TenantData rd = r.getRoomType();
            if (r.state == 0 && r.servedCount < r.capacity)
            {
                b = true;
                break;
            }
            if (Bits.has(rd.flags, 32768) && r.rating < 12)
            {
                b = true;
                break;
            }
        }
        return b;
    }

    /**
     * Queues sprites for this unit's timed effects, returning early when the unit's box does not
     * overlap the view area that starts 22 pixels down. Entries with a negative tick are still
     * waiting and are skipped.
     */
    public final void drawAnimations(int layer)
    {
        int[] cell = GameScreen.tileData[position[1]][position[0]];
        TenantData rd = getRoomType();
        MapView.offsetToScreen(cell, screen);
        int ax = screen[0];
        int ay = screen[1] - MapView.tileHeight * rd.height;
        int aw = MapView.cellWidth * rd.width;
        int ah = MapView.tileHeight;
        if (!MathUtil.overlaps(ax, ay, aw, rd.height * ah, 0, 22, GameScreen.screenWidth, GameScreen.viewHeight))
            return;
        int x = screen[0];
        int y = screen[1];
        for (int i = 0; i < effects.size(); i++)
        {
            int eff[] = (int[])effects.elementAt(i);
            int t = eff[0];
            int aed[][] = GameController.effectTable;
            if (eff[1] < 0)
                continue;
            if (t == 5)
            {
                int level = GameController.getEffectFrame(t, eff[1]);
                for (int j = 0; j < linkedCells.length; j++)
                {
                    // Each linked cell's offset from the unit origin. One column right on the same
                    // row, with 40-pixel tiles, gives (60, -40), and the sprite uses the effect's
                    // current frame.
                    dropPos[0] = (linkedCells[j].pos[0] - position[0]) * MapView.tileWidth + MapView.tileWidth / 2;
                    dropPos[1] = (linkedCells[j].pos[1] - position[1]) * -MapView.tileHeight - MapView.tileHeight;
                    game.addSprite(10, 0, dropPos[1] + y + MapView.tileHeight + GameController.layerDepths[8], 21, 1, level, dropPos[0] + x, dropPos[1] + y);
                }

            } else
            if (t == 14)
            {
                int b = GameController.getEffectFrame(t, eff[1]);
                dropPos[1] = -MapView.tileHeight * rd.height;
                int base = dropPos[1] + y + MapView.tileHeight;
                game.addSprite(14, layer, GameController.layerDepths[8] + base, 0, 0, b, x, y + dropPos[1]);
            } else
            if (t == 18)
            {
                // eff[3] is kept in hundredths, which lets update's per-tick velocity step move it
                // by less than one unit per tick; 2500 becomes 25 before conversion.
                MapView.pointToScreen(eff[2], eff[3] / 100, popupPos);
                int base = popupPos[1] + GameController.layerDepths[8];
                game.addSprite(6, layer, MapView.tileHeight + base, 237, 0, 0, popupPos[0] - 8, popupPos[1] - 16);
            }
        }

    }

    /**
     * Queues this unit's sprites for one view mode. The main view draws only some states and
     * types, the third view culls with isOnScreen, and the main and sub views cull with overlaps
     * except in state 2. The sprites are a base layer, then one art branch for flag 64, flag 2048
     * or any other type, and finally the status overlays.
     */
    public final void drawBody(int layer, int workerMode)
    {
        int[] pt = GameScreen.tileData[position[1]][position[0]];
        TenantData rd = getRoomType();
        int depth = 0;
        // In the main view, states 3 and 4 add an extra layer-2 image. Past that, only units in
        // state 2, units with skipDraw set, or non-state-0 units with flag 64 or 1024 go on to be
        // drawn.
        if (workerMode == GameState.mainViewMode)
        {
            if (state == 3 || state == 4)
            {
                MapView.offsetToScreen(pt, screen);
                depth = screen[1] - MapView.rowGap + GameController.layerDepths[4] + 1;
                game.addSprite(2, layer, depth, rd.image, 0, 0, screen[0], screen[1] - MapView.tileHeight * rd.height);
            }
            if (state != 2)
            {
                if (skipDraw)
                    skipDraw = false;
                else if (state == 0 || !Bits.has(rd.flags, 64) && !Bits.has(rd.flags, 1024))
                    return;
            }
        }
        MapView.offsetToScreen(pt, screen);
        if (state == 2)
        {
            // The drop offset grows as a triangular number of ticks, so the unit falls faster each
            // tick. It starts a tile height up, so at tick 0 it sits one row above its cell.
            int q = (int)(scaleFactor * ticks * (ticks + 1) / 2.0F);
            screen[1] = q + -MapView.tileHeight + screen[1];
            screen[0] += offsetX;
        }
        if (workerMode != GameState.subViewMode && workerMode != GameState.mainViewMode)
        {
            if (workerMode == GameState.thirdViewMode)
            {
                if (!GameScreen.isOnScreen(screen[0], screen[1] - MapView.tileHeight * rd.height, MapView.cellWidth * rd.width, MapView.tileHeight * rd.height))
                    return;
            }
        } else
        if (state != 2 && !MathUtil.overlaps(screen[0], screen[1] - MapView.tileHeight * rd.height, MapView.cellWidth * rd.width, MapView.tileHeight * rd.height, 0, 22, GameScreen.screenWidth, GameScreen.viewHeight))
            return;
        // Except for flag 2048 units, a state 0 unit gets image 213 on every cell of its
        // footprint, and any other state gets wallType's image under each column. Both pass
        // slotIndex as the second addSprite argument.
        if (!Bits.has(rd.flags, 2048))
        {
            if (state == 0)
            {
                for (int i = 0; i < rd.height; i++)
                    for (int j = 0; j < rd.width; j++)
                        game.addSprite(6, slotIndex, screen[1] - MapView.rowGap - MapView.tileHeight * i + GameController.layerDepths[4], 213, 0, 0, screen[0] + MapView.tileWidth * j, screen[1] - MapView.rowGap - MapView.tileHeight * i);

            } else
            {
                for (int i = 0; i < rd.width; i++)
                {
                    game.addSprite(0, slotIndex, screen[1] - MapView.rowGap + GameController.layerDepths[4], TenantData.wallType.image, 0, 0, screen[0] + MapView.tileWidth * i, screen[1] - MapView.rowGap);
                }

            }
        }
        if (Bits.has(rd.flags, 64))
        {
            if (state == 0)
            {
                // tierOf maps gauge to 0, 1 or 2, so frames 205 to 207 show the fill stage; with
                // gaugeMax 90 and gauge 45 the frame is 206.
                int f = tierOf(gauge) + 205;
                for (int i = 0; i < rd.height; i++)
                {
                    for (int j = 0; j < rd.width; j++)
                    {
                        game.addSprite(6, layer, depth, f, 0, 0, screen[0] + MapView.cellWidth * j, screen[1] - MapView.tileHeight * (i + 1));
                    }

                }

            } else
            if (sublet != null)
            {
                // Frame 3 is drawn at the layerDepths[1] depth whenever sublet.frame is not 0, and
                // the current frame at the layerDepths[3] depth unless it is 3, so frames 1 and 2
                // produce both sprites.
                if (sublet.frame != 0)
                {
                    int oy = screen[1] - MapView.rowGap + GameController.layerDepths[1];
                    game.addSprite(1, layer, oy, rd.image, rd.sprite, 3, screen[0], screen[1] - MapView.tileHeight * rd.height);
                }
                if (sublet.frame != 3)
                {
                    int oy = screen[1] - MapView.tileHeight + GameController.layerDepths[3];
                    game.addSprite(1, layer, oy, rd.image, rd.sprite, sublet.frame, screen[0], screen[1] - MapView.tileHeight * rd.height);
                }
            }
        } else if (Bits.has(rd.flags, 2048))
        {
            int oy = screen[1] - MapView.tileHeight + GameController.layerDepths[4];
            if (state == 2)
                oy += MapView.tileHeight + 1 + 100;
            game.addSprite(3, layer, oy, 20, 14, 0, screen[0], screen[1] - MapView.tileHeight * rd.height);
            // Overlay i shows while the removed amount is at least (i + 1) quarters of
            // maxProgress. With maxProgress 100 and progress 40, 60 is removed, so overlays 0 and
            // 1 show but not 2.
            for (int i = 0; i < 3 && maxProgress - progress >= (maxProgress * (i + 1)) / 4; i++)
            {
                game.addSprite(3, layer, oy + 3, 119, 20, i, screen[0] + sparkOffsets[i][0], (screen[1] - MapView.tileHeight * rd.height) + sparkOffsets[i][1]);
            }

        } else
        {
            int oy = screen[1] - MapView.rowGap + GameController.layerDepths[4];
            if (state == 0)
            {
                int f = tierOf(gauge) + 205;
                for (int i = 0; i < rd.height; i++)
                {
                    for (int j = 0; j < rd.width; j++)
                        game.addSprite(6, layer, oy, f, 0, 0, MapView.cellWidth * j + screen[0], screen[1] - MapView.tileHeight * (i + 1));

                }

            } else
            {
                // The unit is drawn at alpha 120 instead of 255 while its contracted worker's
                // human stands on the origin cell with action 4 and team 0.
                int ga = 255;
                if (Bits.has(rd.flags, 4096) && contract != null)
                {
                    Building contractor = null;
                    for (int i = 0; i < gameState.humans.size(); i++)
                    {
                        Building person = (Building)gameState.humans.elementAt(i);
                        if (person.action != 4 || person.team != 0)
                            continue;
                        Worker worker = person.getWorker();
                        if (contract.id == worker.id && person.tilePos[0] == position[0] && person.tilePos[1] == position[1])
                        {
                            contractor = person;
                            break;
                        }
                    }

                    if (contractor != null)
                        ga = 120;
                }
                // Flag 1024 units above row 0 use image 271 in two frames, with only the first
                // faded; other units use their own image.
                if (Bits.has(rd.flags, 1024) && position[1] > 0)
                {
                    game.addSpriteWithAlpha(1, layer, oy, 271, 3, 0, screen[0], screen[1] - MapView.tileHeight * rd.height, ga);
                    game.addSprite(1, layer, oy + 1, 271, 3, 1, screen[0], screen[1] - MapView.tileHeight * rd.height);
                } else
                {
                    game.addSpriteWithAlpha(0, layer, oy, rd.image, 0, 0, screen[0], screen[1] - MapView.tileHeight * rd.height, ga);
                }
                if (cleaning == 1 && state != 5)
                    game.addSprite(5, layer, oy + 3, 201, 45, 0, screen[0] + (MapView.cellWidth * rd.width) / 2, screen[1] - MapView.tileHeight * 1 + 22 - 10);
                if (Bits.has(rd.flags, 32768))
                {
                    // Each group of three rating points fills one pip at a quarter-cell step, and
                    // a partly full group uses frame count - 1. Rating 7 draws frames 2, 2 and 0.
                    if (rating > 0)
                    {
                        ratingPips[0] = GameController.minInt(rating, 3);
                        ratingPips[1] = GameController.minInt(rating, 6) - 3;
                        ratingPips[2] = GameController.minInt(rating, 9) - 6;
                        ratingPips[3] = GameController.minInt(rating, 12) - 9;
                        for (int i = 0; i < ratingPips.length; i++)
                        {
                            if (ratingPips[i] > 0)
                                game.addSprite(5, layer, oy + 3, 224, 56, ratingPips[i] - 1, screen[0] + (MapView.cellWidth / 4) * i, screen[1] - MapView.tileHeight * 1);
                        }

                    }
                    game.addSprite(6, layer, oy + 3 + 1, 294, 0, 0, screen[0] + MapView.cellWidth - 16, (screen[1] - MapView.tileHeight * 1) + 1);
                }
                if (state == 5)
                {
                    game.addSprite(2, layer, oy + 1, rd.image, 0, 0, screen[0], screen[1] - MapView.tileHeight * rd.height);
                }
                // With game flag 8192 set and isLateSeason true, a type 1 unit in state 1 gets a
                // decoration on each cell of its top row, with frames alternating by (column +
                // row) parity.
                if (gameState.hasFlag(8192) && game.mapManager.isLateSeason() && rd.type == 1 && state == 1)
                {
                    for (int i = rd.height - 1; i < rd.height; i++)
                    {
                        for (int j = 0; j < rd.width; j++)
                            game.addSprite(5, 0, oy + 1, 204, 47, (position[0] + position[1]) % 2, MapView.cellWidth * j + screen[0], screen[1] - MapView.tileHeight * (i + 1));

                    }

                }
            }
        }
    }

    /**
     * Places this instance as type r at cell col and resets it for a fresh start. slotIndex takes
     * the smallest index no tenant uses (with 0 and 2 taken it is 1), stackOrder comes from
     * nextSlot, and the run counters are zeroed. computeStats runs last, so the type and position
     * must be set before it.
     */
    public final void placeAt(int r, int col[])
    {
        floor = r;
        position[0] = col[0];
        position[1] = col[1];
        Vector v = GameState.getInstance().tenants;
        int i = 0;
        boolean ia;
        do
        {
            ia = true;
            for (int j = 0; j < v.size(); j++)
            {
                Tenant b = (Tenant)v.elementAt(j);
                if (b.slotIndex != i)
                    continue;
                ia = false;
                i++;
                break;
            }

        } while (!ia);
        slotIndex = i;
        stackOrder = nextSlot(r);
        // Placement goes straight to state 1, so a unit placed this way does not go through the
        // state 0 fill.
        state = 1;
        for (int k = 0; k < excluded.length; k++)
            excluded[k] = -1;

        progress = 0;
        maxProgress = 0;
        cleaning = 0;
        animTicks = 0;
        bonusLevel = 0;
        capacity = 0;
        int dir = game.tenantTypes[floor].type;
        computeStats();
    }

    public final void setContract(Worker worker)
    {
        contract = worker;
    }

    /**
     * Takes one held item of the product. A product with none left is ignored and any earlier
     * bonus stays.
     */
    public final void attachBonus(Product bonus)
    {
        if (bonus.held <= 0)
            return;
        this.bonus = bonus;
        bonus.held--;
    }

    /**
     * Reads the fields in exactly the order save writes them. The lengths of position, ledger,
     * excluded, upgradeLevels, stats and statOverrides come from the constructor rather than the
     * stream, so they must match the ones save used. Human lists stay as indices until
     * rebuildQueues runs. On any exception, the stack trace and the last loadStep are printed and
     * the exception is thrown on.
     */
    public final void load(InputStream is)
        throws IOException
    {
        loadStep = 0;
        try
        {
            slotIndex = StreamUtil.readShort(is);
            stackOrder = StreamUtil.readShort(is);
            floor = StreamUtil.readShort(is);
            state = StreamUtil.readShort(is);
            ticks = StreamUtil.readInt(is);
            flags = StreamUtil.readInt(is);
            for (int i = 0; i < position.length; i++)
                position[i] = StreamUtil.readShort(is);

            for (int i = 0; i < ledger.length; i++)
            {
                ledger[i][0] = StreamUtil.readInt(is);
                ledger[i][1] = StreamUtil.readInt(is);
            }

            // Each human list is a short count followed by that many shorts, which are indices
            // into gameState.humans.
            loadStep = 1;
            short size_a = StreamUtil.readShort(is);
            this.indicesA = new int[size_a];
            for (int i = 0; i < size_a; i++)
                indicesA[i] = StreamUtil.readShort(is);

            loadStep = 2;
            short size_b = StreamUtil.readShort(is);
            this.indicesB = new int[size_b];
            for (int i = 0; i < size_b; i++)
                indicesB[i] = StreamUtil.readShort(is);

            loadStep = 3;
            short size_c = StreamUtil.readShort(is);
            this.indicesC = new int[size_c];
            for (int i = 0; i < size_c; i++)
                indicesC[i] = StreamUtil.readShort(is);

            loadStep = 4;
            // Any value other than -1 means Creature data follows; save writes 0.
            if (StreamUtil.readShort(is) != -1)
            {
                sublet = new Creature();
                sublet.read(is);
            }
            loadStep = 5;
            short size_items = StreamUtil.readShort(is);
            items = new Vector();
            for (int i = 0; i < size_items; i++)
            {
                // Item ids outside powerSpotList are dropped without error, so the loaded item list
                // can be shorter than the stored count.
                short id = StreamUtil.readShort(is);
                if (id < 0 || id >= game.powerSpotList.length)
                    continue;
                items.addElement(game.powerSpotList[id]);
            }

            loadStep = 6;
            // save writes contract.id here, and load uses it as an index into workerList. That
            // round trip only works while each Worker's id equals its position in workerList.
            short contract_index = StreamUtil.readShort(is);
            if (contract_index != -1)
                contract = game.workerList[contract_index];
            loadStep = 7;
            short size_d = StreamUtil.readShort(is);
            this.indicesD = new int[size_d];
            for (int i = 0; i < size_d; i++)
                indicesD[i] = StreamUtil.readShort(is);

            loadStep = 8;
            for (int i = 0; i < excluded.length; i++)
                excluded[i] = StreamUtil.readShort(is);

            progress = StreamUtil.readShort(is);
            maxProgress = StreamUtil.readShort(is);
            offsetX = StreamUtil.readShort(is);
            cleaning = StreamUtil.readShort(is);
            animTicks = StreamUtil.readShort(is);
            bonusLevel = StreamUtil.readShort(is);
            servedCount = StreamUtil.readShort(is);
            rating = StreamUtil.readShort(is);
            gauge = StreamUtil.readShort(is);
            stallTicks = StreamUtil.readShort(is);
            capacity = StreamUtil.readShort(is);
            mood = StreamUtil.readShort(is);
            moodTimer = StreamUtil.readShort(is);
            for (int i = 0; i < upgradeLevels.length; i++)
                upgradeLevels[i] = StreamUtil.readShort(is);
            loadStep = 9;
            // Alert codes are read back as written, but updateLayout rebuilds them from scratch
            // the next time it runs.
            short size_alerts = StreamUtil.readShort(is);
            alerts = new Vector();
            for (int i = 0; i < size_alerts; i++)
            {
                short na = StreamUtil.readShort(is);
                alerts.addElement(new Integer(na));
            }

            loadStep = 10;
            short size_neighbors = StreamUtil.readShort(is);
            neighbors = new Vector();
            for (int i = 0; i < size_neighbors; i++)
            {
                int na[] = new int[2];
                for (int j = 0; j < na.length; j++)
                    na[j] = StreamUtil.readShort(is);

                neighbors.addElement(na);
            }

            loadStep = 11;
            for (int i = 0; i < stats.length; i++)
                stats[i] = StreamUtil.readShort(is);

            for (int i = 0; i < statOverrides.length; i++)
                statOverrides[i] = StreamUtil.readShort(is);

            stateFlag = StreamUtil.readShort(is);
            // Same rule as the contract: save writes bonus.id, and load reads it as an index
            // into itemList. -1 means no bonus.
            short bonusId = StreamUtil.readShort(is);
            if (bonusId != -1)
                bonus = game.itemList[bonusId];
            visitCount = StreamUtil.readShort(is);
            loadStep = 12;
            // Linked cells are stored as column then row, and looked up as
            // tileGrid[row][col]. The grid must already have its final size when load runs.
            short size_linkedCells = StreamUtil.readShort(is);
            loadStep = 13;
            linkedCells = new Tile[size_linkedCells];
            for (int i = 0; i < size_linkedCells; i++)
            {
                short col = StreamUtil.readShort(is);
                short row = StreamUtil.readShort(is);
                linkedCells[i] = game.tileGrid[row][col];
            }

            // Marks a complete read, so the catch block can tell a late failure from a finished
            // load.
            loadStep = 99;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("\u25a0Tenant.java deserialize() errorLine = " + loadStep);
            throw e;
        }
    }

    /**
     * Writes every field in the fixed order load reads them back. Apart from ticks, flags and the
     * ledger, values are written as 16-bit shorts, so they must stay within -32768..32767 to
     * round-trip. Humans are stored by their position in gameState.humans, and the same order has
     * to be in place when the save is loaded.
     */
    public final void save(OutputStream os)
        throws IOException
    {
        int none = -1;
        StreamUtil.writeShort(os, (short)slotIndex);
        StreamUtil.writeShort(os, (short)stackOrder);
        StreamUtil.writeShort(os, (short)floor);
        StreamUtil.writeShort(os, (short)state);
        StreamUtil.writeInt(os, ticks);
        StreamUtil.writeInt(os, flags);
        for (int i = 0; i < position.length; i++)
            StreamUtil.writeShort(os, (short)position[i]);
        for (int i = 0; i < ledger.length; i++)
        {
            StreamUtil.writeInt(os, ledger[i][0]);
            StreamUtil.writeInt(os, ledger[i][1]);
        }
        StreamUtil.writeShort(os, (short)attachedA.size());
        for (int i = 0; i < attachedA.size(); i++)
        {
            Building s = (Building)attachedA.elementAt(i);
            StreamUtil.writeShort(os, (short)gameState.humans.indexOf(s));
        }

        StreamUtil.writeShort(os, (short)attachedB.size());
        for (int i = 0; i < attachedB.size(); i++)
        {
            Building s = (Building)attachedB.elementAt(i);
            StreamUtil.writeShort(os, (short)gameState.humans.indexOf(s));
        }

        StreamUtil.writeShort(os, (short)attachedC.size());
        for (int i = 0; i < attachedC.size(); i++)
        {
            Building s = (Building)attachedC.elementAt(i);
            StreamUtil.writeShort(os, (short)gameState.humans.indexOf(s));
        }

        // A -1 marker means no sublet, and 0 means Creature data follows.
        StreamUtil.writeShort(os, (short)(sublet == null ? -1 : 0));
        if (sublet != null)
            sublet.write(os);
        // Items are stored by Route id, which load uses as an index into powerSpotList.
        StreamUtil.writeShort(os, (short)items.size());
        for (int i = 0; i < items.size(); i++)
            StreamUtil.writeShort(os, (short)((Route)items.elementAt(i)).id);

        StreamUtil.writeShort(os, (short)(contract == null ? -1 : contract.id));
        StreamUtil.writeShort(os, (short)attachedD.size());
        for (int i = 0; i < attachedD.size(); i++)
        {
            Building s = (Building)attachedD.elementAt(i);
            StreamUtil.writeShort(os, (short)gameState.humans.indexOf(s));
        }

        for (int i = 0; i < excluded.length; i++)
            StreamUtil.writeShort(os, (short)excluded[i]);

        StreamUtil.writeShort(os, (short)progress);
        StreamUtil.writeShort(os, (short)maxProgress);
        StreamUtil.writeShort(os, (short)offsetX);
        StreamUtil.writeShort(os, (short)cleaning);
        StreamUtil.writeShort(os, (short)animTicks);
        StreamUtil.writeShort(os, (short)bonusLevel);
        StreamUtil.writeShort(os, (short)servedCount);
        StreamUtil.writeShort(os, (short)rating);
        StreamUtil.writeShort(os, (short)gauge);
        StreamUtil.writeShort(os, (short)stallTicks);
        StreamUtil.writeShort(os, (short)capacity);
        StreamUtil.writeShort(os, (short)mood);
        StreamUtil.writeShort(os, (short)moodTimer);
        for (int i = 0; i < upgradeLevels.length; i++)
            StreamUtil.writeShort(os, (short)upgradeLevels[i]);

        StreamUtil.writeShort(os, (short)alerts.size());
        for (int i = 0; i < alerts.size(); i++)
            StreamUtil.writeShort(os, (short)((Integer)alerts.elementAt(i)).intValue());

        StreamUtil.writeShort(os, (short)neighbors.size());
        for (int i = 0; i < neighbors.size(); i++)
        {
            int nb[] = (int[])neighbors.elementAt(i);
            for (int j = 0; j < nb.length; j++)
                StreamUtil.writeShort(os, (short)nb[j]);

        }

        for (int i = 0; i < stats.length; i++)
            StreamUtil.writeShort(os, (short)stats[i]);

        for (int i = 0; i < statOverrides.length; i++)
            StreamUtil.writeShort(os, (short)statOverrides[i]);

        StreamUtil.writeShort(os, (short)stateFlag);
        StreamUtil.writeShort(os, (short)(bonus != null ? bonus.id : none));
        StreamUtil.writeShort(os, (short)visitCount);
        // Linked cells are written as column and then row, the order load reads them in.
        StreamUtil.writeShort(os, (short)linkedCells.length);
        for (int i = 0; i < linkedCells.length; i++)
        {
            Tile n = linkedCells[i];
            StreamUtil.writeShort(os, (short)n.pos[0]);
            StreamUtil.writeShort(os, (short)n.pos[1]);
        }

    }

    /**
     * Queues the icon for the head message only, centred on the unit and one tile height below its
     * origin. Kinds other than 2 rise by distanceAfter(5, 20, age) during their first 20 ticks,
     * and a negative age keeps the icon hidden.
     */
    public final void drawMessage()
    {
        if (messages.size() == 0)
            return;
        int message[] = (int[])messages.elementAt(0);
        if (message[1] < 0)
            return;
        TenantData rd = getRoomType();
        anchorPos[0] = (rd.width * MapView.cellWidth) / 2 + GameScreen.tileData[position[1]][position[0]][0];
        anchorPos[1] = GameScreen.tileData[position[1]][position[0]][1] + MapView.tileHeight;
        MapView.offsetToScreen(anchorPos, screen);
        float changePos = 0.0F;
        if (message[0] != 2 && message[1] < queueLimits[0])
            changePos = MathUtil.distanceAfter(5.0F, queueLimits[0], message[1]);
        game.addSprite(3, 0, screen[1] + MapView.tileHeight + GameController.layerDepths[8], iconIds[message[0]], 16, message[0], screen[0], -(int)changePos + screen[1] + 3);
    }

    /**
     * Draws a 30 by 4 bar outline centred on the first cell at x, then fills up to 28 pixels green
     * by mapping maxProgress - progress from 0..maxProgress onto 0..28.
     */
    public final void drawProgressBar(Graphics g, int x, int y)
    {
        g.setColor(Graphics.rgb(106, 74, 22));
        g.drawRect(MapView.cellWidth / 2 + x - 15, y - 1, 29.0F, 3.0F);
        g.setColor(Graphics.rgb(0, 0, 0));
        g.fillRect(MapView.cellWidth / 2 + x - 15 + 1, y - 1 + 1, 28.0F, 2.0F);
        int v = MathUtil.interpolateInt(maxProgress - progress, 0, maxProgress, 0, 28, true);
        g.setColor(Graphics.rgb(0, 255, 50));
        g.fillRect(MapView.cellWidth / 2 + x - 15 + 1, y - 1 + 1, v, 2.0F);
    }

    /**
     * Outlines the unit's footprint at x, y: hiType 0 and 1 draw two yellow inset rectangles, and
     * other values draw two green ones on the edge. hiType 2 to 4 also place the four bubbleShapes
     * corner sprites, with sprite frame hiType - 2.
     */
    public final void drawHighlight(Graphics g, int x, int y, int hiType)
    {
        TenantData rd = getRoomType();
        if (hiType == 0 || hiType == 1)
        {
            g.setColor(Graphics.rgb(255, 237, 136));
            g.drawRect(x + 1, y + 1, MapView.cellWidth * rd.width - 3, (MapView.rowBase - 3) + MapView.tileHeight * (rd.height - 1));
            g.setColor(Graphics.rgb(255, 229, 0));
            g.drawRect(x + 2, y + 2, MapView.cellWidth * rd.width - 5, (MapView.rowBase - 5) + MapView.tileHeight * (rd.height - 1));
        } else
        {
            g.setColor(Graphics.rgb(113, 255, 140));
            g.drawRect(x - 1, y - 1, MapView.cellWidth * rd.width + 1, MapView.rowBase + 1 + MapView.tileHeight * (rd.height - 1));
            g.setColor(Graphics.rgb(211, 255, 113));
            g.drawRect(x, y, MapView.cellWidth * rd.width - 1, (MapView.rowBase - 1) + MapView.tileHeight * (rd.height - 1));
        }
        if (hiType >= 2 && hiType <= 4)
        {
            int type = hiType - 2;
            for (int i = 0; i < bubbleShapes[type].length; i++)
            {
                int px = 0;
                int py = 0;
                if (i == 1 || i == 3)
                    px = MapView.cellWidth * (rd.width - 1);
                if (i == 2 || i == 3)
                    py = MapView.tileHeight * (rd.height - 1);
                GameController.drawImageSprites(g, px + (bubbleShapes[type][i][0] + x), bubbleShapes[type][i][1] + y + py, game.uiSheet.sprites[10], game.uiSheet.images[29], type);
            }

        }
    }

    /**
     * Advances this unit by one tick: timers, the head message, the effects and the state machine.
     * Completing the state 0 fill can demolish the unit or run one of several completion paths;
     * states 1 to 5 change on tick counts or on tickCounter. The sublet is updated last, unless a
     * completion path returned earlier.
     */
    public final void update()
    {
        ticks++;
        // Cleaning clears itself after tickRate * 20 ticks, counted in animTicks.
        if (cleaning == 1)
        {
            animTicks++;
            if (animTicks >= GameController.tickRate * 20 * 1)
            {
                animTicks = 0;
                cleaning = 0;
            }
        }
        TenantData rd = getRoomType();
        if (messages.size() != 0)
        {
            int sd[] = (int[])messages.elementAt(0);
            sd[1]++;
            if (sd[1] >= queueLimits[queueLimits.length - 1])
                messages.removeElementAt(0);
        }
        // For table entries with mode 1, slot 5 is added to slot 4 and slot 4 to slot 3 during
        // ticks 0 up to effectTable[type][2], so slot 3 moves with a changing speed. The i-- keeps
        // the index correct after a removal.
        for (int i = 0; i < effects.size(); i++)
        {
            int exist[] = (int[])effects.elementAt(i);
            int et = exist[0];
            if (GameController.effectTable[et][0] == 1 && exist[1] >= 0 && exist[1] < GameController.effectTable[et][2])
            {
                exist[4] += exist[5];
                exist[3] += exist[4];
            }
            exist[1]++;
            if (exist[1] >= GameController.effectTable[et][3])
                effects.removeElementAt(i--);
        }

        // Every 120 frames, a unit with flags bit 4 queues message 2 and shows dialog 169 once.
        if (gameState.frameTick % 120 == 0 && Bits.has(flags, 4))
        {
            queueMessage(2);
            if (!game.isMessageShown(169))
                game.queueDialog(169, null, null);
        }
        if (state == 0)
        {
            // While moodTimer is 0, each tick has a 15 in 1000 chance to pick a new mood and
            // timer.
            if (moodTimer > 0)
                moodTimer--;
            else
            if (MathUtil.randomBelow(1000) < 15)
            {
                mood = MathUtil.randomBelow(2) * 2;
                moodTimer = blinkRange[0] + MathUtil.randomBelow(blinkRange[1] - blinkRange[0]);
            }
            if (ticks % cycleSteps[cycleSteps.length - 1] == cycleSteps[cycleSteps.length - 1] - 1)
            {
                int t = tierOf(gauge);
                int last_gauge = gauge;
                gauge += 5;
                // Growth is capped by service: gaugeMax*(served+1)/(capacity+1). With 90 and
                // capacity 2, the cap is 30, 60, then 90, so the room completes only once
                // servedCount reaches capacity.
                gauge = GameController.minInt(gauge, (rd.gaugeMax * (servedCount + 1)) / (capacity + 1));
                if (GameState.instantBuild == 1)
                {
                    servedCount = capacity;
                    gauge = rd.gaugeMax;
                }
                if (gauge >= rd.gaugeMax)
                {
                    // Flag 65536 types hand the unit to demolishTenant and return at once, so
                    // nothing further touches this instance.
                    if (Bits.has(rd.flags, 65536))
                    {
                        TenantData.demolishTenant(position, false);
                        return;
                    }
                    setState(1);
                    game.mapManager.requestRedraw();
                    // Flag 64 types only queue message 0 on completion and skip every other
                    // completion step.
                    if (Bits.has(rd.flags, 64))
                    {
                        queueMessage(0);
                        return;
                    }
                    // With flags bit 8, the bit is cleared and coverage, messages and routes are
                    // updated, but rd.level is not raised and no Avatar is added.
                    if (Bits.has(flags, 8))
                    {
                        flags = Bits.clear(flags, 8);
                        Route.assignCoverage(this);
                        queueMessage(4);
                        for (int i = 0; i < alerts.size(); i++)
                        {
                            int j = ((Integer)alerts.elementAt(i)).intValue();
                            if (j == 0)
                                queueMessage(5);
                            else
                            if (j == 1)
                                queueMessage(6);
                        }

                        Route.rebuildAll();
                        return;
                    }
                    // rd.level lives on the shared TenantData, so each completed run raises the
                    // level of the type, not of this unit.
                    rd.level++;
                    Avatar builtMessage = new Avatar(70);
                    builtMessage.tenant = this;
                    builtMessage.tenantData = rd;
                    builtMessage.refurbished = false;
                    if (Bits.has(flags, 2))
                        builtMessage.refurbished = true;
                    GameController.addAvatar(builtMessage);
                    // A type 3 completion shows dialog 84 and adds Avatar 65 when some state 2
                    // worker has no room.
                    if (rd.type == 3)
                    {
                        boolean b = false;
                        for (int i = 0; i < game.workerList.length; i++)
                        {
                            Worker worker = game.workerList[i];
                            if (worker.state != 2)
                                continue;
                            if (worker.getRoom() == null)
                            {
                                b = true;
                                break;
                            }
                        }

                        if (b)
                        {
                            game.queueDialog(84, null, null);
                            Avatar staffMessage = new Avatar(65);
                            staffMessage.tenant = this;
                            GameController.addAvatar(staffMessage);
                        }
                    }
                    // With flags bit 2, completion counts stat 3 and usage and increments
                    // visitCount; otherwise coverage is assigned, with message 0 for plain units
                    // and message 4 for type 3 or flag 64 and 1024 units.
                    if (Bits.has(flags, 2))
                    {
                        queueMessage(3);
                        flags = Bits.clear(flags, 2);
                        gameState.addStat(3, 1);
                        Drop.recordUsage(1, getRoomType().id);
                        visitCount++;
                    } else
                    {
                        Route.assignCoverage(this);
                        if (rd.type != 3 && !Bits.has(rd.flags, 64) && !Bits.has(rd.flags, 1024))
                            queueMessage(0);
                        else
                            queueMessage(4);
                        for (int i = 0; i < alerts.size(); i++)
                        {
                            int j = ((Integer)alerts.elementAt(i)).intValue();
                            if (j == 0)
                                queueMessage(5);
                            else
                            if (j == 1)
                                queueMessage(6);
                        }

                        // Alert 0 and 1 become messages 5 and 6. Dialog 158 is shown once there
                        // are 7 or more type 1 units and no covered route with cells.
                        if (rd.type == 1 && !game.isMessageShown(24))
                            game.queueDialog(24, rd.name, null);
                        if (!game.isMessageShown(158))
                        {
                            int i = 0;
                            for (int j = 0; j < gameState.tenants.size(); j++)
                            {
                                Tenant r = (Tenant)gameState.tenants.elementAt(j);
                                if (r.getRoomType().type == 1)
                                    i++;
                            }

                            boolean hasUtilityPair = false;
                            if (i >= 7)
                            {
                                for (int j = 0; j < game.powerSpotList.length; j++)
                                {
                                    Route d = game.powerSpotList[j];
                                    if (d.cellCount == 0 || !d.covered)
                                        continue;
                                    hasUtilityPair = true;
                                    break;
                                }

                                if (!hasUtilityPair)
                                    game.queueDialog(158, null, null);
                            }
                        }
                    }
                    GameState.noop();
                    GameState.noop();
                    Bits.has(rd.flags, 1024);
                    // Until game flag 1 is set, notice 18 is shown for 3 or more workers and
                    // notice 19 for exactly 2.
                    if (!gameState.hasFlag(1))
                    {
                        int pc = gameState.countWorkers();
                        if (pc >= 3)
                            game.addNotice(18, null);
                        else
                        if (pc == 2)
                            game.addNotice(19, null);
                    }
                    gameState.updateOffers();
                    Route.rebuildAll();
                }
                // A change of tier redraws the map, and a step without growth extends the stall
                // count.
                if (t != tierOf(gauge))
                    game.mapManager.requestRedraw();
                if (last_gauge == gauge)
                {
                    stallTicks++;
                    if (!game.isMessageShown(79) && stallTicks >= thresholds[thresholds.length - 1] * 2)
                        game.queueDialog(79, null, null);
                } else
                {
                    stallTicks = 0;
                }
            }
        } else
        if (state == 1)
        {
            // After shopCloseTick, a type 1 unit with no attached humans in attachedA, attachedB
            // or attachedC starts the 4, 5, 3 cycle: 84 ticks in state 4, then state 5 until
            // tickCounter drops below zoneEdges[0], then 84 ticks in state 3 before returning to
            // 1.
            boolean b = gameState.tickCounter >= GameState.shopCloseTick && getRoomType().type == 1 && attachedA.size() == 0 && attachedB.size() == 0 && attachedC.size() == 0;
            if (b)
                setState(4);
        } else
        if (state == 2)
        {
            // State 2 redraws every tick while the drop plays. When it returns to state 1 on row
            // 0, effect 13 is added at the cell.
            game.mapManager.requestRedraw();
            offsetX = 0;
            if (ticks >= waitLimit)
            {
                setState(1);
                game.mapManager.requestRedraw();
                if (position[1] == 0)
                {
                    int[] c = GameScreen.tileData[position[1]][position[0]];
                    game.addEffect(13, c[0] + MapView.tileWidth / 2, c[1] - 3, 0, 0);
                }
            }
        } else
        if (state == 3)
        {
            game.mapManager.requestRedraw();
            if (ticks >= 84)
                setState(1);
        } else
        if (state == 4)
        {
            game.mapManager.requestRedraw();
            if (ticks >= 84)
                setState(5);
        } else
        if (state == 5)
            if (gameState.tickCounter < GameScreen.zoneEdges[0])
                setState(3);
        if (sublet != null)
            sublet.update();
    }

    public final void probeSpace()
    {
        int[] c = GameScreen.tileData[position[1]][position[0]];
        TenantData rd = getRoomType();
        MapView.offsetToScreen(c, screen);
        int x = screen[0];
        int y = screen[1] - MapView.tileHeight * rd.height;
        int w = MapView.cellWidth * rd.width;
        int h = MapView.tileHeight;
        boolean boundBox = MathUtil.overlaps(x, y, w, rd.height * h, 0, 22, GameScreen.screenWidth, GameScreen.viewHeight);
        if (!boundBox)
            return;
    }

    /**
     * Queues status sprites: a progress sprite when progress differs from maxProgress and humans
     * are in attachedD or the unit is at MapView.tileCoords, and in state 0 a marker plus an
     * animated face. The face cycles through cycleSteps and changes with the stallTicks bands in
     * thresholds.
     */
    public final void drawEmotion(int layer)
    {
        MapView.offsetToScreen(GameScreen.tileData[position[1]][position[0]], screen);
        TenantData rd = getRoomType();
        if (progress != maxProgress && (attachedD.size() > 0 || position[0] == MapView.tileCoords[0] && position[1] == MapView.tileCoords[1]))
        {
            int oy = screen[1] - MapView.rowGap + GameController.layerDepths[4];
            game.addSprite(11, layer, oy + 3, 0, 0, 0, screen[0], screen[1] - MapView.tileHeight * 1);
        }
        if (state == 0)
        {
            int oy = screen[1] - MapView.rowGap + GameController.layerDepths[6] - 3;
            game.addSprite(12, layer, oy + 3, 0, 0, 0, (MapView.cellWidth * rd.width) / 2 + screen[0], screen[1] - MapView.tileHeight * 1);
        }
        if (state == 0)
        {
            int phase = ticks % cycleSteps[cycleSteps.length - 1];
            int image = 208;
            int region = 48;
            int frame = 0;
            while (true)
            {
                if (frame >= cycleSteps.length)
                {
                    frame = 0;
                    break;
                }
                if (phase < cycleSteps[frame])
                    break;
                frame++;
            }
            int oy = screen[1] - MapView.rowGap + GameController.layerDepths[4];
            // From 3 stalled steps the face switches image. In the first band its frame follows
            // mood while moodTimer runs, and in later bands it alternates every 14 ticks; from 103
            // an extra sprite is drawn with the opposite frame.
            if (stallTicks >= thresholds[0])
            {
                if (stallTicks < thresholds[1])
                {
                    image = 243;
                    region = 62;
                    frame = 0;
                    if (moodTimer > 0)
                        frame = mood == 2 ? 1 : 2;
                } else
                if (stallTicks < thresholds[2])
                {
                    image = 209;
                    region = 50;
                    frame = ticks % 28 / 14;
                } else
                {
                    frame = ticks % 28 / 14;
                    game.addSprite(5, layer, oy + 5, 210, 51, 1 - frame, MapView.tileWidth / 2 + screen[0], screen[1] - MapView.rowGap * 1 - 5);
                    region = 50;
                    image = 209;
                }
            }
            game.addSprite(5, layer, oy + 4, image, region, frame, MapView.tileWidth / 2 + screen[0], screen[1] - MapView.rowGap * 1);
        }
    }

    /**
     * Stores kind in stateFlag. Kind 0 or null values zero all five overrides; otherwise values is
     * copied in and needs at least five entries.
     */
    public final void setStatOverride(int kind, int values[])
    {
        stateFlag = kind;
        if (kind == 0)
        {
            for (int i = 0; i < stats.length; i++)
                statOverrides[i] = 0;

        } else
        if (values == null)
        {
            for (int i = 0; i < stats.length; i++)
                statOverrides[i] = 0;

        } else
        {
            for (int i = 0; i < statOverrides.length; i++)
                statOverrides[i] = values[i];

        }
    }

    /**
     * Draws a 39 by 21 sign centred horizontally on col and 15 pixels above row. It shows the
     * places left, max(capacity - servedCount, 0), or image 295 when none remain; with capacity 3
     * and servedCount 1 it shows 2.
     */
    public final void drawSign(Graphics g, int col, int row)
    {
        getRoomType();
        Image signPanel = game.spriteSheet.images[222];
        int halfWidth = -signPanel.getWidth() / 2;
        int anchorX = col + halfWidth;
        int anchorY = row - 15;
        g.drawRegion(signPanel, anchorX, anchorY, 0, 0, 39, 21);
        GameController.drawImageSprites(g, anchorX + 4, anchorY + 4, game.spriteSheet.sprites[55], game.spriteSheet.images[223], 1);
        int placesLeft = GameController.maxInt(capacity - servedCount, 0);
        if (placesLeft > 0)
        {
            game.drawNumber(g, 37, placesLeft, anchorX + 23, anchorY + 3, 2);
        } else
        {
            g.drawImage(game.spriteSheet.images[295], anchorX + 4, anchorY + 2);
        }
    }

    /**
     * floor is an index into tenantTypes, not a vertical position.
     */
    public final TenantData getRoomType()
    {
        return game.tenantTypes[floor];
    }

    /**
     * Resets ticks on every change, so each state's timers start from 0. Entering state 0 also
     * empties servedCount and gauge, so the fill restarts.
     */
    public final void setState(int state_)
    {
        state = state_;
        ticks = 0;
        if (state_ == 0)
        {
            servedCount = 0;
            gauge = 0;
        }
    }

    /**
     * Draws panels that slide across each column of the unit. State 4 slides them in from tick 12
     * to tick 72, state 5 keeps them fully in, state 3 slides them out over 60 ticks, and other
     * states draw nothing. At extraW 0 the panel sits a full cell to the left, where the
     * per-column clip hides it.
     */
    public final void drawTowers(Graphics g, int col, int row)
    {
        int extraW;
        if (state == 5)
        {
            extraW = MapView.cellWidth;
        } else
        if (state == 3)
        {
            extraW = MathUtil.interpolateInt(ticks, 0, 60, MapView.cellWidth, 0, true);
        } else
        if (state == 4)
        {
            extraW = MathUtil.interpolateInt(ticks, 12, 72, 0, MapView.cellWidth, true);
        } else
        {
            extraW = 0;
        }
        if (extraW == 0)
            return;
        TenantData rd = getRoomType();
        int wallCap = 7;
        int w = 5;
        int clipH = MapView.tileHeight * rd.height - 10;
        int ccIndentY = row + clipH - 6;
        int hh = clipH - 13;
        int ccSrcHeight = game.spriteSheet.images[233].getHeight();
        for (int i = 0; i < rd.width; i++)
        {
            g.setClip((float)(MapView.cellWidth * i + col), (float)row, (float)MapView.cellWidth, (float)clipH);
            int panelX = col + extraW - MapView.cellWidth + MapView.cellWidth * i;
            int cellX = col + MapView.cellWidth * i;
            if (rd.height == 1)
            {
                GameController.drawImageSprites(g, cellX, row, game.spriteSheet.sprites[58], game.spriteSheet.images[232], 3);
                GameController.drawImageSprites(g, panelX, row + 4, game.spriteSheet.sprites[58], game.spriteSheet.images[232], 4);
                GameController.drawImageSprites(g, panelX, row + 7, game.spriteSheet.sprites[58], game.spriteSheet.images[232], 5);
                GameController.drawImageSprites(g, cellX, row, game.spriteSheet.sprites[58], game.spriteSheet.images[232], 6);
            } else
            {
                GameController.drawImageSprites(g, cellX, row, game.spriteSheet.sprites[58], game.spriteSheet.images[232], 3);
                GameController.drawImageSprites(g, panelX, row + 4, game.spriteSheet.sprites[58], game.spriteSheet.images[232], 4);
                // Taller panels tile image 233 in chunks of at most its height. With tileHeight
                // 40, height 2 and a 20-pixel source, hh is 57 and the chunks are 20, 20 and 17.
                if (hh > ccSrcHeight)
                {
                    int v = row + wallCap;
                    int dh = hh;
                    do
                    {
                        int blockHH = GameController.clampInt(dh, 1, ccSrcHeight);
                        g.drawRegion(game.spriteSheet.images[233], panelX, v, 0, 0, MapView.cellWidth, blockHH);
                        dh -= blockHH;
                        if (dh <= 0)
                            break;
                        v += blockHH;
                    } while (true);
                } else
                {
                    g.drawRegion(game.spriteSheet.images[233], panelX, row + wallCap, 0, 0, MapView.cellWidth, hh);
                }
                GameController.drawImageSprites(g, panelX, ccIndentY, game.spriteSheet.sprites[58], game.spriteSheet.images[232], 1);
                g.drawRegion(game.spriteSheet.images[232], cellX, row, 0, 0, w, wallCap);
                if (hh > ccSrcHeight)
                {
                    int v = row + wallCap;
                    int dh = hh;
                    do
                    {
                        int blockHH = GameController.clampInt(dh, 1, ccSrcHeight);
                        g.drawRegion(game.spriteSheet.images[233], cellX, v, 0, 0, w, blockHH);
                        dh -= blockHH;
                        if (dh <= 0)
                            break;
                        v += blockHH;
                    } while (true);
                } else
                {
                    g.drawRegion(game.spriteSheet.images[233], cellX, row + wallCap, 0, 0, w, hh);
                }
                g.drawRegion(game.spriteSheet.images[232], cellX, ccIndentY, 0, 24, w, 6);
            }
            g.resetClip();
        }

    }

    /**
     * Zeroes income and expense in all twelve ledger rows.
     */
    public final void clearLedger()
    {
        for (int i = 0; i < ledger.length; i++)
        {
            int adjust = 0;
            ledger[i][0] = adjust;
            ledger[i][1] = adjust;
        }

    }

    /**
     * Queues effect type 14 starting at tick 0, with p and q in slots 2 and 3.
     */
    public final void addAnimation(int p, int q)
    {
        int effect[] = {
            14, 0, p, q, 0
        };
        effects.addElement(effect);
    }

    /**
     * Sums income minus expense over rows 0 to saveData.date[2] inclusive, so with date[2] at 2 it
     * covers three rows.
     */
    public final int getBalance()
    {
        int bal = 0;
        for (int i = 0; i <= game.saveData.date[2]; i++)
            bal = bal + ledger[i][0] - ledger[i][1];

        return bal;
    }

    /**
     * The current row comes from saveData.date[2], which must stay within 0..11.
     */
    public final void addIncome(int amt)
    {
        ledger[game.saveData.date[2]][0] += amt;
    }

    /**
     * Uses the same row rule as addIncome, adding to the expense column.
     */
    public final void addExpense(int amt)
    {
        ledger[game.saveData.date[2]][1] += amt;
    }

    /**
     * New messages start at age 0. Since only the head ages, each waits until the ones before it
     * have lived 38 ticks.
     */
    public final void queueMessage(int kind)
    {
        messages.addElement(new int[] { kind, 0 });
    }

    /**
     * Clamps to 0..12, so 11 + 3 gives 12, and redraws the map.
     */
    public final void addRating(int amount)
    {
        rating = GameController.clampInt(rating + amount, 0, 12);
        game.mapManager.requestRedraw();
    }

    /**
     * Bonus part of one stat: kinds 0, 4 and 2 read slotCounts 0, 1 and 2, the same mapping
     * computeStats applies. Any other kind, or no bonus, gives 0.
     */
    public final int bonusStat(int kind)
    {
        int value = 0;
        if (bonus != null)
        {
            Product p = bonus;
            if (kind == 0)
                value = p.slotCounts[0];
            else
            if (kind == 4)
                value = p.slotCounts[1];
            else
            if (kind == 2)
                value = p.slotCounts[2];
        }
        return value;
    }

    public final Worker getContract()
    {
        return contract;
    }

    /**
     * Rebuilds stats from scratch in a fixed order: base values from the upgrade levels, the
     * bonus, then statDelta results for alerts (type 2), neighbours (type 5) and items (type 3),
     * then bonusLevel * 3. Result codes 0, 1 and 2 go to stats 0, 4 and 2, so stats[1] stays
     * demandLevel. stats[3] is derived last from the final stats[4].
     */
    public final void computeStats()
    {
        TenantData rd = getRoomType();
        for (int i = 0; i < stats.length; i++)
            stats[i] = 0;

        stats[0] = calcStat(0, upgradeLevels[0], rd);
        stats[1] = calcStat(1, 0, rd);
        stats[4] = calcStat(4, upgradeLevels[1], rd);
        stats[2] = calcStat(2, upgradeLevels[2], rd);
        if (bonus != null)
        {
            Product p = bonus;
            stats[0] += p.slotCounts[0];
            stats[4] += p.slotCounts[1];
            stats[2] += p.slotCounts[2];
        }
        for (int i = 0; i < alerts.size(); i++)
        {
            int d[] = statDelta(2, ((Integer)alerts.elementAt(i)).intValue(), position[1] + rd.height);
            if (d[0] == 2)
                stats[2] += d[1];
            else
            if (d[0] == 0)
                stats[0] += d[1];
        }

        for (int i = 0; i < neighbors.size(); i++)
        {
            int d[] = statDelta(5, ((int[])neighbors.elementAt(i))[0], position[1] + rd.height);
            if (d[0] == 0)
                stats[0] += d[1];
            else
            if (d[0] == 1)
                stats[4] += d[1];
            else
            if (d[0] == 2)
                stats[2] += d[1];
        }

        for (int i = 0; i < items.size(); i++)
        {
            int d[] = statDelta(3, ((Route)items.elementAt(i)).id, position[1] + rd.height);
            if (d[0] == 0)
                stats[0] += d[1];
            else
            if (d[0] == 1)
                stats[4] += d[1];
            else
            if (d[0] == 2)
                stats[2] += d[1];
        }

        stats[4] += bonusLevel * 3;
        stats[3] = Calc.rate(10, cap, 100, stats[4], 100);
    }

    /**
     * Busy means a state 0 unit still short of capacity, or a flag 32768 unit whose rating is
     * below 12.
     */
    public final boolean isBusy()
    {
        TenantData rd = getRoomType();
        return state == 0 && servedCount < capacity || Bits.has(rd.flags, 32768) && rating < 12;
    }

    public final boolean hasRating()
    {
        return Bits.has(getRoomType().flags, 32768) && rating > 0;
    }

    /**
     * Hands the product back through restore and detaches it. Stats keep the bonus until
     * computeStats runs again.
     */
    public final void releaseBonus()
    {
        if (bonus != null)
        {
            bonus.restore();
            bonus = null;
        }
    }

}
