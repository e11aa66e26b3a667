/*
 * Receives the TrackInfo as parsed. Its fields can still be null for frames the tag lacks.
 */
package com.tornelio.milindgaba;

/**
 * Hears the tags an AssetTrackInfoTask or StreamTrackInfoTask read, on the main thread: null when
 * the file has none or could not be read.
 */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
