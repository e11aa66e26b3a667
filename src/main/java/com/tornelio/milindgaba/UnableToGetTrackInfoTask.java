package com.tornelio.milindgaba;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {
	UnableToGetTrackInfoTask(Audio379932 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Toast duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio379932 outer;
}
