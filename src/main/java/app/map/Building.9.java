package app.map;
import java.util.Vector;

import app.model.Campaign;
import app.model.Worker;
import game.GameController;
import ralrarex.android.engine.math.Point3;
import ralrarex.android.util.BitUtil;

public final class Building {
	
	public static int nextId = 0;
	
	static public GameController world;
	
	private int itemCode = 0;
	
	public int team;
	public Point3 position = new Point3();
	public Point3 velocity = new Point3();
	public Point3 aimPoint = new Point3();
	public Point3 aimPos = new Point3();
	public Point3 inventory = new Point3();
	public int[] tilePos = new int[2];
	public int[] screenPos = new int[2];
	public int[] cellSize = new int[2];
	public int flags;
	public int facing;
	public int facing2;
	public int depth;
	public int action;
	public int actionStep;
	public int blockCount;
	public Vector actionLog = new Vector();
	public Vector effects = new Vector();
	
	public int animTimer;
	
 	
 	public final boolean tick() {
 		boolean busy = true;
 		// Adding one and taking the remainder wraps the counter to 0 instead of overflowing to a
 		// negative value. For example, MAX_VALUE - 1 becomes 0.
 		facing = (facing+1) % Integer.MAX_VALUE;
 		actionStep = (actionStep+1) % Integer.MAX_VALUE;
 		animTimer = (animTimer+1) % Integer.MAX_VALUE;
 		     
 		 // Effects, position and facing are updated only when processCommands returns false.
 		 // Otherwise tick reports busy.
 		 if (!processCommands()) { 
	 		 for (int i=0; i < effects.size(); i++) {
	 			 int[] e = (int[])effects.elementAt(i);
	 			 switch (GameController.effectTable[e[0]][0]) {
	 			 	case 1 :
	 			 		if (e[1] >= 0 && e[1] < GameController.effectTable[e[0]][2]) {
	 			 			// Velocity is updated before position, so the position uses this
	 			 			// frame's speed. This only runs while e[1] is within [0, table column
	 			 			// 2).
	 			 			e[4] += e[5]; e[3] += e[4];
	 			 		}
	 			 		break;
	 			 	
	 			 	case 3 :
	 			 		break;
	 			 		
	 			 	case 4 :
	 			 		// animation: increment frame and remove if end reached
	 			 		e[1]++;
	 			 		if (e[1] >= e[2]) effects.removeElementAt(i);
	 			 		continue;
	 			 		
	 			 	case 5 :
	 			 		// steady drift (reversed when e[5] == 2) plus random jitter
	 			 		int speed = 60000;
	 			 		if (e[5] == 2) speed = -60000;
	 			 		// Column 3 is also the effect's lifetime, so the drift totals about ±60000
	 			 		// over its life. For example, with 30 frames the drift is 2000 per frame.
	 			 		// Column 3 must be nonzero.
	 			 		int move = speed/GameController.effectTable[e[0]][3];
	 			 		e[4] += move + MathUtil.interpolateInt(MathUtil.randomBelow(100),0,99,-10000,10000,true);
	 			 		break;
	 			 }
	 			 // increment frame count and remove if end reached
	 			 e[1]++;
	 			 if (e[1] >= GameController.effectTable[e[0]][3]) effects.removeElementAt(i);
	 		 }
	 		 
	 		 // The last entry of the action row is used as the period, so this fires on step 1 of
	 		 // each cycle.
	 		 if (action == 11 && (actionStep)%ACTION_TABLE[action][ACTION_TABLE[action].length-1] == 1) {
	 			 world.addDrawCommand(17,screenPos[0],screenPos[1],0,facing2);
	 		 }
	 		 
	 		 if (team == 1 && getTile().level == 4 && action != 14) {
	 			 tryAddAction(34, 0);
	 		 }
	 			  
			 // remember the previous screen position before recomputing it
			 cellSize[0] = screenPos[0]; 
			 cellSize[1] = screenPos[1]; 
			 MapView.posToTile(position,tilePos);
			 MapView.posToIntArray(position,screenPos);
			 // When aimPos.x is exactly 0, the previous facing2 is kept.
			 if (aimPos.x > 0.0F) facing2 = 1;
			 else if (aimPos.x < 0.0F) facing2 = 2;
			 busy = false;
 		 }
 		 return busy;
 	}
 

	public final boolean update() {
		nextId = 0;
		
		inventory.set(position);

		velocity.set(0.0F,0.0F,0.0F);
		
		if (tilePos[1] == 0 && world.placedObjects[tilePos[1]][tilePos[0]].kind != 0) {
			if (world.placedObjects[tilePos[1]][tilePos[0]].kind == 6)
				velocity.y = -7.0F;
		}
		
		aimPos.set(0.0F,0.0F,0.0F);
		
		if (tilePos[0] < 0 || tilePos[0] >= world.placedObjects[0].length ||
			tilePos[1] < 0 || tilePos[1] >= world.placedObjects.length) return false;
		Tile tile = world.placedObjects[tilePos[1]][tilePos[0]];
		if (tile.blocked) return false;
	
         // Tiles with no floor start a fall unless flag 64 is set. Row 0 never falls.
         if (tilePos[1] > 0 && !tile.hasFloor) { 
             if (!BitUtil.isSet(this.flags, 64))
            	 startFall();
        }
        else {
        	this.resetState();
        }
        
        return false;
    }
	
	public final void resetState() {
		settle();
		queueAttack();
	}
	    
	final public Campaign getTile() {
		return world.roomPlacements[depth];
	}
	
	final public Worker getSprite() {
		return world.cellList[depth];
	}
	 
	// stored direction code (1-4), or 0 when unset
	public final int getDirection() {
		if (itemCode > 0 && itemCode <= 4) return itemCode;
		return 0;
	}
}
