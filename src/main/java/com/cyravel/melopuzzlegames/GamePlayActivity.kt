/*
 * Holds the whole play loop for one puzzle. onCreate restores or receives the PuzzleSettings,
 * decodes its image and loads sounds. setupPuzzle then builds either the slide board through
 * PuzzleView or, after a posted delay, the jigsaw board, cutting the helper image into shaped
 * pieces that each start in their own PuzzleGroup listed by the pieces adapter. Dragged groups are
 * joined to neighbours and fixed in place by checkPieceConnections, and both that check and the
 * slide touch handler call showCompletionAnimation, which stops the timer, stores a best time and
 * opens GameOver. Elapsed time lives in elapsedTime and the Chronometer base and is converted
 * between them at each pause, dialog and settings toggle, while settings callbacks only set
 * needsReload so that the board is rebuilt when the panel closes.
 */
package com.cyravel.melopuzzlegames

import app.adapters.PiecesListAdapter
import android.animation.Animator
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.media.SoundPool
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.Chronometer
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ToggleButton
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.cyravel.bestdogpuzzlegamesfree.R
import com.cyravel.melopuzzlegames.PuzzlePieceView.BumpType
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.drag.ConsentStore
import app.drag.PiecesListDragListener
import app.drag.PuzzleCategory
import app.drag.PuzzleType
import databinding.GamePlayBinding
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Random
import kotlin.math.abs

/**
 * Runs one puzzle in either slide or jigsaw mode, chosen from the stored puzzle type. It also
 * receives the settings menu's callbacks through GameConfig.SettingsListener.
 */
class GamePlayActivity : AppCompatActivity(), GameConfig.SettingsListener {

    companion object {
        private const val TAG = "GamePlayActivity"
        /**
         * Bundle key for settingsOpen, read back in onCreate to set the settings toggle before its
         * listener is attached.
         */
        private const val STATE_OF_FRAGMENT = "state_of_fragment"
    }

    // Snaps the scrolled item to the start on both axes.
    class SnapToStartScroller(activity: GamePlayActivity) :
        LinearSmoothScroller(activity) {
        override fun getVerticalSnapPreference(): Int = SNAP_TO_START

        override fun getHorizontalSnapPreference(): Int = SNAP_TO_START
    }

    /**
     * Keeps settingsButton disabled during its 400 ms rotation, so the panel cannot be toggled
     * again mid-animation.
     */
    class ViewEnableListener(private val activity: GamePlayActivity) :
        Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {
            activity.settingsButton.isEnabled = false
        }

        override fun onAnimationEnd(animation: Animation) {
            activity.settingsButton.isEnabled = true
        }

