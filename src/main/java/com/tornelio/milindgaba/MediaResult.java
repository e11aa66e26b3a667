/*
 * A plain holder that MediaSource fills. The counts are public fields set after construction,
 * while the title is fixed by the constructor.
 */
package com.tornelio.milindgaba;

/**
 * What a live stream's server tells of it: whether a source is on air (streamStatus non-zero), its
 * listeners, bitrate and the song playing now. The one instance empty() stands for "nothing known"
 * and is told apart by reference.
 */
public class MediaResult {
	/**
	 * Has an empty title and every count at 0, so its streamStatus reads as off air.
	 */
	private static final MediaResult EMPTY = new MediaResult("");

	public int streamStatus;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private final String streamTitle;

	MediaResult(String streamTitle) {
		this.streamTitle = streamTitle;
	}

	public static MediaResult empty() {
		return EMPTY;
	}

	/** The song playing now, "" when unknown; never null. */
	public String getStreamTitle() {
		return streamTitle;
	}
}
