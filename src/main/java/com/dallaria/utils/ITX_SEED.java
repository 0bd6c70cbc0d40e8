/*
 * Holds no state; building one has no effect beyond making the object.
 */
package com.dallaria.utils;

/** The seed that ConnectController's login makes from the DVR's credentials and MAC; nothing reads them. */
public class ITX_SEED {
    public ITX_SEED(String userId, String userPw, String mac) {
    }
}
