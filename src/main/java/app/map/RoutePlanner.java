/*
 * Computes shortest routes with a Dijkstra search that scans the whole grid for the nearest
 * unvisited tile in each round. findRoute returns the reached tenants or tiles. applyRoute walks
 * parent links back from an end tile to fill a building's hitList and actions. refreshReachability
 * searches from a fixed entrance tile and flags tenants that have no reachable cell. Every search
 * writes the shared tile fields, so a new search replaces the previous results, and applyRoute
 * relies on the parents left by the latest search.
 */
package app.map;

import app.model.TenantData;
import game.GameController;
import java.util.Vector;
import ralrarex.android.ui.AppScreen;
import ralrarex.android.util.Bits;

/**
 * Singleton that runs shortest-route searches over the tiles in GameController.tileGrid. A
 * search's results live in the tiles themselves: distance holds the route cost from the start, parent
 * the previous tile, and step the link type used to arrive.
 */
public final class RoutePlanner
{
	    public static RoutePlanner instance = null;
	    /**
	     * One Vector is reused by every findRoute call and returned to the caller, so a later
	     * search clears what an earlier caller holds.
	     */
	    private Vector reachedNodes;
	    private Vector pathStack;
	    /**
	     * phase and stepCount are progress markers updated only inside applyRoute; stepCount ends
	     * as the number of tiles added to the route.
	     */
	    public static int phase = 0;
	    public static int stepCount = 0;
	    public GameController game;
	    public GameState world;
	    public AppScreen screen;
	    
	    public RoutePlanner()
	    {
	        reachedNodes = new Vector();
	        pathStack = new Vector();
	        game = GameController.getInstance();
	        world = GameState.getInstance();
	        screen = AppScreen.getInstance();
	    }
	    
	    public static RoutePlanner getInstance()
	    {
	        if (instance == null)
	        {
	            instance = new RoutePlanner();
	        }
	        return instance;
	    }
	    
	    /**
	     * Walks parent links back from endTile to startTile, so startTile must be an ancestor of
	     * endTile from the latest search; otherwise tile becomes null and the loop throws.
	     * startTile itself is not added. Entries are inserted in front of whatever hitList and
	     * actions already hold.
	     */
	    public static void applyRoute(Building building, Tile startTile, Tile endTile, int mode)
	    {
	        stepCount = 0;
	        phase = 0;
	        Tile tile = endTile;
	        while (true)
	        {
	            phase = 1;
	            if (tile.equals(startTile))
	                break;
	            phase = 2;
	            // Inserting at index 0 while walking backwards leaves hitList and
	            // actions in start-to-end order, matched index for index.
	            building.hitList.insertElementAt(tile.pos, 0);
	            building.actions.insertElementAt(new Integer(tile.step), 0);
	            phase = 3;
	            tile = tile.parent;
	            phase = 4;
	            stepCount += 1;
	        }
	        // The second argument is true for every mode except 4. The run flags below are added
	        // to actions only after queueWalk has been called.
	        building.setSelection(endTile, mode != 4);
	        building.queueWalk();
	        // mark the first (| 2) and last (| 4) step of each run of type-1 links
	        int j = 0;
	        while (j < building.actions.size())
	        {
	            int value = ((Integer)building.actions.elementAt(j)).intValue();
	            // For actions 0,1,1,0, the entries 1,1 become 3 and 5. A one-entry run followed by
	            // another value gets both 2 and 4. A run that reaches the end of the list gets
	            // only 2.
	            if (Bits.has(value, 1))
	            {
	                building.actions.removeElementAt(j);
	                building.actions.insertElementAt(new Integer(value | 2), j);
	                int k = j + 1;
	                while (k < building.actions.size())
	                {
	                    value = ((Integer)building.actions.elementAt(k)).intValue();
	                    if (!Bits.has(value, 1))
	                    {
	                        int previous = ((Integer)building.actions.elementAt(k - 1)).intValue();
	                        building.actions.removeElementAt(k - 1);
	                        building.actions.insertElementAt(new Integer(previous | 4), k - 1);
	                        break;
	                    }
	                    ++k;
	                }
	                // Together with the ++j below, this resumes at the first entry after the run,
	                // so each run is marked once.
	                j = k - 1;
	            }
	            ++j;
	        }
	        phase = 5;
	    }
	    
