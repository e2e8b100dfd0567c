package app.map;

import java.util.Vector;

import app.form.Avatar;
import app.model.Campaign;
import app.model.Country;
import app.model.Product;
import app.model.Worker;
import game.GameController;
import ralrarex.android.engine.geom.Point3;
import ralrarex.android.util.BitFlags;

/** A staff member or a guest on the map; {@link #team} tells which of {@link #roleNames} it is. */
public final class Building
{
    public static GameController world;

    public static GameState world2;

    public static final String[] roleNames = { "\u804c\u5458", "\u5ba2\u4eba" };

    public static int maxEnergy = 40;

    private static int[] pixelBuf = new int[2];

    private static Point3 pendingRequestA = new Point3();

    private static int[] hungerTicks = new int[2];

    private static int[] actionCounters = new int[4];

    private static final float[] hungerScales = { 0.28F, 0.120000005F, 0.4F, 0.1F };

    /**
     * Indexed by a worker's taskPrimary, so that value must stay between 0 and 4.
     */
    private static int[] expThresholds = { 0, 250, 500, 750, 1000 };

    private static int[] giftCounters = new int[3];

    private static final float[] giftWeights = { 0.4F, 0.1F, 0.5F };

    private static Vector dropTable = new Vector<>();

    /** Drop rate per mille and the upper bound it applies below. */
    public static final int[][] UPGRADE_TABLE = { { 15, 36 }, { 12, 72 }, { 10, 108 }, { 7, 144 } };

    public int info2;
    public int actionTimer;
    public int maxHealth;
    public int attackPower;
    public int info3;
    public int info4;
    public int info5;
    public int info6;
    public int info1;
    public int team;
    public int facing;
    public int facing2;
    public int action;
    public int actionStep;
    public int flags;
    public int info7;
    public int animTimer;
    public Vector commandQueue = new Vector<>();
    public Point3 position = new Point3();
    public Point3 velocity = new Point3();
    public Point3 curPos = new Point3();
    public Point3 aimPoint = new Point3();
    public Point3 aimPos = new Point3();
    public int[] tilePos = new int[2];
    public int[] screenPos = new int[2];
    public Vector hitList = new Vector<>();
    public Vector actions = new Vector<>();
    public int[] cooldowns2 = new int[5];
    public Vector items = new Vector<>();
    public Vector history = new Vector<>();
    public Vector actionLog = new Vector<>();
    public int[] cooldowns = new int[4];
    public int[] timers = new int[4];
    public int[] counters = new int[2];

