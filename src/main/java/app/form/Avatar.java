/*
 * Builds a message from a number and the fields its caller set, or takes text given to create,
 * then shows it four lines per page in a box at the bottom of the screen. The speaker's face or an
 * item icon sits to the left of the text. onInit composes the text and picks the face, and the
 * first onPaint wraps the text to the box. onTick turns the pages, closes the form and writes the
 * chosen soft key into answer. Callers must set the message fields before onInit, which reads them
 * once. The static helpers draw icons, faces, skill bars, captions and reputation tiers for the
 * list forms.
 */
package app.form;

import java.io.IOException;
import java.util.Vector;

import android.graphics.Matrix;

import app.map.Tenant;
import app.model.Campaign;
import app.model.Crop;
import app.model.Product;
import app.model.TenantData;
import app.model.Worker;
import game.GameController;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.ResourceSet;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.StringUtil;

/**
 * 消息窗体：在画面下方显示一段消息，玩家按键或点击后关闭
 * Message form (form ID 4): shows a message in a box at the bottom of the screen, page by page,
 * with the speaker's face when it has one, and closes on the player's key or tap. It also holds
 * the drawing helpers the lists share (icons, faces, skill bars, captions and colours).
 */
public final class Avatar extends BaseForm {
  /** 文字颜色 Text colour on panels */
  public static final int textColor = Graphics.rgb(64, 44, 24);
  /** 选中行的底色 Fill behind the selected row */
  public static final int highlightColor = Graphics.rgb(255, 214, 120);
  /** 不可用项目的文字颜色 Text colour of empty or unavailable entries */
  public static final int mutedColor = Graphics.rgb(150, 138, 118);

  /** 满级与强调的颜色 Colour of full skill bars and stressed captions */
  private static final int accentColor = Graphics.rgb(200, 90, 20);
  /**
   * Fill and border of the message box and of boxed captions.
   */
  private static final int panelColor = Graphics.rgb(243, 231, 200);
  private static final int borderColor = Graphics.rgb(90, 70, 40);

  /** 评价等级所需的爱心数 Hearts needed for reputation tiers 1, 2 and 3 */
  private static final int[] tierHearts = { 50, 200, 500 };

  // 消息框布局 Message box layout
  private static final int BOX_X = 6;
  /**
   * With BOX_X 6 the box spans x 6 to 233, and its top is six pixels plus BOX_H above the bottom
   * of the screen.
   */
  private static final int BOX_W = 228;
  private static final int BOX_H = 74;
  /**
   * A page is four lines of LINE_H. The first line starts 7 pixels under the box top, so the
   * fourth starts at 52 of the box's 74.
   */
  private static final int LINE_H = 15;
  private static final int LINES = 4;
  /**
   * Scale of the 16-pixel face, giving a 32-pixel square. textLeft moves the text right by 16 *
   * FACE_SIZE as well.
   */
  private static final int FACE_SIZE = 2;

  /** 动作 5：说话人滑入的帧数 Frames of the speaker sliding in (action 5) */
  private static final int SLIDE_FRAMES = 6;
  /** 从地图画面出现后不接受输入的时间 Input is ignored this long after coming over the map (ms) */
  private static final int INPUT_DELAY = 300;

  /** 消息编号（-1 为直接给出的文字）Message number given to the constructor, -1 for a given text */
  public int messageId;

  /** 0 显示中, 1 关闭中 0 while shown, 1 once answered and closing */
  public int closeState;
  /** 说话人的脸（unitSheet 的图像），没有时为 -1 The speaker's face (unitSheet image), -1 for none */
  public int faceImage = -1;
  /** 5 时说话人正在滑入 5 while the speaker slides in, 0 otherwise */
  public int action;
  /** 从地图画面出现的时刻 When the form came over the map screen (ms) */
  public long overMapTime;

