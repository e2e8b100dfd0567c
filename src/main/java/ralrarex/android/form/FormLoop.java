/*
 * Gives TaskQueue's stack operations form names and runs one frame through process(). An
 * IOException from process() is turned into an UncheckedIOException, and an InterruptedException
 * restores the thread's interrupt flag. onTaskStart watches for a change of the top form: on each
 * change it clears the keys waiting in UiManager and then calls onStateChange. keepRunning and
 * restart read and clear the inherited exiting flag, which lets a waiting form leave onTick while
 * the loop shuts down.
 */
package ralrarex.android.form;

import java.io.IOException;
import java.io.UncheckedIOException;

import ralrarex.android.task.Task;
import ralrarex.android.task.TaskQueue;
import ralrarex.android.ui.UiManager;

/**
 * A TaskQueue of forms. The top form is stepped each frame and the forms below it stay drawn as
 * background; onUpdate runs one frame.
 */
public class FormLoop extends TaskQueue {

    protected FormLoop() {
        super();
    }

    /**
     * 关闭全部窗体并换成指定窗体
     *
     * @param form
     */
    public void changeForm(Form form) {
        replaceAll(form);
    }

    /**
     * 在指定窗体之上显示窗体。after 不是本循环中的窗体（如 null）时放在栈顶
     *
     * @param after
     * @param form
     * @return true
     */
    public boolean showForm(Object after, Form form) {
        // A Form passed as Object still matches, since Form extends Task; anything else becomes
        // null.
        return pushAfter(after instanceof Task ? (Task) after : null, form);
    }

    /**
     * 关闭栈顶窗体，回到下面的窗体
     *
     * @return true
     */
    public boolean goBack() {
        return closeTop();
    }

    /**
     * 取得当前窗体。执行中的窗体优先，否则为栈顶窗体
     *
     * @return 没有窗体时为null
     */
    public Form getCurrentForm() {
        // changeForm and showForm only ever add Forms, so the cast holds for tasks added through
        // them.
        return (Form) getCurrent();
    }

    /**
     * 等待中的窗体从 onTick 返回此值。循环继续时为true，本帧结束并绘制；
     * 退出中为false
     *
     * @return
     */
    public boolean keepRunning() {
        return !exiting;
    }

    /**
     * 结束之后再次开始：活动在同一进程中重新启动时
     * Takes forms again after the game was ended (the activity started anew in the same process).
     */
    public void restart() {
        // Only the flag is cleared; the stack of forms is left as it is.
        exiting = false;
    }

    /**
     * 请求全部窗体重画
     */
    public void refresh() {
        invalidate();
    }

    /**
     * 处理一帧。主线程的循环调用
     */
    public void onUpdate() {
        onFrame();
    }

    /**
     * 执行一帧的处理，可以重载以控制帧率
     */
    protected void onFrame() {
        try {
            process();
        } catch (IOException e) {
            // Wrapped unchecked so onUpdate keeps a signature with no checked exceptions, and the
            // failure still reaches the caller's loop.
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // The frame is abandoned; the flag is kept for the thread running the loop.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 栈顶窗体改变时调用
     */
    protected void onStateChange() {
    }

    @Override
    protected void onTaskStart() {
        // Called each time the top form is about to be stepped; only a new top form counts.
        Task top = top();
        // The check compares references, so pushing the same form again is no change. lastTop
        // starts as null, so the first top form always counts.
        if (top != lastTop) {
            lastTop = top;
            // A press that closed the form above is not handed on to the form now on top.
            UiManager.getInstance().resetKeys();
            onStateChange();
        }
    }

    /** 上次 onStateChange 时的栈顶窗体 */
    private Task lastTop;

}
