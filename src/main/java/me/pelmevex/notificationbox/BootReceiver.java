/*
 * Broadcast receiver whose onReceive ignores the context and intent it receives.
 */
package me.pelmevex.notificationbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
  }
}
