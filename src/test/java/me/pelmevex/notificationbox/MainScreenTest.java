/*
 * Drives the main screen through its views with synthetic touch events. Rows come from
 * notifications posted before and while the screen is open. A tip reports missing access or a
 * listener that is not running. A tap opens the kept intent or the app's launcher, and a wide
 * swipe deletes a row with its intent and icon. A long press opens a menu to share, copy or post
 * again.
 */
package me.pelmevex.notificationbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import me.pelmevex.db.NotificationStore;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The main screen's list, its tip and what a row does. */
public class MainScreenTest extends AppCase {

  RecyclerView list(EA ea) {
    return ea.findViewById(R.id.notification_list);
  }

  View row(EA ea, int position) {
    // Lets the RecyclerView lay out first; findViewHolderForAdapterPosition returns null for a
    // position not yet laid out, and the next call would then throw.
    ShadowLooper.idleMainLooper();
    return list(ea).findViewHolderForAdapterPosition(position).itemView;
  }

  String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  /** A finger's down, then moves and up at each dx to the right of where it went down. */
  void touch(View row, int... dxs) {
    // All events share one down time and x is 10 plus each dx, so touch(row, 0) is a tap and
    // touch(row) sends only the down.
    long down = SystemClock.uptimeMillis();
    row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
    for (int i = 0; i < dxs.length; i++) {
      int action = i == dxs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
      row.dispatchTouchEvent(MotionEvent.obtain(down, down, action, 10 + dxs[i], 10, 0));
    }
  }

  /** A long press on the row, then a tap on the entry of its menu. */
  void longPressMenu(View row, int entry) {
    touch(row);
    // Holding for a second passes the long-press timeout before the finger lifts.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
    // The menu is the PopupWindow the app showed most recently.
    shadowOf(app).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
  }

  @Test
  public void listsKeptNotificationsAndAppendsNewOnes() {
    Ns ns = connectedNs();
    ns.onNotificationPosted(sbn(CHAT, "Ann", "hello", null, false));
    EA ea = openMainScreen();
    View first = row(ea, 0);
    assertEquals("Ann", text(first, R.id.notification_title));
    assertEquals("hello", text(first, R.id.notification_content));
    assertTrue(text(first, R.id.notification_post_time).matches("\\d{1,2}-\\d{1,2} \\d\\d:\\d\\d"));

    ns.onNotificationPosted(sbn(CHAT, "Bob", "hi", null, false));
    // Idled so the row for the second post reaches the adapter before counting.
    ShadowLooper.idleMainLooper();
    assertEquals(2, list(ea).getAdapter().getItemCount());
    assertEquals("Bob", text(row(ea, 1), R.id.notification_title));
  }

  @Test
  public void tipShowsUntilAccessIsGrantedAndTheListenerRuns() {
    // Without this, binding alone would hide the tip, as the next test shows.
    shadowOf(app).declareComponentUnbindable(new ComponentName(app, Ns.class));
    TextView tip = openMainScreen().findViewById(R.id.permission_tip);
    assertEquals(app.getString(R.string.permission_tip), tip.getText().toString());
    tip.performClick();
    assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
        shadowOf(app).getNextStartedActivity().getAction());

    grantAccess();
    // Each openMainScreen builds a new activity, so the tip reflects the state at that moment.
    tip = openMainScreen().findViewById(R.id.permission_tip);
    assertEquals(View.VISIBLE, tip.getVisibility());
    assertEquals(app.getString(R.string.service_not_run_tip), tip.getText().toString());

