/*
 * JSON login request. The URL is the scheme, host, port and path with the params as query
 * parameters. The JSON body is sent as given and the reply is parsed as a JSONObject. Caching is
 * off, so every login reaches the DVR.
 */
package com.dallaria.httpapi.proc;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The WEBRA2 web login: POST {"login":{"userid","passwd","maxage"}} as JSON to the URL with the params in its
 * query (api=set_login.session.login). Reply {"data":{"_session":{"userid","grpid","ISESSIONID","permission"}}},
 * whose values the setup page takes as cookies.
 */
public class NfApiWebra2Login extends JsonObjectRequest {
    private static final String uripath = "/cgi-bin/webra_fcgi.fcgi";

    private Map<String, String> mHeaders;

    public NfApiWebra2Login(int method, String hscheme, String host, int port, JSONObject body, Map<String, String> params,
                            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
            throws MalformedURLException {
        super(method, makeURL(hscheme, host, port, params), body, listener, errorListener);
        setShouldCache(false);
    }

    private static String makeURL(String hscheme, String host, int port, Map<String, String> params)
            throws MalformedURLException {
        // Uri.Builder URL-encodes each query value. Example: makeParam's map gives
        // .../webra_fcgi.fcgi?api=set_login.session.login.
        Uri.Builder b = Uri.parse(new URL(hscheme, host, port, uripath).toExternalForm()).buildUpon();
        for (Map.Entry<String, String> p : params.entrySet())
            b.appendQueryParameter(p.getKey(), p.getValue());
        return b.build().toString();
    }

    public static Map<String, String> makeParam() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("api", "set_login.session.login");
        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Headers given through setHeaders are kept and merged with the parent's. Accept is put
        // last, so it overrides any earlier value. The same map is reused on every call.
        if (mHeaders == null)
            mHeaders = new LinkedHashMap<String, String>();
        mHeaders.putAll(super.getHeaders());
        mHeaders.put("Accept", "application/json");
        return mHeaders;
    }

    public void setHeaders(Map<String, String> headers) {
        mHeaders = headers;
    }
}
