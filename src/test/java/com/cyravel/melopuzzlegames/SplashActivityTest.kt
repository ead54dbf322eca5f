/*
 * Tests the splash screen's first-run path under Robolectric. This covers the country lookup that
 * decides whether the consent dialog appears, the dialog and its policy link, the ad load that
 * reveals the Start button, and the step to MainActivity. The country comes from shadowed
 * TelephonyManager values and the default Locale, and answers are read back from the settings
 * store. Each test launches a fresh SplashActivity and advances the main looper by hand, so
 * dialogs, animation stops and timeouts happen only inside idle calls.
 */
package com.cyravel.melopuzzlegames

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import app.drag.ConsentStore
import app.drag.RegionChecker
import com.airbnb.lottie.LottieAnimationView
import com.cyravel.bestdogpuzzlegamesfree.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Sets the SIM and network country codes that the region check reads.
     */
    private fun country(sim: String, net: String = "") =
        shadowOf(app.getSystemService(TelephonyManager::class.java)).run { setSimCountryIso(sim); setNetworkCountryIso(net) }
    /**
     * Launches as from the home screen, with a MAIN/LAUNCHER intent, through the full setup
     * lifecycle.
     */
    private fun launch() = Robolectric.buildActivity(SplashActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity::class.java)).setup().get()
    private fun start(a: SplashActivity) = a.findViewById<View>(R.id.startButton)
    private fun pref(key: String) = ConsentStore.readValue(app, ConsentStore.settingsFile(), key, null)
    /**
     * Only a dialog that is still showing counts; a dismissed one yields null.
     */
    private fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** First start in DE: animation, fixed consent dialog with link, OK loads ads, Start opens MainActivity. */
    @Test fun firstStartInConsentRegionReachesMain() {
        country("de")
        // The counter is stored as 5 beforehand, so the final check can see that Start resets it
        // to 0.
        ConsentStore.writeValue(app, ConsentStore.settingsFile(), ConsentStore.counterKey(), 5)
        val a = launch()
        val anim = a.findViewById<LottieAnimationView>(R.id.splashAnimation)
        // Polls up to 50 rounds of a 5 ms real sleep plus 100 ms of looper time until the Lottie
        // composition has loaded.
        repeat(50) { if (anim.composition == null) { Thread.sleep(5); idle() } }
        val d = dialog()!!
        // The dialog is not cancelable, so the player must answer it.
        assertFalse(shadowOf(d).isCancelable)
        val text = d.findViewById<TextView>(R.id.dialogText)
        // The policy text must be clickable. Exactly one URLSpan must exist, and clicking it
        // starts a view of the policy address.
        assertTrue(text.text.contains("privacy policy") && text.movementMethod is LinkMovementMethod)
        (text.text as Spanned).getSpans(0, text.length(), URLSpan::class.java).single().onClick(text)
        assertEquals("https://apps.example/privacy-policy/", shadowOf(app).nextStartedActivity.dataString)
        d.findViewById<View>(R.id.btnOk).performClick()
        assertFalse(d.isShowing)
        // OK stores the show-consent flag as false.
        assertEquals(false, pref(ConsentStore.showGdprKey()))
        // The animation keeps running until the ads load, and one idle later it has stopped.
        assertTrue(anim.isShown && anim.isAnimating)
        idle()
        assertFalse(anim.isAnimating)
        start(a).performClick()
        // Start hides itself at once, before MainActivity is started.
        assertEquals(View.INVISIBLE, start(a).visibility)
        idle()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
        assertEquals(0, pref(ConsentStore.counterKey()))
    }

    /** The dialog shows only where consent is asked and only until answered; elsewhere ads load at once. */
    @Test fun consentDialogOnlyInRegionAndOnce() {
        country("us")
        val us = launch()
        // Outside the region no dialog appears; the ads load and Start is visible after one idle.
        assertNull(dialog())
        idle()
        assertEquals(View.VISIBLE, start(us).visibility)
        country("de")
        launch()
        dialog()!!.findViewById<View>(R.id.btnOk).performClick()
        // A second launch in DE after OK shows no dialog, because the answer is stored.
        val again = launch()
        assertNull(dialog())
        idle()
        assertEquals(View.VISIBLE, start(again).visibility)
    }

    /** The country comes from the SIM, else the network, else the locale. */
    @Test fun consentRegionFromSimThenNetworkThenLocale() {
        val def = Locale.getDefault()
        fun asked(sim: String, net: String) = country(sim, net).let { RegionChecker.isConsentRequired(app) }
        // The default locale is JVM-wide, so it is restored in finally for later tests.
        try {
            Locale.setDefault(Locale.US)
            // Under a US locale, the SIM code wins over the network code, the network code is used
            // when the SIM code is empty, and with neither set the locale decides (false).
            assertEquals(listOf(false, true, true, false), listOf(asked("us", "de"), asked("de", "us"), asked("", "fr"), asked("", "")))
            Locale.setDefault(Locale.GERMANY)
            // Under a German locale the empty case becomes true, but a network code still
            // overrides the locale.
            assertEquals(listOf(true, false), listOf(asked("", ""), asked("", "us")))
            Locale.setDefault(Locale.ENGLISH)
            // English with no country gives false.
            assertFalse(asked("", ""))
        } finally { Locale.setDefault(def) }
    }

    /** With no load callback the 8 s timeout shows the Start button, and a later call does not show it again. */
    @Config(application = Application::class)
    @Test fun timeoutShowsStartButtonOnce() {
        country("us")
        // Uptime taken before launch anchors the 8 s timeout, so the first idle lands 7.9 s after
        // that point however long launch took.
        val t0 = SystemClock.uptimeMillis()
        val a = launch()
        idle(t0 + 7900 - SystemClock.uptimeMillis())
        assertEquals(View.INVISIBLE, start(a).visibility)
        // 100 ms past the timeout, the button shows.
        idle(200)
        assertEquals(View.VISIBLE, start(a).visibility)
        start(a).performClick()
        // A second call after Start was clicked keeps the button hidden.
        a.showContinueButton()
        assertEquals(View.INVISIBLE, start(a).visibility)
    }

    /** If the dialog cannot be shown, the flag is stored and the ads load. */
    @Test fun dialogFailureStoresFlagAndLoadsAds() {
        country("de")
        val pm = app.packageManager
        // Registers SplashActivity with a different theme before launch; under this theme no
        // consent dialog ends up showing.
        shadowOf(pm).addOrUpdateActivity(pm.getActivityInfo(ComponentName(app, SplashActivity::class.java), 0)
            .apply { theme = androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar })
        val a = launch()
        idle()
        assertNull(dialog())
        // The flag is still stored as false and the ads load, so Start appears.
        assertEquals(false, pref(ConsentStore.showGdprKey()))
        assertEquals(View.VISIBLE, start(a).visibility)
    }

    /** Back closes the splash and drops its loaded ad. */
    @Test fun backClosesSplashAndDropsAd() {
        country("us")
        val a = launch()
        idle()
        a.onBackPressed()
        assertTrue(a.isFinishing)
        var shown = false
        (a.application as BaseApplication).showAd(a, object : BaseApplication.AdCallback { override fun onAdShown() { shown = true } })
        // showAd ran the callback before returning, with no looper time in between.
        assertTrue(shown)
    }
}