  // 调用方在显示前设置的内容 What the callers set before it is shown
  /** 建成或职员房间的消息(70, 65)：房间 The room (messages 70 and 65) */
  public Tenant tenant;
  /** 房间种类 (70) The room type (70) */
  public TenantData tenantData;
  /** 重新装修完成 (70) The room was refurbished rather than newly built (70) */
  public boolean refurbished;
  /** 交还的经营计划 (48) The business plan handed back (48) */
  public Crop ticket;
  /** 该计划的客人团体 (48) Its guest group (48) */
  public Campaign placement;
  /** 成为常客的客人团体 (99) The guest group that became regulars (99) */
  public Campaign owner;
  /** 1 时说话人是职员 ownerId 1: the speaker is the member of staff ownerId */
  public int type;
  /** 同 type：1 时说话人是职员 ownerId Same as type for another caller */
  public int kind;
  /** 说话的职员编号 Id of the member of staff speaking */
  public int ownerId;
  /** 1 时说话人的脸是 portrait 1: the speaker's face is portrait */
  public int mode;
  /** 说话人的脸 (mode 1) The speaker's face (mode 1) */
  public int portrait;
  /** 工艺品提示 (84)：工艺品编号 The item the hint is about (84) */
  public int targetId;
  /** 工艺品提示 (84)：想制作的职员编号 The member of staff wanting to make it (84) */
  public int sourceId;
  /** 计划交还 (48) 时为 1；不是窗体的任务状态 1 for a handed-back plan (48); not the form's task state */
  public int state;

  /** 选择的回答：-1 未回答, 0 左软键, 1 右软键 The answer: -1 none yet, 0 the left soft key, 1 the right */
  public int answer = -1;

  /**
   * Stays null until onInit builds it from messageId, unless create set it.
   */
  private String text;
  /**
   * Set only by the two-choice create. A tap then answers nothing, and the text is not paged.
   */
  private boolean hasChoices;
  /**
   * Set by createPlain, so that any key counts as the first answer.
   */
  private boolean plain;
  /**
   * The wrapped lines. They are null until the first paint, and onTick takes no input while they
   * are null.
   */
  private String[] lines;
  private int page;
  /**
   * Frames counted since the slide-in began; reset to 0 when it ends.
   */
  private int slide;
  /** 要显示的工艺品图标，没有时为 null The item icon shown with the message, or null */
  private Product item;

  /**
   * @param number 消息编号：48 计划交还, 65 职员房间, 70 设施建成, 84 工艺品提示, 99 客人成为常客；
   *               其他编号显示 talk.txt 的同编号消息
   *               48 plan handed back, 65 staff room, 70 facility built, 84 craft hint, 99 regulars;
   *               any other number shows that message of talk.txt
   */
  public Avatar(int number) {
    // Form ID 4. create and its variants keep or replace these labels.
    super(4);
    this.messageId = number;
    setLabels(GameController.labels[1], GameController.labels[0]);
  }

  /**
   * 显示文字的消息窗，左软键为「确定」
   * A message with the text; the left soft key reads 确定.
   */
  public static Avatar create(String text) {
    // With -1 and the text already set, onInit never calls messageText for this form.
    Avatar avatar = new Avatar(-1);
    avatar.text = text;
    return avatar;
  }

  /**
   * 带选项的消息窗。choices 以 Tab 分隔，第一项为左软键，第二项为右软键
   * A question: choices holds the answers separated by tabs, the first on the left soft key and
   * the second on the right. The answer is in {@link #answer} once it closes.
   */
  public static Avatar create(String text, String choices) {
    Avatar avatar = create(text);
    String[] c = StringUtil.split(choices, "\t");
    avatar.hasChoices = true;
    // With a single choice, the right key keeps labels[0] as its label.
    avatar.setLabels(c[0], c.length > 1 ? c[1] : GameController.labels[0]);
    return avatar;
  }

  /**
   * 没有软键标签的消息窗，点击画面或按键关闭（仅触摸的设备）
   * A message without soft-key labels, for devices that are only touched; any key or a tap
   * closes it.
   */
  public static Avatar createPlain(String text) {
    Avatar avatar = create(text);
    avatar.plain = true;
    // Both soft keys get the same label, since any key closes this box anyway.
    avatar.setLabels(GameController.labels[0], GameController.labels[0]);
    return avatar;
  }

  /**
   * 左软键的标签
   * The left soft-key label.
   */
  public String getFirstLabel() {
    return title;
  }

  @Override
  public boolean onInit() throws IOException {
    super.onInit();
    // A tap that came before the box appeared is not an answer.
    ui.clearTouches();
    // Only a form made by number composes its text here. Message 84 also sets item at this point,
    // which adds the icon and moves the text right.
    if (text == null)
      text = messageText();
    faceImage = speakerFace();
    closeState = 0;
    action = 0;
    page = 0;
    // Clearing lines makes the next paint wrap again, and until then onTick ignores input.
    lines = null;
    return true;
  }

