/*
 * Builds a vertical column with one inflated bar row per possible channel (ITX.MAX_CHANNEL) and
 * labels each row with its 1-based number. Each row's bar ImageView is published through the
 * static mStatus array so other code can paint it. Before every measure, rows at or past
 * ITX.infoDVRChannel are hidden, so the visible count follows the DVR's channel count without
 * rebuilding any rows.
 */
package com.dorvero.bigbrother.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvero.bigbrother.common.ITX;
import com.galdevo.dvrviewer.R;

/**
 * The timeline search's rows, one a channel: its number and the bar that SearchByTimelineActivity paints
 * from the DVR's recording table. The bars are kept in mStatus, channel 0 first; rows past the DVR's
 * channel count are not shown.
 */
public class TimelineLayout extends LinearLayout {
    /**
     * Static: each new TimelineLayout overwrites the entries, so they always point at the most
     * recently built rows. The index is the 0-based channel.
     */
    public static ImageView[] mStatus = new ImageView[ITX.MAX_CHANNEL];

    public TimelineLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int ch = 0; ch < ITX.MAX_CHANNEL; ch++) {
            ViewGroup row = (ViewGroup) inflater.inflate(R.layout.search_by_timeline_bar, this, false);
            ((TextView) row.getChildAt(0)).setText(Integer.toString(ch + 1));
            mStatus[ch] = (ImageView) row.findViewById(R.id.search_timeline_bar);
            addView(row);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int ch = 0; ch < getChildCount(); ch++) {
            // infoDVRChannel is read again on every measure; e.g. with 8 channels, rows 0-7 stay
            // visible and rows 8 onward become GONE.
            int visibility = ch < ITX.infoDVRChannel ? VISIBLE : GONE;
            if (getChildAt(ch).getVisibility() != visibility)
                getChildAt(ch).setVisibility(visibility);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
