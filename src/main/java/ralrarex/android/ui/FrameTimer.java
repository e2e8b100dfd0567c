package ralrarex.android.ui;

/**
 * The game's clock. It stops while the loop is paused (keyguard up, activity in the background),
 * and the sound stops with it.
 */
public final class FrameTimer {

    private FrameTimer() {
    }

    public static FrameTimer getInstance() {
        return instance;
    }

    /**
     * Stops the clock and the sound; repeated calls do nothing.
     */
    public synchronized void pause() {
        if (pausedAt < 0) {
            pausedAt = System.currentTimeMillis();
            SoundManager.getInstance().pauseAll();
        }
    }

    /**
     * Runs the clock and the sound again; called every frame, so it does nothing unless paused.
     */
    public synchronized void resume() {
        if (pausedAt >= 0) {
            pausedTotal += System.currentTimeMillis() - pausedAt;
            pausedAt = -1;
            SoundManager.getInstance().resumeAll();
        }
    }

    /**
     * Milliseconds of running time, pauses left out.
     */
    public synchronized long getTime() {
        long now = pausedAt >= 0 ? pausedAt : System.currentTimeMillis();
        return now - pausedTotal;
    }

    private static final FrameTimer instance = new FrameTimer();

    private long pausedAt = -1;
    private long pausedTotal;

}
