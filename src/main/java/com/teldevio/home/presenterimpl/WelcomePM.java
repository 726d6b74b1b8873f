/*
 * Runs the splash-screen logic: when the stored login flag allows it, logs in with saved
 * credentials and the app version, then sends the user to the login or main screen. Each outcome
 * is posted to MyHandler, which holds it until at least three seconds have passed since the
 * presenter was built.
 */
package com.teldevio.home.presenterimpl;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.serverAPI.ServerConnection;
import com.teldevio.home.spriteData.UpdateResult;
import com.teldevio.home.spriteData.User;
import com.teldevio.home.utils.LanguageUtil;
import com.teldevio.home.utils.PackageUtil;

import java.lang.ref.WeakReference;

public class WelcomePM {

    Context context;
    WelcomeView welcomeView;
    MyHandler mHandler = new MyHandler(this);
    /**
     * Taken when the presenter is created; the handler measures the three-second minimum from this
     * moment.
     */
    private long mStartTime = System.currentTimeMillis();
    private static final int againLogin = 1;
    private static final int directLogin = 2;
    /**
     * Both stay null when no login is attempted, and usable also stays null after an error whose
     * message lacks the update text; goLogin receives them as they are.
     */
    Boolean needUpdate;
    Boolean usable;


    public WelcomePM(WelcomeView view, final Context context) {

        welcomeView = view;
        this.context = context;
        String versionName = PackageUtil.getVersion(context);
        //region 1. automatically log in
        if (ServerConnection.UserPF.readLogin().equals("0")) {
            Response.Listener<UpdateResult> listener = new Response.Listener<UpdateResult>() {
                @Override
                public void onResponse(UpdateResult response) {
                    needUpdate = response.need_update;
                    usable = true;
                    if (needUpdate) {
                        mHandler.sendEmptyMessage(againLogin);
                    } else {
                        LanguageUtil.updateLanguage(context);
                        mHandler.sendEmptyMessage(directLogin);
                    }
                }
            };


            Response.ErrorListener errorListener =new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // An error containing "update your APP" marks the app unusable, but every
                    // error still ends at the login screen.
                    if (error.getMessage() != null && error.getMessage().contains("update your APP")){
                        usable=false;
                    }
                    mHandler.sendEmptyMessage(againLogin);
                }
            };


            User.login(ServerConnection.UserPF.readName(), ServerConnection.UserPF.readPassword(), versionName, listener, errorListener);
        } else {
            mHandler.sendEmptyMessage(againLogin);
        }

    }

    private static class MyHandler extends Handler {
        /**
         * Held weakly so a pending delayed message does not keep the presenter alive; once it has
         * been collected, the message is dropped.
         */
        private final WeakReference<WelcomePM> mActivity;

        public MyHandler(WelcomePM activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WelcomePM activity = mActivity.get();
            if (activity == null)
                return;
            long passTime = System.currentTimeMillis() - activity.mStartTime;
            // Re-posts the same message for the time that remains; for example, a result at 1200
            // ms is re-sent with an 1800 ms delay and handled at 3000 ms.
            if (passTime < 3000) {
                activity.mHandler.sendEmptyMessageDelayed(msg.what, 3000 - passTime);
            } else {
                switch (msg.what) {
                    case againLogin:
                        activity.welcomeView.goLogin(activity.usable, activity.needUpdate);
                        break;
                    case directLogin:
                        BaseActivity.setNeedReload(false);
                        activity.welcomeView.goMain();
                        break;
                }

            }
        }
    }

    public interface WelcomeView{
        void goLogin(Boolean usable, Boolean needUpdate);
        void goMain();
    }



}
