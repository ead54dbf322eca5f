/*
 * These Robolectric tests drive GameOver and GamePlayActivity through clicks and back presses and
 * check what the screens show, what they store and which activity they start next. The helpers
 * write and read settings through ConsentStore and build intents that carry one puzzle from the
 * static BaseApplication.puzzles list under the PuzzleSettings default name key. They also read
 * the index of the puzzle that GamePlayActivity was asked to open. The static puzzle list, the
 * static interstitial and the stored settings outlive each activity, so reset clears the
 * interstitial and reloads the list before every test.
 */
package com.cyravel.melopuzzlegames

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.drag.ConsentStore
import app.drag.PuzzleCategory
import com.cyravel.bestdogpuzzlegamesfree.R
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GameOverTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Runs every main-looper task due within the next 100 ms of fake time, so posted work and
     * delayed finishes can happen.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    private fun put(key: String, v: Any) = ConsentStore.writeValue(app, ConsentStore.settingsFile(), key, v)
    private fun pref(key: String) = ConsentStore.readValue(app, ConsentStore.settingsFile(), key, null)
    /**
     * The puzzle comes from the shared list at position i, so the list must be loaded first, as
     * reset does.
     */
    private fun intent(i: Int, cls: Class<out Activity> = GameOver::class.java) =
        Intent(app, cls).putExtra(PuzzleSettings.defaults.defaultName, BaseApplication.puzzles[i])
    /**
     * Adds a LevelCompleted value of 3, the same level as the stars setting written in the first
     * test.
     */
    private fun over(i: Int) = Robolectric.buildActivity(GameOver::class.java, intent(i).putExtra("LevelCompleted", 3))
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    private fun opened(): Int {
        // nextStartedActivity removes the intent from the queue, so each call sees a different
        // start, and it is null when nothing was started.
        val next = shadowOf(app).nextStartedActivity
        assertEquals(GamePlayActivity::class.java.name, next.component!!.className)
        return next.getParcelableExtra<PuzzleSettings>(PuzzleSettings.defaults.defaultName)!!.index
    }

    @Before fun reset() {
        BaseApplication.interstitialAd = null
        // Loads category 1 afresh, which gives three puzzles (checked in
        // recreationKeepsPuzzleAndList).
        MainActivity.loadPuzzles(app, PuzzleCategory.CATEGORY1)
    }

    /** A finished game's GameOver shows its time and stored stars, offers rating, and Next opens the following puzzle. */
    @Test fun gameOverShowsResultAndNextOpensFollowingPuzzle() {
        put(ConsentStore.starsKey(), 3)
        // 125000 ms is 2 min 5 s, so the time text is "02:05".
        BaseApplication.puzzles[1].elapsedTime = 125000
        val a = over(1).setup().get()
        assertEquals("02:05", a.findViewById<TextView>(R.id.timeText).text.toString())
        val stars = listOf(R.id.img_star_1, R.id.img_star_2, R.id.img_star_3, R.id.img_star_4)
            .map { shadowOf(a.findViewById<ImageView>(it).drawable).createdFromResId }
        val (f, b) = R.drawable.ic_star_filled_24dp to R.drawable.ic_star_border_24dp
        // With three stars stored, the first three of the four images are filled and the last
        // keeps the border.
        assertEquals(listOf(f, f, f, b), stars)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        click(a, R.id.nextPuzzleButton)
        // Next from puzzle 1 opens puzzle 2, and the GameOver screen finishes.
        assertEquals(2, opened())
        assertTrue(a.isFinishing)
    }

    /** Replay reopens the same puzzle; Next after the last puzzle wraps to the first. */
    @Test fun replayKeepsPuzzleAndNextWraps() {
        val last = BaseApplication.puzzles.size - 1
        val a = over(last).setup().get()
        click(a, R.id.openPuzzleButton)
        assertEquals(last, opened())
        assertTrue(a.isFinishing)
        click(over(last).setup().get(), R.id.nextPuzzleButton)
        assertEquals(0, opened())
    }

    /** The rate dialog comes on the 1st, 4th, 7th completion until Later or Yes; Not now only closes it; Yes opens the store. */
    @Test fun rateDialogEveryThirdCompletionUntilAnswered() {
        // Returns a dialog only if a new one appeared and is showing, so an old dialog left from
        // an earlier completion does not count.
        fun complete(): Dialog? {
            val before = ShadowDialog.getLatestDialog()
            over(0).setup()
            return ShadowDialog.getLatestDialog()?.takeIf { it !== before && it.isShowing }
        }
        fun answer(d: Dialog?, id: Int) { d!!.findViewById<View>(id).performClick(); assertFalse(d.isShowing) }
        // First completion: the dialog shows, and Not now only closes it, so rateKey stays unset.
        answer(complete(), R.id.btnNotNow)
        assertNull(pref(ConsentStore.rateKey()))
        // Elvis calls the second complete only when the first gives null, so this passes only if
        // both the 2nd and 3rd completions show nothing.
        assertNull(complete() ?: complete())
        // The 4th completion shows the dialog again.
        answer(complete(), R.id.btnNo)
        // Completions 5 to 7 show nothing, although the 7th would be a dialog turn, so this answer
        // stops the dialog.
        assertNull(complete() ?: complete() ?: complete())
        // Clearing the settings file wipes the completion count and the answer, so the next
        // completion counts as the first again.
        ConsentStore.clear(app, ConsentStore.settingsFile())
        answer(complete(), R.id.btnYes)
        // Yes opens the store's market: details page for this app's package and stores rateKey as
        // true.
        assertEquals("market://details?id=${app.packageName}", shadowOf(app).nextStartedActivity.dataString)
        assertEquals(true, pref(ConsentStore.rateKey()))
        // A count of 3 would make the next completion the 4th, a dialog turn, yet none comes once
        // Yes is stored.
        put(ConsentStore.puzzleCountKey(), 3)
        assertNull(complete())
    }

    /** Back on GameOver counts the press and closes at once, or on the 3rd press shows the interstitial and closes after it. */
    @Test fun backCountsAndShowsInterstitialOnThirdPress() {
        val a = over(0).setup().get()
        // The interstitial is static, so the ad loaded here is still there for the second GameOver
        // below.
        BaseApplication.loadInterstitial(a)
        idle()
        click(a, R.id.backButton)
        // Counter 1 is not a multiple of 3, so the activity finishes at once.
        assertEquals(1, AppHelper.getCounter(app))
        assertTrue(a.isFinishing)
        // With 2 stored, the next press makes 3, which is due for the ad.
        put(ConsentStore.counterKey(), 2)
        val b = over(0).setup().get()
        click(b, R.id.backButton)
        assertEquals(3, AppHelper.getCounter(app))
        // The ad is shown, and finishing waits until queued main-thread work runs.
        assertFalse(b.isFinishing)
        idle()
        assertTrue(b.isFinishing)
        // After the ad, the static reference is cleared.
        assertNull(BaseApplication.interstitialAd)
    }

    /** On the board Back first only closes open settings, then counts and leaves, after the due interstitial. */
    @Config(qualifiers = "w640dp-h360dp-land")
    @Test fun gamePlayBackClosesSettingsThenLeaves() {
        put(ConsentStore.counterKey(), 2)
        // Each board is a fresh GamePlayActivity for puzzle 0, idled so its setup work completes.
        fun board() = Robolectric.buildActivity(GamePlayActivity::class.java, intent(0, GamePlayActivity::class.java)).setup().get().also { idle() }
        val g = board()
        val panel = { g.supportFragmentManager.findFragmentById(R.id.fragment_settings)?.isAdded == true }
        g.settingsButton.performClick()
        idle()
        assertTrue(panel())
        // The first Back only removes the settings fragment: the counter stays at 2 and the toggle
        // is unchecked.
        g.onBackPressed()
        idle()
        assertFalse(panel())
        assertFalse(g.settingsButton.isChecked || g.isFinishing)
        assertEquals(2, AppHelper.getCounter(app))
        // The second Back raises the counter to 3, and the finish comes only after the looper
        // runs.
        g.onBackPressed()
        assertFalse(g.isFinishing)
        idle()
        assertTrue(g.isFinishing)
        val h = board()
        // The counter goes 3 to 4, which is not a multiple of 3, so this board finishes at once.
        h.onBackPressed()
        assertEquals(4, AppHelper.getCounter(app))
        assertTrue(h.isFinishing)
    }

    /** shouldShow: only with a loaded interstitial and a positive multiple of 3 presses. */
    @Test fun shouldShowNeedsAdAndEveryThirdPress() {
        put(ConsentStore.counterKey(), 3)
        // Without a loaded interstitial, even a count of 3 gives false.
        assertFalse(BaseApplication.shouldShow(app))
        BaseApplication.loadInterstitial(Robolectric.buildActivity(Activity::class.java).get())
        idle()
        val due = (0..6).map { put(ConsentStore.counterKey(), it); BaseApplication.shouldShow(app) }
        // Only counts 3 and 6 give true; 0 is a multiple of 3 but not positive.
        assertEquals(listOf(false, false, false, true, false, false, true), due)
    }

    /** Recreated from saved state, GameOver keeps its puzzle and the puzzle list. */
    @Test fun recreationKeepsPuzzleAndList() {
        val (state, i) = Bundle() to intent(1)
        // Takes a GameOver through the full lifecycle, capturing its saved state in the bundle.
        Robolectric.buildActivity(GameOver::class.java, i).setup().pause().saveInstanceState(state).stop().destroy()
        // Swaps in an empty list, so the puzzles can come back only by restoring from saved state.
        BaseApplication.puzzles = ArrayList()
        val a = Robolectric.buildActivity(GameOver::class.java, i).setup(state).get()
        // Setup from the saved bundle refills the list with all three category 1 puzzles.
        assertEquals(3, BaseApplication.puzzles.size)
        click(a, R.id.nextPuzzleButton)
        assertEquals(2, opened())
    }
}
