package app.model;

import app.map.Actor;
import app.map.Creature;
import app.form.GameScreen;
import app.map.Tenant;
import app.map.Tile;
import app.map.GameState;
import game.GameController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import ralrarex.android.ui.Graphics;

/**
 * Type definition of a placeable map object, loaded from a tab separated row.
 *
 * <p>The class also holds the static state and operations of the building mode:
 * the active mode and its hint message, the drag selection, and placing,
 * demolishing and clearing tenants, actors and tiles on the map grid.
 */
public final class TenantData extends Entity {

    /**
     * Saved and restored as a short by writeState and readState.
     */
    public int level;
    
    /**
     * Raised by finishBuild for flag 0x40000 and reduced by placed tenants in getAvailableCount.
     * Saved as a short.
     */
    public int pendingTenants;
    
    public boolean isHidden;
    
    public boolean isSpecial;
    
    public boolean isFlagged;
    
    public String name;
	public int category;
	public int tier;
	public int type;
	public int buildCost;
	public int upkeep;
	public int income;
	public int image;
	public int sprite;
	public int height;
	public int width;
	public int rentRate;
	public int staffSlots;
	public int visitorLimit;
	public int repairCost;
	public int demandLevel;
	public int happiness;
	public int noiseLevel;
	public int capacity;
	public int gaugeMax;
	public int price;
	public int powerUse;
	public int heatLevel;
	public int effectType;
	public int effectValue;
	public String description;
    
    /**
     * Game controller singleton.
     */
    public static GameController game;
    
    /**
     * Game state singleton.
     */
    public static GameState world;
    
    /**
     * Start cell [x, y] of the current drag selection.
     */
    public static int[] selectionStart = new int[2];

    public static int[] dragCell = new int[2];
    
    private static int[] firstCellBuffer = new int[2];
    private static int[] secondCellBuffer = new int[2];
    
    /**
     * Active builder mode; indexes {@link #modeMessages}.
     */
    public static int mode;
    
    public static int     selectedCount;
    public static int     buildTypeIndex, cellCountY;
    
    /**
     * Message text shown while building.
     */
    public static String   message = "";
    /**
     * Frames left before {@link #message} falls back to the mode hint.
     */
    public static int     messageTimer;
    
    /**
     * Hint text for each builder mode.
     */
    public final static String[]   modeMessages = {
        "建在哪里呢", "建在哪里呢", "建在哪里呢", "从哪里开始建呢", "建到哪里为止呢",
        "撤去哪里呢", "撤去哪里呢", "从哪里开始撤去呢", "撤去到哪里呢", "移动这个吗",
        "移动到哪里呢", "连接到哪里呢", "重建哪个店铺呢", "安装到哪里呢"
    };
    
    public static final int[][] colorPairs = {
    	{Graphics.rgb(0, 255, 0), Graphics.rgb(0, 159, 0)}, 
    	{Graphics.rgb(249, 114, 255), Graphics.rgb(179, 2, 187)}, 
    	{Graphics.rgb(255, 114, 176), Graphics.rgb(227, 2, 100)}, 
        {Graphics.rgb(255, 142, 22), Graphics.rgb(189, 62, 0)}, 
        {Graphics.rgb(112, 176, 255), Graphics.rgb(0, 113, 255)}, 
        {Graphics.rgb(116, 195, 228), Graphics.rgb(81, 183, 216)}
    };
    
    /**
     * display name: shop category
     */
    public final static String[] categoryNames = {
        "植物", "店铺", "料理", "房间", "设备", "岩壁"
    };
    
    public final static int[]  tenantCosts = {
        0, 0, 0, 0, 0, 1000, 1000, 50, 50, 50, 50, 50, 50, 50, 50, 6, 10
    };
    
    
    //================================================================================================
    // Effect description tables; <0> stands for the effect value.
    
