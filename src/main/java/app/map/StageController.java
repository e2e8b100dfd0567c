/*
 * Runs up to three carpet slots and one ship slot that bring spawned units onto the map, with each
 * slot's data held in parallel arrays indexed by slot. pushSlot records a target cell, and
 * spawnAll places each qualifying vehicle at its start and fills it with new units. update then
 * moves it tick by tick through its modes and releases the riders to world, while draw and
 * drawShip queue its sprites on the controller. writeState and readState save and load the slots,
 * storing riders as positions in world.humans, and relinkEntities turns those back into units once
 * that list is restored. The static drawing helpers reuse the same frame tables at caller-given or
 * fixed screen positions.
 */
package app.map;

import app.model.Campaign;
import app.model.Worker;
import game.GameController;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.ui.Graphics;
import ralrarex.android.util.Bits;
import ralrarex.android.util.StreamUtil;

public final class StageController {
	/**
	 * Riders carried by each of the three carpet slots; every carpet array below is indexed by the
	 * same slot number, 0 to 2.
	 */
	public Vector[] carpetRiders;
	public Point3f[] carpetPos;
	/**
	 * Refreshed from carpetPos at the start of each mode 1 update, so it holds the position from
	 * before this tick's move; the arrival tests compare it with the new position.
	 */
	public Point3f[] carpetTargets;
	/**
	 * Destination set by placeEntity: the cell's tileToPos position shifted 46 right, at the
	 * starting y and z.
	 */
	public Point3f[] carpetHome;
	public boolean[] carpetActive;
	public int[] carpetFace;
	public int[][] carpetCells;
	/**
	 * Tile of the current position, rewritten by update on every tick the slot is active.
	 */
	public int[][] carpetScreen;
	/**
	 * 0 is idle (neither moved nor drawn), 1 travelling and 2 unloading; the ship also uses 3 for
	 * leaving.
	 */
	public int[] carpetMode;
	/**
	 * Counts ticks within a mode; setMode zeroes it on every mode change.
	 */
	public int[] carpetTimer;
	public int[] carpetPhase;
	/**
	 * Next carpet slot that pushSlot writes, cycling 0, 1, 2.
	 */
	public int carpetCursor;
	/**
	 * The ship arrays mirror the carpet ones but hold a single slot.
	 */
	public Vector[] shipRiders;
	public Point3f[] shipPos;
	/**
	 * Copied from shipPos only while shipMode is 1, so in mode 3 it still holds the docked
	 * position.
	 */
	public Point3f[] shipFrom;
	public Point3f[] shipHome;
	public boolean[] shipActive;
	public int[] shipFace;
	public int[][] shipCells;
	public int[][] shipScreen;
	public int[] shipMode;
	public int[] shipTimer;
	public int[] shipPhase;
	public int shipCursor;
	/**
	 * Largest carpet x step per tick, used at a distance of tileWidth or more from home.
	 */
	private final float ascendSpeed = 6.0F;
	/**
	 * Largest carpet y step per tick in phase 2; it is negative, so y decreases.
	 */
	private final float launchVelocity = -3.6F;
	private final int baseX = 0;
	private final int slotGap = 10;
	private final int slotHeight = 8 * 1;
	/**
	 * Largest ship x step per tick in modes 1 and 3.
	 */
	private final float sinkSpeed = 3.5F;
	private final int dropTick = 15;
	private final int returnTick = 100;
	private final int waitTicks = 12;
	private final int modeIdle = 0;
	private final int modeActive = 1;
	private final int modeHold = 2;
	private final int modeDone = 3;
	private static StageController instance = null;
	/**
	 * Advanced by update and read by draw and drawShip to pick animation frames.
	 */
	private int tick;

	/**
	 * Frame thresholds for a 15-tick cycle: remainders 0 to 2 give frame 0, 3 to 5 give frame 1,
	 * and so on up to 12 to 14 for frame 4.
	 */
	private static final int[] steps = { 3, 6, 9, 12, 15 };

	public GameState world;

	/**
	 * Pixel lift of each of the five carpet segments, with one row per frame chosen through steps.
	 */
	private static final int[][] heightTable = {
			{ 4, 3, 4, 5, 4 },
			{ 5, 6, 7, 6, 6 },
			{ 6, 7, 6, 5, 6 },
			{ 6, 5, 5, 4, 4 },
			{ 3, 3, 2, 2, 1 } };

	/**
	 * Each row holds the x offset, the y offset and the customerList index for one figure in
	 * drawSlotPanel.
	 */
	private static final int[][] slotOffsets = {
			{ -15, -8, 1 },
			{ 0, -12, 2 },
			{ 0, -4, 3 },
			{ 15, -12, 4 },
			{ 15, -4, 5 } };

	/**
	 * Offset of the upper ship sprite for side 0 and for side 1.
	 */
	private static final int[][] iconOffsets = { { -2, -14 }, { 2, -14 } };

	/**
	 * Vertical bob per frame, indexed by the frame chosen through frameTicks.
	 */
	private static final int[] bobOffsets = { 0, -1, -2, -2, -1 };

	/**
	 * Frame thresholds for a 55-tick cycle, eleven ticks per frame.
	 */
	private static final int[] frameTicks = { 11, 22, 33, 44, 55 };

	/**
	 * Per-frame flag passed to the base sprite: frames 0 to 2 use 1 and frames 3 and 4 use 0.
	 */
	public static final int[] faceFlags = { 1, 1, 1, 0, 0 };

