/*
 * Unit tests of AudioCacheMap on its own, built with a null constructor argument. They cover
 * merging two maps, the copies that getItem returns, which changes reach statusListener, and the
 * file paths generated for URLs. The map helper builds a one-record map whose path is set only
 * when the record is marked available.
 */
package com.tornelio.milindgaba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

	/**
	 * Builds a one-record map; an unavailable record gets an empty path, so only available records
	 * point at a file under /cache/.
	 */
	private static AudioCacheMap map(String key, CacheItem.ItemStatus status, boolean available) {
		AudioCacheMap map = new AudioCacheMap(null);
		map.setStatus(key, status);
		map.setAvailable(key, available);
		map.setPath(key, available ? "/cache/" + key : "");
		return map;
	}

	@Test
	public void mergeTakesNewerRecordsButKeepsAnAvailableFile() {
		AudioCacheMap target = map("a", CacheItem.ItemStatus.DOWNLOADED, true);
		target.setStatus("b", CacheItem.ItemStatus.ERROR);
		target.setStatus("c", CacheItem.ItemStatus.QUEUED);
		AudioCacheMap newer = map("a", CacheItem.ItemStatus.PLAYING, false);
		newer.setStatus("b", CacheItem.ItemStatus.DOWNLOADED);
		newer.setAvailable("b", true);

		// Record a keeps target's available file although newer marks it PLAYING and unavailable;
		// b takes newer's DOWNLOADED and available state; c, absent from newer, stays QUEUED.
		target.merge(newer);

		assertTrue(target.isCached("a"));
		assertEquals("/cache/a", target.getPath("a"));
		assertEquals(CacheItem.ItemStatus.DOWNLOADED, target.getStatus("b"));
		assertTrue(target.isCached("b"));
		assertEquals(CacheItem.ItemStatus.QUEUED, target.getStatus("c"));
	}

	@Test
	public void getItemIsASnapshotAndNeverNull() {
		AudioCacheMap map = map("a", CacheItem.ItemStatus.QUEUED, false);
		CacheItem item = map.getItem("a");

		// Both directions are checked: a later change to the map does not show in the returned
		// item, and a change to the item does not reach the map; an absent key gives an item with
		// status NONE rather than null, while hasItem stays false.
		map.setStatus("a", CacheItem.ItemStatus.NONE);
		item.progress = 5;

		assertEquals(CacheItem.ItemStatus.QUEUED, item.status);
		assertEquals(0, map.getItem("a").progress);
		assertEquals(CacheItem.ItemStatus.NONE, map.getItem("absent").status);
		assertFalse(map.hasItem("absent"));
	}

	@Test
	public void listenerHearsNewAndChangedRecordsOnly() {
		AudioCacheMap map = new AudioCacheMap(null);
		List<String> heard = new ArrayList<>();
		map.statusListener = (key, status) -> heard.add(key + " " + status);

		// Setting the same status twice is heard both times, while setProgress is not heard at
		// all, so the listener gets exactly the two setStatus calls.
		map.setStatus("a", CacheItem.ItemStatus.PLAYING);
		map.setStatus("a", CacheItem.ItemStatus.PLAYING);
		map.setProgress("a", 0);
		map.setProgress("a", 1200);

		assertEquals(List.of("a PLAYING", "a PLAYING"), heard);
	}

	@Test
	public void generatedPathIsFixedPerUrlInTheCacheDirectoryWithItsExtension() {
		AudioCacheMap map = new AudioCacheMap(null);
		// The query string is part of the URL, yet the path still ends in .mp3; a URL whose last
		// segment has no extension gives a file name with no dot.
		String path = map.generatePath("http://host/songs/one.mp3?x=1");

		assertEquals(path, map.generatePath("http://host/songs/one.mp3?x=1"));
		assertEquals(map.getCacheDirectory(), new File(path).getParent());
		assertTrue(path.endsWith(".mp3"));
		assertFalse(new File(map.generatePath("http://host/stream")).getName().contains("."));
	}
}
