/*
 * Base reply shape that every other response class here extends: an integer status, an extra
 * string and a token, all unset until filled.
 */
package com.android.mina;

public class Response {
    private int status;
    private String extra;
    private String token;

    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }

    public String getExtra() { return extra; }
    public void setExtra(String extra) { this.extra = extra; }

    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
}