    /** Works on the unit at the target cell: takes a seat, walks up and wears its progress down. */
    private boolean updateAttack()
    {
        Tenant information = null;
        if (this.cooldowns2[2] != -1) {
            information = world.placedObjects[this.cooldowns2[1]][this.cooldowns2[0]].getUnit();
        }
        // Only units whose room type has flag 2048 and whose state is 1 can be worked on; anything
        // else resets the state.
        if ((information != null) && (BitFlags.has(information.getRoomType().flags, 2048)) && (information.state == 1))
        {
            // cooldowns[1] counts ticks spent at this unit; in phase 2, 300 of them end the stay.
            this.cooldowns[1] += 1;

            int info5 = -1;
            for (int i = 0; i < information.attachedD.size(); i++)
            {
                Building assignedInfo1 = (Building)information.attachedD.elementAt(i);
                if (this.info1 == assignedInfo1.info1) {
                    info5 = i;
                    break;
                }
            }
            // A newcomer finding two workers already attached gives up and picks another use.
            // cooldowns[3] makes it do this only once per stay; later ticks join the queue
            // instead.
            if ((info5 == -1) && (this.cooldowns[0] == 0) && (information.attachedD.size() >= 2) && (this.cooldowns[3] == 0))
            {
                this.cooldowns[3] += 1;
                sendUse(2);
                return true;
            }
            if (info5 == -1)
            {
                // Join at the end of attachedD. Only the first two entries can ever get a seat.
                information.attachedD.addElement(this);
                info5 = information.attachedD.size() - 1;
            }
            if (this.cooldowns[0] == 0)
            {
                // Flag 2 is cleared on every phase-0 tick and set again only once a seat is
                // actually taken.
                this.flags = BitFlags.clear(this.flags, 2);
                if (info5 < 2)
                {
                    // pick one of the two seats at random, the other one if taken
                    int assignedInfo5 = MathUtil.randomBelow(2);

                    // excluded[] holds the info1 of the seat's occupant, or -1 when the seat is
                    // free. If both seats are taken, this tick does nothing and phase 0 tries
                    // again.
                    if (information.excluded[assignedInfo5] != -1)
                    {
                        if (information.excluded[(1 - assignedInfo5)] == -1) {
                            assignedInfo5 = 1 - assignedInfo5;
                        } else
                            assignedInfo5 = -1;
                    }
                    if (assignedInfo5 != -1)
                    {
                        this.cooldowns[2] = assignedInfo5;
                        information.excluded[assignedInfo5] = this.info1;
                        applyAction(1, information);

                        this.flags = BitFlags.set(this.flags, 2);
                    }
                }

            }
            else if (this.cooldowns[0] == 1)
            {
                if (hasReached(this.curPos, 3)) {
                    applyAction(2, information);
                }
            }
            else if (this.cooldowns[0] == 2)
            {
                // The last entry of a phaseTable row is its cycle length, so there is one hit per
                // cycle.
                int assignedInfo1 = phaseTable[5][(phaseTable[5].length - 1)];

                if (this.cooldowns[1] >= 300)
                {
                    setAction(0, 0);
                    detachFromUnit(information);

                    if (findSprite(this) == null)
                    {
                        tryAddAction(4, 0);
                        sendUse(1);
                    }
                    else
                    {
                        applyAction(3, (Tenant)null);
                        sendSpecial();
                    }
                    return true;
                }
                if (MathUtil.randomBelow(1000) < 3)
                {
                    if (this.cooldowns[2] == 0)
                    {
                        tryAddAction(5, 0);
                    }
                    else
                    {
                        tryAddAction(6, 0);
                    }
                }
                // one hit at the end of each cycle
                if (this.actionStep % assignedInfo1 == assignedInfo1 - 1)
                {
                    int info7 = 0;

                    // Guests skip this block, so their hits are drawn but take 0 progress.
                    if (this.team != 1)
                    {
                        Worker sprite = getSprite();
                        actionCounters[0] = sprite.skillScore(0);
                        actionCounters[1] = sprite.skillScore(1);
                        actionCounters[2] = sprite.boostedSkill(0);
                        actionCounters[3] = expThresholds[sprite.taskPrimary];
                        // This is a weighted mean of the four values. The weights sum to 0.9, so
                        // four values of 500 give 500, while 1000, 0, 0, 0 gives about 311.
                        int assignedInfo3 = (int)((hungerScales[0] * actionCounters[0] + hungerScales[1] * actionCounters[1] + hungerScales[2] * actionCounters[2] + hungerScales[3] * actionCounters[3]) / (hungerScales[0] + hungerScales[1] + hungerScales[2] + hungerScales[3]));

                        sprite.setBonus(0, assignedInfo3);

                        // A score of 0 gives a base damage of 1 and a score of 1000 gives 110.
                        int info6 = MathUtil.interpolateInt(assignedInfo3, 0, 1000, 1, 110, true);

                        // Add up to a twelfth of the base, up or down, in integer division: a base
                        // of 110 moves by at most 9.
                        info7 = info6 + MathUtil.interpolateInt(MathUtil.randomBelow(100), 0, 99, -info6 / 12, info6 / 12, true);

                        if (info7 <= 0)
                            info7 = 1;
                        if ((this.team == 0) && (getSprite().canUseTool(this)))
                            info7 = (int)(info7 * Worker.skillWeights[0]);
                        if (MathUtil.randomBelow(100) < 10)
                        {
                            // critical hit, flagged by adding 10000 for the effect
                            int assignedInfo7 = info7 * 3 / 2;
                            info7 = assignedInfo7 == info7 ? assignedInfo7 + 1 : assignedInfo7;
                            info7 += 10000;
                        }
                    }

                    world.addDrawCommand(11, GameController.jumpOffsets[this.cooldowns[2]][0] + this.screenPos[0], GameController.jumpOffsets[this.cooldowns[2]][1] + this.screenPos[1], 3, 1 - this.cooldowns[2]);

                    world.addIconEffect(this.screenPos[0] + GameController.bounceOffsets[this.cooldowns[2]][0], this.screenPos[1] + GameController.bounceOffsets[this.cooldowns[2]][1], info7);

                    // Strip the 10000 marker after the icon has been drawn, so progress only ever
                    // loses the real damage.
                    if (info7 >= 10000)
                        info7 -= 10000;
                    if (this.team == 0)
                        getSprite().addExpIfAssigned(0);
                    // Buckets 0 to 3 count the quarters of maxProgress used up, and the map
                    // refreshes only when a hit crosses into a new quarter. For example, with
                    // maxProgress 100, progress going from 80 to 70 moves the bucket from 0 to 1.
                    // maxProgress must be at least 4, or maxProgress / 4 is zero and the division
                    // throws.
                    int assignedInfo5 = (information.maxProgress - information.progress) / (information.maxProgress / 4);
                    information.progress -= info7;
                    if (assignedInfo5 != (information.maxProgress - information.progress) / (information.maxProgress / 4))
                    {
                        world.mapManager.refresh();
                    }

                    // The default is the last row's rate, used when seedB is at or past every
                    // bound. For example, seedB 50 gives a 12 per mille chance. This relies on the
                    // bounds being ascending.
                    int assignedInfo8 = UPGRADE_TABLE[(UPGRADE_TABLE.length - 1)][0];

                    for (int assignedInfo4 = 0; assignedInfo4 < UPGRADE_TABLE.length; assignedInfo4++)
                    {
                        if (world2.seedB < UPGRADE_TABLE[assignedInfo4][1])
                        {
                            assignedInfo8 = UPGRADE_TABLE[assignedInfo4][0];
                            break;
                        }
                    }
                    boolean assignedInfo9 = MathUtil.randomBelow(1000) < assignedInfo8;

                    // Drops are held back while counts[1] is 0 or less and counts[2] is 5 or less.
                    if ((world.saveState.counts[1] + 1 <= 1) && (world.saveState.counts[2] + 1 <= 6))
                    {
                        assignedInfo9 = false;
                    }
                    if (assignedInfo9)
                    {
                        // hungerTicks is reused here as a shared scratch buffer holding the tile
                        // coordinates.
                        hungerTicks[0] = this.tilePos[0];
                        hungerTicks[1] = this.tilePos[1];
                        Product information1 = Product.randomProduct();

                        Sprite.create(hungerTicks, information1.demand, information1.imageIndex);
                        world2.fundLevel += 1;
                    }

                    if (information.progress <= 0)
                    {
                        if (!world.hasFlag(32))
                        {
                            world.addSpeechBubble(32, getSprite().name + "\t" + world.saveState.names[0], null);

                            Avatar avatar = world.addSpeechBubble(33, getSprite().name + "\t" + world.saveState.names[0], null);
                            avatar.mode = 1;
                            avatar.portrait = getSprite().portrait;
                        }
                        int assignedInfo2 = this.team;
                        setAction(0, 0);
                        this.flags = BitFlags.clear(this.flags, 2);
                        Tenant.drawTenant(information, this);
                    }

                    return false;
                }

            }

        }
        else
        {
            resetState();
        }
        return false;
    }

