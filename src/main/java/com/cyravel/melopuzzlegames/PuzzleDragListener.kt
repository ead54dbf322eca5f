/*
 * Handles drops of puzzle pieces on the play area. Each drop carries the piece's index in its clip
 * data. Drops over the menu strip or the pieces-list strip are rejected. Otherwise the matching
 * PuzzleGroup is centred on the drop point and brought to front, a snap check on GamePlayActivity
 * is deferred, and the piece is removed from the adapter. When the drag ends, the adapter's old
 * row is refreshed and its selection cleared.
 */
package com.cyravel.melopuzzlegames

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.view.DragEvent
import android.view.View
import android.widget.RelativeLayout
import app.adapters.PiecesListAdapter
import com.cyravel.bestdogpuzzlegamesfree.R

/**
 * allPuzzleGroups is indexed by the number the drag's clip data carries, so its order must match
 * what the drag source encodes.
 */
class PuzzleDragListener(
    private val context: Context,
    private val allPuzzleGroups: ArrayList<PuzzleGroup>,
    private val piecesListAdapter: PiecesListAdapter,
    private val puzzleItem: PuzzleSettings
) :
    View.OnDragListener {
    companion object {
        private const val TAG = "GamePlayLayoutDragListener"
    }

    @SuppressLint("LongLogTag")
    override fun onDrag(view: View, dragEvent: DragEvent): Boolean {
        var draggableItem: PuzzleGroup
        var layoutParams: RelativeLayout.LayoutParams?

        when (dragEvent.action) {
            DragEvent.ACTION_DRAG_STARTED -> {
                Log.d(TAG, "ACTION_DRAG_STARTED - view : $view")
                // Returning true here is what makes this view receive the later events of the
                // drag, including the drop.
                return true
            }

            DragEvent.ACTION_DRAG_ENTERED -> {
                Log.d(TAG, "ACTION_DRAG_ENTERED - view : $view")
                return false
            }

            DragEvent.ACTION_DRAG_LOCATION -> {
                Log.d(TAG, "ACTION_DRAG_LOCATION - view : $view")
                return false
            }

            DragEvent.ACTION_DRAG_EXITED -> {
                Log.d(TAG, "ACTION_DRAG_EXITED - view  : $view")
                return false
            }

            DragEvent.ACTION_DROP -> {
                Log.d(
                    TAG,
                    "View is dropped! on position x = ${dragEvent.x} and y = ${dragEvent.y} view width is ${view.width} and list width is ${context.resources.getDimension(
                        R.dimen.puzzle_items_list_size
                    )}"
                )

                // The rejected strips depend on orientation: in landscape x is checked against the
                // right and left edges, otherwise y against the bottom and top. Example: a view
                // 1080 px wide with a 150 px list size rejects any x of 930 or more.
                if (puzzleItem.orientation == PuzzleSettings.Orientation.LANDSCAPE) {
                    if (dragEvent.x >= view.width - context.resources.getDimension(R.dimen.puzzle_items_list_size)) {
                        return false
                    } else if (dragEvent.x <= context.resources.getDimension(R.dimen.menu_layout_size)) {
                        return false
                    }
                } else {
                    if (dragEvent.y >= view.height - context.resources.getDimension(R.dimen.puzzle_items_list_size)) {
                        return false
                    } else if (dragEvent.y <= context.resources.getDimension(R.dimen.menu_layout_size)) {
                        return false
                    }
                }



                // The clip's first item must hold the piece index as decimal text; non-numeric
                // text throws NumberFormatException, and an index outside allPuzzleGroups throws
                // too.
                val position = Integer.parseInt(dragEvent.clipData.getItemAt(0).text.toString())
                Log.d(TAG, "position $position")

                draggableItem = allPuzzleGroups[position]

                layoutParams = draggableItem.layoutParams as? RelativeLayout.LayoutParams

                // These margins centre the piece on the drop point: x = 500 with a piece 200 px
                // wide gives leftMargin 400. The null-safe calls leave the margins untouched when
                // the params are not RelativeLayout params.
                layoutParams?.leftMargin =
                    (dragEvent.x - draggableItem.width / 2).toInt()
                layoutParams?.topMargin =
                    (dragEvent.y - draggableItem.height / 2).toInt()
                layoutParams?.bottomMargin = -1000
                layoutParams?.rightMargin = -1000

                draggableItem.visibility = View.VISIBLE
                draggableItem.layoutParams = layoutParams
                draggableItem.bringToFront()

                draggableItem.updateVirtualBounds()

                Log.d(
                    TAG,
                    "Left margin ${layoutParams?.leftMargin} top margin->${layoutParams?.topMargin}"
                )

                // Posted so the connection check runs later on the UI thread, after the new layout
                // params are set; it does nothing when context is not a GamePlayActivity.
                draggableItem.post {
                    val gamePlayActivity = context as? GamePlayActivity
                    gamePlayActivity?.apply {
                        val snapThreshold =
                            AppHelper.dpToPx(GameConfig.defaultSnapDistance()).toDouble()

                        checkPieceConnections(
                            draggableItem,
                            snapThreshold,
                            draggableItem.layoutParams as RelativeLayout.LayoutParams
                        )
                    }
                }


                piecesListAdapter.removeSelected()
                return true
            }

            DragEvent.ACTION_DRAG_ENDED -> {
                piecesListAdapter.notifyItemChanged(piecesListAdapter.selectedPosition)
                // -1 marks that no list item is selected.
                piecesListAdapter.selectedPosition = -1
                return true
            }

            else -> Log.e(TAG, "Unknown action type received by GameplayLayoutDragListener.")
        }
        return false
    }
}
