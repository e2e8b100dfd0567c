/*
 * Holds one product parsed from a tab-separated row, the number of it held and a repair count.
 * addOne, take, takeOne and restore move held, and the first addOne from state 0 marks the product
 * used. randomProduct draws from the static products array with a weight row picked by
 * world.stonesMined. load and save carry state, timer, dirty, held and repairCount in one fixed
 * order.
 */
package app.model;

import app.map.GameState;
import app.map.MathUtil;
import game.GameController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.util.Bits;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

public final class Product extends Entity {

    public static final String[] gradeLabels = {"悪い", "微妙", "普通", "良い", "最高"};
    public static final String[] gradeSymbols = {"×", "△", "", "○", "◎"};
    public static final String[] gradeSymbolsBlank = {"×", "△", "--", "○", "◎"};
    public static final int[] indices = {0, 1, 2, 3, 4, 5, 6, 7};
    public static final String[] attributeNames = {"価格", "魅力", "Pﾊﾟﾜｰ"};
    public static final int[] prices = {5, 15, 25, 40, 60, 80, 100, 125, 150, 200, 250, 250, 250, 250};
    /**
     * One row per stonesMined band and one weight per products index 0 to 7; the rows total 46,
     * 57, 75, 84 and 81.
     */
    public static final int[][] weights = {
        {0, 0, 1, 5, 38, 2, 0, 0},
        {0, 5, 5, 15, 28, 3, 1, 0},
        {2, 10, 15, 25, 17, 4, 2, 0},
        {5, 15, 20, 25, 12, 3, 3, 1},
        {10, 20, 20, 20, 5, 2, 2, 2}};
    public static final int[] thresholds = {20, 40, 60, 80, 100};
    public int marker;
    public int demand;
    public int held;
    public int supply;
    public String name;
    public int stock;
    public int initialHeld;
    public int rarity;
    public int grade;
    public int cost;
    public int repairCount;
    public int power;
    public String description;
    public int[] slotCounts;
    public int price;
    public static GameController game;
    public static GameState world;
    public static Product[] products;
    public static Product selected;
    public int[] requirements;
    public int weight;
    public int size;

    public Product() {
        reset();
    }

    /**
     * Columns are read in this fixed order; slotCounts takes three consecutive columns.
     */
    public Product(String row) {
        reset();
        String[] t = StringUtil.split(row, "\t", true, false);
        int i = 0;
        id = Integer.parseInt(t[i++]);
        name = t[i++];
        cost = Integer.parseInt(t[i++]);
        demand = Integer.parseInt(t[i++]);
        supply = Integer.parseInt(t[i++]);
        price = Integer.parseInt(t[i++]);
        stock = Integer.parseInt(t[i++]);
        initialHeld = Integer.parseInt(t[i++]);
        grade = Integer.parseInt(t[i++]);
        power = Integer.parseInt(t[i++]);
        rarity = Integer.parseInt(t[i++]);
        requirements = StringUtil.splitInts(t[i++], "&");
        slotCounts = new int[3];
        for (int j = 0; j < slotCounts.length; ++j) {
            slotCounts[j] = Integer.parseInt(t[i++]);
        }
        weight = Integer.parseInt(t[i++]);
        size = Integer.parseInt(t[i++]);
        description = t[i++];
        flags = Integer.parseInt(t[i++]);
        // reset() ran before initialHeld was parsed, so held is filled here.
        held = initialHeld;
    }

    /**
     * held is restored from initialHeld and repairCount is cleared; state, timer and dirty are
     * untouched.
     */
    public void reset() {
        game = GameController.getInstance();
        world = GameState.getInstance();
        held = initialHeld;
        repairCount = 0;
    }

    /**
     * held never drops below 0.
     */
    public void take(int v) {
        held = GameController.maxInt(held - v, 0);
    }

    /**
     * Reads back exactly the fields save writes, in the same order.
     */
    public void load(InputStream in) throws IOException {
        state = StreamUtil.readShort(in);
        timer = StreamUtil.readInt(in);
        dirty = StreamUtil.readBoolean(in);
        held = StreamUtil.readInt(in);
        repairCount = StreamUtil.readInt(in);
    }

    /**
     * state is stored as a short, while held and repairCount use int.
     */
    public void save(OutputStream out) throws IOException {
        StreamUtil.writeShort(out, (short) state);
        StreamUtil.writeInt(out, timer);
        StreamUtil.writeBoolean(out, dirty);
        StreamUtil.writeInt(out, held);
        StreamUtil.writeInt(out, repairCount);
    }

    /**
     * Returns to state 0; with flag 0x0001 the product is marked used at once, and dirty is
     * cleared afterwards.
     */
    public void refresh() {
        state = 0;
        if (Bits.has(flags, 0x0001)) {
            markUsed();
            dirty = false;
        }
    }

    public void addOne() {
        // Adds one point up to 999, not up to initialHeld. The first addOne from state 0 marks
        // the product used.
        held = GameController.minInt(held + 1, 999);
        if (state == 0) {
            markUsed();
        }
    }

    public void takeOne() {
        take(1);
    }

    /**
     * Hands back the one point a tenant took when the product became its bonus
     * (Tenant.attachBonus), when the tenant drops it again.
     */
    public void restore() {
        held++;
    }

    // Picks a product by weighted random choice, the weight row chosen by the current seed value
    public static Product randomProduct() {
        int category = 0;
        // A stonesMined below 20 picks row 0, below 40 picks row 1, and so on; 80 and above always falls
        // to the last row. Example: a stonesMined of 45 gives row 2.
        for (int j = 0; j < thresholds.length; ++j) {
            if (world.stonesMined < thresholds[j] || j == thresholds.length - 1) {
                category = j;
                break;
            }
        }
        // Sums the chosen row, for example 75 for row 2.
        int totalWeight = 0;
        for (int j = 0; j < weights[category].length; ++j) {
            totalWeight += weights[category][j];
        }
        int roll = MathUtil.randomBelow(totalWeight);
        // Subtracts each weight from the roll until the roll is below the current weight. Example,
        // row 2 with a roll of 20: 20 is not below 2, leaving 18; 18 is not below 10, leaving 8; 8
        // is below 15, so products[2] is returned.
        for (int j = 0; j < weights[category].length; ++j) {
            if (roll < weights[category][j]) {
                return products[j];
            }
            roll -= weights[category][j];
        }
        // Reached only if the roll is not below the row total; the loop above needs products to
        // have at least eight entries.
        return products[products.length - 1];
    }

    /**
     * dirty is raised only when leaving state 0, and the timer restarts.
     */
    private void markUsed() {
        if (state == 0) {
            dirty = true;
        }
        state = 1;
        timer = 0;
    }
}
