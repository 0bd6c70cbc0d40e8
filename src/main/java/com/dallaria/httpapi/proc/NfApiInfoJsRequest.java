/*
 * Fetches a device's info.js over HTTP and turns its text into shared device settings. The
 * constructor issues the request for a fixed path and stores the caller's Handler in a static
 * field. parseNetworkResponse makes sure the response's Content-Type names UTF-8 before the parent
 * class parses it. parseInfoJs splits text into a key/value map, one assignment per line.
 * SetDVRInfoUsingInfoJs copies that map into static fields of ITX and CovertConfigure: it
 * classifies the model, builds a date pattern and picks a camera-authorization mode. Both methods
 * are static; the second may post to the stored Handler.
 */
package com.dallaria.httpapi.proc;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.common.Validator;
import com.dallaria.utils.CovertConfigure;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NfApiInfoJsRequest extends NfApiStringRequest {

    /**
     * Used as the whole Content-Type when the response has none, or appended after a semicolon
     * when UTF-8 is absent.
     */
    protected static final String TYPE_UTF8_CHARSET = "charset=UTF-8";
    static final Logger logger = LoggerFactory.getLogger(NfApiStringRequest.class);
    private static String uripath = "/info/info.js";
    protected Map<String, String> headers;
    /**
     * Static, so each constructor call replaces it for all instances. The static
     * SetDVRInfoUsingInfoJs posts to whichever handler was stored last, so a request must have
     * been constructed before that method reaches a message branch.
     */
    private static Handler mHandler;

    public NfApiInfoJsRequest(int method, String hscheme, String host, int port, Response.Listener<String> listener, Response.ErrorListener errorListener, Handler handler)
            throws MalformedURLException {
        // No form parameters are passed; the fixed path alone identifies the request.
        super(method, hscheme, host, port, uripath,  null, listener, errorListener);
        mHandler = handler;
    }



    /**
     * Splits text into key/value pairs, one per line, keyed by everything before the first '='
     * with spaces included. A later line with the same key overwrites the earlier one. An input
     * with no usable lines yields an empty map rather than null.
     */
    public static Map<String, String> parseInfoJs(String string) {
        String line;
        Map<String, String> map = new HashMap<String, String>();

        BufferedReader is = new BufferedReader(new StringReader(string));

        try {
            while ((line = is.readLine()) != null) {

                // Lines of two characters or fewer cannot hold a key, '=' and a value, so they are
                // skipped.
                if (line.length() > 2) {
                    try {
                        line.substring(line.indexOf("=") + 1, line.length());
                        // Tests the second-to-last character: a quote there means the value is
                        // quoted and followed by one more character, such as a semicolon.
                        if (line.substring(line.length() - 2, line.length() - 1)
                                .equals("'")) {

                            // Quoted form: for INFO_MODEL='ABC'; the key is INFO_MODEL. The value
                            // drops the quote after '=' and the last two characters, giving ABC.
                            map.put(line.substring(0, line.indexOf("=")),
                                    line.substring(line.indexOf("=") + 2, line.length() - 2));
                            Log.d("NFApiInfoJsRequest", ""+ line.substring(line.indexOf("=") + 2, line.length() - 2));
                        } else
                        {
                            // Unquoted form: for INFO_DVRCHANNEL=16; the value runs from after '='
                            // to one before the end, giving 16.
                            map.put(line.substring(0, line.indexOf("=")),
                                    line.substring(line.indexOf("=") + 1, line.length() - 1));
                            Log.d("NFApiInfoJsRequest", ""+ line.substring(line.indexOf("=") + 1, line.length() - 1));
                        }
                    } catch (StringIndexOutOfBoundsException e){
                        // On a line without '=', indexOf returns -1 and substring(0, -1) throws.
                        // That line is logged and skipped while the remaining lines are still
                        // read.
                        Log.e("NFApiInfoJsRequest", "string Index error");
                        Log.e("NFApiInfoJsRequest", "" + line );
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }



        return map;

    }

    /**
     * Applies the values parsed from info.js to the global settings.
     *
     * @param map : Info.js Parsed Map array.
     * @return - true : success, - false : a required value was missing
     */
    public static boolean SetDVRInfoUsingInfoJs(Map<String, String> map) {

        // Starts true and is cleared by every missing key, but processing goes on, so the settings
        // that are present are still applied. A null map changes nothing and returns true.
        boolean ret = true;


        Logger logger = LoggerFactory.getLogger(NfApiInfoJsRequest.class);
        if (map != null) {
            // Reset on each call so only the STM/IPX branch below turns it on.
            ITX.isSupportAdaptiveStream=false;
            if (map.get("INFO_MODEL") != null) {
                ITX.infoModel = map.get("INFO_MODEL");
                ITX.modelName = map.get("INFO_MODEL").toUpperCase();

                // Branches are tried in order and the first match wins. Pattern.matches must match
                // the whole upper-cased name, so a pattern without a trailing .* needs the name to
                // end exactly there. ATM_1234D matches the ATM D pattern; ATM_1234DX matches none
                // of the four-digit patterns and falls to the final else.
                if ((Pattern.matches(".*STM.*", map.get("INFO_MODEL").toUpperCase()))
                        || (Pattern.matches(".*IPX.*", map.get("INFO_MODEL").toUpperCase()))) {
                    ITX.modelType = 3;
                    ITX.isSupportAdaptiveStream=true;
                }
                else if ((Pattern.matches(".*HDI.*", map.get("INFO_MODEL").toUpperCase()))
                        || (Pattern.matches(".*HDS.*", map.get("INFO_MODEL").toUpperCase()))
                        || (Pattern.matches(".*HDY.*", map.get("INFO_MODEL").toUpperCase()))) {
                    ITX.modelType = 3;
                } else if (Pattern.matches(".*ATM_[0-9][0-9][0-9][0-9]D",
                        map.get("INFO_MODEL").toUpperCase())) {
                    ITX.modelType = 3;
                } else if (Pattern.matches(".*UTM_[0-9][0-9][0-9][0-9]D",
                        map.get("INFO_MODEL").toUpperCase())) {
                    ITX.modelType = 3;
                } else if (Pattern.matches(".*UTM[0-9]G_[0-9][0-9][0-9][0-9]D",
                        map.get("INFO_MODEL").toUpperCase())) {
                    ITX.modelType = 3;
                } else if (Pattern.matches(".*UTM[0-9]X_[0-9][0-9][0-9][0-9]D",
                        map.get("INFO_MODEL").toUpperCase())) {
                    ITX.modelType = 3;
                } else if (Pattern.matches(".*ANF_[0-9][0-9][0-9][0-9]D",
                        map.get("INFO_MODEL").toUpperCase())) {
                    ITX.modelType = 3;
                } else if (Pattern.matches(".*ANF5G_[0-9][0-9][0-9][0-9]D",
                        map.get("INFO_MODEL").toUpperCase())) {
                    ITX.modelType = 3;
                } else if (Pattern.matches(".*ANF_[0-9][0-9][0-9][0-9]",
                        map.get("INFO_MODEL").toUpperCase())) {
                    // Four-digit ANF and ATM names without the D suffix, or ending in TA, get type
                    // 0, e.g. ANF_1234 or ATM_5678TA.
                    ITX.modelType = 0;
                } else if (Pattern.matches(".*ATM_[0-9][0-9][0-9][0-9]",
                        map.get("INFO_MODEL").toUpperCase())) {
                    ITX.modelType = 0;
                } else if (Pattern.matches(".*ANF_[0-9][0-9][0-9][0-9]TA",
                        map.get("INFO_MODEL").toUpperCase())) {
                    ITX.modelType = 0;
                }else if (Pattern.matches(".*ATM_[0-9][0-9][0-9][0-9]TA",
                        map.get("INFO_MODEL").toUpperCase())) {
                    ITX.modelType = 0;
                }else if ((Pattern.matches(".*OTM.*", map.get("INFO_MODEL").toUpperCase()))
                        || (Pattern.matches(".*SNF.*", map.get("INFO_MODEL").toUpperCase()))) {
                    ITX.modelType = 2;
                } else if ((Pattern.matches(".*UTM.*", map.get("INFO_MODEL").toUpperCase()))) {
                    ITX.modelType = 1;
                } else if (Pattern.matches(".*NVS.*", map.get("INFO_MODEL").toUpperCase())) {
                    ITX.modelType = 3; // NVS
                } else {
                    // A name matching no pattern gets type 3 and is logged.
                    ITX.modelType = 3;
                    logger.debug("map.get(\"INFO_MODEL\") == " + map.get("INFO_MODEL"));

                }
            }

            else {
                // ITX.modelType keeps the value it had before, and the pRef choice below uses that
                // value.
                ret = false;
                logger.debug("map.get(\"INFO_MODEL\") == null");
            }

            // pRef is off only for model types 0 and 1
            if (ITX.modelType == 0 || ITX.modelType == 1) {
                ITX.pRef = false;
            } else {
                ITX.pRef = true;
            }

            //
            // for WEBRA 2.0
            //
            if (map.get("INFO_USE_WEBRA2") != null && map.get("INFO_USE_WEBRA2").equals("true")) {
                ITX.infoSupportWebra2 = true; // WEBRA2
            } else {
                ITX.infoSupportWebra2 = false; // WEBRA 1.0
            }

            if (map.get("INFO_VENDOR") != null) {
                logger.debug("ITX.infoVendor : " + map.get("INFO_VENDOR"));
                ITX.infoVendor = map.get("INFO_VENDOR");
            } else {
                ret = false;
                logger.debug("map.get(\"INFO_VENDOR\") == null");
            }

            if (map.get("INFO_DVRREADY") != null) {
                logger.debug("ITX.infoDVRReady : " + map.get("INFO_DVRREADY"));
                ITX.infoDVRReady = Validator.stringToInt(map.get("INFO_DVRREADY"));
            } else {
                ret = false;
                logger.debug("map.get(\"INFO_DVRREADY\") == null");
            }

            if (map.get("INFO_DVRSTATUS") != null) {
                logger.debug("ITX.infoDVRStatus : " + map.get("INFO_DVRSTATUS"));
                ITX.infoDVRStatus = Validator.stringToInt(map.get("INFO_DVRSTATUS"));
            } else {
                ret = false;
                logger.debug("map.get(\"INFO_DVRSTATUS\") == null");
            }

            if (map.get("INFO_DVRCHANNEL") != null) {
                logger.debug("ITX.infoDVRChannel : " + map.get("INFO_DVRCHANNEL"));
                // infoDVRChannel must be set before the camera-authorization and per-channel loops
                // below, which use it as their bound. At 0 or less those loops do not run.
                ITX.infoDVRChannel = Validator.stringToInt(map.get("INFO_DVRCHANNEL"));
            } else {
                ret = false;
                logger.debug("map.get(\"INFO_DVRCHANNEL\") == null");
            }

            if (map.get("INFO_DISCONNECTRESON") != null) {
                logger.debug("ITX.infoDisconnectReson : " + map.get("INFO_DISCONNECTRESON"));
                ITX.infoDisconnectReson = Validator.stringToInt(map.get("INFO_DISCONNECTRESON"));
            } else {
                ret = false;
                logger.debug("map.get(\"INFO_DISCONNECTRESON\") == null");
            }

            if (map.get("INFO_LANGUAGE") != null) {
                logger.debug("ITX.infoLanguage : " + map.get("INFO_LANGUAGE"));
                ITX.infoLanguage = map.get("INFO_LANGUAGE");
            } else {
                ret = false;
                logger.debug("map.get(\"INFO_LANGUAGE\") == null");
            }

            if (map.get("INFO_TIMEZONE") != null) {
                logger.debug("ITX.infoTimeZone : " + map.get("INFO_TIMEZONE"));
                ITX.infoTimeZone = Validator.stringToInt(map.get("INFO_TIMEZONE"));
            } else {
                ret = false;
                logger.debug("map.get(\"INFO_TIMEZONE\") == null");
            }

            // Collects the date part and then the time part into one SimpleDateFormat pattern.
            StringBuffer dateFormat = new StringBuffer();

            if (map.get("INFO_DATEFORMAT") != null) {
                logger.debug("ITX.infoDateFormat : " + map.get("INFO_DATEFORMAT"));
                ITX.infoDateFormat = Validator.stringToInt(map.get("INFO_DATEFORMAT"));
                // 0=year first,1=month first,2=day first
                switch (ITX.infoDateFormat) {
                    case 0:
                        dateFormat.append("yyyy/MM/dd");
                        break;
                    case 1:
                        dateFormat.append("MM/dd/yyyy");
                        break;
                    case 2:
                        dateFormat.append("dd/MM/yyyy");
                        break;
                    // Unknown codes fall back to year first, the same as 0.
                    default:
                        dateFormat.append("yyyy/MM/dd");
                        break;
                }
            } else {
                ret = false;
                logger.debug("map.get(\"INFO_DATEFORMAT\") == null");
            }

            if (map.get("INFO_TIMEFORMAT") != null) {
                logger.debug("ITX.infoTimeFormat : " + map.get("INFO_TIMEFORMAT"));
                ITX.infoTimeFormat = Validator.stringToInt(map.get("INFO_TIMEFORMAT"));
                // 0=24 hours format, otherwise 12 hours format
                switch (ITX.infoTimeFormat) {
                    case 0:
                        dateFormat.append(" HH:mm:ss");
                        break;
                    case 1:
                        dateFormat.append(" hh:mm:ss a");
                        break;
                    // Any code other than 0 gives the 12-hour pattern with an AM/PM marker.
                    default:
                        dateFormat.append(" hh:mm:ss a");
                        break;
                }
            } else {
                ret = false;
                logger.debug("map.get(\"INFO_TIMEFORMAT\") == null");
            }

            // ITX.sf is replaced only if every key checked so far was present; otherwise the
            // previous formatter stays. With date code 2 and time code 0 the pattern is dd/MM/yyyy
            // HH:mm:ss. Keys checked after this point, such as INFO_DST, never affect it.
            if (ret == true)
                ITX.sf = new SimpleDateFormat(dateFormat.toString());

            if (map.get("INFO_DST") != null) {
                logger.debug("ITX.infoDst : " + map.get("INFO_DST"));
                ITX.infoDst = Validator.stringToInt(map.get("INFO_DST"));
            } else {
                ret = false;
                logger.debug("map.get(\"INFO_DST\") == null");
            }

            // Picks CovertConfigure.type. It is 0 when the LANGLIST key exists, 1 when per-channel
            // INFO_CAMAUTH entries exist, and 2 when neither does. It is 3 when INFO_CAMAUTH_ON is
            // present but not 1.
            if (map.get("INFO_CAMAUTH_ON") != null) {

                if (map.get("INFO_CAMAUTH_ON").equals("1")) {

                    // The key carries a trailing space because parseInfoJs keeps everything before
                    // '=' unchanged.
                    if (map.get("var LANGLIST ") != null) {
                        CovertConfigure.type = 0;
                        Log.e("VERSION_AFTER_IPX", "VERSION_AFTER_IPX");
                        Message m = Message.obtain();
                        // Posted through the static mHandler, which a constructor call must
                        // already have set.
                        m.what = -80;
                        mHandler.sendMessage(m);
                    } else if (map.get("INFO_CAMAUTH[0]") != null) {

                        CovertConfigure.type = 1;
                        Log.e("VERSION_SNF", "VERSION_SNF");

                        // Stops at the first channel whose entry applies; if none applies,
                        // info_cam_for_SNF keeps its previous value.
                        for (int index = 0; index < ITX.infoDVRChannel; index++) {

                            if (map.get("INFO_CAMAUTH_USER[" + index + "]") != null) {
                                // An empty user entry matches any logged-in user.
                                if (map.get("INFO_CAMAUTH_USER[" + index + "]").equals(ITX.userName)
                                        || map.get("INFO_CAMAUTH_USER[" + index + "]").equals("")) {
                                    CovertConfigure.info_cam_for_SNF = map.get("INFO_CAMAUTH[" + index + "]");
                                    break;
                                }
                            } else {
                                // No per-user entry: admins may see all channels.
                                if (ITX.loginGroup.equals("ADMIN")) {
                                    // Reached only for a channel with no user entry. For other
                                    // groups the loop moves on to the next channel.
                                    CovertConfigure.info_cam_for_SNF = "1111111111111111";
                                    break;
                                }
                            }

                        }
                    } else {
                        CovertConfigure.type = 2;
                        Log.e("VERSION_BEFORE_SNF", "VERSION_BEFORE_SNF");
                    }
                } else {

                    CovertConfigure.type = 3;


                }
            } else {
                // Without INFO_CAMAUTH_ON, the version is detected from the other keys
                if (map.get("var LANGLIST ") != null) {
                    CovertConfigure.type = 0;
                    Message m = Message.obtain();
                    m.what = -80;
                    mHandler.sendMessage(m);
                    Log.e("VERSION_AFTER_IPX", "VERSION_AFTER_IPX");
                } else if (map.get("INFO_CAMAUTH[0]") != null) {

                    CovertConfigure.type = 1;
                    Log.e("VERSION_SNF", "VERSION_SNF");

                    // Unlike the branch above, only an exact user-name match counts here; empty
                    // entries and the ADMIN fallback are not considered.
                    for (int index = 0; index < ITX.infoDVRChannel; index++) {
                        if (map.get("INFO_CAMAUTH_USER[" + index + "]") != null
                                && map.get("INFO_CAMAUTH_USER[" + index + "]").equals(ITX.userName)) {
                            CovertConfigure.info_cam_for_SNF = map.get("INFO_CAMAUTH[" + index + "]");
                            break;
                        }
                    }
                } else {
                    CovertConfigure.type = 2;
                    Log.e("NFApiInfoJsRequest", "VERSION_BEFORE_SNF");
                }

            }


            if (map.get("INFO_CAMTYPE") != null) {
                logger.debug("ITX.infoCamType : " + map.get("INFO_CAMTYPE"));
                ITX.infoCamType = map.get("INFO_CAMTYPE");
            } else {
                ret = false;
                logger.debug("map.get(\"INFO_CAMTYPE\") == null");
            }

            if (map.get("INFO_RTSPPORT") != null) {
                logger.debug("ITX.infoRTSPPort : " + map.get("INFO_RTSPPORT"));
                ITX.infoRTSPPort = Validator.stringToInt(map.get("INFO_RTSPPORT"));
            } else {
                ret = false;
                logger.debug("map.get(\"INFO_RTSPPORT\") == null");
            }

            // Reads INFO_COVERTCH[i] and INFO_CAMTITLE[i] for each channel from 0 to
            // infoDVRChannel - 1; each missing entry clears ret.
            for (int index = 0; index < ITX.infoDVRChannel; index++) {
                if (map.get("INFO_COVERTCH[" + index + "]") != null) {

                    String covert = map.get("INFO_COVERTCH[" + index + "]");

                    logger.debug("ITX.infoCovertCh[" + index + "] : " + covert);

                    // Allocated only while still null. An array left from an earlier call is not
                    // resized, so the check below drops indices beyond its length.
                    if(ITX.infoCovertCh == null)
                        ITX.infoCovertCh = new int[ITX.infoDVRChannel];

                    if (index < ITX.infoCovertCh.length) {
                        ITX.infoCovertCh[index] = Validator.stringToInt(covert);
                        Log.e("Covert", ""+ITX.infoCovertCh[index]);
                    }
                } else {
                    ret = false;
                    logger.debug("map.get(\"INFO_COVERTCH\") == null");
                }

                if (map.get("INFO_CAMTITLE[" + index + "]") != null) {

                    logger.debug("ITX.infoCamTitle[" + index + "] : " + map.get("INFO_CAMTITLE[" + index + "]"));
                    // infoCamTitle is not allocated here, so it must already exist; titles past
                    // its length are dropped.
                    if (index < ITX.infoCamTitle.length) {
                        ITX.infoCamTitle[index] = map.get("INFO_CAMTITLE[" + index + "]");
                    }

                } else {
                    ret = false;
                    logger.debug("map.get(\"INFO_CAMTITLE\") == null");
                }

            }

            if (map.get("INFO_CAMTITLE_ON") != null) {
                logger.debug("ITX.infoCamTitleOn : " + map.get("INFO_CAMTITLE_ON"));
                ITX.infoCamTitleOn = Validator.stringToInt(map.get("INFO_CAMTITLE_ON"));
            } else {
                ret = false;
                logger.debug("map.get(\"INFO_CAMTITLE_ON\") == null");
            }

            if (map.get("INFO_EVENTICON_ON") != null) {
                logger.debug("ITX.infoEventIconOn : " + map.get("INFO_EVENTICON_ON"));
                ITX.infoEventIconOn = Validator.stringToInt(map.get("INFO_EVENTICON_ON"));
            } else {
                ret = false;
                logger.debug("map.get(\"INFO_EVENTICON_ON\") == null");
            }

            if (map.get("INFO_EXISTDISK") != null) {
                logger.debug("ITX.infoExistDisk : " + map.get("INFO_EXISTDISK"));
                ITX.infoExistDisk = Validator.stringToInt(map.get("INFO_EXISTDISK"));
            } else {
                ret = false;
                logger.debug("map.get(\"INFO_EXISTDISK\") == null");
            }



        }

        // False if any required key above was missing.
        return ret;
    }



    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // Any failure while rewriting the header is ignored, and the response goes to the parent
        // parser unchanged.
        try {

            String contentType = response.headers.get("Content-Type");

            // With no header, Content-Type becomes just charset=UTF-8.
            if (contentType == null) {
                Log.d("NFApiInfoJsRequest", "content type was null");
                contentType = TYPE_UTF8_CHARSET;
                response.headers.put("Content-Type", contentType);
            } else if (contentType.contains("UTF-8") == false) {
                Log.d("NFApiInfoJsRequest", "content type had UTF-8 missing");
                // add if missing
                contentType = contentType + ";" + TYPE_UTF8_CHARSET;
                response.headers.put("Content-Type", contentType);
            }

        } catch (Exception ex) {
            // ignored, the response is parsed as it is
        }
        // The parent builds the String result from the adjusted headers.
        return super.parseNetworkResponse(response);
    }

}
