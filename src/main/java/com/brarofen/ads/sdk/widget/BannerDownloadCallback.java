/*
 * The package check keeps a finished download from relabelling a holder that now shows a different
 * ad; success is not looked at, so a failed download also restores the label.
 */
package com.brarofen.ads.sdk.widget;

import com.brarofen.ads.sdk.loader.DownloadManager;

/**
 * Puts the install label back on the item's button when its app's download ends.
 */
class BannerDownloadCallback implements DownloadManager.DownloadCallback {

  private final AdBanner.BannerItemHolder holder;

  BannerDownloadCallback(AdBanner.BannerItemHolder holder) {
    this.holder = holder;
  }

  @Override
  public void onDownloadFinished(String packageName, boolean success) {
    if (holder.hasPackageName(packageName))
      holder.actionButton.setText("安装");
  }
}
