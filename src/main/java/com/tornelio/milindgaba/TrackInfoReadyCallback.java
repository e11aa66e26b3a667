package com.tornelio.milindgaba;

/**
 * Replaces dialog 3 with dialog 2 showing track info. The title is the tag's when it has one, else
 * the item's; the description always comes from the item. A null trackInfo leaves artist, album
 * and year empty.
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
		outer.pendingTask = null;
		outer.trackInfoTitle = trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0 ? trackInfo.title : item.title;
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
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingTrackInfoItem = null;
		outer.showDialog(2);
	}

}
