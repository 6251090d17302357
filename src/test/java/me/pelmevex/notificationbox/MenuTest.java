/*
 * Tests the main screen's options menu. The app picker is started for a result, lists installed
 * apps in two tabs and returns the picked packages as an &-ended string. Two checkable settings
 * persist in prefs, and delete-all sits behind a confirm dialog.
 */
package me.pelmevex.notificationbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.pelmevex.db.NotificationStore;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** EA's menu, the app picker and deleting all. */
public class MenuTest extends AppCase {

  /** A tap on an item of EA's options menu. */
  void tap(EA ea, int item) {
    shadowOf(ea).getOptionsMenu().performIdentifierAction(item, 0);
    // Lets checked state and dialogs settle before the test reads them.
    ShadowLooper.idleMainLooper();
  }

  Aa openPicker(IntentForResult started) throws Exception {
    Aa aa = Robolectric.buildActivity(Aa.class, started.intent).setup().visible().get();
    // Polled, since the rows are read only after loading_img is gone.
    waitFor(() -> aa.findViewById(R.id.loading_img).getVisibility() == View.GONE);
    return aa;
  }

  /** The app rows of the picker's tab, 0 for third-party apps, 1 for system apps. */
  RecyclerView tab(Aa aa, int page) {
    // Relies on the pager's child order matching its page order.
    return (RecyclerView) ((ViewPager) aa.findViewById(R.id.add_item_pager)).getChildAt(page);
  }

  List<String> labels(Aa aa, int page) {
    List<String> labels = new ArrayList<>();
    RecyclerView rows = tab(aa, page);
    // Only rows the RecyclerView has laid out are counted.
    for (int i = 0; i < rows.getChildCount(); i++) {
      labels.add(((TextView) rows.getChildAt(i).findViewById(R.id.pkg_app_name)).getText().toString());
    }
    return labels;
  }

  View appRow(Aa aa, int page, String label) {
    // A missing label gives index -1, getChildAt(-1) gives null, and the caller's next call then
    // throws.
    return tab(aa, page).getChildAt(labels(aa, page).indexOf(label));
  }

  @Test
  public void pickedAppsAreSavedAndKept() throws Exception {
    install("com.example.mail", "Mail", 0);
    // The stored com.example.chat& contains com.example, so an unchecked box here shows that
    // entries are matched whole, not by substring.
    install("com.example", "Example", 0); // a prefix of the picked com.example.chat
    Ns ns = connectedNs();
    EA ea = openMainScreen();
    tap(ea, R.id.apps_setting);
    IntentForResult started = shadowOf(ea).getNextStartedActivityForResult();
    Aa aa = openPicker(started);
    assertTrue(((CheckBox) appRow(aa, 0, "Chat").findViewById(R.id.item_check_box)).isChecked());
    assertFalse(((CheckBox) appRow(aa, 0, "Example").findViewById(R.id.item_check_box)).isChecked());
    View mail = appRow(aa, 0, "Mail");
    mail.performClick();
    assertTrue(((CheckBox) mail.findViewById(R.id.item_check_box)).isChecked());
    aa.onBackPressed();
    // Hands the picker's result to the main screen, as the system does on return.
    shadowOf(ea).receiveResult(started.intent, shadowOf(aa).getResultCode(), shadowOf(aa).getResultIntent());

    // The new package is appended after the existing entry, and each entry ends in &.
    assertEquals(CHAT + "&com.example.mail&", P.prefs.getString("white_app_list", ""));
    ns.onNotificationPosted(sbn("com.example.mail", "Dan", "mail", null, false));
    assertEquals("Dan", new NotificationStore(app).loadLatest().getTitle());
  }

  @Test
  public void pickerSortsAppsIntoTabsAndTogglesRows() throws Exception {
    install("com.example.zoo", "Zoo", 0);
    install("com.example.alarm", "Alarm", 0);
    install("com.example.phone", "Phone", ApplicationInfo.FLAG_SYSTEM);
    EA ea = openMainScreen();
    tap(ea, R.id.apps_setting);
    Aa aa = openPicker(shadowOf(ea).getNextStartedActivityForResult());
    // The third-party tab is sorted by label from A to Z; Notification Box is not installed by the
    // test.
    assertEquals(Arrays.asList("Alarm", "Chat", "Notification Box", "Zoo"), labels(aa, 0));
    assertTrue(labels(aa, 1).contains("Phone"));

    ViewPager pager = aa.findViewById(R.id.add_item_pager);
    TextView systemTab = aa.findViewById(R.id.system_apps);
    systemTab.performClick();
    assertEquals(1, pager.getCurrentItem());
    // The selected tab has a background and the other tab has none.
    assertTrue(systemTab.getBackground() != null);
    assertNull(aa.findViewById(R.id.third_party_apps).getBackground());
    // Changing the page directly also moves the tab highlight, so a swipe and a tab tap stay in
    // step.
    pager.setCurrentItem(0); // as a swipe does
    assertNull(systemTab.getBackground());

    View zoo = appRow(aa, 0, "Zoo");
    zoo.performClick();
    // Two clicks leave the box unchecked, so app_list equals the list the test started with.
    zoo.performClick();
    assertFalse(((CheckBox) zoo.findViewById(R.id.item_check_box)).isChecked());
    aa.onBackPressed();
    assertEquals(CHAT + "&", shadowOf(aa).getResultIntent().getStringExtra("app_list"));
  }

  void flips(int item, String key) {
    EA ea = openMainScreen();
    Menu menu = shadowOf(ea).getOptionsMenu();
    assertFalse(menu.findItem(item).isChecked());
    tap(ea, item);
    assertTrue(menu.findItem(item).isChecked());
    assertTrue(P.prefs.getBoolean(key, false));
    // Rerunning onCreate and opening a new screen checks that the menu state comes back from
    // prefs.
    app.onCreate();
    assertTrue(shadowOf(openMainScreen()).getOptionsMenu().findItem(item).isChecked());
  }

  @Test
  public void autoClearSettingFlipsAndIsSaved() {
    flips(R.id.clear_notification_check, "clear_notification");
    // The static value in use flips as well as the stored one.
    assertTrue(P.clearNotification);
  }

  @Test
  public void lockScreenSettingFlipsAndIsSaved() {
    flips(R.id.show_notification_on_lock, "show_on_lock");
    assertTrue(P.showOnLock);
  }

  @Test
  public void deleteAllAsksThenClearsEverything() throws Exception {
    Ns ns = connectedNs();
    ns.onNotificationPosted(sbn(CHAT, "Ann", "hello", contentIntent("open.chat"), true));
    waitFor(() -> iconFile("Ann").exists());
    EA ea = openMainScreen();
    tap(ea, R.id.delete_all);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    // Cancel leaves both the row and its icon.
    assertEquals(1, new NotificationStore(app).loadAll().size());
    assertTrue(iconFile("Ann").exists());

    tap(ea, R.id.delete_all);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idled so the work started by the confirm runs before the checks.
    ShadowLooper.idleMainLooper();
    assertTrue(new NotificationStore(app).loadAll().isEmpty());
    assertTrue(P.pendingIntents.isEmpty());
    // Every file in the external files folder is gone, not only Ann's icon.
    assertEquals(0, app.getExternalFilesDir(null).list().length);
    // main is the controller that openMainScreen stored, so this is the screen the dialog came
    // from.
    Activity shown = main.get();
    assertEquals(0, ((RecyclerView) shown.findViewById(R.id.notification_list)).getAdapter().getItemCount());
  }
}
