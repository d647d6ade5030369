/*
 * Article list rows for FooterListAdapter. An article's id is its row identity, a fresh Article
 * with id -1 serves as the footer, and tapping a row opens OfficialAction with the article's title
 * and url.
 */
package com.rensaza.quotespirit.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.mina.Article;
import com.rensaza.quotespirit.qsint.menuactions.OfficialAction;

import quotespirit.net800t.com.quotespirit.R;

public class ArticleAdapter extends FooterListAdapter<Article> {
    public ArticleAdapter(Context context) {
        // 99999 becomes the cursor from getMinId while no article with a positive id is loaded.
        super(context, R.layout.article_item, 99999);
    }

    @Override
    int idOf(Article article) {
        return article.getId();
    }

    @Override
    Article footer() {
        Article footer = new Article();
        footer.setId(-1);
        return footer;
    }

    @Override
    void bind(View view, final Article article) {
        ((TextView) view.findViewById(R.id.article_title)).setText(article.getTitle());
        ((TextView) view.findViewById(R.id.article_desc)).setText(article.getDesc());
        ((TextView) view.findViewById(R.id.article_created)).setText(article.getCreated());
        // The listener captures this row's article, and rebinding a recycled view installs a new
        // listener for the new article.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter's context must be an Activity here, since the intent carries no
                // new-task flag.
                Intent intent = new Intent(context, OfficialAction.class);
                intent.putExtra("title", article.getTitle());
                intent.putExtra("actionurl", article.getUrl());
                context.startActivity(intent);
            }
        });
    }
}
