/*
 * Subclasses write only the on-hooks, because the Task methods are final and just forward to them.
 * The default hooks return true, so an unchanged form finishes its setup, each frame and its
 * closing at once. The soft-key labels are kept in the inherited title and message fields, and
 * they reach GameView only under the condition checked in setLabels.
 */
package ralrarex.android.form;

import java.io.IOException;

import ralrarex.android.task.Task;
import ralrarex.android.task.TaskQueue;
import ralrarex.android.ui.GameView;
import ralrarex.android.ui.Graphics;

/**
 * A screen run by a FormLoop. The loop's task calls land on the hooks: update runs onInit once,
 * step runs onTick each frame while the form is on top, draw runs onPaint, and cancel runs onExit
 * after the form is closed.
 */
public abstract class Form extends Task {

    public Form(int id) {
        super(id);
    }

    /**
     * 窗体初始化时调用
     *
     * @return true
     * @throws IOException
     */
    public boolean onInit() throws IOException {
        return true;
    }

    /**
     * 每帧执行的处理。返回true时本帧处理完成，画面随后绘制
     *
     * @throws IOException
     * @throws InterruptedException
     */
    public boolean onTick() throws IOException, InterruptedException {
        return true;
    }

    /**
     * 绘制窗体
     *
     * @param g
     */
    public void onPaint(Graphics g) {
    }

    /**
     * 窗体关闭时调用
     *
     * @return true
     */
    public boolean onExit() {
        return true;
    }

    /**
     * 读取设定值。没有设定项的窗体返回0
     *
     * @param id 设定 ID
     * @param value
     */
    public int getSetting(int id, int value) {
        return 0;
    }

    /**
     * 写入设定值。没有设定项的窗体忽略
     *
     * @param id 设定 ID
     * @param value 新值
     */
    public void setSetting(int id, int value) {
    }

    /**
     * 设置左右软键标签
     *
     * @param left
     * @param right
     */
    public void setLabels(String left, String right) {
        // Kept even before the form is shown: the loop hands title and message to the view
        // whenever this form comes on top.
        title = left == null ? "" : left;
        // A null label becomes an empty string, so the view never receives null.
        message = right == null ? "" : right;
        // Only the form on top of an active queue pushes its labels now; a form lower down keeps
        // them until the loop shows it.
        if (queue != null && TaskQueue.isActive(this) && queue.top() == this)
            GameView.getInstance().setTitle(title, message);
    }

    /**
     * These four overrides are final, so a subclass cannot step around its on-hooks.
     */
    @Override
    public final boolean update() throws IOException {
        return onInit();
    }

    @Override
    public final boolean step() throws IOException, InterruptedException {
        return onTick();
    }

    @Override
    public final void draw(Graphics g) {
        onPaint(g);
    }

    @Override
    public final boolean cancel() {
        return onExit();
    }

}
