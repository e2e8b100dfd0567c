/*
 * A floating item marker launched from a map tile. create() places it at a random spot inside the
 * tile, starts a vertical hop and adds it to GameState's effectList. advance() runs once per tick:
 * in state 1 it applies the MathUtil motion model until y drops below 0 and the marker rests in
 * state 0. In state 2 it counts ticks against phaseLengths and returns true when finished. draw()
 * projects the position to the screen, skips the marker when it is outside the view, and queues
 * sprites through GameController showing the item's cost. read() and write() store every field
 * except speed.
 */
package app.map;

import app.form.GameScreen;
import app.model.Product;
import game.GameController;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.util.StreamUtil;

public final class Sprite
{

    public Sprite() {
        game = GameController.getInstance();
        world = GameState.getInstance();
        position = new Point3f();
        endPoint = new Point3f();
        velocity = new Point3f();
        acceleration = new Point3f();
        cellCoords = new int[2];
    }

    public static Sprite create(int[] tile, int anim, int spriteType)
    {
        Sprite sprite = new Sprite();
        MapView.tileToPos(tile, sprite.position);
        // randomBelow(100) gives 0–99, which maps onto 10..cellWidth−10, keeping the marker 10
        // units clear of the tile's sides. For example, 0 gives 10 and 99 gives cellWidth−10.
        sprite.position.x = sprite.position.x + MathUtil.interpolateInt(MathUtil.randomBelow(100), 0, 99, 10, MapView.cellWidth - 10, true);
        sprite.position.y = sprite.position.y + MathUtil.interpolateInt(MathUtil.randomBelow(100), 0, 99, 10, MapView.rowBase - 5, true);
        // The hop runs in a plane of fixed z.
        sprite.position.z = MapView.rowGap - 6;
        MapView.posToTile(sprite.position, sprite.cellCoords);
        MapView.posToPixel(sprite.position, tileBuffer);
        // endPoint equals the start in x and z, so velocity.x and
        // velocity.z come out 0.
        sprite.endPoint.x = sprite.position.x;
        sprite.endPoint.y = 0.0f;
        sprite.endPoint.z = MapView.rowGap - 6;
        sprite.velocity.x = (sprite.endPoint.x - sprite.position.x) / 26.0f;
        sprite.velocity.z = (sprite.endPoint.z - sprite.position.z) / 26.0f;
        // velocity is the per-tick move and acceleration its per-tick change. y starts at 6.67 and
        // drops 0.513 a tick, so the sprite rises 40 in 13 ticks and falls back through 0 around
        // tick 26, matching pathIndex.
        sprite.velocity.y = MathUtil.velocityAt(40.0f, 13);
        sprite.acceleration.y = MathUtil.accelerationAt(40.0f, 13);
        sprite.pathIndex = 26;
        GameState.getInstance().effectList.addElement(sprite);
        // spriteIndex picks the entry in game.itemList whose cost draw() shows.
        sprite.maxTicks = anim;
        sprite.spriteIndex = spriteType;
        sprite.setState(1);
        return sprite;
    }

    /**
     * stateTicks restarts at 0 so each state counts its own ticks.
     */
    public final void setState(int newState) { state = newState; stateTicks = 0; }

    // Returns true once the sprite has finished and can be removed
    public final boolean advance()
    {
        ++stateTicks;
        if(state == 1)
        {
            // Acceleration is added before the move, matching MathUtil's model, so the 40-unit
            // peak is reached on tick 12.
            velocity.add(acceleration);
            position.add(velocity);
            // On landing, y is clamped to 0 and all vertical motion stops. In state 0 advance()
            // does nothing further and keeps returning false.
            if(position.y < 0.0f)
            {
                position.y = 0.0f;
                velocity.y = 0.0f;
                acceleration.y = 0.0f;
                setState(0);
            }
        }
        else if(state == 2)
        {
            // tileBuffer is refreshed at tick 20. The marker is reported finished once stateTicks
            // reaches 60, the last entry.
            if(stateTicks == phaseLengths[0])
            {
                MapView.posToPixel(position, tileBuffer);
            }
            if(stateTicks >= phaseLengths[phaseLengths.length - 1]) { return true; }
        }
        return false;
    }

