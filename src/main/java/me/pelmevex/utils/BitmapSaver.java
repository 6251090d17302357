/*
 * Turns drawables into bitmaps and writes bitmaps to disk as PNG files.
 */
package me.pelmevex.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapSaver {

    // Drawable 转 Bitmap
    public Bitmap drawableToBitmap(Drawable drawable) {
        // A drawable backed by a bitmap hands back that same bitmap object, not a copy.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without a size, such as a ColorDrawable, report -1; Math.max turns that into a
        // 1x1 bitmap, as createBitmap rejects sizes below 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Writes the bitmap as a PNG file at path, creating its folder. quality is handed to
     * Bitmap.compress (0-100); recycle frees the bitmap once it is written.
     */
    public void saveBitmap(Bitmap bitmap, String path, int quality, boolean recycle) {
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) dir.mkdirs(); // 创建目录
        // An unwritable path or a folder mkdirs could not make ends here as an IOException that is
        // only printed, so callers cannot tell the file is missing; for PNG, compress ignores
        // quality.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, quality, out); // 写入 PNG
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (recycle) bitmap.recycle();
    }

}