    connectedNs();
    tip = openMainScreen().findViewById(R.id.permission_tip);
    assertEquals(View.GONE, tip.getVisibility());
  }

  @Test
  public void bindingToTheRunningListenerHidesTheTip() {
    grantAccess();
    assertFalse(Ns.isRunning());
    // Access is granted and binding is not blocked, so the tip is hidden even though
    // onListenerConnected was never called.
    assertEquals(View.GONE, openMainScreen().findViewById(R.id.permission_tip).getVisibility());
  }

  @Test
  public void tapOpensTheKeptIntentElseTheApp() {
    Ns ns = connectedNs();
    ns.onNotificationPosted(sbn(CHAT, "Ann", "hello", contentIntent("open.chat"), false));
    ns.onNotificationPosted(sbn(CHAT, "Bob", "hi", null, false));
    EA ea = openMainScreen();
    // Ann kept a content intent, so its action is started; Bob kept none, so CHAT's launcher
    // activity opens.
    touch(row(ea, 0), 0);
    assertEquals("open.chat", shadowOf(app).getNextStartedActivity().getAction());
    touch(row(ea, 1), 0);
    assertEquals(CHAT + ".Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void swipePastAThirdDeletesTheRow() throws Exception {
    Ns ns = connectedNs();
    ns.onNotificationPosted(sbn(CHAT, "Ann", "hello", contentIntent("open.chat"), true));
    ns.onNotificationPosted(sbn(CHAT, "Bob", "hi", null, true));
    waitFor(() -> iconFile("Ann").exists() && iconFile("Bob").exists());
    EA ea = openMainScreen();
    View row = row(ea, 0);
    int width = row.getWidth();
    // A fifth of the width stays under the one-third mark: with a width of 300, 60 is below 100,
    // so the row springs back to a left of 0.
    touch(row, width / 5, width / 5);
    assertEquals(0, row.getLeft());
    assertEquals(2, list(ea).getAdapter().getItemCount());

    // Half the width passes the mark (150 > 100), so the row, its kept intent and its icon file
    // go, while Bob's file stays.
    touch(row, width / 2, width / 2);
    assertEquals(1, list(ea).getAdapter().getItemCount());
    List<NotificationItem> rows = new NotificationStore(app).loadAll();
    assertEquals("Bob", rows.get(0).getTitle());
    assertEquals(1, rows.size());
    assertFalse(P.pendingIntents.containsKey(CHAT + "Ann"));
    assertFalse(iconFile("Ann").exists());
    assertTrue(iconFile("Bob").exists());
  }

  @Test
  public void swipeKeepsTheIconWhileAnotherRowHasTheTitle() throws Exception {
    Ns ns = connectedNs();
    ns.onNotificationPosted(sbn(CHAT, "Ann", "hello", null, true));
    // Both rows share the title Ann and so the same file name; only the first was posted with a
    // large icon.
    ns.onNotificationPosted(sbn(CHAT, "Ann", "again", null, false));
    waitFor(() -> iconFile("Ann").exists());
    EA ea = openMainScreen();
    View row = row(ea, 0);
    // Deleting the first Ann row still leaves one row with that title, so the file stays.
    touch(row, row.getWidth() / 2, row.getWidth() / 2);
    assertEquals(1, new NotificationStore(app).loadAll().size());
    assertTrue(iconFile("Ann").exists());
  }

  @Test
  public void shareOffersTitleAndText() {
    connectedNs().onNotificationPosted(sbn(CHAT, "Ann", "hello", null, false));
    longPressMenu(row(openMainScreen(), 0), R.id.menu_1);
    Intent chooser = shadowOf(app).getNextStartedActivity();
    // The chooser wraps the send intent in EXTRA_INTENT.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND + " text/plain", send.getAction() + " " + send.getType());
    // Share joins title and text with a newline; copy, below, joins them with a colon.
    assertEquals("Ann\nhello", send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void copyPutsTitleAndTextOnTheClipboard() {
    connectedNs().onNotificationPosted(sbn(CHAT, "Ann", "hello", null, false));
    longPressMenu(row(openMainScreen(), 0), R.id.menu_2);
    ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("Ann:hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    assertEquals(app.getString(R.string.copyed_text), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void postAgainWithTheKeptIntentElseTheLaunchIntent() throws Exception {
    Ns ns = connectedNs();
    ns.onNotificationPosted(sbn(CHAT, "Ann", "hello", contentIntent("open.chat"), true));
    ns.onNotificationPosted(sbn(CHAT, "Bob", "hi", null, false));
    waitFor(() -> iconFile("Ann").length() > 0);
    EA ea = openMainScreen();
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    longPressMenu(row(ea, 0), R.id.menu_3);
    // The posted notification's large icon width of 8 matches the 8x8 bitmap Ann was posted with.
    Notification ann = shadowOf(manager).getAllNotifications().get(0);
    assertEquals("Ann", ann.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("hello", ann.extras.getString(Notification.EXTRA_TEXT));
    assertSame(P.pendingIntents.get(CHAT + "Ann"), ann.contentIntent);
    assertEquals(8, ann.getLargeIcon().getBitmap().getWidth());
    // Cleared so that the next get(0) returns Bob's notification.
    manager.cancelAll();
    longPressMenu(row(ea, 1), R.id.menu_3);
    Notification bob = shadowOf(manager).getAllNotifications().get(0);
    // With no kept intent, the posted content intent wraps CHAT's launcher activity, and a large
    // icon is still set though Bob was posted without one.
    assertEquals(CHAT + ".Main", shadowOf(bob.contentIntent).getSavedIntent().getComponent().getClassName());
    assertTrue(bob.getLargeIcon() != null);
  }
}
