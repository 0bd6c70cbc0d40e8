/*
 * Fetches the DVR's time-zone setup and turns the reply map into a MySimpleTimeZone wrapped in
 * MyTimeZoneManager, with DST rules only when dst_use is 1.
 */
package com.dallaria.httpapi.proc;

import com.android.volley.Response;
import com.dallaria.utils.MySimpleTimeZone;
import com.dallaria.utils.MyTimeZoneManager;
import com.dorvero.bigbrother.common.Validator;

import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.Map;

/**
 * GET api=get_setup.system.timezone. Reply: tz_offset (minutes east of UTC), dst_use (0/1) and, with DST,
 * dst_start_month/dst_end_month (1-12), dst_start_week/dst_end_week (1-4, 5 = last), dst_start_wday/dst_end_wday
 * (0 Sunday - 6 Saturday), dst_start_min/dst_end_min (local minutes after midnight) and dst_bias (minutes).
 */
public class NfApiTimezoneRequest extends NfApiStringRequest {
    private static final String uripath = "/cgi-bin/webra_fcgi.fcgi?api=get_setup.system.timezone";

    public NfApiTimezoneRequest(int method, String hscheme, String host, int port,
                                Response.Listener<String> listener, Response.ErrorListener errorListener)
            throws MalformedURLException {
        super(method, hscheme, host, port, uripath, null, listener, errorListener);
    }

    /** The DVR's zone from the reply; a reply without tz_offset gives UTC. */
    public static MyTimeZoneManager procTimeZone(Map<String, String> map) {
        int offsetMin = number(map, "tz_offset");
        // Builds an id such as GMT-03:30. Example: tz_offset -210 gives the sign -, 210/60=3 hours
        // and 210%60=30 minutes.
        String id = String.format("GMT%s%02d:%02d", offsetMin < 0 ? "-" : "+", Math.abs(offsetMin) / 60, Math.abs(offsetMin) % 60);
        // Minutes to milliseconds, the unit used for every offset and DST time passed below.
        int rawOffset = offsetMin * 60000;
        if (number(map, "dst_use") != 1)
            return new MyTimeZoneManager(new MySimpleTimeZone(rawOffset, id));
        return new MyTimeZoneManager(new MySimpleTimeZone(rawOffset, id,
                number(map, "dst_start_month") - 1, week(map, "dst_start_week"), Calendar.SUNDAY + number(map, "dst_start_wday"),
                number(map, "dst_start_min") * 60000,
                number(map, "dst_end_month") - 1, week(map, "dst_end_week"), Calendar.SUNDAY + number(map, "dst_end_wday"),
                number(map, "dst_end_min") * 60000,
                number(map, "dst_bias") * 60000));
    }

    private static int week(Map<String, String> map, String key) {
        int week = number(map, key);
        return week == 5 ? -1 : week;
    }

    private static int number(Map<String, String> map, String key) {
        // Integer.MIN_VALUE from Validator.stringToInt becomes 0, so such a key counts as zero. A
        // missing dst_use therefore means no DST.
        int n = Validator.stringToInt(map.get(key));
        return n == Integer.MIN_VALUE ? 0 : n;
    }
}
