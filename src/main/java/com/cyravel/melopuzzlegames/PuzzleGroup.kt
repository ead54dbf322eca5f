/*
 * A RelativeLayout that holds a set of puzzle pieces so they are dragged, rotated and positioned
 * as one unit, keeping its own list of pieces in step with its children through the addView,
 * removeView and removeAllViews overrides. mergeGroup moves every piece of another group into this
 * one, places the group at the two groups' shared top-left, lays each piece out from its row,
 * column and bump offsets, then marks which sides touch a fellow member. Rotation is counted in
 * quarter turns; rotate animates the view and calls updateVirtualBounds, whose virt* values
 * correctPosition then reads to slide the group back on screen. canSnapToPieces reads the board
 * size from ConsentStore and checks for board corners or placed neighbours.
 */
package com.cyravel.melopuzzlegames

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.RelativeLayout
import app.drag.ConsentStore
import com.cyravel.bestdogpuzzlegamesfree.R
import com.google.firebase.crashlytics.FirebaseCrashlytics

class PuzzleGroup(context: Context, val groupID: Int) : RelativeLayout(context) {

    enum class Side {
        LEFT, RIGHT, TOP, BOTTOM
    }

    companion object {
        private val TAG = "PUZZLE_GROUP"

        /**
         * Each of the four frame helpers writes the animated Int into one margin and reassigns
         * layoutParams, which requests a new layout so the move shows on screen; the bottom and
         * top helpers set topMargin, the left and right helpers set leftMargin.
         */
        private fun applyBottomCorrectionFrame(params: RelativeLayout.LayoutParams, puzzleGroup: PuzzleGroup, animation: ValueAnimator) {
            params.topMargin = animation.animatedValue as Int
            puzzleGroup.layoutParams = params
        }
        private fun applyTopCorrectionFrame(params: RelativeLayout.LayoutParams, puzzleGroup: PuzzleGroup, animation: ValueAnimator) {
            params.topMargin = animation.animatedValue as Int
            puzzleGroup.layoutParams = params
        }
        private fun applyLeftCorrectionFrame(params: RelativeLayout.LayoutParams, puzzleGroup: PuzzleGroup, animation: ValueAnimator) {
            params.leftMargin = animation.animatedValue as Int
            puzzleGroup.layoutParams = params
        }
        private fun applyRightCorrectionFrame(params: RelativeLayout.LayoutParams, puzzleGroup: PuzzleGroup, animation: ValueAnimator) {
            params.leftMargin = animation.animatedValue as Int
            puzzleGroup.layoutParams = params
        }

    }


    /**
     * Mirror of the children that are puzzle pieces, filled by addView and emptied by removeView
     * and removeAllViews; mergeGroup, canSnapToPieces and setPieceGroupConnections walk this list
     * instead of the view children.
     */
    private val grouppedPieces: ArrayList<PuzzlePieceView> = ArrayList()


    /**
     * The virt* fields hold the group's on-screen box after rotation, because View rotation does
     * not change left, top, width or height; they are set by updateVirtualBounds and by the end
     * listeners in correctPosition.
     */
    var virtLeft = 0
        set(left) {
            field = left
            Log.d(TAG, "setVirtLeft: virtLeft: " + left + " real left : " + getLeft())

        }

    var virtTop = 0
        set(top) {
            field = top
            Log.d(TAG, "setVirtTop: " + top + " realTop:  " + getTop())

        }

    var virtBottom = 0
        set(bottom) {
            field = bottom
            Log.d(TAG, "setVirtBottom: " + bottom + " real bottom : " + getBottom())

        }
    var virtRight = 0
        set(right) {
            field = right
            Log.d(TAG, "setVirtRigth: " + right + " real right : " + getRight())

        }

    var virtWidth = 0
        set(pieceWidth) {
            field = pieceWidth
            Log.d(TAG, "setVirtWidth: " + pieceWidth + " real pieceWidth : " + getWidth())

        }

    var virtHeight = 0
        set(pieceHeight) {
            field = pieceHeight
            Log.d(TAG, "setVirtHeight: " + pieceHeight + " real pieceHeight : " + getHeight())

        }


    /**
     * Number of clockwise quarter turns, kept in 0..3 by rotate.
     */
    var groupRotation = 0
        set(rotation) {
            field = rotation
        }

    var canMove: Boolean = true
        set(canMove) {
            field = canMove
        }

    /**
     * Passed to AppHelper.dpToPx in correctPosition to get the pixel size kept free at each screen
     * edge.
     */
    private val touchTargetSize = 48

