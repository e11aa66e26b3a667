package com.tornelio.milindgaba;

/**
 * Passes media results to the outer Audio379932. For error codes -3 and -1 it keeps the html in
 * lastBadHtml; all other error codes are ignored.
 */
final class TrackMediaListener implements MediaSource.MediaSourceListener {
	TrackMediaListener(Audio379932 audio, AudioItem audioItem) {
        outer = audio;
		item = audioItem;
	}

    @Override
    public final void onMediaResult(MediaResult result) {
        Audio379932.access$3300(outer, item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			outer.lastBadHtml = html;
		}
	}

	final Audio379932 outer;
	final AudioItem item;
}
