/*
 * Answers two yes/no checks made before caching: whether the cache directory can be used now, and
 * whether the device has a connected active network.
 */
package com.tornelio.milindgaba;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Whether the audio cache can be used now.
 */
public class CacheSettings {

	/** True when the cache directory exists or can be made. */
	public static boolean isCacheAvailable() {
		File dir = new File(AudioCacheMap.EMPTY.getCacheDirectory());
		// mkdirs runs only when the directory is missing, and it also returns false when a plain
		// file already holds that path.
		return dir.isDirectory() || dir.mkdirs();
	}

	/** True when the device is online, so queued tracks may be downloaded. */
	public static boolean isDownloadAllowed() {
		ConnectivityManager connectivity = (ConnectivityManager) AndromoApplication.getAppContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, and that case counts
		// as offline.
		return network != null && network.isConnected();
	}
}
