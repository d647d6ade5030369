/*
 * A reply carrying a list of Paycenter records beside the common Response fields.
 */
package com.android.mina;

import java.util.List;
import net800t.paycenter.Paycenter;

public class SubOrderListResponse extends Response {
    private List<Paycenter> list;

    public List<Paycenter> getList() { return list; }
    public void setList(List<Paycenter> list) { this.list = list; }
}
