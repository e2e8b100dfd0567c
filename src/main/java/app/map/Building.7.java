package app.map;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import game.GameController;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.StreamUtil;

public final class Building {
    public int depth;
    public int unitId;
    public int team;
    public int subState;
    public int facing;
    public int facing2;
    public int action;
    public int actionStep;
    public int level;
    public int[] energyHistory = new int[6];
    public Vector effects = new Vector();
    public Vector commandQueue = new Vector();
    public ralrarex.android.graphics.geom.Point3 position = new ralrarex.android.graphics.geom.Point3();
    public ralrarex.android.graphics.geom.Point3 velocity = new ralrarex.android.graphics.geom.Point3();
    public ralrarex.android.graphics.geom.Point3 curPos = new ralrarex.android.graphics.geom.Point3();
    public ralrarex.android.graphics.geom.Point3 aimPoint = new ralrarex.android.graphics.geom.Point3();
    public ralrarex.android.graphics.geom.Point3 aimPos = new ralrarex.android.graphics.geom.Point3();
    public int[] tilePos = new int[2];
    public int[] screenPos = new int[2];
    public int[] cellSize = new int[2];
    public int flags;
    public int moveSpeed;
    public int animTimer;
    public int[] cooldowns2 = new int[5];
    public Vector hitList = new Vector();
    public Vector actions = new Vector();
    public int maxHealth;
    public int attackPower;
    public int actionTimer;
    public int mode;
    public int[] animState = new int[6];
    public Vector items = new Vector();
    public Vector history = new Vector();
    public Vector actionLog = new Vector();
    public int blockCount;
    public int[] cooldowns = new int[4];
    public int[] timers = new int[4];
    private int itemCode = 0;
    public int[] counters = new int[2];
    public int animFrame;
    public int expReward;
    public int cost;
    public int ownerId;
    public static game.GameController world;
    public static UiManager hud;
    public static GameState world2;
    public static final int[][] frameTimings;
    public static final int[][] frameOffsets;
    public int animIndex;
    private static int flagsOut;
    private static int offsetOut;
    private static int frameOut;
    private static int paletteOut;
    private static int eatTicks;
    private static final int[] dirSpriteIndex;

    private void queueIdle() {
        addTrail(new int[]{3, 2});
    }

    private void queueAttack() {
        addTrail(new int[]{10, 0});
    }

    private void queueHold() {
        addTrail(new int[]{13});
    }

    private void queueRandomMove() {
        // The random target stays at least 5 in from each side of the cell width and at least 3
        // from the row gap edges.
        addTrail(new int[]{16, MathUtil.interpolateInt(MathUtil.randomBelow(100), 0, 99, 5, MapView.cellWidth - 5, true), MathUtil.interpolateInt(MathUtil.randomBelow(100), 0, 99, 3, MapView.rowGap - 3, true)});
    }

    private void queueGuard() {
        addTrail(new int[]{25});
    }

    private void queueRetreat() {
        addTrail(new int[]{30});
    }

    // The computed values are handed back through energyHistory; the return value is always 0.
    public final int computeFrame(int palette, int kind, int index, int tick) {
        Building.flagsOut = 0;
        Building.offsetOut = 0;
        Building.frameOut = 0;
        Building.paletteOut = palette;
        Building.eatTicks = 0;
        // limits[kind][index] is read before any kind check, so index must be valid for that row
        // even when a branch below replaces it.
        Building.eatTicks = limits[kind][index];
        if (kind == 0) {
            Building.paletteOut = palette;
            // For team 1 on a level-4 tile, the frame uses a fixed base of 28 instead of the
            // frameOffsets row.
            if (this.team == 1 && this.getTile().level == 4) {
                Building.frameOut = dirSpriteIndex[this.facing2] + 28;
            } else {
                // frameOffsets is indexed by team, so team must be 0 or 1.
                Building.frameOut = frameOffsets[kind][this.team] + dirSpriteIndex[this.facing2];
            }
            if (this.itemCode != 0) {
                // A held item (itemCode != 0) switches to row 10 of frameOffsets, overriding the
                // frame chosen just above.
                Building.frameOut = frameOffsets[10][this.team] + dirSpriteIndex[this.facing2];
                if (this.getDirection() > 0 && this.team == 0) {
                    // With an item held, a positive direction and team 0, the caller's index is
                    // replaced by a four-step cycle driven by tick. If perStep came out as 5, tick
                    // 23 gives 23 % 20 / 5 = 3. The replaced index is also what is stored in
                    // energyHistory[5].
                    final int perStep = (int) MathUtil.interpolate(this.getSprite().skillBonus[1], 0.0f, 1000.0f, frameTimings[0][0], frameTimings[1][0]);
                    index = tick % (perStep * 4) / perStep;
                    Building.eatTicks = limits[0][index];
                }
            }
        } else {
            Building.paletteOut = palette;
            if (this.team != 0 || kind != 3) {
                if (kind == 4 || kind == 8 || kind == 12) {
                    Building.frameOut = frameOffsets[kind][this.team];
                }
                else if (kind == 6 || kind == 7) {
                    // For kinds 6 and 7, steps 0, 1, 2 and the last step of frameTable[6] use the
                    // base frame. Every other step uses base + 1.
                    if (index != 0 && index != 1 && index != 2 && index != frameTable[6].length - 1) {
                        Building.frameOut = frameOffsets[kind][this.team] + 1;
                    }
                    else {
                        Building.frameOut = frameOffsets[kind][this.team];
                    }
                }
                else {
                    Building.frameOut = frameOffsets[kind][this.team] + dirSpriteIndex[this.facing2];
                }
            }
            else {
                Building.frameOut = frameOffsets[kind][this.team] + dirSpriteIndex[this.facing2];
            }
            if (kind == 4) {
                // A level of 0 gives an offset of 2, and level 2 gives 0.
                Building.offsetOut = 2 - this.level;
            }
        }
        this.energyHistory[0] = Building.flagsOut;
        this.energyHistory[1] = Building.offsetOut;
        this.energyHistory[2] = Building.frameOut;
        this.energyHistory[3] = Building.paletteOut;
        this.energyHistory[4] = Building.eatTicks;
        this.energyHistory[5] = index;
        return 0;
    }

