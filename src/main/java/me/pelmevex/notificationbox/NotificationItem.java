/*
 * Immutable record of one stored notification; the constructor sets the values once and the
 * getters read them back.
 */
package me.pelmevex.notificationbox;

public class NotificationItem { // 通知相关内容数据类

    private int id; // 通知条目 ID
    private String title; // 通知标题
    private String text; // 通知内容
    private String time; // 通知接收时间
    private String pkg; // 通知包名

    /**
     * Arguments come in the order id, title, time, package, text, which differs from the field
     * order, so callers must pass text last.
     */
    public NotificationItem(int id, String title, String time, String pkg, String text){ // 构造函数
        this.id = id;
        this.title = title;
        this.time = time;
        this.pkg = pkg;
        this.text = text;
    }

    public int getId() { // Getter
        return id;
    }

    public String getText() { // Getter
        return text;
    }

    public String getTime() { // Getter
        return time;
    }

    public String getTitle() { // Getter
        return title;
    }

    public String getPackage() { // Getter
        return pkg;
    }

}
