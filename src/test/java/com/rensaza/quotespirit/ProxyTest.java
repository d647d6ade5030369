/*
 * Robolectric tests of the Proxy screen, which is reached from alice01's MainActivity through the
 * first menu item and then UserCenter's share fab. open() makes that journey once, keeps the
 * resulting Intent, and on every call builds a new Proxy and waits for its data. paidOrder places
 * an order through service 90030, method 60001 and has the server mark it paid by trade number.
 * That is how the tests make the commission, level and invitation-code figures change before they
 * reopen the screen.
 */
package com.rensaza.quotespirit;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.mina.StatResponse;
import com.android.xtil.PrefsHelper;
import com.google.gson.Gson;
import com.rensaza.quotespirit.qsint.MainActivity;
import com.rensaza.quotespirit.qsint.Proxy;
import com.rensaza.quotespirit.qsint.UserCenter;

import net800t.paycenter.Paycenter;
import net800t.paycenter.Payment;

import org.junit.Test;
import org.robolectric.Robolectric;

import quotespirit.net800t.com.quotespirit.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ProxyTest extends AppTest {
    /**
     * Filled by the first open() and reused after that, so later calls skip the MainActivity and
     * UserCenter steps. JUnit 4 makes a new test-class instance for each test, so each test walks
     * the journey once.
     */
    private Intent intent;

    private Proxy open() throws Exception {
        if (intent == null) {
            MainActivity m = Robolectric.buildActivity(MainActivity.class, signIn("alice01")).setup().get();
            shadowOf(m).clickMenuItem(0);
            UserCenter uc = Robolectric.buildActivity(UserCenter.class, nextStarted(m)).setup().get();
            uc.findViewById(R.id.fab_about_share).performClick();
            intent = nextStarted(uc);
            assertStarted(Proxy.class, intent);
        }
        // A new Proxy is built on every call, so it asks the server again and sees orders or saved
        // info added since the previous open().
        Proxy p = Robolectric.buildActivity(Proxy.class, intent).setup().get();
        // A non-empty lelevel is taken as the sign that the stats reply has been applied. Reading
        // any other field before that could give empty text.
        await(() -> text(p, R.id.lelevel).length() > 0);
        return p;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Proxy p, int id) {
        return text(p.getWindow().getDecorView(), id);
    }

    private void paidOrder(String user) throws Exception {
        Paycenter c = new Paycenter();
        c.setUsername(user);
        c.setSubject("高级会员");
        // The server builds the order string as tradeno=…&subject=…&price=…. Splitting on '=' and
        // '&' therefore puts the trade number at index 1.
        String o = new Gson().fromJson(send(90030, 60001, null, c), Payment.class).getOrderString();
        // markPaid answers false when no unfinished order has that trade number, so a missing or
        // already-paid order fails here.
        assertTrue(server.markPaid(o.split("[=&]")[1]));
    }

    private MaterialDialog click(Proxy p, int id) {
        p.findViewById(id).performClick();
        return dialog();
    }

    /**
     * With the orders placed below, commission is bobby01's paid 38.00 order times alice01's 20%:
     * 38.00 × 20 / 100 = 7.60 this month and 0.00 last month. alice01's own order counts only for
     * her level, because she has no inviter.
     */
    @Test
    public void statsLevelNoticeAndActiveCodeIsShared() throws Exception {
        // Opened only so the navigation Intent gets cached. The screen built here is thrown away,
        // since its stats come from before any order.
        open();
        paidOrder("alice01");
        // bobby01 signs up with alice01's code, which makes alice01 his inviter for the commission
        // sum.
        register("bobby01", "QS0001");
        paidOrder("bobby01");
        // Reopened after both payments, so the new Proxy's stats include them.
        Proxy p = open();
        // The same stats are fetched directly with the session token. The notice and share text
        // are then compared with what the server sends, not with fixed strings.
        StatResponse s = new Gson().fromJson(send(90030, 60003, PrefsHelper.getFreshToken(ctx), null), StatResponse.class);
        assertEquals("7.60", text(p, R.id.tv_card_main3_details));
        assertEquals("0.00", text(p, R.id.tv_card_main3_subtitle));
        assertEquals("高级代理,佣金比例20%", text(p, R.id.lelevel));
        assertEquals(s.getLenotice(), text(p, R.id.notice));
        assertEquals("我的邀请码（QS0001）", text(p, R.id.myinvit));
        assertTrue(click(p, R.id.ll_myinvit).getContentView().getText().toString().contains("QS0001"));
        // The invitation dialog's positive button shares. What starts is a chooser, and the actual
        // share Intent sits in its EXTRA_INTENT.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Intent chooser = nextStarted(p);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(s.getLeshare(), share.getStringExtra(Intent.EXTRA_TEXT));
        click(p, R.id.ll_card_main3_rate);
        assertEquals("普通会员，佣金比例0%\n高级代理，佣金比例20%\n钻石代理，佣金比例35%", dialogText());
    }

    /**
     * Without a paid order alice01 stays below type 3, so the server sends an empty invitation
     * code and the screen shows it as not active. The dialog's positive button then sends her to
     * UserCenter.
     */
    @Test
    public void inactiveCodeLeadsToUserCenter() throws Exception {
        Proxy p = open();
        assertEquals("我的邀请码（未激活）", text(p, R.id.myinvit));
        assertEquals("0.00", text(p, R.id.tv_card_main3_details));
        click(p, R.id.ll_myinvit).getActionButton(DialogAction.POSITIVE).performClick();
        assertStarted(UserCenter.class, nextStarted(p));
    }

    @Test
    public void myInfoIsEditableUntilSavedThenReadOnly() throws Exception {
        Proxy p = open();
        MaterialDialog d = click(p, R.id.myinfoedit);
        View v = d.getCustomView(), ok = d.getActionButton(DialogAction.POSITIVE);
        assertEquals("alice01", text(v, R.id.user));
        // OK stays disabled until the confirm box is ticked.
        assertFalse(ok.isEnabled());
        ((CheckBox) v.findViewById(R.id.check)).setChecked(true);
        assertTrue(ok.isEnabled());
        ok.performClick();
        // This refusal is asserted without await, so the empty-field check happens in the app
        // before anything is sent.
        assertEquals("信息有误", dialogText());
        ((EditText) v.findViewById(R.id.aliuser)).setText("张三");
        ((EditText) v.findViewById(R.id.alipay)).setText(" ");
        ok.performClick();
        await(() -> dialogText().equals("支付宝姓名和帐号都不能为空"));
        // refused, so nothing was saved and the dialog opens editable again
        d = click(p, R.id.myinfoedit);
        v = d.getCustomView();
        ok = d.getActionButton(DialogAction.POSITIVE);
        assertTrue(v.findViewById(R.id.aliuser).isEnabled());
        ((CheckBox) v.findViewById(R.id.check)).setChecked(true);
        ((EditText) v.findViewById(R.id.aliuser)).setText("张三");
        ((EditText) v.findViewById(R.id.alipay)).setText("zs@example.com");
        ok.performClick();
        await(() -> dialogText().equals("资料已保存"));

        // A freshly opened Proxy gets aliuser and alipay back from the stats. Once they are saved,
        // the fields are shown read-only and the confirm-box row is hidden.
        v = click(open(), R.id.myinfoedit).getCustomView();
        assertEquals("张三", text(v, R.id.aliuser));
        assertEquals("zs@example.com", text(v, R.id.alipay));
        assertFalse(v.findViewById(R.id.aliuser).isEnabled());
        assertFalse(v.findViewById(R.id.alipay).isEnabled());
        assertEquals(View.GONE, v.findViewById(R.id.chklayout).getVisibility());
    }
}
