package app.map;

import java.lang.reflect.Array;
import java.util.Vector;

import ralrarex.android.engine.geom.Point3;
import ralrarex.android.util.BitFlags;
import app.model.TenantData;

public final class Building {
	public static int[] colOffsets;
	public static int[][] ranges;
	public static Player world2;
	public int unitId;
	public int mode;
	public int facing2;
	public int action;
	public int flags;
	public Point3 position = new Point3();
	public Point3 curPos = new Point3();
	public int[] animState = new int[6];
	public Vector items = new Vector();
	public Vector history = new Vector();
	public int[] cooldowns = new int[4];
	public int[] timers = new int[4];
	public static int[] baseCosts = {30, 50, 30, 30, 30};
	public static int[][] baseRanges = {{60, 90}, {38, 90}, {30, 90}, {30, 90}, {30, 90}};

	/**
	 * Stores the phase in animState[4] and restarts its counter in animState[5]. A null tenant is
	 * only logged here, and each branch then handles it on its own.
	 */
	private void setPhase(int phase) {
		animState[4] = phase;
		animState[5] = 0;
		Level level = this.currentLevel();
		TenantData tenant = level != null ? level.getTenant() : null;
		if(tenant == null) {
			System.out.println("■Human.java changeBuyPhase() error tenantData == null");
		}

		if(this.animState[4] == 0) {
			this.setAction(0, 0);
			int widthIndex = 0;
			if(tenant != null) {
				// Width minus one picks a row of ranges/colOffsets, so the width must be 1 to 5.
				widthIndex = tenant.width - 1;
			}

			ScreenMath.tileToScreen(MapData.tileData[level.position[1]][level.position[0]], this.curPos);
			// Picks a random x offset between the two ranges bounds for this width.
			this.curPos.x += Geometry.interpolateInt(Geometry.randomBelow(100), 0, 99, ranges[widthIndex][0], ranges[widthIndex][1], true);
			this.curPos.z = ScreenMath.rowGap;
		} else if(this.animState[4] == 1) {
			int roll = this.nextRoll();
			// The same entry goes into both items and history, and animState[1] counts them.
			// Phases 2 and 7 repeat this.
			this.items.addElement(new int[]{tenant.id, roll});
			this.history.addElement(new int[]{tenant.id, roll});
			++this.animState[1];
			this.setAction(1, 0);
			// Waits for the last value in the action's phaseRanges row.
			this.animState[3] = phaseRanges[1][phaseRanges[1].length - 1];
		} else if(this.animState[4] == 2) {
			int roll = this.nextRoll();
			this.items.addElement(new int[]{tenant.id, roll});
			this.history.addElement(new int[]{tenant.id, roll});
			++this.animState[1];
			this.setAction(12, 0);
			this.animState[3] = phaseRanges[12][phaseRanges[12].length - 1] * 2;
		} else if(this.animState[4] == 3) {
			this.setAction(0, 0);
			ScreenMath.tileToScreen(MapData.tileData[level.position[1]][level.position[0]], this.curPos);
			// Maps mode 0..99 across the tenant, keeping 5 px from each edge. With width 2 and
			// cellWidth 40, that is 5..75, and mode 50 lands near 40.
			this.curPos.x += Geometry.interpolateInt(this.mode, 0, 99, 5, tenant.width * ScreenMath.cellWidth - 5, true);
			this.curPos.z = ScreenMath.rowGap;
		} else if(this.animState[4] == 4) {
			// Mode below 50 means the first half of that span, so it picks facing 1.
			if(this.mode < 50) {
				this.facing2 = 1;
			} else {
				this.facing2 = 2;
			}

			this.setAction(0, 0);
			// Bit 2 is set in phases 4 and 7 and cleared only in phase 8.
			this.flags = BitFlags.set(this.flags, 2);
			this.animState[3] = 60;
		} else if(this.animState[4] == 5) {
			this.setAction(0, 0);
			this.curPos.x = this.position.x;
			this.curPos.z = ScreenMath.rowGap / 2;
		} else if(this.animState[4] == 6) {
			this.setAction(0, 0);
			ScreenMath.tileToScreen(MapData.tileData[level.position[1]][level.position[0]], this.curPos);
			this.curPos.x += Geometry.interpolateInt(this.mode, 0, 99, 5, tenant.width * ScreenMath.cellWidth - 5, true);
			this.curPos.z = ScreenMath.rowGap;
		} else if(this.animState[4] == 7) {
			if(this.mode < 50) {
				this.facing2 = 1;
			} else {
				this.facing2 = 2;
			}

			this.setAction(0, 0);
			this.flags = BitFlags.set(this.flags, 2);
			this.animState[3] = 90;
			int roll = this.nextRoll();
			this.items.addElement(new int[]{tenant.id, roll});
			this.history.addElement(new int[]{tenant.id, roll});
			++this.animState[1];
		} else if(this.animState[4] == 8) {
			this.flags = BitFlags.clear(this.flags, 2);
			this.setAction(0, 0);
			this.curPos.x = this.position.x;
			this.curPos.z = ScreenMath.rowGap / 2;
		} else if(this.animState[4] == 9) {
			this.setAction(0, 0);
			int widthIndex = 0;
			if(tenant != null) {
				widthIndex = tenant.width - 1;
			}

			ScreenMath.tileToScreen(MapData.tileData[level.position[1]][level.position[0]], this.curPos);
			// Halfway between the range start and the column offset.
			this.curPos.x += (ranges[widthIndex][0] + colOffsets[widthIndex]) / 2;
			this.curPos.z = ScreenMath.rowGap;
		} else if(this.animState[4] == 10) {
			this.setAction(0, 0);
			int widthIndex = 0;
			if(tenant != null) {
				widthIndex = tenant.width - 1;
			}

			ScreenMath.tileToScreen(MapData.tileData[level.position[1]][level.position[0]], this.curPos);
			this.curPos.x += colOffsets[widthIndex];
			this.curPos.z = ScreenMath.rowGap;
		} else if(this.animState[4] == 11) {
			if(tenant.type == 7) {
				this.setAction(3, 0);
			} else {
				this.setAction(3, 1);
			}

			this.animState[3] = phaseRanges[3][phaseRanges[3].length - 1];
		} else if(this.animState[4] == 12) {
			this.setAction(0, 0);
			int widthIndex = 0;
			if(tenant != null) {
				widthIndex = tenant.width - 1;
			}

			ScreenMath.tileToScreen(MapData.tileData[level.position[1]][level.position[0]], this.curPos);
			this.curPos.x += colOffsets[widthIndex];
			this.curPos.z = ScreenMath.rowGap / 2;
		}

	}

