/*
 * Holds the whole world as one shared object and moves it one frame per tick() call from the map
 * screen. startGame first builds the derived tables (finds, role types, the stone type). It then
 * either reads GameController.worldData through load or builds a fresh map in newWorld. Each tick
 * moves the clock, then the people, rooms, falling items and arrivals, and every 20 frames staffs
 * the rooms and settles requests. Requests go from fillOffers into jobQueue, are paid in
 * updateOffers, and leave int[] notices in events that showNotices empties. save and load walk the
 * same fixed order, and load relinks the records once all are read.
 */
package app.map;

import app.form.BaseForm;
import app.form.TourismEvents;
import app.model.Achievement;
import app.model.BuildingRecord;
import app.model.Campaign;
import app.model.Country;
import app.model.Crop;
import app.model.Product;
import app.model.Route;
import app.model.TenantData;
import app.model.Worker;
import game.GameController;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import java.util.stream.IntStream;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.ResourceSet;
import ralrarex.android.util.Bits;
import ralrarex.android.util.StreamUtil;

/**
 * The world: the people on the map (humans, staff team 0 and guests team 1), the shops and
 * facilities (tenants), the placed items (placedItems), the capstone blocks, the requests
 * (jobQueue), the falling items (effectList), the held business tickets, the stone pile, the
 * counters, hints and flags, and the clock. tick() advances all of it by one frame; a day of
 * dayLength ticks is one month of the date in GameController.saveData.
 */
public final class GameState
{
    /**
     * Made on the first getInstance call and never replaced, so a new world reuses this object and
     * clear() empties it in place.
     */
    private static GameState instance = null;

    /** workerMode values of Tenant.drawBody. */
    public static int mainViewMode = 0;
    public static int subViewMode = 1;
    public static int thirdViewMode = 2;

    /** Ticks in one day; the date moves one month each time tickCounter wraps. */
    public static int dayLength = 1200;
    /** From here staff in mode 0 stop wandering. */
    public static int tickLimit = dayLength * 70 / 100;
    /** From here staff end their work and leave. */
    public static int staffLeaveTick = dayLength * 75 / 100;
    /** From here empty shops close (Tenant state 1 to 4). */
    public static int shopCloseTick = dayLength * 75 / 100;
    /** From here guests on a walk leave. */
    public static int guestLeaveTick = dayLength * 85 / 100;

    /** First delay and per-row delay of the rise effects in Tenant.refreshLinks. */
    public static int riseDelay = 10;
    public static int riseRowDelay = 5;
    /** 1 makes every construction finish at its first gauge check (a test switch). */
    public static int instantBuild = 0;
    /** A tour score below resultScores[i] gets grade i; scores run 0..100. */
    public static int[] resultScores = { 35, 70, 101 };
    /** Lift of the pile marker for a small (under 10), middle (10..19) and large pile. */
    public static int[] rowOffsets = { 0, 4, 8 };

    /** Ground row entrance; RoutePlanner searches from the same cell. */
    private static final int[] entrance = { 13, 0 };
    /** Size of a new map; columns from quarryColumn up hold the stone stacks. */
    private static final int mapColumns = 40;
    private static final int mapRows = 16;
    /**
     * With 40 columns and the quarry from column 28, 12 columns of 4 rows give a new map 48
     * stones.
     */
    private static final int quarryColumn = 28;
    private static final int quarryRows = 4;
    /** The ship's quay cell on the ground row (StageController draws the hull 172 px left of it). */
    private static final int shipColumn = 5;
    /** Talk.txt messages for the notice line: a guest's comment, a prize, a tour's result. */
    private static final int commentMessage = 1;
    private static final int prizeMessage = 2;
    private static final int tourMessage = 3;
    /** Talk.txt messages for the queued notices: a new job, an item found, then a request offered, met and lapsed. */
    private static final int jobMessage = 5;
    /**
     * showNotices adds the notice's kind to these bases: 5 is a new job and 6 an item found; 7 is
     * a request offered, 8 one met and 9 one lapsed.
     */
    private static final int offerMessage = 7;
    /** Percent of the guests going home who say what they thought. */
    private static final int commentChance = 15;
    /** Requests open at one time. */
    private static final int offerLimit = 3;
    /** Guests at one time: guestBase plus guestPerShop for each open shop, at most guestMax. */
    private static final int guestBase = 8;
    private static final int guestPerShop = 4;
    /**
     * With 3 open shops the limit is 8 + 4 * 3 = 20 guests; from 13 shops on (8 + 52 = 60) the cap
     * of 60 holds.
     */
    private static final int guestMax = 60;

    /** Staff and guests, as Building. */
    public Vector humans;
    /** Shops, facilities and stones, as Tenant. */
    public Vector tenants;
    /** Placed items, as Actor. */
    public Vector placedItems;
    /** Capstone blocks {col, row, extra}: a block covers columns col..col+extra of its row. */
    public Vector blockList;
    /** Open requests, as Drop. */
    public Vector jobQueue;
    /** Falling and resting items, as Sprite. */
    public Vector effectList;
    /** Product ids taken on the tour. */
    public Vector tourItems;
    /** Tour rewards {kind, step, value} from TourismEvents.rollRewards. */
    public Vector tourRewards;
    /** Business tickets held, as Crop. */
    public Vector inventoryItems;
    /**
     * Notices for the map screen, oldest first, each an int[]: {0, kind, value, worker id, value}
     * from the staff (enqueueTask): kind 0 a new job (value the Worker.assignRules row), kind 1
     * an item found (the last value its itemList index); or {1, what, template id, reward,
     * amount} for a request (what 0 offered, 1 completed, 2 lapsed), then its goal (describe)
     * as code points, so a saved notice keeps its text.
     */
    public Vector events;

    /** Map size {columns, rows}. */
    public int[] mapSize;
    /** The stone pile cell {col, row}. */
    public int[] pileCell;
    /** Stones on the pile. */
    public int pileStones;
    /** Hearts given by guests. */
    public int reputation;
    /** Totals by Achievement.names index (visitors, capstones, ..., height, ..., stones). */
    public int[] resourceTotals;
    /** Sum of effectValue of the open facilities, by TenantData.effectType (effect 0..16). */
    public int[] effectTotals;
    /** Days left of the job boosts by Worker.flagNames; above 0 the job's tool is in use. */
    public int[] boostDays;
    /** Tour plan: [3] rank total, [4] score, [5] manager (workerList index), [6] grade. */
    public int[] tourPlan;
    /** World event flags (bits). */
    public int flags;
    /** Craft hints shown (bits 1, 2, 4, 8). */
    public int hints;
    /** Stones mined so far. */
    public int stonesMined;
    /** Items dropped while mining. */
    public int itemsFound;
    /** Guests knocked down. */
    public int knockDowns;
    /** Set by updateEvents: some site or store wants stones and stones are there. */
    public boolean hasPendingAlert;
    /** Time of day, 0..dayLength-1. */
    public int tickCounter;
    /** World frames. */
    public int frameTick;
    /** While true tick() does nothing (a person or room is hovered). */
    private boolean paused;

    /**
     * State shared by setDrawParams and drawAt: it is static, so it describes one figure at a
     * time, and setDrawParams must run before each drawAt.
     */
    private static int drawAction;
    private static int drawImage;
    private static int drawFrame;
    private static int drawFacing;
    private static int drawTeam;

