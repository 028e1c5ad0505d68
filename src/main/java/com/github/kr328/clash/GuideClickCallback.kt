/*
 * Moves a highlight guide forward on each click and drives the activity's left drawer around it.
 * When the isLeftDrawer flag is set, the click opens the drawer and advances only once the drawer
 * reports it is open. When isLastClick is set, the click advances and then closes the drawer. The
 * caller owns both shared flags, and each branch clears its flag so that its drawer action runs
 * once.
 */
package com.github.kr328.clash

import android.view.Gravity
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import kotlin.jvm.internal.Ref
import zhy.com.highlight.HighLight
import zhy.com.highlight.interfaces.HighLightInterface

class GuideClickCallback(val activity: NewAccelerateActivity, val isLeftDrawer: Ref.BooleanRef, val highLight: HighLight, val isLastClick: Ref.BooleanRef) : HighLightInterface.OnClickCallback {
    override fun onClick() {
        if (isLeftDrawer.element) { //是否打开左侧边栏
            val layout = activity.findViewById<DrawerLayout>(R.id.drawerLayout)!!
            // next is deferred to onDrawerOpened, so the following step starts only after the
            // drawer is fully open.
            layout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
                override fun onDrawerOpened(drawerView: View) {
                    isLeftDrawer.element = false
                    highLight.next()
                }

                override fun onDrawerClosed(drawerView: View) {
                    // The listener unregisters itself on close, so it stays attached until the
                    // drawer shuts again.
                    layout.removeDrawerListener(this)
                }
            })
            layout.openDrawer(Gravity.LEFT)
        } else if (isLastClick.element) { //是否点击最后一个
            isLastClick.element = false
            highLight.next()
            // The guide advances first, and then the drawer closes.
            activity.findViewById<DrawerLayout>(R.id.drawerLayout)!!.closeDrawer(Gravity.LEFT)
        } else {
            highLight.next()
        }
    }
}
