package app.form;

import java.io.IOException;

import effects.Cursor;
import effects.Icons;
import effects.Layers;
import effects.Renderer;
import game.GameController;
import ralrarex.android.form.Form;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.SoundManager;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.Bits;
import ralrarex.android.util.Localization;
import ralrarex.android.util.StringUtil;

/**
 * 所有窗体的父类，提供通用面板布局、设定读写与数值格式化
 * Base UI form: shared panel layout, settings access and number formatting.
 */
public class BaseForm extends Form {
  // 全局单例引用 Global singletons
  protected IApplication app;
  protected GameController data;
  protected UiManager ui;
  protected FrameLoop loop;

  protected Icons screen;
  protected Cursor cursor;

  // 状态与计数器 State and counters
  protected int selected;
  protected int counter;
  protected int tickCount;
  protected int drawCount;
  protected Avatar dialog;

  /** 面板布局坐标缓存 Cached panel layout coordinates (12 values) */
  private int[] layout;

  /**
   * Child classes call this with their form ID.
   * @param stateId 窗体 ID (form identifier)
   */
  protected BaseForm(int stateId) {
    super(stateId);
  }

  // 千位分隔格式化 Formats with thousands separators
  private static String formatNumber(long n) {
    boolean neg = n < 0;
    String s = String.valueOf(Math.abs(n));
    String result = "";
    int digits = 0;
    // Digits are walked from the right, with a comma added before every third one: 1234567 gives
    // "1,234,567", and -1234 gives "-1,234".
    for (int i = s.length() - 1; i >= 0; i--) {
      if (digits > 0 && digits % 3 == 0)
        result = "," + result;
      result = s.charAt(i) + result;
      digits++;
    }
    if (neg)
      result = "-" + result;
    return result;
  }

  /**
   * 获取键对应的本地化字符串
   * Gets the localized string for the key.
   * @param key 本地化键 (i18n translation key)
   * @return 本地化字符串 (localized string)
   */
  public static String translate(String key) {
    return Localization.getString(key);
  }
  
  /**
   * 格式化金额。货币设定开启且单位不是「万円」「万」「円」时除以 100
   * Formats a money amount; with the currency setting on, amounts in other units are divided by 100.
   */
  public static String formatMoney(String label, long value) {
    // This is the same value that setSetting writes under ID 0xA0000.
    boolean isMult = GameController.getInstance().systemData.values[14] == 1;
    // For 万円, 万 and 円 every branch prints the value unscaled. The label itself is never printed,
    // and the suffix is always "Ｇ".
    if (label.equals("万円") || label.equals("万")) {
      if (isMult)
        return formatNumber(value) + "Ｇ";
      else if (!Localization.isJapanese())
        return formatNumber(value) + "Ｇ";
    } else if (label.equals("円")) {
      if (isMult)
        return formatNumber(value) + "Ｇ";
      else if (!Localization.isJapanese())
        return formatNumber(value) + "Ｇ";
    }
    // Other labels are divided by 100 only with the setting on, using integer division: 12345
    // gives "123Ｇ".
    if (isMult)
      return formatNumber(value / 100L) + "Ｇ";
    return formatNumber(value) + "Ｇ";
  }
  /**
   * 格式化数量。非日语时「万」单位转换为乘十后的 "k"
   * Formats a quantity; outside Japanese, a 万 unit becomes value * 10 with "k".
   */
  public static String formatValue(String unit, long value) {
    // In Japanese the digits are followed by the unit as given.
    if (Localization.isJapanese())
      return formatNumber(value) + unit;
    // A 万 unit becomes thousands: 12 gives "120k". Other units are dropped outside Japanese.
    if (unit.contains("万"))
      return formatNumber(value * 10L) + "k";
    return String.valueOf(formatNumber(value));
  }

 /**
  * 取本地化字符串并填入参数
  * Translates the key and formats the result with the parameter.
  * @param key i18n key
  * @param param Parameter per localized format specifier
  * @return 格式化后的字符串 (formatted translation)
  */
  public static String translateWith(String key, String param) {
    return StringUtil.format(Localization.getString(key), param);
  }

  /**
   * Combines a key (upper bits) with the low 16 bits of a value.
   * @param mainKey (primary configuration key)
   * @param value (bit representation)
   * @return integer composite of both registers
   */
  public static int packFlags(int mainKey, int value) {
    // The short cast and the 0xFFFF mask keep only the low 16 bits without sign extension.
    // packFlags(0x80000, 3) is 0x80003, and packFlags(0x80000, -1) is 0x8FFFF. Any low bits set in
    // mainKey merge into the value.
    return (short) value & 0xFFFF | mainKey;
  }

