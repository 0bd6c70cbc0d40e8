package com.galdevo.dvrviewer.activities.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.view.MotionEvent;

/** The directions LiveViewActivity maps to continuous PTZ: 1 right, counter-clockwise to 8 right-down; 0 on release. */
@RunWith(RobolectricTestRunner.class)
public class JoystickViewTest {
    @Test
    public void directionsAndRelease() {
        JoystickView stick = new JoystickView(RuntimeEnvironment.getApplication(), null);
        stick.layout(0, 0, 100, 100);
        final List<int[]> heard = new ArrayList<int[]>();
        stick.setOnJoystickMoveListener(new JoystickView.OnJoystickMoveListener() {
            public void onValueChanged(int angle, int power, int direction) {
                heard.add(new int[]{power, direction});
            }
        }, 100);

        float[][] at = {{100, 50}, {50, 0}, {0, 50}, {50, 100}, {90, 90}};
        int[] want = {1, 3, 5, 7, 8};
        stick.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        for (int i = 0; i < at.length; i++) {
            stick.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, at[i][0], at[i][1], 0));
            int[] last = heard.get(heard.size() - 1);
            assertEquals(want[i], last[1]);
            assertTrue(last[0] > 0 && last[0] <= 100);
        }
        stick.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 90, 90, 0));
        assertEquals(0, heard.get(heard.size() - 1)[1]);
    }
}
