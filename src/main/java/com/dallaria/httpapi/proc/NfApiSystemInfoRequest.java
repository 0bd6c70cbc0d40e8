/*
 * Builds a system-info request that works with either method, using makeParam's map for the URL
 * and for the form.
 */
package com.dallaria.httpapi.proc;

import com.android.volley.Request;
import com.android.volley.Response;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

/**
 * api=get_setup.system.info: the DVR's MAC (macaddr, 12 hex digits). POST sends the parameters as the form;
 * GET carries them in the URL (Volley sends no body with GET).
 */
public class NfApiSystemInfoRequest extends NfApiStringRequest {
    private static final String uripath = "/cgi-bin/webra_fcgi.fcgi";

    public NfApiSystemInfoRequest(int method, String hscheme, String host, int port, Map<String, String> params,
                                  Response.Listener<String> listener, Response.ErrorListener errorListener)
            throws MalformedURLException {
        // For GET only the api value is added to the path, giving
        // /cgi-bin/webra_fcgi.fcgi?api=get_setup.system.info. Other keys reach the DVR only with
        // POST. params must be non-null for GET, since it is read here.
        super(method, hscheme, host, port, method == Request.Method.GET ? uripath + "?api=" + params.get("api") : uripath,
                params, listener, errorListener);
    }

    public static Map<String, String> makeParam() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("api", "get_setup.system.info");
        return params;
    }
}
