/*
 * A single Robolectric test brings up ExampleActivity, lets the banner's fetch finish by polling
 * the main looper, then prints the banner's visibility, the shown ad's three texts, the tab titles
 * and the current tab's text instead of asserting. It starts an in-process AdServer only when the
 * URL property is unset, and otherwise leaves the given server in use.
 */
package com.brarofen.ads.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarofen.ads.sdk.loader.Fetcher;
import com.brarofen.ads.stub.AdServer;
import com.zenvidex.renzhenyidaierlin45.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

/**
 * Runs the example screen under Robolectric and prints what it shows. Started by
 * {@code mvn -B test -Dtest=ExampleScreen}; the default test run leaves it out. Unless
 * -Dbrarofen.ads.url names a running ad server, the stand-in of stubs/ is started in-process.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleScreen {

  @Test
  public void show() throws Exception {
    if (System.getProperty(Fetcher.URL_PROPERTY) == null) {
      // Port 0 lets the system pick a free port, which is read back from the server's address to
      // build the URL.
      int port = AdServer.start(0, Paths.get("stubs/apps.json")).getAddress().getPort();
      System.setProperty(Fetcher.URL_PROPERTY, "http://127.0.0.1:" + port + AdServer.LIST_PATH);
    }
    ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
    // Polls for up to 10 s: each round sleeps so the network thread can answer, then runs what was
    // posted to the main looper, where Volley delivers the answer.
    long deadline = System.currentTimeMillis() + 10000;
    while (activity.bannerView.getVisibility() != View.VISIBLE
        && System.currentTimeMillis() < deadline) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }

    System.out.println("banner visible: " + (activity.bannerView.getVisibility() == View.VISIBLE));
    // Null when no child lines up with the scroll position, as when no ads arrived and the pager
    // has no pages; the ad line is then skipped.
    View ad = currentPage((ViewPager) activity.bannerView);
    if (ad != null)
      System.out.println("ad: " + text(ad, R.id.banner_ad_title) + " | "
          + text(ad, R.id.banner_ad_sub_title) + " | " + text(ad, R.id.banner_ad_action_button));
    ViewPager tabs = activity.tabsPager;
    StringBuilder titles = new StringBuilder("tabs:");
    for (int i = 0; i < tabs.getAdapter().getCount(); i++)
      titles.append(' ').append(tabs.getAdapter().getPageTitle(i));
    System.out.println(titles);
    ViewGroup tab = (ViewGroup) currentPage(tabs);
    // The current tab's page is cast to a ViewGroup whose first child is the TextView that
    // TextFragment shows.
    System.out.println("current tab: " + ((TextView) tab.getChildAt(0)).getText());
  }

  /** The page that the pager shows now: the child at its scroll position. */
  private static View currentPage(ViewPager pager) {
    // A page counts as current when its left edge equals the pager's scrollX, which holds for the
    // settled page after layout.
    for (int i = 0; i < pager.getChildCount(); i++)
      if (pager.getChildAt(i).getLeft() == pager.getScrollX())
        return pager.getChildAt(i);
    return null;
  }

  private static CharSequence text(View page, int id) {
    return ((TextView) page.findViewById(id)).getText();
  }
}
