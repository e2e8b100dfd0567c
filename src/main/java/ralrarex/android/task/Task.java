/*
 * Defines the base for units of work kept on a TaskQueue stack. Subclasses supply update() for the
 * first run, step() for per-frame work, draw() and cancel(); the queue calls these and drives the
 * state field through the STATE_* values. close() and replaceWith() only forward to the owning
 * queue, so they do nothing until pushAfter has set queue.
 */
package ralrarex.android.task;

import java.io.IOException;

import ralrarex.android.scene.Renderable;
import ralrarex.android.ui.GameView;
import ralrarex.android.ui.Graphics;

public abstract class Task implements Renderable {

    /**
     * 任务的状态常量
     */
    /** 新加入、尚未初始化的任务 */
    public static final int STATE_INITED = 0;

    /** 等待执行的任务 */
    public static final int STATE_AWAIT = 1;

    /** 执行中的任务 */
    public static final int STATE_PROCESSING = 2;

    /** 本帧处理已完成的任务 */
    public static final int STATE_SLEEPING = 3;

    /** 已关闭的任务 */
    public static final int STATE_CLOSED = 4;

    public Task(int _id) {
        // Title and message start empty, and the queue shows them when this task reaches the top.
        title = "";
        message = "";
        id = _id;
    }

    /**
     * 任务初始化时调用。
     *
     * @throws IOException
     */
    public abstract boolean update() throws IOException;

    /**
     * 绘制任务
     *
     * @param g
     */
    public abstract void draw(Graphics g);

    /**
     * 每帧执行的处理。
     * 返回true时本帧处理完成
     *
     * @throws IOException
     * @throws InterruptedException
     */
    public abstract boolean step() throws IOException,
            InterruptedException;

    /**
     * 任务关闭时调用
     *
     */
    public abstract boolean cancel();

    /**
     * 设置任务标头和描述信息
     *
     * @param _title
     * @param _message
     */
    public final void setTitle(String _title, String _message) {
        // Ignored until the task is queued and not closed. Only then are the texts stored and
        // shown.
        if (queue != null && TaskQueue.isActive(this)) {
            title = _title;
            message = _message;
            GameView.getInstance().setTitle(_title, _message);
        }
    }

    /**
     * 获得任务标头信息
     *
     * @return
     */
    public final String getTitle() {
        return title;
    }

    /**
     * 关闭本任务
     *
     */
    public final boolean close() {
        // Only marks the task closed through the queue. The queue cancels and removes it on a
        // later frame.
        if (queue != null)
            queue.close(this);
        return true;
    }

    /**
     * 在本任务之后加入任务
     *
     * @param t
     * @return
     */
    public final boolean replaceWith(Task t) {
        // Inserts t directly after this task; this task itself stays in the stack.
        if (queue != null)
            queue.pushAfter(this, t);
        return true;
    }

    /**
     * 取得任务ID
     *
     * @return
     */
    public final int getId() {
        return id;
    }

    protected String title;

    protected String message;

    protected int id;

    /**
     * One of the STATE_* values, set by TaskQueue.
     */
    protected int state;

    /**
     * Reset to 0 for every non-top task on each unpaused frame, and raised by 1 after each step()
     * of the top task.
     */
    protected int waitCount;

    /**
     * Null until pushAfter adds the task to a queue.
     */
    protected TaskQueue queue;

}