    public final static String[][] effectTexts = {
        {"", ""}, 
        {"周围设施的", "价格上升了<0>%", ""}, 
        {"周围设施的", "魅力上升了<co=0065FF><0></co>", ""}, 
        {"周围设施的", "P点数上升了<co=0065FF><0></co>", ""}, 
        {"金字塔全体的", "价格上升了<co=0065FF><0></co>", ""}, 
        {"金字塔全体的", "魅力上升了<co=0065FF><0></co>", ""}, 
        {"金字塔全体的", "P点数上升了<co=0065FF><0></co>", ""}, 
        {"从业人员的", "运动上升了<co=0065FF><0>%</co>", ""}, 
        {"职员的", "敏捷上升了<co=0065FF><0>%</co>", ""}, 
        {"职员的", "知识上升了<co=0065FF><0>%</co>", ""}, 
        {"职员的", "魅力上升了<co=0065FF><0>%</co>", ""}, 
        {"职员的采掘能力<co=0065FF><0>%</co>上升", ""}, 
        {"职员的建设能力<co=0065FF><0>%</co>上升", ""}, 
        {"职员的接待能力<co=0065FF><0>%</co>上升", ""}, 
        {"职员的工艺品能力<co=0065FF><0>%</co>上升", ""}, 
        {"贸易的搬运石头数<co=0065FF><0>个</co>上升", ""}, 
        {"眼镜蛇的出现抑制完毕", ""}
    };
    
    public final static String[][]  effectLabels = {
        {"", ""}, 
        {"周围的设施的", "价格<0>上升", ""}, 
        {"周围的设施的", "魅力<0>上升", ""}, 
        {"周围的设施的", "P点数<0>上升", ""}, 
        {"金字塔全体的", "价格<0>上升", ""}, 
        {"金字塔全体的", "魅力<0>上升", ""}, 
        {"金字塔全体的", "P点数<0>上升", ""}, 
        {"职员的", "运动<0>%上升", ""}, 
        {"职员的", "敏捷<0>%上升", ""}, 
        {"职员的", "知识<0>%上升", ""}, 
        {"职员的", "魅力<0>%上升", ""}, 
        {"职员的采掘能力<0>%上升", ""}, 
        {"职员的建设能力<0>%上升", ""}, 
        {"职员的接待能力<0>%上升", ""}, 
        {"职员的工艺品能力<0>%上升", ""}, 
        {"贸易的搬运数量<0>个上升", ""}, 
        {"眼镜蛇的出现抑制完毕", ""}
    };
    
    /**
     * effectTexts, effectLabels and effectTitles each have 17 entries that line up by index, with
     * index 0 empty. An entry added to one needs its counterparts in the others.
     */
    public final static String[] effectTitles = {
        "", 
        "周围的设施的<co=0065FF>价格</co>上升", 
        "周围的设施的<co=0065FF>魅力</co>上升", 
        "周围的设施的<co=0065FF>P点数</co>上升", 
        "金字塔全体的<co=0065FF>价格</co>上升", 
        "金字塔全体的<co=0065FF>魅力</co>上升", 
        "金字塔全体的<co=0065FF>P点数</co>上升", 
        "职员的<co=0065FF>运动</co>上升", 
        "职员的<co=0065FF>敏捷</co>上升", 
        "职员的<co=0065FF>知识</co>上升", 
        "职员的<co=0065FF>魅力</co>上升", 
        "职员的<co=0065FF>采掘</co>上升", 
        "职员的<co=0065FF>建设</co>上升", 
        "职员的<co=0065FF>接待</co>上升", 
        "职员的<co=0065FF>工艺品能力</co>上升", 
        "贸易的可搬运数上升", 
        "眼镜蛇的出现抑制"
    };
    
    //================================================================================================
    
    /**
     * Tenant whose state is copied by {@link #copyTenantState(Tenant)}.
     */
    public static Tenant templateTenant;
    
    public static TenantData     wallType;
    /**
     * Set on the row below the footprint of flag-16 types in createTileGroup.
     */
    public static TenantData     towerType;
    public static TenantData     shopType;
    public static TenantData     kitchenType;
    public static TenantData     roomType;
    public static TenantData     deviceType;
    public static TenantData     stoneType;
    public static TenantData     rockType;
    public static TenantData     specialTypeA;
    public static TenantData     specialTypeB;
    public static TenantData     specialTypeC;
    public static TenantData     specialTypeD;
    
    public static TenantData[] tenantTypes;
    
    public static int currentTypeIndex;
    
    /**
     * Sets the static singletons and clears the counters, as the row constructor does.
     */
    public TenantData() {
        initialize();
    }
    
    
    
