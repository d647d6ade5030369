/*
 * Shared Robolectric base for the app's end-to-end tests. Before each test it starts a stub server
 * on the port named by the app's configured address, so the real screens and ServerConnectThread
 * reach it over the network; after the test it stops the server. Helpers send raw requests and
 * register and sign in users. Others run the main looper until replies from other threads land,
 * and read the intent that was started or the latest dialog. Tests that stop the server restart it
 * into the same field, so stopServer still has a live server to stop.
 */
package com.rensaza.quotespirit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.ServerAddress;
import android.support.v7.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.mina.Request;
import com.android.mina.ServerConnectThread;
import com.android.xtil.PayloadCodec;
import com.android.xtil.PrefsHelper;
import com.google.gson.Gson;
import com.rensaza.quotespirit.qsint.Login;
import com.rensaza.quotespirit.qsint.MainActivity;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: a fresh stub server per test on the address the app reads from its setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Application context; PrefsHelper reads and writes the app's stored values through it.
     */
    protected Context ctx;
    protected StubServer server;

    @Before
    public void startServer() {
        ctx = RuntimeEnvironment.getApplication();
        // The same ServerAddress is passed to every ServerConnectThread in send, so client and
        // stub server agree on the port.
        server = StubServer.start(ServerAddress.get(ctx).getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Replies arrive on MINA's threads and are posted to the main looper: run it until cond holds. */
    protected static void await(BooleanSupplier cond) {
        // Wall-clock limit of ten seconds, since the replies come from real threads and not from
        // Robolectric's clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Advancing the paused main looper by 50 ms runs the callbacks posted or due in that
            // slice; without it, a reply posted to the main thread would never run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (cond.getAsBoolean()) return;
            // The timeout is checked after the condition, so a condition that turns true on the
            // last pass still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // A short real sleep gives the network threads time to deliver before the next
                // pass.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** One request built the way the screens build it, sent through the app's ServerConnectThread. */
    protected String send(String key, int service, int method, String token, Object object) throws Exception {
        Request<Object> req = new Request<>();
        req.setMethod(method);
        req.setToken(token);
        req.setObject(object);
        CompletableFuture<String> reply = new CompletableFuture<>();
        // The request is serialised with Gson and sent under the given key and service number,
        // with this handler receiving the outcome.
        new ServerConnectThread(key, service, new Gson().toJson(req, Request.class), new IoHandlerAdapter() {
            @Override
            public void messageReceived(IoSession session, Object message) {
                // Closing on the first message means each call takes exactly one reply; the cast
                // assumes the connection decodes messages to String.
                session.closeNow();
                reply.complete((String) message);
            }

            @Override
            public void exceptionCaught(IoSession session, Throwable cause) {
                // Connection or protocol errors fail the future, so reply.get rethrows them
                // wrapped in an ExecutionException.
                reply.completeExceptionally(cause);
            }
        }, ServerAddress.get(ctx)).start();
        // Blocks the test thread for up to ten seconds and throws TimeoutException if no reply
        // arrives.
        return reply.get(10, TimeUnit.SECONDS);
    }

    protected String send(int service, int method, String token, Object object) throws Exception {
        // Uses the key the app itself encodes with; only the five-argument form can send with a
        // different key.
        return send(PayloadCodec.getSecretKey(), service, method, token, object);
    }

    /** Registers a user on the stub server as Regisiter does (invitation code optional). */
    protected String register(String user, String invitation) throws Exception {
        com.android.mina.User u = new com.android.mina.User();
        u.setUsername(user);
        // Every test user gets this password, and signIn stores the same value.
        u.setPassword("secret1");
        u.setInvitation(invitation);
        // Service 90010, method 10001, without a token, is the registration call; the reply string
        // is returned unparsed.
        return send(90010, 10001, null, u);
    }

    /** Registers the user and signs in through Login's auto sign-in; returns the MainActivity intent. */
    protected Intent signIn(String user) throws Exception {
        // An empty invitation code registers the user without an inviter.
        register(user, "");
        // ue, pw and al are the stored username, password and auto sign-in flag; with al set to 1,
        // Login signs in on start without a tap.
        PrefsHelper.putPref(ctx, "ue", user);
        PrefsHelper.putPref(ctx, "pw", "secret1");
        PrefsHelper.putPref(ctx, "al", "1");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // Login finishes itself once it has started MainActivity, so isFinishing marks the end of
        // the round trip.
        await(() -> login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The row count that the adapter's notifications add up to from now on, as the RecyclerView follows it. */
    protected static int[] notifiedCount(RecyclerView.Adapter<?> adapter) {
        // A one-element array lets the anonymous observer update the count that the caller holds.
        int[] n = {adapter.getItemCount()};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                n[0] = adapter.getItemCount();
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                // A full change resets to the real count, while range inserts and removes apply as
                // deltas. The value therefore follows what the notifications claim: with 31 rows,
                // inserting one more gives 32.
                n[0] += count;
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                n[0] -= count;
            }
        });
        return n;
    }

    protected static Intent nextStarted(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Compares class names only; the intent must name an explicit component, or this throws
     * NullPointerException.
     */
    protected static void assertStarted(Class<?> expected, Intent intent) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    protected static MaterialDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when the latest dialog is a plain Dialog or when no dialog has been shown.
        return d instanceof MaterialDialog ? (MaterialDialog) d : null;
    }

    /** The content text of the latest Material dialog, "" when there is none. */
    protected static String dialogText() {
        MaterialDialog d = dialog();
        return d == null || d.getContentView() == null ? "" : d.getContentView().getText().toString();
    }
}
