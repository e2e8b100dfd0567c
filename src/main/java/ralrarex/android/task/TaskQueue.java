/*
 * Runs a stack of tasks, one piece of work per call to process(), and draws the scene. Each call
 * does at most one of these: cancel one closed task, initialise one new task, or step the top
 * task; it then returns false so the next call continues. Only when none of these applies does it
 * prepare, update and draw a frame, then move the top task back to AWAIT. A top task therefore
 * steps until step() returns true, rests as SLEEPING for one drawn frame, and resumes. push, close
 * and replaceAll only change states, and process() does the actual cancelling and removal. A
 * separate thread may draw head and the overlay through run().
 */
package ralrarex.android.task;

import android.app.KeyguardManager;

import java.io.IOException;
import java.util.Vector;

import ralrarex.android.scene.Scene;
import ralrarex.android.scene.SceneObject;
import ralrarex.android.ui.FrameTimer;
import ralrarex.android.ui.GameView;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.MessageDialog;
import ralrarex.android.util.ObjectList;

/**
 * 任务队列。该类管理多个任务，并控制其执行。
 */
public class TaskQueue implements Runnable {

    /**
     * Resets origin and graphics state before the overlay draws, and swallows its exceptions so a
     * failing overlay does not stop the frame.
     */
    private void drawOverlay(Graphics canvas) {
        canvas.setOrigin(0, 0);
        canvas.reset();
        try {
            overlay.draw(canvas);
        } catch (Exception e) {
        }
    }

    protected TaskQueue() {
        list = new ObjectList();
        stopped = false;
        dirty = true;
        skipFrame = false;
        needsRefresh = true;
    }

    /**
     * Only a closed task counts as inactive; a task that was never pushed still has state 0 and
     * counts as active.
     */
    public static boolean isActive(Task t) {
        return t.state != Task.STATE_CLOSED;
    }

    /**
     * 渲染全部任务栈,只渲染栈顶的，其他任务作为背景处理
     *
     * @param canvas
     */
    public final void draw(Graphics canvas) {
        try {
            for (int i = 0; i < list.size; i++) {
                Task task = (Task) list.items[i];
                // 非脏时只绘制栈顶任务
                if (!dirty && i != list.size - 1) {
                    continue;
                }
                try {
                    current = task;
                    if (task.state != Task.STATE_INITED
                            && task.state != Task.STATE_CLOSED) {
                        task.draw(canvas);
                    }
                } finally {
                    current = null;
                }
            }
        } catch (Exception e) {
        }

        // Cleared even when a task's draw threw and cut the pass short.
        dirty = false;

    }

    /**
     * 关闭全部任务并换成指定任务
     *
     * @param t
     * @return
     */
    public final boolean replaceAll(Task t) {
        if (!exiting) {
            // A task already in the stack is lifted to the top with its current state kept. A new
            // one goes through pushAfter and starts as INITED.
            int index = list.indexOf(t);
            if (index != -1) {
                list.removeAt(index);
            }
            // The other tasks are only marked closed; process() cancels and removes them one per
            // call.
            for (int i = 0; i < list.size; i++)
                ((Task) list.items[i]).state = Task.STATE_CLOSED;
            if (index == -1)
                pushAfter(null, t);
            else {
                list.add(t);
                GameView.getInstance().setTitle(t.title, t.message);
            }
        }
        return true;
    }

    /**
     * 入栈（挂在另外一个任务后）
     *
     * @param old
     * @param t
     * @return
     */
    public final boolean pushAfter(Task old, Task t) {
        // Ignored once exiting is set by a confirmed quit.
        if (!exiting) {
            int index = list.indexOf(t);
            if (index != -1) {
                list.removeAt(index);
            }
            int oldindex = -1;
            // old is only an anchor when it is active and in the stack; otherwise t goes on top.
            if (old != null && old.state != Task.STATE_INITED
                    && old.state != Task.STATE_CLOSED)
                oldindex = list.indexOf(old);
            // Only a task new to the stack is reset to INITED, so a moved task keeps its progress.
            if (index == -1) {
                t.state = Task.STATE_INITED;
            }
            if (oldindex == -1) {
                list.add(t);
            } else {
                list.insert(t, oldindex + 1);
            }
            dirty = true;
            // Titles are cleared first when the stack holds only t or its bottom is closed. The
            // top task's title is then shown, and that top may not be t when t was inserted lower
            // down.
            if (list.size == 1
                    || ((Task) list.items[0]).state == Task.STATE_CLOSED)
                GameView.getInstance().setTitle("", "");
            Task top = top();
            GameView.getInstance().setTitle(top.title, top.message);
            t.queue = this;
        }
        return true;
    }