    /** Works on the current task's unit until the product is done or time runs out. */
    private boolean updateHarvest()
    {
        Worker sprite;
        Tenant information;
        if (this.team == 1) {
            return true;
        }
        sprite = getSprite();
        information = getOccupant();
        // The occupant must be the very unit of the current task, matched by slotIndex.
        if ((sprite.getTask() == null) || (information == null) || (information.slotIndex != sprite.getTask().slotIndex))
        {
            resetState();
            return false;
        }

        int assignedInfo2 = sprite.skillExp[2];
        int assignedInfo5 = this.team == 0 ? getSprite().canUseTool(this) ? (int)(assignedInfo2 * Worker.skillWeights[3]) : assignedInfo2 : assignedInfo2;

        // Progress grows by skillExp[2] each tick, raised for staff with a usable tool. The
        // product is done once progress reaches skillExp[3].
        sprite.skillExp[1] += assignedInfo5;
        if (sprite.skillExp[1] >= sprite.skillExp[3])
        {
            if (this.team == 0) {
                sprite.addExpIfAssigned(3);
            }
            Product information1 = world.eventList[sprite.skillExp[0]];
            information1.repair();
            world2.updateOffers();

            world.addEffectEvent(24, this.screenPos[0], this.screenPos[1] + 21, 0, world.eventList[sprite.skillExp[0]].imageIndex);

            world.addDrawCommand(22, this.screenPos[0], this.screenPos[1] + 21 + GameController.effectTable[24][1], 6, 0);

            world.addLabel(21, information1.name);

            if (!world.hasFlag(76))
            {
                world.addSpeechBubble(76, world2.getTitle() + "\t" + sprite.name + "\t" + information1.name, null);

                Avatar avatar = world.addSpeechBubble(77, sprite.name + "\t" + information1.name, null);

                world.addSpeechBubble(78, sprite.name + "\t" + information1.name, null);
                avatar.mode = 1;
                avatar.portrait = sprite.portrait;
            }
            sprite.initFrom(world.eventList[sprite.skillExp[0]]);
            setAction(0, 0);
            clearAction();
            queueMove(4, 0);
            finishStep();
            return true;
        }
        // The task runs for at most 300 steps, then gives up without a product.
        if (this.actionStep >= 300)
        {
            setAction(0, 0);
            tryAddAction(12, 0);
            clearAction();
            queueMove(4, 0);
            finishStep();
            return true;
        }
        return false;
    }

