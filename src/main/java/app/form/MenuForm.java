/*
 * Runs the map's menu as a small state machine keyed by the list field. onTick reads keys and
 * taps, moves selected, and then either changes a setting, pages the staff list or calls choose,
 * which switches list, fills the types or workers vectors, or hands control back to the map.
 * onPaint draws the current list with the same row rules count uses, and stores rowTop so the next
 * onTick can turn a tap's y into a row. listItems or listStaff must run before a list that reads
 * those vectors is shown.
 */
package app.form;

import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import app.map.Drop;
import app.map.GameState;
import app.map.Tenant;
import app.model.Country;
import app.model.Product;
import app.model.TenantData;
import app.model.Worker;
import game.GameController;
import game.ui.input.NameInputScreen;
import ralrarex.android.ui.AppScreen;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.Bits;

/**
 * 地图的菜单：建设、撤去、移动、重建、安装、职员一览、排行榜、设定、名字、保存、旅游招待、委托一览与结束
 * The map's menu (form ID 5), opened with the 菜单 soft key. Up and down choose a row, select,
 * 确定 or a tap takes it, 返回 goes back to the main list and from there to the map. The builder's
 * entries hand the map screen its mode (a room or an item is first picked from a list); the staff
 * list pages with left and right and 确定 changes the assignment; in the settings left and right
 * (or 确定) change the value. 旅游招待 picks a country, then the staff member who leads the tour.
 * 委托一览 shows the open requests, three rows each (the requester's row marked).
 * Opened with a shop (select on a hovered shop) it is the shop's panel: its figures and the items
 * held, one of which is taken to be put on show; 返回 goes back to the map.
 */
public final class MenuForm extends BaseForm {
  /** 主菜单 The main list */
  private static final String[] ENTRIES = { "建设", "建造地板", "撤去", "连续撤去", "移动", "重建", "安装", "职员一览", "排行榜", "设定", "名字", "保存", "旅游招待", "委托一览", "结束游戏" };
  /** 主菜单第 1 至 5 项的建设模式 The builder modes of entries 1 to 5 */
  private static final int[] MODES = { 3, 5, 7, 9, 12 };
  /** 设定项与其名字，开关的两个值的名字（音量为 null） The settings, their names and those of their two values (null: a volume 0-5) */
  private static final int[] KEYS = { 0x60000, 0x70000, 0x80000, 0x90000, 0xA0000, 0xB0000 };
  /**
   * KEY_NAMES and VALUE_NAMES run parallel to KEYS, so onTick, onPaint and valueText all index the
   * three with the same settings row.
   */
  private static final String[] KEY_NAMES = { "软键栏", "选项", "BGM音量", "效果音量", "金额显示", "画面方向" };
  private static final String[][] VALUE_NAMES = { { "关", "开" }, { "关", "开" }, null, null, { "通常", "÷100" }, { "固定", "自动" } };
  /**
   * Indexed by list for lists 0 to 7; list 3 returns before the panel is laid out, and list 8 uses
   * the shop's room type name instead.
   */
  private static final String[] TITLES = { "菜单", "建设", "安装", "", "设定", "旅游招待", "带队的职员", "委托一览" };
  /**
   * Row height shared by drawing, the panel height and the tap-to-row division in onTick.
   */
  private static final int ROW = 13;

  /** 0 主菜单, 1 建设的房间, 2 安装的物品, 3 职员一览, 4 设定, 5 旅游的国家, 6 带队的职员, 7 委托, 8 店铺的面板 0 main, 1 rooms, 2 items, 3 staff, 4 settings, 5 countries, 6 tour leaders, 7 requests, 8 a shop's panel */
  int list;
  /** 列表 1、2 各行的 tenantTypes 序号（列表 8 为 itemList 序号） The tenantTypes index of each row of lists 1 and 2 (itemList in list 8) */
  private final Vector<Integer> types = new Vector<Integer>();
  /**
   * Employed staff filled by listStaff and shown by lists 3 and 6; a row of list 6 is mapped back
   * to its data.workerList index.
   */
  private final Vector<Worker> workers = new Vector<Worker>();
  /**
   * Staff list page, kept within 0 to 3 by wrapping.
   */
  int page;
  /** Worker.assignmentNames 的序号，-1 为还没有分配 The last assignment made, -1 for none */
  private int assignment = -1;
  /**
   * Set by onPaint below the header rows; onTick uses the value from the last paint.
   */
  private int rowTop;
  /** 旅游招待的国家 The country of the tour being planned */
  private Country country;
  /** 面板的店铺 The shop of the panel (list 8) */
  private Tenant shop;

