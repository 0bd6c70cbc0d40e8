/*
 * A plain mutable holder with public fields, filled once by its constructor in parameter order and
 * read directly by the list adapter.
 */
package com.galdevo.dvrviewer.activities.util;

import android.graphics.Bitmap;

/** One row of the DVR list: a saved DVR, local or from the cloud account. */
public class ServerInfo {
    /**
     * ServerListAdapter returns this as the row's item id.
     */
    public long rowID;
    public String servername;
    /**
     * Null makes the list show the default server icon.
     */
    public Bitmap preview;
    /**
     * True shows the cloud logo on the row; false hides it.
     */
    public boolean sequryLogo;
    public String mac;
    public String userId;
    public String userPw;
    public int idx;
    public String host;
    public int httpport;
    public int rtspport;
    public int auto_login;
    public String inputMode;
    public String swver;
    public boolean https;

    public ServerInfo(long rowID, String servername, Bitmap preview, boolean sequryLogo, String mac,
                      String userId, String userPw, int idx, String host, int httpport, int rtspport,
                      int auto_login, String inputMode, String swver, boolean https) {
        this.rowID = rowID;
        this.servername = servername;
        this.preview = preview;
        this.sequryLogo = sequryLogo;
        this.mac = mac;
        this.userId = userId;
        this.userPw = userPw;
        this.idx = idx;
        this.host = host;
        this.httpport = httpport;
        this.rtspport = rtspport;
        this.auto_login = auto_login;
        this.inputMode = inputMode;
        this.swver = swver;
        this.https = https;
    }
}
