/*
 * On each animation frame, sets the connecting ring's radius from the Int animated value, sets its
 * stroke width in proportion, then requests a redraw.
 */
package com.github.kr328.clash.weight

import android.animation.ValueAnimator

import com.blankj.utilcode.util.ConvertUtils

class FinishAnimatorUpdateListener(private val view: NewSpeedView) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        view.mRotateRingRadius = valueAnimator.animatedValue as Int
        //线宽随旋转圆环半径变化
        view.mRotateRingWidth =
            (view.mRotateRingRadius - view.mInnerRadius) * 1.0f / (view.mRingRadius * 1.0f) *
                    ConvertUtils.dp2px(4F)
        view.postInvalidate()
    }
}
