package com.bumptech.glide;

import android.util.Log;

/** Logging. */
public final class d_2 {
    private d_2() {}

    /** Logs an error. */
    public static void j(String tag, String message) {
        Log.e(tag, message);
    }
}
