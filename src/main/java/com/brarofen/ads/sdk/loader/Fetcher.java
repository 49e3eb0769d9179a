/*
 * Builds a GET URL from the server address, ad format, tag and a start offset, queues it as a
 * Volley StringRequest, parses the JSON answer into AppInfo objects and passes them to the
 * callback with a flag for offset 0. setUrl and setAdFormat must run before fetch, as request
 * reads url, adFormat and tag. received carries the offset for fetchMore from one answer to the
 * next. Failed or unparseable answers only log, so the callback is not called for them and
 * received keeps its value.
 */
package com.brarofen.ads.sdk.loader;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the ad server for ads in batches: fetch() for the first batch, fetchMore() for the batch
 * after the ads already received.
 */
public class Fetcher {

  /**
   * Where this JVM system property is set, it takes the place of the URL given to setUrl().
   */
  public static final String URL_PROPERTY = "brarofen.ads.url";
  static final int BATCH_SIZE = 5;
  private static final String TAG = Fetcher.class.getSimpleName();

  public enum AdFormat {
    banner
  }

  public interface FetchCallback {
    void onFetched(List<AppInfo> list, boolean isFirstPage);
  }

  private final RequestQueue requestQueue;
  private final FetchCallback callback;
  private String url;
  private Context context;
  private AdFormat adFormat;
  private String tag;
  /**
   * Offset just past the last batch received: after a first batch of 5 it is 5, so fetchMore asks
   * for start=5.
   */
  private int received;

  public Fetcher(RequestQueue requestQueue, FetchCallback callback) {
    this.requestQueue = requestQueue;
    this.callback = callback;
  }

  public void setUrl(String url) {
    // The property wins whenever it is set, whatever URL the caller passes; the tests point the
    // banner at their own server this way.
    this.url = System.getProperty(URL_PROPERTY, url);
  }

  public void setContext(Context context) {
    this.context = context;
  }

  public void setAdFormat(AdFormat adFormat, String tag) {
    this.adFormat = adFormat;
    this.tag = tag;
  }

  public void fetch() {
    request(0);
  }

  public void fetchMore() {
    request(received);
  }

  private void request(final int start) {
    // Parameters keep this order, giving for example ...?format=banner&tag=home&start=0&size=5,
    // with each value encoded by appendQueryParameter.
    final String requestUrl = Uri.parse(url).buildUpon()
        .appendQueryParameter("format", adFormat.name())
        .appendQueryParameter("tag", tag)
        .appendQueryParameter("start", String.valueOf(start))
        .appendQueryParameter("size", String.valueOf(BATCH_SIZE))
        .build().toString();
    requestQueue.add(new StringRequest(requestUrl, new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        List<AppInfo> list;
        try {
          list = parse(response);
        } catch (JSONException e) {
          Log.w(TAG, "Bad answer from " + requestUrl, e);
          // A malformed answer drops the batch without calling back and without moving received.
          return;
        }
        // Computed from this request's own start rather than added to received: start 5 with 2 ads
        // gives 7, and a repeated answer for the same offset gives 7 again.
        received = start + list.size();
        callback.onFetched(list, start == 0);
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        Log.w(TAG, "Fetching ads failed: " + requestUrl, error);
      }
    }));
  }

  private static List<AppInfo> parse(String response) throws JSONException {
    JSONArray apps = new JSONObject(response).getJSONArray("apps");
    List<AppInfo> list = new ArrayList<AppInfo>();
    for (int i = 0; i < apps.length(); i++) {
      JSONObject app = apps.getJSONObject(i);
      AppInfo info = new AppInfo();
      info.title = app.optString("title");
      info.subTitle = app.optString("subTitle");
      info.iconUrl = app.optString("iconUrl");
      // packageName is required, so one entry without it fails the whole batch; the other texts
      // fall back to empty strings, and downloadUrl to null, which canStartDownload refuses.
      info.packageName = app.getString("packageName");
      info.downloadUrl = app.optString("downloadUrl", null);
      list.add(info);
    }
    return list;
  }
}