  /**
   * Detects if the engine is operating with native Japanese translations.
   */
  protected static boolean isLocalized() {
    return Localization.isJapanese();
  }

  /**
   * 读取设定值。ID 的高 16 位选择设定项
   * Returns the stored value of a setting; the upper 16 bits of the ID select it.
   * @param id 设定 ID
   * @param value 未使用 (unused)
   */
  @Override
  public int getSetting(int id, int value) {
    int result = 0;
    // The low 16 bits are ignored, and unknown keys return 0. onInit must have run first, because
    // data is set there.
    switch (id & 0xFFFF0000) {
      case 0x60000:
        result = data.saveData.values[12];
        break;
      case 0x70000:
        result = data.saveData.values[13];
        break;
      case 0x80000:
        result = data.systemData.values[3];
        break;
      case 0x90000:
        result = data.systemData.values[4];
        break;
      case 0xA0000:
        result = data.systemData.values[14];
        break;
      case 0xB0000:
        result = data.systemData.values[13];
        break;
    }
    return result;
  }

  /**
   * 绘制窗体，基类只累计绘制次数
   * Paints the form; the base only counts painted frames.
   * @param g 图形上下文
   */
  @Override
  public void onPaint(Graphics g) {
    // Wraps to 0 before Integer.MAX_VALUE, so the count stays non-negative.
    drawCount = (drawCount + 1) % Integer.MAX_VALUE;
  }

  /**
   * 窗体初始化：取得全局单例并绑定画面层
   * Executed when this form is set up. Fetches the global singletons and binds the screen layer.
   * @return true
   * @throws IOException on resource errors
   */
  @Override
  public boolean onInit() throws IOException {
    // getSetting, setSetting and layoutPanel all rely on these fields, so onInit must run before
    // them.
    this.app = IApplication.getInstance();
    this.data = GameController.getInstance();
    this.ui = UiManager.getInstance();
    this.loop = FrameLoop.getInstance();
    this.screen = Layers.screen;
    this.cursor = Layers.cursor;
    this.selected = -1;

    this.ui.resetKeys();
    Renderer.getInstance().setTarget(screen);
    return true;
  }

  /**
   * 启动对话窗组件
   * Launches a dialog overlay.
   * @param text Text description parameter
   * @param choices Choices parameter
   * @return Result of {@link #checkDialog(Avatar)}
   */
  protected final boolean openDialog(String text, String choices) {
    this.dialog = Avatar.create(text, choices);
    return checkDialog(this.dialog);
  }

  /**
   * Checks a dialog. Returns true by default.
   * @param dialog 要检查的对话窗
   * @return 验证结果
   */
  public boolean checkDialog(Avatar dialog) {
    return true;
  }

  /**
   * 绘制带标题的面板并返回其中各区域的坐标
   * Draws a titled panel and returns coordinates for elements inside it.
   * @param g 图形上下文
   * @param width 面板宽度
   * @param height 面板高度
   * @param text 标题
   * @param sideInset 左右内边距
   * @param topInset 上内边距
   * @param bottomInset 下内边距
   * @return 布局坐标数组
   */
  protected final int[] layoutPanel(Graphics g, int width, int height, String text, int sideInset, int topInset, int bottomInset) {
    // One array is reused for every call, so the values returned by one call are overwritten by
    // the next.
    if (this.layout == null) {
      this.layout = new int[12];
    }
    int offsetY = 0;
    // If the panel plus 22 px runs past the screen bottom, it is shifted up by the overflow. With
    // originY 0, height 230 and screen 240, the total is 252, giving offsetY -12.
    int totalHeight = g.getOriginY() + height + 16 + 6;
    if (totalHeight > this.screen.getHeight()) {
      offsetY = this.screen.getHeight() - totalHeight;
    }
    this.data.drawTitledBox(g, width, height, offsetY, text);
    if (GameController.isActiveForm(this)) {
      this.counter = (this.counter + 1) % Integer.MAX_VALUE;
    }
    
    // The panel is centred on 120, and its area starts 16 px below the top. With width 200, height
    // 170 and no offset: top 51, left 20, right 220, bottom 205, width 201, height 155. The +1
    // counts both edges.
    this.layout[0] = 120 - height / 2 + 16 + offsetY;
    this.layout[3] = 120 - width / 2;
    this.layout[1] = this.layout[3] + width;
    this.layout[2] = this.layout[0] + height - 16;
    this.layout[4] = this.layout[1] - this.layout[3] + 1;
    this.layout[5] = this.layout[2] - this.layout[0] + 1;
    // sideInset insets both sides, topInset insets the top, and bottomInset insets the bottom. Indices 6-9
    // are the inner top, right, bottom and left, and 10-11 the inner size.
    this.layout[9] = this.layout[3] + sideInset;
    this.layout[7] = this.layout[1] - sideInset;
    this.layout[6] = this.layout[0] + topInset;
    this.layout[8] = this.layout[2] - bottomInset;
    this.layout[10] = this.layout[7] - this.layout[9] + 1;
    this.layout[11] = this.layout[8] - this.layout[6] + 1;
    
    if (Bits.has(4, 4))
      this.data.drawFrame(g, this.layout[9], this.layout[6], this.layout[7], this.layout[8]);
    
    return this.layout;
  }

