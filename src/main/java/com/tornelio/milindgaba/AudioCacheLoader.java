/*
 * Runs each request on the IntentService worker thread, one at a time. The answer is a local
 * broadcast whose action ends in the result and carries all of the request's extras, so the
 * receiver can tell which file it concerns.
 */
package com.tornelio.milindgaba;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a cache file from the app's files directory for AudioCacheService, registers its map
 * under the file's name and answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/**
	 * Shared with AudioCacheUpdater; reads the format that AudioCacheMap.write produces and throws
	 * IOException on a short or unreadable file.
	 */
	static AudioCacheMap load(Context context, String fileName) throws IOException {
		AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(file.openRead()))) {
			return AudioCacheMap.read(in);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
		String result;
		// Checked first, so a missing file answers FILE_NOT_FOUND rather than ERROR.
		if (!getFileStreamPath(fileName).exists()) {
			result = "FILE_NOT_FOUND";
		} else {
			try {
				// Registered before LOADED, which makes AudioCacheService take the map.
				AudioCacheService.putCacheMap(fileName, load(this, fileName));
				result = "LOADED";
			} catch (IOException | RuntimeException e) {
				result = "ERROR";
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("com.example.app.AudioCacheLoader.broadcast." + result)
						.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
