/*
 * Tests MainActivity's module list against the stub server: paged cards, the toolbar menu's links
 * to other screens and the one-time push dialog. Further tests cover swipe, undo and reorder on
 * the cards, enabling a module through its choice dialog with the member-level checks, and opening
 * a module's settings on long press. Each test signs in a fresh user and opens MainActivity from
 * the intent that Login started. Helpers either idle the main looper for a fixed 500 ms or await a
 * condition, because replies arrive on network threads.
 */
package com.rensaza.quotespirit;

import android.content.Intent;
import android.os.Looper;
import android.os.ServerAddress;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.xtil.PrefsHelper;
import com.rensaza.quotespirit.qsint.Article;
import com.rensaza.quotespirit.qsint.MainActivity;
import com.rensaza.quotespirit.qsint.UserCenter;
import com.rensaza.quotespirit.qsint.menuactions.OfficialAction;
import com.rensaza.quotespirit.qsint.modulefragments.ModuleActiveSettings;
import com.rensaza.quotespirit.qsint.modulefragments.ModuleActived;
import com.rensaza.quotespirit.qsint.proxy.MyInvit;
import com.rensaza.quotespirit.view.ItemTouchHelperCallback;
import com.rensaza.quotespirit.view.stack.ItemTouchHelperAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import stubserver.StubServer;
import quotespirit.net800t.com.quotespirit.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ModuleTest extends AppTest {
    /**
     * Set by open and replaced each time open is called, together with rv.
     */
    private MainActivity main;
    private RecyclerView rv;

    /** Opens MainActivity from the sign-in intent and waits for the first page (10 cards + footer). */
    private void open(Intent signedIn) {
        main = Robolectric.buildActivity(MainActivity.class, signedIn).setup().get();
        rv = main.findViewById(R.id.recycler_view_recycler_view);
        await(() -> count() == 11);
    }

    private int count() {
        return rv.getAdapter().getItemCount();
    }

    /**
     * Scrolls and idles so the holder at i is laid out; the result is still null if i lies outside
     * the adapter.
     */
    private RecyclerView.ViewHolder vh(int i) {
        rv.scrollToPosition(i);
        idle();
        return rv.findViewHolderForAdapterPosition(i);
    }

    private String title(int i) {
        return ((TextView) vh(i).itemView.findViewById(R.id.tv_card_main_1_title)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Taps card i and then row item of its 启用/返回 list. */
    private void choose(int i, int item) {
        vh(i).itemView.performClick();
        // The choice dialog must hold exactly two rows, checked by their text before the chosen
        // row is clicked.
        RecyclerView list = dialog().getRecyclerView();
        await(() -> list.getChildCount() == 2);
        assertEquals("启用", ((TextView) list.getChildAt(0).findViewById(android.R.id.title)).getText().toString());
        assertEquals("返回", ((TextView) list.getChildAt(1).findViewById(android.R.id.title)).getText().toString());
        list.getChildAt(item).performClick();
    }

    private void scrollToEnd() {
        // Scrolling up first and then far down produces a real scroll that reaches the bottom,
        // even if the list was already sitting there.
        rv.scrollBy(0, -1000);
        rv.scrollBy(0, 100000);
    }

    private Intent menu(String title) {
        Menu m = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // Triggers every item whose title matches, as a tap would, then returns whatever activity
        // that started.
        for (int i = 0; i < m.size(); i++)
            if (m.getItem(i).getTitle().equals(title)) m.performIdentifierAction(m.getItem(i).getItemId(), 0);
        return nextStarted(main);
    }

    @Test
    public void mainHostsTheModulesOffersTheScreensAndShowsThePushOnce() throws Exception {
        Intent in = signIn("alice01");
        // Sign-in arms the push flag. The first open shows the dialog and clears the flag to 0.
        // The second open shows no new dialog, so the latest dialog is still the first one.
        assertEquals("1", PrefsHelper.getPref(ctx, "pushshow"));
        open(in);
        assertEquals("字数统计", title(0));
        MaterialDialog push = dialog();
        assertEquals("新版模块“通知过滤”已上线，欢迎体验！", dialogText());
        assertEquals("0", PrefsHelper.getPref(ctx, "pushshow"));
        assertStarted(UserCenter.class, menu("会员中心"));
        assertStarted(Article.class, menu("文章"));
        assertStarted(MyInvit.class, menu("邀请卡"));
        Intent web = menu("常见问题");
        assertStarted(OfficialAction.class, web);
        assertEquals("常见问题", web.getStringExtra("title"));
        assertEquals("http://www.app-site.example/faq/", web.getStringExtra("actionurl"));
        open(in);
        assertSame(push, dialog());
    }

    @Test
    public void listPagesOnScrollRefreshesSwipesWithUndoAndReorders() throws Exception {
        open(signIn("alice01"));
        int[] notified = notifiedCount(rv.getAdapter());
        scrollToEnd();
        // The second page brings the count to 13, and the insert notifications must agree with it.
        await(() -> count() == 13);
        assertEquals(13, notified[0]);
        // a short page ends paging: with the server gone, scrolling to the end asks nothing
        server.stop();
        assertEquals("快捷短语", title(12));
        scrollToEnd();
        // One wall-clock second gives any request time to fail and raise its dialog.
        long end = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > end);
        assertFalse(dialogText().contains("网络错误"));
        server = StubServer.start(ServerAddress.get(ctx).getPort());

        ((ModuleActived) main.getSupportFragmentManager().findFragmentById(R.id.content)).onRefresh();
        // The refresh drops the second page, going back to 11 cards with the first module on top.
        await(() -> count() == 11);
        assertEquals("字数统计", title(0));

        // A new callback on the same adapter calls it directly, without going through the list's
        // own touch helper.
        ItemTouchHelperCallback cb = new ItemTouchHelperCallback((ItemTouchHelperAdapter) rv.getAdapter());
        // Swiping card 0 removes it at once and moves the next module up; the snackbar's undo puts
        // it back at 0.
        cb.onSwiped(vh(0), ItemTouchHelper.LEFT);
        assertEquals(10, count());
        assertEquals("通知过滤", title(0));
        main.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(11, count());
        assertEquals("字数统计", title(0));
        cb.onMove(rv, vh(0), vh(1));
        rv.getAdapter().notifyDataSetChanged(); // redraw the cards from the adapter's items
        assertEquals("通知过滤", title(0));
        assertEquals("字数统计", title(1));
    }

    @Test
    public void enablingAFreeModuleStoresItReloadsAndShowsTheReply() throws Exception {
        open(signIn("alice01"));
        scrollToEnd();
        await(() -> count() == 13);
        // Back, row 1, closes the dialog and changes nothing, so the as value stays empty.
        choose(0, 1);
        assertFalse(dialog().isShowing());
        assertEquals("", PrefsHelper.getPref(ctx, "as"));
        // Enable, row 0, sends the request; on success the module id goes into as, the server's
        // confirmation is shown and the list reloads its first page.
        choose(0, 0);
        await(() -> dialogText().equals("「字数统计」已启用"));
        assertEquals("m13", PrefsHelper.getPref(ctx, "as"));
        await(() -> count() == 11);
        // Clicking a module that is already active only shows a notice.
        vh(0).itemView.performClick();
        assertEquals("该模块已经启用中！", dialogText());
    }

    @Test
    public void membersBelowLevelThreeAreAskedToUpgrade() throws Exception {
        open(signIn("alice01"));
        // Card 1 is a member module; with mt at 1, the app refuses locally and offers the member
        // centre.
        choose(1, 0);
        assertEquals("会员权限不足，该模块需升级会员权限使用！", dialogText());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertStarted(UserCenter.class, nextStarted(main));
        // the app believes level 3, the server knows level 1 and answers -5
        PrefsHelper.putPref(ctx, "mt", "3");
        // Now the local check passes; the server's refusal text is shown with the same upgrade
        // button, and nothing is stored.
        choose(1, 0);
        await(() -> dialogText().equals("「通知过滤」是会员模块，当前会员等级不足，升级会员后即可启用"));
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertStarted(UserCenter.class, nextStarted(main));
        assertEquals("", PrefsHelper.getPref(ctx, "as"));
    }

    @Test
    public void longPressOnAnActiveModuleOpensItsSettings() throws Exception {
        Intent in = signIn("alice01");
        // Setting as to m12 marks the card at position 1 as active.
        PrefsHelper.putPref(ctx, "as", "m12");
        open(in);
        // A long press is consumed only on an active card; on an inactive one it returns false and
        // starts nothing.
        assertFalse(vh(0).itemView.performLongClick());
        assertNull(nextStarted(main));
        assertTrue(vh(1).itemView.performLongClick());
        Intent s = nextStarted(main);
        assertStarted(ModuleActiveSettings.class, s);
        assertEquals("m12", s.getStringExtra("mid"));
        assertEquals("notify", s.getStringExtra("launch"));
        // The actions string holds type and label pairs joined by '#', each pair split by '|'.
        assertEquals("switch|启用过滤#text|屏蔽关键词", s.getStringExtra("actions"));
        ModuleActiveSettings a = Robolectric.buildActivity(ModuleActiveSettings.class, s).setup().get();
        // The settings fragment builds one ListPreference keyed by the module id, with the types
        // as entries and the labels as entry values.
        ListPreference p = (ListPreference) ((PreferenceFragment) a.getFragmentManager().findFragmentById(R.id.fragment)).findPreference("m12");
        assertEquals("notify", p.getTitle());
        assertArrayEquals(new String[]{"switch", "text"}, p.getEntries());
        assertArrayEquals(new String[]{"启用过滤", "屏蔽关键词"}, p.getEntryValues());
    }
}
