package com.cyravel.melopuzzlegames

import android.app.Activity
import android.view.animation.Animation
import androidx.recyclerview.widget.LinearSmoothScroller

class GamePlayActivity : Activity() {
    // Snaps the scrolled item to the start on both axes.
    class PuzzleLayoutManager(activity: GamePlayActivity) :
        LinearSmoothScroller(activity) {
        /**
         * -1 is LinearSmoothScroller's snap-to-start value.
         */
        override fun getVerticalSnapPreference(): Int = -1

        override fun getHorizontalSnapPreference(): Int = -1
    }

    class ViewEnableListener(private val activity: GamePlayActivity) :
        Animation.AnimationListener {
        /**
         * The target view stays disabled while the animation runs, so it cannot be tapped
         * mid-animation.
         */
        override fun onAnimationStart(animation: Animation) {
            activity.targetView().isEnabled = false
        }

        override fun onAnimationEnd(animation: Animation) {
            activity.targetView().isEnabled = true
        }

        override fun onAnimationRepeat(animation: Animation) {}
    }

    class ButtonEnableListener(private val activity: GamePlayActivity) :
        Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {
            // actionButton likewise ignores taps until the animation ends.
            activity.binding.actionButton.isEnabled = false
        }

        override fun onAnimationEnd(animation: Animation) {
            activity.binding.actionButton.isEnabled = true
        }

        override fun onAnimationRepeat(animation: Animation) {}
    }
}
