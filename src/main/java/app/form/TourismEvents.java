/*
 * Builds the text and rewards for a tourism visit. pickMessage assembles a weighted list of event
 * kinds, drops the kinds the current game state can't support, draws one, and fills a message
 * template, sometimes with a facility name. assignTasks sets the task stored on each worker for
 * one chosen task, for auto mode (-1) or for clearing (0). rollRewards scores a tour and fills
 * GameState.tourRewards and tourPlan. The draw methods render the staff list and facility labels.
 * Several static Vectors act as scratch lists that each method clears and refills on every call.
 */
package app.form;

import app.map.Building;
import app.map.GameState;
import app.map.MathUtil;
import app.map.Tenant;
import app.model.Campaign;
import app.model.Country;
import app.model.Crop;
import app.model.Product;
import app.model.TenantData;
import app.model.Worker;
import effects.Icons;
import game.GameController;

import java.io.IOException;
import java.util.Vector;

import ralrarex.android.param.ParamList;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;
import ralrarex.android.util.Bits;
import ralrarex.android.util.StringUtil;

public final class TourismEvents extends BaseForm {
   /**
    * Each entry is {event id, weight}, and the id indexes eventMessages. With every event present
    * the weights sum to 16+8+8+3+5+5+5+5+5 = 60.
    */
   public static final int[][] eventWeights = new int[][]{{0, 16}, {1, 8}, {2, 8}, {3, 3}, {4, 5}, {5, 5}, {6, 5}, {7, 5}, {8, 5}};
   /**
    * Indexed first by event id. Events 0 and 4 pick a group by band or level and then a random
    * line inside it. The other events pick a random group and use its single line, where <0> is
    * filled with a facility name for events 1, 3, 7 and 8.
    */
   public static final String[][][] eventMessages = new String[][][]{new String[][]{{"嗯，还不是很清楚呢", "有些失望呢", "希望再充实一下店铺呢", "比想象中的要…", "唉，差不多就这样吧。"}, {"我觉得挺不错的", "意外是个有趣的地方呢", "下次向朋友推荐的", "也许还会再来看看。"}, {"每天都会来!!", "下次会带朋友一起来", "很令人开心的金字塔呢!", "下次会带朋友一起来", "比想象中还要好!!"}}, new String[][]{{"最喜欢<0>了!"}, {"再升级一下<0>吧!"}, {"<0>的利润怎么样"}, {"这里的<0>和别的地方不一样!"}, {"我一直在找这样的<0>!!"}, {"<0>实在是吸引人的眼球。哎嘿"}, {"说到<0>的话当属这里了!!"}}, new String[][]{{"请来做生意哦!"}, {"之前购入的工艺品很不错哦!"}, {"请进行旅游招待的企画!!"}, {"这里的工艺品品质很不错呢!!"}}, new String[][]{{"要不要去<0>呢"}, {"听说有<0>就来看看"}}, new String[][]{{"好像是佳作呢，加油!"}, {"好像是铜奖呢，恭喜!"}, {"好像是银奖呢，恭喜!"}, {"金奖!?好厉害!!"}}, new String[][]{{"下次想乘船试试呢。"}, {"船很帅呢~"}}, new String[][]{{"下次想试试乘坐那个会飞的绒毯呢。"}, {"坐上魔法绒毯会看到很美的景色吧!!"}, {"绒毯怎么会在天上飞!?"}}, new String[][]{{"被<0>强烈吸引了。"}}, new String[][]{{"从<0>能感觉到很大的能量呢!"}}};
   /**
    * Scratch copy of eventWeights that pickMessage rebuilds on every call and prunes, so
    * eventWeights itself is never changed.
    */
   private static Vector eventTable = new Vector();
   /**
    * Each step is four times the one before, so splitting one piece into four yields exactly four
    * pieces of the next smaller step (for example 480 / 4 = 120).
    */
   public static final int[] goldSteps = new int[]{30, 120, 480, 1920, 7680, 30720};
   public static final String[] goldNames = new String[]{"金币", "小金袋", "大金袋", "金块", "金块捆", "金块捆"};
   /**
    * Percent chances indexed by grade. A gold piece becomes a craft item when the roll falls below
    * bonusChances[grade], or an award when it falls below the sum with awardBonusChances[grade].
    */
   public static final int[] bonusChances = new int[]{5, 10, 10};
   public static Vector craftCandidates = new Vector();
   public static final int[] awardBonusChances = new int[]{0, 12, 12};
   public static Vector awardCandidates = new Vector();
   /**
    * Indexed by a product's requirement for the country (0..4) and summed into rankTotal in
    * rollRewards.
    */
   public static final int[] workerValues = new int[]{0, 0, 1, 3, 7};
   /**
    * The four weights sum to 1.2, and rollRewards divides by that sum, so the score stays on the
    * same 0..100 scale as its parts.
    */
   public static float visitorWeight = 0.3F;
   public static float rankWeight = 0.4F;
   public static float countWeight = 0.2F;
   public static float craftWeight = 0.3F;
   private static Vector facilityCandidates = new Vector();

