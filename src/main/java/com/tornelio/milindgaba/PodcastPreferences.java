/*
 * Reads the player type from default shared preferences and falls back to STREAM when it is unset.
 */
package com.tornelio.milindgaba;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences.
 */
public class PodcastPreferences {
	public static PlayerType getPlayerType(Context context) {
		// valueOf throws IllegalArgumentException when the stored name matches no constant.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
