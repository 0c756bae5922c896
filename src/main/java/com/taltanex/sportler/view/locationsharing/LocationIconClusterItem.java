/*
 * Wraps one shared location entry as a map cluster item. Position, name and a relative time
 * snippet come from the entry. When the fade setting is on, getAlpha fades the icon as the entry
 * ages.
 */
package com.taltanex.sportler.view.locationsharing;

import android.graphics.Bitmap;
import android.text.format.DateUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.taltanex.sportler.Configuration;
import com.taltanex.sportler.State;
import com.taltanex.sportler.shared.data.LocationSharingEntryData;

import java.util.concurrent.TimeUnit;

/**
 * Cluster item to be used by google map cluster manager for location sharing users on the map
 */
public class LocationIconClusterItem implements ClusterItem {

	private LocationSharingEntryData entryData;
	private Bitmap bitmap;

	public void setLocationSharingEntryData(LocationSharingEntryData entryData) {
		this.entryData = entryData;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public LocationIconClusterItem(LocationSharingEntryData entryData, Bitmap bitmap) {
		this.entryData = entryData;
		this.bitmap = bitmap;
	}

	@Override
	public LatLng getPosition() {
		return new LatLng(entryData.getLatitude(), entryData.getLongitude());
	}

	@Override
	public String getTitle() {
		return entryData.getName();
	}

	@Override
	public String getSnippet() {
		// A minimum resolution of 0 lets the span go down to seconds, so very recent entries still
		// get a time text.
		return DateUtils.getRelativeTimeSpanString(entryData.getTimestamp(),
				System.currentTimeMillis(), 0L).toString();
	}

	public float getAlpha() {
		if (!State.LocationSharingFadeByAge.get()) {
			// feature disabled
			return 1;
		}
		long diff = System.currentTimeMillis() - entryData.getTimestamp();
		// toMinutes truncates, so an age of 59 min 59 s counts as 59.
		float ageInMinutes = (float)TimeUnit.MILLISECONDS.toMinutes(diff);
        // Two falls are summed: 1/360 per minute over six hours, plus up to 0.2 over the first
        // hour. The result is floored at the configured minimum. Age 30 min gives 1 - 0.083 - 0.1
        // = 0.817; 60 min gives 1 - 0.167 - 0.2 = 0.633.
        return Math.max(Configuration.SOCIAL_MAP_LOCATION_SHARING_MINIMUM_ICON_ALPHA, 1 - (ageInMinutes / 360) - Math.min(0.2f, ((ageInMinutes / 60) * 0.2f)));
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