	/**
	 * Rider offsets for a ship facing side 0; rightArcOffsets holds the same offsets mirrored in x
	 * for side 1.
	 */
	private static final int[][] leftArcOffsets = { { -26, -20 }, { -12, -10 }, { 1, -10 } };

	private static final int[][] rightArcOffsets = { { 26, -20 }, { 12, -10 }, { -1, -10 } };

	/**
	 * Static scratch buffer that draw and drawShip fill through posToScreenCoords and read right
	 * after.
	 */
	private static int[] tmpScreen = new int[2];

	public static final String[] labels = { "魔法のじゅうたん", "船" };

	/**
	 * Rider positions in world.humans, read by readState and kept until relinkEntities turns them
	 * back into units.
	 */
	private int[][] savedCarpets;
	private int[][] savedShips;
	public GameController controller;

	public StageController() {
		initialize();
	}

	/**
	 * Uses y, not x, as the animation tick: y of 30 gives remainder 30, so frame 2 (the first
	 * threshold above it is 33) and bob -2, which is also the return value. Only x moves the
	 * sprites; the vertical base is fixed at 127.
	 */
	public static int drawIcon(Graphics canvas, int x, int y) {
		GameController ctrl = GameController.getInstance();
		// pick the animation frame for the given tick
		int t = y % frameTicks[frameTicks.length - 1];
		int i = 0;
		while (i < frameTicks.length) {
			if (t < frameTicks[i]) break;
			i++;
		}
		// The remainder is always below 55, so the loop stops before the end and this reset to
		// frame 0 is only a fallback.
		if (i >= frameTicks.length) i = 0;
		GameController.drawImageSprites(canvas, x, bobOffsets[i] + 127, ctrl.backgroundSheet.sprites[28],
				ctrl.backgroundSheet.images[64], 0);
		GameController.drawImageSprites(canvas, x + 32 + 4, bobOffsets[i] + 127 - 5 - 5, ctrl.backgroundSheet.sprites[28],
				ctrl.backgroundSheet.images[65], 1);
		GameController.drawImageSprites(canvas, x, 127, ctrl.backgroundSheet.sprites[30], ctrl.backgroundSheet.images[66], faceFlags[i]);
		return bobOffsets[i];
	}

	/**
	 * Created on first use. The constructor needs GameController and GameState instances to exist.
	 */
	public static StageController getInstance() {
		if (instance == null) {
			instance = new StageController();
		}
		return instance;
	}

	/**
	 * kind 0 is a carpet and 1 the ship; any other kind changes nothing. Zeroing the timer lets
	 * each mode count its own ticks from 1.
	 */
	private void setMode(int kind, int value, int index) {
		if (kind == 0) {
			carpetMode[index] = value;
			carpetTimer[index] = 0;
		} else if (kind == 1) {
			shipMode[index] = value;
			shipTimer[index] = 0;
		}
	}

	/**
	 * Resets a slot to travel toward its cell: start position, mode 1, phase 0 and a home beside
	 * the cell. It reads the cells that pushSlot stored, and spawnAll is its caller.
	 */
	private void placeEntity(int kind, int cellX, int cellY, int index) {
		float zero =0f;
		if (kind == 0) {
			// Flip 1 starts the carpet at the grid's right edge (column count times tileWidth) and
			// flip 0 at x 0; the same value becomes carpetFace.
			int flip = MathUtil.randomBelow(2);
			float startX = flip == 1 ? controller.tileGrid[0].length * MapView.tileWidth : zero;
			carpetPos[index].set(startX, (cellY + 0) * MapView.tileHeight + 15, MapView.rowGap);
			carpetCells[index][0] = cellX;
			carpetCells[index][1] = cellY;
			setMode(0, 1, index);
			carpetPhase[index] = 0;
			// tileToPos fills the existing carpetHome point; its y and z are then overwritten with
			// the start values, so phase 0 moves along x alone.
			MapView.tileToPos(new int[] { carpetCells[index][0], carpetCells[index][1] }, carpetHome[index]);
			carpetHome[index].x += 46.0F;
			carpetHome[index].y = carpetPos[index].y;
			carpetHome[index].z = carpetPos[index].z;
			carpetFace[index] = flip;
		} else if (kind == 1) {
			// The ship always starts five tiles left of x 0, at z 0, and its home lies 172 left of
			// its cell's position.
			float startX = MapView.tileWidth * -5;
			shipPos[index].set(startX, MapView.tileHeight * cellY, zero);
			shipCells[index][0] = cellX;
			shipCells[index][1] = cellY;
			setMode(kind, 1, index);
			shipPhase[index] = 0;
			MapView.tileToPos(new int[] { shipCells[index][0], shipCells[index][1] }, shipHome[index]);
			shipHome[index].x += -172.0F;
			shipHome[index].y = shipPos[index].y;
			shipHome[index].z = shipPos[index].z;
			shipFace[index] = 0;
		}
	}

