/*
 * A Parcelable track with a uri, a title, a description, tags and a type. Two items are the same
 * track when their non-empty uris are equal. The parcel carries the fields in a fixed order that
 * CREATOR reads back.
 */
package com.tornelio.milindgaba;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a file name in the playlist's asset folder or an http(s)
 * URL; it is also the track's key in the download cache.
 */
public class AudioItem implements Parcelable {

	/** The kinds of track named by the *_track_types arrays. */
	public enum TrackType {
		ASSET, REMOTE, LIVE, PLAYLIST;

		public boolean isLiveStream() {
			return this == LIVE;
		}

		/**
		 * Case-insensitive: "remote" gives REMOTE; null or an unknown name such as "stream" falls
		 * back to ASSET.
		 */
		static TrackType fromString(String type) {
			for (TrackType trackType : values()) {
				if (trackType.name().equalsIgnoreCase(type)) {
					return trackType;
				}
			}
			return ASSET;
		}
	}

	/**
	 * Shared by every caller of empty(); its empty uri makes matches false for it.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	public String uri;
	public String title;
	public String description;
	public String artist = "";
	public String album = "";
	public String year = "";
	public TrackType trackType;

	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	public boolean hasRemoteUri() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** Can be fetched over the network, so it can be downloaded into the cache. */
	public boolean isStreamable() {
		return !isAsset() && hasRemoteUri();
	}

	/** The same track: equal, non-empty uris. The empty item matches nothing. */
	public boolean matches(AudioItem other) {
		return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
	}

	public static boolean isSame(AudioItem a, AudioItem b) {
		// Two nulls, or the empty item with itself, are the same through ==, although matches
		// alone would say false.
		return a == b || (a != null && a.matches(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the read order in createFromParcel.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// trackType is null only until the last read below; artist, album and year replace
			// their "" defaults with whatever was written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.trackType = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
