/*
 * Exercises the splash, sign-in and registration screens end to end against the stub server,
 * checking the stored values they write and the dialogs they raise. Launcher sets the auto sign-in
 * flag and hands over to Login after a delay. Login fetches and caches the agreement text and
 * checks the input and the agreement tick before contacting the server. On success it stores the
 * credentials and session data and opens MainActivity. Regisiter shows the agreement on entry and
 * saves credentials, so the next Login signs in on its own.
 */
package com.rensaza.quotespirit;

import android.content.Intent;
import android.os.Looper;
import android.os.ServerAddress;
import android.transition.TransitionManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.android.xtil.PrefsHelper;
import com.rensaza.quotespirit.qsint.Launcher;
import com.rensaza.quotespirit.qsint.Login;
import com.rensaza.quotespirit.qsint.MainActivity;
import com.rensaza.quotespirit.qsint.Regisiter;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import quotespirit.net800t.com.quotespirit.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {
    private Login login() {
        return Robolectric.buildActivity(Login.class).setup().get();
    }

    private void fill(android.app.Activity a, String user, String password) {
        ((EditText) a.findViewById(R.id.et_username)).setText(user);
        ((EditText) a.findViewById(R.id.et_password)).setText(password);
    }

    private void tryLogin(Login a, String user, String password, boolean agreed) {
        fill(a, user, password);
        ((CheckBox) a.findViewById(R.id.check)).setChecked(agreed);
        a.findViewById(R.id.bt_go).performClick();
    }

    @Test
    public void splashSetsAutoSignInAndOpensLoginAfterFade() {
        Launcher a = Robolectric.buildActivity(Launcher.class).setup().get();
        // The flag is already set during onCreate, before the delay has run.
        assertEquals("1", PrefsHelper.getPref(ctx, "al"));
        assertNull(nextStarted(a));
        // Three seconds of looper time covers the delayed start of Login; nothing is started
        // before that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertStarted(Login.class, nextStarted(a));
        assertTrue(a.isFinishing());

        // A second launch with al set to 0 leaves it at 0, so the splash does not overwrite an
        // existing value.
        PrefsHelper.putPref(ctx, "al", "0");
        Robolectric.buildActivity(Launcher.class).setup();
        assertEquals("0", PrefsHelper.getPref(ctx, "al"));
    }

    @Test
    public void agreementIsFetchedKeptAndShown() throws Exception {
        Login a = login();
        // Login requests the agreement when it is created; the test waits until the prot value has
        // been filled in.
        await(() -> !PrefsHelper.getPref(ctx, "prot").isEmpty());
        // The cached text must equal a direct call to service 90010, method 10000, sent with an
        // empty payload.
        assertEquals(send(90010, 10000, null, ""), PrefsHelper.getPref(ctx, "prot"));
        a.findViewById(R.id.userprotocal).performClick();
        assertEquals(PrefsHelper.getPref(ctx, "prot"), dialogText());
    }

    @Test
    public void signInStoresTheReplyAndOpensMain() throws Exception {
        register("alice01", "");
        Login a = login();
        // Both inputs are long enough and the box is ticked, so the request reaches the server.
        tryLogin(a, "alice01", "secret1", true);
        await(a::isFinishing);
        assertStarted(MainActivity.class, nextStarted(a));
        assertEquals("alice01", PrefsHelper.getPref(ctx, "ue"));
        assertEquals("secret1", PrefsHelper.getPref(ctx, "pw"));
        // mt is 1 for a freshly registered account.
        assertEquals("1", PrefsHelper.getPref(ctx, "mt"));
        assertFalse(PrefsHelper.getFreshToken(ctx).isEmpty());
        // oi must hold three '|'-separated fields; pushshow set to 1 arms the one-time push dialog
        // that MainActivity later shows and clears.
        assertEquals(3, PrefsHelper.getPref(ctx, "oi").split("\\|").length);
        assertTrue(PrefsHelper.getPref(ctx, "pi").contains("price"));
        assertEquals("1", PrefsHelper.getPref(ctx, "pushshow"));
    }

    @Test
    public void signInNeedsLongEnoughInputAndTheAgreementTicked() {
        Login a = login();
        // A five-letter name fails the length check. A seven-letter name with the box unticked
        // gets the agreement prompt instead, and the screen stays open.
        tryLogin(a, "alice", "secret1", true);
        assertEquals("登录信息长度不足！", dialogText());
        tryLogin(a, "alice01", "secret1", false);
        assertTrue(dialogText().contains("《用户协议》"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void refusedSignInShowsTheServerReasonAndStopsAutoSignIn() throws Exception {
        register("alice01", "");
        // Auto sign-in is switched on beforehand, so the refusal can be seen turning it off.
        PrefsHelper.putPref(ctx, "al", "1");
        Login a = login();
        tryLogin(a, "alice01", "wrong12", true);
        // The dialog shows the reason text exactly as the server returned it.
        await(() -> dialogText().equals("用户名或密码错误"));
        assertEquals("0", PrefsHelper.getPref(ctx, "al"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void deadServerShowsTheNetworkMessage() {
        // With no server, the connection fails and Login shows its network-error message while
        // staying open.
        server.stop();
        Login a = login();
        tryLogin(a, "alice01", "secret1", true);
        await(() -> dialogText().equals("网络错误，请稍后再试"));
        assertFalse(a.isFinishing());
        server = stubserver.StubServer.start(ServerAddress.get(ctx).getPort());
    }

    @Test
    public void autoSignInOnlyWhenAllowed() throws Exception {
        // signIn leaves a stored username and password behind; with al set to 0, the next Login
        // only fills in the fields.
        signIn("bobby01");
        PrefsHelper.putPref(ctx, "al", "0");
        Login a = login();
        // One second of looper time is long enough for an auto sign-in to have begun.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("bobby01", ((EditText) a.findViewById(R.id.et_username)).getText().toString());
        assertFalse(a.isFinishing());
    }

    @Test
    public void registerSavesCredentialsAndLoginThenSignsIn() throws Exception {
        Login a = login();
        // The FAB starts Regisiter, and the test passes that same intent on unchanged.
        a.findViewById(R.id.fab).performClick();
        Intent intent = nextStarted(a);
        assertStarted(Regisiter.class, intent);
        Regisiter r = Robolectric.buildActivity(Regisiter.class, intent).setup().get();
        fill(r, "carol01", "secret1");
        r.findViewById(R.id.bt_go).performClick();
        await(r::isFinishing);
        assertEquals("carol01", PrefsHelper.getPref(ctx, "ue"));
        Login back = login();
        // This fresh Login signs in without any input, which shows that Regisiter stored enough
        // for auto sign-in.
        await(back::isFinishing);
        assertStarted(MainActivity.class, nextStarted(back));
    }

    /** Runs the shared-element enter transition that the framework plays when Login's FAB opens Regisiter. */
    private Regisiter enteredRegister() {
        Regisiter r = Robolectric.buildActivity(Regisiter.class).setup().get();
        ViewGroup decor = (ViewGroup) r.getWindow().getDecorView();
        // beginDelayedTransition records the current state, the requested layout gives it a change
        // to animate, and a second of idling lets it finish; the agreement dialog is expected once
        // it has run.
        TransitionManager.beginDelayedTransition(decor, r.getWindow().getSharedElementEnterTransition());
        decor.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return r;
    }

    @Test
    public void registerShowsTheAgreementAndDisagreeingClosesIt() {
        // The agreement is taken from the cached prot value, set here without involving the
        // server.
        PrefsHelper.putPref(ctx, "prot", "协议正文");
        Regisiter r = enteredRegister();
        assertEquals("协议正文", dialogText());
        // The positive button closes only the dialog, while the negative one finishes Regisiter.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(dialog().isShowing());
        assertFalse(r.isFinishing());

        r = enteredRegister();
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        await(r::isFinishing);
    }

    @Test
    public void registerRefusesShortInputAndATakenName() throws Exception {
        // A seven-letter name is registered first so that the second attempt collides with it.
        register("dave001", "");
        Regisiter r = Robolectric.buildActivity(Regisiter.class).setup().get();
        fill(r, "dave", "secret1");
        r.findViewById(R.id.bt_go).performClick();
        // The four-letter name fails locally, so the message is already shown without waiting.
        assertEquals("注册信息长度不足！", dialogText());
        fill(r, "dave001", "secret1");
        r.findViewById(R.id.bt_go).performClick();
        await(() -> dialogText().equals("用户名已被注册"));
        assertFalse(r.isFinishing());
    }
}
