/*
 * Runs FragmentTabAdapter in a real FragmentActivity: a ViewPager with a generated id shows three
 * TextFragment tabs titled ONE, TWO and THREE. The tests check counts and titles, the visibility
 * hints of the shown page, that a page made again gets its saved state back, that saveState and
 * restoreState carry fragments over to a new adapter, and that a null tab list is refused. select
 * and fragmentAt drive the pager and adapter the way ViewPager itself calls them.
 */
package com.brarofen.ads.sdk.widget.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FragmentTabAdapterTest {

  /** Shows its "text" argument and keeps a counter across saved states. */
  public static class TextFragment extends Fragment {
    /**
     * Saved by onSaveInstanceState and read back in onCreate; a fresh fragment has 0, so a
     * non-zero value shows that state was restored.
     */
    int counter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (savedInstanceState != null)
        counter = savedInstanceState.getInt("counter");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
      TextView view = new TextView(getActivity());
      view.setText(getArguments().getString("text"));
      return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putInt("counter", counter);
    }
  }

  private FragmentActivity activity;
  private ViewPager pager;
  private FragmentTabAdapter adapter;
  private final List<FragmentTab> tabs = new ArrayList<FragmentTab>();

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    pager = new ViewPager(activity);
    pager.setId(View.generateViewId());
    activity.setContentView(pager);
    for (String text : Arrays.asList("one", "two", "three")) {
      Bundle args = new Bundle();
      args.putString("text", text);
      tabs.add(new FragmentTab(TextFragment.class, args, text.toUpperCase()));
    }
    adapter = newAdapter();
    pager.setAdapter(adapter);
    // Lets the pager lay out and add its first pages before any test runs.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private FragmentTabAdapter newAdapter() {
    FragmentTabAdapter tabAdapter =
        new FragmentTabAdapter(activity, activity.getSupportFragmentManager());
    tabAdapter.setTabs(tabs);
    return tabAdapter;
  }

  private void select(int position) {
    pager.setCurrentItem(position, false);
    // Idling runs the pager's layout pass, which creates and removes pages for the new position.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private TextFragment fragmentAt(FragmentTabAdapter tabAdapter, int position) {
    // startUpdate and finishUpdate bracket instantiateItem as the PagerAdapter contract requires;
    // for a page that already exists, the tests expect the existing fragment back.
    tabAdapter.startUpdate(pager);
    TextFragment fragment = (TextFragment) tabAdapter.instantiateItem(pager, position);
    tabAdapter.finishUpdate(pager);
    return fragment;
  }

  @Test
  public void pagesAreMadeFromTheirTabs() {
    assertEquals(3, adapter.getCount());
    for (int i = 0; i < 3; i++)
      assertEquals(tabs.get(i).getTitle(), adapter.getPageTitle(i));
    select(2);
    TextFragment third = fragmentAt(adapter, 2);
    // The third page's view is the last child added to the pager.
    assertSame(third.getView(), pager.getChildAt(pager.getChildCount() - 1));
    assertEquals("three", third.getArguments().getString("text"));

    // addTabs appends, so the copy of tab one becomes index 3 with title ONE and text one.
    adapter.addTabs(Arrays.asList(tabs.get(0)));
    assertEquals(4, adapter.getCount());
    assertEquals("ONE", adapter.getPageTitle(3));
    assertEquals("one", fragmentAt(adapter, 3).getArguments().getString("text"));
  }

  @Test
  public void onlyTheShownPageHasItsMenuAndIsVisibleToTheUser() {
    select(1);
    TextFragment shown = fragmentAt(adapter, 1);
    TextFragment left = fragmentAt(adapter, 0);
    assertTrue(shown.isMenuVisible() && shown.getUserVisibleHint());
    // Page 0 still exists next to the shown page 1, yet has both its menu and its user-visible
    // hint off.
    assertFalse(left.isMenuVisible() || left.getUserVisibleHint());
  }

  @Test
  public void aPageMadeAgainGetsItsSavedStateBack() {
    TextFragment first = fragmentAt(adapter, 0);
    first.counter = 5;
    // ViewPager keeps one page on each side by default, so showing page 2 removes page 0 and saves
    // its state, and showing 0 again builds a new fragment from it.
    select(2);
    select(0);
    TextFragment again = fragmentAt(adapter, 0);
    assertNotSame(first, again);
    // The 5 comes from the saved state, as the fragment is a new instance.
    assertEquals(5, again.counter);
  }

  @Test
  public void saveAndRestoreBringTheFragmentsBack() {
    fragmentAt(adapter, 0).counter = 7;
    select(2);
    TextFragment live = fragmentAt(adapter, 2);
    // Taken while page 2 is live and page 0 exists only as saved state with counter 7.
    Parcelable state = adapter.saveState();

    FragmentTabAdapter restored = newAdapter();
    restored.restoreState(state, getClass().getClassLoader());
    // The restored adapter finds the fragment that the shared fragment manager still holds rather
    // than making a new one.
    assertSame(live, fragmentAt(restored, 2));
    // Page 0 is rebuilt from the state saved when it was removed.
    assertEquals(7, fragmentAt(restored, 0).counter);
  }

  @Test
  public void aNullListThrowsAndChangesNothing() {
    try {
      // Any RuntimeException passes, and afterwards the tab count and titles must still be those
      // set in setUp.
      adapter.setTabs(null);
      fail("setTabs(null) should throw");
    } catch (RuntimeException expected) {
      // expected
    }
    assertEquals(3, adapter.getCount());
    assertEquals("TWO", adapter.getPageTitle(1));
  }
}