    /**
     * At construction the view has not been laid out yet, so these reads give 0 until
     * updateVirtualBounds runs.
     */
    init {
        ViewConfiguration.get(getContext())
        virtHeight = getHeight()
        virtWidth = getWidth()
        virtLeft = getLeft()
        virtTop = getTop()
    }

    // Space kept free on the given side: the touch target plus the menu or item list bar, if it lies on that side
    private fun getSideOffset(orientation: PuzzleSettings.Orientation, touchTargetSizePx: Int, to: Side): Int {
        // Portrait adds the menu bar on top and the item list at the bottom; landscape adds the
        // menu on the left and the list on the right. Example: portrait, touch target 144 px and
        // menu 100 px gives 244 for TOP and 144 for LEFT.
        return when(to){
            Side.TOP -> when(orientation){
                PuzzleSettings.Orientation.LANDSCAPE -> {
                    touchTargetSizePx
                }
                PuzzleSettings.Orientation.PORTRAIT -> {
                    touchTargetSizePx + context.resources.getDimension(R.dimen.menu_layout_size).toInt()
                }
                else -> {
                    touchTargetSizePx
                }
            }
            Side.LEFT -> when(orientation){
                PuzzleSettings.Orientation.LANDSCAPE -> {
                    touchTargetSizePx + context.resources.getDimension(R.dimen.menu_layout_size).toInt()
                }
                PuzzleSettings.Orientation.PORTRAIT -> {
                    touchTargetSizePx
                }
                else -> {
                    touchTargetSizePx
                }
            }
            Side.BOTTOM -> when(orientation){
                PuzzleSettings.Orientation.LANDSCAPE -> {
                    touchTargetSizePx
                }
                PuzzleSettings.Orientation.PORTRAIT -> {
                    touchTargetSizePx + context.resources.getDimension(R.dimen.puzzle_items_list_size).toInt()
                }
                else -> {
                    touchTargetSizePx
                }
            }
            Side.RIGHT -> when(orientation){
                PuzzleSettings.Orientation.LANDSCAPE -> {
                    touchTargetSizePx + context.resources.getDimension(R.dimen.puzzle_items_list_size).toInt()
                }
                PuzzleSettings.Orientation.PORTRAIT -> {
                    touchTargetSizePx
                }
                else -> {
                    touchTargetSizePx
                }
            }
        }
    }

    /**
     * Checks every member's grid position against this piece and sets a side connected when a
     * member sits directly above, right, below or left of it; the piece itself never matches since
     * each test needs a row or column step of 1. Flags are only ever set to true here, never
     * cleared. Example: a piece at row 2, col 3 gets its top set when a member is at row 1, col 3.
     */
    private fun setPieceGroupConnections(puzzlePiece: PuzzlePieceView) {
        for (piece: PuzzlePieceView in getGrouppedPieces()) {
            if (piece.getCol() == puzzlePiece.getCol() && piece.getRow() == puzzlePiece.getRow() - 1) {
                puzzlePiece.setConnectedTop(true)
            }
            if (piece.getCol() == (puzzlePiece.getCol() + 1) && piece.getRow() == puzzlePiece.getRow()) {
                puzzlePiece.setConnectedRight(true)
            }
            if (piece.getCol() == puzzlePiece.getCol() && piece.getRow() == puzzlePiece.getRow() + 1) {
                puzzlePiece.setConnectedBottom(true)
            }
            if (piece.getCol() == puzzlePiece.getCol() - 1 && piece.getRow() == puzzlePiece.getRow()) {
                puzzlePiece.setConnectedLeft(true)
            }
        }
    }


    /**
     * Only PuzzlePieceView children are expected, since the cast feeds the mirrored piece list.
     */
    override fun addView(view: View) {
        super.addView(view)
        grouppedPieces.add(view as PuzzlePieceView)
    }

    /**
     * The view rotates about its centre, so a quarter turn keeps the centre and swaps width and
     * height. Example: left 0, top 0, width 300, height 100 at rotation 1 gives virtLeft 100,
     * virtTop -100, virtRight 200, virtBottom 200, a 100 by 300 box with the same centre.
     */
    fun updateVirtualBounds() {
        // Get the current rotation angle and layout dimensions
        when (groupRotation) {
            1, 3 -> { // Rotated 90° or 270°
                virtLeft = left + (width - height) / 2
                virtTop = top + (height - width) / 2
                virtBottom = bottom + (width - height) / 2
                virtRight = right + (height - width) / 2


                // Swap virtWidth and virtHeight after rotation
                virtHeight = width
                virtWidth = height
            }
            else -> { // Rotation is 0° or 180°, no swap needed
                virtLeft = left
                virtTop = top
                virtBottom = bottom
                virtRight = right
                virtWidth = width
                virtHeight = height
            }
        }

    }

