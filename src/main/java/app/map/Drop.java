/*
 * Models a goal entry kept in GameState.jobQueue. fromTemplate builds one from an Achievement
 * template: fixed templates have their fields copied, while templates with flag 2 get a weighted
 * random kind, a target tenant type or product, an amount, a level, a month deadline and a reward.
 * recordUsage adds progress to every queued entry that matches a tenant type or campaign, then
 * asks GameState to refresh offers. The describe methods turn an entry into display text through
 * the game tables and the Achievement string tables. readState and writeState carry the same
 * fields in the same order, and the static candidateList and weightList are scratch vectors that
 * fromTemplate reuses and clears on each call.
 */
package app.map;

import app.model.Achievement;
import app.model.Campaign;
import app.model.Product;
import app.model.TenantData;
import game.GameController;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.util.Bits;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

public final class Drop
{
    /**
     * Instance reference used by getTemplate and the describe methods to reach the tenant,
     * product, campaign and template tables.
     */
    public GameController game = GameController.getInstance();
    private GameState world = GameState.getInstance();
    public Drop()
    {
        // stats and extraStats start as three zeros; readState reads as many values as these
        // arrays currently hold.
        used = false;
        stats = new int[3];
        extraStats = new int[3];
        flags = 0;
    }
    /**
     * Index of the source template in game.stampRequestList, taken from the template's id in
     * fromTemplate.
     */
    public int templateId;
    /**
     * For generated entries, the row won by the weighted pick; it indexes Achievement.ids,
     * formats, messages and levels.
     */
    public int templateIndex;
    /**
     * Random row of Achievement.messages[templateIndex], read back by describeTarget.
     */
    public int subIndex;
    /**
     * Deadline as an absolute month number, date[1] * 12 + date[2] plus a span, or -1 when there
     * is none.
     */
    public int duration;
    public String label;
    public int kind;
    public int sourceId;
    public String text;
    /**
     * Goal kind code matched against Achievement.ids; it decides whether itemRef, itemSlot or
     * sourceId names the target.
     */
    public int itemKind;
    /**
     * Tenant type id for tenant kinds. It is both an index into game.tenantTypes and compared with
     * TenantData.id, so the two must agree.
     */
    public int itemRef;
    /**
     * Product id for kinds 11 and 15, used as an index into game.itemList.
     */
    public int itemSlot;
    /**
     * Target count; for kind 9 it already includes how many tenants of that type exist.
     */
    public int amount;
    /**
     * For kind 9, only the count above the existing tenants; generated entries of other kinds get
     * 0.
     */
    public int bonus;
    public int power;
    public int level;
    public boolean used;
    /**
     * Index into the Achievement.descriptions row that matches the kind, read by describeKind.
     */
    public int variant;
    /**
     * Generated entries keep their reward in stats[1], rounded down to a multiple of 10; fixed
     * entries copy the template's requirements.
     */
    public int[] stats;
    /**
     * Progress counters indexed by recordUsage's actionType 0, 1 or 2.
     */
    public int[] extraStats;
    public int flags;
    public Achievement getTemplate()
    {
        // templateId must be a valid index; describeTarget and the generated branch of
        // fromTemplate both read the template through here.
        return game.stampRequestList[templateId];
    }
    /**
     * Field order and widths must match writeState. The two loops read stats.length and
     * extraStats.length values, so these arrays must have the lengths they had when the entry was
     * written.
     */
    public void readState(InputStream dataStream) throws IOException
    {
        templateId = StreamUtil.readShort(dataStream);
        label = StreamUtil.readString(dataStream);
        kind = StreamUtil.readShort(dataStream);
        sourceId = StreamUtil.readShort(dataStream);
        text = StreamUtil.readString(dataStream);
        itemKind = StreamUtil.readShort(dataStream);
        itemRef = StreamUtil.readShort(dataStream);
        itemSlot = StreamUtil.readShort(dataStream);
        amount = StreamUtil.readShort(dataStream);
        power = StreamUtil.readShort(dataStream);
        level = StreamUtil.readShort(dataStream);
        for(int iy = 0; iy < stats.length; iy++)
        {
            stats[iy] = StreamUtil.readShort(dataStream);
        }
        duration = StreamUtil.readShort(dataStream);
        for(int iz = 0; iz < extraStats.length; iz++)
        {
            extraStats[iz] = StreamUtil.readShort(dataStream);
        }
        flags = StreamUtil.readInt(dataStream);
        variant = StreamUtil.readShort(dataStream);
        templateIndex = StreamUtil.readShort(dataStream);
        subIndex = StreamUtil.readShort(dataStream);
        bonus = StreamUtil.readShort(dataStream);
    }
    /**
     * Every int except flags goes out through a (short) cast, so values outside -32768..32767
     * wrap; a reward of 40000 in stats[1] is written as -25536.
     */
    public void writeState(OutputStream dataStream) throws IOException
    {
        StreamUtil.writeShort(dataStream, (short)templateId);
        StreamUtil.writeString(dataStream, label);
        StreamUtil.writeShort(dataStream, (short)kind);
        StreamUtil.writeShort(dataStream, (short)sourceId);
        StreamUtil.writeString(dataStream, text);
        StreamUtil.writeShort(dataStream, (short)itemKind);
        StreamUtil.writeShort(dataStream, (short)itemRef);
        StreamUtil.writeShort(dataStream, (short)itemSlot);
        StreamUtil.writeShort(dataStream, (short)amount);
        StreamUtil.writeShort(dataStream, (short)power);
        StreamUtil.writeShort(dataStream, (short)level);
        for(int ly = 0; ly < stats.length; ly++)
        {
            StreamUtil.writeShort(dataStream, (short)stats[ly]);
        }
        StreamUtil.writeShort(dataStream, (short)duration);
        for(int lz = 0; lz < extraStats.length; lz++)
        {
            StreamUtil.writeShort(dataStream, (short)extraStats[lz]);
        }
        StreamUtil.writeInt(dataStream, flags);
        StreamUtil.writeShort(dataStream, (short)variant);
        StreamUtil.writeShort(dataStream, (short)templateIndex);
        StreamUtil.writeShort(dataStream, (short)subIndex);
        StreamUtil.writeShort(dataStream, (short)bonus);
    }
    /**
     * Walks every queued entry and counts one event on each match. For actionType 0 or 1, value is
     * a tenant type index and matches kinds 13 and 14 by itemRef. For actionType 2, value is a
     * customerList index and matches kind 12 by sourceId. Other action types change nothing, but
     * updateOffers still runs after the loop.
     */
    public static void recordUsage(int actionType, int value)
    {
        GameState worldRef = GameState.getInstance();
        GameController gameRef = GameController.getInstance();
        for(int idx = 0; idx < worldRef.jobQueue.size(); idx++)
        {
            Drop request = (Drop)worldRef.jobQueue.elementAt(idx);
            if(actionType == 0 || actionType == 1)
            {
                // value indexes tenantTypes here and customerList below. It is only
                // dereferenced when the queue is non-empty.
                TenantData type = gameRef.tenantTypes[value];
                if(request.itemKind == 13 || request.itemKind == 14)
                {
                    if(request.itemRef == type.id)
                    {
                        // actionType doubles as the extraStats slot, so events 0 and 1 are counted
                        // apart.
                        request.extraStats[actionType]++;
                    }
                }
            }
            else if(actionType == 2)
            {
                Campaign event = gameRef.customerList[value];
                if(request.itemKind == 12)
                {
                    if(request.sourceId == event.id)
                    {
                        request.extraStats[actionType]++;
                    }
                }
            }
        }
        worldRef.updateOffers();
    }
    /**
     * Scratch lists shared by all fromTemplate calls, cleared before each use so an earlier call's
     * entries never feed a new pick.
     */
    public static Vector candidateList = new Vector();
    public static Vector weightList = new Vector();
    /**
     * Picks the argument for the label format by itemKind. Kind 12 uses the campaign label. Kinds
     * 8, 9, 13 and 14 use the tenant type name joined to amount with a tab. Kinds 11 and 15 use
     * the product name joined the same way. Any other kind gets amount alone.
     */
    public String describe()
    {
        String result = "";
        if(itemKind == 12)
        {
            Campaign event = game.customerList[sourceId];
            result = StringUtil.format(label, event.label);
        }
        else if(itemKind == 13 || itemKind == 14)
        {
            TenantData type = game.tenantTypes[itemRef];
            result = StringUtil.format(label, type.name + "\t" + amount);
        }
        else if(itemKind == 9 || itemKind == 8)
        {
            TenantData type = game.tenantTypes[itemRef];
            result = StringUtil.format(label, type.name + "\t" + amount);
        }
        else if(itemKind == 11 || itemKind == 15)
        {
            Product item = game.itemList[itemSlot];
            result = StringUtil.format(label, item.name + "\t" + amount);
        }
        else
        {
            result = StringUtil.format(label, "" + amount);
        }
        return result;
    }
    /**
     * For flag 2 templates, the format is Achievement.messages[templateIndex][subIndex], and kinds
     * other than 9, 10, 11, 13, 14 and 15 give an empty string. Fixed templates switch on
     * template.cost, the value fromTemplate copied into itemKind. Only 11 and 15 use the product
     * name there; every other non-tenant kind formats amount.
     */
    public String describeTarget()
    {
        String result = "";
        Achievement template = getTemplate();
        if(Bits.has(template.flags, 2))
        {
            if(Achievement.ids[templateIndex] == 9 || Achievement.ids[templateIndex] == 13 || Achievement.ids[templateIndex] == 14)
            {
                TenantData type = game.tenantTypes[itemRef];
                result = StringUtil.format(Achievement.messages[templateIndex][subIndex], type.name);
            }
            else if(Achievement.ids[templateIndex] == 10)
            {
                result = StringUtil.format(Achievement.messages[templateIndex][subIndex], "" + amount);
            }
            else if(Achievement.ids[templateIndex] == 11 || Achievement.ids[templateIndex] == 15)
            {
                Product item = game.itemList[itemSlot];
                result = StringUtil.format(Achievement.messages[templateIndex][subIndex], item.name);
            }
        }
        else
        {
            if(template.cost == 9 || template.cost == 13 || template.cost == 14)
            {
                TenantData type = game.tenantTypes[itemRef];
                result = StringUtil.format(template.label, type.name);
            }
            else if(template.cost == 10)
            {
                result = StringUtil.format(template.label, "" + amount);
            }
            else if(template.cost != 11 && template.cost != 15)
            {
                result = StringUtil.format(template.label, "" + amount);
            }
            else
            {
                Product item = game.itemList[itemSlot];
                result = StringUtil.format(template.label, item.name);
            }
        }
        return result;
    }
    /**
     * Kind 0 or 1 indexes Achievement.groups and kind 2 returns the stored text. Kind 3 formats a
     * description from row 0 for kinds 9, 13 and 14, row 1 for 10, or row 2 for 11 and 15, picked
     * by variant, which is the same split fromTemplate used when drawing variant. Any other value
     * returns an empty string.
     */
    public String describeKind()
    {
        String result = "";
        if(kind == 0 || kind == 1)
        {
            result = Achievement.groups[kind];
        }
        else if(kind == 2)
        {
            result = text;
        }
        else if(kind == 3)
        {
            if(Achievement.ids[templateIndex] == 9 || Achievement.ids[templateIndex] == 13 || Achievement.ids[templateIndex] == 14)
            {
                TenantData type = game.tenantTypes[itemRef];
                result = StringUtil.format(Achievement.descriptions[0][variant], type.name);
            }
            else if(Achievement.ids[templateIndex] == 10)
            {
                result = StringUtil.format(Achievement.descriptions[1][variant], "" + amount);
            }
            else if(Achievement.ids[templateIndex] == 11 || Achievement.ids[templateIndex] == 15)
            {
                Product item = game.itemList[itemSlot];
                result = StringUtil.format(Achievement.descriptions[2][variant], item.name);
            }
        }
        return result;
    }

