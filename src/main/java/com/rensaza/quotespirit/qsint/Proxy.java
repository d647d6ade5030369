/*
 * Shows a commission and referral status screen: after a short delay it asks the server for the
 * user's stats, then fills in the month figures, invite code, level with commission percent,
 * notice and the stored aliuser/alipay pair. Each network call builds a Gson-encoded Request,
 * hands it to a ServerConnectThread, and its callbacks post a Message (200 for stats, 300 for the
 * edit, -1 for any failure) to the activity's handler, which updates the views. That handler
 * writes the shared fields myinvitValue, leInfos, leshareStr, aliuser and alipay, which the click
 * handlers and editMyInfo later read. Before the first stats reply these fields are still null or
 * empty, so the dialogs show their not-activated or editable forms.
 */
package com.rensaza.quotespirit.qsint;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ServerAddress;
import android.support.annotation.NonNull;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDButton;
import com.android.mina.LeUEditResponse;
import com.android.mina.Request;
import com.android.mina.ServerConnectThread;
import com.android.mina.StatResponse;
import com.android.xtil.AppHelper;
import com.android.xtil.EditTextHelper;
import com.android.xtil.PayloadCodec;
import com.android.xtil.PrefsHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.rensaza.quotespirit.qsint.menuactions.OfficialAction;
import com.rensaza.quotespirit.qsint.proxy.InvitUser;
import com.rensaza.quotespirit.qsint.proxy.MyRecharge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

import quotespirit.net800t.com.quotespirit.R;

public class Proxy extends AppCompatActivity implements View.OnClickListener {
    /**
     * Filled from the stats reply or from the edit dialog. Null, empty or the text "null" means no
     * pair is stored yet, and editMyInfo then offers the editable dialog.
     */
    private String aliuser, alipay;
    /**
     * Invite code from the last stats reply. It stays null until that reply arrives, which the
     * TextUtils.isEmpty checks in onClick treat the same as an empty code.
     */
    private String myinvitValue;