	private void setSlot(int slot) {
		if(slot == -1) {
			this.setAction(0, 0);
		}

		// Also stored when the slot is -1, after the action is reset.
		this.timers[1] = slot;
	}

	// Returns the smallest unit id that no human currently uses.
	public static int firstFreeSerial() {
		// Returns 0 when there are no humans. The loop ends because at most size() ids are taken.
		Vector vec = Player.getInstance().humans;
		int id = 0;
		boolean free = false;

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
		// after ScreenMath.tileWidth is set.
		if(ranges == null) {
			int[] dims = new int[]{baseRanges.length, 2};
			ranges = (int[][])Array.newInstance(int.class, dims);
		}

		if(colOffsets == null) {
			colOffsets = new int[baseCosts.length];
		}

		for(int i = 0; i < baseRanges.length; ++i) {
			// Percent of a building (i+1) tiles wide. With tileWidth 32 and i=1, {38,90} gives
			// about 24 and 58.
			ranges[i][0] = Geometry.interpolateInt(baseRanges[i][0], 0, 100, 0, (i + 1) * ScreenMath.tileWidth, true);
			ranges[i][1] = Geometry.interpolateInt(baseRanges[i][1], 0, 100, 0, (i + 1) * ScreenMath.tileWidth, true);
		}

		for(int i = 0; i < baseCosts.length; ++i) {
			// Percent of one tile. With tileWidth 32, 50 gives 16.
			colOffsets[i] = Geometry.interpolateInt(baseCosts[i], 0, 100, 0, ScreenMath.tileWidth, true);
		}

	}

}