    /**
     * Builds a type definition from a tab separated row.
     */
    public TenantData(final String row) {
        // Runs before parsing, so the static game and world are set and level and pendingTenants
        // start at 0.
        initialize();
        
        // The row must hold 28 columns in exactly the order read below; note that height comes
        // before width. A missing column throws ArrayIndexOutOfBoundsException and a non-numeric
        // one throws NumberFormatException.
        final String[] tokens = ralrarex.android.util.StringUtil.split(row, "\t", true, false);
        int i = 0;
        
        id               = Integer.parseInt(tokens[i++]);
        name             = tokens[i++];
        category         = Integer.parseInt(tokens[i++]);
        tier             = Integer.parseInt(tokens[i++]);
        type             = Integer.parseInt(tokens[i++]);
        buildCost         = Integer.parseInt(tokens[i++]);
        upkeep       = Integer.parseInt(tokens[i++]);
        income             = Integer.parseInt(tokens[i++]);
        image          = Integer.parseInt(tokens[i++]);
        sprite       = Integer.parseInt(tokens[i++]);
        height       = Integer.parseInt(tokens[i++]);
        width         = Integer.parseInt(tokens[i++]);
        rentRate     = Integer.parseInt(tokens[i++]);
        staffSlots    = Integer.parseInt(tokens[i++]);
        visitorLimit        = Integer.parseInt(tokens[i++]);
        repairCost     = Integer.parseInt(tokens[i++]);
        demandLevel     = Integer.parseInt(tokens[i++]);
        happiness          = Integer.parseInt(tokens[i++]);
        noiseLevel        = Integer.parseInt(tokens[i++]);
        capacity        = Integer.parseInt(tokens[i++]);
        gaugeMax        = Integer.parseInt(tokens[i++]);
        price        = Integer.parseInt(tokens[i++]);
        powerUse         = Integer.parseInt(tokens[i++]);
        heatLevel     = Integer.parseInt(tokens[i++]);
        effectType          = Integer.parseInt(tokens[i++]);
        effectValue          = Integer.parseInt(tokens[i++]);
        description = tokens[i++];
        flags       = Integer.parseInt(tokens[i++]);
    }
    
    /***
	 * Fills a horizontal or vertical run of cells between {@link #selectionStart} and
	 * {@code end} with the given placeable type, skipping any cell already occupied by a
	 * tenant. Picks the long axis automatically, then refreshes layout and highlights.
	 *
	 * @param end the traced end point
	 * @param id the placeable-type id to write into the run
	 * @return number of cells actually filled
	 */
	public static int fillSelection(int[] end, int id) {
		GameController gc = GameController.getInstance();
		int count = 0;
		
		// Ties go vertical because the test is strictly less-than: start (2,3) to end (5,6) gives
		// 3 against 3, so column 2 is filled over rows 3 to 6. The end point's other coordinate is
		// ignored and the run stays on the start's row or column.
		if (Math.abs(selectionStart[1] - end[1]) < Math.abs(selectionStart[0] - end[0])) {
			// --- horizontal drag ---
			int min, max;
			
			if (selectionStart[0] <= end[0]) {
				min = selectionStart[0];
				max = end[0];
			} 
			else {
				min = end[0];
				max = selectionStart[0];
			}
			
			for (int x = min; x <= max; x++) {
				// Only x is bounds-checked here; the row comes from selectionStart and is used as
				// is.
				if (x < 0 || x >= gc.tileGrid[selectionStart[1]].length || !GameScreen.isInBounds(x, selectionStart[1])) {
					continue;
				}
				final Tile tile = gc.tileGrid[selectionStart[1]][x];
				// Cells holding a tenant keep their type and are not counted.
				if (tile.getTenant() == null) {
					tile.setTypeId(id);
					count++;
				}
			}
		} 
		else {
			// --- vertical drag ---
			int min, max;
			
			if (selectionStart[1] <= end[1]) {
				min = selectionStart[1];
				max = end[1];
			} 
			else {
				min = end[1];
				max = selectionStart[1];
			}
			
			for (int y = min; y <= max; y++) {
				if (y < 0 || y >= gc.tileGrid.length || !GameScreen.isInBounds(selectionStart[0], y)) {
					continue;
				}
				final Tile tile = gc.tileGrid[y][selectionStart[0]];
				if (tile.getTenant() == null) {
					tile.setTypeId(id);
					count++;
				}
			}
		}

		// Layout and highlights are rebuilt even when nothing was filled.
		Tenant.updateLayout();
		GameState.rebuildHighlights();
        
        return count;
    }
    
