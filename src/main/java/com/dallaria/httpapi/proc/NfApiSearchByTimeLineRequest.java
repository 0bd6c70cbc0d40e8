/*
 * Posts a timeline query. The caller builds the form with makeParam and passes it to the
 * constructor.
 */
package com.dallaria.httpapi.proc;

import com.android.volley.Response;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

/**
 * POST api=get_search.search.timeline: which of count slots of resolution seconds from start (unix seconds)
 * hold recordings. Reply RTRes: count characters per channel, channel after channel, '0' = none.
 */
public class NfApiSearchByTimeLineRequest extends NfApiStringRequest {
    private static final String uripath = "/cgi-bin/webra_fcgi.fcgi";

    public NfApiSearchByTimeLineRequest(int method, String hscheme, String host, int port, Map<String, String> params,
                                        Response.Listener<String> listener, Response.ErrorListener errorListener)
            throws MalformedURLException {
        super(method, hscheme, host, port, uripath, params, listener, errorListener);
    }

    /** @param type 1: recorded time (the only kind the screens ask for) */
    public static Map<String, String> makeParam(long start, int resolution, int count, int type) {
        // Values are sent as decimal strings. With resolution 60 and count 1440 the query covers
        // 24 hours from start in one-minute slots. RTRes then holds 1440 characters per channel,
        // so channel 2 is characters 1440-2879.
        Map<String, String> params = new HashMap<String, String>();
        params.put("api", "get_search.search.timeline");
        params.put("start", Long.toString(start));
        params.put("resolution", Integer.toString(resolution));
        params.put("count", Integer.toString(count));
        params.put("type", Integer.toString(type));
        return params;
    }
}
