/*
 * Shows modules as animated cards in a RecyclerView, with an optional loading footer represented
 * by a Module whose id is -1. Tapping a card whose mid is not yet in the config list opens a
 * two-entry menu; the first entry either shows a membership upgrade prompt or calls
 * doModuleActive, which sends the request on a ServerConnectThread. The network callbacks run off
 * the UI thread, so they pass their outcome to the shared Handler as message -1 or 200, and the
 * Handler updates prefs and the UI. Swipe and drag gestures from ItemTouchHelperAdapter remove or
 * reorder the backing list, and each removal offers an undo Snackbar.
 */
package com.rensaza.quotespirit.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.os.ServerAddress;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.android.mina.Module;
import com.android.mina.ModuleActiveResponse;
import com.android.mina.Request;
import com.android.mina.ServerConnectThread;
import com.android.xtil.AppHelper;
import com.android.xtil.PayloadCodec;
import com.android.xtil.PrefsHelper;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.rensaza.quotespirit.qsint.UserCenter;
import com.rensaza.quotespirit.qsint.modulefragments.ModuleActiveSettings;
import com.rensaza.quotespirit.qsint.modulefragments.ModuleActived;
import com.rensaza.quotespirit.view.stack.ItemTouchHelperAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

import quotespirit.net800t.com.quotespirit.R;

/**
 * item的主要内容修改这里
 */
public class ModuleFactoryRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {

    //模拟分为两种viewType
    private final int TYPE_NORMAL = 1;
    /**
     * View type returned for the footer sentinel, an entry whose id is -1.
     */
    private final int TYPE_FOOTER = 2;
    private final String FOOTER = "footer";
    private int color = 0;
    //这里type为id
    private List<Module> mItems;
    private Context context;
    /**
     * Holds the mid of the most recent activation request; doModuleActive writes it before
     * sending.
     */
    private String actionMid = "";
    /**
     * Set in onCreateViewHolder, so onItemDismiss can only anchor its Snackbar after at least one
     * view holder has been created.
     */
    private View parentView;