   /**
    * Returns one visitor remark. Event 0 is never removed, so the weighted draw always has
    * something to land on. The draw reads MathUtil.randomBelow once for the event and again for
    * the line.
    */
   public static String pickMessage(Campaign campaign) {
      int defaultLevel = 0;
      GameController controller = GameController.getInstance();
      GameState state = GameState.getInstance();
      if(eventTable.size() > 0) {
         eventTable.removeAllElements();
      }

      for(int idx = 0; idx < eventWeights.length; ++idx) {
         eventTable.addElement(eventWeights[idx]);
      }

      // Each check below removes an event whose message would have nothing to refer to, such as an
      // event 3, 7 or 8 message with no matching facility to name.
      if(TenantData.countTenantsOfType(controller.tenantTypes[campaign.allowed[0]]) == 0) {
         removeEvent(1);
      }

      if(!state.hasFlag(16384)) {
         removeEvent(2);
      }

      if(pickRandomFacility() == null) {
         removeEvent(3);
      }

      // Event 4 is skipped while date[1] is 0, or while date[1] is 1 and date[2] is at most 2.
      if(controller.saveData.date[1] == 0 || controller.saveData.date[1] == 1 && controller.saveData.date[2] <= 2) {
         removeEvent(4);
      }

      if(!state.hasFlag(4096)) {
         removeEvent(5);
      }

      if(TenantData.countTenantsOfType(TenantData.specialTypeB) == 0) {
         removeEvent(6);
      }

      if(findFacilityByType(0) == null) {
         removeEvent(7);
      }

      if(findFacilityByType(1) == null) {
         removeEvent(8);
      }

      // Event 0 alone carries weight 16, so totalWeight is at least 16 and randomBelow never gets
      // zero.
      int totalWeight = 0;

      for(int idx = 0; idx < eventTable.size(); ++idx) {
         totalWeight += ((int[])eventTable.elementAt(idx))[1];
      }

      // weighted random pick over the remaining events
      int roll = MathUtil.randomBelow(totalWeight);
      int index = 0;

      int event;
      // Walks the list subtracting weights. With all events present and roll 20, event 0 (weight
      // 16) leaves 4, which is below event 1's weight 8, so event 1 is chosen. Entries with weight
      // 0 are skipped so they can never be chosen.
      while(true) {
         if(index < eventTable.size()) {
            int[] entry = (int[])eventTable.elementAt(index);
            if(entry[1] == 0) {
               ++index;
               continue;
            }

            if(roll < entry[1]) {
               event = entry[0];
               break;
            }

            roll -= entry[1];
            ++index;
            continue;
         }

         // Reached only when the walk runs off the end, which falls back to event 0.
         event = 0;
         break;
      }

      String message;
      String[] lines;
      String[][] groups;
      TenantData roomType;
      if(event == 0) {
         // The campaign's spending is classified into a level and clamped to 0..2, matching the
         // three line groups of event 0.
         int band = GameController.clampInt(Building.classifyLevel(campaign.spent), 0, 2);
         lines = eventMessages[event][band];
         message = lines[MathUtil.randomBelow(lines.length)];
      } else if(event == 1) {
         roomType = controller.tenantTypes[campaign.allowed[0]];
         groups = eventMessages[event];
         message = StringUtil.format(groups[MathUtil.randomBelow(groups.length)][0], roomType.name);
      } else if(event == 2) {
         groups = eventMessages[event];
         message = groups[MathUtil.randomBelow(groups.length)][0];
      } else if(event == 3) {
         roomType = pickRandomFacility();
         groups = eventMessages[event];
         message = StringUtil.format(groups[MathUtil.randomBelow(groups.length)][0], roomType.name);
      } else if(event == 4) {
         // Later flags override earlier ones, so 2097152 wins over 4194304, which wins over
         // 8388608. With none of them set, level 0 is used.
         int level = defaultLevel;
         if(state.hasFlag(8388608)) {
            level = 1;
         }

         if(state.hasFlag(4194304)) {
            level = 2;
         }

         if(state.hasFlag(2097152)) {
            level = 3;
         }

         lines = eventMessages[event][level];
         message = lines[MathUtil.randomBelow(lines.length)];
      } else if(event == 5) {
         groups = eventMessages[event];
         message = groups[MathUtil.randomBelow(groups.length)][0];
      } else if(event == 6) {
         groups = eventMessages[event];
         message = groups[MathUtil.randomBelow(groups.length)][0];
      } else if(event == 7) {
         roomType = findFacilityByType(0);
         groups = eventMessages[event];
         message = StringUtil.format(groups[MathUtil.randomBelow(groups.length)][0], roomType.name);
      } else if(event == 8) {
         roomType = findFacilityByType(1);
         groups = eventMessages[event];
         message = StringUtil.format(groups[MathUtil.randomBelow(groups.length)][0], roomType.name);
      } else {
         message = "";
      }

      return message;
   }

