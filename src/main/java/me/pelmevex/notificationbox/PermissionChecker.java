/*
 * Checks whether the user has granted this app's Ns component notification-listener access, and
 * opens the system screen where that access can be granted.
 */
package me.pelmevex.notificationbox;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Notification-listener access, which only the user can grant in the system settings.
 */
public class PermissionChecker {

  /** True when the user has granted Ns notification-listener access. */
  public boolean hasPermission(Context context) {
    NotificationManager manager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // The check is for Ns in this context's own package; a grant for any other component does not
    // count.
    return manager.isNotificationListenerAccessGranted(new ComponentName(context, Ns.class));
  }

  public void openPermissionSettings(Context context) {
    context.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
  }
}
