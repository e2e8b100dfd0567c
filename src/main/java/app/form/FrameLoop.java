package app.form;

import game.GameController;
import ralrarex.android.form.Form;
import ralrarex.android.form.FormLoop;
import ralrarex.android.ui.UiManager;

/**
 * 帧循环单例：控制目标帧率、统计实际 FPS，并驱动当前窗体的更新与绘制。
 * Manages the global frame loop, limits frame rate with sleep intervals
 * and calculates FPS statistics.
 *
 * <p><b>设计说明 / Design Note:</b></p>
 * <p>
 * 每帧先计算距离上次帧的时间差，若不足目标帧间隔（1000 / frameRate 毫秒）则循环
 * <code>Thread.sleep(0)</code> 并处理视图事件，直到间隔已满。
 * </p>
 */
public final class FrameLoop extends FormLoop {
  /** 单例实例 Singleton instance */
  private static FrameLoop instance = null;

  /** 上次帧的时间戳（毫秒）Timestamp of the last frame (ms) */
  private long lastFrameTime = System.currentTimeMillis();

  /** 帧计数器，到 Integer.MAX_VALUE 时回绕 Frame counter, wraps at Integer.MAX_VALUE */
  public int frameCount;

  /** 
   * 目标帧率（帧/秒）。内部存储为设定值加一，外部读取时减一
   * Target frame rate (frames per second), stored as the set value + 1.
   */
  private int frameRate = 21;

  /** 当前统计的实际帧率 Measured actual frame rate */
  private int measuredFps = 1;

  /** 当前一秒内的帧计数 Number of frames counted in the current second */
  private int framesThisSecond;

  /** 上一次记录 FPS 的时间戳（ms） Last timestamp when FPS was calculated */
  private long lastSecondTime;

  /** 
   * 状态 2 的剩余时间（毫秒）
   * Remaining time (ms) of state 2.
   */
  private int flashTimer;

  /** 
   * 轻量级状态机（0: 空闲, 1, 2）
   * Lightweight state machine (0: idle, 1, 2).
   */
  private int flashState;

  /** 
   * 上一次状态变迁时的窗体 ID
   * ID of the form seen at the previous state change.
   */
  private int prevFormId = -1;

  /** 上一次状态变迁时 Avatar 的 closeState  Avatar closeState at the previous state change */
  private int prevCloseState = -1;

  /** 上一次状态变迁时 Avatar 的 faceImage  Avatar faceImage at the previous state change */
  private int prevFaceImage;

  /** 绕过睡眠的高速标志 True if we bypass the sleep interval */
  private boolean fastMode;

  /**
   * 构造函数
   * Constructor. Protected; use {@link #getInstance()}.
   */
  protected FrameLoop() {
  }

  /**
   * 懒汉式单例存取。若未实例化则先生成
   * Returns the global singleton instance of the frame loop.
   * 
   * @return 全局唯一实例
   */
  public static FrameLoop getInstance() {
    // Created on the first call; every later call returns that same object.
    if (instance == null)
      instance = new FrameLoop();
    return instance;
  }

  /**
   * 设置目标帧率
   * Updates the desired frame rate target.
   * 
   * @param fps 目标帧率 (frames per second)
   */
  public final void setFrameRate(int fps) {
    // Stored one higher so that 1000 / frameRate cannot divide by zero for a rate of 0. The
    // default 21 means 20 fps with a 47 ms interval.
    this.frameRate = fps + 1;
  }

  /**
   * 逻辑更新
   * Frame update step; delegates to the base loop.
   */
  @Override
  public final void onUpdate() {
    super.onUpdate();
  }

