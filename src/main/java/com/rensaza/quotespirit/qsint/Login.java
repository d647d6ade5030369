/*
 * Sign-in screen: it checks the entered user name and password, sends them with device details to
 * the server over a MINA connection, and on success stores the returned session data in
 * preferences before opening MainActivity. onCreate wires views and listeners, fetches the user
 * agreement text in the background and requests permissions. onResume refills saved credentials
 * and, when the "al" preference is "1", submits them by clicking the login button. Every server
 * reply reaches the UI through the main-thread handler as message 200 (login), 100 (agreement) or
 * -1 (network error).
 */
package com.rensaza.quotespirit.qsint;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ServerAddress;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;
import com.android.mina.Request;
import com.android.mina.ServerConnectThread;
import com.android.mina.SiginResponse;
import com.android.mina.User;
import com.android.xtil.AppHelper;
import com.android.xtil.EditTextHelper;
import com.android.xtil.PayloadCodec;
import com.android.xtil.PrefsHelper;
import com.google.gson.Gson;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

import quotespirit.net800t.com.quotespirit.R;

public class Login extends AppCompatActivity {
    private EditText etUsername, etPassword;
    private TextView userprotocal;
    private Button btGo;
    private CardView cv;
    private FloatingActionButton fab;
    private CheckBox check;

    private void initView() {
        etUsername = (EditText) findViewById(R.id.et_username);
        etPassword = (EditText) findViewById(R.id.et_password);
        check = (CheckBox) findViewById(R.id.check);
        btGo = (Button) findViewById(R.id.bt_go);
        cv = (CardView) findViewById(R.id.cv);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        userprotocal = (TextView) findViewById(R.id.userprotocal);

        // Input is capped at 15 characters and the click handler requires at least 6, so accepted
        // lengths run from 6 to 15.
        EditTextHelper.limitLength(etUsername, 15);
        EditTextHelper.limitLength(etPassword, 15);

        // Gives the agreement text the initial focus instead of the user name field.
        userprotocal.requestFocus();
        userprotocal.requestFocusFromTouch();
    }

