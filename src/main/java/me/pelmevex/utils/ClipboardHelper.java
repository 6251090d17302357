/*
 * Copies a string to the system clipboard as plain text labelled "crash", and does nothing if the
 * clipboard service is unavailable.
 */
package me.pelmevex.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardHelper {

    // 复制到剪贴板
    public void copyToClipboard(Context context, String str) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("crash",str);
        if(clipboardManager!=null) clipboardManager.setPrimaryClip(clipData);
    }

}
