/*
 * Uses the map that AudioCacheService has registered for the file when there is one. Otherwise it
 * reads the file, or starts a fresh map if the file does not exist. Either way, the finished
 * download is added to the records already stored rather than replacing them. It saves through
 * AudioCacheSaver.save, which writes one file at a time.
 */
package com.tornelio.milindgaba;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is no longer current (SET_DOWNLOADED): in its
 * registered map if it has one, else in the file's own records, and saves the file. Answers
 * SAVED or ERROR with the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.example.app.extra.KEY");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null) {
				map = getFileStreamPath(fileName).exists()
						? AudioCacheLoader.load(this, fileName) : new AudioCacheMap(null);
			}
			// Path, availability, then status: each setter goes through change, so listeners of a
			// registered map can hear up to three calls, with DOWNLOADED reported only in the
			// last.
			map.setPath(key, intent.getStringExtra("com.example.app.extra.PATH"));
			map.setAvailable(key, true);
			map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
			AudioCacheSaver.save(this, fileName, map);
		} catch (IOException | RuntimeException e) {
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("com.example.app.AudioCacheUpdater.broadcast." + result)
						.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