  public MenuForm() {
    super(5);
  }

  /** 店铺的面板 The panel of a shop */
  public MenuForm(Tenant shop) {
    this();
    // With shop set, 返回 from this panel goes straight back to the map.
    this.shop = shop;
    list = 8;
  }

  @Override
  public boolean onInit() throws IOException {
    super.onInit();
    setLabels(GameController.labels[1], GameController.labels[3]);
    selected = 0;
    // For a shop panel these held items are the rows; other lists refill or ignore types.
    listItems();
    return true;
  }

  @Override
  public boolean onTick() throws IOException, InterruptedException {
    super.onTick();
    // Kept so a change of list can be detected below and trigger a redraw.
    int shown = list;
    int n = count();
    boolean take = ui.isPressed(UiManager.KEY_SELECT) || GameController.isSoftKeyPressed(1);
    // floorDiv keeps taps above rowTop negative: rowTop - 5 gives -1, not 0, and is rejected
    // below.
    int row = Math.floorDiv(ui.getDownY() - rowTop, ROW);
    // The staff list is not drawn in ROW rows from rowTop, so taps there are ignored.
    if (ui.isTapped() && list != 3 && row >= 0 && row < n) {
      selected = row;
      take = true;
    }
    if (ui.isPressed(UiManager.KEY_UP | UiManager.KEY_DOWN))
      selected = GameController.clampInt(selected + (ui.isPressed(UiManager.KEY_UP) ? -1 : 1), 0, n - 1);
    int step = ui.isPressed(UiManager.KEY_LEFT) ? -1 : ui.isPressed(UiManager.KEY_RIGHT) ? 1 : 0;
    // 返回 leaves the form from the main list or a shop panel; from any other list it returns to the
    // main list at row 0.
    if (GameController.isSoftKeyPressed(3)) {
      if (list == 0 || shop != null)
        return loop.goBack();
      list = 0;
      selected = 0;
    } else if (list == 3) {
      // Adding 4 keeps the sum non-negative before %, so left on page 0 gives page 3.
      page = (page + step + 4) % 4;
      if (take) {
        // Each 确定 cycles assignment through 0 to 4 and passes task ids 1 to 4 with the employed
        // staff.
        assignment = (assignment + 1) % 5;
        Vector<Integer> tasks = new Vector<Integer>();
        for (int task = 1; task <= 4; task++)
          tasks.addElement(task);
        TourismEvents.assignTasks(assignment, workers, tasks);
      }
    } else if (list == 4 && (step != 0 || take)) {
      // A volume goes down or up a level (确定 goes round), a switch flips: display mode 0 or -1.
      int value = getSetting(KEYS[selected], 0);
      // Volume 5 with 确定 wraps to 0; right at 5 stays 5, left at 0 stays 0.
      int volume = step == 0 ? (value + 1) % 6 : GameController.clampInt(value + step, 0, 5);
      // valueText shows any nonzero value under the second name, so -1 also reads as on.
      setSetting(KEYS[selected], VALUE_NAMES[selected] == null ? volume : value != 0 ? 0 : selected == 5 ? -1 : 1);
    } else if (take && selected >= 0 && selected < n && list != 7) {
      // Lists 3 and 4 are handled above, and requests only show rows, so take does nothing there.
      choose();
    }
    // Another list, or one grown shorter, is drawn over the map anew.
    if (list != shown || count() < n)
      loop.refresh();
    return true;
  }

