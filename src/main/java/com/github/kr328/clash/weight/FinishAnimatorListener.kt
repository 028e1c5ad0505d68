/*
 * Runs when the connecting animation ends: it puts the rotating ring back at the fixed ring
 * radius, switches to CONNECTED, notifies the listener and starts the ripple loop.
 */
package com.github.kr328.clash.weight

import android.animation.Animator

import com.github.kr328.clash.model.State

class FinishAnimatorListener(private val view: NewSpeedView) : Animator.AnimatorListener {
    override fun onAnimationStart(animator: Animator) {}
    override fun onAnimationEnd(animator: Animator) {
        //旋转完毕后，恢复起始状态
        view.mRotateRingRadius = view.mRingRadius
        view.currentStatus = State.CONNECTED
        view.onStatusChangeListener?.onStatusChange(view.currentStatus)
        //恢复初始状态后，开始创建水波纹
        if (!view.mIsRunning) {
            view.mIsRunning = true
            view.mCreateCircle.run()
        }
    }

    override fun onAnimationCancel(animator: Animator) {}
    override fun onAnimationRepeat(animator: Animator) {}
}
