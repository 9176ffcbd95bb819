// Stand-in for the Crashlytics crash-report service (not served here): logs the exception
// with android.util.Log instead of sending it anywhere.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