    public static void triggerEffect(int index)
    {
        GameController game = GameController.getInstance();
        // index must be valid for itemList.
        Product repairItem = game.itemList[index];
        game.queueDialog(4, repairItem.name, 10);
        repairItem.addOne();
    }

    public final void read(InputStream i) throws java.io.IOException
    {
        direction = StreamUtil.readShort(i);
        // readPoint supplies new Point3f objects, while cellCoords keeps its length-2 array from
        // the constructor and is filled in place.
        position = StreamUtil.readPoint(i);
        endPoint = StreamUtil.readPoint(i);
        velocity = StreamUtil.readPoint(i);
        acceleration = StreamUtil.readPoint(i);
        pathIndex = StreamUtil.readInt(i);
        for(int n = 0; n < cellCoords.length; ++n) { cellCoords[n] = StreamUtil.readShort(i); }
        state = StreamUtil.readShort(i);
        stateTicks = StreamUtil.readInt(i);
        maxTicks = StreamUtil.readShort(i);
        spriteIndex = StreamUtil.readShort(i);
        frame = StreamUtil.readShort(i);
    }

    public final void write(OutputStream o) throws java.io.IOException
    {
        // Mirrors read() field for field. The int fields saved as shorts lose any value outside
        // the short range.
        StreamUtil.writeShort(o, (short)direction);
        StreamUtil.writePoint(o, position);
        StreamUtil.writePoint(o, endPoint);
        StreamUtil.writePoint(o, velocity);
        StreamUtil.writePoint(o, acceleration);
        StreamUtil.writeInt(o, pathIndex);
        for(int n = 0; n < cellCoords.length; ++n) { StreamUtil.writeShort(o, (short)cellCoords[n]); }
        StreamUtil.writeShort(o, (short)state);
        StreamUtil.writeInt(o, stateTicks);
        StreamUtil.writeShort(o, (short)maxTicks);
        StreamUtil.writeShort(o, (short)spriteIndex);
        StreamUtil.writeShort(o, (short)frame);
    }

    public final void draw()
    {
        // A marker in state 2 draws nothing.
        if(state != 2)
        {
            MapView.posToScreenCoords(position, posBuffer);
            // Only x and z are copied from position.
            scratchState.x = position.x;
            scratchState.z = position.z;
            MapView.posToScreenCoords(scratchState, tileScratch);
            // Tests a 16×16 box centred horizontally just above the screen point against the view.
            // The view starts at y=22 and measures screenWidth by viewHeight, so a partly visible
            // marker is still drawn.
            if(MathUtil.overlaps(posBuffer[0] - 8, posBuffer[1] - 16, 16, 16, 0, 22, GameScreen.screenWidth, GameScreen.viewHeight))
            {
                Product repairItem = game.itemList[spriteIndex];
                // The depth comes from the screen y, so markers lower on screen layer over higher
                // ones.
                game.addSprite(16, 0, posBuffer[1] + 1 + GameController.layerDepths[6] + -10, 0, 10, repairItem.cost, posBuffer[0] - 11, posBuffer[1] - 22 + 11);
                // In state 0 an extra sprite is queued one depth step below the cost sprite.
                if(state == 0) { game.addSprite(5, 0, (posBuffer[1] + 1 + GameController.layerDepths[6] + -10) - 1, 267, 78, 0, posBuffer[0], posBuffer[1] + 8); }
            }
        }
    }

    public int direction;
    public Point3f position;
    public Point3f endPoint;
    public Point3f velocity;
    public Point3f acceleration;
    public int pathIndex;
    public int[] cellCoords;
    public int state;
    public int stateTicks;
    public int maxTicks;
    public int spriteIndex;
    public int frame;
    public float speed;
    private static final int[] phaseLengths = { 20, 28, 60 };
    private static int[] tileBuffer = new int[2];
    private static int[] posBuffer = new int[2];
    private static Point3f scratchState = new Point3f();
    private static int[] tileScratch = new int[2];
    private static Vector activeUnits = new Vector();
    private static Vector deadUnits = new Vector();
    private static Vector idleUnits = new Vector();
    private static Vector spawnQueue = new Vector();
    public GameController game;
    private GameState world;
}
