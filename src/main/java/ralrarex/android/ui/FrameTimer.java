/*
 * Pause switch for the game clock and the sound: pause and resume flip one flag under this
 * object's lock, and pause or resume all sound only when the flag actually changes, so calling
 * either one again costs nothing.
 */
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
        if (!paused) {
            paused = true;
            SoundManager.getInstance().pauseAll();
        }
    }

    /**
     * Runs the clock and the sound again; called every frame, so it does nothing unless paused.
     */
    public synchronized void resume() {
        if (paused) {
            paused = false;
            SoundManager.getInstance().resumeAll();
        }
    }

    private static final FrameTimer instance = new FrameTimer();

    /**
     * Guarded by this object's monitor; it starts false, so a resume before any pause does
     * nothing.
     */
    private boolean paused;

}
