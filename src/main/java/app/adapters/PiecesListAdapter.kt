/*
 * Shows each puzzle group as a thumbnail of its first piece, rotated by the group's rotation and
 * sized from the piece's bumps, and starts a drag when a thumbnail is moved. The touch handler in
 * PieceViewHolder records the dragged row in selectedPosition, draws the shared shadowView from
 * that piece and posts the drag start. onBindViewHolder reads selectedPosition to show the border
 * bitmap for that row, so the row must be rebound after a selection change to update.
 * removeSelected deletes the selected group from the shared list and clears the selection.
 */
package app.adapters

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.cyravel.bestdogpuzzlegamesfree.R
import com.cyravel.melopuzzlegames.AppHelper
import com.cyravel.melopuzzlegames.GamePlayActivity
import com.cyravel.melopuzzlegames.PuzzleGroup
import com.cyravel.melopuzzlegames.PuzzlePieceView
import com.cyravel.melopuzzlegames.PuzzleSettings
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * The group list is held by reference, so removeSelected also changes the caller's list;
 * shadowView is one view shared by every holder and overwritten at each drag start.
 */
class PiecesListAdapter(
    private val context: Context,
    private val puzzleGroupsArrayList: ArrayList<PuzzleGroup>,
    private val shadowView: ImageView
) :
    RecyclerView.Adapter<PiecesListAdapter.PieceViewHolder>() {
    /**
     * When null, onClick ignores clicks.
     */
    private var listener: OnPieceClickListener? = null
    /**
     * Index of the row being dragged, or -1 for none; written by the touch handler, read by
     * onBindViewHolder, cleared only by removeSelected.
     */
    var selectedPosition: Int = -1

    /**
     * Interface for receiving click events from cells.
     */
    interface OnPieceClickListener {
        /**
         * Called when the user clicks on a piece in the list.
         *
         * @param view     The view that was clicked.
         * @param position The position of the clicked item.
         */
        fun onPieceClick(view: View?, position: Int)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(pieceViewHolder: PieceViewHolder, position: Int) {
        var puzzlePiece: PuzzlePieceView
        var baseWidth: Int
        var bumpHeight: Int
        var bumpWidth: Int

        try {
            pieceViewHolder.imageView.tag = "pieceImage"
            val density = context.resources.displayMetrics.density
            val groupRotation = puzzleGroupsArrayList.get(position).groupRotation
            Log.d(
                "On Bind ViewHolder",
                "position -> " + position + "  groupRotation -> " + groupRotation +
                        "    pieceViewHolder used " + pieceViewHolder
            )
            // Both dimensions are turned into whole dp before subtracting. For example, a 120dp
            // list size and a 10dp margin give 120 - 10 * 2 = 100.
            var baseHeight: Int =
                (context.resources.getDimension(R.dimen.puzzle_items_list_size) / density).toInt() -
                        (context.resources.getDimension(R.dimen.puzzle_item_in_list_margin) / density).toInt() * 2
            // Integer math keeps two thirds of the space and truncates: 100 * 4 / 6 = 66, leaving
            // room for bumps.
            baseHeight = baseHeight * 4 / 6
            // Width follows the default column-to-row ratio; with 4 columns and 3 rows, 4 * 66 / 3
            // = 88.
            baseWidth = PuzzleSettings.defaults.defaultCols * baseHeight / PuzzleSettings.defaults.defaultRows


            // Only the group's first piece is shown; an empty group throws here and ends in the
            // catch block.
            puzzlePiece = puzzleGroupsArrayList.get(position).getGrouppedPieces().get(0)
            // Each bump adds a quarter of the base size: 66 / 4 = 16 and 88 / 4 = 22 in the
            // example.
            bumpHeight = baseHeight / 4
            bumpWidth = baseWidth / 4
            // The piece must hold a BitmapDrawable; any other drawable throws and is handled by
            // the catch block.
            val bitmapDrawable = puzzlePiece.drawable as BitmapDrawable
            var rotatedBitmap = bitmapDrawable.bitmap;

            // The selected row shows the border bitmap, looked up through the holder's
            // adapterPosition rather than position.
            if (selectedPosition == position) {
                rotatedBitmap = (puzzleGroupsArrayList.get(pieceViewHolder.adapterPosition)
                    .getGrouppedPieces().get(0)).borderPuzzleBitmap;
            }


            // Each rotation step is a quarter turn, so 1 gives 90 degrees and 2 gives 180.
            if (groupRotation != 0) {
                pieceViewHolder.imageView.setImageBitmap(AppHelper.rotateBitmap(rotatedBitmap, 90f * groupRotation))
            } else {
                pieceViewHolder.imageView.setImageBitmap(rotatedBitmap)
            }
            // For rotations other than 0 and 2 the bitmap is turned sideways, so the left and
            // right bumps set the height and the top and bottom bumps set the width.
            if (groupRotation != 0 && groupRotation != 2) { //    -----------------------------Height priority----------------------------------------
                // Exactly one of the three checks per pair matches, so each side is set once: two
                // male bumps add two bumps, one adds one, none leaves the base. With density 2 and
                // both sides male, (16 * 2 + 66) * 2 = 196 px.
                if (puzzlePiece.getLeftBump() == PuzzlePieceView.BumpType.MALE_BUMP &&
                    puzzlePiece.getRightBump() == PuzzlePieceView.BumpType.MALE_BUMP
                ) {
                    pieceViewHolder.imageView.getLayoutParams().height =
                        ((bumpHeight * 2 + baseHeight) * density).toInt()
                }
                if ((puzzlePiece.getLeftBump() == PuzzlePieceView.BumpType.MALE_BUMP &&
                            puzzlePiece.getRightBump() != PuzzlePieceView.BumpType.MALE_BUMP) ||
                    (puzzlePiece.getLeftBump() != PuzzlePieceView.BumpType.MALE_BUMP &&
                            puzzlePiece.getRightBump() == PuzzlePieceView.BumpType.MALE_BUMP)
                ) {
                    pieceViewHolder.imageView.getLayoutParams().height =
                        ((bumpHeight + baseHeight) * density).toInt()
                }
                if (puzzlePiece.getLeftBump() != PuzzlePieceView.BumpType.MALE_BUMP &&
                    puzzlePiece.getRightBump() != PuzzlePieceView.BumpType.MALE_BUMP
                ) {
                    pieceViewHolder.imageView.getLayoutParams().height =
                        (baseHeight * density).toInt()
                }
                // Top and bottom bumps here add bumpWidth to baseWidth, matching the sideways
                // bitmap.
                if (puzzlePiece.getTopBump() == PuzzlePieceView.BumpType.MALE_BUMP &&
                    puzzlePiece.getBottomBump() == PuzzlePieceView.BumpType.MALE_BUMP
                ) {
                    pieceViewHolder.imageView.getLayoutParams().width =
                        ((bumpWidth * 2 + baseWidth) * density).toInt()
                }
                if ((puzzlePiece.getTopBump() == PuzzlePieceView.BumpType.MALE_BUMP &&
                            puzzlePiece.getBottomBump() != PuzzlePieceView.BumpType.MALE_BUMP) ||
                    (puzzlePiece.getTopBump() != PuzzlePieceView.BumpType.MALE_BUMP &&
                            puzzlePiece.getBottomBump() == PuzzlePieceView.BumpType.MALE_BUMP)
                ) {
                    pieceViewHolder.imageView.getLayoutParams().width =
                        ((bumpWidth + baseWidth) * density).toInt()
                }
                if (puzzlePiece.getTopBump() != PuzzlePieceView.BumpType.MALE_BUMP &&
                    puzzlePiece.getBottomBump() != PuzzlePieceView.BumpType.MALE_BUMP
                ) {
                    pieceViewHolder.imageView.getLayoutParams().width =
                        (baseWidth * density).toInt()
                }
            } else { //                                   -----------------------------Width priority----------------------------------------
                // Unrotated or upside-down pieces keep their axes: left and right bumps set the
                // width and top and bottom bumps set the height, each using the same three-way
                // check.
                if (puzzlePiece.getLeftBump() == PuzzlePieceView.BumpType.MALE_BUMP &&
                    puzzlePiece.getRightBump() == PuzzlePieceView.BumpType.MALE_BUMP
                ) {
                    pieceViewHolder.imageView.getLayoutParams().width =
                        ((bumpHeight * 2 + baseHeight) * density).toInt()
                }
                if ((puzzlePiece.getLeftBump() == PuzzlePieceView.BumpType.MALE_BUMP &&
                            puzzlePiece.getRightBump() != PuzzlePieceView.BumpType.MALE_BUMP) ||
                    (puzzlePiece.getLeftBump() != PuzzlePieceView.BumpType.MALE_BUMP &&
                            puzzlePiece.getRightBump() == PuzzlePieceView.BumpType.MALE_BUMP)
                ) {
                    pieceViewHolder.imageView.getLayoutParams().width =
                        ((bumpHeight + baseHeight) * density).toInt()
                }
                if (puzzlePiece.getLeftBump() != PuzzlePieceView.BumpType.MALE_BUMP &&
                    puzzlePiece.getRightBump() != PuzzlePieceView.BumpType.MALE_BUMP
                ) {
                    // With no male side bumps the width is the base only, 66 * density in the
                    // example.
                    pieceViewHolder.imageView.getLayoutParams().width =
                        (baseHeight * density).toInt()
                }
                if (puzzlePiece.getTopBump() == PuzzlePieceView.BumpType.MALE_BUMP &&
                    puzzlePiece.getBottomBump() == PuzzlePieceView.BumpType.MALE_BUMP
                ) {
                    pieceViewHolder.imageView.getLayoutParams().height =
                        ((bumpWidth * 2 + baseWidth) * density).toInt()
                }
                if ((puzzlePiece.getTopBump() == PuzzlePieceView.BumpType.MALE_BUMP &&
                            puzzlePiece.getBottomBump() != PuzzlePieceView.BumpType.MALE_BUMP) ||
                    (puzzlePiece.getTopBump() != PuzzlePieceView.BumpType.MALE_BUMP &&
                            puzzlePiece.getBottomBump() == PuzzlePieceView.BumpType.MALE_BUMP)
                ) {
                    pieceViewHolder.imageView.getLayoutParams().height =
                        ((bumpWidth + baseWidth) * density).toInt()
                }
                if (puzzlePiece.getTopBump() != PuzzlePieceView.BumpType.MALE_BUMP &&
                    puzzlePiece.getBottomBump() != PuzzlePieceView.BumpType.MALE_BUMP
                ) {
                    pieceViewHolder.imageView.getLayoutParams().height =
                        (baseWidth * density).toInt()
                }
            }
        } catch (ex: Exception) {
            // The puzzle name is added only when the context is a GamePlayActivity; otherwise the
            // message reads null.
            var puzzleSettings: PuzzleSettings? = null
            if (context is GamePlayActivity) {
                puzzleSettings = context.puzzleItem
            }
            ex.printStackTrace()
            val ex1 = Exception(
                "PiecesListAdapter position->" + position + "  puzzle-> +" +
                        puzzleSettings?.getName()
            )
            // A new exception carrying the position and puzzle name is recorded, while the caught
            // one is printed to the log.
            FirebaseCrashlytics.getInstance().recordException(ex1)
        }
    }

    /**
     * Inflated without attaching, so the RecyclerView adds the view itself.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): PieceViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.piece_item, viewGroup, false)
        return PieceViewHolder(view)
    }

    fun removeSelected() {
        val size = puzzleGroupsArrayList.size
        // This only removes a row when selectedPosition is in range. selectedPosition is reset
        // afterwards, so the following item is not shown as selected.
        if ((selectedPosition >= 0) && (selectedPosition < size)) {
            puzzleGroupsArrayList.removeAt(selectedPosition)
            notifyItemRemoved(selectedPosition)
            // Rows from the removed index onward are rebound so they read their new positions and
            // none keeps the old selection border.
            notifyItemRangeChanged(selectedPosition, puzzleGroupsArrayList.size)
            selectedPosition = -1
        }
    }

    override fun getItemCount(): Int = puzzleGroupsArrayList.size

    /**
     * Custom RecyclerView.ViewHolder which adds click and drag listeners to a piece cell.
     */
    @SuppressLint("ClickableViewAccessibility")
    inner class PieceViewHolder(view: View) : RecyclerView.ViewHolder(view),
        View.OnClickListener {
        val imageView: ImageView

        init {
            // The click listener goes on the whole cell, while the touch listener below goes on
            // the image only.
            imageView = view.findViewById<ImageView>(R.id.pieceImage)
            view.setOnClickListener(this)
            // Assumes the context is a GamePlayActivity: the return statement casts it without a
            // check and throws otherwise.
            this.imageView.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent?): Boolean {
                    if (event != null) {
                        // The drag starts on movement, not on touch down, so a plain tap can still
                        // reach the click handling; every move event repeats these steps.
                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            try {
                                Log.d(TAG, "Action move")
                                if (context is GamePlayActivity) {
                                    context.hideHelperImage()
                                }
                                // The selection is saved before the range check, so the drag
                                // listener and onBindViewHolder can read it once the drag begins.
                                selectedPosition = adapterPosition
                                if (selectedPosition != RecyclerView.NO_POSITION) {
                                    val size = puzzleGroupsArrayList.size
                                    if (!(selectedPosition < 0) && (selectedPosition < size)) {
                                        val shadowBuilder: View.DragShadowBuilder
                                        // The drag payload is the group ID as plain text under the
                                        // label groupID, so drop targets can find the group.
                                        val groupName: String? = puzzleGroupsArrayList.get(
                                            selectedPosition
                                        ).groupID.toString()
                                        val data =
                                            ClipData.newPlainText("groupID", groupName)

                                        // A group with no pieces gets no drag, though it stays
                                        // selected.
                                        if (puzzleGroupsArrayList.get(selectedPosition)
                                                .getGrouppedPieces().size > 0
                                        ) {
                                            val piece: PuzzlePieceView =
                                                puzzleGroupsArrayList.get(selectedPosition)
                                            .getGrouppedPieces().get(0)
                                            val bitmapDrawable =
                                                piece.drawable as BitmapDrawable
                                            val rotatedBitmap = bitmapDrawable.bitmap;
                                            // The shadow uses the plain piece bitmap turned by the
                                            // group's rotation, matching the thumbnail without the
                                            // border.
                                            shadowView.setImageBitmap(
                                                AppHelper.rotateBitmap(
                                                    rotatedBitmap,
                                                    90f * puzzleGroupsArrayList.get(selectedPosition)
                                                        .groupRotation
                                                )
                                            )
                                            shadowBuilder = View.DragShadowBuilder(shadowView)

                                            // startDragAndDrop exists from API 24; older versions
                                            // use startDrag with the same arguments, and the
                                            // touched view is passed as the local state.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                // Posting runs the drag start after the current
                                                // touch event has finished dispatching.
                                                imageView.post(object : Runnable {
                                                    override fun run() {
                                                        imageView.startDragAndDrop(
                                                            data,
                                                            shadowBuilder,
                                                            v,
                                                            0
                                                        )
                                                    }
                                                })
                                            } else {
                                                imageView.post(object : Runnable {
                                                    override fun run() {
                                                        imageView.startDrag(
                                                            data,
                                                            shadowBuilder,
                                                            v,
                                                            0
                                                        )
                                                    }
                                                })
                                            }
                                        }
                                    }
                                }
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                                FirebaseCrashlytics.getInstance().recordException(ex)
                            }
                        }
                    }
                    // Returns true to consume the touch unless the settings button is checked, in
                    // which case the event is passed on.
                    return !(context as GamePlayActivity).settingsButton.isChecked()
                }
            })
        }


        override fun onClick(view: View) {
            // Triggers click upwards to the adapter on click
            val position = adapterPosition
            // NO_POSITION occurs when the holder's item was removed or the layout is pending; such
            // clicks are dropped.
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener!!.onPieceClick(view, position)
            }
        }


    }

    companion object {
        private const val TAG = "PiecesListAdapter"
    }
}
