/*
 * Sends one HTTP API call through Volley and hands the body back as a String, adding
 * authentication when credentials are set. The constructor builds the URL from scheme, host, port
 * and path, turns caching off and installs AuthRetryPolicy with a single retry. The first attempt
 * sends a Basic Authorization header if setUserNamePassword was called. If the server answers 401,
 * the policy stores that response's headers through setChallengeHeader, and on the retry
 * getHeaders answers the Digest challenge instead. Callers can split a body of key=value lines
 * with parseString, map its return_code to a result constant with checkResponse, and turn that
 * constant into text with getResponseMessage.
 */
package com.dallaria.httpapi.proc;

import android.net.Uri;
import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dallaria.httpapi.NfApiModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NfApiStringRequest extends Request<String> {

	/**
	 * Result codes returned by checkResponse. FAIL_TO_CONNECT is the fallback whenever return_code
	 * is absent or matches none of the known strings.
	 */
	public final static int SUCCESS_TO_CONNECT = 0;
	public final static int DEVICE_RESOURCE_FULL= 1;
	public final static int DEVICE_INTERNAL_ERR= 2;
	public final static int REQ_PARAMETER_ERR=3;
	public final static int AUTHENTICATION_ERR= 4;
	public final static int FAIL_TO_CONNECT= 5;
	
	
    /**
     * getParams creates this map if it is null. The headers map is merged last in getHeaders, so
     * its entries replace an Authorization header of the same name.
     */
    protected Map<String, String> params;
	protected Map<String, String> headers;
    protected Uri uri;
    protected String uripath;
    protected String scheme = "http";
    protected String host;
    protected int port;  
    protected Response.Listener<String> mListener;
    protected UsernamePasswordCredentials mCredential;
    /**
     * Headers of the most recent 401 response, set by AuthRetryPolicy. While this is null,
     * getHeaders sends Basic credentials; once it is set, getHeaders answers a Digest challenge.
     */
    protected Map<String,String> mChallengeHeader;
    
	static final Logger logger = LoggerFactory
            .getLogger(NfApiStringRequest.class);
	
    /**
     * Starts with a 10000 ms timeout. With the single retry the constructor gives it, a 401 leads
     * to exactly one more attempt that carries the stored challenge.
     */
    class AuthRetryPolicy extends DefaultRetryPolicy {
    	public AuthRetryPolicy( int maxNumRetries, float backoffMultiplier) {
    		super(10000, maxNumRetries, backoffMultiplier);
    	}
    	// On 401, keep the server's challenge so the retry can authenticate
        @Override
        public void retry(VolleyError error) throws VolleyError {
        	if(error.networkResponse  != null) {
        		if(error.networkResponse.statusCode == 401) {
        			setChallengeHeader(error.networkResponse.headers);
        		}
        	}
        	// super.retry still counts this attempt and throws once retries run out, so the
        	// challenge is stored even when the request finally fails.
        	super.retry(error);
        }
    }

	public NfApiStringRequest(int method, String host, int port, String uripath,
            Map<String,String> params,Response.Listener<String> listener, Response.ErrorListener errorListener)
            throws MalformedURLException {
        this(method, "http",host, port, uripath,params, listener, errorListener);
    }	

	public NfApiStringRequest(int method, 
			                  String hscheme,
			                  String host, 
			                  int port, 
			                  String uripath,
			                  Map<String,String> params, Response.Listener<String> listener,
			                  Response.ErrorListener errorListener) throws MalformedURLException {
		super(method, makeURL(hscheme,host,port,uripath), errorListener);
		this.scheme = hscheme;
		mListener = listener;
		this.params = params;
		this.uripath = uripath;
		setRetryPolicy(new AuthRetryPolicy(1,1.0f));
		setShouldCache(false);
	}
	
    static String makeURL(String httpScheme, String host, int port, String uripath) throws MalformedURLException
    {
    	return new URL(httpScheme, host, port, uripath).toExternalForm();
    }
    
    /**
     * Keeps the scheme, authority and query of url and replaces only the path with urlpath, which
     * must already be percent-encoded.
     */
    static Uri makeURI(String url, String urlpath){
        Uri.Builder b = Uri.parse(url).buildUpon();
        b.encodedPath(urlpath);
        return b.build();
    }

    static String makeURL(URL url, String urlpath){    
        Uri.Builder b = Uri.parse(url.toString()).buildUpon();
        b.encodedPath(urlpath);
        return b.build().toString();
    }

    
    /**
     * Matches exact, case-sensitive strings only. For example "0x00000004" gives
     * AUTHENTICATION_ERR (4), while "0x4" or a null return_code gives FAIL_TO_CONNECT. response
     * itself must not be null.
     */
    public static int checkResponse(NfApiModel response){

    	int result = FAIL_TO_CONNECT;
    	String returnCode = response.return_code;
    	
    	if( returnCode != null)
    	{
	    	if(returnCode.equals("0x00000000")){
	    		result = SUCCESS_TO_CONNECT;
	    	} else if(returnCode.equals("0x00000001")) {
	    		result = DEVICE_RESOURCE_FULL;
	    	} else if(returnCode.equals("0x00000002")) {
	    		result = DEVICE_INTERNAL_ERR;
	    	} else if(returnCode.equals("0x00000003")) {
	    		result = REQ_PARAMETER_ERR;
	    	} else if(returnCode.equals("0x00000004")) {
	    		result = AUTHENTICATION_ERR;
	    	} 
    	} 
    	return result;
    }

    /**
     * Any int that is not one of the six constants maps to "HTTP Error".
     */
    public static String getResponseMessage(int returnCode)
    {
    
    	return (returnCode == FAIL_TO_CONNECT) ? "HTTP Failed" 
		: (returnCode == SUCCESS_TO_CONNECT) ? "HTTP API Request success."
		: (returnCode == DEVICE_RESOURCE_FULL) ? "Device Resource full."
		: (returnCode == DEVICE_INTERNAL_ERR) ? "Device internal error."
		: (returnCode == REQ_PARAMETER_ERR) ? "HTTP API Request Parameter error"
		: (returnCode == AUTHENTICATION_ERR) ? "HTTP API Request Authetincation error." : "HTTP Error";
		
    }
	
    /**
     * Applies the same mapping as the model overload, reading "return_code" from a map such as the
     * one parseString builds.
     */
    public static int checkResponse(Map<String,String> response){

    	int result = FAIL_TO_CONNECT;
    	String return_msg = response.get("return_msg");    	
    	String returnCode = response.get("return_code");
    	
    	if( returnCode != null)
    	{
	    	if(returnCode.equals("0x00000000")){
	    		result = SUCCESS_TO_CONNECT;
	    	} else if(returnCode.equals("0x00000001")) {
	    		result = DEVICE_RESOURCE_FULL;
	    	} else if(returnCode.equals("0x00000002")) {
	    		result = DEVICE_INTERNAL_ERR;
	    	} else if(returnCode.equals("0x00000003")) {
	    		result = REQ_PARAMETER_ERR;
	    	} else if(returnCode.equals("0x00000004")) {
	    		result = AUTHENTICATION_ERR;
	    	} 
    	} 
    	return result;
    }    
    
	/**
	 * Splits each line at its first '=': "a=b=c" gives key "a" and value "b=c". Lines with no '='
	 * are skipped, and a repeated key keeps the last value. response must not be null.
	 */
	public static Map<String,String> parseString(String response)
	{
       String line;
       Map<String,String> retMap  = new HashMap<String,String>();
       BufferedReader in = new BufferedReader(new StringReader(response));

       try {
			while ((line = in.readLine()) != null) {

			    line.substring(line.indexOf("=")+1,line.length());
			    
			    int pos = line.indexOf("=");

			    if (pos > -1) {
			        String key   = line.substring(0, pos);
			        String value = line.substring(pos+1);
			        retMap.put(key, value); 
			      }
		    }
		} catch (IOException e) {
			e.printStackTrace();
		}
       
       return retMap;
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String parsed;
		try {
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) response.headers.remove("Date");
            parsed = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(String response) {	
	    mListener.onResponse(response);
	}
	
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// Works on a copy, so the map returned by super is never modified.
		Map<String, String> newHeader = new HashMap<String,String>(super.getHeaders());
		try {
			if(mCredential!= null) {
				
				if(mChallengeHeader!= null) {
					String www_auth = mChallengeHeader.get("WWW-Authenticate");
					
					String method;
					
					// The Digest response hashes the method name together with uripath, and every
					// method other than GET is labelled POST here.
					if(getMethod() == Request.Method.GET) {
						method = "GET";
					} else {
						method = "POST";
					}
					HttpRequest request = new BasicHttpRequest(method,uripath);
					
					if(www_auth != null) {
						// Only a challenge containing "Digest" is answered. For any other
						// challenge, no Authorization header is added on the retry.
						if(www_auth.contains("Digest")) {
							DigestScheme ds = new DigestScheme();
							ds.processChallenge(new BasicHeader("WWW-Authenticate",www_auth));
							Header header = ds.authenticate(mCredential,request);
							newHeader.put(header.getName(),header.getValue());												
						}
					}
				} else {
					// The Basic header is built from the credentials, so any request line will do.
					HttpRequest request = new BasicHttpRequest("Simple","/");
					BasicScheme bs = new BasicScheme();
					Header header = bs.authenticate(mCredential,request);
					newHeader.put(header.getName(),header.getValue());
				}
			}
			// Added after the authentication header so that caller-supplied headers win when names
			// collide.
			if(headers!= null)
			{
				newHeader.putAll(headers);
			}
		} catch (AuthenticationException e) {
			e.printStackTrace();
		} catch (Throwable e){
			// malformed challenge headers are ignored
		}
		return newHeader;
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {

		// Guarantees a non-null map, so Volley always has something to encode as the body.
		if(params == null)
		{
			params = new HashMap<String,String>();
		}
		Set<String> keySet = params.keySet();
		
		Iterator<String> iter = keySet.iterator();
		int n = keySet.size();
		
		for(int i = 0; i < n; i++)
		{
			String key = iter.next();
			logger.error(key + ":" + params.get(key));
		}

		return params;
	}
	
	@Override
	protected VolleyError parseNetworkError(VolleyError volleyError) {
		logger.debug("parseNetworkError Error");
		return super.parseNetworkError(volleyError);
	}
	
	@Override
	public void deliverError(VolleyError error) {
		logger.debug("Deliver Error");
		super.deliverError(error);
	}
	
	/**
	 * Must be called before the request is queued. Without credentials, getHeaders adds no
	 * Authorization header even after a 401.
	 */
	public void setUserNamePassword(String userName,String password) {
		mCredential = new UsernamePasswordCredentials(userName,password);
	}
	
	public void setChallengeHeader(Map<String,String> header ) {
		mChallengeHeader = header;
	}
}
