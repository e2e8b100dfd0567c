/*
 * Represents a placed map object that occupies one grid cell, draws itself through the shared
 * GameController sprite list, and saves to or loads from a binary stream. place sets the position,
 * then picks free numbers by checking GameState.placedItems. draw converts the cell to screen
 * coordinates and shifts the result by the sprite's shape offset. read and write use one field
 * order, and the two must stay in step.
 */
package app.map;

import app.form.GameScreen;
import app.model.TenantData;
import game.GameController;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.util.StreamUtil;

public final class Actor
{
	    public static GameController game;
		public int groupId;
	    public int indexInGroup;
	    public int spriteIndex;
	    public int state;
	    public int kind;
	    public int flags;
	    public int layer;
	    private GameState world;
	    public int pos[];
	    public Tile[] path;
	    private static int[] tileBuffer = new int[2];
	    /**
	     * Scratch output shared by all actors; each draw call overwrites it before reading it.
	     */
	    private static int[] screenPos = new int[2];
	    
	    public Actor()
	    {
	        // game is static and is reassigned by every constructor.
	        Actor.game = GameController.getInstance();
	        this.world = GameState.getInstance();
	        pos = new int[2];
	        path = new Tile[0];
	    }
	    
	    /**
	     * Looks up the actor's type record in game.tenantTypes by spriteIndex; an index outside
	     * that array throws.
	     */
	    public final TenantData getSpriteFrame()
	    {
	        return Actor.game.tenantTypes[spriteIndex];
	    }

	    
	    public final void draw(int drawType)
	    {
	        MapView.offsetToScreen(GameScreen.tileData[pos[1]][pos[0]], screenPos);
	        TenantData spriteData = getSpriteFrame();
	        // The shape offset row is chosen by the type's rentRate, and the sprite is raised by
	        // one tile height. That same y plus layerDepths[5] is passed as the third argument.
	        Actor.game.addSprite(1, drawType, screenPos[1] + Tenant.shapeOffsets[spriteData.rentRate][1] - MapView.tileHeight + GameController.layerDepths[5], spriteData.image, spriteData.sprite, layer, screenPos[0] + Tenant.shapeOffsets[spriteData.rentRate][0], screenPos[1] + Tenant.shapeOffsets[spriteData.rentRate][1] - MapView.tileHeight);
	    }
	    
	    public final void place(int spriteIndex, int[] xy)
	    {
	        this.spriteIndex = spriteIndex;
	        pos[0] = xy[0];
	        pos[1] = xy[1];
	        // lowest group id not yet taken
	        Vector actors = GameState.getInstance().placedItems;
	        // The scan restarts after each hit, so the result is the smallest non-negative id that
	        // no actor holds. With ids 0, 1 and 3 taken, it tries 0, then 1, then settles on 2.
	        // Each restart rescans the whole list.
	        int i = 0;
	        boolean found;
	        do
	        {
	            found = false;
	            for(int j = 0; j < actors.size(); j++)
	            {
	                if(((Actor)actors.elementAt(j)).groupId == i)
	                {
	                    found = true;
	                    i++;
	                    break;
	                }
	            }
	        } while(found);
	        groupId = i;
	        // lowest index not yet taken among actors with the same sprite
	        actors = GameState.getInstance().placedItems;
	        // Same search, but only actors whose type record id equals spriteIndex are counted.
	        i = 0;
	        do
	        {
	            found = false;
	            for(int k = 0; k < actors.size(); k++)
	            {
	                Actor other = (Actor)actors.elementAt(k);
	                if(other.getSpriteFrame().id == spriteIndex && other.indexInGroup == i)
	                {
	                    found = true;
	                    i++;
	                    break;
	                }
	            }
	        } while(found);
	        indexInGroup = i;
	        state = 1;
	    }
	    
	    /**
	     * Reads the layout that write produces: ints for groupId, indexInGroup, kind and flags,
	     * shorts for the rest, then a short count of path entries followed by their cell
	     * coordinates. Changing one method without the other breaks saved data.
	     */
	    public final void read(InputStream stream)
	        throws IOException
	    {
	        groupId = StreamUtil.readInt(stream);
	        indexInGroup = StreamUtil.readInt(stream);
	        spriteIndex = StreamUtil.readShort(stream);
	        state = StreamUtil.readShort(stream);
	        kind = StreamUtil.readInt(stream);
	        flags = StreamUtil.readInt(stream);
	        int i = 0;
	        while(i < pos.length) 
	        {
	            pos[i] = StreamUtil.readShort(stream);
	            i++;
	        }
	        layer = StreamUtil.readShort(stream);
	        int pathLen = StreamUtil.readShort(stream);
	        // A count of zero leaves an empty path.
	        path = new Tile[pathLen];
	        i = 0;
	        while(i < pathLen) 
	        {
	            int x = StreamUtil.readShort(stream);
	            int y = StreamUtil.readShort(stream);
	            // Each path entry is stored as x then y and looked up as tileGrid[y][x].
	            path[i] = game.tileGrid[y][x];
	            i++;
	        }
	    }
	    
	    public final void write(OutputStream stream)
	        throws IOException
	    {
	        StreamUtil.writeInt(stream, groupId);
	        StreamUtil.writeInt(stream, indexInGroup);
	        // Values are cast to short, so anything outside -32768 to 32767 wraps and reads back
	        // as a different number.
	        StreamUtil.writeShort(stream, (short)spriteIndex);
	        StreamUtil.writeShort(stream, (short)state);
	        StreamUtil.writeInt(stream, kind);
	        StreamUtil.writeInt(stream, flags);
	        int i = 0;
	        while(i < pos.length) 
	        {
	            StreamUtil.writeShort(stream, (short)pos[i]);
	            i++;
	        }
	        StreamUtil.writeShort(stream, (short)layer);
	        StreamUtil.writeShort(stream, (short)path.length);
	        i = 0;
	        while(i < path.length) 
	        {
	            Tile tile = path[i];
	            StreamUtil.writeShort(stream, (short)tile.pos[0]);
	            StreamUtil.writeShort(stream, (short)tile.pos[1]);
	            i++;
	        }
	    }
	}
