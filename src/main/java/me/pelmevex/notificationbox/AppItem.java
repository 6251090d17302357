/*
 * Plain holder for one installed app's label, package, class and icon.
 */
package me.pelmevex.notificationbox;

import android.graphics.drawable.Drawable;

public class AppItem {

    public String label; // 应用名
    public String packageName; // 包名
    public String className; // 应用类名
    public Drawable icon; // 应用图标

}