  @Override
  public boolean onTick() throws IOException, InterruptedException {
    super.onTick();
    // While action is 5 the slide lasts SLIDE_FRAMES ticks, and on the sixth tick action drops
    // back to 0.
    if (action == 5 && ++slide >= SLIDE_FRAMES) {
      action = 0;
      slide = 0;
    }
    // No answer is taken before the box has been painted, nor just after it came over the map.
    if (lines == null || closeState != 0 || System.currentTimeMillis() - overMapTime < INPUT_DELAY)
      return true;
    // SELECT and the left soft key give the first answer; the right soft key gives the second.
    boolean first = ui.isPressed(UiManager.KEY_SELECT | UiManager.KEY_SOFT1);
    boolean second = ui.isPressed(UiManager.KEY_SOFT2);
    // Taps count only when there are no choices, so a question can only be answered with a key.
    boolean tap = ui.isTapped() && !hasChoices;
    if (plain)
      first |= ui.isPressed(~0);
    if (!first && !second && !tap)
      return true;
    // Without choices every key turns the page; the last page closes the box.
    if (!hasChoices && (page + 1) * LINES < lines.length) {
      page++;
      return true;
    }
    // Without choices, every close answers 0, whichever key was pressed.
    answer = hasChoices && second ? 1 : 0;
    // closeState 1 makes later ticks skip input until the form is gone.
    closeState = 1;
    close();
    return true;
  }

  @Override
  public void onPaint(Graphics g) {
    super.onPaint(g);
    // Wrapping waits for a paint because the text is measured with the Graphics font. The width is
    // 164 with a face or icon (218 - 54) and 204 without (218 - 14).
    if (lines == null)
      lines = wrap(text, g.getFont(), textRight() - textLeft());
    int top = screen.getHeight() - 6 - BOX_H;
    g.setColor(panelColor);
    g.fillRect(BOX_X, top, BOX_W, BOX_H);
    g.setColor(borderColor);
    g.drawRect(BOX_X, top, BOX_W - 1, BOX_H - 1);
    // A second frame, 2 pixels inside the first.
    g.drawRect(BOX_X + 2, top + 2, BOX_W - 5, BOX_H - 5);

    if (faceImage >= 0) {
      int box = 16 * FACE_SIZE;
      int faceX = BOX_X + 8;
      int faceY = top + 8;
      g.setColor(Graphics.rgb(255, 250, 235));
      g.fillRect(faceX, faceY, box, box);
      // Sliding in, the face starts a whole box to the left and is cut at the box's edge.
      int shift = action == 5 ? (SLIDE_FRAMES - slide) * box / SLIDE_FRAMES : 0;
      // Example: at slide 3 the shift is (6 - 3) * 32 / 6 = 16, so half the face shows.
      // drawPortrait cuts it to the 32-pixel square at faceX, faceY.
      drawPortrait(g, faceX + 4 - shift, faceY, faceImage, FACE_SIZE, faceX, faceY, 0);
      g.setColor(borderColor);
      g.drawRect(faceX - 1, faceY - 1, box + 1, box + 1);
    }
    if (item != null) {
      // Two icons are drawn at the same point: frame rarity of icon 26, then frame cost of icon 25
      // over it.
      drawIcon(g, BOX_X + 16, top + BOX_H - 24, 26, item.rarity);
      drawIcon(g, BOX_X + 16, top + BOX_H - 24, 25, item.cost);
    }

    g.setColor(textColor);
    int left = textLeft();
    // Only this page's lines are drawn; the loop stops early on a last page that is not full.
    for (int i = 0; i < LINES; i++) {
      int n = page * LINES + i;
      if (n >= lines.length)
        break;
      g.drawText(lines[n], left, top + 7 + i * LINE_H);
    }
    // A mark in the corner while more pages follow.
    if ((page + 1) * LINES < lines.length) {
      int x = BOX_X + BOX_W - 14;
      int y = top + BOX_H - 10;
      g.setColor(accentColor);
      // Four rows of 7, 5, 3 and 1 pixels, each starting one pixel further right, make a small
      // downward triangle.
      for (int i = 0; i < 4; i++)
        g.fillRect(x + i, y + i, 7 - 2 * i, 1);
    }
  }

  private int textLeft() {
    // The text starts at x 54 when a face or an item icon is shown, and at x 14 otherwise.
    return faceImage >= 0 || item != null ? BOX_X + 16 + 16 * FACE_SIZE : BOX_X + 8;
  }

  private int textRight() {
    // Room is left for the next-page mark in the corner.
    return BOX_X + BOX_W - 16;
  }

