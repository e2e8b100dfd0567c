/*
 * Asks the user a question through a dialog that is built and shown on the UI thread. show returns
 * without waiting, while showModal blocks a worker thread until a button or a dismissal supplies
 * the answer. Both go through post, which schedules build on the activity, and the button and
 * dismiss listeners then call answer. For show the answer slot is null, so answer only reopens the
 * one-box gate held in the static open flag. For showModal a one-element array carries the answer
 * and is also the lock the waiting thread sleeps on.
 */
package ralrarex.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

/**
 * A message box shown as an Android AlertDialog over the activity. The type picks the buttons:
 * INFO, WARNING and ERROR have OK, YES_NO has yes and no, YES_NO_CANCEL all three. The answer is
 * a BUTTON_* value; closing the box with the back key answers OK, NO or CANCEL by type.
 */
public final class MessageDialog {

    /** 类型 */
    public static final int INFO = 0;
    public static final int WARNING = 1;
    public static final int ERROR = 2;
    public static final int YES_NO = 3;
    public static final int YES_NO_CANCEL = 4;

    /** 回答 */
    public static final int BUTTON_OK = 1;
    public static final int BUTTON_CANCEL = 2;
    public static final int BUTTON_YES = 4;
    public static final int BUTTON_NO = 8;

    public MessageDialog(int type, String title) {
        this.type = type;
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Shows the box and returns at once. While one box shown this way is open, further ones are
     * not shown, so a caller repeating show every frame opens one box.
     */
    public void show() {
        // The check and the set happen under one lock, so two threads calling show at once cannot
        // both pass the gate.
        synchronized (MessageDialog.class) {
            if (open)
                return;
            open = true;
        }
        // With no activity nothing will ever call answer, so the gate is reopened here; otherwise
        // no later box could be shown.
        if (!post(null)) {
            synchronized (MessageDialog.class) {
                open = false;
            }
        }
    }

    /**
     * Shows the box and waits for the answer. Must not be called on the UI thread. With no
     * activity to show it on, or when the wait is interrupted, the answer is the one for closing
     * the box.
     */
    public int showModal() {
        // The wait below would stop the UI thread from running the posted dialog, so the answer
        // could never arrive.
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("showModal would block the UI thread");
        // 0 means no answer yet. Every BUTTON_* value is non-zero, which lets the loop below use 0
        // as its sentinel.
        int[] answer = new int[1];
        if (!post(answer))
            return closedAnswer();
        synchronized (answer) {
            try {
                // The test is repeated after each wake, so a spurious wakeup does no harm, and
                // neither does an answer recorded before the wait starts: that value is already
                // non-zero, so wait is skipped.
                while (answer[0] == 0)
                    answer.wait();
            } catch (InterruptedException e) {
                // The interrupt flag is set again so the caller still sees it after the box is
                // given up.
                Thread.currentThread().interrupt();
                return closedAnswer();
            }
            return answer[0];
        }
    }

    /**
     * Builds and shows the box on the UI thread. answer (null for show) receives the answer.
     */
    private boolean post(final int[] answer) {
        final Activity activity = IApplication.getInstance().getActivity();
        if (activity == null || activity.isFinishing())
            return false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    build(activity, answer).show();
                } catch (RuntimeException e) {
                    // The window is gone (the activity finished meanwhile).
                    answer(answer, closedAnswer());
                }
            }
        });
        return true;
    }

    @SuppressWarnings("deprecation")
    private AlertDialog build(Activity activity, final int[] answer) {
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle(title);
        b.setMessage(message);
        b.setIcon(type == WARNING || type == ERROR ? android.R.drawable.ic_dialog_alert
                : android.R.drawable.ic_dialog_info);
        // Cancelable lets the back key close the box, and the dismiss listener then supplies
        // closedAnswer.
        b.setCancelable(true);
        if (type == YES_NO || type == YES_NO_CANCEL) {
            b.setPositiveButton(android.R.string.yes, button(answer, BUTTON_YES));
            b.setNegativeButton(android.R.string.no, button(answer, BUTTON_NO));
            if (type == YES_NO_CANCEL)
                b.setNeutralButton(android.R.string.cancel, button(answer, BUTTON_CANCEL));
        } else {
            b.setPositiveButton(android.R.string.ok, button(answer, BUTTON_OK));
        }
        AlertDialog dialog = b.create();
        // Touches outside the box do not close it, so only the back key and the buttons can end
        // it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Runs after a button's listener, so only a box closed otherwise answers here.
                answer(answer, closedAnswer());
            }
        });
        return dialog;
    }

    private DialogInterface.OnClickListener button(final int[] answer, final int value) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                answer(answer, value);
            }
        };
    }

    /**
     * Records the first answer given and wakes the waiting thread; ends a show box's turn.
     */
    private void answer(int[] answer, int value) {
        if (answer == null) {
            synchronized (MessageDialog.class) {
                open = false;
            }
            return;
        }
        synchronized (answer) {
            // Only the first value sticks. For YES_NO, tapping yes records 4, and the 8 that
            // onDismiss passes afterwards is dropped.
            if (answer[0] == 0) {
                answer[0] = value;
                answer.notifyAll();
            }
        }
    }

    /**
     * The answer used when the box closes without a button: the single OK of INFO, WARNING and
     * ERROR, NO for YES_NO, and CANCEL for YES_NO_CANCEL.
     */
    private int closedAnswer() {
        if (type == YES_NO)
            return BUTTON_NO;
        if (type == YES_NO_CANCEL)
            return BUTTON_CANCEL;
        return BUTTON_OK;
    }

    /** 以 show 显示的对话框打开中 */
    private static boolean open;

    private final int type;
    private final String title;
    /**
     * Volatile because setMessage may run on a worker thread while build reads the message on the
     * UI thread.
     */
    private volatile String message = "";

}
