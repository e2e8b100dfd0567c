/*
 * Runs a looping four-phase timer for one object tied to a Tenant, and keeps a queue of Building
 * entries. update() is meant to be called once per tick. The phases run in the order 1, 3, 0, 2
 * and back to 1, and frameIndex ramps between 0 and 3 as they go. write() saves the queue and the
 * target as positions in GameState's humans and tenants lists. read() only loads those positions,
 * so relink() must run afterwards, once those lists are restored, to turn them back into
 * references.
 */
package app.map;

import game.GameController;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.util.StreamUtil;

public final class Creature
{
    /**
     * The no-argument form leaves target null and phase at 0. The Tenant form starts in phase 1,
     * waiting for work.
     */
    public Creature() { game = GameController.getInstance(); world = GameState.getInstance(); queue = new Vector(); }
    public Creature(Tenant t) { game = GameController.getInstance(); world = GameState.getInstance(); target = t; phase = 1; queue = new Vector(); }

    public final void update()
    {
        frame = (frame + 1) % 1000;

        switch (phase)
        {
            case 1:
                if (delay > 0) { --delay; }
                else
                {
                    boolean changePhase = false;
                    if (delay > 0) { --delay; }
                    else
                    {
                        // Taking queued entries sets delay to waitTicks (35), which phase 3
                        // ignores and phase 0 counts down before its sleep. The attachedA route
                        // leaves delay at 0.
                        if (queue.size() > 0) { delay = waitTicks; cooldown = stepTicks; changePhase = true; }
                        else if (target.attachedA.size() > 0) { cooldown = stepTicks; changePhase = true; }
                    }
                    if (changePhase) { phase = 3; }
                }
                break;
            case 0:
                if (delay > 0) { --delay; }
                else
                {
                    ++tick;
                    if (tick >= sleepTicks) { tick = 0; phase = 2; cooldown = stepTicks; }
                }
                break;
            case 3:
                ++tick;
                // An equality test is enough because every phase change resets tick to 0, and
                // phase 1 never touches it.
                if (tick == cycleTicks)
                {
                    tick = 0;
                    phase = 0;
                    int gap = 0;
                    if (queue.size() >= 2)
                    {
                        int s = queue.size();
                        // The gap shrinks as the queue grows: 2 entries give 10, 6 give 10 +
                        // (4·−8)/8 = 6, and 10 or more clamp to 2. Fewer than 2 entries leave gap
                        // at 0.
                        gap = MathUtil.interpolateInt(s, 2, 10, 10, 2, true);
                    }
                    // Spread the queued entries out so they do not all start at once
                    for (int i = 0; i < queue.size(); ++i)
                    {
                        Building human = (Building)queue.elementAt(i);
                        // Entries are staggered at 1, 1+gap, 1+2·gap and so on. For example, 3
                        // entries (gap 9) get 1, 10 and 19.
                        human.waitTicks = (i * gap) + 1;
                    }
                }
                break;
            case 2:
                ++tick;
                if (tick == cycleTicks) { tick = 0; phase = 1; delay = restTicks; }
                break;
        }
        // This runs after the phase change, so the tick that ends phase 3 already shows frame 3.
        // In phase 3 at tick 6 the frame is 6·3/11 = 1.
        if (phase == 0) { frameIndex = 3; }
        else if (phase == 1) { frameIndex = 0; }
        else if (phase == 2) { frameIndex = MathUtil.interpolateInt(tick, 0, cycleTicks - 1, 3, 0, true); }
        else if (phase == 3) { frameIndex = MathUtil.interpolateInt(tick, 0, cycleTicks - 1, 0, 3, true); }
    }

    /**
     * Must read the same fields in the same order as write(). The queue and target indices go into
     * slots and holderIndex, while queue and target stay unchanged until relink().
     */
    public final void read(InputStream i) throws java.io.IOException
    {
        phase = StreamUtil.readShort(i);
        tick = StreamUtil.readShort(i);
        delay = StreamUtil.readShort(i);
        short queueSize = StreamUtil.readShort(i);
        slots = new int[queueSize];
        for (int n = 0; n < queueSize; ++n) { slots[n] = StreamUtil.readShort(i); }
        holderIndex = StreamUtil.readShort(i);
        frame = StreamUtil.readInt(i);
        frameIndex = StreamUtil.readShort(i);
        cooldown = StreamUtil.readShort(i);
    }

    public final void write(OutputStream o) throws java.io.IOException
    {
        StreamUtil.writeShort(o, (short)phase);
        StreamUtil.writeShort(o, (short)tick);
        StreamUtil.writeShort(o, (short)delay);
        StreamUtil.writeShort(o, (short)queue.size());
        for (int n = 0; n < queue.size(); ++n)
        {
            Building human = (Building)queue.elementAt(n);
            // Entries are written in queue order, so relink() rebuilds the same order.
            StreamUtil.writeShort(o, (short)world.humans.indexOf(human));
        }
        // −1 marks a missing target, which relink() turns back into null.
        StreamUtil.writeShort(o, (short)(target == null ? -1 : world.tenants.indexOf(target)));
        StreamUtil.writeInt(o, frame);
        StreamUtil.writeShort(o, (short)frameIndex);
        StreamUtil.writeShort(o, (short)cooldown);
    }

    // Resolves the indices loaded by read() back into object references
    public final void relink()
    {
        // Indices are positions in world.humans and world.tenants, so both must be restored
        // in their saved order first.
        queue = new Vector();
        // slots is only assigned by read(), so read() must run before this.
        for (int n = 0; n < slots.length; ++n)
        {
            Building human = (Building)world.humans.elementAt(slots[n]);
            queue.addElement(human);
        }
        target = null;
        if (holderIndex != -1) { target = (Tenant)world.tenants.elementAt(holderIndex); }
    }

    public static GameController game;
    public static GameState world;
    public Tenant target;
    public Vector queue;
    public int phase;
    public int tick;
    public int frame;
    public int frameIndex;
    public int delay;
    public static int stepTicks = 12;
    public static int cycleTicks = 12;
    public static int waitTicks = 35;
    public static int sleepTicks = 44;
    public static int restTicks = 20;
    // The most people the car carries at once; the others wait in the room's line.
    public static int maxMembers = 6;
    public int cooldown;
    private int[] slots;
    private int holderIndex;
}
