/*
 * Holds a duration in milliseconds, fixed in the constructor and read back by getDuration.
 */
package ralrarex.android.scene;

/**
 * A timed animation; effects started with one last for its duration.
 */
public class Animation {

    public Animation(long duration) {
        this.duration = duration;
    }

    /**
     * 动画的时长（毫秒）
     */
    public long getDuration() {
        return duration;
    }

    private final long duration;

}
