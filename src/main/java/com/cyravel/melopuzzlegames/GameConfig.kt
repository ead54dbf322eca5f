/*
 * Shows and edits the puzzle settings: puzzle type, pieces per side, a shared switch that means
 * numbers for sliding puzzles and rotation for jigsaws, timer, sound, a reset button and four
 * difficulty stars. Every control writes its value to the settings file through ConsentStore and
 * then reports it to the host activity through SettingsListener. onCreateView finds the views,
 * loads the stored values into them, and only then attaches the listeners. currentPuzzleType
 * re-reads the stored type on every call, so each handler branches on the type as last written
 * rather than on a cached field. updateStars turns the stored pieces and switch values into a star
 * count and stores that count as well.
 */
package com.cyravel.melopuzzlegames

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import app.drag.ConsentStore
import app.drag.PuzzleType
import com.cyravel.bestdogpuzzlegamesfree.R

class GameConfig : Fragment() {
    private var closeButton: ImageButton? = null
    private var slidingRadio: RadioButton? = null
    private var jigsawRadio: RadioButton? = null
    private var piecesSeekBar: SeekBar? = null
    private var piecesText: TextView? = null
    private var numberRotateSwitch: SwitchCompat? = null
    private var timeSwitch: SwitchCompat? = null
    private var soundSwitch: SwitchCompat? = null
    private var resetButton: Button? = null
    /**
     * Filled in initViews; index i holds the image for star i + 1, so a star count of n fills
     * indices 0 to n - 1.
     */
    private lateinit var starImageArray: Array<ImageView?>
    /**
     * Pieces per side, not the total; the label shows its square, for example 5 gives "25".
     */
    private var piecesCount = 0
    private var listener: SettingsListener? = null
    /**
     * True only during the 300 ms flip at maximum pieces; it stops the switch handler from
     * notifying the listener, but the handler still persists the value and recomputes the stars.
     */
    private var suppressRotateCallback = false

    /**
     * The host activity must implement this, or onAttach throws.
     */
    interface SettingsListener {
        fun onPuzzleTypeChanged(type: PuzzleType)
        fun onRotateChanged(enabled: Boolean)
        fun onPiecesChanged(count: Int)
        fun onTimeChanged(enabled: Boolean)
        fun onSoundChanged(enabled: Boolean)
        fun onResetConfirmed()
        fun onCloseClicked()
        fun onNumbersChanged(enabled: Boolean)
    }

