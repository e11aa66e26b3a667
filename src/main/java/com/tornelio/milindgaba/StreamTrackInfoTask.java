/*
 * Reads a song's tags off the main thread. doInBackground opens urls[0], and TrackInfo.read
 * consumes only the tag. onPostExecute passes the result to the callback.
 */
package com.tornelio.milindgaba;

import java.io.InputStream;
import java.net.URL;

/**
 * Reads the tags at the start of a song file at a URL, without fetching the rest, and hands them
 * to its callback (null when there are none or the file cannot be read).
 */
public class StreamTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoCallback callback;

	public StreamTrackInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		// Only the first URL is used. Try-with-resources closes the connection as soon as the tag
		// has been read.
		try (InputStream in = new URL(urls[0]).openStream()) {
			return TrackInfo.read(in);
		} catch (Exception e) {
			// Any failure, whether a bad URL, a network error or a short stream, is reported the
			// same way as a file with no tag.
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
