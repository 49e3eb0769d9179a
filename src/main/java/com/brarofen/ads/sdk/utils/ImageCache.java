/*
 * Wraps an LruCache keyed by image URL whose size is counted in bitmap bytes, so once the entries
 * pass 4 MB the least recently used ones are evicted.
 */
package com.brarofen.ads.sdk.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * In-memory cache of the ads' icons for Volley's ImageLoader, bounded by the bitmaps' bytes.
 */
public class ImageCache implements ImageLoader.ImageCache {

  private static final int MAX_BYTES = 4 * 1024 * 1024;

  private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(MAX_BYTES) {
    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
      // A 100x100 ARGB_8888 icon counts 40,000 bytes, so about a hundred of them fit in the
      // 4,194,304-byte limit.
      return bitmap.getByteCount();
    }
  };

  @Override
  public Bitmap getBitmap(String url) {
    return cache.get(url);
  }

  @Override
  public void putBitmap(String url, Bitmap bitmap) {
    cache.put(url, bitmap);
  }
}
