/*
 * Holds the main screen's tab fragments in a plain list that the view pager reads by position, so
 * tab order is the order of addFragment calls. getModule and getPageTitle cast the stored fragment
 * to EsDataListFragment, so each added fragment must be one or those calls throw
 * ClassCastException.
 */
package com.syvonex.engage.view;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.syvonex.engage.modules.Module;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's tabs: one EsDataListFragment per module, in the order they are added.
 */
public class EsFragmentPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();

    public EsFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Appending does not call notifyDataSetChanged, so the pager is not told of fragments added
     * after it has read the count.
     */
    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    public Module getModule(int position) {
        return ((EsDataListFragment) fragments.get(position)).getModule();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return ((EsDataListFragment) fragments.get(position)).getPageTitle();
    }
}
