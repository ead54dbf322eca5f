package com.cyravel.melopuzzlegames

import android.app.Activity
import android.app.Application
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/**
 * Holds the shown category's puzzles and the ads: the splash's ad, and the interstitial that a
 * back press shows every AD_STEP presses.
 */
class BaseApplication : Application() {
    private var splashAd: InterstitialAd? = null

    interface AdCallback {
        fun onAdShown()
    }

    fun loadAds(activity: Activity, callback: AppHelper.ActionCallback) {
        InterstitialAd.load(activity, SPLASH_AD_UNIT, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                splashAd = ad
                callback.onAction()
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                callback.onAction()
            }
        })
    }

    /**
     * onAdShown is called once the ad is closed, or at once when no ad is loaded.
     */
    fun showAd(activity: Activity, callback: AdCallback) {
        val ad = splashAd
        if (ad == null) {
            callback.onAdShown()
            return
        }
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                splashAd = null
                callback.onAdShown()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                splashAd = null
                callback.onAdShown()
            }
        }
        ad.show(activity)
    }

    fun onSplashClosed() {
        splashAd = null
    }

    fun release() {
        splashAd = null
        interstitialAd = null
    }

    companion object {
        private const val SPLASH_AD_UNIT = "splash-ad"
        private const val INTERSTITIAL_AD_UNIT = "interstitial-ad"
        private const val AD_STEP = 3

        var puzzles: ArrayList<PuzzleSettings> = ArrayList()
        var interstitialAd: InterstitialAd? = null

        fun loadInterstitial(activity: Activity) {
            InterstitialAd.load(activity, INTERSTITIAL_AD_UNIT, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                }
            })
        }

        /**
         * An interstitial is due when one is loaded and the back-press counter is a multiple of
         * AD_STEP: the 3rd, 6th, 9th ... press since the splash.
         */
        fun shouldShow(context: Context): Boolean {
            val count = AppHelper.getCounter(context)
            return interstitialAd != null && count > 0 && count % AD_STEP == 0
        }
    }
}
