/*
 * On each page selection it maps the pager position into the loaded list and logs an impression
 * for that ad.
 */
package com.brarofen.ads.sdk.widget;

import android.support.v4.view.ViewPager;

import com.brarofen.ads.sdk.loader.AppInfo;
import com.brarofen.ads.sdk.log.LogHelper;

import java.util.List;

/**
 * Logs the ad shown on each selected page.
 */
class BannerPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

  private final AdBanner banner;

  BannerPageChangeListener(AdBanner banner) {
    this.banner = banner;
  }

  @Override
  public void onPageSelected(int position) {
    List<AppInfo> items = banner.adapter.items;
    // With no ads there is nothing to log, and the modulo below would divide by zero.
    if (items.isEmpty())
      return;
    // The infinite pager's positions run past the list, so the modulo picks the ad: position 6
    // with 5 ads logs the ad at index 1.
    LogHelper.logAction(banner.context, items.get(position % items.size()),
        LogHelper.AdType.banner, null, LogHelper.AdAction.impression, null);
  }
}