    private View ll_myinvit_user, ll_myrecharge, ll_myinvit, leView;
    private TextView myinvit, lelevel, lenotice, lastTV, thisTV;
    /**
     * Level table from the server, one map per level with the keys "type", "name" and "percent".
     * It starts empty, so the level dialog does nothing until stats have loaded.
     */
    private List<HashMap<String, Object>> leInfos = new ArrayList<>();
    /**
     * Text put into the share intent when the invite code is active.
     */
    private String leshareStr;
    /**
     * Created on the activity's thread, so messages posted from the network callbacks are handled
     * on the UI thread where views may be touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs for every message, including codes the switch ignores, so each request's
            // progress indicator is closed by whatever reply or failure it produces.
            AppHelper.dismissProgress();

            switch (msg.what) {
                case 200:
                    StatResponse response = (StatResponse) msg.obj;
                    if (response.getStatus() == 0) {
                        lastTV.setText(response.getLastM());
                        thisTV.setText(response.getThisM());
                        myinvitValue = response.getMyinvit();
                        leshareStr = response.getLeshare();
                        // An empty code from the server is shown as not activated instead of as
                        // blank parentheses.
                        if (myinvitValue.equals(""))
                            myinvit.setText(String.format("我的邀请码（%s）", "未激活"));
                        else
                            myinvit.setText(String.format("我的邀请码（%s）", response.getMyinvit()));

                        // The numeric level type is matched against each entry's "type" value as a
                        // string. For example, letype 2 becomes "2", and the first entry whose
                        // "type" equals "2" sets the level text; if no entry matches, the level
                        // text is left unchanged.
                        int lt = response.getLetype();
                        leInfos = response.getLeinfos();
                        for (HashMap<String, Object> k : leInfos) {
                            if (k.get("type").equals(String.valueOf(lt))) {
                                lelevel.setText(k.get("name") + ",佣金比例" + k.get("percent") + "%");
                                break;
                            }
                        }

                        lenotice.setText(response.getLenotice());
                        aliuser = response.getAliuser();
                        alipay = response.getAlipay();
                        // Each successful reply carries a token that is stored for the next
                        // request's getFreshToken call.
                        PrefsHelper.saveToken(Proxy.this, response.getToken());
                    } else
                        AppHelper.showMessageDialog(Proxy.this, response.getExtra());
                    break;

                case 300:
                    LeUEditResponse response1 = (LeUEditResponse) msg.obj;
                    if (response1.getStatus() == 0) {
                        AppHelper.showMessageDialog(Proxy.this, response1.getExtra());
                        PrefsHelper.saveToken(Proxy.this, response1.getToken());
                    } else {
                        // Not saved: the next tap opens the editable dialog again.
                        aliuser = alipay = null;
                        AppHelper.showMessageDialog(Proxy.this, response1.getExtra());
                    }
                    break;

                // Shared by both requests, so a failed stats load also clears aliuser and alipay.
                case -1:
                    // An edit that never reached the server is not saved either.
                    aliuser = alipay = null;
                    AppHelper.showMessageDialog(Proxy.this, "网络错误，请稍后再试");
                    break;
            }
        }
    };

    /**
     * Sends the aliuser/alipay pair already written to the fields by the edit dialog; the reply
     * arrives as message 300.
     */
    private void doLezhuanUedit() {
        AppHelper.showProgress(this);

        Request<String> request = new Request<>();
        request.setMethod(10006);
        request.setToken(PrefsHelper.getFreshToken(this));
        // Both values are joined with "#" into one string, for example "abc" and "123" become
        // "abc#123".
        request.setObject(aliuser + "#" + alipay);
        String requestStr = new Gson().toJson(request, Request.class);
        ServerConnectThread client = new ServerConnectThread(PayloadCodec.getSecretKey(), 90010, requestStr, new IoHandlerAdapter() {
            @Override
            public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
                super.exceptionCaught(session, cause);
                handler.sendEmptyMessage(-1);
            }

            @Override
            public void messageReceived(IoSession session, Object message) throws Exception {
                super.messageReceived(session, message);
                // The session is closed as soon as one reply arrives, since each connection
                // carries a single request and answer.
                session.close(true);

                Message msg = new Message();
                msg.what = 300;
                msg.obj = new Gson().fromJson((String) message, LeUEditResponse.class);
                handler.sendMessage(msg);
            }
        }, ServerAddress.get(this));
        client.start();
    }

    /**
     * Loads the screen's data; the reply is decoded as a StatResponse and handled as message 200.
     */
    private void doStatProxy() {
        AppHelper.showProgress(this);

        Request<String> request = new Request<>();
        request.setMethod(60003);
        request.setToken(PrefsHelper.getFreshToken(this));
        String requestStr = new Gson().toJson(request, Request.class);
        ServerConnectThread client = new ServerConnectThread(PayloadCodec.getSecretKey(), 90030, requestStr, new IoHandlerAdapter() {
            @Override
            public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
                super.exceptionCaught(session, cause);
                handler.sendEmptyMessage(-1);
            }

            @Override
            public void messageReceived(IoSession session, Object message) throws Exception {
                super.messageReceived(session, message);
                session.close(true);

                Message msg = new Message();
                msg.what = 200;
                msg.obj = new Gson().fromJson((String) message, StatResponse.class);
                handler.sendMessage(msg);
            }
        }, ServerAddress.get(this));
        client.start();
    }

    /**
     * Opens one of two forms of the same dialog layout, chosen by whether an aliuser value is
     * already known. Only the editable form can send anything to the server.
     */
    private void editMyInfo() {
        // The literal "null" is treated like a missing value, along with null and the empty
        // string.
        if (aliuser == null || aliuser.equals("null") || aliuser.length() <= 0) {
            MaterialDialog md =
                    new MaterialDialog.Builder(this)
                            .title("我的资料")
                            .customView(R.layout.myinfoedit, true)
                            .cancelable(false)
                            .negativeText(R.string.dialog_cancel)
                            .negativeColor(getResources().getColor(R.color.default_helper_text_color))
                            .positiveText(R.string.dialog_ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    View v = dialog.getCustomView();
                                    EditText aliuser = v.findViewById(R.id.aliuser);
                                    EditText alipay = v.findViewById(R.id.alipay);
                                    String aliuservalue = aliuser.getText().toString();
                                    String alipayvalue = alipay.getText().toString();
                                    // Both inputs must be non-empty; otherwise a message is shown
                                    // and nothing is sent or stored.
                                    if (aliuservalue.length() > 0 && alipayvalue.length() > 0) {
                                        Proxy.this.aliuser = aliuservalue;
                                        Proxy.this.alipay = alipayvalue;
                                        doLezhuanUedit();
                                    } else
                                        AppHelper.showMessageDialog(dialog.getContext(), "信息有误");
                                }
                            }).cancelable(false).show();

            // The view is read from the dialog after show(), so these setup steps change a dialog
            // that is already on screen.
            View v = md.getCustomView();
            EditText user = v.findViewById(R.id.user);
            user.setText(PrefsHelper.getPref(this, "ue"));
            CheckBox check = v.findViewById(R.id.check);
            MDButton positiveAction = md.getActionButton(DialogAction.POSITIVE);
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    positiveAction.setEnabled(b);//没勾选无法确认
                }
            });
            // The confirm button starts disabled and becomes usable only while the checkbox is
            // ticked, so confirming needs an explicit tick first.
            positiveAction.setEnabled(false);

            EditText aliuser = v.findViewById(R.id.aliuser);
            EditText alipay = v.findViewById(R.id.alipay);
            // The alipay input is capped at 30 through EditTextHelper.
            EditTextHelper.limitLength(alipay, 30);
        } else {
            // Read-only form: it has no cancel button, and OK only dismisses.
            MaterialDialog md =
                    new MaterialDialog.Builder(this)
                            .title("我的资料")
                            .customView(R.layout.myinfoedit, true)
                            .cancelable(false)
                            .negativeColor(getResources().getColor(R.color.default_helper_text_color))
                            .positiveText(R.string.dialog_ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            }).cancelable(false).show();
            View v = md.getCustomView();
            EditText user = v.findViewById(R.id.user);
            user.setText(PrefsHelper.getPref(this, "ue"));

            EditText aliuser = v.findViewById(R.id.aliuser);
            EditText alipay = v.findViewById(R.id.alipay);
            // Shows the stored pair in disabled inputs and hides the checkbox row, because there
            // is nothing to confirm here.
            aliuser.setText(this.aliuser);
            alipay.setText(this.alipay);
            aliuser.setEnabled(false);
            alipay.setEnabled(false);
            v.findViewById(R.id.chklayout).setVisibility(View.GONE);
        }
    }

    /**
     * Opens OfficialAction with a title and URL passed as the "title" and "actionurl" extras.
     */
    private void openWeb(String title, String url) {
        Intent intent = new Intent(Proxy.this, OfficialAction.class);
        intent.putExtra("title", title);
        intent.putExtra("actionurl", url);
        startActivity(intent);
    }

    /**
     * One listener serves the four clickable rows registered in onCreate; the two list rows open
     * other activities, and the other two open dialogs built from the fields the stats reply
     * filled in.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_myinvit_user:
                startActivity(new Intent(Proxy.this, InvitUser.class));
                break;

            case R.id.ll_myrecharge:
                startActivity(new Intent(Proxy.this, MyRecharge.class));
                break;

            case R.id.ll_myinvit:
                // Both the dialog text and the positive button label depend on whether an invite
                // code is known.
                String content = TextUtils.isEmpty(myinvitValue) ?
                        "邀请码尚未激活，可通过如下方式激活，开启高佣金收入的乐赚生活！\n\n1、升级到对应会员等级\n2、通过邀请码注册会员\n3、在公众号中激活(不定期开放)" :
                        "邀请码(" + myinvitValue + ")已激活，可通过分享推广你的专属邀请码，一旦用户使用你的邀请码注册并升级会员，你即可获取相应比例的高佣金收入。";
                MaterialDialog md =
                        new MaterialDialog.Builder(this)
                                .title("我的邀请码")
                                .content(content)
                                .cancelable(false)
                                .negativeText(R.string.dialog_close)
                                .negativeColor(getResources().getColor(R.color.default_helper_text_color))
                                .positiveText(TextUtils.isEmpty(myinvitValue) ? R.string.dialog_leintr : R.string.dialog_leshare)
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                    }
                                })
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // With no code the user is sent to UserCenter; with a code
                                        // a text share chooser is opened with leshareStr as the
                                        // body.
                                        if (TextUtils.isEmpty(myinvitValue)) {
                                            Intent intent = new Intent(dialog.getContext(), UserCenter.class);
                                            dialog.getContext().startActivity(intent);
                                        } else {
                                            Intent share_intent = new Intent();
                                            share_intent.setAction(Intent.ACTION_SEND);
                                            share_intent.setType("text/plain");
                                            share_intent.putExtra(Intent.EXTRA_SUBJECT, "乐赚邀请码");
                                            share_intent.putExtra(Intent.EXTRA_TEXT, leshareStr);
                                            share_intent = Intent.createChooser(share_intent, "乐赚邀请");
                                            dialog.getContext().startActivity(share_intent);
                                        }
                                        dialog.dismiss();
                                    }
                                }).cancelable(false).show();
                break;

            case R.id.ll_card_main3_rate:
                // When the level table is still empty, the click does nothing.
                if (leInfos.size() > 0) {
                    StringBuilder builder = new StringBuilder();
                    HashMap<String, Object> k;
                    for (int i = 0; i < leInfos.size(); i++) {
                        k = leInfos.get(i);
                        // One line per level, with a newline after every entry except the last.
                        // For example, two levels give "A，佣金比例5%\nB，佣金比例10%"; "%%" prints a
                        // literal percent sign.
                        builder.append(String.format("%s，佣金比例%s%%%s", (String) k.get("name"), (String) k.get("percent"), i == leInfos.size() - 1 ? "" : "\n"));
                    }
                    md =
                            new MaterialDialog.Builder(this)
                                    .title("等级描述")
                                    .content(builder.toString())
                                    .cancelable(false)
                                    .negativeColor(getResources().getColor(R.color.default_helper_text_color))
                                    .negativeText(R.string.dialog_close)
                                    .positiveText(R.string.dialog_myinfo)
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            // Chains into the same profile dialog as the floating
                                            // button, without dismissing this one.
                                            editMyInfo();
                                        }
                                    }).cancelable(false).show();
                }
                break;
        }
    }

    /**
     * Binds the views and click listeners first, then starts the stats request, so the reply
     * always finds its text views ready.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.proxy);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_primary_dark));
            getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimary));
        }

        ((FloatingActionButton) findViewById(R.id.myinfoedit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editMyInfo();
            }
        });

        ImageView backdrop = findViewById(R.id.image_scrolling_top);
        Glide.with(this).load(R.drawable.material_design_3).apply(new RequestOptions().centerCrop()).into(backdrop);
        ll_myinvit_user = findViewById(R.id.ll_myinvit_user);
        ll_myinvit_user.setOnClickListener(this);
        ll_myrecharge = findViewById(R.id.ll_myrecharge);
        ll_myrecharge.setOnClickListener(this);
        ll_myinvit = findViewById(R.id.ll_myinvit);
        ll_myinvit.setOnClickListener(this);
        myinvit = findViewById(R.id.myinvit);
        leView = findViewById(R.id.ll_card_main3_rate);
        leView.setOnClickListener(this);
        lelevel = findViewById(R.id.lelevel);
        lenotice = findViewById(R.id.notice);
        lastTV = findViewById(R.id.tv_card_main3_subtitle);
        thisTV = findViewById(R.id.tv_card_main3_details);

        // The stats request starts 666 ms after creation instead of at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doStatProxy();
            }
        }, 666);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on every resume, so the navigation bar and expanded title state follow the current
     * orientation each time the screen returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        int ot = getResources().getConfiguration().orientation;
        // In landscape the translucent navigation flag is removed and the expanded title is made
        // transparent; in portrait the flag is added back.
        if (ot == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar_layout);
            collapsingToolbarLayout.setExpandedTitleTextColor(ColorStateList.valueOf(Color.TRANSPARENT));
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }
}