    private void setListener() {
        btGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields need 6 or more characters and the agreement box must be ticked
                // before doLogin runs. Auto-login from onResume goes through these same checks.
                if (etUsername.getText().length() >= 6 && etPassword.getText().length() >= 6) {
                    if (!check.isChecked()) {
                        AppHelper.showMessageDialog(Login.this, "会员帐号在《用户协议》下进行使用，用户务必认真阅读并\"打勾\"同意《用户协议》后再进行登录！");
                    } else {
                        doLogin();
                    }
                } else AppHelper.showMessageDialog(Login.this, "登录信息长度不足！");

            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scene transitions exist from Lollipop on, where the fab is shared with Regisiter
                // through its transition name; older versions start Regisiter without the
                // animation.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setExitTransition(null);
                    getWindow().setEnterTransition(null);

                    ActivityOptions options =
                            ActivityOptions.makeSceneTransitionAnimation(Login.this, fab, fab.getTransitionName());
                    startActivity(new Intent(Login.this, Regisiter.class), options.toBundle());
                } else {
                    startActivity(new Intent(Login.this, Regisiter.class));
                }
            }
        });

        userprotocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProtocalDialog();
            }
        });
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Called for every message, so a failure also clears the progress indicator shown by
            // doLogin.
            AppHelper.dismissProgress();
            switch (msg.what) {
                case 200:
                    SiginResponse r = (SiginResponse) msg.obj;
                    if (r.getStatus() == 0) {
                        // On success "al" is set to "1", so the next onResume signs in
                        // automatically with the saved user name and password.
                        PrefsHelper.putPref(Login.this, "al", "1");
                        PrefsHelper.putPref(Login.this, "ue", etUsername.getText().toString());
                        PrefsHelper.putPref(Login.this, "pw", etPassword.getText().toString());
                        PrefsHelper.saveToken(Login.this, r.getToken());
                        PrefsHelper.putPref(Login.this, "pi", AppHelper.toJson(r.getPayinfos()));
                        PrefsHelper.putPref(Login.this, "ln", r.getExtesnion());
                        PrefsHelper.putPref(Login.this, "me", AppHelper.toJson(r.getMenus()));
                        PrefsHelper.putPref(Login.this, "mt", String.valueOf(r.getMembertype()));
                        PrefsHelper.putPref(Login.this, "xdate", r.getExttime() != null ? r.getExttime() : "");
                        // pushshow is "0" when the new push text matches the stored one or is
                        // empty, and "1" otherwise. Example: stored "A" and received "B" gives
                        // "1"; a later login that receives "B" again gives "0", because "push" is
                        // overwritten just below.
                        String push = PrefsHelper.getPref(Login.this, "push");
                        PrefsHelper.putPref(Login.this, "pushshow",
                                (push.equals(r.getPush()) || r.getPush().equals("")) ? "0" : "1");
                        PrefsHelper.putPref(Login.this, "push", r.getPush());
                        PrefsHelper.putPref(Login.this, "as", r.getActivities());
                        PrefsHelper.putPref(Login.this, "in", r.getInvitation());
                        PrefsHelper.putPref(Login.this, "ls", r.getLiveso());
                        PrefsHelper.putPref(Login.this, "ut", String.valueOf(r.getUpdate()));
                        PrefsHelper.putPref(Login.this, "oi", r.getOfficial());
                        // The channel is stored only when present, so an earlier value survives a
                        // reply that lacks one.
                        if (r.getChannel() != null)
                            PrefsHelper.putPref(Login.this, "rc", r.getChannel());
                        Intent intent = new Intent(Login.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        AppHelper.showMessageDialog(Login.this, r.getExtra());
                        // Turning auto-login off stops onResume from resubmitting credentials the
                        // server has just rejected.
                        PrefsHelper.putPref(Login.this, "al", "0");
                    }
                    break;
                case 100:
                    // 用户协议
                    PrefsHelper.putPref(Login.this, "prot", (String) msg.obj);
                    break;
                case -1:
                    AppHelper.showMessageDialog(Login.this, "网络错误，请稍后再试");
                    break;
            }
        }
    };

    private void doProtocol() {
        Request<String> req = new Request<>();
        req.setMethod(10000);
        // Method 10000 is sent with an empty string as its object.
        req.setObject("");
        String data = new Gson().toJson(req, Request.class);
        new ServerConnectThread(PayloadCodec.getSecretKey(),
                90010, data, new IoHandlerAdapter() {
            @Override
            public void messageReceived(IoSession session, Object message) throws Exception {
                super.messageReceived(session, message);
                session.close(true);
                Message msg = new Message();
                msg.what = 100;
                msg.obj = message;
                handler.sendMessage(msg);
            }

            @Override
            public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
                super.exceptionCaught(session, cause);
                handler.sendEmptyMessage(-1);
            }
        }, ServerAddress.get(this)).start();
    }

    private void doLogin() {
        // Progress is shown here and the handler dismisses it whatever the outcome.
        AppHelper.showProgress(this);
        Request<User> req = new Request<>();
        req.setMethod(10002);
        // Besides the credentials, the request carries the device UUID, the channel and the
        // version code taken from AppHelper and PayloadCodec.
        User u = new User();
        u.setUsername(etUsername.getText().toString());
        u.setPassword(etPassword.getText().toString());
        u.setSerial(AppHelper.getDeviceUuid(this));
        u.setChannel(PayloadCodec.getChannel(this));
        u.setVersion(PayloadCodec.getVersionCode());
        req.setObject(u);
        String data = new Gson().toJson(req, Request.class);
        new ServerConnectThread(PayloadCodec.getSecretKey(),
                90010, data, new IoHandlerAdapter() {
            @Override
            public void messageReceived(IoSession session, Object message) throws Exception {
                super.messageReceived(session, message);
                // One request gets one reply, so the session is closed immediately once it
                // arrives.
                session.close(true);
                Message msg = new Message();
                msg.what = 200;
                // Parsed on the I/O thread, so the handler receives only the finished
                // SiginResponse.
                msg.obj = new Gson().fromJson((String) message, SiginResponse.class);
                handler.sendMessage(msg);
            }

            @Override
            public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
                super.exceptionCaught(session, cause);
                handler.sendEmptyMessage(-1);
            }
        }, ServerAddress.get(this)).start();
    }

    private void showProtocalDialog() {
        // Shows whatever doProtocol last cached; if its reply has not arrived yet, this is the
        // text stored on an earlier run.
        String protocal = PrefsHelper.getPref(this, "prot");
        // The dialog cannot be dismissed with back or by touching outside it, so only the positive
        // button closes it.
        new MaterialDialog.Builder(this)
                .title(R.string.protocalTitle)
                .content(protocal)
                .positiveText(R.string.confim)
                .buttonsGravity(GravityEnum.END)
                .stackingBehavior(StackingBehavior.ALWAYS)
                .cancelable(false)
                .canceledOnTouchOutside(false).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        initView();
        setListener();
        // The agreement is fetched on every start, which refreshes the cached "prot" text.
        doProtocol();
        AppHelper.requestMissingPermissions(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        fab.setVisibility(View.VISIBLE);
        // Fields are filled only when both saved values are non-empty. The click then happens only
        // when "al" is "1", which Launcher sets on first run and a failed login resets to "0".
        if (!PrefsHelper.getPref(this, "ue").equals("") &&
                !PrefsHelper.getPref(this, "pw").equals("")) {
            etUsername.setText(PrefsHelper.getPref(this, "ue"));
            etPassword.setText(PrefsHelper.getPref(this, "pw"));
            if (PrefsHelper.getPref(this, "al").equals("1"))
                btGo.performClick();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        fab.setVisibility(View.GONE);
    }
}
