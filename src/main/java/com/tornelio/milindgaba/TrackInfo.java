/*
 * Parses the ID3v2 tag at the head of a stream into four text fields. read checks the 10-byte
 * header, reads exactly the tag length it declares, then walks the frames. It copies the text of
 * the four frames it knows and steps over every other frame by its size.
 */
package com.tornelio.milindgaba;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The tags of a song file, as the track info dialog shows them; a field is null when the file
 * does not have it.
 */
public class TrackInfo {
	/** The text encodings an ID3v2 text frame names in its first byte. */
	private static final Charset[] ENCODINGS = { StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
			StandardCharsets.UTF_16BE, StandardCharsets.UTF_8 };

	public String title;
	public String artist;
	public String album;
	public String year;

	/**
	 * Reads the ID3v2.3 or 2.4 tag at the start of a file: title (TIT2), artist (TPE1), album
	 * (TALB) and year (TYER, or TDRC in 2.4). Null when the file starts with no such tag.
	 */
	static TrackInfo read(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		byte[] header = new byte[10];
		data.readFully(header);
		// Byte 3 is the major version, so a 2.2 tag, or a stream that does not start with ID3,
		// gives null.
		if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || header[3] < 3) {
			return null;
		}
		// Bytes 6 to 9 hold the tag size, excluding the header, as a syncsafe integer. readFully
		// throws EOFException if the stream ends sooner.
		byte[] tag = new byte[syncsafe(header, 6)];
		data.readFully(tag);
		TrackInfo info = new TrackInfo();
		int pos = 0;
		// Frames follow one another up to the padding (zeros) or the tag's end.
		while (pos + 10 <= tag.length && tag[pos] != 0) {
			String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
			// 2.4 gives frame sizes as syncsafe integers (7 bits a byte), 2.3 as plain ones.
			int size = header[3] >= 4 ? syncsafe(tag, pos + 4) : ByteBuffer.wrap(tag, pos + 4, 4).getInt();
			// Steps past the frame header (id, size, flags), so pos now points at the frame's
			// data.
			pos += 10;
			// A zero size, a negative size, or a size running past the tag ends the walk. The
			// fields read so far are still returned.
			if (size < 1 || size > tag.length - pos) {
				break;
			}
			if (id.equals("TIT2")) {
				info.title = text(tag, pos, size);
			} else if (id.equals("TPE1")) {
				info.artist = text(tag, pos, size);
			} else if (id.equals("TALB")) {
				info.album = text(tag, pos, size);
			} else if (id.equals("TYER") || id.equals("TDRC")) {
				info.year = text(tag, pos, size);
			}
			pos += size;
		}
		return info;
	}

	private static int syncsafe(byte[] bytes, int offset) {
		// Keeps 7 bits from each of four bytes. For example, bytes 00 00 02 01 give 2 × 128 + 1 =
		// 257.
		return (bytes[offset] & 0x7f) << 21 | (bytes[offset + 1] & 0x7f) << 14 | (bytes[offset + 2] & 0x7f) << 7
				| bytes[offset + 3] & 0x7f;
	}

	/** A text frame's first value: an encoding byte, then the text, which may end in a zero. */
	private static String text(byte[] frame, int offset, int size) {
		String text = new String(frame, offset + 1, size - 1, ENCODINGS[frame[offset]]);
		// Anything after the first NUL is dropped, including any further values in the same frame.
		int end = text.indexOf('\0');
		return end < 0 ? text : text.substring(0, end);
	}
}
