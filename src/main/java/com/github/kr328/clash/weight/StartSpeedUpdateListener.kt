/*
 * Copies each frame's Float animated value into the rotation angle used by the CONNECTING drawing,
 * then redraws.
 */
package com.github.kr328.clash.weight

import android.animation.ValueAnimator

class StartSpeedUpdateListener(private val view: NewSpeedView) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        view.angle = valueAnimator.animatedValue as Float
        view.postInvalidate()
    }
}
