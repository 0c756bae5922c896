/*
 * Callback that hands over a fragment, typed by the generic parameter, once ready.
 */
package com.taltanex.sportler.shared.events;

import androidx.fragment.app.Fragment;

public interface OnFragmentReadyListener<T extends Fragment> {
    void onReady(T fragment);
}
