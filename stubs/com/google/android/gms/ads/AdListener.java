// A stand-in for Google Mobile Ads' AdListener, used because play-services-ads is not served here.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {}
}
