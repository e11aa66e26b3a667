/*
 * Schedules a self-reposting Runnable on a Handler bound to the main looper, with the running flag
 * keeping start from posting it twice.
 */
package com.tornelio.milindgaba;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second, from start() until stop(), as for the blinking
 * time while playback is paused. Starting it again while it runs changes nothing.
 */
public class RepeatingTask {
	private static final long INTERVAL_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			// Reposts after each run, so the gap between runs is half a second plus the task's own
			// time.
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public RepeatingTask(Runnable task) {
		this.task = task;
	}

	public void start() {
		if (!running) {
			running = true;
			// The first run comes after one interval, not at once.
			handler.postDelayed(tick, INTERVAL_MILLIS);
		}
	}

	public void stop() {
		// Clears the flag so a later start posts again, and removeCallbacks drops the pending
		// tick.
		running = false;
		handler.removeCallbacks(tick);
	}
}
