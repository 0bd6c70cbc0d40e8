/*
 * Posts a JSON body to the IMA log endpoint, authenticating with a user name and password both
 * derived from a device MAC address. The first attempt carries a Basic Authorization header. If
 * the server answers 401, AuthRetryPolicy stores that response's headers as the challenge, and
 * Volley's retry calls getHeaders again, which now builds a Digest header from the stored
 * WWW-Authenticate value. With one retry allowed, a request gets at most one Digest attempt after
 * the Basic one. Responses are decoded into a JSONObject and delivered as success even when
 * parsing fails.
 */
package com.dallaria.httpapi.proc;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.json.JSONObject;

/**
 * <b>IMA 연동 client request class</b>
 */

public class ImaRequest extends JsonObjectRequest {
    static final String IMAHttpType = "https";
    static final String IMAServerUrl = "prd.ap-northeast-2.log.service.example";
    static final String IMASendAPI = "log/client/connection";
    static final int IMAServerPort = 8000;
    /**
     * The dvrviewer.ima.host system property can replace the scheme, host and port part; either
     * way the API path is appended after a slash.
     */
    static final String fullUrl = System.getProperty("dvrviewer.ima.host", IMAHttpType + "://" + IMAServerUrl + ":" + IMAServerPort) + "/" + IMASendAPI;

    /**
     * Headers of the last 401 response, set by AuthRetryPolicy; while this is null, getHeaders
     * sends Basic credentials.
     */
    protected Map<String, String> mChallengeHeader;
    protected Map<String, String> headers;
    protected UsernamePasswordCredentials mCredential;
    private String mac = "";

