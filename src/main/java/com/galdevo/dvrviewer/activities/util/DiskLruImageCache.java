/*
 * Each bitmap is compressed in the fixed format and quality into a file named after its key plus
 * .img. It is read back by decoding that file, and the folder is trimmed by last-modified time
 * after every write. All three entry points are synchronized on the single instance, so a write
 * and its trimming never interleave with a read.
 */
package com.galdevo.dvrviewer.activities.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The connections' preview pictures, one file a key in the app's cache folder. There is one cache: the first
 * call fixes its folder and size; later calls get the same one. Past the size the least recently written files
 * go.
 */
public class DiskLruImageCache {
	private static DiskLruImageCache instance;

	private final File dir;
	private final long maxSize;
	private final Bitmap.CompressFormat format;
	private final int quality;

	private DiskLruImageCache(File dir, long maxSize, Bitmap.CompressFormat format, int quality) {
		this.dir = dir;
		this.maxSize = maxSize;
		this.format = format;
		this.quality = quality;
		dir.mkdirs();
	}

	public static synchronized DiskLruImageCache getDiskLruImageCache(Context ctx, String uniqueName, int diskCacheSize,
			Bitmap.CompressFormat format, int quality) {
		if (instance == null)
			instance = new DiskLruImageCache(new File(ctx.getCacheDir(), uniqueName), diskCacheSize, format, quality);
		return instance;
	}

	public synchronized Bitmap getBitmap(String key) {
		File f = file(key);
		// A missing key gives null, as does a file that fails to read or decode.
		if (!f.isFile())
			return null;
		try {
			InputStream in = new FileInputStream(f);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (IOException e) {
			return null;
		}
	}

	public synchronized void put(String key, Bitmap bitmap) {
		try {
			OutputStream out = new FileOutputStream(file(key));
			bitmap.compress(format, quality, out);
			out.close();
		} catch (IOException e) {
			return;
		}
		// Trimming runs only after a successful write, and a maxSize of 0 or less turns it off.
		File[] files = dir.listFiles();
		if (files == null || maxSize <= 0)
			return;
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		long total = 0;
		for (File f : files)
			total += f.length();
		// Files are deleted from the oldest onward, and the newest file is always kept. Example:
		// with maxSize 100, files of 40, 50 and 30 bytes (oldest first) total 120. The 40 goes,
		// leaving 80, and the loop stops.
		for (int i = 0; i < files.length - 1 && total > maxSize; i++) {
			total -= files[i].length();
			files[i].delete();
		}
	}

	private File file(String key) {
		return new File(dir, key + ".img");
	}
}
