/*
 * Stores an x, y position set in the constructor, with final fields and no setters. getScale
 * always reports 100. isPending and apply answer Scene.update's calls without doing anything.
 */
package ralrarex.android.scene;

/**
 * A point of the scene that effects follow. Its position is fixed when it is made and its scale
 * is 100 (percent), so there is never a staged move for the queue and the scene to apply.
 */
public class SceneObject {

    public SceneObject(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** Always false: nothing is ever staged. */
    public boolean isPending() {
        return false;
    }

    /** Nothing is staged, so there is nothing to make current. */
    public void apply() {
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    /**
     * 缩放（百分比，100 为原尺寸）
     */
    public float getScale() {
        return 100F;
    }

    private final float x;
    private final float y;

}
