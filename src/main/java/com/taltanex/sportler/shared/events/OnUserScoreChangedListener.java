/*
 * Delivers the LeaderboardEntryData for a user whose score changed.
 */
package com.taltanex.sportler.shared.events;

import com.taltanex.sportler.shared.data.LeaderboardEntryData;

public interface OnUserScoreChangedListener {
	void onUserScoreChanged(LeaderboardEntryData leaderboardEntryData);
}
