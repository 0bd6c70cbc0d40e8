/*
 * Adapts Volley requests to OkHttp calls. Headers and body are copied across, the call runs
 * synchronously, and the status, headers and body stream go back as a Volley HttpResponse. The
 * client is built once in the constructor; each request uses a copy that only changes the
 * timeouts.
 */
package com.dallaria.httpapi.proc;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Volley's network stack on OkHttp. Every response, 401 included, goes back to Volley with its headers (no
 * OkHttp authenticator), so the requests can answer a Digest challenge themselves. DVRs serve https with
 * self-signed certificates, which are accepted.
 */
public class NfOkHttpStack extends BaseHttpStack {
    private static final X509TrustManager TRUST_ALL = new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    private final OkHttpClient client;

    public NfOkHttpStack() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        try {
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[]{TRUST_ALL}, new SecureRandom());
            builder.sslSocketFactory(ssl.getSocketFactory(), TRUST_ALL);
            builder.hostnameVerifier(new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        } catch (Exception e) {
            // no TLS: plain http still works
        }
        // If the TLS setup threw, the builder still holds its defaults, so the client is built
        // either way.
        client = builder.build();
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        int timeout = request.getTimeoutMs();
        // newBuilder shares the base client's connection pool and settings. Volley's timeout for
        // this request is used for connecting, reading and writing alike.
        OkHttpClient timedClient = client.newBuilder().connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS).writeTimeout(timeout, TimeUnit.MILLISECONDS).build();

        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
        // Copied into a new map so the request's own headers are not changed. additionalHeaders
        // overwrite request headers of the same name. header() replaces rather than adds, so each
        // name is sent once.
        Map<String, String> headers = new HashMap<String, String>(request.getHeaders());
        headers.putAll(additionalHeaders);
        for (Map.Entry<String, String> h : headers.entrySet())
            builder.header(h.getKey(), h.getValue());

        // Only these four methods are handled. HEAD, OPTIONS, TRACE, PATCH and
        // DEPRECATED_GET_OR_POST end in IllegalStateException.
        switch (request.getMethod()) {
            case Request.Method.GET:
                builder.get();
                break;
            case Request.Method.DELETE:
                builder.delete();
                break;
            case Request.Method.POST:
                builder.post(body(request));
                break;
            case Request.Method.PUT:
                builder.put(body(request));
                break;
            default:
                throw new IllegalStateException("Unknown method type.");
        }

        Response response = timedClient.newCall(builder.build()).execute();
        // Every header pair is copied, repeated names included, so a 401's challenge headers reach
        // the request.
        List<Header> responseHeaders = new ArrayList<Header>();
        for (int i = 0; i < response.headers().size(); i++)
            responseHeaders.add(new Header(response.headers().name(i), response.headers().value(i)));
        ResponseBody body = response.body();
        if (body == null)
            return new HttpResponse(response.code(), responseHeaders);
        // contentLength is -1 when the length is unknown and is passed on as an int. The open
        // stream is handed to Volley to read.
        return new HttpResponse(response.code(), responseHeaders, (int) body.contentLength(), body.byteStream());
    }

    private static RequestBody body(Request<?> request) throws AuthFailureError {
        byte[] body = request.getBody();
        // OkHttp needs a non-null body for POST and PUT, so a null body becomes an empty one. The
        // content type comes from the Volley request.
        return RequestBody.create(MediaType.parse(request.getBodyContentType()), body == null ? new byte[0] : body);
    }
}
