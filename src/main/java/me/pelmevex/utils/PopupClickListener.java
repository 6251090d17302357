package me.pelmevex.utils;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * display must be called before any click. Otherwise onClick dereferences a null popupWindow.
 */
public abstract class PopupClickListener implements View.OnClickListener {

    private PopupWindow popupWindow;

    protected abstract void onPopupClick(View anchor); // 命令继承类处理点击事件
    protected abstract void setupPopup(View content, PopupWindow window); // 创建 Popup 后回调，对 Popup 内容进行设置

    public PopupWindow display(View content){ // 创建 Popup
        // The final true makes the popup focusable, so the back key and outside touches reach it.
        popupWindow = new PopupWindow (content, ViewGroup.LayoutParams.WRAP_CONTENT, // Popup（可适配尺寸）
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background drawable is set so that touches outside the popup dismiss it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // 设置 Popup 背景（透明）
        popupWindow.setOutsideTouchable(true); // 设置 Popup 特性（点外部关闭）
        popupWindow.setTouchable(true); // 设置 Popup 特性（内容可点击）

        setupPopup(content, popupWindow); // Popup 准备就绪，开始配置 content

        return popupWindow;
    }

    @Override
    public void onClick(View anchor) {
        onPopupClick(anchor); // 命令继承类处理点击事件
        // The popup closes after every handled click, whatever onPopupClick did.
        popupWindow.dismiss(); // 点击事件处理完毕，将 Popup 关闭
    }

}