    public final void clearCommands() {
        this.commandQueue.removeAllElements();
        // An animIndex of -1 is left unchanged, and any other value is reset to 0.
        if (this.animIndex != -1) {
            this.animIndex = 0;
        }
    }

    public final void enqueueCommand(final int n) {
        this.addTrail(new int[]{0, n, 0});
    }

    public final void addRecord(final int n, final int n2, final int n3, final int n4, final int n5) {
        // The fourth argument is stored negated, and the stored order is n, -n4, n2, n3, n5.
        this.effects.addElement(new int[] { n, -n4, n2, n3, n5 });
    }

    public final void applyAction(final int n, final Tenant tenant) {
        // cooldowns[0] selects the case: 0 does nothing past the reset, 1 places curPos at the
        // tenant's first linked cell, and 2 starts action 5. cooldowns[2] selects the side, 0 or
        // otherwise.
        this.cooldowns[0] = n;
        this.cooldowns[1] = 0;
        if (this.cooldowns[0] != 0) {
            if (this.cooldowns[0] == 1) {
                final int[] pos = tenant.linkedCells[0].pos;
                MapView.posToScreen(MapView2.tileData[pos[1]][pos[0]], this.curPos);
                // The point is placed 8 pixels inside the left or right edge of the tile at a
                // fixed height of 7.
                this.curPos.z = 7.0f;
                if (this.cooldowns[2] == 0) {
                    final ralrarex.android.graphics.geom.Point3 curPos = this.curPos;
                    curPos.x += 8.0f;
                }
                else {
                    final ralrarex.android.graphics.geom.Point3 curPos2 = this.curPos;
                    curPos2.x += MapView.tileWidth - 8;
                }
                this.cooldowns[3] = 0;
            }
            else if (this.cooldowns[0] == 2) {
                this.setAction(5, 0);
                if (this.cooldowns[2] == 0) {
                    this.facing2 = 1;
                }
                else {
                    this.facing2 = 2;
                }
                // The partner is taken from the opposite side's slot of tenant.excluded, and -1
                // there means no partner.
                if (tenant.excluded[1 - this.cooldowns[2]] != -1) {
                    Building building = null;
                    for (int i = 0; i < Building.world2.humans.size(); ++i) {
                        final Building building2 = (Building)Building.world2.humans.elementAt(i);
                        if (building2.unitId == tenant.excluded[1 - this.cooldowns[2]]) {
                            building = building2;
                            break;
                        }
                    }
                    int actionStep = 0;
                    // When no human with that unitId is found, the partner step counts as 0, so
                    // this building starts at n2 / 2.
                    if (building != null) {
                        actionStep = building.actionStep;
                    }
                    // Start half a cycle away from the partner's animation step.
                    final int n2 = Building.frameTable[5][Building.frameTable[5].length - 1];
                    // For n2 = 40 and a partner step of 10, this gives (20 + 10) % 40 = 30. n2
                    // must not be 0.
                    this.actionStep = (n2 / 2 + actionStep) % n2;
                }
            }
        }
    }

    public final void initState(final int unitId, final int[] array) {
        // The static singletons are refreshed on every call, and all Building instances share
        // them.
        Building.world = GameController.getInstance();
        Building.hud = UiManager.getInstance();
        Building.world2 = GameState.getInstance();
        this.unitId = unitId;
        // array must hold at least four values: team, depth, cost and owner id.
        this.team = array[0];
        this.depth = array[1];
        this.cost = array[2];
        this.ownerId = array[3];
        this.facing = 0;
        this.facing2 = 0;
        this.action = 0;
        this.flags = 0;
        this.moveSpeed = 0;
        this.animTimer = 0;
        // Flag bit 2 is set after flags were zeroed, so it is the only bit set on a fresh
        // building.
        this.flags = ralrarex.android.util.BitUtil.setFlag(this.flags, 2);
        this.mode = MathUtil.randomBelow(100);
        this.timers[0] = 0;
        this.itemCode = 0;
        // A new counters array is allocated, so any reference to the old array no longer sees this
        // building's counters.
        this.counters = new int[2];
        this.expReward = 0;
    }