    /**
     * The arrays are sized from Achievement.names, TenantData.effectTitles and Worker.flagNames,
     * so those tables must exist before the first getInstance call; tourPlan has 8 slots though
     * only [3] to [6] are named.
     */
    public GameState()
    {
        humans = new Vector();
        tenants = new Vector();
        placedItems = new Vector();
        blockList = new Vector();
        jobQueue = new Vector();
        effectList = new Vector();
        tourItems = new Vector();
        tourRewards = new Vector();
        inventoryItems = new Vector();
        events = new Vector();
        mapSize = new int[2];
        pileCell = new int[] { entrance[0], entrance[1] };
        resourceTotals = new int[Achievement.names.length];
        effectTotals = new int[TenantData.effectTitles.length];
        boostDays = new int[Worker.flagNames.length];
        tourPlan = new int[8];
    }

    public static GameState getInstance()
    {
        if (instance == null)
        {
            instance = new GameState();
        }
        return instance;
    }

    /**
     * Called once the tables are loaded: continues the saved world when GameController holds
     * one, otherwise makes a new one.
     */
    public void startGame()
    {
        // Each table step below runs only while its target is still null, so a second startGame
        // keeps what the first one built.
        GameController gc = GameController.getInstance();
        if (Product.products == null)
        {
            // What the stones may hold: the finds (demand 1) in id order, one for each column of
            // Product.weights; a staff member picks a fallen find up (Building op 38).
            Vector finds = new Vector();
            // Order matters: Product.products keeps itemList order, and its positions match the
            // columns of Product.weights.
            for (int i = 0; i < gc.itemList.length; i++)
            {
                if (gc.itemList[i].demand == 1)
                    finds.addElement(gc.itemList[i]);
            }
            Product.products = new Product[finds.size()];
            finds.copyInto(Product.products);
        }
        // With an empty itemList no item is selected and Product.selected stays null.
        if (Product.selected == null && gc.itemList.length > 0)
        {
            Product.selected = gc.itemList[0];
        }
        if (TenantData.wallType == null)
        {
            // The rows of tenantData.txt that stand for these roles.
            TenantData.wallType = gc.tenantTypes[0];
            // Fixed row indexes 0, 11, 12, 13 and 20, so tenantTypes needs at least 21 rows or
            // this throws ArrayIndexOutOfBoundsException.
            TenantData.specialTypeC = gc.tenantTypes[11];
            TenantData.specialTypeB = gc.tenantTypes[12];
            TenantData.specialTypeD = gc.tenantTypes[13];
            TenantData.towerType = gc.tenantTypes[20];
        }
        if (TenantData.stoneType == null)
        {
            // The first type carrying flag 2048 becomes the stone; with none, stoneType stays null
            // and newWorld lays no stones.
            for (int i = 0; i < gc.tenantTypes.length; i++)
            {
                if (Bits.has(gc.tenantTypes[i].flags, 2048))
                {
                    TenantData.stoneType = gc.tenantTypes[i];
                    break;
                }
            }
        }
        // The people's standing places in rooms, from the cell width.
        Building.initTables();
        byte[] saved = gc.worldData;
        if (saved != null && saved.length > 0)
        {
            try
            {
                // load checks the version before it clears anything. If it fails after clearing,
                // newWorld clears and resets every table again, so no half-read record survives.
                load(new java.io.ByteArrayInputStream(saved));
                // A loaded world skips newWorld; its derived values are recomputed at the end of
                // load.
                return;
            }
            catch (Exception e)
            {
                // An unreadable world (an older layout or a cut file) starts a new game.
                e.printStackTrace();
            }
        }
        newWorld();
    }

    /**
     * A new world: the tables back to their first states, no carpet or ship under way, the date
     * at year 0 month 0, an empty map with a walkable ground row, and the stone stacks in the
     * quarry columns.
     */
    private void newWorld()
    {
        GameController gc = GameController.getInstance();
        // The lists and counters are emptied before anything is placed, so the stones, the gate
        // and the first offers start from zero.
        clear();
        StageController.getInstance().initialize();
        // Every table row goes back to its first state here; a new world keeps nothing of the
        // previous one's progress.
        for (int i = 0; i < gc.tenantTypes.length; i++)
        {
            gc.tenantTypes[i].initialize();
            gc.tenantTypes[i].reset();
        }
        for (int i = 0; i < gc.countryList.length; i++)
        {
            gc.countryList[i].reset();
            gc.countryList[i].refresh();
        }
        for (int i = 0; i < gc.customerList.length; i++)
        {
            gc.customerList[i].reset();
            gc.customerList[i].refresh();
        }
        for (int i = 0; i < gc.workerList.length; i++)
        {
            gc.workerList[i].reset();
            gc.workerList[i].resetSkills();
            gc.workerList[i].resetState();
        }
        for (int i = 0; i < gc.powerSpotList.length; i++)
        {
            gc.powerSpotList[i].refresh();
        }
        for (int i = 0; i < gc.ticketList.length; i++)
        {
            gc.ticketList[i].init();
            gc.ticketList[i].reset();
        }
        for (int i = 0; i < gc.itemList.length; i++)
        {
            gc.itemList[i].reset();
            gc.itemList[i].refresh();
        }
        for (int i = 0; i < gc.stampPrizeList.length; i++)
        {
            // award sets state to 1 when a prize is handed out; zeroing it makes every prize
            // unclaimed again.
            gc.stampPrizeList[i].state = 0;
            gc.stampPrizeList[i].timer = 0;
            gc.stampPrizeList[i].dirty = false;
        }
        for (int i = 0; i < gc.stampRequestList.length; i++)
        {
            gc.stampRequestList[i].init();
            gc.stampRequestList[i].reset();
        }
        // The date array is zeroed in place, so saveData keeps the same array; [1] is the year and
        // [2] the month as startDay and monthCount read them.
        int[] date = gc.saveData.date;
        for (int i = 0; i < date.length; i++)
        {
            date[i] = 0;
        }

        // The grid is indexed [row][column], and row 0 is the ground row people walk on.
        Tile[][] grid = new Tile[mapRows][mapColumns];
        for (int y = 0; y < mapRows; y++)
        {
            for (int x = 0; x < mapColumns; x++)
            {
                grid[y][x] = new Tile(x, y);
                grid[y][x].reset();
            }
        }
        gc.tileGrid = grid;
        mapSize[0] = mapColumns;
        mapSize[1] = mapRows;
        for (int x = 0; x < mapColumns; x++)
        {
            // Every cell of row 0 gets the wall type's id, which makes the whole ground row
            // walkable from column 0 to 39.
            grid[0][x].setTypeId(TenantData.wallType.id);
        }
        if (TenantData.stoneType != null)
        {
            for (int x = quarryColumn; x < mapColumns; x++)
            {
                for (int y = 0; y < quarryRows; y++)
                {
                    // Each quarry cell gets its own stone Tenant, placed already built (state 1).
                    Tenant stone = TenantData.placeTenant(new int[] { x, y }, TenantData.stoneType.id, false, false);
                    stone.setState(1);
                    // progress and maxProgress start equal, so each stone begins with a full
                    // gauge. stonesMined is 0 after clear, so every start stone gets the base
                    // hardness of about 100 (90 to 110).
                    stone.progress = nextStoneHardness();
                    stone.maxProgress = stone.progress;
                }
            }
        }
        // The gate (flag 1024) stands at the entrance: people come in and leave through it.
        for (int i = 0; i < gc.tenantTypes.length; i++)
        {
            if (Bits.has(gc.tenantTypes[i].flags, 1024))
            {
                // The gate goes on the entrance cell, which is also where findSpawnCell lets
                // people in and where pileCell starts.
                TenantData.placeTenant(new int[] { entrance[0], entrance[1] }, i, false, false).setState(1);
                break;
            }
        }
        // The ship sails from the first day (world flag 4096); the carpets need a landing field.
        onEventFlag(4096);
        // sendArrivals comes last, so the 4096 flag set above pushes the ship's slot on the very
        // first day.
        refreshLayout();
        rebuildAll();
        updateBrRequirements();
        fillOffers();
        sendArrivals();
    }

