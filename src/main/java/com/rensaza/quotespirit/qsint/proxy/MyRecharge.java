/*
 * Shows a paged list of Paycenter records fetched from a server, with swipe-to-refresh and
 * load-more on scroll. doMyRechargeList sends a JSON Request on a background ServerConnectThread
 * and posts the parsed reply to a main-thread Handler, which fills the MyRechargeAdapter. The
 * Handler, the scroll listener and the request builder share two fields. STARTID is the cursor
 * sent with each request. loading stops a second load-more from starting before the first reply.
 * Resuming the screen or swiping down starts over from the first page.
 */
package com.rensaza.quotespirit.qsint.proxy;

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

import com.android.mina.Request;
import com.android.mina.SubOrderListResponse;
import com.android.mina.ServerConnectThread;
import com.android.xtil.PayloadCodec;
import com.android.xtil.PrefsHelper;
import com.android.xtil.AppHelper;
import com.google.gson.Gson;
import com.rensaza.quotespirit.adapter.MyRechargeAdapter;
import com.rensaza.quotespirit.view.ItemTouchHelperCallback;

import java.util.ArrayList;
import java.util.List;

import net800t.paycenter.Paycenter;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

import quotespirit.net800t.com.quotespirit.R;

public class MyRecharge extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private int color = 0;
    private String insertData;
    private RecyclerView mRecyclerView;
    private MyRechargeAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private List<Paycenter> data = new ArrayList<>();
    private int loadTimes;
    /**
     * Raised when the scroll listener sends a load-more and lowered by the handler on any reply or
     * error, so only one load-more is in flight.
     */
    private boolean loading;

    /**
     * Cursor sent as the request object: a refresh sets it to 999999999, and each page with items
     * replaces it with adapter.getMinId() for the next load-more.
     */
    private int STARTID = 0;

    /**
     * Built on the main thread with the activity, so network replies posted here are handled where
     * views may be touched. Each message stops the spinner and clears loading before anything
     * else.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            swipeRefreshLayout.setRefreshing(false);
            loading = false;
            switch (msg.what) {
                // Posted from exceptionCaught; only a dialog appears, and the list stays as it
                // was.
                case -1:
                    AppHelper.showMessageDialog(MyRecharge.this,"网络错误，请稍后再试");
                    break;

                // A load-more reply, whose items are appended below the current ones.
                case 100:
                    // A page asked for before the last refresh does not follow the list now.
                    if(msg.arg1!=STARTID) break;
                    SubOrderListResponse smr1=(SubOrderListResponse) msg.obj;
                    if(smr1.getStatus()==0){
                        PrefsHelper.saveToken(MyRecharge.this,smr1.getToken());
                        List<Paycenter> list = smr1.getList();
                        // The footer is removed before appending and re-added so it stays last. A
                        // full page of 30 or more keeps load-more armed. A shorter page, for
                        // example 7 records, removes the footer and clears every scroll listener,
                        // so no more pages are asked for until a refresh.
                        if(list.size() > 0) {
                            adapter.removeFooter();
                            adapter.addItems(list);
                            adapter.addFooter();
                            STARTID = adapter.getMinId();
                            mRecyclerView.addOnScrollListener(scrollListener);
                            if (list.size() < 30) {
                                adapter.removeFooter();
                                mRecyclerView.clearOnScrollListeners();
                            }
                        } else {
                            adapter.removeFooter();
                            mRecyclerView.clearOnScrollListeners();
                        }
                    } else {
                        // On a nonzero status the server's extra text is shown, and neither list
                        // nor cursor changes.
                        AppHelper.showMessageDialog(MyRecharge.this,smr1.getExtra());
                    }
                    break;

                // A refresh reply: setItems swaps in the new list, and no cursor check is needed
                // since the refresh reset STARTID.
                case 200:

                    SubOrderListResponse smr2=(SubOrderListResponse) msg.obj;
                    if(smr2.getStatus()==0){
                        PrefsHelper.saveToken(MyRecharge.this,smr2.getToken());
                        List<Paycenter> list = smr2.getList();
                        if (list.size() >= 0) {
                            adapter.removeFooter();
                            adapter.setItems(list);
                            adapter.addFooter();
                            STARTID = adapter.getMinId();
                            mRecyclerView.addOnScrollListener(scrollListener);
                            if (list.size() < 30) {
                                adapter.removeFooter();
                                mRecyclerView.clearOnScrollListeners();
                            }
                        }
                    } else {
                        AppHelper.showMessageDialog(MyRecharge.this,smr2.getExtra());
                    }


                    break;
            }
        }
    };

    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            LinearLayoutManager manager = (LinearLayoutManager)recyclerView.getLayoutManager();
            // Triggers when the last adapter position comes into view: 30 items with position 29
            // last visible gives 30 == 29 + 1. GridLayoutManager is a LinearLayoutManager, so the
            // cast works in grid mode too.
            if(!loading && manager.getItemCount() == manager.findLastVisibleItemPosition() + 1) {
                doMyRechargeList(false);
                // Set straight after the request starts, so scroll events before the reply are
                // ignored.
                loading = true;
            }
        }
    };

    /**
     * Builds a Request for method 60002 with the current token and STARTID, serializes it with
     * Gson and sends it on a new ServerConnectThread. The refresh flag picks both the starting
     * cursor and the message code, 200 or 100, used for the reply.
     */
    private void doMyRechargeList(final boolean refresh) {
        if(refresh) STARTID = 999999999;
        Request<Integer> dataContent = new Request<Integer>();
        dataContent.setMethod(60002);
        dataContent.setToken(PrefsHelper.getFreshToken(this));
        dataContent.setObject(STARTID);
        Gson gson = new Gson();
        String strContent = gson.toJson(dataContent, Request.class);
        // These callbacks run on the network thread and only hand results to handler.
        ServerConnectThread serverThread = new ServerConnectThread(PayloadCodec.getSecretKey(), 90030, strContent, new IoHandlerAdapter() {
            @Override
            public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
                super.exceptionCaught(session, cause);
                handler.sendEmptyMessage(-1);
            }

            @Override
            public void messageReceived(IoSession session, Object message) throws Exception {
                super.messageReceived(session, message);
                // The session is closed once the reply is in, so every connection serves a single
                // request.
                session.close(true);
                Message msg= new Message();
                msg.what=refresh?200:100;
                // Records the cursor this request used, so a load-more reply that arrives after a
                // refresh can be told apart and dropped.
                msg.arg1=dataContent.getObject();
                msg.obj=new Gson().fromJson((String)message,SubOrderListResponse.class);
                handler.sendMessage(msg);
            }
        }, ServerAddress.get(this));
        serverThread.start();
    }

    /**
     * Converts pixel width to dp: 2400 px at density 2.0 gives 1200.
     */
    private int getScreenWidthDp() {
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        return (int) (displaymetrics.widthPixels / displaymetrics.density);
    }

    private void initView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_recycler_view);
        // 1200 dp and up gets a three-column grid, 800 to 1199 dp two columns, anything narrower a
        // plain list.
        if (getScreenWidthDp() >= 1200) {
            GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
            mRecyclerView.setLayoutManager(layoutManager);
        } else if (getScreenWidthDp() >= 800) {
            GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
            mRecyclerView.setLayoutManager(layoutManager);
        } else {
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            mRecyclerView.setLayoutManager(layoutManager);
        }
        adapter  = new MyRechargeAdapter(this);
        mRecyclerView.setAdapter(adapter);
        // The list starts empty; the first reply fills it.
        adapter.setItems(data);
        ItemTouchHelper.Callback callback = new ItemTouchHelperCallback(adapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(mRecyclerView);

        // Get swipe refresh layout and assign a listener
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout_recycler_view);
        swipeRefreshLayout.setColorSchemeResources(R.color.google_blue, R.color.google_green, R.color.google_red, R.color.google_yellow);
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    private void loadData() {
        // The spinner is shown before the request; the handler turns it off on success, failure or
        // error.
        swipeRefreshLayout.setRefreshing(true);
        doMyRechargeList(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myrecharge);

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar_myrecharge);
        this.setSupportActionBar(toolbar);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Only API 21 and later have these Window colour setters.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            this.getWindow().setStatusBarColor(this.getResources().getColor(R.color.color_primary_dark));
            this.getWindow().setNavigationBarColor(this.getResources().getColor(R.color.colorPrimary));
        }

        // Has to run in onCreate, since onResume then calls loadData, which uses
        // swipeRefreshLayout and the adapter.
        initView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this screen.
        if(item.getItemId()==android.R.id.home){
            this.finish();
            return true;
        }else{
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRefresh() {
        loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to the screen, the first one included, fetches again from the starting
        // cursor.
        loadData();
    }
}