  private void choose() throws IOException {
    if (list == 5) {
      country = data.countryList[selected];
      list = 6;
      listStaff();
    } else if (list == 6) {
      // The tour takes one of each item the pyramid holds, led by the staff member chosen.
      GameState world = GameState.getInstance();
      // Refills types with the ids of every held item so each kind is added once to tourItems.
      listItems();
      world.tourItems.addAll(types);
      // tour takes the leader as an index into data.workerList, not into the filtered workers.
      world.tour(country, Arrays.asList(data.workerList).indexOf(workers.elementAt(selected)));
      list = 0;
      loop.goBack();
    } else if (list == 8) {
      // The item put on show takes one of its count, the one shown before comes back.
      shop.releaseBonus();
      shop.attachBonus(data.itemList[types.elementAt(selected)]);
      shop.computeStats();
      listItems();
      // Keeps the selection in range after the list shrinks; with no items left it becomes -1,
      // which onTick's range check rejects.
      selected = Math.min(selected, types.size() - 1);
    } else if (list != 0) {
      TenantData type = data.tenantTypes[types.elementAt(selected)];
      // Items use mode 13; a room type with flag 64 uses mode 3, any other mode 0.
      build(list == 2 ? 13 : Bits.has(type.flags, 64) ? 3 : 0, type.id);
    } else if (selected == 0 || selected == 6) {
      // The room types (or with 安装 the items, flag 8) open to build, not the wall, stones or supports.
      list = selected == 0 ? 1 : 2;
      types.removeAllElements();
      for (TenantData type : data.tenantTypes)
        if (!type.isHidden && type.id != TenantData.wallType.id && type.id != TenantData.towerType.id && !Bits.has(type.flags, 2048) && Bits.has(type.flags, 8) == (list == 2))
          types.addElement(type.id);
      selected = 0;
    } else if (selected <= 5) {
      // Entries 1 to 5 act on the wall type in the mode MODES gives for that entry.
      build(MODES[selected - 1], TenantData.wallType.id);
    } else if (selected == 7) {
      list = 3;
      listStaff();
    } else if (selected == 8) {
      // Closes this menu before the rankings open.
      loop.goBack();
      loop.showForm(null, new RankForm());
    } else if (selected == 9) {
      list = 4;
      selected = 0;
    } else if (selected == 10) {
      // The name is the pyramid's, and the rankings show it.
      String name = new NameInputScreen("名字", data.saveData.names[0]).runModal(AppScreen.getInstance());
      // null leaves the name unchanged; backspace characters are stripped and the same string is
      // stored in three places.
      if (name != null)
        data.saveData.names[0] = data.systemData.texts[0] = data.systemData.texts[1] = name.replace("\b", "");
    } else if (selected == 11) {
      data.saveCurrentState();
      loop.showForm(null, Avatar.create("保存了。"));
    } else if (selected == 12 || selected == 13) {
      // Countries and requests are read from the data and jobQueue when drawn, so there is nothing
      // to fill here.
      list = selected == 12 ? 5 : 7;
      selected = 0;
    } else {
      // Only the last entry, 结束游戏, reaches here.
      loop.requestQuit();
    }
  }

  /** 持有的物品（数量在 0 以上） The items held, their count above 0 */
  private void listItems() {
    types.removeAllElements();
    for (Product item : data.itemList)
      if (item.held > 0)
        types.addElement(item.id);
  }

  /** 在职的职员 The staff employed */
  private void listStaff() {
    workers.removeAllElements();
    for (Worker worker : data.workerList)
      if (worker.state == 2)
        workers.addElement(worker);
    selected = 0;
  }

  /** 地图画面进入建设模式 The map screen takes over in the builder's mode, with the type chosen */
  private void build(int mode, int type) {
    // All three are set before goBack so the map screen finds the mode and type when it takes
    // over.
    data.mapManager.actionMode = 1;
    TenantData.buildTypeIndex = type;
    TenantData.setMode(mode);
    loop.goBack();
  }

