/*
 * Shows a two-page ranking panel: page 0 the best clear points and page 1 the best funds, each
 * with the saved name for that page and a row of worker sprites. onInit gathers workers in state
 * 2, shuffles them and keeps up to five. If none qualify, it instead adds every worker for which
 * Bits.has(flags, 1) holds. onPaint draws from that list, onTick flips pages or leaves, and onExit
 * releases the background pack that onInit loaded.
 */
package app.form;

import java.io.IOException;
import java.util.Vector;

import app.map.MathUtil;
import app.map.GameState;
import app.model.Worker;
import effects.Icons;
import game.GameController;
import ralrarex.android.res.ResId;
import ralrarex.android.ui.AssetPack;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.Bits;

public final class RankForm extends BaseForm {

  /**
   * Holds the workers to draw. The shuffle path caps it at five, the fallback path does not, and
   * onPaint draws at most the first five.
   */
  private Vector entries = new Vector();

  // 各模式的软键标签索引 Label indices for each mode
  private static final int[][] MODE_LABELS = {
      { 0, 3 },
  };
  private int animFrame;
  private AssetPack background;
  int page;
  private int mode;

  public RankForm() {
    super(3);
  }

  @Override
  public final int getSetting(final int id, final int value) {
    // Returns 0 for any id, and setSetting ignores every id, so the settings switch in BaseForm is
    // not used on this form.
    return 0;
  }

  @Override
  public final void onPaint(final Graphics g) {
    super.onPaint(g);
    // Centres a 240x240 drawing area on the screen: a 320x480 screen gives origin (40, 120). The
    // finally block puts the origin back to 0,0 even when drawing throws.
    g.setOrigin((this.screen.getWidth() - 240) / 2, (this.screen.getHeight() - 240) / 2);
    try {
      final Font font = g.getFont();
      this.data.updateBestPoints();
      long score = this.data.getBestPoints();
      if (this.page == 1) {
        this.data.updateBestFunds();
        score = this.data.getBestFunds();
      }
      if (this.mode == 0) {
        this.data.drawTitledBox(g, 200, 170, -10, "排行榜 " + (this.page + 1) + "/" + 2);
        // animFrame % 20 / 5 steps through 0 to 3, so the left image moves left while the right
        // one moves right. At animFrame 13 the offset is 2, giving x positions 42 and 195.
        Icons.drawImage(g, 44 - this.animFrame % 20 / 5, 43, this.data.spriteSheet.images[2], 3, 16);
        Icons.drawImage(g, this.animFrame % 20 / 5 + 193, 43, this.data.spriteSheet.images[2], 0, 18);
        String s = "最高通关点数";
        if (this.page == 1) {
          s = "16年为止的最高资金";
        }
        g.setColor(Graphics.rgb(60, 100, 200));
        g.drawString(s, 120.0f - font.stringWidth(s) / 2.0f, 59.0f);
        g.drawString(this.data.iconSheet.labels[65], 30.0f, 78.0f);
        g.setColor(Graphics.rgb(89, 103, 91));
        g.fillRect(30.0f, 78.0f, 179.0f, 79.0f);
        final String name = this.data.systemData.texts[this.page];
        final int count = GameController.minInt(this.entries.size(), 5);
        final int frame = this.animFrame % 16 / 4;
        for (int i = 0; i < count; ++i) {
          final Worker worker = (Worker) this.entries.elementAt(i);
          // Sprites sit 26 px apart, centred on x 120: with count 3 they land at 94, 120 and 146.
          final int x = 120 - (count - 1) * 26 / 2 + i * 26;
          GameState.setDrawParams(0, worker.tier, frame, 1, this.animFrame, 0);
          GameState.drawAt(g, x, 153);
        }
        g.setColor(Graphics.rgb(0, 0, 60));
        g.drawString(name, 120.0f - font.stringWidth(name) / 2.0f, 166.0f);
        g.setColor(Graphics.rgb(60, 100, 200));
        g.drawString("排行榜", 58.0f, 186.0f);
        String valueText = "";
        if (this.page == 0) {
          valueText = formatValue("P", score);
        }
        else if (this.page == 1) {
          valueText = formatMoney("円", score);
        }
        g.setColor(Graphics.rgb(200, 100, 60));
        g.drawString(valueText, 186.0f - font.stringWidth(valueText), 186.0f);
      }
    }
    finally {
      g.setOrigin(0, 0);
    }
  }

  @Override
  public final boolean onInit() throws IOException {
    int index = 0;
    super.onInit();
    this.background = new AssetPack("img2.inf", "seb2.inf");
    this.background.load(ResId.make(1, 7));
    this.mode = 0;
    // MODE_LABELS has only a row for mode 0.
    final int[] labelIndices = RankForm.MODE_LABELS[this.mode];
    if (labelIndices != null) {
      final int firstLabel = labelIndices[0];
      final int secondLabel = labelIndices[1];
      this.setLabels(GameController.labels[firstLabel], GameController.labels[secondLabel]);
    }
    if (this.entries.size() > 0) {
      this.entries.removeAllElements();
    }
    final Vector<Worker> candidates = new Vector<Worker>();
    // Every element of workerList is read, so none may be null.
    for (int i = 0; i < this.data.workerList.length; ++i) {
      final Worker worker = this.data.workerList[i];
      if (worker.state == 2) {
        candidates.addElement(worker);
      }
    }
    // 随机打乱 Shuffle the candidates
    for (int j = 0; j < candidates.size(); ++j) {
      final Worker worker = candidates.elementAt(j);
      final int pick = MathUtil.randomBelow(candidates.size());
      if (pick != j) {
        candidates.setElementAt(candidates.elementAt(pick), j);
        candidates.setElementAt(worker, pick);
      }
    }
    for (int k = 0; k < candidates.size(); ++k) {
      this.entries.addElement(candidates.elementAt(k));
      if (this.entries.size() >= 5) {
        break;
      }
    }
    // Runs only when no worker had state 2. It scans the whole workerList, so every element must
    // be non-null here as well.
    if (this.entries.size() == 0) {
      while (index < this.data.workerList.length) {
        final Worker worker = this.data.workerList[index];
        if (Bits.has(worker.flags, 1)) {
          this.entries.addElement(worker);
        }
        ++index;
      }
    }
    return true;
  }

  @Override
  public final void setSetting(final int id, final int value) {
  }

  @Override
  public final boolean onTick() throws IOException, InterruptedException {
    super.onTick();
    this.animFrame = (this.animFrame + 1) % Integer.MAX_VALUE;
    if (this.mode == 0) {
      if (this.ui.isPressed(UiManager.KEY_LEFT)) {
        // Adding 2 before the modulo keeps the page non-negative: from page 0, (0 - 1 + 2) % 2
        // gives 1. The left key is checked first, so it wins when both keys are pressed.
        this.page = (this.page - 1 + 2) % 2;
      }
      else if (this.ui.isPressed(UiManager.KEY_RIGHT)) {
        this.page = (this.page + 1) % 2;
      }
      else if (GameController.isSoftKeyPressed(3)) {
        // Returns goBack's result as the tick result instead of true.
        return this.loop.goBack();
      }
    }
    return true;
  }

  @Override
  public final boolean onExit() {
    super.onExit();
    if (this.background != null) {
      this.background.release();
    }
    this.background = null;
    return true;
  }

  @Override
  public final String toString() {
    return "RankForm:" + this.mode;
  }
}
