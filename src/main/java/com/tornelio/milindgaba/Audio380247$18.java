package com.tornelio.milindgaba;

/**
 * Shows dialog 2 with only the item's title and description. All other track fields are blanked.
 */
final class Audio380247$18 implements Runnable {
	final Audio380247 owner;
	final AudioItem item;

	Audio380247$18(final Audio380247 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner
				.removeDialog(3);
		Audio380247.access$5300(owner);
		// Here access$5500 runs before showingTrackInfo is set, unlike in onInfoLoaded.
		Audio380247.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio380247.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
