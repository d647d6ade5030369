/*
 * Shows the logged-in user's profile and a list of membership plans read from preferences, and
 * runs the purchase flow for them. initView fills the header from "ue", "ln" and "mt", and adds
 * one clickable row for each plan in "pi" whose "show" is "1". A row opens a confirmation dialog
 * that calls dopay, which gets an order string from the server and runs the Alipay PayTask on a
 * worker thread; the result goes to mHandler. On success mHandler calls doUserStatus, whose reply
 * in handler stores the new membership data and recreates the activity, so initView runs again.
 * The other cards open service dialogs, the agreement text or another activity.
 */
package com.rensaza.quotespirit.qsint;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ServerAddress;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;
import com.afollestad.materialdialogs.internal.MDButton;
import com.alipay.sdk.app.PayTask;
import com.android.mina.Request;
import com.android.mina.ServerConnectThread;
import com.android.mina.UserStatusResponse;
import com.android.xtil.AppHelper;
import com.android.xtil.PayloadCodec;
import com.android.xtil.PrefsHelper;
import com.google.gson.Gson;
import com.rensaza.quotespirit.appinfo.DesignerLinks;
import com.rensaza.quotespirit.floataction.ServiceFloating;
import com.rensaza.quotespirit.qsint.kefu.KefuX1;
import com.rensaza.quotespirit.qsint.kefu.MPX1;

import de.mrapp.android.dialog.WizardDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net800t.paycenter.PayResult;
import net800t.paycenter.Paycenter;
import net800t.paycenter.Payment;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

import quotespirit.net800t.com.quotespirit.R;

