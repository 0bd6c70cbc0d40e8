/*
 * Pairs a bitmap made by ITXDecoder with the header of the frame it came from. Nothing changes
 * after construction.
 */
package com.dallaria.decoder;

import android.graphics.Bitmap;

import com.dallaria.util.icodecHeader.ITXCodecHeader;

/** One decoded picture of one channel, with the codec header it came with. */
public class BitmapData {
	private final ITXCodecHeader itxHeader;
	private final Bitmap bitmap;
	private final boolean toDraw;

	public BitmapData(ITXCodecHeader itxHeader, Bitmap bitmap, boolean toDraw) {
		this.itxHeader = itxHeader;
		this.bitmap = bitmap;
		this.toDraw = toDraw;
	}

	public ITXCodecHeader getItxHeader() {
		return itxHeader;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * Width and height are read from the bitmap on each call, so they need a non-null bitmap.
	 * ITXDecoder only builds one with a non-null bitmap.
	 */
	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	public boolean isToDraw() {
		return toDraw;
	}
}