  @Override
  public void onPaint(Graphics g) {
    super.onPaint(g);
    if (list == 3) {
      // The scroll top stays four rows above the selection but never below row 0.
      TourismEvents.drawWorkerList(g, page, Math.max(0, selected - 4), workers, selected);
      if (assignment >= 0)
        Avatar.drawCaption(g, Worker.assignmentNames[assignment], 212, true, false);
      return;
    }
    int n = count();
    // Only the shop panel has header rows, drawn above the item rows.
    String[] head = list != 8 ? new String[0] : new String[] { "今年收支 " + formatMoney("", shop.getBalance()), "人气 " + shop.stats[3],
        "展示 " + (shop.bonus == null ? "无" : shop.bonus.name), "价格+" + shop.bonusStat(0) + " 魅力+" + shop.bonusStat(4) + " P点数+" + shop.bonusStat(2) };
    // Height is 20 plus ROW for each header and list row: the 15 main entries give 215. The
    // returned positions serve as content top (l[6]), left and right edges (l[9], l[7]) and width
    // (l[10]).
    int[] l = layoutPanel(g, list == 7 ? 236 : 180, 20 + (n + head.length) * ROW, list == 8 ? shop.getRoomType().name : TITLES[list], 4, 2, 2);
    rowTop = l[6] + 2 + head.length * ROW;
    g.setColor(Avatar.textColor);
    for (int i = 0; i < head.length; i++)
      g.drawString(head[i], l[9] + 6, l[6] + 3 + i * ROW);
    for (int i = 0; i < n; i++) {
      int y = rowTop + i * ROW;
      String[] offer = list == 7 ? offerRow(i) : null;
      String left = list == 7 ? offer[0] : list == 0 ? ENTRIES[i] : list == 4 ? KEY_NAMES[i] : list == 5 ? data.countryList[i].title : list == 6 ? workers.elementAt(i).name : list == 8 ? data.itemList[types.elementAt(i)].name : data.tenantTypes[types.elementAt(i)].name;
      String right = list == 7 ? offer[1] : list == 0 || list == 5 ? "" : list == 4 ? valueText(i) : list == 6 ? Worker.skillNames[3] + workers.elementAt(i).effectiveSkill(3) : list == 8 ? "×" + data.itemList[types.elementAt(i)].held : formatMoney("", data.tenantTypes[types.elementAt(i)].price);
      // Requests highlight the first of each three rows, the requester's; other lists highlight
      // the selection.
      if (list == 7 ? i % 3 == 0 : i == selected) {
        g.setColor(Avatar.highlightColor);
        g.fillRect(l[9] + 1, y, l[10] - 2, ROW);
      }
      g.setColor(Avatar.textColor);
      g.drawString(left, l[9] + 6, y + 1);
      // Right-aligned 6 units inside the panel's right edge.
      g.drawString(right, l[7] - 6 - g.getFont().stringWidth(right), y + 1);
    }
  }

  /** 列表的行数 The rows of the list shown */
  private int count() {
    // Requests take three rows per job and keep one row when there are none, so 2 jobs give 6
    // rows.
    return list == 7 ? Math.max(1, 3 * GameState.getInstance().jobQueue.size()) : list == 0 ? ENTRIES.length : list == 3 || list == 6 ? workers.size() : list == 4 ? KEYS.length : list == 5 ? data.countryList.length : types.size();
  }

  /**
   * 委托的三行：委托人与报酬、委托人的话、目标与期限（没有委托时一行）
   * A request's three rows: the requester and the reward, what the requester says, the goal and
   * the month it lapses (one row saying so when there is none).
   */
  String[] offerRow(int i) {
    if (GameState.getInstance().jobQueue.isEmpty())
      return new String[] { "没有委托", "" };
    // Row i belongs to job i / 3, and i % 3 picks which of its rows.
    Drop offer = (Drop) GameState.getInstance().jobQueue.elementAt(i / 3);
    int due = offer.duration;
    // due counts months: 14 gives 2年3月止 (14 / 12 + 1, 14 % 12 + 1), and a negative value gives
    // 无期限.
    return i % 3 == 0 ? new String[] { offer.describeKind(), formatMoney("", offer.stats[1]) }
        : i % 3 == 1 ? new String[] { "「" + offer.describeTarget() + "」", "" }
        : new String[] { offer.describe(), due < 0 ? "无期限" : (due / 12 + 1) + "年" + (due % 12 + 1) + "月止" };
  }

  private String valueText(int i) {
    int value = getSetting(KEYS[i], 0);
    // Any nonzero setting shows the second name, so a stored -1 reads like 1.
    return VALUE_NAMES[i] == null ? String.valueOf(value) : VALUE_NAMES[i][value != 0 ? 1 : 0];
  }
}
