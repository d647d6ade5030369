/*
 * Drives the paged list screens and the invitation card pager against the stub server. Each list
 * loads a first page and loads more once its last row is shown. onRefresh reloads the first page.
 * The invitee list also supports swipe-to-delete with undo and drag reordering. Row counts are
 * checked through the adapter, and row contents through laid-out view holders.
 */
package com.rensaza.quotespirit;

import android.app.Activity;
import android.content.Intent;
import android.os.ServerAddress;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.rensaza.quotespirit.qsint.Article;
import com.rensaza.quotespirit.qsint.menuactions.OfficialAction;
import com.rensaza.quotespirit.qsint.proxy.InvitUser;
import com.rensaza.quotespirit.qsint.proxy.MyInvit;
import com.rensaza.quotespirit.qsint.proxy.MyRecharge;

import net800t.paycenter.Paycenter;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import quotespirit.net800t.com.quotespirit.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ListsTest extends AppTest {
    /**
     * Builds the activity through create, start and resume, then returns its list; every call
     * makes a new activity.
     */
    private RecyclerView rv(Class<? extends Activity> c) {
        return Robolectric.buildActivity(c).setup().get().findViewById(R.id.recycler_view_recycler_view);
    }

    private static int n(RecyclerView rv) {
        return rv.getAdapter().getItemCount();
    }

    /**
     * Scrolling alone does not lay out the row, so await idles the looper until a holder for pos
     * exists.
     */
    private static View row(RecyclerView rv, int pos) {
        rv.scrollToPosition(pos);
        await(() -> rv.findViewHolderForAdapterPosition(pos) != null);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static String text(RecyclerView rv, int pos, int id) {
        return ((TextView) row(rv, pos).findViewById(id)).getText().toString();
    }

    /**
     * Showing the last row is what makes these lists request their next page.
     */
    private static void toEnd(RecyclerView rv) {
        row(rv, n(rv) - 1);
    }

    @Test
    public void articlesPageRefreshAndOpenInWebPage() {
        RecyclerView rv = rv(Article.class);
        // The first load gives 11 rows; paging later adds exactly one more, at position 11.
        await(() -> n(rv) == 11);
        assertEquals("版本更新记录", text(rv, 1, R.id.article_title));
        toEnd(rv);
        await(() -> n(rv) == 12);
        assertEquals("新手入门：注册与登录", text(rv, 11, R.id.article_title));
        // Returns to the top so that row 0 is laid out again after the refresh.
        row(rv, 0);
        ((Article) rv.getContext()).onRefresh();
        // Calling onRefresh directly in place of a pull gesture drops the second page, which
        // brings the count back to 11.
        await(() -> n(rv) == 11);
        // Clicking row 0 starts OfficialAction with the article's title as an extra; building that
        // activity from the same intent checks its toolbar title and the URL its WebView loaded.
        row(rv, 0).performClick();
        Intent i = nextStarted((Activity) rv.getContext());
        assertStarted(OfficialAction.class, i);
        assertEquals("联系客服", i.getStringExtra("title"));
        OfficialAction web = Robolectric.buildActivity(OfficialAction.class, i).setup().get();
        assertEquals("联系客服", ((Toolbar) web.findViewById(R.id.toolbar)).getTitle());
        assertEquals("http://www.app-site.example/article/12", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void invitedUsersPageRefreshSwipeUndoDrag() throws Exception {
        // The inviter is signed in so the list is fetched with its token; the users registered
        // below share one invitation code.
        signIn("inviter");
        // i runs from 2 to 33, which gives 32 users, user102 to user133; the list runs from
        // user133 down, so user102 ends up as the last row after paging.
        for (int i = 2; i <= 33; i++) register("user" + (100 + i), "QS0001");
        RecyclerView rv = rv(InvitUser.class);
        await(() -> n(rv) == 31);
        assertEquals("user133", text(rv, 0, R.id.invituser_username));
        assertEquals("QS0001", text(rv, 0, R.id.invituser_invitation));
        // Attached after the first page, so it checks that paging announces its row by an insert:
        // 31 + 1 = 32.
        int[] notified = notifiedCount(rv.getAdapter());
        toEnd(rv);
        await(() -> n(rv) == 32);
        assertEquals(32, notified[0]);
        assertEquals("user102", text(rv, 31, R.id.invituser_username));
        // Uses the screen's own callback, so the swipe and the move go through the list's real
        // adapter.
        ItemTouchHelper.Callback cb = callback(rv);
        // The swipe removes the row at once, from 32 to 31, and the snackbar's action restores it
        // at the same position.
        cb.onSwiped(rv.findViewHolderForAdapterPosition(31), ItemTouchHelper.LEFT);
        assertEquals(31, n(rv));
        // The snackbar's action view can only be found once the looper has run.
        await(() -> ((Activity) rv.getContext()).findViewById(R.id.snackbar_action) != null);
        ((Activity) rv.getContext()).findViewById(R.id.snackbar_action).performClick();
        assertEquals("user102", text(rv, 31, R.id.invituser_username));
        row(rv, 0);
        // Moving row 0 onto row 1 swaps the first two usernames.
        cb.onMove(rv, rv.findViewHolderForAdapterPosition(0), rv.findViewHolderForAdapterPosition(1));
        assertEquals("user132", text(rv, 0, R.id.invituser_username));
        assertEquals("user133", text(rv, 1, R.id.invituser_username));
        ((InvitUser) rv.getContext()).onRefresh();
        // Refresh reloads in server order, so the swap is gone and user133 is back on top.
        await(() -> n(rv) == 31);
        assertEquals("user133", text(rv, 0, R.id.invituser_username));
    }

    private static ItemTouchHelper.Callback callback(RecyclerView rv) throws Exception {
        // Reads ItemTouchHelper's private mCallback field; this relies on the helper being the
        // list's first item decoration, since ItemTouchHelper attaches itself as one.
        Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
        f.setAccessible(true);
        return (ItemTouchHelper.Callback) f.get(rv.getItemDecorationAt(0));
    }

    @Test
    public void rechargeOrdersPageAndShowTheirPaidMark() throws Exception {
        signIn("buyer01");
        Paycenter p = new Paycenter();
        p.setUsername("buyer01");
        p.setAppid("QS");
        p.setSubject("高级会员");
        // The first order is created only to learn its orderString; the loop then adds 31 more, 32
        // in all.
        String paid = JsonParser.parseString(send(90030, 60001, null, p)).getAsJsonObject().get("orderString").getAsString();
        for (int i = 0; i < 31; i++) send(90030, 60001, null, p);
        // The part of the order string from index 8 up to the first '&' is passed to markPaid, and
        // the true result confirms that the server matched it to that first order.
        assertTrue(server.markPaid(paid.substring(8, paid.indexOf('&'))));
        RecyclerView rv = rv(MyRecharge.class);
        // Row 0 is an unpaid order with the outline bookmark; the paid first order is the last row
        // after paging and shows the filled bookmark.
        await(() -> n(rv) == 31);
        assertEquals("buyer01", text(rv, 0, R.id.tv_recycler_item_1));
        // The price was never set by the test, so the amount shown comes from the server, with two
        // decimals and a currency suffix.
        assertEquals("38.00元", text(rv, 0, R.id.money));
        assertEquals(R.drawable.ic_bookmark_border_black_24dp, mark(rv, 0));
        int[] notified = notifiedCount(rv.getAdapter());
        toEnd(rv);
        await(() -> n(rv) == 32);
        assertEquals(32, notified[0]);
        assertEquals(R.drawable.ic_bookmark_black_24dp, mark(rv, 31));
    }

    private static int mark(RecyclerView rv, int pos) {
        // Identifies the icon by the drawable resource it was created from, as recorded by
        // Robolectric's shadow.
        return shadowOf(((ImageView) row(rv, pos).findViewById(R.id.status)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsShowARefusalAndTheNetworkMessage() {
        // Opening the invitee list without a signed-in user draws a refusal shown in a dialog;
        // with the server stopped, the article list shows the network-error message.
        rv(InvitUser.class);
        await(() -> dialogText().equals("登录已失效，请重新登录"));
        server.stop();
        rv(Article.class);
        await(() -> dialogText().equals("网络错误，请稍后再试"));
        // Restarted so that stopServer in the base class has a live server to stop.
        server = stubserver.StubServer.start(ServerAddress.get(ctx).getPort());
    }

    @Test
    public void invitationCardsOpenOnTheMiddleOneScaledUp() {
        ViewPager vp = Robolectric.buildActivity(MyInvit.class).setup().get().findViewById(R.id.viewPager);
        // Eight cards, opened on the one at index 4.
        assertEquals(8, vp.getAdapter().getCount());
        assertEquals(4, vp.getCurrentItem());
        int centre = 0;
        for (int i = 0; i < vp.getChildCount(); i++) {
            View p = vp.getChildAt(i);
            // The page whose left edge, after subtracting the scroll, sits at the left padding is
            // the centred one; exactly one page may be scaled above 1, and every other page stays
            // at 1.
            if (p.getLeft() - vp.getScrollX() == vp.getPaddingLeft()) {
                centre++;
                assertTrue(p.getScaleX() > 1);
            } else assertEquals(1f, p.getScaleX(), 0.001);
        }
        assertEquals(1, centre);
    }
}
