/*
 * Builds records from tab-separated data lines and checks drop goals against shared game
 * statistics. The constructors call init, which caches the controller and state singletons in
 * static fields that isMet and updateStats read. updateStats writes several world.resourceTotals
 * slots, and isMet compares those slots, tenant counts, drop stats or held items with drop.amount.
 * The kind of check is chosen by looking up the drop's itemKind in kinds. readFrom and writeTo
 * persist state, timer, dirty and current in the same order, so each must stay in step with the
 * other.
 */
package app.model;

import app.map.Drop;
import app.map.GameState;
import app.map.Tenant;
import game.GameController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.util.Bits;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

public final class Achievement
	extends
		Entity
{
	public static GameController game;

	public static GameState world;

	public static final String names[] = { "来客数", "顶石", "甩卖", "重建",
			"高度", "月销售额", "职员数", "设施数", "特別设施的建设", "设施的建设",
			"出售石头", "工艺品的制作", "旅游", "销售个体", "升级个体", "发掘品", };

	/**
	 * ids, levels and thresholds are parallel tables of six entries each, and counters takes its
	 * length from thresholds.
	 */
	public static final int ids[] = { 9, 13, 14, 10, 11, 15, };

	public static final int levels[] = { 0, 2, 2, 3, 3, 3, };

	public static final int thresholds[][] = { { 0, 100 }, { 1, 0 },
			{ 2, 130 }, { 3, 100 }, { 4, 100 }, { 5, 100 }, };

	public static int counters[] = new int[thresholds.length];

	public static final String formats[] = { "建设<1>个<0>", "销售给<0><1>次",
			"<0>重新装修<1>次", "石头出售<0>个", "制作<0><1>个", "<0><1>个", };

	public static final String messages[][] = {
			{ "想要建筑<0>呢！", "想要增加<0>呢！", "<0>要是多点就好了", "要是有<0>的话客人就会增加吧" },
			{ "<0>开启买卖!!", "希望<0>更加繁荣" },
			{ "请对<0>进行大改造", "让<0>更加漂亮", "就不能让<0>的质量更好么", "想让<0>的利用更容易。",
					"就不能让<0>变得更好使嘛", "不瞄准排名上的<0>吗？" },
			{ "购买没有用的石头", "购买多余的石头", "购买不需要的石头", "新事业急需",
					"一不注意就把石头摔碎了" },
			{ "想要<0>", "高价收购<0>!", "听说这里有罕见的<0>", "真的做出<0>了嘛!?",
					"有<0>的话请给我", "这里能买得到<0>吗？" },
			{ "想要<0>", "高价收购<0>!", "请把贵重的<0>让给我", "听说你们挖掘到了<0>！",
					"请让给我这里之外都找不到的<0>!" }, };

	public static final String descriptions[][] = {
			{ "<0>组", "<0>组合", "<0>连合", "石油美元公司" },
			{ "石屋", "物流公司", "建设业者", "雕刻工匠" },
			{ "博物馆馆长", "<0>专门业者", "<0>工匠", "骆驼行商人" }, };

	/**
	 * Indexed by Drop.itemKind to choose the branch in isMet. It has one entry per element of
	 * names (16), so an itemKind outside 0..15 throws ArrayIndexOutOfBoundsException.
	 */
	public static final int kinds[] = { 0, 0, 0, 0, 1, 0, 0, 0, 2, 2, 0, 7,
			6, 4, 5, 8, };

	public static final String groups[] = { "金字塔协会", "金字塔协会", "",
			"商人" };

	public Achievement()
	{
		init();
	}

	/**
	 * Expects at least 27 tab-separated columns. Columns 0–11 are fixed fields, 12–14 are
	 * requirements, 15–17 are rewards, 18 is ranges, 19–24 run from min to weight, 25 is label and
	 * 26 is flags. A short line throws ArrayIndexOutOfBoundsException, and a non-numeric column
	 * throws NumberFormatException.
	 */
	public Achievement(String line)
	{
		init();

		final String tokens[] = StringUtil.split(line, "\t", true, false);

		id = Integer.parseInt(tokens[0]);
		name = tokens[1];
		type = Integer.parseInt(tokens[2]);
		category = Integer.parseInt(tokens[3]);
		tier = Integer.parseInt(tokens[4]);
		code = tokens[5];
		cost = Integer.parseInt(tokens[6]);
		duration = Integer.parseInt(tokens[7]);
		slots = Integer.parseInt(tokens[8]);
		bonus = Integer.parseInt(tokens[9]);
		stat = Integer.parseInt(tokens[10]);
		extra = Integer.parseInt(tokens[11]);
		requirements = new int[3];

		int index = 12;

		for(int i = 0; i < requirements.length; i++)
		{
			requirements[i] = Integer.parseInt(tokens[index++]);
		}

		rewards = new int[3];

		for(int i = 0; i < rewards.length; i++)
		{
			rewards[i] = Integer.parseInt(tokens[index++]);
		}

		ranges = Layout.parseMatrix(tokens[index++]);
		min = Integer.parseInt(tokens[index++]);
		max = Integer.parseInt(tokens[index++]);
		step = Integer.parseInt(tokens[index++]);
		limit = Integer.parseInt(tokens[index++]);
		base = Integer.parseInt(tokens[index++]);
		weight = Integer.parseInt(tokens[index++]);
		label = tokens[index++];
		flags = Integer.parseInt(tokens[index++]);
		// init ran while base was still 0, so current is set again now that base has been parsed.
		current = base;
	}

	/**
	 * Kinds 4, 5 and 6 read extraStats slots 0, 1 and 2, while kinds 7 and 8 both compare the held
	 * count of the item in itemSlot. Any other kind returns false.
	 */
	public static boolean isMet(Drop drop)
	{
		final int kind = kinds[drop.itemKind];

		if(kind == 0)
		{
			return world.resourceTotals[drop.itemKind] >= drop.amount;
		}

		if(kind == 1)
		{
			// Kind 1 accepts one less than the amount: with a total of 4 and an amount of 5, the
			// check is 4 + 1 >= 5, so it passes.
			return world.resourceTotals[drop.itemKind] + 1 >= drop.amount;
		}

		if(kind == 2)
		{
			return TenantData.countTenantsOfType(
					game.tenantTypes[drop.itemRef]) >= drop.amount;
		}

		if(kind == 4)
		{
			return drop.extraStats[0] >= drop.amount;
		}

		if(kind == 5)
		{
			return drop.extraStats[1] >= drop.amount;
		}

		if(kind == 6)
		{
			return drop.extraStats[2] >= drop.amount;
		}

		if(kind == 7)
		{
			return game.itemList[drop.itemSlot].held >= drop.amount;
		}

		if(kind == 8)
		{
			return game.itemList[drop.itemSlot].held >= drop.amount;
		}

		return false;
	}

	/**
	 * Refreshes resourceTotals slots 1, 4, 6, 7 and 10 from the block list, the top row, the
	 * workers, the tenants and the stones at hand, so isMet sees current values only after this
	 * runs.
	 */
	public static void updateStats()
	{
		if(world == null || game == null)
		{
			System.out.println("null");
		}

		world.resourceTotals[1] = world.blockList.size();
		world.resourceTotals[4] = GameState.findTopRow();

		int count = 0;

		for(int i = 0; i < game.workerList.length; i++)
		{
			// Only workers whose state is 2 are counted into slot 6.
			if(game.workerList[i].state == 2)
			{
				count++;
			}
		}

		world.resourceTotals[6] = count;
		count = 0;

		// count active rooms whose type is 1
		for(int i = 0; i < world.tenants.size(); i++)
		{
			final Tenant room = (Tenant) world.tenants.elementAt(i);
			final TenantData roomType = room.getRoomType();

			if(room.state == 0)
			{
				continue;
			}

			if(roomType.type == 1)
			{
				count++;
			}
		}

		world.resourceTotals[7] = count;
		world.resourceTotals[10] = world.stonesAtHand();
	}

	public final void init()
	{
		game = GameController.getInstance();
		world = GameState.getInstance();
		current = base;
	}

	/**
	 * dirty is set only when the record leaves state 0 and is never cleared here, while timer
	 * restarts at 0 on every call.
	 */
	public final void setState(int newState)
	{
		if(state == 0)
		{
			dirty = true;
		}

		state = newState;
		timer = 0;
	}

	/**
	 * Reads the same fields in the same order that writeTo writes them: a short, an int, a
	 * boolean, then a short.
	 */
	public final void readFrom(InputStream input) throws IOException
	{
		state = StreamUtil.readShort(input);
		timer = StreamUtil.readInt(input);
		dirty = StreamUtil.readBoolean(input);
		current = StreamUtil.readShort(input);
	}

	public final void writeTo(OutputStream output) throws IOException
	{
		// state and current are narrowed to short, so values outside −32768..32767 wrap; 40000,
		// for example, is saved as −25536.
		StreamUtil.writeShort(output, (short) state);
		StreamUtil.writeInt(output, timer);
		StreamUtil.writeBoolean(output, dirty);
		StreamUtil.writeShort(output, (short) current);
	}

	/**
	 * Without the flag, timer and dirty keep their earlier values and only state returns to 0.
	 */
	public final void reset()
	{
		state = 0;

		if(Bits.has(flags, 1))
		{
			// State was just set to 0, so setState() sets dirty. It is cleared again so a
			// record that starts in state 1 is not marked dirty.
			setState(1);
			dirty = false;
		}
	}

	/**
	 * Filled with three entries only by the parsing constructor, and left null when the
	 * no-argument constructor is used.
	 */
	public int requirements[];

	public int rewards[];

	public int[][] ranges;

	public int min;

	public int max;

	public int step;

	public int limit;

	public int base;

	public int weight;

	public String label;

	public String name;
	public int type;
	public int category;
	public int tier;
	public String code;
	public int cost;
	public int duration;
	public int slots;
	public int bonus;
	public int stat;
	public int extra;
	/**
	 * Starts equal to base and is one of the four persisted fields.
	 */
	public int current;
}
