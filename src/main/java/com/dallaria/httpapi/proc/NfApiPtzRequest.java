/*
 * Builds a PTZ command request for a live channel and sends it to a fixed CGI path. Callers set
 * the channel, command and two string parameters in one of two ways. setPtzParams or the setters
 * store them directly. setPtz packs speed, preset and swing values into the two strings and may
 * rescale speed. getParams then adds them to the form along with api=set_live.live.ptz. The second
 * constructor copies those four values from an existing request.
 */
package com.dallaria.httpapi.proc;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.dorvero.bigbrother.common.ITX;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class NfApiPtzRequest extends NfApiStringRequest {
    private static final String uripath = "/cgi-bin/webra_fcgi.fcgi";
    public static final int PTZ_CMD_PAN_LEFT = 0;
    public static final int PTZ_CMD_PAN_RIGHT = 1;
    public static final int PTZ_CMD_TILT_UP = 2;
    public static final int PTZ_CMD_TILT_DOWN = 3;
    public static final int PTZ_CMD_ZOOM_WIDE = 4;
    public static final int PTZ_CMD_ZOOM_TELE = 5;
    public static final int PTZ_CMD_PT_LEFT_UP = 6;
    public static final int PTZ_CMD_PT_LEFT_DOWN = 7;
    public static final int PTZ_CMD_PT_RIGHT_UP = 8;
    public static final int PTZ_CMD_PT_RIGHT_DOWN = 9;
    public static final int PTZ_CMD_IRIS_OPEN = 10;
    public static final int PTZ_CMD_IRIS_CLOSE = 11;
    public static final int PTZ_CMD_FOCUS_NEAR = 12;
    public static final int PTZ_CMD_FOCUS_FAR = 13;
    public static final int PTZ_CMD_STOP = 14;
    public static final int PTZ_CMD_SET_PRESET = 15;
    public static final int PTZ_CMD_CLEAR_PRESET = 16;
    public static final int PTZ_CMD_GOTO_PRESET = 17;


    /**
     * Continuous-move command codes. Only these trigger the speed rescaling in setPtz; the public
     * PTZ_CMD_* codes 0 to 17 do not.
     */
    private static final int CONT_PTZ_LEFT    = 24;
    private static final int CONT_PTZ_RIGHT    = 25;
    private static final int CONT_PTZ_UP       = 26;
    private static final int CONT_PTZ_DOWN     = 27;

    private static final int CONT_PTZ_LEFTUP     = 30;
    private static final int CONT_PTZ_LEFTDOWN   = 31 ;
    private static final int CONT_PTZ_RIGHTUP    = 32 ;
    private static final int CONT_PTZ_RIGHTDOWN  = 33 ;



    // api cmd parameter
    private int channel;
    private int cmd;
    private String param1;
    private String param2;

    public NfApiPtzRequest(int method, String hscheme, String host, int port,
                           Response.Listener<String> listener,
                           Response.ErrorListener errorListener)
            throws MalformedURLException {

        super(method, hscheme, host, port, uripath, getDefaultParam(), listener, errorListener);
    }

    public NfApiPtzRequest(NfApiPtzRequest request, int method, String hscheme, String host, int port,
                           Response.Listener<String> listener,
                           Response.ErrorListener errorListener)
            throws MalformedURLException, AuthFailureError {

        super( method, hscheme, host, port, uripath, getDefaultParam(), listener, errorListener);

        setChannel(request.getChannel());
        setCmd(request.getCmd());
        setParam1(request.getParam1());
        setParam2(request.getParam2());
    }

    private static Map<String, String> getDefaultParam() {
        return new HashMap<String, String>();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Starts from a copy of the inherited params, adds the PTZ fields, then overlays the
        // parent's parameters. A parent entry with the same key replaces the one set here.
        Map<String, String> map = new HashMap<String, String>(params);
        map.put("api", "set_live.live.ptz");
        map.put("channel", Integer.toString( channel));
        map.put("cmd", Integer.toString( cmd));
        map.put("param1", param1);
        map.put("param2", param2);

        if (super.getParams() != null)
            map.putAll(super.getParams());

        return map;
    }

    /**
     * Stores the values as given, with no speed rescaling.
     */
    public void setPtzParams( int channel, int cmd, String param1, String param2)
    {
        setChannel(channel);
        setCmd(cmd);
        setParam1(param1);
        setParam2(param2);
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public String getParam1() {
        return param1;
    }

    public void setParam1(String param1) {
        this.param1 = param1;
    }

    public String getParam2() {
        return param2;
    }

    public void setParam2(String param2) {
        this.param2 = param2;
    }

    /**
     * Sets the PTZ request values. For continuous moves on WEBRA2 devices or
     * software version 49 and later, a speed of 51 or more is rescaled.
     */
    public void setPtz(int channel, int cmd, int speed, int preset_no, int swing_from, int swing_to) {

        Integer verPrefix = 0;

        if ( ITX.swver != null ) {

            // Takes the first two characters of ITX.swver as the version number, e.g. 49 from a
            // version starting 49. When non-null, swver must begin with two digits.
            verPrefix = Integer.parseInt(ITX.swver.substring(0, 2));

        }

        // Rescaling needs a speed of at least 51 and either WEBRA2 support or version 49 or later.
        if( speed >= 51 && ( ITX.infoSupportWebra2 == true || verPrefix >= 49 )){
            if( CONT_PTZ_UP == cmd || CONT_PTZ_DOWN == cmd || CONT_PTZ_LEFT == cmd || CONT_PTZ_RIGHT == cmd
                    || CONT_PTZ_LEFTUP == cmd || CONT_PTZ_LEFTDOWN == cmd || CONT_PTZ_RIGHTUP == cmd || CONT_PTZ_RIGHTDOWN == cmd) {
                // Integer division happens first. Speed 60 gives 6 * 25.5 = 153, and speed 100
                // gives 255. Speed 55 gives 5 * 25.5 = 127.5, truncated to 127.
                speed = (int) (speed / 10 * 25.5);
            }
        }

        setChannel(channel);
        setCmd(cmd);

        // Packs three values comma-separated: speed 153, preset 2 and swing_from 0 give 153,2,0.
        // swing_to goes alone into param2.
        String param1 = speed + "," + preset_no + "," + swing_from;
        String param2 = Integer.toString(swing_to);

        setParam1(param1);
        setParam2(param2);
    }

    }
