/*
 * A static reference to the last activity asked guards the hand-over. Repeated calls from that
 * activity post only one task to its UI thread, while a new activity instance in the same process
 * can ask again.
 */
package ralrarex.android.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;

/**
 * Hands the player over to the updated application. The activity does the handing over: it
 * implements Host, whose startActivity starts the other application and finishes this one.
 */
public final class AppUpdater {

    /**
     * Implemented by the game's activity.
     */
    public interface Host {
        void startActivity();
    }

    private AppUpdater() {
    }

    /**
     * Asks the activity, on the UI thread, to hand over. Only the first call for an activity acts;
     * the loader calls this every frame while it waits. Does nothing when the activity is not a
     * Host.
     */
    public static void launch() {
        final Activity activity = IApplication.getInstance().getActivity();
        if (!(activity instanceof Host))
            return;
        // Checked and set under the class lock, so two threads calling at once cannot both post
        // the request.
        synchronized (AppUpdater.class) {
            if (launched == activity)
                return;
            launched = activity;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If startActivity throws ActivityNotFoundException, launched stays set, so later
                // calls for this activity do not try again.
                try {
                    ((Host) activity).startActivity();
                } catch (ActivityNotFoundException e) {
                    // The other application is not installed; the game stays where it is.
                }
            }
        });
    }

    /** The activity asked to hand over (a later start in the same process may ask again). */
    private static Activity launched;

}
