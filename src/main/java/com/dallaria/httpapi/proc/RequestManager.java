/*
 * Holds one Volley queue for the whole process, created on first use with the application context.
 * setHttpStack chooses the stack for the next queue, and getRequestQueue builds that queue when
 * none exists.
 */
package com.dallaria.httpapi.proc;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.Volley;

/** The app's one Volley queue for the DVR requests. */
public class RequestManager {
    private static RequestManager instance;
    private final Context context;
    private HttpStack httpStack;
    private RequestQueue requestQueue;

    private RequestManager(Context context) {
        // The application context lives as long as the process, so holding it does not keep a
        // screen alive.
        this.context = context.getApplicationContext();
    }

    /** Called on every screen start; only the first call makes the manager. */
    public static synchronized void init(Context context) {
        if (instance == null)
            instance = new RequestManager(context);
    }

    /**
     * Returns null until init has run.
     */
    public static RequestManager getInstance() {
        return instance;
    }

    /** The stack for the queue; a queue already running on another stack is replaced. */
    public synchronized void setHttpStack(HttpStack stack) {
        // A stack of the same class as the current one is ignored, so repeated calls keep the
        // running queue. Passing null clears the stack, and the next queue uses Volley's default.
        if (httpStack != null && stack != null && httpStack.getClass() == stack.getClass())
            return;
        httpStack = stack;
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
    }

    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null)
            requestQueue = httpStack == null ? Volley.newRequestQueue(context) : Volley.newRequestQueue(context, httpStack);
        return requestQueue;
    }
}
