/*
 * Drives the game's settings panel end to end under Robolectric in a landscape 640×360 dp
 * configuration, using the looper, store and board helpers inherited from SlideKit. Each test
 * starts the game activity, opens the panel through open and changes its controls. It then checks
 * three places together: the panel's widgets, the values written to the settings store, and the
 * running game's timer, board and GameOver intent. The tests cover a change-then-play path, the
 * rule that turns pieces per side and the rotate or numbers switch into a star count, and the
 * confirmed reset to defaults.
 */
package com.cyravel.melopuzzlegames

import android.app.AlertDialog
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import app.drag.ConsentStore
import com.cyravel.bestdogpuzzlegamesfree.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h360dp-land")
class SettingsPanelTest : SlideKit() {
    /**
     * Clicks the settings button and advances the looper 500 ms so the fragment is attached. It
     * then requires the container to hold exactly one child before returning the view of the
     * GameConfig fragment found there.
     */
    private fun open(a: GamePlayActivity): View {
        a.settingsButton.performClick(); idle(500); assertEquals(1, panel(a))
        return (a.supportFragmentManager.findFragmentById(R.id.fragment_settings) as GameConfig).requireView()
    }
    private fun View.sw(id: Int) = findViewById<CompoundButton>(id)
    private fun View.pieces() = findViewById<TextView>(R.id.txtPuzzlePieces).text.toString()
    /**
     * Child count of the settings container: 1 while the panel is attached, 0 after it closes.
     */
    private fun panel(a: GamePlayActivity) = a.findViewById<ViewGroup>(R.id.fragment_settings).childCount
    /**
     * Star count as read from the settings store, or null if nothing was written.
     */
    private fun stars() = stored(ConsentStore.starsKey())