   /**
    * Removes the last entry with the given id and stops. eventWeights holds each id once, so one
    * removal is enough.
    */
   private static void removeEvent(int event) {
      for(int idx = eventTable.size() - 1; idx >= 0; --idx) {
         int[] entry = (int[])eventTable.elementAt(idx);
         if(entry[0] == event) {
            eventTable.removeElementAt(idx);
            break;
         }
      }

   }

   /**
    * task 0 clears every worker. task -1 gives each worker a value 1..4 from its first enabled job
    * found in tasks. Any other task goes to about three quarters of the workers, and the rest get
    * a task matching their mask. The workers Vector is reordered in place by the last mode.
    */
   public static void assignTasks(int task, Vector workers, Vector tasks) {
      // Integer math. Four workers give a quota of 3, and one worker gives 0, so that worker skips
      // straight to mask matching.
      int quota = workers.size() * 75 / 100;
      if(task == 0) {
         for(int idx = 0; idx < workers.size(); ++idx) {
            ((Worker)workers.elementAt(idx)).energy = 0;
         }
      } else if(task == -1) {
         // The tasks are scanned in list order. The first task whose job bit is set in the
         // worker's mask decides the value (job 0 gives 1, up to job 3 gives 4). If no task
         // matches, the value stays 0.
         for(int idx = 0; idx < workers.size(); ++idx) {
            Worker worker = (Worker)workers.elementAt(idx);
            worker.energy = 0;

            for(int taskIdx = 0; taskIdx < tasks.size(); ++taskIdx) {
               int job = Worker.jobIndexOf(((Integer)tasks.elementAt(taskIdx)).intValue());
               if(job != -1 && Bits.has(worker.assignedMask, 1 << job)) {
                  if(job == 0) {
                     worker.energy = 1;
                  } else if(job == 1) {
                     worker.energy = 2;
                  } else if(job == 2) {
                     worker.energy = 3;
                  } else if(job == 3) {
                     worker.energy = 4;
                  }
                  break;
               }
            }
         }
      } else {
         int job = Worker.jobIndexOf(task);
         if(job != -1) {
            // order workers by their level in this job
            for(int first = 0; first < workers.size() - 1; ++first) {
               // Swaps whenever a later worker has less experience, which leaves the least
               // experienced workers first. The quota of the chosen task therefore goes to them.
               for(int second = workers.size() - 1; second > first; --second) {
                  Worker earlier = (Worker)workers.elementAt(first);
                  Worker later = (Worker)workers.elementAt(second);
                  if(later.experience[job] < earlier.experience[job]) {
                     workers.setElementAt(later, first);
                     workers.setElementAt(earlier, second);
                  }
               }
            }
         } else {
            // A task with no job index gets a random shuffle instead, so the quota falls on random
            // workers.
            for(int idx = 0; idx < workers.size(); ++idx) {
               Worker worker = (Worker)workers.elementAt(idx);
               int swapIdx = MathUtil.randomBelow(workers.size());
               if(swapIdx != idx) {
                  workers.setElementAt(workers.elementAt(swapIdx), idx);
                  workers.setElementAt(worker, swapIdx);
               }
            }
         }

         for(int idx = 0; idx < workers.size(); ++idx) {
            Worker worker = (Worker)workers.elementAt(idx);
            // Once the quota is used up, a worker takes the first listed task whose job index is
            // set as a bit in the worker's mask. If none matches, the worker gets a random task,
            // so the task list must not be empty here.
            if(quota <= 0) {
               int match = -1;
               for(int taskIdx = 0; taskIdx < tasks.size(); ++taskIdx) {
                  int candidate = ((Integer)tasks.elementAt(taskIdx)).intValue();
                  int candidateJob = Worker.jobIndexOf(candidate);
                  if(candidateJob != -1 && Bits.has(worker.assignedMask, 1 << candidateJob)) {
                     match = candidate;
                     break;
                  }
               }

               if(match != -1) {
                  worker.energy = match;
               } else {
                  worker.energy = ((Integer)tasks.elementAt(MathUtil.randomBelow(tasks.size()))).intValue();
               }
            } else {
               // Workers before the quota runs out take the requested task directly.
               worker.energy = task;
               --quota;
            }
         }

      }
   }

