/*
 * Shows the result of a solved puzzle and lets the player replay it, move on to the next one, or
 * leave. onCreate takes the PuzzleSettings from saved state or the launching intent, falling back
 * to the shared BaseApplication.puzzles list by the stored category, then fills in the time and
 * star views. The next-puzzle button starts the following puzzle directly unless that puzzle's
 * isCompleted flag is set; in that case a reward dialog offers a rewarded ad, and earning the
 * reward clears the flag so that closing the ad starts the game. Back presses count toward an
 * interstitial, and the screen closes once that ad closes or fails.
 */
package com.cyravel.melopuzzlegames

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

import app.drag.ConsentStore
import app.drag.PuzzleCategory

import com.cyravel.bestdogpuzzlegamesfree.R
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd

import databinding.GameOverBinding

class GameOver : AppCompatActivity() , OnUserEarnedRewardListener{

    /**
     * Shown by RewardAdShowAction only when non-null, and set back to null once it has shown or
     * failed to show, so each loaded ad is used at most once.
     */
    private var rewardedAd: RewardedAd? = null
    private lateinit var binding: GameOverBinding
    /**
     * The activity itself, used by the click handlers to start the next screen.
     */
    private val context: Context = this
    /**
     * Four slots filled from the layout in onCreate; updateStars skips any slot that is still
     * null.
     */
    private val starImages = arrayOfNulls<ImageView>(4)
    /**
     * Assigned in onCreate before anything else reads it; nextPuzzleIndex, openPuzzle and
     * onSaveInstanceState all depend on it.
     */
    private lateinit var puzzleItem: PuzzleSettings
    private  val rewardCallback: FullScreenContentCallback =
        object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                Log.d("GameOver", "Reward Ad was dismissed.")
                setAdLoading(false)
                // If the user earned the reward, onUserEarnedReward has already cleared
                // nextPuzzle.isCompleted, so closing the ad starts the next game; if the flag is
                // still set, a toast is shown instead and the player stays here.
                if (nextPuzzle.isCompleted) {
                    Toast.makeText(
                        this@GameOver,
                        R.string.complete_video_ad,
                        Toast.LENGTH_LONG,
                    ).show()
                } else {
                    startNextGame()
                }
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Log.d("GameOver", "Reward Ad failed to show.")
                rewardedAd = null
                Toast.makeText(this@GameOver, R.string.error_msg, Toast.LENGTH_LONG).show()
            }

            override fun onAdShowedFullScreenContent() {
                Log.d("GameOver", "Ad showed fullscreen content.")
                // Cleared as soon as the ad is on screen, so a second tap cannot show the same ad
                // again.
                rewardedAd = null
            }
        }

    private val adCallback: FullScreenContentCallback =
        object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                BaseApplication.interstitialAd = null
                Log.d("GameOver Ads", "Ad was dismissed, we should play next puzzle")
                startNextGame()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                BaseApplication.interstitialAd = null
                Log.d("GameOver Ads", "Ad failed to show, we should play next puzzle")
                startNextGame()
            }

            override fun onAdShowedFullScreenContent() {
                Log.d("GameOver Ads", "Ad showed fullscreen content.")
            }
        }
    /**
     * Handed to AppHelper.showRewardDialog as the action to run. It shows the loaded rewarded ad
     * with this activity as both host and reward listener, so onUserEarnedReward arrives here;
     * with no ad loaded it only calls setAdLoading, which does nothing.
     */
    private class RewardAdShowAction(private val over: GameOver) : () -> Unit {
        override fun invoke() {
            showRewardAd()
        }
        private fun showRewardAd() {
            val ad = over.rewardedAd
            if (ad != null) {
                ad.setFullScreenContentCallback(over.rewardCallback)
                ad.show(over, over)
            }else{
                    over.setAdLoading(true)
            }
        }

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = GameOverBinding.inflate(layoutInflater)

        setContentView(binding.root)
        AppHelper.loadBannerAd(binding.bannerAdView, this)

        if (savedInstanceState != null) {
            // The list is put back into the shared BaseApplication.puzzles before the fallback
            // below indexes into it, so this order matters after the process is recreated.
            if(savedInstanceState.getParcelableArrayList<Parcelable>("PuzzleArrayList") != null) {
                BaseApplication.puzzles = savedInstanceState.getParcelableArrayList("PuzzleArrayList")!!
            }
            puzzleItem = if (savedInstanceState.getParcelable<PuzzleSettings>(PuzzleSettings.defaults.defaultName)!=null) savedInstanceState.getParcelable(
                PuzzleSettings.defaults.defaultName
            )!! else{
                // Fallback: the puzzle at the list position given by the stored category ordinal,
                // defaulting to CATEGORY1's ordinal.
                BaseApplication.puzzles[ConsentStore.readValue(this, ConsentStore.settingsFile(), ConsentStore.categoryKey(), PuzzleCategory.CATEGORY1.ordinal) as Int]
            }
        } else {
            puzzleItem =  if (intent.getParcelableExtra<PuzzleSettings>(PuzzleSettings.defaults.defaultName)!=null) intent.getParcelableExtra(
                PuzzleSettings.defaults.defaultName
            )!! else{
                BaseApplication.puzzles[ConsentStore.readValue(this, ConsentStore.settingsFile(), ConsentStore.categoryKey(), PuzzleCategory.CATEGORY1.ordinal) as Int]
            }

        }
        if (nextPuzzle.isCompleted) {
            setAdLoading(false)
        }

        starImages[0] = findViewById(R.id.img_star_1)
        starImages[1] = findViewById(R.id.img_star_2)
        starImages[2] = findViewById(R.id.img_star_3)
        starImages[3] = findViewById(R.id.img_star_4)

        // AppHelper.onPuzzleCompleted runs only while the rate flag is false, which is also its
        // default.
        if (!(ConsentStore.readValue(this, ConsentStore.settingsFile(), ConsentStore.rateKey(), false) as Boolean))
            AppHelper.onPuzzleCompleted(this)

        // puzzleItem.elapsedTime is the final time GamePlayActivity copied into the puzzle before
        // opening this screen.
        binding.timeText.text = AppHelper.formatTime(puzzleItem.elapsedTime)

        // The star count comes from the stored setting, not from the play result; it must lie
        // between 0 and 4 to stay inside starImages.
        updateStars(ConsentStore.readValue(this, ConsentStore.settingsFile(), ConsentStore.starsKey(), GameConfig.defaultStar()) as Int)

        binding.hintView.visibility = View.INVISIBLE
        binding.overlayView.visibility = View.INVISIBLE
        binding.bonusView.visibility = View.INVISIBLE
        binding.openPuzzleButton.setOnClickListener { view -> openPuzzle(view) }
        binding.nextPuzzleButton.setOnClickListener { view -> onNextPuzzleClick(view) }
        binding.backButton.setOnClickListener { view -> onBackClick(view) }
    }


    /**
     * Wraps past the last puzzle to index 0, treating index as a position in puzzles; with 10
     * puzzles, index 3 gives 4 and index 9 gives 0.
     */
    private val nextPuzzleIndex: Int
        get() = if (puzzleItem.index < BaseApplication.puzzles.size - 1) {
            puzzleItem.index + 1
        } else 0

    private val nextPuzzle: PuzzleSettings
        get() = BaseApplication.puzzles[nextPuzzleIndex]

    private fun setAdLoading(loading: Boolean) {
        // No-op: no loading indicator is shown.
    }

    /**
     * Replays the same puzzle by passing puzzleItem back; finish() removes this screen, so back
     * from the game does not return here.
     */
    private fun openPuzzle(v: View) {
        context.startActivity(
            Intent(
                context.applicationContext,
                GamePlayActivity::class.java
            ).putExtra(PuzzleSettings.defaults.defaultName, puzzleItem)
        )
        finish()
    }

    private fun onBackClick(view: View) {
        onBackPressed()
    }

    /**
     * A next puzzle whose isCompleted is false opens at once; otherwise the reward dialog decides
     * whether it opens.
     */
    private fun onNextPuzzleClick(v: View) {
        if (!nextPuzzle.isCompleted) {
            startNextGame()
        } else {
            AppHelper.showRewardDialog(this, RewardAdShowAction(this))

        }
    }

    /**
     * Launches nextPuzzle, which wraps to index 0 after the last puzzle, and closes this screen.
     */
    private fun startNextGame() {
        context.startActivity(
            Intent(
                context.applicationContext,
                GamePlayActivity::class.java
            ).putExtra(PuzzleSettings.defaults.defaultName, nextPuzzle)
        )

        finish()
    }

    /**
     * Outlines positions stars..3 first, then fills positions 0 until stars; for stars = 2, the
     * first two images are filled and the last two are outlined.
     */
    private fun updateStars(stars: Int) {
        for (i in stars until starImages.size) {
            if (starImages[i] != null)
                starImages[i]!!.setImageResource(R.drawable.ic_star_border_24dp)
        }
        for (i in 0 until stars) {
            if (starImages[i] != null)
                starImages[i]!!.setImageResource(R.drawable.ic_star_filled_24dp)
        }
    }

    /**
     * Besides persisting the flag, this clears isCompleted on the element of
     * BaseApplication.puzzles itself, which is the value the rewarded ad's dismiss callback
     * checks.
     */
    private fun markRewardClaimed(puzzleId: Int) {

        ConsentStore.writeValue(this, ConsentStore.puzzleFile(), ConsentStore.answerKeyPrefix() + "_" + puzzleId, true)
        nextPuzzle.isCompleted = false
    }

    override fun onUserEarnedReward(rewardItem: RewardItem) {
        // The flag key is answerKeyPrefix() + "_" + the next puzzle's position, for example
        // prefix_4.
        markRewardClaimed(nextPuzzleIndex)
    }

    override fun onBackPressed() {
        // The counter is bumped before shouldShow is asked, so this press counts toward the
        // decision.
        AppHelper.incrementCounter(this)
        if (BaseApplication.shouldShow(this)) {
            // When an ad is due, it is shown with this callback attached; leaving the screen
            // happens inside it once the ad closes or fails.
            val ad = BaseApplication.interstitialAd
            ad?.setFullScreenContentCallback(object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent()
                        BaseApplication.interstitialAd = null
                        // super@GameOver reaches the activity's default back handling rather than
                        // this override, so the counter is not bumped a second time.
                        super@GameOver.onBackPressed()
                        finish()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        super.onAdFailedToShowFullScreenContent(adError)
                        BaseApplication.interstitialAd = null
                        super@GameOver.onBackPressed()
                        finish()
                    }
                })
            ad?.show(this)
        } else {
            super.onBackPressed()
            finish()
        }
    }

    /**
     * Saves the puzzle and the whole shared list so onCreate can rebuild both after the process is
     * recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        Log.d("GameOver", "onSaveInstanceState: ")
        outState.putParcelable(PuzzleSettings.defaults.defaultName, puzzleItem)
        outState.putParcelableArrayList("PuzzleArrayList", BaseApplication.puzzles)
        super.onSaveInstanceState(outState)
    }
}
