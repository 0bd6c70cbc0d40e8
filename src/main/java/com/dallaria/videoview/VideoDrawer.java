/*
 * Composes decoded video frames for up to 16 channels into one off-screen bitmap, laid out as a
 * single cell or a 2x2, 3x3 or 4x4 grid, and copies it to a SurfaceHolder on its own thread. A
 * SyncTimer thread started from run() takes frames from the BlockingQueue, asks the SyncManager
 * how long to wait, and publishes each in-time frame into bmdata under this object's monitor, the
 * same monitor the drawing loop holds while composing. Each published frame is kept per channel in
 * bmdataBuf, so cells of other channels keep showing their last picture. Pinch-zoom and panning
 * change the persistent matrix of globalCanvas, and pixels read back from the composed frame drive
 * a pull-back that closes background gaps at the edges. Callers set the holder, queue and context,
 * call startDraw(), and stop with setRunning(false).
 */
package com.dallaria.videoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.SurfaceHolder;

import com.dorvero.bigbrother.common.ITX;
import com.dallaria.util.icodecHeader.ITXCodecHeader;
import com.dallaria.utils.ByteUtils;
import com.dallaria.utils.CovertConfigure;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoDrawer implements Runnable {
	final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Bit flags for drawText, one horizontal and one vertical flag OR-ed together; if both flags
	 * of a pair are set, LEFT and TOP win.
	 */
	private final static int ALIGN_BOTTOM = 0x0001;
	private final static int ALIGN_TOP = 0x0002;
	private final static int ALIGN_LEFT = 0x0004;
	private final static int ALIGN_RIGHT = 0x0008;
	private final static int MIN_BUFFER = 3;
	static final boolean USE_DEBUG = false;
	/**
	 * When true, the next makeScreen that has a frame sends message what=1 to mHandler and clears
	 * this flag, so the message goes out once each time it is raised.
	 */
	public boolean progressbarIsShown = false;

	/**
	 * Zoom states; makeScreen returns to MODE_NORMAL whenever the view is at unzoomed width and no
	 * touch is in progress, and overlays and the per-frame canvas restore happen only in
	 * MODE_NORMAL.
	 */
	public final int MODE_NORMAL = 0;
	public final int MODE_ZOOM = 1;
	public final int MODE_ZOOM_DONT_CHANGE_CHANNEL = 2;
	public final int MODE_TOUCHING_END = 3;
	public final int MODE_TOUCHING = 4;
	public int mode = MODE_NORMAL;

	/**
	 * Pending zoom step relative to totalRatio, set by doScaleCanvas and reset to 1 by makeScreen
	 * only once the step is applied.
	 */
	public float ratio = 1.0f;
	/**
	 * On-screen size of the zoomed picture in pixels; the starting value 1 marks it as unset, and
	 * the first makeScreen replaces it with the canvas size.
	 */
	public float viewSizeX = 1.0f;
	public float viewSizeY = 1.0f;
	/**
	 * Pivot of the next zoom step; makeScreen moves it to a canvas edge whose midpoint shows
	 * background.
	 */
	public float viewCenterX = 1.0f;
	public float viewCenterY = 1.0f;
	public Handler mHandler = null;
	public SyncTimer timer;
	/**
	 * While true, the edge pull-back in makeScreen is skipped; doScaleCanvas clears it.
	 */
	public boolean touchingFlag = false;

	/**
	 * True when no canvas save is outstanding; makeScreen saves once before drawing a cell and
	 * restores only in MODE_NORMAL, so zoom transforms survive from one frame to the next.
	 */
	boolean saveflag = true;

	/**
	 * Multiplied by each applied zoom step and zeroed whenever the view is reset or returns to
	 * normal.
	 */
	double currentCanvasPositionX = 0;
	double currentCanvasPositionY = 0;

	boolean panning_init_flag = true;
	/**
	 * Product of all applied zoom steps; makeScreen refuses any step that would push it past 4.05.
	 */
	private double totalRatio = 1;

	public Context mContext;
	private boolean useSync;
	public com.dallaria.stream.SyncManager mSyncManager;

	/**
	 * Composition target of ITX.newWidth by ITX.newHeight, created by initScreen and copied to the
	 * surface on every loop.
	 */
	private Bitmap frame;

	private Canvas globalCanvas;

	/**
	 * Latest frame published by SyncTimer; shared between the two threads, and later replacements
	 * are made under this object's monitor.
	 */
	private com.dallaria.decoder.BitmapData bmdata;

	private BlockingQueue<com.dallaria.decoder.BitmapData> queue;

	private SurfaceHolder mHolder;

	private Paint p_chId;
	private Paint p_time;

	private boolean isRunning = true;
	static final String name = VideoDrawer.class.getSimpleName();
	private Thread thread;

	/**
	 * Per-channel flag: 1 when the cell drew a buffered frame in the last composition, 0 when it
	 * took the no-signal path.
	 */
	public Integer[] videoPlaying = new Integer[16];

	private boolean bFpsDraw = false;
	private boolean bResolutionDraw = false;

	private int curCh = 0;

	private Bitmap noSignalBitmap;

	private Bitmap covertBitmap;

	/**
	 * Sized by ITX.infoDVRChannel in the constructor and indexed by channel id; an id outside that
	 * range throws inside makeScreen, and run ignores the exception, so that pass is not shown.
	 */
	private FpsTracker fpsTracker[];
	private String timeStamp[];
	private com.dallaria.decoder.BitmapData bmdataBuf[] = null;

	/**
	 * Cells per grid side: 1, 2, 3 or 4.
	 */
	private int displayCnt = 1;
	Calendar cal;

	/**
	 * Prints only when USE_DEBUG is true; with the constant false the body never runs.
	 */
	private void DEBUG(String TAG, String msg) {
		if (USE_DEBUG) {
			System.out.println(TAG + ":" + msg);
		}
	}

	/**
	 * Only this constructor assigns mSyncManager, which SyncTimer calls, so a drawer built with
	 * the two-argument constructor needs it assigned before drawing starts.
	 */
	public VideoDrawer(Context c) {
		this(c, true);
		mSyncManager = com.dallaria.stream.SyncManager.getSyncManager();
	}

	public void setHandler(Handler mHandler) {
		this.mHandler = mHandler;

	}

	/**
	 * Allocates per-channel state and, when a context is given, prebuilds two 800x480 placeholders
	 * that makeScreen stretches into empty cells; the thread is only created here and startDraw
	 * starts it.
	 */
	public VideoDrawer(Context c, boolean useSync) {
		this.useSync = useSync;
		bmdataBuf = new com.dallaria.decoder.BitmapData[ITX.infoDVRChannel];
		fpsTracker = new FpsTracker[ITX.infoDVRChannel];
		for (int i = 0; i < ITX.infoDVRChannel; i++)
			fpsTracker[i] = new FpsTracker();
		timeStamp = new String[ITX.infoDVRChannel];
		mContext = c;

		if (mContext != null) {
			noSignalBitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.RGB_565);
			covertBitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.RGB_565);
			Canvas offscreen = new Canvas(noSignalBitmap);
			offscreen.drawColor(Color.BLACK);

			Paint pnt = new Paint();
			pnt.setAntiAlias(true);
			pnt.setTextSize(35);
			pnt.setColor(Color.WHITE);

			// The caption starts at a fixed offset left of centre rather than a measured text
			// width.
			offscreen.drawText("NO SIGNAL", noSignalBitmap.getWidth() / 2 - 90,
					noSignalBitmap.getHeight() / 2, pnt);

			// The same canvas and paint are reused to draw into the second bitmap.
			offscreen.setBitmap(covertBitmap);
			offscreen.drawColor(Color.BLACK);

			pnt.setAntiAlias(true);
			pnt.setTextSize(35);
			pnt.setColor(Color.WHITE);

			// The covert placeholder reads COVERT only when CovertConfigure.disp is "1"; otherwise
			// it carries the same caption as the no-signal image.
			if (CovertConfigure.disp.equals("1"))
				offscreen.drawText("COVERT", covertBitmap.getWidth() / 2 - 70,
						covertBitmap.getHeight() / 2, pnt);
			else
				offscreen.drawText("NO SIGNAL", covertBitmap.getWidth() / 2
						- 90, covertBitmap.getHeight() / 2, pnt);
		}

		thread = new Thread(this, name);

		for (int i = 0; i < 16; i++)
			videoPlaying[i] = 0;
	}

	@Override
	public void run() {
		// initScreen must run before the timer starts, because composition needs frame and
		// globalCanvas; until SyncTimer publishes a first frame the loop only sleeps 5 ms per
		// turn.
		initScreen();
		timer = new SyncTimer();
		timer.start();

		while (isRunning) {
			Canvas surfaceViewCanvas = null;
			try {
				if (bmdata != null) {
					// mHolder must already be set by setDisplay, since it is locked as soon as a
					// frame exists.
					surfaceViewCanvas = mHolder.lockCanvas();

					synchronized (mHolder) {
						if (surfaceViewCanvas != null) {
							// The frame is composed while holding this drawer's monitor, which
							// SyncTimer also takes when it replaces bmdata.
							synchronized (this) {
								makeScreen();
							}
							doDraw(surfaceViewCanvas, frame);
						}
					}
				} else {
					Thread.sleep(5);
				}
			} catch (Exception e) {
			} finally {
				// The locked canvas is posted even after a failure, so the surface is not left
				// locked.
				if (surfaceViewCanvas != null) {
					mHolder.unlockCanvasAndPost(surfaceViewCanvas);
				}
			}
		}
		// Ends the timer loop when the drawing loop exits.
		timer.bRun = false;
	}

	@SuppressWarnings("deprecation")
	private int convertDpToPx(int val) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val,
				mContext.getResources().getDisplayMetrics());
	}

	/**
	 * An existing frame is kept across restarts, but a new canvas is always made, so the zoom
	 * matrix starts from identity.
	 */
	private void initScreen() {
		if (frame == null) {
			frame = Bitmap.createBitmap(ITX.newWidth, ITX.newHeight,
					Bitmap.Config.ARGB_8888);
		}
		globalCanvas = new Canvas(frame);
		p_chId = new Paint();
		p_time = new Paint();
		p_chId.setTextAlign(Paint.Align.LEFT);
	}

	private void makeScreen() {
		// rgb(1,1,1) reads back as pixel 0xff010101, the exact value the zoom logic below treats
		// as empty background, so this fill and those comparisons must change together.
		globalCanvas.drawColor(Color.rgb(1, 1, 1));
		if (globalCanvas != null && viewSizeX == 1) {
			viewSizeX = globalCanvas.getWidth();
			viewSizeY = globalCanvas.getHeight();
		}

		// Overlay text is 16 dp in single view and 10 dp in any grid.
		if (ITX.current_view_cnt == 1) {
			p_chId.setTextSize(convertDpToPx(16));
			p_time.setTextSize(convertDpToPx(16));
		} else {
			p_chId.setTextSize(convertDpToPx(10));
			p_time.setTextSize(convertDpToPx(10));
		}

		int w, h, disx, disy;
		// Any view count other than 4, 9 or 16 gives a single cell.
		switch (ITX.current_view_cnt) {
		case 4:
			displayCnt = 2;
			break;
		case 9:
			displayCnt = 3;
			break;
		case 16:
			displayCnt = 4;
			break;
		default:
			displayCnt = 1;
			break;
		}

		// ITX.current_view_channel is 1-based; the first cell shows that channel and each later
		// cell the next one, e.g. channel 5 in a 2x2 grid fills cells with indices 4 to 7.
		int dispCh = ITX.current_view_channel - 1, chId;

		int disx1 = 0;
		int disy1 = 0;

		disx = ITX.newWidth / displayCnt;
		disy = ITX.newHeight / displayCnt;

		// Files the newest frame under its header channel id so each cell can redraw the latest
		// frame of its own channel even when a different channel just arrived.
		if (bmdata != null) {
			chId = bmdata.getItxHeader().getChannelId();
			bmdataBuf[chId] = bmdata;

			if (progressbarIsShown == true) {
				Message message = mHandler.obtainMessage();
				message.what = 1;
				message.arg2 = 0;
				message.obj = null;
				mHandler.sendMessage(message);
				progressbarIsShown = false;
			}
		}

		// Rows then columns; cell (i, j) is disx by disy pixels at (disx*j, disy*i), e.g. a
		// 1280x720 frame in a 2x2 grid gives 640x360 cells.
		for (int i = 0; i < displayCnt; i++) {

			disy1 = disy * i;

			for (int j = 0; j < displayCnt; j++) {
				// Once dispCh reaches the channel count it is no longer advanced, so every
				// remaining cell stays background.
				if (dispCh >= ITX.infoDVRChannel)
					continue;
				if (dispCh < 16) {

					if (dispCh > 15) {
						dispCh++;
						continue;
					}

					disx1 = disx * j;

					boolean isNoSignal = false;

					// Without a login group, models matching the ATM, ANF, SNF or OTM patterns
					// still show video and all others show no signal; in play modes 1 and 2 a
					// video-loss flag of "1" forces no signal and drops the buffered frame;
					// otherwise the covert setting decides.
					if (dispCh > 15)
						isNoSignal = true;
					else if (ITX.loginGroup == null
							&& (Pattern.matches(".*ATM_[0-9][0-9][0-9][0-9]*",
							ITX.infoModel)
							|| Pattern.matches(".*ANF_[0-9][0-9][0-9][0-9]*",
									ITX.infoModel)
							|| Pattern.matches(".*SNF.*", ITX.infoModel) || Pattern
								.matches(".*OTM.*", ITX.infoModel)))
						isNoSignal = false;
					else if (ITX.loginGroup == null)
						isNoSignal = true;
					else if (ITX.play_mode == 1
							&& ITX.actVloss[dispCh].equals("1")) {
						bmdataBuf[dispCh] = null;
						isNoSignal = true;
					} else if (ITX.play_mode == 2
							&& ITX.actVloss[dispCh].equals("1")) {
						bmdataBuf[dispCh] = null;
						isNoSignal = true;
					} else
						isNoSignal = CovertConfigure.getCovert(dispCh);

					if (!isNoSignal && bmdataBuf[dispCh] != null) {
						videoPlaying[dispCh] = 1;
						w = bmdataBuf[dispCh].getWidth();
						h = bmdataBuf[dispCh].getHeight();
						// For resolution codes 4, 20 and 134 only the top half of the decoded
						// bitmap is the source, e.g. a 704x480 bitmap is read as 704x240 and
						// stretched over the whole cell.
						int resolution = ByteUtils.unsignedByte(bmdataBuf[dispCh].getItxHeader().getResolution());

						switch (resolution) {
							case 4:
							case 20:
							case 134:
									h = h / 2;
									break;
							default:
									break;
						}

						disx = ITX.newWidth / displayCnt;
						disy = ITX.newHeight / displayCnt;

						Rect src = new Rect(0, 0, w, h);
						Rect dst = new Rect(disx1, disy1, disx1 + disx, disy1 + disy);

						// channel save
						if (saveflag) {
							globalCanvas.save(Canvas.ALL_SAVE_FLAG);
							saveflag = false;
						}
						// Sources under 640x360 in single view get bitmap filtering on KitKat and
						// later; everything else is drawn unfiltered.
						if (ITX.current_view_cnt == 1 && w < 640 && h < 360
								&& android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
							globalCanvas.drawBitmap(
									bmdataBuf[dispCh].getBitmap(), src, dst,
									new Paint(Paint.FILTER_BITMAP_FLAG));
						else
							globalCanvas.drawBitmap(
									bmdataBuf[dispCh].getBitmap(), src, dst,
									null);

						// An unzoomed view with no touch returns to MODE_NORMAL and zero offset; a
						// zoomed view with no pending step is marked as zoomed without channel
						// change.
						if (viewSizeX == globalCanvas.getWidth()
								&& mode != MODE_TOUCHING) {
							mode = MODE_NORMAL;
							currentCanvasPositionX = 0;
							currentCanvasPositionY = 0;
						} else if (ratio == 1.0f) {
							mode = MODE_ZOOM_DONT_CHANGE_CHANNEL;
						}
						if (ITX.current_view_cnt == 1) {
							// A pending step applies only in single view and only if the picture
							// would still be at least canvas width; otherwise a zoomed view
							// resets, e.g. viewSizeX 1600 at width 1280 with ratio 0.7 gives
							// 0.875, so setDefaultScreen runs.
							if (totalRatio != 1 || ratio != 1.0f) {
								if (viewSizeX * ratio / globalCanvas.getWidth() >= 1.0f) {
									// Before scaling, each canvas edge whose midpoint shows
									// background becomes the pivot on that axis.
									if (frame.getPixel(1,
											globalCanvas.getHeight() / 2) == 0xff010101)
										viewCenterX = 0;
									if (frame.getPixel(
											globalCanvas.getWidth() - 1,
											globalCanvas.getHeight() / 2) == 0xff010101)
										viewCenterX = globalCanvas.getWidth();
									if (frame.getPixel(
											globalCanvas.getWidth() / 2, 1) == 0xff010101)
										viewCenterY = 0;
									if (frame.getPixel(
											globalCanvas.getWidth() / 2,
											globalCanvas.getHeight() - 1) == 0xff010101)
										viewCenterY = globalCanvas.getHeight();
									// Steps beyond a total of 4.05 are not applied and ratio stays
									// pending, e.g. totalRatio 3.0 with ratio 1.5 gives 4.5 and is
									// skipped, while 2.0 with 1.5 gives 3.0 and is applied.
									if (totalRatio * ratio <= 4.05) {
										globalCanvas.scale(ratio, ratio,
												viewCenterX, viewCenterY);
										currentCanvasPositionX = currentCanvasPositionX
												* ratio;
										currentCanvasPositionY = currentCanvasPositionY
												* ratio;
										viewSizeX *= ratio;
										viewSizeY *= ratio;
										totalRatio = totalRatio * ratio;
										// mHandler receives what 0xfb after the step, and again
										// for every drawn cell below.
										mHandler.sendEmptyMessage(0xfb);
										ratio = 1.0f;
									}
									mode = MODE_ZOOM_DONT_CHANGE_CHANNEL;
								} else if (viewSizeX != globalCanvas.getWidth()) {
									setDefaultScreen();
								}
							}
						} else if (viewSizeX != globalCanvas.getWidth()) {
							setDefaultScreen();
						}

						mHandler.sendEmptyMessage(0xfb);

						// Pull the zoomed image back when background shows at the edges
						if (!touchingFlag && ITX.current_view_cnt == 1) {
							if (frame.getPixel(1, 1) == 0xff010101
									&& frame.getPixel(
											globalCanvas.getWidth() - 1, 1) == 0xff010101
									&& frame.getPixel(1,
											globalCanvas.getHeight() - 1) == 0xff010101
									&& frame.getPixel(
											globalCanvas.getWidth() - 1,
											globalCanvas.getHeight() - 1) == 0xff010101) {
								setDefaultScreen();
							} else {

								// Scans the bottom row from the left, then the top row if the
								// bottom is all background; e.g. first picture pixel at x 101 with
								// width 1280 and viewSizeX 2560 translates by -100*1280/2560 = -50
								// canvas units, which is 100 screen pixels at 2x.
								if (frame.getPixel(0,
										globalCanvas.getHeight() / 2) == 0xff010101) {
									for (int indexX = 1; indexX < globalCanvas
											.getWidth(); indexX++) {
										if (frame.getPixel(indexX,
												globalCanvas.getHeight() - 1) != 0xff010101) {
											globalCanvas.translate((indexX - 1)
													* -1
													* globalCanvas.getWidth()
													/ viewSizeX, 0);
											break;
										} else if (indexX == globalCanvas
												.getWidth() - 1) {
											for (int indexX2 = 1; indexX2 < globalCanvas
													.getWidth(); indexX2++) {
												if (frame.getPixel(indexX2, 0) != 0xff010101) {
													globalCanvas
															.translate(
																	(indexX2 - 1)
																			* -1
																			* globalCanvas
																					.getWidth()
																			/ viewSizeX,
																	0);
													break;
												}
											}
										}
									}
								}

								// Mirror of the left case from the right edge, translating by a
								// positive width-(indexX+1) pixels converted the same way.
								if (frame.getPixel(
										globalCanvas.getWidth() - 1,
										globalCanvas.getHeight() / 2) == 0xff010101) {
									for (int indexX = globalCanvas.getWidth() - 1; indexX > 0; indexX--) {
										if (frame.getPixel(indexX,
												globalCanvas.getHeight() - 1) != 0xff010101) {
											globalCanvas
													.translate(
															(globalCanvas
																	.getWidth() - (indexX + 1))
																	* globalCanvas
																			.getWidth()
																	/ viewSizeX,
															0);
											break;
										} else if (indexX == 1) {
											for (int indexX2 = globalCanvas
													.getWidth() - 1; indexX2 > 0; indexX2--) {
												if (frame.getPixel(indexX2, 0) != 0xff010101) {
													globalCanvas
															.translate(
																	(globalCanvas
																			.getWidth() - (indexX2 + 1))
																			* globalCanvas
																					.getWidth()
																			/ viewSizeX,
																	0);
													break;
												}
											}
										}
									}
								}

								// Scans the rightmost column downward, falling back to column 1;
								// the width ratio is used for the vertical axis too, which equals
								// the height ratio because every zoom step scales both axes alike.
								if (frame.getPixel(globalCanvas.getWidth() / 2,
										0) == 0xff010101) {
									for (int indexY = 1; indexY < globalCanvas
											.getHeight(); indexY++) {
										if (frame.getPixel(
												globalCanvas.getWidth() - 1,
												indexY) != 0xff010101) {
											globalCanvas.translate(
													0,
													(indexY - 1)
															* -1
															* globalCanvas
																	.getWidth()
															/ viewSizeX);
											break;
										} else if (indexY == globalCanvas
												.getHeight() - 1) {
											for (int indexY2 = 1; indexY2 < globalCanvas
													.getHeight(); indexY2++) {
												if (frame.getPixel(1, indexY2) != 0xff010101) {
													globalCanvas
															.translate(
																	0,
																	(indexY2 - 1)
																			* -1
																			* globalCanvas
																					.getWidth()
																			/ viewSizeX);
													break;
												}
											}
										}
									}
								}

								// Mirror of the top case, scanning upward from the bottom edge.
								if (frame.getPixel(globalCanvas.getWidth() / 2,
										globalCanvas.getHeight() - 1) == 0xff010101) {
									for (int indexY = globalCanvas.getHeight() - 1; indexY > 0; indexY--) {
										if (frame.getPixel(
												globalCanvas.getWidth() - 1,
												indexY) != 0xff010101) {
											globalCanvas.translate(
													0,
													(globalCanvas.getHeight() - (indexY + 1))
															* globalCanvas
																	.getWidth()
															/ viewSizeX);
											break;
										} else if (indexY == 1) {
											for (int indexY2 = globalCanvas
													.getHeight() - 1; indexY2 > 0; indexY2--) {
												if (frame.getPixel(1, indexY2) != 0xff010101) {
													globalCanvas
															.translate(
																	0,
																	(globalCanvas
																			.getHeight() - (indexY2 + 1))
																			* globalCanvas
																					.getWidth()
																			/ viewSizeX);
													break;
												}
											}
										}
									}
								}

							}

						}

						// Titles, dates and resolution are drawn only in MODE_NORMAL, so a zoomed
						// view shows none of them.
						if (mode == MODE_NORMAL) {
							if (dispCh > 15)
								drawText(p_chId, "", disx1 + 3, disy1 + 2,
										ALIGN_LEFT | ALIGN_TOP);
							else
								drawText(p_chId, ITX.infoCamTitle[dispCh],
										disx1 + 3, disy1 + 2, ALIGN_LEFT
												| ALIGN_TOP);
						}
						ITXCodecHeader header = bmdataBuf[dispCh].getItxHeader();
						// Header time is whole seconds plus an unsigned sub-second byte in 5 ms
						// steps, e.g. timestamp 100 and sub-second 200 give 100000 + 1000 = 101000
						// ms.
						long frameCurrentSubsec = ByteUtils.unsignedByte(header
								.getSubSec()) * 5;
						long frameCurrentTimeStamp = (header.getTimeStamp() * 1000L + frameCurrentSubsec);
						cal = ITX.mytzman.getCalendar(frameCurrentTimeStamp);
						// With DST display off, the zone's DST amount is subtracted from frames
						// recorded in daylight time.
						if (ITX.infoDst == 0
								&& cal.getTimeZone().inDaylightTime(cal.getTime())) {
							frameCurrentTimeStamp = frameCurrentTimeStamp
									- cal.getTimeZone().getDSTSavings();
							cal.add(Calendar.MILLISECOND, cal.getTimeZone()
									.getDSTSavings() * -1);
						}
						// The shared formatter gets this frame's zone before formatting, so each
						// cell's text follows its own calendar.
						ITX.sf.setTimeZone(cal.getTimeZone());
						timeStamp[dispCh] = ITX.sf.format(cal.getTime());

						// The date appears only in single view, anchored at the cell's
						// bottom-left.
						if (ITX.current_view_cnt == 1 && mode == MODE_NORMAL)
							drawText(p_time, "DATE : " + timeStamp[dispCh],
									disx1 + 3, disy1 + ITX.newHeight
											/ displayCnt, ALIGN_LEFT
											| ALIGN_BOTTOM);

						if (bResolutionDraw && mode == MODE_NORMAL) {
							// Shows w and h after any halving above, so a halved source reports
							// the halved height.
							String str = String.format(Locale.ENGLISH, "%dx%d", w, h);
							drawText(p_chId, str, disx1 + disx, disy1 + disy, ALIGN_RIGHT
									| ALIGN_BOTTOM);
						}

						// The tracker is touched each time this cell is composed once bmdata
						// exists, not only when a new frame of this channel arrives; the text sits
						// 40 pixels above the resolution line.
						if (bFpsDraw) {
							if (bmdata != null)
								fpsTracker[dispCh].touchFps();
							String strFps = String.format(Locale.ENGLISH, "%.2f",
									fpsTracker[dispCh].getFps());
							drawText(p_chId, strFps, disx1 + disx, disy1 + disy - 40,
									ALIGN_RIGHT | ALIGN_BOTTOM);
						}
						// Only MODE_NORMAL pops the save taken above; in zoom modes the save and
						// any scale or translate stay on the canvas.
						if (mode == MODE_NORMAL) {
							globalCanvas.restore();
							saveflag = true;
						}
					} else {
						// With no signal or no buffered frame and ITX.checkDisplayNosignal set,
						// the cell gets the no-signal image for video loss in play mode 1 or any
						// cell in play mode 2, the covert image for a covert channel in play mode
						// 1, and otherwise stays background; the title is drawn in all these
						// cases.
						videoPlaying[dispCh] = 0;
						mode = MODE_NORMAL;

						if (ITX.checkDisplayNosignal) {
							w = noSignalBitmap.getWidth();
							h = noSignalBitmap.getHeight();
							Rect src = new Rect(0, 0, w, h);
							Rect dst = new Rect(disx1, disy1, disx1
									+ ITX.newWidth / displayCnt, disy1
									+ ITX.newHeight / displayCnt);
							if (dispCh > 15)
								globalCanvas.drawBitmap(noSignalBitmap, src,
										dst, null);
							else if (ITX.play_mode == 1
									&& ITX.actVloss[dispCh].equals("1"))
								globalCanvas.drawBitmap(noSignalBitmap, src,
										dst, null);
							else if (ITX.play_mode == 2)
								globalCanvas.drawBitmap(noSignalBitmap, src,
										dst, null);
							else if (ITX.play_mode == 1
									&& ITX.infoCovertCh[dispCh] != 0)
								globalCanvas.drawBitmap(covertBitmap, src, dst,
										null);

							if (dispCh > 15)
								drawText(p_chId, "", disx1 + 3, disy1 + 2,
										ALIGN_LEFT | ALIGN_TOP);
							else
								drawText(p_chId, ITX.infoCamTitle[dispCh],
										disx1 + 3, disy1 + 2, ALIGN_LEFT
												| ALIGN_TOP);
						}
					}
					// Advances only for channels below 16, after the cell is handled.
					dispCh++;
				}
			}
		}
	}

	/**
	 * Undoes the accumulated zoom by scaling by width/viewSizeX around the canvas centre, e.g.
	 * viewSizeX 2560 at width 1280 scales by 0.5; afterwards viewSizeX and viewSizeY equal the
	 * canvas size and all zoom state is back to its start.
	 */
	public void setDefaultScreen() {
		globalCanvas.scale(globalCanvas.getWidth() / viewSizeX,
				globalCanvas.getWidth() / viewSizeX,
				globalCanvas.getWidth() / 2.0f,
				globalCanvas.getHeight() / 2.0f);
		viewSizeX = viewSizeX * (globalCanvas.getWidth() / viewSizeX);
		viewSizeY = viewSizeY * (globalCanvas.getHeight() / viewSizeY);
		mode = MODE_NORMAL;

		ratio = 1.0f;
		totalRatio = 1.0;
		currentCanvasPositionX = 0;
		currentCanvasPositionY = 0;
	}

	/**
	 * Turns a gesture's requested total zoom into a step relative to the current total, e.g.
	 * total_ratio 3 with totalRatio 2 gives ratio 1.5, which makeScreen applies on the next
	 * composition; ignored in the touching and plain zoom modes.
	 */
	public void doScaleCanvas(double total_ratio) {
		if (mode == MODE_ZOOM_DONT_CHANGE_CHANNEL || mode == MODE_NORMAL) {
			ratio = (float) (total_ratio / totalRatio);
			touchingFlag = false;
		}
	}

	public void panning(float currentMoveX, float currentMoveY) {
		// Converts a screen-pixel move into canvas units at the current zoom, e.g. 100 px at width
		// 1280 and viewSizeX 2560 translates by 50 units.
		float setX = globalCanvas.getWidth() * currentMoveX / viewSizeX;
		float setY = globalCanvas.getHeight() * currentMoveY / viewSizeY;
		globalCanvas.translate(setX, setY);
	}

	public void panningForNormal(float currentMoveX2, float currentMoveY2) {
		// Same conversion as panning.
		float setX = globalCanvas.getWidth() * currentMoveX2 / viewSizeX;
		float setY = globalCanvas.getHeight() * currentMoveY2 / viewSizeY;
		globalCanvas.translate(setX, setY);
	}

	public void saveCanvas() {
		// Saves only on the first call; panning_init_flag is not set back here, so later calls do
		// nothing.
		if (panning_init_flag == true) {
			globalCanvas.save();
			panning_init_flag = false;
		}
	}

	/**
	 * Returns the matrix to the last saved state and saves it again, so repeated calls keep the
	 * save-stack depth unchanged.
	 */
	public void resetScreen() {
		globalCanvas.restore();
		globalCanvas.save();
	}

	public com.dallaria.decoder.BitmapData[] getBmdataBuf() {
		// Returns the live array, which the drawing thread keeps writing into.
		return bmdataBuf;
	}

	/**
	 * x, y is a cell corner; TOP moves the baseline down by the text height and RIGHT moves the
	 * start left by its width plus one, e.g. 40-pixel text anchored at x 640 starts at 599. A
	 * black copy one pixel down and right forms a shadow, and the paint is left white.
	 */
	private void drawText(Paint p, String string, int x, int y, int align) {
		Rect bounds = new Rect();
		p.getTextBounds(string, 0, string.length(), bounds);
		if ((align & ALIGN_LEFT) != 0) {
		} else if ((align & ALIGN_RIGHT) != 0) {
			x -= bounds.width() + 1;
		}
		if ((align & ALIGN_TOP) != 0) {
			y += bounds.height();
		} else if ((align & ALIGN_BOTTOM) != 0) {
			y -= bounds.height();
		}
		p.setColor(Color.BLACK);
		globalCanvas.drawText(string, x + 1, y + 1, p);
		p.setColor(Color.WHITE);
		globalCanvas.drawText(string, x, y, p);
	}

	private void doDraw(Canvas canvas, Bitmap frame) {
		// Copies the composed frame to the surface origin without scaling.
		canvas.drawBitmap(frame, 0, 0, null);
	}

	/**
	 * Must be set before the first frame is published, since run locks this holder then.
	 */
	public void setDisplay(SurfaceHolder holder) {
		this.mHolder = holder;
	}

	public void setContext(Context context) {
		this.mContext = context;
	}

	public int getCurCh() {
		return curCh;
	}

	public void setCurCh(int curCh) {
		this.curCh = curCh;
	}

	/**
	 * A Thread starts only once, so a second call throws IllegalThreadStateException.
	 */
	public void startDraw() {
		thread.start();
	}

	public boolean isRunning() {
		return isRunning;
	}

	/**
	 * Stopping clears the timer flag before interrupting both threads, so a timer blocked in
	 * queue.take and a drawer in its sleep wake and find their flags cleared; setting true after a
	 * stop does not restart them.
	 */
	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;

		if (timer != null)
			timer.bRun = this.isRunning;

		if (this.isRunning == false) {
			if (timer != null)
				timer.interrupt();
			if (thread != null) {
				thread.interrupt();
			}
		}

	}

	/**
	 * SyncTimer polls every 200 ms until this is set.
	 */
	public void setQueue(
			BlockingQueue<com.dallaria.decoder.BitmapData> queue) {
		this.queue = queue;
	}

	public void setbFpsDraw(boolean bFpsDraw) {
		this.bFpsDraw = bFpsDraw;
	}

	public void setbResolutionDraw(boolean bResolutionDraw) {
		this.bResolutionDraw = bResolutionDraw;
	}

	/**
	 * Paces frames: each frame marked to draw waits the SyncManager delay before the next take,
	 * frames late or too far ahead are dropped, and checkDropFrame moves between 0 and 50 with
	 * recent timing.
	 */
	public class SyncTimer extends Thread {
		final int MAXVALUE_FOR_CHECKFRAME = 50;
		boolean bRun = true;
		int frameDropCount = 0;
		int checkDropFrame = MAXVALUE_FOR_CHECKFRAME;
		int flagForcheckDropFrame = 0;

		@Override
		public void run() {
			super.run();
			try {
				while (queue == null) {
					Thread.sleep(200);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Tells SyncManager that the next frame is the first.
			mSyncManager.setIsFirstFrame(true);

			while (bRun) {
				try {
					com.dallaria.decoder.BitmapData tmp = queue.take();
					// The very first frame is published at once, whatever its timing, so run
					// starts composing.
					if (bmdata == null)
						bmdata = tmp;
					if (tmp.isToDraw()) {
						int dtime = 5;
						dtime = mSyncManager.getDelayTime(tmp.getItxHeader(),
								ITX.current_view_cnt, ITX.isIframeOnly);

						// A delay over 5 s resets the first-frame flag and becomes a drop, since
						// dtime 0 fails the window below; checkDropFrame can then be lowered twice
						// for that one frame.
						if (dtime > 5000) {
							dtime = 0;
							mSyncManager.setIsFirstFrame(true);
							if (checkDropFrame > 0) {
								checkDropFrame--;
								Log.d("checkdropframe", checkDropFrame + "");
							}
						}

						// Reaching zero bumps it back to 10.
						if (checkDropFrame == 0)
							checkDropFrame = 10;

						// Only delays from 1 to 2999 ms publish the frame; zero, negative and 3000
						// ms or more count as drops.
						if (dtime > 0 && dtime < 3000) {
							synchronized (VideoDrawer.this) {
								bmdata = tmp;
								ITXCodecHeader itxCodecHeader = bmdata
										.getItxHeader();
								// Same millisecond formula as makeScreen; & 0xffL reads the
								// sub-second byte unsigned.
								ITX.lastVideoTimestamp = (itxCodecHeader
										.getTimeStamp() * 1000L + (itxCodecHeader
										.getSubSec() & 0xffL) * 5L);
							}
							frameDropCount = 0;
							flagForcheckDropFrame++;
							// raise the counter by one on every fifth frame in time
							if (checkDropFrame < MAXVALUE_FOR_CHECKFRAME)
							{
								if ((flagForcheckDropFrame % 5) == 0)
									checkDropFrame++;
							}

							// Without buffering in play mode 1 the wait shrinks to 1 ms.
							if (ITX.doBuffering == false && ITX.play_mode == 1)
								dtime = 1;

							Thread.sleep(dtime);
						} else {
							frameDropCount++;
							if (checkDropFrame > 0)
								checkDropFrame--;
							// After 11 drops in a row, SyncManager is told to start again from the
							// next frame.
							if (frameDropCount > 10) {
								mSyncManager.setIsFirstFrame(true);
								frameDropCount = 0;
							}
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public double getTotalRatio() {
		return totalRatio;
	}

	/**
	 * Returns false without saving when the channel has no buffered frame; otherwise hands the
	 * frame, channel and listener to the ImageSave singleton.
	 */
	public boolean imageSave(int channelID, Context ctx, OnImageSaveListener listener) {
		if (bmdataBuf[channelID] != null) {
			ImageSave.getInstance().save(ctx, bmdataBuf[channelID], channelID, listener);
			return true;
		}
		return false;
	}

	/**
	 * Uses the 1-based current view channel; any exception, such as an out-of-range channel, is
	 * logged and becomes false.
	 */
	public boolean imageSaveForPreview(Context ctx, String key) {
		try {
			if (bmdataBuf[ITX.current_view_channel - 1] == null) {
				return false;
			} else {
				ImageSave.getInstance().saveForPreview(
					ctx, bmdataBuf[ITX.current_view_channel - 1], ITX.current_view_channel - 1, key);
			}
		} catch (Exception e) {
			Log.e("VideoDrawer", "ImageSaveForPreview Error");
			return false;
		}
		return true;
	}

	public boolean isUseSync() {
		return useSync;
	}

	public void setUseSync(boolean useSync) {
		this.useSync = useSync;
	}
}
