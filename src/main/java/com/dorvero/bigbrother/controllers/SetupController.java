/*
 * Exposes two blocking DVR queries, user authority and system info; each passes its fixed api path
 * with host, port and credentials to BaseController.getResponse and returns the parsed reply map.
 */
package com.dorvero.bigbrother.controllers;

import java.util.Map;

/** The user-authority and system-info calls as synchronous calls (NfApiAuthRequest, NfApiSystemInfoRequest). */
public class SetupController extends BaseController {
    public Map<String, String> getUserAuthoritySetup(String host, int port, String userId, String userPw) {
        return getResponse(host, port, "/cgi-bin/webra_fcgi.fcgi?api=get_setup.user.authority", userId, userPw);
    }

    /**
     * Same call shape as the authority query; only the api name in the path differs.
     */
    public Map<String, String> getSystemSetup(String host, int port, String userId, String userPw) {
        return getResponse(host, port, "/cgi-bin/webra_fcgi.fcgi?api=get_setup.system.info", userId, userPw);
    }
}