  /**
   * 写入设定值。ID 的高 16 位选择设定项
   * Updates a setting; the upper 16 bits of the ID select it.
   * @param id 设定 ID
   * @param value 新值 (new value)
   */
  @Override
  public void setSetting(int id, int value) {
    SoundManager s = SoundManager.getInstance();
    
    switch (id & 0xFFFF0000) {
      case 0x10000:
        // The new value is used as a bit position, not stored.
        this.ui.setFlags(1 << value);
        break;
      case 0x60000:
        this.data.saveData.values[12] = value;
        this.ui.setEnabled(value == 1);
        this.data.mapManager.refresh();
        this.loop.refresh();
        break;
      case 0x70000:
        this.data.saveData.values[13] = value;
        break;
      // 音量：存储的等级乘以 51 Volume: the stored level is scaled by 51
      case 0x80000:
        // Only a changed level is applied. Level 5 gives 255, and level 0 also mutes the channel.
        if (this.data.systemData.values[3] != value) {
          this.data.systemData.values[3] = value;
          s.setVolume(0, this.data.systemData.values[3] * 51);
          s.setMuted(0, this.data.systemData.values[3] == 0);
          s.apply();
        }
        break;
      case 0x90000:
        if (this.data.systemData.values[4] != value) {
          this.data.systemData.values[4] = value;
          s.setVolume(1, this.data.systemData.values[4] * 51);
          s.setMuted(1, this.data.systemData.values[4] == 0);
          s.apply();
          // After a change on channel 1, menu sound 12 plays at the new level.
          s.play(this.data.menu.soundIds[12]);
        }
        break;
      case 0xA0000:
        this.data.systemData.values[14] = value;
        // These map caches are set to -1 so that values computed under the old currency setting
        // are not reused.
        this.data.mapManager.cachedIndex = -1;
        this.data.mapManager.cachedLeft = -1;
        this.data.mapManager.cachedTop = -1;
        this.data.mapManager.cachedAmount = -1L;
        this.data.mapManager.cachedWidth = -1;
        this.loop.refresh();
        break;
      case 0xB0000:
        this.data.systemData.values[13] = value;
        // Only -1 is passed through to applyMode; any other value restores the app's default mode.
        if (value == -1) {
          this.app.applyMode(-1);
        } else {
          this.app.applyMode(this.app.getDefaultMode());
        }
        this.data.mapManager.refresh();
        this.loop.refresh();
        // The view may be null here; it is invalidated only when present.
        if (this.ui.getView() != null)
          this.ui.getView().invalidate(true);
        break;
    }
  }

  /**
   * 每帧逻辑处理，基类只累计次数
   * Base tick processing; the base only counts ticks.
   * @return true
   * @throws IOException on resource errors
   * @throws InterruptedException 线程被中断时
   */
  @Override
  public boolean onTick() throws IOException, InterruptedException {
    this.tickCount = (this.tickCount + 1) % Integer.MAX_VALUE;
    return true;
  }

  /**
   * 窗体退出时调用，重新绑定画面层
   * Executed when this form is left. Re-binds the screen layer to the renderer.
   * @return true
   */
  @Override
  public boolean onExit() {
    Renderer.getInstance().setTarget(this.screen);
    return true;
  }

  /**
   * Checks whether this form is the current form and the application is active.
   * @return true when active
   */
  protected final boolean isOwnerActive() {
    return (this == FrameLoop.getInstance().getCurrentForm() && this.app.isActive());
  }

}