    /**
     * Runs after applyStoredSettings, so loading the stored values at creation neither writes them
     * back nor notifies the listener.
     */
    private fun setUpListeners() {
        // One switch serves both puzzle types, so the stored key depends on the type saved at the
        // moment of the click: numbersKey for SLIDE and rotateKey for JIGSAW.
        numberRotateSwitch?.setOnCheckedChangeListener { _, isChecked: Boolean ->
            // Num
            if (currentPuzzleType() == PuzzleType.SLIDE) {
                ConsentStore.writeValue(
                    requireContext(),
                    ConsentStore.settingsFile(),
                    ConsentStore.numbersKey(),
                    isChecked
                )
                updateStars()
                if (listener != null && !suppressRotateCallback) {
                    listener!!.onNumbersChanged(isChecked)
                }
            }
            // Rotate
            if (currentPuzzleType() == PuzzleType.JIGSAW) {
                ConsentStore.writeValue(
                    requireContext(),
                    ConsentStore.settingsFile(),
                    ConsentStore.rotateKey(),
                    isChecked
                )
                updateStars()
                if (listener != null && !suppressRotateCallback) listener!!.onRotateChanged(
                    isChecked
                )
            }
        }
        soundSwitch?.setOnCheckedChangeListener { _, isChecked: Boolean ->
            ConsentStore.writeValue(requireContext(), ConsentStore.settingsFile(), ConsentStore.soundKey(), isChecked)
            if (listener != null) listener!!.onSoundChanged(isChecked)
        }
        timeSwitch?.setOnCheckedChangeListener { _, isChecked: Boolean ->
            ConsentStore.writeValue(requireContext(), ConsentStore.settingsFile(), ConsentStore.timeKey(), isChecked)
            if (listener != null) listener!!.onTimeChanged(isChecked)
        }
        closeButton?.setOnClickListener { v: View? -> if (listener != null) listener!!.onCloseClicked() }

        // Switching type relabels the shared switch and loads that type's own stored value into
        // it; if the checked state changes, the switch handler fires and writes the same value
        // back.
        jigsawRadio?.setOnCheckedChangeListener { _, isChecked: Boolean ->
            if (isChecked) {
                ConsentStore.writeValue(
                    requireContext(),
                    ConsentStore.settingsFile(),
                    ConsentStore.puzzleTypeKey(),
                    PuzzleType.JIGSAW.toString()
                )
                numberRotateSwitch!!.text = getString(R.string.rotate)
                numberRotateSwitch!!.isChecked =
                    ConsentStore.readValue(
                        requireContext(),
                        ConsentStore.settingsFile(),
                        ConsentStore.rotateKey(),
                        DEFAULT_ROTATE
                    ) as Boolean
                if (listener != null) listener!!.onPuzzleTypeChanged(PuzzleType.JIGSAW)
                updateStars()
            }
        }
        slidingRadio?.setOnCheckedChangeListener { _, isChecked: Boolean ->
            if (isChecked) {
                ConsentStore.writeValue(
                    requireContext(),
                    ConsentStore.settingsFile(),
                    ConsentStore.puzzleTypeKey(),
                    PuzzleType.SLIDE.toString()
                )
                numberRotateSwitch!!.text = getString(R.string.numbers)
                numberRotateSwitch!!.isChecked = ConsentStore.readValue(
                    requireContext(), ConsentStore.settingsFile(), ConsentStore.numbersKey(), DEFAULT_NUMBERS
                ) as Boolean
                if (listener != null) listener!!.onPuzzleTypeChanged(PuzzleType.SLIDE)
                updateStars()
            }
        }
        // The bar's range is 0 to MAX_PIECES - MIN_PIECES, so progress 0 to 3 maps to 3 to 6
        // pieces per side.
        piecesSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                piecesCount = progress + MIN_PIECES
                // Only a user drag to the maximum triggers the flip. For SLIDE with numbers on,
                // the switch goes off, so updateStars sees 6 pieces with numbers off and shows 4
                // stars; 300 ms later numbers come back on and it drops to 3. For JIGSAW with
                // rotate off, the switch goes on for the same 300 ms. In both cases the stored
                // value changes during the flip, because suppression blocks only the listener
                // call.
                if (fromUser && piecesCount == MAX_PIECES) {
                    // Briefly flip the switch, then restore it after 300 ms
                    if (currentPuzzleType() == PuzzleType.SLIDE) {
                        if (numberRotateSwitch!!.isChecked) {
                            suppressRotateCallback = true
                            numberRotateSwitch!!.isChecked = false
                            numberRotateSwitch!!.postDelayed({
                                numberRotateSwitch!!.isChecked = true
                                suppressRotateCallback = false
                            }, 300)
                        }
                    } else if (!numberRotateSwitch!!.isChecked) {
                        suppressRotateCallback = true
                        numberRotateSwitch!!.isChecked = true
                        numberRotateSwitch!!.postDelayed({
                            numberRotateSwitch!!.isChecked = false
                            suppressRotateCallback = false
                        }, 300)
                    }
                }
                piecesText!!.text =
                    String.format(resources.configuration.locale, "%d", piecesCount * piecesCount)
                // The count is stored before updateStars runs, so the star count and the stored
                // pieces agree.
                ConsentStore.writeValue(
                    requireContext(),
                    ConsentStore.settingsFile(),
                    ConsentStore.piecesKey(),
                    piecesCount
                )
                if (listener != null) listener!!.onPiecesChanged(piecesCount)
                updateStars()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        // The dialog's positive button is labelled cancel and only dismisses it; the button
        // labelled yes is set as the negative one and does the reset.
        resetButton!!.setOnClickListener {
            val builder =
                AlertDialog.Builder(
                    activity,
                    R.style.PuzzleDialog
                )
            builder.setMessage(getString(R.string.are_you_sure))
            builder.setPositiveButton(resources.getString(R.string.cancel)) { dialog: DialogInterface, _: Int ->
                dialog.cancel()
            }
            // Clearing the file makes every later readValue return its default.
            // applyStoredSettings then runs with the listeners attached, so its view changes can
            // write those defaults back and trigger callbacks before onResetConfirmed.
            builder.setNegativeButton(resources.getString(R.string.yes)) { _: DialogInterface?, _: Int ->
                ConsentStore.clear(
                    requireContext(),
                    ConsentStore.settingsFile()
                )
                applyStoredSettings()
                if (listener != null) listener!!.onResetConfirmed()
            }
            builder.show()
        }
    }

