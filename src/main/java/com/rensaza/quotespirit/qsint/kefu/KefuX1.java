/*
 * Fills a contact screen from a pipe-separated preference, shows a QR image decoded from the app's
 * assets, and turns one phrase of a third text into a link. onCreateView does all setup in one
 * pass and wires two click paths. Tapping the image saves the shared bmp to the gallery. Tapping
 * the linked phrase goes through openWeb to start OfficialAction with a title and URL.
 */
package com.rensaza.quotespirit.qsint.kefu;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.xtil.AppHelper;
import com.android.xtil.PrefsHelper;
import com.rensaza.quotespirit.qsint.menuactions.OfficialAction;

import java.io.IOException;
import java.io.InputStream;

import quotespirit.net800t.com.quotespirit.R;

public class KefuX1 extends Fragment {
    private CoordinatorLayout coordinatorLayout;
    private ImageView qrimg;
    private Bitmap bmp = null;
    private TextView turtxt;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        coordinatorLayout = (CoordinatorLayout) inflater.inflate(R.layout.kefux1, container, false);

        // pipe-separated contact data; fields 1 and 2 fill the two texts below
        String contdata = PrefsHelper.getPref(getContext(), "oi");
        // The split takes a regex, so the pipe is escaped. The stored value needs at least three
        // fields or index 2 throws; for "a|b|c", mp is "b" and kf is "c".
        String mp = contdata.split("\\|")[1];
        String kf = contdata.split("\\|")[2];

        TextView mpstr = coordinatorLayout.findViewById(R.id.mpstr);
        mpstr.setText(String.format("1、关注官方公众号%s（引号精灵)，可获得账号、乐赚等自助服务；", mp));

        TextView wxstr = coordinatorLayout.findViewById(R.id.wxstr);
        wxstr.setText(String.format("3、会员升级过程遇到问题可咨询微信客服(%s)，工作时间(工作日9:00-17:00)。", kf));

        qrimg = coordinatorLayout.findViewById(R.id.qrimg);
        InputStream is = null;
        try {
            is = getContext().getAssets().open("kefu.jpeg");
            // bmp is written here and read later by the image's click listener, so a tap saves
            // whatever this decode left in it.
            bmp = BitmapFactory.decodeStream(is);
            qrimg.setImageBitmap(bmp);
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        qrimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation dialog appears only when the save reports success; a false
                // return shows nothing.
                if (AppHelper.saveBitmapToGallery(getContext(), bmp)) {
                    AppHelper.showMessageDialog(getActivity(), "图片已经保存到相册，可扫描二维码添加微信客服!");
                }
            }
        });

        turtxt = coordinatorLayout.findViewById(R.id.turtxt);
        turtxt.setLinkTextColor(getResources().getColor(R.color.app_green));
        // LinkMovementMethod is what routes taps on the text to the ClickableSpan below; without
        // it the span is drawn in the link color but never fires.
        turtxt.setMovementMethod(LinkMovementMethod.getInstance());

        String longStr = "2、新手会员可查阅《软件使用手册》了解详细介绍和使用说明；";
        String title = "软件使用手册";
        // The title starts at index 10 and is 6 chars long, so the span covers 10 to 16: the
        // phrase between the book-title brackets, but not the brackets.
        int start = longStr.indexOf(title);
        int end = start + title.length();

        SpannableStringBuilder spannableString = new SpannableStringBuilder(longStr);
        spannableString.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                openWeb("软件使用手册", "http://www.app-site.example/manual/");
            }
        }, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        turtxt.setText(spannableString);

        return coordinatorLayout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Passes the page title and URL to OfficialAction as the extras "title" and "actionurl"; the
     * fragment must be attached, since startActivity needs a host.
     */
    private void openWeb(String title, String url) {
        Intent intent = new Intent(getContext(), OfficialAction.class);
        intent.putExtra("title", title);
        intent.putExtra("actionurl", url);
        startActivity(intent);
    }

}
