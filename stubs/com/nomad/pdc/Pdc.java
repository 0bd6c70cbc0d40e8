package com.nomad.pdc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the vendor's native P2P relay library (PDC). pdc_proxy_start(mac) opens two local TCP forwarders
 * on 127.0.0.1 (ephemeral ports), one to the DVR's HTTP port and one to its RTSP port, taking the DVR's address
 * from the system property pdc.dvr.&lt;mac&gt; = host:httpPort:rtspPort (the MAC as the app stores it). A MAC
 * without that property fails (-1). The connection it reports (pdc_get_int(3)) is the relay, 3.
 */
public class Pdc {
    private static final Map<Integer, Integer> ints = new HashMap<Integer, Integer>();
    private static final Map<Integer, String> strings = new HashMap<Integer, String>();
    private static final Map<Integer, Forwarder[]> proxies = new HashMap<Integer, Forwarder[]>();
    private static int lastHandle = 0;

    public static synchronized void pdc_set_int(int id, int value) {
        ints.put(id, value);
    }

    public static synchronized void pdc_set_string(int id, String value) {
        strings.put(id, value);
    }

    public static synchronized int pdc_get_int(int id) {
        if (id == 3)
            return 3;
        Integer v = ints.get(id);
        return v == null ? 0 : v;
    }

    public static void pdc_initialize() {
    }

    public static synchronized int pdc_proxy_start(String mac) {
        String target = mac == null ? null : System.getProperty("pdc.dvr." + mac);
        if (target == null)
            return -1;
        String[] t = target.split(":");
        try {
            Forwarder http = new Forwarder(t[0], Integer.parseInt(t[1]));
            Forwarder rtsp = new Forwarder(t[0], Integer.parseInt(t[2]));
            proxies.put(++lastHandle, new Forwarder[]{http, rtsp});
            return lastHandle;
        } catch (IOException e) {
            return -1;
        }
    }

    public static String pdc_proxy_get_ip(int handle) {
        return "127.0.0.1";
    }

    public static synchronized int pdc_proxy_get_http_port(int handle) {
        return proxies.containsKey(handle) ? proxies.get(handle)[0].server.getLocalPort() : -1;
    }

    public static synchronized int pdc_proxy_get_rtsp_port(int handle) {
        return proxies.containsKey(handle) ? proxies.get(handle)[1].server.getLocalPort() : -1;
    }

    public static synchronized void pdc_proxy_stop(int handle) {
        Forwarder[] f = proxies.remove(handle);
        if (f != null) {
            f[0].close();
            f[1].close();
        }
    }

    public static synchronized void pdc_finalize() {
        for (Integer handle : proxies.keySet().toArray(new Integer[0]))
            pdc_proxy_stop(handle);
    }

    /** Accepts local connections and pipes each to the target both ways. */
    private static class Forwarder implements Runnable {
        final ServerSocket server;
        final String host;
        final int port;

        Forwarder(String host, int port) throws IOException {
            this.host = host;
            this.port = port;
            server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            Thread t = new Thread(this, "pdc-forward-" + port);
            t.setDaemon(true);
            t.start();
        }

        public void run() {
            while (!server.isClosed()) {
                try {
                    Socket local = server.accept();
                    Socket remote = new Socket(host, port);
                    pipe(local, remote);
                    pipe(remote, local);
                } catch (IOException e) {
                    // closed, or the DVR refused: the local side sees the connection end
                }
            }
        }

        void close() {
            try {
                server.close();
            } catch (IOException e) {
                // already closed
            }
        }

        private static void pipe(final Socket from, final Socket to) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    byte[] buf = new byte[8192];
                    try {
                        InputStream in = from.getInputStream();
                        OutputStream out = to.getOutputStream();
                        for (int n; (n = in.read(buf)) > 0; )
                            out.write(buf, 0, n);
                    } catch (IOException e) {
                        // either side closed
                    }
                    try {
                        from.close();
                        to.close();
                    } catch (IOException e) {
                        // already closed
                    }
                }
            });
            t.setDaemon(true);
            t.start();
        }
    }
}
