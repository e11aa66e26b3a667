/*
 * Runnable that fills the outer Audio379932's track-info fields from the item alone, with no tag
 * lookup, then swaps dialog 3 for dialog 2.
 */
package com.tornelio.milindgaba;

final class ShowTrackInfoTask implements Runnable {
	ShowTrackInfoTask(Audio379932 audio, AudioItem audioItem) {
       outer = audio;
       item = audioItem;
	}

    @Override
    public final void run() {
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.pendingTrackInfoItem = null;
		outer.trackInfoTitle = item.title;
		// Artist, album, year and Shoutcast are blanked so values left from an earlier track are
		// not shown.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Audio379932 outer;
	final AudioItem item;
}
