/*
 * Single no-argument callback; iMapPresenter registers these through addOnMapIsReadyListener.
 */
package com.taltanex.sportler.shared.events;

public interface OnMapIsReadyListener {
    void onMapIsReady();
}
