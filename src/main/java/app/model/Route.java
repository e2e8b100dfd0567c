/*
 * Matches horizontal runs of two to four adjacent tenants against routes, each a set of tenant
 * type ids in cells where -1 marks an empty cell. applyCoverage tests one group against every
 * route in game.powerSpotList. On a match it marks a new route active with notice 40, adds the
 * route once to each tenant's items and then recomputes that tenant's stats. assignCoverage tests
 * every run that contains one given tenant, while rebuildAll clears all items and rescans the
 * whole grid; both finish with refreshCovered, which flags the routes some tenant holds.
 * refreshReady separately flags routes whose tenant types all have state 2. The static game and
 * world come from init.
 */
package app.model;

import app.map.GameState;
import app.map.MapView;
import app.form.GameScreen;
import app.map.MathUtil;
import app.map.Tenant;
import game.GameController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import ralrarex.android.util.Bits;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

public final class Route extends Entity {

    public static final String[] labels = {"価格", "魅力", "Pﾊﾟﾜｰ", "維持費"};
    /**
     * Scratch bits for the current applyCoverage call: bit vi is set once cells[vi] has been
     * claimed by a tenant of the group, and every route's mask is cleared at the start of each
     * call.
     */
    public int matchMask;
    /**
     * True while at least one tenant's items holds this route; set only by refreshCovered.
     */
    public boolean covered;
    public boolean ready;
    public int height;
    public String tag;
    public String label;
    public int[] cells;
    public int width;
    /**
     * Number of cells that are not -1; only groups of exactly this size are tested against the
     * route.
     */
    public int cellCount;
    public static GameController game;
    public static GameState world;

    public Route() {
        init();
    }

    /**
     * Columns are read in this fixed order, after init has set the statics.
     */
    public Route(String row) {
        init();
        String[] t = StringUtil.split(row, "\t", true, false);
        int i = 0;
        id = Integer.parseInt(t[i++]);
        label = t[i++];
        cells = StringUtil.splitInts(t[i++], "&");
        width = Integer.parseInt(t[i++]);
        height = Integer.parseInt(t[i++]);
        tag = t[i++];
        flags = Integer.parseInt(t[i++]);
        cellCount = 0;
        for (int j = 0; j < cells.length; ++j) {
            if (cells[j] != -1) {
                ++cellCount;
            }
        }
    }

    // Returns the tenant directly right (dir == 1) or left of the given one on the same row
    private static Tenant findNeighbor(Tenant tenant, int dir) {
        // Going right, x is the first column past the tenant's width; going left, it is the column
        // just before the tenant. Only x is bounds-checked, against row 0's length. An empty cell,
        // a tenant in state 0, or a tenant whose position row differs from y all give null, so
        // null ends the run.
        Tenant result = null;
        final TenantData rt = tenant.getRoomType();
        final int y = tenant.position[1];
        final int x = dir == 1 ? tenant.position[0] + rt.width : tenant.position[0] - 1;
        if (x >= 0 && x < game.tileGrid[0].length) {
            Tenant b = game.tileGrid[y][x].getTenant();
            if (b == null || (b.state != 0 && b.position[1] == y)) {
                result = b;
            }
        }
        return result;
    }

    public static void init() {
        game = GameController.getInstance();
        world = GameState.getInstance();
    }

