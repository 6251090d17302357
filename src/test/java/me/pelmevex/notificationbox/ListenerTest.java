/*
 * Tests the posting path from end to end. A notification passed to onNotificationPosted is
 * expected to be filtered by package and title and saved to NotificationStore. Its content intent
 * is kept under package plus title, and its large icon is written to a file. The auto-clear and
 * lock-screen settings change what follows.
 */
package me.pelmevex.notificationbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import me.pelmevex.db.NotificationStore;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The app's start, the listener and the lock-screen view. */
public class ListenerTest extends AppCase {

  @Test
  public void appStartReadsTheSavedSettings() {
    // The values are written to prefs first and then onCreate is rerun, so the static fields are
    // read back from storage and not left over from another test.
    P.prefs.edit().putBoolean("clear_notification", true).putBoolean("show_on_lock", true).commit();
    app.onCreate();
    assertTrue(P.clearNotification && P.showOnLock);
    assertTrue(P.pendingIntents.isEmpty());
  }

  @Test
  public void bootCompletedReachesBootReceiver() {
    // Resolves the receivers declared in the manifest; only the first match is checked.
    assertEquals(BootReceiver.class.getName(), app.getPackageManager()
        .queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), 0).get(0).activityInfo.name);
  }

  @Test
  public void connectedListenerRunsAndSaysSo() {
    // False here because setup cleared the static instance.
    assertFalse(Ns.isRunning());
    Ns ns = connectedNs();
    assertSame(ns, Ns.getInstance());
    assertEquals(app.getString(R.string.started), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void keepsAWhitelistedNotification() throws Exception {
    PendingIntent open = contentIntent("open.chat");
    Ns ns = connectedNs();
    ns.onNotificationPosted(sbn(CHAT, "Ann", "hello", open, true));
    List<NotificationItem> rows = new NotificationStore(app).loadAll();
    assertEquals(1, rows.size());
    NotificationItem row = rows.get(0);
    assertEquals("Ann|hello|" + CHAT, row.getTitle() + "|" + row.getText() + "|" + row.getPackage());
    // The time has one or two digits, a dash, one or two digits, then a two-digit hour and minute,
    // such as 1-2 03:04; the message shows the actual value on failure.
    assertTrue(row.getTime(), row.getTime().matches("\\d{1,2}-\\d{1,2} \\d\\d:\\d\\d"));
    // The key is package and title joined with no separator: com.example.chatAnn.
    assertSame(open, P.pendingIntents.get(CHAT + "Ann"));
    // The icon file can appear later than the row, so the test polls until the file is non-empty.
    waitFor(() -> iconFile("Ann").length() > 0);
    // Styled title and text are kept as their plain text.
    SpannableString bold = new SpannableString("Bea");
    bold.setSpan(new StyleSpan(Typeface.BOLD), 0, 3, 0);
    ns.onNotificationPosted(sbn(CHAT, bold, bold, null, false));
    row = new NotificationStore(app).loadLatest();
    assertEquals("Bea|Bea", row.getTitle() + "|" + row.getText());
  }

  @Test
  public void keepsNothingElse() {
    Ns ns = connectedNs();
    // Three drops: the android package, a package not in the list, and a whitelisted post without
    // a title.
    ns.onNotificationPosted(sbn("android", "System", "x", null, false));
    ns.onNotificationPosted(sbn("com.example.other", "Bob", "x", null, false));
    ns.onNotificationPosted(sbn(CHAT, null, "x", null, false));
    assertTrue(new NotificationStore(app).loadAll().isEmpty());
    assertTrue(P.pendingIntents.isEmpty());
    // A notification without a large icon is kept without a file.
    ns.onNotificationPosted(sbn(CHAT, "Ann", "hello", null, false));
    assertEquals(1, new NotificationStore(app).loadAll().size());
    assertFalse(iconFile("Ann").exists());
  }

  @Test
  public void autoClearCancelsTheKeptNotification() {
    // Set directly, skipping prefs, since only the value in use matters here.
    P.clearNotification = true;
    Ns ns = connectedNs();
    StatusBarNotification sbn = sbn(CHAT, "Ann", "hello", null, false);
    // The shadow must hold the notification as active, or there would be nothing to cancel and the
    // count would be 0 anyway.
    shadowOf(ns).addActiveNotification(sbn);
    ns.onNotificationPosted(sbn);
    assertEquals(0, ns.getActiveNotifications().length);
    assertEquals(1, new NotificationStore(app).loadAll().size());
  }

  @Test
  public void lockScreenViewShowsAndOpensTheNotification() throws Exception {
    P.showOnLock = true;
    KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
    Ns ns = connectedNs();
    ns.onNotificationPosted(sbn(CHAT, "Ann", "hello", null, false));
    // While the device is unlocked, posting starts no activity.
    assertNull("not locked", shadowOf(app).getNextStartedActivity());

    shadowOf(keyguard).setIsDeviceLocked(true);
    ns.onNotificationPosted(sbn(CHAT, "Ann", "hello", contentIntent("open.chat"), true));
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(AOD.class.getName(), started.getComponent().getClassName());
    waitFor(() -> iconFile("Ann").length() > 0);
    // Builds AOD from the exact intent that was started, so its extras decide what is shown.
    AOD aod = Robolectric.buildActivity(AOD.class, started).setup().get();
    assertEquals("Ann", ((TextView) aod.findViewById(R.id.notification_title)).getText().toString());
    assertEquals("hello", ((TextView) aod.findViewById(R.id.notification_content)).getText().toString());
    ImageView icon = aod.findViewById(R.id.notification_icon);
    // Width 8 matches the 8x8 large icon that sbn attaches, not the app's ColorDrawable.
    assertEquals(8, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());

    icon.performClick();
    assertTrue(aod.isFinishing());
    // peek leaves the intent queued for the next line to take.
    waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
    assertEquals("open.chat", shadowOf(app).getNextStartedActivity().getAction());
  }

  @Test
  public void lockScreenViewClosesOnTwoQuickBackPresses() throws Exception {
    Intent intent = new Intent(app, AOD.class).putExtra("notification_title", "Ann")
        .putExtra("notification_pkg", CHAT);
    AOD aod = Robolectric.buildActivity(AOD.class, intent).setup().get();
    // Without a saved icon it shows the app's icon.
    assertSame(app.getPackageManager().getApplicationIcon(CHAT),
        ((ImageView) aod.findViewById(R.id.notification_icon)).getDrawable());
    aod.onBackPressed();
    // Real time passes here: presses 850 ms apart count as separate, so the second press does not
    // close the view, while the third, right after it, does.
    Thread.sleep(850);
    aod.onBackPressed();
    assertFalse(aod.isFinishing());
    aod.onBackPressed();
    assertTrue(aod.isFinishing());
  }
}
