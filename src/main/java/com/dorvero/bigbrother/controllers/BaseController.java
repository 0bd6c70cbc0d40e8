/*
 * Performs one blocking HTTP GET against the DVR and returns its reply as a map. The request first
 * goes out with a Basic header. A 401 whose challenge is Digest is answered once, by building a
 * Digest header from that challenge and sending the request again. The body is parsed as info.js
 * text or as plain key=value text, depending on the path, and the status code and message are
 * added. Any exception is logged and ends the call, which returns whatever the map holds by then.
 */
package com.dorvero.bigbrother.controllers;

import com.dallaria.httpapi.proc.NfApiInfoJsRequest;
import com.dallaria.httpapi.proc.NfApiStringRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The controllers' synchronous DVR call: an http GET with Basic credentials, answered once with Digest after a
 * 401. The reply's key=value lines (info.js lines for a .js path) come back as a map, with the HTTP status in
 * response_status_code and its reason in response_status; a failed connection gives neither.
 */
public class BaseController {
    private static final Logger logger = LoggerFactory.getLogger(BaseController.class);

    protected Map<String, String> getResponse(String host, int port, String path, String userId, String userPw) {
        Map<String, String> map = new HashMap<String, String>();
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(userId, userPw);
        try {
            String auth = new BasicScheme().authenticate(credentials, new BasicHttpRequest("GET", path)).getValue();
            HttpURLConnection c = open(host, port, path, auth);
            // getHeaderField sends the request, so the challenge and the status checked next
            // belong to the Basic attempt.
            String challenge = c.getHeaderField("WWW-Authenticate");
            if (c.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED && challenge != null && challenge.startsWith("Digest")) {
                c.disconnect();
                DigestScheme digest = new DigestScheme();
                // processChallenge reads the challenge's parameters, which authenticate then uses
                // to compute the response for this method and path.
                digest.processChallenge(new BasicHeader("WWW-Authenticate", challenge));
                auth = digest.authenticate(credentials, new BasicHttpRequest("GET", path)).getValue();
                c = open(host, port, path, auth);
            }
            int status = c.getResponseCode();
            // A status of 400 or more has its body on the error stream. A null stream gives an
            // empty body rather than an exception.
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            String body = in == null ? "" : new String(read(in), "UTF-8");
            // Paths containing .js go to the info.js parser and all others to the string parser.
            map.putAll(path.contains(".js") ? NfApiInfoJsRequest.parseInfoJs(body) : NfApiStringRequest.parseString(body));
            map.put("response_status_code", Integer.toString(status));
            map.put("response_status", c.getResponseMessage());
            c.disconnect();
        } catch (Exception e) {
            logger.warn("DVR request {} failed: {}", path, e.toString());
        }
        return map;
    }

    private static HttpURLConnection open(String host, int port, String path, String auth) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http", host, port, path).openConnection();
        // Ten seconds each for connecting and for every read, so a silent DVR fails the call
        // instead of hanging it.
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        c.setRequestProperty("Authorization", auth);
        return c;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }
}
