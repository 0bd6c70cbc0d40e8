/*
 * Extends SimpleTimeZone and also keeps the DST start and end times of day it was built with, so
 * they can be read back.
 */
package com.dallaria.utils;

import java.util.SimpleTimeZone;

/** The DVR's time zone and DST rule; DST starts and ends at a time of day, in ms after local midnight. */
public class MySimpleTimeZone extends SimpleTimeZone {
    private final long dstStartTime;
    private final long dstEndTime;

    public MySimpleTimeZone(int rawOffset, String id) {
        super(rawOffset, id);
        // A zone with no DST rule reports 0 for both times.
        dstStartTime = 0;
        dstEndTime = 0;
    }

    public MySimpleTimeZone(int rawOffset, String id, int startMonth, int startDay, int startDayOfWeek, int startTime,
                            int endMonth, int endDay, int endDayOfWeek, int endTime, int dstSavings) {
        super(rawOffset, id, startMonth, startDay, startDayOfWeek, startTime,
                endMonth, endDay, endDayOfWeek, endTime, dstSavings);
        // These are ms after midnight, so 2 a.m. is 7200000. They are stored as given and not
        // checked here.
        dstStartTime = startTime;
        dstEndTime = endTime;
    }

    public long getDstStartTime() {
        return dstStartTime;
    }

    public long getDstEndTime() {
        return dstEndTime;
    }
}
