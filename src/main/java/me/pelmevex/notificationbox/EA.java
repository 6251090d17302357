/*
 * Main screen listing stored notifications. onCreate shows a permission or service tip, loads
 * every stored notification from NotificationStore into a RecyclerView, and binds to the Ns
 * service without creating it. Once connected, and on each resume, it installs a RefreshHandler on
 * the service instance; message 0 appends the newest stored notification. The menu opens the Aa
 * picker (request 15, saved as "white_app_list"), toggles two preference flags and deletes
 * everything after a confirmation. In the list, a swipe deletes a row and its cached icon, a quick
 * tap opens the notification's target, and a long press offers share, copy and repost. Cached
 * icons live in the external files dir under a name derived from the title alone.
 */
package me.pelmevex.notificationbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import me.pelmevex.db.NotificationStore;
import me.pelmevex.utils.BitmapSaver;
import me.pelmevex.utils.ClipboardHelper;
import me.pelmevex.utils.ConfirmDialog;
import me.pelmevex.utils.NotificationHelper;
import me.pelmevex.utils.PopupClickListener;
import me.pelmevex.utils.ShareHelper;

public class EA extends Activity {
  /**
   * The adapter receives this same list object, so items the handler adds here are the ones the
   * adapter displays.
   */
  private List<NotificationItem> notifications;
  private RecyclerView recyclerView;
  private NotificationAdapter adapter;
  /**
   * Kept so that onDestroy can unbind the same connection.
   */
  private ServiceConnection serviceConnection;

