package com.github.kr328.clash

import android.view.Gravity
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import com.whaleonsky.kitevpnm.R

/**
 * Id 0 does nothing, id 1 opens the drawer from the left, and any other id throws. Capture must be
 * an AccelerateActivity.
 */
class AccelerateActivityClickListener(private val id: Int, private val capture: Any) : View.OnClickListener {
    override fun onClick(view: View) {
        when (id) {
            0 -> {}
            1 -> (capture as AccelerateActivity).findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(Gravity.LEFT)
            else -> throw NullPointerException()
        }
    }
}
