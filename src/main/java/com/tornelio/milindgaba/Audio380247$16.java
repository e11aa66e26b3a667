package com.tornelio.milindgaba;

/**
 * Called when the media source has a result.
 */
final class Audio380247$16 implements MediaSource.MediaSourceListener {
	final Audio380247 owner;
	final AudioItem item;

	Audio380247$16(final Audio380247 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(final MediaResult result) {

		Audio380247
				.access$3300(owner, item, result);
	}

	@Override
	public final void onFailure(final String html,
			final int code) {
		// Only failure codes -3 and -1 keep the returned page
		if (code != -3 && code != -1) {
			// Other codes leave lastBadHtml as it was, so an earlier page is not cleared.
			return;
		}
		owner.lastBadHtml = html;
	}
}
