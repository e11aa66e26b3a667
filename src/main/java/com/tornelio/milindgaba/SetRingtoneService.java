/*
 * Handles each request in turn on the IntentService worker thread. It builds MediaStore columns
 * from the track and the sound type, then inserts a new audio row. It copies the audio bytes into
 * that row from assets or the network. Last, it makes the row the default sound for that type. An
 * IOException or a RuntimeException at any step changes the reply to ERROR.
 */
package com.tornelio.milindgaba;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification or alarm sound (RingtoneManager's TYPE_RINGTONE,
 * TYPE_NOTIFICATION or TYPE_ALARM): it adds the bundled file or the file at the track's URL to the
 * media store's ringtones, notifications or alarms and sets it as the default sound. The result
 * goes out as a RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.tornelio.milindgaba.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Defaults to TYPE_RINGTONE when the extra is absent.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = PREFIX + "RINGTONE_SET";
		try {
			// The type picks the shared folder the file lands in: TYPE_ALARM puts it under Alarms,
			// and any other type that is not TYPE_NOTIFICATION goes under Ringtones.
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: Environment.DIRECTORY_RINGTONES;
			ContentValues values = new ContentValues();
			// The display name is the URI's last path segment: "a/b/song.mp3" gives "song.mp3".
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.uri).getLastPathSegment());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// Every track is recorded as MP3, whatever its actual format.
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			// For the three known types exactly one of these flags is true, so the sound is listed
			// only as that kind.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			// The row is created first so openOutputStream below has a target to write into.
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			try (InputStream in = item.isAsset()
					? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
					: new URL(item.uri).openStream();
					OutputStream out = getContentResolver().openOutputStream(uri)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			}
			// Runs only after the copy has finished and try-with-resources has closed both
			// streams, so the default is set only after the copy is complete.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | RuntimeException e) {
			Log.w("SetRingtoneService", "Unable to set " + item.uri, e);
			result = PREFIX + "ERROR";
		}
		// The broadcast carries no extras, so a receiver learns only success or failure, not which
		// track it was.
		Intent broadcast = new Intent(result);
		// Receivers need CATEGORY_DEFAULT in their filter for this broadcast to match.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
