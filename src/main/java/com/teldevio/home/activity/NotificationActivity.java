/*
 * Lists the user's notifications newest first and lets them be opened, deleted, or all marked
 * read. initDataView clears mDataList, shows a loading dialog and fetches the notifications; on
 * success it sorts them and calls initView, which binds mDataList to a new adapter and wires the
 * swipe-to-delete menu and the row clicks. Deletes and read marks go to the server through the
 * Notification object and are reflected in mDataList, which the adapter displays. Reaching an
 * all-read state posts a MessageEvent on the default EventBus.
 */
package com.teldevio.home.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.teldevio.home.R;
import com.teldevio.home.adapter.NotificationAdapter;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.serverAPI.WebAPI;
import com.teldevio.home.spriteData.MessageEvent;
import com.teldevio.home.spriteData.Notification;
import com.teldevio.home.utils.DensityUtil;
import com.teldevio.home.utils.SpriteUtils;
import com.teldevio.home.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class NotificationActivity extends BaseActivity {

    /**
     * Backing list shared with the adapter; it is cleared and refilled on each load, so list
     * positions match row positions.
     */
    private List<Notification> mDataList = new ArrayList<>();

    SwipeMenuListView mListView;

    private Context mContext;
    private NotificationAdapter mNotificationAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        mContext = this;
        mListView = findViewById(R.id.notification_list);

        ImageButton top_back = findViewById(R.id.top_back);
        top_back.setVisibility(View.VISIBLE);
        top_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.in_from_center, R.anim.in_from_ettom);
            }
        });

        setTitle(getString(R.string.notificationNav));

        setRightText(getString(R.string.notificationReadAllTitle), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllRead();
            }
        });

        initDataView();
    }


    /**
     * Runs after each successful load, including the reload after setAllRead, so each call builds
     * a fresh adapter and registers the swipe menu and listeners again.
     */
    private void initView() {
        mNotificationAdapter = new NotificationAdapter(mContext, mDataList);
        mListView.setAdapter(mNotificationAdapter);
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {

                // Each row gets one left-swipe action: a red delete button 90 dp wide, converted
                // to pixels for the screen density.
                SwipeMenuItem openItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                openItem.setBackground(new ColorDrawable(ContextCompat.getColor(mContext,
                        R.color.delete_red)));
                openItem.setWidth(DensityUtil.dip2px(NotificationActivity.this, 90));
                openItem.setTitle(getString(R.string.commonDelete));
                openItem.setTitleSize(18);
                openItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(openItem);
            }
        };
        mListView.setMenuCreator(creator);
        mListView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                // The notification object is captured here so that the success callback removes
                // that object, even if positions shift before the server replies.
                final Notification notification = mDataList.get(position);
                final Response.Listener<Void> success = new Response.Listener<Void>() {
                    @Override
                    public void onResponse(Void response) {
                        mDataList.remove(notification);
                        mNotificationAdapter.notifyDataSetChanged();
                    }
                };
                final Response.ErrorListener error = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastUtil.showException(mContext, error);
                    }
                };
                notification.destroy(success, error);
                // Returning false lets the library close the swipe menu right after the tap; the
                // row itself disappears only once the delete succeeds.
                return false;
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Notification notification = mDataList.get(position);
                // Unread rows are marked read locally before the server update is sent. Its
                // callbacks are empty, so a failed update still leaves the row shown as read.
                if (notification.status == Notification.NotificationStatus.UNREAD) {
                    notification.status = Notification.NotificationStatus.READ;
                    notification.update(new Response.Listener<Void>() {
                        @Override
                        public void onResponse(Void response) {

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    });
                    mNotificationAdapter.notifyDataSetChanged();
                    // The all-read event is posted only when this click read the last unread item,
                    // because the check sits inside the unread branch.
                    if (hasAllRead()) {
                        EventBus.getDefault().post(new MessageEvent(getString(R.string.key_notify_all_read)));
                    }
                }

                MaterialDialog dialog = new MaterialDialog.Builder(mContext)
                        .iconRes(R.mipmap.logo)
                        .limitIconToDefaultSize()
                        .title(notification.title)
                        .content(notification.text)
                        .positiveText(R.string.okay)
                        .show();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        mListView.setEnabled(false);
                    }
                });

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Re-enables the list when the dialog closes.
                        mListView.setEnabled(true);
                    }
                });
            }
        });
    }

    private void initDataView() {
        mDataList.clear();
        // The progress dialog is indeterminate and cannot be dismissed by touching outside; both
        // callbacks hide it. On failure nothing else happens, so mDataList stays empty until
        // another load.
        final MaterialDialog progressDialog = new MaterialDialog.Builder(this)
                .content(R.string.homeLoading)
                .progress(true, 0)
                .canceledOnTouchOutside(false)
                .show();
        Notification.load(new Response.Listener<List<Notification>>() {
            @Override
            public void onResponse(List<Notification> response) {
                SpriteUtils.hideDialog(progressDialog);

                mDataList.addAll(response);
                // Sorts newest first by comparing e2 to e1: for times t1 earlier than t2, the
                // notification with t2 comes first.
                Collections.sort(mDataList, (e1, e2) -> e2.notify_time.utc.compareTo(e1.notify_time.utc));
                initView();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                SpriteUtils.hideDialog(progressDialog);
            }
        });
    }

    /**
     * Does nothing on an empty list. Otherwise it asks the server to mark all notifications read,
     * then reloads from the server instead of editing rows locally, and posts the all-read event.
     * Errors show a toast.
     */
    private void setAllRead() {
        if (mDataList.size() < 1) {
            return;
        }
        WebAPI.readAllNotification(response -> {
            initDataView();
            EventBus.getDefault().post(new MessageEvent(getString(R.string.key_notify_all_read)));
        }, error -> ToastUtil.showException(mContext, error));
    }

    /**
     * Returns true when no row is UNREAD, which includes an empty list.
     */
    private boolean hasAllRead() {
        for (Notification notification : mDataList) {
            if (notification.status == Notification.NotificationStatus.UNREAD) {
                return false;
            }
        }
        return true;
    }
}