    /**
     * Slot 3 of neighbors holds the tenant, slots 4 to 6 hold up to three tenants to its right,
     * and slots 2 down to 0 hold up to three to its left. Each side stops at the first null, so
     * the filled slots form one unbroken run.
     */
    public static void assignCoverage(Tenant tenant) {
        Vector group = new Vector();
        final Tenant[] neighbors = new Tenant[7];
        neighbors[3] = tenant;
        Tenant n2;
        Tenant n3;
        Tenant n4;
        // This loop runs once, for dir 1 only; the next loop likewise runs only for dir -1.
        for (int dir = 1; dir <= 1; dir++) {
            n2 = findNeighbor(tenant, dir);
            if (n2 != null) {
                neighbors[3 + dir] = n2;
                n3 = findNeighbor(n2, dir);
                if (n3 != null) {
                    neighbors[3 + dir * 2] = n3;
                    n4 = findNeighbor(n3, dir);
                    if (n4 != null) {
                        neighbors[3 + dir * 3] = n4;
                    }
                }
            }
        }
        Tenant b;
        for (int dir = -1; dir >= -1; dir--) {
            b = findNeighbor(tenant, dir);
            if (b != null) {
                neighbors[3 + dir] = b;
                n2 = findNeighbor(b, dir);
                if (n2 != null) {
                    neighbors[3 + dir * 2] = n2;
                    n3 = findNeighbor(n2, dir);
                    if (n3 != null) {
                        neighbors[3 + dir * 3] = n3;
                    }
                }
            }
        }
        // Row i lists the window lengths starting at slot i. Every window reaches slot 3, so only
        // the nine runs containing the given tenant are tried; for example, start 1 with length 3
        // covers slots 1 to 3. A window that touches an empty slot is skipped.
        final int[][] windowLengths = {{4}, {4, 3}, {4, 3, 2}, {4, 3, 2}};
        for (int i = 0; i < windowLengths.length; i++) {
            for (int j = 0; j < windowLengths[i].length; j++) {
                int count = windowLengths[i][j];
                if (group.size() > 0) {
                    group.removeAllElements();
                }
                boolean rectValid = true;
                for (int dx = 0; dx < count; dx++) {
                    if (neighbors[i + dx] != null) {
                        group.addElement(neighbors[i + dx]);
                    } else {
                        rectValid = false;
                        break;
                    }
                }
                if (rectValid) {
                    applyCoverage(group, true);
                }
            }
        }
        refreshCovered();
    }

