/*
 * A focus command request. Its channel and cmd are set after construction and only enter the form
 * when Volley asks for the parameters. The copy constructor builds a new request with another
 * host, method or listeners but the same command.
 */
package com.dallaria.httpapi.proc;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

/**
 * POST api=set_live.live.focus with channel (0-based) and cmd (image_focus_one_push or image_focus_home):
 * the IPX camera focus buttons.
 */
public class NfApiFocusRequest extends NfApiStringRequest {
    private static final String uripath = "/cgi-bin/webra_fcgi.fcgi";

    private int channel;
    private String cmd;

    public NfApiFocusRequest(int method, String hscheme, String host, int port,
                             Response.Listener<String> listener, Response.ErrorListener errorListener)
            throws MalformedURLException {
        super(method, hscheme, host, port, uripath, new HashMap<String, String>(), listener, errorListener);
    }

    /** A new request with the channel and cmd of an existing one. */
    public NfApiFocusRequest(NfApiFocusRequest request, int method, String hscheme, String host, int port,
                             Response.Listener<String> listener, Response.ErrorListener errorListener)
            throws MalformedURLException, AuthFailureError {
        this(method, hscheme, host, port, listener, errorListener);
        // Reads the source's fields directly, so the values it holds at copy time are used.
        setChannel(request.channel);
        setCmd(request.cmd);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // The parent's entries are copied first; api, channel and cmd then overwrite any keys of
        // the same name. channel is 0 and cmd is null until the setters run, so both must be set
        // before the request is queued.
        Map<String, String> map = new HashMap<String, String>(super.getParams());
        map.put("api", "set_live.live.focus");
        map.put("channel", Integer.toString(channel));
        map.put("cmd", cmd);
        return map;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }
}
