package ralrarex.android.scene;

/**
 * A point of the scene that effects follow. Moves are staged and become visible on apply, which
 * the queue and the scene call between frames, so one frame sees one position.
 */
public class SceneObject {

    /**
     * Scale starts at 100 (percent).
     */
    public SceneObject(float x, float y) {
        this.x = nextX = x;
        this.y = nextY = y;
        scale = nextScale = 100F;
    }

    /**
     * 设置新位置，apply 后生效
     */
    public synchronized void moveTo(float x, float y) {
        nextX = x;
        nextY = y;
        pending = true;
    }

    /**
     * 设置新缩放（百分比），apply 后生效
     */
    public synchronized void setScale(float scale) {
        nextScale = scale;
        pending = true;
    }

    public synchronized boolean isPending() {
        return pending;
    }

    /**
     * Makes the staged position and scale current.
     */
    public synchronized void apply() {
        x = nextX;
        y = nextY;
        scale = nextScale;
        pending = false;
    }

    public synchronized float getX() {
        return x;
    }

    public synchronized float getY() {
        return y;
    }

    /**
     * 缩放（百分比，100 为原尺寸）
     */
    public synchronized float getScale() {
        return scale;
    }

    private float x;
    private float y;
    private float scale;
    private float nextX;
    private float nextY;
    private float nextScale;
    private boolean pending;

}
