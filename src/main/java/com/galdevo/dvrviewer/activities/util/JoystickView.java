/*
 * Each touch becomes a knob offset from the view centre, clamped to two thirds of the base radius.
 * Angle, power and direction are derived from that offset, and the view redraws. A Handler loop,
 * started on touch down and stopped on release, re-sends the last values so a held stick keeps
 * reporting without movement.
 */
package com.galdevo.dvrviewer.activities.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round joystick for continuous PTZ. While it is held, the listener hears the stick's angle (degrees,
 * counter-clockwise from the right), its power (0..100, distance from the centre) and its direction
 * (1 right, 2 right-up, 3 up, 4 left-up, 5 left, 6 left-down, 7 down, 8 right-down; 0 centred), at once
 * on each move and again every repeat interval. Let go, it springs back and reports 0, 0, 0.
 */
public class JoystickView extends View {

    public interface OnJoystickMoveListener {
        void onValueChanged(int angle, int power, int direction);
    }

    private OnJoystickMoveListener listener;
    private long repeatInterval;
    private final Handler handler = new Handler();
    private final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float knobX, knobY;
    private int angle, power, direction;

    private final Runnable repeat = new Runnable() {
        public void run() {
            report();
            // Reschedules itself until ACTION_UP or ACTION_CANCEL removes it.
            handler.postDelayed(this, repeatInterval);
        }
    };

    public JoystickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        basePaint.setColor(0xFF5A5F66);
        knobPaint.setColor(0xFF1191E2);
    }

    public void setOnJoystickMoveListener(OnJoystickMoveListener listener, long repeatInterval) {
        this.listener = listener;
        this.repeatInterval = repeatInterval;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius();
        canvas.drawCircle(cx, cy, r, basePaint);
        // The knob offset is relative to the centre, so 0,0 draws the knob in the middle.
        canvas.drawCircle(cx + knobX, cy + knobY, r / 3, knobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Example: a 180 px square gives radius 90 and a reach of 60. A touch 30 px from
                // the centre gives power 50, and any touch beyond 60 px is pulled back onto that
                // circle and gives 100.
                float r = radius() * 2 / 3;
                float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
                double dist = Math.sqrt(dx * dx + dy * dy);
                if (dist > r) {
                    dx = (float) (dx * r / dist);
                    dy = (float) (dy * r / dist);
                    dist = r;
                }
                knobX = dx;
                knobY = dy;
                power = r > 0 ? (int) (dist * 100 / r) : 0;
                // dy is negated because screen y grows downward, and adding 360 maps atan2's
                // -180..180 onto 0..359.
                angle = ((int) Math.round(Math.toDegrees(Math.atan2(-dy, dx))) + 360) % 360;
                // Each direction covers 45 degrees centred on its axis. At 45 degrees, 67/45 = 1,
                // and 1 % 8 + 1 = 2 (right-up). At 350 degrees, 372/45 = 8, which wraps to 0 and
                // gives 1 (right).
                direction = power == 0 ? 0 : ((angle + 22) / 45) % 8 + 1;
                // Only a new touch starts the repeat, so moves do not stack extra runnables.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    handler.postDelayed(repeat, repeatInterval);
                report();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(repeat);
                knobX = knobY = 0;
                angle = power = direction = 0;
                report();
                break;
        }
        invalidate();
        return true;
    }

    private void report() {
        if (listener != null)
            listener.onValueChanged(angle, power, direction);
    }
}
