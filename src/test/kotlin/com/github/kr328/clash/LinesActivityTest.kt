/*
 * Robolectric tests drive LinesActivity against the fake server. The shared lines() helper adds an
 * extra line and a user, logs in through the main screen and opens the line list with that user's
 * default proxy group. It then waits for the update toast and 600 ms more, so every test starts
 * from a fully bound list. The tests check flags, status and delay colours, and that a tap
 * switches both GLOBAL and the default group and returns the node name. They also check the
 * members-only shop prompt and that the refresh menu downloads the subscription again.
 */
package com.github.kr328.clash

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.kr328.clash.core.Clash
import com.whaleonsky.kitevpnm.R
import de.hdodenhof.circleimageview.CircleImageView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import panel.Line

/**
 * The 1600dp-high screen lets the RecyclerView attach all five rows at once, which row() relies on
 * because it only searches attached children.
 */
@Config(qualifiers = "h1600dp")
class LinesActivityTest : AppTest() {
    /**
     * Order matters: the line must be added before login so the downloaded profile contains it,
     * and the activity needs the defaultProxyGroup extra to know which group a tap switches.
     */
    private fun lines(): LinesActivity {
        server.lines += Line("测试线路")
        server.addUser("alice@example.com", "secret1")
        TestHost.startMain("alice@example.com", "secret1")
        val intent = Intent().putExtra("defaultProxyGroup", server.users[0].defaultProxy)
        val activity = TestHost.launch(LinesActivity::class.java, intent).get()
        TestHost.idleUntil { TestHost.toast() == "更新节点成功!!!" }
        // The extra 600 ms of main-looper time lets the adapter finish binding rows after the
        // toast; without it, row() may not find a row yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        return activity
    }

    /**
     * Looks a row up among the currently attached RecyclerView children by its tvName text;
     * first() throws NoSuchElementException when no bound row has that name.
     */
    private fun LinesActivity.row(name: String) =
        findViewById<RecyclerView>(R.id.rvLines).let { rv ->
            (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tvName).text == name }
        }

    @Test
    fun linesShowFlagStatusAndDelayAndATapSelectsTheLine() {
        val activity = lines()
        // The four profile lines keep their order and the line added by lines() comes last.
        assertEquals(listOf("香港 01", "日本 02", "美国 03", "新加坡 04", "测试线路"), activity.linesAdapter.data.map { (it as com.github.kr328.clash.adapter.ProxyAdapter.ProxyInfo).name })
        val hk = activity.row("香港 01")
        assertEquals(R.drawable.hk, shadowOf(hk.findViewById<CircleImageView>(R.id.ivFlag).drawable).createdFromResId)
        // The row matching the group's current selection starts checked.
        assertTrue(hk.findViewById<RadioButton>(R.id.radio).isChecked)
        assertEquals("正常", hk.findViewById<TextView>(R.id.tvLineStatus).text.toString())
        assertEquals(Color.parseColor("#4CAF50"), hk.findViewById<TextView>(R.id.tvLineStatus).currentTextColor)
        val vip = activity.row("新加坡 04")
        assertEquals(activity.getString(R.string.only_vip), vip.findViewById<TextView>(R.id.tvLineStatus).text.toString())
        assertEquals(activity.getColor(R.color.delay_high), vip.findViewById<TextView>(R.id.tvLineStatus).currentTextColor)
        // A line name with no matching flag falls back to the launcher icon.
        assertEquals(R.mipmap.ic_launcher, shadowOf(activity.row("测试线路").findViewById<CircleImageView>(R.id.ivFlag).drawable).createdFromResId)
        // rows are pinged when they are bound once the server addresses are read, as when scrolled back to
        TestHost.idleUntil { AccelerateActivity.proxyServerAddress.isNotEmpty() }
        // Delays are only measured when a row binds after proxyServerAddress is filled, so forcing
        // a rebind triggers the pings.
        activity.linesAdapter.notifyDataSetChanged()
        TestHost.idleUntil { activity.row("香港 01").findViewById<TextView>(R.id.tvDelay).text.endsWith("ms") }
        assertEquals(activity.getColor(R.color.delay_low), activity.row("香港 01").findViewById<TextView>(R.id.tvDelay).currentTextColor)

        activity.row("日本 02").performClick()
        // The selection reaches the core asynchronously, so the test waits on GLOBAL before
        // checking the default group.
        TestHost.idleUntil { Clash.queryProxyGroups().first { it.name == "GLOBAL" }.now == "日本 02" }
        assertEquals("日本 02", Clash.queryProxyGroups().first { it.name == server.users[0].defaultProxy }.now)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("日本 02", shadowOf(activity).resultIntent.getStringExtra("curNodeName"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aProxyNamedByANumberGetsItsAddressAndOneWithoutAServerNone() {
        // The user's subscription path answers with TestHost.oddProfile instead of the normal
        // profile; addUser returns the user whose token builds that path.
        TestHost.replies["/link/" + server.addUser("alice@example.com", "secret1").token] = TestHost.oddProfile
        TestHost.startMain("alice@example.com", "secret1")
        TestHost.launch(LinesActivity::class.java, Intent().putExtra("defaultProxyGroup", "节点选择"))
        TestHost.idleUntil { TestHost.toast() == "更新节点成功!!!" && AccelerateActivity.proxyServerAddress.size == 2 }
        // Proxies are keyed by name, including one whose name is a number; a proxy with no server
        // gets no entry, which is why the map has exactly two.
        assertEquals(mapOf("香港 01" to "10.0.0.1", "2046" to "10.0.0.2"), AccelerateActivity.proxyServerAddress)
    }

    @Test
    fun aMembersOnlyLineOffersTheShopAndTheMenuRefreshesTheProfile() {
        val activity = lines()
        activity.row("新加坡 04").performClick()
        // Tapping a members-only line does not switch; it asks the user to upgrade.
        assertEquals(activity.getString(R.string.update_vip), TestHost.dialogMessage())
        TestHost.clickDialog(DialogInterface.BUTTON_POSITIVE)
        val shop = shadowOf(activity).nextStartedActivityForResult
        // Request code 3 marks the shop opened from the line list.
        assertEquals(3, shop.requestCode)
        assertEquals(server.url + "/user/shop", shop.intent.getStringExtra("url"))

        // Counting subscription downloads first makes the check below exact: the menu must cause
        // exactly one more.
        val downloads = server.requests.count { it.startsWith("GET /link/") }
        shadowOf(activity).clickMenuItem(R.id.menuRefresh)
        TestHost.idleUntil { server.requests.count { it.startsWith("GET /link/") } == downloads + 1 }
    }
}
