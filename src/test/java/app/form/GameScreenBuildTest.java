/*
 * Exercises GameScreen.tryPlaceOrSelect in each TenantData mode on a fresh world, checking money,
 * tile contents and the message set on a refusal. setUp gives IApplication an activity, loads the
 * data tables if missing, starts a new game and builds the tile coordinates. Tests choose what to
 * build through the static TenantData.buildTypeIndex and setMode, then pass a cell to
 * tryPlaceOrSelect. place and run wrap the usual one-step and two-step sequences.
 */
package app.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.IOException;
import java.util.function.Function;
import java.util.function.IntFunction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.map.GameState;
import app.map.MapView;
import app.map.Tenant;
import app.map.Tile;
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
import ralrarex.android.io.PackFile;
import ralrarex.android.resource.Archive;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.Bits;
import ralrarex.android.util.StringUtil;

/**
 * The builder's modes through the map screen as the game makes it, on a new world over the real
 * data tables: 土产店 (type 2, 2 wide, 1000) and 水果摊 (type 3, 600) are open at the start, 面包店
 * (type 4) is not; the ground row is built, the rows over it are not.
 */
@RunWith(RobolectricTestRunner.class)
public class GameScreenBuildTest {

    private GameController gc;
    private GameState world;
    private GameScreen screen;

    @Before
    public void setUp() throws IOException {
        IApplication.init(Robolectric.buildActivity(Activity.class).setup().get());
        gc = GameController.getInstance();
        // Tables are read only when missing, since the GameController instance keeps them between
        // tests.
        if (gc.tenantTypes == null)
            loadTables(gc);
        // A first start, as the boot makes it.
        gc.initState();
        world = GameState.getInstance();
        world.startGame();
        MapView.getInstance().buildTileCoords();
        screen = gc.mapManager;
        screen.actionMode = 1;
    }

    @Test
    public void aShopIsPaidAndPlacedAsASiteThatIsBuiltOverTicks() {
        long money = gc.saveData.money;
        Tenant shop = place(2, 5, 0);
        // The price of type 2, 1000, is taken at placement.
        assertEquals(money - 1000, gc.saveData.money);
        // State 0 is a site still being built; capacity 4 is the count its stones must reach.
        assertEquals(0, shop.state);
        assertEquals(4, shop.capacity);
        // Type 2 is 2 wide, so a shop placed at column 5 also occupies column 6.
        assertSame(shop, Tile.at(6, 0).getTenant());
        // Reachability was refreshed: the site on the ground row is reached from the entrance.
        assertFalse(Bits.has(shop.flags, 4));
        // The staff's stones fill it (Building's op 44); the gauge then rises over the ticks.
        shop.servedCount = shop.capacity;
        // Up to 400 ticks, stopping as soon as the state changes. State 1 afterwards proves it
        // finished within that bound, with the gauge at the room type's gaugeMax.
        for (int i = 0; i < 400 && shop.state == 0; i++)
            world.tick();
        assertEquals(1, shop.state);
        assertEquals(shop.getRoomType().gaugeMax, shop.gauge);
    }

    @Test
    public void aPlaceThatCannotTakeItIsRefusedAndNothingIsPaid() {
        // A shop on columns 5 and 6 is placed first, so the 2-wide type 2 at column 4 overlaps it
        // at column 5.
        place(2, 5, 0);
        long money = gc.saveData.money;
        int rooms = world.tenants.size();
        String[][] refusals = {
            // type, column, row, why
            { "2", "4", "0", "那里已经有东西了" },
            { "3", "39", "0", "那里已经有东西了" },
            { "3", "5", "1", "那里没有石壁" },
            // MapView clamps the cursor's row to the map's height: one over the top row.
            { "3", "10", "16", "那里不能建设" },
            { "4", "10", "0", "还不能建设这个" },
            { "1", "10", "0", "还不能建设这个" },
        };
        // Each case sets the type, tries the cell, and expects false together with the exact
        // message in TenantData.message.
        for (String[] r : refusals) {
            TenantData.buildTypeIndex = Integer.parseInt(r[0]);
            int[] cell = { Integer.parseInt(r[1]), Integer.parseInt(r[2]) };
            assertFalse(r[3], screen.tryPlaceOrSelect(cell, true, true));
            assertEquals(r[3], TenantData.message);
        }
        // None of the refusals took any money.
        assertEquals(money, gc.saveData.money);
        // 500 is below the 600 price of type 3, so the otherwise valid cell 10,0 is refused for
        // money and the 500 stays.
        gc.saveData.money = 500;
        TenantData.buildTypeIndex = 3;
        assertFalse(screen.tryPlaceOrSelect(new int[] { 10, 0 }, true, true));
        assertEquals("资金不足", TenantData.message);
        assertEquals(500, gc.saveData.money);
        gc.saveData.money = money;
        // No refusal added a room.
        assertEquals(rooms, world.tenants.size());
    }