   /**
    * Scores the tour from the chosen items and the manager's skill, converts the score into a
    * grade, turns the sales budget into gold pieces, and turns some of those pieces into craft or
    * award rewards. The previous tourRewards are cleared first.
    */
   public static void rollRewards(Country country) {
      GameController controller = GameController.getInstance();
      GameState state = GameState.getInstance();
      Worker manager = controller.workerList[state.tourPlan[5]];
      int itemCount = state.tourItems.size();
      int craftSkill = manager.effectiveSkill(3);
      int rankTotal = 0;
      int stockTotal = 0;

      for(int idx = 0; idx < state.tourItems.size(); ++idx) {
         int itemId = ((Integer)state.tourItems.elementAt(idx)).intValue();
         Product product = controller.itemList[itemId];
         int requirement = product.requirements[country.id];
         // 12/10 is applied per item in integer math, so a stock of 5 adds 6.
         stockTotal += product.stock * 12 / 10;
         rankTotal += workerValues[requirement];
      }

      // Each raw total is mapped onto 0..100 against the country's matching tier value.
      int stockScore = MathUtil.interpolateInt(stockTotal, 0, country.tiers[0], 0, 100, true);
      int rankScore = MathUtil.interpolateInt(rankTotal, 0, country.tiers[1], 0, 100, true);
      int countScore = MathUtil.interpolateInt(itemCount, 0, country.tiers[2], 0, 100, true);
      int craftScore = MathUtil.interpolateInt(craftSkill, 0, country.tiers[3], 0, 100, true);
      float partial = (float)stockScore * visitorWeight + (float)rankScore * rankWeight + (float)countScore * countWeight;
      // For example, scores 100, 50, 0 and 100 give (30 + 20 + 0 + 30) / 1.2 = 66 after
      // truncation.
      int score = (int)(((float)craftScore * craftWeight + partial) / (visitorWeight + rankWeight + countWeight + craftWeight));
      int grade = 0;

      // The grade is the first index whose threshold the score is below. If the score reaches
      // every threshold, the grade stays 0.
      for(int idx = 0; idx < GameState.resultScores.length; ++idx) {
         if(score < GameState.resultScores[idx]) {
            grade = idx;
            break;
         }
      }

      // Grade 2 raises the budget by half and grade 0 halves it, in integer math.
      int budget = stockTotal * 13 / 10;
      if(grade == 2) {
         budget = budget * 3 / 2;
      } else if(grade == 0) {
         budget /= 2;
      }

      GameController rewardController = GameController.getInstance();
      GameState rewardState = GameState.getInstance();
      // country.rank is applied as a percentage of the budget.
      int remaining = budget * country.rank / 100;
      if(rewardState.tourRewards.size() > 0) {
         rewardState.tourRewards.removeAllElements();
      }

      if(craftCandidates.size() > 0) {
         craftCandidates.removeAllElements();
      }

      // Products listed at cost 0 for this country with demand 1 become the craft reward pool.
      for(int idx = 0; idx < country.costs.length; ++idx) {
         if(country.costs[idx] == 0) {
            Product product = rewardController.itemList[country.ranges[idx]];
            if(product.demand == 1) {
               craftCandidates.addElement(product);
            }
         }
      }

      if(awardCandidates.size() > 0) {
         awardCandidates.removeAllElements();
      }

      // Crops whose customer is in state 2 become the award pool.
      for(int idx = 0; idx < country.thresholds.length; ++idx) {
         Crop crop = rewardController.ticketList[country.thresholds[idx]];
         if(rewardController.customerList[crop.variant].state == 2) {
            awardCandidates.addElement(crop);
         }
      }

      // split the budget into the largest gold pieces, at most 9 of them
      int pieceCount = 0;

      // Greedy split. A remaining budget of 1000 gives 480, 480 and then 30. The last 10 fits no
      // step and is dropped, which stops the loop through stepIndex -1.
      while(pieceCount < 9 && remaining > 0) {
         int stepIndex = -1;
         int amount = 0;

         for(int idx = goldSteps.length - 1; idx >= 0; --idx) {
            if(remaining >= goldSteps[idx]) {
               stepIndex = idx;
               amount = goldSteps[idx];
               break;
            }
         }

         if(stepIndex == -1) {
            break;
         }

         // Reward layout is {kind, step index or 0, amount or id}. Kind 0 is gold, 1 is a product
         // id and 2 is a crop id.
         int[] piece = new int[]{0, stepIndex, amount};
         rewardState.tourRewards.addElement(piece);
         remaining -= amount;
         ++pieceCount;
      }

      // break large pieces into four smaller ones while there are few rewards
      for(int idx = 0; idx < rewardState.tourRewards.size() && rewardState.tourRewards.size() <= 3; ++idx) {
         int[] piece = (int[])rewardState.tourRewards.elementAt(idx);
         // The smallest coin can't be split, and any other gold piece has step index 1 or more, so
         // piece[1] - 1 stays valid.
         if(piece[0] == 0 && piece[2] != goldSteps[0]) {
            for(int part = 0; part < 4; ++part) {
               int[] smaller = new int[]{0, piece[1] - 1, piece[2] / 4};
               rewardState.tourRewards.addElement(smaller);
            }

            rewardState.tourRewards.removeElementAt(idx);
            // Restarts the scan from index 0 after the removal, because the list has shifted.
            idx = -1;
         }
      }

      for(int idx = 0; idx < rewardState.tourRewards.size(); ++idx) {
         int[] piece = (int[])rewardState.tourRewards.elementAt(idx);
         if(piece[0] == 0) {
            int chance = MathUtil.randomBelow(100);
            boolean craftPicked = false;
            boolean awardPicked = false;
            // If the craft pool is empty, a roll under the craft chance still falls through and
            // can become an award. With grade 1 the craft window is 0..9 and the award window is
            // 10..21.
            if(chance < bonusChances[grade] && craftCandidates.size() > 0) {
               craftPicked = true;
            } else if(chance < bonusChances[grade] + awardBonusChances[grade] && awardCandidates.size() > 0) {
               awardPicked = true;
            }

            if(awardPicked) {
               Crop crop = (Crop)awardCandidates.elementAt(MathUtil.randomBelow(awardCandidates.size()));
               piece[0] = 2;
               piece[1] = 0;
               piece[2] = crop.id;
            } else if(craftPicked) {
               Product product = (Product)craftCandidates.elementAt(MathUtil.randomBelow(craftCandidates.size()));
               piece[0] = 1;
               piece[1] = 0;
               piece[2] = product.id;
            }
         }
      }

      // When the budget is below the smallest coin, a single smallest coin is still given.
      if(rewardState.tourRewards.size() == 0) {
         int[] piece = new int[]{0, 0, goldSteps[0]};
         rewardState.tourRewards.addElement(piece);
      }

      // Swaps each piece with a random position so that gold and item rewards appear in mixed
      // order.
      for(int idx = 0; idx < rewardState.tourRewards.size(); ++idx) {
         int[] piece = (int[])rewardState.tourRewards.elementAt(idx);
         int swapIdx = MathUtil.randomBelow(rewardState.tourRewards.size());
         if(swapIdx != idx) {
            rewardState.tourRewards.setElementAt(rewardState.tourRewards.elementAt(swapIdx), idx);
            rewardState.tourRewards.setElementAt(piece, swapIdx);
         }
      }

      // These scaled results go into tourPlan 3, 4 and 6. Slot 5 was read above as the manager's
      // worker index.
      if(grade == 2) {
         // The same grade scaling as the budget is applied before the results are stored.
         rankTotal = rankTotal * 3 / 2;
      } else if(grade == 0) {
         rankTotal /= 2;
      }

      int finalScore = score;
      if(grade == 2) {
         finalScore = score * 3 / 2;
      } else if(grade == 0) {
         finalScore = score / 2;
      }

      state.tourPlan[3] = rankTotal;
      state.tourPlan[4] = finalScore;
      state.tourPlan[6] = grade;
   }

