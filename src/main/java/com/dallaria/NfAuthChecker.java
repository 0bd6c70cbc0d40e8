/*
 * Stores the permission flags from a user-authority reply and tells whether the logged-in group
 * may use a right. update must run first: until then loginGroup is null and every check fails.
 * Groups are matched by name or by the digits 2, 1 and 0.
 */
package com.dallaria;

import com.dorvero.bigbrother.common.Validator;

import java.util.Map;

/**
 * The logged-in user's rights as the DVR's user-authority reply gives them. Rights: 0 remote, 1 archive,
 * 2 PTZ, 3 search, 4 setup. An admin has all; a manager or user needs the group's remote right and the
 * group's flag for the right asked.
 */
public class NfAuthChecker {
    private String loginGroup;
    private int archMan, archUsr, ptzMan, ptzUsr, remoteMan, remoteUsr, setupMan, setupUsr, searchMan, searchUsr;

    public void update(Map<String, String> map) {
        loginGroup = map.get("login_group");
        archMan = flag(map, "archman", 0);
        archUsr = flag(map, "archusr", 0);
        ptzMan = flag(map, "ptzman", 0);
        ptzUsr = flag(map, "ptzusr", 0);
        // The remote flags default to 1 when the key is missing, so their absence never blocks a
        // manager or user. Every other flag defaults to 0.
        remoteMan = flag(map, "remoteman", 1);
        remoteUsr = flag(map, "remoteusr", 1);
        setupMan = flag(map, "setupman", 0);
        setupUsr = flag(map, "setupusr", 0);
        searchMan = flag(map, "searchman", 0);
        searchUsr = flag(map, "searchusr", 0);
    }

    private static int flag(Map<String, String> map, String key, int absent) {
        // A present value goes through Validator.stringToInt. Only an exact 1 later counts as
        // granted.
        return map.get(key) == null ? absent : Validator.stringToInt(map.get(key));
    }

    public boolean hasAuthority(int right) {
        if (loginGroup == null)
            return false;
        if (loginGroup.equals("ADMIN") || loginGroup.equals("2"))
            return true;
        if (loginGroup.equals("MANAGER") || loginGroup.equals("1"))
            return remoteMan == 1 && granted(right, archMan, ptzMan, searchMan, setupMan);
        if (loginGroup.equals("USER") || loginGroup.equals("0"))
            return remoteUsr == 1 && granted(right, archUsr, ptzUsr, searchUsr, setupUsr);
        return false;
    }

    /**
     * Right 0 passes here because hasAuthority has already tested the remote flag. Any number
     * outside 0-4 is refused. Example: a manager with remoteman=1 and ptzman=0 asking for right 2
     * gets false.
     */
    private static boolean granted(int right, int arch, int ptz, int search, int setup) {
        switch (right) {
            case 0: return true;
            case 1: return arch == 1;
            case 2: return ptz == 1;
            case 3: return search == 1;
            case 4: return setup == 1;
            default: return false;
        }
    }
}
