/*
 * Base for the app's Robolectric tests. Before every test it clears the static Ns field named
 * instance, installs a fake chat package with a launcher activity and stores that package as the
 * only entry of the white_app_list preference. Helpers then build screens, call
 * onListenerConnected by hand, fake posted notifications and poll for work finished off the main
 * thread.
 */
package me.pelmevex.notificationbox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** What the tests share: the app P as Robolectric creates it, a chat app that posts, and Ns. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
  static final String CHAT = "com.example.chat";
  Application app;

  @Before
  public void newProcess() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // Ns's running instance is static; a new process starts without one.
    Field instance = Ns.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    // Flags 0 keeps it out of FLAG_SYSTEM, so the picker tests see it as a third-party app.
    install(CHAT, "Chat", 0);
    ComponentName launcher = new ComponentName(CHAT, CHAT + ".Main");
    // A MAIN/LAUNCHER filter lets getLaunchIntentForPackage find CHAT.Main, which tests expect
    // when no content intent was kept.
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    // Entries each end with &, as in "com.example.chat&com.example.mail&"; commit writes at once,
    // so the value is there before the test body runs.
    P.prefs.edit().putString("white_app_list", CHAT + "&").commit();
  }

  void install(String pkg, String label, int flags) {
    PackageInfo info = new PackageInfo();
    info.packageName = pkg;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = pkg;
    info.applicationInfo.nonLocalizedLabel = label;
    info.applicationInfo.flags = flags;
    shadowOf(app.getPackageManager()).installPackage(info);
    // getApplicationIcon later returns this same instance, which ListenerTest checks with
    // assertSame.
    shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(Color.BLUE));
  }

  /** The user grants notification access in the system settings. */
  void grantAccess() {
    app.getSystemService(NotificationManager.class)
        .setNotificationListenerAccessGranted(new ComponentName(app, Ns.class), true);
  }

  ActivityController<EA> main;

  EA openMainScreen() {
    // visible() attaches the window so views get real sizes, which the swipe tests need; the
    // controller stays in main for later reads.
    main = Robolectric.buildActivity(EA.class).setup().visible();
    ShadowLooper.idleMainLooper();
    return main.get();
  }

  Ns connectedNs() {
    Ns ns = Robolectric.buildService(Ns.class).create().get();
    // Robolectric does not bind the service, so the connect callback is called directly.
    ns.onListenerConnected();
    return ns;
  }

  PendingIntent contentIntent(String action) {
    return PendingIntent.getActivity(app, 0, new Intent(action), PendingIntent.FLAG_IMMUTABLE);
  }

  StatusBarNotification sbn(String pkg, CharSequence title, CharSequence text, PendingIntent intent, boolean largeIcon) {
    Notification.Builder builder = new Notification.Builder(app, "chat")
        .setSmallIcon(android.R.drawable.star_on).setContentTitle(title).setContentText(text)
        .setContentIntent(intent);
    if (largeIcon) builder.setLargeIcon(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
    // Every notification gets id 1, no tag, and the current time as its post time.
    return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, builder.build(),
        Process.myUserHandle(), null, System.currentTimeMillis());
  }

  File iconFile(String title) {
    // Tests expect the saved large icon for a title under this name; hashCode may be negative,
    // which only puts a minus sign in the name.
    return new File(app.getExternalFilesDir(null), (title + "_icon").hashCode() + ".png");
  }

  /** Waits for work on other threads, running the main looper meanwhile. */
  static void waitFor(BooleanSupplier done) throws InterruptedException {
    // At most 500 rounds of 10 ms, about five seconds, then one last check, so a timeout fails
    // instead of hanging.
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      ShadowLooper.idleMainLooper();
    }
    assertTrue(done.getAsBoolean());
  }
}
