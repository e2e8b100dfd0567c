/*
 * Turns a ten-column tab-separated line into building fields. Each constructor refreshes the
 * shared static references to the game controller and game state. readFrom and writeTo mirror each
 * other, using a short, an int and a boolean.
 */
package app.model;

import app.map.GameState;
import game.GameController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

/**
 * Record parsed from one tab-separated data line; only the state, timer
 * and dirty flag are saved.
 */

public final class BuildingRecord extends Entity
{
	public static GameController game;

	public static GameState world;

	public static final String labels[] = { "NONE", "施設", "経営計画",
			"工芸品", "\uff77\uff6c\uff6f\uff8c\uff9f\uff7d\uff84\uff70\uff9d", "ハート", "建設許可証", };

	public BuildingRecord()
	{
		initStatics();

	}

	/**
	 * Columns 0–9 are required. A short line throws ArrayIndexOutOfBoundsException, and a
	 * non-numeric column throws NumberFormatException.
	 */
	public BuildingRecord(String line)
	{
		initStatics();

		final String tokens[] = StringUtil.split(line, "\t",	true, false);

		id = Integer.parseInt(tokens[0]);
		name = tokens[1];
		cost = Integer.parseInt(tokens[2]);
		duration = Integer.parseInt(tokens[3]);
		capacity = Integer.parseInt(tokens[4]);
		upkeep = Integer.parseInt(tokens[5]);
		value = Integer.parseInt(tokens[6]);
		rank = Integer.parseInt(tokens[7]);
		notes = tokens[8];
		flags = Integer.parseInt(tokens[9]);
	}

	/**
	 * Runs on every construction and reassigns the shared statics each time.
	 */
	public static void initStatics()
	{
		game = GameController.getInstance();
		world = GameState.getInstance();

	}

	public final void readFrom(InputStream input) throws IOException
	{
		state = StreamUtil.readShort(input);
		timer = StreamUtil.readInt(input);
		dirty = StreamUtil.readBoolean(input);
	}

	public final void writeTo(OutputStream output) throws IOException
	{
		// state is narrowed to short, so values outside the short range wrap.
		StreamUtil.writeShort(output, (short) state);
		StreamUtil.writeInt(output, timer);
		StreamUtil.writeBoolean(output, dirty);
	}

	public int cost;

	public int duration;

	public int capacity;

	public int upkeep;

	public int value;

	public int rank;

	public String notes;
	public String name;

}
