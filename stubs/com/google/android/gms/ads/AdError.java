// A stand-in for Google Mobile Ads' AdError, used because play-services-ads is not served here.
package com.google.android.gms.ads;

/** The project reads nothing from an error, so the code and message are not kept. */
public class AdError {
    public AdError(int code, String message) {}
}
