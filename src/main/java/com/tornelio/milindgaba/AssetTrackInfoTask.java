/*
 * doInBackground runs off the main thread and onPostExecute hands the result to the callback on
 * the main thread, so the callback never sees a partial read.
 */
package com.tornelio.milindgaba;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of a song bundled in the app's assets from its descriptor, which it closes, and
 * hands them to its callback (null when there are none or the file cannot be read).
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback callback;

	public AssetTrackInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
		// The descriptor is the whole app package's; its stream starts and ends with the asset.
		try (AssetFileDescriptor descriptor = descriptors[0]) {
			return TrackInfo.read(descriptor.createInputStream());
		} catch (Exception e) {
			// Any exception, from opening the stream to parsing the tags, becomes null;
			// try-with-resources has closed the descriptor either way.
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
