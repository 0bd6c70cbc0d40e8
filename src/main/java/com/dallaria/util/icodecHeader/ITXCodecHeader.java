/*
 * Decodes the 12-byte header at offset off of a buffer into fixed fields, with no range checks.
 * The caller must make sure 12 bytes are there, and then reads the length payload bytes that
 * follow.
 */
package com.dallaria.util.icodecHeader;

/**
 * The ITX codec header in front of every media frame of the stream.
 *
 * Byte layout (12 bytes, multi-byte fields big-endian), followed by {@code length} payload bytes:
 * <pre>
 *  offset size field
 *   0     1    channel id, 0-based (0..15)
 *   1     1    media kind: 0 = video (one JPEG picture), 1 = audio (8 kHz G.711 mu-law), 2 = end of recording (no payload)
 *   2     1    resolution code: 1 = 320x240 (second stream), 2 = 640x480 (first/HD stream)
 *   3     1    sub-second, unsigned, in 5 ms units (0..199)
 *   4     4    UTC seconds since 1970, unsigned
 *   8     4    payload length in bytes
 * </pre>
 */
public class ITXCodecHeader {
	public static final int HEADER_SIZE = 12;
	public static final int MEDIA_VIDEO = 0;
	public static final int MEDIA_AUDIO = 1;
	public static final int MEDIA_EOF = 2;

	private final int channelId;
	private final int mediaKind;
	private final byte resolution;
	private final byte subSec;
	private final long timeStamp;
	private final int length;

	public ITXCodecHeader(byte[] b, int off) {
		channelId = b[off] & 0xff;
		mediaKind = b[off + 1] & 0xff;
		// Resolution and sub-second stay raw signed bytes, so a reader must mask them with 0xff,
		// as SyncManager does for sub-second.
		resolution = b[off + 2];
		subSec = b[off + 3];
		// The 0xffL mask makes the first byte a long, so the time stays unsigned: bytes 80 00 00
		// 00 give 2147483648, not a negative number.
		timeStamp = ((b[off + 4] & 0xffL) << 24) | ((b[off + 5] & 0xff) << 16) | ((b[off + 6] & 0xff) << 8) | (b[off + 7] & 0xff);
		length = ((b[off + 8] & 0xff) << 24) | ((b[off + 9] & 0xff) << 16) | ((b[off + 10] & 0xff) << 8) | (b[off + 11] & 0xff);
	}

	public int getChannelId() {
		return channelId;
	}

	public int getMediaKind() {
		return mediaKind;
	}

	public byte getResolution() {
		return resolution;
	}

	public byte getSubSec() {
		return subSec;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public int getLength() {
		return length;
	}
}
