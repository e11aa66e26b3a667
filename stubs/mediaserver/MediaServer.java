// Stand-in for the artist's media host and radio station, which cannot be had here: a small HTTP
// server on 127.0.0.1:18931 serving what the app's track data names. /media/<name>.mp3 is a song
// file with ID3 tags (untagged.mp3 has none), /slow/<name>.mp3 the same sent slowly,
// /playlist.m3u a remote playlist, /live the live stream, /7.html its SHOUTcast-style status
// page and /page.html a web page that is no audio. Tests and the start runner start it.
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public final class MediaServer {
	public static final int PORT = 18931;
	public static final String BASE_URL = "http://127.0.0.1:" + PORT;

	static final int MAX_LISTENERS = 32;
	static final int BITRATE = 128;
	static final String ARTIST = "The Sample Band";
	static final String ALBUM = "Stand-in Sessions";
	static final String YEAR = "2018";

	/** A slow network: every answer waits this long first. */
	public static volatile int delayMillis;

	/** The station's status page is down: /7.html answers 404. */
	public static volatile boolean statusPageDown;

	/** What the station is playing now, as its status page tells it. */
	public static volatile String streamTitle = "Evening Show, Live";

	private static HttpServer server;
	private static int currentListeners;
	private static int peakListeners;
	private static final Set<String> uniqueListeners = new HashSet<>();

	private MediaServer() {
	}

	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 16);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", MediaServer::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			Thread.sleep(delayMillis);
			if (path.startsWith("/media/") && path.endsWith(".mp3")) {
				send(exchange, "audio/mpeg", songFile(path.substring(7, path.length() - 4)), 0);
			} else if (path.startsWith("/slow/") && path.endsWith(".mp3")) {
				send(exchange, "audio/mpeg", songFile(path.substring(6, path.length() - 4)), 200);
			} else if (path.equals("/playlist.m3u")) {
				send(exchange, "audio/x-mpegurl", ("#EXTM3U\n"
						+ "#EXTINF:-1,Web Song A\n" + BASE_URL + "/media/web_song_a.mp3\n"
						+ "#EXTINF:-1,Web Song B\n" + BASE_URL + "/media/web_song_b.mp3\n")
						.getBytes(StandardCharsets.UTF_8), 0);
			} else if (path.equals("/live")) {
				live(exchange);
			} else if (path.equals("/7.html") && !statusPageDown) {
				send(exchange, "text/html", ("<html><body>" + statusLine() + "</body></html>")
						.getBytes(StandardCharsets.ISO_8859_1), 0);
			} else if (path.equals("/page.html")) {
				send(exchange, "text/html; charset=utf-8",
						"<html><body><p>Not a song.</p></body></html>".getBytes(StandardCharsets.UTF_8), 0);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		} catch (InterruptedException e) {
			exchange.sendResponseHeaders(503, -1);
		} finally {
			exchange.close();
		}
	}

	/** current listeners, stream status, peak, max, unique listeners, bitrate, song title. */
	private static synchronized String statusLine() {
		// Stream status is always 1 here, while a SHOUTcast server reports 0 when no source is
		// connected.
		return currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
				+ uniqueListeners.size() + "," + BITRATE + "," + streamTitle;
	}

	private static void live(HttpExchange exchange) throws IOException {
		synchronized (MediaServer.class) {
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			// A live stream has no end: send silence until the listener goes, or for a minute.
			for (int i = 0; i < 600; i++) {
				out.write(silentFrames(2));
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException gone) {
			// The listener closed the connection.
		} finally {
			synchronized (MediaServer.class) {
				currentListeners--;
			}
		}
	}

	private static void send(HttpExchange exchange, String type, byte[] body, int delayPerKb)
			throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		for (int offset = 0; offset < body.length; offset += 1024) {
			out.write(body, offset, Math.min(1024, body.length - offset));
			if (delayPerKb > 0) {
				out.flush();
				try {
					Thread.sleep(delayPerKb);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/** A short silent MP3 whose ID3v2.3 tag names the song after the file. */
	static byte[] songFile(String name) {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		if (!name.equals("untagged")) {
			StringBuilder title = new StringBuilder();
			for (String word : name.split("_")) {
				if (!word.isEmpty()) {
					title.append(title.length() > 0 ? " " : "")
							.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
				}
			}
			byte[] frames = concat(textFrame("TIT2", title.toString()), textFrame("TPE1", ARTIST),
					textFrame("TALB", ALBUM), textFrame("TYER", YEAR));
			int size = frames.length;
			file.writeBytes(new byte[] { 'I', 'D', '3', 3, 0, 0, (byte) ((size >> 21) & 0x7f),
					(byte) ((size >> 14) & 0x7f), (byte) ((size >> 7) & 0x7f), (byte) (size & 0x7f) });
			file.writeBytes(frames);
		}
		file.writeBytes(silentFrames(40));
		return file.toByteArray();
	}

	private static byte[] textFrame(String id, String text) {
		byte[] value = text.getBytes(StandardCharsets.ISO_8859_1);
		int size = value.length + 1;
		byte[] frame = new byte[10 + size];
		System.arraycopy(id.getBytes(StandardCharsets.ISO_8859_1), 0, frame, 0, 4);
		frame[4] = (byte) (size >> 24);
		frame[5] = (byte) (size >> 16);
		frame[6] = (byte) (size >> 8);
		frame[7] = (byte) size;
		System.arraycopy(value, 0, frame, 11, value.length);
		return frame;
	}

	/** MPEG-1 Layer III frames at 128 kbps and 44.1 kHz, all silence. */
	private static byte[] silentFrames(int count) {
		byte[] frames = new byte[417 * count];
		for (int i = 0; i < count; i++) {
			frames[i * 417] = (byte) 0xff;
			frames[i * 417 + 1] = (byte) 0xfb;
			frames[i * 417 + 2] = (byte) 0x90;
			frames[i * 417 + 3] = (byte) 0x64;
		}
		return frames;
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.writeBytes(part);
		}
		return out.toByteArray();
	}
}
