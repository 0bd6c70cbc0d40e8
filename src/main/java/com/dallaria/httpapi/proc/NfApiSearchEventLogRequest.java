/*
 * Posts an event-log query whose form comes from makeParam. The caller passes that map to the
 * constructor.
 */
package com.dallaria.httpapi.proc;

import com.android.volley.Response;

import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * POST api=get_search.search.eventlog: the events of the mask's kinds (1 alarm, 2 motion, 4 record, 0x78 other)
 * from start to end (unix seconds). Reply: result_count, then date&lt;i&gt; (unix seconds) and log&lt;i&gt;
 * (URL-encoded text) for each.
 */
public class NfApiSearchEventLogRequest extends NfApiStringRequest {
    private static final String uripath = "/cgi-bin/webra_fcgi.fcgi";

    public NfApiSearchEventLogRequest(int method, String hscheme, String host, int port, Map<String, String> params,
                                      Response.Listener<String> listener, Response.ErrorListener errorListener)
            throws MalformedURLException {
        super(method, hscheme, host, port, uripath, params, listener, errorListener);
    }

    /** @param ascending true: oldest event first */
    public static Map<String, String> makeParam(long mask, Calendar start, Calendar end, boolean ascending) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("api", "get_search.search.eventlog");
        // Mask bits combine: 3 asks for alarm and motion events, 7 adds record events.
        params.put("mask", Long.toString(mask));
        // Integer division cuts the calendars to whole seconds; e.g. 1500 ms after a second gives
        // that second. getTimeInMillis is UTC-based, so the calendars' zones do not change the
        // values sent.
        params.put("start", Long.toString(start.getTimeInMillis() / 1000));
        params.put("end", Long.toString(end.getTimeInMillis() / 1000));
        params.put("order", ascending ? "asc" : "desc");
        return params;
    }
}
