/*
 * Each test starts an AdServer on a free port, points Fetcher's URL property at it and builds a
 * plain Activity around an empty LinearLayout. It then drives an AdBanner through show() and
 * checks the pager, the texts, the log lines and the started activities. Network answers arrive
 * off the main thread and are only delivered when the main looper is idled, so every check that
 * needs data goes through waitFor first. tearDown stops the banner's timer and queue and the
 * server and clears the property, so nothing carries over into the next test.
 */
package com.brarofen.ads.sdk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarofen.ads.sdk.config.ConfigManager;
import com.brarofen.ads.sdk.loader.AppInfo;
import com.brarofen.ads.sdk.loader.Fetcher;
import com.brarofen.ads.sdk.log.LogHelper;
import com.brarofen.ads.sdk.utils.ResourceHelper;
import com.brarofen.ads.stub.AdServer;
import com.sun.net.httpserver.HttpServer;
import com.zenvidex.renzhenyidaierlin45.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The banner's jobs through AdBanner.show(), against the stand-in ad server of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {

  /**
   * The slide test also uses it as the prefix of the preference keys it writes.
   */
  private static final String TAG = "test banner";
  private HttpServer server;
  private Activity activity;
  private LinearLayout layout;
  private AdBanner banner;

  @Before
  public void setUp() throws Exception {
    startServer(Paths.get("stubs/apps.json"));
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    layout = new LinearLayout(activity);
    activity.setContentView(layout);
  }

  /** Starts the stand-in on this data and points the banner at it. */
  private void startServer(Path data) throws Exception {
    // Port 0 lets the system choose a free port, so tests never compete for a fixed one.
    server = AdServer.start(0, data);
    System.setProperty(Fetcher.URL_PROPERTY,
        "http://127.0.0.1:" + server.getAddress().getPort() + AdServer.LIST_PATH);
  }

  @After
  public void tearDown() {
    // The checks cover a test that built no banner and a banner whose timer was never made.
    if (banner != null) {
      if (banner.swipeTimer != null)
        banner.swipeTimer.cancel();
      banner.requestQueue.stop();
    }
    server.stop(0);
    // The property is JVM-wide and setUrl prefers it, so leaving it set would point later tests at
    // this stopped server.
    System.clearProperty(Fetcher.URL_PROPERTY);
  }

  private static void waitFor(Callable<Boolean> condition) throws Exception {
    long deadline = System.currentTimeMillis() + 10000;
    while (!condition.call()) {
      // Checked before each sleep, so a test fails with "timed out" after about 10 s instead of
      // hanging.
      assertTrue("timed out", System.currentTimeMillis() < deadline);
      Thread.sleep(20);
      // Runs the tasks queued on the main looper, where Volley's answers and DownloadManager's
      // results arrive.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private void showAndWait() throws Exception {
    banner = new AdBanner(activity, TAG);
    banner.show(layout);
    waitFor(() -> !banner.adapter.items.isEmpty());
  }

  private List<String> logged() {
    List<String> lines = new ArrayList<String>();
    // Only LogHelper's lines, in logging order, so a test can compare the whole list as one
    // string.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LogHelper.TAG))
      lines.add(item.msg);
    return lines;
  }

  /** The page view that shows the ad at this position of the loaded list. */
  private View page(int position) {
    AppInfo app = banner.adapter.items.get(position);
    for (int i = 0; i < banner.containerView.getChildCount(); i++)
      if (banner.containerView.getChildAt(i).getTag() == app)
        return banner.containerView.getChildAt(i);
    throw new AssertionError("no page for " + app.packageName);
  }

  private Button button(int position) {
    return (Button) page(position).findViewById(R.id.banner_ad_action_button);
  }

  @Test
  public void showsTheFirstBatchPageByPageAndLogsTheShownAd() throws Exception {
    banner = new AdBanner(activity, TAG);
    View view = banner.show(layout);
    // show adds the view as the layout's first child and keeps it GONE until ads arrive.
    assertEquals(view, layout.getChildAt(0));
    assertEquals(View.GONE, view.getVisibility());

    waitFor(() -> !banner.adapter.items.isEmpty());
    assertEquals(View.VISIBLE, view.getVisibility());
    assertEquals(5, banner.adapter.items.size());
    // Five ads make the wrapped count non-zero, so the infinite adapter reports Integer.MAX_VALUE.
    assertEquals(Integer.MAX_VALUE, banner.containerView.getAdapter().getCount());
    View first = page(0);
    assertEquals("随手记", ((TextView) first.findViewById(R.id.banner_ad_title)).getText());
    assertEquals("简单好用的笔记本",
        ((TextView) first.findViewById(R.id.banner_ad_sub_title)).getText());
    assertEquals("安装", button(0).getText());
    // Only page 0 has been selected so far, so exactly one impression is logged.
    assertEquals("[impression banner com.example.notes]", logged().toString());

    // Position 6 maps to 6 % 5 = 1, the second ad, and selecting it logs that ad's impression.
    banner.containerView.setCurrentItem(6, false);
    assertEquals("天气预报", ((TextView) page(1).findViewById(R.id.banner_ad_title)).getText());
    assertTrue(logged().contains("impression banner com.example.weather"));
  }

  @Test
  public void theLastPageLoadsTheNextBatch() throws Exception {
    showAndWait();
    // Moving to position 3 must lead to a request with start=5, since received is 5 after the
    // first batch.
    banner.containerView.setCurrentItem(3, false);
    // Seven ads means the second answer was appended after the first five, with index 0 still
    // holding the first ad.
    waitFor(() -> banner.adapter.items.size() == 7);
    assertEquals("象棋大师", banner.adapter.items.get(6).title);
    assertEquals("com.example.notes", banner.adapter.items.get(0).packageName);
  }

  @Test
  public void slidesByItselfAfterTheConfiguredDelay() throws Exception {
    // Delay and period of 50 ms are stored before show(), so the timer started after the first
    // batch uses them.
    activity.getSharedPreferences(ConfigManager.PREFS_NAME, 0).edit()
        .putLong(TAG + "_delay", 50).putLong(TAG + "_period", 50).commit();
    showAndWait();
    // Two slides show that the period repeats, not only the first delay.
    waitFor(() -> banner.containerView.getCurrentItem() >= 2);

    // Off the screen the timer stops, and back on it the slides go on.
    layout.removeView(banner.containerView);
    // This sleep and idle let a slide posted just before removal run, so stoppedAt is read after
    // it.
    Thread.sleep(100);
    shadowOf(Looper.getMainLooper()).idle();
    int stoppedAt = banner.containerView.getCurrentItem();
    // 300 ms spans six periods, and the position must not move during them.
    Thread.sleep(300);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(stoppedAt, banner.containerView.getCurrentItem());
    layout.addView(banner.containerView);
    // Re-attaching the view has to start the slides again from stoppedAt.
    waitFor(() -> banner.containerView.getCurrentItem() > stoppedAt);
  }

  @Test
  public void aFirstBatchOfOneAdAsksForTheNextBatch() throws Exception {
    // The setUp server is replaced by one on a new port with other data, and startServer updates
    // the property to match.
    server.stop(0);
    Path oneApp = Files.createTempFile("one-app", ".json");
    // Only the line at index 1 of the stub file is kept as the new data, and the test expects a
    // first batch of one ad from it.
    Files.write(oneApp, Files.readAllLines(Paths.get("stubs/apps.json")).subList(1, 2));
    startServer(oneApp);
    banner = new AdBanner(activity, TAG);
    List<String> asked = new ArrayList<String>();
    // Records the URL of every finished request, whether it succeeded or failed.
    banner.requestQueue.addRequestFinishedListener(request -> asked.add(request.getUrl()));
    banner.show(layout);
    // After one ad received is 1, so the next request carries start=1; the trailing & comes from
    // size following it and keeps start=10 from matching.
    waitFor(() -> asked.toString().contains("start=1&"));
    assertEquals(1, banner.adapter.items.size());
  }

  @Test
  public void staysHiddenWhenTheServerIsDown() throws Exception {
    // With the server stopped the request fails, and the only trace is Fetcher's warning, logged
    // under its class name.
    server.stop(0);
    banner = new AdBanner(activity, TAG);
    View view = banner.show(layout);
    waitFor(() -> !ShadowLog.getLogsForTag("Fetcher").isEmpty());
    assertEquals(View.GONE, view.getVisibility());
    // With no ads the infinite adapter reports 0 pages.
    assertEquals(0, banner.containerView.getAdapter().getCount());
  }

  @Test
  public void installButtonDownloadsOnceAndStartsTheInstaller() throws Exception {
    showAndWait();
    Button button = button(0);
    button.performClick();
    assertEquals("下载中", button.getText());
    // While the download runs canStartDownload refuses the package, so the second click adds no
    // download line.
    button.performClick();
    assertEquals("[impression banner com.example.notes, download banner com.example.notes]",
        logged().toString());

    // BannerDownloadCallback puts the install label back once the main thread gets the result.
    waitFor(() -> "安装".equals(button.getText().toString()));
    Intent installer = shadowOf(activity.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    // The intent's file URI points at the downloaded file, whose bytes are what the server sent
    // for this package.
    assertEquals("placeholder package for com.example.notes\n", new String(
        Files.readAllBytes(new File(installer.getData().getPath()).toPath()),
        StandardCharsets.UTF_8));
    // Exactly one activity was started, the installer.
    assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
  }

  @Test
  public void anInstalledAppStartsNothingAndAPageClickIsLogged() throws Exception {
    showAndWait();
    PackageInfo installed = new PackageInfo();
    installed.packageName = "com.example.weather";
    // The package is registered only after the ads have loaded, so the check must happen at click
    // time.
    shadowOf(activity.getPackageManager()).installPackage(installed);

    button(1).performClick();
    // An installed app gets no download: the label stays and no download line is logged.
    assertEquals("安装", button(1).getText());
    // A click on the page outside the button logs otherClicks for that ad.
    page(1).performClick();
    assertEquals("[impression banner com.example.notes, otherClicks banner com.example.weather]",
        logged().toString());
    assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
  }

  @Test
  public void layoutsFoundByNameKeepTheNumbersOfRJava() {
    banner = new AdBanner(activity, TAG);
    // No init call here: building the banner has to leave ResourceHelper ready, and each lookup by
    // name must equal the matching R field.
    assertEquals(R.layout.wdj_ad_banner_layout, ResourceHelper.getLayout("wdj_ad_banner_layout"));
    assertEquals(R.layout.wdj_ad_banner_item_layout,
        ResourceHelper.getLayout("wdj_ad_banner_item_layout"));
    assertEquals(R.id.banner_ad_action_button, ResourceHelper.getId("banner_ad_action_button"));
  }
}
