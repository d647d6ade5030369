/*
 * Plain bean describing one module: numeric id, string mid, name, desc, banner, integer status,
 * and launch and actions strings, each with a getter and setter. The int fields read as 0 and the
 * String fields as null until set.
 */
package com.android.mina;

public class Module {
    private int id;
    private String mid;
    private String name;
    private String desc;
    private String banner;
    private int status;
    private String launch;
    private String actions;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getMid() { return mid; }
    public void setMid(String mid) { this.mid = mid; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }

    public String getBanner() { return banner; }
    public void setBanner(String banner) { this.banner = banner; }

    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }

    public String getLaunch() { return launch; }
    public void setLaunch(String launch) { this.launch = launch; }

    public String getActions() { return actions; }
    public void setActions(String actions) { this.actions = actions; }
}