    /** Tenant.updateLayout needs a Tenant made before it; with no room only the pile moves. */
    private void refreshLayout()
    {
        if (tenants.size() > 0)
            Tenant.updateLayout();
        else
            updateCursor();
    }

    /** Empties every list and counter of the world. */
    private void clear()
    {
        // The Vectors are emptied, not replaced, so any code holding one of them sees the empty
        // list.
        humans.removeAllElements();
        tenants.removeAllElements();
        placedItems.removeAllElements();
        blockList.removeAllElements();
        jobQueue.removeAllElements();
        effectList.removeAllElements();
        tourItems.removeAllElements();
        tourRewards.removeAllElements();
        inventoryItems.removeAllElements();
        events.removeAllElements();
        // Arrays are zeroed in place and keep the lengths the constructor gave them.
        for (int i = 0; i < resourceTotals.length; i++)
            resourceTotals[i] = 0;
        for (int i = 0; i < effectTotals.length; i++)
            effectTotals[i] = 0;
        for (int i = 0; i < boostDays.length; i++)
            boostDays[i] = 0;
        for (int i = 0; i < tourPlan.length; i++)
            tourPlan[i] = 0;
        // The pile returns to the entrance until updateCursor finds a quarry.
        pileCell[0] = entrance[0];
        pileCell[1] = entrance[1];
        pileStones = 0;
        reputation = 0;
        flags = 0;
        hints = 0;
        stonesMined = 0;
        itemsFound = 0;
        knockDowns = 0;
        hasPendingAlert = false;
        tickCounter = 0;
        frameTick = 0;
        paused = false;
    }

    /**
     * One frame of the world. The map screen calls it once a frame. Nothing moves while paused.
     * Order: the clock (a new day turns the month and sends the carpets and the ship), the
     * people, the shops and facilities, the falling items, the carpets and the ship, then every
     * 20 frames the staff who should be at work and the requests.
     */
    public void tick()
    {
        // The return comes before the counters, so paused time neither counts toward the day nor
        // toward the 20-frame schedule.
        if (paused)
            return;
        frameTick++;
        // With dayLength 1200, the 1200th frame of a day sets tickCounter back to 0 and calls
        // startDay; each 1200 frames is one month.
        tickCounter++;
        if (tickCounter >= dayLength)
        {
            tickCounter = 0;
            startDay();
        }

        // A copy of the list is walked because a person's tick can add or remove people; the copy
        // keeps the loop's indexes stable.
        Object[] people = new Object[humans.size()];
        humans.copyInto(people);
        for (int i = 0; i < people.length; i++)
        {
            Building human = (Building)people[i];
            // A person removed by another one's step this frame is skipped.
            if (!humans.contains(human))
                continue;
            // true: the person has left the map.
            if (human.tick())
            {
                // Only guests (team 1) get a chance to comment as they leave; staff just drop off
                // the list.
                humans.removeElement(human);
                if (human.team == 1)
                    comment(human);
            }
        }

        // The same copy-and-check walk as for people: a room removed during another room's update
        // is skipped.
        Object[] rooms = new Object[tenants.size()];
        tenants.copyInto(rooms);
        for (int i = 0; i < rooms.length; i++)
        {
            Tenant room = (Tenant)rooms[i];
            if (tenants.contains(room))
                room.update();
        }

        // Walking backwards lets removeElementAt(i) drop a landed item without skipping the one
        // after it.
        for (int i = effectList.size() - 1; i >= 0; i--)
        {
            Sprite item = (Sprite)effectList.elementAt(i);
            if (item.advance())
                effectList.removeElementAt(i);
        }

        StageController.getInstance().update();

        // With dayLength 1200 this runs 60 times a day, on frames 20, 40 and so on of frameTick,
        // whatever the time of day.
        if (frameTick % 20 == 0)
        {
            assignRooms();
            // Reception (staff job 4) starts once a shop is open to receive guests in.
            if (resourceTotals[7] > 0)
                onEventFlag(32);
            // staffLeaveTick is 900 of 1200, so staff who left late in the day are not called back
            // before the next day starts.
            if (tickCounter < staffLeaveTick)
                callStaff();
            updateOffers();
        }
    }

    /**
     * A new day: the month turns (and the year after month 11), then the carpets and the ship
     * set out with guests.
     */
    private void startDay()
    {
        GameController gc = GameController.getInstance();
        int[] date = gc.saveData.date;
        // Example: month 11 moves to 12, which wraps to month 0 of the next year, and every room's
        // ledger is cleared once a year.
        date[2]++;
        if (date[2] >= 12)
        {
            date[2] = 0;
            date[1]++;
            for (int i = 0; i < tenants.size(); i++)
                ((Tenant)tenants.elementAt(i)).clearLedger();
        }
        // newMonth runs before sendArrivals, so upkeep and requests are settled before the day's
        // guests arrive.
        newMonth();
        sendArrivals();
    }

    /**
     * The carpets (one for each open landing field, type 4) and the ship (once it sails, flag
     * 4096) set out with guests.
     */
    private void sendArrivals()
    {
        StageController stage = StageController.getInstance();
        for (int i = 0; i < tenants.size(); i++)
        {
            Tenant room = (Tenant)tenants.elementAt(i);
            // Only open rooms (state other than 0) of type 4 send carpets.
            if (room.state == 0 || room.getRoomType().type != 4)
                continue;
            boolean known = false;
            // A carpet already active whose cell matches this field is not sent twice; fields are
            // told apart only by position.
            for (int j = 0; j < stage.carpetActive.length; j++)
            {
                if (stage.carpetActive[j] && stage.carpetCells[j][0] == room.position[0] && stage.carpetCells[j][1] == room.position[1])
                    known = true;
            }
            if (!known)
                stage.pushSlot(0, room.position);
        }
        // The ship docks at the left end of the ground row once it is open (flag 4096): its hull
        // lies over the cells left of shipColumn and its guests step down on the map.
        if (hasFlag(4096) && !stage.shipActive[0])
            stage.pushSlot(1, new int[] { shipColumn, 0 });
        // Nothing moves until spawnAll launches the slots pushed above.
        stage.spawnAll();
    }

    /**
     * The month's bookkeeping: each open room pays its upkeep, the staff's moods move, the job
     * boosts count down, late requests lapse and new ones are offered.
     */
    private void newMonth()
    {
        GameController gc = GameController.getInstance();
        int upkeep = 0;
        for (int i = 0; i < tenants.size(); i++)
        {
            Tenant room = (Tenant)tenants.elementAt(i);
            // Closed rooms and rooms without upkeep pay nothing. Example: open rooms with upkeep
            // 30 and 20 each book their own expense and the money drops once by 50.
            int cost = room.getRoomType().upkeep;
            if (room.state == 0 || cost <= 0)
                continue;
            room.addExpense(cost);
            upkeep += cost;
        }
        if (upkeep > 0)
            gc.addMoney(-upkeep, 1);
        for (int i = 0; i < gc.workerList.length; i++)
        {
            // Only staff on the payroll (state 2) have their monthly tick.
            if (gc.workerList[i].state == 2)
                gc.workerList[i].tick();
        }
        for (int i = 0; i < boostDays.length; i++)
        {
            // Boosts count down by one a month and stop at 0, where the job's tool is out of use.
            if (boostDays[i] > 0)
                boostDays[i]--;
        }
        // startDay has already moved the date, so a request with duration 5 lapses when monthCount
        // reaches 6; duration -1 never lapses.
        int month = monthCount();
        // Walked backwards so that removing a lapsed request does not skip the next one.
        for (int i = jobQueue.size() - 1; i >= 0; i--)
        {
            Drop offer = (Drop)jobQueue.elementAt(i);
            if (offer.duration != -1 && month > offer.duration)
            {
                jobQueue.removeElementAt(i);
                notice(2, offer);
            }
        }
        // Lapsed requests free their places, and this fills them again up to offerLimit.
        fillOffers();
    }

