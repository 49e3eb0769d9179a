/*
 * Runs one download per app package. startDownload marks the package as running and copies the
 * URL's body into a file named after the package, on a new thread. It then posts back to the main
 * thread to clear the mark, open the installer on success and report to the callback. init must
 * run before startDownload, since both the target directory and the installer use the stored
 * application context. canStartDownload reads the same set, so callers that check it first get at
 * most one running download per package.
 */
package com.brarofen.ads.sdk.loader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads an ad's app on a background thread and hands the file to the system installer.
 */
public class DownloadManager {

  private static final String TAG = DownloadManager.class.getSimpleName();
  private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
  private static final DownloadManager INSTANCE = new DownloadManager();

  /** Package names whose download is running; touched on the main thread only. */
  private static final Set<String> running = new HashSet<String>();
  private static Context appContext;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  public interface DownloadCallback {
    void onDownloadFinished(String packageName, boolean success);
  }

  public static DownloadManager getInstance() {
    return INSTANCE;
  }

  public static void init(Context context) {
    appContext = context.getApplicationContext();
  }

  /**
   * Refuses an ad without a download URL and an app whose download is already running.
   */
  public static boolean canStartDownload(TextView view, AppInfo appInfo) {
    return !TextUtils.isEmpty(appInfo.downloadUrl) && !running.contains(appInfo.packageName);
  }

  public void startDownload(final AppInfo appInfo, final DownloadCallback callback) {
    // Marked before the thread starts, so a click right after this call already sees the package
    // as running.
    running.add(appInfo.packageName);
    // The name depends only on the package, so a later download of the same app overwrites the
    // earlier file, as FileOutputStream truncates it.
    final File file = new File(appContext.getExternalFilesDir(null), appInfo.packageName + ".apk");
    new Thread(new Runnable() {
      @Override
      public void run() {
        final boolean success = download(appInfo.downloadUrl, file);
        // Posting back keeps every change to running, the installer start and the callback on the
        // main thread, which the set's rule and the callback's view updates depend on.
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            running.remove(appInfo.packageName);
            if (success)
              install(file);
            callback.onDownloadFinished(appInfo.packageName, success);
          }
        });
      }
    }).start();
  }

  private static boolean download(String url, File file) {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      try {
        // Any status other than 200 counts as failure, and the file is not opened at all.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          Log.w(TAG, "Download failed: " + url + " answered " + connection.getResponseCode());
          return false;
        }
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
          byte[] buffer = new byte[8192];
          int n;
          while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
        } finally {
          // Closing in finally releases the streams even when the copy fails; the IOException then
          // reaches the outer catch and the download reports false.
          out.close();
          in.close();
        }
        return true;
      } finally {
        connection.disconnect();
      }
    } catch (IOException e) {
      Log.w(TAG, "Download failed: " + url, e);
      return false;
    }
  }

  /**
   * FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called on the application context,
   * not on an activity.
   */
  private static void install(File file) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(Uri.fromFile(file), APK_MIME_TYPE);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    appContext.startActivity(intent);
  }
}
