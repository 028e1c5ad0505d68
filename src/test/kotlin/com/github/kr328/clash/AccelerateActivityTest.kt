/*
 * Drives AccelerateActivity under Robolectric against the server that AppTest provides. older
 * signs in a user with almost no traffic left and waits until a current line is shown; each test
 * then checks one part of the screen. Robolectric only records service starts and stops, so the
 * tests build and destroy TunService by hand, and settle lets delayed UI work finish.
 */
package com.github.kr328.clash

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.core.model.General
import com.github.kr328.clash.model.State
import com.github.kr328.clash.remote.withProfile
import com.github.kr328.clash.service.TunService
import com.github.kr328.clash.common.Global
import com.whaleonsky.kitevpnm.R
import java.time.Duration
import kotlinx.android.synthetic.main.activity_accelerate.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AccelerateActivityTest : AppTest() {
    private fun older(): AccelerateActivity {
        // Used traffic is 10 GiB less 300 MiB, which the traffic line below shows as 300.0MB
        // remaining.
        server.addUser("alice@example.com", "secret1", "Alice").trafficUsed = 10L * 1024 * 1024 * 1024 - 300L * 1024 * 1024
        val intent = Intent(Global.application, AccelerateActivity::class.java).putExtras(TestHost.signIn("alice@example.com", "secret1"))
        val activity = TestHost.launch(AccelerateActivity::class.java, intent).get()
        // Waiting for the line name means the tests start from a screen whose profile has already
        // loaded.
        TestHost.idleUntil { activity.tvCurLine.text.isNotEmpty() }
        return activity
    }

    /**
     * idleFor advances the main looper's clock by two seconds and runs everything scheduled within
     * that time.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    @Test
    fun accountSubscriptionAndCurrentLineShow() {
        val activity = older()
        assertEquals("用户名: alice@example.com", activity.tvUsername.text.toString())
        assertEquals("剩余流量: 300.0MB", activity.tvTraffic.text.toString())
        // The active profile was committed from the user's subscription link.
        assertEquals(server.users[0].pcSub, runBlocking { withProfile { queryActive() } }!!.uri.toString())
        assertEquals("香港 01", activity.tvCurLine.text.toString())
        // The address map is filled after the line is shown, so the test waits for it instead of
        // asserting at once.
        TestHost.idleUntil { AccelerateActivity.proxyServerAddress["日本 02"] == "127.0.0.1" }
        TestHost.idleUntil { TestHost.dialogMessage() == server.notice.content }
    }

    @Test
    fun aProxyNamedByANumberGetsItsAddressAndOneWithoutAServerNone() {
        // That user's link path now answers with oddProfile instead of the default profile.
        TestHost.replies["/link/" + server.addUser("alice@example.com", "secret1").token] = TestHost.oddProfile
        val intent = Intent(Global.application, AccelerateActivity::class.java).putExtras(TestHost.signIn("alice@example.com", "secret1"))
        TestHost.launch(AccelerateActivity::class.java, intent)
        TestHost.idleUntil { AccelerateActivity.proxyServerAddress.size == 2 }
        // Only proxies with a server appear, keyed by name, so the one named 2046 keeps its own
        // entry.
        assertEquals(mapOf("香港 01" to "10.0.0.1", "2046" to "10.0.0.2"), AccelerateActivity.proxyServerAddress)
    }

    @Test
    fun connectAnimatesToConnectedAndBack() {
        val activity = older()
        activity.svStart.performClick()
        assertEquals(State.CONNECTING, activity.svStart.currentStatus)
        // The queued start intent is used to build TunService and send it one start command, which
        // runs Clash.start and Broadcasts.clashStarted.
        val service = Robolectric.buildService(TunService::class.java, shadowOf(Global.application).nextStartedService).create().startCommand(0, 1)
        TestHost.idleUntil { activity.svStart.currentStatus == State.CONNECTED }
        settle()
        assertEquals(activity.getColor(R.color.white), activity.tvCurLine.currentTextColor)

        activity.svStart.performClick()
        // stopService is only recorded, so destroy is called by hand to run Clash.stop and
        // Broadcasts.clashStopped.
        service.destroy()
        settle()
        assertEquals(State.STOPPED, activity.svStart.currentStatus)
        assertEquals(activity.getColor(R.color.subTitleColor), activity.tvCurLine.currentTextColor)
    }

    @Test
    fun lineModeAndSettingsEntriesWork() {
        val activity = older()
        activity.llChooseLine.performClick()
        val line = shadowOf(activity).nextStartedActivityForResult
        assertEquals(LinesActivity::class.java.name, line.intent.component!!.className)
        // Simulates LinesActivity returning the chosen line.
        shadowOf(activity).receiveResult(line.intent, Activity.RESULT_OK, Intent().putExtra("curNodeName", "日本 02"))
        assertEquals("日本 02", activity.tvCurLine.text.toString())

        activity.tvProxyMode.performClick()
        val mode = shadowOf(activity).nextStartedActivityForResult
        // The mode is stored before the result arrives, so the screen reads 1 when it handles the
        // result; the assertions show that 1 means GLOBAL.
        com.blankj.utilcode.util.SPUtils.getInstance().put("proxyMode", 1, true)
        shadowOf(activity).receiveResult(mode.intent, Activity.RESULT_OK, null)
        TestHost.idleUntil { Clash.queryGeneral().mode == General.Mode.GLOBAL }
        assertEquals("代理模式  全局模式", activity.tvProxyMode.text.toString())

        TestHost.clickText(activity, activity.getString(R.string.settings))
        assertEquals(SettingsNetworkActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.tvBuy.performClick()
        assertEquals(server.url + "/user/shop", shadowOf(activity).nextStartedActivity.getStringExtra("url"))
    }
}