    /**
     * Created without an explicit Looper, so it binds to the thread that constructs the adapter,
     * and the adapter must be built on a thread that has one. It receives results from the
     * connection thread's callbacks and turns them into dialogs.
     */
    private Handler handler = new Handler() {//消息处理体
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs before the switch for every message, so both the error path and the reply path
            // close the progress dialog opened by doModuleActive.
            AppHelper.dismissProgress();


            switch (msg.what) {
                // Sent by exceptionCaught when the connection fails.
                case -1:
                    AppHelper.showMessageDialog(context, "网络错误，请稍后再试");
                    break;
                case 200://返回的数据

                    // Only message 200 carries this object: the reply that messageReceived parsed
                    // from JSON.
                    final ModuleActiveResponse resp = (ModuleActiveResponse) msg.obj;

                    // Status 0 stores the returned token and the "as" pref, broadcasts
                    // LOAD_REFRESH_ACTION locally so any registered receiver can reload, then
                    // shows the server's extra text.
                    if (resp.getStatus() == 0) {

                        PrefsHelper.saveToken(context, resp.getToken());
                        PrefsHelper.putPref(context, "as", resp.getActivities());

                        Intent intent = new Intent(ModuleActived.LOAD_REFRESH_ACTION);


                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent); // 发送更新主界面的广播

                        AppHelper.showMessageDialog(context, resp.getExtra());
                    } else if (resp.getStatus() == -5) {
                        // Status -5 shows a non-cancelable upgrade dialog with the server's text;
                        // the positive button opens UserCenter and the negative one only closes
                        // it.
                        new MaterialDialog.Builder(context)
                                .title("升级提示")
                                .content(resp.getExtra())
                                .cancelable(false)
                                .negativeColor(context.getResources().getColor(R.color.default_helper_text_color))
                                .negativeText(R.string.dialog_close)
                                .positiveText(R.string.dialog_update_notice)
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull final MaterialDialog dialog, @NonNull final DialogAction which) {

                                        dialog.dismiss();

                                    }
                                })
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull final MaterialDialog dialog, @NonNull final DialogAction which) {

                                        Intent intent = new Intent(context, UserCenter.class);
                                        context.startActivity(intent);

                                        dialog.dismiss();
                                    }
                                })
                                .cancelable(false)
                                .show();
                    } else {
                        // Any other status only shows the server's extra text.
                        AppHelper.showMessageDialog(context, resp.getExtra());
                    }


                    break;
            }


        }
    };

    /**
     * Builds a Request with method 10004, the fresh token and the object "mid|ACTIVE" (mid "m7"
     * gives "m7|ACTIVE"), serialises it with Gson and hands it to a new connection thread with
     * operation 90010. Returns at once; the outcome reaches the Handler later.
     */
    private void doModuleActive(String mid) {
        actionMid = mid;
        AppHelper.showProgress(context);

        Request<String> request = new Request<>();
        request.setMethod(10004);
        request.setToken(PrefsHelper.getFreshToken(context));
        request.setObject(mid + "|" + "ACTIVE");

        String jsonString = new Gson().toJson(request, Request.class);
        //开一个线程，异步执行
        ServerConnectThread serverConnectThread = new ServerConnectThread(PayloadCodec.getSecretKey(),
                90010,//操作
                jsonString,                //发送过去的数据
                new IoHandlerAdapter() {//回调
                    // Runs on the connection thread, so instead of touching views it posts -1 for
                    // the Handler to process on its own thread.
                    @Override
                    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
                        super.exceptionCaught(session, cause);
                        //通知主线程，访问出现异常
                        handler.sendEmptyMessage(-1);

                    }


                    @Override
                    public void messageReceived(IoSession session, Object message) throws Exception {
                        super.messageReceived(session, message);

                        // Closes the session after the first reply, so each request gets exactly
                        // one response message.
                        session.close(true);

                        Message msg = new Message();
                        msg.what = 200;//拿到200状态码
                        // Casts the received message to String and parses it as a
                        // ModuleActiveResponse before passing it across threads.
                        msg.obj = new Gson().fromJson((String) message, ModuleActiveResponse.class);

                        handler.sendMessage(msg);
                    }
                },
                ServerAddress.get(context));

        serverConnectThread.start();

    }

    /**
     * Starts with an empty list; the context is later used to show dialogs and start activities.
     */
    public ModuleFactoryRecyclerViewAdapter(Context context) {
        this.context = context;
        this.mItems = new ArrayList<>();
    }


    /**
     * Appends the id -1 sentinel that getItemViewType maps to the footer layout; each call adds
     * another one.
     */
    public void addFooter() {

        Module module = new Module();
        module.setId(-1);


        this.mItems.add(module);
        notifyItemInserted(mItems.size() - 1);
    }

    /**
     * Position may range from 0 to the current size; the undo action of onItemDismiss also
     * reinserts through here.
     */
    public void addItem(int position, Module module) {


        this.mItems.add(position, module);

        notifyItemInserted(position);
    }

    /**
     * The range start is computed after addAll: with 5 entries and 3 new ones the size becomes 8,
     * so items 5 to 7 are reported. New items go after the current last entry, a footer included.
     */
    public void addItems(List<Module> items) {

        this.mItems.addAll(items);
        notifyItemRangeInserted(mItems.size() - items.size(), items.size());
    }

    @Override

    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only id -1 selects the footer; every other id, including 0 and other negatives, is a
        // normal card.
        return (mItems.get(position).getId() == -1) ? TYPE_FOOTER : TYPE_NORMAL;
    }

    /**
     * Returns the smallest positive id, or 99999 when the list is empty or holds no positive id.
     * For ids 12, -1 and 7 the footer is skipped and the result is 7.
     */
    public int getMinId() {
        int minId = 99999;
        for (Module module : mItems) {
            minId = (module.getId() > 0 && minId >= module.getId()) ? module.getId() : minId;
        }
        return minId;
    }

    /**
     * Scans the whole list, so a footer at any position counts.
     */
    public boolean hasFooter() {
        for (Module module : mItems) {
            if (module.getId() == -1) return true;
        }
        return false;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Footer holders are not bound; their progress bar shows exactly as inflated.
        if (holder instanceof RecyclerViewHolder) {
            RecyclerViewHolder viewHolder = (RecyclerViewHolder) holder;
            // The show animation is loaded and started on every bind, so cards also animate when
            // they are rebound during scrolling.
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.anim_recycler_item_show);
            viewHolder.mView.startAnimation(anim);

            // Final so the listeners below capture this entry; a rebind replaces both listeners
            // with ones for the new entry.
            final Module module = this.mItems.get(position);


            viewHolder.tv_card_main_1_title.setText(module.getName());
            viewHolder.tv_card_main1_subtitle.setText(module.getDesc());
            Glide.with(context).load(module.getBanner()).into(viewHolder.img_main_card_1);


            viewHolder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A module already in the config list only gets a notice, and no menu opens.
                    if (AppHelper.isInConfigList(context, module.getMid())) {
                        AppHelper.showMessageDialog(context, "该模块已经启用中！");
                    } else {

                        MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
                            @Override
                            public void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialSimpleListItem item) {
                                // The menu closes first, whichever entry was picked.
                                dialog.dismiss();

                                // Index follows the order of the adapter.add calls below: 0 is the
                                // first entry, 1 the second.
                                switch (index) {
                                    case 0://启用
                                        // The "mt" pref must hold a decimal integer, or parseInt
                                        // throws. With "mt" = 2 and status 1 the upgrade prompt
                                        // shows; with status 2, or with "mt" of 3 or more, the
                                        // activation request is sent.
                                        if (Integer.parseInt(PrefsHelper.getPref(context, "mt")) < 3 && module.getStatus() != 2) {

                                            new MaterialDialog.Builder(context)
                                                    .title("升级提示")
                                                    .content("会员权限不足，该模块需升级会员权限使用！")
                                                    .cancelable(false)
                                                    .negativeColor(context.getResources().getColor(R.color.default_helper_text_color))
                                                    .negativeText(R.string.dialog_close)
                                                    .positiveText(R.string.dialog_update_notice)
                                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                        @Override
                                                        public void onClick(@NonNull final MaterialDialog dialog, @NonNull final DialogAction which) {

                                                            dialog.dismiss();

                                                        }
                                                    })
                                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                        @Override
                                                        public void onClick(@NonNull final MaterialDialog dialog, @NonNull final DialogAction which) {

                                                            Intent intent = new Intent(context, UserCenter.class);
                                                            context.startActivity(intent);

                                                            dialog.dismiss();
                                                        }
                                                    })
                                                    .cancelable(false)
                                                    .show();

                                        } else {

                                            doModuleActive(module.getMid());
                                        }


                                        break;


                                    // Nothing more to do, since the dialog was already dismissed
                                    // above.
                                    case 1://返回

                                        break;
                                }
                            }
                        });

                        // The order of these two add calls fixes the indices that the callback
                        // switches on.
                        adapter.add(new MaterialSimpleListItem.Builder(context)
                                .content("启用")
                                .icon(R.drawable.ic_favorite_black_24dp)
                                .backgroundColor(Color.WHITE)
                                .build());

                        adapter.add(new MaterialSimpleListItem.Builder(context)
                                .content("返回")
                                .icon(R.drawable.ic_back_grey600_24dp)
                                .backgroundColor(Color.WHITE)
                                .build());


                        // No list callback is passed because the selection is handled by the
                        // adapter's own Callback.
                        new MaterialDialog.Builder(context)
                                .adapter(adapter, null)
                                .show();


                    }

                }


            });
            viewHolder.mView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Only an active module (one in pref "as") has settings.
                    if (!AppHelper.isInConfigList(context, module.getMid())) return false;
                    // Passes the module's mid, launch and actions values to the settings screen.
                    Intent intent = new Intent(context, ModuleActiveSettings.class);
                    intent.putExtra("mid", module.getMid());
                    intent.putExtra("launch", module.getLaunch());
                    intent.putExtra("actions", module.getActions());
                    context.startActivity(intent);
                    // Returning true consumes the long press, so the click listener does not fire
                    // as well.
                    return true;
                }
            });


        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        this.parentView = parent;
        RecyclerView.ViewHolder viewHolder;
        // Every view type other than TYPE_NORMAL gets the footer layout.
        if (viewType == TYPE_NORMAL) {
            //这里加载的是我们自定义的item布局文件
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_factory_recycler_item, parent, false);
            viewHolder = new RecyclerViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recycler_footer, parent, false);
            viewHolder = new FooterViewHolder(v);
        }

        return viewHolder;
    }

    /**
     * Removes the entry, then offers an undo that reinserts the removed module at the same index
     * through addItem.
     */
    @Override
    public void onItemDismiss(final int position) {
        final Module removed = mItems.remove(position);

        notifyItemRemoved(position);

        Snackbar.make(parentView,
                context.getString(R.string.item_swipe_dismissed),
                Snackbar.LENGTH_SHORT).setAction(context.getString(R.string.item_swipe_undo), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addItem(position, removed);
            }
        }).show();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Moves the entry, as notifyItemMoved reports it; between adjacent rows this is a swap.
        mItems.add(toPosition, mItems.remove(fromPosition));

        notifyItemMoved(fromPosition, toPosition);

        return true;
    }

    /**
     * Removes the last entry whenever a footer exists anywhere in the list, so the footer must be
     * the last entry when this is called.
     */
    public void removeFooter() {

        if (hasFooter()) {
            this.mItems.remove(this.mItems.size() - 1);

            // After the removal the size equals the old last index: with 6 entries, index 5 is
            // removed and 5 is reported.
            notifyItemRemoved(mItems.size());
        }

    }

    /**
     * Stores the color and forces every visible row to rebind.
     */
    public void setColor(int color) {
        this.color = color;
        notifyDataSetChanged();
    }

    /**
     * Replaces the contents by copying the given elements into this adapter's own list, so later
     * changes to the argument list are not reflected here.
     */
    public void setItems(List<Module> items) {
        this.mItems.clear();
        this.mItems.addAll(items);
        notifyDataSetChanged();
    }


    /**
     * Holds the footer's progress bar; the footer shows no per-item data.
     */
    private class FooterViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progress_bar_load_more;

        private FooterViewHolder(View itemView) {
            super(itemView);

            progress_bar_load_more = (ProgressBar) itemView.findViewById(R.id.progress_bar_load_more);

        }
    }


    /**
     * Caches the card's image and text views once, so binding does not look them up again.
     */
    private class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private View mView;


        private ImageView img_main_card_1;
        private TextView tv_card_main_1_title;
        private TextView tv_card_main1_subtitle;


        private RecyclerViewHolder(View itemView) {
            super(itemView);

            mView = itemView;
            img_main_card_1 = (ImageView) mView.findViewById(R.id.img_main_card_1);
            tv_card_main_1_title = (TextView) mView.findViewById(R.id.tv_card_main_1_title);
            tv_card_main1_subtitle = (TextView) mView.findViewById(R.id.tv_card_main1_subtitle);


        }
    }


}
