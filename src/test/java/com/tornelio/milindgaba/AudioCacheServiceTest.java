/*
 * Tests AudioCacheService under Robolectric, reached in two ways: by start intents for the
 * download, delete and save actions, and by binding through an AudioBinder as the activities do.
 * The service keeps one cache map per file name in a static registry, so setUp clears the three
 * names the tests use. A bound service is switched to audio_cache.dat and has
 * Audio379931_cache.dat folded into it. Files are downloaded from the local MediaServer. Each test
 * idles the main looper through ServiceHost until a status, a cached flag or a saved file appears,
 * and every wait has a cap in milliseconds.
 */
package com.tornelio.milindgaba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mediaserver.MediaServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * A media file served by the local MediaServer; most tests download it.
	 */
	private static final String SONG = MediaServer.BASE_URL + "/media/morning_song.mp3";

	private Application context;
	/**
	 * Filled by onServiceConnected; bind() waits until this list is no longer empty.
	 */
	private final List<AudioCacheService> bound = new ArrayList<>();
	/**
	 * Kept so a test can unbind the same connection later, which some tests do to make the service
	 * write its map to audio_cache.dat.
	 */
	private ServiceConnection connection;

	@Before
	public void setUp() throws Exception {
		MediaServer.start();
		context = RuntimeEnvironment.getApplication();
		// The registry is static; a new process starts without maps.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		AudioCacheService.putCacheMap("Audio379931_cache.dat", null);
		AudioCacheService.putCacheMap("Audio379932_cache.dat", null);
	}

	/** Binds the service as the activities do. */
	private AudioCacheService bind() {
		bound.clear();
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The binder holds the service in serviceRef. switchCache selects the shared map,
				// and mergeAndDelete folds the older activity file into it before the test gets
				// the service.
				AudioCacheService service = (AudioCacheService) ((AudioBinder) binder).serviceRef.get();
				service.switchCache("audio_cache.dat");
				service.mergeAndDelete("Audio379931_cache.dat");
				bound.add(service);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		context.bindService(new Intent(context, AudioCacheService.class), connection,
				Context.BIND_AUTO_CREATE);
		// Waits up to 5000 ms of looper time for the connection callback.
		ServiceHost.idleUntil(() -> !bound.isEmpty(), 5000);
		// Lets the cache files load.
		ServiceHost.idleFor(300);
		return bound.get(0);
	}

	/**
	 * Starts the service with the DOWNLOAD action for one URL, with no autoplay extras.
	 */
	private void startDownload(String url) {
		context.startService(new Intent("com.tornelio.milindgaba.AudioCache.action.DOWNLOAD", null,
				context, AudioCacheService.class)
				.putExtra("com.tornelio.milindgaba.extra.FROM_URI", url));
	}

	private AudioCacheService service() {
		// A started service is created on the looper, so this waits up to a second until
		// ServiceHost knows the instance.
		ServiceHost.idleUntil(() -> ServiceHost.get(AudioCacheService.class) != null, 1000);
		return ServiceHost.get(AudioCacheService.class);
	}

	@Test
	public void downloadIntentFetchesTheFileIntoTheCacheAndPlays() {
		// The test passes its own broadcast PendingIntent as the autoplay intent; finding its
		// action among the sent broadcasts shows that the service fired it after the download.
		PendingIntent play = PendingIntent.getBroadcast(context, 0, new Intent("test.PLAY"),
				PendingIntent.FLAG_IMMUTABLE);
		context.startService(new Intent("com.tornelio.milindgaba.AudioCache.action.DOWNLOAD", null,
				context, AudioCacheService.class)
				.putExtra("com.tornelio.milindgaba.extra.FROM_URI", SONG)
				.putExtra("com.tornelio.milindgaba.extra.AUTOPLAY", true)
				.putExtra("com.tornelio.milindgaba.extra.AUTOPLAY_INTENT", play));
		AudioCacheService service = service();

		assertTrue(ServiceHost.idleUntil(() -> service.isCached(SONG), 5000));
		File file = new File(service.getPath(SONG));
		// Downloads land in the audio folder under the app's cache directory, and the file holds
		// more than 10000 bytes, so a media body was written and not a short page.
		assertEquals(new File(context.getCacheDir(), "audio"), file.getParentFile());
		assertTrue(file.length() > 10000);
		assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getItem(SONG).status);
		assertEquals("test.PLAY", shadowOf(context).getBroadcastIntents().get(0).getAction());

		// A download of a file already in the cache leaves no foreground notification behind.
		startDownload(SONG);
		ServiceHost.idleFor(100);
		// When no new download is needed, the record ends READY rather than DOWNLOADED.
		assertEquals(CacheItem.ItemStatus.READY, service.getItem(SONG).status);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadOfAWebPageEndsInError() {
		// A URL that answers with an HTML page is expected to end in ERROR, with no file at its
		// generated path.
		String page = MediaServer.BASE_URL + "/page.html";
		startDownload(page);
		AudioCacheService service = service();

		assertTrue(ServiceHost.idleUntil(
				() -> service.getItem(page).status == CacheItem.ItemStatus.ERROR, 5000));
		assertFalse(service.isCached(page));
		assertFalse(new File(service.getPath(page)).exists());
	}

	@Test
	public void cancelEndsAQueuedAndARunningDownload() {
		AudioCacheService service = bind();
		// The /slow path keeps the first download running, so SONG is still waiting in the queue
		// when it is cancelled first, followed by the running one.
		String slow = MediaServer.BASE_URL + "/slow/evening_song.mp3";
		service.queueDownload(slow);
		service.queueDownload(SONG);
		assertTrue(ServiceHost.idleUntil(
				() -> service.getItem(slow).status == CacheItem.ItemStatus.DOWNLOADING, 5000));

		service.cancelDownload(SONG);
		service.cancelDownload(slow);

		assertTrue(ServiceHost.idleUntil(() -> service.getItem(SONG).status == CacheItem.ItemStatus.CANCELLED
				&& service.getItem(slow).status == CacheItem.ItemStatus.CANCELLED, 5000));
		// The extra 300 ms checks that CANCELLED holds and that neither the partial nor the queued
		// download leaves a file behind.
		ServiceHost.idleFor(300);
		assertEquals(CacheItem.ItemStatus.CANCELLED, service.getItem(SONG).status);
		assertFalse(new File(service.getPath(SONG)).exists());
		assertFalse(new File(service.getPath(slow)).exists());
	}

	@Test
	public void cancelOfADownloadTheDownloaderDoesNotHaveEndsIt() {
		// A status read back from a cache file, with no download behind it.
		AudioCacheService service = bind();
		service.setStatus(SONG, CacheItem.ItemStatus.QUEUED);

		// Even with nothing queued for SONG, the cancel must still move the record to CANCELLED.
		service.cancelDownload(SONG);

		assertTrue(ServiceHost.idleUntil(
				() -> service.getItem(SONG).status == CacheItem.ItemStatus.CANCELLED, 5000));
	}

	@Test
	public void deleteIntentRemovesTheCachedFile() {
		startDownload(SONG);
		AudioCacheService service = service();
		assertTrue(ServiceHost.idleUntil(() -> service.isCached(SONG), 5000));
		File file = new File(service.getPath(SONG));

		context.startService(new Intent("com.tornelio.milindgaba.AudioCache.action.DELETE", null,
				context, AudioCacheService.class)
				.putExtra("com.tornelio.milindgaba.extra.FROM_URI", SONG));

		// After the delete the record no longer counts as cached, and its status goes back to
		// READY.
		assertTrue(ServiceHost.idleUntil(() -> !service.isCached(SONG), 5000));
		assertFalse(file.exists());
		assertEquals(CacheItem.ItemStatus.READY, service.getItem(SONG).status);
	}

	@Test
	public void deleteThatEndsAfterTheServiceStopsMarksItsOwnMap() {
		AudioCacheService service = bind();
		service.queueDownload(SONG);
		assertTrue(ServiceHost.idleUntil(() -> service.isCached(SONG), 5000));
		File file = new File(service.getPath(SONG));

		// Unbinding right after asking for the delete lets the bound service stop while the delete
		// still runs; the result must still reach the static audio_cache.dat map.
		service.deleteCachedFile(SONG);
		context.unbindService(connection);

		assertTrue(ServiceHost.idleUntil(() -> !file.exists(), 5000));
		ServiceHost.idleFor(100);
		assertFalse(AudioCacheService.getCacheMap("audio_cache.dat").isCached(SONG));
	}

	@Test
	public void bindingFoldsTheActivityCacheFileIntoTheSharedOne() throws Exception {
		// Writes an activity cache file holding one downloaded song at a path outside the cache
		// folder; binding must merge it, delete that file and keep the path unchanged.
		AudioCacheMap old = new AudioCacheMap(null);
		old.setPath(SONG, "/old/song.mp3");
		old.setAvailable(SONG, true);
		old.setStatus(SONG, CacheItem.ItemStatus.DOWNLOADED);
		AudioCacheSaver.save(context, "Audio379931_cache.dat", old);

		AudioCacheService service = bind();

		assertTrue(ServiceHost.idleUntil(
				() -> !context.getFileStreamPath("Audio379931_cache.dat").exists(), 5000));
		assertTrue(service.isCached(SONG));
		assertEquals("/old/song.mp3", service.getPath(SONG));
		// Unbinding makes the service save the merged map, which is then read back from
		// audio_cache.dat.
		context.unbindService(connection);
		assertTrue(ServiceHost.idleUntil(
				() -> context.getFileStreamPath("audio_cache.dat").exists(), 5000));
		assertTrue(AudioCacheLoader.load(context, "audio_cache.dat").isCached(SONG));
	}

	@Test
	public void savedCacheIsLoadedByANewServiceInstance() {
		AudioCacheService first = bind();
		first.queueDownload(SONG);
		assertTrue(ServiceHost.idleUntil(
				() -> context.getFileStreamPath("audio_cache.dat").exists(), 5000));
		String path = first.getPath(SONG);
		context.unbindService(connection);
		ServiceHost.idleFor(100);
		// Dropping the static map makes the second bound instance read audio_cache.dat from disk
		// instead of reusing the map still held in memory.
		AudioCacheService.putCacheMap("audio_cache.dat", null);

		AudioCacheService second = bind();

		assertNotEquals(first, second);
		assertTrue(second.isCached(SONG));
		assertEquals(path, second.getPath(SONG));
		assertEquals(CacheItem.ItemStatus.DOWNLOADED, second.getItem(SONG).status);
	}

	@Test
	public void downloadThatEndsAfterASwitchIsRecordedInItsOwnFile() throws Exception {
		AudioCacheService service = bind();
		String page = MediaServer.BASE_URL + "/page.html";
		service.queueDownload(SONG);
		service.queueDownload(page);
		// The cache is switched while both downloads are queued: the finished song is recorded in
		// audio_cache.dat, the map that queued it, and not in the map now current, and the
		// foreground state ends once neither URL is pending.
		service.switchCache("Audio379932_cache.dat");

		assertTrue(ServiceHost.idleUntil(() -> !service.isPending(SONG) && !service.isPending(page), 5000));
		assertTrue(AudioCacheLoader.load(context, "audio_cache.dat").isCached(SONG));
		assertFalse(service.hasItem(SONG));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void saveOfAnotherFileNeitherTakesTheCurrentMapNorHidesItsChanges() throws Exception {
		AudioCacheService service = bind();
		// SONG is changed in the first map and live in the second, just after the switch; the test
		// then waits for audio_cache.dat to be written.
		service.setStatus(SONG, CacheItem.ItemStatus.QUEUED);
		service.switchCache("Audio379932_cache.dat");
		String live = MediaServer.BASE_URL + "/live";
		service.setStatus(live, CacheItem.ItemStatus.QUEUED);
		assertTrue(ServiceHost.idleUntil(
				() -> context.getFileStreamPath("audio_cache.dat").exists(), 5000));
		ServiceHost.idleFor(100);

		// The change made while the previous file was being saved still counts as unsaved.
		context.startService(new Intent("com.example.app.AudioCache.action.SAVE_CACHE", null, context,
				AudioCacheService.class).putExtra("com.example.app.extra.ONLY_IF_CHANGED", true));
		// With ONLY_IF_CHANGED and no file name, Audio379932_cache.dat is written, and it holds
		// the live record.
		assertTrue(ServiceHost.idleUntil(
				() -> context.getFileStreamPath("Audio379932_cache.dat").exists(), 5000));
		assertTrue(AudioCacheLoader.load(context, "Audio379932_cache.dat").hasItem(live));

		// A file with no map of its own here is left as it is.
		AudioCacheMap other = new AudioCacheMap(null);
		other.setStatus(SONG, CacheItem.ItemStatus.DOWNLOADED);
		AudioCacheSaver.save(context, "other_cache.dat", other);
		// Saving other_cache.dat, for which the service holds no map, must not fill it with
		// records of the current map, such as live.
		context.startService(new Intent("com.example.app.AudioCache.action.SAVE_CACHE", null, context,
				AudioCacheService.class).putExtra("com.example.app.extra.FILENAME", "other_cache.dat"));
		ServiceHost.idleFor(300);
		assertFalse(AudioCacheLoader.load(context, "other_cache.dat").hasItem(live));
	}

	@Test
	public void filePathOfAStoredPath() {
		AudioCacheService service = bind();
		String dir = new File(context.getCacheDir(), "audio").getPath();

		// Absolute paths come back unchanged, bare names are placed in the audio folder of the
		// cache directory, and empty or null input gives an empty string.
		assertEquals("/data/x.mp3", service.getFilePath("/data/x.mp3"));
		assertEquals(dir + "/x.mp3", service.getFilePath("x.mp3"));
		assertEquals("", service.getFilePath(""));
		assertEquals("", service.getFilePath(null));
	}
}
