/*
 * Reply with statistics on top of the common Response fields: lastM, thisM, myinvit, leshare,
 * lenotice, aliuser and alipay strings, an integer letype and a list of leinfos maps.
 */
package com.android.mina;

import java.util.HashMap;
import java.util.List;

public class StatResponse extends Response {
    private String lastM;
    private String thisM;
    private String myinvit;
    private String leshare;
    private int letype;
    /**
     * Uses the same List<HashMap<String, Object>> shape that AppHelper.fromJson returns, not the
     * List<Map<String, String>> lists of SiginResponse.
     */
    private List<HashMap<String, Object>> leinfos;
    private String lenotice;
    private String aliuser;
    private String alipay;

    public String getLastM() { return lastM; }
    public void setLastM(String lastM) { this.lastM = lastM; }

    public String getThisM() { return thisM; }
    public void setThisM(String thisM) { this.thisM = thisM; }

    public String getMyinvit() { return myinvit; }
    public void setMyinvit(String myinvit) { this.myinvit = myinvit; }

    public String getLeshare() { return leshare; }
    public void setLeshare(String leshare) { this.leshare = leshare; }

    public int getLetype() { return letype; }
    public void setLetype(int letype) { this.letype = letype; }

    public List<HashMap<String, Object>> getLeinfos() { return leinfos; }
    public void setLeinfos(List<HashMap<String, Object>> leinfos) { this.leinfos = leinfos; }

    public String getLenotice() { return lenotice; }
    public void setLenotice(String lenotice) { this.lenotice = lenotice; }

    public String getAliuser() { return aliuser; }
    public void setAliuser(String aliuser) { this.aliuser = aliuser; }

    public String getAlipay() { return alipay; }
    public void setAlipay(String alipay) { this.alipay = alipay; }
}
