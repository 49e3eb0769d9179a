/*
 * Turns a list of FragmentTab entries into pager pages, one Fragment per position, each created
 * lazily from its tab's class and arguments. Adds and removes from instantiateItem and destroyItem
 * go into one shared FragmentTransaction, which finishUpdate commits and runs at once. A destroyed
 * page's state is saved by position and given to the fragment built next for that position.
 * saveState and restoreState carry those states and the live fragments through a Bundle.
 */
package com.brarofen.ads.sdk.widget.tabs;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FragmentTabAdapter extends PagerAdapter {

    private static final String TAG = FragmentTabAdapter.class.getSimpleName();
    private final FragmentManager fragmentManager;
    private final Context context;
    private final List<FragmentTab> tabs;
    /**
     * Opened lazily by instantiateFragment or destroyItem and shared until finishUpdate commits it
     * and sets it back to null.
     */
    private FragmentTransaction currentTransaction;
    private SparseArray<Fragment> fragments;
    private SparseArray<Fragment.SavedState> savedStates;
    private SparseArray<Bundle> arguments;
    private Fragment currentPrimaryItem;

    public FragmentTabAdapter(Context context, FragmentManager fragmentManager) {
        this.tabs = new ArrayList<FragmentTab>();
        this.currentTransaction = null;
        this.fragments = new SparseArray<Fragment>();
        this.savedStates = new SparseArray<Fragment.SavedState>();
        this.arguments = new SparseArray<Bundle>();
        this.fragmentManager = fragmentManager;
        this.context = context;
    }

    public void setTabs(List<FragmentTab> delegates) {
        // A null list leaves the tabs as they were: addTabs throws for it.
        if (delegates != null) {
            // Only tabs is cleared here; the cached arguments are overwritten from position 0 as
            // the new list is added.
            tabs.clear();
        }
        addTabs(delegates);
    }

    public void addTabs(List<FragmentTab> delegates) {
        int position;
        if (delegates != null) {
            // tabs.size() stays fixed during the loop because addAll comes after it. Example: with
            // 2 existing tabs and 3 new ones, positions 2, 3 and 4 get the arguments of delegates
            // 0, 1 and 2.
            for (position = tabs.size(); position < tabs.size() + delegates.size(); position++) {
                arguments.put(position, delegates.get(position - tabs.size()).getArgs());
            }
        } else {
            throw new RuntimeException("delegates should not be null for addTabs()");
        }
        tabs.addAll(delegates);
        notifyDataSetChanged();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs.get(position).getTitle();
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return ((Fragment) o).getView() == view;
    }

    private Fragment createFragment(int i) {
        // Fragment.instantiate needs a public no-argument constructor on the class, and the stored
        // Bundle becomes the fragment's arguments.
        return Fragment.instantiate(context, tabs.get(i).getFragmentClass().getName(),
                arguments.get(i));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return instantiateFragment(container, position);
    }

    public Fragment instantiateFragment(ViewGroup container, int position) {
        // A cached fragment is returned as is, and only a new one is added to the transaction.
        Fragment fragment = fragments.get(position);
        if (fragment == null) {
            if (currentTransaction == null) {
                currentTransaction = fragmentManager.beginTransaction();
            }
            fragment = createFragment(position);
            Fragment.SavedState state = savedStates.get(position);
            if (state != null) {
                // Must happen before the fragment is added, since the support library rejects
                // initial state for an active fragment.
                fragment.setInitialSavedState(state);
            }
            // Kept out of the menu and marked not visible until setPrimaryItem picks it.
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
            fragments.put(position, fragment);
            currentTransaction.add(container.getId(), fragment);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        Fragment fragment = (Fragment) object;
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }
        // State is saved before the removal is queued, so the page can come back as it was. The
        // fragment also leaves the cache.
        savedStates.put(position, fragmentManager.saveFragmentInstanceState(fragment));
        fragments.remove(position);
        currentTransaction.remove(fragment);

    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The shown page alone gets its menu and user-visible hint back.
        Fragment fragment = (Fragment) object;
        if (fragment != currentPrimaryItem) {
            if (currentPrimaryItem != null) {
                currentPrimaryItem.setMenuVisibility(false);
                currentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            currentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (currentTransaction != null) {
            // Commits even after the host has saved its state, accepting that this change may be
            // lost. Executing at once makes the added fragments' views exist before the pager
            // matches them in isViewFromObject.
            currentTransaction.commitAllowingStateLoss();
            currentTransaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public Parcelable saveState() {
        // Returns null when there are no saved states and no live fragments.
        Bundle state = null;
        if (savedStates.size() > 0) {
            state = new Bundle();
            state.putSparseParcelableArray("state", savedStates);
        }
        for (int i = 0; i < fragments.size(); i++) {
            Fragment f = fragments.get(fragments.keyAt(i));
            if (f != null) {
                if (state == null) {
                    state = new Bundle();
                }
                // Position 3, for example, is stored under "f3", which restoreState parses back to
                // 3.
                String key = "f" + fragments.keyAt(i);
                fragmentManager.putFragment(state, key, f);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            SparseArray fss = bundle.getSparseParcelableArray("state");
            savedStates.clear();
            fragments.clear();
            if (fss != null) {
                savedStates = fss;
            }
            Iterator<String> keys = bundle.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                // Only keys starting with "f" are parsed, so the "state" key is skipped. Restored
                // fragments get their menu hidden again.
                if (key.startsWith("f")) {
                    int index = Integer.parseInt(key.substring(1));
                    Fragment f = fragmentManager.getFragment(bundle, key);
                    if (f != null) {
                        f.setMenuVisibility(false);
                        fragments.put(index, f);
                    }
                }
            }
        }
    }
}
