package me.pelmevex.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import me.pelmevex.notificationbox.R;

/**
 * The dialog appears as soon as an instance is constructed. Subclasses supply what each button
 * does.
 */
public abstract class ConfirmDialog {

    public abstract void onPositive(); // Positive 按钮回调
    public abstract void onNegative(); // Negative 按钮回调

    /**
     * 构造函数
     * @param context context
     * @param title 标题，为 null 时不显示标题
     * @param message 消息
     * @param positive Positive 按钮文字，为 null 时不添加 Positive 按钮
     * @param negative Negative 按钮文字，为 null 时不添加 Negative 按钮
     */
    public ConfirmDialog(Context context, String title, String message, String positive, String negative){
        showDialog(context, title, message, positive, negative); // 显示对话框
    }

    /**
     * 显示对话框
     * @param context context
     * @param title 标题，为 null 时不显示标题
     * @param message 消息
     * @param positive Positive 按钮文字，为 null 时不添加 Positive 按钮
     * @param negative Negative 按钮文字，为 null 时不添加 Negative 按钮
     */
    private void showDialog(Context context, String title, String message, String positive, String negative){
        AlertDialog.Builder builder = new AlertDialog.Builder(context); // 实例化 Alert.Builder
        if(title!=null) {
            // The icon is set only together with a title, so a dialog without a title also has no
            // icon.
            builder.setIcon(R.mipmap.box); // 设置对话框图标
            builder.setTitle(title); // 设置对话框标题
        }
        builder.setMessage(message); // 设置对话框消息文字
        // If both button texts are null, the dialog has no buttons and neither callback can run.
        if(positive!=null) builder.setPositiveButton(positive, new DialogInterface.OnClickListener() { // 添加 Positive 按钮并添加监听器
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onPositive(); // 回调
            }
        });
        if(negative!=null) builder.setNegativeButton(negative, new DialogInterface.OnClickListener() { // 添加 Negative 按钮并添加监听器
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the negative path dismisses explicitly. The positive path relies on the
                // default behaviour of AlertDialog buttons.
                onNegative(); // 回调
                dialog.dismiss(); // 关闭对话框
            }
        });
        builder.create().show(); // 显示对话框
    }

}
