/*
 * Plain bean for one user account: id, username, password, serial, channel, integer version,
 * invitation and creation text, each with a getter and setter. InvitUserAdapter uses the id as row
 * identity, reserves -1 for its footer and takes the smallest positive id as its paging cursor.
 */
package com.android.mina;

public class User {
    private int id;
    private String username;
    private String password;
    private String serial;
    private String channel;
    private int version;
    private String invitation;
    private String created;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }

    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }

    public String getSerial() { return serial; }
    public void setSerial(String serial) { this.serial = serial; }

    public String getChannel() { return channel; }
    public void setChannel(String channel) { this.channel = channel; }

    public int getVersion() { return version; }
    public void setVersion(int version) { this.version = version; }

    public String getInvitation() { return invitation; }
    public void setInvitation(String invitation) { this.invitation = invitation; }

    public String getCreated() { return created; }
    public void setCreated(String created) { this.created = created; }
}