    /** Months since the start: year * 12 + month. */
    private int monthCount()
    {
        int[] date = GameController.getInstance().saveData.date;
        // Example: year 2 month 3 gives 2 * 12 + 3 = 27.
        return date[1] * 12 + date[2];
    }

    /**
     * Adds requests from the open templates (Achievement state 1) until offerLimit are open. A
     * fixed template is offered once at a time; generated ones may repeat.
     */
    private void fillOffers()
    {
        GameController gc = GameController.getInstance();
        Vector open = new Vector();
        // Only open templates (state 1) can be offered.
        for (int i = 0; i < gc.stampRequestList.length; i++)
        {
            Achievement source = gc.stampRequestList[i];
            if (source.state != 1)
                continue;
            boolean queued = false;
            for (int j = 0; j < jobQueue.size(); j++)
            {
                if (((Drop)jobQueue.elementAt(j)).templateId == source.id)
                    queued = true;
            }
            // Flag 2 marks a generated template, which may be offered again while a copy is
            // already open; a fixed one already in the queue is left out.
            if (queued && !Bits.has(source.flags, 2))
                continue;
            open.addElement(source);
        }
        // The draws are capped at twice the candidates, so templates for which Drop.fromTemplate
        // gives null cannot keep the loop going; 3 candidates allow at most 6 draws.
        int tries = open.size() * 2;
        while (jobQueue.size() < offerLimit && open.size() > 0 && tries-- > 0)
        {
            // The pick is random, so a generated template can come up more than once in one call.
            Achievement source = (Achievement)open.elementAt(MathUtil.randomBelow(open.size()));
            Drop offer = Drop.fromTemplate(source);
            if (offer == null)
                continue;
            jobQueue.addElement(offer);
            // A fixed template leaves the candidates once offered, so one call never offers it
            // twice.
            if (!Bits.has(source.flags, 2))
                open.removeElement(source);
            // Notice kind 0 becomes message 7 (offered) in showNotices.
            notice(0, offer);
        }
    }

    /**
     * Staff on the payroll (Worker state 2) who are not on the map come in at the entrance while
     * the working day lasts.
     */
    private void callStaff()
    {
        GameController gc = GameController.getInstance();
        for (int i = 0; i < gc.workerList.length; i++)
        {
            Worker worker = gc.workerList[i];
            if (worker.state != 2)
                continue;
            boolean present = false;
            for (int j = 0; j < humans.size(); j++)
            {
                Building human = (Building)humans.elementAt(j);
                // A staff member counts as present when a team 0 person's depth equals the
                // worker's workerList index; initState below gets that index in slots 1 and 3 of
                // its record.
                if (human.team == 0 && human.depth == i)
                {
                    present = true;
                    break;
                }
            }
            if (present)
                continue;
            // Kind 1 has no head count, so this always gives the entrance cell, never null.
            int[] cell = findSpawnCell(1, false);
            Building human = new Building();
            // The record is {team 0, worker index, worker cost, worker index}; firstFreeSerial
            // gives the new person an id not already in use.
            human.initState(Building.firstFreeSerial(), new int[] { 0, i, worker.cost, i });
            placeAt(human, cell);
            humans.addElement(human);
            // The person is added to humans before startReturning is called.
            human.startReturning();
        }
    }

    /**
     * Each member of staff on the payroll without a room moves into a staff room (flag 4096)
     * nobody has yet.
     */
    private void assignRooms()
    {
        GameController gc = GameController.getInstance();
        for (int i = 0; i < gc.workerList.length; i++)
        {
            Worker worker = gc.workerList[i];
            if (worker.state != 2 || worker.getRoom() != null)
                continue;
            // findVacantRoom takes no input and nothing changes between calls here, so once it
            // finds no room, later workers would not find one either and the loop stops.
            Tenant room = Tenant.findVacantRoom();
            if (room == null)
                return;
            Worker.assign(worker, room);
        }
    }

    /** Puts a person in the middle of a cell's floor. */
    private static void placeAt(Building human, int[] cell)
    {
        // Order matters: the position is moved to the middle of the cell first, and only then are
        // tilePos and screenPos worked out from it.
        MapView.tileToPos(cell, human.position);
        human.position.x += MapView.cellWidth / 2;
        human.position.z = MapView.rowGap / 2;
        MapView.posToTile(human.position, human.tilePos);
        MapView.posToPixel(human.position, human.screenPos);
    }

    /**
     * The cell where a new person comes in (kind 1 staff, 2 guest): the entrance. Null when no
     * more may come: guests are limited by the open shops. spare is not needed.
     */
    public int[] findSpawnCell(int kind, boolean spare)
    {
        if (kind == 2)
        {
            // Only open shops (type 1, state other than 0) raise the guest limit. Example: 2 shops
            // give 16, so a 16th guest present means null.
            int shops = 0;
            for (int i = 0; i < tenants.size(); i++)
            {
                Tenant room = (Tenant)tenants.elementAt(i);
                if (room.state != 0 && room.getRoomType().type == 1)
                    shops++;
            }
            int guests = countTeam(1);
            int limit = Math.min(guestBase + guestPerShop * shops, guestMax);
            if (guests >= limit)
                return null;
        }
        // A new array each call, so the caller may change the cell it gets.
        return new int[] { entrance[0], entrance[1] };
    }

    /**
     * A new guest of a customer group that is open (Campaign state 2; any group when none is),
     * standing on the given cell. The caller adds it to humans.
     */
    public static Building createUnit(int id, int x, int y)
    {
        GameController gc = GameController.getInstance();
        Vector open = new Vector();
        for (int i = 0; i < gc.customerList.length; i++)
        {
            // Group indexes go in boxed as Integer and come out with intValue below.
            if (gc.customerList[i].state == 2)
                open.addElement(Integer.valueOf(i));
        }
        int group;
        if (open.size() > 0)
            group = ((Integer)open.elementAt(MathUtil.randomBelow(open.size()))).intValue();
        else
            group = MathUtil.randomBelow(gc.customerList.length);
        Campaign campaign = gc.customerList[group];
        Building guest = new Building();
        // The guest's record is {team 1, group index, group cost, group index}, the same layout
        // callStaff uses for staff.
        guest.initState(id, new int[] { 1, group, campaign.cost, group });
        placeAt(guest, new int[] { x, y });
        return guest;
    }

    /** A guest set down by a carpet or the ship: counted as a visitor of its group. */
    public void releaseUnit(Building guest)
    {
        // Every released person counts as a visitor in resourceTotals[0]; only team 1 also records
        // a usage of kind 2 with its depth.
        addStat(0, 1);
        if (guest.team == 1)
            Drop.recordUsage(2, guest.depth);
    }

    public void setPaused(boolean paused)
    {
        this.paused = paused;
    }

