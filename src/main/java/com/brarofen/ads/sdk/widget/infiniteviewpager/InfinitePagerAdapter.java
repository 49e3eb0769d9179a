/*
 * Hands page creation, removal and view matching to the wrapped adapter after reducing the
 * position, while reporting a count so large that a ViewPager can keep paging forward.
 */
package com.brarofen.ads.sdk.widget.infiniteviewpager;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wraps a PagerAdapter so that paging never ends: each position is handed on modulo the wrapped
 * adapter's count. While the wrapped adapter is empty, so is this one.
 */
public class InfinitePagerAdapter extends PagerAdapter {

  private final PagerAdapter adapter;

  public InfinitePagerAdapter(PagerAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public int getCount() {
    // A count of 0 for an empty source also means the pager asks for no pages, which keeps the
    // modulo below from dividing by zero.
    return adapter.getCount() == 0 ? 0 : Integer.MAX_VALUE;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    // With 5 ads, position 6 becomes 1 and position 10 becomes 0.
    return adapter.instantiateItem(container, position % adapter.getCount());
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    adapter.destroyItem(container, position % adapter.getCount(), object);
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return adapter.isViewFromObject(view, object);
  }
}