	/**
	 * x serves only as the animation tick; the panel itself is drawn at fixed positions starting
	 * at x 100 over a base y of 131. With x of 7, the remainder in the 15-tick cycle is 7, which
	 * picks heightTable row 2.
	 */
	public static void drawSlotPanel(Graphics canvas, int x) {
		GameController ctrl = GameController.getInstance();
		int[] thresholds = GameController.layerDepths;
		int t = x % steps[steps.length - 1];
		int i = 0;
		while (i < steps.length) {
			if (t < steps[i]) break;
			i++;
		}
		if (i >= steps.length) i = 0;
		int px;
		int py;
		int flag;
		for (int j = 0; j < heightTable[0].length; j++) {
			// The first segment gets flag 0, the last gets flag 2 and the three between them get
			// flag 1.
			flag = 1;
			if (j == 0) {
				flag = 0;
			} else if (j == heightTable[0].length - 1) {
				flag = 2;
			}
			GameController.drawImageSprites(canvas, 100+j*10, 131 - heightTable[i][j], ctrl.spriteSheet.sprites[53], ctrl.spriteSheet.images[214], flag);
		}
		for (int j = 0; j < 5; j++) {
			// The third column of slotOffsets is the customerList index, 1 to 5.
			Campaign customer = ctrl.customerList[slotOffsets[j][2]];
			// interpolateInt is given the -25..25 offset range and columns 0 to 4, so each figure
			// takes the lift of the segment under its x offset.
			int column = MathUtil.interpolateInt(slotOffsets[j][0], -25, 25, 0, heightTable[0].length - 1, true);
			px = (slotOffsets[j][0]) + 120;
			py = (131 - heightTable[i][column]) + (slotOffsets[j][1]);
			// The tick x also goes to setDrawParams, so the figures animate with the panel.
			GameState.setDrawParams(0, customer.id, 0, 2, x, 1);
			GameState.drawAt(canvas, px, py);
		}
	}

	/**
	 * cx is the animation tick and cy picks the mirrored side. flag 0 draws customerList 1 to 3
	 * on the arc; flag 1 draws workerList[value] alone, moved 52 right on side 1.
	 */
	public static void drawSlotBody(Graphics canvas, int x, int y, int cx, int cy, int flag, int value) {
		GameController ctrl = GameController.getInstance();
		// Frame selection works as in drawIcon, over the 55-tick cycle.
		int t = cx % frameTicks[frameTicks.length - 1];
		int i = 0;
		while (i < frameTicks.length) {
			if (t < frameTicks[i]) break;
			i++;
		}
		if (i >= frameTicks.length) i = 0;
		int side;
		// Any cy other than 0 gives side 1.
		if (cy == 0) {
			side = 0;
		} else {
			side = 1;
		}
		int bx = x + iconOffsets[side][0];
		int by = (iconOffsets[side][1]) + y;
		// The upper sprite is drawn before the riders and the body after them, followed by the
		// base.
		GameController.drawImageSprites(canvas, bx, bobOffsets[i] + by, ctrl.backgroundSheet.sprites[26], ctrl.backgroundSheet.images[61], side);
		if (flag == 0) {
			for (int k = 0; k < 3; k++) {
				Campaign customer = ctrl.customerList[k + 1];
				int ux = x + leftArcOffsets[k][0];
				int uy = (y + leftArcOffsets[k][1]) + (bobOffsets[i]);
				GameState.setDrawParams(0, customer.id, 0, 2, cx, 1);
				GameState.drawAt(canvas, ux, uy);
			}
		} else if (flag == 1) {
			// value must be a valid workerList index; the worker's tier, not an id, is passed to
			// setDrawParams.
			Worker worker = ctrl.workerList[value];
			int k = x + leftArcOffsets[0][0];
			int ux = cy == 1 ? k + 52 : k;
			int uy = (y + leftArcOffsets[0][1]) + (bobOffsets[i]);
			GameState.setDrawParams(0, worker.tier, 0, 1, cx, 0);
			GameState.drawAt(canvas, ux, uy);
		}
		GameController.drawImageSprites(canvas, x, y + bobOffsets[i], ctrl.backgroundSheet.sprites[25], ctrl.backgroundSheet.images[61], side);
		GameController.drawImageSprites(canvas, x, y, ctrl.backgroundSheet.sprites[29], ctrl.backgroundSheet.images[60], faceFlags[i]);
	}

	/**
	 * Refills a slot's rider list with new units, up to 8 for a carpet or 12 for the ship,
	 * stopping early once findSpawnCell returns null. Each unit is also appended to world.humans.
	 * It returns the rider count, which is 0 when no cell was free or kind is neither 0 nor 1.
	 */
	private int spawnEntities(int kind, int index, int flag) {
		int count = 0;
		if (kind == 0) {
			if (carpetRiders[index].size() > 0) {
				carpetRiders[index].removeAllElements();
			}
			for (int k = 0; k < 8; k++) {
				int[] pos = world.findSpawnCell(2, false);
				if (pos == null) break;
				int id = Building.firstFreeSerial();
				Building unit = GameState.createUnit(id, pos[0], pos[1]);
				// Bit 1 marks the unit as riding; update clears it when the unit is released.
				unit.flags = Bits.set(unit.flags, 1);
				world.humans.addElement(unit);
				carpetRiders[index].addElement(unit);
				// counters[0] is a random x offset from -15 to 15 on the carpet, and counters[1]
				// is a y offset from -4 to -13 chosen by the unit's mode; draw and the release in
				// update both read them.
				unit.counters[0] = MathUtil.interpolateInt(MathUtil.randomBelow(100), 0, 99, -15, 15, true);
				unit.counters[1] = MathUtil.interpolateInt(unit.mode, 0, 99, -4, -13, true);
				// flag is the carpet's face from placeEntity.
				if (flag == 1) {
					unit.ticks = 2;
				} else {
					unit.ticks = 1;
				}
				unit.setAction(0, 1);
			}
			count = carpetRiders[index].size();
		} else if (kind == 1) {
			if (shipRiders[index].size() > 0) {
				shipRiders[index].removeAllElements();
			}
			for (int k = 0; k < 12; k++) {
				int[] pos = world.findSpawnCell(2, false);
				if (pos == null) break;
				int id = Building.firstFreeSerial();
				Building unit = GameState.createUnit(id, pos[0], pos[1]);
				unit.flags = Bits.set(unit.flags, 1);
				world.humans.addElement(unit);
				shipRiders[index].addElement(unit);
				unit.ticks = 2;
				unit.setAction(0, 1);
			}
			count = shipRiders[index].size();
		}
		return count;
	}