  /**
   * 状态变迁时调用。在窗体 4 上，若 closeState 保持为 0 而 faceImage 改变则发出动作 5；
   * 从窗体 9 回到窗体 4 时记录动作时间。
   * Called on a state change. On form 4, issues action 5 when faceImage changed while
   * closeState stayed 0, and stamps overMapTime when coming from form 9.
   */
  @Override
  protected final void onStateChange() {
    super.onStateChange();
    Form form = getCurrentForm();
    if (form.getId() == 4) {
      // The cast assumes the form with ID 4 is an Avatar; any other form with that ID throws
      // ClassCastException.
      Avatar avatar = (Avatar) form;
      // Action 5 fires only when form 4 was also the form at the previous change, closeState is 0
      // now and was 0 then, and faceImage has moved.
      if (form.getId() == prevFormId && avatar.closeState == 0 && avatar.closeState == prevCloseState && avatar.faceImage != prevFaceImage)
        avatar.action = 5;
      if (prevFormId == 9 && avatar.closeState == 0)
        avatar.overMapTime = System.currentTimeMillis();
      // Recorded only while on form 4, so the next comparison sees the values from the last change
      // on form 4.
      prevCloseState = avatar.closeState;
      prevFaceImage = avatar.faceImage;
    }
    // Updated for every form, so prevFormId == 9 means the change just before this one happened on
    // form 9.
    prevFormId = form.getId();
  }

  /**
   * Runs one frame.
   * <br>Steps:
   * <ul>
   * <li>Wait until the target interval (1000/frameRate ms) since the last frame has passed,
   * processing view events while waiting (skipped in fast mode).</li>
   * <li>Update the measured FPS once per second.</li>
   * <li>Advance the state machine.</li>
   * <li>Run the base frame.</li>
   * </ul>
   */
  @Override
  protected final void onFrame() {
    GameController.getInstance();
    // Integer division: 21 gives 47 ms, and rates above 1001 give 0, so there is no wait.
    int targetDuration = 1000 / this.frameRate;

    // Fast mode skips the wait entirely and frames run as often as they are called.
    if (!this.fastMode) {
      // Any exception from sleeping or event handling ends the wait early, and the frame still
      // runs; an interrupt stays set for the thread running the loop.
      try {
        ralrarex.android.ui.GameView view = UiManager.getInstance().getView();
        // Wait until the target frame interval has passed
        while (System.currentTimeMillis() - lastFrameTime < targetDuration) {
          // A zero sleep only yields, so this is a busy wait that keeps view events flowing while
          // the interval runs out.
          Thread.sleep(0L);
          view.processEvents();
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    lastFrameTime = System.currentTimeMillis();

    long elapsed = System.currentTimeMillis() - lastFrameTime;
    if (elapsed < 0L) {
      elapsed = targetDuration;
    }

    // 每秒更新一次帧率 Update frame rate every second
    if (System.currentTimeMillis() - lastSecondTime >= 1000L) {
      // The frame that closes a second resets the count instead of adding to it.
      measuredFps = framesThisSecond;
      // Clamped so a second with no counted frames reports 1 fps, never 0.
      if (measuredFps <= 0)
        measuredFps = 1;
      framesThisSecond = 0;
      lastSecondTime = System.currentTimeMillis();
    } else {
      framesThisSecond++;
    }

    int curState = this.flashState;
    // State 1 toggles the flash once and moves to state 2. State 2 counts the timer down and
    // toggles the flash again at zero, so the flash is toggled twice in all.
    if (curState == 1) {
      UiManager.toggleFlash();
      this.flashState = 2;
    } else if (curState == 2) {
      flashTimer -= elapsed;
      if (flashTimer <= 0) {
        UiManager.toggleFlash();
        this.flashState = 0;
        flashTimer = 0;
      }
    }

    // Wraps to 0 after Integer.MAX_VALUE - 1, so the counter never goes negative.
    frameCount = (frameCount + 1) % Integer.MAX_VALUE;
    super.onFrame();
  }

  /**
   * 外界读取用 FPS，减一后的设定值
   * Returns the frame rate as it was set.
   * 
   * @return 当前目标帧率 (frames per second)
   */
  public final int getFrameRate() {
    // Undoes the +1 applied in setFrameRate.
    return this.frameRate - 1;
  }
}
