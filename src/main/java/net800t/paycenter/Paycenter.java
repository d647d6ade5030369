/*
 * Plain bean for one recharge order. The tests fill in username, appid and subject and send it as
 * the request object to service 90030. Price, trade number and both timestamps are kept as
 * strings, so any formatting or parsing happens outside this class.
 */
package net800t.paycenter;

public class Paycenter {
    /**
     * The only numeric field; it stays 0 until it is set.
     */
    private int id;
    private String username;
    private String appid;
    private String subject;
    private String body;
    private String invitation;
    private String price;
    private String tradeno;
    private String created;
    private String finish;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }

    public String getAppid() { return appid; }
    public void setAppid(String appid) { this.appid = appid; }

    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }

    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }

    public String getInvitation() { return invitation; }
    public void setInvitation(String invitation) { this.invitation = invitation; }

    public String getPrice() { return price; }
    public void setPrice(String price) { this.price = price; }

    public String getTradeno() { return tradeno; }
    public void setTradeno(String tradeno) { this.tradeno = tradeno; }

    public String getCreated() { return created; }
    public void setCreated(String created) { this.created = created; }

    public String getFinish() { return finish; }
    public void setFinish(String finish) { this.finish = finish; }
}
