/*
 * Tiles live in GameController.tileGrid, indexed row first, and the static at lookup returns null
 * for coordinates outside it. The attach methods link a tenant or item and mark the tile placed,
 * with active and ready set and state 1. reset, clearType and release each undo only part of that.
 * Saving stores linked objects as indices into GameState's tenants and placedItems lists; loading
 * keeps those indices in private fields until restoreLinks turns them back into objects. Static
 * helpers map a tile class and value to a frame number and offset, and paint a two-tone marker.
 */
package app.map;

import app.form.GameScreen;
import app.model.TenantData;
import game.GameController;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.ui.Graphics;
import ralrarex.android.util.StreamUtil;

/**
 * One map grid cell's game state: a type id, an optional Tenant and Actor item, and the flags
 * that readState and writeState carry.
 */
public final class Tile
{
    public static final boolean BOOL_PAIRS[][] = { { false, false }, { true, true } };
    private GameState world;
    public int distance;
    public int typeId;
    public int level;
    public boolean active;
    public boolean ready;
    public int state;
    /**
     * Private links, changed by the attach, reset and release methods and rebuilt from saved
     * indices by restoreLinks.
     */
    private Tenant tenant;
    private Actor item;
    public int[] pos;
    public Cell layers;
    /**
     * Five raw bytes that are saved and loaded as they are.
     */
    public byte[] extra;
    public int rank;
    /**
     * Shared by every Tile and reassigned in each constructor, so the static at method works only
     * once some Tile has been built.
     */
    public static GameController game;
    public boolean locked;
    public int slot;
    public Tile parent;
    public boolean visited;
    public int step;
    public Tile(int x, int y)
    {
        game = GameController.getInstance();
        world = GameState.getInstance();
        tenant = null;
        item = null;
        pos = new int[2];
        pos[0] = x;
        pos[1] = y;
        // layers gets its own Cell at the same coordinates; readState later overwrites pos but
        // leaves layers as built.
        layers = new Cell(x, y);
        extra = new byte[5];
        ready = false;
    }
    /**
     * Drops only the item and the type. The tenant and the active, ready and state flags are kept.
     */
    public void reset()
    {
        item = null;
        typeId = TenantData.wallType.id;
    }
    /**
     * The tenantTypes read is not used afterwards. This sets only the type and the placed flags.
     */
    public void setTypeId(int typeId)
    {
        this.typeId = typeId;
        TenantData[] types = game.tenantTypes;
        active = true;
        ready = true;
        state = 1;
    }
    /**
     * Marks the tile placed like the tenant variants but keeps the current tenant and typeId; slot
     * is stored and saved.
     */
    public void attachItem(Actor item, int slot)
    {
        this.item = item;
        this.slot = slot;
        active = true;
        ready = true;
        state = 1;
    }
    public void attachTenant(Tenant tenant, int typeId)
    {
        this.tenant = tenant;
        this.typeId = typeId;
        active = true;
        ready = true;
        state = 1;
    }
    /**
     * Works like attachTenant except that the caller chooses active; ready is still set and state
     * is still 1.
     */
    public void attachTenantFlagged(Tenant tenant, int typeId, boolean active)
    {
        this.tenant = tenant;
        this.typeId = typeId;
        this.active = active;
        ready = true;
        state = 1;
    }
    /**
     * Hold the indices read by readState until restoreLinks resolves them; -1 means no link.
     */
    private int tenantIndex;
    private int itemIndex;
    /**
     * Tests ready, not active, and treats a null tile as false.
     */
    public static boolean isActive(Tile tile)
    {
        return tile != null && tile.ready;
    }
    /**
     * Must read the same fields, in the same order and widths, as writeState. Tenant and item come
     * back only as list indices, so restoreLinks has to run once the registry lists are loaded.
     */
    public void readState(InputStream dataStream) throws IOException
    {
        tenantIndex = StreamUtil.readShort(dataStream);
        typeId = StreamUtil.readShort(dataStream);
        itemIndex = StreamUtil.readShort(dataStream);
        slot = StreamUtil.readShort(dataStream);
        state = StreamUtil.readShort(dataStream);
        // pos is read back from the stream, so the loaded coordinates replace the ones passed to
        // the constructor.
        for(int i = 0; i < pos.length; i++)
        {
            pos[i] = StreamUtil.readShort(dataStream);
        }
        for(int i = 0; i < extra.length; i++)
        {
            extra[i] = StreamUtil.readByte(dataStream);
        }
        level = StreamUtil.readShort(dataStream);
        active = StreamUtil.readBoolean(dataStream);
        ready = StreamUtil.readBoolean(dataStream);
        count = StreamUtil.readShort(dataStream);
        locked = StreamUtil.readBoolean(dataStream);
        rank = StreamUtil.readInt(dataStream);
        visible = StreamUtil.readBoolean(dataStream);
        timer = StreamUtil.readShort(dataStream);
    }
    public void writeState(OutputStream dataStream) throws IOException
    {
        // Linked objects are stored as their index in the registry lists, -1 when absent
        StreamUtil.writeShort(dataStream, (short)(tenant == null ? -1 : world.tenants.indexOf(tenant)));
        StreamUtil.writeShort(dataStream, (short)typeId);
        // Vector.indexOf gives -1 for an object that is no longer in its list, so that link is
        // saved as absent and restored as null. Both indices are cast to short.
        StreamUtil.writeShort(dataStream, (short)(item != null ? world.placedItems.indexOf(item) : -1));
        StreamUtil.writeShort(dataStream, (short)slot);
        StreamUtil.writeShort(dataStream, (short)state);
        for(int i = 0; i < pos.length; i++)
        {
            StreamUtil.writeShort(dataStream, (short)pos[i]);
        }
        for(int i = 0; i < extra.length; i++)
        {
            StreamUtil.writeByte(dataStream, extra[i]);
        }
        StreamUtil.writeShort(dataStream, (short)level);
        StreamUtil.writeBoolean(dataStream, active);
        StreamUtil.writeBoolean(dataStream, ready);
        StreamUtil.writeShort(dataStream, (short)count);
        StreamUtil.writeBoolean(dataStream, locked);
        StreamUtil.writeInt(dataStream, rank);
        StreamUtil.writeBoolean(dataStream, visible);
        StreamUtil.writeShort(dataStream, (short)timer);
    }
    /**
     * Clears the tenant but keeps any attached item. The effect is centred on the tile, so with a
     * tileWidth of 40 it lands 20 pixels right of the tile origin.
     */
    public void release(boolean spawnEffect, boolean resetFlags)
    {
        tenant = null;
        typeId = TenantData.wallType.id;
        if(resetFlags)
        {
            active = false;
            ready = false;
            state = 0;
        }
        if(spawnEffect)
        {
            // GameScreen.tileData is indexed row first, like tileGrid.
            int[] coords = GameScreen.tileData[pos[1]][pos[0]];
            game.addEffect(8, coords[0] + MapView.tileWidth / 2, coords[1] + MapView.tileHeight / 2, 0, 0);
        }
    }
    public static Tile at(int x, int y)
    {
        // x is checked against the row length and y against the row count because tileGrid is
        // indexed [y][x]. For a grid of 10 rows of 20 cells, at(20, 0) and at(0, 10) both return
        // null.
        if(x < 0 || x >= game.tileGrid[0].length || y < 0 || y >= game.tileGrid.length)
        {
            return null;
        }
        return game.tileGrid[y][x];
    }
    /**
     * Only the type and state change; tenant, item, active and ready are kept.
     */
    public void clearType()
    {
        typeId = TenantData.wallType.id;
        state = 0;
    }
    /**
     * Works like setTypeId but leaves ready false, so isActive reports this tile as inactive.
     */
    public void setTypeIdUnlocked(int typeId)
    {
        this.typeId = typeId;
        TenantData[] types = game.tenantTypes;
        active = true;
        ready = false;
        state = 1;
    }
    /**
     * False when no tenant is attached.
     */
    public boolean hasFinished()
    {
        return tenant != null && tenant.getRoomType().upkeep == 0;
    }
    /**
     * Frame starts at 8. Class 0 keeps 8 for values 10 to 12 and uses 11 otherwise. Class 1 maps 9
     * to 5, 14 to 6 and anything else to 4. Class 3 maps 8 to 1, 13 to 2 and anything else to 0.
     * Any other class gives 0.
     */
    public static int frameFor(int tileClass, int value)
    {
        int frame = 8;
        if(tileClass == 0)
        {
            if(value < 10 || value > 12)
            {
                frame = 11;
            }
        }
        else if(tileClass == 1)
        {
            if(value == 9)
            {
                frame = 5;
            }
            else if(value == 14)
            {
                frame = 6;
            }
            else
            {
                frame = 4;
            }
        }
        else if(tileClass == 3)
        {
            if(value == 8)
            {
                frame = 1;
            }
            else if(value == 13)
            {
                frame = 2;
            }
            else
            {
                frame = 0;
            }
        }
        else
        {
            frame = 0;
        }
        return frame;
    }
    /**
     * Companion of frameFor. Class 0 subtracts 10 for values 10 to 12 and 15 otherwise, so value
     * 17 gives frame 11 and offset 2. Class 1 subtracts 4 except for 9 and 14, so value 7 gives
     * frame 4 and offset 3. Class 3 passes the value through except for 8 and 13. Those exceptions
     * and every other class give 0.
     */
    public static int offsetFor(int tileClass, int value)
    {
        int offset = 0;
        if(tileClass == 0)
        {
            if(value >= 10 && value <= 12)
            {
                offset = value - 10;
            }
            else
            {
                offset = value - 15;
            }
        }
        else if(tileClass == 1)
        {
            if(value != 9 && value != 14)
            {
                offset = value - 4;
            }
        }
        else if(tileClass == 3)
        {
            if(value != 8 && value != 13)
            {
                offset = value + 0;
            }
        }
        return offset;
    }
    /**
     * The second fill starts one pixel further in and is two pixels smaller each way, so a
     * one-pixel border of the first colour stays on every side.
     */
    public static void drawMarker(Graphics g, int px, int py)
    {
        g.setColor(Graphics.rgb(129, 195, 75));
        g.fillRect(px + 1, py + 1, 37.0F, 34.0F);
        g.setColor(Graphics.rgb(175, 247, 118));
        g.fillRect(px + 2, py + 2, 35.0F, 32.0F);
    }
    public int count;
    public int timer;
    public boolean visible;
    public Tenant getTenant()
    {
        return tenant;
    }
    public Actor getItem()
    {
        return item;
    }
    /**
     * The lists must hold their objects in the same order as when saved, because the stored
     * numbers are positions and elementAt needs them to be in range.
     */
    public void restoreLinks()
    {
        tenant = null;
        if(tenantIndex != -1)
        {
            tenant = (Tenant)world.tenants.elementAt(tenantIndex);
        }
        item = null;
        if(itemIndex != -1)
        {
            item = (Actor)world.placedItems.elementAt(itemIndex);
        }
    }
    /**
     * The tile must not be null. With a tenant, the result is true only when the tenant's row matches
     * this tile's row. Without a tenant, it falls back to active.
     */
    public static boolean isTurnMarked(Tile tile)
    {
        boolean result = false;
        if(tile.tenant != null)
        {
            if(tile.tenant.position[1] == tile.pos[1])
            {
                result = true;
            }
        }
        else if(tile.active)
        {
            result = true;
        }
        return result;
    }
}
