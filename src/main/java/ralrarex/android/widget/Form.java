/*
 * Runs a panel of controls over the current activity, split across two threads. The owner's thread
 * calls process each frame, which only flips the volatile shown flag and posts show or hide to the
 * UI thread; all views are made and attached there. Clicks arrive on the UI thread through pressed
 * and are queued in pending. The next process call delivers them, so onAction runs on the owner's
 * thread. components is walked on the UI thread and appended to by add, so every access takes its
 * lock.
 */
package ralrarex.android.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import ralrarex.android.ui.IApplication;

/**
 * A form of Android controls laid over the activity's content. The owner runs it by calling
 * process on its own thread, once a frame: process puts the form on screen and hands each button
 * press to onAction. A press takes the form off the screen, so that a message box opened by
 * onAction is seen over the game; the next process call puts it back with its entries as they
 * were, under any such box.
 */
public class Form {

    public Form() {
    }

    /**
     * Adds a control below the ones already added. Buttons added one after another share a row.
     */
    public void add(Component c) {
        // The back-reference is set before the control is listed, so a click from its view can
        // reach pressed.
        c.form = this;
        synchronized (components) {
            components.addElement(c);
            // Laid out again at the next showing, so the new control appears.
            rebuild = true;
        }
    }

    /**
     * Runs the form for one frame: a pending button press takes the form off the screen and goes
     * to onAction; otherwise the form is put on screen if it is not.
     */
    public void process() {
        // Presses are taken off the queue here, never on the UI thread, which is what keeps
        // onAction on the caller's thread.
        Component source = pending.poll();
        if (source != null) {
            // One press per showing: presses queued behind it are dropped.
            pending.clear();
            // The removal is posted to the UI thread before onAction runs, so the form is gone
            // before any box that onAction opens.
            hide();
            onAction(source, ACTION_PRESSED);
            return;
        }
        // shown stays true from show until a press, so the overlay is posted once per showing, not
        // once per frame.
        if (!shown)
            show();
    }

    /**
     * Called on the thread running process when a control acts: a pressed Button gives action 1.
     *
     * @param source the control
     * @param action 1 for a press
     */
    public void onAction(Component source, int action) {
    }

    /**
     * Queues a press from the UI thread. Presses while the form is going off the screen are
     * ignored.
     */
    void pressed(Component source) {
        // hide clears shown before its removal runs, so a tap in that gap is not queued and cannot
        // cause a second onAction.
        if (shown)
            pending.offer(source);
    }

    private void show() {
        // activity() throws IllegalStateException when there is no activity, before shown is
        // changed, so a failed show leaves the form marked as off screen.
        final Activity activity = activity();
        // Set on the caller's thread before posting, so the posted run sees it, and a hide posted
        // after it makes that run return early.
        shown = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Taken off again before this ran.
                if (!shown || overlay != null && overlay.getParent() != null)
                    return;
                // The overlay is made on the first showing and made again only after add sets
                // rebuild. Otherwise the same views, with their entered text, are reused.
                if (overlay == null || rebuild)
                    build(activity);
                synchronized (components) {
                    // showing runs before the overlay is attached, so a TextField displays its
                    // caller-set text as soon as it appears.
                    for (int i = 0; i < components.size(); i++)
                        components.elementAt(i).showing();
                }
                // The focused view is remembered so that hide can hand the keys back to it.
                previousFocus = activity.getWindow().getDecorView().findFocus();
                activity.addContentView(overlay, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // The first control that takes the focus gets it, so keys go to the form.
                synchronized (components) {
                    for (int i = 0; i < components.size(); i++) {
                        // A view that cannot take focus returns false, and the next control is
                        // tried.
                        if (components.elementAt(i).view.requestFocus())
                            break;
                    }
                }
            }
        });
    }

    private void hide() {
        final Activity activity = activity();
        // Cleared before posting, so pressed stops queuing at once and a show posted afterwards
        // makes this run return early.
        shown = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shown again before this ran.
                if (shown || overlay == null || overlay.getParent() == null)
                    return;
                // The soft keyboard a TextField may have opened is closed while the overlay is
                // still attached and its window token is valid.
                InputMethodManager input = (InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (input != null)
                    input.hideSoftInputFromWindow(overlay.getWindowToken(), 0);
                ((ViewGroup) overlay.getParent()).removeView(overlay);
                // The game's view takes the keys again.
                if (previousFocus != null)
                    previousFocus.requestFocus();
                previousFocus = null;
            }
        });
    }

    /**
     * Lays the controls out on a panel centred over a dimmed screen. Called on the UI thread.
     */
    private void build(Activity activity) {
        float density = activity.getResources().getDisplayMetrics().density;
        // 12 density-independent pixels: at a density of 2 the padding is 24 pixels.
        int pad = (int) (12 * density);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(pad, pad, pad, pad);
        panel.setBackgroundColor(Color.rgb(0x30, 0x30, 0x38));
        LinearLayout row = null;
        synchronized (components) {
            for (int i = 0; i < components.size(); i++) {
                Component c = components.elementAt(i);
                // Each view is made once and kept. On a rebuild it is first detached from the old
                // panel, since Android refuses to add a view that already has a parent.
                if (c.view == null)
                    c.view = c.createView(activity);
                else if (c.view.getParent() != null)
                    ((ViewGroup) c.view.getParent()).removeView(c.view);
                // Consecutive Buttons share one horizontal row, each with width 0 and weight 1, so
                // they split it evenly. Any other control ends the row, so the next Button starts
                // a new one.
                if (c instanceof Button) {
                    if (row == null) {
                        row = new LinearLayout(activity);
                        row.setOrientation(LinearLayout.HORIZONTAL);
                        panel.addView(row, new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                    row.addView(c.view, new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 1F));
                } else {
                    row = null;
                    panel.addView(c.view, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
            // Cleared inside the lock, so a later add sets it again and its control is laid out at
            // the next showing.
            rebuild = false;
        }
        FrameLayout root = new FrameLayout(activity);
        // 0x80000000 is black at half alpha, the dimming laid over the game.
        root.setBackgroundColor(0x80000000);
        // Touches outside the panel stop here instead of reaching the game.
        root.setClickable(true);
        root.setFocusable(false);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        // The panel is centred and kept 24 dp from each side, which is 48 pixels at density 2.
        lp.leftMargin = lp.rightMargin = (int) (24 * density);
        root.addView(panel, lp);
        overlay = root;
    }

    private static Activity activity() {
        // The activity is fetched from the application singleton on every call, so the form always
        // uses the current activity.
        Activity activity = IApplication.getInstance().getActivity();
        if (activity == null)
            throw new IllegalStateException("no activity to show the form on");
        return activity;
    }

    /** Action given to onAction for a button press. */
    private static final int ACTION_PRESSED = 1;

    /**
     * Controls in the order added, which is both the layout order and the order in which focus is
     * offered.
     */
    private final Vector<Component> components = new Vector<Component>();

    /** Presses made on the UI thread, waiting for process. */
    private final ConcurrentLinkedQueue<Component> pending = new ConcurrentLinkedQueue<Component>();

    /** Whether the form is meant to be on screen; the overlay follows it on the UI thread. */
    private volatile boolean shown;

    /** Set when controls were added after the overlay was made. */
    private volatile boolean rebuild;

    /** The dimmed layer holding the panel; made and touched on the UI thread only. */
    private View overlay;

    /** The view that had the focus before the form was shown. */
    private View previousFocus;

}
