// A stand-in for Google Mobile Ads' RewardedAd, used because play-services-ads is not served here.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/** Nothing loads one, so there is never an ad to show and no reward is granted. */
public class RewardedAd {
    public void setFullScreenContentCallback(FullScreenContentCallback callback) {}

    public void show(Activity activity, OnUserEarnedRewardListener listener) {}
}
