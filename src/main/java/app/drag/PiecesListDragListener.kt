/*
 * Handles drag events on the pieces RecyclerView, rebinding the adapter's selected row when a drag
 * starts and when it is dropped so its thumbnail refreshes.
 */
package app.drag

import android.util.Log
import android.view.DragEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.adapters.PiecesListAdapter

class PiecesListDragListener : View.OnDragListener {
    private var dragStarted: Boolean = false

    override fun onDrag(view: View, event: DragEvent): Boolean {
        // Assumes it is attached to a RecyclerView whose adapter is a PiecesListAdapter; otherwise
        // the casts throw.
        val adapter = (view as RecyclerView).adapter as PiecesListAdapter
        when (event.action) {
            // Returning true accepts the drop.
            DragEvent.ACTION_DROP -> {
                adapter.notifyItemChanged(adapter.selectedPosition)
                return true
            }

            DragEvent.ACTION_DRAG_ENDED -> {
                return false
            }

            DragEvent.ACTION_DRAG_ENTERED -> {
                Log.d(TAG, "ACTION_DRAG_ENTERED - view : $view")
                return false
            }

            DragEvent.ACTION_DRAG_EXITED -> {
                return false
            }

            DragEvent.ACTION_DRAG_LOCATION -> {
                Log.d(TAG, "ACTION_DRAG_LOCATION - view : $view")
                return false
            }

            // Returning true here is required for this view to receive the later events of this
            // drag.
            DragEvent.ACTION_DRAG_STARTED -> {
                Log.d(TAG, "ACTION_DRAG_STARTED - view : $view")

                dragStarted = false
                adapter.notifyItemChanged(adapter.selectedPosition)
                return true
            }

            else -> Log.e(TAG, "Unknown action type received by OnDragListener.")
        }

        return false
    }


    companion object {
        private const val TAG = "PiecesListDragListener"
    }

}
