/*
 * These Robolectric tests cover the puzzle menu screen: the category carousel, stored progress,
 * opening a puzzle, the info panel with its outgoing links, and the static loadPuzzles. launch
 * builds MainActivity through an ActivityController kept in ctl, which lets tests pause, resume,
 * recreate and destroy the same instance. The helpers read views from that activity, idle the main
 * looper after each click, and read or write ConsentStore settings and best times. The static
 * puzzle list and interstitial are cleared before each test, so no loaded state carries over.
 */
package com.cyravel.melopuzzlegames

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.drag.ConsentStore
import app.drag.PuzzleCategory
import app.drag.PuzzleType
import com.cyravel.bestdogpuzzlegamesfree.R
import com.cyravel.melopuzzlegames.PuzzleSettings.Orientation.LANDSCAPE
import com.cyravel.melopuzzlegames.PuzzleSettings.Orientation.PORTRAIT
import com.cyravel.melopuzzlegames.controls.ValueSelector
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set only by launch; reading a or any view helper before launch throws, because the property
     * is still uninitialized.
     */
    private lateinit var ctl: ActivityController<MainActivity>
    private val a get() = ctl.get()

    @Before fun reset() { BaseApplication.puzzles.clear(); BaseApplication.interstitialAd = null }

    private fun launch() { ctl = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup(); idle() }
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    private fun <T : View> v(id: Int): T = a.findViewById(id)
    /**
     * Idles after the click so that posted results, such as fragment changes or list refreshes,
     * take effect before the next check.
     */
    private fun click(id: Int) { v<View>(id).performClick(); idle() }
    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()
    /**
     * Only rows currently attached to the RecyclerView are seen, so item fails with
     * NoSuchElementException for a puzzle that is not laid out.
     */
    private fun items() = v<RecyclerView>(R.id.puzzleList).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }
    private fun item(name: String) = items().first { text(it, R.id.puzzleName) == name }
    private fun selected() = v<ValueSelector>(R.id.categorySelector).selectedValue
    /**
     * Removes and returns the next started intent, or null if none was started.
     */
    private fun started() = shadowOf(app).nextStartedActivity
    private fun settings(key: String) = ConsentStore.readValue(app, ConsentStore.settingsFile(), key, null)
    /**
     * The container holds one child while the info panel is open and none when it is closed.
     */
    private fun panel() = v<ViewGroup>(R.id.infoFragmentContainer).childCount
    private fun best(c: PuzzleCategory, i: Int, t: PuzzleType, stars: Int, ms: Long) =
        ConsentStore.writeValue(app, ConsentStore.puzzleFile(), AppHelper.buildPuzzleKey(c, i, t, stars), ms)

    /** The carousel shows the category's pictures and names, scaled off-centre; the selector switches and wraps. */
    @Test fun carouselShowsCategoryAndSwitches() {
        launch()
        val banner = v<AdView>(R.id.bannerAdView)
        // The banner is sized to the standard banner height in pixels, and the category selector
        // starts right at its bottom edge.
        assertEquals(AdSize.BANNER.getHeightInPixels(a), banner.height)
        assertEquals(banner.bottom, v<View>(R.id.categorySelector).top)
        assertEquals("Puppies", selected())
        val shown = items()
        assertEquals(listOf("Puppy 1", "Puppy 2"), shown.take(2).map { text(it, R.id.puzzleName) })
        assertEquals(R.drawable.puzzle_c1_1, shadowOf(shown[0].findViewById<ImageView>(R.id.puzzleImage).drawable).createdFromResId)
        // Every visible item is scaled to between 0.75 and 0.99, and the second, further from
        // centre, is smaller than the first.
        assertTrue(shown[0].left < shown[1].left && shown.all { it.scaleX in 0.75f..0.99f })
        assertTrue(shown[1].scaleX < shown[0].scaleX)
        // With two categories, Next goes Puppies to Dogs and wraps back, and Previous goes back
        // again.
        click(R.id.valueNextButton)
        assertEquals("Dogs" to "Dog 1", selected() to text(items()[0], R.id.puzzleName))
        click(R.id.valueNextButton)
        assertEquals("Puppies" to "Puppy 1", selected() to text(items()[0], R.id.puzzleName))
        click(R.id.valuePreviousButton)
        assertEquals("Dogs" to "Dog 1", selected() to text(items()[0], R.id.puzzleName))
        // A failed load hides the banner completely (GONE), so it takes no room in the layout.
        banner.adListener!!.onAdFailedToLoad(LoadAdError(3, "no fill"))
        assertEquals(View.GONE, banner.visibility)
    }

    /** A best time saved while away shows with its stars when the screen comes back. */
    @Test fun progressShowsOnReturn() {
        launch()
        assertEquals(View.INVISIBLE, item("Puppy 2").findViewById<View>(R.id.puzzleTime).visibility)
        best(PuzzleCategory.CATEGORY1, 1, PuzzleType.JIGSAW, 2, 125000L)
        // Pausing and resuming is enough for the screen to read the new best time.
        ctl.pause().resume(); idle()
        // 125000 ms shows as "02:05", and two star characters match star level 2.
        assertEquals("02:05" to "★★", text(item("Puppy 2"), R.id.puzzleTime) to text(item("Puppy 2"), R.id.puzzleStars))
        assertEquals("", text(item("Puppy 1"), R.id.puzzleTime))
    }

    /** Tapping a puzzle stores category and index and opens the game with that puzzle; the next start reopens the category. */
    @Test fun tapOpensPuzzle() {
        launch()
        // Switches to Dogs before tapping.
        click(R.id.valueNextButton)
        item("Dog 2").performClick(); idle()
        val i = started()
        assertEquals(GamePlayActivity::class.java.name, i.component!!.className)
        val p = i.getParcelableExtra<PuzzleSettings>(PuzzleSettings.defaults.defaultName)!!
        assertEquals(listOf("Dog 2", 1, PuzzleCategory.CATEGORY2), listOf(p.name, p.index, p.category))
        // Both the stored category and the stored level come out as 1 for the second Dogs puzzle.
        assertEquals(1 to 1, settings(ConsentStore.categoryKey()) to settings(ConsentStore.levelKey()))
        ctl.pause().stop().destroy()
        launch()
        // A fresh launch reads the stored category and opens on Dogs.
        assertEquals("Dogs" to "Dog 1", selected() to text(items()[0], R.id.puzzleName))
    }

    /** The info panel opens and closes (also after a recreate), its links start the right pages, and Back closes it before leaving. */
    @Test fun infoPanel() {
        launch()
        val name = app.getString(R.string.app_name)
        click(R.id.infoButton)
        assertEquals(name to "v2.41", text(a.window.decorView, R.id.appNameText) to text(a.window.decorView, R.id.versionText))
        // Share starts a chooser wrapping a text intent that holds the app name followed by the
        // store web page for this package.
        click(R.id.shareButton)
        val share = started()
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals("$name https://play.google.com/store/apps/details?id=${app.packageName}",
            share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        click(R.id.rateButton)
        assertEquals("market://details?id=${app.packageName}", started().dataString)
        // Rating also records rateKey as true.
        assertEquals(true, settings(ConsentStore.rateKey()))
        click(R.id.supportButton)
        assertEquals("market://developer?id=Sample%20Studio", started().dataString)
        click(R.id.privacyButton)
        // Privacy shows the error toast and starts nothing here, while rate and support start
        // their intents.
        assertEquals(app.getString(R.string.error_msg), ShadowToast.getTextOfLatestToast())
        assertNull(started())
        // The open panel survives recreation: the container still has its child.
        ctl.recreate(); idle()
        assertEquals(1, panel())
        click(R.id.menuButton)
        assertEquals(0, panel())
        // The info button toggles the panel: a second press closes it.
        click(R.id.infoButton)
        click(R.id.infoButton)
        assertEquals(0, panel())
        click(R.id.infoButton)
        // Loads an interstitial so that leaving can show it.
        BaseApplication.loadInterstitial(a); idle()
        // The first Back only closes the open panel.
        a.onBackPressed(); idle()
        assertEquals(0, panel())
        assertFalse(a.isFinishing)
        a.onBackPressed(); idle()
        assertTrue(a.isFinishing)
        // The second Back finishes the activity and clears the static interstitial.
        assertNull(BaseApplication.interstitialAd)
    }

    /** When market: links cannot open, the store links fall back to the web, and privacy opens once a browser resolves it. */
    @Test fun linksWhenNothingOrOnlyBrowserResolves() {
        launch()
        // From here startActivity fails for intents that no installed activity resolves, so
        // nothing resolves at first.
        shadowOf(app).checkActivities(true)
        click(R.id.infoButton)
        click(R.id.rateButton)
        assertNull(started())
        // rateKey is recorded even though no rate page could open.
        assertEquals(true, settings(ConsentStore.rateKey()))
        val web = ComponentName("web", "web.Browser")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(web)
            // Registers a browser that handles https views only, so market: links still fail but
            // the web fallbacks resolve.
            addIntentFilterForActivity(web, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        }
        click(R.id.rateButton)
        assertEquals("https://play.google.com/store/apps/details?id=${app.packageName}", started().dataString)
        click(R.id.supportButton)
        assertEquals("https://play.google.com/store/apps/developer?id=Sample%20Studio", started().dataString)
        click(R.id.privacyButton)
        assertEquals("https://apps.example/privacy-policy/", started().dataString)
    }

    /** loadPuzzles refills the list by category; each puzzle takes the highest star level saved for the stored type. */
    @Test fun loadPuzzlesReadsBestTimesOfStoredType() {
        // Dog 1 has two saved levels; the higher star level wins, so 60000 at 4 stars is used over
        // 90000 at 1 star.
        best(PuzzleCategory.CATEGORY2, 0, PuzzleType.JIGSAW, 1, 90000L)
        best(PuzzleCategory.CATEGORY2, 0, PuzzleType.JIGSAW, 4, 60000L)
        // This entry is for the slide type and is ignored while the stored type is the default;
        // the category 1 entry below is ignored for category 2.
        best(PuzzleCategory.CATEGORY2, 1, PuzzleType.SLIDE, 3, 30000L)
        best(PuzzleCategory.CATEGORY1, 2, PuzzleType.JIGSAW, 2, 10000L)
        MainActivity.loadPuzzles(app, PuzzleCategory.CATEGORY2)
        val p = BaseApplication.puzzles
        assertEquals(listOf("Dog 1", "Dog 2", "Dog 3"), p.map { it.name })
        assertEquals(listOf(0, 1, 2), p.map { it.index })
        assertEquals(listOf(R.drawable.puzzle_c2_1, R.drawable.puzzle_c2_2, R.drawable.puzzle_c2_3), p.map { it.imageResId })
        assertEquals(listOf(LANDSCAPE, LANDSCAPE, PORTRAIT), p.map { it.orientation })
        // moves holds the star level of the best time used, and puzzles with no saved time get 0
        // for both.
        assertEquals(listOf(60000L, 0L, 0L) to listOf(4, 0, 0), p.map { it.elapsedTime } to p.map { it.moves })
        assertTrue(p.none { it.isCompleted || it.category != PuzzleCategory.CATEGORY2 })
        // The type is stored by its enum name, so the next load reads slide times.
        ConsentStore.writeValue(app, ConsentStore.settingsFile(), ConsentStore.puzzleTypeKey(), PuzzleType.SLIDE.name)
        MainActivity.loadPuzzles(app, PuzzleCategory.CATEGORY2)
        // p is read again after the reload, so this relies on loadPuzzles updating what p already
        // refers to, not replacing it.
        assertEquals(listOf(0L, 30000L, 0L) to listOf(0, 3, 0), p.map { it.elapsedTime } to p.map { it.moves })
    }
}
