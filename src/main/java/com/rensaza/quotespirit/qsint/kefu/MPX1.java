/*
 * Shows a QR image decoded from the mpqr.jpg asset; tapping it saves that bitmap to the gallery
 * and, if the save succeeds, confirms with a dialog.
 */
package com.rensaza.quotespirit.qsint.kefu;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.xtil.AppHelper;
import com.rensaza.quotespirit.qsint.menuactions.OfficialAction;

import java.io.IOException;
import java.io.InputStream;

import quotespirit.net800t.com.quotespirit.R;

public class MPX1 extends Fragment {
    private CoordinatorLayout coordinatorLayout;
    private ImageView qrimg;
    private Bitmap bmp = null;
    private TextView turtxt;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept in a field and returned, and the view lookup below searches
        // inside it.
        coordinatorLayout = (CoordinatorLayout) inflater.inflate(R.layout.mpx1, container, false);

        qrimg = coordinatorLayout.findViewById(R.id.qrimg);
        InputStream is = null;
        try {
            is = getContext().getAssets().open("mpqr.jpg");
            // bmp is shared with the click listener below, which saves whatever this decode left
            // in it at the time of the tap.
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
                // The dialog shows only on a true return; a failed save gives no feedback.
                if (AppHelper.saveBitmapToGallery(getContext(), bmp)) {
                    AppHelper.showMessageDialog(getActivity(), "图片已经保存到相册，可扫描二维码关注官方公众号!");
                }
            }
        });

        return coordinatorLayout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Starts OfficialAction with the given title and URL under the extras "title" and "actionurl".
     */
    private void openWeb(String title, String url) {
        Intent intent = new Intent(getContext(), OfficialAction.class);
        intent.putExtra("title", title);
        intent.putExtra("actionurl", url);
        startActivity(intent);
    }

}
