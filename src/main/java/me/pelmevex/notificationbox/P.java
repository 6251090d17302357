/*
 * Application subclass that sets up process-wide static state when the app starts: the
 * PendingIntent map that Ns fills, the shared preferences, and two behaviour flags.
 */
package me.pelmevex.notificationbox;

import android.app.Application;
import android.app.PendingIntent;
import android.content.SharedPreferences;

import java.util.HashMap;

public class P extends Application {

    public static HashMap<String,PendingIntent> pendingIntents;
    public static SharedPreferences prefs;
    public static boolean clearNotification;
    public static boolean showOnLock;

    @Override
    public void onCreate() { // Application 创建回调
        super.onCreate();
        pendingIntents = new HashMap<>(); // 初始化 PendingIntent Map
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE); // 获取全局 SharedPreferences
        // Both flags are read once here, and Ns checks these fields rather than the preferences on
        // each notification.
        clearNotification = prefs.getBoolean("clear_notification", false); // 获取自动清除设定
        showOnLock = prefs.getBoolean("show_on_lock", false); // 获取锁屏显示通知设定
    }

}