	/***
	 * Places an {@link Actor} over a width*height rectangle anchored at {@code anchor},
	 * attaches it to every covered tile, adds it to the team list and refreshes
	 * layout and highlights.
	 * 
	 * Types with flag bit 16 also set the tower type on the cell in the row after the
	 * last row of their footprint.
	 *
	 * @param anchor top-left coordinate of the rectangle [x, y]
	 * @param typeIndex placeable-type index of the actor to place
	 * @param layer  value stored in the actor's layer
	 * @return the newly created {@link Actor}
	 */
    public static Actor createTileGroup(int[] anchor, int typeIndex, int layer) {
        GameController gc = GameController.getInstance();
        
        Actor actor = new Actor();
        actor.place(typeIndex, anchor);
        actor.layer = layer;
        
        final TenantData dataEntity = gc.tenantTypes[typeIndex];
        
        // Cells are stored row by row, at index h * width + w. With width 2 and height 3, cell
        // (w=1, h=2) goes to slot 5.
        actor.path = new Tile[dataEntity.width * dataEntity.height];
        int actorIndex = 0;
        
        for (int h = 0; h < dataEntity.height; h++) {
            for (int w = 0; w < dataEntity.width; w++) {
                final int x = w + anchor[0];
                final int y = h + anchor[1];
                
                // The whole footprint must lie inside the grid; only the extra row below the
                // footprint is bounds-checked.
                final Tile currentCell = gc.tileGrid[y][x];
                
                currentCell.attachItem(actor, typeIndex);
                actor.path[actorIndex++] = currentCell;
                
                // Applies only on the last footprint row, and only when a row exists below it;
                // towerType must already be assigned.
                if (ralrarex.android.util.Bits.has(dataEntity.flags, 16) 
                    && h == dataEntity.height - 1
                    && y + 1 < gc.tileGrid.length) {
                	
                    gc.tileGrid[y + 1][x].setTypeIdUnlocked(towerType.id);
                }
            }
        }
        
        // The actor joins the team list only after every footprint cell holds it.
        world.placedItems.addElement(actor);
        
        Tenant.updateLayout();
        GameState.rebuildHighlights();
        
        return actor;
    }
	
    /***
	 * Places a tenant covering every cell under a width*height footprint starting at
	 * {@code anchor} and registers it in the building list.
	 * 
	 * @param anchor top-left tile position of the footprint [col, row]
	 * @param typeIndex placeable-type index of the tenant to place
	 * @param refreshView when true layout, highlights and the state are rebuilt; {@code false}
	 *                    is used when the caller batches these updates
	 * @param resetState when true the tenant's state is set to 0
	 * @return the newly created {@link Tenant}
	 */
    public static Tenant placeTenant(int[] anchor, int typeIndex, boolean refreshView, boolean resetState) {
        GameController gc = GameController.getInstance();
        
        Tenant tenant = new Tenant();
        tenant.placeAt(typeIndex, anchor);
        
        final TenantData dataEntity = gc.tenantTypes[typeIndex];
        // Filled row by row in the loop below, matching the footprint size.
        tenant.linkedCells = new Tile[dataEntity.width * dataEntity.height];
        
        // The state is cleared before the cells are attached.
        if (resetState) {
            tenant.setState(0);
        }
        
        int linkIndex = 0;
        
        for (int h = 0; h < dataEntity.height; h++) {
            for (int w = 0; w < dataEntity.width; w++) {
                final int x = w + anchor[0];
                final int y = h + anchor[1];
                
                /* attach to map; the first row is flagged */
                gc.tileGrid[y][x].attachTenantFlagged(tenant, typeIndex, h == 0);
                
                tenant.linkedCells[linkIndex++] = gc.tileGrid[y][x];
            }
        }
        
        world.tenants.addElement(tenant);
        
        // With refreshView false, the caller must run updateLayout, rebuildHighlights and
        // rebuildAll itself once the batch is done.
        if (refreshView) {
            Tenant.updateLayout();
            GameState.rebuildHighlights();
            world.rebuildAll();
        }
        
        return tenant;
    }
	
	
	/***
	 * Sets the active "builder mode" and resets the on-screen message to its hint.
	 * 
	 * @param m new mode (see {@link #modeMessages})
	 */
	public static void setMode(int m) {
		// The message resets to the hint even when the mode is unchanged.
		mode = m;
		resetMessage();
	}
	