    /**
     * True if the group holds a board corner, or if any of its pieces has a placed piece whose id
     * differs by 1 in the same row or by puzzleSize. Example: size 4, id 5 checks 4, 6, 1 and 9;
     * id 4 does not check 3, which ends the row above.
     */
    fun canSnapToPieces(allPuzzlePieces: ArrayList<PuzzlePieceView>): Boolean {
        // The stored pieces setting, defaulting to GameConfig.minPieces(), is used as the number
        // of pieces per side for both the corner test and the id steps.
        val puzzleSize: Int = ConsentStore.readValue(context, ConsentStore.settingsFile(), ConsentStore.piecesKey(), GameConfig.minPieces()) as Int

        for (piece: PuzzlePieceView in grouppedPieces) {
            // A group holding any of the four board corners can snap without a placed neighbour.
            if ((piece.getCol() == 0 && piece.getRow() == 0) || (piece.getCol() == 0 && piece.getRow() == puzzleSize - 1) || (piece.getCol() == puzzleSize - 1 && piece.getRow() == puzzleSize - 1) || (piece.getCol() == puzzleSize - 1 && piece.getRow() == 0)) {
                return true
            }
        }

        for (piece: PuzzlePieceView in grouppedPieces) {
            for (item: PuzzlePieceView in allPuzzlePieces) {
                if (item.isPlaced()) {
                    // Since && binds tighter than ||, the same-row test applies only to the id ±1
                    // case; the ±puzzleSize case is a vertical neighbour in any row.
                    if ((item.getIdNo() == piece.getIdNo() - 1 || item.getIdNo() == piece.getIdNo() + 1) && item.getRow() == piece.getRow() || item.getIdNo() == piece.getIdNo() - puzzleSize || item.getIdNo() == piece.getIdNo() + puzzleSize) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * The group's new margins are the smaller left and top of the two groups, read from their
     * current layout positions, so the merged group starts at their shared top-left corner.
     */
    fun mergeGroup(puzzleGroup: PuzzleGroup) {
        var layoutParams: LayoutParams = getLayoutParams() as LayoutParams
        layoutParams.leftMargin = Math.min(
            getLeft(),
            puzzleGroup.getLeft()
        )
        layoutParams.topMargin = Math.min(getTop(), puzzleGroup.getTop())
        setLayoutParams(layoutParams)
        // The other group's pieces are copied first because its removeAllViews clears the list
        // being read, and each piece must be detached from its old parent before addView can
        // attach it here.
        val removedChildren = ArrayList<PuzzlePieceView>()

        for (puzzlePieceView in puzzleGroup.getGrouppedPieces()) {
            removedChildren.add(puzzlePieceView)
        }
        puzzleGroup.removeAllViews()
        for (puzzlePieceView in removedChildren) {
            this.addView(puzzlePieceView)
        }

        // Both minimums start at the stored piece count, so the first piece's row and column,
        // being indices below that count, replace them.
        var minRow: Int = ConsentStore.readValue(context, ConsentStore.settingsFile(), ConsentStore.piecesKey(), GameConfig.maxPieces()) as Int
        var minCol: Int = ConsentStore.readValue(context, ConsentStore.settingsFile(), ConsentStore.piecesKey(), GameConfig.maxPieces()) as Int
        var offsetXLeft = 0
        var offsetYTop = 0
        for (puzzlePiece: PuzzlePieceView in getGrouppedPieces()) {
            // With <=, ties also count, so offsetXLeft ends up with the left bump offset of a
            // piece in the leftmost column that has a male bump; a new leftmost column first
            // clears the offset taken from a column further right.
            if (puzzlePiece.getCol() <= minCol) {
                if (puzzlePiece.getCol() < minCol) offsetXLeft = 0
                minCol = puzzlePiece.getCol()
                if (puzzlePiece.getLeftBump() == PuzzlePieceView.BumpType.MALE_BUMP) {
                    offsetXLeft = puzzlePiece.getOffsetXLeft()
                }
            }
            if (puzzlePiece.getRow() <= minRow) {
                if (puzzlePiece.getRow() < minRow) offsetYTop = 0
                minRow = puzzlePiece.getRow()
                if (puzzlePiece.getTopBump() == PuzzlePieceView.BumpType.MALE_BUMP) {
                    offsetYTop = puzzlePiece.getOffsetYTop()
                }
            }
        }
        // Pieces in the first column line up by their bodies: one with a male left bump sits at
        // margin 0 and the rest shift right by offsetXLeft. Other columns step by the width
        // without offset. Example: minCol 2, col 4, width without offset 100, offsetXLeft 20 and
        // own offset 20 gives leftMargin 200; rows follow the same rule with heights and top
        // offsets.
        for (puzzlePiece: PuzzlePieceView in getGrouppedPieces()) {
            var layoutParams: LayoutParams = puzzlePiece.getLayoutParams() as LayoutParams
            if (puzzlePiece.getCol() == minCol) {
                if (puzzlePiece.getLeftBump() == PuzzlePieceView.BumpType.MALE_BUMP) {
                    layoutParams.leftMargin = 0
                } else {
                    layoutParams.leftMargin = offsetXLeft
                }
            } else {
                layoutParams.leftMargin =
                    (puzzlePiece.getCol() - minCol) * puzzlePiece.getWidthWithoutOffset() + offsetXLeft - puzzlePiece.getOffsetXLeft()
            }
            if (puzzlePiece.getRow() == minRow) {
                if (puzzlePiece.getTopBump() == PuzzlePieceView.BumpType.MALE_BUMP) {
                    layoutParams.topMargin = 0
                } else {
                    layoutParams.topMargin = offsetYTop
                }
            } else {
                layoutParams.topMargin =
                    (puzzlePiece.getRow() - minRow) * puzzlePiece.getHeightWithoutOffset() + offsetYTop - puzzlePiece.getOffsetYTop()
            }
            puzzlePiece.setLayoutParams(layoutParams)
            // Run after every piece has joined, so connections to pieces from both former groups
            // are found.
            setPieceGroupConnections(puzzlePiece)
        }
    }

    /**
     * Each of the four checks runs on its own against the virt* bounds, so updateVirtualBounds
     * must be current before the call; several corrections can start in the same call and share
     * the one params object.
     */
    fun correctPosition(orientation: PuzzleSettings.Orientation) {
        try {
            val parentWidth = (parent as ViewGroup).width
            val parentHeight = (parent as ViewGroup).height

            val touchTargetSizePx = AppHelper.dpToPx(touchTargetSize) // Minimum touch target size

            // The animators below all write into this same params object and reassign it on every
            // frame.
            var params = layoutParams as LayoutParams
            var animator: ValueAnimator
            Log.d(TAG, "-----------------------------------CORRECTION TEST-----------------------------")
            Log.d(TAG, "vitrual top ${virtTop}")
            Log.d(TAG, "real top ${getTop()}")
            Log.d(TAG, "parentHeight ${parentHeight}")
            Log.d(TAG, "touchTargetSizePx ${touchTargetSizePx}")


            // Bottom correction with touch target offset
            if (virtTop > parentHeight - getSideOffset(orientation, touchTargetSizePx,Side.BOTTOM)) {
                val touchTargetOffsetY: Int =
                    parentHeight - getSideOffset(orientation, touchTargetSizePx,Side.BOTTOM) - virtTop
                Log.d(TAG, "correctViewPosition: dy" + touchTargetOffsetY + " touchTargetSizePx " + touchTargetSizePx)
                animator = ValueAnimator.ofInt(
                    params.topMargin,
                    params.topMargin + touchTargetOffsetY
                )
                animator.setDuration(400)
                animator.addUpdateListener { animation: ValueAnimator ->
                    applyBottomCorrectionFrame(
                        params,
                        this,
                        animation
                    )
                }
                animator.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        // The virt* values are set from the target line here instead of through
                        // updateVirtualBounds, keeping the rotated box in step with the new
                        // margin.
                        virtTop = parentHeight - getSideOffset(orientation,touchTargetSizePx,Side.BOTTOM)
                        virtBottom = virtTop + virtHeight
                        Log.d(
                            TAG,
                            "-----------------------------------CORRECTION BOTTOM COMPLETE-----------------------------"
                        )
                    }
                })
                animator.start()
            }

            // Top correction with touch target offset
            if (virtBottom < getSideOffset(orientation,touchTargetSizePx,Side.TOP)) {
                val touchTargetOffsetY: Int = getSideOffset(orientation,touchTargetSizePx,Side.TOP) - virtBottom
                Log.d(TAG, "correctViewPosition: dy" + touchTargetOffsetY + " touchTargetSizePx " + touchTargetSizePx)
                animator = ValueAnimator.ofInt(
                    params.topMargin,
                    params.topMargin + touchTargetOffsetY
                )
                animator.setDuration(400)
                animator.addUpdateListener { animation: ValueAnimator ->
                    applyTopCorrectionFrame(
                        params,
                        this,
                        animation
                    )
                }
                animator.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        virtBottom = getSideOffset(orientation,touchTargetSizePx,Side.TOP)
                        virtTop = virtBottom - virtHeight
                        Log.d(
                            TAG,
                            "-----------------------------------CORRECTION TOP COMPLETE-----------------------------"
                        )
                    }
                })
                animator.start()
            }

