/*
 * Holds one campaign parsed from a tab-separated row together with its running progress: four
 * stats, three choice flags, the amount spent and a streak of matching events. applyChoice updates
 * the stats. onEvent counts events from tenants of the target room type and completes the campaign
 * on the third. addSpending adds to both spent and the total of the country at index. The static
 * game and world references are taken from their singletons in reset, so any constructor call sets
 * them for every campaign. load reads exactly what save writes, in the same order.
 */
package app.model;

import app.form.Avatar;
import app.map.Building;
import app.map.GameState;
import app.map.MathUtil;
import app.map.Tenant;
import game.GameController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import ralrarex.android.util.Bits;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

public final class Campaign extends Entity {

    /**
     * Added to stats[2] when the choice at that position of allowed is made; positions 0 to 2
     * match the three choicesMade slots.
     */
    public static final int[] costScale = {10, 5, 2};
    /**
     * Cap for stats[2], indexed by how many choicesMade slots are set; after a valid choice that
     * count is 1 to 3, so the caps reached are 30, 40 or 50.
     */
    public static final int[] steps = {20, 30, 40, 50};
    public int duration;
    public String label;
    public int kind;
    public int[] allowed;
    public int cost;
    public int max;
    public int min;
    public int level;
    public int range;
    public int[][] ranges;
    public int slot;
    public int[][] matrix;
    public int limit;
    public String code;
    public int delay;
    public int[] stats;
    public boolean[] choicesMade;
    public int index;
    public int spent;
    public int[][] options;
    public int[][] prereq;
    public int[][] reward;
    public boolean active;
    /**
     * Count of matching onEvent calls since the campaign last completed; it is saved, and it is
     * cleared by reset and on completion.
     */
    public int streak;
    public int targetKind;
    public static GameController game;
    public static Vector registry;
    public static GameState world;

    public Campaign() {
        reset();
    }

    /**
     * Columns are read strictly in this order; a short row throws ArrayIndexOutOfBoundsException
     * and a non-numeric column throws NumberFormatException. reset runs first so stats and
     * choicesMade exist.
     */
    public Campaign(String row) {
        reset();
        String[] t = StringUtil.split(row, "\t", true, false);
        int i = 0;
        id = Integer.parseInt(t[i++]);
        label = t[i++];
        index = Integer.parseInt(t[i++]);
        kind = Integer.parseInt(t[i++]);
        allowed = StringUtil.splitInts(t[i++], "&");
        duration = Integer.parseInt(t[i++]);
        prereq = Layout.parseMatrix(t[i++]);
        cost = Integer.parseInt(t[i++]);
        options = Layout.parseMatrix(t[i++]);
        min = Integer.parseInt(t[i++]);
        max = Integer.parseInt(t[i++]);
        range = Integer.parseInt(t[i++]);
        ranges = Layout.parseMatrix(t[i++]);
        level = Integer.parseInt(t[i++]);
        targetKind = Integer.parseInt(t[i++]);
        slot = Integer.parseInt(t[i++]);
        matrix = Layout.parseMatrix(t[i++]);
        reward = Layout.parseMatrix(t[i++]);
        delay = Integer.parseInt(t[i++]);
        limit = Integer.parseInt(t[i++]);
        code = t[i++];
        flags = Integer.parseInt(t[i++]);
    }

    /**
     * Replaces stats and choicesMade with fresh zeroed arrays and clears spent and streak; state,
     * timer and dirty are left as they are.
     */
    public void reset() {
        game = GameController.getInstance();
        world = GameState.getInstance();
        stats = new int[4];
        choicesMade = new boolean[3];
        spent = 0;
        streak = 0;
    }

    /**
     * dirty is raised only when leaving phase 0, and the timer restarts on every phase change.
     */
    public void setPhase(int phase) {
        if (state == 0) {
            dirty = true;
        }
        state = phase;
        timer = 0;
    }

