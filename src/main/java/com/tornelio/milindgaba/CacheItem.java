/*
 * Holds one track's mutable cache record. copy() gives a separate snapshot of its four fields, and
 * sameAs() compares two records field by field, so a caller can tell whether anything changed
 * between them.
 */
package com.tornelio.milindgaba;

/**
 * The cache record of one track (its URL is the key in an AudioCacheMap): what is happening to
 * it, whether its downloaded file is available, that file's path and the stored playback position.
 */
public class CacheItem {

	public enum ItemStatus {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
		STOPPED
	}

	public ItemStatus status = ItemStatus.NONE;
	public boolean available;
	public String filePath = "";
	public int progress;

	/** A record with nothing in it, for a track the cache does not know. */
	public static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.status = status;
		item.available = available;
		item.filePath = filePath;
		item.progress = progress;
		return item;
	}

	/**
	 * Calls equals on this record's filePath, so this record's filePath must not be null; the
	 * field starts as "" and stays non-null unless a caller assigns null.
	 */
	boolean sameAs(CacheItem item) {
		return status == item.status && available == item.available
				&& filePath.equals(item.filePath) && progress == item.progress;
	}
}