            // Left correction with touch target offset
            if (virtRight < getSideOffset(orientation,touchTargetSizePx,Side.LEFT)) {
                val touchTargetOffsetX: Int =
                    getSideOffset(orientation,touchTargetSizePx,Side.LEFT) - virtRight
                Log.d(TAG, "correctViewPosition: dx" + touchTargetOffsetX + " touchTargetSizePx " + touchTargetSizePx)
                animator = ValueAnimator.ofInt(
                    params.leftMargin,
                    params.leftMargin + touchTargetOffsetX
                )
                animator.setDuration(400)
                animator.addUpdateListener { animation: ValueAnimator ->
                    applyLeftCorrectionFrame(
                        params,
                        this,
                        animation
                    )
                }
                animator.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        virtRight = getSideOffset(orientation,touchTargetSizePx,Side.LEFT)
                        virtLeft = virtRight - virtWidth
                        Log.d(
                            TAG,
                            "-----------------------------------CORRECTION LEFT COMPLETE-----------------------------"
                        )
                    }
                })
                animator.start()
            }

            // Right correction with touch target offset
            if (virtLeft > parentWidth - getSideOffset(orientation,touchTargetSizePx,Side.RIGHT)) {
                val touchTargetOffsetX: Int =
                    parentWidth - getSideOffset(orientation,touchTargetSizePx,Side.RIGHT) - virtLeft
                Log.d(TAG, "correctViewPosition: dx" + touchTargetOffsetX + " touchTargetSizePx " + touchTargetSizePx)
                animator = ValueAnimator.ofInt(
                    params.leftMargin,
                    params.leftMargin + touchTargetOffsetX
                )
                animator.setDuration(400)
                animator.addUpdateListener { animation: ValueAnimator ->
                    applyRightCorrectionFrame(
                        params,
                        this,
                        animation
                    )
                }
                animator.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        virtLeft = parentWidth - getSideOffset(orientation,touchTargetSizePx,Side.RIGHT)
                        virtRight = virtLeft + virtWidth
                        Log.d(
                            TAG,
                            "-----------------------------------CORRECTION RIGHT COMPLETE-----------------------------"
                        )
                    }
                })
                animator.start()
            }
        }catch (e: Exception){
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }

    }

    /**
     * The view animates from the current quarter turn to the next over 200 ms, but groupRotation
     * and the virt* bounds change at once, so they show the final orientation while the animation
     * still runs. After turn 3 the count wraps to 0, and the next animation starts at 0°, which
     * looks the same as 360°.
     */
    fun rotate() {
        val rotationAnimation = ObjectAnimator.ofFloat(
            this, "rotation",
            groupRotation * 90f, (groupRotation + 1) * 90f
        )
        rotationAnimation.setDuration(200)
        rotationAnimation.start()

        Log.d(TAG, "-----------------------------------ROTATION COMPLETE-----------------------------")
        groupRotation = (groupRotation + 1) % 4
        updateVirtualBounds()
        Log.d(TAG, "this.getRotation() + " + getRotation() + " rotate no " + groupRotation + " this.getVirtLeft() " + virtLeft
                + " this.getVirtTop() " + virtTop + " this.getVirtHeight() " + virtHeight
                + "this.getVirtWidth() " + virtWidth)


    }

    /**
     * Returns the live list behind a read-only type, so callers see later adds and removals.
     */
    fun getGrouppedPieces(): List<PuzzlePieceView> {
        return grouppedPieces
    }

    /**
     * Clears the mirrored list too, so a group emptied by mergeGroup holds no pieces.
     */
    override fun removeAllViews() {
        super.removeAllViews()
        grouppedPieces.clear()
    }

    /**
     * Keeps the mirrored list in step when a single piece leaves the group.
     */
    override fun removeView(view: View) {
        super.removeView(view)
        (grouppedPieces as MutableCollection<View>).remove(view)
    }


}
