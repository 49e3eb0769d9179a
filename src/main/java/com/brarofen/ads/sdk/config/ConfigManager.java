/*
 * Reads two longs per tag from a private preferences file, under the keys tag plus "_delay" and
 * tag plus "_period", and returns them in a new AdConfig.
 */
package com.brarofen.ads.sdk.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Per-tag ad settings, read from the app's SharedPreferences. Unset values read as 0.
 */
public class ConfigManager {

  public static final String PREFS_NAME = "brarofen_ads_config";

  public static class AdConfig {
    /** Milliseconds before the first slide. */
    public long delay;
    /** Milliseconds between slides. */
    public long period;
  }

  /**
   * Reads afresh on every call, so tag "home" looks up home_delay and home_period as they stand at
   * that moment.
   */
  public static AdConfig getConfig(Context context, String tag) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    AdConfig config = new AdConfig();
    config.delay = prefs.getLong(tag + "_delay", 0);
    config.period = prefs.getLong(tag + "_period", 0);
    return config;
  }
}