        override fun onAnimationRepeat(animation: Animation) {}
    }

    class ButtonEnableListener(private val activity: GamePlayActivity) :
        Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {
            // rotateButton likewise ignores taps until the animation ends.
            activity.binding.rotateButton.isEnabled = false
        }

        override fun onAnimationEnd(animation: Animation) {
            activity.binding.rotateButton.isEnabled = true
        }

        override fun onAnimationRepeat(animation: Animation) {}
    }

    // --- UI references ---
    private lateinit var binding: GamePlayBinding

    /**
     * Container shown in jigsaw mode and set to GONE in slide mode; setupPuzzle dereferences it
     * with !!.
     */
    private var jigsawLayout: ViewGroup? = null
    private lateinit var slidePuzzleView: PuzzleView
    private lateinit var timerView: Chronometer
    private lateinit var btnShowImage: ImageButton
    private lateinit var helperImage: ImageView

    /**
     * Public so ViewEnableListener can reach it. Its checked state also serves as the
     * settings-open flag: both touch listeners ignore input while it is checked, and the timer
     * code holds the clock.
     */
    lateinit var settingsButton: ToggleButton
    /**
     * Mirrors whether the panel fragment has been added; saved to the bundle and checked first in
     * onBackPressed.
     */
    private var settingsOpen = false

    /**
     * Replaced by a new GameConfig on each open, and looked up again by id after recreation.
     */
    private var settingsFragment: GameConfig? = null
    private var fullImageDialog: Dialog? = null

    // --- Puzzle state ---
    lateinit var puzzleItem: PuzzleSettings
    private var puzzleTheme: PuzzleCategory? = null
    private var puzzleBitmap: Bitmap? = null

    /**
     * Slide arrangement read from the bundle. setupPuzzle passes it to initPuzzle once and then
     * clears it, and while it is non-null resetPuzzleState keeps the restored elapsedTime instead
     * of zeroing it.
     */
    private var savedTiles: Array<TileGrid?>? = null
    /**
     * Blank tile position paired with savedTiles; 1 is the value used whenever nothing was saved.
     */
    private var savedBlankLocation: Int = 1

    /**
     * Row-major: position n holds the piece with idNo n (row * gridSize + col).
     * checkPieceConnections relies on this to find neighbours at idNo ± 1 and idNo ± gridSize.
     * Stays null until the first jigsaw build.
     */
    private var allPuzzlePieces: ArrayList<PuzzlePieceView>? = null
    /**
     * Replaced by a fresh list in loadJigsawPieces before each jigsaw build; it holds one group
     * per piece, in piece order.
     */
    private lateinit var allPuzzleGroups: ArrayList<PuzzleGroup>

    // UI / game flags
    private var isLoading = false
    /**
     * Set by the settings callbacks and consumed once in onSettingsDismissed, which rebuilds the
     * board.
     */
    private var needsReload = false
    private var timerVisible = false
    private var animationsEnabled = false
    /**
     * Milliseconds on the clock. The Chronometer shows it by keeping base = elapsedRealtime() -
     * elapsedTime; for example, 65000 ms puts the base 65 s in the past and the display reads
     * 01:05.
     */
    private var elapsedTime: Long = 0

    /**
     * Values for btnShowImage.tag, cycled hidden → showingSlide → showingFull → hidden in jigsaw
     * mode. Both showing states make the helper image visible; they differ only in the icon and in
     * hideHelperImage, which closes only showingSlide.
     */
    private val showingSlideState = 1
    private val showingFullState = 2
    private var hiddenState = 0

    // --- Sound ---
    private lateinit var soundPool: SoundPool
    /**
     * SoundPool ids returned by load(), played through AppHelper.playSound.
     */
    private var slideClickSoundId = 0
    private var jigsawClickSoundId = 0
    private var jigsawRotateSoundId = 0
    private var starSoundId = 0

    /**
     * One listener is shared by every group, so its fields hold the state of the most recent
     * ACTION_DOWN on any group.
     */
    private lateinit var puzzleGroupTouchListener: View.OnTouchListener

    private lateinit var smoothScroller: RecyclerView.SmoothScroller
    private lateinit var piecesListAdapter: PiecesListAdapter

    /**
     * Every rebuild restarts the timer from zero, except the first after a restore with saved
     * slide tiles, which goes on from the saved time, and puts the helper-image button back to its
     * hidden state. Timer visibility is read from timeKey, the preference the settings' timer
     * switch writes.
     */
    private fun resetPuzzleState() {
        if (savedTiles == null) elapsedTime = 0L
        timerView.base = SystemClock.elapsedRealtime() - elapsedTime
        timerView.start()

        btnShowImage.tag = hiddenState
        btnShowImage.setImageDrawable(
            ContextCompat.getDrawable(this, R.drawable.outline_visibility_24_0)
        )
        helperImage.visibility = View.INVISIBLE

        val showTimer = ConsentStore.readValue(this, ConsentStore.settingsFile(), ConsentStore.timeKey(), true) as Boolean
        timerView.visibility = if (showTimer) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Read on every call, so a type chosen in settings shows up here at once, even before the
     * board is rebuilt. valueOf throws IllegalArgumentException if the stored name matches no
     * PuzzleType.
     */
    private fun getPuzzleType(): PuzzleType {

        val puzzleTypeName = ConsentStore.readValue(this, ConsentStore.settingsFile(), ConsentStore.puzzleTypeKey(), GameConfig.defaultPuzzleType().toString()) as String

        return PuzzleType.valueOf(puzzleTypeName)

    }


    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Order matters here. The puzzle must be known before its bitmap is decoded, and the
        // helper image must hold that bitmap before setupPuzzle runs, because splitImageIntoPieces
        // cuts the jigsaw pieces from the helper view's drawable.
        binding = GamePlayBinding.inflate(layoutInflater)
        setContentView(binding.root)
        BaseApplication.loadInterstitial(this)


        // Restore data if present
        if (savedInstanceState != null) {
            // The restored list replaces BaseApplication.puzzles before the fallback below indexes
            // into it.
            savedInstanceState.getParcelableArrayList<PuzzleSettings>("PuzzleArrayList")?.let {
                BaseApplication.puzzles = it
            }
            // The fallback uses the stored category ordinal as a list position, defaulting to
            // CATEGORY1's ordinal.
            puzzleItem =
                savedInstanceState.getParcelable(PuzzleSettings.defaults.defaultName)
                    ?: BaseApplication.puzzles[ConsentStore.readValue(this, ConsentStore.settingsFile(), ConsentStore.categoryKey(), PuzzleCategory.CATEGORY1.ordinal) as Int]

            // getLong returns 0 when the key is missing, so the clock then starts from zero.
            elapsedTime = savedInstanceState.getLong("time")

            // Restore slide state
            val saved = savedInstanceState.getParcelableArray(
                TileGrid.keys.tilesKey
            )
            // When no array was saved, the slide board starts without a saved arrangement. Any
            // saved element that is not a TileGrid becomes null through as?.
            if (saved != null) {
                savedTiles = arrayOfNulls(saved.size)
                for (idx in saved.indices) {
                    savedTiles!![idx] = saved[idx] as? TileGrid
                }
                savedBlankLocation = savedInstanceState.getInt("blank_first")
            } else {
                savedTiles = null
                savedBlankLocation = 1
            }

            // After recreation the fragment manager brings the panel back by itself, so it is
            // looked up by id rather than created again.
            settingsOpen = savedInstanceState.getBoolean(STATE_OF_FRAGMENT)
            settingsFragment = supportFragmentManager.findFragmentById(
                R.id.fragment_settings
            ) as GameConfig?
        } else {
            puzzleItem = intent.getParcelableExtra(PuzzleSettings.defaults.defaultName)
                ?: BaseApplication.puzzles[ConsentStore.readValue(this, ConsentStore.settingsFile(), ConsentStore.categoryKey(), PuzzleCategory.CATEGORY1.ordinal) as Int]
            savedTiles = null
            savedBlankLocation = 1
        }



        // Theme + base bitmap
        puzzleTheme = puzzleItem.category
        // The same bitmap becomes the helper image, and the jigsaw pieces are cut from a scaled
        // copy of it.
        puzzleBitmap = BitmapFactory.decodeResource(
            resources,
            puzzleItem.imageResId
        )

        // Sound
        soundPool = SoundPool(2, AudioManager.STREAM_MUSIC, 0)
        slideClickSoundId =
            soundPool.load(this, R.raw.slide_click, 0)
        jigsawClickSoundId =
            soundPool.load(this, R.raw.jigsaw_click, 0)
        jigsawRotateSoundId =
            soundPool.load(this, R.raw.jigsaw_rotate, 0)
        starSoundId = soundPool.load(
            this,
            R.raw.star,
            0
        )

        // Views
        helperImage = findViewById(R.id.helper_image)
        jigsawLayout = findViewById(R.id.main_jigsaw_puzzle_layout)
        slidePuzzleView = findViewById(R.id.slide_puzzle_view)
        timerView = findViewById(R.id.timer_view)
        btnShowImage = findViewById(R.id.btn_show_image)
        settingsButton = findViewById(R.id.btn_settings)

        // Applied before setupListeners attaches the change listener, so restoring the checked
        // state does not open a second panel or touch the clock.
        settingsButton.isChecked = settingsOpen
        setupListeners()

        timerVisible = ConsentStore.readValue(this, ConsentStore.settingsFile(), ConsentStore.timeKey(), GameConfig.defaultShowTimer()) as Boolean
        animationsEnabled = ConsentStore.readValue(this, ConsentStore.settingsFile(), ConsentStore.animationsKey(), true) as Boolean

        // Show original image as helper
        helperImage.setImageBitmap(puzzleBitmap)

        // Build initial puzzle for current type
        setupPuzzle()
    }

    /**
     * Frees the SoundPool; none of the sound ids can be played after this.
     */
    override fun onDestroy() {
        super.onDestroy()


        soundPool.release()

    }


    override fun onPause() {
        super.onPause()

        // Once the puzzle is solved, elapsedTime already holds the final time from
        // pauseTimerAndSave, and open settings saved it when they stopped the timer, so it is not
        // recomputed here.
        val completed = isPuzzleSolved()
        val settingsOpened = settingsButton.isChecked

        if (!completed && !settingsOpened) {
            val systemTime = SystemClock.elapsedRealtime()
            // Example: with base 1000 and now 61000, elapsedTime becomes 60000 ms.
            elapsedTime = systemTime - timerView.base
        }

        // we dont want to pause the time if user clicks settings
        if (!settingsOpened) timerView.stop()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        Log.d(TAG, "onRestoreInstanceState: Variables are restored")
    }

    /**
     * The clock is restarted when settings are closed, and the base is then rebuilt from
     * elapsedTime so the display continues from the stored time.
     */
    override fun onResume() {
        super.onResume()


        if (!settingsButton.isChecked) {
            // If back button touched from settings then don't start timer
            startTimer()
        }

        slidePuzzleView.refreshTiles()
        // always restore timer
        timerView.base = SystemClock.elapsedRealtime() - elapsedTime

        if (!isPuzzleSolved() && !settingsButton.isChecked) {
            timerView.start()
        }
    }

    /**
     * Writes everything onCreate reads back: the time, the settings flag, the current puzzle, the
     * shared list, and the slide tiles with their blank position.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        Log.d(TAG, "onSaveInstanceState: ")
        outState.putLong("time", elapsedTime)

        outState.putBoolean(STATE_OF_FRAGMENT, settingsOpen)

        // store the current puzzle
        outState.putParcelable(
            PuzzleSettings.defaults.defaultName,
            puzzleItem
        )
        outState.putParcelableArrayList(
            "PuzzleArrayList",
            BaseApplication.puzzles
        )

        // A null mTiles is stored as null, and the next onCreate then starts the slide board
        // without a saved arrangement.
        outState.putParcelableArray(
            TileGrid.keys.tilesKey,
            slidePuzzleView.mTiles
        )
        outState.putInt("blank_first", slidePuzzleView.mBlankLocation)

        super.onSaveInstanceState(outState)
    }

    // -------------------------------------------------------------------------
    // UI setup
    // -------------------------------------------------------------------------

    @SuppressLint("ClickableViewAccessibility")
    private fun setupListeners() {
        // Rotate button
        binding.rotateButton.setOnClickListener { v: View? ->
            val rotate =
                RotateAnimation(
                    0f,
                    -360f,
                    Animation.RELATIVE_TO_SELF,
                    0.5f,
                    Animation.RELATIVE_TO_SELF,
                    0.5f
                )
            // A 400 ms spin; ButtonEnableListener keeps the button disabled until it ends.
            rotate.duration = 400
            rotate.repeatCount = 0
            rotate.setAnimationListener(ButtonEnableListener(this))
            binding.rotateButton.startAnimation(rotate)

            // While a jigsaw build is still pending, taps only spin the button and do not start a
            // second build.
            if (!isLoading) {
                setupPuzzle() // new shuffle / new index depending on type
            }
        }



        slidePuzzleView.setOnTouchListener { _: View?, event: MotionEvent ->

            if (slidePuzzleView.isWon() || settingsButton.isChecked) {
                // Don't check for click motion when won
                false
            } else when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    slidePuzzleView.onTouchDown(event.x, event.y)
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    slidePuzzleView.onTouchMove(event.x, event.y)
                    true
                }

                MotionEvent.ACTION_UP -> {
                    // onTouchUp returning true plays the slide click.
                    if (slidePuzzleView.onTouchUp(event.x, event.y)) {
                        AppHelper.playSound(soundPool, slideClickSoundId, this)
                    }

                    // Checked after every release. showCompletionAnimation does nothing until
                    // isPuzzleSolved is true, and once the view reports a win this listener stops
                    // handling touches, so this path fires it only once.
                    showCompletionAnimation()
                    true
                }

                else -> false
            }
        }

        // Checked means open: the icon turns 180°, the panel is added, and the clock stops with
        // its time saved. Unchecked reverses all three and restarts the clock from elapsedTime.
        // onSettingsDismissed sets isChecked to false again, but that does not re-enter here,
        // because the state does not change.
        settingsButton.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            val settingsRotate: Animation = if (isChecked) {
                RotateAnimation(
                    0f,
                    180f,
                    Animation.RELATIVE_TO_SELF,
                    0.5f,
                    Animation.RELATIVE_TO_SELF,
                    0.5f
                )
            } else {
                RotateAnimation(
                    0f,
                    -180f,
                    Animation.RELATIVE_TO_SELF,
                    0.5f,
                    Animation.RELATIVE_TO_SELF,
                    0.5f
                )
            }
            settingsRotate.duration = 400
            settingsRotate.repeatCount = 0
            settingsRotate.setAnimationListener(ViewEnableListener(this))
            settingsButton.startAnimation(settingsRotate)

            if (isChecked) openSettingsFragment() else closeSettings()

            if (isChecked) saveElapsedTime() else startTimer()
        }

        // Slide mode always opens the full-image dialog; jigsaw mode cycles the helper overlay
        // through the three tag states.
        btnShowImage.setOnClickListener { v: View? ->
            if (getPuzzleType() === PuzzleType.SLIDE) {
                showFullImageDialog()
            } else {
                // The tag is an Int set by resetPuzzleState, which setupPuzzle runs during
                // onCreate, so the cast holds by the first tap.
                val tag: Int = btnShowImage.tag as Int
                if (tag == hiddenState) {
                    btnShowImage.tag = showingSlideState
                    btnShowImage.setImageDrawable(
                        ContextCompat.getDrawable(
                            this,
                            R.drawable.outline_visibility_24_1
                        )
                    )
                    helperImage.visibility = View.VISIBLE
                } else if (tag == showingSlideState) {
                    btnShowImage.tag = showingFullState
                    btnShowImage.setImageDrawable(
                        ContextCompat.getDrawable(
                            this,
                            R.drawable.outline_visibility_24_2
                        )
                    )
                    helperImage.visibility = View.VISIBLE
                } else if (tag == showingFullState) {
                    btnShowImage.tag = hiddenState
                    btnShowImage.setImageDrawable(
                        ContextCompat.getDrawable(
                            this,
                            R.drawable.outline_visibility_24_0
                        )
                    )
                    helperImage.visibility = View.INVISIBLE
                }
            }
        }

        // Scroll buttons for the piece list
        binding.scrollBackward.setOnClickListener { btn: View? ->
            binding.piecesList.post {
                if ((binding.piecesList.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() != 0) {
                    val currentLastVisible =
                        (binding.piecesList.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                    val positionsToScroll =
                        currentLastVisible - (binding.piecesList.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
                    Log.d("SCROLL", "positions to scroll : $positionsToScroll")

                    if ((binding.piecesList.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition() - positionsToScroll >= 0) {
                        smoothScroller.targetPosition =
                            (binding.piecesList.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition() - positionsToScroll
                    } else {
                        smoothScroller.targetPosition = 0
                    }
                    (binding.piecesList.layoutManager as LinearLayoutManager).startSmoothScroll(
                        smoothScroller
                    )
                }
            }
        }

        // Pages forward by snapping the last partly visible item to the start. Nothing happens
        // once the final item is fully visible, or when no item is visible and the position is -1.
        binding.scrollForward.setOnClickListener { btn: View? ->
            binding.piecesList.post {
                if ((binding.piecesList.layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition() != binding.piecesList.adapter!!.itemCount - 1) {
                    smoothScroller.targetPosition =
                        (binding.piecesList.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                    if (smoothScroller.targetPosition != -1) {
                        (binding.piecesList.layoutManager as LinearLayoutManager).startSmoothScroll(
                            smoothScroller
                        )
                    }
                }
            }
        }

        // Drags jigsaw groups; a short tap rotates the group when rotation is enabled
        puzzleGroupTouchListener = object : View.OnTouchListener {
            private var xDelta = 0f
            private var yDelta = 0f
            private var startLeft = 0
            private var startTop = 0
            private var touchStartTime = 0L
            private var touchSlop = 0
            // The longest press, in ms, that can still count as a tap.
            private val maxClickDuration = 200

            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                if (settingsButton.isChecked) {
                    return false
                }
                val rawX = motionEvent.rawX
                val rawY = motionEvent.rawY
                // Movement smaller than the system touch slop counts as no movement for tap
                // detection.
                touchSlop = ViewConfiguration.get(view.context).scaledTouchSlop
                // Snap distance in pixels, shared by the neighbour joins and the final placement
                // check.
                val snapThreshold = AppHelper.dpToPx(GameConfig.defaultSnapDistance()).toDouble()
                val activeGroup = view as PuzzleGroup
                // Groups fixed on the board (canMove false) still consume touches, so nothing
                // underneath reacts.
                if (!activeGroup.canMove) {
                    return true
                }
                hideHelperImage()
                val params = activeGroup.layoutParams as RelativeLayout.LayoutParams
                when (motionEvent.action and MotionEvent.ACTION_MASK) {
                    MotionEvent.ACTION_DOWN -> {
                        touchStartTime = Calendar.getInstance().timeInMillis
                        startLeft = params.leftMargin
                        startTop = params.topMargin
                        // The offset between finger and margins is kept for the whole drag: rawX
                        // 300 with leftMargin 120 gives xDelta 180, so moving the finger to 350
                        // sets leftMargin to 170.
                        xDelta = rawX - startLeft
                        yDelta = rawY - startTop
                        // Draws the dragged group above the other groups.
                        activeGroup.bringToFront()
                    }

                    MotionEvent.ACTION_UP -> {
                        val touchDuration = Calendar.getInstance().timeInMillis - touchStartTime
                        var isClick = false
                        // A tap is a margin change smaller than touchSlop on both axes within 200
                        // ms; it rotates the group only when rotation is enabled in settings.
                        if (abs(params.leftMargin - startLeft) < touchSlop
                            && abs(params.topMargin - startTop) < touchSlop
                            && touchDuration < maxClickDuration
                        ) {
                            if (ConsentStore.readValue(this@GamePlayActivity, ConsentStore.settingsFile(), ConsentStore.rotateKey(), GameConfig.defaultRotate()) as Boolean) {
                                isClick = true
                            }
                        }
                        if (isClick) {
                            activeGroup.rotate()
                            AppHelper.playSound(soundPool, jigsawRotateSoundId, this@GamePlayActivity)
                        }
                        // Posted so that updateVirtualBounds, correctPosition and the connection check run
                        // after the layout pass, when left/top reflect the last MOVE.
                        view.post {
                            activeGroup.updateVirtualBounds()
                            // The puzzle's orientation must be non-null here, or !! throws.
                            activeGroup.correctPosition(puzzleItem.orientation!!)
                            Log.d(TAG, "Left margin " + params.leftMargin + " top margin->" + params.topMargin)
                            checkPieceConnections(activeGroup, snapThreshold, params)
                        }
                    }

                    MotionEvent.ACTION_MOVE -> {
                        params.leftMargin = (rawX - xDelta).toInt()
                        params.topMargin = (rawY - yDelta).toInt()
                        // Large negative right and bottom margins keep RelativeLayout from
                        // narrowing the wrap-content group as its left or top margin pushes it
                        // toward the far edges.
                        params.bottomMargin = -1000
                        params.rightMargin = -1000
                        view.layoutParams = params
                    }
                }
                // Returns true for every action so the group keeps receiving the rest of the
                // gesture.
                return true
            }
        }
    }

    /**
     * Jigsaw: solved when every piece is placed. A null list before the first build counts as
     * unsolved, while an empty list counts as solved. Slide: the tiles must exist and
     * PuzzleView.isSolved() must return true.
     */
    private fun isPuzzleSolved(): Boolean {
        val type = getPuzzleType()
        return if (type === PuzzleType.JIGSAW) {
            val pieces = allPuzzlePieces ?: return false
            var allPlaced = true
            for (piece in pieces) {
                if (!piece.isPlaced) {
                    allPlaced = false
                    break
                }
            }
            allPlaced
        } else {
            slidePuzzleView.mTiles != null && slidePuzzleView.isSolved()
        }
    }

    /**
     * Removes the panel only if it is attached, then runs onSettingsDismissed, which rebuilds the
     * board if a setting changed; settingsOpen is cleared either way.
     */
    private fun closeSettings() {
        val fragmentManager = supportFragmentManager
        val fragById = fragmentManager.findFragmentById(R.id.fragment_settings) as GameConfig?
        if (fragById != null) {
            fragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.slide_in_from_left,
                    R.anim.slide_out_to_left
                )
                .remove(fragById)
                .commit()
            onSettingsDismissed()
        }
        settingsOpen = false
    }

    /**
     * bringToFront lifts the container above the puzzle views. commitAllowingStateLoss lets the
     * transaction go through even after the state has been saved, where commit would throw.
     */
    private fun openSettingsFragment() {
        settingsFragment = GameConfig()
        findViewById<View>(R.id.fragment_settings).bringToFront()
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.slide_in_from_left,
                R.anim.slide_out_to_left
            )
            .add(R.id.fragment_settings, settingsFragment!!)
            .addToBackStack(null)
            .commitAllowingStateLoss()
        settingsOpen = true
    }

    /**
     * needsReload is consumed only here and is cleared before setupPuzzle runs, so one close gives
     * at most one rebuild.
     */
    fun onSettingsDismissed() {
        settingsButton.isChecked = false
        if (needsReload) {
            needsReload = false
            setupPuzzle()
        }
    }

    /**
     * pauseTimerAndSave must run before saveBestTime, which stores elapsedTime. A star setting of
     * 1 to 4 picks the animation file, and any other value leaves starsView's current animation.
     * GameOver opens when the animation ends, not when it starts.
     */
    private fun showCompletionAnimation() {
        if (isPuzzleSolved()) {

            pauseTimerAndSave()
            saveBestTime()
            binding.starsView.bringToFront()
            val starLevel = ConsentStore.readValue(this, ConsentStore.settingsFile(), ConsentStore.starsKey(), GameConfig.defaultStar()) as Int
            when (starLevel) {
                1 -> binding.starsView.setAnimation("one_star_animation.json")
                2 -> binding.starsView.setAnimation("two_stars_animation.json")
                3 -> binding.starsView.setAnimation("three_stars_animation.json")
                4 -> binding.starsView.setAnimation("four_stars_animation.json")
            }

            binding.starsView.addAnimatorListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    AppHelper.playSound(soundPool, starSoundId, this@GamePlayActivity)
                }

                override fun onAnimationEnd(animation: Animator) {
                    openGameOverScreen()
                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationRepeat(animation:
                                               Animator) {

                }
            })
            binding.starsView.playAnimation()

        }
    }

    /**
     * puzzleItem carries the elapsedTime set by pauseTimerAndSave, which GameOver displays, and
     * the star setting goes along as LevelCompleted. finish() keeps back on GameOver from
     * returning to a solved board.
     */
    private fun openGameOverScreen() {
        val intent = Intent(applicationContext, GameOver::class.java)
            .putExtra(PuzzleSettings.defaults.defaultName, puzzleItem)
        val levelCompleted = ConsentStore.readValue(this, ConsentStore.settingsFile(), ConsentStore.starsKey(), GameConfig.defaultStar()) as Int
        startActivity(intent.putExtra("LevelCompleted", levelCompleted))
        finish()
    }

    /**
     * Best times are kept per category, puzzle index, type and star setting, and 0 means none is
     * stored yet. With a best of 90000 ms and a new time of 75000, 75000 is written; a slower time
     * leaves the record as it is. puzzleTheme must be non-null.
     */
    private fun saveBestTime(timeExceeded: Boolean = false) {
        val key = AppHelper.buildPuzzleKey(
            puzzleTheme!!,
            puzzleItem.index,
            getPuzzleType(),
            ConsentStore.readValue(this, ConsentStore.settingsFile(), ConsentStore.starsKey(), GameConfig.defaultStar()) as Int
        )
        val bestTime = ConsentStore.readValue(this, ConsentStore.puzzleFile(), key, 0L) as Long

        if (bestTime == 0L || elapsedTime < bestTime) {
            ConsentStore.writeValue(this, ConsentStore.puzzleFile(), key, elapsedTime)
        }
    }

