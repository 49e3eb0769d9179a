/*
 * Does no view work itself: posting pagerScroll to uiHandler moves the scroll onto the main
 * thread, the only thread allowed to touch the pager.
 */
package com.brarofen.ads.sdk.widget;

import java.util.TimerTask;

/**
 * Runs on the banner's Timer thread and hands each slide to the main thread.
 */
class BannerSwipeTask extends TimerTask {

  private final AdBanner banner;

  BannerSwipeTask(AdBanner banner) {
    this.banner = banner;
  }

  @Override
  public void run() {
    banner.uiHandler.post(banner.pagerScroll);
  }
}
