/*
 * Holds one country parsed from a tab-separated row and its running value, total and counter.
 * value starts at baseValue and adjust caps it at 100. total starts at baseLimit and is raised by
 * adjustTotal, which Campaign.addSpending calls, up to a cap of 99999. lookup reads the parsed
 * table by a type column, and getIconIndex combines getMode with a world effect total. load and
 * save carry state, timer, dirty, value, total and counter in one fixed order.
 */
package app.model;

import app.map.GameState;
import game.GameController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.util.Bits;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

public final class Country extends Entity {

    public static final String[] choices = {"国交", "ハート"};
    public static final String[] categories = {"工芸品", "経営"};

    public String title;
    public int cost;
    public int level;
    public int[] bonus;
    public int baseValue;
    public int baseLimit;
    public int mode;
    public int maxLevel;
    public int[] costs;
    public int[] rewards;
    public int[] effects;
    public int[] ranges;
    public int stage;
    public int rank;
    public int[] tiers;
    public int[] thresholds;
    public int counter;
    public int total;
    public int[][] table;
    public String note;
    private int extra;
    public int value;
    public static GameController game;
    public static GameState world;

    public Country() {
        reset();
    }

    /**
     * reset runs before baseValue and baseLimit are parsed and so sets value and total to 0; the
     * last two lines set them again from the parsed columns.
     */
    public Country(String row) {
        reset();
        String[] t = StringUtil.split(row, "\t", true, false);
        int i = 0;
        id = Integer.parseInt(t[i++]);
        title = t[i++];
        level = Integer.parseInt(t[i++]);
        cost = Integer.parseInt(t[i++]);
        baseValue = Integer.parseInt(t[i++]);
        baseLimit = Integer.parseInt(t[i++]);
        mode = Integer.parseInt(t[i++]);
        maxLevel = Integer.parseInt(t[i++]);
        rank = Integer.parseInt(t[i++]);
        stage = Integer.parseInt(t[i++]);
        extra = Integer.parseInt(t[i++]);
        bonus = new int[2];
        // bonus takes the next two consecutive columns.
        for (int j = 0; j < bonus.length; ++j) {
            bonus[j] = Integer.parseInt(t[i++]);
        }
        tiers = StringUtil.splitInts(t[i++], "&");
        table = Layout.parseMatrix(t[i++]);
        rewards = StringUtil.splitInts(t[i++], "&");
        costs = StringUtil.splitInts(t[i++], "&");
        effects = StringUtil.splitInts(t[i++], "&");
        ranges = StringUtil.splitInts(t[i++], "&");
        thresholds = StringUtil.splitInts(t[i++], "&");
        note = t[i++];
        flags = Integer.parseInt(t[i++]);
        value = baseValue;
        total = baseLimit;
    }

    /**
     * Restores value and total from the base fields, which are 0 for a country built with the
     * no-argument constructor, and clears counter.
     */
    public void reset() {
        game = GameController.getInstance();
        world = GameState.getInstance();
        value = baseValue;
        total = baseLimit;
        counter = 0;
    }

    /**
     * Only the upper bound is enforced, so a negative v can take value below 0.
     */
    public void adjust(int v) {
        value = GameController.minInt(value + v, 100);
    }

    public void load(InputStream in) throws IOException {
        state = StreamUtil.readShort(in);
        timer = StreamUtil.readInt(in);
        dirty = StreamUtil.readBoolean(in);
        // value is written and read as a short, while total and counter use int.
        value = StreamUtil.readShort(in);
        total = StreamUtil.readInt(in);
        counter = StreamUtil.readInt(in);
    }

    public void save(OutputStream out) throws IOException {
        StreamUtil.writeShort(out, (short) state);
        StreamUtil.writeInt(out, timer);
        StreamUtil.writeBoolean(out, dirty);
        StreamUtil.writeShort(out, (short) value);
        StreamUtil.writeInt(out, total);
        StreamUtil.writeInt(out, counter);
    }

    /**
     * Returns to state 0; flag 0x0001 marks the country done at once, with dirty cleared
     * afterwards.
     */
    public void refresh() {
        state = 0;
        if (Bits.has(flags, 0x0001)) {
            markDone();
            dirty = false;
        }
    }

    /**
     * Example: a total of 99990 plus 20 gives 99999.
     */
    public void adjustTotal(int v) {
        total = GameController.minInt(total + v, 99999);
    }

    // Looks up a value in the table rows by their type column (10 or 13)
    public int lookup(int mode) {
        // The first row whose column 1 matches wins: mode 0 returns column 2 of a type 10 row,
        // mode 1 column 2 of a type 13 row, and mode 2 column 3 of a type 13 row. The parameter
        // hides the mode field. No match, an empty table or another mode gives 0. Example: rows
        // {{0,13,5,8}} give 5 for mode 1 and 8 for mode 2.
        int ret = 0;
        for (int i = 0; i < table.length; ++i) {
            final int[] row = table[i];
            switch (mode) {
                case 0:
                    if (row[1] == 10) {
                        return row[2];
                    }
                    break;
                case 1:
                    if (row[1] == 13) {
                        return row[2];
                    }
                    break;
                case 2:
                    if (row[1] == 13) {
                        return row[3];
                    }
            }
        }
        return ret;
    }

    /**
     * dirty is raised only when leaving state 0, and the timer restarts.
     */
    public void markDone() {
        if (state == 0) {
            dirty = true;
        }
        state = 1;
        timer = 0;
    }

    /**
     * Mode 0 starts at 6, mode 1 at 10 and any other mode at 0. For example, mode 1 with
     * effectTotals[15] of 2 gives 12.
     */
    public int getIconIndex() {
        int base = 0;
        switch (getMode()) {
            case 0:
                base = 6;
                break;
            case 1:
                base = 10;
                break;
        }
        // The effect total is added for every mode, including the base of 0.
        return base + world.effectTotals[15];
    }

    /**
     * Mode 1 is reported as 0 until world flag 4096 is set.
     */
    public int getMode() {
        if (mode == 1 && !world.hasFlag(4096)) {
            return 0;
        }
        return mode;
    }
}
