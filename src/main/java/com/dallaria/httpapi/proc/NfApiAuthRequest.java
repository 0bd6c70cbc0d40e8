/*
 * The whole query is fixed in the URL, so the parameter map given to NfApiStringRequest is null.
 * The reply string goes to the caller's listener, and its key names match the ones
 * NfAuthChecker.update reads.
 */
package com.dallaria.httpapi.proc;

import com.android.volley.Response;

import java.net.MalformedURLException;

/**
 * GET api=get_setup.user.authority: the logged-in user's login_usr, login_group and the group rights
 * (remoteman/remoteusr, archman/archusr, ptzman/ptzusr, searchman/searchusr, setupman/setupusr), for NfAuthChecker.
 */
public class NfApiAuthRequest extends NfApiStringRequest {
    private static final String uripath = "/cgi-bin/webra_fcgi.fcgi?api=get_setup.user.authority";

    public NfApiAuthRequest(int method, String hscheme, String host, int port,
                            Response.Listener<String> listener, Response.ErrorListener errorListener)
            throws MalformedURLException {
        super(method, hscheme, host, port, uripath, null, listener, errorListener);
    }
}
