package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyravel.bestdogpuzzlegamesfree.R
import com.cyravel.melopuzzlegames.AppHelper
import com.cyravel.melopuzzlegames.PuzzleSettings

/**
 * The main screen's carousel: each item shows a puzzle's picture and name, its best time and
 * stars once one is saved, and a lock while the puzzle is locked.
 */
class PuzzleAdapter(
    private val context: Context,
    private val puzzles: ArrayList<PuzzleSettings>
) : RecyclerView.Adapter<PuzzleAdapter.PuzzleViewHolder>() {
    private var listener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    fun getItem(position: Int): PuzzleSettings = puzzles[position]

    override fun getItemCount(): Int = puzzles.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PuzzleViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.puzzle_item, parent, false)
        return PuzzleViewHolder(view)
    }

    override fun onBindViewHolder(holder: PuzzleViewHolder, position: Int) {
        val puzzle = puzzles[position]
        holder.image.setImageResource(puzzle.imageResId)
        holder.name.text = puzzle.name
        // A best time is saved once elapsedTime is above zero; moves holds its stars.
        val hasBest = puzzle.elapsedTime > 0
        holder.time.text = if (hasBest) AppHelper.formatTime(puzzle.elapsedTime) else ""
        holder.stars.text = if (hasBest) "★".repeat(puzzle.moves) else ""
        holder.time.visibility = if (hasBest) View.VISIBLE else View.INVISIBLE
        holder.stars.visibility = if (hasBest) View.VISIBLE else View.INVISIBLE
        holder.lock.visibility = if (puzzle.isCompleted) View.VISIBLE else View.GONE
    }

    inner class PuzzleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val image: ImageView = itemView.findViewById(R.id.puzzleImage)
        val name: TextView = itemView.findViewById(R.id.puzzleName)
        val time: TextView = itemView.findViewById(R.id.puzzleTime)
        val stars: TextView = itemView.findViewById(R.id.puzzleStars)
        val lock: ImageView = itemView.findViewById(R.id.puzzleLock)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            val position = adapterPosition
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener!!.onItemClick(view, position)
            }
        }
    }
}
