/*
 * Builds the server's socket address from the app's string resource for the host and integer
 * resource for the port.
 */
package android.os;

import android.content.Context;

import java.net.InetSocketAddress;

import quotespirit.net800t.com.quotespirit.R;

public class ServerAddress {
    public static InetSocketAddress get(Context c) {
        return new InetSocketAddress(c.getString(R.string.server_host), c.getResources().getInteger(R.integer.server_port));
    }
}
