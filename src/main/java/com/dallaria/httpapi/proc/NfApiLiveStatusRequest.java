/*
 * Login request. Any delivered reply makes the credentials used the app's current user.
 * procLiveStatus then copies a successful reply's group, permission flags, per-channel video-loss
 * states, counters, clock and firmware version into the static ITX fields. The channel-sized
 * arrays are reallocated only when the channel count changes.
 */
package com.dallaria.httpapi.proc;

import com.android.volley.Response;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.common.Validator;

import java.net.MalformedURLException;
import java.util.Map;

/**
 * The login: GET api=get_live.live.status. The reply gives the user's group and rights, one act_vloss
 * character per channel, the sysdb counters, the device clock (curr_gmttime) and the firmware version (swver).
 */
public class NfApiLiveStatusRequest extends NfApiStringRequest {
    private static final String uripath = "/cgi-bin/webra_fcgi.fcgi?api=get_live.live.status";

    public NfApiLiveStatusRequest(int method, String hscheme, String host, int port,
                                  Response.Listener<String> listener, Response.ErrorListener errorListener)
            throws MalformedURLException {
        super(method, hscheme, host, port, uripath, null, listener, errorListener);
    }

    /** The DVR answered the login: its user and password are the logged-in ones. */
    @Override
    protected void deliverResponse(String response) {
        // mCredential comes from NfApiStringRequest; with no credential set, the stored user and
        // password stay unchanged. Volley calls deliverResponse only for successful replies, so a
        // failed login never overwrites them.
        if (mCredential != null) {
            ITX.userName = mCredential.getUserName();
            ITX.userPass = mCredential.getPassword();
        }
        super.deliverResponse(response);
    }

    /** Applies a successful live status to ITX; a failed one (resultChkConn != 0) changes nothing. */
    public static void procLiveStatus(Map<String, String> map, int resultChkConn) {
        if (resultChkConn != SUCCESS_TO_CONNECT)
            return;
        if (map.get("login_usr") != null)
            ITX.loginUser = map.get("login_usr");
        if (map.get("login_group") != null)
            ITX.loginGroup = map.get("login_group");
        // Permission flags missing from the reply keep their previous ITX value, unlike in
        // NfAuthChecker. Missing remoteman and remoteusr still fall back to 1.
        ITX.archMan = flag(map, "archman", ITX.archMan);
        ITX.archUsr = flag(map, "archusr", ITX.archUsr);
        ITX.ptzMan = flag(map, "ptzman", ITX.ptzMan);
        ITX.ptzUsr = flag(map, "ptzusr", ITX.ptzUsr);
        ITX.remoteMan = flag(map, "remoteman", 1);
        ITX.remoteUsr = flag(map, "remoteusr", 1);
        ITX.setupMan = flag(map, "setupman", ITX.setupMan);
        ITX.setupUsr = flag(map, "setupusr", ITX.setupUsr);
        ITX.searchMan = flag(map, "searchman", ITX.searchMan);
        ITX.searchUsr = flag(map, "searchusr", ITX.searchUsr);

        String vloss = map.get("act_vloss");
        if (vloss != null) {
            // The channel count is the length of act_vloss, one character per channel. Example:
            // "0010" gives 4 channels and actVloss {"0","0","1","0"}.
            ITX.infoDVRChannel = vloss.length();
            if (ITX.actVloss == null || ITX.actVloss.length != vloss.length())
                ITX.actVloss = new String[vloss.length()];
            // A new infoCamTitle or infoCovertCh array loses the titles and covert flags already
            // held. They stay null or 0 until they are set again.
            if (ITX.infoCamTitle == null || ITX.infoCamTitle.length != vloss.length())
                ITX.infoCamTitle = new String[vloss.length()];
            if (ITX.infoCovertCh == null || ITX.infoCovertCh.length != vloss.length())
                ITX.infoCovertCh = new int[vloss.length()];
            for (int i = 0; i < vloss.length(); i++)
                ITX.actVloss[i] = Character.toString(vloss.charAt(i));
        }
        if (map.get("sysdb_cam_title") != null)
            ITX.sysdbCamTitle = Long.parseLong(map.get("sysdb_cam_title"));
        if (map.get("sysdb_covert") != null)
            ITX.sysdbCovert = Long.parseLong(map.get("sysdb_covert"));
        if (map.get("sysdb_tzone") != null)
            ITX.sysdbTzone = Long.parseLong(map.get("sysdb_tzone"));
        if (map.get("curr_gmttime") != null)
            ITX.curr_gmttime = Long.parseLong(map.get("curr_gmttime"));
        if (map.get("swver") != null)
            ITX.swver = map.get("swver");
    }

    private static int flag(Map<String, String> map, String key, int absent) {
        return map.get(key) == null ? absent : Validator.stringToInt(map.get(key));
    }
}
