/*
 * Keeps the one bound Activity and its state for the game thread. attach registers lifecycle
 * callbacks that track resumed, paused and finishing-destroyed states, pausing FrameTimer when the
 * activity pauses. Other methods read that state, post orientation changes to the UI thread or
 * hand out the activity as a Context. waitFrames and sleep let a thread outside the UI queue pace
 * itself while still taking UiManager input. The volatile fields are written on the UI thread and
 * read from the game thread.
 */
package ralrarex.android.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;

/**
 * The activity as the game sees it. GameView calls init with its activity; the activity's
 * lifecycle is followed from then on. The "mode" is the requested screen orientation.
 */
public final class IApplication {

    /** Length of one frame for waitFrames, in ms. */
    private static final int FRAME_TIME = 50;

    private IApplication() {
    }

    public static IApplication getInstance() {
        return instance;
    }

    /**
     * Binds the game to the activity. Called on the UI thread while the activity is created.
     */
    public static void init(Activity activity) {
        // Forwards to the singleton; binding the same activity again does nothing.
        instance.attach(activity);
    }

    /**
     * The activity as a Context, for assets and resources.
     */
    public static Context getContext() {
        Activity activity = instance.activity;
        // Before init there is no Context, and callers get an exception instead of null.
        if (activity == null)
            throw new IllegalStateException("IApplication.init has not been called");
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Whether the activity is resumed.
     */
    public boolean isActive() {
        // active follows the resume and pause callbacks; a finishing or destroyed activity never
        // counts as active.
        return active && !isQuitting();
    }

    public boolean hasWindowFocus() {
        Activity a = activity;
        return a != null && a.hasWindowFocus();
    }

    /**
     * Whether the activity is finishing or gone.
     */
    public boolean isQuitting() {
        Activity a = activity;
        // destroyed is set only by a destroy while finishing, so a destroy for recreation does not
        // count as quitting.
        return destroyed || (a != null && a.isFinishing());
    }

    public Object getSystemService(String name) {
        Activity a = activity;
        return a == null ? null : a.getSystemService(name);
    }

    /**
     * Cleared while a task is being set up; presses made meanwhile are dropped when it is set
     * again.
     */
    public void setReady(boolean ready) {
        // Only true does anything, clearing keys pressed while not ready; false changes nothing.
        if (ready)
            UiManager.getInstance().resetKeys();
    }

    /**
     * Redraws the whole view.
     */
    public void refresh() {
        GameView view = GameView.getInstance();
        if (view != null)
            view.invalidate(true);
    }

    /**
     * Requests the screen orientation (an ActivityInfo.SCREEN_ORIENTATION_* value; -1 lets it
     * follow the device).
     */
    public void applyMode(final int mode) {
        final Activity a = activity;
        if (a == null)
            return;
        // Posted to the UI thread because this may be called from the game thread; the captured
        // activity is the one that gets the request.
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                a.setRequestedOrientation(mode);
            }
        });
    }

    /**
     * The orientation the activity started in: the one it requested, or the one it was shown in
     * when it requested none.
     */
    public int getDefaultMode() {
        return defaultMode;
    }

    /**
     * Sleeps ms milliseconds; an interrupt ends the sleep and stays set.
     */
    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Lets n frames pass on a thread that runs its own loop outside the queue: each frame waits
     * the frame time, then takes the input that came meanwhile.
     */
    public static void waitFrames(int n) {
        UiManager ui = UiManager.getInstance();
        // n of 0 or less returns at once; n = 10 is at least 500 ms.
        for (int i = 0; i < n; i++) {
            // Per frame: sleep, take the input queued from the UI thread, close the frame, then
            // process the input.
            sleep(FRAME_TIME);
            ui.flushEvents();
            ui.endFrame();
            ui.processInput();
        }
    }

    private void attach(Activity a) {
        Activity old = activity;
        // Rebinding the same activity would register the callbacks twice, so it returns early.
        if (old == a)
            return;
        // Callbacks come off the old activity's Application so they follow only the new activity.
        if (old != null)
            old.getApplication().unregisterActivityLifecycleCallbacks(callbacks);
        activity = a;
        // A new activity counts as inactive until its own onActivityResumed arrives.
        active = false;
        destroyed = false;
        a.getApplication().registerActivityLifecycleCallbacks(callbacks);
        // The volume keys then change the music stream while this activity is in front.
        a.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        defaultMode = a.getRequestedOrientation();
        // With no request, the current configuration decides: landscape gives
        // SCREEN_ORIENTATION_LANDSCAPE and anything else SCREEN_ORIENTATION_PORTRAIT.
        if (defaultMode == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            defaultMode = a.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
    }

    private final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(Activity a) {
            // Application callbacks fire for every activity in the process, so each one checks
            // that it is the bound activity.
            if (a == activity)
                active = true;
        }

        @Override
        public void onActivityPaused(Activity a) {
            if (a == activity) {
                active = false;
                // Sound stops at once; the loop resumes it when it runs again.
                FrameTimer.getInstance().pause();
            }
        }

        @Override
        public void onActivityDestroyed(Activity a) {
            // isFinishing tells a final destroy from one made to recreate the activity.
            if (a == activity && a.isFinishing())
                destroyed = true;
        }

        @Override
        public void onActivityCreated(Activity a, Bundle state) {
        }

        @Override
        public void onActivityStarted(Activity a) {
        }

        @Override
        public void onActivityStopped(Activity a) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle state) {
        }
    };

    private static final IApplication instance = new IApplication();

    private volatile Activity activity;
    private volatile boolean active;
    private volatile boolean destroyed;
    /**
     * Set by attach; it stays UNSPECIFIED only until an activity is bound.
     */
    private int defaultMode = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

}