	/**
	 * Slots form a ring of three, so the fourth push overwrites the oldest entry. With a single
	 * line entry, shipCursor stays 0 and every push overwrites it.
	 */
	public final void pushSlot(int kind, int[] pos) {
		// Only the active flag and the cell are set here; mode, phase and riders are set later,
		// when spawnAll calls placeEntity and spawnEntities.
		if (kind == 0) {
			carpetActive[carpetCursor] = true;
			carpetCells[carpetCursor][0] = pos[0];
			carpetCells[carpetCursor][1] = pos[1];
			carpetCursor = (carpetCursor + 1) % 3;
		} else if (kind == 1) {
			shipActive[shipCursor] = true;
			shipCells[shipCursor][0] = pos[0];
			shipCells[shipCursor][1] = pos[1];
			shipCursor = (shipCursor + 1) % 1;
		}
	}

	/**
	 * Field order and widths must match writeState exactly. Inactive slots carry only their
	 * boolean, so their savedCarpets entry stays null and their other fields keep whatever they held
	 * before.
	 */
	public final void readState(InputStream stream) throws IOException {
		savedCarpets = new int[3][];
		for (int i = 0; i < 3; i++) {
			carpetActive[i] = StreamUtil.readBoolean(stream);
			if (carpetActive[i]) {
				// Old riders are dropped here; relinkEntities rebuilds the lists from
				// savedCarpets.
				if (carpetRiders[i].size() > 0) {
					carpetRiders[i].removeAllElements();
				}
				// The count includes the -1 entries written for units that were missing from
				// world.humans.
				int count = StreamUtil.readShort(stream);
				savedCarpets[i] = new int[count];
				for (int j = 0; j < count; j++) {
					savedCarpets[i][j] = StreamUtil.readShort(stream);
				}
				// The loaded vectors replace the Point3f objects created in initialize.
				carpetPos[i] = StreamUtil.readPoint(stream);
				carpetTargets[i] = StreamUtil.readPoint(stream);
				carpetHome[i] = StreamUtil.readPoint(stream);
				carpetFace[i] = StreamUtil.readShort(stream);
				carpetScreen[i][0] = StreamUtil.readShort(stream);
				carpetScreen[i][1] = StreamUtil.readShort(stream);
				carpetCells[i][0] = StreamUtil.readShort(stream);
				carpetCells[i][1] = StreamUtil.readShort(stream);
				carpetMode[i] = StreamUtil.readShort(stream);
				carpetTimer[i] = StreamUtil.readInt(stream);
				carpetPhase[i] = StreamUtil.readInt(stream);
			}
		}
		// The cursor is stored once after all three slots, as in writeState.
		carpetCursor = StreamUtil.readShort(stream);
		// The ship section repeats the carpet layout for its single slot.
		savedShips = new int[1][];
		for (int i = 0; i <= 0; i++) {
			shipActive[i] = StreamUtil.readBoolean(stream);
			if (shipActive[i]) {
				if (shipRiders[i].size() > 0) {
					shipRiders[i].removeAllElements();
				}
				int count = StreamUtil.readShort(stream);
				savedShips[i] = new int[count];
				for (int j = 0; j < count; j++) {
					savedShips[i][j] = StreamUtil.readShort(stream);
				}
				shipPos[i] = StreamUtil.readPoint(stream);
				shipFrom[i] = StreamUtil.readPoint(stream);
				shipHome[i] = StreamUtil.readPoint(stream);
				shipFace[i] = StreamUtil.readShort(stream);
				shipScreen[i][0] = StreamUtil.readShort(stream);
				shipScreen[i][1] = StreamUtil.readShort(stream);
				shipCells[i][0] = StreamUtil.readShort(stream);
				shipCells[i][1] = StreamUtil.readShort(stream);
				shipMode[i] = StreamUtil.readShort(stream);
				shipTimer[i] = StreamUtil.readInt(stream);
				shipPhase[i] = StreamUtil.readInt(stream);
			}
		}
		shipCursor = StreamUtil.readShort(stream);
	}

