package com.dallaria.utils;

/** The credentials and MAC of the DVR the app is logged in to. */
public class ITX_SEED {
    public final String userId;
    public final String userPw;
    public final String mac;

    public ITX_SEED(String userId, String userPw, String mac) {
        this.userId = userId;
        this.userPw = userPw;
        this.mac = mac;
    }
}
