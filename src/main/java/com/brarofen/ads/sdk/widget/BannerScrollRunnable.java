/*
 * Advances one step from the current item each time it runs, so the index keeps growing and the
 * infinite adapter maps it back onto the ads.
 */
package com.brarofen.ads.sdk.widget;

/**
 * Moves the banner one page on, smoothly.
 */
class BannerScrollRunnable implements Runnable {

  private final AdBanner banner;

  BannerScrollRunnable(AdBanner banner) {
    this.banner = banner;
  }

  @Override
  public void run() {
    banner.containerView.setCurrentItem(banner.containerView.getCurrentItem() + 1, true);
  }
}
