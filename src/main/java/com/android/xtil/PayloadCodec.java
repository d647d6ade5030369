/*
 * Supplies fixed request parameters: the secret key string, a version code that is always 1, and a
 * channel name.
 */
package com.android.xtil;

import android.content.Context;

import quotespirit.net800t.com.quotespirit.R;

public class PayloadCodec {
    public static String getSecretKey() {
        return "quotespirit-key";
    }

    public static String getChannel(Context c) {
        String rc = PrefsHelper.getPref(c, "rc");
        // A non-empty "rc" preference overrides the channel held in the string resources.
        return rc.isEmpty() ? c.getString(R.string.channel) : rc;
    }

    public static int getVersionCode() {
        return 1;
    }
}