    /** A player opens the panel, picks sliding, 16 pieces, timer off, sound off, closes it and plays at two stars. */
    @Test fun settingsPanelChangesTheGame() {
        val c = startGame(); val a = c.get()
        val timer = a.findViewById<Chronometer>(R.id.timer_view)
        val p = open(a)
        assertTrue(p.sw(R.id.optJigsawPuzzle).isChecked); assertEquals("9", p.pieces())
        assertEquals("Rotate", p.sw(R.id.switchNumberRotate).text); assertFalse(p.sw(R.id.switchNumberRotate).isChecked)
        assertTrue(p.sw(R.id.switchTime).isChecked); assertTrue(p.sw(R.id.switchSound).isChecked); assertEquals(1, stars())
        // With the panel open, the timer text must not change across 4 s of looper time and a
        // pause and resume of the activity.
        val t = timer.text.toString(); idle(2000); c.pause().resume(); idle(2000); assertEquals(t, timer.text.toString())
        p.sw(R.id.optSlidingPuzzle).performClick()
        assertEquals("SLIDE", stored(ConsentStore.puzzleTypeKey()))
        // In sliding mode the same switch is relabelled Numbers and starts checked.
        assertEquals("Numbers", p.sw(R.id.switchNumberRotate).text); assertTrue(p.sw(R.id.switchNumberRotate).isChecked)
        p.findViewById<View>(R.id.img_star_2).performClick()
        // Star 2 selects 4 pieces per side: the label shows 16, the store keeps the side length 4,
        // and the star count becomes 2.
        assertEquals("16", p.pieces()); assertEquals(4, stored(ConsentStore.piecesKey())); assertEquals(2, stars())
        p.sw(R.id.switchTime).performClick(); assertEquals(View.INVISIBLE, timer.visibility)
        p.sw(R.id.switchSound).performClick()
        p.findViewById<View>(R.id.btnClose).performClick(); idle(500)
        // Closing removes the fragment and unchecks the settings button.
        assertEquals(0, panel(a)); assertFalse(a.settingsButton.isChecked)
        val v = a.findViewById<PuzzleView>(R.id.slide_puzzle_view)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.slideArea).visibility); assertEquals(16, v.mTiles!!.size)
        val next = solveAndAwaitGameOver(a, v, 4)
        // GameOver receives the star count as LevelCompleted, and no slide click plays because
        // sound was switched off.
        assertEquals(2, next.getIntExtra("LevelCompleted", 0)); assertFalse(played(a, R.raw.slide_click))
        // The result is kept in the puzzle store under CATEGORY1_0_SLIDE_2, whose last part
        // matches the 2 stars.
        assertTrue(ConsentStore.contains(app, ConsentStore.puzzleFile(), "CATEGORY1_0_SLIDE_2"))
    }

    /** Stars follow pieces per side, the bonus star needs rotate on (jigsaw) or numbers off (sliding). */
    @Test fun starRule() {
        val a = startGame().get(); val p = open(a)
        val seek = p.findViewById<SeekBar>(R.id.seekPuzzlePieces)
        // The bar has four positions, 0 to 3. The loop shows progress 1, 2, 3 and 0 giving 2, 3, 3
        // and 1 stars, so the top step adds no star without the bonus switch.
        assertEquals(3, seek.max)
        for ((progress, s) in listOf(1 to 2, 2 to 3, 3 to 3, 0 to 1)) { seek.progress = progress; assertEquals(s, stars()) }
        // A real down and up touch at the right edge drags the bar to its maximum through the
        // touch path, rather than setting progress directly.
        seek.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, seek.width - 1f, 5f, 0))
        seek.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, seek.width - 1f, 5f, 0)); idle(400)
        assertEquals("36", p.pieces()); assertEquals(3, stars()); assertEquals(false, stored(ConsentStore.rotateKey()))
        // Turning rotate on at 36 pieces adds the bonus star, so 3 becomes 4.
        p.sw(R.id.switchNumberRotate).performClick(); assertEquals(4, stars())
        p.findViewById<View>(R.id.img_star_1).performClick(); assertEquals(1, stars()); assertEquals("9", p.pieces())
        p.sw(R.id.optSlidingPuzzle).performClick()
        p.findViewById<View>(R.id.img_star_4).performClick()
        // In sliding mode, star 4 picks 6 per side and stores numbers off, since the sliding bonus
        // needs numbers hidden.
        assertEquals(4, stars()); assertEquals(false, stored(ConsentStore.numbersKey())); assertEquals(6, stored(ConsentStore.piecesKey()))
        // Turning numbers back on drops the bonus, so 4 becomes 3.
        p.sw(R.id.switchNumberRotate).performClick(); assertEquals(3, stars())
        // Star 3 selects 5 per side, shown as 25.
        p.findViewById<View>(R.id.img_star_3).performClick(); assertEquals(3, stars()); assertEquals("25", p.pieces())
    }

    /** Reset asks first; Yes empties the store and the panel and game return to defaults; Back closes. */
    @Test fun resetRestoresDefaults() {
        // Non-default values are stored before the activity starts, so the panel must load them:
        // sliding, 5 per side, no timer and no sound.
        put(ConsentStore.puzzleTypeKey(), "SLIDE"); put(ConsentStore.piecesKey(), 5)
        put(ConsentStore.timeKey(), false); put(ConsentStore.soundKey(), false)
        val a = startGame().get(); val timer = a.findViewById<Chronometer>(R.id.timer_view)
        val p = open(a)
        // 5 per side gives 25 pieces and 3 stars.
        assertTrue(p.sw(R.id.optSlidingPuzzle).isChecked); assertEquals("25", p.pieces()); assertEquals(3, stars())
        assertFalse(p.sw(R.id.switchTime).isChecked); assertEquals(View.INVISIBLE, timer.visibility)
        // Finds the dialog button by its text among the positive and negative buttons, so the test
        // does not depend on which slot holds Yes or Cancel.
        fun button(label: Int) = ShadowAlertDialog.getLatestAlertDialog().let { d ->
            listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE).map { d.getButton(it) }.first { it.text == a.getString(label) }
        }
        p.findViewById<View>(R.id.btnReset).performClick()
        assertEquals(a.getString(R.string.are_you_sure), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        button(R.string.cancel).performClick(); idle(100)
        // Cancel dismisses the dialog and leaves the stored side length at 5.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing); assertEquals(5, stored(ConsentStore.piecesKey()))
        p.findViewById<View>(R.id.btnReset).performClick(); button(R.string.yes).performClick(); idle(100)
        // Yes restores jigsaw with 9 pieces and 1 star, and turns timer and sound back on.
        assertTrue(p.sw(R.id.optJigsawPuzzle).isChecked); assertEquals("9", p.pieces()); assertEquals(1, stars())
        assertTrue(p.sw(R.id.switchTime).isChecked); assertTrue(p.sw(R.id.switchSound).isChecked)
        assertEquals(View.VISIBLE, timer.visibility); assertEquals("JIGSAW", stored(ConsentStore.puzzleTypeKey()))
        // Back with the panel open closes only the panel; the activity keeps running.
        a.onBackPressed(); idle(500)
        assertEquals(0, panel(a)); assertFalse(a.settingsButton.isChecked); assertFalse(a.isFinishing)
        // After the reset the game is jigsaw, so the slide area is gone.
        assertEquals(View.GONE, a.findViewById<View>(R.id.slideArea).visibility)
        // The first argument is read before the second one advances the looper by 1 s, so this
        // checks that the timer ticks again once the panel is closed.
        idle(500); assertNotEquals(timer.text.toString(), idle(1000).let { timer.text.toString() })
    }
}
