/*
 * Forwards each parsed batch and its flag to AdBanner.update, and calls autoSlide only for the
 * offset-0 batch, so batches from fetchMore do not start the slide timer again.
 */
package com.brarofen.ads.sdk.widget;

import com.brarofen.ads.sdk.loader.AppInfo;
import com.brarofen.ads.sdk.loader.Fetcher;

import java.util.List;

/**
 * Hands each batch to the banner; the first batch also starts the slide timer.
 */
class BannerFetchCallback implements Fetcher.FetchCallback {

  private final AdBanner banner;

  BannerFetchCallback(AdBanner banner) {
    this.banner = banner;
  }

  @Override
  public void onFetched(List<AppInfo> list, boolean isFirstPage) {
    banner.update(list, isFirstPage);
    if (isFirstPage)
      banner.autoSlide();
  }
}
