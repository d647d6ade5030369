/*
 * Shows a sign-up card that grows out of the floating button, asks the user to accept an agreement
 * text kept in preferences, and sends the entered username, password and invitation code to the
 * server. Entry runs ShowEnterAnimation, then animateRevealShow, then showProtocalDialog.
 * Declining the agreement, tapping the fab or pressing Back all go through animateRevealClose,
 * which is the only path that finishes the screen. doRegister sends a Gson request on a
 * ServerConnectThread whose callbacks run off the main thread and hand their results to handler,
 * which touches the views.
 */
package com.rensaza.quotespirit.qsint;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ServerAddress;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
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

public class Regisiter extends AppCompatActivity {
    private FloatingActionButton fab;
    private EditText etUsername;
    private EditText etPassword;
    private EditText etInvitor;
    private Button go;
    /**
     * Card holding the form. Its visibility is driven only by the enter transition and the two
     * reveal animations.
     */
    private CardView cvAdd;

    // -1: network failure, 100: register reply from the server
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Any message ends the progress that doRegister started, whether the call failed or
            // returned.
            AppHelper.dismissProgress();
            switch (msg.what) {
                case -1:
                    AppHelper.showMessageDialog(Regisiter.this, "网络错误，请稍后再试");
                    break;
                case 100:
                    SiginResponse resObj = (SiginResponse) msg.obj;
                    // Only status 0 counts as success: the sign-up is recorded in preferences and
                    // the card closes. Any other status shows the server's extra text and leaves
                    // the form open for another try.
                    if (resObj.getStatus() == 0) {
                        PrefsHelper.putPref(Regisiter.this, "al", "1");
                        PrefsHelper.putPref(Regisiter.this, "ue", etUsername.getText().toString());
                        PrefsHelper.putPref(Regisiter.this, "pw", etPassword.getText().toString());
                        // Closing the card also finishes the activity, so a successful sign-up
                        // returns to the previous screen.
                        animateRevealClose();
                    } else {
                        AppHelper.showMessageDialog(Regisiter.this, resObj.getExtra());
                    }
                    break;
            }
        }
    };

    /**
     * On Lollipop and later, the card's reveal waits until the shared-element transition from the
     * fab ends. Older versions have no transition, so they reveal the card at once.
     */
    private void ShowEnterAnimation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Transition transition = TransitionInflater.from(this).inflateTransition(R.transition.fabtransition);
            getWindow().setSharedElementEnterTransition(transition);
            transition.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {
                    // Hidden while the shared element moves, so the reveal in animateRevealShow
                    // starts from nothing and the full card does not flash first.
                    cvAdd.setVisibility(View.GONE);
                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    // The listener removes itself so a later transition on this window cannot
                    // start the reveal and the agreement dialog a second time.
                    transition.removeListener(this);
                    animateRevealShow();
                }

                @Override
                public void onTransitionCancel(Transition transition) {
                }

                @Override
                public void onTransitionPause(Transition transition) {

                }

                @Override
                public void onTransitionResume(Transition transition) {

                }
            });
        } else {
            animateRevealShow();
        }
    }


    /**
     * Builds a Request<User> with method 10001 from the three fields plus the channel and version
     * code, turns it into JSON with Gson, and sends it on a new ServerConnectThread. The reply is
     * passed to handler as message 100 and an exception as -1. Both paths end the progress shown
     * here.
     */
    private void doRegister() {
        AppHelper.showProgress(this);
        Request<User> requestObject = new Request<User>();
        requestObject.setMethod(10001);
        User user = new User();
        user.setUsername(etUsername.getText().toString());
        user.setPassword(etPassword.getText().toString());
        user.setInvitation(etInvitor.getText().toString());
        PrefsHelper.putPref(Regisiter.this, "rc", "");
        user.setChannel(PayloadCodec.getChannel(this));
        user.setVersion(PayloadCodec.getVersionCode());
        requestObject.setObject(user);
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
                // The session is closed after the first message, so only one reply is read per
                // request.
                session.close(true);
                Message msg = new Message();
                msg.what = 100;
                // The reply is cast to String and parsed on the network thread, so handler
                // receives a ready SiginResponse.
                msg.obj = new Gson().fromJson((String) message, SiginResponse.class);
                handler.sendMessage(msg);
            }
        }, ServerAddress.get(this)).start();
    }
    /**
     * Binds the views and caps input lengths. Together with the minimum checked in the go
     * listener, username and password must be 6 to 15 characters long, and the invitation code can
     * be at most 12.
     */
    private void initView() {
        fab = (FloatingActionButton) findViewById(R.id.fab);
        cvAdd = (CardView) findViewById(R.id.cv_add);
        etUsername= (EditText)findViewById(R.id.et_username);
        etPassword= (EditText)findViewById(R.id.et_password);
        etInvitor= (EditText)findViewById(R.id.et_invitcode);
        go=(Button)findViewById(R.id.bt_go);
        EditTextHelper.limitLength(etUsername, 15);
        EditTextHelper.limitLength(etPassword, 15);
        EditTextHelper.limitLength(etInvitor, 12);
    }

    /**
     * Shows the agreement text from the "prot" preference in a dialog that cannot be dismissed by
     * Back or by touching outside it. Agreeing only closes the dialog. Disagreeing closes the card
     * and leaves the screen.
     */
    private void showProtocalDialog() {
        String prot = PrefsHelper.getPref(Regisiter.this,"prot");
        new MaterialDialog.Builder(this)
                .title(R.string.protocalTitle)
                .content(prot)
                .positiveText(R.string.protocalAgree)
                .negativeText(R.string.protocalDisagree)
                .buttonsGravity(GravityEnum.END)
                .stackingBehavior(StackingBehavior.ALWAYS)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if(which == DialogAction.NEGATIVE){
                            animateRevealClose();
                        }
                    }
                })
                .show();
    }

    /**
     * Shrinks the card around its top centre from full height down to half the fab width over 500
     * ms. For example, a 600 px high card and a 56 px fab go from radius 600 to radius 28. The
     * card is then hidden and the activity leaves.
     */
    public void animateRevealClose() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Animator anim =ViewAnimationUtils.createCircularReveal(cvAdd, cvAdd.getWidth() / 2, 0, cvAdd.getHeight(), fab.getWidth() / 2);
            anim.setDuration(500);
            anim.setInterpolator(new AccelerateInterpolator());
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    cvAdd.setVisibility(View.INVISIBLE);
                    super.onAnimationEnd(animation);
                    fab.setImageResource(R.drawable.plus);
                    // Calls the superclass onBackPressed directly. Calling this class's own
                    // override would run animateRevealClose again instead of finishing.
                    Regisiter.super.onBackPressed();
                }

            });
            anim.start();
        } else {
            cvAdd.setVisibility(View.INVISIBLE);
            fab.setImageResource(R.drawable.plus);
            super.onBackPressed();
        }
    }

    /**
     * Reverse of animateRevealClose: the radius grows from half the fab width to the card height.
     * The agreement dialog appears only once the card is fully shown.
     */
    public void animateRevealShow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Animator mAnimator =
                    ViewAnimationUtils.createCircularReveal(cvAdd, cvAdd.getWidth() / 2, 0, fab.getWidth() / 2, cvAdd.getHeight());
            mAnimator.setDuration(500);
            mAnimator.setInterpolator(new AccelerateInterpolator());
            mAnimator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationStart(Animator animation) {
                    // Made visible when the animation starts, because ShowEnterAnimation had set
                    // it to GONE.
                    cvAdd.setVisibility(View.VISIBLE);
                    super.onAnimationStart(animation);
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    showProtocalDialog();
                }

            });
            mAnimator.start();
        } else {
            cvAdd.setVisibility(View.VISIBLE);
            showProtocalDialog();
        }

    }

    @Override
    public void onBackPressed() {
        animateRevealClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        initView();
        // Must run after initView, because the transition listener and the reveal use cvAdd and
        // fab.
        ShowEnterAnimation();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animateRevealClose();
            }
        });
        go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields need at least 6 characters, and the initView filters already cap
                // them at 15. The invitation code is not checked here.
                if (etUsername.getText().length() >= 6
                        && etPassword.getText().length() >= 6) {
                    doRegister();
                } else {
                    AppHelper.showMessageDialog(Regisiter.this, "注册信息长度不足！");
                }
            }
        });
    }
}
