/*
 * Runs the app from Launcher and follows the screen Launcher opens, with no screen named in
 * advance. After the "prot" preference is filled, it prints each visible TextView's text (or its
 * hint in brackets) and the first line of "prot". It then draws the window into
 * target/start-screen.png.
 */
package com.rensaza.quotespirit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.xtil.PrefsHelper;
import com.rensaza.quotespirit.qsint.Launcher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** The README's start command (mvn test -Dtest=StartApp): Launcher, then the screen it opens, against the stub server. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        Activity launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // Advances the main looper's clock by three seconds so posted and delayed work runs.
        // Without that, getNextStartedActivity can still be null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // The class comes from the Intent's component, so the test builds whichever screen
        // Launcher chose.
        Class<? extends Activity> opened = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(opened, next).setup().get();
        await(() -> !PrefsHelper.getPref(ctx, "prot").isEmpty());
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        System.out.println("Agreement from the server: " + PrefsHelper.getPref(ctx, "prot").split("\n")[0]);
        View root = screen.getWindow().getDecorView();
        // createBitmap throws for a zero width or height, so the decor view must already be laid
        // out. The class-level NATIVE graphics mode is what lets draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }

    /**
     * Depth-first walk over the view tree. Children of a hidden group are still visited, but
     * isShown is false for them as well, so nothing under a hidden parent is printed.
     */
    private static void print(View v) {
        if (v instanceof TextView && v.isShown()) {
            TextView t = (TextView) v;
            System.out.println("  " + t.getClass().getSimpleName() + ": " + (t.getText().length() > 0 ? t.getText() : "[" + t.getHint() + "]"));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
