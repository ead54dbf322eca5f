/*
 * Holds SlideKit, the shared base of the Robolectric game tests, and the sliding-puzzle tests
 * built on it. SlideKit resets static game state before each test, advances the paused main
 * looper, and reads and writes the settings store. It also starts GamePlayActivity on the first
 * CATEGORY1 puzzle and drives the PuzzleView by setting tile arrays and tapping cell centres.
 * SlidePlayTest uses these helpers to play a sliding game to GameOver, to check that the board and
 * time survive recreation, and to test PuzzleView's move, shuffle, win and drawing rules directly.
 */
package com.cyravel.melopuzzlegames

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.media.SoundPool
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Chronometer
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

abstract class SlideKit {
    /**
     * Static fields can outlive a single test, so each test starts with an empty puzzle list and
     * no interstitial ad.
     */
    @Before fun resetStatics() { BaseApplication.puzzles = ArrayList(); BaseApplication.interstitialAd = null }
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * Advances the main looper's clock by ms and runs each task that falls due; timers and delayed
     * posts only move through this call.
     */
    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    fun put(k: String, v: Any) = ConsentStore.writeValue(app, ConsentStore.settingsFile(), k, v)
    /**
     * Returns null when the key was never written.
     */
    fun stored(k: String) = ConsentStore.readValue(app, ConsentStore.settingsFile(), k, null)
    /**
     * Loads the CATEGORY1 puzzles into the static list first, because the intent takes its first
     * entry as the extra.
     */
    fun startGame(): ActivityController<GamePlayActivity> {
        MainActivity.loadPuzzles(app, PuzzleCategory.CATEGORY1)
        val i = Intent(app, GamePlayActivity::class.java).putExtra(PuzzleSettings.defaults.defaultName, BaseApplication.puzzles[0])
        return shown(Robolectric.buildActivity(GamePlayActivity::class.java, i).setup())
    }
    /**
     * Chronometer only updates its text while its window counts as visible, so the decor view is
     * told it is visible after setup and after each recreate.
     */
    fun <T : ActivityController<GamePlayActivity>> shown(c: T) = c.also { it.get().window.decorView.dispatchWindowVisibilityChanged(View.VISIBLE) }
    /**
     * Maps each cell to its tile's home index, rows * n + columns, where n is the square root of
     * the tile count. For n = 3, a tile with rows 1 and columns 2 gives 5; sorted, a full board
     * yields 0 until n*n.
     */
    fun homes(v: PuzzleView) = v.mTiles!!.map { it!!.rows * Math.sqrt(v.mTiles!!.size.toDouble()).toInt() + it.columns }
    /**
     * Sends a down and an up at the centre of the given cell. For cell 7 on a 3×3 board of 300 px,
     * the point is (150, 250).
     */
    fun tap(v: View, cell: Int, n: Int) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, (cell % n + .5f) * v.width / n, (cell / n + .5f) * v.height / n, 0))
    }
    fun nearSolved(v: PuzzleView, n: Int) {
        // For n = 3 this is 0..5, then 8, 6, 7. The blank's tile (home 8) sits in cell 6, and
        // tiles 6 and 7 are shifted one cell right, so tapping cells 7 then 8 solves the board.
        val h = (0 until n * n - 3) + listOf(n * n - 1, n * n - 3, n * n - 2)
        v.mTiles = Array(n * n) { TileGrid(h[it] % n, h[it] / n) }
        v.mBlankLocation = n * n - 3
    }
    fun solveAndAwaitGameOver(a: GamePlayActivity, v: PuzzleView, n: Int): Intent {
        nearSolved(v, n); tap(v, n * n - 2, n); tap(v, n * n - 1, n)
        // Polls up to 60 rounds, each a 5 ms real sleep plus 100 ms of looper time (6 s of looper
        // time in all), and returns the first started activity's intent.
        repeat(60) { Thread.sleep(5); idle(100); shadowOf(a).nextStartedActivity?.let { return it } }
        throw AssertionError("GameOver not opened")
    }
    /**
     * Reads the activity's private soundPool by reflection and asks the Robolectric shadow whether
     * the resource was played.
     */
    fun played(a: GamePlayActivity, res: Int) = shadowOf(GamePlayActivity::class.java.getDeclaredField("soundPool")
        .apply { isAccessible = true }.get(a) as SoundPool).wasResourcePlayed(res)
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h360dp-land")
class SlidePlayTest : SlideKit() {
    /** A player shuffles, peeks at the picture, and slides the tiles home: best time, stars, GameOver. */
    @Test fun slideGamePlayedToGameOver() {
        // Stored before the activity starts, so it opens in sliding mode.
        put(ConsentStore.puzzleTypeKey(), "SLIDE")
        val a = startGame().get()
        val v = a.findViewById<PuzzleView>(R.id.slide_puzzle_view)
        val timer = a.findViewById<Chronometer>(R.id.timer_view)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.slideArea).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.main_jigsaw_puzzle_layout).visibility)
        val first = homes(v)
        // The default board is 3×3: homes form a permutation of 0..8, and the start is not already
        // solved.
        assertEquals((0..8).toList(), first.sorted()); assertFalse(v.isSolved())
        a.findViewById<View>(R.id.rotateButton).performClick()
        // The rotate button reshuffles the board in sliding mode.
        assertNotEquals(first, homes(v)); assertFalse(v.isSolved())
        a.findViewById<View>(R.id.btn_show_image).performClick()
        val d = ShadowDialog.getLatestDialog()
        val iv = d.findViewById<ImageView>(R.id.iVFullImage)
        assertEquals("4:3", (iv.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio)
        assertNotNull(iv.drawable)
        // While the image dialog shows, the timer stays frozen for 3 s; after the dialog closes it
        // runs again.
        val t = timer.text.toString(); idle(3000); assertEquals(t, timer.text.toString())
        d.findViewById<View>(R.id.bFullScreenClose).performClick(); idle(2000)
        assertFalse(d.isShowing); assertNotEquals(t, timer.text.toString())
        nearSolved(v, 3)
        // A tap on cell 7, next to the blank, made between the two clicks of the settings button
        // must not move a tile.
        a.settingsButton.performClick(); tap(v, 7, 3); a.settingsButton.performClick(); idle(500)
        // Cell 0 is not next to blank 6, and cell 6 is the blank itself, so neither tap moves
        // anything.
        tap(v, 0, 3); tap(v, 6, 3)
        assertEquals(6, v.mBlankLocation); assertFalse(played(a, R.raw.slide_click))
        val next = solveAndAwaitGameOver(a, v, 3)
        assertTrue(v.isWon()); assertTrue(played(a, R.raw.slide_click))
        assertEquals(GameOver::class.java.name, next.component!!.className)
        // 3 per side is worth 1 star.
        assertEquals(1, next.getIntExtra("LevelCompleted", 0))
        val best = ConsentStore.readValue(app, ConsentStore.puzzleFile(), "CATEGORY1_0_SLIDE_1", 0L) as Long
        // The 3 s under the image dialog are not counted. The stored time therefore comes from the
        // 2 s after closing it plus the later idles, landing in 2000..2999 ms.
        assertTrue("best $best", best in 2000..2999)
        // After the win the timer stops and taps are ignored: cell 7 is next to blank 8, yet the
        // blank stays at 8.
        val end = timer.text.toString(); idle(3000); assertEquals(end, timer.text.toString())
        tap(v, 7, 3); assertEquals(8, v.mBlankLocation)
    }

    /** Recreating the activity (rotation) brings back the tiles, the blank and the time; a later rebuild starts at 00:00. */
    @Test fun slideBoardSurvivesRecreation() {
        put(ConsentStore.puzzleTypeKey(), "SLIDE")
        val c = startGame()
        val v = c.get().findViewById<PuzzleView>(R.id.slide_puzzle_view)
        // 5 s of looper time so the timer shows a non-zero value before recreation.
        idle(5000)
        val tiles = homes(v); val blank = v.mBlankLocation
        val timer = c.get().findViewById<Chronometer>(R.id.timer_view).text.toString()
        shown(c.recreate()); idle(100)
        val w = c.get().findViewById<PuzzleView>(R.id.slide_puzzle_view)
        // Tiles, blank and timer text must match the values taken before the activity was rebuilt.
        assertEquals(tiles, homes(w)); assertEquals(blank, w.mBlankLocation)
        assertEquals(timer, c.get().findViewById<Chronometer>(R.id.timer_view).text.toString())
        // A rebuild in jigsaw mode, followed by the rotate button, shows a timer of 00:00.
        put(ConsentStore.puzzleTypeKey(), "JIGSAW"); shown(c.recreate()); idle(100)
        c.get().findViewById<View>(R.id.rotateButton).performClick()
        assertEquals("00:00", c.get().findViewById<Chronometer>(R.id.timer_view).text.toString())
    }

    /** PuzzleView: legal moves only, solvable shuffles, solving wins, saved tiles resume. */
    @Test fun puzzleViewRules() {
        MainActivity.loadPuzzles(app, PuzzleCategory.CATEGORY1)
        val p = BaseApplication.puzzles[0]; val timer = Chronometer(app)
        // A standalone view laid out at 300×300 px, so each cell of a 3×3 board is 100 px square.
        val v = PuzzleView(app, null).apply { layout(0, 0, 300, 300) }
        for (n in 3..6) {
            // A null tile array makes initPuzzle build a fresh shuffle with n per side.
            v.initPuzzle(null, 0, timer, p, n)
            val h = homes(v); val b = v.mBlankLocation
            // The blank cell holds the tile whose home is the last index, n*n-1.
            assertEquals((0 until n * n).toList(), h.sorted()); assertFalse(v.isSolved()); assertEquals(n * n - 1, h[b])
            val inv = h.indices.sumOf { i -> (i + 1 until h.size).count { h[i] > h[it] } }
            // Solvability check: the inversion count over the full permutation must have the same
            // parity as the blank's taxicab distance from the bottom-right cell. With n = 3 and
            // the blank in cell 0 the distance is 4, so the count must be even.
            assertEquals("unsolvable $h", (2 * n - 2 - b % n - b / n) % 2, inv % 2)
        }
        fun touch(c: Int, up: Int = c): Boolean {
            // Presses at the centre of cell c, releases at the centre of cell up, and returns
            // whether onTouchUp reported a move.
            v.onTouchDown(c % 3 * 100 + 50f, c / 3 * 100 + 50f); return v.onTouchUp(up % 3 * 100 + 50f, up / 3 * 100 + 50f)
        }
        // A solved 3×3 board with cells 3 and 8 swapped, so the blank's tile sits in cell 3.
        val board = Array<TileGrid?>(9) { TileGrid(it % 3, it / 3) }.apply { this[3] = this[8].also { this[8] = this[3] } }
        for (cell in 0..8) {
            v.initPuzzle(board.clone(), 3, timer, p, 3)
            assertEquals(board.map { it!!.rows * 3 + it.columns }, homes(v))
            // Only the blank's neighbours 0 (above), 4 (right) and 6 (below) move. A legal move
            // puts the blank in the tapped cell; any other tap leaves it at 3.
            assertEquals("cell $cell", cell in listOf(0, 4, 6), touch(cell))
            assertEquals(if (cell in listOf(0, 4, 6)) cell else 3, v.mBlankLocation)
        }
        // Pressing on 0 and releasing on 4 is no move, although both cells are neighbours of the
        // blank.
        v.initPuzzle(board.clone(), 3, timer, p, 3); assertFalse(touch(0, 4))
        // A 9-tile array given with 4 per side is replaced by a 16-tile board.
        v.initPuzzle(board.clone(), 3, timer, p, 4); assertEquals(16, v.mTiles!!.size)
        // Solving from nearSolved: after the first move the view is not won; after the second,
        // both isSolved and isWon hold.
        v.initPuzzle(null, 0, timer, p, 3); nearSolved(v, 3); assertTrue(touch(7)); assertFalse(v.isWon()); assertTrue(touch(8))
        assertTrue(v.isSolved()); assertTrue(v.isWon())
        val labels = mutableListOf<String>()
        // A canvas that records each drawText call instead of drawing.
        val c = object : Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)) {
            override fun drawText(t: String, x: Float, y: Float, p: Paint) { labels += t }
        }
        // A solved board draws the labels 1 to 8 in order, with no label for the blank.
        v.draw(c); assertEquals((1..8).map { "$it" }, labels)
        // The numbers setting is read at draw time, so once it is stored as false no labels
        // appear.
        put(ConsentStore.numbersKey(), false); labels.clear(); v.draw(c); assertEquals(listOf<String>(), labels)
    }
}
