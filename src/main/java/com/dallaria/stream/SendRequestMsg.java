package com.dallaria.stream;

import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The RTSP requests of an ITX session (one TCP connection, media interleaved on it). Besides the usual RTSP
 * headers a PLAY carries:
 * <pre>
 * X-ChMask: 000f        video channels, hex, bit i = channel i+1
 * X-AudioMask: 0004     audio channel, hex, bit i = channel i+1 (0 = no audio)
 * X-Stream: 1           1 = first (HD) stream, 2 = second stream
 * X-IFrameOnly: 0       1 = key frames only
 * X-MaxFrame: 15        frames a second a channel (0 = the device's own rate)
 * Range: clock=20261214T101500Z-   playback only (no Range = live): the second to play from
 * Scale: -4             playback direction (sign) and speed
 * </pre>
 */
public class SendRequestMsg {
	/** "1" = first (HD) stream, "2" = second stream. */
	public static String HD = "2";

	static final String PATH = "/itx";

	static String setup(String host, int port, int cseq, String user, String pw) {
		return "SETUP rtsp://" + host + ":" + port + PATH + " RTSP/1.0\r\n"
				+ "CSeq: " + cseq + "\r\n"
				+ auth(user, pw)
				+ "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n\r\n";
	}

	static String play(String host, int port, int cseq, String user, String pw, String session, int chMask,
			int audioMask, int streamIndex, boolean iframeOnly, int maxFrame, boolean live, long fromSec,
			int scale) {
		StringBuilder sb = new StringBuilder();
		sb.append("PLAY rtsp://").append(host).append(":").append(port).append(PATH).append(" RTSP/1.0\r\n");
		sb.append("CSeq: ").append(cseq).append("\r\n");
		sb.append(auth(user, pw));
		sb.append("Session: ").append(session).append("\r\n");
		// %04x pads to at least four lowercase hex digits: chMask 15 gives 000f and 0x8001 gives
		// 8001. Locale.ENGLISH keeps the digits ASCII whatever the phone's language.
		sb.append(String.format(Locale.ENGLISH, "X-ChMask: %04x\r\n", chMask));
		sb.append(String.format(Locale.ENGLISH, "X-AudioMask: %04x\r\n", audioMask));
		sb.append("X-Stream: ").append(streamIndex).append("\r\n");
		sb.append("X-IFrameOnly: ").append(iframeOnly ? 1 : 0).append("\r\n");
		sb.append("X-MaxFrame: ").append(maxFrame).append("\r\n");
		// Range and Scale are written only for playback, so a live PLAY never carries them.
		// fromSec is seconds since 1970; it is turned into ms for Date, then printed in UTC with
		// an open end.
		if (!live) {
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ENGLISH);
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			sb.append("Range: clock=").append(f.format(new Date(fromSec * 1000L))).append("-\r\n");
			sb.append("Scale: ").append(scale).append("\r\n");
		}
		return sb.append("\r\n").toString();
	}

	static String simple(String method, String host, int port, int cseq, String user, String pw, String session) {
		return method + " rtsp://" + host + ":" + port + PATH + " RTSP/1.0\r\n"
				+ "CSeq: " + cseq + "\r\n"
				+ auth(user, pw)
				+ "Session: " + session + "\r\n\r\n";
	}

	/**
	 * NO_WRAP keeps the Base64 text on one line, since a line break would end the header early.
	 */
	private static String auth(String user, String pw) {
		return "Authorization: Basic "
				+ Base64.encodeToString((user + ":" + pw).getBytes(), Base64.NO_WRAP) + "\r\n";
	}
}
