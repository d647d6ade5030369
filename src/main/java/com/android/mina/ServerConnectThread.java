/*
 * Runs one request and reply exchange with the server on its own thread. run connects through
 * MINA, sends a single JSON envelope of key, service and message as a NUL-terminated UTF-8 line,
 * then blocks until the session closes. The caller's IoHandlerAdapter is wrapped so it gets
 * exactly one outcome: the first decoded reply through messageReceived, or a failure through
 * exceptionCaught. The shared done flag decides which came first. Since run blocks, it belongs off
 * the UI thread.
 */
package com.android.mina;

import com.google.gson.JsonObject;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.LineDelimiter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

public class ServerConnectThread extends Thread {
    private final String secretKey, message;
    private final int service;
    private final IoHandlerAdapter handler;
    private final InetSocketAddress address;
    /**
     * Set once by whichever comes first, the reply or a failure; later events then only close the
     * session.
     */
    private final AtomicBoolean done = new AtomicBoolean();

    public ServerConnectThread(String secretKey, int service, String message, IoHandlerAdapter handler, InetSocketAddress address) {
        this.secretKey = secretKey;
        this.service = service;
        this.message = message;
        this.handler = handler;
        this.address = address;
    }

    /**
     * NUL delimits messages in both directions, and both length limits are lifted so the codec
     * never rejects a long line.
     */
    public static ProtocolCodecFactory lineCodec() {
        TextLineCodecFactory f = new TextLineCodecFactory(StandardCharsets.UTF_8, LineDelimiter.NUL, LineDelimiter.NUL);
        f.setDecoderMaxLineLength(Integer.MAX_VALUE);
        f.setEncoderMaxLineLength(Integer.MAX_VALUE);
        return f;
    }

    /**
     * Reports cause only if nothing was reported yet and swallows anything the handler throws. It
     * always closes the session when there is one, which also releases the wait in run.
     */
    private void fail(IoSession s, Throwable cause) {
        if (done.compareAndSet(false, true)) {
            try { handler.exceptionCaught(s, cause); } catch (Exception ignored) { }
        }
        if (s != null) s.closeNow();
    }

    @Override
    public void run() {
        NioSocketConnector connector = new NioSocketConnector();
        try {
            // A connect taking longer than 10 seconds completes unconnected and is reported
            // through fail.
            connector.setConnectTimeoutMillis(10000);
            // MINA counts this in seconds: 30 seconds with nothing read fires sessionIdle. Before
            // a reply that is a failure; after a reply it just closes the session.
            connector.getSessionConfig().setReaderIdleTime(30);
            connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(lineCodec()));
            connector.setHandler(new IoHandlerAdapter() {
                @Override
                public void messageReceived(IoSession s, Object msg) throws Exception {
                    // Only the first message reaches the caller. If the handler throws, MINA
                    // routes the exception to exceptionCaught, which closes the session without a
                    // second report.
                    if (done.compareAndSet(false, true)) handler.messageReceived(s, msg);
                }

                @Override
                public void exceptionCaught(IoSession s, Throwable cause) { fail(s, cause); }

                @Override
                public void sessionIdle(IoSession s, IdleStatus status) { fail(s, new IOException("no reply")); }

                @Override
                public void sessionClosed(IoSession s) { fail(s, new IOException("closed without reply")); }
            });
            ConnectFuture cf = connector.connect(address).awaitUninterruptibly();
            if (!cf.isConnected()) {
                // Prefers the connect future's own cause; the generic IOException covers a failed
                // future that carries none.
                fail(null, cf.getException() != null ? cf.getException() : new IOException("connect failed"));
                return;
            }
            IoSession session = cf.getSession();
            JsonObject env = new JsonObject();
            env.addProperty("key", secretKey);
            env.addProperty("service", service);
            env.addProperty("message", message);
            session.write(env.toString());
            // Holds this thread until the peer, the caller's handler or fail closes the session.
            session.getCloseFuture().awaitUninterruptibly();
        } catch (Throwable t) {
            // Covers errors thrown outside the session callbacks, such as during connector setup.
            fail(null, t);
        } finally {
            // Releases the connector's I/O resources on every exit path, failures included.
            connector.dispose();
        }
    }
}
