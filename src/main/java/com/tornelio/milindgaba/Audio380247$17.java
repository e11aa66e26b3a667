package com.tornelio.milindgaba;

/**
 * Called when the track info is loaded.
 */
final class Audio380247$17 implements TrackInfoCallback {
	final Audio380247 owner;
	final AudioItem item;

	Audio380247$17(final Audio380247 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(final TrackInfo info) {
		owner.removeDialog(3);
		Audio380247.access$5300(owner);
		owner.trackInfoTitle = item.title;

		// A null info still shows dialog 2, with blank artist, album and year rather than nulls.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio380247.access$5100(owner);
		// Set before showDialog(2), so the flag is already true when the dialog appears.
		owner.showingTrackInfo = true;
		Audio380247.access$5500(owner);
		owner.showDialog(2);
	}
}
