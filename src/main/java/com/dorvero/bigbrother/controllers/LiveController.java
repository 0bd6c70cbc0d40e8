/*
 * Wraps the DVR's live-status query as one blocking call that hands a fixed api path, host, port
 * and credentials to BaseController.getResponse and returns its parsed reply map.
 */
package com.dorvero.bigbrother.controllers;

import java.util.Map;

/** The live status (the login) as a synchronous call; see NfApiLiveStatusRequest for the reply. */
public class LiveController extends BaseController {
    public Map<String, String> liveStatus(String host, int port, String userId, String userPw) {
        return getResponse(host, port, "/cgi-bin/webra_fcgi.fcgi?api=get_live.live.status", userId, userPw);
    }
}
