package com.tornelio.milindgaba;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure by toast. Track fields stay unchanged.
 */
final class Audio380247$19 implements Runnable {
	final Audio380247 owner;

	Audio380247$19(final Audio380247 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner
				.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
