/*
 * Lists the puzzles of one category in a horizontal, snapping carousel and starts the game for the
 * tapped puzzle, using BaseApplication.puzzles as the list that both the adapter and selectedIndex
 * refer to. onResume calls showCategory, which rebuilds that shared list from string and drawable
 * resources plus saved progress, then sets a fresh adapter over it. Tapping a puzzle whose
 * isCompleted flag is false starts GamePlayActivity at once; a puzzle with the flag set goes
 * through a reward dialog and rewarded ad, whose earned reward stores an unlock flag and clears
 * isCompleted. A menu fragment slides in and out over the screen, and its shown flag survives
 * recreation through the saved instance state.
 */
package com.cyravel.melopuzzlegames

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper
import app.adapters.PuzzleAdapter
import app.drag.ConsentStore
import app.drag.PuzzleCategory
import app.drag.PuzzleType
import com.cyravel.bestdogpuzzlegamesfree.R
import com.cyravel.melopuzzlegames.PuzzleSettings.Orientation
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.leochuan.ScaleLayoutManager
import listeners.ValueChangedListener
import databinding.ActivityMainBinding

/**
 * Implements OnUserEarnedRewardListener itself, so the activity is passed as the listener when the
 * rewarded ad is shown and onUserEarnedReward receives the reward.
 */
class MainActivity: AppCompatActivity(), OnUserEarnedRewardListener {

    /**
     * Bundle key under which infoShown is saved and restored across recreation.
     */
    private val STATE_KEY = "state_of_fragment"

    private var adapter:PuzzleAdapter? = null
        /**
         * Position of the last tapped item in BaseApplication.puzzles; it is reused after the
         * rewarded ad closes, so it must still point into the same list at that time.
         */
        private var selectedIndex:Int=0

    /**
     * Cleared once the ad has shown or failed to show, so the same ad object is never shown twice.
     */
    private var rewardedAd: RewardedAd? = null

    private var layoutManager:ScaleLayoutManager? = null
    private lateinit var binding:ActivityMainBinding

    private var infoShown = false
    /**
     * Holds the container the menu fragment was added to; hideInfoFragment looks the fragment up
     * by this id, so it must be set before hiding.
     */
    private var fragmentContainerId = 0
    /**
     * Ordinal of the shown PuzzleCategory; it is read from settings in onCreate and used by
     * onResume to rebuild the list.
     */
    private var categoryIndex = PuzzleCategory.CATEGORY1.ordinal
    private var context: Context = this

