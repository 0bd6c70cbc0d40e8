/*
 * Keeps one RTSP session to a DVR on two threads. The reader connects, sends SETUP itself, starts
 * the sender and then reads the socket, splitting interleaved media from text replies. The sender
 * writes queued requests. Public calls only check and change state and then queue a request, so
 * they return at once. An empty string in the queue stops the sender, which closes the socket and
 * so ends the reader.
 */
package com.dallaria.stream;

import com.dallaria.decoder.ITXAudioPlayer;
import com.dallaria.decoder.ITXDecoder;
import com.dallaria.util.icodecHeader.ITXCodecHeader;
import com.dorvero.bigbrother.common.ITX;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The RTSP client of one DVR session: one TCP connection to the DVR's RTSP port, one session carrying the
 * channels of the channel mask, media interleaved on the connection ('$', channel, 2-byte length, then an ITX
 * codec header and its payload). Video frames go to the decoder's input queue, audio to the audio player.
 * Requests are written by a sender thread, so the screen's calls never touch the network themselves.
 */
public class ITXRTSPTask {

	/** The screen's side of the session; called on the task's thread. */
	public interface RtspTaskListener {
		void onRtspTaskReady();

		void onRtspTaskFirstFrameReceived(int what, Object obj);

		void onRtspTaskEOFreceived(String msg);

		void clearQueueAfterStream();

		void onRtspTaskDisconnected(String msg);
	}

	/** A call the session's state does not allow. */
	public static class CannotTransitStateException extends Exception {
		private static final long serialVersionUID = 1L;

		public CannotTransitStateException(String msg) {
			super(msg);
		}
	}

	/**
	 * INIT until SETUP succeeds, READY after it, LIVE, PLAYBACK or PAUSED while streaming, CLOSED
	 * at the end. The transition methods check these states before queueing.
	 */
	private static final int INIT = 0, READY = 1, LIVE = 2, PLAYBACK = 3, PAUSED = 4, CLOSED = 5;
	/**
	 * The highest speed ff and rev reach before going back to 1.
	 */
	private static final int MAX_SPEED = 64;

	private final String host;
	private final int port;
	private final String user;
	private final String pw;
	private final ITXDecoder decoder;
	private final ITXAudioPlayer audio;
	private final RtspTaskListener listener;

	private volatile int state = INIT;
	private Socket socket;
	private String session;
	private int cseq = 0;
	private final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
	private Thread reader, sender;
	private volatile boolean firstFrame = true;
	/**
	 * CSeq to method name. sendPlay adds entries and readReply removes them as replies arrive. It
	 * is concurrent because the two sides run on different threads.
	 */
	private final Map<Integer, String> methods = new ConcurrentHashMap<Integer, String>();

	/**
	 * Parameters of the next PLAY. The defaults are video of channel 1, no audio, the second
	 * stream, forward at normal speed.
	 */
	private int chMask = 1;
	private int audioChMask = 0;
	private int streamIndex = 2;
	private long pbStartTime;
	private long pbEndTime;
	private boolean forward = true;
	private int speed = 1;

