/*
 * Opens the system share chooser with a plain-text message, titled by the share_text string
 * resource.
 */
package me.pelmevex.utils;

import android.content.Context;
import android.content.Intent;

import me.pelmevex.notificationbox.R;

public class ShareHelper {

    // 以纯文本分享给其他应用
    public void share(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_text)));
    }

}