  /**
   * The tip starts hidden. It shows the permission text when permission is missing, otherwise the
   * service text when Ns is not running, and otherwise stays hidden. Tapping it opens the
   * permission settings.
   */
  private void setupPermissionTip() {
    TextView permissionTip = findViewById(R.id.permission_tip);
    permissionTip.setVisibility(View.GONE);
    permissionTip.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            new PermissionChecker().openPermissionSettings(v.getContext());
          }
        });

    String tipText = "";

    if (!new PermissionChecker().hasPermission(getApplicationContext())) {
      tipText = getString(R.string.permission_tip);
    } else if (!Ns.isRunning()) {
      tipText = getString(R.string.service_not_run_tip);
    } else {
      return;
    }

    permissionTip.setText(tipText);
    permissionTip.setVisibility(View.VISIBLE);
  }

  private void bindNotificationService() {
    serviceConnection =
        new ServiceConnection() {
          @Override
          public void onServiceConnected(ComponentName name, IBinder service) {
            TextView tip = findViewById(R.id.permission_tip);
            tip.setVisibility(View.GONE);
            registerHandler();
          }

          @Override
          public void onServiceDisconnected(ComponentName name) {}
        };
    try {
      Intent i = new Intent(this, Ns.class);
      // Flag 0 omits BIND_AUTO_CREATE, so this binding connects only to a service that is already
      // running; it never starts one.
      bindService(i, serviceConnection, 0);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Installs a handler only when none is set. Because onDestroy clears the field, a later instance
   * of this activity can install its own. Called both on connect and on resume.
   */
  private void registerHandler() {
    if (Ns.getInstance() != null && Ns.getInstance().refreshHandler == null)
      Ns.getInstance().refreshHandler = new RefreshHandler(this);
  }

  private void loadNotifications() {
    notifications = new NotificationStore(this.getApplicationContext()).loadAll();

    // If the store returns null, the list view gets no adapter, the fields stay unset and refreshes
    // are skipped.
    if (notifications != null) {
      recyclerView = findViewById(R.id.notification_list);
      LinearLayoutManager layoutManager = new LinearLayoutManager(EA.this);
      layoutManager.setStackFromEnd(true);
      layoutManager.setReverseLayout(true);
      adapter = new NotificationAdapter(notifications);
      recyclerView.setLayoutManager(layoutManager);
      recyclerView.setAdapter(adapter);
      // Positions the list on the last index, for example position 4 when five notifications are
      // loaded.
      recyclerView.scrollToPosition(adapter.getItemCount() - 1);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // 15 matches the request code used when starting Aa. The returned list updates the live
    // service field when an instance exists and is always persisted.
    if (resultCode == RESULT_OK && requestCode == 15) {
      String packages = data.getStringExtra("app_list");

      if (Ns.getInstance() != null) {
        Ns.getInstance().whiteAppList = packages;
      }

      P.prefs.edit().putString("white_app_list", packages).apply();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    setupPermissionTip();
    loadNotifications();
    bindNotificationService();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_main, menu);
    MenuItem clearNotification = menu.findItem(R.id.clear_notification_check);
    MenuItem showOnLock = menu.findItem(R.id.show_notification_on_lock);
    // The check marks mirror the current P flags each time the menu is built.
    clearNotification.setChecked(P.clearNotification);
    showOnLock.setChecked(P.showOnLock);

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    // The handler is detached before unbinding, so the service stops posting to this activity and
    // a new instance can register its own.
    if (Ns.getInstance() != null) Ns.getInstance().refreshHandler = null;
    unbindService(serviceConnection);
    super.onDestroy();
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    switch (item.getItemId()) {
      case R.id.apps_setting:
        {
          String addedApps = P.prefs.getString("white_app_list", "");
          Intent intent = new Intent(this, Aa.class);
          intent.putExtra("add_apps", addedApps);
          startActivityForResult(intent, 15);
          break;
        }
      case R.id.clear_notification_check:
        {
          // The check mark and the flag flip together, and the new value is persisted under
          // "clear_notification".
          item.setChecked(!P.clearNotification);
          P.clearNotification = !P.clearNotification;
          P.prefs.edit().putBoolean("clear_notification", P.clearNotification).apply();
          break;
        }
      case R.id.delete_all:
        {
          // The anonymous subclass supplies the callbacks; nothing is deleted unless the positive
          // button is chosen.
          new ConfirmDialog(
                  this,
                  null,
                  getString(R.string.confirm_delete),
                  getString(R.string.ok_text),
                  getString(R.string.cancel_text)) {
            @Override
            public void onPositive() {
              // Clears the store, the PendingIntent map and every file in the external files dir,
              // which includes the cached icons. recreate then rebuilds the list from the
              // now-empty store.
              new NotificationStore(EA.this.getApplicationContext())
                  .clearAll();
              P.pendingIntents.clear();

              File dir = EA.this.getExternalFilesDir(null);

              if (dir != null && dir.exists() && dir.isDirectory()) {
                File[] files = dir.listFiles();

                for (File file : files) {
                  file.delete();
                }
              }

              EA.this.recreate();
            }

            @Override
            public void onNegative() {}
          };
          break;
        }
      case R.id.show_notification_on_lock:
        {
          // Same toggle pattern as above, persisted under "show_on_lock".
          item.setChecked(!P.showOnLock);
          P.showOnLock = !P.showOnLock;
          P.prefs.edit().putBoolean("show_on_lock", P.showOnLock).apply();
          break;
        }
    }

    return super.onMenuItemSelected(featureId, item);
  }

  @Override
  protected void onResume() {
    super.onResume();
    registerHandler();
  }

  /**
   * Holds the activity through a WeakReference, so a handler kept by the service does not keep the
   * activity alive.
   */
  private static class RefreshHandler extends Handler {
    private WeakReference<Activity> activityRef;

    RefreshHandler(Activity activity) {
      activityRef = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);

      // Message 0: a new notification was stored, append it to the list.
      if (msg.what == 0) {
        EA activity = (EA) activityRef.get();
        // When the initial load returned null the list was never built, so new-notification
        // messages are ignored.
        if (activity.notifications == null) return;
        // Relies on loadLatest returning the row just stored, which is then appended as the newest
        // entry.
        activity.notifications.add(
            new NotificationStore(activity.getApplicationContext()).loadLatest());
        // The new item sits at the last index; for example, a list of 3 that grows to 4 inserts
        // and scrolls to position 3.
        int position = activity.notifications.size() - 1;
        activity.adapter.insertItem(position);
        activity.recyclerView.smoothScrollToPosition(position);
      }
    }
  }

  /**
   * Shares downX and downY between the touch listener, which records the press position, and the
   * long-click listener, which places the popup there. swiping is static, so all instances share
   * one flag.
   */
  private static class NotificationAdapter extends RecyclerView.Adapter {
    private List<NotificationItem> items;
    private static boolean swiping;
    private int downX, downY;

    public NotificationAdapter(List<NotificationItem> items) {
      this.items = items;
    }

    /**
     * setPackage(null) clears any package restriction on the launch intent before it starts; a
     * failure to start is only logged.
     */
    private void launchApp(Context context, String packageName) {
      Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
      if (intent != null) {
        intent.setPackage(null);

        try {
          context.startActivity(intent);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    /**
     * The popup is placed at the raw screen coordinates of the press. It offers sharing
     * "title\ntext", copying "title:text" with a toast, and reposting the item as a new
     * notification.
     */
    private void showPopupMenu(
        final NotificationItem item, View view, int downX, int downY) {
      View menu = View.inflate(view.getContext(), R.layout.item_menu, null);
      PopupWindow window =
          new PopupClickListener() {
            @Override
            protected void onPopupClick(View v) {
              switch (v.getId()) {
                case R.id.menu_1:
                  new ShareHelper()
                      .share(v.getContext(), item.getTitle() + "\n" + item.getText());
                  break;
                case R.id.menu_2:
                  new ClipboardHelper()
                      .copyToClipboard(
                          v.getContext().getApplicationContext(),
                          item.getTitle() + ":" + item.getText());
                  Toast.makeText(
                          v.getContext(), v.getContext().getString(R.string.copyed_text), Toast.LENGTH_SHORT)
                      .show();
                  break;
                case R.id.menu_3:
                  {
                    // Reposting prefers the stored PendingIntent; only when none exists does it
                    // fall back to the package's launch intent.
                    PendingIntent pi = P.pendingIntents.get(item.getPackage() + item.getTitle());
                    Intent intent = null;

                    if (pi == null) {
                      PackageManager pm = v.getContext().getPackageManager();
                      intent = pm.getLaunchIntentForPackage(item.getPackage());

                      if (intent != null) {
                        intent.setPackage(null);
                      }
                    }

                    // The file name depends only on the title, so every notification with the same
                    // title shares one icon file; the swipe-delete path relies on this when it
                    // keeps files whose title is still in use.
                    String iconPath =
                        v.getContext().getExternalFilesDir(null)
                            + "/"
                            + (item.getTitle() + "_icon").hashCode()
                            + ".png";
                    Bitmap icon = null;

                    try {
                      icon = BitmapFactory.decodeFile(iconPath);
                    } catch (Exception e) {
                      e.printStackTrace();
                    }

                    if (icon == null) {
                      PackageManager pm = v.getContext().getPackageManager();
                      Drawable appIcon = null;

                      try {
                        appIcon = pm.getApplicationIcon(item.getPackage());
                      } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                      }

                      if (appIcon != null) icon = new BitmapSaver().drawableToBitmap(appIcon);
                    }

                    NotificationHelper helper = new NotificationHelper(v.getContext());
                    // Using the current time truncated to int as the id makes reposts in different
                    // milliseconds appear as separate notifications.
                    helper.showNotification(
                        (int) System.currentTimeMillis(),
                        item.getTitle(),
                        item.getText(),
                        intent,
                        pi,
                        icon);
                  }
              }
            }

            @Override
            protected void setupPopup(View view, PopupWindow popupWindow) {
              TextView shareText = view.findViewById(R.id.menu_1);
              shareText.setText(view.getContext().getString(R.string.share_text));

              TextView copyText = view.findViewById(R.id.menu_2);
              copyText.setText(view.getContext().getString(R.string.copy_text));

              TextView forwardText = view.findViewById(R.id.menu_3);
              forwardText.setText(view.getContext().getString(R.string.send_notification));

              shareText.setOnClickListener(this);
              copyText.setOnClickListener(this);
              forwardText.setOnClickListener(this);
            }
          }.display(menu);
      menu.measure(0, 0);
      window.showAtLocation(view, Gravity.START|Gravity.TOP, downX, downY);
    }

    /**
     * Returns null when no cached file exists, which lets onBindViewHolder fall back to the app
     * icon.
     */
    private Drawable loadCachedIcon(Context context, String title) {
      String iconPath =
          context.getExternalFilesDir(null) + "/" + (title + "_icon").hashCode() + ".png";
      File file = new File(iconPath);

      if (file.exists()) {
        return Drawable.createFromPath(file.getPath());
      }

      return null;
    }

    @Override
    public int getItemCount() {
      return items.size();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view =
          LayoutInflater.from(parent.getContext())
              .inflate(R.layout.notification_item, parent, false);
      final NotificationViewHolder holder = new NotificationViewHolder(view);
      final NotificationStore store = new NotificationStore(holder.itemLayout.getContext());
      // A long press opens the popup only if the gesture has not become a swipe; returning false
      // otherwise leaves the event unconsumed.
      holder.itemLayout.setOnLongClickListener(
          new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
              if (!swiping) {
                int pos = holder.getAdapterPosition();
                NotificationItem item = items.get(pos);
                showPopupMenu(item, v, downX, downY);
                return true;
              }

              return false;
            }
          });
      // Swiping past a third of the width deletes the item; a short tap opens it.
      holder.itemLayout.setOnTouchListener(
          new View.OnTouchListener() {
            // Bounds captured on press so a short drag can snap the row back to where it was.
            int holdLeft = 0, holdTop = 0, holdRight = 0, holdBottom = 0;
            long downTime = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
              switch (event.getAction()) {
                // Returns false so the view's own handling still runs, which is what detects the
                // long press.
                case MotionEvent.ACTION_DOWN:
                  {
                    downX = (int) event.getRawX();
                    downY = (int) event.getRawY();
                    holdLeft = v.getLeft();
                    holdTop = v.getTop();
                    holdRight = v.getRight();
                    holdBottom = v.getBottom();
                    swiping = false;
                    downTime = System.currentTimeMillis();
                    v.setBackgroundColor(v.getContext().getColor(R.color.light_grey));
                    return false;
                  }
                case MotionEvent.ACTION_MOVE:
                  {
                    // Only horizontal travel counts. For a 1080 px row, the row starts following
                    // the finger past 72 px (width/15) and fades to 0.3 alpha past 360 px
                    // (width/3).
                    int distance = (int) event.getRawX() - downX;

                    if (Math.abs(distance) > v.getWidth() / 15) {
                      v.layout(
                          holdLeft + distance, holdTop, holdRight + distance, holdBottom);
                      v.getParent().requestDisallowInterceptTouchEvent(true);

                      if (Math.abs(distance) > v.getWidth() / 3) v.setAlpha(0.3f);
                      else v.setAlpha(1.0f);

                      swiping = true;
                    }

                    // Move events are consumed only once a swipe has started, so short drags still
                    // reach the view.
                    return swiping;
                  }
                case MotionEvent.ACTION_UP:
                  {
                    int distance = (int) event.getRawX() - downX;
                    int distanceY = (int) event.getRawY() - downY;
                    int pos = holder.getAdapterPosition();
                    final NotificationItem item = items.get(pos);

                    // Deleting removes the store row, the list entry and the PendingIntent entry.
                    // The icon file is deleted only when no remaining stored notification uses the
                    // same title.
                    if (Math.abs(distance) > v.getWidth() / 3) {
                      store.delete(item.getId());
                      removeItem(pos);
                      P.pendingIntents.remove(item.getPackage() + item.getTitle());

                      if (!store.isTitleInUse(item.getTitle())) {
                        String iconPath =
                            v.getContext().getExternalFilesDir(null)
                                + "/"
                                + (item.getTitle() + "_icon").hashCode()
                                + ".png";
                        File file = new File(iconPath);
                        if (file.exists()) file.delete();
                      }
                    } else {
                      v.layout(holdLeft, holdTop, holdRight, holdBottom);
                    }

                    // A tap must not be a swipe, must move under 20 px on both axes and must last
                    // under 100 ms. A 60 ms press that drifts 5 px opens the item; a 150 ms press
                    // does not.
                    if (!swiping && Math.abs(distance) < 20 && Math.abs(distanceY) < 20) {
                      if (System.currentTimeMillis() - downTime < 100) {
                        PendingIntent pendingIntent =
                            P.pendingIntents.get(item.getPackage() + item.getTitle());

                        if (pendingIntent != null) {
                          try {
                            // A cancelled PendingIntent falls back to launching the package's app.
                            pendingIntent.send();
                          } catch (PendingIntent.CanceledException e) {
                            e.printStackTrace();
                            launchApp(v.getContext(), item.getPackage());
                          }
                        } else if (item.getPackage() != null) {
                          launchApp(v.getContext(), item.getPackage());
                        }
                      }

                      swiping = true;
                    }

                    v.setAlpha(1.0f);
                    v.setBackgroundColor(v.getContext().getColor(R.color.white));
                    return true;
                  }
                case MotionEvent.ACTION_CANCEL:
                  {
                    // A cancelled gesture only restores the background; the row's layout and alpha
                    // are left as they are.
                    v.setBackgroundColor(v.getContext().getColor(R.color.white));
                    return false;
                  }
              }

              return true;
            }
          });

      return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      NotificationItem item = items.get(position);
      NotificationViewHolder h = (NotificationViewHolder) holder;
      h.titleView.setText(item.getTitle());
      h.contentView.setText(item.getText());
      h.timeView.setText(item.getTime());
      // Uses the cached file first, then the package's app icon; when neither exists the icon is
      // null and the view shows nothing.
      Drawable icon = loadCachedIcon(h.iconView.getContext(), item.getTitle());

      if (icon == null) {
        PackageManager pm = h.iconView.getContext().getPackageManager();

        try {
          icon = pm.getApplicationIcon(item.getPackage());
        } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
        }
      }

      h.iconView.setImageDrawable(icon);
    }

    /**
     * Callers pass the adapter position of an item still present in the list; this method removes
     * it from the shared list and refreshes the rows after it.
     */
    void removeItem(int position) {
      notifyItemRemoved(position);
      items.remove(position);
      notifyItemRangeChanged(position, getItemCount());
      notifyDataSetChanged();
    }

    /**
     * Expects the item to be in the list already at that position; RefreshHandler adds it before
     * calling.
     */
    void insertItem(int position) {
      notifyItemInserted(position);
      notifyItemRangeChanged(position, getItemCount());
      notifyDataSetChanged();
    }

    /**
     * Looks up each row's child views once, when the row is created, so binding can reuse them.
     */
    private static class NotificationViewHolder extends RecyclerView.ViewHolder {
      RelativeLayout itemLayout;
      ImageView iconView;
      TextView titleView;
      TextView contentView;
      TextView timeView;

      NotificationViewHolder(View itemView) {
        super(itemView);
        itemLayout = itemView.findViewById(R.id.notification_item_layout);
        iconView = itemView.findViewById(R.id.notification_icon);
        titleView = itemView.findViewById(R.id.notification_title);
        contentView = itemView.findViewById(R.id.notification_content);
        timeView = itemView.findViewById(R.id.notification_post_time);
      }
    }
  }
}