   /**
    * Draws nothing unless flag 33554432 is set. Reputation tiers 0..3 select masks 4, 8, 16 and
    * 32. The icon drawn is the cost of the first product in itemList with that mask.
    */
   public static void drawBadge(Graphics graphics, int x, int y) {
      int idx = 0;
      GameController controller = GameController.getInstance();
      GameState state = GameState.getInstance();
      if(state.hasFlag(33554432)) {
         int tier = Avatar.tierFor(state.reputation);
         int mask = 0;
         if(tier == 0) {
            mask = 4;
         } else if(tier == 1) {
            mask = 8;
         } else if(tier == 2) {
            mask = 16;
         } else if(tier == 3) {
            mask = 32;
         }

         Product product;
         // Linear search that leaves product null when no product carries the mask, in which case
         // nothing is drawn.
         while(true) {
            if(idx >= controller.itemList.length) {
               product = null;
               break;
            }

            product = controller.itemList[idx];
            if(Bits.has(product.flags, mask)) {
               break;
            }

            ++idx;
         }

         if(product != null) {
            Avatar.drawIcon(graphics, x, y, 25, product.cost);
         }

      }
   }

   /**
    * anchor 2 centres the label on x and anchor 4 right-aligns it on x. Fixed texts cover tenant
    * types 5, 4 and 3 and the flag-64 rooms. Other rooms show their effect text, formatted with
    * effectValue, only when that text is non-empty.
    */
   public static void drawFacilityLabel(Graphics graphics, int x, int y, TenantData tenant, int anchor) {
      boolean fixedLabel = false;
      String label = null;
      graphics.setColor(Avatar.textColor);
      if(tenant.type == 5) {
         fixedLabel = true;
         label = "建设使用的石头保管完毕了";
      } else if(tenant.type == 4) {
         fixedLabel = true;
         label = "魔法绒毯起落场";
      } else if(tenant.type == 3) {
         fixedLabel = true;
         label = "职员的房间";
      } else if(Bits.has(tenant.flags, 64)) {
         fixedLabel = true;
         label = "可以向上下的楼层移动";
      }

      if(fixedLabel) {
         graphics.drawAligned(label, x, y + 2, anchor);
      } else if(TenantData.effectTexts[tenant.effectType][0].length() != 0) {
         int level = tenant.effectType;
         String[] texts = TenantData.effectTexts[level];
         String textLeft = StringUtil.format(texts[0], "" + tenant.effectValue);
         String textRight = StringUtil.format(texts[1], "" + tenant.effectValue);
         String[] labels = TenantData.effectLabels[level];
         String labelLeft = StringUtil.format(labels[0], "" + tenant.effectValue);
         String labelRight = StringUtil.format(labels[1], "" + tenant.effectValue);
         Font font = graphics.getFont();
         graphics.setColor(Avatar.textColor);
         int width;
         // Widths are measured from the effectLabels strings, while the effectTexts strings are
         // the ones drawn. The right text is drawn right-aligned at x + width.
         if(level != 2 && level != 3) {
            if(level == 7 || level == 8 || level == 9 || level == 10) {
               // text, icon, text
               width = font.stringWidth(labelLeft) + 4 + 16 + 4 + font.stringWidth(labelRight);
               if(anchor == 2) {
                  x -= width / 2;
               }

               if(anchor == 4) {
                  x -= width;
               }

               graphics.drawText(textLeft, x, y + 2);
               graphics.drawAligned(textRight, x + width, y + 2, 4);
               // 3 - (10 - level) equals level - 7, so levels 7..10 select icon frames 0..3 of set
               // 9.
               Avatar.drawIcon(graphics, x + font.stringWidth(labelLeft) + 4, y, 9, 3 - (10 - level));
            } else {
               width = font.stringWidth(labelLeft + labelRight);
               if(anchor == 2) {
                  x -= width / 2;
               }

               if(anchor == 4) {
                  x -= width;
               }

               graphics.drawText(textLeft + textRight, x, y + 2);
            }
         } else {
            // Levels 2 and 3 use the same text-icon-text layout but take their icon from set 17.
            width = font.stringWidth(labelLeft) + 4 + 16 + 4 + font.stringWidth(labelRight);
            if(anchor == 2) {
               x -= width / 2;
            }

            if(anchor == 4) {
               x -= width;
            }

            graphics.drawText(textLeft, x, y + 2);
            graphics.drawAligned(textRight, x + width, y + 2, 4);
            // 1 - (3 - level) + 1 equals level - 1, so level 2 gives frame 1 and level 3 gives
            // frame 2.
            Avatar.drawIcon(graphics, x + font.stringWidth(labelLeft) + 4, y, 17, 1 - (3 - level) + 1);
         }
      }
   }

