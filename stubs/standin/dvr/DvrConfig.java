package standin.dvr;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The stand-in DVR's settings (part of the stand-in DVR, a device that can't be had here), from a properties
 * file or key=value arguments:
 * user.ID=PASSWORD,GROUP (GROUP ADMIN, MANAGER or USER), rights.MANAGER / rights.USER = a comma list of
 * remote,arch,ptz,search,setup, channels, model, swver, mac (12 hex digits), http.port, rtsp.port,
 * auth (basic: Basic and Digest; digest: Digest only), webra2 (true: WEBRA2 web setup),
 * tz.offset (minutes east of UTC), dst (startMonth,startWeek,startWday,startMinute,endMonth,endWeek,endWday,
 * endMinute,biasMinutes; week 5 = last, wday 0 = Sunday; empty = no DST), title.N (channel N's title, from 1),
 * record.start (unix seconds the recording starts; default a week ago), covert (a comma list of the channels,
 * from 1, hidden from the users: info.js INFO_COVERTCH), vloss (a comma list of the channels, from 1, that
 * have lost their video: the live status's act_vloss).
 */
public class DvrConfig {
    public static final String[] RIGHTS = {"remote", "arch", "ptz", "search", "setup"};

    /** id to password */
    public final Map<String, String> passwords = new LinkedHashMap<String, String>();
    /** id to ADMIN, MANAGER or USER */
    public final Map<String, String> groups = new LinkedHashMap<String, String>();
    /** MANAGER and USER to their rights (RIGHTS); ADMIN has all */
    public final Map<String, Set<String>> rights = new HashMap<String, Set<String>>();
    public int channels = 4;
    public String model = "ANF_1234D";
    public String swver = "49.0.0.1";
    public String mac = "001122334455";
    public int httpPort = 0;
    public int rtspPort = 0;
    public boolean acceptBasic = true;
    public boolean webra2 = false;
    public int tzOffset = 0;
    public int[] dst = null;
    public String[] titles;
    /** Covert channels, from 1 */
    public Set<String> covert;
    /** Channels with lost video, from 1 */
    public Set<String> vloss;
    public Recording recording = new Recording(System.currentTimeMillis() / 1000 - 7 * 86400);

    public DvrConfig() {
        this(new Properties());
    }

    public DvrConfig(Properties p) {
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith("user.")) {
                String[] v = p.getProperty(key).split(",");
                addUser(key.substring(5), v[0], v.length > 1 ? v[1].trim() : "USER");
            }
        }
        if (passwords.isEmpty()) {
            addUser("admin", "1234", "ADMIN");
            addUser("user", "1111", "USER");
        }
        rights.put("MANAGER", list(p.getProperty("rights.MANAGER", "remote,arch,ptz,search,setup")));
        rights.put("USER", list(p.getProperty("rights.USER", "remote,arch,search")));
        channels = Integer.parseInt(p.getProperty("channels", "" + channels));
        model = p.getProperty("model", model);
        swver = p.getProperty("swver", swver);
        mac = p.getProperty("mac", mac);
        httpPort = Integer.parseInt(p.getProperty("http.port", "0"));
        rtspPort = Integer.parseInt(p.getProperty("rtsp.port", "0"));
        acceptBasic = !"digest".equals(p.getProperty("auth", "basic"));
        webra2 = Boolean.parseBoolean(p.getProperty("webra2", "false"));
        tzOffset = Integer.parseInt(p.getProperty("tz.offset", "0"));
        String d = p.getProperty("dst", "");
        if (!d.trim().isEmpty()) {
            String[] f = d.split(",");
            dst = new int[9];
            for (int i = 0; i < 9; i++)
                dst[i] = Integer.parseInt(f[i].trim());
        }
        titles = new String[channels];
        for (int i = 0; i < channels; i++)
            titles[i] = p.getProperty("title." + (i + 1), "CAM " + (i + 1));
        covert = list(p.getProperty("covert", ""));
        vloss = list(p.getProperty("vloss", ""));
        if (p.getProperty("record.start") != null)
            recording = new Recording(Long.parseLong(p.getProperty("record.start")));
    }

    /** Each argument is a properties file or a key=value setting; later ones win. */
    public static DvrConfig fromArgs(String[] args) throws IOException {
        Properties p = new Properties();
        for (String a : args) {
            if (a.contains("=")) {
                p.setProperty(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
            } else {
                InputStream in = new FileInputStream(a);
                try {
                    p.load(in);
                } finally {
                    in.close();
                }
            }
        }
        return new DvrConfig(p);
    }

    public void addUser(String id, String password, String group) {
        passwords.put(id, password);
        groups.put(id, group);
    }

    /** Whether this user has the right (ADMIN: every right). */
    public boolean has(String id, String right) {
        String group = groups.get(id);
        if ("ADMIN".equals(group))
            return true;
        Set<String> r = rights.get(group);
        return r != null && r.contains(right);
    }

    private static Set<String> list(String s) {
        Set<String> set = new HashSet<String>();
        for (String r : Arrays.asList(s.split(",")))
            if (!r.trim().isEmpty())
                set.add(r.trim());
        return set;
    }
}
