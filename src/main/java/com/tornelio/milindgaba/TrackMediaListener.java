package com.tornelio.milindgaba;

/**
 * Passes media results to the outer Audio379932. For error codes -3 and -1 it keeps the stream's URL
 * in lastBadHtml; all other error codes are ignored.
 */
final class TrackMediaListener implements MediaSource.MediaSourceListener {
	TrackMediaListener(Audio379932 audio, AudioItem audioItem) {
        outer = audio;
		item = audioItem;
	}

    @Override
    public final void onMediaResult(MediaResult result) {
        outer.showShoutcastInfo(item, result);
    }

    @Override
    public final void onFailure(String url, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			outer.lastBadHtml = url;
		}
	}

	final Audio379932 outer;
	final AudioItem item;
}