    private val snapHelper = LinearSnapHelper()
    private var scrollListener:RecyclerView.OnScrollListener = object: RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
        }
    }

    /**
     * Passed to AppHelper.showRewardDialog as a plain function, so invoking it from the dialog
     * shows the rewarded ad.
     */
    private inner class RewardAdAction(private val activity: MainActivity) : () -> Unit {
        fun showRewardAd() {
            // When no ad is held, nothing is shown and only setAdLoading(true) runs.
            if (activity.rewardedAd != null) {
                activity.rewardedAd?.setFullScreenContentCallback(rewardAdCallback)
                // The callback is attached before show so dismissal and failure reach
                // RewardAdCallback.
                activity.rewardedAd?.show(activity, activity)
            } else {
                activity.setAdLoading(true)
            }
        }

        override fun invoke() {
            showRewardAd()
        }
    }

    private var rewardAdCallback = RewardAdCallback()

    /**
     * Runs after a rewarded ad; whether the game starts depends on whether onUserEarnedReward
     * cleared the selected puzzle's flag first.
     */
    private inner class RewardAdCallback : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            // Called when fullscreen content is dismissed.
            Log.d("appdebug", "Reward Ad was dismissed.")

            setAdLoading(false)

            // If the ad was closed without a reward, the flag is still set, so the user only gets
            // a message and the game does not start.
            if (BaseApplication.puzzles[selectedIndex].isCompleted) {
                Toast.makeText(this@MainActivity, R.string.complete_video_ad, Toast.LENGTH_LONG).show()
            } else {
                startGame()
            }
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            // Called when fullscreen content failed to show.
            Log.d("appdebug", "Reward Ad failed to show.")
            // After a failed show the ad is dropped, so the next tap takes the setAdLoading(true)
            // path in showRewardAd.
            rewardedAd = null
            Toast.makeText(this@MainActivity, R.string.error_msg, Toast.LENGTH_LONG).show()
        }

        override fun onAdShowedFullScreenContent() {
            // Called when fullscreen content is shown.
            // Make sure to set your reference to null so you don't
            // show it a second time.
            Log.d("appdebug", "Ad showed fullscreen content.")
            rewardedAd = null
        }
    }

    private var interstitialAdCallback = InterstitialAdCallback()

    /**
     * Both dismissal and failure clear the shared interstitial and start the game, so the game
     * launches whether or not the ad could be shown.
     */
    private inner class InterstitialAdCallback : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            // Called when fullscreen content is dismissed.
            BaseApplication.interstitialAd = null
            Log.d("appdebug Ads", "Ad was dismissed, we should start game")

            startGame()
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            // Called when fullscreen content failed to show.
            BaseApplication.interstitialAd = null
            Log.d("appdebug Ads", "Ad failed to show, we should start game")
            startGame()
        }

        override fun onAdShowedFullScreenContent() {
            // Called when fullscreen content is shown.
            Log.d("appdebug Ads", "Ad showed fullscreen content.")
        }
    }

    private fun setAdLoading(loading: Boolean) {
    }

    /**
     * Flips between showing and hiding the menu fragment according to infoShown; the tapped view
     * is not used.
     */
    private fun toggleInfoFragment(view: View) {
        if (!infoShown) {
            showInfoFragment(R.id.infoFragmentContainer)
        } else {
            hideInfoFragment()
        }
    }

    private fun showCategory(index:Int){
        // first throws NoSuchElementException when no category has this ordinal, for example if a
        // stored index is out of range.
        val category = PuzzleCategory.values().first { it.ordinal == index }
        loadPuzzles(this, category )
        // A new adapter is built on each call, wrapping the list that loadPuzzles just refilled.
        adapter = PuzzleAdapter(this, BaseApplication.puzzles).apply{
            setOnItemClickListener(object: PuzzleAdapter.OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    selectedIndex=position
                    // The isCompleted flag decides the path: false starts the game directly, true
                    // asks for a rewarded ad before the puzzle can be played.
                    if (!BaseApplication.puzzles[position].isCompleted) {
                        startGame()
                    } else {
                        AppHelper.showRewardDialog(
                            this@MainActivity,
                            RewardAdAction(this@MainActivity)
                        )
                    }
                }
            })
        }
        binding.puzzleList.adapter = adapter
        adapter?.notifyDataSetChanged()
    }

    /**
     * Saves the selector's index and the puzzle position to settings, then sends the selected
     * PuzzleSettings to GamePlayActivity under the default extra name.
     */
    private fun startGame() {
        ConsentStore.writeValue(this, ConsentStore.settingsFile(), ConsentStore.categoryKey(), binding.categorySelector.selectedIndex)
        ConsentStore.writeValue(this, ConsentStore.settingsFile(), ConsentStore.levelKey(), selectedIndex)
        val intent = Intent(applicationContext, GamePlayActivity::class.java)
        // adapter!! throws if showCategory has not run yet; in this activity onResume always
        // builds the adapter before any item can be tapped.
        startActivity(intent.putExtra(PuzzleSettings.defaults.defaultName, adapter!!.getItem(selectedIndex)))
    }

    /**
     * Called from the earned-reward callback: stores the unlock flag under the answer key prefix
     * plus the puzzle index and updates the in-memory entry so the list redraws at once.
     */
    private fun unlockPuzzle(index: Int) {
        ConsentStore.writeValue(this, ConsentStore.puzzleFile(), "${ConsentStore.answerKeyPrefix()}_${index}", true)
        // Clearing isCompleted here is what lets onAdDismissedFullScreenContent start the game
        // instead of showing the message.
        BaseApplication.puzzles[index].isCompleted = false
        adapter?.notifyDataSetChanged()
    }

    /**
     * Back first closes the menu fragment if it is open; otherwise the activity closes, the
     * application's release runs, and finish is called.
     */
    override fun onBackPressed() {
        if(infoShown){
            hideInfoFragment()
        } else {
            super.onBackPressed()

            (application as? BaseApplication)?.release()

            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

       AppHelper.loadBannerAd(binding.bannerAdView, this)

       setAdLoading(false)

        // Horizontal layout in which items away from the center shrink to at most 75 percent of
        // their size; together with the snap helper, one puzzle settles in the center.
        layoutManager = ScaleLayoutManager(ScaleLayoutManager.Builder(this, 0).setMinScale(0.75f).setOrientation(ScaleLayoutManager.HORIZONTAL))

        binding.puzzleList.layoutManager = layoutManager
        snapHelper.attachToRecyclerView(binding.puzzleList)

        // The stored value is cast to Int, so the settings entry must hold an integer; CATEGORY1's
        // ordinal is the default when nothing is stored.
        categoryIndex = ConsentStore.readValue(this, ConsentStore.settingsFile(), ConsentStore.categoryKey(), PuzzleCategory.CATEGORY1.ordinal) as Int
        // The category selector is only shown and wired up when the enum has more than one
        // category; its names come from the category_names string array in selector order.
        if (PuzzleCategory.values().count() > 1) {
            binding.categorySelector.visibility = View.VISIBLE
            val categories = ArrayList(resources.getStringArray(R.array.category_names).toList())
            binding.categorySelector.setValues(categories)
            binding.categorySelector.setSelectedIndex(categoryIndex)
            binding.categorySelector.setValueChangedListener(object : ValueChangedListener {
                override fun onValueChanged(){
                    categoryIndex = binding.categorySelector.selectedIndex
                    showCategory(binding.categorySelector.selectedIndex)
                }
            })
        } else {
            binding.categorySelector.visibility = View.INVISIBLE
        }

        binding.infoButton.setOnClickListener { view ->
            toggleInfoFragment(view)
        }

        if (savedInstanceState!=null){
            // The flag and the container are restored; the fragment itself is restored by the
            // fragment manager.
            infoShown=savedInstanceState.getBoolean(STATE_KEY)
            // Points the container id back at the menu container so a later hideInfoFragment can
            // find the restored fragment.
            fragmentContainerId = R.id.infoFragmentContainer
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_KEY, infoShown)
    }

    /**
     * Runs while the rewarded ad is on screen, before the dismiss callback, so the unlock is in
     * place when that callback checks the flag.
     */
    override fun onUserEarnedReward(rewardItem: RewardItem) {
        unlockPuzzle(selectedIndex)
    }

    companion object {
        /**
         * With inJustDecodeBounds only the image size is read, no pixels are decoded; a square
         * image counts as landscape because of the >= test.
         */
        private fun getPuzzleOrientation(context: Context, puzzle: PuzzleSettings): Orientation {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeResource(context.resources, puzzle.imageResId, options)
            return if (options.outWidth >= options.outHeight) {
                Orientation.LANDSCAPE
            } else {
                Orientation.PORTRAIT
            }
        }

        /**
         * PuzzleType.valueOf throws IllegalArgumentException if the stored string is not the name
         * of a PuzzleType constant.
         */
        private fun loadDifficulty(context: Context): PuzzleType {
            val defaultValue = GameConfig.defaultPuzzleType()
            val difficulty = ConsentStore.readValue(context, ConsentStore.settingsFile(), ConsentStore.puzzleTypeKey(), defaultValue.toString()) as String
            return PuzzleType.valueOf(difficulty)
        }

        /**
         * Builds three parallel lists, indexed by puzzle position, of elapsed time, level number
         * and shuffled flag, for the current difficulty; loadPuzzles reads them back by index 0, 1
         * and 2.
         */
        private fun loadPuzzleStates(context: Context, category: PuzzleCategory, puzzleCount: Int) : Array<Any> {
            val saveElapsedTime: MutableList<Long> = ArrayList()
            val saveMoves: MutableList<Int> = ArrayList()
            val saveShuffled: MutableList<Boolean> = ArrayList()
            val difficulty = loadDifficulty(context)
            for (n in 0 until puzzleCount) {
                var elapsed:Long = 0
                var empty = false
                var moves = 0
                run{
                    // Scans from maxStar() + 1 down to oneStar() so the highest level with a saved
                    // flag wins; if none is saved, all three values stay at their defaults.
                    for(r in GameConfig.maxStar() + 1 downTo GameConfig.oneStar()){
                        val key = "${category}_${n}_${difficulty}_${r}"
                        val saved = ConsentStore.contains(context, ConsentStore.puzzleFile(), key)
                        if(saved){
                            // The level is the last "_" segment of the key, so for
                            // "CATEGORY1_3_JIGSAW_4" moves becomes 4.
                            val parts = key.split("_").dropLastWhile { it.isEmpty() }.toTypedArray()
                            moves = parts[parts.size-1].toInt()
                            // The elapsed time is stored as the value of the same key, so the
                            // matching entry must hold a Long.
                            elapsed = ConsentStore.readValue(context, ConsentStore.puzzleFile(), key, 0L) as Long
                            empty = false
                            return@run
                        }
                        // These resets run after each level without a saved key, so a puzzle with
                        // no saved key at any level ends with 0, false and 0.
                        elapsed = 0
                        empty = false
                        moves = 0
                    }
                }

                saveElapsedTime.add(elapsed)
                saveMoves.add(moves)
                saveShuffled.add(empty)
            }
            return arrayOf(saveElapsedTime, saveMoves, saveShuffled)
        }

        /**
         * Rebuilds BaseApplication.puzzles for one category; it clears the list first, so any
         * adapter still holding the old list sees the new contents.
         */
        fun loadPuzzles(context: Context, category: PuzzleCategory) {
            BaseApplication.puzzles.clear()

            // Resource arrays are found by name; getIdentifier returns 0 when a name is missing,
            // and getStringArray then throws Resources.NotFoundException.
            val namesId = context.resources.getIdentifier(category.nameArray, "array", context.packageName)
            val puzzleNames = context.resources.getStringArray(namesId)

            val imagesId = context.resources.getIdentifier(category.imageArray, "array", context.packageName)
            // Image names are read at the same positions as puzzle names, so this array must have
            // at least as many entries as the names array.
            val drawables = context.resources.getStringArray(imagesId)

            val states = loadPuzzleStates(context, category, puzzleNames.size)
            // The casts succeed because loadPuzzleStates creates each list as an ArrayList.
            val saveElapsedTime = states[0] as ArrayList<Long>
            val saveMoves = states[1] as ArrayList<Int>
            val saveShuffled = states[2] as ArrayList<Boolean>

            for (i in puzzleNames.indices) {
                val ps = PuzzleSettings()
                // index is the puzzle's position in its category, and imageResId is the drawable
                // resource id that getPuzzleOrientation decodes.
                ps.index = i
                ps.name = puzzleNames[i]
                ps.category = category
                // Each image name is resolved to a drawable id, which getPuzzleOrientation then
                // decodes to pick landscape or portrait.
                val id = context.resources.getIdentifier(drawables[i], "drawable",  context.packageName)
                ps.imageResId = id
                ps.elapsedTime = saveElapsedTime[i]
                ps.setShuffled(saveShuffled[i])
                ps.moves = saveMoves[i]
                ps.orientation = getPuzzleOrientation(context, ps)
                if (i <= puzzleNames.size * 100 / 100) {
                    ps.isCompleted = false
                } else {
                    ps.isCompleted = !(ConsentStore.readValue(context, ConsentStore.puzzleFile(), "${ConsentStore.answerKeyPrefix()}_${i}", false) as Boolean)
                }
                BaseApplication.puzzles.add(ps)
            }
        }
    }

    override fun onResume(){
        super.onResume()

        // The list is rebuilt on every resume, so progress saved while playing shows when the user
        // returns from the game.
        showCategory(categoryIndex)
    }

    fun hideInfoFragment() {
        val mgr = supportFragmentManager
        // If no MenuFragment sits in the remembered container, nothing is removed and only the
        // flag is cleared.
        val menuFragment = mgr.findFragmentById(fragmentContainerId) as? MenuFragment
        if (menuFragment != null) {
            mgr.beginTransaction().apply {
                setCustomAnimations(R.anim.slide_down, R.anim.slide_up)
                remove(menuFragment)
                commit()
            }
        }
        infoShown=false
    }

    /**
     * Adds a new menu fragment into the given container with the slide animations and records the
     * container for hideInfoFragment.
     */
    fun showInfoFragment(id: Int) {
        fragmentContainerId = id
        val menuFragment = MenuFragment.factory.newInstance(null, null)

        with(supportFragmentManager.beginTransaction()) {
            setCustomAnimations(R.anim.slide_down, R.anim.slide_up)
            add(id, menuFragment)
            // The add goes onto the back stack, so the fragment manager can also undo it on its
            // own.
            addToBackStack(null)
            commit()
        }
        infoShown=true
    }

}
