/*
 * Launches the app inside Robolectric the way a launcher would. It grants listener access, calls
 * onListenerConnected on a new Ns and resolves the launcher activity from the manifest. It then
 * draws that activity's window into a bitmap and writes the bitmap as a PNG.
 */
package me.pelmevex.notificationbox;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (see README): runs the app in Robolectric as Android launches it and saves a
 * screenshot of the main screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

  /**
   * NATIVE graphics mode makes drawing produce real pixels; in the legacy mode the screenshot
   * would come out blank.
   */
  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication(); // P, created from the manifest
    // The user grants notification access in the system settings.
    app.getSystemService(NotificationManager.class)
        .setNotificationListenerAccessGranted(new ComponentName(app, Ns.class), true);
    Robolectric.buildService(Ns.class).create().get().onListenerConnected();
    // This is null if the manifest has no launcher activity, and the next line would then throw.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // The class name is known only at runtime, so the class is loaded by name and narrowed to
    // Activity.
    Activity activity = Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
        .setup().visible().get();
    ShadowLooper.idleMainLooper();
    View screen = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    // The path is relative to the JVM's working folder; FileOutputStream does not create target,
    // so that folder must already exist.
    File file = new File("target/start.png").getAbsoluteFile();
    try (FileOutputStream out = new FileOutputStream(file)) {
      // For PNG, compress ignores the quality of 100.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot of " + activity.getTitle() + ": " + file);
  }
}
