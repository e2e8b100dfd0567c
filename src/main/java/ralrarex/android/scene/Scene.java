/*
 * Holds the queue drawn in the main layer and a Vector of SceneObjects whose staged moves update
 * applies. Input calls are forwarded to the UiManager singleton. Of the drawing methods only
 * drawMain draws anything, and it draws nothing until setQueue has given it a queue.
 */
package ralrarex.android.scene;

import java.util.Vector;

import ralrarex.android.task.TaskQueue;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.UiManager;

/**
 * What the view shows each frame, drawn in the order back, main, (the queue's overlay), front,
 * top. The main layer is the task stack of the queue given to setQueue; nothing is drawn in the
 * back, front and top layers. It also holds the scene objects and passes the frame's input on to
 * UiManager. Used on the thread running the queue.
 */
public class Scene {

    /**
     * 设置主层绘制的任务队列
     */
    public void setQueue(TaskQueue queue) {
        this.queue = queue;
    }

    /**
     * The scene objects (SceneObject); callers add and remove them here.
     */
    public Vector<SceneObject> getObjects() {
        return objects;
    }

    /**
     * Applies the staged moves of the scene objects.
     */
    public void update() {
        // The loop reads size again on every pass, so objects added during the walk are visited
        // too. For plain SceneObjects isPending is always false, so nothing is applied.
        for (int i = 0; i < objects.size(); i++) {
            SceneObject o = objects.elementAt(i);
            if (o.isPending())
                o.apply();
        }
    }

    /**
     * Called before each frame is drawn; the layers other than main hold nothing to fix.
     */
    public void beginFrame() {
    }

    /** The back layer is empty. */
    public void drawBack(Graphics g) {
    }

    /**
     * 绘制任务栈
     */
    public void drawMain(Graphics g) {
        if (queue != null)
            queue.draw(g);
    }

    /** The front layer is empty. */
    public void drawFront(Graphics g) {
    }

    /** The top layer is empty. */
    public void drawTop(Graphics g) {
    }

    /**
     * Delivers the touches that arrived from the UI thread.
     */
    public void flushEvents() {
        UiManager.getInstance().flushEvents();
    }

    /**
     * Starts the frame's input: the keys pressed since the last frame become this frame's.
     */
    public void processInput() {
        UiManager.getInstance().processInput();
    }

    private TaskQueue queue;

    /**
     * getObjects returns this same Vector, so callers' additions and removals act on it directly.
     */
    private final Vector<SceneObject> objects = new Vector<SceneObject>();

}
