/*
 * Reply adding an integer type and an extesnion string to the common status, extra and token
 * fields.
 */
package com.android.mina;

public class UserStatusResponse extends Response {
    private int type;
    private String extesnion;

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }

    public String getExtesnion() { return extesnion; }
    public void setExtesnion(String extesnion) { this.extesnion = extesnion; }
}