    /**
     * Requests: refreshes the facilities' effects and the totals, then pays and closes every
     * request that is met. A met stone sale takes its stones from the pile first, then from the
     * stores; a met item request takes its items.
     */
    public void updateOffers()
    {
        GameController gc = GameController.getInstance();
        // Effects and stats are refreshed first, so isMet judges each request against the current
        // totals.
        countEffects();
        Achievement.updateStats();
        // Walked backwards because met requests are removed from the list as it is walked.
        for (int i = jobQueue.size() - 1; i >= 0; i--)
        {
            Drop offer = (Drop)jobQueue.elementAt(i);
            if (!Achievement.isMet(offer))
                continue;
            jobQueue.removeElementAt(i);
            // Item kind 10 is paid in stones; kinds 11 and 15 give up amount pieces of the item in
            // itemSlot; other kinds take nothing.
            if (offer.itemKind == 10)
                takeStones(offer.amount);
            else if (offer.itemKind == 11 || offer.itemKind == 15)
                gc.itemList[offer.itemSlot].take(offer.amount);
            // stats[1] is the money reward; a stats array shorter than 2 means none, and notice
            // reads it the same way.
            int reward = offer.stats.length > 1 ? offer.stats[1] : 0;
            if (reward > 0)
                gc.addMoney(reward, 0);
            Achievement source = offer.getTemplate();
            // award ignores a rewards[0] of 0 or past the prize table, so a request may pay money
            // only.
            award(source.rewards[0]);
            // A fixed request is done for good; a generated one stays on offer.
            if (!Bits.has(source.flags, 2))
                source.setState(2);
            notice(1, offer);
        }
    }

    /**
     * Hands over the prize of a met request: stampPrizeData row id (0 none), by its kind
     * (BuildingRecord.labels, the cost column): 1 opens room type value, 2 gives business plan
     * value, 3 gives capacity pieces of item value, 5 raises every country's favour by capacity,
     * 6 is a permit for room type value. The name goes on the notice line.
     */
    private void award(int id)
    {
        GameController gc = GameController.getInstance();
        // Row 0 and rows past the table are never handed out, and their state is left alone.
        if (id <= 0 || id >= gc.stampPrizeList.length)
            return;
        BuildingRecord prize = gc.stampPrizeList[id];
        // Each kind checks that value indexes its table; when it does not, no gift is made, but
        // the prize is still marked as given and named on the notice line.
        if ((prize.cost == 1 || prize.cost == 6) && prize.value < gc.tenantTypes.length)
            TenantData.activateType(gc.tenantTypes[prize.value]);
        else if (prize.cost == 2 && prize.value < gc.ticketList.length)
            takeTicket(gc.ticketList[prize.value]);
        else if (prize.cost == 3 && prize.value < gc.itemList.length)
        {
            for (int i = 0; i < prize.capacity; i++)
                gc.itemList[prize.value].addOne();
        }
        else if (prize.cost == 5)
        {
            for (int i = 0; i < gc.countryList.length; i++)
                gc.countryList[i].adjust(prize.capacity);
        }
        prize.state = 1;
        gc.addNotice(prizeMessage, prize.name);
    }

    /** A business plan comes into hand: the guests of its group carry it from now on. */
    private void takeTicket(Crop ticket)
    {
        // A ticket already held is neither added again nor ticked again.
        if (inventoryItems.contains(ticket))
            return;
        ticket.tick();
        inventoryItems.addElement(ticket);
    }

    /** A guest going home says now and then what it thought of the place, on the notice line. */
    private void comment(Building guest)
    {
        // The comment goes out only when the roll falls below commentChance; otherwise the guest
        // leaves silently.
        if (MathUtil.randomBelow(100) >= commentChance)
            return;
        Campaign group = guest.getCampaign();
        String text = TourismEvents.pickMessage(group);
        // A tab separates the group's label and the message; an empty message shows nothing.
        if (text.length() > 0)
            GameController.getInstance().addNotice(commentMessage, group.label + "\t" + text);
    }

    /**
     * A tour to a country (旅游招待): the items in tourItems go with staff member manager,
     * TourismEvents.rollRewards grades the tour and its rewards (tourRewards) come home: gold, a
     * craft item each, a business plan each. The items are given away, the country is a partner
     * from now on and guests talk of trade (flag 16384). The score goes on the notice line.
     */
    public void tour(Country country, int manager)
    {
        GameController gc = GameController.getInstance();
        // The manager is stored before rollRewards runs, and the score in tourPlan[4] is read
        // after it.
        tourPlan[5] = manager;
        TourismEvents.rollRewards(country);
        for (int i = 0; i < tourRewards.size(); i++)
        {
            int[] piece = (int[])tourRewards.elementAt(i);
            // Piece kind 0 is money of piece[2], kind 1 one piece of item piece[2], and any other
            // kind the business plan piece[2].
            if (piece[0] == 0)
                gc.addMoney(piece[2], 0);
            else if (piece[0] == 1)
                gc.itemList[piece[2]].addOne();
            else
                takeTicket(gc.ticketList[piece[2]]);
        }
        // Each listed product id gives up one piece, so an id listed twice gives up two.
        for (int i = 0; i < tourItems.size(); i++)
            gc.itemList[((Integer)tourItems.elementAt(i)).intValue()].take(1);
        // The item list is emptied for the next tour; tourRewards stays as rolled and is saved
        // with the world.
        tourItems.removeAllElements();
        country.markDone();
        onEventFlag(16384);
        gc.addNotice(tourMessage, country.title + "\t" + tourPlan[4]);
    }

    /** Removes stones from the pile, then from the flag-32768 stores. */
    private void takeStones(int amount)
    {
        // Example: 10 wanted with 4 on the pile empties the pile; 6 then come from the stores in
        // tenant order, e.g. a store of 5 gives all 5 and the next gives 1. Whatever the stores
        // lack is not taken.
        int taken = Math.min(amount, pileStones);
        pileStones -= taken;
        amount -= taken;
        for (int i = 0; i < tenants.size() && amount > 0; i++)
        {
            Tenant store = (Tenant)tenants.elementAt(i);
            if (!Bits.has(store.getRoomType().flags, 32768))
                continue;
            taken = Math.min(amount, store.rating);
            store.addRating(-taken);
            amount -= taken;
        }
    }

    /**
     * After a build or a removal: which rooms the entrance reaches, the staff and guests on
     * their new floors, and the facilities' effects.
     */
    public void rebuildAll()
    {
        GameController gc = GameController.getInstance();
        // Nothing is done before a grid exists.
        if (gc.tileGrid == null)
            return;
        // Reachability is refreshed first, so people sent falling below act on the new routes.
        RoutePlanner.getInstance().refreshReachability();
        for (int i = 0; i < humans.size(); i++)
        {
            Building human = (Building)humans.elementAt(i);
            // Flag 1: carried by a carpet or the ship. Only someone whose cell lost its floor is
            // moved (update starts the fall); the others keep what they do.
            int[] at = human.tilePos;
            Tile cell = Tile.at(at[0], at[1]);
            // People on the ground row (row 0) never fall; neither do people with no cell under
            // them.
            if (!Bits.has(human.flags, 1) && at[1] > 0 && cell != null && !cell.active)
                human.update();
        }
        countEffects();
    }