    private fun initViews(view: View, savedInstanceState: Bundle?) {
        closeButton = view.findViewById(R.id.btnClose)
        slidingRadio = view.findViewById(R.id.optSlidingPuzzle)
        jigsawRadio = view.findViewById(R.id.optJigsawPuzzle)
        piecesSeekBar = view.findViewById(R.id.seekPuzzlePieces)
        piecesText = view.findViewById(R.id.txtPuzzlePieces)
        numberRotateSwitch = view.findViewById(R.id.switchNumberRotate)
        timeSwitch = view.findViewById(R.id.switchTime)
        soundSwitch = view.findViewById(R.id.switchSound)
        resetButton = view.findViewById(R.id.btnReset)
        // Exactly four slots, matching the four star images; setStars depends on this size.
        starImageArray = arrayOfNulls(4)
        view.findViewById<ImageView>(R.id.img_star_1).apply {
            // Clicking star n sets progress n - 1, which runs the seek bar handler and updates the
            // pieces, label, store and stars.
            setOnClickListener { piecesSeekBar?.progress = 0 }
            this@GameConfig.starImageArray[0] = this
        }
        view.findViewById<ImageView>(R.id.img_star_2).apply {
            setOnClickListener { piecesSeekBar?.progress = 1 }
            this@GameConfig.starImageArray[1] = this
        }
        view.findViewById<ImageView>(R.id.img_star_3).apply {
            setOnClickListener { piecesSeekBar?.progress = 2 }
            this@GameConfig.starImageArray[2] = this
        }
        view.findViewById<ImageView>(R.id.img_star_4).apply {
            // The fourth star also needs the bonus switch state: rotate on for JIGSAW, numbers off
            // for SLIDE. It is set before the progress moves to 3, so when the seek bar handler
            // reaches updateStars it finds the 4-star combination already stored.
            setOnClickListener {
                numberRotateSwitch?.isChecked =
                    currentPuzzleType() == PuzzleType.JIGSAW
                piecesSeekBar?.progress = 3
            }
            this@GameConfig.starImageArray[3] = this
        }
    }

    /**
     * Pushes every stored value, or its default, into the views. It runs at creation and after a
     * reset. The casts throw ClassCastException if a stored value has a different type.
     */
    private fun applyStoredSettings() {
        if (currentPuzzleType() == PuzzleType.SLIDE) {
            slidingRadio?.isChecked = true
            numberRotateSwitch?.text = getString(R.string.numbers)
            if (numberRotateSwitch != null) {
                numberRotateSwitch!!.isChecked = ConsentStore.readValue(
                    requireContext(),
                    ConsentStore.settingsFile(),
                    ConsentStore.numbersKey(),
                    DEFAULT_NUMBERS
                ) as Boolean
            }
        }
        if (currentPuzzleType() == PuzzleType.JIGSAW) {
            jigsawRadio?.isChecked = true
            numberRotateSwitch?.text = getString(R.string.rotate)
            if (numberRotateSwitch != null) {
                numberRotateSwitch!!.isChecked = ConsentStore.readValue(
                    requireContext(),
                    ConsentStore.settingsFile(),
                    ConsentStore.rotateKey(),
                    DEFAULT_ROTATE
                ) as Boolean
            }
        }
        // The max is set before the progress, so the stored piece count maps into the 0 to 3
        // range, for example 5 pieces gives progress 2.
        piecesSeekBar?.max = MAX_PIECES - MIN_PIECES
        piecesCount = ConsentStore.readValue(
            requireContext(),
            ConsentStore.settingsFile(),
            ConsentStore.piecesKey(),
            MIN_PIECES
        ) as Int
        piecesSeekBar?.progress = piecesCount - MIN_PIECES
        piecesText?.text =
            String.format(resources.configuration.locale, "%d", piecesCount * piecesCount)
        // Timer and sound default to on when nothing is stored.
        timeSwitch?.isChecked =
            ConsentStore.readValue(requireContext(), ConsentStore.settingsFile(), ConsentStore.timeKey(), true) as Boolean
        soundSwitch?.isChecked =
            ConsentStore.readValue(requireContext(), ConsentStore.settingsFile(), ConsentStore.soundKey(), true) as Boolean
        updateStars()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The inflated view is not attached to the container here; the fragment manager attaches
        // it.
        val rootView: View = inflater.inflate(R.layout.settings_fragment, container, false)
        initViews(rootView, savedInstanceState)
        applyStoredSettings()
        setUpListeners()
        return rootView
    }

    /**
     * Pass 0 to 4; the callers here pass only 1 to 4, and a value above the array size would index
     * past its end. It clears the stars from count upward, fills those below it, and saves the
     * count under starsKey.
     */
    private fun setStars(count: Int) {
        for (i in count until starImageArray.size) {
            starImageArray[i]?.setImageResource(R.drawable.ic_star_border_24dp)
        }
        for (i in 0 until count) {
            starImageArray[i]?.setImageResource(R.drawable.ic_star_filled_24dp)
        }
        ConsentStore.writeValue(
            requireContext(),
            ConsentStore.settingsFile(),
            ConsentStore.starsKey(),
            count
        )
    }

