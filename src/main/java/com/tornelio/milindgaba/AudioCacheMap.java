/*
 * Every access to the records happens under the map's own monitor. Getters return copies, or
 * defaults for an absent key, and never null. Every setter goes through change, which creates a
 * record on demand and calls the status listener, outside the lock, only when something differs.
 * write and read define the binary file that AudioCacheSaver and AudioCacheLoader use, and
 * generatePath names the download files.
 */
package com.tornelio.milindgaba;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The cache records of one cache file, keyed by each track's URL. Safe to use from any thread;
 * items handed out are copies.
 */
public class AudioCacheMap {

	/** Shared, so no listener is ever attached to it. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public interface DeleteListener {
		void onDeleted(String fromUri, String toPath, boolean success);
	}

	/** Told of every change to a record, with the record's status. */
	volatile AudioCacheControl.StatusListener statusListener;
	volatile DeleteListener deleteListener;

	/**
	 * Guarded by this; every read and write below holds the map's monitor.
	 */
	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Takes in the records of a newer map: each replaces the record of the same key here, unless
	 * this one has an available file and the newer one has not.
	 */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> newer;
		// Copies the other map's records under its lock before taking this one's, never holding
		// both, so two maps merging into each other cannot deadlock.
		synchronized (other) {
			newer = new HashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : newer.entrySet()) {
				CacheItem item = items.get(entry.getKey());
				// Example: a record here with available true and a newer one with available false
				// is kept; in every other case the newer record replaces it.
				if (item == null || !item.available || entry.getValue().available) {
					items.put(entry.getKey(), entry.getValue().copy());
				}
			}
		}
	}

	/** A copy of the record, or an empty one. */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.copy() : CacheItem.empty();
	}

	public synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	/** True when the record is marked available, whether or not its file is still there. */
	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.available;
	}

	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		// An absent key gives "" rather than null, so callers can test the length directly.
		return item != null ? item.filePath : "";
	}

	public synchronized CacheItem.ItemStatus getStatus(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.status : CacheItem.ItemStatus.NONE;
	}

	public void setPath(String key, String path) {
		// Each setter creates the record if it is missing, so setting one field on a new key
		// stores a record with the other fields at CacheItem's defaults.
		change(key, item -> item.filePath = path);
	}

	public void setStatus(String key, CacheItem.ItemStatus status) {
		change(key, item -> item.status = status);
	}

	public void setAvailable(String key, boolean available) {
		change(key, item -> item.available = available);
	}

	public void setProgress(String key, int progress) {
		change(key, item -> item.progress = progress);
	}

	/**
	 * Changes the record of a key, made if there is none, and tells the status listener when the
	 * record is new or differs.
	 */
	private void change(String key, Consumer<CacheItem> change) {
		CacheItem.ItemStatus status;
		boolean changed;
		synchronized (this) {
			CacheItem item = items.get(key);
			// A snapshot taken before the change, compared with sameAs afterwards.
			CacheItem before = item != null ? item.copy() : null;
			if (item == null) {
				item = new CacheItem();
				items.put(key, item);
			}
			change.accept(item);
			// A newly created record always counts as changed, even if the change left it at its
			// defaults.
			changed = before == null || !before.sameAs(item);
			status = item.status;
		}
		// The volatile field is read once, so a concurrent reset cannot null it between the check
		// and the call; the call happens after the lock is released.
		AudioCacheControl.StatusListener listener = statusListener;
		if (changed && listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	/**
	 * The file a track's download goes to: the SHA-1 of its URL, with the extension of the URL's
	 * file name, in the cache directory.
	 */
	public String generatePath(String key) {
		String extension = "";
		String name = Uri.parse(key).getLastPathSegment();
		if (name != null && name.lastIndexOf('.') >= 0) {
			extension = name.substring(name.lastIndexOf('.'));
		}
		// A dot followed by one to five letters or digits is kept; ".tar_gz" or ".longname"
		// becomes "", as does a name with no dot.
		if (!extension.matches("\\.[A-Za-z0-9]{1,5}")) {
			extension = "";
		}
		try {
			byte[] hash = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
			// %040x pads the hash to 40 hex digits, the full 160 bits of SHA-1, so a hash with
			// leading zero bits keeps its length.
			return new File(getCacheDirectory(), String.format("%040x", new BigInteger(1, hash))
					+ extension).getPath();
		} catch (NoSuchAlgorithmException e) {
			// Java platforms must provide SHA-1, so this is not expected to be reached.
			throw new IllegalStateException(e);
		}
	}

	public String getCacheDirectory() {
		return new File(AndromoApplication.getAppContext().getCacheDir(), "audio").getPath();
	}

	/** Writes the record count, then each key with its status, availability, path and progress. */
	synchronized void write(DataOutputStream out) throws IOException {
		// writeUTF accepts at most 65535 encoded bytes, so a longer key or path throws
		// UTFDataFormatException and the save fails.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			// Stored by enum name, so renaming a status constant makes read fail on files written
			// earlier.
			out.writeUTF(item.status.name());
			out.writeBoolean(item.available);
			out.writeUTF(item.filePath);
			out.writeInt(item.progress);
		}
	}

	/** Reads what write wrote. */
	static AudioCacheMap read(DataInputStream in) throws IOException {
		// A read map starts with no listeners attached.
		AudioCacheMap map = new AudioCacheMap(null);
		// A count of zero or less reads no records and gives an empty map.
		for (int count = in.readInt(); count > 0; count--) {
			String key = in.readUTF();
			CacheItem item = new CacheItem();
			item.status = CacheItem.ItemStatus.valueOf(in.readUTF());
			item.available = in.readBoolean();
			item.filePath = in.readUTF();
			item.progress = in.readInt();
			// Put directly rather than through change, so reading notifies no listener.
			map.items.put(key, item);
		}
		return map;
	}
}
