package standin.dvr;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Stand-in for the DVR's RTSP stream (part of the stand-in DVR, a device that can't be had here).
 * One TCP connection a session: SETUP (Basic credentials), PLAY, PAUSE, TEARDOWN; PLAY's headers X-ChMask,
 * X-AudioMask, X-Stream, X-IFrameOnly, X-MaxFrame, and for playback Range (clock=...Z-) and Scale. Media is
 * interleaved on the connection ('$', 0, 2-byte length) as a 12-byte ITX codec header and its payload (layout
 * written again here: channel id, media kind 0 video/1 audio/2 end of recording, resolution code 1 = 320x240,
 * 2 = 640x480, sub-second in 5 ms, UTC seconds u32, payload length u32, big-endian). Video is a JPEG of the
 * channel number and time on a field of the channel's colour; audio is a mu-law tone of 300 + 100 x ch Hz (ch from 0).
 * Live sends the current time; playback sends the recording clock's time from the asked second, forward or
 * backward at the asked speed, and an end-of-recording frame past either end of the recording.
 */
public class RtspServer {
	static final int OWN_RATE = 5;

	private final int channels;
	private final Map<String, String> users;
	private final Recording recording;
	private final ServerSocket server;
	private final AtomicInteger sessions = new AtomicInteger(1000);
	private volatile boolean running;

	public RtspServer(int port, int channels, Map<String, String> users, Recording recording) throws IOException {
		this.channels = channels;
		this.users = users;
		this.recording = recording;
		server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void start() {
		running = true;
		Thread t = new Thread(() -> {
			while (running) {
				try {
					Socket s = server.accept();
					new Thread(() -> serve(s), "RtspServer-session").start();
				} catch (IOException e) {
					return;
				}
			}
		}, "RtspServer");
		t.start();
	}

	public void stop() {
		running = false;
		try {
			server.close();
		} catch (IOException e) {
		}
	}

	/** One client connection. */
	private class Session {
		final Socket socket;
		final DataOutputStream out;
		String id;
		Thread streamer;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new DataOutputStream(socket.getOutputStream());
		}

		synchronized void reply(String status, String cseq, String extra) throws IOException {
			out.write(("RTSP/1.0 " + status + "\r\nCSeq: " + cseq + "\r\n" + extra + "\r\n").getBytes("ISO-8859-1"));
			out.flush();
		}

		synchronized void frame(int ch, int kind, int res, long ms, byte[] payload) throws IOException {
			out.write('$');
			out.write(0);
			out.writeShort(12 + payload.length);
			out.write(ch);
			out.write(kind);
			out.write(res);
			out.write((int) (ms % 1000 / 5));
			out.writeInt((int) (ms / 1000));
			out.writeInt(payload.length);
			out.write(payload);
			out.flush();
		}

		void stopStreaming() throws InterruptedException {
			if (streamer != null) {
				streamer.interrupt();
				streamer.join();
				streamer = null;
			}
		}
	}

	private void serve(Socket socket) {
		Session s = null;
		try (Socket sock = socket; InputStream in = sock.getInputStream()) {
			s = new Session(sock);
			while (running) {
				Map<String, String> req = readRequest(in);
				if (req == null)
					break;
				String method = req.get(""), cseq = req.get("cseq");
				if (!authorized(req.get("authorization"))) {
					s.reply("401 Unauthorized", cseq, "WWW-Authenticate: Basic realm=\"DVR\"\r\n");
					continue;
				}
				if (method.equals("SETUP")) {
					s.id = Integer.toString(sessions.incrementAndGet());
					s.reply("200 OK", cseq, "Session: " + s.id + "\r\nTransport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n");
				} else if (s.id == null || !s.id.equals(req.get("session"))) {
					s.reply("454 Session Not Found", cseq, "");
				} else if (method.equals("PLAY")) {
					s.stopStreaming();
					Play p = new Play(req);
					s.reply("200 OK", cseq, "Session: " + s.id + "\r\n");
					Session ss = s;
					s.streamer = new Thread(() -> stream(ss, p), "RtspServer-stream");
					s.streamer.start();
				} else if (method.equals("PAUSE")) {
					s.stopStreaming();
					s.reply("200 OK", cseq, "Session: " + s.id + "\r\n");
				} else if (method.equals("TEARDOWN")) {
					s.stopStreaming();
					s.reply("200 OK", cseq, "");
					break;
				} else {
					s.reply("501 Not Implemented", cseq, "");
				}
			}
		} catch (IOException | InterruptedException e) {
		} finally {
			try {
				if (s != null)
					s.stopStreaming();
			} catch (InterruptedException e) {
			}
		}
	}

	private boolean authorized(String header) {
		if (header == null || !header.startsWith("Basic "))
			return false;
		String idPw = new String(Base64.getDecoder().decode(header.substring(6).trim()));
		int c = idPw.indexOf(':');
		return c > 0 && idPw.substring(c + 1).equals(users.get(idPw.substring(0, c)));
	}

