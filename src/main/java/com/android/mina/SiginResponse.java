/*
 * Reply carrying a signed-in account's settings on top of the common Response fields. It holds
 * payinfos and menus as lists of string maps, membertype and update as integers, and extesnion,
 * exttime, push, activities, invitation, liveso, official and channel as strings. Fields keep
 * their spelling as written.
 */
package com.android.mina;

import java.util.List;
import java.util.Map;

public class SiginResponse extends Response {
    /**
     * Each entry maps string keys to string values; this class does not fix which keys appear.
     */
    private List<Map<String, String>> payinfos;
    private String extesnion;
    private List<Map<String, String>> menus;
    private int membertype;
    private String exttime;
    private String push;
    private String activities;
    private String invitation;
    private String liveso;
    /**
     * An int, so an unset value reads as 0, unlike the null of the unset string and list fields.
     */
    private int update;
    private String official;
    private String channel;

    public List<Map<String, String>> getPayinfos() { return payinfos; }
    public void setPayinfos(List<Map<String, String>> payinfos) { this.payinfos = payinfos; }

    public String getExtesnion() { return extesnion; }
    public void setExtesnion(String extesnion) { this.extesnion = extesnion; }

    public List<Map<String, String>> getMenus() { return menus; }
    public void setMenus(List<Map<String, String>> menus) { this.menus = menus; }

    public int getMembertype() { return membertype; }
    public void setMembertype(int membertype) { this.membertype = membertype; }

    public String getExttime() { return exttime; }
    public void setExttime(String exttime) { this.exttime = exttime; }

    public String getPush() { return push; }
    public void setPush(String push) { this.push = push; }

    public String getActivities() { return activities; }
    public void setActivities(String activities) { this.activities = activities; }

    public String getInvitation() { return invitation; }
    public void setInvitation(String invitation) { this.invitation = invitation; }

    public String getLiveso() { return liveso; }
    public void setLiveso(String liveso) { this.liveso = liveso; }

    public int getUpdate() { return update; }
    public void setUpdate(int update) { this.update = update; }

    public String getOfficial() { return official; }
    public void setOfficial(String official) { this.official = official; }

    public String getChannel() { return channel; }
    public void setChannel(String channel) { this.channel = channel; }
}
