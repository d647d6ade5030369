/*
 * Shows a paged list of articles fetched from the server over a MINA connection, with
 * pull-to-refresh and loading more on scroll. doLoadArticles serializes a Request carrying STARTID
 * and runs it on a ServerConnectThread. The I/O callbacks pass the decoded ArticleListResponse to
 * the main-thread handler as message 200 (refresh), 100 (next page) or -1 (error). The handler
 * replaces or appends items in ArticleAdapter, moves STARTID to the adapter's minimum id, and
 * keeps or drops the footer and scroll listener depending on how many items came back. onCreate
 * must call initView before loadData, because loading uses swipeRefreshLayout and the adapter.
 */
package com.rensaza.quotespirit.qsint;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ServerAddress;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.DisplayMetrics;
import android.view.MenuItem;

import com.android.mina.ArticleListResponse;
import com.android.mina.Request;
import com.android.mina.ServerConnectThread;
import com.android.xtil.AppHelper;
import com.android.xtil.PayloadCodec;
import com.google.gson.Gson;
import com.rensaza.quotespirit.adapter.ArticleAdapter;
import com.rensaza.quotespirit.view.ItemTouchHelperCallback;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

import quotespirit.net800t.com.quotespirit.R;

public class Article extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    private RecyclerView mRecyclerView;
    private ArticleAdapter adapter;
    /**
     * Empty list handed to the adapter in initView so the view starts with no rows; server results
     * go through adapter.setItems and addItems, not into this list.
     */
    private List<com.android.mina.Article> data = new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Start id sent with each request: 99999 on refresh, otherwise whatever adapter.getMinId()
     * returned after the last successful load. It also tags page responses so that stale ones can
     * be dropped.
     */
    private int STARTID = 0;
    /**
     * True while a load-more request is outstanding, so the scroll listener does not fire a second
     * one; every handler message clears it, including errors.
     */
    private boolean loading;
    /**
     * Created on the main thread, so its messages run there; the MINA callbacks post here because
     * views may only be touched on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every outcome stops the spinner and ends the loading state, so after a failed
            // request the user can still refresh or scroll again.
            swipeRefreshLayout.setRefreshing(false);
            loading = false;
            switch (msg.what) {
                case 200: {
                    List<com.android.mina.Article> list = null;
                    ArticleListResponse r = (ArticleListResponse) msg.obj;
                    if (r.getStatus() == 0) {
                        list = r.getList();
                        if (list.size() >= 0) {
                            adapter.removeFooter();
                            adapter.setItems(list);
                            adapter.addFooter();
                            STARTID = adapter.getMinId();
                            mRecyclerView.addOnScrollListener(scrollListener);
                            // Ten items means a full page with possibly more behind it, while
                            // fewer ends paging. Example: a refresh returning 7 articles drops the
                            // footer and all scroll listeners, so nothing more loads until the
                            // next refresh.
                            if (list.size() < 10) {
                                adapter.removeFooter();
                                mRecyclerView.clearOnScrollListeners();
                            }
                        }
                    }
                    break;
                }
                case 100: {
                    // A page asked for before the last refresh does not follow the list now.
                    if (msg.arg1 != STARTID) break;
                    List<com.android.mina.Article> list = null;
                    ArticleListResponse r = (ArticleListResponse) msg.obj;
                    if (r.getStatus() == 0) {
                        list = r.getList();
                        // Appends instead of replacing. The threshold of 9 or fewer matches the
                        // refresh branch's fewer than 10, and an empty page simply ends paging.
                        if (list.size() > 0) {
                            adapter.removeFooter();
                            adapter.addItems(list);
                            adapter.addFooter();
                            STARTID = adapter.getMinId();
                            mRecyclerView.addOnScrollListener(scrollListener);
                            if (list.size() <= 9) {
                                adapter.removeFooter();
                                mRecyclerView.clearOnScrollListeners();
                            }
                        } else if (list.size() == 0) {
                            adapter.removeFooter();
                            mRecyclerView.clearOnScrollListeners();
                        }
                    }
                }
                break;
                case -1:
                    AppHelper.showMessageDialog(Article.this, "网络错误，请稍后再试");
                    break;
            }
        }
    };

    /**
     * refresh selects message 200 and resets STARTID; otherwise the current STARTID is sent
     * unchanged and the reply comes back as 100.
     */
    private void doLoadArticles(boolean refresh) {
        if (refresh) {
            STARTID = 99999;
        }
        Request<Integer> req = new Request<>();
        req.setMethod(10007);
        req.setObject(STARTID);
        // The whole Request, method code 10007 plus the start id, is sent as Gson JSON text.
        String data = new Gson().toJson(req, Request.class);
        new ServerConnectThread(PayloadCodec.getSecretKey(),
                90010, data, new IoHandlerAdapter() {
            @Override
            public void messageReceived(IoSession session, Object message) throws Exception {
                super.messageReceived(session, message);
                // One request gets one reply, so the session is closed immediately once it
                // arrives.
                session.close(true);
                Message msg = new Message();
                msg.what = refresh ? 200 : 100;
                // Echoes the start id this request used; case 100 compares it with STARTID to
                // discard a page that a refresh has overtaken.
                msg.arg1 = req.getObject();
                // The reply is read as a JSON string and parsed here on the I/O thread, so only
                // the finished object crosses to the handler.
                msg.obj = new Gson().fromJson((String) message, ArticleListResponse.class);
                handler.sendMessage(msg);
            }

            @Override
            public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
                super.exceptionCaught(session, cause);
                // Errors carry no payload; the handler shows a network-error dialog and resets
                // loading.
                handler.sendEmptyMessage(-1);
            }
        }, ServerAddress.get(this)).start();
    }

    /**
     * Width in density-independent pixels. For example, 1600 px at density 2.0 gives 800 dp, which
     * selects the two-column grid below.
     */
    private int getScreenWidthDp() {
        Resources r = getResources();
        DisplayMetrics d = r.getDisplayMetrics();
        return (int) (d.widthPixels / d.density);
    }

    private void initView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_recycler_view);
        // Screens at least 1200 dp wide get a 3-column grid, those from 800 dp get 2 columns, and
        // narrower ones get a single list. GridLayoutManager extends LinearLayoutManager, so the
        // cast in scrollListener holds for every layout.
        if (getScreenWidthDp() >= 1200) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
            mRecyclerView.setLayoutManager(gridLayoutManager);
        } else if (getScreenWidthDp() >= 800) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
            mRecyclerView.setLayoutManager(gridLayoutManager);
        } else {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            mRecyclerView.setLayoutManager(linearLayoutManager);
        }
        adapter = new ArticleAdapter(this);
        mRecyclerView.setAdapter(adapter);
        adapter.setItems(data);
        // Touch gestures on rows are handled by ItemTouchHelperCallback, which is given the
        // adapter.
        ItemTouchHelper.Callback callback = new ItemTouchHelperCallback(adapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout_recycler_view);
        swipeRefreshLayout.setColorSchemeResources(R.color.google_blue, R.color.google_green, R.color.google_red, R.color.google_yellow);
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    /**
     * Registered only after a successful load, and removed when a short page ends paging.
     */
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // Fires when the last adapter position (the footer, if present) is visible. Example:
            // with 11 items, the last visible position being 10 triggers one page load, and
            // loading then blocks repeats until the handler runs.
            if (!loading && layoutManager.getItemCount() == (layoutManager.findLastVisibleItemPosition() + 1)) {
                doLoadArticles(false);
                loading = true;
            }
        }
    };

    private void loadData() {
        // The spinner is shown before the request because the handler turns it off on any reply.
        swipeRefreshLayout.setRefreshing(true);
        doLoadArticles(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.article);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_article);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_primary_dark));
            getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimary));
        }
        // initView must come first, since loadData uses swipeRefreshLayout and the handler uses
        // adapter and mRecyclerView.
        initView();
        loadData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pull-to-refresh restarts from the top by sending the reset STARTID.
     */
    @Override
    public void onRefresh() {
        loadData();
    }
}
