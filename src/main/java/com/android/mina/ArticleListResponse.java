/*
 * A reply carrying a list of articles on top of the common Response fields.
 */
package com.android.mina;

import java.util.List;

public class ArticleListResponse extends Response {
    private List<Article> list;

    public List<Article> getList() { return list; }
    public void setList(List<Article> list) { this.list = list; }
}
