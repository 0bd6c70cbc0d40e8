/*
 * Imitates a DVR's HTTP interface. Each request goes through handle, which merges query and form
 * parameters. The WEBRA2 JSON login is answered without any check of the caller. Every other path
 * needs a login first: a session cookie (only on /), Basic, or Digest. A logged-in request is then
 * served info.js, the key=value API, or a setup page. Start must run before stop. It starts the
 * RTSP server first so that its real port is written into config before info.js reports it. The
 * executor threads share the nonces, the WEBRA2 session tokens and the list of PTZ and focus
 * calls, which are all synchronized collections.
 */
package standin.dvr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a DVR's HTTP side (a device that can't be had here). Serves /info/info.js, the API at
 * /cgi-bin/webra_fcgi.fcgi (api= in the query or the form body; key=value line replies with return_code,
 * HTTP 200 also for API errors), and the setup web pages. Every call but the WEBRA2 JSON login needs a
 * valid Basic (unless Digest only) or Digest login; otherwise 401 with a Digest challenge. Settings: DvrConfig.
 * Start: java standin.dvr.StandInDvr [file.properties] [key=value ...]
 */
public class StandInDvr implements HttpHandler {
    public static final String REALM = "SmartView";
    private static final String API = "/cgi-bin/webra_fcgi.fcgi";

    public final DvrConfig config;
    /** The form of each PTZ and focus call received, oldest first (api, channel, cmd, param1, param2). */
    public final List<Map<String, String>> commands = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final Set<String> nonces = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, String> sessions = Collections.synchronizedMap(new HashMap<String, String>());
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private RtspServer rtsp;

    public StandInDvr(DvrConfig config) {
        this.config = config;
    }

    /** Listens on 127.0.0.1:config.httpPort and starts the stream on config.rtspPort (0: any free port, written back). */
    public void start() throws IOException {
        rtsp = new RtspServer(config.rtspPort, config.channels, config.passwords, config.recording);
        rtsp.start();
        config.rtspPort = rtsp.getPort();
        // Binds only to the loopback address, so unlike a DVR on a network it can be reached only
        // from this machine.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), config.httpPort), 50);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        config.httpPort = server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        rtsp.stop();
    }

    public static void main(String[] args) throws IOException {
        StandInDvr dvr = new StandInDvr(DvrConfig.fromArgs(args));
        dvr.start();
        System.out.println("StandInDvr http=" + dvr.config.httpPort + " rtsp=" + dvr.config.rtspPort
                + " model=" + dvr.config.model + " mac=" + dvr.config.mac + " users=" + dvr.config.groups);
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> params = form(ex.getRequestURI().getRawQuery());
            byte[] body = read(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded"))
                params.putAll(form(new String(body, "UTF-8")));

            if (path.equals(API) && "set_login.session.login".equals(params.get("api"))) {
                send(ex, 200, "application/json; charset=UTF-8", webra2Login(new String(body, "UTF-8")));
                return;
            }
            String user = path.equals("/") ? sessions.get(cookie(ex, "ISESSIONID")) : null;
            if (user == null)
                user = login(ex);
            if (user == null) {
                String nonce = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                nonces.add(nonce);
                ex.getResponseHeaders().set("WWW-Authenticate",
                        "Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\", qop=\"auth\"");
                send(ex, 401, "text/plain; charset=UTF-8", "Unauthorized\n");
            } else if (path.equals("/info/info.js")) {
                send(ex, 200, "application/javascript; charset=UTF-8", infoJs());
            } else if (path.equals(API)) {
                send(ex, 200, "text/plain; charset=UTF-8", api(user, params));
            } else if (path.equals("/") || path.equals("/html/setup_cam_title.htm") || path.equals("/html/setup_cam_cam.htm")) {
                send(ex, 200, "text/html; charset=UTF-8", page(user, path));
            } else {
                send(ex, 404, "text/plain; charset=UTF-8", "Not found\n");
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain; charset=UTF-8", e + "\n");
        }
    }

    /** The user a valid Authorization header names, or null. */
    private String login(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null)
            return null;
        if (auth.startsWith("Basic ") && config.acceptBasic) {
            String[] up = new String(Base64.getDecoder().decode(auth.substring(6).trim())).split(":", 2);
            return up.length == 2 && up[1].equals(config.passwords.get(up[0])) ? up[0] : null;
        }
        if (!auth.startsWith("Digest "))
            return null;
        Map<String, String> d = new HashMap<String, String>();
        Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(auth.substring(7));
        while (m.find())
            d.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        String user = d.get("username");
        String password = config.passwords.get(user);
        String uri = ex.getRequestURI().getRawPath()
                + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
        if (password == null || !nonces.contains(d.get("nonce")) || !uri.equals(d.get("uri")))
            return null;
        String ha1 = md5(user + ":" + REALM + ":" + password);
        String ha2 = md5(ex.getRequestMethod() + ":" + d.get("uri"));
        String expected = d.get("qop") == null ? md5(ha1 + ":" + d.get("nonce") + ":" + ha2)
                : md5(ha1 + ":" + d.get("nonce") + ":" + d.get("nc") + ":" + d.get("cnonce") + ":" + d.get("qop") + ":" + ha2);
        return expected.equals(d.get("response")) ? user : null;
    }

