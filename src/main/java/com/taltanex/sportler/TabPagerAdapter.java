/*
 * Supplies the pager with one fragment per tab and remembers the latest fragment of each class, so
 * callers can look it up or wait for it. getItem records each new fragment and fires any listener
 * queued for its class. setOnFragmentPagerAdapterReady either calls back at once or queues the
 * listener until getItem creates that class. Pending listeners are guarded by lockObject.
 */
package com.taltanex.sportler;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.taltanex.sportler.fragments.BaseFragment;
import com.taltanex.sportler.fragments.HistoryFragment;
import com.taltanex.sportler.fragments.LiveFragment;
import com.taltanex.sportler.shared.events.OnFragmentReadyListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class TabPagerAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = TabPagerAdapter.class.getSimpleName();

    private final int noOfTabs;

    private final Object lockObject = new Object();
    /**
     * Keyed by exact runtime class, so a lookup with a superclass such as BaseFragment finds
     * nothing. A newer fragment of the same class replaces the older entry.
     */
    private final Map<Class, Fragment> classFragmentHashMap = new HashMap<>();
    /**
     * Holds at most one pending listener per class. A second registration before the fragment
     * exists replaces the first.
     */
    private final Map<Class, OnFragmentReadyListener> onFragmentPagerAdapterReadyMap = new HashMap<>();

    public TabPagerAdapter(FragmentManager fragmentManager, int noOfTabs) {
        super(fragmentManager);
        this.noOfTabs=noOfTabs;
        // pick up fragments the manager already holds
        List<Fragment> fragments = fragmentManager.getFragments();
        // Seeds the cache with every fragment the manager already holds, so fragments already
        // present count as ready without waiting for getItem.
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    classFragmentHashMap.put(fragment.getClass(), fragment);
                }
            }
        }
    }

    @Override
    public Fragment getItem(int position) {

        BaseFragment fragmentToShow;

        switch (position) {

            case 0 :
                fragmentToShow = LiveFragment.newInstance();
                break;

            case 1:
                fragmentToShow = HistoryFragment.newInstance();
                break;

            // Any position other than 1, including positions past the second tab when noOfTabs is
            // larger than 2, gets a LiveFragment.
            default: // live fragment
                fragmentToShow = LiveFragment.newInstance();
                break;

        }

        classFragmentHashMap.put(fragmentToShow.getClass(), fragmentToShow);

        synchronized (lockObject) {
            if (onFragmentPagerAdapterReadyMap.containsKey(fragmentToShow.getClass())) {
                final OnFragmentReadyListener onFragmentReadyListener = onFragmentPagerAdapterReadyMap.get(fragmentToShow.getClass());
                // The listener runs inside the lock and is removed afterwards, so it fires once
                // per registration.
                onFragmentReadyListener.onReady(fragmentToShow);
                onFragmentPagerAdapterReadyMap.remove(fragmentToShow.getClass());
            }
            return fragmentToShow;
        }

    }

    @Override
    public int getCount() {
        return noOfTabs;
    }

    public <T extends Fragment> T getFragment(final Class<T> fragmentClass) {
        if (classFragmentHashMap.containsKey(fragmentClass)) {
            return (T) classFragmentHashMap.get(fragmentClass);
        }
        // Returns null when no fragment of that exact class has been recorded yet.
        return null;
    }

    public void setOnFragmentPagerAdapterReady(final Class fragmentReadyClass, final OnFragmentReadyListener onFragmentReadyListener) {
        if (classFragmentHashMap.containsKey(fragmentReadyClass)) {
            onFragmentReadyListener.onReady(classFragmentHashMap.get(fragmentReadyClass));
        } else {
            synchronized (lockObject) {
                onFragmentPagerAdapterReadyMap.put(fragmentReadyClass, onFragmentReadyListener);
            }
        }
    }

    public void clearFragmentPagerAdapterReady() {
        synchronized (lockObject) {
            onFragmentPagerAdapterReadyMap.clear();
        }
    }

}
