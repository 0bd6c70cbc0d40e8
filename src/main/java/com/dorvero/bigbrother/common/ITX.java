/*
 * Holds the app's mutable state as static fields, shared by every screen and thread with no
 * locking. Device fields are filled from the DVR's info reply, rights from login, and player
 * fields by the viewer. Other classes use them directly: SyncManager reads speed and VideoPlayView
 * writes newWidth/newHeight. Per-channel arrays have MAX_CHANNEL entries, indexed by 0-based
 * channel.
 */
package com.dorvero.bigbrother.common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

import android.os.Build;

import com.dallaria.utils.ITX_SEED;
import com.dallaria.utils.MyTimeZoneManager;
import com.galdevo.dvrviewer.activities.util.ServerInfo;

/** The app's shared state: the connected DVR's info.js values, the user's rights and the player's settings. */
public class ITX {
    public static final int MAX_CHANNEL = 16;

    // connection
    public static String DEFAULT_SSL = "http";
    public static int eNT_Network_Connection = 0;
    public static String macaddr = "";
    public static ITX_SEED seed;
    public static boolean modeSequrinet = false;
    public static boolean isFirst = true;
    public static String regId = "";
    public static ArrayList<ServerInfo> serverList = new ArrayList<ServerInfo>();
    /**
     * Read once, when the class loads.
     */
    public static final int SDK_VERSION = Build.VERSION.SDK_INT;

    // device info (info.js)
    public static String infoModel = "";
    public static String modelName = "";
    public static int modelType = 0;
    public static boolean isSupportAdaptiveStream = false;
    public static boolean pRef = false;
    public static boolean infoSupportWebra2 = false;
    public static String infoVendor = "";
    public static int infoDVRReady = 0;
    public static int infoDVRStatus = 0;
    /**
     * Starts at all 16 channels until the device reports its own count.
     */
    public static int infoDVRChannel = MAX_CHANNEL;
    public static int infoDisconnectReson = 0;
    public static String infoLanguage = "";
    /**
     * Integer.MIN_VALUE means unset, the same value Validator.stringToInt gives for a missing
     * number.
     */
    public static int infoTimeZone = Integer.MIN_VALUE;
    public static int infoDateFormat = 0;
    public static int infoTimeFormat = 0;
    public static int infoDst = 0;
    public static String infoCamType = "";
    public static int infoRTSPPort = 0;
    /**
     * Any non-zero entry hides that 0-based channel in CovertConfigure.
     */
    public static int[] infoCovertCh = new int[MAX_CHANNEL];
    public static String[] infoCamTitle = filled("");
    public static int infoCamTitleOn = 0;
    public static int infoEventIconOn = 0;
    public static int infoExistDisk = 0;
    public static String swver = null;
    public static String[] CAMERA_MODEL = filled("");
    public static String[] actVloss = filled("0");
    public static long curr_gmttime = 0;
    public static long sysdbCamTitle = 0;
    public static long sysdbCovert = 0;
    public static long sysdbTzone = 0;
    public static MyTimeZoneManager mytzman;
    public static SimpleDateFormat sf;
    /** Zone ids by the DVR's INFO_TIMEZONE index: GMT-12:00 to GMT+13:00 by the hour. */
    public static final String[] GMT_TIME = gmtTable();

    // login and rights
    public static String userName = "";
    public static String userPass = "";
    public static String loginUser = "";
    public static String loginGroup = "";
    public static int archMan, archUsr, ptzMan, ptzUsr, remoteMan, remoteUsr, setupMan, setupUsr, searchMan, searchUsr;

    // player
    public static int play_mode = 1;
    public static int current_view_cnt = 4;
    public static int current_view_channel = 1;
    public static int current_audio_channel = 0;
    public static int current_ptz_preset_num = 0;
    public static boolean ptz_list = false;
    public static boolean usableHD = true;
    public static boolean isIframeOnly = false;
    public static boolean doBuffering = false;
    public static boolean checkDisplayNosignal = true;
    public static int maxFrame = 0;
    public static int newWidth = 0;
    public static int newHeight = 0;
    public static long lastVideoTimestamp = 0;
    public static boolean direction = true;
    /**
     * SyncManager divides elapsed stream time by this, treating values below 1 as 1.
     */
    public static int speed = 1;
    public static long start_time = 0;
    public static boolean Receiver_run = false;
    public static boolean View_run = false;

    /**
     * Gives a 16-entry array with every slot set, so no channel reads null.
     */
    private static String[] filled(String value) {
        String[] a = new String[MAX_CHANNEL];
        Arrays.fill(a, value);
        return a;
    }

    private static String[] gmtTable() {
        String[] t = new String[26];
        for (int i = 0; i < t.length; i++) {
            int h = i - 12;
            // Index i is hour i-12: 0 gives GMT-12:00, 12 gives GMT+00:00 and 25 gives GMT+13:00.
            t[i] = String.format("GMT%s%02d:00", h < 0 ? "-" : "+", Math.abs(h));
        }
        return t;
    }
}
