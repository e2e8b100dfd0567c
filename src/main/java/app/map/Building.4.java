package app.map;

import java.util.Vector;

import app.engine.MapManager;
import app.model.Country;
import app.model.TenantData;
import app.model.TileInfo;
import app.model.Worker;
import game.GameController;
import ralrarex.android.graphics.geom.Point3;
import ralrarex.android.ui.Hud;
import ralrarex.android.util.BitUtil;

public final class Building {
	public static GameController world;
	public static Hud hud;
	public static GameState world2;
	public static int maxEnergy = 40;
	public static Vector meleeTargets = new Vector<>();
	public static Vector priorityTargets = new Vector<>();
	public static Vector eatQueue = new Vector<>();
	public static Vector restQueue = new Vector<>();
	public static Vector buyQueue = new Vector<>();
	public static Vector craftQueue = new Vector<>();
	public static Vector siegeTargets = new Vector<>();
	public static Vector mineQueue = new Vector<>();
	public static Vector freeQueue = new Vector<>();
	/**
	 * Per-tick movement step used by stepToward, indexed by its speed argument, so speed must stay
	 * within 0..5.
	 */
	public static final float[] moodMultipliers = { 2.0F, 2.0F, 4.0F, 1.5F, 0.6F, 0.4F };
	/**
	 * Keep-mode chance range as {value at dayWeight 0, value at dayWeight 100} in percent, one row
	 * per carried item count; from six items on the chance is 0.
	 */
	private static final int[][] chanceRanges = { { 100, 100 }, { 40, 90 }, { 20, 80 }, { 10, 60 }, { 0, 35 },
			{ 0, 10 } };
	/**
	 * Indexed by the timeType passed to tryAddAction, which can be rewritten to 28, so this table
	 * must cover every index in use.
	 */
	public static final int[] actionCosts = { 30, 22, 22, 22, 22, 12, 12, 22, 22, 22, 22, 12, 22, 22, 22, 22, 22, 22,
			22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 12, 22, 22, 22, 22, 22 };

	public int maxHealth;
	public int attackPower;
	public int animTimer;
	public int moveSpeed;
	public int blockCount;
	public int unitId;
	public int team;
	public int mode;
	public int facing2;
	public int action;
	public int actionStep;
	public int level;
	public int flags;
	public int priority;
	public int actionTimer;
	public int[] energyHistory = new int[6];
	public Vector effects = new Vector<>();
	public Vector commandQueue = new Vector<>();
	public Point3 position = new Point3();
	public Point3 velocity = new Point3();
	public Point3 aimPoint = new Point3();
	public Point3 aimPos = new Point3();
	public int[] tilePos = new int[2];
	public int[] screenPos = new int[2];
	public Vector hitList = new Vector<>();
	public Vector actions = new Vector<>();
	public int[] cooldowns2 = new int[5];
	public int[] animState = new int[6];
	public Vector actionLog = new Vector<>();
	public Vector items = new Vector<>();
	public int[] cooldowns = new int[4];
	public int[] timers = new int[4];

	private final void queueMove(int a, int b) {
		int[] cmd = { 2, a, b };
		addTrail(cmd);
	}

	/**
	 * Only rooms with flag 2048 track attached units; every excluded slot that holds this unitId
	 * is reset to -1, including duplicates.
	 */
	private final void detachFromUnit(Tenant unit) {
		if (BitUtil.isSet(unit.getRoomType().flags, 2048)) {
			unit.attachedD.removeElement(this);
			for (int i = 0; i < unit.excluded.length; i++) {
				if (unit.excluded[i] == unitId) {
					unit.excluded[i] = -1;
				}
			}
		}
	}

	/**
	 * Goes to the front of commandQueue, ahead of every command queued earlier.
	 */
	private final void enqueueCommand(int[] cmd) {
		commandQueue.insertElementAt(cmd, 0);
	}