	/**
	 * For each slot it writes the active flag and, if the slot is active, the rider count, each
	 * rider's index in world.humans, three points, face, screen tile, cell, mode, timer and phase;
	 * the cursor follows. Values written as shorts are cast, so they round-trip only within -32768
	 * to 32767.
	 */
	public final void writeState(OutputStream stream) throws IOException {
		for (int i = 0; i < 3; i++) {
			StreamUtil.writeBoolean(stream, carpetActive[i]);
			if (carpetActive[i]) {
				StreamUtil.writeShort(stream, (short) carpetRiders[i].size());
				for (int j = 0; j < carpetRiders[i].size(); j++) {
					Building unit = (Building) carpetRiders[i].elementAt(j);
					// Vector.indexOf gives -1 for a unit that is not in world.humans;
					// relinkEntities skips -1 entries on load.
					StreamUtil.writeShort(stream, (short) world.humans.indexOf(unit));
				}
				StreamUtil.writePoint(stream, carpetPos[i]);
				StreamUtil.writePoint(stream, carpetTargets[i]);
				StreamUtil.writePoint(stream, carpetHome[i]);
				StreamUtil.writeShort(stream, (short) carpetFace[i]);
				StreamUtil.writeShort(stream, (short) carpetScreen[i][0]);
				StreamUtil.writeShort(stream, (short) carpetScreen[i][1]);
				StreamUtil.writeShort(stream, (short) carpetCells[i][0]);
				StreamUtil.writeShort(stream, (short) carpetCells[i][1]);
				StreamUtil.writeShort(stream, (short) carpetMode[i]);
				StreamUtil.writeInt(stream, carpetTimer[i]);
				StreamUtil.writeInt(stream, carpetPhase[i]);
			}
		}
		StreamUtil.writeShort(stream, (short) carpetCursor);
		for (int i = 0; i <= 0; i++) {
			// The loop runs once and indexes slot 0 directly.
			StreamUtil.writeBoolean(stream, shipActive[0]);
			if (shipActive[0]) {
				StreamUtil.writeShort(stream, (short) shipRiders[0].size());
				for (int j = 0; j < shipRiders[0].size(); j++) {
					Building unit = (Building) shipRiders[0].elementAt(j);
					StreamUtil.writeShort(stream, (short) world.humans.indexOf(unit));
				}
				StreamUtil.writePoint(stream, shipPos[0]);
				StreamUtil.writePoint(stream, shipFrom[0]);
				StreamUtil.writePoint(stream, shipHome[0]);
				StreamUtil.writeShort(stream, (short) shipFace[0]);
				StreamUtil.writeShort(stream, (short) shipScreen[0][0]);
				StreamUtil.writeShort(stream, (short) shipScreen[0][1]);
				StreamUtil.writeShort(stream, (short) shipCells[0][0]);
				StreamUtil.writeShort(stream, (short) shipCells[0][1]);
				StreamUtil.writeShort(stream, (short) shipMode[0]);
				StreamUtil.writeInt(stream, shipTimer[0]);
				StreamUtil.writeInt(stream, shipPhase[0]);
			}
		}
		StreamUtil.writeShort(stream, (short) shipCursor);
	}

	/**
	 * Fetches the GameController and GameState singletons, then allocates three carpet slots and
	 * one ship slot, all inactive, with new rider lists and points, and sets both cursors to 0.
	 * Calling it again discards every slot and rider list.
	 */
	public final void initialize() {
		controller = GameController.getInstance();
		world = GameState.getInstance();
		carpetRiders = new Vector[3];
		carpetPos = new Point3f[3];
		carpetTargets = new Point3f[3];
		carpetHome = new Point3f[3];
		carpetActive = new boolean[3];
		carpetFace = new int[3];
		carpetScreen = new int[3][2];
		carpetCells = new int[3][2];
		carpetMode = new int[3];
		carpetTimer = new int[3];
		carpetPhase = new int[3];
		for (int i = 0; i < 3; i++) {
			carpetRiders[i] = new Vector();
			carpetPos[i] = new Point3f();
			carpetTargets[i] = new Point3f();
			carpetHome[i] = new Point3f();
			carpetActive[i] = false;
		}
		carpetCursor = 0;
		shipRiders = new Vector[1];
		shipPos = new Point3f[1];
		shipFrom = new Point3f[1];
		shipHome = new Point3f[1];
		shipActive = new boolean[1];
		shipFace = new int[1];
		shipScreen = new int[1][2];
		shipCells = new int[1][2];
		shipMode = new int[1];
		shipTimer = new int[1];
		shipPhase = new int[1];
		for (int i = 0; i <= 0; i++) {
			shipRiders[0] = new Vector();
			shipPos[0] = new Point3f();
			shipFrom[0] = new Point3f();
			shipHome[0] = new Point3f();
			shipActive[0] = false;
		}
		shipCursor = 0;
	}

