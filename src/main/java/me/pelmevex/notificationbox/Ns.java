/*
 * Listens to posted notifications and keeps those from whitelisted packages, storing their title,
 * text, time and package and saving any large icon as a PNG. Each accepted notification also puts
 * its content PendingIntent into P.pendingIntents and messages refreshHandler so a screen can
 * reload. It may also cancel the original notification or start AOD when the device is locked. The
 * connected service exposes itself through getInstance, so other code can call sendPendingIntent
 * to replay a stored intent. It relies on P's static preferences, intent map and flags, which P
 * sets up when the application is created.
 */
package me.pelmevex.notificationbox;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.Handler;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Objects;

import me.pelmevex.db.NotificationStore;
import me.pelmevex.utils.BitmapSaver;

public class Ns extends NotificationListenerService {

    private NotificationStore store;
    /**
     * Set when the listener connects; it is null until the first connection, and isRunning reports
     * exactly that.
     */
    private static Ns instance; // 单例
    public Handler refreshHandler; // Handler 对象
    /**
     * Cached whitelist in the form "pkg&pkg&", read from preferences on the first posted
     * notification.
     */
    String whiteAppList; // 白名单列表

    /**
     * Left-pads a one-character number, so "7" becomes "07"; longer strings pass through
     * unchanged.
     */
    private String padZero(String t){ // 补零函数
        if(t.length()<2){
            return "0"+t;
        }
        return t;
    }

    public static Ns getInstance(){ // 获取当前实例函数
        return instance;
    }

    public static boolean isRunning(){ // 获取当前程序运行状态
        return instance != null;
    }

    /**
     * Calendar months are zero-based, hence the +1; month and day are not padded, so March 5 at
     * 9:04 gives "3-5 09:04".
     */
    private String formatTime(){ // 时间格式化函数（M-d HH:mm）
        Calendar cal = Calendar.getInstance();
        return (cal.get(Calendar.MONTH)+1) + "-" +
                cal.get(Calendar.DAY_OF_MONTH) + " " +
                padZero(""+cal.get(Calendar.HOUR_OF_DAY)) + ":" +
                padZero(""+cal.get(Calendar.MINUTE));
    }

    private boolean isKeyguardLocked() { // 判断屏幕是否锁屏
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isDeviceLocked();
    }

    /**
     * Sends the intent from a new thread after a 500 ms pause, so the caller returns at once; a
     * null intent is skipped and a cancelled one is only logged.
     */
    public void sendPendingIntent(final PendingIntent pendingIntent){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    if(pendingIntent!=null) pendingIntent.send(); // 通知无 ContentIntent 时不发送
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onListenerConnected() { // 通知监听服务器连接事件处理方法
        super.onListenerConnected();
        // onNotificationPosted returns early while store is still null.
        store = new NotificationStore(this.getApplicationContext());
        instance = this; // 更新实例
        Toast.makeText(instance, getString(R.string.started),Toast.LENGTH_SHORT).show(); // 弹出 程序已启动 悬浮框
    }

    @Override
    public void onListenerDisconnected() { // 通知监听服务器断开事件处理方法
        super.onListenerDisconnected();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) { // 通知接收事件处理方法
        super.onNotificationPosted(sbn);
        String pkg = sbn.getPackageName(); // 包名
        if ("android".equals(pkg)) return; // 系统通知不管
        if(whiteAppList==null) whiteAppList = P.prefs.getString("white_app_list",""); // 从 SharedPreferences 中读取白名单列表
        // Each whitelist entry ends with "&", so prefixing one places every entry between
        // separators: "a&b&" becomes "&a&b&", which matches package "b" but not "ab". An empty
        // list rejects every package.
        if(whiteAppList==null||!("&"+whiteAppList).contains("&"+pkg+"&")) return; // 没有通过白名单筛查后停止运行
        final Bundle extras = sbn.getNotification().extras; // 通知 extras
        // Objects.toString turns a missing extra into null rather than the text "null".
        String text = Objects.toString(extras.getCharSequence(Notification.EXTRA_TEXT), null); // 通知内容
        String title = Objects.toString(extras.getCharSequence(Notification.EXTRA_TITLE), null); // 通知标题
        if(store==null) return; // 存储实例未创建时停止运行
        if(title==null) return; // 通知标题为 null 时停止运行
        PendingIntent pendingIntent = sbn.getNotification().contentIntent; // 获取通知 ContentIntent
        // The key is package plus title, so a later notification with the same pair replaces the
        // earlier intent, which may be null.
        P.pendingIntents.put(pkg+title,pendingIntent); // 将通知 ContentIntent 存入 Map
        store.insert(title, text, formatTime(), pkg); // 保存通知基本信息
        String iconPath = null; // 通知大图标存储路径初始化
        final Icon icon = sbn.getNotification().getLargeIcon(); // 获取通知大图
        if(icon!=null){
            final Drawable drawable = icon.loadDrawable(this.getApplicationContext()); // 大图转为 Drawable 对象
            // The file name is the hash of title plus "_icon", so notifications with equal titles
            // write to the same file, even when they come from different packages.
            iconPath = getExternalFilesDir(null) +"/"+(title+"_icon").hashCode()+".png"; // 通知大图存储路径
            final BitmapSaver bitmapSaver = new BitmapSaver(); // 工具类
            final String path = iconPath;
            // The bitmap is written on a separate thread, so this method does not wait for the
            // file to exist.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    bitmapSaver.saveBitmap(bitmapSaver.drawableToBitmap(drawable),path,0,false); // 执行保存
                }
            }).start(); // 开启线程
        }
        // Sent only after store.insert has returned.
        if(refreshHandler!=null){ // Handler 对象有效时发送刷新通知
            refreshHandler.sendEmptyMessage(0);
        }
        if(P.clearNotification){ // 满足自动清理设定
            cancelNotification(sbn.getKey()); // 清理当前通知
        }
        // Runs only when the setting is on and the device is locked; iconPath stays null when the
        // notification has no large icon.
        if(P.showOnLock&&isKeyguardLocked()){ // 满足锁屏显示通知设定
            Intent intent = new Intent(this, AOD.class); // 创建显示锁屏通知的 Intent
            intent.putExtra("notification_content", text); // 存入通知内容
            intent.putExtra("notification_icon_path", iconPath); // 存入通知大图存储路径
            intent.putExtra("notification_pkg", pkg); // 存入通知包名
            intent.putExtra("notification_title", title); // 存入通知标题
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK); // 设置启动 Activity 参数
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for AOD and
            // replaces its extras with this notification's values each time.
            PendingIntent pi = PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT); // 创建启动锁屏通告的 PendingIntent
            try {
                pi.send(); // 启动 Activity
            } catch (Exception e) {
                e.printStackTrace(); // 报错打印异常信息
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) { // 通知移除事件处理方法
        super.onNotificationRemoved(sbn);
    }

}
