/*
 * Builds its screen in code: a vertical LinearLayout holding the view returned by AdBanner.show at
 * a fixed height, and a tabs ViewPager filling the rest, fed by a FragmentTabAdapter of three tabs
 * that each show a TextFragment with its own text. Both views stay in package fields so
 * ExampleScreen can read them after setup.
 */
package com.brarofen.ads.sdk.example;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarofen.ads.sdk.widget.AdBanner;
import com.brarofen.ads.sdk.widget.tabs.FragmentTab;
import com.brarofen.ads.sdk.widget.tabs.FragmentTabAdapter;

import java.util.Arrays;

/**
 * The embedding app's part: a host screen with an ad banner above a pager of three tabs.
 */
public class ExampleActivity extends FragmentActivity {

  View bannerView;
  ViewPager tabsPager;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    setContentView(layout);

    // Attached here, as the banner's own layout params are not applied to it.
    bannerView = new AdBanner(this, "example").show(null);
    layout.addView(bannerView, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        (int) (80 * getResources().getDisplayMetrics().density)));

    tabsPager = new ViewPager(this);
    tabsPager.setId(View.generateViewId());
    layout.addView(tabsPager, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    FragmentTabAdapter tabs = new FragmentTabAdapter(this, getSupportFragmentManager());
    tabs.setTabs(Arrays.asList(tab("推荐", "今日推荐的应用"), tab("游戏", "热门游戏"),
        tab("工具", "实用工具")));
    tabsPager.setAdapter(tabs);
  }

  private static FragmentTab tab(String title, String text) {
    Bundle args = new Bundle();
    args.putString(TextFragment.TEXT, text);
    // The fragment class, its arguments and the title make up a tab; TextFragment reads its text
    // back from these arguments.
    return new FragmentTab(TextFragment.class, args, title);
  }

  /** A tab's page: shows its own argument. */
  public static class TextFragment extends Fragment {
    static final String TEXT = "text";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
      TextView view = new TextView(getActivity());
      // Needs the arguments built by tab(); without them getArguments returns null and this line
      // throws.
      view.setText(getArguments().getString(TEXT));
      return view;
    }
  }
}
