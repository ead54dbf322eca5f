/*
 * Runs the launch screen: after an optional consent dialog it plays the splash animation,
 * initialises MobileAds and then asks the BaseApplication to load ads. The start button is
 * revealed by whichever comes first, the application's load callback or an 8000 ms timeout, and
 * continueShown makes that happen once. Tapping the button asks the application to show an ad, and
 * only when that ad reports being shown does MainActivity open and the splash finish. Click and
 * callback handlers live in the companion object and take the activity explicitly.
 */
package com.cyravel.melopuzzlegames

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.drag.ConsentStore
import app.drag.RegionChecker
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.cyravel.bestdogpuzzlegamesfree.R
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.inmobi.sdk.InMobiSdk
import databinding.ActivitySplashBinding

class SplashActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySplashBinding
    private var startTimeMillis: Long = 0
    /**
     * Set once the start button is revealed, so the ad callback and the timeout cannot both reveal
     * it.
     */
    private var continueShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.startButton.setOnClickListener { onStartButtonClick(this, it) }


        binding.splashAnimation.setAnimation("splash_animation.json")
        if (shouldShowGdpr()) {
            showGdprDialog()
        } else {
            loadAds()
        }

    }


    private fun showGdprDialog() {
        try {
            // Not cancelable, so the only way forward is the OK button, which clears the stored
            // flag and starts ad loading.
            val dialog = MaterialAlertDialogBuilder(this, R.style.RoundedMaterialAlertDialog)
                .setView(R.layout.dialog_gdpr)
                .setCancelable(false)
                .show()
            dialog.findViewById<TextView>(R.id.dialogText)?.setText(R.string.dialogContent)

            val text = dialog.findViewById<TextView>(R.id.dialogText)
            text?.movementMethod = LinkMovementMethod.getInstance()
            dialog.findViewById<Button>(R.id.btnOk)?.setOnClickListener { onGdprDialogOk(dialog, this, it) }
        } catch (e: Exception) {
            // On any failure the stored flag is cleared the same way OK clears it, so
            // shouldShowGdpr returns false on later launches and startup still continues.
            FirebaseCrashlytics.getInstance().recordException(e)
            // If dialog fails to show, proceed to load ads
            ConsentStore.writeValue(this, ConsentStore.settingsFile(),ConsentStore.showGdprKey(), false)
            loadAds()
        }
    }

    private fun loadAds() {
        binding.splashAnimation.visibility =  View.VISIBLE
        binding.splashAnimation.playAnimation()
        startTimeMillis = System.currentTimeMillis()
        MobileAds.initialize(this) { onAdsInitialized(this, it) }
    }

    fun showContinueButton() {
        // Whichever of the ad callback or the timeout arrives first reveals the button; the later
        // one returns here.
        if (isFinishing || continueShown) return
        continueShown = true
        binding.splashAnimation.cancelAnimation()
        Log.d("appdebug", "showContinueButton: Called")
        binding.startButton.visibility = View.VISIBLE
    }

    private fun launchMainActivity(){
        // Resets the stored counter to 0 before opening the main screen; finish() keeps the splash
        // out of the back stack.
        ConsentStore.writeValue(this, ConsentStore.settingsFile(), ConsentStore.counterKey(), 0)
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
    private fun shouldShowGdpr(): Boolean {
        // The stored flag defaults to true until OK or a dialog failure writes false. The dialog
        // therefore appears only while the flag is still true and the region requires consent.
        val consentCompleted = ConsentStore.readValue(this, ConsentStore.settingsFile(), ConsentStore.showGdprKey(), true) as Boolean
        return consentCompleted && RegionChecker.isConsentRequired(this)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        (application as? BaseApplication)?.onSplashClosed()
    }
    companion object {
        private const val MAX_AD_LOADING_TIME = 8000L

        private fun onStartButtonClick(activity: SplashActivity, view: View) {
            // Hidden at once so repeated taps cannot request more ads; the main screen opens only
            // when onAdShown is called.
            activity.binding.startButton.visibility = View.INVISIBLE
            (activity.application as? BaseApplication)?.showAd(activity, object : BaseApplication.AdCallback {
                override fun onAdShown() {
                    activity.launchMainActivity()
                }
            })
        }

        private fun onGdprDialogOk(dialog: AlertDialog, activity: SplashActivity, view: View) {
            dialog.dismiss()
            ConsentStore.writeValue(activity, ConsentStore.settingsFile(),ConsentStore.showGdprKey(), false)
            // After GDPR consent, load ads
            activity.loadAds()
        }

        private fun onAdsInitialized(activity: SplashActivity, status: InitializationStatus) {
            Log.d("appdebug", "startAnimationAndLoadAds: Admob is initialized!!!!")

            Log.d("appdebug", "startAnimationAndLoadAds: is inMobi Initialized ---> ${InMobiSdk.isSDKInitialized()}")

            // Timeout fallback
            Handler(Looper.getMainLooper()).postDelayed({
                if (!activity.isFinishing && !activity.continueShown) {
                    Log.d("appdebug", "Ads did not finished loading in MAX_AD_LOADING_TIME")
                    activity.showContinueButton()
                }
            }, MAX_AD_LOADING_TIME)

            (activity.application as? BaseApplication)?.loadAds(
                activity,
                object : AppHelper.ActionCallback {
                    override fun onAction() {
                        // Ignored when the activity is already finishing, for example after back
                        // was pressed.
                        if (activity.isFinishing) return
                        Log.d("appdebug", "openAdFinished: Callback called")
                        activity.showContinueButton()
                    }
                })

        }

    }

}
