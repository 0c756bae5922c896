/*
 * Delivers the LocationSharingEntryData for a user whose location changed.
 */
package com.taltanex.sportler.shared.events;

import com.taltanex.sportler.shared.data.LocationSharingEntryData;

public interface OnUserLocationChangedListener {
	void onUserLocationChanged(LocationSharingEntryData locationSharingEntryData);
}
