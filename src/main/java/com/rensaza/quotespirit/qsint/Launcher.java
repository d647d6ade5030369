/*
 * Splash screen: it shows the launcher icon for two seconds, fades the layout out over 800 ms,
 * then opens Login and finishes itself. On first run onCreate sets the "al" preference to "1",
 * which Login.onResume reads to decide whether to submit saved credentials automatically. The
 * delay and the fade are driven through mHandler with the MESSAGE_SHOW_START_PAGE message.
 */
package com.rensaza.quotespirit.qsint;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.xtil.AppHelper;
import com.android.xtil.PrefsHelper;
import com.bumptech.glide.Glide;

import quotespirit.net800t.com.quotespirit.R;

public class Launcher extends AppCompatActivity {
    private RelativeLayout relative_main;
    private ImageView img_page_start;
    private final int MESSAGE_SHOW_START_PAGE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.killProcessOnce(this);
        setContentView(R.layout.launcher_start);

        this.relative_main = (RelativeLayout) findViewById(R.id.relative_main);
        this.img_page_start = (ImageView) findViewById(R.id.img_page_start);

        // Only an empty "al" becomes "1", so auto-login starts out enabled, while a "0" that Login
        // wrote after a failed sign-in is kept.
        if (PrefsHelper.getPref(this, "al").equals("")) {
            PrefsHelper.putPref(this, "al", "1");
        }

        relative_main.setVisibility(View.VISIBLE);
        Glide.with(this).load(R.drawable.ic_launcher).into(img_page_start);
        // mHandler is a field initializer, so it already exists when onCreate posts to it.
        mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_START_PAGE, 2000);
    }

    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_SHOW_START_PAGE:
                    AlphaAnimation anim = new AlphaAnimation(1f, 0f);
                    anim.setDuration(800);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation arg0) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {

                        }

                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            relative_main.setVisibility(View.GONE);
                            Intent intent = new Intent(Launcher.this, Login.class);
                            Launcher.this.startActivity(intent);
                            finish();
                        }
                    });
                    relative_main.startAnimation(anim);
                    break;
            }
        }
    };
}