	    /**
	     * Marks every tile unreached (distance MAX_VALUE), unvisited and parentless. Every search
	     * must start from this state.
	     */
	    private static void resetNodes()
	    {
	        GameController gameController = GameController.getInstance();
	        int i = 0;
	        while (i < gameController.tileGrid.length)
	        {
	            int j = 0;
	            while (j < gameController.tileGrid[i].length)
	            {
	                gameController.tileGrid[i][j].distance = Integer.MAX_VALUE;
	                gameController.tileGrid[i][j].visited = false;
	                gameController.tileGrid[i][j].parent = null;
	                ++j;
	            }
	            ++i;
	        }
	    }
	    
	    /**
	     * Searches from the tile from and returns reachedNodes, filled according to filterMode.
	     * Mode 0 gives tenants with at least one reached cell, minus those whose type has flag 64.
	     * Mode 2 gives all such tenants. Mode 1 gives every reached tile, including the start. Any
	     * other mode gives an empty Vector.
	     */
	    public final Vector findRoute(Tile from, int filterMode)
	    {
	        if(reachedNodes.size() > 0)
	            reachedNodes.removeAllElements();
			try
	        {
	            // Resetting first is needed because distance, visited and parent left by a
	            // previous search would otherwise block or redirect this one.
	            RoutePlanner.resetNodes();
	            Tile curNode = from;
	            curNode.distance = 0;
	            while(true)
	            {
	                int bestRow = -1;
	                int bestCol = -1;
	                try
	                {
	                    // pick the unvisited tile with the lowest distance
	                    int minDistance = Integer.MAX_VALUE;
	                    // Each round scans every cell, so a search costs about rounds times cells.
	                    // Because the comparison is strict, the first tile found wins a tie.
	                    for(int j = 0; j < game.tileGrid.length; j++)
	                    {
	                        for(int k = 0; k < game.tileGrid[j].length; k++)
	                        {
	                            // A tile still at MAX_VALUE can never beat the starting minimum,
	                            // so unreached tiles are never picked. When none remain, bestRow stays
	                            // -1 and the search moves on to collecting results.
	                            if(game.tileGrid[j][k].visited || game.tileGrid[j][k].distance >= minDistance)
	                                continue;
	                            minDistance = game.tileGrid[j][k].distance;
	                            bestRow = j;
	                            bestCol = k;
	                        }
	                    }

	                    Tile currentNode = bestRow == -1 ? null : game.tileGrid[bestRow][bestCol];
	                    if(currentNode != null)
	                    {
	                        currentNode.visited = true;
	                        int l = 0;
	                        // upperList, lowerList and middleList are read in step at index l:
	                        // neighbour cell, link type and link cost.
	                        while(l < currentNode.layers.upperList.size()) 
	                        {
	                            Cell neighborCell = (Cell)currentNode.layers.upperList.elementAt(l);
	                            Tile neighbor = game.tileGrid[neighborCell.position[1]][neighborCell.position[0]];
	                            int linkType = 0;
	                            if(!neighbor.visited)
	                            {
	                                if(neighbor.active)
	                                {
	                                    linkType = ((Integer)currentNode.layers.lowerList.elementAt(l)).intValue();
	                                    // A type-1 link is skipped when the current tile's tenant
	                                    // has state 0. When the current tile has no tenant, or its
	                                    // tenant has another state, the link is skipped if the
	                                    // neighbour's tenant has state 0.
	                                    if(linkType == 1)
	                                    {
	                                        Tenant room = currentNode.getTenant();
	                                        if(room == null || room.state != 0)
	                                            room = neighbor.getTenant();
	                                        if(room != null && room.state == 0)
	                                        {
	                                            l++;
	                                            continue;
	                                        }
	                                    }
	                                    int cost = ((Integer)currentNode.layers.middleList.elementAt(l)).intValue();
	                                    // Example: a current distance of 5 and a cost of 3 give 8.
	                                    // This replaces the neighbour's value only if that value
	                                    // is above 8; an equal value keeps the first parent.
	                                    int newDistance = cost + currentNode.distance;
	                                    if(newDistance < neighbor.distance)
	                                    {
	                                        neighbor.distance = newDistance;
	                                        neighbor.parent = currentNode;
	                                        // step records the link type used to reach the
	                                        // neighbour, and applyRoute copies it into actions.
	                                        neighbor.step = linkType;
	                                    }
	                                }
	                            }
	                            l++;
	                        }
	                        // Starts the next round; only a round with no pick, or an exception,
	                        // falls through to collecting results.
	                        continue;
	                    }
	                }
	                catch(Exception exception)
	                {
	                    // After an exception the search stops, and results are collected from
	                    // whatever distances were set so far.
	                    exception.printStackTrace();
	                }
	                if(filterMode == 0 || filterMode == 2)
	                {
	                    int k = 0;
	                    while(k < world.tenants.size()) 
	                    {
	                        Tenant tenant = (Tenant)world.tenants.elementAt(k);
	                        // In mode 2 the flag-64 test is skipped, so every tenant is checked.
	                        if(!Bits.has(tenant.getRoomType().flags, 64) || filterMode != 0)
	                        {
	                            int cell = 0;
	                            while(cell < tenant.linkedCells.length) 
	                                if(tenant.linkedCells[cell].distance == Integer.MAX_VALUE)
	                                {
	                                    cell++;
	                                } else
	                                {
	                                    reachedNodes.addElement(tenant);
	                                    break;
	                                }
	                        }
	                        k++;
	                    }
	                    // The start tile's own tenant is dropped when its type carries both flag
	                    // 4096 and flag 1024; removeElement does nothing if that tenant was not
	                    // added.
	                    Tenant startRoom = from.getTenant();
	                    if(startRoom != null)
	                    {
	                        TenantData startData = startRoom.getRoomType();
	                        if(Bits.has(startData.flags, 4096) && Bits.has(startData.flags, 1024))
	                            reachedNodes.removeElement(startRoom);
	                    }
	                } else
	                {
	                    if(filterMode == 1)
	                    {
	                        int row = 0;
	                        while(row < game.tileGrid.length) 
	                        {
	                            int j = 0;
	                            while(j < game.tileGrid[row].length) 
	                            {
	                                Tile tile = game.tileGrid[row][j];
	                                if(tile.distance != Integer.MAX_VALUE)
	                                    reachedNodes.addElement(tile);
	                                j++;
	                            }
	                            row++;
	                        }
	                    }
	                }
	                break;
	            }
	        }
	        catch(Exception exception)
	        {
	            exception.printStackTrace();
	        }
	        return reachedNodes;
	    }
	    