    private String api(String user, Map<String, String> p) {
        String api = p.get("api");
        StringBuilder r = new StringBuilder("return_code=0x00000000\n");
        if ("get_live.live.status".equals(api)) {
            authority(r, user);
            StringBuilder vloss = new StringBuilder();
            for (int i = 0; i < config.channels; i++)
                vloss.append(config.vloss.contains("" + (i + 1)) ? '1' : '0');
            r.append("act_vloss=").append(vloss).append('\n');
            r.append("sysdb_cam_title=1\nsysdb_covert=1\nsysdb_tzone=1\n");
            r.append("curr_gmttime=").append(System.currentTimeMillis() / 1000).append('\n');
            r.append("swver=").append(config.swver).append('\n');
        } else if ("get_setup.user.authority".equals(api)) {
            authority(r, user);
        } else if ("get_setup.system.info".equals(api)) {
            r.append("macaddr=").append(config.mac).append('\n');
        } else if ("get_setup.system.timezone".equals(api)) {
            r.append("tz_offset=").append(config.tzOffset).append('\n');
            r.append("dst_use=").append(config.dst == null ? 0 : 1).append('\n');
            if (config.dst != null) {
                String[] keys = {"dst_start_month", "dst_start_week", "dst_start_wday", "dst_start_min",
                        "dst_end_month", "dst_end_week", "dst_end_wday", "dst_end_min", "dst_bias"};
                for (int i = 0; i < keys.length; i++)
                    r.append(keys[i]).append('=').append(config.dst[i]).append('\n');
            }
        } else if ("get_search.search.timeline".equals(api)) {
            long start = number(p, "start");
            long res = number(p, "resolution");
            long count = number(p, "count");
            if (start < 0 || res <= 0 || count <= 0)
                return "return_code=0x00000003\nreturn_msg=start, resolution and count are needed\n";
            StringBuilder rt = new StringBuilder();
            for (int ch = 0; ch < config.channels; ch++)
                for (long k = 0; k < count; k++) {
                    long from = start + k * res, to = from + res - 1;
                    boolean rec = to >= config.recording.startSec && from <= config.recording.endSec();
                    rt.append(rec && config.recording.recorded(ch, Math.max(from, config.recording.startSec)) ? '1' : '0');
                }
            r.append("RTRes=").append(rt).append('\n');
        } else if ("get_search.search.eventlog".equals(api)) {
            long mask = number(p, "mask"), start = number(p, "start"), end = number(p, "end");
            if (start < 0 || end < 0)
                return "return_code=0x00000003\nreturn_msg=start and end are needed\n";
            eventLog(r, mask, start, end, "desc".equals(p.get("order")));
        } else if ("get_setup.camera.title".equals(api)) {
            for (int i = 0; i < config.channels; i++)
                r.append("title").append(i).append('=').append(config.titles[i]).append('\n');
        } else if ("set_live.live.ptz".equals(api) || "set_live.live.focus".equals(api)) {
            long ch = number(p, "channel");
            if (ch < 0 || ch >= config.channels || p.get("cmd") == null)
                return "return_code=0x00000003\nreturn_msg=channel and cmd are needed\n";
            commands.add(new LinkedHashMap<String, String>(p));
        } else {
            return "return_code=0x00000003\nreturn_msg=unknown api " + api + "\n";
        }
        return r.toString();
    }

    private void authority(StringBuilder r, String user) {
        r.append("login_usr=").append(user).append('\n');
        r.append("login_group=").append(config.groups.get(user)).append('\n');
        String[] keys = {"remote", "arch", "ptz", "search", "setup"};
        for (String k : keys) {
            r.append(k).append("man=").append(config.rights.get("MANAGER").contains(k) ? 1 : 0).append('\n');
            r.append(k).append("usr=").append(config.rights.get("USER").contains(k) ? 1 : 0).append('\n');
        }
    }

