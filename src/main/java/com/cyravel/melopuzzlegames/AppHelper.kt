/*
 * Holds app-wide helpers: Play Store links that try the market URI first and fall back to the web
 * page, banner ad loading, time formatting, bitmap rotation and sound playback gated by a stored
 * flag. Every stored value (sound flag, general counter, completed-puzzle count, rate flag) is
 * read and written through ConsentStore in its settings file. onPuzzleCompleted decides when the
 * rate dialog appears, and that dialog's buttons either save the rate flag or open this app's
 * store page as well. showRewardDialog only runs the caller's callback when the user confirms.
 */
package com.cyravel.melopuzzlegames

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.SoundPool
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import app.drag.ConsentStore
import app.drag.PuzzleCategory
import app.drag.PuzzleType
import com.cyravel.bestdogpuzzlegamesfree.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Helpers for ads, store links, timing, sound and the rate and reward dialogs. The counters and
 * flags live in ConsentStore under ConsentStore.settingsFile().
 */
object AppHelper {

    private const val MARKET_DETAILS_PREFIX = "market://details?id="
    private const val WEB_DETAILS_PREFIX = "https://play.google.com/store/apps/details?id="
    private const val MARKET_DEVELOPER_PREFIX = "market://developer?id="
    private const val WEB_DEVELOPER_PREFIX = "https://play.google.com/store/apps/developer?id="
    private const val DEVELOPER_NAME = "Sample%20Studio"

    /**
     * Returns only the web details prefix, so callers must append a package name themselves.
     */
    fun getWebStoreBaseUrl(): String = WEB_DETAILS_PREFIX

    /**
     * Joins the four parts with underscores using their string forms, e.g. category A, image 3,
     * type B and 16 pieces give "A_3_B_16".
     */
    fun buildPuzzleKey(puzzleCategory: PuzzleCategory, imageNumber: Int, puzzleType: PuzzleType, pieces: Int): String {
        return "${puzzleCategory}_${imageNumber}_${puzzleType}_$pieces"
    }

    /**
     * Uses the system display metrics rather than a context's, and truncates toward zero, e.g. 10
     * dp at density 2.625 gives 26.25, stored as 26.
     */
    fun dpToPx(dp: Int): Int {
        return (dp * Resources.getSystem().displayMetrics.density).toInt()
    }

    fun loadBannerAd(bannerAdView: AdView, activity: Activity) {
        val adRequest = AdRequest.Builder().build()
        bannerAdView.loadAd(adRequest)

        // The view's height is fixed to the standard banner height in pixels for this activity, so
        // the layout reserves that space; the existing layoutParams must not be null.
        val bannerHeight = AdSize.BANNER.getHeightInPixels(activity)

        bannerAdView.layoutParams = bannerAdView.layoutParams.apply {
            height = bannerHeight
        }

        // On a failed load the listener sets the banner to GONE, so it stops taking up space.
        bannerAdView.adListener = BannerAdListener(bannerAdView)
    }

    /**
     * Tries the Play Store app first; if no activity handles the market URI, it opens the web
     * page, and if that fails too it does nothing. NEW_TASK lets this start from a context that is
     * not an activity.
     */
    fun openDeveloperPage(context: Context) {
        try {
            val developerUri = Uri.parse("$MARKET_DEVELOPER_PREFIX$DEVELOPER_NAME")
            val intent = Intent(Intent.ACTION_VIEW, developerUri).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            try {
                val webDeveloperUri = Uri.parse("$WEB_DEVELOPER_PREFIX$DEVELOPER_NAME")
                val intent = Intent(Intent.ACTION_VIEW, webDeveloperUri).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(intent)
            } catch (fallbackError: ActivityNotFoundException) {
                // Nothing can open the store page; ignore.
            }
        }
    }

    /**
     * Same two-step fallback as openDeveloperPage, but for one package's details page.
     */
    fun openStorePage(context: Context, packageName: String) {
        try {
            val packageUri = Uri.parse("$MARKET_DETAILS_PREFIX$packageName")
            val intent = Intent(Intent.ACTION_VIEW, packageUri).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            try {
                val webPackageUri = Uri.parse("$WEB_DETAILS_PREFIX$packageName")
                val intent = Intent(Intent.ACTION_VIEW, webPackageUri).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(intent)
            } catch (fallbackError: ActivityNotFoundException) {
                // Nothing can open the store page; ignore.
            }
        }
    }

