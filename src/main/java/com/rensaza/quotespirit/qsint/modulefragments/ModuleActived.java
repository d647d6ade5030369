/*
 * Shows a paged list of modules fetched from a server; it reloads on a swipe or a local broadcast
 * and extends as the user scrolls to the end. Every load goes through doModuleList, which sends
 * the request on a ServerConnectThread. The network callbacks only post Messages, and handler
 * applies them to the adapter on its own looper. STARTID, the paging cursor, and loading, which
 * blocks duplicate page requests, are shared by doModuleList, handler and scrollListener. A
 * refresh resets the cursor and replaces the items, a page appends them, and a short page ends
 * paging.
 */
package com.rensaza.quotespirit.qsint.modulefragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ServerAddress;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.mina.Module;
import com.android.mina.ModuleListResponse;
import com.android.mina.Request;
import com.android.mina.ServerConnectThread;
import com.android.xtil.AppHelper;
import com.android.xtil.PayloadCodec;
import com.android.xtil.PrefsHelper;
import com.google.gson.Gson;
import com.rensaza.quotespirit.adapter.ModuleFactoryRecyclerViewAdapter;
import com.rensaza.quotespirit.view.ItemTouchHelperCallback;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

import quotespirit.net800t.com.quotespirit.R;

public class ModuleActived extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Any sender of this local broadcast action makes the fragment reload its first page; the
     * fragment also sends it once itself for the initial load.
     */
    public final static String LOAD_REFRESH_ACTION = "ACTION_LOAD_REFRESH";

    private RecyclerView mRecyclerView;
    private ModuleFactoryRecyclerViewAdapter adapter;

    private SwipeRefreshLayout swipeRefreshLayout;
    private CoordinatorLayout coordinatorLayout;

    /**
     * Empty at start and handed to the adapter in initView; later results go to the adapter
     * directly.
     */
    private List<Module> data = new ArrayList<>();
    private int color = 0;
    private String insertData;
    private int loadTimes;
    private LocalBroadcastManager broadcastManager;
    private IntentFilter intentFilter;
    private BroadcastReceiver mReceiver;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        coordinatorLayout = (CoordinatorLayout) inflater.inflate(R.layout.module_recycler_view, container, false);
        initView();

        return coordinatorLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here and unregistered in onDestroy; every broadcast received restarts the
        // list from the first page.
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        intentFilter = new IntentFilter();
        intentFilter.addAction(LOAD_REFRESH_ACTION);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, android.content.Intent intent) {
                loadData();
            }
        };
        broadcastManager.registerReceiver(mReceiver, intentFilter);

        // LocalBroadcastManager delivers asynchronously, so the first load starts after this
        // method returns, once initView has already set up the adapter and swipeRefreshLayout.
        android.content.Intent intent = new android.content.Intent(LOAD_REFRESH_ACTION);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        broadcastManager.unregisterReceiver(mReceiver);
    }

    private int getScreenWidthDp() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Converts pixel width to dp, e.g. 1080 px at density 3.0 gives 360 dp; the int cast drops
        // any fraction.
        return (int)(metrics.widthPixels/metrics.density);
    }

    private void initView() {
        mRecyclerView = (RecyclerView) coordinatorLayout.findViewById(R.id.recycler_view_recycler_view);

        // 1200 dp and up gets three columns, 800 to 1199 gets two, and anything narrower gets a
        // single list.
        if (getScreenWidthDp() >= 1200) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
            mRecyclerView.setLayoutManager(gridLayoutManager);
        } else if (getScreenWidthDp() >= 800) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
            mRecyclerView.setLayoutManager(gridLayoutManager);
        } else {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(linearLayoutManager);
        }
        adapter = new ModuleFactoryRecyclerViewAdapter(getActivity());
        mRecyclerView.setAdapter(adapter);
        adapter.setItems(this.data);
        // Touch gestures on the rows are handled by ItemTouchHelperCallback, which is given the
        // adapter.
        ItemTouchHelper.Callback callback = new ItemTouchHelperCallback(adapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(mRecyclerView);

        swipeRefreshLayout = (SwipeRefreshLayout) coordinatorLayout.findViewById(R.id.swipe_refresh_layout_recycler_view);
        swipeRefreshLayout.setColorSchemeResources(R.color.google_blue,
                R.color.google_green, R.color.google_red, R.color.google_yellow);
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    /**
     * Paging cursor sent with each request; a refresh sets it back to 99999, and each non-empty
     * successful reply moves it to the adapter's smallest id.
     */
    private int STARTID = 99999;
    /**
     * Set when a page is requested and cleared when any reply, including an error, reaches
     * handler; it stops scroll events from firing a second request for the same page.
     */
    private boolean loading;

    private void doModuleList(final boolean refresh) {
        if (refresh) {
            STARTID = 99999;
        }
        // The cursor used for this request comes back in arg1, so handler can recognise a page
        // reply requested under an older cursor.
        final int startId = STARTID;

        Request<String> request = new Request<>();
        request.setMethod(20001);
        // The payload is the cursor, then the "as" and "ue" preference values, joined by "#"; a
        // refresh therefore starts with "99999#".
        request.setObject(STARTID + "#" + PrefsHelper.getPref(getContext(), "as") + "#" + PrefsHelper.getPref(getContext(), "ue"));
        Gson gson = new Gson();
        String json = gson.toJson(request, Request.class);

        ServerConnectThread serverThread = new ServerConnectThread(PayloadCodec.getSecretKey(), 90010, json, new IoHandlerAdapter() {
            @Override
            public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
                super.exceptionCaught(session, cause);
                // Callbacks run on the connection thread, so they only post messages; -1 makes
                // handler show a network error dialog.
                handler.sendEmptyMessage(-1);
            }

            @Override
            public void messageReceived(IoSession session, Object message) throws Exception {
                super.messageReceived(session, message);
                // One request gets one reply: the session is closed as soon as it arrives.
                session.close(true);
                Message msg = new Message();
                // 200 selects the replace path in handler, and 100 selects the append path.
                msg.what = refresh? 200: 100;
                msg.arg1 = startId;
                msg.obj = new Gson().fromJson((String)message, ModuleListResponse.class);
                handler.sendMessage(msg);
            }
        }, ServerAddress.get(getActivity()));
        serverThread.start();
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every reply type clears the spinner and the loading flag, so a failed page request
            // can be retried by scrolling again.
            swipeRefreshLayout.setRefreshing(false);
            loading = false;

            switch (msg.what) {
                case -1:
                    AppHelper.showMessageDialog(getActivity(), "网络错误，请稍后再试");
                    break;
                // Append path for page replies. For example, a page is requested with STARTID 40,
                // then a swipe refresh resets it to 99999; the late reply carries arg1 40, no
                // longer matches, and is ignored.
                case 100:
                    // A page asked for before the last refresh does not follow the list now.
                    if (msg.arg1 != STARTID) break;
                    ModuleListResponse resp = (ModuleListResponse)msg.obj;
                    if (resp.getStatus() == 0) {
                        List<Module> list = resp.getList();
                        if (list.size() > 0) {
                            // The footer is removed before appending and added back after, so it
                            // stays the last row.
                            adapter.removeFooter();
                            adapter.addItems(list);
                            adapter.addFooter();

                            // The new cursor is the smallest id now in the adapter, so the next
                            // request continues from there.
                            STARTID = adapter.getMinId();
                            mRecyclerView.addOnScrollListener(scrollListener);
                            // A page of 9 or fewer items is treated as the last one. The footer
                            // goes and all scroll listeners are cleared, so no further page is
                            // requested: 10 items keep paging, 7 stop it.
                            if (list.size() <= 9) {
                                adapter.removeFooter();
                                mRecyclerView.clearOnScrollListeners();
                            }
                        } else if (list.size() == 0) {
                            adapter.removeFooter();
                            mRecyclerView.clearOnScrollListeners();
                        }
                    } else {
                        // A non-zero status shows the reply's extra text instead of changing the
                        // list.
                        AppHelper.showMessageDialog(getActivity(), resp.getExtra());
                    }
                    break;
                // Replace path for refreshes, with no arg1 check. The reply's items replace the
                // whole list, and the same footer, cursor and short-page rules follow; an empty
                // refresh leaves an empty list with no footer.
                case 200:
                    ModuleListResponse resp1 = (ModuleListResponse)msg.obj;
                    if (resp1.getStatus() == 0) {
                        List<Module> list1 = resp1.getList();
                        if (list1.size() >= 0) {
                            adapter.removeFooter();
                            adapter.setItems(list1);
                            adapter.addFooter();

                            STARTID = adapter.getMinId();
                            mRecyclerView.addOnScrollListener(scrollListener);
                            if (list1.size() <= 9) {
                                adapter.removeFooter();
                                mRecyclerView.clearOnScrollListeners();
                            }
                        }
                    } else {
                        AppHelper.showMessageDialog(getActivity(), resp1.getExtra());
                    }
                    break;
            }
        }
    };

    private void loadData() {
        // Shows the spinner itself, so a broadcast-triggered load looks the same as a swipe;
        // handler hides it on any reply.
        swipeRefreshLayout.setRefreshing(true);
        doModuleList(true);
    }

    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // GridLayoutManager extends LinearLayoutManager, so this cast holds for each layout
            // initView can choose.
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int totalItemCount = linearLayoutManager.getItemCount();
            int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
            // Fires once the last adapter position is visible, e.g. 11 rows (10 items plus footer)
            // with last visible position 10; loading keeps further scroll events from repeating
            // the request.
            if (!loading && (totalItemCount == lastVisibleItem + 1)) {
                doModuleList(false);
                loading = true;
            }
        }
    };

    @Override
    public void onRefresh() {
        loadData();
    }
}
