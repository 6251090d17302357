/*
 * Lets the user browse installed packages on two pages, third-party and system, and returns a
 * selection string to the caller. onCreate seeds the static PackageListAdapter.selectedPackages
 * from the "add_apps" extra, using an empty string when it is absent. It then scans packages on a
 * worker thread while a spinner rotates. Back on the UI thread it builds the pager, wires the tabs
 * and hides the spinner, in that order. Tab clicks move the pager and page swipes highlight the
 * matching tab, with index 0 for third-party apps and 1 for system apps. Back press hands the
 * current selectedPackages back as "app_list" with RESULT_OK.
 */
package me.pelmevex.notificationbox;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class Aa extends Activity {
  private TextView systemAppsTab, thirdPartyTab;
  private ViewPager viewPager;
  /**
   * Both lists are filled only on the worker thread, and the UI reads them only in the runnable
   * posted after loading ends; that ordering is the only hand-off between the threads.
   */
  private List<AppItem> systemApps = new ArrayList<>();
  private List<AppItem> thirdPartyApps = new ArrayList<>();
  private ImageView loadingImage;
  private PackageManager packageManager;

  /**
   * Each page is a RecyclerView inflated without a parent, because the pager adapter attaches it
   * later in instantiateItem.
   */
  private RecyclerView createAppListView(List<AppItem> apps) {
    RecyclerView recyclerView =
        (RecyclerView) LayoutInflater.from(this).inflate(R.layout.my_recycler_view, null);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.setAdapter(new PackageListAdapter(apps, this));
    return recyclerView;
  }

  private void setupViewPager() {
    viewPager = findViewById(R.id.add_item_pager);
    // Page order fixes the indices used by onPageSelected and the tab click listener: 0 is
    // third-party, 1 is system.
    final List<View> pages = new ArrayList<>();
    pages.add(createAppListView(thirdPartyApps));
    pages.add(createAppListView(systemApps));

    viewPager.addOnPageChangeListener(
        new ViewPager.OnPageChangeListener() {
          @Override
          public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

          @Override
          public void onPageSelected(int position) {
            switch (position) {
              case 0:
                updateTabSelection(thirdPartyTab);
                break;
              case 1:
                updateTabSelection(systemAppsTab);
                break;
            }
          }

          @Override
          public void onPageScrollStateChanged(int state) {}
        });
    AppPagerAdapter pagerAdapter = new AppPagerAdapter(pages);
    viewPager.setAdapter(pagerAdapter);
  }

  /**
   * Gives the chosen tab the selected background and clears the background of the other; a view
   * that is neither tab clears both.
   */
  private void updateTabSelection(View view) {
    List<TextView> tabs = new ArrayList<>();
    tabs.add(thirdPartyTab);
    tabs.add(systemAppsTab);

    for (View v : tabs) {
      if (v == view) {
        v.setBackgroundResource(R.drawable.tab_bkg_selected);
      } else {
        v.setBackground(null);
      }
    }
  }

  /**
   * Must run before hideLoading, which uses the loadingImage field assigned here.
   */
  private void showLoading() {
    loadingImage = findViewById(R.id.loading_img);
    Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rote_animation);
    loadingImage.startAnimation(rotateAnimation);
  }

  private void hideLoading() {
    loadingImage.clearAnimation();
    loadingImage.setVisibility(View.GONE);
  }

  /**
   * Runs after setupViewPager, because the click listener reads the viewPager field that method
   * assigns.
   */
  private void bindTabs() {
    thirdPartyTab = findViewById(R.id.third_party_apps);
    systemAppsTab = findViewById(R.id.system_apps);

    View.OnClickListener listener =
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            updateTabSelection(v);

            if (v == thirdPartyTab) {
              viewPager.setCurrentItem(0);
            } else if (v == systemAppsTab) {
              viewPager.setCurrentItem(1);
            }
          }
        };
    thirdPartyTab.setOnClickListener(listener);
    systemAppsTab.setOnClickListener(listener);
  }

  private void loadInstalledApps() {
    List<PackageInfo> packageList = packageManager.getInstalledPackages(PackageManager.GET_META_DATA);

    for (PackageInfo info : packageList) {
      // Each package becomes one AppItem. Packages whose flags lack the FLAG_SYSTEM bit mask to
      // zero and go to thirdPartyApps; any nonzero result goes to systemApps.
      AppItem app = new AppItem();
      // Concatenating with an empty string turns the CharSequence label into a String.
      app.label = "" + info.applicationInfo.loadLabel(packageManager);
      app.packageName = info.applicationInfo.packageName;
      app.icon = info.applicationInfo.loadIcon(packageManager);
      app.className = info.applicationInfo.className;
      ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0 ?
        thirdPartyApps : systemApps).add(app);
    }

    // Both lists are ordered by label using the collation rules of Locale.CHINA.
    Collections.sort(thirdPartyApps, new AppLabelComparator());
    Collections.sort(systemApps, new AppLabelComparator());
  }

  @Override
  public void onBackPressed() {
    // Always reports RESULT_OK, even when nothing changed, so the caller saves whatever
    // selectedPackages holds.
    Intent resultIntent = new Intent();
    resultIntent.putExtra("app_list", PackageListAdapter.selectedPackages);
    setResult(RESULT_OK, resultIntent);
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_apps);
    
    // The field is static and shared with the adapter, so each launch overwrites whatever a
    // previous launch left in it.
    PackageListAdapter.selectedPackages = getIntent().getStringExtra("add_apps");
    if (PackageListAdapter.selectedPackages == null)
      PackageListAdapter.selectedPackages = "";
    
    String title = getIntent().getStringExtra("title");
    if (title != null) setTitle(title);
    
    packageManager = getPackageManager();
    showLoading();
    // The package scan runs off the main thread; every view change is posted back through
    // runOnUiThread.
    new Thread(new Runnable() {
      @Override
      public void run() {
        loadInstalledApps();
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            setupViewPager();
            bindTabs();
            hideLoading();
          }
        });
      }
    }).start();
  }

  /**
   * Serves a fixed list of prebuilt views. instantiateItem returns the view itself, which is why
   * isViewFromObject can compare by identity.
   */
  private class AppPagerAdapter extends PagerAdapter {
    List<View> pages;

    AppPagerAdapter(List<View> pages) {
      this.pages = pages;
    }

    @Override
    public int getCount() {
      return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      container.addView(pages.get(position));
      return pages.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView(pages.get(position));
    }
  }

  /**
   * A new Collator is fetched on every comparison, so the sort repeats the lookup once per compare
   * call.
   */
  private class AppLabelComparator implements Comparator<AppItem> {
    @Override
    public int compare(AppItem a, AppItem b) {
      return Collator.getInstance(Locale.CHINA).compare(a.label, b.label);
    }
  }
}
