/*
 * Callback that ImageSave calls once per save attempt, on success or failure.
 */
package com.dallaria.videoview;

/** Told whether a snapshot was saved; obj is the saved file's path. */
public interface OnImageSaveListener {
	void onImageSaveProc(boolean save, Object obj);
}
