/*
 * Produces the ripple circles: each run adds a Circle at most once per mSpeed interval, then
 * reposts itself until mIsRunning is cleared.
 */
package com.github.kr328.clash.weight

class CreateCircleRunnable(private val view: NewSpeedView) : Runnable {
    override fun run() {
        if (view.mIsRunning) {
            val currentTime = System.currentTimeMillis()
            if (currentTime - view.mLastCreateTime >= view.mSpeed) {
                val circle = view.Circle()
                view.mCircleList.add(circle)
                view.invalidate()
                view.mLastCreateTime = currentTime
            }
            view.postDelayed(this, view.mSpeed)
        }
    }
}