    @Test
    public void runsBuildAndRemoveCellsAndStairs() {
        long money = gc.saveData.money;
        // Wall cells from column 3 to 6 on row 1, over the ground row.
        run(3, 0, new int[] { 3, 1 }, new int[] { 6, 2 });
        // Once the end cell is taken, the mode is back at the run's start, ready for another run.
        assertEquals(3, TenantData.mode);
        for (int x = 3; x <= 6; x++)
            assertTrue(Tile.isActive(Tile.at(x, 1)));
        assertFalse(Tile.isActive(Tile.at(7, 1)));
        // A stall up there is out of reach until stairs lead to it.
        assertTrue(Bits.has(place(3, 6, 1).flags, 4));
        // A cell of row 2 with nothing under it is refused.
        TenantData.buildTypeIndex = 0;
        // The run is begun by setting its start cell directly and entering mode 4, its end step.
        TenantData.setSelectionStart(new int[] { 8, 2 });
        TenantData.setMode(4);
        assertFalse(screen.tryPlaceOrSelect(new int[] { 9, 2 }, true, true));
        assertEquals("下面没有支撑", TenantData.message);
        // Stairs up column 3: two sites, paid per cell.
        run(3, 16, new int[] { 3, 0 }, new int[] { 3, 1 });
        // The sum shows the wall cells of the first run cost nothing: 600 for the stall plus 2 ×
        // 300 for the stairs, 1200 in all.
        assertEquals(money - 600 - 2 * 300, gc.saveData.money);
        // The stairs' tenant at 3,1 has floor 16, the type the run was made with.
        assertEquals(16, Tile.at(3, 1).getTenant().floor);
        // Removed from column 5 back to 4: those cells go, the stairs and the stall stay.
        run(7, 0, new int[] { 5, 1 }, new int[] { 4, 1 });
        // Like the build run, the remove run leaves the mode at its start, 7.
        assertEquals(7, TenantData.mode);
        assertFalse(Tile.isActive(Tile.at(4, 1)) || Tile.isActive(Tile.at(5, 1)));
        assertTrue(Tile.isActive(Tile.at(3, 1)) && Tile.isActive(Tile.at(6, 1)));
    }

