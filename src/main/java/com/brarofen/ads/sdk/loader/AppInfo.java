/*
 * Plain holder that Fetcher's parser fills and that the download, install-check and logging code
 * read.
 */
package com.brarofen.ads.sdk.loader;

/**
 * One app ad as the ad server describes it.
 */
public class AppInfo {
  public String title;
  public String subTitle;
  public String iconUrl;
  public String packageName;
  public String downloadUrl;
}