    /**
     * stats[3] is recomputed after every call, even for an unknown type, as stats[1] plus
     * stats[2].
     */
    public void applyChoice(int type, int choiceId) {
        int position;
        switch (type) {
            case 0:
                ++stats[0];
                // stats[1] is derived from the count in stats[0] through MathUtil.interpolateInt
                // over 0 to 50 on both sides.
                stats[1] = MathUtil.interpolateInt(stats[0], 0, 50, 0, 50, true);
                break;
            case 1:
                // A choiceId not in allowed leaves position at -1, and this case then changes
                // nothing.
                position = -1;
                int j;
                for (j = 0; j < allowed.length; ++j) {
                    if (allowed[j] == choiceId) {
                        position = j;
                        break;
                    }
                }
                if (position != -1) {
                    choicesMade[position] = true;
                    j = 0;
                    for (int k = 0; k < choicesMade.length; ++k) {
                        if (choicesMade[k]) {
                            ++j;
                        }
                    }
                    // Example: allowed {4,7,9} and choiceId 7 give position 1; with only that slot
                    // set, j is 1 and stats[2] becomes min(stats[2] + 5, 30). Repeating the same
                    // choice keeps j at 1, so the cap stays 30.
                    stats[2] = GameController.minInt(stats[2] + costScale[position], steps[j]);
                }
                break;
            case 2:
                // Types 2 and 3 take 5 and 10 from stats[2] and never let it go below 0.
                stats[2] = GameController.maxInt(stats[2] - 5, 0);
                break;
            case 3:
                stats[2] = GameController.maxInt(stats[2] - 10, 0);
                break;
        }
        stats[3] = stats[1] + stats[2];
    }

    public void onEvent(Tenant building) {
        // Only campaigns with flag 0x0008 react, and only to a tenant whose room type id equals
        // targetKind.
        if (!Bits.has(flags, 0x0008) || building.getRoomType().id != targetKind) {
            return;
        }
        ++streak;
        // The third matching event completes the campaign: the kind 1 humans it owns are removed,
        // the phase and the streak return to 0 and the reward commands run.
        if (streak >= 3) {
            // An Avatar of kind 99 owned by this campaign is added before its humans are removed.
            Avatar avatar = new Avatar(99);
            avatar.owner = this;
            GameController.addAvatar(avatar);
            // Walks backwards so that removeElementAt does not shift unvisited entries past the
            // index.
            for (int i = world.humans.size() - 1; i >= 0; --i) {
                Building b = (Building) world.humans.elementAt(i);
                if (b.team == 1 && b.getCampaign().id == id) {
                    b.detachFromCell();
                    world.humans.removeElementAt(i);
                }
            }
            setPhase(0);
            streak = 0;
            // The worker at slot is looked up before the rewards run and is set to state 1 after
            // them.
            Worker worker = game.workerList[slot];
            game.runRewards(reward, null, null, 0);
            worker.setState(1);
        } else {
            // Streak 1 gives notice 28 and streak 2 gives 29; the id never exceeds 31.
            int msgId = 28 - 1 + streak;
            msgId = GameController.minInt(msgId, 31);
            game.addNotice(msgId, label);
        }
    }

    /**
     * Reads state and streak as shorts and the rest in the order save writes them; stats and
     * choicesMade must already have their lengths of 4 and 3.
     */
    public void load(InputStream in) throws IOException {
        state = StreamUtil.readShort(in);
        timer = StreamUtil.readInt(in);
        dirty = StreamUtil.readBoolean(in);
        for (int i = 0; i < stats.length; ++i) {
            stats[i] = StreamUtil.readInt(in);
        }
        for (int j = 0; j < choicesMade.length; ++j) {
            choicesMade[j] = StreamUtil.readBoolean(in);
        }
        spent = StreamUtil.readInt(in);
        streak = StreamUtil.readShort(in);
    }

    /**
     * state and streak are cast to short, so values beyond the short range do not survive a round
     * trip.
     */
    public void save(OutputStream out) throws IOException {
        StreamUtil.writeShort(out, (short) state);
        StreamUtil.writeInt(out, timer);
        StreamUtil.writeBoolean(out, dirty);
        for (int i = 0; i < stats.length; ++i) {
            StreamUtil.writeInt(out, stats[i]);
        }
        for (int j = 0; j < choicesMade.length; ++j) {
            StreamUtil.writeBoolean(out, choicesMade[j]);
        }
        StreamUtil.writeInt(out, spent);
        StreamUtil.writeShort(out, (short) streak);
    }

    /**
     * Returns to phase 0; with flag 0x0001 the campaign goes straight to phase 2, and the dirty
     * flag that setPhase raised is then cleared.
     */
    public void refresh() {
        state = 0;
        if (Bits.has(flags, 0x0001)) {
            setPhase(2);
            dirty = false;
        }
    }

    /**
     * An index of -1 means no country is charged; otherwise that country's total takes v, capped
     * at 99999 by adjustTotal, while spent itself has no cap.
     */
    public void addSpending(int v) {
        if (index != -1) {
            game.countryList[index].adjustTotal(v);
        }
        spent += v;
    }

    /**
     * Maps spent over 0 to 200 onto a score of 0 to 100 with MathUtil.interpolateInt.
     */
    public int getScore() {
        return MathUtil.interpolateInt(spent, 0, 200, 0, 100, true);
    }
}
