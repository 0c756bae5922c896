/*
 * Single callback that receives an updated TrackStatisticsMessage.
 */
package com.taltanex.sportler.shared.events;

import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;

public interface OnTrackStatisticsUpdateListener
{
	void onUpdate(TrackStatisticsMessage statistics);
}
