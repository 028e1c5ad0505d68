/*
 * Fades the home screen's root background by applying each animated color value as it arrives.
 */
package com.github.kr328.clash

import android.animation.ValueAnimator
import android.widget.LinearLayout
import com.whaleonsky.kitevpnm.R

class ChangeSpeedUpdateListener(private val activity: AccelerateActivity) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // The animator must produce Int values. Any other type makes this cast throw.
        val color = animation.animatedValue as Int
        activity.findViewById<LinearLayout>(R.id.llRoot).setBackgroundColor(color)
    }
}