    public ImaRequest(String mac, JSONObject imaJson, Response.Listener<JSONObject> jsonListener, Response.ErrorListener errorListener) {
        super(Method.POST, fullUrl, imaJson, jsonListener, errorListener);
        // The user name is the lowercased MAC and the password is derived from it; a null mac
        // throws here, and a MAC that is not 12 characters long yields a null password.
        setUserNamePassword(mac.toLowerCase(), getDigestPassword(mac.toLowerCase()));
        // One retry, so a 401 challenge can be answered once with Digest credentials.
        setRetryPolicy(new ImaRequest.AuthRetryPolicy(1, 1));
        setShouldCache(false);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {

        // 기본 header + (WWW-Authenticate)
        Map<String, String> newHeader = new HashMap<String, String>(super.getHeaders());


        // Any failure while building the Authorization header is caught, and the headers are
        // returned without it.
        try {

            // Credential 정보가 있다면...
            if (mCredential != null) {
                // http authorization header
                Header authorizationHeader;

                // HTTP Digest Authentication 방식일 경우...
                // 이전 request 의 응답이 Http status code 401 이며 WWW-Authenticate 를 가지고 있다면... (즉, mCHallengeHeader != null)
                if (mChallengeHeader != null) {

                    // Looked up by exact key; if it is missing or is not a Digest challenge, no
                    // Authorization header is added at all.
                    String www_auth = mChallengeHeader.get("WWW-Authenticate");

                    // http request
                    BasicHttpRequest basicHttpRequest = new BasicHttpRequest("POST", "/" + IMASendAPI);

                    // digest 방식을 지원하는 경우 authorization 방식
                    if (www_auth != null && www_auth.contains("Digest")) {
                        // digestScheme 객체
                        DigestScheme digestScheme = new DigestScheme();
                        // The challenge supplies realm, nonce and related values, and authenticate
                        // hashes them with the credentials and the POST method and API path, which
                        // must match the real request for the response to verify.
                        digestScheme.processChallenge(new BasicHeader("WWW-Authenticate", www_auth));

                        // mCredential(UserId ,Password)를 이용하여 authorization header 정보를 반환
                        authorizationHeader = digestScheme.authenticate(mCredential, basicHttpRequest);

                        newHeader.put(authorizationHeader.getName(), authorizationHeader.getValue());
                        // Content-Type and Accept are overridden only on this Digest path.
                        newHeader.put("Content-Type", "application/json; charset=utf-8");
                        newHeader.put("Accept", "application/json;");
                    }

                }
                // challenge header 가 없는 경우... (즉, mCHallengeHeader == null)
                else {
                    // BasicHttpRequest 생성
                    BasicHttpRequest basicHttpRequest = new BasicHttpRequest("Simple", "/");
                    // HTTP Simple Authentication 관련 객체 생성
                    BasicScheme basicScheme = new BasicScheme();

                    // mCredential(UserId ,Password)를 이용하여 authorization header 정보를 반환
                    authorizationHeader = basicScheme.authenticate(mCredential, basicHttpRequest);

                    // Basic encoding uses only the credentials, so the placeholder method and URI
                    // above do not affect this header.
                    newHeader.put(authorizationHeader.getName(), authorizationHeader.getValue());
                }


            }
        } catch (AuthenticationException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Log.d("ImaRequest", "e : " + e);
        } catch (Throwable tr) {
        }

        return newHeader;
    }

    /**
     * Parses the 12 hex digits into six bytes and mixes them into three bytes, printed as six
     * lowercase hex digits. Example: 001122334455 gives bytes 00 11 22 33 44 55, so cal0 = 0x00 +
     * 0x55/2 = 42 (0x2a), cal1 = 0x11 + 0x33 = 0x44, and cal2 = 0x22 + 0x44/3 = 34 + 22 = 56
     * (0x38), giving the password 2a4438.
     */
    private String getDigestPassword(String macAddress) {

        String digest_pwd = null;

        int mac_addr[] = new int[6];
        int cal[] = new int[3];

        // Any other length returns null; a non-hex pair instead throws NumberFormatException from
        // parseInt, out of the constructor.
        if (macAddress.length() != 12) {
            return digest_pwd;
        }

        int parse_index = 0;
        for (int i = 0; i < 12; i = i + 2) {
            mac_addr[parse_index++] = Integer.parseInt(macAddress.substring(i, i + 2), 16);
        }

        // Integer division truncates, and the 0xff mask wraps sums above 255, so 0xff + 0xff =
        // 0x1fe becomes 0xfe.
        cal[0] = ((mac_addr[0] + (mac_addr[5] & 0xff) / 2) & 0xff);
        cal[1] = ((mac_addr[1] + mac_addr[3]) & 0xff);
        cal[2] = ((mac_addr[2] + (mac_addr[4] & 0xff) / 3) & 0xff);

        digest_pwd = String.format("%02x%02x%02x", cal[0], cal[1], cal[2]);

        return digest_pwd;
    }

    // Credential 정보(UserName,Password)를 생성한다.
    public void setUserNamePassword(String mac, String password) {
        this.mCredential = new UsernamePasswordCredentials(mac, password);
    }

    /**
     * Called from AuthRetryPolicy.retry on a 401, so the next getHeaders call switches from Basic
     * to Digest.
     */
    public void setChallengeHeader(Map<String, String> mChallengeHeader) {
        this.mChallengeHeader = mChallengeHeader;
    }

    // Volley 를 위한 Custom Retry Policy
    class AuthRetryPolicy extends DefaultRetryPolicy {

        public AuthRetryPolicy() {
            super();
        }

        // timeout 10초로 설정.
        public AuthRetryPolicy(int maxNumRetries, float backoffMultiplier) {
            // DefaultRetryPolicy adds timeout times multiplier on each retry, so with multiplier 1
            // the single retry waits up to 20000 ms.
            super(10000, maxNumRetries, backoffMultiplier);
        }

        @Override
        public void retry(VolleyError error) throws VolleyError {
            // As an inner class, it stores the headers on the enclosing request, and it does so
            // before super.retry, which throws once the retry count is used up.
            if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                // 401 응답의 header 를 challenge header 로 저장
                setChallengeHeader(error.networkResponse.headers);
            }
            super.retry(error);
        }
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

        Gson gsonFromServer = new Gson();
        JSONObject serverData = null;

        try {
            // The charset comes from the Content-Type header, with Volley's default when none is
            // given; any decode or JSON error leaves serverData null, which is still delivered as
            // a success.
            String utf8String = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            serverData = new JSONObject(utf8String);
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return Response.success(serverData, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public Priority getPriority() {
        // Volley's queue dispatches higher-priority requests first, so these log posts wait behind
        // other traffic.
        return Priority.LOW;
    }
}
