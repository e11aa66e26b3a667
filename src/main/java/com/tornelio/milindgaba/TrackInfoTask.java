package com.tornelio.milindgaba;

import android.os.AsyncTask;

/**
 * Base of the lookups behind the player screens' track info dialog. Each one works in the
 * background and hands its result to its listener in onPostExecute, on the main thread; a lookup
 * cancelled before then calls nothing (AsyncTask calls onCancelled instead).
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