	/***
	 * Finishes building the given type and notifies the game state.
	 *
	 * @param def the {@link TenantData type} that was just built
	 */
    public static void activateType(final TenantData def) {
        def.finishBuild();
        world.updateBrRequirements();
    }
    
	/***
	 * Copies the state of {@link #templateTenant} onto {@code tenant}; lists are
	 * replaced by new empty ones and the bonus is looked up again by id.
	 *
	 * @param tenant  the {@link Tenant} receiving the state
	 */
    public static void copyTenantState(final Tenant tenant) {
    	final int INDEX_LOW = 0;
    	final int INDEX_HIGH = 1;

        // slotIndex, stackOrder, floor and flags are copied as plain values.
        tenant.slotIndex = templateTenant.slotIndex;
        tenant.stackOrder = templateTenant.stackOrder;
        tenant.floor = templateTenant.floor;
        tenant.flags = templateTenant.flags;
        
        // Loops run to the receiving tenant's array lengths, so the template's ledger,
        // upgradeLevels, stats and statOverrides must be at least as long.
        for (int i = 0; i < tenant.ledger.length; i++) {
            tenant.ledger[i][INDEX_LOW] = templateTenant.ledger[i][INDEX_LOW];
            tenant.ledger[i][INDEX_HIGH] = templateTenant.ledger[i][INDEX_HIGH];
        }
        
        // The lists are replaced by new empty ones, not copied from the template.
        tenant.attachedA = new Vector<>();
        tenant.attachedB = new Vector<>();
        tenant.attachedC = new Vector<>();
        
        tenant.sublet = null;
        tenant.items = new Vector<>();
        
        // The worker is unassigned from the template itself. The receiving tenant gets no contract
        // from this method.
        if (templateTenant.getContract() != null) {
            Worker.unassign(templateTenant.getContract(), templateTenant);
        }
        
        tenant.attachedD = new Vector<>();
        tenant.stallTicks = templateTenant.stallTicks;
        tenant.mood = templateTenant.mood;
        tenant.moodTimer = templateTenant.moodTimer;
        
        for (int i = 0; i < tenant.upgradeLevels.length; i++) {
            tenant.upgradeLevels[i] = templateTenant.upgradeLevels[i];
        }
        
        tenant.alerts = new Vector<>();
        tenant.neighbors = new Vector<>();
        
        for (int i = 0; i < tenant.stats.length; i++) {
            tenant.stats[i] = templateTenant.stats[i];
        }
        
        for (int i = 0; i < tenant.statOverrides.length; i++) {
            tenant.statOverrides[i] = templateTenant.statOverrides[i];
        }
        
        tenant.stateFlag = templateTenant.stateFlag;
        
        // The bonus is looked up by id in game.itemList, so the tenant holds the list's entry.
        // When the template has no bonus, tenant.bonus keeps whatever it had.
        if (templateTenant.bonus != null) {
            tenant.bonus = game.itemList[templateTenant.bonus.id];
        }
        
        tenant.visitCount = templateTenant.visitCount;
    }
	
	/***
	 * Shows an on-screen message and arms the fade-out timer in {@link #tickMessage()}.
	 * @param content content
	 */
	public static void showMessage(String content) {
		message = content;
		// The message lasts for 20 calls of tickMessage.
		messageTimer = 20;
	}
	
	/***
	 * Stores the starting position of a drag operation.
	 * 
	 * @param p the traced starting point
	 */
	public static void setSelectionStart(int[] p) {
		selectionStart[0] = p[0];
		selectionStart[1] = p[1];
	}

