/*
 * Builds one line of action, ad type and package name, then label and extra only when they are not
 * null, and logs it at info level under TAG; a banner impression reads "impression banner
 * com.example.notes", the enum constants printing as their names.
 */
package com.brarofen.ads.sdk.log;

import android.content.Context;
import android.util.Log;

import com.brarofen.ads.sdk.loader.AppInfo;

/**
 * Logs what the user sees and does with an ad, one line each.
 */
public class LogHelper {

  public static final String TAG = "BrarofenAds";

  public enum AdType {
    banner
  }

  public enum AdAction {
    impression, download, otherClicks
  }

  public static void logAction(Context context, AppInfo appInfo, AdType adType, String label,
      AdAction action, String extra) {
    StringBuilder line = new StringBuilder();
    line.append(action).append(' ').append(adType).append(' ').append(appInfo.packageName);
    if (label != null)
      line.append(' ').append(label);
    if (extra != null)
      line.append(' ').append(extra);
    Log.i(TAG, line.toString());
  }
}
