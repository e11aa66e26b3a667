package com.tornelio.milindgaba;

/**
 * Replaces dialog 3 with dialog 2 showing track info. Title and description always come from the
 * item. A null trackInfo leaves artist, album and year empty.
 */
final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio379932 outer;
	final AudioItem item;
    TrackInfoReadyCallback(Audio379932 outer, AudioItem audioItem) {
		this.outer = outer;
		this.item = audioItem;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio379932.access$5300(outer);
		outer.trackInfoTitle = item.title;
		if ( trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio379932.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio379932.access$5500(outer);
		outer.showDialog(2);
	}

}
