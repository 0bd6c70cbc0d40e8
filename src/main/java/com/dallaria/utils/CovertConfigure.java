/*
 * Answers whether a 0-based channel is hidden from the logged-in user, with the static type
 * picking which source is read.
 */
package com.dallaria.utils;

import com.dorvero.bigbrother.common.ITX;

/**
 * Which channels the logged-in user may not see. The DVR's firmware tells it one of four ways (info.js):
 * 0 after IPX and 3 (INFO_CAMAUTH_ON off) by INFO_COVERTCH, 1 (SNF) by the user's INFO_CAMAUTH mask,
 * 2 (before SNF) by INFO_COVERTCH.
 */
public class CovertConfigure {
    public static int type = 0;
    public static String info_cam_for_SNF = "1111111111111111";
    /** "1": a hidden channel shows COVERT, otherwise NO SIGNAL. */
    public static String disp = "1";

    /** @param ch 0-based channel */
    public static boolean getCovert(int ch) {
        // Type 1 reads a character mask where '0' hides a channel, and the default of sixteen '1's
        // hides none. Every other type reads ITX.infoCovertCh, where any non-zero entry hides. In
        // both cases ch must be 0..15.
        if (type == 1)
            return info_cam_for_SNF.charAt(ch) == '0';
        return ITX.infoCovertCh[ch] != 0;
    }
}