	/***
	 * Destructs the tenant at tile {@code coord}: releases every linked cell, adds
	 * its served count as points for type 5, releases its bonus in mode 5, unassigns
	 * its worker, removes it from the building list and refreshes the map.
	 * 
	 * @param coord x,y coordinate
	 * @param entirely first flag passed to each cell's release
	 */
	public static void demolishTenant(int[] coord, boolean entirely) {
		GameController gc = GameController.getInstance();
		
        final Tile cell = gc.tileGrid[coord[1]][coord[0]];
        final Tenant tenant = cell.getTenant();
		
		// With no tenant here, nothing is released or refreshed; only the message is printed.
		if (tenant == null) {
			System.out.println("■TenantData.java destructTenant() tenant == null");
		} 
		else {
			// The cells are released before the tenant leaves the building list. Releasing passes
			// entirely as the first flag and false as the second; removeTenantSilently passes
			// false and true.
			for (int i = 0; i < tenant.linkedCells.length; i++) {
				tenant.linkedCells[i].release(entirely, false);
			}
			
			// For type 5, the served count is added as points before the tenant is unregistered.
			if (tenant.getRoomType().type == 5 
			    && tenant.servedCount > 0) {
				world.addPoints(tenant.servedCount);
			}
			
            // The bonus is released only in mode 5. In other modes the demolished tenant keeps its
            // reference.
            if (mode == 5) {
                tenant.releaseBonus();
            }
            
			if (tenant.getContract() != null) {
				Worker.unassign(tenant.getContract(), tenant);
			}
			
			world.tenants.removeElement(tenant);
			
            Tenant.updateLayout();
			GameState.rebuildHighlights();
			
			// Steps the map message timer after the refresh.
			gc.mapManager.tickMessage();
            world.rebuildAll();
		}
	}
	
    /**
     * Same result as computeCapacity.
     */
    public static int getCapacity(TenantData def) {
        return computeCapacity(def);
    }
	
	/***
	 * Places new tenants of the given type in the vertical run between
	 * {@link #selectionStart} and {@code end}, each with the given {@code capacity}.
	 * Skips occupied cells and gives each new tenant a {@link Creature}.
	 *
	 * @param end  the traced end point
	 * @param id  the tenant-type id
	 * @param capacity  capacity for the new tenants (see {@link #computeCapacity})
	 * @return number of tenants placed
	 */
	public static int placeTenantsAlongSelection(int[] end, int id,int capacity) {
		GameController gc = GameController.getInstance();
        int count = 0;
		
		int min, max;
		if (selectionStart[1] <= end[1]) {
			min = selectionStart[1];
			max = end[1];
		} else {
			min = end[1];
			max = selectionStart[1];
		}
		
		// Only the vertical run on the start's column is used, whatever the drag direction.
		for (int y = min; y <= max; y++) {
			if (y < 0 || y >= gc.tileGrid.length || !GameScreen.isInBounds(selectionStart[0], y)) {
				continue;
			}
			final Tile cell = gc.tileGrid[y][selectionStart[0]];
			
			if (cell.getTenant() != null) {
				continue;
			}
			
			final Tenant tenant = new Tenant();
            tenant.placeAt(id, new int[] {
                selectionStart[0], y
            });
            tenant.capacity = capacity;
            
            final TenantData dataEntity = gc.tenantTypes[id];
            // The array is sized for the full footprint, but only slot 0 is set, linking the
            // tenant to this single cell.
            tenant.linkedCells = new Tile[dataEntity.height * dataEntity.width];
			tenant.setState(0);
			
            cell.attachTenant(tenant, id);
            tenant.linkedCells[0] = cell;
			world.tenants.addElement(tenant);
			// The Creature is created after the tenant is registered in the building list.
			tenant.sublet = new Creature(tenant);
            count++;
		}
		// Refreshes run once after the loop, even when no tenant was placed.
		Tenant.updateLayout();
		GameState.rebuildHighlights();
        world.rebuildAll();
        
        return count;
	}
	
	/***
	 * Removes the tenant at tile {@code coord} <b>without</b> affecting points
	 * or linked workers, freeing its cells and unregistering it.
	 *
	 * @param coord x,y coordinate
	 */
	public static void removeTenantSilently(int[] coord) {
        Tenant tenant = GameController.getInstance().tileGrid[coord[1]][coord[0]].getTenant();
		
        if (tenant == null) {
			System.out.println("■TenantData.java destructTenant() tenant == null");
		} 
		else {
			// Unlike demolishTenant, this awards no points, leaves the bonus and worker alone, and
			// refreshes neither layout nor highlights.
			for (int i = 0; i < tenant.linkedCells.length; i++) {
                tenant.linkedCells[i].release(false, true);
			}
			world.tenants.removeElement(tenant);
		}
	}
	
