/*
 * Saves a channel's current bitmap through the shared instance in one of two ways. It either
 * writes a JPEG file in the public pictures folder and reports to a listener, or puts it into the
 * disk image cache under the caller's key.
 */
package com.dallaria.videoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.dallaria.decoder.BitmapData;
import com.galdevo.dvrviewer.activities.util.DiskLruImageCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Saves a channel's last picture: as a snapshot file in the pictures folder, or as the connection's preview. */
public class ImageSave {
	private static ImageSave instance;

	public static synchronized ImageSave getInstance() {
		if (instance == null)
			instance = new ImageSave();
		return instance;
	}

	/** Writes DVRViewer/CHn_yyyyMMdd_HHmmss.jpg under the pictures folder; the listener gets the path. */
	public void save(Context ctx, BitmapData data, int ch, OnImageSaveListener listener) {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "DVRViewer");
		// Channel 0 is named CH1, followed by the local date and time to the second, so two saves
		// of one channel in the same second get the same name.
		String name = "CH" + (ch + 1) + "_"
				+ new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date()) + ".jpg";
		File file = new File(dir, name);
		boolean saved = false;
		// When the folder can be neither found nor made, nothing is written and saved stays false.
		if (dir.isDirectory() || dir.mkdirs()) {
			try {
				OutputStream out = new FileOutputStream(file);
				// JPEG quality 90. compress returning false also leaves saved false.
				saved = data.getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
			} catch (IOException e) {
				saved = false;
			}
		}
		// The listener hears of failures too, with the path that would have been used.
		if (listener != null)
			listener.onImageSaveProc(saved, file.getPath());
	}

	/** Keeps the picture as the preview the connection list shows for this key. */
	public void saveForPreview(Context ctx, BitmapData data, int ch, String key) {
		// Stored with JPEG quality 70.
		DiskLruImageCache.getDiskLruImageCache(ctx, "", 0, Bitmap.CompressFormat.JPEG, 70).put(key, data.getBitmap());
	}
}
