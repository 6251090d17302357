/*
 * Builds and posts a single notification with a title, text, large icon and tap action. It uses a
 * channel-based builder on Android O and later and a priority-based builder before that. Posting
 * again with an existing id replaces that notification.
 */
package me.pelmevex.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import me.pelmevex.notificationbox.R;

public class NotificationHelper {

    private Context context;

    public NotificationHelper(Context context){
        this.context = context;
    }

    public void showNotification(int nid, String title, String content, Intent buildIntent, PendingIntent intent, Bitmap bitmap){
        // Without a ready PendingIntent, one is built from buildIntent with request code nid, so
        // each id keeps its own intent while FLAG_UPDATE_CURRENT refreshes its extras.
        if(intent==null){
            buildIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent = PendingIntent.getActivity(context, nid, buildIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            String id = "notification_box";
            CharSequence name = "Notification box";
            NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
            // Creating a channel whose id already exists does not add a second one, so it can be
            // called on every post.
            if(manager!=null) manager.createNotificationChannel(mChannel);
            builder = new Notification.Builder(context, id)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(R.drawable.ic_notifications)
                    .setLargeIcon(bitmap)
                    .setColor(context.getColor(R.color.green))
                    .setContentIntent(intent);
        }else{
            builder = new Notification.Builder(context)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(R.drawable.ic_notifications)
                    .setColor(context.getColor(R.color.green))
                    .setLargeIcon(bitmap)
                    .setContentIntent(intent)
                    .setPriority(Notification.PRIORITY_LOW);
        }
        Notification notification = builder.setAutoCancel(true).build();
        if(manager!=null){
            // FLAG_NO_CLEAR keeps the notification through clear-all, while setAutoCancel still
            // removes it when tapped.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            manager.notify(nid, notification);
        }
    }

}
