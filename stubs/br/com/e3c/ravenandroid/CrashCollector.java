package br.com.e3c.ravenandroid;

import android.util.Log;

/**
 * Stand-in for the crash-report library, which no registry serves: it passes each report on to
 * Android's log under its own tag.
 */
public class CrashCollector {

    private static final String TAG = "CrashCollector";

    public static void sendMessage(String message) {
        Log.e(TAG, message);
    }

    public static void sendException(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}