public class UserCenter extends AppCompatActivity implements View.OnClickListener {
    private LinearLayout contentPanel;
    private View head_relativelayout;
    private TextView membertype;
    private TextView username;
    private TextView notice;
    // -1: network failure, 100: user status reply from the server
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Progress is dismissed for every message, including the -1 messages sent by dopay,
            // which never shows a progress indicator itself.
            AppHelper.dismissProgress();
            switch (msg.what) {
                case -1:
                    AppHelper.showMessageDialog(UserCenter.this, "网络错误，请稍后再试！");
                    break;
                case 100:
                    UserStatusResponse userStatus = (UserStatusResponse) msg.obj;
                    // On status 0 the new type, the "xdate" value and the token are stored, then
                    // recreate() rebuilds the activity so initView reads "mt" again and updates
                    // the title and plan rows.
                    if (userStatus.getStatus() == 0) {
                        PrefsHelper.putPref(UserCenter.this, "mt", String.valueOf(userStatus.getType()));
                        PrefsHelper.putPref(UserCenter.this, "xdate", userStatus.getExtesnion());
                        PrefsHelper.saveToken(UserCenter.this,userStatus.getToken());
                        recreate();
                    } else {
                        // On a non-zero status the server's extra text is shown and nothing is
                        // stored.
                        AppHelper.showMessageDialog(UserCenter.this, userStatus.getExtra());
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds one horizontal row, an icon plus an italic title, from a plan map with "title",
     * "price" and "desc" keys. Tapping the row opens an upgrade dialog whose upgrade button stays
     * disabled until the agreement checkbox is ticked. Pressing it builds a Paycenter order from
     * preferences and the map, then calls dopay.
     */
    private View createPanelItemView(final HashMap<String, Object> map) {
        LayoutParams paramRoot = new LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);

        LinearLayout root = new LinearLayout(this);
        root.setLayoutParams(paramRoot);
        root.setClickable(true);
        // The ripple background from selectableItemBackground is applied only on Lollipop and
        // later; older versions get a plain row.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TypedArray typedArray = obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
            Drawable selectableItemBg = typedArray.getDrawable(0);
            root.setBackground(selectableItemBg);
            // The TypedArray is recycled once the drawable has been read from it.
            typedArray.recycle();
        }
        root.setOrientation(LinearLayout.HORIZONTAL);

        LayoutParams paramIcon = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        LayoutParams paramTitle = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        ImageView icon = new ImageView(this);
        paramIcon.gravity = Gravity.CENTER_VERTICAL;
        // The icon gets 16 dp margins above and below and 20 dp at the sides. The title below uses
        // 16 dp vertical and 3 dp side margins.
        int padding = AppHelper.dpToPx(this, 16);
        int paddingSide = AppHelper.dpToPx(this, 20);
        paramIcon.setMargins(paddingSide, padding, paddingSide, padding);
        icon.setLayoutParams(paramIcon);
        icon.setImageResource(R.drawable.ic_favorite_theme_24dp);
        root.addView(icon);

        TextView title = new TextView(this);
        title.setLayoutParams(paramTitle);
        // paramTitle is the same object already passed to setLayoutParams, so the gravity and
        // margins set after that call still apply.
        paramTitle.gravity = Gravity.CENTER_VERTICAL;
        int paddingTitle = AppHelper.dpToPx(this, 16);
        int paddingSideTitle = AppHelper.dpToPx(this, 3);
        paramTitle.setMargins(paddingSideTitle, paddingTitle, paddingSideTitle, paddingTitle);
        title.setTypeface(Typeface.SANS_SERIF, Typeface.ITALIC);
        title.setText((String) map.get("title"));
        root.addView(title);

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MaterialDialog dialog = new MaterialDialog.Builder(UserCenter.this)
                        .title(map.get("title") + "(" + map.get("price") + "元)")
                        .customView(R.layout.recharge, true)
                        .cancelable(false)
                        .negativeText("取消")
                        .negativeColor(getResources().getColor(R.color.default_helper_text_color))
                        .positiveText("升级")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // The order takes the username "ue" and the code "in" from
                                // preferences, the channel from PayloadCodec, and the subject and
                                // price from the tapped map. The price string is passed on
                                // unchanged.
                                Paycenter cp = new Paycenter();
                                cp.setUsername(PrefsHelper.getPref(UserCenter.this, "ue"));
                                cp.setAppid("QS");
                                cp.setSubject((String) map.get("title"));
                                cp.setBody(PayloadCodec.getChannel(UserCenter.this));
                                cp.setInvitation(PrefsHelper.getPref(UserCenter.this, "in"));
                                cp.setPrice((String) map.get("price"));
                                dopay(cp);
                            }
                        })
                        .cancelable(false)
                        .show();
                // The dialog is shown first, and then its custom recharge layout is filled with
                // the plan's "desc" text.
                View contentView = dialog.getCustomView();
                ((TextView) contentView.findViewById(R.id.desc)).setText((String) map.get("desc"));

                // Kept as a final local so the checkbox listener can enable or disable it.
                final MDButton positiveAction = dialog.getActionButton(DialogAction.POSITIVE);
                CheckBox checkbox = (CheckBox) contentView.findViewById(R.id.check);
                checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        positiveAction.setEnabled(isChecked);
                    }
                });
                // Disabled after the listener is attached, so the user must tick the box to enable
                // the button; unticking disables it again.
                positiveAction.setEnabled(false);
                TextView userprotocal = (TextView) contentView.findViewById(R.id.userprotocal);
                userprotocal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showProtocalDialog();
                    }
                });
            }
        });
        return root;
    }

    /**
     * Asks the server with method 10005 for the current membership, using the token from
     * getFreshToken. The reply is parsed on the network thread and passed to handler as message
     * 100; a failure is passed as -1.
     */
    private void doUserStatus() {
        AppHelper.showProgress(this);
        Request requestObject = new Request();
        requestObject.setMethod(10005);
        requestObject.setToken(PrefsHelper.getFreshToken(UserCenter.this));
        final String sendMessage = new Gson().toJson(requestObject, Request.class);
        new ServerConnectThread(PayloadCodec.getSecretKey(), 90010, sendMessage, new IoHandlerAdapter() {
            @Override
            public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
                super.exceptionCaught(session, cause);
                handler.sendEmptyMessage(-1);
            }
            @Override
            public void messageReceived(IoSession session, Object message) throws Exception {
                super.messageReceived(session, message);
                // Closed after the first message, so one reply is read per request.
                session.close(true);
                Message msg = new Message();
                msg.what = 100;
                msg.obj = new Gson().fromJson((String) message, UserStatusResponse.class);
                handler.sendMessage(msg);
            }
        }, ServerAddress.get(this)).start();
    }

    /**
     * Sends the Paycenter order as method 60001 and reads a Payment reply. With status 1, payV2
     * runs on its own thread, because the Alipay call blocks while its payment screen is open; its
     * result map is sent to mHandler. Any other status sends -1 to handler, which shows the
     * network error dialog.
     */
    private void dopay(Paycenter cp) {
        Request requestObject = new Request();
        requestObject.setMethod(60001);
        requestObject.setObject(cp);
        final String sendMessage = new Gson().toJson(requestObject, Request.class);
        new ServerConnectThread(PayloadCodec.getSecretKey(), 90030, sendMessage, new IoHandlerAdapter() {
            @Override
            public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
                super.exceptionCaught(session, cause);
                System.out.println(cause.getMessage());
                handler.sendEmptyMessage(-1);
            }
            @Override
            public void messageReceived(IoSession session, Object message) throws Exception {
                super.messageReceived(session, message);
                session.close(true);
                // The reply is parsed as a Payment on the network thread. The order string is used
                // only when the status is 1.
                Payment payment = new Gson().fromJson((String) message, Payment.class);
                int status = payment.getStatus();
                final String orderString = payment.getOrderString();
                System.out.println("info - " + orderString);
                final Message payMessage = new Message();
                if (status==1) {
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            PayTask alipay = new PayTask(UserCenter.this);
                            Map<String, String> result = alipay.payV2(orderString, true);
                            payMessage.what = 1;
                            payMessage.obj = result;
                            mHandler.sendMessage(payMessage);
                        }
                    };
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                }else {
                    payMessage.what = -1;
                    payMessage.obj = orderString;
                    handler.sendMessage(payMessage);
                }
            }
        },ServerAddress.get(this)).start();
    }

    /**
     * Handles the Alipay result map on the main thread, and checks only its result status. "9000"
     * counts as success: once the user confirms, doUserStatus refreshes the membership. "8000"
     * shows a pending toast, and any other value shows a failure toast.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The cast depends on dopay being the only sender to mHandler, and it always puts the
            // payV2 result map in obj.
            PayResult payResult = new PayResult((Map<String, String>) msg.obj);
            String resultStatus = payResult.getResultStatus();
            if (TextUtils.equals(resultStatus, "9000")) {
                AppHelper.buildConfirmDialog(UserCenter.this, "升级成功，如果会员状态未变更，可重新登录帐号生效！", new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        doUserStatus();
                        dialog.dismiss();
                    }
                });
            } else if (TextUtils.equals(resultStatus, "8000")) {
                Toast.makeText(UserCenter.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(UserCenter.this, "支付失败", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Opens a one-page WizardDialog with the KefuX1 fragment. The tab sits in the header and is
     * shown but cannot be tapped, and all tab colours are white over the header background.
     */
    private void showKefuDialog() {
        WizardDialog.Builder builder = new WizardDialog.Builder(this);
        builder.showHeader(true);
        builder.setHeaderBackground(R.drawable.dialog_header_background);
        builder.addFragment("微信客服", KefuX1.class);
        builder.setTabPosition(WizardDialog.TabPosition.PREFER_HEADER);
        builder.enableTabLayout(false);
        builder.showTabLayout(true);
        builder.enableSwipe(true);
        builder.showButtonBar(true);
        builder.showButtonBarDivider(true);
        builder.setFinishButtonText("确定");
        WizardDialog dialog = (WizardDialog) builder.create();
        dialog.setTabTextColor(getResources().getColor(R.color.white));
        dialog.setTabSelectedTextColor(getResources().getColor(R.color.white));
        dialog.setTabIndicatorColor(getResources().getColor(R.color.white));
        // Shown through the support fragment manager under the tag "tag", which showMPDialog also
        // uses.
        dialog.show(getSupportFragmentManager(), "tag");
    }

    /**
     * Same setup as showKefuDialog, except for the page title and the MPX1 fragment.
     */
    private void showMPDialog() {
        WizardDialog.Builder builder = new WizardDialog.Builder(this);
        builder.showHeader(true);
        builder.setHeaderBackground(R.drawable.dialog_header_background);
        builder.addFragment("账号服务", MPX1.class);
        builder.setTabPosition(WizardDialog.TabPosition.PREFER_HEADER);
        builder.enableTabLayout(false);
        builder.showTabLayout(true);
        builder.enableSwipe(true);
        builder.showButtonBar(true);
        builder.showButtonBarDivider(true);
        builder.setFinishButtonText("确定");
        WizardDialog dialog = (WizardDialog) builder.create();
        dialog.setTabTextColor(getResources().getColor(R.color.white));
        dialog.setTabSelectedTextColor(getResources().getColor(R.color.white));
        dialog.setTabIndicatorColor(getResources().getColor(R.color.white));
        dialog.show(getSupportFragmentManager(), "tag");
    }

    /**
     * Read-only form of the agreement dialog: it has one confirm button and no callback, and that
     * button is the only way to close it.
     */
    private void showProtocalDialog() {
        String prot = PrefsHelper.getPref(UserCenter.this,"prot");
        new MaterialDialog.Builder(this)
                .title(R.string.protocalTitle)
                .content(prot)
                .positiveText(R.string.confim)
                .buttonsGravity(GravityEnum.END)
                .stackingBehavior(StackingBehavior.ALWAYS)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .show();
    }

    /**
     * Plays the card entrance animation, attaches the click listeners, and fills the header and
     * plan list from preferences. The membership title comes from the plan whose "type" equals the
     * stored "mt"; if no plan matches, the layout's own text stays. Rows are added in list order,
     * so plans with show 1, 0, 1 give two rows.
     */
    public void initView() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_about_card_show);
        ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_about);
        scrollView.startAnimation(animation);

        LinearLayout cardKefu = (LinearLayout) findViewById(R.id.ll_card_kefu);
        LinearLayout cardProtocal = (LinearLayout) findViewById(R.id.ll_card_protocal);
        cardKefu.setOnClickListener(this);
        cardProtocal.setOnClickListener(this);

        FloatingActionButton shareFAB = (FloatingActionButton) findViewById(R.id.fab_about_share);
        shareFAB.setOnClickListener(this);

        // Fades the membership title in over 300 ms, starting 600 ms after it is launched at the
        // end of initView.
        AlphaAnimation alphaanimation = new AlphaAnimation(0, 1);
        alphaanimation.setDuration(300);
        alphaanimation.setStartOffset(600);

        head_relativelayout = this.findViewById(R.id.head_relativelayout);
        head_relativelayout.setOnClickListener(this);
        membertype = (TextView) this.findViewById(R.id.membertype);
        username = (TextView) this.findViewById(R.id.username);
        notice = (TextView) this.findViewById(R.id.notice);
        contentPanel = (LinearLayout) this.findViewById(R.id.contentPanel);
        username.setText(PrefsHelper.getPref(this, "ue"));
        notice.setText(PrefsHelper.getPref(this, "ln"));

        List<HashMap<String, Object>> paylist;
        // "mt" and each plan's "type" must hold numeric strings, since parseInt throws otherwise.
        int maptype = Integer.parseInt(PrefsHelper.getPref(UserCenter.this, "mt"));
        paylist = AppHelper.fromJson(PrefsHelper.getPref(UserCenter.this, "pi"));
        for (int i = 0; i < paylist.size(); i++) {
            HashMap<String, Object> map = paylist.get(i);
            if (Integer.parseInt((String) map.get("type")) == maptype) {
                membertype.setText((String) map.get("title"));
            }
            // String.valueOf also handles a missing or non-string "show" value, so only an exact
            // "1" adds a row.
            if (String.valueOf(map.get("show")).equals("1")) {
                contentPanel.addView(createPanelItemView(map));
            }
        }
        membertype.startAnimation(alphaanimation);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.ll_myrecharge:
                intent.setData(Uri.parse(DesignerLinks.githubUrl));
                intent.setAction(Intent.ACTION_VIEW);
                startActivity(intent);
                break;
            case R.id.ll_myinvit_user:
                intent.setAction(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse(DesignerLinks.emailUrl));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.about_email_intent));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(this, getString(R.string.about_not_found_email), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.ll_card_kefu:
                showKefuDialog();
                break;
            case R.id.ll_card_protocal:
                showProtocalDialog();
                break;
            case R.id.head_relativelayout:
                showMPDialog();
                break;
            case R.id.fab_about_share:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Both window transitions are cleared before the scene-transition options are
                    // built for starting Proxy. Older versions start Proxy without options.
                    getWindow().setExitTransition(null);
                    getWindow().setEnterTransition(null);
                    ActivityOptionsCompat options = ActivityOptionsCompat.
                            makeSceneTransitionAnimation(this);
                    intent.setClass(this, Proxy.class);
                    startActivity(intent, options.toBundle());
                } else {
                    startActivity(new Intent(this, Proxy.class));
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usercenter);
        // The toolbar becomes the action bar, so its up arrow is handled in onOptionsItemSelected.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_about);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_primary_dark));
            getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimary));
        }
        initView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow simply finishes the activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Each time this screen comes back to the front, the ServiceFloating service is stopped.
        Intent intent = new Intent(UserCenter.this, ServiceFloating.class);
        stopService(intent);
    }
}
