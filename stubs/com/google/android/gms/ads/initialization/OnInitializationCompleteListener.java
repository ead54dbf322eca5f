// A stand-in for Google Mobile Ads' OnInitializationCompleteListener, used because play-services-ads is not served here.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
