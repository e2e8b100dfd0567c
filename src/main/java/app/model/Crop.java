/*
 * A crop entity built from one tab-separated description row, whose update turns a worker's four
 * experience levels into a skill gain for the crop's skill column. Its state, timer, dirty flag,
 * progress, harvests and ticks round-trip through readState and writeState in one fixed order.
 * Each construction refreshes the shared static game and world handles.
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

public final class Crop extends Entity {
	
	public static Crop defaultInstance;
	public static Crop fallbackInstance;
	public static GameController game;
	public static GameState world;

	/**
	 * Rows are indexed by stat, matching values, and columns by skill, so skill must be 0 to 3;
	 * skill 2 weighs the rows 0.1, 0.1, 0.3 and 0.5, which sum to 1.0.
	 */
	private static final float[][] weights = new float[][] { { 0.5f, 0, 0.1f, 0 }, { 0.5f, 0, 0.1f, 0 }, { 0, 0, 0.3f, 1 }, { 0, 1, 0.5f, 0 } };
	
	// first row: roll thresholds, second row: bonus added for a roll below that threshold
	private static final int[][] bonusTable = new int[][] { { 10, 40, 70, 100, 110 }, { -2, -1, 0, 1, 2 } };

	public int kind;
	public int skill;
	public int maxValue;
	public int ticks;
	public int progress;
	public int growthRate;
	public int stageLimit;
	public int autoTick;
	public int harvests;
	public int stage;
	public int variant;
	public String sprite;
	public String sound;
	private String label;
	private int[] values = new int[4];

	public Crop() {
		init();
	}

	public Crop(String descr) {
		init();

		// Fewer than 13 fields throws ArrayIndexOutOfBoundsException, and a non-numeric number
		// field throws NumberFormatException.
		String[] fields = StringUtil.split(descr, "\t", true, false);

		// id label kind skill maxValue stage stageLimit growthRate variant autoTick sprite sound flags
		id = Integer.parseInt(fields[0]);
		label = fields[1];
		kind = Integer.parseInt(fields[2]);
		skill = Integer.parseInt(fields[3]);
		maxValue = Integer.parseInt(fields[4]);
		stage = Integer.parseInt(fields[5]);
		stageLimit = Integer.parseInt(fields[6]);
		growthRate = Integer.parseInt(fields[7]);
		variant = Integer.parseInt(fields[8]);
		autoTick = Integer.parseInt(fields[9]);
		sprite = fields[10];
		sound = fields[11];
		flags = Integer.parseInt(fields[12]);
	}
	
	

	public final void init() {
		game = GameController.getInstance();
		world = GameState.getInstance();

		progress = 0;
		harvests = 0;
		ticks = 0;
	}

	public final void setState(int s) {
	
		// The old state is tested before it is overwritten, so only a change away from state 0
		// raises dirty.
		if (state == 0) {
			dirty = true;
		}
		
		state = s;
		timer = 0;
	}

	public final void update(Worker worker) {
		worker.cropSkill = worker.effectiveSkill(skill);
		
		for (int i = 0; i < values.length; i++) {
			values[i] = Worker.levelFor(i, worker.experience[i]) * 10;
		}

		float sum = 0;
		float totalSum = 0;
		
		// total weight of all stats for this skill
		for (int i = 0; i < weights.length; i++) {
			totalSum += weights[i][skill];
		}

		for (int i = 0; i < values.length; i++) {
			sum += values[i] * weights[i][skill];
		}

		// With skill 2 and values 50, 50, 30, 20, sum is 5+5+9+10 = 29 and the average is 29.
		int avgSkill = (int) (sum / totalSum);
		// The 0–100 average goes to interpolateInt with a target range from 30% of maxValue up to
		// maxValue.
		avgSkill = MathUtil.interpolateInt(avgSkill, 0, 100, maxValue * 3 / 10, maxValue, true);
		// randomBelow gets the last threshold, 110; a roll of 5 adds -2, 55 adds 0 and 105 adds
		// +2.
		int roll = MathUtil.randomBelow(bonusTable[0][bonusTable[0].length - 1]);
		for (int i = 0; i < bonusTable[0].length; i++) {
			if (roll < bonusTable[0][i]) {
				avgSkill += bonusTable[1][i];
				break;
			}
		}
		// Floors the gain at 30% of maxValue with integer division, so a maxValue of 25 gives 7.
		avgSkill = GameController.maxInt(avgSkill, maxValue * 3 / 10);
		worker.addSkill(skill, avgSkill);
	}

	/**
	 * Loads/saves state from/to a data stream.
	 */
	public final void readState(InputStream ds) throws IOException {
		// Fields must be read in exactly the order and widths writeState uses.
		state = StreamUtil.readShort(ds);
		timer = StreamUtil.readInt(ds);
		dirty = StreamUtil.readBoolean(ds);
		progress = StreamUtil.readInt(ds);
		harvests = StreamUtil.readShort(ds);
		ticks = StreamUtil.readShort(ds);
	}

	public final void writeState(OutputStream ds) throws IOException {

		StreamUtil.writeShort(ds, (short) state);
		StreamUtil.writeInt(ds, timer);
		StreamUtil.writeBoolean(ds, dirty);
		StreamUtil.writeInt(ds, progress);
		StreamUtil.writeShort(ds, (short) harvests);
		StreamUtil.writeShort(ds, (short) ticks);
	}

	public final void reset() {
		state = 0;

		// setState raises dirty when it leaves state 0, so dirty is cleared right after it;
		// autoTick then counts one tick without changing state.
		if (Bits.has(flags, 1)) {
			setState(1);
			dirty = false;
			if (autoTick == 1) {
				tick();
			}
		}
	}

	public final void tick() {
		ticks++;

		if (state == 0) {
			setState(1);
		}
	}

	public final String getLabel() {
		// some kinds fill the variant's label into their own label
		String returnStr = label;

		// Kinds 7, 8 and 9 take the label of their guest group.
		if (kind == 7 || kind == 8 || kind == 9) {
			// variant indexes game.customerList, and this crop's label acts as the format pattern.
			returnStr = StringUtil.format(returnStr, game.customerList[variant].label);
		}

		return returnStr;
	}
}