	public ITXRTSPTask(String host, int port, String user, String pw, ITXDecoder decoder, ITXAudioPlayer audio,
			RtspTaskListener listener) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.pw = pw;
		this.decoder = decoder;
		this.audio = audio;
		this.listener = listener;
	}

	/** Connects and sets the session up; the listener hears onRtspTaskReady or onRtspTaskDisconnected. */
	public void start() {
		// Until the reader has set READY, the transition methods throw
		// CannotTransitStateException.
		reader = new Thread(new Runnable() {
			public void run() {
				receive();
			}
		}, "ITXRTSPTask");
		reader.start();
	}

	public void live() throws CannotTransitStateException {
		check(state == READY || state == LIVE || state == PLAYBACK || state == PAUSED, "live");
		state = LIVE;
		sendPlay();
	}

	/** Sends PLAY again with the current masks, stream and playback time. */
	public void play() throws CannotTransitStateException {
		check(state == LIVE || state == PLAYBACK || state == PAUSED, "play");
		if (state == PAUSED)
			state = PLAYBACK;
		sendPlay();
	}

	public void pause() throws CannotTransitStateException {
		check(state == PLAYBACK || state == PAUSED, "pause");
		state = PAUSED;
		// PAUSE gets no entry in methods, so its reply never clears the screen's queues.
		requests.offer(SendRequestMsg.simple("PAUSE", host, port, ++cseq, user, pw, session));
	}

	/**
	 * Recorded video from startSec forward (dir 1) or from endSec backward (dir 0), at the given speed.
	 */
	public void playback(int startSec, int endSec, int dir, int speed) throws CannotTransitStateException {
		check(state == READY || state == LIVE || state == PLAYBACK || state == PAUSED, "playback");
		// dir 1 is forward; any other value plays backward. A speed below 1 is raised to 1.
		setPbParameter(startSec, dir == 1, endSec);
		this.speed = Math.max(1, speed);
		state = PLAYBACK;
		sendPlay();
	}

	/** Faster forward from sec: 2, 4 .. 64 times, then 1 again. */
	public void ff(long sec) throws CannotTransitStateException {
		check((state == PLAYBACK || state == PAUSED) && forward, "ff");
		pbStartTime = sec;
		// Example: from speed 8 the next calls give 16, 32, 64, then 1.
		speed = speed >= MAX_SPEED ? 1 : speed * 2;
		state = PLAYBACK;
		sendPlay();
	}

	/** Faster backward from sec: 2, 4 .. 64 times, then 1 again. */
	public void rev(long sec) throws CannotTransitStateException {
		check((state == PLAYBACK || state == PAUSED) && !forward, "rev");
		// Backward play restarts with sec as the new end time. sendPlay sends the speed negative.
		pbEndTime = sec;
		speed = speed >= MAX_SPEED ? 1 : speed * 2;
		state = PLAYBACK;
		sendPlay();
	}

	/** Playback window: from startSec forward, or from endSec backward. */
	public void setPbParameter(int startSec, boolean forward, int endSec) {
		this.pbStartTime = startSec;
		this.forward = forward;
		this.pbEndTime = endSec;
	}

	public void setPbStartTime(long sec) {
		pbStartTime = sec;
	}

	public void setPbEndTime(long sec) {
		pbEndTime = sec;
	}

	public boolean isForward() {
		return forward;
	}

	public int getSpeed() {
		return state == PAUSED ? 0 : speed;
	}

	/** 1 = first (HD) stream, 2 = second stream. */
	public void setStreamIndex(int index) {
		streamIndex = index;
	}

	/** Video channels, bit i = channel i+1. */
	public void setChMask(int mask) {
		chMask = mask;
	}

	/** Audio channel, bit i = channel i+1; 0 = none. */
	public void setAudioChMask(int mask) {
		audioChMask = mask;
	}

	/** TEARDOWN and close. */
	public void teardown() {
		// TEARDOWN is queued only once a session exists. The empty string after it stops the
		// sender once TEARDOWN is written, and the sender then closes the socket.
		if (state != INIT && state != CLOSED && session != null)
			requests.offer(SendRequestMsg.simple("TEARDOWN", host, port, ++cseq, user, pw, session));
		state = CLOSED;
		requests.offer("");
		// With no sender yet, SETUP is still pending, so the socket is closed here. The reader
		// then finds CLOSED and ends without reporting.
		if (sender == null)
			close();
	}

	private void check(boolean allowed, String call) throws CannotTransitStateException {
		if (!allowed)
			throw new CannotTransitStateException(call + " in state " + state);
	}

	private void sendPlay() {
		// Forward play starts at pbStartTime and backward play at pbEndTime. The speed is negative
		// backward; e.g. rev at 4x sends -4.
		long from = forward ? pbStartTime : pbEndTime;
		// Stored under the number the request is about to get, so the reply's CSeq finds the
		// entry.
		methods.put(cseq + 1, "PLAY");
		requests.offer(SendRequestMsg.play(host, port, ++cseq, user, pw, session, chMask, audioChMask, streamIndex,
				ITX.isIframeOnly, ITX.maxFrame, state == LIVE, from, forward ? speed : -speed));
	}

	private void close() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
	}

	private void receive() {
		try {
			socket = new Socket();
			// The connect timeout is 10 seconds. Reads have no timeout, so the reader waits for
			// data, end of stream or close.
			socket.connect(new InetSocketAddress(host, port), 10000);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			final OutputStream out = socket.getOutputStream();
			// SETUP is written directly because the sender does not exist yet. ISO-8859-1 maps
			// each char to one byte.
			out.write(SendRequestMsg.setup(host, port, ++cseq, user, pw).getBytes("ISO-8859-1"));
			out.flush();
			String[] reply = readReply(in);
			// Any status other than 200 ends the task and is reported with the status line.
			if (!reply[0].contains(" 200 ")) {
				state = CLOSED;
				close();
				listener.onRtspTaskDisconnected(reply[0]);
				return;
			}
			session = reply[1];
			sender = new Thread(new Runnable() {
				public void run() {
					try {
						while (true) {
							String req = requests.take();
							if (req.length() == 0)
								break;
							out.write(req.getBytes("ISO-8859-1"));
							out.flush();
						}
					} catch (Exception e) {
					}
					close();
				}
			}, "ITXRTSPTask-send");
			sender.start();
			// teardown ran while SETUP was pending: stop the new sender, which closes the socket.
			if (state == CLOSED) {
				requests.offer("");
				return;
			}
			state = READY;
			listener.onRtspTaskReady();
			while (true) {
				int b = in.read();
				if (b < 0)
					throw new IOException("closed by the DVR");
				// An interleaved frame is '$', one skipped channel byte, a 2-byte big-endian
				// length, then that many bytes. Example: 0x24 0x00 0x01 0x00 is followed by 256
				// bytes.
				if (b == '$') {
					in.readUnsignedByte();
					byte[] data = new byte[in.readUnsignedShort()];
					in.readFully(data);
					onMedia(data);
				} else {
					// Any other byte starts a text reply. It has already been read, so it is
					// passed in.
					String[] r = readReply(in, (char) b);
					// A PLAY reply ends the frames of the previous request. The screen's queues
					// are cleared, and the next video frame is reported as a first frame again.
					if (r[2].startsWith("PLAY")) {
						try {
							listener.clearQueueAfterStream();
						} catch (RuntimeException e) {
							// the screen's drawer may not run yet (its timer is null until the surface starts it)
						}
						firstFrame = true;
					}
				}
			}
		} catch (IOException e) {
			// A close caused by teardown has already set CLOSED, so only unexpected ends reach the
			// listener.
			if (state != CLOSED) {
				state = CLOSED;
				requests.offer("");
				listener.onRtspTaskDisconnected(e.getMessage());
			}
		}
	}

	private void onMedia(byte[] data) {
		ITXCodecHeader h = new ITXCodecHeader(data, 0);
		switch (h.getMediaKind()) {
		case ITXCodecHeader.MEDIA_VIDEO:
			// offer drops the frame when the decoder's queue is full, so reading never blocks on
			// decoding.
			decoder.input_queue.offer(data);
			if (firstFrame) {
				firstFrame = false;
				listener.onRtspTaskFirstFrameReceived(h.getChannelId(), h);
			}
			break;
		case ITXCodecHeader.MEDIA_AUDIO:
			byte[] ulaw = new byte[h.getLength()];
			System.arraycopy(data, ITXCodecHeader.HEADER_SIZE, ulaw, 0, ulaw.length);
			audio.putAudio(ulaw);
			break;
		case ITXCodecHeader.MEDIA_EOF:
			listener.onRtspTaskEOFreceived("end of recording");
			break;
		}
	}

	private String[] readReply(DataInputStream in) throws IOException {
		return readReply(in, (char) 0);
	}

	/** Reads one RTSP reply: {status line, Session value, the request it answers ("PLAY" .. by CSeq)}. */
	private String[] readReply(DataInputStream in, char first) throws IOException {
		String status = readLine(in, first);
		String sessionId = null, method = "";
		String line;
		int length = 0;
		// Headers end at the first empty line. Lines without a colon are skipped.
		while ((line = readLine(in, (char) 0)).length() > 0) {
			int c = line.indexOf(':');
			if (c < 0)
				continue;
			String k = line.substring(0, c).trim(), v = line.substring(c + 1).trim();
			if (k.equalsIgnoreCase("Session"))
				sessionId = v.split(";")[0];
			else if (k.equalsIgnoreCase("Content-Length"))
				length = Integer.parseInt(v);
			else if (k.equalsIgnoreCase("CSeq")) {
				String m = methods.remove(Integer.parseInt(v));
				method = m == null ? "" : m;
			}
		}
		in.skipBytes(length);
		return new String[] { status, sessionId, method };
	}

	/**
	 * Reads bytes up to LF, drops CR and takes each byte as one char. End of stream before LF
	 * throws, which ends the reader.
	 */
	private static String readLine(DataInputStream in, char first) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (first != 0)
			sb.append(first);
		int b;
		while ((b = in.read()) >= 0 && b != '\n')
			if (b != '\r')
				sb.append((char) b);
		if (b < 0)
			throw new IOException("closed by the DVR");
		return sb.toString();
	}
}