    /**
     * Collects the room type ids of the group; their order does not affect the match.
     */
    private static void applyCoverage(Vector tenants, boolean animate) {
        final int[] typeIds = new int[tenants.size()];
        for (int q = 0; q < typeIds.length; q++) {
            typeIds[q] = ((Tenant) tenants.elementAt(q)).getRoomType().id;
        }
        // Clearing every mask first keeps claims from an earlier group from leaking into this one.
        for (int i = 0; i < game.powerSpotList.length; i++) {
            game.powerSpotList[i].matchMask = 0;
        }
        for (int i = 0; i < game.powerSpotList.length; i++) {
            final Route route = game.powerSpotList[i];
            // Each type id claims the first unclaimed cell with the same id, so a type that
            // appears twice needs two such cells. Example: cells {3,-1,3,5} with types {5,3,3}
            // claim bits 3, 0 and 2.
            if (route.cellCount == typeIds.length) {
                for (int q = 0; q < typeIds.length; ++q) {
                    for (int vi = 0; vi < route.cells.length; vi++) {
                        if (!Bits.has(route.matchMask, 1 << vi)
                                && typeIds[q] == route.cells[vi]) {
                            route.matchMask = Bits.set(route.matchMask, 1 << vi);
                            break;
                        }
                    }
                }
            }
        }
        boolean match;
        // A route matches only when every cell other than -1 was claimed; in the example above all
        // three are, so it matches.
        for (int i = 0; i < game.powerSpotList.length; i++) {
            final Route route = game.powerSpotList[i];
            if (route.cellCount == typeIds.length) {
                match = true;
                for (int vi = 0; vi < route.cells.length; vi++) {
                    if (route.cells[vi] != -1 && !Bits.has(route.matchMask, 1 << vi)) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    // Only the first match raises the route from state 0 and posts notice 40 with
                    // its label.
                    if (route.state == 0) {
                        route.markActive();
                        game.addNotice(40, route.label);
                    }
                    for (int s = 0; s < tenants.size(); s++) {
                        final Tenant tenant = (Tenant) tenants.elementAt(s);
                        // The route is appended first, and the loop below then drops any entry
                        // whose id appears earlier in the list, so a route already held is not
                        // kept twice.
                        tenant.items.addElement(route);
                        // Only assignCoverage passes true; rebuildAll scans without messages or
                        // animations.
                        if (animate) {
                            tenant.queueMessage(1);
                            final int[] tilePos = GameScreen.tileData[tenant.position[1]][tenant.position[0]];
                            tenant.addAnimation(tilePos[0], tilePos[1] + MapView.tileHeight);
                        }
                        for (int p = tenant.items.size() - 1; p >= 0; --p) {
                            final Route next = (Route) tenant.items.elementAt(p);
                            match = false;
                            for (int vi = p - 1; vi >= 0; --vi) {
                                final Route earlier = (Route) tenant.items.elementAt(vi);
                                if (next.id == earlier.id) {
                                    match = true;
                                    break;
                                }
                            }
                            if (match) {
                                tenant.items.removeElementAt(p);
                            }
                        }
                        // Stats are recomputed after the list is deduplicated, so they count each
                        // route once.
                        tenant.computeStats();
                        // Message 0x84 is queued only while that unit is inactive and the cell
                        // list and save data exist; the worker named is index 1 or 2.
                        if (!game.isMessageShown(0x84)
                                && game.workerList != null && game.saveData != null) {
                            final Worker worker = game.workerList[MathUtil.randomBelow(2) + 1];
                            // The dialog text joins the first saved name and the worker's name
                            // with a tab.
                            game.queueDialog(0x84, game.saveData.names[0] + "\t" + worker.name, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Every tenant's items list is emptied first, so routes no longer matched disappear. Each grid
     * cell with a tenant then starts a run to the right, and the prefixes of two, three and four
     * tenants are each tested; a lone tenant is never tested. Repeated hits on the same route are
     * removed by the id check in applyCoverage. game must already be set by init.
     */
    public static void rebuildAll() {
        final GameState s = GameState.getInstance();
        for (int i = 0; i < s.tenants.size(); i++) {
            final Tenant tenant = (Tenant) s.tenants.elementAt(i);
            if (tenant.items.size() > 0) {
                tenant.items.removeAllElements();
            }
        }
        Vector group = new Vector();
        for (int i = 0; i < game.tileGrid.length; i++) {
            for (int j = 0; j < game.tileGrid[i].length; j++) {
                final Tenant tenant = game.tileGrid[i][j].getTenant();
                if (tenant != null) {
                    if (group.size() > 0) {
                        group.removeAllElements();
                    }
                    group.addElement(tenant);
                    final Tenant n2 = findNeighbor(tenant, 1);
                    if (n2 != null) {
                        group.addElement(n2);
                        applyCoverage(group, false);
                        final Tenant n3 = findNeighbor(n2, 1);
                        if (n3 != null) {
                            group.addElement(n3);
                            applyCoverage(group, false);
                            final Tenant n4 = findNeighbor(n3, 1);
                            if (n4 != null) {
                                group.addElement(n4);
                                applyCoverage(group, false);
                            }
                        }
                    }
                }
            }
        }
        refreshCovered();
    }

    /**
     * covered is cleared on every route and then set again for each route held by any tenant in
     * world.tenants.
     */
    public static void refreshCovered() {
        GameController c = GameController.getInstance();
        for (int i = 0; i < c.powerSpotList.length; i++) {
            c.powerSpotList[i].covered = false;
        }
        for (int i = 0; i < world.tenants.size(); i++) {
            final Tenant tenant = (Tenant) world.tenants.elementAt(i);
            for (int j = 0; j < tenant.items.size(); j++) {
                ((Route) tenant.items.elementAt(j)).covered = true;
            }
        }
    }

    /**
     * A route is ready when every cell other than -1 names a tenant type in state 2; a route made
     * only of -1 cells is ready as well.
     */
    public static void refreshReady() {
        GameController c = GameController.getInstance();
        boolean match;
        for (int i = 0; i < c.powerSpotList.length; i++) {
            final Route e = c.powerSpotList[i];
            e.ready = false;
            match = true;
            for (int j = 0; j < e.cells.length; j++) {
                if (e.cells[j] != -1 && c.tenantTypes[e.cells[j]].state != 2) {
                    match = false;
                    break;
                }
            }
            if (match) {
                e.ready = true;
            }
        }
    }

    /**
     * dirty is raised only when leaving state 0, and the timer restarts.
     */
    private void markActive() {
        if (state == 0) {
            dirty = true;
        }
        state = 1;
        timer = 0;
    }

    /**
     * Only state, timer and dirty are stored; matchMask, covered, ready and the tenants' items are
     * not part of this record.
     */
    public void load(InputStream in) throws IOException {
        state = StreamUtil.readShort(in);
        timer = StreamUtil.readInt(in);
        dirty = StreamUtil.readBoolean(in);
    }

    public void save(OutputStream out) throws IOException {
        StreamUtil.writeShort(out, (short) state);
        StreamUtil.writeInt(out, timer);
        StreamUtil.writeBoolean(out, dirty);
    }

    /**
     * Returns to state 0; flag 0x0001 makes the route active at once, and dirty is cleared
     * afterwards.
     */
    public void refresh() {
        state = 0;
        if (Bits.has(flags, 0x0001)) {
            markActive();
            dirty = false;
        }
    }
}
