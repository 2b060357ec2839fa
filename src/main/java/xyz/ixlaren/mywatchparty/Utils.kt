package xyz.ixlaren.mywatchparty

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline

class Utils {
    companion object {

        /**
         * Makes a view blink with an [AlphaAnimation]
         * @param view view to blink
         * @param dur in milis
         */
        fun blinkAnimation(view: View, dur: Long) {
            // Alpha runs 0.2 to 1.0 and back forever; the caller must clear the animation to stop
            // it.
            val animation: Animation = AlphaAnimation(0.2f, 1.0f).apply {
                duration = dur
                // Each cycle waits 20 ms before running.
                startOffset = 20
                repeatMode = Animation.REVERSE
                repeatCount = Animation.INFINITE
            }
            view.startAnimation(animation)
        }

        /**
         * with an ObjectAnimator Makes a view smaller and then bigger again
         * @param view view to animate
         * @param dur of one grow/shrink
         * @param scaleTo to what scale
         * @param repeatCount how often shold the 'grow shrink cycle' be repeated
         */
        fun growShrinkAnimation(view: View, dur: Long, scaleTo: Float, repeatCount: Int) {
            // Only end values are given, so the animation starts from the view's current scale.
            val pvhX = PropertyValuesHolder.ofFloat("scaleX", scaleTo)
            val pvhY = PropertyValuesHolder.ofFloat("scaleY", scaleTo)
            ObjectAnimator.ofPropertyValuesHolder(view, pvhX, pvhY).apply {
                duration = dur
                // REVERSE with repeatCount n gives n+1 passes; for example 1 means shrink once and
                // grow back once, taking 2*dur in total.
                this.repeatCount = repeatCount
                repeatMode = ValueAnimator.REVERSE
                start()
            }
        }

        /**
         * Animates the Guideline to a newly specified position
         * @param gl guideline for the guideline that is to be animated
         * @param startValue start value
         * @param endValue end value
         * @param duration of the animation
         */
        fun animValueChange(gl: Guideline, startValue: Float, endValue: Float, duration: Long) {
            // The same params object is changed on every frame and then reassigned, because the
            // reassignment is what triggers a new layout.
            val lp = gl.layoutParams as ConstraintLayout.LayoutParams
            ValueAnimator.ofFloat(startValue, endValue).apply {
                this.duration = duration
                interpolator = AccelerateDecelerateInterpolator()
                addUpdateListener {
                    // guidePercent is a fraction of the parent, so values are expected between 0
                    // and 1.
                    lp.guidePercent = it.animatedValue as Float
                    gl.layoutParams = lp
                }
            }.start()
        }

        /**
         * Animates a view to change it's backgroundColor
         * @param target to be animated
         * @param duration of the animation
         * @param endColor to change to
         */
        fun changeColorAnimation(target: View, duration: Long, endColor: Int) {
            // ofArgb blends colour channels, so the colours in between are real mixes, not raw
            // integer steps; the start is the current background colour.
            val startColor = (target.background as? ColorDrawable)?.color ?: Color.TRANSPARENT
            ObjectAnimator.ofArgb(target, "backgroundColor", startColor, endColor).setDuration(duration).start()
        }

        /**
         * Converts dp units to pixels to alocate the perfect heights
         * @param dip in dp
         * @param context to access DisplayMetrics
         * @return the dp in px
         */
        fun dpToPx(dip: Float, context: Context): Int =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.resources.displayMetrics).toInt()
    }
}