    /** Index of the first phase whose threshold the tick, taken modulo the cycle length, has not reached. */
    public static int findZoneIndex(int info15, int info10)
    {
        // Take the tick modulo the cycle length, which is the row's last entry and must not be 0.
        // A row of 10, 25, 40 with tick 57 gives 17, which is index 1.
        int assignedInfo2 = info10 % phaseTable[info15][(phaseTable[info15].length - 1)];

        int assignedInfo3 = 0;
        while ((assignedInfo3 < phaseTable[info15].length) && (assignedInfo2 >= phaseTable[info15][assignedInfo3]))
        {
            assignedInfo3++;
        }
        if (assignedInfo3 >= phaseTable[info15].length) {
            // past every threshold: back to the first phase
            assignedInfo3 = 0;
        }

        return assignedInfo3;
    }

    /** Follows the guest in {@code timers[1]}, or looks for one on the same row every 20 ticks. */
    private boolean updateChase()
    {
        Building information2 = null;

        Tenant information = getOccupant();
        // Standing in a type-2 room ends the chase at once.
        if ((information != null) && (information.getRoomType().type == 2))
        {
            sendUse(4);
            endChase();
            return true;
        }

        if (this.timers[1] != -1) {
            for (int i = 0; i < world2.humans.size(); i++)
            {
                Building e_1 = (Building)world2.humans.elementAt(i);
                if ((e_1.team != 0) && (e_1.info1 == this.timers[1]))
                {
                    information2 = e_1;
                    break;
                }
            }
            if (information2 == null)
            {
                performTurn(-1, (Building)null);
                return false;
            }

            int assignedInfo4 = 0;
            int assignedInfo7 = 0;
            // The target counts as reachable only on the same row and within one cell width.
            // assignedInfo4 is 1 when the target lies toward larger x, matching facing2 1.
            if ((this.tilePos[1] == information2.tilePos[1]) && (Math.abs(information2.position.x - this.position.x) < MapView.cellWidth))
            {
                if (this.position.x < information2.position.x) {
                    assignedInfo4 = 1;
                    assignedInfo7 = 1;
                } else {
                    assignedInfo4 = 0;
                    assignedInfo7 = 1;
                }
            }

            if (assignedInfo7 == 0)
            {
                performTurn(-1, (Building)null);

            }
            else if (((this.facing2 == 1) && (assignedInfo4 == 0)) || ((this.facing2 == 2) && (assignedInfo4 == 1)))
            {
                // turn round unless someone is close ahead
                int assignedInfo1 = 0;
                // Turn round to face the target only if no one on this row is within two columns
                // ahead. "Someone" means non-staff, leaving out guests on type-4 tiles.
                for (int assignedInfo2 = 0; assignedInfo2 < world2.humans.size(); assignedInfo2++)
                {
                    Building assignedInfo3 = (Building)world2.humans.elementAt(assignedInfo2);

                    if ((assignedInfo3.team != 0) && (assignedInfo3.tilePos[1] == this.tilePos[1]) && ((assignedInfo3.team != 1) || (assignedInfo3.getTile().type != 4)) && (Math.abs(assignedInfo3.tilePos[0] - this.tilePos[0]) < 2) && (((this.facing2 == 1) && (assignedInfo3.position.x > this.position.x)) || ((this.facing2 == 2) && (assignedInfo3.position.x < this.position.x))))
                    {
                        assignedInfo1 = 1;
                        break;
                    }
                }
                if (assignedInfo1 == 0)
                {
                    if (this.facing2 == 1) this.facing2 = 2;
                    else if (this.facing2 == 2) this.facing2 = 1;
                }
            }
        }
        else
        {
            // The search runs on every 20th tick. timers[2] counts only the other ticks, so 120
            // counts take about 126 ticks.
            if (this.animTimer % 20 == 0)
            {
                int info5 = -1;
                Building assignedInfo10 = null;
                for (int assignedInfo6 = 0; assignedInfo6 < world2.humans.size(); assignedInfo6++)
                {
                    assignedInfo10 = (Building)world2.humans.elementAt(assignedInfo6);

                    if ((assignedInfo10.team != 0) && (assignedInfo10.tilePos[1] == this.tilePos[1]) && (assignedInfo10.getTile().type != 4) && ((Math.abs(assignedInfo10.position.x - this.position.x) < MapView.cellWidth)))
                    {
                        info5 = assignedInfo10.info1;
                        break;
                    }
                }
                if (info5 != -1)
                {
                    performTurn(info5, assignedInfo10);
                }
            }
            else
            {
                this.timers[2] += 1;
                if (this.timers[2] >= 120)
                {
                    this.timers[2] = 0;
                    // Past tickLimit75 the chase goes on for task type 1 and resets otherwise;
                    // before that limit, the chase ends.
                    if (world2.tickCounter >= GameState.tickLimit75)
                    {
                        if (getSprite().taskType != 1) resetState();
                    }
                    else
                    {
                        sendUse(4);
                        endChase();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Jumps at a guest on the same row and, on landing, knocks it down. */
    private boolean updateAlert()
    {
        Tenant information = getOccupant();
        if ((information != null) && (information.getRoomType().type == 2))
        {
            sendUse(4);
            endAlert();
            return true;
        }

        if (this.timers[1] != -1)
        {
            int assignedInfo1 = phaseTable[14][(phaseTable[14].length - 1)];
            int assignedInfo2 = assignedInfo1 + 30;
            this.timers[3] += 1;
            // timers[3] starts at 0 and is incremented before this test, so the arc runs from
            // frame 1 to cycle length - 1. The landing frame is the last one, and 30 more ticks of
            // recovery follow before the alert ends.
            if (this.timers[3] < assignedInfo1)
            {
                this.position.x = MathUtil.interpolate(this.timers[3], 0.0F, assignedInfo1, this.curPos.x, this.aimPoint.x);

                this.position.y = MathUtil.distanceAfter(6.0F, assignedInfo1, this.timers[3]) + MapView.tileHeight * this.tilePos[1];

                this.position.z = MathUtil.interpolate(this.timers[3], 0.0F, assignedInfo1, this.curPos.z, this.aimPoint.z);

                // landing
                if (this.timers[3] == assignedInfo1 - 1)
                {
                    setAction(0, 0);
                    this.position.y = (MapView.tileHeight * this.tilePos[1]);

                    Building information2 = null;
                    for (int assignedInfo4 = 0; assignedInfo4 < world2.humans.size(); assignedInfo4++)
                    {
                        Building candidate = (Building)world2.humans.elementAt(assignedInfo4);
                        if (candidate.info1 == this.timers[1])
                        {
                            information2 = candidate;
                            break;
                        }
                    }

                    if (information2 != null)
                    {
                        information2.flags = BitFlags.set(information2.flags, 2);
                        information2.setAction(15, 0);
                        information2.enqueueCommand(new int[] { 48 });
                        // The hit effect sits 80% of the way from the attacker to the target. For
                        // example, x 0 and 100 give 80.
                        int info6 = this.screenPos[0] * 2 / 10 + information2.screenPos[0] * 8 / 10;
                        int info7 = this.screenPos[1] * 2 / 10 + information2.screenPos[1] * 8 / 10;
                        world.addDrawCommand(29, info6, info7 + 10, 0, 0);
                        int assignedInfo3 = phaseTable[15][(phaseTable[15].length - 1)];

                        information2.tryAddAction(32, 0);
                        information2.tryAddAction(33, assignedInfo3 + 2);
                        // mood counts knock-downs, and the hint at 10 is shown only once, guarded
                        // by flag 134.
                        world2.mood += 1;

                        if ((world2.mood >= 10) && (!world.hasFlag(134)))
                        {
                            world.addSpeechBubble(134, null, null);
                        }
                    }
                }
            }
            else if (this.timers[3] >= assignedInfo2)
            {
                this.timers[3] = 0;
                setSlot(-1);
                sendUse(4);
                endAlert();
                return true;
            }
            return false;
        }

        // By default a jump is tried on ticks 30, 90, 150 and so on, with a 30% chance each time.
        // Guests on type-4 tiles use their campaign's delay and limit instead, so delay must not
        // be 0.
        int info4 = 60;
        int info8 = 30;
        if (this.team == 1)
        {
            Campaign campaign = getTile();
            if (campaign.type == 4)
            {
                info4 = campaign.delay;
                info8 = campaign.limit;
            }
        }

        if ((this.animTimer % info4 == info4 / 2) && (MathUtil.randomBelow(100) < info8))
        {
            int info5 = -1;
            Building information2 = null;
            for (int assignedInfo7 = 0; assignedInfo7 < world2.humans.size(); assignedInfo7++)
            {
                Building information4 = (Building)world2.humans.elementAt(assignedInfo7);
                // A target is staff, or a guest on a type-0 tile, on the same row, without flag
                // 32, lower than rowGap - 2, not in action 4, and within one cell width.
                if (((information4.team != 1) || (information4.getTile().type == 0)) && (information4.tilePos[1] == this.tilePos[1]) && (!BitFlags.has(information4.flags, 32)) && (information4.position.z < MapView.rowGap - 2) && (information4.action != 4) && ((Math.abs(information4.position.x - this.position.x) < MapView.cellWidth)))
                {
                    info5 = information4.info1;
                    information2 = information4;
                    break;
                }
            }
            if (info5 != -1)
            {
                setSlot(info5);
                this.timers[3] = 0;
                setAction(14, 0);
                float simpleMath = (float)Math.sqrt((information2.position.x - this.position.x) * (information2.position.x - this.position.x) + (information2.position.z - this.position.z) * (information2.position.z - this.position.z));
                // Jump and target are measured on the x-z plane only.
                this.curPos.set(this.position.x, 0.0F, this.position.z);
                // land 5 units short of the target
                if (simpleMath >= 5.0F)
                    this.aimPoint.set((information2.position.x - this.position.x) * (simpleMath - 5.0F) / simpleMath + this.position.x, 0.0F, (information2.position.z - this.position.z) * (simpleMath - 5.0F) / simpleMath + this.position.z);
                else {
                    this.aimPoint.set(this.position.x, 0.0F, this.position.z);
                }
                if (this.position.x > information2.position.x) {
                    this.facing2 = 2;
                } else {
                    this.facing2 = 1;
                }
            }
            return false;
        }
        // timers[2] counts ticks without a jump. After 40 of them there is a 7% chance to reset
        // the state; otherwise the alert ends.
        this.timers[2] += 1;
        if (this.timers[2] >= 40)
        {
            if (MathUtil.randomBelow(100) < 7)
                resetState();
            else
            {
                this.timers[2] = 0;
                setSlot(-1);
                sendUse(4);
                endAlert();
                return true;
            }
        }
        return false;
    }

    /** Picks the staff member's next task by weighted random draw. */
    private boolean chooseAction()
    {
        if (world2.tickCounter >= GameState.tickLimit75)
        {
            resetState();
            return false;
        }

        if (this.team != 0) {
            resetState();
            return false;
        }
        Worker sprite = getSprite();
        world2.updateEvents();

        // dropTable is a static buffer rebuilt on every call. Its entries are {task type, weight}.
        if (dropTable.size() > 0)
            dropTable.removeAllElements();
        dropTable.addElement(Worker.skillBonusTable[2]);
        if (world2.hasPendingAlert)
        {
            dropTable.addElement(Worker.skillBonusTable[1]);
        }
        dropTable.addElement(Worker.skillBonusTable[4]);
        dropTable.addElement(Worker.skillBonusTable[3]);
        dropTable.addElement(Worker.skillBonusTable[0]);
        dropTable.addElement(Worker.skillBonusTable[5]);

        // The energy-based entry is left out only when energy is 2 and no alert is pending.
        if ((sprite.energy != 2) || (world2.hasPendingAlert))
        {
            dropTable.addElement(Worker.actionTable[sprite.energy]);
        }

        if (!world2.hasFlag(32))
        {
            for (int i = dropTable.size() - 1; i >= 0; i--)
                if (((int[])dropTable.elementAt(i))[0] == 4)
                    dropTable.removeElementAt(i);
        }
        if ((!world2.hasFlag(64)) || (sprite.getTask() == null))
        {
            for (int i = dropTable.size() - 1; i >= 0; i--)
                if (((int[])dropTable.elementAt(i))[0] == 5)
                    dropTable.removeElementAt(i);
        }
        int info5 = 0;
        for (int i = 0; i < dropTable.size(); i++)
        {
            info5 += ((int[])dropTable.elementAt(i))[1];
        }
        // Weighted draw, which needs a total weight above 0. Weights 30, 0, 20, 50 with a roll of
        // 40 skip the first (roll 10), pass over the zero weight, and pick index 2. Zero-weight
        // entries are only picked as the default index 0.
        int assignedInfo1 = MathUtil.randomBelow(info5);

        int index = 0;
        for (int assignedInfo4 = 0; assignedInfo4 < dropTable.size(); assignedInfo4++)
        {
            int[] assignedInfo3 = (int[])dropTable.elementAt(assignedInfo4);
            if (assignedInfo3[1] != 0)
            {
                if (assignedInfo1 < assignedInfo3[1])
                {
                    index = assignedInfo4;
                    break;
                }
                assignedInfo1 -= assignedInfo3[1];
            }
        }

        int[] assignedInfo3 = (int[])dropTable.elementAt(index);
        sprite.setTaskType(assignedInfo3[0]);

        // info5 is reused as a flag: 1 when the worker already stands on its task's cell.
        if ((sprite.getTask() != null) && (assignedInfo3[0] != 5))
        {
            Tenant information = sprite.getTask();
            if ((this.tilePos[0] == information.position[0]) && (this.tilePos[1] == information.position[1]))
            {
                info5 = 1;
                addTrail(new int[] { 32 });
            }
            else {
                info5 = 0;
            }
        }
        else info5 = 0;

        if (assignedInfo3[0] == 0)
        {
            // nothing to start
        }
        else if (assignedInfo3[0] == 1)
        {
            sendUse(6);
        }
        else if (assignedInfo3[0] == 2)
        {
            sendUse(2);
        }
        else if (assignedInfo3[0] == 3)
        {
            sendUse(0);
        }
        else if (assignedInfo3[0] == 4)
        {
            sendUse(4);
        }
        else if (assignedInfo3[0] == 5)
        {
            // Type 5 walks to the task first, or starts it in place when already there.
            if (info5 == 0)
            {
                sendUse(3);
            }
            else
            {
                addTrail(new int[] { 33 });

                queueMove(8, 0);
                enterIdle();
            }
        }
        else if (assignedInfo3[0] == 6)
        {
            // nothing to start
        }
        else if (assignedInfo3[0] == 7)
        {
            sendUse(8);
        }
        return true;
    }

    private int computeScore()
    {
        int info8 = 0;

        Tenant information = getOccupant();

        if (this.team == 1)
        {
            Campaign campaign = getTile();

            Country information2 = null;
            if (campaign.roomIndex != -1) information2 = world.roomList[campaign.roomIndex];
            int info3 = information2 != null ? information2.rating : 50;

            if (information != null)
            {
                // An occupant stat of 3 or less maps to 0 and 50 or more to 100. Flag 512 forces
                // 100, but only when there is an occupant.
                info8 = MathUtil.interpolateInt(information.stats[2], 3, 50, 0, 100, true);

                if (BitFlags.has(this.flags, 512))
                    info8 = 100;
            }

            // For guests: 0.4 × health + 0.2 × room rating (50 without a room) + 0.4 × occupant
            // score. Health 80, rating 50 and score 100 give 32 + 10 + 40 = 82.
            info8 = (int)((getHealth() * 0.4F + (0.2F * info3 + info8 * 0.4F)) / 1.0F);
        }
        else if (this.team == 0)
        {
            if (information != null)
            {
                info8 = information.stats[2];
            }

            // Staff keep stats[2] unchanged; any other team scores 0.
            info8 = (int)(info8 * 0.5F / 0.5F);
        }

        return info8;
    }

    private int getHealth()
    {
        int info6 = 0;

        if (this.team == 1)
        {
            Campaign campaign = getTile();
            info6 = campaign.getScore();
        }
        return info6;
    }

    private float scaleByTerrain(float assignedInfo1)
    {
        if (this.team == 0)
        {
            Worker information = getSprite();
            int assignedInfo2 = getDirection();
            if (assignedInfo2 > 0) {
                float qty = information.skillBonus[1];
                // For staff moving in a positive direction, skillBonus[1] of 0 halves the value
                // and 1000 doubles it; 500 gives 1.25×.
                assignedInfo1 *= MathUtil.interpolate(qty, 0.0F, 1000.0F, 0.5F, 2.0F);
                if (getSprite().canUseTool(this)) {
                    assignedInfo1 *= Worker.skillWeights[1];
                }
            }
        } else if (this.team == 1)
        {
            Campaign campaign = getTile();
            // Guests whose campaign has flag 8 move at half speed. Otherwise a campaign score of 0
            // gives 0.7× and 100 gives 1.2×.
            if (BitFlags.has(campaign.flags, 8)) {
                assignedInfo1 /= 2.0F;
            } else {
                float info2 = campaign.getScore();
                assignedInfo1 *= MathUtil.interpolate(info2, 0.0F, 100.0F, 0.7F, 1.2F);
            }
        }
        return assignedInfo1;
    }

    /** Weighted average of the worker's skills; also stored as its bonus 4. */
    public static int computeAverage(Worker information)
    {
        giftCounters[0] = information.skillScore(1);
        giftCounters[1] = information.skillScore(0);
        giftCounters[2] = information.boostedSkill(3);
        // The weights sum to 1, so skill scores 100, 200, 300 give 40 + 20 + 150 = 210.
        int assignedInfo3 = (int)((giftWeights[0] * giftCounters[0] + giftWeights[1] * giftCounters[1] + giftWeights[2] * giftCounters[2]) / (giftWeights[0] + giftWeights[1] + giftWeights[2]));

        information.setBonus(4, assignedInfo3);
        return assignedInfo3;
    }
}
