package ralrarex.android.scene;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import ralrarex.android.task.TaskQueue;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.UiManager;

/**
 * What the view shows each frame, in layers drawn in the order back, main, (the queue's overlay),
 * front, top. The main layer is the task stack of the queue given to setQueue; the other layers
 * hold Renderables. It also holds the scene objects and passes the frame's input on to UiManager.
 * Used on the thread running the queue.
 */
public class Scene {

    /** 层 */
    public static final int LAYER_BACK = 0;
    public static final int LAYER_FRONT = 1;
    public static final int LAYER_TOP = 2;

    /**
     * 设置主层绘制的任务队列
     */
    public void setQueue(TaskQueue queue) {
        this.queue = queue;
    }

    /**
     * Adds r on top of the others in the layer; it is drawn from the next frame on.
     */
    public void add(int layer, Renderable r) {
        layers.get(layer).addElement(r);
    }

    public void remove(Renderable r) {
        for (int i = 0; i < layers.size(); i++)
            layers.get(i).removeElement(r);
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
        for (int i = 0; i < objects.size(); i++) {
            SceneObject o = objects.elementAt(i);
            if (o.isPending())
                o.apply();
        }
    }

    /**
     * Fixes the layers' contents for the frame about to be drawn, so changes made while drawing
     * wait for the next frame.
     */
    public void beginFrame() {
        for (int i = 0; i < layers.size(); i++)
            drawing[i] = layers.get(i).toArray(new Renderable[0]);
    }

    public void drawBack(Graphics g) {
        drawLayer(g, LAYER_BACK);
    }

    /**
     * 绘制任务栈
     */
    public void drawMain(Graphics g) {
        if (queue != null)
            queue.draw(g);
    }

    public void drawFront(Graphics g) {
        drawLayer(g, LAYER_FRONT);
    }

    public void drawTop(Graphics g) {
        drawLayer(g, LAYER_TOP);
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

    private void drawLayer(Graphics g, int layer) {
        Renderable[] list = drawing[layer];
        for (int i = 0; i < list.length; i++)
            list[i].draw(g);
    }

    private TaskQueue queue;

    private final Vector<SceneObject> objects = new Vector<SceneObject>();

    private final List<Vector<Renderable>> layers = Arrays.asList(new Vector<Renderable>(),
            new Vector<Renderable>(), new Vector<Renderable>());

    /** 本帧绘制的各层内容 */
    private final Renderable[][] drawing = { new Renderable[0], new Renderable[0], new Renderable[0] };

}
