/*
 * Static UI and device helpers shared across screens: Material dialogs, one process-wide progress
 * dialog, Gson conversion, dp scaling, a persistent device id, runtime permission requests, saving
 * a bitmap to the public pictures folder, and a membership check against a preference list. The
 * progress dialog lives in a static field, so a second showProgress replaces the first.
 * Preference-backed helpers go through PrefsHelper, whose getPref returns an empty string for a
 * missing key.
 */
package com.android.xtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class AppHelper {
    /**
     * Holds at most one dialog; null whenever nothing is showing through this helper.
     */
    private static MaterialDialog progress;

    public static void showMessageDialog(Context c, String text) {
        new MaterialDialog.Builder(c).title("提示").content(text).positiveText("确定").show();
    }

    public static void showProgress(Context c) {
        // Closes any dialog still up from an earlier call before its reference is overwritten.
        dismissProgress();
        // An indeterminate spinner that back presses and outside taps can't dismiss; only
        // dismissProgress removes it.
        progress = new MaterialDialog.Builder(c).content("请稍候...").progress(true, 0).cancelable(false).show();
    }

    public static void dismissProgress() {
        if (progress != null && progress.isShowing()) progress.dismiss();
        progress = null;
    }

    /**
     * onOk runs only on the confirm button; with cancelable false, that button is the only way to
     * close the dialog.
     */
    public static void buildConfirmDialog(Context c, String text, MaterialDialog.SingleButtonCallback onOk) {
        new MaterialDialog.Builder(c).title("提示").content(text).positiveText("确定").onPositive(onOk).cancelable(false).show();
    }

    public static String toJson(Object o) {
        return new Gson().toJson(o);
    }

    /**
     * Parses a JSON array of objects into maps; Gson stores JSON numbers in the Object values as
     * Double.
     */
    public static List<HashMap<String, Object>> fromJson(String json) {
        List<HashMap<String, Object>> l = json == null || json.isEmpty() ? null
                : new Gson().fromJson(json, new TypeToken<List<HashMap<String, Object>>>() {}.getType());
        // Null text, empty text or a JSON null all yield an empty list, so callers can iterate
        // without a null check. Malformed JSON still throws from Gson.
        return l == null ? new ArrayList<HashMap<String, Object>>() : l;
    }

    public static int dpToPx(Context c, int dp) {
        // Rounds to the nearest pixel: 16 dp at density 2.0 gives 32, and 3 dp at density 1.5
        // gives 4.5, which rounds to 5.
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    public static String getDeviceUuid(Context c) {
        String id = PrefsHelper.getPref(c, "uuid");
        // Generated on first use and stored under "uuid", so later calls return the same value
        // until app data is cleared.
        if (id.isEmpty()) PrefsHelper.putPref(c, "uuid", id = UUID.randomUUID().toString());
        return id;
    }

    public static void requestMissingPermissions(Activity a) {
        PackageManager pm = a.getPackageManager();
        List<String> need = new ArrayList<>();
        try {
            // Reads the permissions this app's manifest declares; a package declaring none yields
            // null, which is treated as an empty array.
            String[] req = pm.getPackageInfo(a.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            for (String p : req == null ? new String[0] : req) {
                try {
                    // Masking with PROTECTION_MASK_BASE drops the flag bits so only the base level
                    // is compared; permission names the system doesn't know are skipped.
                    int level = pm.getPermissionInfo(p, 0).protectionLevel & PermissionInfo.PROTECTION_MASK_BASE;
                    if (level == PermissionInfo.PROTECTION_DANGEROUS
                            && ContextCompat.checkSelfPermission(a, p) != PackageManager.PERMISSION_GRANTED) need.add(p);
                } catch (PackageManager.NameNotFoundException ignored) { }
            }
        } catch (PackageManager.NameNotFoundException ignored) { }
        // Nothing is requested when every dangerous permission is already granted; request code 1
        // identifies the result callback.
        if (!need.isEmpty()) ActivityCompat.requestPermissions(a, need.toArray(new String[0]), 1);
    }

    public static boolean saveBitmapToGallery(Context c, Bitmap bmp) {
        if (bmp == null) return false;
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Operator precedence makes this fail when there is no directory, or when the path isn't a
        // directory and can't be created.
        if (dir == null || !dir.isDirectory() && !dir.mkdirs()) return false;
        // File names differ by save time in milliseconds.
        File f = new File(dir, "qs_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            if (!bmp.compress(Bitmap.CompressFormat.JPEG, 100, out)) return false;
        } catch (Exception e) {
            return false;
        }
        // Asks the media scanner to index the new file so galleries list it.
        c.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)));
        return true;
    }

    public static boolean isInConfigList(Context c, String mid) {
        // Splits the comma list stored under "as" and matches whole entries exactly. With "12,34",
        // mid "34" is found but "3" is not; spaces around entries are not trimmed.
        return mid != null && Arrays.asList(PrefsHelper.getPref(c, "as").split(",")).contains(mid);
    }

    public static void killProcessOnce(Activity a) {
        // Finishes this activity when it was started with ACTION_MAIN but another activity sits
        // below it in the task; it does nothing else.
        if (!a.isTaskRoot() && Intent.ACTION_MAIN.equals(a.getIntent().getAction())) a.finish();
    }
}