    /***
	 * Returns the tenant capacity for a type: 0 when flag 0x20000 is set without
	 * flag 0x40, otherwise the type's own capacity.
     * @return the capacity to give a new tenant
     */
	public static int computeCapacity(TenantData dataEntity) {
        int capacity = 0;
		
        // Flag 0x40 is checked first, so it wins: flags 0x20040 give the type's capacity, while
        // 0x20000 alone gives 0.
        if (ralrarex.android.util.Bits.has(dataEntity.flags, 0x40)) {
			capacity = dataEntity.capacity;
		} else if (ralrarex.android.util.Bits.has(dataEntity.flags, 0x20000)) {
			capacity = 0;
		} else {
			capacity = dataEntity.capacity;
		}
		
		return capacity;
	}
	
	/***
	 * Clears the single tile at the coordinate: removes any attached actor from the
	 * team list, resets the tile and refreshes the map.
	 * 
	 * @param target x,y coordinate
	 */
	public static void clearTile(int[] target) {
		GameController gc = GameController.getInstance();
		Tile cell = gc.tileGrid[target[1]][target[0]];
		Actor actor = cell.getItem();
		
		if (actor != null) {
			// The actor leaves the team list before the tile is reset. Unlike demolishTenant, this
			// does not call rebuildAll.
			world.placedItems.removeElement(actor);
		}
		
		cell.reset();
		
		Tenant.updateLayout();
		GameState.rebuildHighlights();
		
		gc.mapManager.tickMessage();
	}
	
	/***
	 * Counts the placed tenants with a non-zero state whose type id equals
	 * {@code def}'s id.
	 * 
	 * @param def the {@link TenantData} blueprint
	 * @return how many tenants of that type are placed
	 */
	public static int countTenantsOfType(TenantData def) {
		int count = 0;
		
        for (int i = 0; i < world.tenants.size(); i++) {
            Tenant t = (Tenant) world.tenants.elementAt(i);
            TenantData d = t.getRoomType();
			
			// Tenants with state 0 are not counted, for example those placed with resetState or by
			// placeTenantsAlongSelection.
			if (t.state != 0 && d.id == def.id) {
				count++;
			}
		}
		return count;
	}
	
    /***
	 * Fully releases the tile at {@code target}, then refreshes layout, highlights
	 * and the map message.
	 *
	 * @param target the map coordinate
	 */
	public static void destroyTileAt(int[] target) {
		GameController gc = GameController.getInstance();
		// Both release flags are true, unlike demolishTenant and removeTenantSilently.
		gc.tileGrid[target[1]][target[0]].release(true, true);
        
        Tenant.updateLayout();
		GameState.rebuildHighlights();
		
		gc.mapManager.tickMessage();
	}
    /***
	 * Clears the finished cells in the horizontal or vertical run between
	 * {@link #selectionStart} and {@code target}, counting them.
	 *
	 * @param target the traced end point
	 * @return number of cells cleared
	 */
	public static int harvestSelection(int[] target) {
		GameController gc = GameController.getInstance();
        int count = 0;
		
		// Same axis rule as fillSelection: a horizontal run only when the x distance is strictly
		// greater, and the run stays on the start's row or column.
		if (Math.abs(selectionStart[1] - target[1]) < Math.abs(selectionStart[0] - target[0])) {
			int min, max;
			
			if (selectionStart[0] <= target[0]) {
				min = selectionStart[0];
				max = target[0];
			} else {
				min = target[0];
				max = selectionStart[0];
			}
			
			for (int x = min; x <= max; x++) {
				if (x < 0 || x >= gc.tileGrid[selectionStart[1]].length || !GameScreen.isInBounds(x, selectionStart[1])) {
					continue;
				}
				final Tile cell = gc.tileGrid[selectionStart[1]][x];
				
				// Only finished cells are cleared and counted. Unlike fillSelection, no layout or
				// highlight refresh follows.
				if (cell.hasFinished()) {
					cell.clearType();
					count++;
				}
			}
		} else {
            int min, max;
            
            if (selectionStart[1] <= target[1]) {
				min = selectionStart[1];
				max = target[1];
			} else {
				min = target[1];
				max = selectionStart[1];
			}
			
			for (int y = min; y <= max; y++) {
				if (y < 0 || y >= gc.tileGrid.length || !GameScreen.isInBounds(selectionStart[0], y)) {
					continue;
				}
				final Tile cell = gc.tileGrid[y][selectionStart[0]];
				
				if (cell.hasFinished()) {
					cell.clearType();
					count++;
				}
			}
		}
		
        return count;
	}

