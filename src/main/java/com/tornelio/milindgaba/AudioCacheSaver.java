/*
 * Writes the map that AudioCacheService has registered for the file name; when no map is
 * registered, it answers ERROR without touching the file. The service enters the foreground in
 * onCreate with the shared notification. save is also used by AudioCacheUpdater.
 */
package com.tornelio.milindgaba;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under a cache file's name to that file in the app's files directory
 * for AudioCacheService, and answers SAVED or ERROR with the request's extras. Started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The notification the saver and the updater show while they run. */
	static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build();
	}

	/** Replaces a cache file with a map, one file at a time. */
	static synchronized void save(Context context, String fileName, AudioCacheMap map)
			throws IOException {
		// synchronized on the class, so the saver and updater threads never write a file at the
		// same time. AtomicFile writes a new file that replaces the old one only at finishWrite.
		AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
		FileOutputStream out = file.startWrite();
		try {
			DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
			map.write(data);
			// The buffered tail must reach the file stream before finishWrite closes it, or the
			// end of the records would be lost.
			data.flush();
			file.finishWrite(out);
		} catch (IOException e) {
			// Discards the partial write and leaves the previous file contents in place.
			file.failWrite(out);
			throw e;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result = "ERROR";
		// A null map means nothing is registered under this name.
		if (map != null) {
			try {
				save(this, fileName, map);
				result = "SAVED";
			} catch (IOException e) {
				// Answered with ERROR.
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("com.example.app.AudioCacheSaver.broadcast." + result)
						.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