	public final void update() {
		// Wraps to 0 instead of overflowing: from Integer.MAX_VALUE - 1, adding 1 gives MAX_VALUE,
		// whose remainder is 0.
		tick = (tick + 1) % Integer.MAX_VALUE;
		for (int i = 0; i < 3; i++) {
			if (carpetActive[i]) {
				if (carpetMode[i] != 0) {
					if (carpetMode[i] == 1) {
						carpetTargets[i].copyFrom(carpetPos[i]);
						if (carpetPhase[i] == 0) {
							// The step comes from interpolate over the remaining x distance, with
							// ascendSpeed given for a distance of tileWidth and 0.6 for zero; the
							// sign is set below.
							float delta = MathUtil.interpolate(Math.abs(carpetPos[i].x - carpetHome[i].x),
									MapView.tileWidth, 0, ascendSpeed, 0.6f);
							// Face 0 while moving toward smaller x and 1 while moving toward
							// larger x.
							if (carpetPos[i].x > carpetHome[i].x) {
								delta = -delta;
								carpetFace[i] = 0;
							} else {
								carpetFace[i] = 1;
							}
							Point3f slot = carpetPos[i];
							slot.x += delta;
							// stop once the home position has been passed
							if ((carpetTargets[i].x - carpetHome[i].x) * (carpetPos[i].x - carpetHome[i].x) <= 0) {
								// The product of the old and new offsets from home is zero or
								// negative once x reaches or crosses home: old x 100, new 94.5 and
								// home 96 give 4 × -1.5 = -6, so x snaps to 96.
								carpetPos[i].x = carpetHome[i].x;
								carpetPhase[i] = 1;
							}
						} else if (carpetPhase[i] == 1) {
							// Waits five ticks at home, then enters mode 2, whose setMode call
							// zeroes the timer again.
							if (++carpetTimer[i] >= 5) {
								carpetTimer[i] = 0;
								carpetFace[i] = 0;
								setMode(0, 2, i);
							}
						} else if (carpetPhase[i] == 2) {
							// Phase 2 moves along y instead, with steps from launchVelocity down
							// to -0.18, and eases z between rowGap/2 at the cell row's y and the
							// home z at the home y.
							float delta = MathUtil.interpolate(Math.abs(carpetPos[i].y - carpetHome[i].y),
									MapView.tileWidth, 0, launchVelocity, -0.17999999F);
							Point3f slot = carpetPos[i];
							slot.y += delta;
							float base = (carpetCells[i][1] + 0) * MapView.tileHeight;
							carpetPos[i].z = MathUtil.interpolate(carpetPos[i].y, base, carpetHome[i].y, MapView.rowGap / 2,
									carpetHome[i].z);
							// Same crossing test as in phase 0, applied to y.
							if ((carpetTargets[i].y - carpetHome[i].y) * (carpetPos[i].y - carpetHome[i].y) <= 0) {
								carpetPos[i].y = carpetHome[i].y;
							}
							// Phase 3 starts only once y equals home exactly, which the snap above
							// ensures after a crossing.
							if (carpetPos[i].y == carpetHome[i].y) {
								carpetPhase[i] = 3;
							}
						} else if (carpetPhase[i] == 3) {
							// After ten ticks the phase returns to 2 and the slot enters mode 2.
							if (++carpetTimer[i] >= 10) {
								carpetTimer[i] = 0;
								carpetPhase[i] = 2;
								carpetFace[i] = 0;
								setMode(0, 2, i);
							}
						}
					} else if (carpetMode[i] == 2) {
						// After 10 ticks in mode 2, all carried units are placed around the slot,
						// released to world and removed from the list, so draw stops rendering
						// them.
						if (++carpetTimer[i] >= 10) {
							// Mode 0 is set first, so from the next tick this slot is neither
							// moved nor drawn, though it stays active.
							setMode(0, 0, i);
							int[] pos = new int[2];
							MapView.posToPixel(carpetPos[i], pos);
							// Effect 7 is placed at the carpet's pixel position.
							controller.addEffect(7, pos[0], pos[1], 0, 0);
							for (int j = 0; j < carpetRiders[i].size(); j++) {
								Building unit = (Building) carpetRiders[i].elementAt(j);
								// Clears the riding bit set in spawnEntities.
								unit.flags = Bits.clear(unit.flags, 1);
								unit.position.x = carpetPos[i].x + unit.counters[0];
								unit.position.y = carpetPos[i].y;
								// counters[1] was drawn from -4..-13, so subtracting it gives a
								// z above the slot's z.
								unit.position.z = carpetPos[i].z - unit.counters[1];
								MapView.posToTile(unit.position, unit.tilePos);
								// curPos starts equal to position; aimPoint keeps that x but takes
								// the top y of the unit's tile row and a z from rowGap to rowGap +
								// 5, chosen by the unit's mode.
								unit.curPos.x = unit.position.x;
								unit.curPos.y = unit.position.y;
								unit.curPos.z = unit.position.z;
								unit.aimPoint.x = unit.position.x;
								unit.aimPoint.y = MapView.tileHeight * unit.tilePos[1];
								unit.aimPoint.z = MathUtil.interpolateInt(unit.mode, 0, 99, MapView.rowGap, MapView.rowGap + 5, true);
								// These calls run in a fixed order: a command value of 1 to 4,
								// startDrop, a second command of 10 to 20 from the unit's mode,
								// resetMove and startReturning, and finally releaseUnit hands the
								// unit back to world.
								unit.enqueueCommand(MathUtil.randomBelow(4) + 1);
								unit.startDrop();
								unit.enqueueCommand(MathUtil.interpolateInt(unit.mode, 0, 99, 0, 10, true) + 10);
								unit.resetMove();
								unit.startReturning();
								world.releaseUnit(unit);
							}
							// Clearing after the loop keeps the indices stable while iterating.
							if (carpetRiders[i].size() > 0) {
								carpetRiders[i].removeAllElements();
							}
							// Dialog 309 is queued only while it has not yet been shown.
							if (!controller.isMessageShown(309)) {
								controller.queueDialog(309, null, null);
							}
						}
					}
				}
				// This runs for every active slot, idle ones included.
				MapView.posToTile(carpetPos[i], carpetScreen[i]);
			}
		}
		for (int i = 0; i <= 0; i++) {
			if (shipActive[0]) {
				if (shipMode[0] != 0) {
					if (shipMode[0] == 1) {
						// shipFrom holds the position from before the move for the crossing test,
						// as carpetTargets does.
						shipFrom[0].copyFrom(shipPos[0]);
						if (shipPhase[0] == 0) {
							// Same approach as the carpet's phase 0, with steps from sinkSpeed
							// down to 0.35.
							float delta = MathUtil.interpolate(Math.abs(shipPos[0].x - shipHome[0].x),
									MapView.tileWidth, 0, sinkSpeed, 0.35f);
							if (shipPos[0].x > shipHome[0].x) {
								delta = -delta;
								shipFace[0] = 0;
							} else {
								shipFace[0] = 1;
							}
							Point3f slot = shipPos[0];
							slot.x += delta;
							if ((shipFrom[0].x - shipHome[0].x) * (shipPos[0].x - shipHome[0].x) <= 0) {
								shipPos[0].x = shipHome[0].x;
								shipPhase[0] = 1;
							}
						} else if (shipPhase[0] == 1) {
							// After five ticks at the dock the ship faces side 1 and enters mode
							// 2.
							if (++shipTimer[0] >= 5) {
								shipFace[0] = 1;
								setMode(1, 2, 0);
							}
						}
					} else if (shipMode[0] == 2) {
						// The equality check makes the release happen once, on the fifteenth tick
						// of mode 2.
						if (++shipTimer[0] == 15) {
							for (int j = 0; j < shipRiders[0].size(); j++) {
								Building unit = (Building) shipRiders[0].elementAt(j);
								unit.flags = Bits.clear(unit.flags, 1);
								// Each unit is placed 116 right of the ship with a z 6 lower,
								// while curPos starts 77 right at the ship's z.
								unit.position.x = shipPos[0].x + 65.0F + 51.0F;
								unit.position.y = shipPos[0].y;
								unit.position.z = shipPos[0].z - 6.0F;
								MapView.posToTile(unit.position, unit.tilePos);
								unit.curPos.x = shipPos[0].x + 26.0F + 51.0F;
								unit.curPos.y = shipPos[0].y;
								unit.curPos.z = shipPos[0].z;
								// Staggers riders by 8 per list position: rider 0 gets 0 and rider
								// 3 gets 24.
								unit.enqueueCommand(j * 8);
								unit.startUnload();
								unit.startReturning();
								world.releaseUnit(unit);
							}
							if (shipRiders[0].size() > 0) {
								shipRiders[0].removeAllElements();
							}
						}
						// At tick 100 the ship enters mode 3 and its home moves back to the start
						// x, five tiles left of 0.
						if (shipTimer[0] >= 100) {
							setMode(1, 3, 0);
							shipPhase[0] = 0;
							shipHome[0].x = MapView.tileWidth * -5;
							shipHome[0].y = shipPos[0].y;
							shipHome[0].z = shipPos[0].z;
						}
					} else if (shipMode[0] == 3) {
						if (shipPhase[0] == 0) {
							// The step size uses the distance to the cell column's x, while the
							// direction and the stop test use the new home.
							float target = shipCells[0][0] * MapView.tileWidth;
							float delta = MathUtil.interpolate(Math.abs(shipPos[0].x - target), MapView.tileWidth, 0, sinkSpeed, 0.35f);
							if (shipPos[0].x > shipHome[0].x) {
								delta = -delta;
								shipFace[0] = 0;
							} else {
								shipFace[0] = 1;
							}
							Point3f slot = shipPos[0];
							slot.x += delta;
							// shipFrom was last copied in mode 1, so it holds the docked x; the
							// product turns zero or negative once the ship passes the new home,
							// which sets mode 0 without snapping x.
							if ((shipFrom[0].x - shipHome[0].x) * (shipPos[0].x - shipHome[0].x) <= 0) {
								setMode(1, 0, 0);
								controller.mapManager.tickMessage();
							}
						}
					}
				}
				MapView.posToTile(shipPos[0], shipScreen[0]);
			}
		}
	}