override fun onBackPressed() {
    // With settings open, back only unchecks the toggle, whose listener closes the panel and
    // restarts the clock; the press is not counted toward ads.
    if (settingsOpen) {
        settingsButton.isChecked = false
        return
    }

    // Count this back press
    AppHelper.incrementCounter(this)

    // Ask whether an ad should be shown
    if (BaseApplication.shouldShow(this)) {
        // Show the interstitial and finish the activity once it is closed
        val ad: InterstitialAd? = BaseApplication.interstitialAd
        if (ad != null) {
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent()
                    // Called when the ad is dismissed
                    BaseApplication.interstitialAd = null
                    // callSuperOnBackPressed reaches the activity's default handling from inside
                    // the callback object, bypassing this override so the counter is not bumped
                    // twice.
                    callSuperOnBackPressed()
                    finish() // close the activity
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    super.onAdFailedToShowFullScreenContent(adError)
                    // Called if the ad failed to show for some reason
                    BaseApplication.interstitialAd = null
                    callSuperOnBackPressed()
                    finish()
                }
            }
            ad.show(this)
        }
    } else {
        // No ad to show -> normal back behavior
        super.onBackPressed()
        finish()
    }
}


    /**
     * Stops the clock while the dialog is up, unless settings have already stopped it; the close
     * button restarts it under the same condition. Touches outside the dialog do not close it.
     */
    private fun showFullImageDialog() {
        if (!settingsButton.isChecked) {
            saveElapsedTime()
        }

        fullImageDialog = Dialog(this, R.style.SlideImageHelperStyle)
        fullImageDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        fullImageDialog!!.window!!.setGravity(Gravity.CENTER_HORIZONTAL)
        fullImageDialog!!.setContentView(R.layout.full_image_dialog)
        fullImageDialog!!.setCanceledOnTouchOutside(false)

        val imageView: ImageView = fullImageDialog!!.findViewById(R.id.iVFullImage)
        // The frame shape follows the puzzle orientation: 4:3 for LANDSCAPE, 3:4 otherwise.
        if (puzzleItem.orientation == PuzzleSettings.Orientation.LANDSCAPE) {
            val constraintLayoutParams =
                imageView.layoutParams as ConstraintLayout.LayoutParams
            constraintLayoutParams.dimensionRatio = "4:3"
        } else {
            val constraintLayoutParams =
                imageView.layoutParams as ConstraintLayout.LayoutParams
            constraintLayoutParams.dimensionRatio = "3:4"
        }

        fullImageDialog!!.findViewById<View>(R.id.bFullScreenClose).setOnClickListener { v: View? ->
            fullImageDialog!!.dismiss()
            if (!settingsButton.isChecked) startTimer()
        }

        // Shows slidePuzzleView.currentImage rather than puzzleBitmap.
        imageView.setImageBitmap(slidePuzzleView.currentImage)


        fullImageDialog!!.show()
    }

    /**
     * Called on each touch of a movable group. Only the showingSlide state is closed, so
     * showingFull keeps the helper visible while dragging.
     */
    fun hideHelperImage() {
        if ((btnShowImage.tag as Int) == showingSlideState) {
            btnShowImage.tag = hiddenState
            helperImage.visibility = View.INVISIBLE
            btnShowImage.setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.outline_visibility_24_0)
            )
        }
    }

    /**
     * Only changes visibility; the clock keeps running either way.
     */
    override fun onTimeChanged(enabled: Boolean) {
        if (enabled) {
            timerView.visibility = View.VISIBLE
        } else {
            timerView.visibility = View.INVISIBLE
        }
    }

    override fun onSoundChanged(enabled: Boolean) {

    }

    // -------------------------------------------------------------------------
    // Listener from GameConfig (settings menu)
    // -------------------------------------------------------------------------

    override fun onPuzzleTypeChanged(newPuzzleType: PuzzleType) {
        // The new type is read from preferences when the board is rebuilt, so the argument is not
        // kept; the same holds for the handlers below.
        needsReload = true
    }

    override fun onRotateChanged(enabled: Boolean) {

        needsReload = true
    }

    override fun onNumbersChanged(enabled: Boolean) {

        needsReload = true
    }

    override fun onPiecesChanged(count: Int) {

        needsReload = true
    }

    /**
     * Acts on the slide view only; the jigsaw board is left as it is.
     */
    override fun onResetConfirmed() {
        resetSlide()
    }

    override fun onCloseClicked() {
        // Unchecking the toggle closes the panel through its listener, as a tap on it does.
        settingsButton.isChecked = false
    }

    private fun resetSlide() {
        slidePuzzleView.refreshTiles()
        slidePuzzleView.invalidate()
    }

    /**
     * Marks a rebuild, so closing the panel after it was opened re-creates the board even when no
     * setting changed.
     */
    fun onSettingsOpened() {
        needsReload = true
    }

    private fun callSuperOnBackPressed() {
        super.onBackPressed()
    }

    /**
     * Runs from the post in loadJigsawPieces, after helperImage has been laid out, which the image
     * bounds and target coordinates need. Each piece gets its own group, with ids following piece
     * order, and is added to the puzzle area as invisible; nothing in this method makes a group
     * visible.
     */
    private fun setupJigsawBoard(activity: GamePlayActivity) {

        activity.allPuzzlePieces = this.splitImageIntoPieces()
        var groupId = 0
        for (piece in activity.allPuzzlePieces!!) {
            val pg = PuzzleGroup(this, groupId++)
            pg.layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )

            // Add the puzzle piece to the group
            pg.addView(piece)
            pg.visibility = View.INVISIBLE

            activity.binding.puzzleArea.addView(pg)
            activity.allPuzzleGroups.add(pg)
            pg.setOnTouchListener(puzzleGroupTouchListener)
        }

        // Rotate each group randomly
        for (i in allPuzzleGroups.indices) {
            // With rotation enabled, each group gets 90, 180, 270 or 360 degrees. groupRotation =
            // (rotation / 90) % 4 then gives 1, 2, 3 or 0, so a 360° turn already counts as
            // unrotated for joining and placement.
            val rotate = ConsentStore.readValue(activity, ConsentStore.settingsFile(), ConsentStore.rotateKey(), GameConfig.defaultRotate()) as Boolean
            if (rotate) {
                val random = Random()
                val rotation = (random.nextInt(4) + 1) * 90.0f
                allPuzzleGroups[i].rotation = rotation
                allPuzzleGroups[i].groupRotation = ((rotation / 90) % 4).toInt()
            }
        }

        activity.smoothScroller = SnapToStartScroller(activity)
        // The list shows the groups in shuffled order, while allPuzzleGroups keeps piece order.
        val shuffledPieces = ArrayList(allPuzzleGroups)

        Collections.shuffle(shuffledPieces)
        val shadowView = activity.binding.shadowView
        activity.piecesListAdapter = PiecesListAdapter(
            activity, shuffledPieces, shadowView)
        activity.binding.piecesList
            .adapter = activity.piecesListAdapter

        activity.binding.piecesList.layoutManager =
            LinearLayoutManager(activity)

        activity.binding.piecesList.setOnDragListener(
             PiecesListDragListener()
        )

        activity.binding.puzzleArea.setOnDragListener(PuzzleDragListener(
                activity, allPuzzleGroups, piecesListAdapter, this.puzzleItem))

        // Ends the loading state set in setupPuzzle, so the rotate button can rebuild again.
        activity.isLoading = false

    }
    /**
     * Called from onCreate, the rotate button and onSettingsDismissed. Each call clears the puzzle
     * area's views and builds a fresh board of the stored type.
     */
    private fun setupPuzzle() {
        // Mark as loading
        isLoading = true
        // Restart the timer and hide the helper image
        resetPuzzleState()

        // Clear puzzle containers before rebuild
        binding.puzzleArea.removeAllViews()

        // The slide board is rebuilt synchronously and may resume a saved arrangement. savedTiles
        // is cleared at the end, so only the first build after a restore uses it.
        if (getPuzzleType() == PuzzleType.SLIDE) {
            jigsawLayout!!.visibility = View.GONE
            binding.slideArea.visibility = View.VISIBLE

            // The stored pieces value is used as the grid's side length; in jigsaw mode, 4 gives
            // 16 pieces.
            val gridSize = ConsentStore.readValue(this, ConsentStore.settingsFile(), ConsentStore.piecesKey(), GameConfig.minPieces()) as Int
            slidePuzzleView.initPuzzle(
                savedTiles,           // previous arrangement if any
                savedBlankLocation,
                timerView,
                puzzleItem,
                gridSize
            )

            isLoading = false
        }
        else if (getPuzzleType() == PuzzleType.JIGSAW) {
            // Show jigsaw area, hide slide
            jigsawLayout!!.visibility = View.VISIBLE
            binding.slideArea.visibility = View.GONE

            // Asynchronous: the board is built on a later post, and isLoading stays true until
            // then.
            loadJigsawPieces()



        }
        // After the first build, used or not, savedTiles are cleared so later rebuilds start fresh
        savedTiles = null
        savedBlankLocation = 1
    }

    /**
     * Posting to helperImage lets the build run after the pending layout pass, so
     * computeImageBounds can read the view's size and image matrix.
     */
    private fun loadJigsawPieces() {
        allPuzzleGroups = ArrayList()

        helperImage.post { setupJigsawBoard(this) }

    }

    /**
     * Freezes the clock at the exact elapsed time: after stop() the base is rebuilt from
     * elapsedTime so the display shows that value, which is also copied into puzzleItem for
     * GameOver.
     */
    private fun pauseTimerAndSave(): Long {
        val systemTime = SystemClock.elapsedRealtime()
        elapsedTime = systemTime - timerView.base
        timerView.stop()
        timerView.base = SystemClock.elapsedRealtime() - elapsedTime
        timerView.invalidate()
        puzzleItem.elapsedTime = elapsedTime

        return elapsedTime
    }

    /**
     * Continues from elapsedTime: a saved 42000 ms puts the base 42 s in the past.
     */
    private fun startTimer() {

        timerView.base = SystemClock.elapsedRealtime() - elapsedTime
        timerView.start()

    }
    /**
     * Stops the clock before sampling it, then records the time so startTimer can resume from it.
     */
    private fun saveElapsedTime() {

        timerView.stop()
        val systemTime = SystemClock.elapsedRealtime()
        elapsedTime = systemTime - timerView.base
    }

    // Returns the image bounds inside the view as [left, top, width, height]
    private fun computeImageBounds(view: ImageView): IntArray {
        val dimensions = IntArray(4)
        val matrixValues = FloatArray(9)
        view.imageMatrix.getValues(matrixValues)
        val scaleX = matrixValues[0]
        val scaleY = matrixValues[4]
        val drawable: Drawable = view.drawable
        val intrinsicWidth = drawable.intrinsicWidth
        val intrinsicHeight = drawable.intrinsicHeight
        val scaledWidth: Int
        val scaledHeight: Int
        if (scaleX > 0f && scaleY > 0f) {
            scaledWidth = Math.round(intrinsicWidth * scaleX)
            scaledHeight = Math.round(intrinsicHeight * scaleY)
        } else {
            scaledWidth = intrinsicWidth
            scaledHeight = intrinsicHeight
            FirebaseCrashlytics.getInstance().recordException(Exception("scaleX or scaleY <= 0"))
        }
        dimensions[2] = scaledWidth
        dimensions[3] = scaledHeight
        val width = view.width
        val height = view.height
        val top: Int
        val left: Int
        if (width != 0 && height != 0) {
            top = (height - scaledHeight) / 2
            left = (width - scaledWidth) / 2
        } else {
            top = 0
            left = 0
        }
        dimensions[0] = left
        dimensions[1] = top
        return dimensions
    }

    // Moves the view to the bottom of its parent's drawing order
    private fun sendViewToBack(view: View) {
        // Removing the view and re-adding it at index 0 makes it draw first, beneath the parent's
        // other children.
        val parent = view.parent as ViewGroup?
        if (parent != null) {
            parent.removeView(view)
            parent.addView(view, 0)
        }
    }

    /**
     * Tries to join the released group to one neighbouring piece, then checks whether the whole
     * group now sits on its solved position. Positions are group.left + piece.left in the puzzle
     * area's coordinates. They are only current after layout, which is why the caller posts this
     * call. A neighbour still in the pieces list (its group hidden) is not joined.
     */
    fun checkPieceConnections(
        activeGroup: PuzzleGroup, snapThreshold: Double,
        activeGroupParams: RelativeLayout.LayoutParams
    ) {
        for (pieceView in activeGroup.getGrouppedPieces()) {
            // Joins are tried only while the released group is unrotated. A rotated group goes
            // straight to the placement check below, which it cannot pass.
            if (activeGroup.groupRotation == 0) {
                // The left neighbour is idNo - 1, in the same row because col is not 0. The active
                // piece's inner left edge is compared with the neighbour's inner right edge: a
                // neighbour at 100 with pieceWidth 125 and offsetXRight 25 ends at 200, so an
                // inner left of 205 gives xDiff 5.
                if (pieceView.col != 0 && !pieceView.isConnectedLeft) {
                    val index = pieceView.idNo - 1
                    if (index >= 0 && index < allPuzzlePieces!!.size) {
                        val puzzleToCheck = allPuzzlePieces!![index]

                        // isPlaced must be checked first: a placed piece's parent is the puzzle
                        // area, and the casts to PuzzleGroup below would fail on it.
                        if (!puzzleToCheck.isPlaced && (puzzleToCheck.parent as View).visibility == View.VISIBLE) {
                            val xToCheck =
                                pieceView.left + activeGroup.left + pieceView.offsetXLeft

                            val xRight = puzzleToCheck.left + (puzzleToCheck.parent as ViewGroup).left + puzzleToCheck.pieceWidth - puzzleToCheck.offsetXRight

                            val xDiff = abs(xToCheck - xRight)
                            val yDiff = abs((pieceView.top + activeGroup.top + pieceView.offsetYTop) -
                                    (puzzleToCheck.top + (puzzleToCheck.parent as ViewGroup).top + puzzleToCheck.offsetYTop))
                            Log.d(
                                "STOP_MOVE_CONNECT_LEFT",
                                "xdiff: $xDiff yDiff: $yDiff"
                            )
                            if (xDiff <= snapThreshold && yDiff <= snapThreshold) {
                                // The neighbour's group must be unrotated as well.
                                if ((puzzleToCheck.parent as PuzzleGroup).groupRotation == 0) {
                                    Log.d("STOP_MOVE_CREATED", "------------------>")
                                    pieceView.isConnectedLeft = true
                                    puzzleToCheck.isConnectedRight = true
                                    val pgToCheck = puzzleToCheck
                                        .parent as PuzzleGroup
                                    // For the left and top joins, the neighbour's group receives
                                    // the merge; the right and bottom joins call mergeGroup on the
                                    // active group instead.
                                    pgToCheck.mergeGroup(activeGroup)

                                    AppHelper.playSound(
                                        soundPool, jigsawClickSoundId, this)
                                    break
                                }
                            }
                        }
                    }
                }
                if (pieceView.row != 0 && !pieceView.isConnectedTop) {
                    // The top neighbour is one row up: with gridSize 4, piece 9 (row 2, col 1)
                    // checks piece 5. The active piece's inner top edge is compared with the
                    // neighbour's inner bottom edge.
                    val index =
                        pieceView.idNo - (ConsentStore.readValue(this, ConsentStore.settingsFile(), ConsentStore.piecesKey(), GameConfig.minPieces()) as Int)
                    if (index >= 0 && index < allPuzzlePieces!!.size) {
                        val puzzleToCheck = allPuzzlePieces!![index]

                        if (!puzzleToCheck.isPlaced && (puzzleToCheck.parent as View).visibility == View.VISIBLE) {
                            val xLeft =
                                pieceView.left + activeGroup.left + pieceView.offsetXLeft

                            val xTarget = puzzleToCheck.left + (puzzleToCheck.parent as ViewGroup).left + puzzleToCheck
                                .offsetXLeft

                            val xDiff: Int = abs(xLeft - xTarget)


                            val yToCheck =
                                pieceView.top + activeGroup.top + pieceView.offsetYTop

                            val yTarget = puzzleToCheck.top + (puzzleToCheck.parent as ViewGroup).top + puzzleToCheck.pieceHeight - puzzleToCheck.offsetYBottom

                            val yDiff: Int = abs(yToCheck - yTarget)


                            Log.d(
                                "STOP_MOVE_CONNECT_TOP",
                                "xdiff: $xDiff yDiff: $yDiff"
                            )
                            if (xDiff <= snapThreshold && yDiff <= snapThreshold) {
                                if ((puzzleToCheck.parent as PuzzleGroup)
                                        .groupRotation == 0
                                ) {
                                    Log.d("STOP_MOVE_CREATED", "------------------>")
                                    pieceView.isConnectedTop = true
                                    puzzleToCheck.isConnectedBottom = true
                                    val pgToCheck = puzzleToCheck
                                        .parent as PuzzleGroup
                                    pgToCheck.mergeGroup(activeGroup)

                                    AppHelper.playSound(
                                        soundPool, jigsawClickSoundId, this)

                                    break
                                }
                            }
                        }
                    }
                }
                // The right neighbour is idNo + 1 unless the piece is in the last column. The
                // active piece's inner right edge is matched to the neighbour's inner left edge.
                if (pieceView.col != (ConsentStore.readValue(this, ConsentStore.settingsFile(), ConsentStore.piecesKey(), GameConfig.minPieces()) as Int)
                        .minus(1) && !pieceView.isConnectedRight
                ) {
                    val index = pieceView.idNo + 1
                    if (index >= 0 && index < allPuzzlePieces!!.size) {
                        val puzzleToCheck = allPuzzlePieces!![index]

                        if (!puzzleToCheck.isPlaced && (puzzleToCheck.parent as View).visibility == View.VISIBLE) {
                            val xToCheck =
                                pieceView.left + activeGroup.left + pieceView.pieceWidth - pieceView.offsetXRight

                            val xLeft = puzzleToCheck.left + (puzzleToCheck.parent as ViewGroup).left + puzzleToCheck
                                .offsetXLeft

                            val xDiff = abs(xToCheck - xLeft)

                            val yDiff = abs((pieceView.top + activeGroup.top + pieceView.offsetYTop) -
                                    (puzzleToCheck.top + (puzzleToCheck.parent as ViewGroup).top + puzzleToCheck.offsetYTop))
                            Log.d(
                                "STOP_MOVE_CONNECT_RIGHT",
                                "xdiff: $xDiff yDiff: $yDiff"
                            )
                            if (xDiff <= snapThreshold && yDiff <= snapThreshold) {
                                if ((puzzleToCheck.parent as PuzzleGroup).groupRotation == 0) {
                                    Log.d("STOP_MOVE_CREATED", "------------------>")
                                    pieceView.isConnectedRight = true
                                    puzzleToCheck.isConnectedLeft = true
                                    val pgToCheck = puzzleToCheck
                                        .parent as PuzzleGroup
                                    activeGroup.mergeGroup(pgToCheck)

                                    AppHelper.playSound(
                                        soundPool, jigsawClickSoundId, this)

                                    break
                                }
                            }
                        }
                    }
                }
                // The bottom neighbour is idNo + gridSize unless the piece is in the last row:
                // with gridSize 4, piece 9 checks piece 13.
                if (pieceView.row != (ConsentStore.readValue(this, ConsentStore.settingsFile(), ConsentStore.piecesKey(), GameConfig.minPieces()) as Int)
                        .minus(1) && !pieceView.isConnectedBottom
                ) {
                    val index =
                        pieceView.idNo + (ConsentStore.readValue(this, ConsentStore.settingsFile(), ConsentStore.piecesKey(), GameConfig.minPieces()) as Int)

                    if (index >= 0 && index < allPuzzlePieces!!.size) {
                        val puzzleToCheck = allPuzzlePieces!![index]

                        if (!puzzleToCheck.isPlaced && (puzzleToCheck.parent as View).visibility == View.VISIBLE) {
                            val xToCheck =
                                pieceView.left + activeGroup.left + pieceView.offsetXLeft

                            val xTarget = puzzleToCheck.left + (puzzleToCheck.parent as ViewGroup).left + puzzleToCheck
                                .offsetXLeft

                            val xDiff: Int = abs(xToCheck - xTarget)



                            val yToCheck = pieceView.top + activeGroup.top + pieceView.pieceHeight - pieceView.offsetYBottom

                            val yTarget = puzzleToCheck.top + (puzzleToCheck.parent as ViewGroup).top + puzzleToCheck
                                .offsetYTop

                            val yDiff: Int = abs(yToCheck - yTarget)


                            Log.d(
                                "STOP_MOVE_CONNECT_BOTT",
                                "xdiff: $xDiff yDiff: $yDiff"
                            )
                            if (xDiff <= snapThreshold && yDiff <= snapThreshold) {
                                if ((puzzleToCheck.parent as PuzzleGroup).groupRotation == 0) {
                                    Log.d("STOP_MOVE_CREATED", "------------------>")
                                    pieceView.isConnectedBottom = true
                                    puzzleToCheck.isConnectedTop = true

                                    val pgToCheck = puzzleToCheck
                                        .parent as PuzzleGroup
                                    activeGroup.mergeGroup(pgToCheck)

                                    AppHelper.playSound(
                                        soundPool, jigsawClickSoundId, this
                                        )

                                    break
                                }
                            }
                        }
                    }
                }
            }
        }

        // The group is in place when every piece sits on its target position unrotated
        var completed = true

        for (pieceView in activeGroup.getGrouppedPieces()) {
            // The target is compared with the group's layout margins plus the piece's offset
            // inside the group. xCoord 191 with leftMargin 180 and piece left 0 gives 11, which
            // passes when snapThreshold is at least 11 px.
            val xToCheck =
                abs(pieceView.xCoord - (activeGroupParams.leftMargin + pieceView.left))

            val yToCheck =
                abs(pieceView.yCoord - (activeGroupParams.topMargin + pieceView.top))

            if (!(xToCheck <= snapThreshold && yToCheck <= snapThreshold
                && activeGroup.groupRotation == 0)
            ) {
                completed = false
                break
            }
        }

        // The position check and canSnapToPieces must both pass before the group is broken up.
        if (completed && activeGroup.canSnapToPieces(allPuzzlePieces!!)) {
            // A group fixed here keeps consuming touches but no longer moves.
            activeGroup.canMove = false
            // Move the pieces out of the group and fix them on the board
            val pvList = ArrayList<PuzzlePieceView>()
            // Pieces are copied before removeAllViews, and each must be detached from the group
            // before addView, which throws for a view that already has a parent.
            for (pvToRemove in activeGroup.getGrouppedPieces()) {
                pvList.add(pvToRemove)
            }
            activeGroup.removeAllViews()
            for (tempPv in pvList) {
                binding.puzzleArea.addView(tempPv)
                tempPv.isPlaced = true
                val pvParams = tempPv.layoutParams as RelativeLayout.LayoutParams
                // Each piece is set exactly on its target coordinates.
                pvParams.leftMargin = tempPv.xCoord
                pvParams.topMargin = tempPv.yCoord
                tempPv.layoutParams = pvParams
                sendViewToBack(tempPv)
            }

            AppHelper.playSound(
                soundPool, jigsawClickSoundId, this)

            // Runs the completion check again; it opens GameOver only once every piece is placed.
            showCompletionAnimation()
        }
    }



    private fun splitImageIntoPieces(): ArrayList<PuzzlePieceView> {
        // Pieces are cut from the helper image as laid out, so this needs helperImage to be
        // measured and to hold a BitmapDrawable.
        val gridSize = ConsentStore.readValue(this, ConsentStore.settingsFile(), ConsentStore.piecesKey(), GameConfig.minPieces()) as Int
        val allPieces = ArrayList<PuzzlePieceView>(gridSize * gridSize)

        val helperDrawable = helperImage.drawable as BitmapDrawable

        val fullBitmap = helperDrawable.bitmap

        val dimensions = computeImageBounds(helperImage)
        val scaledWidth = dimensions[2]
        val scaledHeight = dimensions[3]
        val bitmapOffsetX: Int
        val bitmapOffsetY: Int

        // Fallback when the measured image size is not positive: use the view's own size with no
        // offsets, and report it to Crashlytics.
        if (scaledWidth <= 0 || scaledHeight <= 0) {
            bitmapOffsetX = 0
            bitmapOffsetY = 0
            // fallback
            dimensions[2] = helperImage.width
            dimensions[3] = helperImage.height
            FirebaseCrashlytics.getInstance().recordException(Exception("dimensions[2] <= 0 || dimensions[3] <= 0"))
        } else {
            bitmapOffsetX = dimensions[0]
            bitmapOffsetY = dimensions[1]
        }

        // Worked example: scaled 400×300 with left 50 and top 50 gives a usable area of 300×200.
        // The bitmap is scaled to 400×300 and that area is cut from (50, 50); negative offsets are
        // made positive through abs.
        val usableWidth = dimensions[2] - abs(bitmapOffsetX) * 2
        val usableHeight = dimensions[3] - abs(bitmapOffsetY) * 2

        val scaledFull = Bitmap.createScaledBitmap(
            fullBitmap,
            dimensions[2],
            dimensions[3],
            true
        )

        val fullImage = Bitmap.createBitmap(
            scaledFull,
            abs(bitmapOffsetX),
            abs(bitmapOffsetY),
            usableWidth,
            usableHeight
        )

        // scaled piece size
        val scaledPieceWidth = usableWidth / gridSize
        // With a usable area of 300×200 and gridSize 3, cells are 100×66; integer division leaves
        // the last 2 pixel rows uncut.
        val scaledPieceHeight = usableHeight / gridSize

        var y = 0
        var pieceId = 0

        for (row in 0 until gridSize) {
            var x = 0
            for (col in 0 until gridSize) {
                val puzzlePiece = PuzzlePieceView(this)





                puzzlePiece.row = row
                puzzlePiece.col = col

                // Receives the pieces built so far, which in row-major order include this piece's
                // left and top neighbours.
                puzzlePiece.assignBumps(gridSize, gridSize, allPieces)

                // compute offsets
                val offsetRight: Int =
                    if (puzzlePiece.rightBump === PuzzlePieceView.BumpType.MALE_BUMP) {
                        // Only a male side grows the piece, by a quarter of the cell on that axis:
                        // a 100 px cell gets 25 px for a right tab. The offsets are stored on the
                        // piece for checkPieceConnections.
                        val offset = scaledPieceWidth / 4
                        puzzlePiece.offsetXRight = offset
                        offset
                    } else {
                        // Only MALE_BUMP adds extra width; others stay flat.
                        0
                    }

                val offsetLeft: Int =
                    if (puzzlePiece.leftBump === PuzzlePieceView.BumpType.MALE_BUMP) {
                        val offset = scaledPieceWidth / 4
                        puzzlePiece.offsetXLeft = offset
                        offset
                    } else 0


                 val offsetTop: Int =
                    if (puzzlePiece.topBump === PuzzlePieceView.BumpType.MALE_BUMP) {
                        val offset = scaledPieceHeight / 4
                        puzzlePiece.offsetYTop = offset
                        offset
                    } else 0


                val offsetBottom: Int =
                    if (puzzlePiece.bottomBump === PuzzlePieceView.BumpType.MALE_BUMP) {
                        val offset = scaledPieceHeight / 4
                        puzzlePiece.offsetYBottom = offset
                        offset
                    } else 0


                // Depth of a female notch: a quarter of the cell, whatever the side's bump type.
                val imgOffsetX = scaledPieceWidth / 4
                val imgOffsetY = scaledPieceHeight / 4

                // location on screen
                val posX = x - offsetLeft + helperImage.left
                // Target position on the board: the cell origin moved back by any left or top tab,
                // plus helperImage's position. For example, x 200 with offsetLeft 25 and helper
                // left 16 gives xCoord 191.
                val posY = y - offsetTop + helperImage.top
                puzzlePiece.xCoord = posX
                puzzlePiece.yCoord = posY

                // width & height of piece (including tabs)
                val pieceWidth = scaledPieceWidth + offsetLeft + offsetRight
                // The bitmap size includes any tabs: a 100 px cell with a 25 px left tab is 125
                // wide.
                val pieceHeight = scaledPieceHeight + offsetTop + offsetBottom

                puzzlePiece.pieceWidth = pieceWidth
                puzzlePiece.pieceHeight = pieceHeight
                puzzlePiece.widthWithoutOffset = scaledPieceWidth
                puzzlePiece.heightWithoutOffset = scaledPieceHeight

                // crop start in full image
                val xCutPoint = if (x == 0) x else x - offsetLeft
                // In the first column or row the cut starts at 0 rather than at x - offset, which
                // would be negative there. The region must stay inside fullImage, or createBitmap
                // throws.
                val yCutPoint = if (y == 0) y else y - offsetTop

                val puzzlePieceBitmap = Bitmap.createBitmap(
                    fullImage,
                    xCutPoint,
                    yCutPoint,
                    pieceWidth,
                    pieceHeight
                )

                puzzlePiece.setImageBitmap(puzzlePieceBitmap)

                Log.d(
                    "BITMAP",

                            "#########################splitImage: " + "piece no##############: " + pieceId + " ##### bumps " +
                            puzzlePiece.topBump!! + " " + puzzlePiece.rightBump + " " + puzzlePiece.bottomBump + " " + puzzlePiece.leftBump
                )

                Log.d(
                    "BITMAP",
                    "xCoord :" + puzzlePiece.xCoord + "  yCoord :" + puzzlePiece.yCoord + " pieceWidth " + scaledPieceWidth + " piece Height " + scaledPieceHeight + " offsetXLEft " + offsetLeft + " offsetRight " + offsetRight + " offsetYTop " + offsetTop + " offsetYBottom " + offsetBottom
                )

                // --- Build piece / border bitmaps with alpha ---
                val pieceBitmap = Bitmap.createBitmap(
                    pieceWidth,
                    pieceHeight,
                    Bitmap.Config.ARGB_8888
                )

                val pieceBitmapBorder = Bitmap.createBitmap(
                    pieceWidth,
                    pieceHeight,
                    Bitmap.Config.ARGB_8888
                )

                // These equal pieceWidth and pieceHeight, so the values without offsets are just
                // the cell size.
                val originalWidth = puzzlePieceBitmap.width
                val originalHeight = puzzlePieceBitmap.height
                val pieceWidthWithOutOffset = originalWidth - offsetLeft - offsetRight
                val pieceHeightWithOutOffset = originalHeight - offsetTop - offsetBottom

                val tempCanvas = Canvas(pieceBitmap)
                val tempCanvasBorder = Canvas(pieceBitmapBorder)

                val piecePath = Path()
                // The outline starts at the inner top-left corner and runs clockwise: side 0 is
                // top, 1 right, 2 bottom, 3 left, taken from pieceBumps. Only a male side has a
                // non-zero offset, so flat and female sides use 0, originalWidth or originalHeight
                // as their inner edge, while male tabs reach out to those edges.
                piecePath.moveTo(offsetLeft.toFloat(), offsetTop.toFloat())


                for (c in 0..3) {
                    when (puzzlePiece.pieceBumps!![c]) {
                        BumpType.NO_BUMP -> {
                            // A flat side is a straight line to the next corner; on side 3 it
                            // simply closes the path.
                            if (c == 0) piecePath.lineTo((originalWidth - offsetRight).toFloat(), offsetTop.toFloat())

                            if (c == 1) piecePath.lineTo((originalWidth - offsetRight).toFloat(), (originalHeight - offsetBottom).toFloat())

                            if (c == 2) piecePath.lineTo(offsetLeft.toFloat(), originalHeight.toFloat())
                            if (c == 3) piecePath.close()
                        }
                        BumpType.FEMALE_BUMP -> {
                            // (side 1)
                            if (c == 0) {
                                // The notch bends inward to a depth of imgOffsetY between 3/8 and
                                // 5/8 of the side, through two cubic curves that meet at its
                                // middle.
                                piecePath.lineTo(
                                    (offsetLeft + 3 * pieceWidthWithOutOffset / 8).toFloat(),
                                    0f
                                )

                                piecePath.cubicTo(
                                    (offsetLeft + 9 * pieceWidthWithOutOffset / 16).toFloat(),
                                    0f,
                                    offsetLeft.toFloat(),
                                    imgOffsetY.toFloat(),
                                    (offsetLeft + pieceWidthWithOutOffset / 2).toFloat(),
                                    imgOffsetY.toFloat()
                                )

                                piecePath.cubicTo(
                                    (offsetLeft + pieceWidthWithOutOffset).toFloat(),
                                    imgOffsetY.toFloat(),
                                    (offsetLeft + 7 * pieceWidthWithOutOffset / 16).toFloat(),
                                    0f,
                                    (offsetLeft + 5 * pieceWidthWithOutOffset / 8).toFloat(),
                                    0f
                                )

                                piecePath.lineTo(
                                    (originalWidth - offsetRight).toFloat(),
                                    0f
                                )
                            }

                            // (side 2)
                            if (c == 1) {
                                piecePath.lineTo(
                                    originalWidth.toFloat(),
                                    (offsetTop + pieceHeightWithOutOffset * 3 / 8).toFloat()
                                )

                                piecePath.cubicTo(
                                    originalWidth.toFloat(),
                                    (offsetTop + pieceHeightWithOutOffset * 9 / 16).toFloat(),
                                    (originalWidth - imgOffsetX).toFloat(),
                                    offsetTop.toFloat(),
                                    (originalWidth - imgOffsetX).toFloat(),
                                    (offsetTop + pieceHeightWithOutOffset / 2).toFloat()
                                )

                                piecePath.cubicTo(
                                    (originalWidth - imgOffsetX).toFloat(),
                                    (originalHeight - offsetBottom).toFloat(),
                                    originalWidth.toFloat(),
                                    (offsetTop + pieceHeightWithOutOffset * 7 / 16).toFloat(),
                                    originalWidth.toFloat(),
                                    (offsetTop + pieceHeightWithOutOffset * 5 / 8).toFloat()
                                )

                                piecePath.lineTo(
                                    originalWidth.toFloat(),
                                    (originalHeight - offsetBottom).toFloat()
                                )
                            }

                            // (side 3)
                            if (c == 2) {
                                piecePath.lineTo(
                                    (offsetLeft + pieceWidthWithOutOffset * 5 / 8).toFloat(),
                                    originalHeight.toFloat()
                                )

                                piecePath.cubicTo(
                                    (offsetLeft + pieceWidthWithOutOffset * 7 / 16).toFloat(),
                                    originalHeight.toFloat(),
                                    (originalWidth - offsetRight).toFloat(),
                                    (originalHeight - imgOffsetY).toFloat(),
                                    (offsetLeft + pieceWidthWithOutOffset / 2).toFloat(),
                                    (originalHeight - imgOffsetY).toFloat()
                                )

                                piecePath.cubicTo(
                                    offsetLeft.toFloat(),
                                    (originalHeight - imgOffsetY).toFloat(),
                                    (offsetLeft + pieceWidthWithOutOffset * 9 / 16).toFloat(),
                                    originalHeight.toFloat(),
                                    (offsetLeft + pieceWidthWithOutOffset * 3 / 8).toFloat(),
                                    originalHeight.toFloat()
                                )

                                piecePath.lineTo(
                                    offsetLeft.toFloat(),
                                    originalHeight.toFloat()
                                )
                            }

                            // (side 4)
                            if (c == 3) {
                                piecePath.lineTo(
                                    0f,
                                    (offsetTop + pieceHeightWithOutOffset * 5 / 8).toFloat()
                                )

                                piecePath.cubicTo(
                                    0f,
                                    (offsetTop + pieceHeightWithOutOffset * 7 / 16).toFloat(),
                                    imgOffsetX.toFloat(),
                                    (originalHeight - offsetBottom).toFloat(),
                                    imgOffsetX.toFloat(),
                                    (offsetTop + pieceHeightWithOutOffset / 2).toFloat()
                                )

                                piecePath.cubicTo(
                                    imgOffsetX.toFloat(),
                                    offsetTop.toFloat(),
                                    0f,
                                    (offsetTop + pieceHeightWithOutOffset * 9 / 16).toFloat(),
                                    0f,
                                    (offsetTop + pieceHeightWithOutOffset * 3 / 8).toFloat()
                                )

                                piecePath.close()
                            }
                        }
                        BumpType.MALE_BUMP -> {
                            // (side 1)
                            if (c == 0) {
                                // The tab bulges outward into the offset margin, reaching the
                                // bitmap edge between 3/8 and 5/8 of the side, through two cubic
                                // curves that meet at its middle.
                                piecePath.lineTo(
                                    (offsetLeft + 3 * pieceWidthWithOutOffset / 8).toFloat(),
                                    offsetTop.toFloat()
                                )

                                piecePath.cubicTo(
                                    (offsetLeft + 9 * pieceWidthWithOutOffset / 16).toFloat(),
                                    offsetTop.toFloat(),
                                    offsetLeft.toFloat(),
                                    0f,
                                    (offsetLeft + pieceWidthWithOutOffset / 2).toFloat(),
                                    0f
                                )

                                piecePath.cubicTo(
                                    (offsetLeft + pieceWidthWithOutOffset).toFloat(),
                                    0f,
                                    (offsetLeft + 7 * pieceWidthWithOutOffset / 16).toFloat(),
                                    offsetTop.toFloat(),
                                    (offsetLeft + 5 * pieceWidthWithOutOffset / 8).toFloat(),
                                    offsetTop.toFloat()
                                )

                                piecePath.lineTo(
                                    (originalWidth - offsetRight).toFloat(),
                                    offsetTop.toFloat()
                                )
                            }
                            // (side 2)
                            if (c == 1) {
                                piecePath.lineTo(
                                    (originalWidth - offsetRight).toFloat(),
                                    (offsetTop + pieceHeightWithOutOffset * 3 / 8).toFloat()
                                )

                                piecePath.cubicTo(
                                    (originalWidth - offsetRight).toFloat(),
                                    (offsetTop + pieceHeightWithOutOffset * 9 / 16).toFloat(),
                                    originalWidth.toFloat(),
                                    offsetTop.toFloat(),
                                    originalWidth.toFloat(),
                                    (offsetTop + pieceHeightWithOutOffset / 2).toFloat()
                                )

                                piecePath.cubicTo(
                                    originalWidth.toFloat(),
                                    (originalHeight - offsetBottom).toFloat(),
                                    (originalWidth - offsetRight).toFloat(),
                                    (offsetTop + pieceHeightWithOutOffset * 7 / 16).toFloat(),
                                    (originalWidth - offsetRight).toFloat(),
                                    (offsetTop + pieceHeightWithOutOffset * 5 / 8).toFloat()
                                )

                                piecePath.lineTo(
                                    (originalWidth - offsetRight).toFloat(),
                                    (originalHeight - offsetBottom).toFloat()
                                )
                            }
                            // (side 3)
                            if (c == 2) {
                                piecePath.lineTo(
                                    (offsetLeft + pieceWidthWithOutOffset * 5 / 8).toFloat(),
                                    (originalHeight - offsetBottom).toFloat()
                                )

                                piecePath.cubicTo(
                                    (offsetLeft + pieceWidthWithOutOffset * 7 / 16).toFloat(),
                                    (originalHeight - offsetBottom).toFloat(),
                                    (originalWidth - offsetRight).toFloat(),
                                    originalHeight.toFloat(),
                                    (offsetLeft + pieceWidthWithOutOffset / 2).toFloat(),
                                    originalHeight.toFloat()
                                )

                                piecePath.cubicTo(
                                    offsetLeft.toFloat(),
                                    originalHeight.toFloat(),
                                    (offsetLeft + pieceWidthWithOutOffset * 9 / 16).toFloat(),
                                    (originalHeight - offsetBottom).toFloat(),
                                    (offsetLeft + pieceWidthWithOutOffset * 3 / 8).toFloat(),
                                    (originalHeight - offsetBottom).toFloat()
                                )

                                piecePath.lineTo(
                                    offsetLeft.toFloat(),
                                    (originalHeight - offsetBottom).toFloat()
                                )
                            }
                            // (side 4)
                            if (c == 3) {
                                piecePath.lineTo(
                                    offsetLeft.toFloat(),
                                    (offsetTop + pieceHeightWithOutOffset * 5 / 8).toFloat()
                                )

                                piecePath.cubicTo(
                                    offsetLeft.toFloat(),
                                    (offsetTop + pieceHeightWithOutOffset * 7 / 16).toFloat(),
                                    0f,
                                    (originalHeight - offsetBottom).toFloat(),
                                    0f,
                                    (offsetTop + pieceHeightWithOutOffset / 2).toFloat()
                                )

                                piecePath.cubicTo(
                                    0f,
                                    offsetTop.toFloat(),
                                    offsetLeft.toFloat(),
                                    (offsetTop + pieceHeightWithOutOffset * 9 / 16).toFloat(),
                                    offsetLeft.toFloat(),
                                    (offsetTop + pieceHeightWithOutOffset * 3 / 8).toFloat()
                                )

                                piecePath.close()
                            }
                        }
                        else -> {}
                    }
                }

                // --------------------------------------------------------------------------------

                val paint = Paint()
                paint.color = Color.BLACK
                paint.style = Paint.Style.FILL
                // The black fill marks the shape. SRC_IN then draws the photo only where that fill
                // is, leaving everything outside the outline transparent.
                tempCanvas.drawPath(piecePath, paint)

                paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                tempCanvas.drawBitmap(puzzlePieceBitmap, 0f, 0f, paint)

                val borderPaint = Paint()
                // A half-transparent white 8 px outline, then a 3 px half-transparent black line
                // on top of it; the border bitmap gets the same two strokes without the photo.
                borderPaint.color = 0x80FFFFFF.toInt()
                borderPaint.style = Paint.Style.STROKE
                borderPaint.strokeWidth = 8f
                tempCanvas.drawPath(piecePath, borderPaint)
                tempCanvasBorder.drawPath(piecePath, borderPaint)

                val shadowPaint = Paint()
                shadowPaint.color = 0x80000000.toInt()
                shadowPaint.style = Paint.Style.STROKE
                shadowPaint.strokeWidth = 3f
                tempCanvas.drawPath(piecePath, shadowPaint)
                tempCanvasBorder.drawPath(piecePath, shadowPaint)

                puzzlePiece.setImageBitmap(pieceBitmap)
                puzzlePiece.borderPuzzleBitmap = pieceBitmapBorder
                // idNo and the view id are the row-major position: with gridSize 3, row 1, col 2
                // is 5.
                puzzlePiece.idNo = pieceId
                puzzlePiece.id = pieceId


                allPieces.add(puzzlePiece)
                pieceId++
                x += scaledPieceWidth
            }
            // Rows advance by the cell height, as columns do by the cell width, so each piece's
            // tabs are cut from the neighbouring cells' pixels.
            y += scaledPieceHeight
        }

        return allPieces
    }

}
