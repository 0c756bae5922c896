/*
 * One-method handler that receives an android.location.Location.
 */
package com.taltanex.sportler.shared.interfaces;

import android.location.Location;

public interface iLocationChangeHandler {
    void locationChanged(Location location);
}
