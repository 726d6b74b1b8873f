/*
 * Builds and posts a local notification that opens NotificationActivity when tapped.
 * sendNotification chooses the path by API level: on Android O and later it registers the channel
 * with high importance and builds a platform Notification.Builder, and on earlier versions it uses
 * NotificationCompat.Builder. Both builders set the same title, text, ticker, icon, colour and
 * auto-cancel behaviour. The NotificationManager is fetched once and cached.
 */
package com.teldevio.home.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.teldevio.home.R;
import com.teldevio.home.activity.NotificationActivity;

/**
 * Used to generated notification
 */
public class NotificationUtils extends ContextWrapper {

    /**the id of notification channel*/
    public  static  final  String  id =  "channel_1" ;
    /**name of notification channel*/
    public  static  final  String  name =  "channel_name_1" ;
    /**
     * Filled lazily by getManager; read it only through that method.
     */
    private NotificationManager manager;
    /**
     * The wrapped context, used to own the tap Intent and its PendingIntent.
     */
    private Context mContext;

    public NotificationUtils(Context base) {
        super(base);
        mContext = base;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public  void  createNotificationChannel () {
        // Must run before posting on O and later, because a notification whose channel is not
        // registered is not shown; sendNotification calls it on every send.
        NotificationChannel  channel  =  new NotificationChannel ( id ,  name, NotificationManager.IMPORTANCE_HIGH);
        getManager ().createNotificationChannel ( channel );
    }

    private NotificationManager getManager () {
        if (manager == null) {
            manager = (NotificationManager) getSystemService ( Context . NOTIFICATION_SERVICE );

        }
        return manager;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder getChannelNotification(String title,String content) {
        Intent notificationIntent = new Intent(mContext, NotificationActivity.class);
        PendingIntent pendingIntent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Request code 0 and the same Intent mean every notification shares one PendingIntent.
            // On S and later, FLAG_UPDATE_CURRENT refreshes it; earlier versions use
            // FLAG_ONE_SHOT, so it fires only once.
            pendingIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT |
                    PendingIntent.FLAG_IMMUTABLE);
        }
        // The channel id passed here must match the one registered in createNotificationChannel.
        Notification.Builder builder = new Notification.Builder(getApplicationContext(), id)
                .setContentTitle(title)
                .setContentText(content)
                .setTicker("Teldevio")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSmallIcon( R.drawable.icon_notification)
                .setColor(ContextCompat.getColor( this , R.color.colorPrimary) );
        return builder;
    }

    public NotificationCompat.Builder getNotification_25(String title, String content) {
        Intent notificationIntent = new Intent(mContext, NotificationActivity.class);
        PendingIntent pendingIntent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT |
                    PendingIntent.FLAG_IMMUTABLE);
        }
        // NotificationCompat takes the channel id but uses it only on versions that support
        // channels.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), id)
                .setContentTitle(title)
                .setContentText(content)
                .setTicker("Teldevio")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSmallIcon( R.drawable.icon_notification)
                .setColor(ContextCompat.getColor( this , R.color.colorPrimary) );
        return builder;
    }

    public void sendNotification (String title, String content) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            Notification notification = getChannelNotification(title,content ).build();
            // The notification id is the fixed resource value R.mipmap.logo, so each new
            // notification replaces the previous one instead of adding another.
            getManager().notify(R.mipmap.logo, notification);
        } else {
            Notification notification = getNotification_25(title,content ).build();
            getManager().notify(R.mipmap.logo, notification);
        }
    }

}