    /** effectTotals from the open rooms' effects (effectType) and their values (effectValue). */
    private void countEffects()
    {
        // The totals are rebuilt from zero on every call, so a closed or removed facility drops
        // out.
        for (int i = 0; i < effectTotals.length; i++)
            effectTotals[i] = 0;
        for (int i = 0; i < tenants.size(); i++)
        {
            Tenant room = (Tenant)tenants.elementAt(i);
            TenantData type = room.getRoomType();
            // effectType 0 means no effect, and types past the table are ignored. Example: two
            // open rooms of effectType 3 and effectValue 5 give effectTotals[3] = 10.
            if (room.state == 0 || type.effectType <= 0 || type.effectType >= effectTotals.length)
                continue;
            effectTotals[type.effectType] += type.effectValue;
        }
    }

    /**
     * Marks which room types can be built now (TenantData.isHidden false): those opened (state
     * 2), and for the permit types (flag 0x40000) only while a permit is unused.
     */
    public void updateBrRequirements()
    {
        TenantData[] types = GameController.getInstance().tenantTypes;
        for (int i = 0; i < types.length; i++)
        {
            TenantData type = types[i];
            boolean open = type.state == 2;
            // A permit type that is open is hidden again once its permits are used up.
            if (open && Bits.has(type.flags, 0x40000))
                open = type.getAvailableCount() > 0;
            type.isHidden = !open;
        }
    }

    /** Sets hasPendingAlert: a site under construction or a store wants stones and there are some. */
    public void updateEvents()
    {
        // && means stonesAtHand is only counted when some site or store is waiting.
        hasPendingAlert = Tenant.hasPendingTasks() && stonesAtHand() > 0;
    }

    /**
     * The stone pile lies on the ground row just left of the quarry (the first column holding a
     * stone, flag 2048); with no quarry it is the entrance.
     */
    public void updateCursor()
    {
        GameController gc = GameController.getInstance();
        pileCell[0] = entrance[0];
        pileCell[1] = entrance[1];
        if (gc.tileGrid == null)
            return;
        Tile[] ground = gc.tileGrid[0];
        // The walk starts at column 1, so x - 1 is never negative; on a new map the first stone
        // sits in column 28 and the pile goes to column 27.
        for (int x = 1; x < ground.length; x++)
        {
            Tenant tenant = ground[x].getTenant();
            if (tenant != null && Bits.has(tenant.getRoomType().flags, 2048))
            {
                pileCell[0] = x - 1;
                pileCell[1] = 0;
                return;
            }
        }
    }

    /** Asks the map to draw its rooms again after a change. */
    public static void rebuildHighlights()
    {
        GameController gc = GameController.getInstance();
        // Before the map manager exists the call does nothing.
        if (gc.mapManager != null)
            gc.mapManager.requestRedraw();
    }

    /** Highest row holding something built (not a stone); 0 on an empty map. */
    public static int findTopRow()
    {
        Tile[][] grid = GameController.getInstance().tileGrid;
        if (grid == null)
            return 0;
        // Scans from the top row down and stops above row 0, so the ground row never counts; the
        // first active tile holding no stone decides.
        for (int y = grid.length - 1; y > 0; y--)
        {
            for (int x = 0; x < grid[y].length; x++)
            {
                Tile tile = grid[y][x];
                if (!Tile.isActive(tile))
                    continue;
                Tenant tenant = tile.getTenant();
                if (tenant == null || !Bits.has(tenant.getRoomType().flags, 2048))
                    return y;
            }
        }
        return 0;
    }

    /** Stones to hand: on the pile and in the stores (flag 32768 rooms keep them as rating). */
    public int stonesAtHand()
    {
        // Store ratings count as stones, the same source takeStones draws on after the pile.
        int stones = pileStones;
        for (int i = 0; i < tenants.size(); i++)
        {
            Tenant store = (Tenant)tenants.elementAt(i);
            if (Bits.has(store.getRoomType().flags, 32768))
                stones += store.rating;
        }
        return stones;
    }

    /** Staff on the map. */
    public int countWorkers()
    {
        return countTeam(0);
    }

    /** People on the map of team (0 staff, 1 guests). */
    private int countTeam(int team)
    {
        int count = 0;
        for (int i = 0; i < humans.size(); i++)
        {
            if (((Building)humans.elementAt(i)).team == team)
                count++;
        }
        return count;
    }

    /** Stones put on the pile (negative: taken); the pile never goes below 0. */
    public void addPoints(int amount)
    {
        // Example: a pile of 3 with addPoints(-5) ends at 0; the 2 stones short are not recorded
        // anywhere.
        pileStones = Math.max(pileStones + amount, 0);
    }

    /** Hearts from guests. */
    public void addReputation(int amount)
    {
        reputation += amount;
    }

    public void addStat(int index, int amount)
    {
        // index follows Achievement.names order; the array has exactly that many slots.
        resourceTotals[index] += amount;
    }

    /**
     * Hardness (progress) of the next stone: 100 at first (a morning's work for two miners), up
     * to 1000 after 100 stones, +-10%.
     */
    public int nextStoneHardness()
    {
        // With 0 stones mined the base is 100 and from 100 stones on it is 1000, the ends given to
        // interpolateInt.
        int hardness = MathUtil.interpolateInt(stonesMined, 0, 100, 100, 1000, true);
        // A random share of plus or minus a tenth of the base: for base 100 that is -10 to +10.
        hardness += MathUtil.interpolateInt(MathUtil.randomBelow(100), 0, 99, -hardness / 10, hardness / 10, true);
        // Never below 4.
        return Math.max(hardness, 4);
    }

    public boolean hasFlag(int flag)
    {
        return Bits.has(flags, flag);
    }

    /** Raises a world event flag, for example 64 when a workshop type is opened. */
    public void onEventFlag(int flag)
    {
        // Flags are only ever set here; clear() is what lowers them all.
        flags = Bits.set(flags, flag);
    }

    public boolean hasHint(int hint)
    {
        return Bits.has(hints, hint);
    }

    public void setHint(int hint)
    {
        hints = Bits.set(hints, hint);
    }

    private void notice(int what, Drop offer)
    {
        int reward = offer.stats.length > 1 ? offer.stats[1] : 0;
        // The record is {1, what, template id, reward, amount} followed by the goal's text as code
        // points; showNotices reads the text back from index 5.
        enqueueTask(IntStream.concat(IntStream.of(1, what, offer.templateId, reward, offer.amount), offer.describe().codePoints()).toArray());
    }

    /**
     * The queued notices go to the notice line, oldest first, and off the queue: the staff
     * member's name with the new job's name (Worker.toolCandidates by rule) or the item's name,
     * or the request's goal with its reward.
     */
    public void showNotices()
    {
        GameController gc = GameController.getInstance();
        while (events.size() > 0)
        {
            // remove(0) takes the oldest notice first, the order enqueueTask added them in.
            int[] e = (int[])events.remove(0);
            if (e[0] == 1)
                gc.addNotice(offerMessage + e[1], new String(e, 5, e.length - 5) + "\t" + BaseForm.formatMoney("", e[3]));
            else
                gc.addNotice(jobMessage + e[1], gc.workerList[e[3]].name + "\t" + (e[1] == 0 ? Worker.toolCandidates[e[2]] : gc.itemList[e[4]].name));
        }
    }

    /** Queues a notice for the map screen; only the latest 20 are kept. */
    public void enqueueTask(int[] notice)
    {
        events.addElement(notice);
        // When a 21st notice arrives the oldest is dropped, so a long absence from the map screen
        // loses the earliest notices.
        if (events.size() > 20)
            events.removeElementAt(0);
    }

    /** The pyramid's name, the first name of the save. */
    public String getTitle()
    {
        return GameController.getInstance().saveData.names[0];
    }

