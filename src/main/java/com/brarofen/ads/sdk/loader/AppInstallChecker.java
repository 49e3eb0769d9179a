/*
 * Treats an app as installed when the package manager can return info for its package name, and as
 * absent when that lookup throws NameNotFoundException.
 */
package com.brarofen.ads.sdk.loader;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInstallChecker {

  public static boolean isInstalled(Context context, AppInfo appInfo) {
    try {
      context.getPackageManager().getPackageInfo(appInfo.packageName, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }
}
