/*
 * A reply carrying a list of User beans beside the common Response fields.
 */
package com.android.mina;

import java.util.List;

public class SubUserListResponse extends Response {
    private List<User> list;

    public List<User> getList() { return list; }
    public void setList(List<User> list) { this.list = list; }
}