    /** A hook with no effect. */
    public static void noop()
    {
    }

    /** True when world point (x, y) lies on block {col, row, extra}. */
    public static boolean isPointBlocked(int x, int y, int[] block)
    {
        // Example: block {2, 3, 1} covers x from 2 to 4 cell widths (4 not included) and y from 3
        // to 4 tile heights on its row; both ranges exclude their upper end.
        int left = block[0] * MapView.cellWidth;
        int right = (block[0] + block[2] + 1) * MapView.cellWidth;
        int bottom = block[1] * MapView.tileHeight;
        return x >= left && x < right && y >= bottom && y < bottom + MapView.tileHeight;
    }

    /** Makes the cursor cell the anchor of an item being installed. */
    public static void prepareSelection()
    {
        // The cursor cell MapView.tileCoords becomes the anchor that TenantData keeps for the
        // install.
        TenantData.setSelectionStart(MapView.tileCoords);
    }

    /**
     * Figure to draw with drawAt: action (Building.frameOffsets row), image (unitSheet image),
     * frame, facing (1 right, 2 left) and team. tick, the caller's animation clock, is not
     * needed: the caller picks the frame.
     */
    public static void setDrawParams(int action, int image, int frame, int facing, int tick, int team)
    {
        // The values are only stored; drawAt reads them on its next call.
        drawAction = action;
        drawImage = image;
        drawFrame = frame;
        drawFacing = facing;
        drawTeam = team;
    }

    /** Draws the figure set by setDrawParams with its feet at (x, y). */
    public static void drawAt(Graphics g, int x, int y)
    {
        ResourceSet sheet = GameController.getInstance().unitSheet;
        // The frameOffsets row is chosen by action, column 0 for staff and 1 for anyone else, plus
        // 1 when facing right (1); facing 2 uses the entry as it stands.
        int tile = Building.frameOffsets[drawAction][drawTeam == 0 ? 0 : 1] + (drawFacing == 1 ? 1 : 0);
        GameController.drawImageSprites(g, x, y, sheet.sprites[tile], sheet.images[drawImage], drawFrame);
    }

    /**
     * Writes the world: its own fields, the tables' states, the map, the people, the rooms, the
     * items, the tiles, the falling items, the requests, the blocks, the tickets, the tour, the
     * notices, the carpets and the ship, and the camera. Lists are written in order, since the
     * records refer to each other by position.
     */
    public void save(OutputStream out) throws IOException
    {
        GameController gc = GameController.getInstance();
        // The version goes first so load can refuse another layout before reading anything else.
        StreamUtil.writeInt(out, SAVE_VERSION);
        StreamUtil.writeInt(out, flags);
        StreamUtil.writeInt(out, hints);
        StreamUtil.writeInt(out, stonesMined);
        StreamUtil.writeInt(out, itemsFound);
        StreamUtil.writeInt(out, knockDowns);
        StreamUtil.writeInt(out, reputation);
        StreamUtil.writeInt(out, pileStones);
        StreamUtil.writeInt(out, tickCounter);
        StreamUtil.writeInt(out, frameTick);
        // pileCell is written as two shorts and read back the same way.
        StreamUtil.writeShort(out, (short)pileCell[0]);
        StreamUtil.writeShort(out, (short)pileCell[1]);
        StreamUtil.writeInts(out, resourceTotals);
        StreamUtil.writeInts(out, boostDays);
        StreamUtil.writeInts(out, tourPlan);

        // Each table starts with its row count, which checkCount compares on load so a save made
        // with other tables is refused.
        StreamUtil.writeShort(out, (short)gc.tenantTypes.length);
        for (int i = 0; i < gc.tenantTypes.length; i++)
            gc.tenantTypes[i].writeState(out);
        StreamUtil.writeShort(out, (short)gc.countryList.length);
        for (int i = 0; i < gc.countryList.length; i++)
            gc.countryList[i].save(out);
        StreamUtil.writeShort(out, (short)gc.customerList.length);
        for (int i = 0; i < gc.customerList.length; i++)
            gc.customerList[i].save(out);
        StreamUtil.writeShort(out, (short)gc.workerList.length);
        for (int i = 0; i < gc.workerList.length; i++)
            gc.workerList[i].writeState(out);
        StreamUtil.writeShort(out, (short)gc.powerSpotList.length);
        for (int i = 0; i < gc.powerSpotList.length; i++)
            gc.powerSpotList[i].save(out);
        StreamUtil.writeShort(out, (short)gc.ticketList.length);
        for (int i = 0; i < gc.ticketList.length; i++)
            gc.ticketList[i].writeState(out);
        StreamUtil.writeShort(out, (short)gc.itemList.length);
        for (int i = 0; i < gc.itemList.length; i++)
            gc.itemList[i].save(out);
        StreamUtil.writeShort(out, (short)gc.stampPrizeList.length);
        for (int i = 0; i < gc.stampPrizeList.length; i++)
            gc.stampPrizeList[i].writeTo(out);
        StreamUtil.writeShort(out, (short)gc.stampRequestList.length);
        for (int i = 0; i < gc.stampRequestList.length; i++)
            gc.stampRequestList[i].writeTo(out);

        // Rows come before columns, read back in that order; grid[0] must exist, so the grid needs
        // at least one row.
        Tile[][] grid = gc.tileGrid;
        StreamUtil.writeShort(out, (short)grid.length);
        StreamUtil.writeShort(out, (short)grid[0].length);
        // People, rooms and items are written before the tiles, and load reads them in the same
        // order before it relinks the tiles to them.
        StreamUtil.writeShort(out, (short)humans.size());
        for (int i = 0; i < humans.size(); i++)
            ((Building)humans.elementAt(i)).save(out);
        StreamUtil.writeShort(out, (short)tenants.size());
        for (int i = 0; i < tenants.size(); i++)
            ((Tenant)tenants.elementAt(i)).save(out);
        StreamUtil.writeShort(out, (short)placedItems.size());
        for (int i = 0; i < placedItems.size(); i++)
            ((Actor)placedItems.elementAt(i)).write(out);
        for (int y = 0; y < grid.length; y++)
        {
            for (int x = 0; x < grid[y].length; x++)
                grid[y][x].writeState(out);
        }
        StreamUtil.writeShort(out, (short)effectList.size());
        for (int i = 0; i < effectList.size(); i++)
            ((Sprite)effectList.elementAt(i)).write(out);
        StreamUtil.writeShort(out, (short)jobQueue.size());
        for (int i = 0; i < jobQueue.size(); i++)
        {
            Drop offer = (Drop)jobQueue.elementAt(i);
            // The stats length goes before the record because load must size offer.stats before
            // readState fills it.
            StreamUtil.writeShort(out, (short)offer.stats.length);
            offer.writeState(out);
        }
        StreamUtil.writeShort(out, (short)blockList.size());
        for (int i = 0; i < blockList.size(); i++)
        {
            // Each block is exactly three shorts {col, row, extra}.
            int[] block = (int[])blockList.elementAt(i);
            for (int j = 0; j < 3; j++)
                StreamUtil.writeShort(out, (short)block[j]);
        }
        StreamUtil.writeShort(out, (short)inventoryItems.size());
        for (int i = 0; i < inventoryItems.size(); i++)
            StreamUtil.writeShort(out, (short)((Crop)inventoryItems.elementAt(i)).id);
        StreamUtil.writeShort(out, (short)tourItems.size());
        for (int i = 0; i < tourItems.size(); i++)
            StreamUtil.writeShort(out, (short)((Integer)tourItems.elementAt(i)).intValue());
        StreamUtil.writeShort(out, (short)tourRewards.size());
        // Reward and notice arrays differ in length; load reads each back with readInts and a null
        // target.
        for (int i = 0; i < tourRewards.size(); i++)
            StreamUtil.writeInts(out, (int[])tourRewards.elementAt(i));
        StreamUtil.writeShort(out, (short)events.size());
        for (int i = 0; i < events.size(); i++)
            StreamUtil.writeInts(out, (int[])events.elementAt(i));
        StageController.getInstance().writeState(out);
        // The camera is written only when it exists, behind a boolean that load reads first.
        boolean camera = MapView.cameraPos != null;
        StreamUtil.writeBoolean(out, camera);
        if (camera)
            MapView.save(out);
    }