    private fun updateStars() {
        // assuming Puzzle of 9 is 1 star etc
        when (piecesCount) {
            // Pieces outside 3 to 6 match no branch, so the stars and the stored star count stay
            // as they were.
            THREE_PIECES -> {
                setStars(ONE_STAR)
            }

            FOUR_PIECES -> {
                setStars(2)
            }

            5 -> {
                setStars(3)
            }

            // Six pieces give 3 stars, or 4 with the bonus setting: numbers off for SLIDE, or
            // rotate on for any other type.
            MAX_PIECES -> {
                if (currentPuzzleType() == PuzzleType.SLIDE) {
                    val isChecked = ConsentStore.readValue(
                        requireContext(),
                        ConsentStore.settingsFile(), ConsentStore.numbersKey(), DEFAULT_NUMBERS
                    ) as Boolean
                    if (!isChecked) {
                        setStars(4)
                    } else {
                        setStars(3)
                    }
                } else {
                    val isChecked =
                        ConsentStore.readValue(
                            requireContext(),
                            ConsentStore.settingsFile(),
                            ConsentStore.rotateKey(),
                            DEFAULT_ROTATE
                        ) as Boolean
                    if (isChecked) {
                        setStars(4)
                    } else {
                        setStars(3)
                    }
                }
            }
        }
    }

    /**
     * Falls back to the default when the stored value is null. valueOf throws
     * IllegalArgumentException if the stored string matches no enum name.
     */
    private fun currentPuzzleType(): PuzzleType {
        return PuzzleType.valueOf(
            (ConsentStore.readValue(
                requireContext(), ConsentStore.settingsFile(),
                ConsentStore.puzzleTypeKey(), DEFAULT_PUZZLE_TYPE.toString()
            ) ?: DEFAULT_PUZZLE_TYPE.toString()) as String
        )
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The listener is the host context itself, so any context that does not implement
        // SettingsListener fails at attach time.
        if (context is SettingsListener) {
            listener = context
        } else {
            throw ClassCastException(context.toString() + "Context must be SettingsListener")
        }
    }

    /**
     * Exposes the piece, star, timer, snap and type defaults to other code through getters; the
     * constants themselves stay private.
     */
    companion object {
        private const val TAG = "SettingsFragment"

        private const val ONE_STAR = 1

        /**
         * Along with MAX_PIECES, this sets the seek bar range and the offset between progress and
         * pieces per side.
         */
        private const val MIN_PIECES = 3 // puzzle 9
        private const val THREE_PIECES = 3 // puzzle 9
        private const val FOUR_PIECES = 4 // puzzle 16
        private const val SEVEN_PIECES = 7 // puzzle 49
        private const val MAX_PIECES = 6 // puzzle 36

        /**
         * One star is the default, matching the minimum of 3 pieces per side.
         */
        private const val DEFAULT_STAR = ONE_STAR
        private const val MAX_STAR = 3 // a fourth star is the bonus at MAX_PIECES
        private const val DEFAULT_SHOW_TIMER = true
        private const val SNAP_DISTANCE = 20 // dp
        private val DEFAULT_PUZZLE_TYPE = PuzzleType.JIGSAW
        /**
         * With rotate off by default, a jigsaw at 6 pieces shows 3 stars until rotation is turned
         * on.
         */
        private const val DEFAULT_ROTATE = false
        /**
         * With numbers on by default, a sliding puzzle at 6 pieces shows 3 stars until numbers are
         * turned off.
         */
        private const val DEFAULT_NUMBERS = true

        /**
         * Other classes can read these bounds and defaults here, without storing copies that could
         * drift from the values this fragment applies.
         */
        fun minPieces(): Int {
            return MIN_PIECES
        }

        fun maxPieces(): Int {
            return MAX_PIECES
        }

        fun defaultStar(): Int {
            return DEFAULT_STAR
        }

        fun maxStar(): Int {
            return MAX_STAR
        }

        fun defaultShowTimer(): Boolean {
            return DEFAULT_SHOW_TIMER
        }

        fun defaultSnapDistance(): Int {
            return SNAP_DISTANCE
        }

        fun defaultPuzzleType(): PuzzleType {
            return DEFAULT_PUZZLE_TYPE
        }

        fun threePieces(): Int {
            return THREE_PIECES
        }

        fun sevenPieces(): Int {
            return SEVEN_PIECES
        }

        fun fourPieces(): Int {
            return FOUR_PIECES
        }

        fun oneStar(): Int {
            return ONE_STAR
        }

        fun defaultRotate(): Boolean {
            return DEFAULT_ROTATE
        }

        fun defaultNumbers(): Boolean {
            return DEFAULT_NUMBERS
        }
    }
}
