/*
 * Requests the camera titles, sending the api name as a form parameter. The titles in the reply
 * are copied into the shared ITX.infoCamTitle array.
 */
package com.dallaria.httpapi.proc;

import com.android.volley.Response;
import com.dorvero.bigbrother.common.ITX;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

/** POST api=get_setup.camera.title: the channels' titles, title0 for channel 1 and so on. */
public class NfApiCameraNameRequest extends NfApiStringRequest {
    private static final String uripath = "/cgi-bin/webra_fcgi.fcgi";

    public NfApiCameraNameRequest(int method, String hscheme, String host, int port,
                                  Response.Listener<String> listener, Response.ErrorListener errorListener)
            throws MalformedURLException {
        super(method, hscheme, host, port, uripath, makeParam(), listener, errorListener);
    }

    private static Map<String, String> makeParam() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("api", "get_setup.camera.title");
        return params;
    }

    /** Puts the reply's titles into ITX.infoCamTitle (the video tiles show them). */
    public static void parseCameraName(String response) {
        // parseString and checkResponse come from NfApiStringRequest. Any result other than
        // SUCCESS_TO_CONNECT leaves the titles as they were.
        Map<String, String> map = parseString(response);
        if (checkResponse(map) != SUCCESS_TO_CONNECT)
            return;
        // Only indexes that already exist in infoCamTitle are filled, so extra titles in the reply
        // are ignored and missing keys keep the old title. infoCamTitle must be non-null here;
        // procLiveStatus sizes it from act_vloss.
        for (int i = 0; i < ITX.infoCamTitle.length; i++) {
            if (map.get("title" + i) != null)
                ITX.infoCamTitle[i] = map.get("title" + i);
        }
    }
}
