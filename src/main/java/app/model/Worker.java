/*
 * Holds one worker's skills, experience, mood, tools and assigned room, built either blank or from
 * one tab-separated data line. Raw skillValues become effective skills through effectiveSkill,
 * which adds room and world bonuses; these feed skillScore, overallScore, score, rank and
 * buildTable. Experience feeds levelFor, and addExp is where a level change unlocks tools, carry
 * counts and hints through assignRules. A save goes through writeState and readState in one fixed
 * field order, after which restoreRoom must turn the saved tenant index back into a reference. The
 * static game and world references are refreshed by reset, which both constructors call first.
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

import ralrarex.android.util.StreamUtil;

public final class Worker extends Entity {
   /**
    * Shared by every Worker and reassigned on each reset call, so they reflect whatever singletons
    * existed when the last worker was built.
    */
   public static GameController game;
   public static GameState world;
   public static final String[] skillNames;
   public static final String[] jobNames;
   public static final int[] skillCaps;
   public static final int[] levelCosts;
   public static final int[] skillDivisors;
   public static final int levelCount;
   public static final float[] skillWeights;
   public static final String[] flagNames;
   public static final int[] actionTypes;
   public static final int[] actionCodes;
   public static final String[] selfJudgeTexts;
   public static final String[] taskTips;
   public static final String[] priorityNames;
   public static final String[] assignmentNames;
   /**
    * Not final, but skillBonusTable and actionTable copy its entries once in the static block, so
    * later changes to it do not reach those tables.
    */
   public static int[] baseValues;
   public static final int[][] skillBonusTable;
   public static final String[] actionLabels;
   public static final String[] busyActionLabels;
   public static final int[][] actionTable;
   public static final int[] itemIds;
   public static final String[] toolNames;
   public static final String[] carryNames;
   public static final String[] toolCandidates;
   public static final int[][] assignRules;
   public static final String[] guideTexts;
   public static final int[] stepCaps;
   public static final float[][] chanceTable;
   public static final int[][] rewardTable;
   public static final int[] rewardCaps;
   public static final int[] levelScoreCuts;
   public static final int[] expRange;
   private static final int[] statRange;
   public static final int[] fatigueBonus;
   public int toolLevel;
   public int carryCount;
   /**
    * One bit per assignRules row, set by addExp when that row's level is reached; saved as an int,
    * so up to 32 rows fit.
    */
   public int assignedFlags;
   /**
    * Craft slots: [0] product id or -1 before initFrom, [1] reset to 0, [2] a stat in statRange
    * from Building.computeAverage, [3] a value in expRange from the product price.
    */
   public int[] craft;
   public int shift;
   public int mood;
   public int moodDelta;
   public int moodTimer;
   public int moodTarget;
   public int fatigue;
   public int health;
   public int energy;
   public boolean busy;
   public int cropSkill;
   public int taskType;
   public int[] skillValues;
   public int[] experience;
   public int[] skillBonus;
   /**
    * Tenant index read by readState and used only by restoreRoom; -1 means no room.
    */
   private int savedRoomIndex;
   private Tenant room;
   /**
    * Cumulative cut-offs for the random roll in tick; the index of the first cut-off above the
    * roll picks how far the mood target moves.
    */
   private final int[] moodThresholds;
   public String name;
   public int level;
   public int tier;
   public int category;
   /**
    * Copied into skillValues by resetSkills, so its length must not exceed 4.
    */
   public int[] requirements;
   public int priority;
   public int assignedMask;
   /**
    * Lower and upper output bounds for score.
    */
   public int[] range;
   public int cost;
   public int[][] routes;
   public int duration;
   public int[] toolIds;
   public String note;
   /**
    * Grows while mood stays low and shrinks while it stays high, widening the random roll in tick
    * so targets lean back toward the middle.
    */
   private int moodDrift;

   public Worker() {
      this.moodThresholds = new int[]{7, 19, 59, 84, 100};
      this.reset();
   }

   /**
    * Expects at least 16 tab-separated columns in a fixed order; a short line fails with an array
    * index error and a non-numeric column with NumberFormatException.
    */
   public Worker(String line) {
      this.moodThresholds = new int[]{7, 19, 59, 84, 100};
      // reset runs first so the arrays exist and the static references are set before any column
      // is parsed.
      this.reset();
      String[] parts = ralrarex.android.util.StringUtil.split(line, "\t", true, false);
      this.id = Integer.parseInt(parts[0]);
      this.name = parts[1];
      this.level = Integer.parseInt(parts[2]);
      this.tier = Integer.parseInt(parts[3]);
      this.category = Integer.parseInt(parts[4]);
      this.requirements = ralrarex.android.util.StringUtil.splitInts(parts[5], "&");
      this.priority = Integer.parseInt(parts[6]);
      this.assignedMask = Integer.parseInt(parts[7]);
      this.range = new int[2];
      this.range[0] = Integer.parseInt(parts[8]);
      this.range[1] = Integer.parseInt(parts[9]);
      this.cost = Integer.parseInt(parts[10]);
      this.routes = Layout.parseMatrix(parts[11]);
      this.duration = Integer.parseInt(parts[12]);
      this.toolIds = ralrarex.android.util.StringUtil.splitInts(parts[13], "&");
      this.note = parts[14];
      this.flags = Integer.parseInt(parts[15]);
   }

   /**
    * Skill values stay within 0..999, unlike experience, whose caps come from skillCaps.
    */
   private static void addClamped(int index, int amount, int[] arr) {
      arr[index] = GameController.clampInt(arr[index] + amount, 0, 999);
   }

   /**
    * Links both sides; either argument may be null, in which case only the other side is updated.
    */
   public static void assign(Worker worker, Tenant tenant) {
      if (worker != null) {
         worker.room = tenant;
      }

      if (tenant != null) {
         tenant.setContract(worker);
      }

   }

   /**
    * Clears both sides without checking that the tenant was actually this worker's room.
    */
   public static void unassign(Worker worker, Tenant tenant) {
      if (worker != null) {
         worker.room = null;
      }

      if (tenant != null) {
         tenant.setContract(null);
      }

   }

   /**
    * Returns a level from 1 to 10. Example: skill 0 with 900 exp gives step 900/180 = 5; the first
    * cost above 5 is 6 at index 2, so level 3. At a step of 45 or more, the last index is taken,
    * giving level 10.
    */
   public static int levelFor(int idx, int exp) {
      int step = exp / skillDivisors[idx];
      int lvl = 0;

      for(int e = 0; e < levelCosts.length; ++e) {
         if (step < levelCosts[e] || e == levelCosts.length - 1) {
            lvl = e;
            break;
         }
      }

      return lvl + 1;
   }

   /**
    * Maps experience inside the current level's band onto 0..100. Example: skill 0 with 900 exp is
    * level 3, whose band is 3*180 = 540 up to 6*180 = 1080, so the result is about 66.
    */
   public static int progressPercent(int idx, int exp) {
      int div = skillDivisors[idx];
      // Levels above 8 are treated as 8, so the band for levels 9 and 10 is always the one from 28
      // to 36 cost steps.
      int curLvl = levelCosts.length - 1 - 1;
      curLvl = GameController.clampInt(levelFor(idx, exp), 0, curLvl);
      int lo;
      int hi;
      if (curLvl == 1) {
         lo = 0;
         hi = levelCosts[curLvl - 1] * div;
      } else {
         lo = levelCosts[curLvl - 2] * div;
         hi = levelCosts[curLvl - 1] * div;
      }

      return MathUtil.interpolateInt(exp, lo, hi, 0, 100, true);
   }

   /**
    * Maps ids 1..4 to indexes 0..3; any other id gives -1.
    */
   public static int jobIndexOf(int jobId) {
      return jobId == 2 ? 1 : (jobId == 1 ? 0 : (jobId == 3 ? 2 : (jobId == 4 ? 3 : -1)));
   }

   /**
    * Example: mood 85 gives band 0, mood 45 band 2, mood 20 band 3.
    */
   public static int moodBand(int mood) {
      return mood >= 80 ? 0 : (mood >= 60 ? 1 : (mood >= 30 ? 2 : 3));
   }

   /**
    * Swaps bands 0 and 2 and keeps 1; every other value, including 3, gives 3.
    */
   public static int inverseBand(int idx) {
      return idx == 0 ? 2 : (idx == 1 ? 1 : (idx == 2 ? 0 : 3));
   }

   // Half average skill score, half average skill level
   private int overallScore() {
      // Example: skill scores of 800 each and levels of 5 each give (20*100/4)*0.5 + 800*0.5 =
      // 650, on a 100..1000 scale.
      int s = 0;

      for(int i = 0; i < 4; ++i) {
         s += this.skillScore(i);
      }

      int avg = s / 4;
      int levels = 0;

      for(int i = 0; i < 4; ++i) {
         levels += levelFor(i, this.experience[i]);
      }

      return (int)(((float)(levels * 100 / 4) * 0.5F + (float)avg * 0.5F) / 1.0F);
   }

   public final void reset() {
      game = GameController.getInstance();
      world = GameState.getInstance();
      this.room = null;
      this.energy = 0;
      this.taskType = 0;
      this.health = 0;
      this.skillValues = new int[4];
      this.experience = new int[4];
      // Five slots, one more than the four skills, and all five are saved and loaded.
      this.skillBonus = new int[5];
      this.toolLevel = 0;
      // Starts at 1; rows 4..6 of assignRules raise it to 2..4.
      this.carryCount = 1;
      this.assignedFlags = 0;
      this.craft = new int[4];
      // -1 marks that initFrom has not run yet, and ensureCraft checks for it.
      this.craft[0] = -1;
      this.shift = 0;
      this.mood = 50;
      this.moodDelta = 0;
      this.moodTimer = 0;
      this.moodTarget = 0;
      this.fatigue = 0;
   }

   public final void setState(int state) {
      // Only the first move out of state 0 marks the worker dirty; later changes leave the flag
      // alone.
      if (this.state == 0) {
         this.dirty = true;
      }

      this.state = state;
      // Every state change restarts the timer.
      this.timer = 0;
      if (this.state == 2) {
         world.noop();
      }

   }

   public final void addSkill(int idx, int amount) {
      addClamped(idx, amount, this.skillValues);
   }

   /**
    * Example: an average of 500 gives craft[2] = 24 within statRange 16..32, and a price of 5
    * gives craft[3] = 12000 within expRange 8000..16000.
    */
   public final void initFrom(Product product) {
      this.craft[0] = product.id;
      this.craft[1] = 0;
      int eff = Building.computeAverage(this);
      this.craft[2] = MathUtil.interpolateInt(eff, 0, 1000, statRange[0], statRange[1], true);
      this.craft[3] = (int)MathUtil.interpolate(product.price, 0.0F, 10.0F, expRange[0], expRange[1]);
   }

   /**
    * Must read exactly the field order and widths that writeState writes. It fills the arrays that
    * reset created, so their lengths fix how many values are read. The room is not resolved here;
    * restoreRoom must run afterward.
    */
   public final void readState(InputStream in) throws IOException {
      this.state = StreamUtil.readShort(in);
      this.timer = StreamUtil.readInt(in);
      this.dirty = StreamUtil.readBoolean(in);
      this.savedRoomIndex = StreamUtil.readShort(in);
      this.energy = StreamUtil.readByte(in);
      this.taskType = StreamUtil.readByte(in);
      this.health = StreamUtil.readInt(in);

      for(int skill = 0; skill < this.skillValues.length; ++skill) {
         this.skillValues[skill] = StreamUtil.readInt(in);
      }

      for(int skill = 0; skill < this.experience.length; ++skill) {
         this.experience[skill] = StreamUtil.readInt(in);
      }

      for(int bonus = 0; bonus < this.skillBonus.length; ++bonus) {
         this.skillBonus[bonus] = StreamUtil.readInt(in);
      }

      this.toolLevel = StreamUtil.readByte(in);
      this.carryCount = StreamUtil.readByte(in);
      this.assignedFlags = StreamUtil.readInt(in);

      for(int i = 0; i < this.craft.length; ++i) {
         this.craft[i] = StreamUtil.readInt(in);
      }

      this.shift = StreamUtil.readShort(in);
      this.mood = StreamUtil.readShort(in);
      this.moodDelta = StreamUtil.readShort(in);
      this.moodTimer = StreamUtil.readShort(in);
      this.moodTarget = StreamUtil.readShort(in);
      this.fatigue = StreamUtil.readShort(in);
   }

   public final void writeState(OutputStream out) throws IOException {
      StreamUtil.writeShort(out, (short)this.state);
      StreamUtil.writeInt(out, this.timer);
      StreamUtil.writeBoolean(out, this.dirty);
      // -1 is written when there is no room, or when the room is not in tenants. restoreRoom
      // turns this index back into a reference.
      StreamUtil.writeShort(out, (short)(this.room == null ? -1 : world.tenants.indexOf(this.room)));
      // energy, taskType, toolLevel and carryCount are cast to byte and the later fields to short,
      // so values outside those ranges do not survive a round trip.
      StreamUtil.writeByte(out, (byte)this.energy);
      StreamUtil.writeByte(out, (byte)this.taskType);
      StreamUtil.writeInt(out, this.health);

      for(int skill = 0; skill < this.skillValues.length; ++skill) {
         StreamUtil.writeInt(out, this.skillValues[skill]);
      }

      for(int skill = 0; skill < this.experience.length; ++skill) {
         StreamUtil.writeInt(out, this.experience[skill]);
      }

      for(int bonus = 0; bonus < this.skillBonus.length; ++bonus) {
         StreamUtil.writeInt(out, this.skillBonus[bonus]);
      }

      StreamUtil.writeByte(out, (byte)this.toolLevel);
      StreamUtil.writeByte(out, (byte)this.carryCount);
      StreamUtil.writeInt(out, this.assignedFlags);

      for(int i = 0; i < this.craft.length; ++i) {
         StreamUtil.writeInt(out, this.craft[i]);
      }

      StreamUtil.writeShort(out, (short)this.shift);
      StreamUtil.writeShort(out, (short)this.mood);
      StreamUtil.writeShort(out, (short)this.moodDelta);
      StreamUtil.writeShort(out, (short)this.moodTimer);
      StreamUtil.writeShort(out, (short)this.moodTarget);
      StreamUtil.writeShort(out, (short)this.fatigue);
   }

   public final boolean canUseTool(Building building) {
      // True when any one of the four building or task conditions holds and its matching boostDays
      // entry is positive.
      return building.action == 5 && world.boostDays[0] > 0 || building.getHeldAmount() > 0 && world.boostDays[1] > 0 || this.taskType == 4 && world.boostDays[2] > 0 || building.action == 8 && world.boostDays[3] > 0;
   }

   /**
    * A single 2x4 array shared by all workers and returned by buildTable; each call overwrites the
    * result of the previous one, so callers that keep it must copy it.
    */
   private static int[][] scratchTable;

   // Row 0 holds the current effective skills, row 1 the same skills with the deltas applied
   public final int[][] buildTable(int[] deltas) {
      int x;
      int y;
      for(x = 0; x < scratchTable.length; ++x) {
         for(y = 0; y < scratchTable[x].length; ++y) {
            scratchTable[x][y] = 0;
         }
      }

      for(x = 0; x < 4; ++x) {
         scratchTable[0][x] = this.effectiveSkill(x);
         scratchTable[1][x] = this.effectiveSkill(x);
      }

      for(x = 0; x < 4; ++x) {
         scratchTable[0][x] = this.effectiveSkill(x);
         scratchTable[1][x] = this.effectiveSkill(x);
      }

      for(y = 0; y < 4; ++y) {
         // Only row 1 is shifted, clamped to 0..999; deltas must hold at least four entries.
         addClamped(y, deltas[y], scratchTable[1]);
      }

      return scratchTable;
   }

   public final void resetSkills() {
      for(int skill = 0; skill < this.requirements.length; ++skill) {
         this.skillValues[skill] = this.requirements[skill];
      }

      // energy takes the priority value from the data line.
      this.energy = this.priority;
   }

   public final void setTaskType(int taskType) {
      this.taskType = taskType;
   }

   public final void addExp(int idx, int amount) {
      int before = levelFor(idx, this.experience[idx]);
      // Experience is clamped to 0..skillCaps[idx], so a negative amount can lower the level.
      this.experience[idx] = GameController.clampInt(this.experience[idx] + amount, 0, skillCaps[idx]);
      int after = levelFor(idx, this.experience[idx]);
      int j;
      int rec;
      int rid;
      Product product;
      int i;
      Avatar a;
      // The hint check runs on every gain in skill 3, not only when its level changes.
      if (idx == 3) {
         // Category 3 rules unlock hints once both skill level and effective skill are high enough
         for(j = 0; j < assignRules.length; ++j) {
            rec = assignRules[j][0];
            if (rec == 3) {
               // Maps a rule's third value 1..4 to hint bits 1, 2, 4 and 8.
               rid = 0;
               if (assignRules[j][2] == 1) {
                  rid = 1;
               } else if (assignRules[j][2] == 2) {
                  rid = 2;
               } else if (assignRules[j][2] == 3) {
                  rid = 4;
               } else if (assignRules[j][2] == 4) {
                  rid = 8;
               }

               if (!world.hasHint(rid)) {
                  if (levelFor(3, this.experience[3]) < assignRules[j][1]) {
                     // Rows of category 3 are sorted by rising level, so once one is out of reach
                     // the rest are too.
                     break;
                  }

                  rec = assignRules[j][2];
                  product = null;

                  // Takes the first product whose weight equals the rule's value; with no match
                  // the rule is skipped and later rules are still checked.
                  for(i = 0; i < game.itemList.length; ++i) {
                     product = game.itemList[i];
                     if (product.weight == rec) {
                        break;
                     }

                     product = null;
                  }

                  if (product == null) {
                     continue;
                  }

                  // Knowledge, the effective skill at index 2, must also reach the product's grade
                  // price, or the search stops.
                  if (this.effectiveSkill(2) < Product.prices[product.grade]) {
                     break;
                  }

                  world.setHint(rid);
                  a = game.queueDialog(129, null, null);
                  a.kind = 1;
                  a.ownerId = this.id;
                  a = new Avatar(84);
                  a.type = 7;
                  a.targetId = product.id;
                  a.sourceId = this.id;
                  GameController.addAvatar(a);
                  // Dialogs 170 and 130 are queued only once per game, while 129 and the avatar
                  // are queued for each new hint.
                  if (!game.isMessageShown(170)) {
                     game.queueDialog(170, null, null);
                  }

                  if (!game.isMessageShown(130)) {
                     game.queueDialog(130, null, null);
                  }
               }
            }
         }
      }

      // A level change, up or down, first records the change on the worker's team-0 building, then
      // checks the unlock rules. Example: skill 0 reaching level 5 matches row 1, setting bit 1<<1
      // and toolLevel 2; skill 1 reaching level 8 matches row 6, giving carryCount 4.
      if (before != after) {
         Building owner = null;

         for(i = 0; i < world.humans.size(); ++i) {
            Building human = (Building)world.humans.elementAt(i);
            if (human.team == 0 && human.getWorker().id == this.id) {
               owner = human;
               break;
            }
         }

         if (owner != null) {
            owner.addRecord(26, owner.screenPos[0], owner.screenPos[1], 0, idx);
         }

         for(i = 0; i < assignRules.length; ++i) {
            // A rule fires only when the new level equals its level exactly, so a jump past that
            // level sets no flag. The rule index is the bit in assignedFlags. Category 0 rules
            // (0..3) give toolLevel 1..4, and category 1 rules (4..6) give carryCount 2..4,
            // so reordering assignRules changes these values.
            if (assignRules[i][0] == idx && after == assignRules[i][1]) {
               this.assignedFlags = ralrarex.android.util.Bits.set(this.assignedFlags, 1 << i);
               rec = assignRules[i][0];
               if (rec == 0 || rec == 1) {
                  if (rec == 0) {
                     this.toolLevel = i + 0 + 1;
                  } else if (rec == 1) {
                     this.carryCount = i - 4 + 2;
                  }

                  // Category 3 rows also set their flag bit at this step but change no tool and
                  // queue no task.
                  int[] task = new int[]{0, 0, i, this.id, after};
                  world.enqueueTask(task);
               }
            }
         }
      }

   }

   public final int skillScore(int idx) {
      // Example: effective 150 gives 400; effective 650 gives about 800 + 350/699*200, which is
      // about 900.
      int e = this.effectiveSkill(idx);
      int r;
      if (e < 300) {
         r = MathUtil.interpolateInt(e, 0, 300, 0, 800, true);
      } else {
         r = MathUtil.interpolateInt(e, 300, 999, 800, 1000, true);
      }

      return r;
   }

   /**
    * This must run after world.tenants has been restored in its saved order.
    */
   public final void restoreRoom() {
      // Only the worker side is restored; the tenant's contract is not set here, unlike assign.
      this.room = null;
      if (this.savedRoomIndex != -1) {
         this.room = (Tenant)world.tenants.elementAt(this.savedRoomIndex);
      }

   }

   public final void setBonus(int idx, int value) {
      this.skillBonus[idx] = value;
   }

   public final int boostedSkill(int idx) {
      // Example: 5000 exp with a 20 percent world bonus becomes 6000, which maps to 600 out of
      // 1000 when the cap is 10000.
      int boosted = this.experience[idx] * (world.effectTotals[idx + 11] + 100) / 100;
      return MathUtil.interpolateInt(boosted, 0, skillCaps[idx], 0, 1000, true);
   }

   /**
    * state is set to 0 first so that setState(2) runs its first-change path, and dirty is then
    * cleared again to undo that mark.
    */
   public final void resetState() {
      this.state = 0;
      if (ralrarex.android.util.Bits.has(this.flags, 1)) {
         this.setState(2);
         this.dirty = false;
      }

   }

   public final Tenant getRoom() {
      return this.room;
   }

   public final void addExpIfAssigned(int idx) {
      // Workers whose assignedMask has the skill's bit gain double experience.
      int amount = ralrarex.android.util.Bits.has(this.assignedMask, 1 << idx) ? 2 : 1;
      this.addExp(idx, amount);
   }

   public final int score() {
      int s = this.overallScore();
      // Example: an overall score of 650 with range 100..300 gives 230.
      return MathUtil.interpolateInt(s, 0, 1000, this.range[0], this.range[1], true);
   }

   public final int rank() {
      int r = 0;
      int s = this.overallScore();

      // The cuts fall from 400 to 40, so the first one reached picks the rank: 400 or more gives
      // 6, 250 gives 4, and below 40 gives 0.
      for(int i = 0; i < levelScoreCuts.length; ++i) {
         if (s >= levelScoreCuts[i]) {
            r = 6 - i;
            break;
         }
      }

      return r;
   }

   public final void ensureCraft() {
      if (this.craft[0] == -1) {
         // Product.selected.id is used as an index into game.itemList, so product ids must match
         // their list positions.
         this.initFrom(game.itemList[Product.selected.id]);
      } else {
         // Once set up, only the stat slot is refreshed; the product and its value keep their
         // first values.
         int eff = Building.computeAverage(this);
         this.craft[2] = MathUtil.interpolateInt(eff, 0, 1000, statRange[0], statRange[1], true);
      }

   }

   /**
    * A room adds a bonus chosen by its rentRate. The result is then scaled by a world
    * percentage and clamped to 0..999. Example: 400 with rentRate 1 and a 10% bonus gives 456.
    */
   public final int effectiveSkill(int idx) {
      int base = this.skillValues[idx];
      if (this.room != null) {
         TenantData t = this.room.getRoomType();
         // rentRate indexes fatigueBonus, so it must be 0..2. The first clamp keeps the room bonus
         // from pushing the value past 999 before scaling.
         base += fatigueBonus[t.rentRate];
         base = GameController.clampInt(base, 0, 999);
      }

      // A world bonus below -100 would make the value negative, which the clamp turns into 0.
      base = base * (world.effectTotals[idx + 7] + 100) / 100;
      base = GameController.clampInt(base, 0, 999);
      return base;
   }

   // Moves the mood toward a randomly chosen target over a few ticks
   public final void tick() {
      // The step set at the last retarget is applied before the limits, so an overshoot is cut
      // back and the step stops.
      this.mood += this.moodDelta;
      // The combined date value sets the allowed mood range: 41..79 below 52, 21..79 below 100,
      // and the full 0..100 after that.
      int month = (game.saveData.date[1] + 1) * 12 + (game.saveData.date[2] + 1);
      int minMood;
      int maxMood;
      if (month < 52) {
         minMood = 41;
         maxMood = 79;
      } else if (month < 100) {
         minMood = 21;
         maxMood = 79;
      } else {
         minMood = 0;
         maxMood = 100;
      }

      int band;
      if (this.mood < minMood) {
         this.mood = minMood;
         this.moodDelta = 0;
      }

      if (this.mood > maxMood) {
         this.mood = maxMood;
         this.moodDelta = 0;
      }

      --this.moodTimer;
      if (this.moodTimer <= 0) {
         // Integer division groups mood into steps of 20; a mood of 100 would give 5, so it is
         // capped to 4.
         band = this.mood / 20;
         if (band > 4) {
            band = 4;
         }

         if (band == 0) {
            this.moodDrift += 15;
         } else if (band == 1) {
            this.moodDrift += 10;
         } else if (band == 3) {
            --this.moodDrift;
         } else if (band == 4) {
            this.moodDrift -= 7;
         } else {
            this.moodDrift = 0;
         }

         this.moodTimer = 2 + MathUtil.randomBelow(2);
         // A positive drift widens the roll and raises the cut-offs from index 3 on, so upward
         // targets become likelier; a negative drift narrows the roll, making index 4 rarer.
         int r = MathUtil.randomBelow(100 + this.moodDrift);

         for(band = 0; band < this.moodThresholds.length; ++band) {
            int thr = this.moodThresholds[band];
            if (band >= 3 && this.moodDrift > 0) {
               thr += this.moodDrift;
            }

            if (r < thr) {
               break;
            }
         }

         // If the roll passes every cut-off, the largest downward shift is used.
         if (band >= this.moodThresholds.length) {
            band = 0;
         }

         // The target window starts from the mood rounded down to a multiple of 20 and is shifted
         // by (index - 2) steps of 20. Example: mood 47 with index 3 gives the window 60..80,
         // trimmed to 0..100.
         r = this.mood / 20 * 20;
         int hi = r + 20 + (band - 2) * 20;
         r += (band - 2) * 20;
         if (r < 0) {
            r = 0;
         }

         if (r > 100) {
            r = 100;
         }

         if (hi < 0) {
            hi = 0;
         }

         if (hi > 100) {
            hi = 100;
         }

         if (r == hi) {
            this.moodTarget = r;
         } else {
            this.moodTarget = r + MathUtil.randomBelow(hi - r);
         }

         // Integer division spreads the move over the new timer. Example: target 70 from 47 over 2
         // ticks gives a step of 11.
         this.moodDelta = (this.moodTarget - this.mood) / this.moodTimer;
      }
   }

   public final int getMoodBand() {
      return moodBand(this.mood);
   }

   public final int getMoodLevel() {
      int band = moodBand(this.mood);
      // Example: mood 85 is band 0 and returns 2; mood 20 is band 3 and returns 3.
      return inverseBand(band);
   }

   static {
      skillNames = new String[]{"运动", "敏捷", "知识", "魅力"};
      jobNames = new String[]{"采掘", "搬运", "接待", "工艺品"};
      skillCaps = new int[]{10000, 10000, 10000, 10000};
      // Cumulative cost steps for levels 2..10, multiplied by skillDivisors in levelFor and
      // progressPercent; with divisor 6, skill 3 reaches level 10 at 270 exp.
      levelCosts = new int[]{1, 3, 6, 10, 15, 21, 28, 36, 45, 55};
      skillDivisors = new int[]{180, 18, 60, 6};
      levelCount = levelCosts.length;
      skillWeights = new float[]{2.0F, 1.5F, 1.5F, 2.0F};
      flagNames = new String[]{"采掘", "搬运", "接待", "工艺品_难度", "工艺品_速度"};
      actionTypes = new int[]{0, 1, 2, 5};
      actionCodes = new int[]{1, 2, 3, 4};
      selfJudgeTexts = new String[]{"自己判断", "开采石头", "建设", "接待", "工艺品", "采购物品", "学习", "农活"};
      taskTips = new String[]{"随角色想做什么", "优先采掘作业", "搬运建筑所需的石头", "注重接待", "制作工艺品", "优先设施利用", "努力学习", "优先农活"};
      priorityNames = new String[]{"全员自己判断", "优先开采石头", "优先建设", "优先接待", "优先工艺品制作", "优先物品采购", "优先学习", "优先农活"};
      assignmentNames = new String[]{"全员自己判断", "以开采石头为中心分配", "以建设为中心分配", "以接待为中心分配", "以工艺品为中心分配", "以物品采购为中心分配", "以学习为中心分配", "以农活为中心分配"};
      baseValues = new int[]{6, 500, 40};
      skillBonusTable = new int[][]{{0, 0}, {1, baseValues[0]}, {2, baseValues[0]}, {3, baseValues[2]}, {4, baseValues[0]}, {5, baseValues[0]}, {6, 0}, {7, 0}};
      actionLabels = new String[]{"自己判断", "搬运", "采掘", "采购", "接待", "工艺品", "学习", "吃饭"};
      busyActionLabels = new String[]{"自己判断中", "搬运中", "采掘中", "采购中", "接待中", "工艺品制作中", "学习中", "吃饭中"};
      actionTable = new int[][]{{0, 0}, {2, baseValues[1]}, {1, baseValues[1]}, {4, baseValues[1]}, {5, baseValues[1]}, {3, baseValues[1]}, {6, 0}, {6, 0}};
      itemIds = new int[]{129, 118, 127, 128, 130};
      toolNames = new String[]{"石斧", "锤子", "鹤嘴锄", "Ｍ锤子", "小金锤"};
      carryNames = new String[]{"搬运１块", "搬运２块", "搬运３块", "搬运４块"};
      // For the first seven rows, entry i names the result of assignRules row i: rows 0..3 give
      // toolNames[1..4] and rows 4..6 give carryNames[1..3].
      toolCandidates = new String[]{toolNames[1], toolNames[2], toolNames[3], toolNames[4], carryNames[1], carryNames[2], carryNames[3], "", "", "", "", ""};
      scratchTable = new int[2][4];
      // Each row is {skill index, level} or, for category 3, {3, level, hint value}; only category
      // 3 rows carry a third entry, which addExp reads only for them.
      assignRules = new int[][]{{0, 3}, {0, 5}, {0, 7}, {0, 9}, {1, 2}, {1, 5}, {1, 8}, {3, 2, 1}, {3, 4, 2}, {3, 6, 3}, {3, 8, 4}};
      guideTexts = new String[]{jobNames[0] + "进行指导", jobNames[1] + "进行指导", jobNames[2] + "进行指导", jobNames[3] + "进行指导"};
      stepCaps = new int[]{100, 70, 50, 25};
      chanceTable = new float[][]{{0.6F, 0.2F, 0.1F, 0.1F}, {0.5F, 0.3F, 0.1F, 0.1F}, {0.0F, 0.0F, 0.4F, 0.6F}, {0.0F, 0.6F, 0.4F, 0.2F}};
      rewardTable = new int[][]{{3, 1, 1, 1}, {2, 2, 1, 1}, {0, 0, 2, 3}, {0, 3, 1, 1}};
      rewardCaps = new int[]{35, 20, 10, 5};
      // Must stay in falling order, since rank takes the first cut reached.
      levelScoreCuts = new int[]{400, 300, 220, 140, 80, 40};
      expRange = new int[]{8000, 16000};
      statRange = new int[]{16, 32};
      // Indexed by a room type's rentRate in effectiveSkill.
      fatigueBonus = new int[]{5, 15, 30};
   }
}