    /**
     * Splits the time with division and modulo, e.g. 3725000 ms gives 5 s, 2 min and 1 h, shown as
     * "01:02:05"; 125000 ms has 0 hours and is shown as "02:05".
     */
    fun formatTime(timeMillis: Long): String {
        val seconds = timeMillis / 1000 % 60
        val minutes = timeMillis / 60000 % 60
        val hours = timeMillis / 3600000 % 24
        return if (hours > 0) {
            String.format("%02d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format("%02d:%02d", minutes, seconds)
        }
    }

    fun rotateBitmap(bitmap: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.setRotate(angle)
        // Passing the matrix makes createBitmap size the result to the rotated bounds, e.g. 90
        // degrees turns 100x50 into 50x100; filter=true smooths the resampling.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    fun isSoundEnabled(context: Context): Boolean {
        // Sound counts as enabled when no value has been stored yet.
        return ConsentStore.readValue(context, ConsentStore.settingsFile(), ConsentStore.soundKey(), true) as Boolean
    }

    fun playSound(soundPool: SoundPool?, soundId: Int, context: Context) {
        if (isSoundEnabled(context) && soundPool != null) {
            // Plays at full left and right volume, priority 0, no loop and normal rate.
            soundPool.play(soundId, 1f, 1f, 0, 0, 1f)
        }
    }

    /**
     * Reads and then writes back, so each call adds one to the stored value.
     */
    fun incrementCounter(context: Context) {
        val count = getCounter(context)
        ConsentStore.writeValue(context, ConsentStore.settingsFile(), ConsentStore.counterKey(), count + 1)
    }

    fun getCounter(context: Context): Int {
        // A missing value, or one that is not an Int, reads as 0.
        return ConsentStore.readValue(context, ConsentStore.settingsFile(), ConsentStore.counterKey(), 0) as? Int ?: 0
    }

    fun resetCounter(context: Context) {
        ConsentStore.writeValue(context, ConsentStore.settingsFile(), ConsentStore.counterKey(), 0)
    }

    fun showRewardDialog(context: Context, onDialogYes: () -> Unit) {
        val dialog = MaterialAlertDialogBuilder(context, R.style.RoundedMaterialAlertDialog).apply {
            setView(R.layout.dialog_reward)
            // The dialog cannot be cancelled, so it closes only through its buttons.
            setCancelable(false)
        }.create()
        dialog.show()

        // The buttons are looked up after show() because the view set on the builder is inflated
        // only when the dialog is shown. The safe calls skip wiring a button that the layout
        // lacks.
        dialog.findViewById<Button>(R.id.btnYes)?.setOnClickListener { view ->
            onConfirmClick(dialog, onDialogYes, view)
        }
        dialog.findViewById<Button>(R.id.btnNotNow)?.setOnClickListener { view ->
            onNotNowClick(dialog, view)
        }
    }

    private fun onConfirmClick(dialog: AlertDialog, onDialogYes: () -> Unit, view: View) {
        // Dismisses before running the callback, so the callback never runs with the dialog still
        // on screen.
        dialog.dismiss()
        onDialogYes()
    }

    private fun onNotNowClick(dialog: AlertDialog, view: View) {
        dialog.dismiss()
    }

    private fun showRateDialog(context: Context) {
        // Any exception while building or showing the dialog is sent to Crashlytics instead of
        // reaching onPuzzleCompleted.
        try {
            val dialog = MaterialAlertDialogBuilder(context, R.style.RoundedMaterialAlertDialog).apply {
                setView(R.layout.dialog_rate)
            }.create()

            dialog.show()

            // "Not now" only dismisses; unlike the other two buttons, it leaves the rate flag
            // unset.
            dialog.findViewById<Button>(R.id.btnNotNow)?.setOnClickListener { view ->
                onDismissClick(dialog, view)
            }
            dialog.findViewById<LinearLayout>(R.id.btnNo)?.setOnClickListener { view ->
                onRateLaterClick(context, dialog, view)
            }
            dialog.findViewById<LinearLayout>(R.id.btnYes)?.setOnClickListener { view ->
                onRateYesClick(context, dialog, view)
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    private fun onDismissClick(dialog: AlertDialog, view: View) {
        dialog.dismiss()
    }

    private fun onRateLaterClick(context: Context, dialog: AlertDialog, view: View) {
        // Saves the rate flag just as the yes button does, but without opening the store.
        ConsentStore.writeValue(context, ConsentStore.settingsFile(), ConsentStore.rateKey(), true)
        dialog.dismiss()
    }

    private fun onRateYesClick(context: Context, dialog: AlertDialog, view: View) {
        val packageName = context.packageName
        // Opens the store page for this app's own package, then saves the flag.
        openStorePage(context, packageName)
        ConsentStore.writeValue(context, ConsentStore.settingsFile(), ConsentStore.rateKey(), true)
        dialog.dismiss()
    }

    fun onPuzzleCompleted(context: Context) {
        // The check uses the count stored before this completion: stored counts 0, 3 and 6 show
        // the dialog, while 1, 2, 4 and 5 do not. showRateDialog returns once the dialog is shown,
        // so the new count is saved without waiting for the user.
        var puzzleCount = ConsentStore.readValue(context, ConsentStore.settingsFile(), ConsentStore.puzzleCountKey(), 0) as Int
        // The rate dialog comes up on every third completed puzzle, starting with the first.
        if (puzzleCount % 3 == 0) {
            showRateDialog(context)
        }
        puzzleCount++
        ConsentStore.writeValue(context, ConsentStore.settingsFile(), ConsentStore.puzzleCountKey(), puzzleCount)
    }

    interface ActionCallback {
        fun onAction()
    }

    /**
     * Hides its banner on a failed load so the layout collapses the empty space.
     */
    class BannerAdListener(private val adView: AdView) : AdListener() {
        override fun onAdFailedToLoad(error: LoadAdError) {
            super.onAdFailedToLoad(error)
            adView.visibility = View.GONE
        }
    }
}
