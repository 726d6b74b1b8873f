package com.teldevio.home.app;

import android.app.Activity;
import android.content.Context;

import java.util.Iterator;
import java.util.Stack;

/**
 * Keeps the open screens so that they can all be closed at once (log-out, expired login, exit).
 */
public class AppManager {
    private static AppManager instance;
    private final Stack<Activity> activityStack = new Stack<>();

    public static synchronized AppManager getAppManager() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        Iterator<Activity> iterator = activityStack.iterator();
        while (iterator.hasNext()) {
            Activity old = iterator.next();
            if (old == null || old.isFinishing() || old.isDestroyed()) {
                iterator.remove();
            }
        }
        activityStack.add(activity);
    }

    /** Screens that already finished are skipped. */
    public void finishAllActivity() {
        for (Activity activity : activityStack) {
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
        activityStack.clear();
    }

    /** Closes every screen, leaving the app. */
    public void AppExit(Context context) {
        finishAllActivity();
    }
}