   /**
    * Page 0..3 selects the column set: name, rank and pay, then job levels, then skills, then
    * current craft. scroll is the first worker index shown, and selected is highlighted with a
    * background bar and a cursor sprite.
    */
   public static void drawWorkerList(Graphics graphics, int page, int scroll, Vector workers, int selected) {
      GameState state = GameState.getInstance();
      GameController controller = GameController.getInstance();
      controller.drawTitledBox(graphics, 220, 168, 0, "职员一览 " + (page + 1) + "/4");
      controller.drawFrame(graphics, 17, 74, 219, 184);
      if(page == 0) {
         graphics.setColor(Avatar.textColor);
         graphics.drawString("名字", 30.0F, 69.0F);
         graphics.setColor(Avatar.textColor);
         graphics.drawString("排名", 144.0F, 69.0F);
         graphics.drawString("工资", 182.0F, 69.0F);
      } else if(page == 1) {
         graphics.setColor(Avatar.textColor);
         graphics.drawString(Worker.jobNames[0], 54.0F, 69.0F);
         graphics.drawString(Worker.jobNames[1], 91.0F, 69.0F);
         graphics.drawString(Worker.jobNames[2], 139.0F, 69.0F);
         graphics.drawString(Worker.jobNames[3], 175.0F, 69.0F);
      } else if(page == 2) {
         graphics.setColor(Avatar.textColor);
         graphics.drawString(Worker.skillNames[0], 58.0F, 69.0F);
         graphics.drawString(Worker.skillNames[1], 100.0F, 69.0F);
         graphics.drawString(Worker.skillNames[2], 142.0F, 69.0F);
         graphics.drawString(Worker.skillNames[3], 184.0F, 69.0F);
      } else if(page == 3) {
         graphics.setColor(Avatar.textColor);
         graphics.drawString("制作中的工艺品", 33.0F, 69.0F);
         graphics.drawString("进行", 148.0F, 69.0F);
         graphics.drawString("价格", 184.0F, 69.0F);
      }

      // At most five rows are drawn, 19 pixels apart starting at y 97. With scroll 3, workers 3..7
      // fill rows 0..4.
      for(int idx = scroll; idx < workers.size(); ++idx) {
         int row = idx - scroll;
         if(row >= 5) {
            break;
         }

         int rowY = row * 19 + 97;
         Worker worker = (Worker)workers.elementAt(idx);
         if(idx == selected) {
            graphics.setColor(Avatar.highlightColor);
            graphics.fillRect(23.0F, (float)(rowY - 2), 191.0F, 16.0F);
         }

         if(worker.dirty) {
            graphics.drawImage(controller.spriteSheet.images[147], 10.0F, (float)(rowY + 2));
         }

         Avatar.drawPanel(graphics, rowY - 2);
         Avatar.drawPortrait(graphics, 30, rowY - 1, worker.tier, 1, 30, rowY - 1, 0);
         if(page == 0) {
            graphics.setColor(Avatar.textColor);
            graphics.drawString(worker.name, 48.0F, (float)rowY);
            Avatar.drawIcon(graphics, 152, rowY + 13, 18, worker.rank());
            controller.drawNumberAt(graphics, 211, rowY + 1, (long)worker.score(), 32);
         } else if(page == 1) {
            for(int job = 0; job < 4; ++job) {
               int level = Worker.levelFor(job, worker.experience[job]);
               // The last argument to drawSkillBar is true only when the worker has reached
               // Worker.levelCount in that job.
               Avatar.drawSkillBar(graphics, level, job * 42 + 53, rowY + 1, level == Worker.levelCount, 2);
            }
         } else if(page == 2) {
            for(int job = 0; job < 4; ++job) {
               controller.drawNumber(graphics, 32, (long)worker.effectiveSkill(job), job * 42 + 82, rowY + 1, 4);
            }
         } else if(page == 3) {
            // craft[0] of -1 means no craft is in progress. Progress is shown as craft[1]
            // out of craft[3], scaled to 0..100.
            if(state.hasFlag(64) && worker.craft[0] != -1) {
               Product product = controller.itemList[worker.craft[0]];
               Avatar.drawIcon(graphics, 48, rowY - 2, 26, product.rarity);
               Avatar.drawIcon(graphics, 48, rowY - 2, 25, product.cost);
               graphics.setColor(Avatar.textColor);
               graphics.drawString(product.name, 68.0F, (float)rowY);
               controller.drawLargeNumber(graphics, 169, rowY + 1, MathUtil.interpolateInt(worker.craft[1], 0, worker.craft[3], 0, 100, true));
               controller.drawNumberAt(graphics, 212, rowY + 1, (long)product.stock, 29);
            } else {
               Avatar.drawIcon(graphics, 50, rowY - 2, 21, 0);
               graphics.setColor(Avatar.mutedColor);
               graphics.drawString("无", 71.0F, (float)rowY);
            }
         }

         if(idx == selected) {
            controller.spriteSheet.sprites[18].draw(graphics, 21.0F, (float)(rowY + 8), controller.spriteSheet.images);
         }

         // The ORed value 131072 | idx tags each row's area with its worker index.
         Icons.draw(graphics, 11, 23, rowY - 2, 191, 16, 131072 | idx);
      }

      // Both flag bits are set only when every worker fits on one page of five.
      int scrollFlags = (workers.size() <= 5 ? 512 : 0) | (workers.size() <= 5 ? 2 : 0);
      Icons.drawScrollBar(graphics, 12, 221, 88, 3, 105, 262144, ParamList.of(new int[]{workers.size(), 5, 131072}).withFlags(scrollFlags));
      Avatar.drawCaption(graphics, "现在" + workers.size() + "个职员", 197, false, false);
   }

