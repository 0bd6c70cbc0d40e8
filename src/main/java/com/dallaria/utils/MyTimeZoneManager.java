/*
 * Answers calendar and DST questions in the one MySimpleTimeZone given at construction, so the
 * same ms value reads as the DVR's local time.
 */
package com.dallaria.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** Gives calendars in the DVR's own time zone, which may differ from the phone's. */
public class MyTimeZoneManager {
    private final MySimpleTimeZone timeZone;

    public MyTimeZoneManager(MySimpleTimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public Calendar getCalendar(long timeMillis) {
        Calendar cal = Calendar.getInstance(timeZone);
        cal.setTimeInMillis(timeMillis);
        return cal;
    }

    public TimeZone getTimezone(long timeMillis) {
        return timeZone;
    }

    /**
     * True when the instant falls inside the zone's DST period, by its start and end rule.
     */
    public boolean isDateAmongDST(long timeMillis) {
        return timeZone.inDaylightTime(new Date(timeMillis));
    }
}
