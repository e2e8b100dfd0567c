/*
 * Drives the running game through Robolectric the way a player would. Each test boots Main to the
 * map screen, opens the menu by pressing keys, and then checks the game state that the chosen
 * entry leaves behind. Keys go from the test thread into GameView's handlers, and the game's
 * FrameLoop thread acts on them. The helpers poll FrameLoop's top form while advancing the main
 * looper, so both threads keep moving. start and stop must bracket every test: the game's
 * singletons are reached through getInstance, and stop joins the FrameLoop thread so that the next
 * boot does not run beside the old loop.
 */
package app.form;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.SoundPool;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import com.braronia.dnasdw.Main;
import app.map.Drop;
import app.map.GameState;
import app.map.MapView;
import app.map.Tenant;
import app.map.Tile;
import app.model.Product;
import app.model.TenantData;
import app.model.Worker;
import game.GameController;
import ralrarex.android.ui.GameView;
import ralrarex.android.ui.SoundManager;

/**
 * The map's menu as a player uses it: Main boots to the map, 菜单 (soft1) opens the menu and
 * the arrow keys and select take an entry.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuFormTest {

    /**
     * The controller is kept so that stop can pause, stop and destroy the same activity it built.
     * aSettingIsKeptThroughASaveAndARestart calls stop and start in the middle of a test, which
     * replaces both fields.
     */
    private ActivityController<Main> controller;
    private Main main;

    @Before
    public void start() throws Exception {
        // setup() creates, starts and resumes the activity. Window focus is then given as Android
        // gives it to a shown window, and the method waits up to 30 s for a GameScreen to be the
        // top form, the state every test begins from.
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        controller.windowFocusChanged(true);
        until(() -> top() instanceof GameScreen);
    }

    @After
    public void stop() throws Exception {
        // Calling finish only when the activity is not already finishing lets stop run a second
        // time after a test has ended the game itself, as the quit test does.
        if (!main.isFinishing())
            main.finish();
        controller.pause().stop().destroy();
        // Every thread named FrameLoop is joined for at most 2 s each. A thread still alive after
        // that is left running, and the join does not fail.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("FrameLoop"))
                t.join(2000);
    }

    /**
     * FrameLoop's top form is returned as a plain Object, so callers test it with instanceof or
     * compare it by identity.
     */
    private static Object top() {
        return FrameLoop.getInstance().top();
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // The deadline is 30 s of wall-clock time. The condition is checked before each round, so
        // a condition that is already true returns at once without idling.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            // The assertion fails only when the deadline has passed and the condition is still
            // false.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round advances the main looper's clock by 10 ms and then sleeps 10 ms of real
            // time, so the FrameLoop thread gets to run between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /**
     * A key pressed and let go once the form on top has run a frame (keys pressed while a form
     * comes on top are dropped), then a few frames for the game to take it.
     */
    private static void key(int code) throws InterruptedException {
        // The cast fails with a ClassCastException if the top form is not a BaseForm, for example
        // while a form is being replaced.
        BaseForm form = (BaseForm) top();
        int ticks = form.tickCount;
        // The test waits for tickCount to rise above its snapshot, which proves that the form now
        // on top has run at least one frame since the key was asked for.
        until(() -> form.tickCount > ticks);
        GameView view = GameView.getInstance();
        // The handlers are called directly on GameView's instance instead of through the window.
        // The key is held from the press until 60 ms have passed.
        view.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        long at = System.currentTimeMillis();
        until(() -> System.currentTimeMillis() > at + 60);
        view.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        // The wait ends 250 ms after the press, so every key costs at least a quarter second plus
        // one frame of the form.
        until(() -> System.currentTimeMillis() > at + 250);
    }

    /** The menu opened on the map (closing first a message the world raised) and its entry taken. */
    private static MenuForm open(int entry) throws InterruptedException {
        // At most 20 keys are pressed. A message (an Avatar) on top is closed with select, and any
        // other form gets soft-left, which opens the menu. If no MenuForm is on top after that,
        // the cast below fails.
        for (int i = 0; i < 20 && !(top() instanceof MenuForm); i++)
            key(top() instanceof Avatar ? KeyEvent.KEYCODE_DPAD_CENTER : KeyEvent.KEYCODE_SOFT_LEFT);
        MenuForm menu = (MenuForm) top();
        // entry is a zero-based row: open(0) selects the first row without pressing down, and
        // open(6) presses down six times.
        for (int i = 0; i < entry; i++)
            key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // The menu captured before the select is returned, so callers can read its list and page
        // even after another form has come on top.
        return menu;
    }

    @Test
    public void theBuilderEntriesHandTheMapItsMode() throws Exception {
        // mapManager is the GameScreen itself, so the checks below compare by identity to know
        // that the builder handed control back to the map.
        GameScreen map = GameController.getInstance().mapManager;
        // 建设 offers the rooms open to build, not the wall (0) nor the stones (1): 土产店 (2) first.
        open(0);
        // The second select takes the first row of the list that 建设 opened; the map then returns
        // to the top.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        until(() -> top() == map);
        assertEquals(1, map.actionMode);
        assertEquals(2, TenantData.buildTypeIndex);
        assertEquals(0, TenantData.mode);
        // 返回 leaves the builder's mode.
        key(KeyEvent.KEYCODE_SOFT_RIGHT);
        assertEquals(0, map.actionMode);
        // 安装 offers only the items (flag 8): 棕榈树 (18), installed in mode 13.
        open(6);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        until(() -> top() == map);
        assertEquals(18, TenantData.buildTypeIndex);
        assertEquals(13, TenantData.mode);
    }

    @Test
    public void theStaffListPagesAndAssigns() throws Exception {
        MenuForm menu = open(7);
        assertEquals(3, menu.list);
        // From page 0, left wraps to page 3 and right wraps back to 0, so the staff list has four
        // pages.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(3, menu.page);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(0, menu.page);
        // 确定 twice: everyone decides for themselves, then three in four of the staff are put on
        // work 1 (with three: two).
        key(KeyEvent.KEYCODE_SOFT_LEFT);
        key(KeyEvent.KEYCODE_SOFT_LEFT);
        int onIt = 0;
        for (Worker worker : GameController.getInstance().workerList)
            onIt += worker.state == 2 && worker.energy == 1 ? 1 : 0;
        assertTrue(onIt >= 2);
        key(KeyEvent.KEYCODE_SOFT_RIGHT);
        // Soft-right returns from the staff list (list 3) to the menu's main list (list 0) without
        // closing the menu.
        assertEquals(0, menu.list);
    }

    @Test
    public void theRankingPagesAndGoesBackToTheMap() throws Exception {
        open(8);
        until(() -> top() instanceof RankForm);
        RankForm rank = (RankForm) top();
        // The ranking has two pages and wraps both ways: right goes 0 to 1 to 0, and left from 0
        // goes to 1.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, rank.page);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(0, rank.page);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(1, rank.page);
        key(KeyEvent.KEYCODE_BACK);
        until(() -> top() instanceof GameScreen);
    }

    @Test
    public void aSettingIsKeptThroughASaveAndARestart() throws Exception {
        open(9);
        // 金额显示, the fifth setting, flips: money is shown in hundreds.
        for (int i = 0; i < 4; i++)
            key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        key(KeyEvent.KEYCODE_SOFT_RIGHT);
        // Soft-right leaves the settings. The eleven presses of down then count from wherever the
        // menu is left, and the test waits for an Avatar to come on top after that entry before
        // restarting.
        for (int i = 0; i < 11; i++)
            key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        until(() -> top() instanceof Avatar);
        // A full stop and start boots a new activity, so the checks below can only pass on values
        // read back from what was saved.
        stop();
        start();
        assertEquals(1, GameController.getInstance().systemData.values[14]);
        // With money shown in hundreds, 30000 is divided down: 30000 / 100 = 300, formatted as
        // "300Ｇ".
        assertEquals("300Ｇ", BaseForm.formatMoney("", 30000));
    }

    @Test
    public void theEffectsVolumePlaysTheMenuSoundAtItsLevel() throws Exception {
        // The SoundPool is read out of SoundManager's private field by reflection. clearPlayed
        // drops the sounds of earlier tests and of the boot, so only this test's plays are
        // counted.
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(SoundManager.getInstance(), "pool"));
        pool.clearPlayed();
        // 效果音量, the fourth setting, from 3 down to 2: the menu's sound plays at 2 * 51 / 255.
        open(9);
        for (int i = 0; i < 3; i++)
            key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        List<ShadowSoundPool.Playback> played = ReflectionHelpers.getField(pool, "playedSounds");
        assertEquals(1, played.size());
        // Level 2 on a 0 to 255 scale works out as 2 * 51 = 102 and 102 / 255 = 0.4, which shows
        // up as the left volume of the play.
        assertEquals(0.4F, played.get(0).leftVolume, 0.001F);
        // Down to 1 it plays again; at 0 the channel is muted and nothing plays.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        // played is the pool's own list read earlier, so it has grown: the step to level 1 adds
        // one play and the step to 0 adds none, which gives 2.
        assertEquals(2, played.size());
    }

    @Test
    public void theNameIsEnteredAndShownOnTheRanking() throws Exception {
        open(10);
        View content = main.findViewById(android.R.id.content);
        // The name entry is an Android EditText inside the activity's content view, not a game
        // form, so it is searched for in the view tree until it shows up.
        until(() -> find(content, EditText.class) != null);
        find(content, EditText.class).setText("Ramses");
        find(content, Button.class).performClick();
        GameController gc = GameController.getInstance();
        // The click reaches the game asynchronously, so the test polls for the saved name before
        // it checks that the same text is also stored in systemData.texts 0 and 1.
        until(() -> "Ramses".equals(gc.saveData.names[0]));
        assertEquals("Ramses", gc.systemData.texts[0]);
        assertEquals("Ramses", gc.systemData.texts[1]);
    }

    /**
     * Searches depth-first in pre-order and returns the view itself when it matches; otherwise it
     * returns the first match in child order. A view that is not a ViewGroup makes the loop
     * condition false at once, and null means nothing matched.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void aTourGoesToTheCountryChosenWithTheLeaderChosen() throws Exception {
        GameController gc = GameController.getInstance();
        // One more of item 0 is added so that the tour has an item to take. held is read
        // afterwards, so the later check expects exactly one fewer.
        gc.itemList[0].addOne();
        int held = gc.itemList[0].held;
        MenuForm menu = open(12);
        assertEquals(5, menu.list);
        // 波斯, the third country, is not yet a partner; the first of the staff leads.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // Choosing a country moves the menu from list 5 (countries) to list 6 (leaders), and the
        // next select takes the first leader.
        assertEquals(6, menu.list);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        until(() -> top() instanceof GameScreen);
        assertEquals(1, gc.countryList[2].state);
        assertEquals(held - 1, gc.itemList[0].held);
        assertFalse(GameState.getInstance().tourRewards.isEmpty());
    }

    @Test
    public void theRequestListShowsEachRequestInFull() throws Exception {
        MenuForm menu = open(13);
        assertEquals(7, menu.list);
        // The queue is emptied so that row 0 falls back to the "没有委托" line.
        GameState.getInstance().jobQueue.removeAllElements();
        assertEquals("没有委托", menu.offerRow(0)[0]);
        // The pyramid society asks for a souvenir shop: 500 G, open through month 1 of year 2.
        GameState.getInstance().jobQueue.addElement(Drop.fromTemplate(GameController.getInstance().stampRequestList[0]));
        // offerRow gives two strings per row. One request spans three rows: who asks and the
        // reward, the quoted request, then the goal and its deadline.
        assertArrayEquals(new String[] { "金字塔协会", "500Ｇ" }, menu.offerRow(0));
        assertArrayEquals(new String[] { "「请建设一家土产店吧」", "" }, menu.offerRow(1));
        assertArrayEquals(new String[] { "建设1个土产店", "2年1月止" }, menu.offerRow(2));
    }

    @Test
    public void anItemOnShowInAShopIsReplacedByAnother() throws Exception {
        GameController gc = GameController.getInstance();
        Product first = gc.itemList[0];
        Product second = gc.itemList[1];
        // 陶壶 alone held, whatever the tests before left.
        first.held = second.held = 0;
        first.addOne();
        // 土产店 built two cells right of the gate, under the cursor; 返回, and an arrow wakes the cursor on it.
        open(0);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        until(() -> top() == gc.mapManager);
        // findSpawnCell(1, false) gives the gate's cell as column and row.
        int[] door = GameState.getInstance().findSpawnCell(1, false);
        // The cursor is set in pixels: x is the centre of the cell two columns right of the gate
        // (cellWidth times the column plus half a cell), and y is the gate's row times tileHeight
        // plus half the row gap.
        MapView.cursorPos.set((door[0] + 2) * MapView.cellWidth + MapView.cellWidth / 2, door[1] * MapView.tileHeight + MapView.rowGap / 2, 0F);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        key(KeyEvent.KEYCODE_SOFT_RIGHT);
        // The cell read is the one that MapView.tileCoords holds for the cursor, so this is the
        // tenant the builder just placed there.
        Tenant shop = Tile.at(MapView.tileCoords[0], MapView.tileCoords[1]).getTenant();
        // The base price is read before any item goes on show; the checks below compare against
        // it.
        int price = shop.stats[0];
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // The arrow wakes the cursor, which then selects the shop under it; select must come only
        // after that, or it would act on no tenant.
        until(() -> MapView.getInstance().selectedTenant == shop);
        // Select opens its panel; the first item held (陶壶, price +1) goes on show, one of its count used.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        MenuForm panel = (MenuForm) top();
        assertEquals(8, panel.list);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertSame(first, shop.bonus);
        assertEquals(0, first.held);
        assertEquals(price + 1, shop.stats[0]);
        // Nothing is held now: down and select choose nothing.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertSame(first, shop.bonus);
        // With 木雕 held, the panel opened again lists it: it replaces 陶壶, which comes back.
        second.addOne();
        key(KeyEvent.KEYCODE_SOFT_RIGHT);
        until(() -> top() instanceof GameScreen);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(8, ((MenuForm) top()).list);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertSame(second, shop.bonus);
        assertEquals(1, first.held);
        assertEquals(0, second.held);
        // The 陶壶's +1 is taken off when it goes back, and the price ends where it began.
        assertEquals(price, shop.stats[0]);
        key(KeyEvent.KEYCODE_SOFT_RIGHT);
        until(() -> top() instanceof GameScreen);
    }

    @Test
    public void quittingAsksNoGoesOnYesEnds() throws Exception {
        open(14);
        // The quit entry shows an Android AlertDialog. The test waits both for the dialog to exist
        // and for it to be showing.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("结束游戏吗", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        until(() -> !ask.isShowing());
        // The menu is still on top with the quit entry chosen, so select asks again with a new
        // dialog instance, which the next wait tells apart from the first by identity.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(main.isFinishing());
        assertTrue(top() instanceof MenuForm);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != ask && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(main::isFinishing);
    }
}
