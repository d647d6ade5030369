/*
 * A reply carrying a list of Module beans beside the common Response fields.
 */
package com.android.mina;

import java.util.List;

public class ModuleListResponse extends Response {
    private List<Module> list;

    public List<Module> getList() { return list; }
    public void setList(List<Module> list) { this.list = list; }
}
