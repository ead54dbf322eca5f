// A stand-in for Firebase Crashlytics, used because firebase-crashlytics is not served here.
package com.google.firebase.crashlytics;

import android.util.Log;

/** Writes recorded exceptions to the log instead of sending them anywhere. */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {}

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.e("FirebaseCrashlytics", "Recorded exception", throwable);
    }
}
