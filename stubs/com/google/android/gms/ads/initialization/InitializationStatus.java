// A stand-in for Google Mobile Ads' InitializationStatus, used because play-services-ads is not served here.
package com.google.android.gms.ads.initialization;

/** The project reads nothing from the status, so it has no members. */
public interface InitializationStatus {}
