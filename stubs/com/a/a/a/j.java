// Stand-in for Volley's Volley.newRequestQueue: a new request queue.
package com.a.a.a;

import android.content.Context;

import com.a.a.m;

public final class j {

    private j() {
    }

    /** A new request queue; the context is not needed (nothing is cached on disk). */
    public static m a(Context context) {
        return new m();
    }
}
