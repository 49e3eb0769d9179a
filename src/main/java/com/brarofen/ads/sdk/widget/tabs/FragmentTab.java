/*
 * Holds what one pager tab needs: the Fragment class to create, its argument Bundle and its page
 * title, which FragmentTabAdapter reads when it builds each page.
 */
package com.brarofen.ads.sdk.widget.tabs;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class FragmentTab {

    private Class<? extends Fragment> fragmentClass;
    private Bundle args;
    private CharSequence title;

    public FragmentTab(Class<? extends Fragment> fragmentClass, Bundle args, CharSequence title) {
        this.fragmentClass = fragmentClass;
        this.args = args;
        this.title = title;
    }

    public Class<? extends Fragment> getFragmentClass() {
        return fragmentClass;
    }

    public Bundle getArgs() {
        return args;
    }

    public CharSequence getTitle() {
        return title;
    }
}
