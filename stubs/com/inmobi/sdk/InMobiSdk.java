// A stand-in for the InMobi ad SDK's InMobiSdk, used because the InMobi SDK is not served here.
package com.inmobi.sdk;

public class InMobiSdk {
    private InMobiSdk() {}

    /** Nothing initialises this stand-in, so it never reports initialised. */
    public static boolean isSDKInitialized() {
        return false;
    }
}