    /**
     * Reads what save wrote, then relinks in the order the records need: tiles to rooms and
     * items, staff to their rooms, rooms to their queues, carpets to their riders. Throws
     * IOException when the save does not fit the tables.
     */
    public void load(InputStream in) throws IOException
    {
        GameController gc = GameController.getInstance();
        // The version is checked before clear, so a save of another version leaves the current
        // world untouched.
        if (StreamUtil.readInt(in) != SAVE_VERSION)
            throw new IOException("world save of another version");
        clear();
        flags = StreamUtil.readInt(in);
        hints = StreamUtil.readInt(in);
        stonesMined = StreamUtil.readInt(in);
        itemsFound = StreamUtil.readInt(in);
        knockDowns = StreamUtil.readInt(in);
        reputation = StreamUtil.readInt(in);
        pileStones = StreamUtil.readInt(in);
        tickCounter = StreamUtil.readInt(in);
        frameTick = StreamUtil.readInt(in);
        pileCell[0] = StreamUtil.readShort(in);
        pileCell[1] = StreamUtil.readShort(in);
        StreamUtil.readInts(in, resourceTotals);
        StreamUtil.readInts(in, boostDays);
        StreamUtil.readInts(in, tourPlan);

        // A count that differs from the loaded table stops the load with an IOException naming the
        // table.
        checkCount(in, gc.tenantTypes.length, "tenantData");
        for (int i = 0; i < gc.tenantTypes.length; i++)
            gc.tenantTypes[i].readState(in);
        checkCount(in, gc.countryList.length, "countryData");
        for (int i = 0; i < gc.countryList.length; i++)
            gc.countryList[i].load(in);
        checkCount(in, gc.customerList.length, "customerData");
        for (int i = 0; i < gc.customerList.length; i++)
            gc.customerList[i].load(in);
        checkCount(in, gc.workerList.length, "clerkData");
        for (int i = 0; i < gc.workerList.length; i++)
            gc.workerList[i].readState(in);
        checkCount(in, gc.powerSpotList.length, "powerSpotData");
        for (int i = 0; i < gc.powerSpotList.length; i++)
            gc.powerSpotList[i].load(in);
        checkCount(in, gc.ticketList.length, "businessData");
        for (int i = 0; i < gc.ticketList.length; i++)
            gc.ticketList[i].readState(in);
        checkCount(in, gc.itemList.length, "itemData");
        for (int i = 0; i < gc.itemList.length; i++)
            gc.itemList[i].load(in);
        checkCount(in, gc.stampPrizeList.length, "stampPrizeData");
        for (int i = 0; i < gc.stampPrizeList.length; i++)
            gc.stampPrizeList[i].readFrom(in);
        checkCount(in, gc.stampRequestList.length, "stampRequestData");
        for (int i = 0; i < gc.stampRequestList.length; i++)
            gc.stampRequestList[i].readFrom(in);

        int rows = StreamUtil.readShort(in);
        int columns = StreamUtil.readShort(in);
        // The tiles start blank here; their states are read after the people, rooms and items they
        // refer to.
        Tile[][] grid = new Tile[rows][columns];
        for (int y = 0; y < rows; y++)
        {
            for (int x = 0; x < columns; x++)
                grid[y][x] = new Tile(x, y);
        }
        gc.tileGrid = grid;
        mapSize[0] = columns;
        mapSize[1] = rows;
        int count = StreamUtil.readShort(in);
        for (int i = 0; i < count; i++)
        {
            Building human = new Building();
            human.load(in);
            humans.addElement(human);
        }
        count = StreamUtil.readShort(in);
        for (int i = 0; i < count; i++)
        {
            Tenant room = new Tenant();
            room.load(in);
            tenants.addElement(room);
        }
        count = StreamUtil.readShort(in);
        for (int i = 0; i < count; i++)
        {
            Actor item = new Actor();
            item.read(in);
            placedItems.addElement(item);
        }
        for (int y = 0; y < rows; y++)
        {
            for (int x = 0; x < columns; x++)
                grid[y][x].readState(in);
        }
        count = StreamUtil.readShort(in);
        for (int i = 0; i < count; i++)
        {
            Sprite item = new Sprite();
            item.read(in);
            effectList.addElement(item);
        }
        count = StreamUtil.readShort(in);
        for (int i = 0; i < count; i++)
        {
            Drop offer = new Drop();
            // The stats array is sized from the count save wrote before the record.
            offer.stats = new int[StreamUtil.readShort(in)];
            offer.readState(in);
            jobQueue.addElement(offer);
        }
        count = StreamUtil.readShort(in);
        for (int i = 0; i < count; i++)
        {
            int[] block = new int[3];
            for (int j = 0; j < 3; j++)
                block[j] = StreamUtil.readShort(in);
            blockList.addElement(block);
        }
        count = StreamUtil.readShort(in);
        // The short read back is used as a ticketList index.
        for (int i = 0; i < count; i++)
            inventoryItems.addElement(gc.ticketList[StreamUtil.readShort(in)]);
        count = StreamUtil.readShort(in);
        for (int i = 0; i < count; i++)
            tourItems.addElement(Integer.valueOf(StreamUtil.readShort(in)));
        count = StreamUtil.readShort(in);
        for (int i = 0; i < count; i++)
            tourRewards.addElement(StreamUtil.readInts(in, null));
        count = StreamUtil.readShort(in);
        for (int i = 0; i < count; i++)
            events.addElement(StreamUtil.readInts(in, null));
        StageController stage = StageController.getInstance();
        stage.readState(in);
        if (StreamUtil.readBoolean(in))
            MapView.load(in);

        // Links are restored only after every record is read: tiles first, then the workers'
        // rooms, the rooms' queues and the carpets' riders.
        for (int y = 0; y < rows; y++)
        {
            for (int x = 0; x < columns; x++)
                grid[y][x].restoreLinks();
        }
        for (int i = 0; i < gc.workerList.length; i++)
            gc.workerList[i].restoreRoom();
        for (int i = 0; i < tenants.size(); i++)
            ((Tenant)tenants.elementAt(i)).rebuildQueues();
        stage.relinkEntities();
        // The layout, reachability, effect totals and buildable types are not saved; they are
        // computed again from the loaded records.
        refreshLayout();
        RoutePlanner.getInstance().refreshReachability();
        countEffects();
        updateBrRequirements();
    }

    /**
     * save writes this first and load accepts only this value; any other value makes startGame
     * drop the save and begin a new world.
     */
    private static final int SAVE_VERSION = 1;

    private static void checkCount(InputStream in, int expected, String table) throws IOException
    {
        // Reads the row count a table was saved with and compares it with the table loaded now.
        int count = StreamUtil.readShort(in);
        if (count != expected)
            throw new IOException("world save has " + count + " rows of " + table + ", the table " + expected);
    }
}
