/*
 * Runs when the header color animation ends. It switches the top of the home screen to the
 * dark-on-theme look: the status bar leaves light mode, the root takes the theme color, and icons
 * and text turn white. Then it moves the speed view on. After a user click, a view still
 * connecting gets a one-second radius animation handled by the Finish listeners. Otherwise the
 * view is marked connected directly.
 */
package com.github.kr328.clash

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ColorUtils
import com.github.kr328.clash.model.State
import com.github.kr328.clash.weight.FinishAnimatorListener
import com.github.kr328.clash.weight.FinishAnimatorUpdateListener
import com.github.kr328.clash.weight.NewSpeedView
import com.whaleonsky.kitevpnm.R

class ChangeSpeedAnimationEndListener(private val activity: AccelerateActivity) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        // false clears light mode, so status bar icons stay readable on the theme-colored
        // background set next.
        BarUtils.setStatusBarLightMode(activity.mActivity, false)
        activity.findViewById<LinearLayout>(R.id.llRoot).setBackgroundColor(ColorUtils.getColor(R.color.themeColor))
        activity.findViewById<ImageView>(R.id.ivMenu).setImageResource(R.drawable.ic_menu_white)
        activity.findViewById<TextView>(R.id.tvTitle).setTextColor(ColorUtils.getColor(R.color.white))
        activity.findViewById<ImageView>(R.id.ivNotice).setImageResource(R.drawable.ic_msg_white)
        activity.findViewById<ImageView>(R.id.ivShare).setImageResource(R.drawable.ic_share_white)
        activity.findViewById<LinearLayout>(R.id.llChooseLine).setBackgroundResource(R.drawable.bg_line_white)
        activity.findViewById<TextView>(R.id.tvLineTitle).setTextColor(ColorUtils.getColor(R.color.white))
        activity.findViewById<TextView>(R.id.tvLineTitle).setCompoundDrawablesWithIntrinsicBounds(activity.resources.getDrawable(R.drawable.ic_line_left_white, null), null, null, null)
        activity.findViewById<View>(R.id.vLineBreak).setBackgroundColor(ColorUtils.getColor(R.color.white))
        activity.findViewById<TextView>(R.id.tvCurLine).setTextColor(ColorUtils.getColor(R.color.white))
        activity.findViewById<TextView>(R.id.tvCurLine).setCompoundDrawablesWithIntrinsicBounds(null, null, activity.resources.getDrawable(R.drawable.ic_line_right_white, null), null)
        activity.findViewById<TextView>(R.id.tvExpireTime).setTextColor(ColorUtils.getColor(R.color.white))
        activity.findViewById<TextView>(R.id.tvTraffic).setTextColor(ColorUtils.getColor(R.color.white))
        activity.findViewById<TextView>(R.id.tvExpireTime).setCompoundDrawablesWithIntrinsicBounds(activity.resources.getDrawable(R.drawable.ic_expire_time_white, null), null, null, null)
        activity.findViewById<TextView>(R.id.tvTraffic).setCompoundDrawablesWithIntrinsicBounds(activity.resources.getDrawable(R.drawable.ic_traffic_white, null), null, null, null)
        // The buy button is selected and takes the theme color, so it stands out against the now
        // theme-colored header.
        activity.findViewById<TextView>(R.id.tvBuy).isSelected = true
        activity.findViewById<TextView>(R.id.tvBuy).setTextColor(ColorUtils.getColor(R.color.themeColor))
        val speedView = activity.findViewById<NewSpeedView>(R.id.svStart)
        // isClickSpeed picks between the two paths. The animated finish runs only while the view
        // is still CONNECTING, and in any other state this branch does nothing.
        if (activity.isClickSpeed) {
            if (speedView.currentStatus === State.CONNECTING) {
                // Any running speedAnimator is cancelled and dropped, and angle is reset to 0.
                // This keeps it from going on changing the view while the new animator runs.
                if (speedView.speedAnimator != null) {
                    speedView.speedAnimator!!.cancel()
                    speedView.speedAnimator = null
                    speedView.angle = 0f
                }
                // The radius animates from mRingRadius down to mInnerRadius over the 1000 ms set
                // below.
                val animator =
                    ValueAnimator.ofInt(speedView.mRingRadius, speedView.mInnerRadius)
                animator.addUpdateListener(
                    FinishAnimatorUpdateListener(
                        speedView
                    )
                )
                animator.addListener(
                    FinishAnimatorListener(
                        speedView
                    )
                )
                animator.duration = 1000
                animator.start()
            }
        } else {
            // The state is set before the listener is called, so a listener that reads
            // currentStatus already sees CONNECTED.
            speedView.currentStatus = State.CONNECTED
            if (speedView.onStatusChangeListener != null) {
                speedView.onStatusChangeListener!!.onStatusChange(State.CONNECTED)
            }
            // The mIsRunning check means mCreateCircle is started only once, even if this end
            // callback fires again.
            if (!speedView.mIsRunning) {
                speedView.mIsRunning = true
                speedView.mCreateCircle.run()
            }
        }
    }
}