    /**
     * Events from the recording clock, each log text an IPX log record "type,param1,param2,who": 14 alarm and
     * 15 motion with param1 the 0-based channel and param2 1 (detected); 23 record start, param2 0 (continuous).
     */
    private void eventLog(StringBuilder r, long mask, long start, long end, boolean newestFirst) {
        List<String[]> events = new ArrayList<String[]>();
        for (long t = (start + 59) / 60 * 60; t <= end; t += 60) {
            for (int ch = 0; ch < config.channels; ch++) {
                int e = config.recording.eventAt(ch, t);
                if (e == Recording.ALARM && (mask & 1) != 0)
                    events.add(new String[]{"" + t, "14," + ch + ",1,"});
                else if (e == Recording.MOTION && (mask & 2) != 0)
                    events.add(new String[]{"" + t, "15," + ch + ",1,"});
            }
        }
        long rs = config.recording.startSec;
        if ((mask & 4) != 0 && rs >= start && rs <= end)
            for (int ch = config.channels - 1; ch >= 0; ch--)
                events.add(0, new String[]{"" + rs, "23," + ch + ",0,"});
        if (newestFirst)
            Collections.reverse(events);
        r.append("result_count=").append(events.size()).append('\n');
        for (int i = 0; i < events.size(); i++) {
            r.append("date").append(i).append('=').append(events.get(i)[0]).append('\n');
            r.append("log").append(i).append('=').append(encode(events.get(i)[1])).append('\n');
        }
    }

    private String infoJs() {
        StringBuilder s = new StringBuilder();
        s.append("INFO_MODEL='").append(config.model).append("';\n");
        s.append("INFO_VENDOR='STANDIN';\n");
        s.append("INFO_USE_WEBRA2=").append(config.webra2).append(";\n");
        s.append("INFO_DVRREADY=1;\nINFO_DVRSTATUS=0;\n");
        s.append("INFO_DVRCHANNEL=").append(config.channels).append(";\n");
        s.append("INFO_DISCONNECTRESON=0;\nINFO_LANGUAGE='ENGLISH';\n");
        int zone = config.tzOffset / 60 + 12;
        s.append("INFO_TIMEZONE=").append(zone).append(";\n");
        s.append("INFO_DATEFORMAT=0;\nINFO_TIMEFORMAT=0;\n");
        s.append("INFO_DST=").append(config.dst == null ? 0 : 1).append(";\n");
        s.append("INFO_CAMAUTH_ON=0;\nINFO_CAMTYPE='0';\n");
        s.append("INFO_RTSPPORT=").append(config.rtspPort).append(";\n");
        for (int i = 0; i < config.channels; i++)
            s.append("INFO_COVERTCH[").append(i).append("]=").append(config.covert.contains("" + (i + 1)) ? 1 : 0).append(";\n");
        for (int i = 0; i < config.channels; i++)
            s.append("INFO_CAMTITLE[").append(i).append("]='").append(config.titles[i]).append("';\n");
        s.append("INFO_CAMTITLE_ON=1;\nINFO_EVENTICON_ON=1;\nINFO_EXISTDISK=1;\n");
        return s.toString();
    }

    /** The WEBRA2 JSON login: a session for valid credentials, else an error (HTTP 200 either way). */
    private String webra2Login(String json) {
        String user = jsonString(json, "userid");
        String password = jsonString(json, "passwd");
        if (user == null || password == null || !password.equals(config.passwords.get(user)))
            return "{\"error\":{\"code\":4,\"message\":\"authentication error\"}}";
        String token = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        sessions.put(token, user);
        String group = config.groups.get(user);
        String grpid = "ADMIN".equals(group) ? "2" : "MANAGER".equals(group) ? "1" : "0";
        StringBuilder permission = new StringBuilder();
        for (String right : DvrConfig.RIGHTS)
            permission.append(config.has(user, right) ? '1' : '0');
        return "{\"data\":{\"_session\":{\"userid\":\"" + user + "\",\"grpid\":\"" + grpid + "\",\"ISESSIONID\":\""
                + token + "\",\"permission\":\"" + permission + "\"}}}";
    }

    private String page(String user, String path) {
        StringBuilder s = new StringBuilder("<html><head><title>Setup</title></head><body>\n");
        s.append("<h1>").append(path.equals("/") ? "Setup (WEBRA2)" : path.endsWith("title.htm") ? "Camera title" : "Camera")
                .append("</h1>\n<p>").append(config.model).append(", user ").append(user).append("</p>\n<table>\n");
        for (int i = 0; i < config.channels; i++)
            s.append("<tr><td>CH").append(i + 1).append("</td><td>").append(config.titles[i]).append("</td></tr>\n");
        return s.append("</table>\n</body></html>\n").toString();
    }

    private static String jsonString(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String cookie(HttpExchange ex, String name) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header != null)
            for (String c : header.split(";"))
                if (c.trim().startsWith(name + "="))
                    return c.trim().substring(name.length() + 1);
        return null;
    }

    private static long number(Map<String, String> p, String key) {
        try {
            return Long.parseLong(p.get(key).trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static Map<String, String> form(String s) throws IOException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (s != null)
            for (String pair : s.split("&"))
                if (pair.contains("="))
                    map.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8"),
                            URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
        return map;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("ISO-8859-1")))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        OutputStream out = ex.getResponseBody();
        out.write(b);
        out.close();
    }
}
