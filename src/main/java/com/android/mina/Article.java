/*
 * Plain bean for one article entry: id, title, description, link and creation text, each with a
 * getter and setter.
 */
package com.android.mina;

public class Article {
    /**
     * ArticleAdapter treats -1 as its footer row, and the smallest positive id becomes its
     * next-page cursor.
     */
    private int id;
    private String title;
    private String desc;
    private String url;
    private String created;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public String getCreated() { return created; }
    public void setCreated(String created) { this.created = created; }
}