  /**
   * 由编号与字段组成消息
   * Builds the message the number stands for from the fields the caller set.
   */
  private String messageText() {
    switch (messageId) {
      case 48: {
        // The plan's name comes from ticket, else from placement, else it is empty.
        String plan = ticket != null ? ticket.getLabel() : placement != null ? placement.label : "";
        return "持有经营计划「" + plan + "」的客人都已经用完了它，这个计划结束了。";
      }
      case 65:
        return "「" + roomName() + "」完成了。还有职员没有房间。";
      case 70:
        if (refurbished)
          return "「" + roomName() + "」重新装修完成了！";
        return "「" + roomName() + "」建成了！";
      case 84: {
        // This both sets item and reads it, so the icon and the wider text margin appear only with
        // this message.
        item = at(data.itemList, targetId);
        Worker worker = at(data.workerList, sourceId);
        String who = worker != null ? worker.name : "职员";
        if (item == null)
          return who + "想制作新的工艺品。";
        return who + "想制作「" + item.name + "」。";
      }
      case 99:
        return (owner != null ? owner.label : "客人") + "成了这里的常客，送来了谢礼！";
      default:
        // Any other number is looked up through GameController.messageText.
        return GameController.messageText(messageId, null);
    }
  }

  private String roomName() {
    // tenantData, when set, wins over the room type of tenant.
    TenantData rd = tenantData;
    if (rd == null && tenant != null)
      rd = tenant.getRoomType();
    return rd != null ? rd.name : "设施";
  }

  /**
   * 说话人的脸：mode 1 为 portrait，type 或 kind 为 1 时是职员 ownerId 的脸，工艺品提示为想制作的职员
   * The speaker's face: portrait in mode 1, the face of staff member ownerId when type or kind
   * is 1, and in a craft hint the member of staff who wants to make the item.
   */
  private int speakerFace() {
    // mode 1 uses portrait as given, without the bounds check that at gives the staff cases.
    if (mode == 1)
      return portrait;
    Worker worker = null;
    // A staff speaker (type or kind 1) wins over the maker named in a craft hint.
    if (type == 1 || kind == 1)
      worker = at(data.workerList, ownerId);
    else if (messageId == 84)
      worker = at(data.workerList, sourceId);
    // The face is the worker's tier, the unitSheet image that drawPortrait takes. No worker gives
    // -1, and then no face box is drawn.
    return worker != null ? worker.tier : -1;
  }

  private static <T> T at(T[] list, int index) {
    // Returns null for a missing list or an index outside it, so a bad id gives the fallback text
    // or no face instead of an exception.
    return list != null && index >= 0 && index < list.length ? list[index] : null;
  }

  /**
   * 按宽度折行。颜色标记不拆开，也不计宽度
   * Breaks the text into lines no wider than width; line breaks in the text are kept, and colour
   * tags are neither split nor counted.
   */
  private static String[] wrap(String s, Font font, int width) {
    Vector<String> out = new Vector<String>();
    // Each line break starts a paragraph. Every paragraph the split yields gives at least one
    // line, even an empty one.
    for (String para : StringUtil.split(s == null ? "" : s, "\n", false, false)) {
      StringBuilder line = new StringBuilder();
      StringBuilder plainLine = new StringBuilder();
      int i = 0;
      while (i < para.length()) {
        int end = i + 1;
        boolean tag = false;
        // A colour tag is taken whole, from < to the next >. A < with no > after it is an ordinary
        // character.
        if (para.charAt(i) == '<' && (para.startsWith("<co=", i) || para.startsWith("</co>", i))) {
          int close = para.indexOf('>', i);
          if (close > 0) {
            end = close + 1;
            tag = true;
          }
        }
        String piece = para.substring(i, end);
        // Only visible characters count. A line breaks before the character that would pass width,
        // but never while it is empty, so one character wider than width still gets a line.
        // Example: with width 30 and 10-pixel characters, abc fits and d starts the next line.
        if (!tag && plainLine.length() > 0 && font.stringWidth(plainLine + piece) > width) {
          out.addElement(line.toString());
          line.setLength(0);
          plainLine.setLength(0);
        }
        line.append(piece);
        if (!tag)
          plainLine.append(piece);
        i = end;
      }
      out.addElement(line.toString());
    }
    return out.toArray(new String[out.size()]);
  }

  // ================================================================================================
  // 列表共用的绘制 Drawing shared by the lists

