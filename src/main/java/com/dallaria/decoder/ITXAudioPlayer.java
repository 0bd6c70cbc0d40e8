/*
 * Buffers mu-law chunks in a bounded queue and plays them on a worker thread, which converts each
 * chunk to 16-bit PCM. playAudio creates the AudioTrack once and starts a new thread. pauseAudio
 * ends the loop by clearing the flag and interrupting the blocked take, then empties the queue.
 * release also frees the track.
 */
package com.dallaria.decoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** Plays the audio channel of the stream: 8 kHz G.711 mu-law, decoded to 16-bit PCM and written to an AudioTrack. */
public class ITXAudioPlayer implements Runnable {
	private static final int SAMPLE_RATE = 8000;

	/**
	 * Holds at most 50 chunks. offer drops new audio when the queue is full, so the caller never
	 * blocks.
	 */
	private final BlockingQueue<byte[]> audio_queue = new LinkedBlockingQueue<byte[]>(50);
	private AudioTrack track;
	private Thread thread;
	private volatile boolean playing = false;

	/** Audio payload from the RTSP task; kept only while playing. */
	public void putAudio(byte[] ulaw) {
		if (playing)
			audio_queue.offer(ulaw);
	}

	public synchronized void playAudio() {
		if (playing)
			return;
		if (track == null) {
			// The buffer is at least 8000 bytes, half a second of 16-bit mono at 8 kHz, even when
			// the platform minimum is smaller.
			int size = Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE);
			track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
		}
		track.play();
		playing = true;
		thread = new Thread(this, "ITXAudioPlayer");
		thread.start();
	}

	public synchronized void pauseAudio() {
		playing = false;
		if (thread != null)
			thread.interrupt();
		if (track != null)
			track.pause();
		audio_queue.clear();
	}

	public boolean getAudioPlaying() {
		return playing;
	}

	public void clearAudioQueue() {
		audio_queue.clear();
	}

	/** Stops playing and frees the AudioTrack. */
	public synchronized void release() {
		pauseAudio();
		if (track != null)
			track.release();
		track = null;
	}

	@Override
	public void run() {
		AudioTrack t = track;
		while (playing) {
			try {
				byte[] ulaw = audio_queue.take();
				byte[] pcm = new byte[ulaw.length * 2];
				for (int i = 0; i < ulaw.length; i++) {
					short s = ulawToLinear(ulaw[i]);
					// Low byte first, the byte order AudioTrack takes for 16-bit PCM on Android.
					pcm[2 * i] = (byte) s;
					pcm[2 * i + 1] = (byte) (s >> 8);
				}
				t.write(pcm, 0, pcm.length);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** G.711 mu-law to 16-bit linear. */
	static short ulawToLinear(byte b) {
		// Inverted bits: low 4 are the mantissa, bits 4-6 the exponent, bit 7 the sign. Example:
		// 0xFF gives u=0 and t=0x84, so the result is 0. 0x00 gives u=0xFF and t=0xFC<<7=32256, so
		// the result is 132-32256=-32124.
		int u = ~b & 0xff;
		int t = ((u & 0x0f) << 3) + 0x84;
		t <<= (u & 0x70) >> 4;
		return (short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84);
	}
}
