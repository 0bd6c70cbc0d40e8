/*
 * Builds a fresh Volley RequestQueue on the given HTTP stack. Each call returns a new queue and
 * nothing is kept.
 */
package com.dallaria.httpapi;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.Volley;

/** A new Volley queue for the cloud requests. */
public class MyVolley {
    public static RequestQueue newRequestQueue(Context context, HttpStack stack) {
        return Volley.newRequestQueue(context, stack);
    }
}
