/*
 * Runnable that removes dialog 3 and shows a long toast, leaving pendingTask and the track-info
 * fields of outer untouched.
 */
package com.tornelio.milindgaba;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {
	UnableToGetTrackInfoTask(Audio379932 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio379932 outer;
}
