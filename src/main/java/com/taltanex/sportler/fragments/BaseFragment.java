/*
 * Ties the fragment's event-bus subscription to its visible lifetime, so subscriber methods in
 * subclasses receive messages only between onStart and onStop.
 */
package com.taltanex.sportler.fragments;

import androidx.fragment.app.Fragment;

import com.taltanex.sportler.SportlerApplication;

public class BaseFragment extends Fragment
{
    private static final String TAG = "BaseFragment";

    @Override
    public void onStart()
    {
        SportlerApplication.bus.register(this);
        super.onStart();
    }

    @Override
    public void onStop()
    {
        SportlerApplication.bus.unregister(this);
        super.onStop();
    }
}