    /***
	 * Whether a blueprint is a service building: type 1, 3, 4, 5 or 6, or flag 0x40 set.
     * @param dataEntity the blueprint
     * @return true for a service building type
     */
	public static boolean isServiceType(TenantData dataEntity) {
		// Types 0 and 2 count only when flag 0x40 is set.
		return dataEntity.type == 1 
		        || dataEntity.type == 4 
		        || ralrarex.android.util.Bits.has(dataEntity.flags, 0x40) 
		        || dataEntity.type == 5
		        || dataEntity.type == 3
		        || dataEntity.type == 6;
	}
	
	/***
	 * Counts {@link #messageTimer} down each frame and restores {@link #message} to
	 * the mode text {@code modeMessages[mode]} when it expires.
	 */
	public static void tickMessage() {
		// A timer of 0 means no timeout, so the current message stays until something else changes
		// it. After showMessage, the 20th tick brings the timer to 0 and restores the mode hint.
		if (messageTimer > 0 
				&& --messageTimer <= 0) {
			resetMessage();
		}
	}
	
	/***
	 * Resets the on-screen message to the mode hint for the current {@link #mode} with the
	 * timer off.
	 */
	private static void resetMessage() {
		// mode must be 0 to 13, the indices of modeMessages.
		message = modeMessages[mode];
		messageTimer = 0;
	}
	
	public final void initialize() {
        // Each new instance reassigns the static game and world fields.
        game = GameController.getInstance();
        world = GameState.getInstance();
        
        this.level = 0;
        this.pendingTenants = 0;
    }
    
	/**
	 * Field order must match writeState: state, timer, dirty, level, pendingTenants.
	 */
	public final void readState(InputStream in) throws IOException {
		state = ralrarex.android.util.StreamUtil.readShort(in);
		timer = ralrarex.android.util.StreamUtil.readInt(in);
        dirty = ralrarex.android.util.StreamUtil.readBoolean(in);
        this.level = ralrarex.android.util.StreamUtil.readShort(in);
        this.pendingTenants = ralrarex.android.util.StreamUtil.readShort(in);
	}
	
	/**
	 * The write order must match readState. level and pendingTenants are written as shorts and
	 * keep only their low 16 bits, so 40000 would be read back as -25536.
	 */
	public final void writeState(OutputStream out) throws IOException {
		ralrarex.android.util.StreamUtil.writeShort(out, (short) state);
		ralrarex.android.util.StreamUtil.writeInt(out, timer);
        ralrarex.android.util.StreamUtil.writeBoolean(out, dirty);
        ralrarex.android.util.StreamUtil.writeShort(out, (short) this.level);
        ralrarex.android.util.StreamUtil.writeShort(out, (short) this.pendingTenants);
	}
	
	public final void reset() {
		state = 0;
        
        /* types with flag 0x01 are built right away */
		if (ralrarex.android.util.Bits.has(flags, 0x01)) {
			finishBuild();
            dirty = false;
		}
	}
	
    /**
     * Sets the state to built (2); type 6 raises event flag 64 and flag 0x40000
     * counts up the pending tenants.
     */
    public final void finishBuild() {
        // dirty is set only on the first change from the unbuilt state 0.
        if (state == 0) {
            dirty = true;
        }
        
        state = 2;
        timer = 0;
        
		if (state == 2) {
            if (type == 6) {
				world.onEventFlag(64);
			}
            
            // This runs on every call, so calling finishBuild again on a built type raises
            // pendingTenants again.
            if (ralrarex.android.util.Bits.has(flags, 0x40000)) {
                incrementPending();
            }
        }
    }
    
	/***
	 * Increases the pending tenant counter.
	 */
	public final void incrementPending() {
		pendingTenants++;
	}

	/***
	 * Returns the pending tenants minus the placed tenants of this type, not below
	 * zero; 0 when nothing is pending.
	 *
	 * @return non-negative available count
	 */
    public final int getAvailableCount() {
        int n = 0;
        
        if (pendingTenants != 0) {
            n = pendingTenants;
            
            // Counts every tenant of this id regardless of state, unlike countTenantsOfType. With
            // 3 pending and 5 placed the result is -2, clamped to 0.
            for (int i = 0; i < world.tenants.size(); i++) {
                final Tenant tenant = (Tenant) world.tenants.elementAt(i);
                if (tenant.getRoomType().id == this.id) {
                    n--;
                }
            }
            n = GameController.maxInt(n, 0);
        }
        return n;
    }
}