	/**
	 * For each active carpet not in mode 0, it queues five segments and then the riders through
	 * addSprite, using tick for the frame.
	 */
	public final void draw() {
		for (int i = 0; i < 3; i++) {
			if (carpetActive[i]) {
				if (carpetMode[i] != 0) {
					MapView.posToScreenCoords(carpetPos[i], tmpScreen);
					int x = tmpScreen[0];
					int y = tmpScreen[1];
					// Every segment of one carpet shares this depth: screen y plus layerDepths[8].
					int by = (y) + GameController.layerDepths[8];
					int t = tick % steps[steps.length - 1];
					int frame = 0;
					while (frame < steps.length) {
						if (t < steps[frame]) break;
						frame++;
					}
					if (frame >= steps.length) frame = 0;
					int px;
					int py;
					int flag;
					for (int j = 0; j < heightTable[0].length; j++) {
						flag = 1;
						if (j == 0) {
							flag = 0;
						} else if (j == heightTable[0].length - 1) {
							flag = 2;
						}
						// The five segments lie ten apart, from x - 20 to x + 20, and each is
						// lifted by its heightTable value for the frame.
						px = x - 20 + j*10;
						py = y - heightTable[frame][j];
						controller.addSprite(5, i, by, 214, 53, flag, px, py);
					}
					for (int j = 0; j < carpetRiders[i].size(); j++) {
						Building unit = (Building) carpetRiders[i].elementAt(j);
						// Riders use the same column mapping as drawSlotPanel, so each sits on the
						// segment under its counters[0] offset; with counters[1] from -4 to -13,
						// their depth is 37 to 46 above the segments'.
						int column = MathUtil.interpolateInt(unit.counters[0], -25, 25, 0, heightTable[0].length - 1, true);
						int ux = x + unit.counters[0];
						int uy = (y - heightTable[frame][column]) + (unit.counters[1]);
						int uz = ((unit.counters[1] + y) + GameController.layerDepths[8]) + 50;
						// computeAction runs before each rider is queued.
						unit.computeAction();
						controller.addSprite(8, j, uz, 0, 0, i, ux, uy);
					}
				}
			}
		}
	}

