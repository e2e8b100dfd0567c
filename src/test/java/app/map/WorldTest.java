/*
 * Exercises the world simulation directly, with no game loop running. The first test boots Main
 * once so that the real tables are loaded. Every test then resets with initState and startGame and
 * moves time forward by calling tick on the test thread. Rooms are placed through the map's own
 * placement code, as the builder does. runUntil counts frames rather than time, so a wait that
 * never ends fails on an assertion that names the awaited event. GameController and GameState are
 * reached as singletons and carry their state from test to test, so each test first clears or sets
 * what it depends on.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.form.FrameLoop;
import app.form.GameScreen;
import app.form.TourismEvents;
import app.model.Campaign;
import app.model.Country;
import app.model.Product;
import app.model.Route;
import app.model.TenantData;
import app.model.Worker;
import com.braronia.dnasdw.Main;
import game.GameController;
import ralrarex.android.util.Bits;

/**
 * The world as the game runs it: Main boots once with the real tables to the map screen and
 * closes, which ends the game's loop; each test then starts a new game (GameState.startGame
 * with no saved world) and runs the world's frames here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorldTest {

    /**
     * booted is static and guards the boot, which runs only while it is still false.
     */
    private static boolean booted;
    private GameController gc;
    private GameState world;

    @Before
    public void newGame() throws Exception {
        if (!booted) {
            ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
            main.windowFocusChanged(true);
            long end = System.currentTimeMillis() + 60000;
            // The map counts as settled once a GameScreen has stayed on top for 50 rounds in a row
            // (about half a second). The count goes back to 0 whenever any other form is on top,
            // and the whole wait is capped at 60 s.
            for (int settled = 0; settled < 50 && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
                settled = FrameLoop.getInstance().top() instanceof GameScreen ? settled + 1 : 0;
            }
            assertTrue("the map screen came", FrameLoop.getInstance().top() instanceof GameScreen);
            // Destroying the activity and joining the FrameLoop thread means the ticks these tests
            // make are the only ones running the world.
            main.pause().stop().destroy();
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t.getName().equals("FrameLoop"))
                    t.join(2000);
            booted = true;
        }
        gc = GameController.getInstance();
        world = GameState.getInstance();
        // initState must come before startGame: the state is reset first, and then a new game is
        // started with no saved world.
        gc.initState();
        world.startGame();
    }

    private void runUntil(String what, int frames, BooleanSupplier done) {
        // tick is called up to frames times and stops early once done is true. The check after the
        // loop is the one that decides, so a condition met on the final frame still passes, and
        // frames of 0 only checks.
        for (int i = 0; i < frames && !done.getAsBoolean(); i++)
            world.tick();
        assertTrue(what, done.getAsBoolean());
    }

    /** A room built with the builder as the player builds it, its stones brought, then opened. */
    private Tenant build(int type, int x) {
        // Mode 0 with a type index is the builder's room mode. Placement is at row 0, column x,
        // and an assertion checks that placement succeeded.
        TenantData.setMode(0);
        TenantData.buildTypeIndex = type;
        assertTrue(gc.mapManager.tryPlaceOrSelect(new int[] { x, 0 }, true, false));
        Tenant room = Tile.at(x, 0).getTenant();
        // servedCount is filled to capacity so the room can open. runUntil then ticks until its
        // state leaves 0, for at most 1000 frames.
        room.servedCount = room.capacity;
        runUntil("room opens", 1000, () -> room.state != 0);
        return room;
    }

    private Tenant at(int x, int y) {
        // x is the column and y the row; callers use the result as a tenant, which is null where
        // the cell has none.
        return Tile.at(x, y).getTenant();
    }

    @Test
    public void staffWorkAStoneAndTheStackMoves() {
        Tenant gate = at(13, 0);
        // The cell at column 13 of row 0 must be the gate, which is marked by room-type flag 1024.
        assertTrue(Bits.has(gate.getRoomType().flags, 1024));
        // Cells 29 to 39 are set far from done and cell 28 is set to 1, so the stone at 28 is the
        // one that finishes.
        for (int x = 29; x < 40; x++)
            at(x, 0).progress = 1000000;
        at(28, 0).progress = 1;
        int above = at(28, 1).progress;
        runUntil("staff came in", 100, () -> world.countWorkers() == 3);
        runUntil("a stone is mined", 3 * GameState.dayLength, () -> world.stonesMined == 1);
        assertEquals(8, world.pileStones);
        // After the stone at 28 is mined, the cell takes the progress of the cell above it, which
        // shows that the stack moved down.
        assertEquals(above, at(28, 0).progress);
        assertNotNull(at(28, 3));
        assertTrue(gc.isMessageShown(32));
        runUntil("the staff go home through the gate", GameState.dayLength, () -> world.countWorkers() == 0);
    }

    @Test
    public void guestsComeByShipAndPayAShop() {
        Tenant shop = build(2, 5);
        long money = gc.saveData.money;
        assertTrue(StageController.getInstance().shipActive[0]);
        // Two days of frames are allowed for guests to arrive by the first ship and pay. Money is
        // compared with a lower bound because other income may add to it.
        runUntil("guests pay", 2 * GameState.dayLength, () -> shop.getBalance() > 0);
        assertTrue(gc.saveData.money >= money + shop.getBalance());
        assertTrue(world.resourceTotals[0] > 0);
        // The guests have left once the only humans remaining are the workers.
        runUntil("the guests leave", 2 * GameState.dayLength, () -> world.humans.size() == world.countWorkers());
    }

    @Test
    public void requestsAreMetOrLapse() {
        // Build a souvenir shop (met below) and receive 30 guests (left to lapse).
        world.jobQueue.removeAllElements();
        world.jobQueue.addElement(Drop.fromTemplate(gc.stampRequestList[0]));
        Drop late = Drop.fromTemplate(gc.stampRequestList[1]);
        world.jobQueue.addElement(late);
        long money = gc.saveData.money;
        build(2, 5);
        // updateOffers checks the requests against the world and records the one that was met as
        // an event.
        world.updateOffers();
        // Built one shop: 500 and the prize, the workshop type (crafting, world flag 64).
        int[] done = (int[]) world.events.lastElement();
        assertEquals(1, done[1]);
        assertEquals(0, done[2]);
        // The bound allows up to 1000 to have been spent on the build against the 500 paid for the
        // request.
        assertTrue(gc.saveData.money >= money - 1000 + 500);
        assertEquals(2, gc.tenantTypes[14].state);
        assertTrue(world.hasFlag(64));
        // The late request's duration is set to the current month, and tickCounter one short of
        // dayLength makes the next tick end the day, which is when the request lapses.
        late.duration = gc.saveData.date[2];
        world.tickCounter = GameState.dayLength - 1;
        world.tick();
        assertFalse(world.jobQueue.contains(late));
        boolean lapsed = false;
        for (int i = 0; i < world.events.size(); i++) {
            int[] e = (int[]) world.events.elementAt(i);
            lapsed |= e[0] == 1 && e[1] == 2 && e[2] == late.templateId;
        }
        assertTrue(lapsed);
    }

    @Test
    public void eachNoticeReachesTheNoticeLineOnce() {
        world.jobQueue.removeAllElements();
        world.jobQueue.addElement(Drop.fromTemplate(gc.stampRequestList[0]));
        build(2, 5);
        world.updateOffers();
        // The first staff member reaches mining level 3: the hammer, the first job rule.
        Worker staff = gc.workerList[0];
        // Experience in job 0 is reset before 540 is added, so the level reached does not depend
        // on earlier tests.
        staff.experience[0] = 0;
        staff.addExp(0, 540);
        world.showNotices();
        // showNotices drains every queued event, leaving none; the notices are then checked by
        // their text.
        assertTrue(world.events.isEmpty());
        assertTrue(gc.notices.contains("委托完成：建设1个土产店 +500Ｇ"));
        assertTrue(gc.notices.contains(staff.name + "的工作升级为锤子！"));
    }

    @Test
    public void aMonthTurnsWithTheLedger() {
        Tenant shop = build(2, 5);
        int upkeep = shop.getRoomType().upkeep;
        world.tickCounter = GameState.dayLength - 1;
        // One tick at dayLength - 1 turns the month: date[2] goes from 0 to 1, and the shop's
        // upkeep lands in ledger row 1, column 1.
        world.tick();
        assertEquals(1, gc.saveData.date[2]);
        assertEquals(upkeep, shop.ledger[1][1]);
        // From month 11 the turn rolls into a new year: date[1] goes to 1 and date[2] to 0. Ledger
        // row 1 moves to row 0, and row 1 starts again at 0.
        gc.saveData.date[2] = 11;
        world.tickCounter = GameState.dayLength - 1;
        world.tick();
        assertEquals(1, gc.saveData.date[1]);
        assertEquals(0, gc.saveData.date[2]);
        assertEquals(0, shop.ledger[1][1]);
        assertEquals(upkeep, shop.ledger[0][1]);
    }

    @Test
    public void aGroupIsRewardedOnceForEachThirdVisit() {
        Campaign rome = gc.customerList[1];
        // The campaign's target type is activated first so that the builder can place it.
        TenantData.activateType(gc.tenantTypes[rome.targetKind]);
        Tenant pottery = build(rome.targetKind, 5);
        long money = gc.saveData.money;
        for (int i = 0; i < 3; i++)
            rome.onEvent(pottery);
        long rewarded = gc.saveData.money;
        assertTrue(rewarded > money);
        rome.onEvent(pottery);
        assertEquals(rewarded, gc.saveData.money);
    }

    @Test
    public void twoSouvenirShopsSideBySideMakeAPowerSpot() {
        Route street = gc.powerSpotList[0];
        // An empty cell ahead of the others counts for nothing.
        int[] cells = street.cells;
        // The route is restored only at the end, so a failing assertion leaves the edited cells in
        // place for later tests.
        street.cells = new int[] { -1, 2, 2 };
        build(2, 5);
        assertEquals(0, street.state);
        Tenant second = build(2, 7);
        // The second shop, placed at column 7 next to the first at 5, completes the route: it is
        // marked covered and added to that shop's items.
        assertTrue(street.covered);
        assertTrue(second.items.contains(street));
        assertTrue(gc.isMessageShown(0x84));
        street.cells = cells;
    }

    @Test
    public void aRoomNobodyCanReachIsPointedOut() {
        // 240 ticks first, to show that message 169 is not raised on an empty map.
        for (int i = 0; i < 240; i++)
            world.tick();
        assertFalse(gc.isMessageShown(169));
        // Two wall cells on the first floor and a rest place on them, with no stairs up.
        TenantData.buildTypeIndex = 0;
        // Mode 3 with type 0 places wall cells at columns 5 and 6 of row 1; mode 0 with type 10
        // then puts the rest place on them.
        TenantData.setMode(3);
        assertTrue(gc.mapManager.tryPlaceOrSelect(new int[] { 5, 1 }, true, false));
        assertTrue(gc.mapManager.tryPlaceOrSelect(new int[] { 6, 1 }, true, false));
        TenantData.setMode(0);
        TenantData.buildTypeIndex = 10;
        assertTrue(gc.mapManager.tryPlaceOrSelect(new int[] { 5, 1 }, true, false));
        runUntil("message 169", 240, () -> gc.isMessageShown(169));
    }

    @Test
    public void staffOnThePayrollMoveIntoStaffRooms() {
        Tenant room = build(11, 15);
        // One tick is enough for exactly one worker to move into the new staff room.
        world.tick();
        int housed = 0;
        for (int i = 0; i < gc.workerList.length; i++)
            housed += gc.workerList[i].getRoom() == room ? 1 : 0;
        assertEquals(1, housed);
        // More staff than rooms: message 65 says so when the room was done.
        assertTrue(gc.isMessageShown(84));
    }

    @Test
    public void staffWithARoomCraftOnceTheWorkshopOpens() {
        Tenant room = build(11, 15);
        TenantData.activateType(gc.tenantTypes[14]);
        assertTrue(world.hasFlag(64));
        // 以工艺品为中心分配, as the staff list's 确定 gives it.
        Vector<Worker> staff = new Vector<Worker>();
        for (Worker w : gc.workerList)
            if (w.state == 2)
                staff.addElement(w);
        // Task mode 4 is given with jobs 1 to 4, as the staff list's 确定 gives them.
        TourismEvents.assignTasks(4, staff, new Vector<Integer>(Arrays.asList(1, 2, 3, 4)));
        // Past the quota, the last takes the task of the job its mask marks (masks 1, 2, 4: 1, 2, 3).
        Worker last = staff.lastElement();
        // The job number comes from the lowest set bit of the mask: mask 4 has two trailing zeros,
        // so the job is 2 + 1 = 3.
        assertEquals(Integer.numberOfTrailingZeros(last.assignedMask) + 1, last.energy);
        Worker crafter = staff.elementAt(0);
        assertEquals(room, crafter.getRoom());
        // Product.selected is the product being crafted. craft[0] holds its id and craft[1] the
        // progress.
        Product made = Product.selected;
        int count = made.held;
        runUntil("a craft under way", 3 * GameState.dayLength, () -> crafter.craft[0] == made.id && crafter.craft[1] > 0);
        runUntil("the craft is made", 3 * GameState.dayLength, () -> made.held > count);
        assertTrue(gc.isMessageShown(77));
    }

    @Test
    public void aTourBringsHomeItsRewards() {
        Country rome = gc.countryList[0];
        gc.itemList[7].addOne();
        // Item 7 is both held and queued in tourItems, so the tour takes it and held drops to 0.
        world.tourItems.addElement(Integer.valueOf(7));
        long money = gc.saveData.money;
        // tour returns with its rewards already applied in the same call, with no ticks needed.
        world.tour(rome, 0);
        assertTrue(world.tourRewards.size() > 0);
        // A reward may come as money or as items, so either kind of gain passes.
        assertTrue(gc.saveData.money > money || world.inventoryItems.size() > 0);
        assertEquals(0, gc.itemList[7].held);
        assertEquals(1, rome.state);
        assertTrue(world.hasFlag(16384));
    }

    @Test
    public void aSavedWorldLoadsAsItWas() throws Exception {
        build(2, 5);
        runUntil("guests are about", GameState.dayLength, () -> world.humans.size() > world.countWorkers());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The world is saved to memory. The figures are read afterwards, and load then reads the
        // saved bytes back over the live world.
        world.save(out);
        int people = world.humans.size();
        int rooms = world.tenants.size();
        // The first human's x position is compared with a delta of 0, so it must survive the load
        // exactly.
        float x = ((Building) world.humans.elementAt(0)).position.x;
        int time = world.tickCounter;
        world.load(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(people, world.humans.size());
        assertEquals(rooms, world.tenants.size());
        assertEquals(x, ((Building) world.humans.elementAt(0)).position.x, 0F);
        assertEquals(time, world.tickCounter);
        // A full day of ticks after the load must run without throwing.
        for (int i = 0; i < GameState.dayLength; i++)
            world.tick();
    }
}
