/*
 * Shows a swipeable banner of app ads. The constructor reads the config for the tag and builds a
 * Volley queue, an image loader and a Fetcher. show() inflates a ViewPager, adds it to the given
 * parent and starts the first fetch. Lists passed to update() replace or append items in
 * BannerPagerAdapter, which InfinitePagerAdapter wraps for the pager, and instantiating the last
 * loaded page asks the fetcher for more. autoSlide() runs a Timer on config timing, and
 * BannerItemHolder turns clicks on a page into logged actions and downloads.
 */
package com.brarofen.ads.sdk.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brarofen.ads.sdk.config.ConfigManager;
import com.brarofen.ads.sdk.loader.AppInfo;
import com.brarofen.ads.sdk.loader.AppInstallChecker;
import com.brarofen.ads.sdk.loader.DownloadManager;
import com.brarofen.ads.sdk.loader.Fetcher;
import com.brarofen.ads.sdk.log.LogHelper;
import com.brarofen.ads.sdk.utils.ImageCache;
import com.brarofen.ads.sdk.utils.ResourceHelper;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.brarofen.ads.sdk.widget.infiniteviewpager.InfinitePagerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class AdBanner {

  Context context;
  private String tag;
  private ImageLoader imageLoader;
  private ViewGroup parentView;
  ViewPager containerView;

  private Fetcher fetcher;
  /**
   * Built in the field initializer, so it already exists when the constructor's init() hands it to
   * the Fetcher.
   */
  private Fetcher.FetchCallback fetchCallback = new BannerFetchCallback(this);

  RequestQueue requestQueue;

  /**
   * Slide timing from the config for this tag. Zero or a negative value makes getDelay() and
   * getPeriod() fall back to SLIDE_DELAY_TIME, which is 10,000 ms.
   */
  private long delay;
  private long period;
  private static final long SLIDE_DELAY_TIME = 10 * 1000L;

  private static final String TAG = AdBanner.class.getSimpleName();
  private static final String URL = "https://adslist.example/network/v2/banner/list";

  /**
   * Wraps adapter and is the adapter actually set on the pager, so item changes must notify it
   * too, as update() does.
   */
  private InfinitePagerAdapter infiniteAdapter;
  BannerPagerAdapter adapter;
  Timer swipeTimer;

  /**
   * Last position that triggered fetchMore(). Each first page sets it back to -1.
   */
  private int lastTryFetch;
  private ViewPager.OnPageChangeListener onPageChangeListener = new BannerPageChangeListener(this);
  Runnable pagerScroll = new BannerScrollRunnable(this);
  /**
   * Bound to the main looper, so runnables posted here run on the UI thread, unlike Timer tasks,
   * which run on the Timer's own thread.
   */
  Handler uiHandler = new Handler(Looper.getMainLooper());

  public AdBanner(Context context, String tag) {
    this.tag = tag;
    this.context = context;
    init();
  }

  /**
   * show() must have run first, because containerView is created there. A first page replaces the
   * items and resets the fetch-more marker, and later pages are appended. On a first page, page 0
   * is reported to the page listener by hand.
   */
  final void update(List<AppInfo> list, boolean isFirstPage) {
    containerView.setVisibility(View.VISIBLE);
    if (isFirstPage)
      lastTryFetch = -1;
    adapter.setItems(list, isFirstPage);
    infiniteAdapter.notifyDataSetChanged();
    if (isFirstPage)
      onPageChangeListener.onPageSelected(0);
  }

  private void init() {
    // ResourceHelper must be set up before inflate() and the item holders look up layouts and ids
    // through it.
    ResourceHelper.init(context);
    DownloadManager.getInstance();
    DownloadManager.init(context);
    ConfigManager.AdConfig config = ConfigManager.getConfig(context, tag);
    delay = config.delay;
    period = config.period;
    adapter = new BannerPagerAdapter();
    infiniteAdapter = new InfinitePagerAdapter(adapter);
    requestQueue = Volley.newRequestQueue(context);
    imageLoader = new ImageLoader(requestQueue, new ImageCache());
    fetcher = new Fetcher(requestQueue, fetchCallback);
    fetcher.setUrl(URL);
    fetcher.setContext(context);
    fetcher.setAdFormat(Fetcher.AdFormat.banner, tag);
  }

  /**
   * parentView may be null, in which case the pager is not attached and the caller must add the
   * returned view. The pager is created before the fetch starts.
   */
  public View show(ViewGroup parentView) {
    this.parentView = parentView;
    inflate(context, this.parentView);
    fetcher.fetch();
    return containerView;
  }

  private void inflate(Context context, ViewGroup parentView) {
    // Inflated with a null root, so layout params from the layout's root element are dropped and
    // addView gives default params.
    containerView = (ViewPager) LayoutInflater.from(context).inflate(
        ResourceHelper.getLayout("wdj_ad_banner_layout"), null);
    containerView.setAdapter(infiniteAdapter);
    containerView.setVisibility(View.GONE);
    if (parentView != null)
      parentView.addView(containerView);
    containerView.setOnPageChangeListener(onPageChangeListener);
    // The slide timer stops when the banner leaves the window and starts again when it comes back.
    containerView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override
      public void onViewAttachedToWindow(View v) {
        // Restarts only if auto sliding was started before, since swipeTimer stays null until
        // autoSlide() runs.
        if (swipeTimer != null)
          autoSlide();
      }

      @Override
      public void onViewDetachedFromWindow(View v) {
        if (swipeTimer != null)
          swipeTimer.cancel();
      }
    });
  }

  /**
   * Example: a delay of 3000 gives 3000 ms, and a delay of 0 gives 10,000 ms.
   */
  private long getDelay() {
    if (delay > 0)
      return delay;
    else
      return SLIDE_DELAY_TIME;
  }

  private long getPeriod() {
    if (period > 0)
      return period;
    else
      return SLIDE_DELAY_TIME;
  }

  /**
   * A cancelled java.util.Timer takes no new tasks, so each call cancels the old Timer and builds
   * a fresh one, which keeps a single timer running. The first tick comes after getDelay(), then
   * one comes every getPeriod().
   */
  final void autoSlide() {
    if (swipeTimer != null)
      swipeTimer.cancel();
    swipeTimer = new Timer();
    swipeTimer.schedule(new BannerSwipeTask(this), getDelay(), getPeriod());
  }

  /**
   * Binds one AppInfo to an item view and is held only as that view's click listener.
   */
  static class BannerItemHolder implements View.OnClickListener {

    NetworkImageView iconView;
    TextView titleView;
    TextView subTitleView;
    Button actionButton;
    private AppInfo appInfo;

    BannerItemHolder(View itemView, AppInfo appInfo, ImageLoader imageLoader) {
      this.appInfo = appInfo;
      iconView = (NetworkImageView) itemView.findViewById(ResourceHelper.getId("banner_ad_icon"));
      titleView = (TextView) itemView.findViewById(ResourceHelper.getId("banner_ad_title"));
      subTitleView =
          (TextView) itemView
              .findViewById(ResourceHelper.getId("banner_ad_sub_title"));
      actionButton =
          (Button) itemView.findViewById(ResourceHelper.getId("banner_ad_action_button"));
      actionButton.setText("安装");
      titleView.setText(appInfo.title);
      subTitleView.setText(appInfo.subTitle);
      iconView.setImageUrl(appInfo.iconUrl, imageLoader);
      actionButton.setOnClickListener(this);
      itemView.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
      // A click on the action button may start a download. Any other click, such as one on the
      // item view itself, is only logged.
      if (ResourceHelper.getId("banner_ad_action_button") == v.getId()) {
        // Downloads only when DownloadManager allows it for this button and app and the app is not
        // installed. The label changes and the action is logged before the download begins.
        if (DownloadManager.canStartDownload((TextView) v, appInfo) && !AppInstallChecker.isInstalled(v.getContext(), this.appInfo)) {
          actionButton.setText("下载中");
          LogHelper.logAction(v.getContext(), appInfo, LogHelper.AdType.banner, null, LogHelper.AdAction.download, null);
          DownloadManager.getInstance().startDownload(appInfo, new BannerDownloadCallback(this));
        }
      } else {
        Log.d(TAG, "The other click in AdBanner.");
        LogHelper.logAction(v.getContext(), appInfo, LogHelper.AdType.banner, null, LogHelper.AdAction.otherClicks, null);
      }
    }

    boolean hasPackageName(String packageName) {
      return !TextUtils.isEmpty(packageName) && packageName.equals(appInfo.packageName);
    }
  }

  /**
   * An inner class, so it can reach the banner's imageLoader, fetcher and lastTryFetch.
   */
  class BannerPagerAdapter extends PagerAdapter {

    List<AppInfo> items = new ArrayList<AppInfo>();

    void setItems(List<AppInfo> newItems, boolean isFirstPage) {
      if (isFirstPage)
        items.clear();
      items.addAll(newItems);
      notifyDataSetChanged();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
      return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      View itemView = null;
      // A position past the loaded items adds no view and returns null.
      if (items.size() > position) {
        AppInfo itemInfo = items.get(position);
        itemView =
            LayoutInflater.from(container.getContext()).inflate(
                ResourceHelper.getLayout("wdj_ad_banner_item_layout"),
                null);
        new BannerItemHolder(itemView, itemInfo, imageLoader);
        itemView.setTag(itemInfo);
        container.addView(itemView);
      }

      // Reaching the last loaded page requests the next batch, once per position
      if (position == items.size() - 1 && position != lastTryFetch) {
        fetcher.fetchMore();
        // Example: with 5 items, position 4 fetches and stores 4, so a rebuilt page 4 does not
        // fetch again. After more items are appended, the new last position fetches. With no items
        // the last index is -1, so nothing fetches.
        lastTryFetch = position;
      }
      return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object item) {
      // A null returned by instantiateItem fails this check and is skipped.
      if (item instanceof View)
        container.removeView((View) item);
    }

    @Override
    public int getCount() {
      return items.size();
    }

  }

}