   /**
    * Centres the label at x 120 using anchor 2.
    */
   public static void drawFacilityInfo(Graphics graphics, TenantData tenant) {
      drawFacilityLabel(graphics, 120, 206, tenant, 2);
   }

   /**
    * kind 0 ranks rooms of type 1 by stats[4], and kind 1 ranks them by stats[2]. The value must
    * be above 0 to count, and on ties the first room wins. Returns null when no room qualifies.
    */
   private static TenantData findFacilityByType(int kind) {
      GameState state = GameState.getInstance();
      int bestIdx = -1;
      int bestValue = 0;

      for(int idx = 0; idx < state.tenants.size(); ++idx) {
         Tenant room = (Tenant)state.tenants.elementAt(idx);
         if(room.getRoomType().type == 1) {
            if(kind == 0) {
               if(bestValue < room.stats[4]) {
                  bestValue = room.stats[4];
                  bestIdx = idx;
               }
            } else if(kind == 1 && bestValue < room.stats[2]) {
               bestValue = room.stats[2];
               bestIdx = idx;
            }
         }
      }

      return bestIdx == -1?null:((Tenant)state.tenants.elementAt(bestIdx)).getRoomType();
   }

   /**
    * Each tenant of type 1 adds its room type once, so a room type used by several tenants is
    * proportionally more likely to be drawn. Returns null when there are none.
    */
   private static TenantData pickRandomFacility() {
      if(facilityCandidates.size() > 0) {
         facilityCandidates.removeAllElements();
      }

      GameState state = GameState.getInstance();

      for(int idx = 0; idx < state.tenants.size(); ++idx) {
         TenantData roomType = ((Tenant)state.tenants.elementAt(idx)).getRoomType();
         if(roomType.type == 1) {
            facilityCandidates.addElement(roomType);
         }
      }

      // pickMessage calls this once to test for availability and again to pick the name. The two
      // calls draw independently but see the same candidates.
      return facilityCandidates.size() == 0?null:(TenantData)facilityCandidates.elementAt(MathUtil.randomBelow(facilityCandidates.size()));
   }

   @Override
   public final void onPaint(Graphics graphics) {
      super.onPaint(graphics);
   }

   @Override
   public final boolean onInit() throws IOException {
      super.onInit();
      return true;
   }

   @Override
   public final boolean onTick() throws IOException, InterruptedException {
      super.onTick();
      return true;
   }

   @Override
   public final boolean onExit() {
      super.onExit();
      return true;
   }

   /**
    * Passes 0 to BaseForm. The lifecycle overrides above only defer to BaseForm and report
    * success.
    */
   protected TourismEvents() {
      super(0);
   }
}