	/**
	 * Clears hitList and actions and zeroes maxHealth and attackPower before planning, even when
	 * no goal is found.
	 */
	private final boolean goToTile(int mode, int[] addr) {
		if (hitList.size() > 0)
			hitList.removeAllElements();

		if (actions.size() > 0)
			actions.removeAllElements();

		maxHealth = 0;
		attackPower = 0;
		boolean result = false;
		MapManager mapManager = Building.world.mapManager;
		MapManager.startFrameTimer();
		// placedObjects is indexed [y][x], so tilePos[1] is the row.
		Campaign start_pos = Building.world.placedObjects[tilePos[1]][tilePos[0]];
		Vector paths = RoutePlanner.getInstance().findRoute(start_pos, 1);
		Campaign goal_pos = null;

		if (paths.size() > 0) {
			if (addr != null) {
				if (addr[0] < 0 || addr[0] >= Building.world.placedObjects[0].length || addr[1] < 0
						|| addr[1] >= Building.world.placedObjects.length)
					return false;

				goal_pos = Building.world.placedObjects[addr[1]][addr[0]];
			}
		} else {
			System.out.println("■Human.java setGoMapchip() 没有此地点 " + "address : "
					+ tilePos[0] + ", " + tilePos[1] + ", goMode = " + mode);
		}

		mapManager = Building.world.mapManager;
		MapManager.stopFrameTimer();
		// A goal is set only when findRoute returned candidates and addr was given; otherwise the
		// result is false.
		if (goal_pos != null) {
			try {
				RoutePlanner finder = RoutePlanner.getInstance();
				finder.applyRoute(this, start_pos, goal_pos, mode);

				if (mode == 4) {
					queueRandomMove();
					if (team == 1 && getTile().level == 4) {
						queueBuild();
					} else {
						queueWander();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Still true when applyRoute throws, because the exception is only printed.
			result = true;
		}
		return result;
	}

	/**
	 * Returns true only once within 0.1 units; dist is at least 0.1 when dividing, so there is no
	 * division by zero.
	 */
	private final boolean stepToward(Point3 end_p, int speed) {
		final float dx = end_p.x - position.x;
		final float dy = end_p.y - position.y;
		final float dz = end_p.z - position.z;
		final float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
		boolean is_arrived = false;
		if (dist < 0.1f) {
			is_arrived = true;
		} else {
			float step = scaleByTerrain(moodMultipliers[speed]);
			// Clamped so the last step lands on the target, e.g. dist 1.5 and step 2 gives a step
			// of 1.5.
			if (step > dist) {
				step = dist;
			}

			// aimPos keeps this tick's displacement, not a target point.
			aimPos.x = step * (end_p.x - position.x) / dist;
			aimPos.y = step * (end_p.y - position.y) / dist;
			aimPos.z = step * (end_p.z - position.z) / dist;

			position.x += aimPos.x;
			position.y += aimPos.y;
			position.z += aimPos.z;
		}
		return is_arrived;
	}

	private final void queueSkill(int a, int b) {
		int[] cmd = { 15, a, b };
		addTrail(cmd);
	}

	private final void setAction(int act, int val) {
		action = act;
		// Any new action restarts at step 0.
		actionStep = 0;

		level = val;

		// For team 0 on action 4, the task room's rentRate replaces val when a task exists.
		if (action == 4 && team == 0) {
			Worker p = getSprite();
			Tenant task = p.getTask();

			if (task != null) {
				level = task.getRoomType().rentRate;
			}
		}
	}

	public static int classifyLevel(int score) {
		// Example: 49 gives 0, 50 to 99 give 1, 100 and up give 2.
		return score < 50 ? 0 : (score < 100 ? 1 : 2);
	}

	private boolean hasUnitAt(int x, int y) {
		Tenant u = Building.world.placedObjects[y][x].getUnit();

		// Matches on variantId against cooldowns2[2] and slotIndex against cooldowns2[3].
		return (u != null && u.state != 0
				&& u.getRoomType().variantId == cooldowns2[2] && u.slotIndex == cooldowns2[3]);
	}

	private final void queueHold(int delay) {
		int[] cmd = { 7, delay };
		addTrail(cmd);
	}

	private final boolean isInRange(int min_x, int max_x) {
		boolean is_arrived = false;
		// Computed before the swap below, so the interpolation follows the argument order while
		// the range test does not.
		velocity.y = MathUtil.interpolate(position.x, tilePos[0] * ScreenMath.D + min_x,
				tilePos[0] * ScreenMath.D + max_x, 0.0F, -7.0F);
		if (min_x > max_x) {
			int middle = max_x;
			max_x = min_x;
			min_x = middle;
		}
		// Inclusive bounds relative to the tile's left edge, tilePos[0] * ScreenMath.D.
		is_arrived = position.x >= tilePos[0] * ScreenMath.D + min_x
				&& position.x <= tilePos[0] * ScreenMath.D + max_x;
		return is_arrived;
	}

	private final boolean executeGoMode(int mode) {
		boolean result = false;
		if (hitList.size() > 0)
			hitList.removeAllElements();

		if (actions.size() > 0)
			actions.removeAllElements();

		maxHealth = 0;
		attackPower = 0;
		MapManager mapManager = Building.world.mapManager;
		MapManager.startFrameTimer();
		Campaign start_pos = Building.world.placedObjects[tilePos[1]][tilePos[0]];
		Campaign goal_pos = null;
		// Mode 5 searches with route mode 2; all other modes use 0.
		int pathMode = mode == 5 ? 2 : 0;
		Vector paths = RoutePlanner.getInstance().findRoute(start_pos, pathMode);

		if (mode == 0) {
			// decides whether to keep the current mode or fall back to mode 1
			boolean keep = false;
			// Once tickCounter reaches tickLimit, mode 0 always falls back to mode 1.
			if (world2.tickCounter < GameState.tickLimit) {
				if (team == 0) {
					// Team 0 keep chance falls with carried items: 100, 60, 30, 10, then 0.
					int p = items.size() == 0 ? 100
							: (items.size() == 1 ? 60
									: (items.size() == 2 ? 30
											: (items.size() == 3 ? 10 : 0)));
					int rnd = MathUtil.randomBelow(100);
					keep = p >= rnd;
				} else if (team == 1) {
					int dayWeight = 0;
					if (team == 1) {
						TileInfo tile = getTile();
						Country dayView = null;
						if (tile.index != -1) {
							dayView = Building.world.roomList[tile.index];
						}
						int baseScore = dayView != null ? dayView.cost : 50;
						// Equals the mean of room cost and health, e.g. cost 80 and health 60 give
						// 70; a tile with no room counts as cost 50.
						dayWeight = (int) ((baseScore * 0.3f + getHealth() * 0.3f) / 0.6f);
						if (BitUtil.isSet(flags, 512)) {
							dayWeight = 100;
						}
					} else if (team == 0) {
						dayWeight = 0;
					}
					// Maps dayWeight 0..100 onto the chanceRanges row for the current item count.
					int sp = items.size() < chanceRanges.length ? MathUtil
							.interpolateInt(dayWeight, 0, 100,
									chanceRanges[items.size()][0],
									chanceRanges[items.size()][1],
									true)
							: 0;
					int rnd = MathUtil.randomBelow(100);

					keep = sp >= rnd;
				}
			}
			if (!keep) {
				mode = 1;
			}
		}
		// A team 0 unit with an active task goes to its task room instead.
		if (mode == 1) {
			if (team == 0) {
				Worker p2 = getSprite();
				if (p2.getTask() != null && p2.getTask().state != 0) {
					mode = 3;
				}
			}
		}

		if (mode == 1) {
			// Filters run from the end so removeElementAt does not skip the next element.
			for (int i = paths.size() - 1; i >= 0; i--) {
				Tenant u = (Tenant) paths.elementAt(i);
				TenantData unitView = u.getRoomType();
				if (u.state == 0 || !BitUtil.isSet(unitView.flags, 1024)) {
					paths.removeElementAt(i);
				}
			}
		} else if (mode == 0) {
			for (int i = paths.size() - 1; i >= 0; i--) {
				Tenant u = (Tenant) paths.elementAt(i);
				if (u.state != 1) {
					paths.removeElementAt(i);
				}
			}
			// While carrying items, drops candidates on later rows, variants already carried, and,
			// once blockCount reaches 2, candidates on the same row.
			if (items.size() != 0) {
				for (int i = paths.size() - 1; i >= 0; i--) {
					Tenant u = (Tenant) paths.elementAt(i);
					TenantData unitView = u.getRoomType();
					if (u.state != 0 && !BitUtil.isSet(unitView.flags, 1024)) {
						if (u.position[1] <= tilePos[1]) {
							boolean inPack = false;
							for (int j = 0; j < items.size(); j++) {
								if (((int[]) items.elementAt(j))[2] == unitView.variantId) {
									inPack = true;
									break;
								}
							}
							if (inPack) {
								paths.removeElementAt(i);
							} else {
								if (blockCount >= 2
										&& u.position[1] == tilePos[1]) {
									paths.removeElementAt(i);
								}
							}
						} else {
							paths.removeElementAt(i);
						}
					}
				}

			}
		} else if (mode == 2) {
			for (int i = paths.size() - 1; i >= 0; i--) {
				Tenant u = (Tenant) paths.elementAt(i);
				TenantData unitView = u.getRoomType();
				if (!BitUtil.isSet(unitView.flags, 2048)) {
					paths.removeElementAt(i);
				}
			}
		} else if (mode == 3) {
			Tenant future = null;
			if (team == 0) {
				Worker p2 = getSprite();
				future = p2.getTask();
			}
			if (future != null) {
				for (int i = paths.size() - 1; i >= 0; i--) {
					Tenant u = (Tenant) paths.elementAt(i);
					TenantData unitView = u.getRoomType();
					if (!BitUtil.isSet(unitView.flags, 4096) || u.slotIndex != future.slotIndex) {
						paths.removeElementAt(i);
					}
				}
			}

		} else if (mode == 4) {
			for (int i = paths.size() - 1; i >= 0; i--) {
				Tenant u = (Tenant) paths.elementAt(i);

				if (u.state == 0) {
					paths.removeElementAt(i);
				}
			}
		} else if (mode == 5) {

			int energy = getDirection();
			for (int i = paths.size() - 1; i >= 0; i--) {
				Tenant u = (Tenant) paths.elementAt(i);

				if (energy > 0) {
					if (!u.needsAttention()) {
						paths.removeElementAt(i);
					}
				} else {
					if (u.hasRatingBoost()) {
						paths.removeElementAt(i);
					}
				}
			}
		} else if (mode == 6) {
			boolean orecart_possible = false;
			for (int i = paths.size() - 1; i >= 0; i--) {
				Tenant u = (Tenant) paths.elementAt(i);
				if (u.state == 0 && u.servedCount < u.capacity) {
					orecart_possible = true;
					break;
				}
			}

			if (orecart_possible) {
				for (int i = paths.size() - 1; i >= 0; i--) {
					Tenant u = (Tenant) paths.elementAt(i);
					if (!(u.hasRatingBoost())) {
						paths.removeElementAt(i);
					}
				}
				// -99 means no target yet; -1 means the cursor cell beats every candidate;
				// Integer.MAX_VALUE stage marks a cell with no known stage.
				int targetIdx = -99, milestone = Integer.MAX_VALUE;
				Campaign tile = Building.world.placedObjects[world2.cursorCell[1]][world2.cursorCell[0]];
				if (tile.stage != Integer.MAX_VALUE && world2.progressValue > 0) {
					milestone = tile.stage;
					targetIdx = -1;
				}
				if (paths.size() > 0) {
					for (int i = paths.size() - 1; i >= 0; i--) {
						Tenant u = (Tenant) paths.elementAt(i);
						for (int j = 0; j < u.linkedCells.length; j++) {
							Campaign t = u.linkedCells[j];
							if (t.stage < milestone) {
								milestone = t.stage;
								targetIdx = i;
							}
						}
					}
				}

				// the cursor cell is closer than every candidate
				if (targetIdx == -1) {
					try {
						RoutePlanner finder = RoutePlanner.getInstance();
						finder.applyRoute(this, start_pos, tile, mode);
					} catch (Exception e) {
						e.printStackTrace();
					}
					result = true;
					return result;
				}
			} else {
				Campaign tile = Building.world.placedObjects[world2.cursorCell[1]][world2.cursorCell[0]];
				if (tile.stage != Integer.MAX_VALUE && world2.progressValue > 0) {

					try {
						RoutePlanner finder = RoutePlanner.getInstance();
						finder.applyRoute(this, start_pos, tile, mode);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					result = true;
					return result;
				}
				// Without a usable cart or cursor target, mode 6 finds nothing.
				paths.removeAllElements();
			}
		} else if (mode == 7) {
			for (int i = paths.size() - 1; i >= 0; i--) {
				Tenant u = (Tenant) paths.elementAt(i);
				if (u.getRoomType().type != 6
						|| u.state == 0) {
					paths.removeElementAt(i);
					continue;
				}

				if (Tenant.hasConflict(u, this)) {
					paths.removeElementAt(i);
				}
			}

			// Keeps the unit away from the type 6 tenant returned by findTargetTenant.
			Tenant n = findTargetTenant();
			if (n != null && n.getRoomType().type == 6) {
				paths.removeElement(n);
			}
		} else if (mode == 8) {
			for (int i = paths.size() - 1; i >= 0; i--) {
				Tenant u = (Tenant) paths.elementAt(i);
				if (u.getRoomType().type != 7) {
					paths.removeElementAt(i);
				}
			}
		}

		// These queues are static and shared by every Building, so they are rebuilt from scratch
		// on each call and hold only this call's candidates.
		if (paths.size() > 0) {
			if (meleeTargets.size() > 0) {
				meleeTargets.removeAllElements();
			}
			if (priorityTargets.size() > 0) {
				priorityTargets.removeAllElements();
			}
			if (eatQueue.size() > 0) {
				eatQueue.removeAllElements();
			}

			if (restQueue.size() > 0) {
				restQueue.removeAllElements();
			}

			if (buyQueue.size() > 0) {
				buyQueue.removeAllElements();
			}

			if (craftQueue.size() > 0) {
				craftQueue.removeAllElements();
			}
			if (siegeTargets.size() > 0) {
				siegeTargets.removeAllElements();
			}
			if (mineQueue.size() > 0) {
				mineQueue.removeAllElements();
			}
			if (freeQueue.size() > 0) {
				freeQueue.removeAllElements();
			}

			for (int i = paths.size() - 1; i >= 0; i--) {
				Tenant u = (Tenant) paths.elementAt(i);
				TenantData unitView = u.getRoomType();
				if (unitView.type == 1) {
					meleeTargets.addElement(u);
					if (u.cleaning == 1) {
						priorityTargets.addElement(u);
					}
				} else if (u.state != 0 && BitUtil.isSet(unitView.flags, 1024)) {
					eatQueue.addElement(u);
				} else if (unitView.type == 2) {
					restQueue.addElement(u);
				} else if (unitView.type == 3) {
					buyQueue.addElement(u);
				} else if (unitView.type == 5) {
					siegeTargets.addElement(u);
				} else if (unitView.type == 6) {
					mineQueue.addElement(u);
				} else if (unitView.type == 7) {
					freeQueue.addElement(u);
				}
				// craftQueue is filled independently of the type buckets, so a tenant can sit in
				// both.
				if (u.state == 0) {
					craftQueue.addElement(u);
				}
			}

			Tenant po5 = null;

			if (mode == 5) {
				int energy = getDirection();
				if (craftQueue.size() > 0 && energy > 0) {
					po5 = (Tenant) craftQueue.elementAt(MathUtil.randomBelow(craftQueue
							.size()));
				} else if (siegeTargets.size() > 0) {
					po5 = (Tenant) siegeTargets.elementAt(MathUtil.randomBelow(siegeTargets
							.size()));
				}
			} else if (meleeTargets.size() > 0) {
				Vector source = null;
				if (priorityTargets.size() > 0) {
					// With the default maxEnergy of 40, priority targets are used about 40% of the
					// time.
					if (MathUtil.randomBelow(100) < maxEnergy) {
						source = priorityTargets;
					} else {
						source = meleeTargets;
					}
				} else {
					source = meleeTargets;
				}

				// weighted random pick by stats[3]
				int totalWeight = 0;
				for (int i = 0; i < source.size(); i++) {
					Tenant p01 = (Tenant) source.elementAt(i);
					totalWeight += p01.stats[3];
				}
				int rawWt = MathUtil.randomBelow(totalWeight);
				for (int i = 0; i < source.size(); i++) {
					po5 = (Tenant) source.elementAt(i);
					if (rawWt < po5.stats[3]) {
						break;
					}
					rawWt = rawWt - po5.stats[3];
					po5 = null;
				}
				// Falls back to the first entry when no weight matched.
				if (po5 == null) {
					po5 = (Tenant) source.elementAt(0);
				}
			} else if (restQueue.size() > 0) {
				// sort by the stage of the first linked cell, nearest first
				for (int k = 0; k < restQueue.size() - 1; k++) {
					for (int x = restQueue.size() - 1; x > k; x--) {
						Tenant base = (Tenant) restQueue.elementAt(k);
						Tenant neighbor = (Tenant) restQueue.elementAt(x);
						if (neighbor.linkedCells[0].stage < base.linkedCells[0].stage) {
							restQueue.setElementAt(neighbor, k);
							restQueue.setElementAt(base, x);
						}
					}
				}

				int k = 0;
				boolean hasEmpty = false;
				while (k < restQueue.size()) {
					Tenant t = (Tenant) restQueue.elementAt(k);

					// Prefers the nearest rest room with fewer than two attached units, else the
					// nearest overall.
					if (t.attachedD.size() < 2) {
						po5 = t;
						hasEmpty = true;
						break;
					}
					k++;
				}
				if (!hasEmpty) {
					po5 = (Tenant) restQueue.elementAt(0);
				}
			} else if (buyQueue.size() > 0) {
				po5 = (Tenant) buyQueue.elementAt(MathUtil.randomBelow(buyQueue.size()));
			} else if (eatQueue.size() > 0 || siegeTargets.size() > 0
					|| mineQueue.size() > 0 || freeQueue.size() > 0) {
				// Bucket priority is eat, then siege, then mine, then free; only the first
				// non-empty one is sorted and used.
				Vector targs = null;
				if (eatQueue.size() > 0) {
					targs = eatQueue;
				} else if (siegeTargets.size() > 0) {
					targs = siegeTargets;
				} else if (mineQueue.size() > 0) {
					targs = mineQueue;
				} else if (freeQueue.size() > 0) {
					targs = freeQueue;
				}

				for (int k = 0; k < targs.size() - 1; k++) {
					for (int x = targs.size() - 1; x > k; x--) {
						Tenant base = (Tenant) targs.elementAt(k);
						Tenant neighbor = (Tenant) targs.elementAt(x);
						if (neighbor.linkedCells[0].stage < base.linkedCells[0].stage) {
							targs.setElementAt(neighbor, k);
							targs.setElementAt(base, x);
						}
					}
				}

				po5 = (Tenant) targs.elementAt(0);
			}
			if (po5 == null) {
				return false;
			}
			Campaign s = null;
			int dx = Integer.MAX_VALUE;
			// The goal is the linked cell with the lowest stage; it stays null if every stage is
			// Integer.MAX_VALUE.
			for (int i = 0; i < po5.linkedCells.length; i++) {
				Campaign t = po5.linkedCells[i];
				if (t.stage < dx) {
					dx = t.stage;
					s = t;
				}
			}
			goal_pos = s;
		} else {
			int energy = getDirection();
			// With no candidates, mode 5 with positive energy plays a fixed command sequence in
			// place and ends routing.
			if (mode == 5 && energy > 0) {
				if (team == 0) {
					getSprite().taskType = 0;
				}
				facing2 = 1;

				pushCommand(30);
				queueMove(3, 2);

				int[] cmd = actionValues[3];
				pushCommand(cmd[cmd.length - 1]);

				queueMove(0, 0);
				clearQueues();
				queueAttack();
				result = true;
				return result;
			}
		}
		mapManager = Building.world.mapManager;
		MapManager.stopFrameTimer();
		if (goal_pos != null) {
			try {
				RoutePlanner finder = RoutePlanner.getInstance();
				finder.applyRoute(this, start_pos, goal_pos, mode);
				Tenant u = goal_pos.getUnit();

				if (u != null && u.state != 0
						&& BitUtil.isSet(u.getRoomType().flags, 1024)) {
					addTrail(new int[] { 20 });
					queueHold();
				} else if (u != null && u.state != 0
						&& BitUtil.isSet(u.getRoomType().flags, 4096)) {
					Worker p = getSprite();
					if (p == null || p.taskType != 5) {
						addTrail(new int[] { 31 });
					}
				}

				// Team 1 units routed to a type 2 room are reset and the call reports false.
				if (u != null && team == 1
						&& u.getRoomType().type == 2) {
					resetState();
					return result = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			result = true;
		}

		return result;
	}

	private final boolean tryAddAction(int timeType, int value) {
		boolean result = false;

		// tileTimes holds chances per thousand for each timeType.
		if (MathUtil.randomBelow(1000) < tileTimes[timeType]) {
			if (team == 1) {

				TileInfo info = getTile();

				// Team 1 units on a tile with flag 8 always use timeType 28.
				if (BitUtil.isSet(info.flags, 8)) {
					timeType = 28;
				}
			}
			// An existing effect of kind 9 or 10 blocks new ones, except for timeTypes 11 and 33.
			if (timeType != 11 && timeType != 33) {
				for (int i = effects.size() - 1; i >= 0; i--) {
					int[] lv = (int[]) effects.elementAt(i);
					if (lv[0] == 9 || lv[0] == 10) {
						return result;
					}
				}
			}
			int dR = MathUtil.randomBelow(dialogLines[timeType].length);
			int tmp = actionCosts[timeType];
			// Stores the value negated, together with the cost and a random line index for this
			// timeType.
			int[] cmd = { 9, -value, tmp, timeType, dR };
			effects.addElement(cmd);
			result = true;
		}
		return result;
	}

	private boolean canUseTile(int type) {
		Campaign tile = Building.world.placedObjects[tilePos[1]][tilePos[0]];
		Tenant u = tile.getUnit();
		// Usable unless the unit here has flag 1024 and the updateAi bit for this type is not set;
		// any type besides 0 and 1 fails then.
		return u == null
				|| !BitUtil.isSet(u.getRoomType().flags, 1024)
				|| (type == 0 ? updateAi(tilePos, 512)
						: type == 1 && updateAi(tilePos, 1024));
	}

	private boolean canUseBuilding(int kind) {
		boolean result = true;
		Campaign tile = Building.world.placedObjects[tilePos[1]][tilePos[0]];
		Tenant u = tile.getUnit();

		// Only units with flag 4096 can make this false; kind 1 also queues action 1 or 2
		// depending on saveState.values[3].
		if (u != null && BitUtil.isSet(u.getRoomType().flags, 4096)) {
			if (kind == 0) {
				if (updateAi(tilePos, 2048)) {
					return result;
				}
			} else if (kind == 1) {
				if (updateAi(tilePos, 4096)) {
					if (Building.world.saveState.values[3] == 0) {
						tryAddAction(1, 0);
						return result;
					}
					tryAddAction(2, 0);
					return result;
				}
			} else if (kind == 2 ? updateAi(tilePos, 8192)
					: kind == 3 ? updateAi(tilePos, 16384)
							: kind == 4 && updateAi(tilePos, 32768)) {
				return result;
			}
			result = false;
		}
		return result;
	}
}
