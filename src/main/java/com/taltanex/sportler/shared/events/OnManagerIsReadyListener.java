/*
 * Callback pair reporting readiness, or failure with an error message string instead.
 */
package com.taltanex.sportler.shared.events;

public interface OnManagerIsReadyListener {
    void onIsReady();
    void onFailed(String errorMessage);
}
