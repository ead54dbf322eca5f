// A stand-in for Google Mobile Ads' RewardItem, used because play-services-ads is not served here.
package com.google.android.gms.ads.rewarded;

/** The project reads nothing from a reward, so it has no members. */
public interface RewardItem {}