	/** A request's lines: "" = method, then headers by lower-case name; null at the end of the connection. */
	private static Map<String, String> readRequest(InputStream in) throws IOException {
		Map<String, String> m = new HashMap<>();
		String line = readLine(in);
		while (line != null && line.isEmpty())
			line = readLine(in);
		if (line == null)
			return null;
		m.put("", line.split(" ")[0]);
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			int c = line.indexOf(':');
			if (c > 0)
				m.put(line.substring(0, c).trim().toLowerCase(Locale.ENGLISH), line.substring(c + 1).trim());
		}
		return m;
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int b;
		while ((b = in.read()) >= 0 && b != '\n')
			if (b != '\r')
				sb.append((char) b);
		return b < 0 && sb.length() == 0 ? null : sb.toString();
	}

	/** What one PLAY asks for. */
	static class Play {
		final int chMask, audioMask, fps, scale;
		final boolean hd, live;
		final long fromMs;

		Play(Map<String, String> req) {
			chMask = Integer.parseInt(req.getOrDefault("x-chmask", "1"), 16);
			audioMask = Integer.parseInt(req.getOrDefault("x-audiomask", "0"), 16);
			hd = "1".equals(req.get("x-stream"));
			int max = Integer.parseInt(req.getOrDefault("x-maxframe", "0"));
			fps = "1".equals(req.get("x-iframeonly")) ? 1 : max > 0 ? Math.min(max, 15) : OWN_RATE;
			String range = req.get("range");
			live = range == null;
			long from = 0;
			if (!live) {
				try {
					SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ENGLISH);
					f.setTimeZone(TimeZone.getTimeZone("UTC"));
					from = f.parse(range.substring(range.indexOf('=') + 1, range.indexOf('-'))).getTime();
				} catch (Exception e) {
				}
			}
			fromMs = from;
			scale = Integer.parseInt(req.getOrDefault("scale", "1"));
		}
	}

	private void stream(Session s, Play p) {
		long period = 1000 / p.fps;
		double t = p.fromMs;
		long next = System.currentTimeMillis();
		try {
			while (!Thread.currentThread().isInterrupted()) {
				long ms = p.live ? System.currentTimeMillis() : (long) t;
				if (!p.live && (ms / 1000 < recording.startSec || ms / 1000 > recording.endSec())) {
					s.frame(0, 2, 0, ms, new byte[0]);
					return;
				}
				for (int ch = 0; ch < channels; ch++) {
					if ((p.chMask & (1 << ch)) != 0 && (p.live || recording.recorded(ch, ms / 1000)))
						s.frame(ch, 0, p.hd ? 2 : 1, ms, picture(ch, ms, p.hd));
					if ((p.audioMask & (1 << ch)) != 0)
						s.frame(ch, 1, 0, ms, tone(ch, ms, (int) (8 * period)));
				}
				t += p.scale * (double) period;
				next += period;
				long wait = next - System.currentTimeMillis();
				if (wait > 0)
					Thread.sleep(wait);
			}
		} catch (IOException | InterruptedException e) {
		}
	}

	static Color colour(int ch) {
		return Color.getHSBColor(ch / 16f, 0.9f, 0.9f);
	}

	/** The channel number and time on a field of the channel's colour, as a JPEG. */
	static byte[] picture(int ch, long ms, boolean hd) throws IOException {
		int w = hd ? 640 : 320, h = hd ? 480 : 240;
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(colour(ch));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h / 10));
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		g.drawString("CH " + (ch + 1), w / 20, h / 6);
		g.drawString(f.format(new Date(ms)), w / 20, h / 3);
		g.dispose();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(im, "jpg", o);
		return o.toByteArray();
	}

	/** n samples of a 300 + 100 x channel Hz tone, G.711 mu-law, continuing from the time ms. */
	static byte[] tone(int ch, long ms, int n) {
		byte[] b = new byte[n];
		long first = ms * 8;
		for (int i = 0; i < n; i++) {
			double v = Math.sin(2 * Math.PI * (300 + 100 * ch) * (first + i) / 8000.0) * 8000;
			b[i] = linearToUlaw((int) v);
		}
		return b;
	}

	static byte linearToUlaw(int pcm) {
		int sign = pcm < 0 ? 0x80 : 0;
		if (pcm < 0)
			pcm = -pcm;
		pcm = Math.min(pcm, 32635) + 0x84;
		int exp = 7;
		for (int mask = 0x4000; (pcm & mask) == 0 && exp > 0; mask >>= 1)
			exp--;
		int mant = (pcm >> (exp + 3)) & 0x0f;
		return (byte) ~(sign | (exp << 4) | mant);
	}
}