    @Test
    public void aRoomIsMovedAndRemovedAndAnItemInstalled() {
        Tenant shop = place(2, 5, 0);
        // A site is not moved yet.
        TenantData.setMode(9);
        assertFalse(screen.tryPlaceOrSelect(new int[] { 5, 0 }, true, true));
        assertEquals("这个不能移动", TenantData.message);
        // setState(1) finishes the shop so it can be moved. Selecting its right cell 6,0 then
        // enters mode 10.
        shop.setState(1);
        long money = gc.saveData.money;
        assertTrue(screen.tryPlaceOrSelect(new int[] { 6, 0 }, true, true));
        assertEquals(10, TenantData.mode);
        // Down over its own right cell: it moves one to the right, free of charge.
        assertTrue(screen.tryPlaceOrSelect(new int[] { 6, 0 }, true, true));
        Tenant moved = Tile.at(7, 0).getTenant();
        assertEquals(9, TenantData.mode);
        assertNull(Tile.at(5, 0).getTenant());
        // The moved room is a new Tenant that keeps slotIndex and state; the old object has left
        // world.tenants.
        assertEquals(shop.slotIndex, moved.slotIndex);
        assertEquals(1, moved.state);
        assertEquals(money, gc.saveData.money);
        assertFalse(world.tenants.contains(shop));

        // Rebuilt: a finished shop is paid for again and is a site whose completion is a rebuild.
        TenantData.setMode(12);
        assertTrue(screen.tryPlaceOrSelect(new int[] { 7, 0 }, true, true));
        assertEquals(0, moved.state);
        assertTrue(gc.saveData.money < money);
        // Flag bit 2 marks this site's completion as a rebuild.
        assertTrue(Bits.has(moved.flags, 2));

        // Removed: the grid is free again and takes another room.
        TenantData.setMode(5);
        assertTrue(screen.tryPlaceOrSelect(new int[] { 7, 0 }, true, true));
        assertFalse(world.tenants.contains(moved));
        assertNull(Tile.at(6, 0).getTenant());
        // The cell stays active: removing a room frees the tile without removing its ground cell.
        assertTrue(Tile.isActive(Tile.at(6, 0)));
        // place asserts success, which proves that 6,0 takes a new shop.
        place(2, 6, 0);

        // A palm tree (type 18) installed and paid, then removed.
        TenantData.buildTypeIndex = 18;
        TenantData.setMode(13);
        money = gc.saveData.money;
        assertTrue(screen.tryPlaceOrSelect(new int[] { 10, 0 }, true, true));
        // The palm tree costs 200.
        assertEquals(money - 200, gc.saveData.money);
        assertNotNull(Tile.at(10, 0).getItem());
        TenantData.setMode(5);
        assertTrue(screen.tryPlaceOrSelect(new int[] { 10, 0 }, true, true));
        assertNull(Tile.at(10, 0).getItem());
        // placedItems is empty again, so removal took the item out of the list as well as off the
        // tile.
        assertEquals(0, world.placedItems.size());
    }

    private Tenant place(int type, int x, int y) {
        // Builds type at x,y in mode 0 in a single step, asserts success, and returns the tenant
        // now on that cell.
        TenantData.buildTypeIndex = type;
        TenantData.setMode(0);
        assertTrue(screen.tryPlaceOrSelect(new int[] { x, y }, true, true));
        return Tile.at(x, y).getTenant();
    }

    /** A run: its start in mode start, its end in the next mode. */
    private void run(int start, int type, int[] from, int[] to) {
        TenantData.buildTypeIndex = type;
        TenantData.setMode(start);
        assertTrue(screen.tryPlaceOrSelect(from, true, true));
        // The first cell must move the mode on by one. The second cell's success is asserted too,
        // but the final mode is left for the caller to check.
        assertEquals(start + 1, TenantData.mode);
        assertTrue(screen.tryPlaceOrSelect(to, true, true));
    }

    /** The nine tables as BootForm reads them from Archive entry (1, 8). */
    private static void loadTables(GameController gc) throws IOException {
        // Entry 8 of archive 1 holds a pack of the table files. The archives are closed once those
        // bytes are read, and the pack is closed in the finally block.
        PackFile fs = new PackFile(Archive.open(1).read(8));
        Archive.closeAll();
        try {
            gc.tenantTypes = rows(fs, "tenantData.txt", TenantData::new, TenantData[]::new);
            gc.countryList = rows(fs, "countryData.txt", Country::new, Country[]::new);
            gc.customerList = rows(fs, "customerData.txt", Campaign::new, Campaign[]::new);
            gc.workerList = rows(fs, "clerkData.txt", Worker::new, Worker[]::new);
            gc.powerSpotList = rows(fs, "powerSpotData.txt", Route::new, Route[]::new);
            gc.ticketList = rows(fs, "businessData.txt", Crop::new, Crop[]::new);
            gc.itemList = rows(fs, "itemData.txt", Product::new, Product[]::new);
            gc.stampPrizeList = rows(fs, "stampPrizeData.txt", BuildingRecord::new, BuildingRecord[]::new);
            gc.stampRequestList = rows(fs, "stampRequestData.txt", Achievement::new, Achievement[]::new);
        } finally {
            fs.close();
        }
    }

    private static <T> T[] rows(PackFile fs, String name, Function<String, T> make, IntFunction<T[]> array)
            throws IOException {
        // Each non-blank line of a table becomes one object through its String constructor, kept
        // in file order.
        String[] lines = StringUtil.readLines(fs, name);
        T[] out = array.apply(lines.length);
        for (int i = 0; i < lines.length; i++)
            out[i] = make.apply(lines[i]);
        return out;
    }
}
