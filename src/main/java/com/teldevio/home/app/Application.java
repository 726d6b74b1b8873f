/*
 * The process-wide entry point. onCreate sets up the image loader, Volley, the PermissionPF
 * preferences and the server API in that order, then watches every activity through lifecycle
 * callbacks. The callbacks count started activities. When the count rises from zero, meaning the
 * app is coming back to the foreground, they post an EventBus message built from the
 * intent_need_restart_ble_service string. getCurrentActivity exposes the activity that was last
 * created or started, and clears it when that activity stops.
 */
package com.teldevio.home.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import com.teldevio.home.R;
import com.teldevio.home.serverAPI.WebAPI;
import com.teldevio.home.spriteData.MessageEvent;
import com.teldevio.home.utils.VolleyUtil;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import org.greenrobot.eventbus.EventBus;

public class Application extends MultiDexApplication {
    /**
     * Counts started minus stopped activities and is kept at zero or above.
     */
    private int foregroundActivityCount = 0;
    /**
     * Static so that getCurrentActivity can read it without an Application instance. It is null
     * after the tracked activity stops.
     */
    private static Activity currentActivity = null;

    @Override
    public void onCreate() {
        super.onCreate();
        initImageLoader(getApplicationContext());
        VolleyUtil.initialize(getApplicationContext());

        // 初始化 PermissionPF
        PermissionPF.getInstance().init(this);

        //初始化server API
        WebAPI.initServerAPI(getApplicationContext());

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                currentActivity = activity;
            }
            @Override
            public void onActivityStarted(Activity activity) {
                currentActivity = activity;
                // The check comes before the increment, so the message is posted only on the start
                // that lifts the count from 0 to 1.
                if (foregroundActivityCount == 0) {
                    EventBus.getDefault().post(new MessageEvent(getString(R.string.intent_need_restart_ble_service)));
                }
                foregroundActivityCount++;
            }
            @Override
            public void onActivityResumed(Activity activity) {}
            @Override
            public void onActivityPaused(Activity activity) {}
            @Override
            public void onActivityStopped(Activity activity) {
                foregroundActivityCount--;
                // Clamping keeps the count from going negative if more stops than starts are
                // reported.
                if (foregroundActivityCount < 0) {
                    foregroundActivityCount = 0;
                }
                // Clearing happens only if the stopping activity is still the current one. When A
                // opens B, B starts before A stops, so A's stop leaves B in place.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    /**
     * Memory-cached images are capped at 800x600, with 5 loader threads at priority NORM_PRIORITY
     * - 2 (3) and a 2 * 1024 * 1024 = 2097152 byte frequency-limited cache. LIFO order loads the
     * most recently requested images first.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                context).memoryCacheExtraOptions(800, 600)
                .threadPoolSize(5).threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024).tasksProcessingOrder(QueueProcessingType.LIFO)
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple()).writeDebugLogs().build();
        ImageLoader.getInstance().init(config);
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }
}