	    /**
	     * Searches in mode 0 from the fixed tile at row 0, column 13, then recomputes flag 4 on
	     * every tenant from the distances left on the tiles. The returned tenant list is not used.
	     */
	    public final void refreshReachability()
	    {
	        Tile entranceTile = game.tileGrid[0][13];
	        try
	        {
	            RoutePlanner.resetNodes();
	            entranceTile.distance = 0;
	            RoutePlanner.getInstance().findRoute(entranceTile, 0);
	        }
	        catch(Exception exception)
	        {
	            exception.printStackTrace();
	        }
	        
	        GameState gameState = GameState.getInstance();
	        int i = 0;
	        while(i < gameState.tenants.size()) 
	        {
	            Tenant tenant = (Tenant)gameState.tenants.elementAt(i);
	            TenantData tenantData = tenant.getRoomType();
	            // Clearing flag 4 first means a tenant that has become reachable loses it; type 2
	            // tenants are never flagged.
	            tenant.flags = Bits.clear(tenant.flags, 4);
	            if(tenantData.type != 2)
	            {
	                // flag tenants none of whose cells can be reached
		            int j = 0;
		            while(j < tenant.linkedCells.length)
	                {
	                    if(tenant.linkedCells[j].distance != Integer.MAX_VALUE)
	                        break;
	                    // This is reached only while every earlier cell was unreached, so the flag
	                    // is set when the last cell is unreached too. Cells at MAX_VALUE,
	                    // MAX_VALUE set it; a tenant with no linked cells is never flagged.
	                    if(j == tenant.linkedCells.length - 1)
	                        tenant.flags = Bits.set(tenant.flags, 4);
	                    j++;
	                }
	            }
	            i++;
	        }
	    }
	    
	}
