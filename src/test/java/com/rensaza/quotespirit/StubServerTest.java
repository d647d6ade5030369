/*
 * Checks that rejected requests come back as a Response with a negative status and a message. The
 * cases are a wrong key, a service that does not match the method's range, and a method that needs
 * login sent without a token or with an unknown one.
 */
package com.rensaza.quotespirit;

import com.android.mina.Response;
import com.google.gson.Gson;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StubServerTest extends AppTest {
    private static void refused(int status, String extra, String reply) {
        Response r = new Gson().fromJson(reply, Response.class);
        assertEquals(status, r.getStatus());
        assertEquals(extra, r.getExtra());
    }

    @Test
    public void refusalsCarryAStatusAndAReadableReason() throws Exception {
        refused(-1, "通信密钥错误", send("bad", 90010, 10000, null, ""));
        refused(-2, "请求的服务不正确", send(90030, 10000, null, ""));
        refused(-2, "请求的服务不正确", send(90010, 60002, null, 0));
        refused(-3, "登录已失效，请重新登录", send(90010, 10003, null, 0));
        refused(-3, "登录已失效，请重新登录", send(90010, 10003, "nope", 0));
    }
}
