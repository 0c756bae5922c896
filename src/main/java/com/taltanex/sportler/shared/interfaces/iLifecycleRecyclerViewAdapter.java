/*
 * Pause, resume and destroy hooks for an adapter; unlike iLifeCycleElement, it has no start.
 */
package com.taltanex.sportler.shared.interfaces;

public interface iLifecycleRecyclerViewAdapter {
    void onPause();

    void onResume();

    void onDestroy();
}
