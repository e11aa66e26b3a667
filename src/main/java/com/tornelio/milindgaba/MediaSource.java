/*
 * Fetches a stream's status page on a background thread, parses it, and hands the result to a
 * listener on the main thread. doInBackground leaves the URL and a failure code in fields that
 * onPostExecute reads afterwards, so one instance serves one lookup. onMediaResult is always
 * called, and onFailure comes before it whenever a failure code was set.
 */
package com.tornelio.milindgaba;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream on its server's SHOUTcast status page, /7.html on the stream's host and
 * port, whose body is "current listeners,stream status,peak,max,unique listeners,bitrate,song
 * title". When the page cannot be read the listener hears onFailure with the stream's URL and -1
 * (a page that is no status page) or -3 (no page), then MediaResult.empty(), so the dialog still
 * shows the title and description.
 */
public class MediaSource extends TrackInfoTask<String, MediaResult> {
	/** Hears a MediaSource's result on the main thread. */
	public interface MediaSourceListener {
		void onMediaResult(MediaResult result);

		void onFailure(String url, int code);
	}

	private final MediaSourceListener listener;
	private String url;
	private int failure;

	public MediaSource(MediaSourceListener listener) {
		this.listener = listener;
	}

	@Override
	protected MediaResult doInBackground(String... urls) {
		// Kept in a field for the onFailure call in onPostExecute.
		url = urls[0];
		StringBuilder page = new StringBuilder();
		try {
			URL stream = new URL(url);
			// Only the protocol, host and port of the stream URL are kept. A URL with no port
			// gives -1, which URL takes to mean the protocol's default port.
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
					stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// SHOUTcast answers clients that are no browser with the stream instead of the page.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(connection.getInputStream(), "ISO-8859-1"));
				// Lines are joined with no separator, so a body split over several lines still
				// forms one comma list.
				for (String line; (line = reader.readLine()) != null; ) {
					page.append(line);
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			failure = -3;
			return MediaResult.empty();
		}
		// The song title comes last and may hold commas of its own.
		String[] fields = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Fewer than seven fields means the body is some other page, reported as code -1.
		if (fields.length < 7) {
			failure = -1;
			return MediaResult.empty();
		}
		// Example: "<body>3,1,10,100,7,128,Artist - Song, Live</body>" loses its tags, and
		// fields[6] keeps "Artist - Song, Live" whole.
		MediaResult result = new MediaResult(fields[6]);
		try {
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.streamStatus = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			failure = -1;
			return MediaResult.empty();
		}
		return result;
	}

	@Override
	protected void onPostExecute(MediaResult result) {
		// failure starts at 0 and is set only on the three failure paths, so a parsed page calls
		// onMediaResult alone.
		if (failure != 0) {
			listener.onFailure(url, failure);
		}
		listener.onMediaResult(result);
	}
}
