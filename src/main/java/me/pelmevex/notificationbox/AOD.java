/*
 * Shows one notification over the lock screen, taking its title, text, icon path and package from
 * the launching intent's extras. The icon comes from the file path; if that yields nothing, the
 * package's app icon is used. Tapping the icon sends the PendingIntent that P.pendingIntents holds
 * under package plus title, then closes. onResume either records that the screen was already on or
 * asks for the keyguard to be dismissed. When it was already on, onStop closes the activity. Open
 * and close animations are suppressed.
 */
package me.pelmevex.notificationbox;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class AOD extends Activity {
  /**
   * Starts at zero, so the first press always only records its time: for example, a press at
   * t=1000 records, one at 1500 (500 ms later) leaves, and one at 2000 only records again.
   */
  private long lastBackPressTime;
  /**
   * Set true by onResume when the screen was on and never set back to false; onStop reads it.
   */
  boolean interactiveOnResume;

  /**
   * Must run after setContentView, since it looks up the views of the inflated layout.
   */
  private void showNotification() {
    String iconPath = getIntent().getStringExtra("notification_icon_path");
    String title = getIntent().getStringExtra("notification_title");
    String content = getIntent().getStringExtra("notification_content");
    String pkg = getIntent().getStringExtra("notification_pkg");

    ImageView iconView = findViewById(R.id.notification_icon);
    TextView contentView = findViewById(R.id.notification_content);

    TextView titleTextView = findViewById(R.id.notification_title);
    titleTextView.setText(title);

    // If the file gives no drawable, the package's icon is tried; if that package is also unknown,
    // icon stays null and the view shows nothing.
    Drawable icon = Drawable.createFromPath(iconPath);

    if (icon == null) {
      try {
        icon = getPackageManager().getApplicationIcon(pkg);
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
    }

    iconView.setImageDrawable(icon);
    contentView.setText(content);

    iconView.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The key is built as package plus title, the same concatenation EA uses when it reads
            // and removes entries.
            Ns.getInstance().sendPendingIntent(P.pendingIntents.get(pkg + title));
            finish();
          }
        });
  }

  private static boolean isScreenInteractive(Context c) {
    PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);

    // Without a PowerManager the screen counts as not interactive, which leads onResume into the
    // keyguard-dismiss branch.
    if (pm != null) {
      return pm.isInteractive();
    }
    return false;
  }

  @Override
  public void finish() {
    super.finish();
    // Pairs with the call in onCreate so neither entering nor leaving animates.
    overridePendingTransition(0, 0);
  }

  // Leaving needs a second back press within 800 ms.
  @Override
  public void onBackPressed() {
    if (System.currentTimeMillis() - lastBackPressTime < 800) {
      super.onBackPressed();
    } else {
      lastBackPressTime = System.currentTimeMillis();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    overridePendingTransition(0, 0);
    setShowWhenLocked(true);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_aod);
    showNotification();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (isScreenInteractive(this.getApplicationContext())) {
      interactiveOnResume = true;
    } else {
      // requestDismissKeyguard is only available from API 26; older releases get the window flags,
      // which also turn the screen on.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        KeyguardManager keyguardManager =
            (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        keyguardManager.requestDismissKeyguard(this, null);
      } else {
        getWindow()
            .addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Close when the screen was already on and the user moves away.
    if (interactiveOnResume && !isFinishing()) {
      finish();
    }
  }
}
