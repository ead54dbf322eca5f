/*
 * These Robolectric tests play category 1 jigsaws end to end in a fixed landscape size. start
 * writes the given settings, loads the puzzles and opens GamePlayActivity on puzzle 0. A piece
 * reaches the board in two steps: drag starts a real drag from a row of the pieces list and
 * returns its ClipData, whose first item holds a group id, and drop feeds that clip to a view as
 * started, drop and ended drag events. After that, release moves or taps a group on the board.
 * solve repeats this until the list is empty and every piece is placed, and then waits for
 * GameOver. Played sounds are read from the activity's SoundPool through reflection.
 */
package com.cyravel.melopuzzlegames

import android.content.ClipData
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.media.SoundPool
import android.os.Looper
import android.os.SystemClock
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.animation.RotateAnimation
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.drag.ConsentStore
import app.drag.PuzzleCategory
import app.drag.PuzzleType
import com.cyravel.bestdogpuzzlegamesfree.R
import com.cyravel.melopuzzlegames.PuzzlePieceView.BumpType
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.DragEventBuilder
import org.robolectric.shadows.ShadowSoundPool
import org.robolectric.shadows.ShadowWindowManagerGlobal
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h360dp-land")
class JigsawPlayTest {
    private val set = ConsentStore.settingsFile()
    private fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private val GamePlayActivity.area get() = findViewById<RelativeLayout>(R.id.puzzleArea)
    private val GamePlayActivity.list get() = findViewById<RecyclerView>(R.id.piecesList)
    private val GamePlayActivity.listed get() = list.adapter!!.itemCount
    /**
     * Every PuzzleGroup in the area, listed or not; groups still in the list are the invisible
     * ones.
     */
    private fun GamePlayActivity.groups() = (0 until area.childCount).map { area.getChildAt(it) }.filterIsInstance<PuzzleGroup>()
    /**
     * Pieces are counted only while they are inside a group. A placed piece is moved into the area
     * itself, so it drops out of this list, which is empty after solve.
     */
    private fun GamePlayActivity.pieces() = groups().flatMap { it.getGrouppedPieces() }.sortedBy { it.idNo }
    private fun GamePlayActivity.sounds(): ShadowSoundPool =
        shadowOf(GamePlayActivity::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(this) as SoundPool)
    /**
     * Gives a piece's position in area coordinates. Inside a group the group's offset is added: a
     * piece at left 10 in a group at left 200 is at x 210.
     */
    private fun PuzzlePieceView.home() = (parent as View).let { g -> if (g is PuzzleGroup) left + g.left to top + g.top else left to top }
    private fun GamePlayActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun ev(action: Int, x: Float, y: Float) = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0)
    /**
     * Key under which the best time of category 1, puzzle 0, jigsaw at the given star level is
     * stored.
     */
    private fun best(stars: Int) = AppHelper.buildPuzzleKey(PuzzleCategory.CATEGORY1, 0, PuzzleType.JIGSAW, stars)

    @Before fun reset() { BaseApplication.puzzles.clear(); BaseApplication.interstitialAd = null }

    /**
     * Settings are written before loadPuzzles and before the activity is built, so both read them
     * on creation.
     */
    private fun start(vararg settings: Pair<String, Any>): GamePlayActivity {
        val app = RuntimeEnvironment.getApplication()
        settings.forEach { ConsentStore.writeValue(app, set, it.first, it.second) }
        MainActivity.loadPuzzles(app, PuzzleCategory.CATEGORY1)
        val intent = Intent(app, GamePlayActivity::class.java).putExtra(PuzzleSettings.defaults.defaultName, BaseApplication.puzzles[0])
        return Robolectric.buildActivity(GamePlayActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun drag(a: GamePlayActivity, row: Int = 0): ClipData {
        // Scrolling first makes sure the row has a bound view holder, and a MOVE on the piece
        // image starts the drag.
        a.list.scrollToPosition(row); idle()
        a.list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<ImageView>(R.id.pieceImage)
            .dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 1f, 1f)); idle()
        return ShadowWindowManagerGlobal.getLastDragClipData()!!
    }

    private fun drop(v: View, clip: ClipData, x: Float, y: Float, ended: Boolean = true) = listOf(DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED)
        .take(if (ended) 3 else 2).map { v.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(it).setX(x).setY(y).setClipData(clip).build()) }[1].also { idle() }

    private fun clipOf(a: GamePlayActivity, id: Int) =
        (0 until a.listed).asSequence().map { drag(a, it) }.first { it.getItemAt(0).text.toString() == "$id" }

    private fun put(a: GamePlayActivity, p: PuzzlePieceView, x: Int = p.xCoord, y: Int = p.yCoord): Boolean {
        val g = p.parent as PuzzleGroup
        // Drop coordinates are taken as the group's centre, so half the group size is added. For a
        // home x of 100 and a group width of 80, the drop lands at x 140.
        return drop(a.area, clipOf(a, g.groupID), x + g.width / 2f, y + g.height / 2f)
    }

    /**
     * With no offset, DOWN then UP at the same point is a tap, which turns the group when rotation
     * is on. Otherwise the move carries the group by dx and dy. The 500 ms idle lets animations
     * finish.
     */
    private fun release(g: View, dx: Int = 0, dy: Int = 0) {
        g.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 1f, 1f))
        if (dx != 0 || dy != 0) g.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 1f + dx, 1f + dy))
        g.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 1f + dx, 1f + dy)); idle(500)
    }

    private fun solve(a: GamePlayActivity) {
        // Each turn takes the first row, finds its group by the clip's id and drops it at its
        // first piece's home. Each turn checks that the group appears, that the list shrinks by
        // one and that the piece sits at home, then taps the group.
        while (a.listed > 0) {
            val (n, clip) = a.listed to drag(a)
            val g = a.groups().first { "${it.groupID}" == clip.getItemAt(0).text.toString() }
            val p = g.getGrouppedPieces()[0]
            assertTrue(drop(a.area, clip, p.xCoord + g.width / 2f, p.yCoord + g.height / 2f))
            assertEquals(VISIBLE to n - 1, g.visibility to a.listed)
            assertEquals(p.xCoord to p.yCoord, p.home())
            (p.parent as? PuzzleGroup)?.let { release(it) }
        }
        // Nine rounds of taps on groups that still move and still hold pieces let the remaining
        // joins and placements finish.
        repeat(9) { a.groups().filter { it.canMove && it.getGrouppedPieces().isNotEmpty() }.forEach { release(it) } }
        assertTrue(a.pieces().isEmpty())
        // Up to 40 rounds, each a short real sleep plus 100 ms of looper time, until the game ends
        // and GameOver starts.
        repeat(40) { if (!a.isFinishing) { Thread.sleep(5); idle(100) } }
    }

    /** A 3x3 puzzle played from the list, every piece dropped at its home and released, ends in GameOver with a better best time and the star. */
    @Test fun playsPuzzleFromListToGameOver() {
        val a = start(ConsentStore.starsKey() to 2)
        // Stores one hour as the 2-star best time, so any real finish beats it.
        ConsentStore.writeValue(a, ConsentStore.puzzleFile(), best(2), 3_600_000L)
        val timer = a.findViewById<Chronometer>(R.id.timer_view)
        assertEquals("00:00" to VISIBLE, timer.text.toString() to timer.visibility)
        assertEquals(9, a.listed)
        // With rotation off, all nine groups start hidden and unturned.
        assertTrue(a.groups().size == 9 && a.groups().all { it.visibility == INVISIBLE && it.rotation == 0f })
        val eye = a.findViewById<ImageView>(R.id.btn_show_image)
        val helper = a.findViewById<View>(R.id.helper_image)
        // Each step records helper visibility and the eye icon after the action. Clicks cycle the
        // icon v0, v1, v2; at v1 and v2 the helper is visible. A drag while at v2 keeps the
        // helper, but a drag while at v1 hides it and resets the icon to v0.
        val steps = listOf({ eye.performClick() }, { eye.performClick() }, { drag(a) }, { eye.performClick() }, { eye.performClick() }, { drag(a) })
            .map { it(); helper.visibility to shadowOf(eye.drawable).createdFromResId }
        val (v0, v1, v2) = listOf(R.drawable.outline_visibility_24_0, R.drawable.outline_visibility_24_1, R.drawable.outline_visibility_24_2)
        assertEquals(listOf(VISIBLE to v1, VISIBLE to v2, VISIBLE to v2, INVISIBLE to v0, VISIBLE to v1, INVISIBLE to v0), steps)
        solve(a)
        val next = shadowOf(a).nextStartedActivity
        assertEquals(GameOver::class.java.name, next.component!!.className)
        val done = next.getParcelableExtra(PuzzleSettings.defaults.defaultName, PuzzleSettings::class.java)!!
        // LevelCompleted carries the 2 stars stored at start.
        assertEquals("Puppy 1" to 2, done.name to next.getIntExtra("LevelCompleted", 0))
        assertTrue(done.elapsedTime in 1..3_599_999L)
        // The new time replaces the stored best because it is lower.
        assertEquals(done.elapsedTime, ConsentStore.readValue(a, ConsentStore.puzzleFile(), best(2), 0L))
        assertTrue(a.sounds().wasResourcePlayed(R.raw.star) && a.sounds().wasResourcePlayed(R.raw.jigsaw_click))
        // Rotation was off, so no tap turned a piece.
        assertFalse(a.sounds().wasResourcePlayed(R.raw.jigsaw_rotate))
    }

    /** Rotate on, 4 per side: 16 pieces, flat borders, tabs meeting sockets, all turned and listed shuffled; the list pages; a tap turns a quarter; a turned corner at home is placed only once upright. */
    @Test fun cutsMatchingPiecesAndTurnsThemWhenRotateOn() {
        val a = start(ConsentStore.rotateKey() to true, ConsentStore.piecesKey() to 4)
        val ps = a.pieces()
        assertEquals(16 to 16, ps.size to a.listed)
        for (p in ps) {
            val b = p.pieceBumps!!
            // Bumps are in the order top, right, bottom, left, and only the sides on the outer
            // border of the 4x4 grid are flat.
            assertEquals(listOf(p.row == 0, p.col == 3, p.row == 3, p.col == 0), b.map { it == BumpType.NO_BUMP })
            // idNo runs row by row, so idNo+1 is the right neighbour and idNo+4 the piece below;
            // each tab must meet a differing bump.
            if (p.col < 3) assertNotEquals(b[1], ps[p.idNo + 1].leftBump)
            if (p.row < 3) assertNotEquals(b[2], ps[p.idNo + 4].topBump)
            // Every group starts turned by a quarter, a half, three quarters or a full turn, never
            // at 0.
            assertTrue((p.parent as View).rotation in listOf(90f, 180f, 270f, 360f))
        }
        val lm = a.list.layoutManager as LinearLayoutManager
        val last = lm.findLastVisibleItemPosition()
        a.click(R.id.scrollForward); idle(1000)
        // scrollForward pages by a full screen: the last row visible before becomes the first.
        assertEquals(last, lm.findFirstVisibleItemPosition())
        a.click(R.id.scrollBackward); idle(1000)
        assertTrue(lm.findFirstVisibleItemPosition() < last)
        val ids = (0 until 16).map { drag(a, it).getItemAt(0).text.toString().toInt() }
        // The rows hold each id 0 to 15 once, and not in order, so the list is shuffled.
        assertTrue(ids.sorted() == (0 until 16).toList() && ids != ids.sorted())
        val p0 = ps[0]
        val g = p0.parent as PuzzleGroup
        // Drops the top-left corner away from home at (250, 120), so taps turn it without placing
        // it.
        put(a, p0, 250, 120)
        // Each tap advances groupRotation by one modulo 4; the loop stops at 1.
        do { val turn = g.groupRotation; release(g); assertEquals((turn + 1) % 4, g.groupRotation) } while (g.groupRotation != 1)
        assertTrue(a.sounds().wasResourcePlayed(R.raw.jigsaw_rotate))
        release(g, p0.xCoord - g.left, p0.yCoord - g.top)
        // From 1, three taps give 2, 3, 0; the piece is still unplaced before each tap and is
        // placed only at 0, upright and at home.
        repeat(3) { assertFalse(p0.isPlaced); release(g) }
        // Placing moves the piece out of its group into the area and leaves the group unable to
        // move.
        assertTrue(p0.isPlaced && p0.parent === a.area && !g.canMove)
    }

    /** Refused drops keep a piece listed, and an accepted one leaves no row bordered; a listed piece is never joined; a group joins neighbours in place, is placed only at home with a corner or beside a placed piece, and comes back from past the edge. */
    @Test fun joinsAndPlacesByTheRules() {
        val a = start()
        var ps = a.pieces()
        // The rotate button re-cuts the puzzle; it is pressed until piece 1 has a male left bump,
        // so the bump shapes below are known.
        while (ps[1].leftBump != BumpType.MALE_BUMP) { a.click(R.id.rotateButton); idle(500); ps = a.pieces() }
        // On the 3x3 grid p0 to p2 form the top row, and p3 and p4 start the second.
        val (p0, p1, p2, p3, p4) = ps
        val g0 = p0.parent as PuzzleGroup
        val clip = clipOf(a, 0)
        // The drop on the list returns true, but the piece stays listed, as the next lines check.
        assertTrue(drop(a.list, clip, 10f, 100f))
        assertFalse(drop(a.area, clip, a.area.width - 10f, 100f))
        assertFalse(drop(a.area, clip, 20f, 100f))
        // Both area drops were refused, so all nine pieces are still listed and group 0 stays
        // hidden.
        assertEquals(9 to INVISIBLE, a.listed to g0.visibility)
        // This x puts p1 right against p0's right edge, but p0 is still in the list, so p1 gets
        // its own visible group.
        assertTrue(put(a, p1, p0.pieceWidth - p0.offsetXRight - p1.offsetXLeft, 0))
        assertTrue(p1.parent !== g0 && (p1.parent as View).visibility == VISIBLE && a.listed == 8)
        put(a, p2)
        // p2 is the top-right corner, so at home it is placed at once and moved into the area.
        assertTrue(p2.isPlaced && p2.parent === a.area && p2.home() == p2.xCoord to p2.yCoord)
        put(a, p3)
        // p3 is on the left edge but not a corner, and no placed piece is beside it, so it stays
        // unplaced.
        assertFalse(p3.isPlaced)
        // Clears the record so that the click sound found next can only come from the p4 join.
        a.sounds().clearPlayed()
        put(a, p4)
        assertTrue(p4.parent === p3.parent && a.sounds().wasResourcePlayed(R.raw.jigsaw_click))
        val g1 = p1.parent as PuzzleGroup
        // Moving g1 so that p1 sits at home brings p3 and p4 into g1 at their homes too.
        release(g1, p1.xCoord - g1.left, p1.yCoord - g1.top)
        for (p in listOf(p1, p3, p4)) assertEquals(g1 to (p.xCoord to p.yCoord), p.parent to p.home())
        assertFalse(p1.isPlaced)
        // A tap then places the whole group, since p1 lies beside the placed corner p2.
        release(g1)
        assertTrue(p1.isPlaced && p3.isPlaced && p4.isPlaced)
        val p7 = ps[7]
        val g7 = p7.parent as PuzzleGroup
        put(a, p7, 300, 150)
        // A drag of 400 px down would go past the area's bottom edge; the group is pulled back to
        // the position asserted next.
        release(g7, 0, 400)
        assertEquals(a.area.height - 48, g7.top)
        val next = drag(a)
        val g = a.groups().first { "${it.groupID}" == next.getItemAt(0).text.toString() }
        assertTrue(drop(a.area, next, g.getGrouppedPieces()[0].xCoord + g.width / 2f, g.getGrouppedPieces()[0].yCoord + g.height / 2f, ended = false))
        val borders = a.pieces().map { it.borderPuzzleBitmap }
        // Bitmaps are compared by identity: no visible list row may show a piece's bordered
        // bitmap.
        assertTrue((0 until a.list.childCount).map { (a.list.getChildAt(it).findViewById<ImageView>(R.id.pieceImage).drawable as BitmapDrawable).bitmap }
            .none { b -> borders.any { it === b } })
    }

    /** Sound and timer off: the timer is hidden and halts while settings are open, the rotate button rebuilds once, and a slower finish keeps the best time, silently. */
    @Test fun settingsOffKeepsQuietAndBestTime() {
        val a = start(ConsentStore.soundKey() to false, ConsentStore.timeKey() to false)
        // A stored best of 1 ms means any real finish is slower and must not replace it.
        ConsentStore.writeValue(a, ConsentStore.puzzleFile(), best(1), 1L)
        val old = a.groups()
        // Two quick presses start the rotate animation but rebuild the puzzle only once.
        a.click(R.id.rotateButton); a.click(R.id.rotateButton)
        assertTrue(a.findViewById<View>(R.id.rotateButton).animation is RotateAnimation)
        idle()
        // After the rebuild there are nine new groups, none of them from before, and all nine are
        // listed.
        assertTrue(a.groups().size == 9 && a.listed == 9 && a.groups().none { it in old })
        val timer = a.findViewById<Chronometer>(R.id.timer_view)
        assertEquals(INVISIBLE, timer.visibility)
        // One second of play, then five seconds with settings open, then settings closed.
        idle(1000); a.click(R.id.btn_settings); idle(5000); a.click(R.id.btn_settings); idle()
        // The timer base is moved forward over the settings time, so elapsed time is 1 to 2 s
        // instead of about 6 s.
        assertTrue(SystemClock.elapsedRealtime() - timer.base in 1000..2000)
        solve(a)
        assertEquals(GameOver::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertEquals(1L, ConsentStore.readValue(a, ConsentStore.puzzleFile(), best(1), 0L))
        assertFalse(a.sounds().wasResourcePlayed(R.raw.star) || a.sounds().wasResourcePlayed(R.raw.jigsaw_click))
    }
}
