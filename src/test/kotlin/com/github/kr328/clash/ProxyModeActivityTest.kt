/*
 * Walks the proxy-mode choice from the main screen through the picker and back. The main screen's
 * label is tapped, and the picker is launched from the intent that tap recorded. Its rows are
 * tapped, and the picker's result is handed back to the main screen. The main screen must then
 * switch the engine to GLOBAL and relabel itself.
 */
package com.github.kr328.clash

import android.app.Activity
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SPUtils
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.core.model.General
import com.whaleonsky.kitevpnm.R
import java.time.Duration
import kotlinx.android.synthetic.main.activity_new_accelerate.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProxyModeActivityTest : AppTest() {
    @Test
    fun choosingGlobalIsSavedAppliedAndShownOnTheMainScreen() {
        server.addUser("alice@example.com", "secret1")
        val main = TestHost.startMain("alice@example.com", "secret1")
        assertEquals("代理模式  智能模式", main.tvProxyMode.text.toString())
        main.tvProxyMode.performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        // Request code 4 ties the picker's result to the main screen. Robolectric does not pass
        // results between activities built separately, so the result is handed back by hand with
        // receiveResult.
        assertEquals(4, request.requestCode)

        val activity = TestHost.launch(ProxyModeActivity::class.java, request.intent).get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val rows = activity.findViewById<RecyclerView>(R.id.rvProxyMode)
        assertEquals(2, rows.childCount)
        rows.getChildAt(1).findViewById<android.view.View>(R.id.ivHelp).performClick()
        assertEquals("全局模式 : " + activity.getString(R.string.global_mode_help), TestHost.snackbar(activity))
        // Tapping the first row leaves the picker open. The second row stores proxyMode 1, sets
        // RESULT_OK and finishes the picker.
        rows.getChildAt(0).performClick()
        assertFalse(activity.isFinishing)
        rows.getChildAt(1).performClick()
        assertEquals(1, SPUtils.getInstance().getInt("proxyMode"))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)

        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        TestHost.idleUntil { Clash.queryGeneral().mode == General.Mode.GLOBAL }
        assertEquals("代理模式  全局模式", main.tvProxyMode.text.toString())
    }
}
