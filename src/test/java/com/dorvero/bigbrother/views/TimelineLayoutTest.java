package com.dorvero.bigbrother.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dorvero.bigbrother.common.ITX;
import com.galdevo.dvrviewer.R;

/**
 * The timeline search's rows: one laid-out bar a DVR channel, none past the channel count, and a base
 * picture that SearchByTimelineActivity can scale to a bar's width and paint pixel by pixel.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineLayoutTest {
    @After
    public void reset() {
        ITX.infoDVRChannel = ITX.MAX_CHANNEL;
    }

    @Test
    public void oneBarPerChannelReadyToPaint() {
        ITX.infoDVRChannel = 4;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.search_by_timeline);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

        for (int ch = 0; ch < 4; ch++) {
            assertTrue(TimelineLayout.mStatus[ch].isShown());
            assertTrue(TimelineLayout.mStatus[ch].getWidth() > 0 && TimelineLayout.mStatus[ch].getHeight() > 0);
        }
        assertFalse(TimelineLayout.mStatus[4].isShown());
        assertEquals(activity.findViewById(R.id.timeline_layout), TimelineLayout.mStatus[0].getParent().getParent());

        Bitmap base = BitmapFactory.decodeResource(activity.getResources(), R.drawable.search_timeline_status_0);
        Bitmap bar = Bitmap.createScaledBitmap(base, TimelineLayout.mStatus[0].getWidth(), 11, false);
        bar.setPixel(0, 2, 0xFF40D0CB);
        assertEquals(0xFF40D0CB, bar.getPixel(0, 2));
    }
}
