/*
 * Declares only the listener type that AudioCacheMap calls after a record's change, outside the
 * map's lock.
 */
package com.tornelio.milindgaba;

/**
 * What the activities hold of the audio cache: AudioCacheService.
 */
public interface AudioCacheControl {

	/** Told the key (the track's URL) and new status of each record that changes. */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.ItemStatus status);
	}
}