    public final void setSelection(final Tile tile, final boolean b) {
        final Tenant unit = tile.getUnit();
        this.cooldowns2[0] = tile.pos[0];
        this.cooldowns2[1] = tile.pos[1];
        // cooldowns2 holds tile x, tile y, unit floor, unit slot, and 1 or 0 for b.
        this.cooldowns2[4] = 1;
        if (!b) {
            this.cooldowns2[4] = 0;
        }
        if (unit == null) {
            // -1 in both unit slots marks a tile with no unit.
            this.cooldowns2[2] = -1;
            this.cooldowns2[3] = -1;
        }
        else {
            this.cooldowns2[2] = unit.floor;
            this.cooldowns2[3] = unit.slotIndex;
        }
    }

    /**
     * Reads fields in exactly the order save() writes them and with the same widths, so any field
     * added, removed or reordered must change both methods together.
     */
    public final void load(final InputStream inputStream) throws IOException {
        this.depth = StreamUtil.readShort(inputStream);
        this.unitId = StreamUtil.readInt(inputStream);
        this.team = StreamUtil.readShort(inputStream);
        this.subState = StreamUtil.readShort(inputStream);
        this.facing = StreamUtil.readShort(inputStream);
        this.facing2 = StreamUtil.readShort(inputStream);
        this.action = StreamUtil.readShort(inputStream);
        this.actionStep = StreamUtil.readInt(inputStream);
        this.level = StreamUtil.readShort(inputStream);
        // The Vectors are replaced with new ones, but the fixed arrays below are filled in place.
        // Those arrays must still have the lengths save() used.
        this.commandQueue = new Vector();
        for (short d = StreamUtil.readShort(inputStream), n = 0; n < d; ++n) {
            final int[] array = new int[StreamUtil.readShort(inputStream)];
            for (int i = 0; i < array.length; ++i) {
                array[i] = StreamUtil.readInt(inputStream);
            }
            this.commandQueue.addElement(array);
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
        for (int n2 = 0; n2 < this.cooldowns2.length; ++n2) {
            this.cooldowns2[n2] = StreamUtil.readShort(inputStream);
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
        for (int n5 = 0; n5 < this.animState.length; ++n5) {
            this.animState[n5] = StreamUtil.readInt(inputStream);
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
    }

    public final void save(final OutputStream outputStream) throws IOException {
        // Fields written with writeShort keep only their low 16 bits, so values outside
        // -32768..32767 come back changed after a reload.
        StreamUtil.writeShort(outputStream, (short)this.depth);
        StreamUtil.writeInt(outputStream, this.unitId);
        StreamUtil.writeShort(outputStream, (short)this.team);
        StreamUtil.writeShort(outputStream, (short)this.subState);
        StreamUtil.writeShort(outputStream, (short)this.facing);
        StreamUtil.writeShort(outputStream, (short)this.facing2);
        StreamUtil.writeShort(outputStream, (short)this.action);
        StreamUtil.writeInt(outputStream, this.actionStep);
        StreamUtil.writeShort(outputStream, (short)this.level);
        // Collection sizes are also written as shorts. A list longer than 32767 entries would be
        // read back with a wrong or negative count, and load() would then read too few entries or
        // skip the loop.
        StreamUtil.writeShort(outputStream, (short)this.commandQueue.size());
        for (int i = 0; i < this.commandQueue.size(); ++i) {
            final int[] array = (int[]) this.commandQueue.elementAt(i);
            // Command entries have varying lengths, so each one is prefixed with its own element
            // count. Every element is written as a full int.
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
        for (int n2 = 0; n2 < this.cooldowns2.length; ++n2) {
            StreamUtil.writeShort(outputStream, (short)this.cooldowns2[n2]);
        }
        // Only the first two slots of each hitList, items and history entry are stored, and only
        // the first four of each actionLog entry. Extra slots are lost on reload.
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
        for (int n5 = 0; n5 < this.animState.length; ++n5) {
            StreamUtil.writeInt(outputStream, this.animState[n5]);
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
    }

    static {
        // Row 0 and row 1 of frameTimings supply the two bounds the held-item cycle interpolates
        // between in computeFrame.
        frameTimings = new int[][] { { 8, 16, 24, 32 }, { 3, 6, 9, 12 } };
        // There is one row per kind, and each row gives the base frame for team 0 and for team 1.
        frameOffsets = new int[][] { { 0, 2 }, { 4, 6 }, { 8, 10 }, { 12, 14 }, { 16, 16 }, { 17, 17 }, { 4, 6 }, { 4, 6 }, { 19, 19 }, { 20, 20 }, { 22, 22 }, { 4, 6 }, { 24, 25 }, { 26, 26 }, { 30, 30 }, { 32, 34 } };
        Building.flagsOut = 0;
        Building.offsetOut = 0;
        Building.frameOut = 0;
        Building.paletteOut = 0;
        Building.eatTicks = 0;
        dirSpriteIndex = new int[] { 0, 1, 0, 0 };
    }
}
