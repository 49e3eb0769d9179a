/*
 * init stores the application context, which every lookup then uses to resolve a name and type in
 * the app's own package; a lookup before init throws on the null context.
 */
package com.brarofen.ads.sdk.utils;

import android.content.Context;

/**
 * Looks up the embedding app's resource ids by name, as the SDK has no R class of its own.
 */
public class ResourceHelper {

  private static Context appContext;

  public static void init(Context context) {
    appContext = context.getApplicationContext();
  }

  public static int getLayout(String name) {
    return getIdentifier(name, "layout");
  }

  public static int getId(String name) {
    return getIdentifier(name, "id");
  }

  private static int getIdentifier(String name, String type) {
    // getIdentifier returns 0 when no resource of that name and type exists, so callers get 0
    // rather than an exception.
    return appContext.getResources().getIdentifier(name, type, appContext.getPackageName());
  }
}
