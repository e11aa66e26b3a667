/*
 * Runs the track lookup tasks: MediaSource against a live stream's status page, AssetTrackInfoTask
 * on a bundled file, and StreamTrackInfoTask on remote files. Each listener call is recorded in
 * heard in arrival order. run starts a task and idles the main looper until it finishes. serve
 * sets up a one-off local HTTP server for bodies a test builds itself, such as an ID3v2.4 tag
 * assembled by frame, syncsafe and concat.
 */
package com.tornelio.milindgaba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mediaserver.MediaServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {
	/**
	 * Holds MediaResult objects, "<url> <code>" strings for failures, and TrackInfo objects or
	 * null from the tag tasks.
	 */
	private final List<Object> heard = new ArrayList<>();
	private final MediaSource.MediaSourceListener listener = new MediaSource.MediaSourceListener() {
		@Override
		public void onMediaResult(MediaResult result) {
			heard.add(result);
		}

		@Override
		public void onFailure(String url, int code) {
			heard.add(url + " " + code);
		}
	};

	@Before
	public void startServer() throws Exception {
		MediaServer.start();
	}

	@SafeVarargs
	private static <P> void run(TrackInfoTask<P, ?> task, P... params) {
		task.execute(params);
		// AsyncTask marks itself FINISHED only after its result callback has run on the main
		// looper, so whatever the task reports is already in heard.
		assertTrue(ServiceHost.idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED, 10000));
	}

	/** A server on a free port answering every path with body; the caller stops it. */
	private static HttpServer serve(String type, byte[] body) throws Exception {
		// Port 0 lets the system pick a free port, read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	@Test
	public void mediaSourceReadsTheStreamStatusPageWhoseSongTitleHoldsCommas() throws Exception {
		// streamTitle is static on the server, so it is restored in finally for later tests.
		String title = MediaServer.streamTitle;
		MediaServer.streamTitle = "Night Mix, Part 2, Live";
		InputStream live = new URL(MediaServer.BASE_URL + "/live").openStream();
		try {
			// The /live connection is held open and read from, so a listener is connected while
			// the status page is fetched; the listener counts below rely on it.
			live.read();
			run(new MediaSource(listener), MediaServer.BASE_URL + "/live");
		} finally {
			live.close();
			MediaServer.streamTitle = title;
		}
		assertEquals(1, heard.size());
		MediaResult result = (MediaResult) heard.get(0);
		assertEquals("Night Mix, Part 2, Live", result.getStreamTitle());
		assertEquals(1, result.streamStatus);
		assertTrue(result.currentListeners >= 1);
		assertTrue(result.peakListeners >= result.currentListeners);
		assertEquals(1, result.uniqueListeners);
		assertEquals(32, result.maxListeners);
		assertEquals(128, result.bitrate);
	}

	@Test
	public void mediaSourceWithoutStatusPageFailsThenHandsOnTheEmptyResult() throws Exception {
		HttpServer server = serve("text/html", "<html><body><p>Not a song.</p></body></html>".getBytes());
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
		try {
			// The HTML page has no status data, giving failure code -1. Once the server is stopped
			// nothing answers, giving -3. Each failure is followed by the empty result.
			run(new MediaSource(listener), url);
		} finally {
			server.stop(0);
		}
		// Now nothing listens on that port at all.
		run(new MediaSource(listener), url);
		assertEquals(Arrays.asList(url + " -1", MediaResult.empty(), url + " -3", MediaResult.empty()), heard);
		// MediaResult.empty() returns the same instance each time.
		assertSame(MediaResult.empty(), heard.get(3));
	}

	@Test
	public void assetTrackInfoTaskReadsTheTagsOfABundledFile() throws Exception {
		AssetFileDescriptor descriptor =
				RuntimeEnvironment.getApplication().getAssets().openFd("Audio379931/morning.mp3");
		run(new AssetTrackInfoTask(heard::add), descriptor);
		TrackInfo info = (TrackInfo) heard.get(0);
		assertEquals(Arrays.asList("Morning Song", "The Sample Band", "Daylight", "2016"),
				Arrays.asList(info.title, info.artist, info.album, info.year));
		// The task closes the descriptor it was given.
		assertFalse(descriptor.getFileDescriptor().valid());
	}

	@Test
	public void streamTrackInfoTaskReadsTheTagsAtTheStartOfARemoteFile() {
		run(new StreamTrackInfoTask(heard::add), MediaServer.BASE_URL + "/media/evening_walk.mp3");
		run(new StreamTrackInfoTask(heard::add), MediaServer.BASE_URL + "/media/untagged.mp3");
		TrackInfo info = (TrackInfo) heard.get(0);
		assertEquals(Arrays.asList("Evening Walk", "The Sample Band", "Stand-in Sessions", "2018"),
				Arrays.asList(info.title, info.artist, info.album, info.year));
		// A file without tags yields a null TrackInfo rather than a failure.
		assertNull(heard.get(1));
	}

	@Test
	public void tagsOfVersion24WithSyncsafeSizesAndEveryTextEncodingAreRead() throws Exception {
		// A 200-byte frame first: its syncsafe size (01 48) read as a plain one would lose the rest.
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		// Zero bytes as the frame body. Its size, 200, is written syncsafe as 00 00 01 48, that is
		// 1 × 128 + 72.
		frame(frames, "PRIV", new byte[200]);
		// The first body byte names the text encoding: 1 is UTF-16 with byte-order mark (Java's
		// UTF_16 writes one), 2 is UTF-16BE without it, 3 is UTF-8, and 0 is ISO-8859-1.
		frame(frames, "TIT2", concat(new byte[] { 1 }, "Dawn Song\0".getBytes(StandardCharsets.UTF_16)));
		frame(frames, "TPE1", concat(new byte[] { 2 }, "Früh Band".getBytes(StandardCharsets.UTF_16BE)));
		// The expected album is "Süd", so reading stops at the first terminator.
		frame(frames, "TALB", concat(new byte[] { 3 }, "Süd\0Nord".getBytes(StandardCharsets.UTF_8)));
		frame(frames, "TDRC", concat(new byte[] { 0 }, "2017".getBytes(StandardCharsets.ISO_8859_1)));
		// A 10-byte header: "ID3", major version 4, revision 0, flags 0 and four size bytes filled
		// in below. After the frames come 50 bytes of zero padding.
		byte[] tag = concat(new byte[] { 'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0 }, frames.toByteArray(), new byte[50]);
		// The tag size counts everything after the 10-byte header.
		syncsafe(tag, 6, tag.length - 10);
		HttpServer server = serve("audio/mpeg", tag);
		try {
			run(new StreamTrackInfoTask(heard::add), "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3");
		} finally {
			server.stop(0);
		}
		TrackInfo info = (TrackInfo) heard.get(0);
		assertEquals(Arrays.asList("Dawn Song", "Früh Band", "Süd", "2017"),
				Arrays.asList(info.title, info.artist, info.album, info.year));
	}

	@Test
	public void cancelledLookupCallsNothing() {
		MediaSource task = new MediaSource(listener);
		task.execute(MediaServer.BASE_URL + "/live");
		// Cancelled with interruption right after execute. The extra 300 ms of idling catches any
		// result posted late.
		task.cancel(true);
		assertTrue(ServiceHost.idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED, 10000));
		ServiceHost.idleFor(300);
		assertTrue(heard.isEmpty());
	}

	private static void frame(ByteArrayOutputStream out, String id, byte[] body) {
		// A 10-byte frame header: the four-character id, four size bytes and two zero flag bytes.
		byte[] header = concat(id.getBytes(StandardCharsets.ISO_8859_1), new byte[6]);
		syncsafe(header, 4, body.length);
		out.writeBytes(concat(header, body));
	}

	/**
	 * Writes value as four bytes of 7 bits each, highest first, with each top bit clear. Shifts of
	 * 21, 14, 7 and 0 turn 200 into 0, 0, 1, 72. Bits above the 28th are dropped.
	 */
	private static void syncsafe(byte[] bytes, int offset, int value) {
		for (int i = 0; i < 4; i++) {
			bytes[offset + i] = (byte) ((value >> (21 - 7 * i)) & 0x7f);
		}
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.writeBytes(part);
		}
		return out.toByteArray();
	}
}
