/*
 * Runs file downloads as a queued IntentService: each request intent is handled in turn on one
 * worker thread, which streams the HTTP body into the target file and reports each stage as a
 * local broadcast that carries the request's extras, so receivers can match replies to requests.
 * Cancellation is shared through the cancelled set. onStartCommand adds to it on the main thread,
 * and the worker checks it before a download starts and after every read. The worker clears the
 * URI's mark when a request ends. A failed or cancelled download deletes its partial file.
 */
package com.tornelio.milindgaba;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH for AudioCacheService, one request at a time, and answers with
 * DOWNLOADING, PROGRESS and then one of DOWNLOADED, CANCELLED or ERROR, each with the request's
 * extras. A CANCEL stops the running or a queued download of its URI.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.example.app.FileDownloader.action.CANCEL";
	private static final String EXTRA_FROM_URI = "com.example.app.extra.FROM_URI";

	/** The URIs a CANCEL came for that no request has taken up yet. */
	private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * A CANCEL is noted here on the main thread, so the running download sees it at once; it is
	 * then queued behind the requests it may cancel.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// No request took the cancel up: there is no such download, which ends it all the same.
			if (cancelled.remove(fromUri)) {
				send(reply(intent, "CANCELLED"));
			}
			return;
		}
		// A cancel that arrived while this request waited in the queue is used up here, so the
		// download never starts, and the queued CANCEL later finds no mark and sends nothing.
		if (cancelled.remove(fromUri)) {
			send(reply(intent, "CANCELLED"));
			return;
		}
		File file = new File(intent.getStringExtra("com.example.app.extra.TO_PATH"));
		// DOWNLOADING goes out before the connection is opened, so it also precedes an ERROR from
		// a refused or unreachable URL.
		send(reply(intent, "DOWNLOADING"));
		boolean downloaded = false;
		Intent result;
		try {
			// false means a cancel was seen between reads; an IOException also leaves downloaded
			// false, so the file is deleted below in both cases.
			downloaded = download(intent, fromUri, file);
			result = reply(intent, downloaded ? "DOWNLOADED" : "CANCELLED");
		} catch (IOException e) {
			result = reply(intent, "ERROR")
					.putExtra("com.example.app.extra.ERROR_MESSAGE", e.toString());
		}
		// A cancel that came as the download ended is taken up by it.
		cancelled.remove(fromUri);
		// Removes what a cancel or an error left behind; if the file was never created, delete
		// just returns false.
		if (!downloaded) {
			file.delete();
		}
		// The final event is sent only after the mark is cleared and the file is removed.
		send(result);
	}

	/** False when cancelled. */
	private boolean download(Intent request, String fromUri, File file) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Accept",
					request.getStringExtra("com.example.app.extra.ACCEPT_HEADER"));
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + ": " + fromUri);
			}
			// Keeps only the media type, lower-cased: "Audio/MPEG; charset=x" becomes
			// "audio/mpeg". A missing content type becomes the text "null" through String.valueOf.
			String type = String.valueOf(connection.getContentType())
					.split(";")[0].trim().toLowerCase(Locale.ROOT);
			List<String> unacceptable = request.getStringArrayListExtra(
					"com.example.app.extra.UNACCEPTABLE_MIME_TYPES");
			if (unacceptable != null && unacceptable.contains(type)) {
				throw new IOException("Unacceptable type " + type + ": " + fromUri);
			}
			// A server that sends no length gives -1, which is clamped here, so TOTAL_BYTES is 0
			// when the size is unknown.
			long total = Math.max(connection.getContentLengthLong(), 0);
			long done = 0;
			// Starting at 0 makes the first chunk always send a PROGRESS, since the clock is far
			// past 500 ms.
			long lastProgress = 0;
			byte[] buffer = new byte[8192];
			try (InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(file)) {
				for (int n; (n = in.read(buffer)) > 0; ) {
					// The check follows a read that may block for up to the 30 s read timeout, and
					// the chunk just read is dropped, not written.
					if (cancelled.contains(fromUri)) {
						return false;
					}
					out.write(buffer, 0, n);
					done += n;
					// At most two progress reports a second.
					if (System.currentTimeMillis() - lastProgress >= 500) {
						lastProgress = System.currentTimeMillis();
						send(reply(request, "PROGRESS")
								.putExtra("com.example.app.extra.PROGRESS_BYTES", done)
								.putExtra("com.example.app.extra.TOTAL_BYTES", total));
					}
				}
			}
			return true;
		} finally {
			connection.disconnect();
		}
	}

	private static Intent reply(Intent request, String event) {
		// The reply's action is a fixed prefix plus the event name, and putExtras copies every
		// request extra, so FROM_URI and TO_PATH come back with each event. Receivers need
		// CATEGORY_DEFAULT in their filter to match it.
		return new Intent("com.example.app.FileDownloader.broadcast." + event)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
