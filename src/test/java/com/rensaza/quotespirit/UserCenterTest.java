/*
 * Robolectric tests of UserCenter, opened from alice01's MainActivity through the first menu item.
 * upgrade() clicks a membership row, ticks the confirm box and presses OK. Whether that payment
 * succeeds is decided by PayTask's test answer, which @After resets to unpaid. lastOrder reads the
 * newest order back through service 90030, method 60002. page() digs the shown fragment out of the
 * WizardDialog so the customer-service and official-account pages can be checked.
 */
package com.rensaza.quotespirit;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alipay.sdk.app.PayTask;
import com.android.mina.SubOrderListResponse;
import com.android.xtil.PrefsHelper;
import com.google.gson.Gson;
import com.rensaza.quotespirit.floataction.ServiceFloating;
import com.rensaza.quotespirit.qsint.MainActivity;
import com.rensaza.quotespirit.qsint.Proxy;
import com.rensaza.quotespirit.qsint.UserCenter;
import com.rensaza.quotespirit.qsint.kefu.KefuX1;
import com.rensaza.quotespirit.qsint.kefu.MPX1;
import com.rensaza.quotespirit.qsint.menuactions.OfficialAction;

import de.mrapp.android.dialog.WizardDialog;
import net800t.paycenter.Paycenter;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import quotespirit.net800t.com.quotespirit.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class UserCenterTest extends AppTest {
    private UserCenter uc;

    @After
    public void unpaid() {
        // PayTask's answer is static. Without this reset, a "9000" set in one test would make
        // payments succeed in the tests that follow.
        PayTask.answerForTest(null);
    }

    private void open() throws Exception {
        MainActivity m = Robolectric.buildActivity(MainActivity.class, signIn("alice01")).setup().get();
        shadowOf(m).clickMenuItem(0);
        Intent i = nextStarted(m);
        assertStarted(UserCenter.class, i);
        uc = Robolectric.buildActivity(UserCenter.class, i).setup().get();
    }

    private ViewGroup rows() {
        return uc.findViewById(R.id.contentPanel);
    }

    private MaterialDialog upgrade(int row) {
        rows().getChildAt(row).performClick();
        MaterialDialog d = dialog();
        View ok = d.getActionButton(DialogAction.POSITIVE);
        assertFalse(ok.isEnabled());
        ((CheckBox) d.getCustomView().findViewById(R.id.check)).setChecked(true);
        assertTrue(ok.isEnabled());
        ok.performClick();
        return d;
    }

    private Paycenter lastOrder() throws Exception {
        String r = send(90030, 60002, PrefsHelper.getFreshToken(ctx), null);
        // get(0) is the newest order, because the server's paging sorts by id in descending order.
        return new Gson().fromJson(r, SubOrderListResponse.class).getList().get(0);
    }

    private View page(Class<? extends Fragment> cls) {
        // Runs pending main-looper work first so the dialog fragment transaction started by the
        // click has been carried out. Otherwise findFragmentByTag can find nothing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        WizardDialog w = (WizardDialog) uc.getSupportFragmentManager().findFragmentByTag("tag");
        for (Fragment f : w.getChildFragmentManager().getFragments()) if (cls.isInstance(f)) return f.getView();
        throw new AssertionError(cls + " not shown");
    }

    @Test
    public void showsAccountAndUnpaidUpgradeFails() throws Exception {
        open();
        assertEquals("alice01", ((TextView) uc.findViewById(R.id.username)).getText().toString());
        assertEquals(PrefsHelper.getPref(ctx, "ln"), ((TextView) uc.findViewById(R.id.notice)).getText().toString());
        assertEquals("普通会员", ((TextView) uc.findViewById(R.id.membertype)).getText().toString());
        assertEquals(2, rows().getChildCount());
        // The first row is the 38.00 item. With PayTask answering unpaid, the app shows a failure
        // toast.
        assertEquals("高级会员(38.00元)", upgrade(0).getTitleView().getText().toString());
        await(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        // The order is still recorded on the server.
        assertEquals("高级会员", lastOrder().getSubject());
        // It was never marked paid, so "mt" keeps the starting type 1.
        assertEquals("1", PrefsHelper.getPref(ctx, "mt"));
    }

    @Test
    public void paidUpgradeConfirmsAndRefreshesMemberType() throws Exception {
        open();
        // "9000" is the status PayTask treats as paid. The server still holds an unfinished order
        // until markPaid below.
        PayTask.answerForTest("9000");
        upgrade(1);
        await(() -> dialogText().startsWith("升级成功"));
        assertTrue(server.markPaid(lastOrder().getTradeno()));
        // Pressed only after markPaid, so what the app reads next already reflects the paid order.
        // The expected "4" is the type that markPaid grants for the second pay item.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        await(() -> "4".equals(PrefsHelper.getPref(ctx, "mt")));
    }

    @Test
    public void cardsHeaderFabAndResume() throws Exception {
        open();
        // Opening UserCenter stops ServiceFloating, as the application's stopped-service record
        // shows.
        assertEquals(ServiceFloating.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // The agreement text arrives asynchronously, so the protocol card is clicked only once
        // "prot" is filled.
        await(() -> !PrefsHelper.getPref(ctx, "prot").isEmpty());
        uc.findViewById(R.id.ll_card_protocal).performClick();
        assertEquals(PrefsHelper.getPref(ctx, "prot"), dialogText());
        uc.findViewById(R.id.head_relativelayout).performClick();
        page(MPX1.class).findViewById(R.id.qrimg).performClick();
        assertEquals("图片已经保存到相册，可扫描二维码关注官方公众号!", dialogText());
        uc.findViewById(R.id.fab_about_share).performClick();
        assertStarted(Proxy.class, nextStarted(uc));
    }

    @Test
    public void servicePagesShowContactsSaveQrAndOpenManual() throws Exception {
        open();
        uc.findViewById(R.id.ll_card_kefu).performClick();
        View v = page(KefuX1.class);
        // "oi" is stored as '|'-separated fields. Fields 1 and 2 must appear in the
        // official-account text and the WeChat text.
        String[] oi = PrefsHelper.getPref(ctx, "oi").split("\\|");
        assertTrue(((TextView) v.findViewById(R.id.mpstr)).getText().toString().contains(oi[1]));
        assertTrue(((TextView) v.findViewById(R.id.wxstr)).getText().toString().contains(oi[2]));
        View qr = v.findViewById(R.id.qrimg);
        assertNotNull(((android.widget.ImageView) qr).getDrawable());
        qr.performClick();
        assertEquals("图片已经保存到相册，可扫描二维码添加微信客服!", dialogText());
        List<Intent> b = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Saving the QR image ends with a broadcast whose data URI is the written file. The newest
        // broadcast's file must be non-empty.
        assertTrue(new File(b.get(b.size() - 1).getData().getPath()).length() > 0);
        TextView tur = v.findViewById(R.id.turtxt);
        ((Spanned) tur.getText()).getSpans(0, tur.length(), ClickableSpan.class)[0].onClick(tur);
        Intent web = nextStarted(uc);
        assertStarted(OfficialAction.class, web);
        assertEquals("软件使用手册", web.getStringExtra("title"));
    }
}