    /**
     * Reward multipliers by position: 0 for kind 9, 1 for 13, 2 for 14, 4 for 11 and 5 for 15.
     */
    public static final float[] speedFactors = {
        1.2F,
        0.4F,
        0.8F,
        1.0F,
        1.2F,
        1.2F,
    };
    /**
     * Bounds of the per-unit reward for kind 10, scaled by date[1] over 0..15.
     */
    public static final int[] durations = {
        5,
        20,
    };
    /**
     * Returns null when a generated tenant or product goal finds no eligible target, so callers
     * must check the result. The generated branch depends on saveData.date, the current jobQueue
     * and several random rolls. Fixed templates are copied without randomness.
     */
    public static Drop fromTemplate(Achievement source)
    {
        GameController gameRef = GameController.getInstance();
        GameState worldRef = GameState.getInstance();
        Drop request = new Drop();
        request.templateId = source.id;
        // Dynamic templates get a randomly generated objective, target and reward
        if(Bits.has(source.flags, 2))
        {
            request.kind = source.category;
            request.sourceId = source.tier;
            request.text = source.code;
            // difficulty runs from 0 up to 100. Once the date passes the checked point,
            // there is a 30% chance it is raised by 40, capped at 100.
            int difficulty = request.getTemplate().limit;
            if(gameRef.saveData.date[1] > 0 && gameRef.saveData.date[2] + 1 > 5)
            {
                int raiseRoll = MathUtil.randomBelow(100);
                if(raiseRoll < 30)
                {
                    difficulty += 40;
                    difficulty = GameController.minInt(difficulty, 100);
                }
            }
            int roll = MathUtil.randomBelow(100);
            // Difficulty is 80% template and 20% random. With difficulty 50 and roll 75, mixed = (4000 + 1500)
            // / 100 = 55.
            int mixed = difficulty * 80 + roll * 20;
            mixed /= 100;
            if(weightList.size() > 0)
            {
                weightList.removeAllElements();
            }
            // counters is zeroed and then refilled with how many queued entries have each kind, by
            // position in Achievement.ids; break stops at the first match, so each entry counts
            // once.
            for(int idx = 0; idx < Achievement.counters.length; idx++)
            {
                Achievement.counters[idx] = 0;
            }
            for(int idx = 0; idx < worldRef.jobQueue.size(); idx++)
            {
                Drop queued = (Drop)worldRef.jobQueue.elementAt(idx);
                for(int kindIndex = 0; kindIndex < Achievement.ids.length; kindIndex++)
                {
                    if(queued.itemKind == Achievement.ids[kindIndex])
                    {
                        Achievement.counters[kindIndex]++;
                        break;
                    }
                }
            }
            // Kinds that are already queued get a lower weight
            for(int idx = 0; idx < Achievement.thresholds.length; idx++)
            {
                // A base weight of 60 with two queued entries of that kind gives 60 / 3 = 20; with
                // none queued it stays 60. This relies on thresholds rows lining up with counters
                // positions, and on thresholds[idx][0] being a row index into Achievement.ids.
                int weight = Achievement.thresholds[idx][1] / (Achievement.counters[idx] + 1);
                weightList.addElement(new int[] { Achievement.thresholds[idx][0], weight });
            }
            boolean ride = worldRef.hasFlag(64);
            if(!ride)
            {
                // Without world flag 64, rows whose kind is 11 are dropped. Walking backwards
                // keeps removeElementAt from shifting rows that are still to be checked.
                for(int idx = weightList.size() - 1; idx >= 0; idx--)
                {
                    int[] item = (int[])weightList.elementAt(idx);
                    if(Achievement.ids[item[0]] == 11)
                    {
                        weightList.removeElementAt(idx);
                    }
                }
            }
            int total = 0;
            for(int idx = 0; idx < weightList.size(); idx++)
            {
                int[] item = (int[])weightList.elementAt(idx);
                total += item[1];
            }
            // Roulette pick over the summed weights. With weights 10, 0 and 5 and pick 12, the
            // first row leaves pick at 2, the zero row is skipped, and 2 < 5 selects the third. If
            // nothing is selected, templateIndex keeps its default 0.
            int pick = MathUtil.randomBelow(total);
            for(int idx = 0; idx < weightList.size(); idx++)
            {
                int[] item = (int[])weightList.elementAt(idx);
                if(item[1] == 0)
                {
                    continue;
                }
                if(pick < item[1])
                {
                    request.templateIndex = item[0];
                    break;
                }
                else
                {
                    pick -= item[1];
                }
            }
            request.itemKind = Achievement.ids[request.templateIndex];
            request.label = Achievement.formats[request.templateIndex];
            // subIndex and variant are stored so describeTarget and describeKind can rebuild the
            // same text later from indices alone.
            request.subIndex = MathUtil.randomBelow(Achievement.messages[request.templateIndex].length);
            if(Achievement.ids[request.templateIndex] == 9 || Achievement.ids[request.templateIndex] == 13 || Achievement.ids[request.templateIndex] == 14)
            {
                request.variant = MathUtil.randomBelow(Achievement.descriptions[0].length);
            }
            else if(Achievement.ids[request.templateIndex] == 10)
            {
                request.variant = MathUtil.randomBelow(Achievement.descriptions[1].length);
            }
            else if(Achievement.ids[request.templateIndex] == 11 || Achievement.ids[request.templateIndex] == 15)
            {
                request.variant = MathUtil.randomBelow(Achievement.descriptions[2].length);
            }
            if(request.itemKind == 9 || request.itemKind == 13 || request.itemKind == 14)
            {
                // Candidates skip tenant types with flag 128, hidden types, types with no income
                // and both special types. For kind 14 they also skip build cost 2 and flag 262144.
                // An empty list aborts with null; otherwise itemRef takes a random candidate's id.
                worldRef.updateBrRequirements();
                if(candidateList.size() > 0)
                {
                    candidateList.removeAllElements();
                }
                for(int idx = 0; idx < gameRef.tenantTypes.length; idx++)
                {
                    TenantData type = gameRef.tenantTypes[idx];
                    if(Bits.has(type.flags, 128))
                    {
                        continue;
                    }
                    if(type.isHidden)
                    {
                        continue;
                    }
                    if(type.income == 0)
                    {
                        continue;
                    }
                    if(request.itemKind == 14 && (type.buildCost == 2 || Bits.has(type.flags, 262144)))
                    {
                        continue;
                    }
                    if(type.id == TenantData.specialTypeD.id)
                    {
                        continue;
                    }
                    if(type.id == TenantData.specialTypeC.id)
                    {
                        continue;
                    }
                    candidateList.addElement(type);
                }
                if(candidateList.size() == 0)
                {
                    return null;
                }
                request.itemRef = ((TenantData)candidateList.elementAt(MathUtil.randomBelow(candidateList.size()))).id;
            }
            else if(request.itemKind == 11)
            {
                if(candidateList.size() > 0)
                {
                    candidateList.removeAllElements();
                }
                for(int idx = 0; idx < gameRef.itemList.length; idx++)
                {
                    Product item = gameRef.itemList[idx];
                    // Kind 11 takes products with nonzero state and demand 0; kind 15 below wants
                    // demand 1 plus flag 128.
                    if(item.state != 0 && item.demand == 0)
                    {
                        candidateList.addElement(item);
                    }
                }
                if(candidateList.size() == 0)
                {
                    return null;
                }
                request.itemSlot = ((Product)candidateList.elementAt(MathUtil.randomBelow(candidateList.size()))).id;
            }
            else if(request.itemKind == 15)
            {
                if(candidateList.size() > 0)
                {
                    candidateList.removeAllElements();
                }
                for(int idx = 0; idx < gameRef.itemList.length; idx++)
                {
                    Product item = gameRef.itemList[idx];
                    if(item.state != 0 && item.demand == 1 && Bits.has(item.flags, 128))
                    {
                        candidateList.addElement(item);
                    }
                }
                if(candidateList.size() == 0)
                {
                    return null;
                }
                request.itemSlot = ((Product)candidateList.elementAt(MathUtil.randomBelow(candidateList.size()))).id;
            }
            // Amounts are built in hundredths. difficulty sets a base inside the kind's range, roll adds
            // jitter, a floor applies, and dividing by 100 gives the count. For kind 9, 350
            // becomes 3.
            int range;
            if(request.itemKind == 9)
            {
                range = MathUtil.interpolateInt(difficulty, 0, 100, 100, 600, true);
                int amount = MathUtil.interpolateInt(roll, 0, 99, -100, 100, true) + range;
                amount = GameController.maxInt(amount, 100);
                amount /= 100;
                // Kind 9 targets the current count of that type plus amount. bonus keeps only the
                // extra, and the reward is based on it.
                request.amount = TenantData.countTenantsOfType(gameRef.tenantTypes[request.itemRef]) + amount;
                request.bonus = amount;
            }
            else if(request.itemKind == 13)
            {
                range = MathUtil.interpolateInt(difficulty, 0, 100, 300, 1200, true);
                int amount = MathUtil.interpolateInt(roll, 0, 99, -300, 300, true) + range;
                amount = GameController.maxInt(amount, 300);
                amount /= 100;
                request.amount = amount;
                request.bonus = 0;
            }
            else if(request.itemKind == 14)
            {
                range = MathUtil.interpolateInt(difficulty, 0, 100, 100, 700, true);
                int amount = MathUtil.interpolateInt(roll, 0, 99, -100, 100, true) + range;
                amount = GameController.maxInt(amount, 100);
                amount /= 100;
                request.amount = amount;
                request.bonus = 0;
            }
            else if(request.itemKind == 10)
            {
                range = MathUtil.interpolateInt(difficulty, 0, 100, 20, 100, true);
                // Kind 10 works in whole units, not hundredths. The roll term is scaled by 10 and
                // shifted by -30 before range is added. The sum is floored at 10 and then cut to a
                // multiple of 10, so 57 becomes 50.
                int amount = MathUtil.interpolateInt(roll, 0, 99, 0, 6, true) * 10 - 30;
                amount += range;
                amount = GameController.maxInt(amount, 10);
                amount -= amount % 10;
                request.amount = amount;
                request.bonus = 0;
            }
            else if(request.itemKind == 11)
            {
                range = MathUtil.interpolateInt(difficulty, 0, 100, 200, 1200, true);
                int amount = MathUtil.interpolateInt(roll, 0, 99, -100, 100, true) + range;
                amount = GameController.maxInt(amount, 200);
                amount /= 100;
                request.amount = amount;
                request.bonus = 0;
            }
            else if(request.itemKind == 15)
            {
                range = MathUtil.interpolateInt(difficulty, 0, 100, 200, 1200, true);
                int amount = MathUtil.interpolateInt(roll, 0, 99, -200, 200, true) + range;
                amount = GameController.maxInt(amount, 200);
                amount /= 100;
                request.amount = amount;
                request.bonus = 0;
            }
            else
            {
                // Any other kind gets no amount and no bonus.
                request.amount = 0;
                request.bonus = 0;
            }
            request.power = Achievement.levels[request.templateIndex];
            // mixed with ±15 of jitter, clamped to 0..100, drives the required level (2..8) and the
            // deadline length (3..12 months).
            range = MathUtil.randomBelow(30) + mixed - 15;
            range = GameController.clampInt(range, 0, 100);
            int expertise = MathUtil.interpolateInt(range, 0, 100, 2, 8, true);
            request.level = expertise;
            // stats is sized to the template's requirement count, yet slots 0 to 2 are written
            // below, so generated templates need at least three requirements.
            request.stats = new int[source.requirements.length];
            request.duration = -1;
            // Deadline in months from the current date
            int months = MathUtil.interpolateInt(range, 0, 100, 3, 12, true);
            // A random jitter term is added to months and the sum is floored at 3. The current
            // month number date[1] * 12 + date[2] is then added, so date[1] = 2, date[2] = 4 and a
            // 6-month span give 28 + 6 = 34.
            request.duration = GameController.maxInt(MathUtil.interpolateInt(MathUtil.randomBelow(100), 0, 99, -2, 2, true) + months, 3) + (gameRef.saveData.date[1] * 12 + gameRef.saveData.date[2]);
            request.stats[0] = 0;
            request.stats[1] = 0;
            request.stats[2] = 0;
            int reward = 0;
            if(request.itemKind == 9)
            {
                // Reward is unit price times count times the kind's factor, truncated to int. For
                // kind 13, price 100 and amount 4 give 100 * 4 * 0.4 = 160.
                reward = (int)(gameRef.tenantTypes[request.itemRef].price * request.bonus * speedFactors[0]);
            }
            else if(request.itemKind == 13)
            {
                reward = (int)(gameRef.tenantTypes[request.itemRef].price * request.amount * speedFactors[1]);
            }
            else if(request.itemKind == 14)
            {
                reward = (int)(gameRef.tenantTypes[request.itemRef].price * request.amount * speedFactors[2]);
            }
            else if(request.itemKind == 10)
            {
                // Kind 10 instead scales a per-unit rate between durations[0] and durations[1] by
                // date[1] and multiplies it by amount.
                reward = MathUtil.interpolateInt(gameRef.saveData.date[1], 0, 15, Drop.durations[0], Drop.durations[1], true) * request.amount;
            }
            else if(request.itemKind == 11)
            {
                reward = (int)(gameRef.itemList[request.itemSlot].stock * request.amount * speedFactors[4]);
            }
            else if(request.itemKind == 15)
            {
                reward = (int)(gameRef.itemList[request.itemSlot].stock * request.amount * speedFactors[5]);
            }
            // Rounds toward zero to a multiple of 10: 1234 becomes 1230, and under Java's
            // remainder a negative -37 becomes -30.
            int rounded = reward - reward % 10;
            request.stats[1] = rounded;
            return request;
        }
        // Fixed template. If cost matches an Achievement.ids entry, that row's level and format
        // replace the template's stat and name, and the first match wins.
        request.label = source.name;
        request.kind = source.category;
        request.sourceId = source.tier;
        request.text = source.code;
        request.itemKind = source.cost;
        request.itemRef = source.duration;
        request.itemSlot = source.slots;
        request.amount = source.bonus;
        request.power = source.stat;
        for(int idx = 0; idx < Achievement.ids.length; idx++)
        {
            if(request.itemKind == Achievement.ids[idx])
            {
                request.power = Achievement.levels[idx];
                request.label = Achievement.formats[idx];
                break;
            }
        }
        request.level = source.extra;
        request.stats = new int[source.requirements.length];
        // Requirements are copied one by one into the fresh stats array, so later changes to stats
        // leave the template untouched.
        for(int idx = 0; idx < source.requirements.length; idx++)
        {
            request.stats[idx] = source.requirements[idx];
        }
        request.duration = -1;
        // min 0 leaves duration at -1, meaning no deadline; otherwise the deadline is min months
        // after the current month number.
        if(source.min != 0)
        {
            request.duration = gameRef.saveData.date[1] * 12 + gameRef.saveData.date[2] + source.min;
        }
        return request;
    }
}