  /**
   * 评价等级：爱心数达到 50、200、500 时为 1、2、3
   * The reputation tier of a number of hearts: 0, then 1, 2 and 3 from 50, 200 and 500 hearts.
   */
  public static int tierFor(int hearts) {
    // Counts the thresholds reached, in order: 40 hearts give 0, 199 give 1, and 500 or more give
    // 3.
    int tier = 0;
    while (tier < tierHearts.length && hearts >= tierHearts[tier])
      tier++;
    return tier;
  }

  /**
   * 绘制图标表 (iconSheet) 的图标
   * Draws frame number frame of icon number icon of the icon sheet at x, y.
   */
  public static void drawIcon(Graphics g, int x, int y, int icon, int frame) {
    ResourceSet sheet = GameController.getInstance().iconSheet;
    // Nothing is drawn before the sheet is loaded, or for an icon number outside it.
    if (sheet == null || icon < 0 || icon >= sheet.sprites.length)
      return;
    sheet.sprites[icon].draw(g, x, y, sheet.images, frame);
  }

  /**
   * 列表一行的边框，与选中行的底色同大 (23, y, 191 x 16)
   * The frame of a list row at y, the size of the selected row's fill (191 x 16 at x 23).
   */
  public static void drawPanel(Graphics g, int y) {
    g.setColor(mutedColor);
    g.drawRect(23, y, 190, 15);
  }

  /**
   * 绘制人物的脸：unitSheet 的图像 face 以第 0 个动作的 frame 帧画在 x, y，放大 size 倍，
   * 只画在 boxX, boxY 起 16·size 见方之内
   * Draws a face: frame number frame of the people sheet's first pose in its image face (a
   * person's look, Worker.tier), at x, y and size times as large, cut to the square of 16 * size
   * pixels at boxX, boxY. The clip is cleared afterwards.
   */
  public static void drawPortrait(Graphics g, int x, int y, int face, int size, int boxX, int boxY, int frame) {
    ResourceSet sheet = GameController.getInstance().unitSheet;
    // Nothing is drawn when the sheet is missing, the face is outside its images, or the sheet has
    // no sprites.
    if (sheet == null || face < 0 || face >= sheet.images.length || sheet.sprites.length == 0)
      return;
    Matrix saved = g.getMatrix();
    Matrix scaled = new Matrix(saved);
    // Scaling around x, y keeps that point fixed, so the face grows right and down from it; with
    // size 2, each source pixel covers 2 x 2.
    scaled.preScale(size, size, x, y);
    g.setClip(boxX, boxY, 16 * size, 16 * size);
    g.setMatrix(scaled);
    // finally restores the matrix and the clip even if draw throws, so later drawing is neither
    // scaled nor cut.
    try {
      sheet.sprites[0].draw(g, x, y, sheet.images[face], frame);
    } finally {
      g.setMatrix(saved);
      g.resetClip();
    }
  }

  /**
   * 技能等级条：每级一格，宽 pip，共 Worker.levelCount 格；满级时为强调色
   * A skill level as a row of Worker.levelCount pips, pip pixels wide with a pixel between, at
   * x, y; the first level pips are filled, in the stressed colour when full is set.
   */
  public static void drawSkillBar(Graphics g, int level, int x, int y, boolean full, int pip) {
    // Example with pip 4: the pips start at x, x + 5, x + 10 and so on. With level 2, the first
    // two are filled and the rest are muted.
    for (int i = 0; i < Worker.levelCount; i++) {
      g.setColor(i >= level ? mutedColor : full ? accentColor : textColor);
      g.fillRect(x + i * (pip + 1), y + 2, pip, 8);
    }
  }

  /**
   * 画面中央的说明文字，boxed 时带底板，stressed 时为强调色
   * A caption centred on the screen with its top at y; boxed draws a panel behind it, stressed
   * draws it in the stressed colour.
   */
  public static void drawCaption(Graphics g, String text, int y, boolean boxed, boolean stressed) {
    int w = g.getFont().stringWidth(text);
    // Centred on x 120. boxed adds 6 pixels on each side and a 17-pixel panel starting 2 pixels
    // above y.
    int x = 120 - w / 2;
    if (boxed) {
      g.setColor(panelColor);
      g.fillRect(x - 6, y - 2, w + 12, 17);
      g.setColor(borderColor);
      g.drawRect(x - 6, y - 2, w + 11, 16);
    }
    g.setColor(stressed ? accentColor : textColor);
    g.drawString(text, x, y);
  }
}