    /**
     * 取得指定位置的任务
     *
     * @param _index
     * @return
     */
    public final Task get(int _index) {
        return (Task) list.items[_index];
    }

    /**
     * 请求停止任务队列
     */
    public void requestStop() {
        // The scene is updated and synced at once. The next process() call only clears this flag
        // and returns false.
        stopped = true;
        GameView canvas = GameView.getInstance();
        Scene scene = canvas.getScene();
        if (scene != null)
            scene.update();
        canvas.sync();
    }

    /**
     * 入栈（直接挂在栈顶）
     *
     * @param t
     * @return
     */
    public final boolean push(Task t) {
        return pushAfter(null, t);
    }

    /**
     * 可以重载，用于任务启动时的额外处理
     */
    protected void onTaskStart() {
    }

    /**
     * 关闭任务（为null时关闭栈顶任务）
     */
    public final boolean close(Task task) {
        // A null task means the top one. Marking it closed is all that happens here, and it stays
        // in the list until process() cancels it.
        if (list.size != 0) {
            if (task == null)
                task = (Task) list.last();
            task.state = Task.STATE_CLOSED;
            dirty = true;
            if (list.size > 1) {
                GameView canvas = GameView.getInstance();
                // The highest task still open gets its title shown again and, if it was SLEEPING,
                // goes back to AWAIT so it steps next frame.
                for (int i = list.size - 1; i >= 0; i--) {
                    Task top = (Task) list.items[i];
                    if (top.state != Task.STATE_CLOSED) {
                        canvas.setTitle(top.title, top.message);

                        if (top.state == Task.STATE_SLEEPING) {
                            top.state = Task.STATE_AWAIT;
                        }
                        break;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 可以重载此函数表示任务在轮询前的操作。
     */
    protected void prepareFrame() {
        GameView canvas = GameView.getInstance();

        // needsRefresh is set true again after every check, so the refresh is skipped only when
        // something clears the flag between frames.
        if (needsRefresh) {
            canvas.refresh();
        }
        needsRefresh = true;

        GameView.tick();

        canvas.update();
    }

    /**
     * 关闭栈顶任务
     *
     * @return
     */
    public final boolean closeTop() {
        return close(null);
    }

    /**
     * 主循环，处理一帧
     *
     * @throws IOException
     * @throws InterruptedException
     */
    public final boolean process() throws IOException,
            InterruptedException {
        GameView canvas = GameView.getInstance();
        IApplication activity = IApplication.getInstance();
        // An empty stack leaves nothing to run.
        if (list.size == 0)
            return true;
        if (activity.isQuitting()) {
            list.clear();
            return true;
        }

        FrameTimer frameTimer = FrameTimer.getInstance();
        // While the lock screen is up or the activity is inactive, the frame timer pauses and the
        // loop idles in 100 ms sleeps.
        boolean keyguardActive = ((KeyguardManager) activity
                .getSystemService("keyguard")).inKeyguardRestrictedInputMode();
        if (keyguardActive || !activity.isActive()) {
            frameTimer.pause();
            IApplication.sleep(100);
            return true;
        }

        // Without window focus the loop also idles, but the frame timer is not paused.
        if (!activity.hasWindowFocus()) {
            IApplication.sleep(100);
            return true;
        }

        frameTimer.resume();

        Scene scene = canvas.getScene();

        if (stopped) {
            Task task = top();
            try {
                current = task;
                stopped = false;
            } finally {
                current = null;
            }
            return false;
        }

        // 处理已关闭的任务
        for (int i = list.size - 1; i >= 0; i--) {
            Task t = (Task) list.items[i];
            if (t.state == Task.STATE_CLOSED) {
                try {
                    current = t;
                    t.cancel();
                    if (t.state == Task.STATE_CLOSED)
                        list.removeAt(i);
                } finally {
                    current = null;
                }

                // Pending scene-object changes are applied before syncing, so the scene reflects
                // the task that was just cancelled.
                if (scene != null) {
                    Vector sceneObjects = scene.getObjects();
                    for (int j = 0; j < sceneObjects.size(); j++) {
                        SceneObject sobj = (SceneObject) sceneObjects.elementAt(j);
                        if (sobj.isPending()) {
                            sobj.apply();
                        }
                    }
                }

                canvas.sync();
                return false;
            }
        }

        // 初始化新加入的任务
        for (int i = 0; i < list.size; i++) {
            Task t = (Task) list.items[i];
            if (t.state == Task.STATE_INITED) {
                activity.setReady(false);
                try {
                    current = t;
                    t.update();
                    // Moved to AWAIT only if update() left the state unchanged, so update() can
                    // set a state of its own.
                    if (t.state == Task.STATE_INITED)
                        t.state = Task.STATE_AWAIT;
                } finally {
                    activity.setReady(true);
                    current = null;
                }

                if (scene != null) {
                    Vector sceneObjects = scene.getObjects();
                    for (int j = 0; j < sceneObjects.size(); j++) {
                        SceneObject sobj = (SceneObject) sceneObjects.elementAt(j);
                        if (sobj.isPending()) {
                            sobj.apply();
                        }
                    }
                }

                canvas.sync();
                return false;
            }
        }

        if (head != null) {
            if (thread == null && head != null) {
                try {
                    head.cancel();
                } catch (Exception e) {
                }
            }
            head = null;
            if (head != null) {
                try {
                    head.update();
                } catch (Exception e) {
                }
            }
        }

        // 判断程序是否还在运行
        if (activity.isQuitting()) {
            list.clear();
            return true;
        }

        if (quitRequested) {
            // Answer yes ends the game. closeAll only marks tasks closed; later frames cancel and
            // remove them one at a time.
            MessageDialog dialog = new MessageDialog(MessageDialog.YES_NO, "\u786e\u8ba4");
            dialog.setMessage("\u7ed3\u675f\u6e38\u620f\u5417");
            int answer = dialog.showModal();
            quitRequested = false;
            if (answer == MessageDialog.BUTTON_YES) {
                exiting = true;
                closeAll();
                return true;
            }
        }

        // Events are flushed both before and after input processing.
        if (scene != null)
            scene.flushEvents();

        if (scene != null)
            scene.processInput();

        if (scene != null)
            scene.flushEvents();

        // 未暂停时执行栈顶任务
        if (!paused) {
            // Only the top task steps; every task below it has its wait count reset.
            for (int i = 0; i < list.size - 1; i++) {
                Task t = (Task) list.items[i];
                t.waitCount = 0;
            }
            Task t = (Task) list.last();
            // Entering PROCESSING calls onTaskStart once per AWAIT-to-PROCESSING change.
            if (t.state == Task.STATE_AWAIT) {
                onTaskStart();
                t.state = Task.STATE_PROCESSING;
            }
            if (t.state == Task.STATE_PROCESSING) {
                try {
                    current = t;
                    // true from step() ends the task's work for this frame unless step() changed
                    // the state itself. Either way the call returns before drawing, so frames are
                    // drawn only while the top task is not PROCESSING.
                    if (t.step()) {
                        if (t.state == Task.STATE_PROCESSING)
                            t.state = Task.STATE_SLEEPING;
                    }
                } finally {
                    current = null;
                }
                t.waitCount++;
                return false;
            }
        }

        // 此处可以重载执行其他动作
        prepareFrame();
        if (scene != null) {
            scene.flushEvents();
        }

        if (scene != null) {
            scene.update();
        }

        // 绘制画面
        if (!skipFrame) {
            if (scene != null) {
                scene.beginFrame();
            }

            long startTime = System.currentTimeMillis();

            Graphics g = canvas.beginDraw();

            if (g != null) {
                // A pending requestRedraw makes the next TaskQueue.draw pass redraw the whole
                // stack.
                if (redrawNeeded) {
                    dirty = true;
                    redrawNeeded = false;
                }
                if (scene != null) {
                    scene.drawBack(g);
                }

                if (scene != null) {
                    scene.drawMain(g);
                }

                if (overlay != null) {
                    drawOverlay(g);
                }

                if (scene != null) {
                    scene.drawFront(g);
                }

                if (scene != null) {
                    scene.drawTop(g);
                }

                canvas.endDraw();

                // 绘制时间在100ms以上视为慢帧
                long endTime = System.currentTimeMillis();
                long frameDuration = endTime - startTime;

                // Any frame under 100 ms resets gcCount, which brings back the short 4-second
                // interval.
                if (frameDuration < 100) {
                    gcCount = 0;
                }

                long timeBetweenGcRuns = 4000;
                if (gcCount >= 2)
                    timeBetweenGcRuns = 60000;

                // 距上次GC超过间隔时间时进行检查
                if ((endTime - lastGcTime) > timeBetweenGcRuns) {

                    // 连续3次慢帧时释放绘图缓存并GC
                    if (frameDuration >= 100) {

                        slowFrames++;

                        if (slowFrames >= 3) {
                            try {
                                canvas.setDrawingCacheEnabled(false);
                                canvas.setDrawingCacheEnabled(true);
                                canvas.buildDrawingCache();
                                canvas.destroyDrawingCache();
                                canvas.setDrawingCacheEnabled(false);
                                System.gc();
                                Thread.sleep(50);
                                Thread.yield();
                            } catch (Exception e) {
                            }
                            lastGcTime = endTime;
                            gcCount++;
                            slowFrames = 0;
                        }
                    } else {
                        slowFrames = 0;
                    }
                }
            }
        }

        // After a drawn frame the top task returns to AWAIT, so a SLEEPING task steps again on the
        // next call.
        Task t = (Task) list.last();
        if (t.state != Task.STATE_INITED
                && t.state != Task.STATE_CLOSED) {
            t.state = Task.STATE_AWAIT;
        }

        skipFrame = false;

        if (activity.isQuitting()) {
            list.clear();
        }

        if (scene != null)
            scene.flushEvents();

        return true;

    }

    /**
     * 添加dirty标记，需要重画
     */
    public final void invalidate() {
        dirty = true;
    }

    /**
     * 返回栈中Task的数量
     *
     * @return
     */
    public final int size() {
        return list.size;
    }

    /**
     * 获取栈顶的任务
     *
     * @return
     */
    public final Task top() {
        if (list.size == 0)
            return null;
        else
            return (Task) list.last();
    }

    /**
     * 关闭全部任务
     *
     * @return
     */
    public final boolean closeAll() {
        // Only marks every task closed. process() then cancels and removes them one per call.
        for (int i = 0; i < list.size; i++) {
            ((Task) list.items[i]).state = Task.STATE_CLOSED;
        }
        return true;
    }

    /**
     * 取得当前任务。执行中的任务优先，否则为栈顶任务。
     */
    public final Task getCurrent() {
        // While the queue is calling into a task that task is returned, even when it is not the
        // top.
        if (current != null)
            return current;
        return top();
    }

    /**
     * 向任务队列传递请求退出程序
     */
    public final void requestQuit() {
        quitRequested = true;
    }

    /**
     * 返回任务队列是否传递了退出程序请求
     *
     * @return
     */
    public final boolean isQuitRequested() {
        return quitRequested;
    }

    /**
     * 返回是否暂停
     *
     * @return
     */
    public final boolean isPaused() {
        return paused;
    }

    /**
     * 请求下次绘制时全部重画
     */
    public final void requestRedraw() {
        redrawNeeded = true;
    }

    // 任务堆栈
    protected ObjectList list;

    /** 停止请求标记 */
    protected boolean stopped;

    /** 画面是否为脏,脏了需要重画 */
    protected boolean dirty;

    /** 跳帧处理 */
    protected boolean skipFrame;

    /** 是否需要刷新画面信息 */
    protected boolean needsRefresh;

    /** 当前正在执行的任务 */
    protected Task current;

    /** 退出请求标记 */
    protected boolean quitRequested;

    /** 游戏退出标记 */
    protected boolean exiting;

    /** 暂停标记 */
    protected boolean paused;

    /** 在绘制线程中执行的任务 */
    protected volatile Task head;

    /** 画面上盖任务 */
    protected Task overlay;

    /** 绘制线程 */
    protected volatile Thread thread;

    /** 用于画面处理的一系列标记 */
    protected int slowFrames;
    /**
     * End time of the frame that last triggered a drawing-cache flush and GC.
     */
    protected long lastGcTime;
    /**
     * Number of cleanups since the last frame under 100 ms. At 2 or more the interval between
     * checks rises to 60 s.
     */
    protected int gcCount;

    /** 一些UI控制标记 */
    protected boolean redrawNeeded;

    /**
     * 绘制线程的主循环.
     */
    @Override
    public void run() {
        // Draws head and the overlay every 50 ms until head becomes null. The head captured at
        // start is then cancelled and thread cleared; all exceptions are ignored, and a frame
        // whose drawing fails is still ended and followed by the wait.
        Task t = head;
        while (head != null) {
            try {
                GameView canvas = GameView.getInstance();
                Graphics g = canvas.beginDraw();
                try {
                    head.draw(g);
                    if (overlay != null) {
                        drawOverlay(g);
                    }
                } finally {
                    canvas.endDraw();
                    Thread.sleep(50);
                }
            } catch (Exception e) {
            }
        }
        if (t != null)
            try {
                t.cancel();
            } catch (Exception e) {
            }
        thread = null;
    }

}
