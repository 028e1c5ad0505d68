package com.github.kr328.clash

import android.view.Gravity
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import com.whaleonsky.kitevpnm.R

/**
 * Id 0 does nothing, id 1 opens the drawer from the left, and any other id throws.
 */
class AccelerateActivityClickListener(private val id: Int, private val activity: AccelerateActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        when (id) {
            0 -> {}
            1 -> activity.findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(Gravity.LEFT)
            else -> throw NullPointerException()
        }
    }
}