	/**
	 * The ship is drawn 89 right of and 23 below the point from posToScreenCoords. Three layers
	 * are queued at depths y - 10, y and y + 10 over layerDepths[7]; the hull and the upper sprite
	 * bob with the frame, and the base does not.
	 */
	public final void drawShip() {
		for (int i = 0; i <= 0; i++) {
			if (shipActive[0]) {
				if (shipMode[0] != 0) {
					MapView.posToScreenCoords(shipPos[0], tmpScreen);
					int x = tmpScreen[0] + 89;
					int y = tmpScreen[1] + 23;
					int t = tick % frameTicks[frameTicks.length - 1];
					int frame = 0;
					while (frame < frameTicks.length) {
						if (t < frameTicks[frame]) break;
						frame++;
					}
					if (frame >= frameTicks.length) frame = 0;
					int side;
					if (shipFace[0] == 0) {
						side = 0;
					} else {
						side = 1;
					}
					controller.addSprite(3, 0, (GameController.layerDepths[7]) + y, 61, 25, side, x, bobOffsets[frame] + y);
					controller.addSprite(3, 0, (GameController.layerDepths[7]) + y - 10, 61, 26, side, x + iconOffsets[side][0], (iconOffsets[side][1]) + y + bobOffsets[frame]);
					controller.addSprite(3, 0, (GameController.layerDepths[7]) + y + 10, 60, 29, faceFlags[frame], x, y);
					int[][] offsets;
					if (shipFace[0] == 0) {
						offsets = leftArcOffsets;
					} else {
						offsets = rightArcOffsets;
					}
					for (int j = 0; j < 3; j++) {
						// Only the first three units are drawn, since the arc tables have three
						// rows. shipFace picks the mirrored table.
						if (j >= shipRiders[0].size()) break;
						Building unit = (Building) shipRiders[0].elementAt(j);
						int ux = x + offsets[j][0];
						int uy = offsets[j][1] + y;
						// All riders share the depth layerDepths[7] + y - 5, which lies between
						// the upper sprite and the hull.
						int uz = (GameController.layerDepths[7]) + y - 5;
						// Each rider's action is forced to 0 and its ticks to 1 before
						// computeAction, on every draw.
						unit.action = 0;
						unit.ticks = 1;
						unit.computeAction();
						controller.addSprite(9, j, uz, 0, 0, 0, ux, uy + bobOffsets[frame]);
					}
				}
			}
		}
	}

	/**
	 * Each active carpet whose cell holds a tenant of room type 4 with nonzero state is placed and
	 * filled, and a carpet that gets no riders goes idle at once. A carpet whose cell has no such
	 * tenant is switched off together with every other active carpet on that cell. An active ship
	 * is always placed and filled, even when no riders are found.
	 */
	public final void spawnAll() {
		for (int i = 0; i < 3; i++) {
			if (carpetActive[i]) {
				// tileGrid is indexed by row first, so the cell's y comes before its x.
				Tenant room = controller.tileGrid[carpetCells[i][1]][carpetCells[i][0]].getTenant();
				if (room != null && room.getRoomType().type == 4) {
					// With state 0 the slot stays active but is not placed or filled.
					if (room.state != 0) {
						placeEntity(0, carpetCells[i][0], carpetCells[i][1], i);
						if (spawnEntities(0, i, carpetFace[i]) == 0) {
							setMode(0, 0, i);
						}
					}
				} else {
					// deactivate every slot that points at this cell
					int cx = carpetCells[i][0];
					int cy = carpetCells[i][1];
					for (int j = 0; j < 3; j++) {
						if (carpetActive[j] && cx == carpetCells[j][0] && cy == carpetCells[j][1]) {
							carpetActive[j] = false;
						}
					}
				}
			}
		}
		for (int i = 0; i <= 0; i++) {
			if (shipActive[0]) {
				placeEntity(1, shipCells[0][0], shipCells[0][1], 0);
				spawnEntities(1, 0, shipFace[0]);
			}
		}
	}

	/**
	 * Must run after readState and after world.humans holds the same units in the same order as
	 * when writeState ran, because the saved numbers are positions in that list. Entries of -1 are
	 * skipped, and a slot whose savedCarpets entry stayed null gets an empty list.
	 */
	public final void relinkEntities() {
		for (int i = 0; i < 3; i++) {
			// Each list is replaced with a new Vector rather than cleared.
			carpetRiders[i] = new Vector();
			if (savedCarpets[i] != null) {
				for (int j = 0; j < savedCarpets[i].length; j++) {
					if (savedCarpets[i][j] != -1) {
						Building unit = (Building) world.humans.elementAt(savedCarpets[i][j]);
						carpetRiders[i].addElement(unit);
					}
				}
			}
		}
		for (int i = 0; i <= 0; i++) {
			shipRiders[0] = new Vector();
			if (savedShips[0] != null) {
				for (int j = 0; j < savedShips[0].length; j++) {
					if (savedShips[0][j] != -1) {
						Building unit = (Building) world.humans.elementAt(savedShips[0][j]);
						shipRiders[0].addElement(unit);
					}
				}
			}
		}
	}
}
