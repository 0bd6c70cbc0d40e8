/*
 * Builds JSON requests against a cloud API whose base URL comes from the dvrviewer.cloud.host
 * system property or a default. The caller's path is appended with no separator, so it must start
 * with a slash. Each getHeaders call forces JSON Accept and Content-Type over any caller-supplied
 * values.
 */
package com.dallaria.httpapi.proc;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * <b>IPEX API client request class</b>
 */

public class IpexApiRequest extends JsonObjectRequest {
    protected int port;
    protected String scheme = "http";
    protected String uripath;
    protected static Map<String, String> params;
    protected Map<String, String> mHeaders;
    protected Uri uri;
    private static final String HOST = System.getProperty("dvrviewer.cloud.host", "http://ipex.service.example");

    public IpexApiRequest(int method, String uripath, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, HOST+uripath, jsonRequest, listener, errorListener);
    }

    public IpexApiRequest(String uripath, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Without an explicit method, JsonObjectRequest uses GET when jsonRequest is null and POST
        // otherwise.
        super(HOST+uripath, jsonRequest, listener, errorListener);
    }

    @Override
    public String getBodyContentType() {
        return super.getBodyContentType();
    }

    @Override
    public byte[] getBody() {
        return super.getBody();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The same map is kept and written to on every call, so entries from setHeaders persist,
        // except Accept and Content-Type, which are always overwritten.
        if(mHeaders==null) mHeaders= new LinkedHashMap<>();
        mHeaders.putAll(super.getHeaders());
        mHeaders.put("Accept", "application/json");
        mHeaders.put("Content-Type", "application/json");
        return mHeaders;
    }

    /**
     * The map passed in is not copied; later getHeaders calls add entries to it.
     */
    public void setHeaders(Map<String, String> mHeaders) {
        this.mHeaders = mHeaders;
    }
}
