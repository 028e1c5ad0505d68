/*
 * Robolectric tests for NewAccelerateActivity, the main screen, reached via TestHost.startMain
 * after login against the fake server. They cover account figures and their refresh on resume, the
 * notice and update dialogs, and the first subscription being imported, activated and later
 * updated, with fallback when a download fails. Further tests cover the start button's prompt, VPN
 * consent, TunService start and stop, sign-in with and without an ad, the page links, the guide
 * overlay, logout, expired sessions and back. TestHost.mainScreen is the controller of the started
 * screen, so pause().resume() on it drives the refresh.
 */
package com.github.kr328.clash

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import com.blankj.utilcode.util.SPUtils
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.remote.Broadcasts
import com.github.kr328.clash.remote.withProfile
import com.github.kr328.clash.common.Global
import com.github.kr328.clash.service.TunService
import com.github.kr328.clash.weight.CustomView
import com.google.android.gms.ads.MobileAds
import com.whaleonsky.kitevpnm.R
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.android.synthetic.main.activity_new_accelerate.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

class NewAccelerateActivityTest : AppTest() {
    /**
     * Pops the next activity this screen started; each call consumes one intent, so a second call
     * returns the next one or null.
     */
    private fun NewAccelerateActivity.opened(): Intent = shadowOf(this).nextStartedActivity

    @Test
    fun accountLevelTrafficNavLinksAndServerSwitchesShow() {
        // 3 GB total with 1 GB used leaves 2 GB, shown below as "2.0GB".
        server.addUser("alice@example.com", "secret1", "Alice").apply {
            classLevel = 2
            trafficTotal = 3L * 1024 * 1024 * 1024
            trafficUsed = 1024L * 1024 * 1024
        }
        // These userApi fields are set before login; the screen built from them is checked below.
        server.userApi.qq = "1,7"
        server.userApi.email = "2099-01-01 00:00:00"
        val activity = TestHost.startMain("alice@example.com", "secret1")
        assertEquals("用户名: Alice", activity.tvUsername.text.toString())
        // Only the date part before the first space of classExpire is shown.
        assertEquals("到期时间: " + server.users[0].classExpire.substringBefore(' '), activity.tvExpireTime.text.toString())
        assertEquals("会员等级: 高级会员", activity.tvClass.text.toString())
        assertEquals("剩余流量: 2.0GB", activity.tvTraffic.text.toString())
        assertEquals(View.INVISIBLE, activity.tvPackage.visibility)
        assertEquals(View.GONE, activity.llFlexible.visibility)

        // refreshed on resume: the server's new figures show
        server.users[0].trafficUsed = 3L * 1024 * 1024 * 1024 - 512L * 1024 * 1024
        server.users[0].classLevel = 3
        TestHost.mainScreen.pause().resume()
        TestHost.idleUntil { activity.tvTraffic.text.toString() == "剩余流量: 不限" }

        val links = TestHost.allViews(activity.llFlexible).filterIsInstance<CustomView>()
        assertEquals(listOf("公告", "邀请好友"), links.map { it.title })
        links[1].tvTitle.performClick()
        // The link is started from the application context, so the shadow of Global.application
        // records it.
        assertEquals(server.url + "/user/invite", shadowOf(Global.application).nextStartedActivity.getStringExtra("url"))
    }

    @Test
    fun trafficUnderAGigabyteShowsInMegabytesAndAnUnknownLevelAsItsNumber() {
        server.addUser("alice@example.com", "secret1").apply {
            classLevel = 1
            // 300 MB left is under a gigabyte, so it shows as "300.0MB" rather than in GB.
            trafficUsed = trafficTotal - 300L * 1024 * 1024
        }
        // Without a description for level 1 in the config, the level shows as its bare number.
        server.config.getAsJsonObject("levelDesc").remove("l1")
        val activity = TestHost.startMain("alice@example.com", "secret1")
        assertEquals("会员等级: 1", activity.tvClass.text.toString())
        assertEquals("剩余流量: 300.0MB", activity.tvTrafficLeft.text.toString())
    }

    @Test
    fun noticeCanBeMutedForTodayThenTheUpdateIsOffered() {
        server.addUser("alice@example.com", "secret1")
        server.notice.version_code = 2
        server.notice.bootstrap_show = "1"
        server.notice.bootstrap_img = server.url + "/start.png"
        val activity = TestHost.startMain("alice@example.com", "secret1")
        TestHost.idleUntil { TestHost.dialogMessage() == server.notice.content }
        // The negative button mutes the notice for today and stores the start image switch and URL
        // from the notice.
        TestHost.clickDialog(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(SPUtils.getInstance().getBoolean("startImgSwitch"))
        assertEquals(server.url + "/start.png", SPUtils.getInstance().getString("startImgUrl"))

        // Reloading while the notice is muted skips it and offers the update for version_code 2
        // instead.
        activity.initData(null)
        TestHost.idleUntil { TestHost.dialogMessage() == server.notice.description }
        TestHost.clickDialog(DialogInterface.BUTTON_POSITIVE)
        // Accepting the update opens the notice's download link as the intent data.
        assertEquals(server.notice.download, activity.opened().data.toString())
    }

    @Test
    fun theUpdateDialogComparesVersionCodes() {
        server.addUser("alice@example.com", "secret1")
        val activity = TestHost.startMain("alice@example.com", "secret1")
        val older = server.notice.copy(version_code = 1)
        TestHost.dialog()?.dismiss()
        // Round-tripping through Gson turns the server's notice into a NoticeInfo; with
        // version_code 1 no update dialog appears.
        activity.showUpdateDialog(com.google.gson.Gson().fromJson(com.google.gson.Gson().toJson(older), com.github.kr328.clash.model.NoticeInfo::class.java))
        assertNull(TestHost.dialog())
    }

    @Test
    fun firstSubscriptionIsImportedLoadedShownAndLaterUpdated() {
        server.addUser("alice@example.com", "secret1")
        val alice = TestHost.startMain("alice@example.com", "secret1")
        assertEquals("香港 01", alice.tvCurLine.text.toString())
        // The first subscription URL becomes the active profile, its file holds the proxy groups,
        // and the default group is set to the first line.
        val active = runBlocking { withProfile { queryActive() } }!!
        assertEquals(server.users[0].androidSub[0], active.uri.toString())
        assertTrue(alice.resolveProfileFile(active.id).readText().contains("proxy-groups"))
        assertEquals("香港 01", Clash.queryProxyGroups().first { it.name == server.users[0].defaultProxy }.now)

        // Reversing the list makes another URL first; after resume the active profile takes that
        // URL but keeps its id, so it is updated in place rather than added.
        server.users[0].androidSub.reverse()
        TestHost.mainScreen.pause().resume()
        TestHost.idleUntil { runBlocking { withProfile { queryActive() } }!!.uri.toString() == server.users[0].androidSub[0] }
        assertEquals(active.id, runBlocking { withProfile { queryActive() } }!!.id)
    }

    @Test
    fun aSubscriptionThatFailsToDownloadFallsBackToTheNext() {
        // The first subscription points to a path the server cannot serve, so the second one
        // becomes active and the line still loads.
        server.addUser("bob@example.com", "hunter22").androidSub[0] = server.url + "/link/missing"
        val bob = TestHost.startMain("bob@example.com", "hunter22")
        assertEquals(server.users[0].androidSub[1], runBlocking { withProfile { queryActive() } }!!.uri.toString())
        assertEquals("香港 01", bob.tvCurLine.text.toString())
    }

    @Test
    fun aFailedRefreshOnResumeKeepsTheLineAndAWorkingOneDownloadsAgain() {
        // the subscription is served under another host name, so that only its download can fail
        val alice = server.addUser("alice@example.com", "secret1")
        alice.androidSub[0] = alice.androidSub[0].replace("127.0.0.1", "localhost")
        val activity = TestHost.startMain("alice@example.com", "secret1")
        // Errors in the background refresh would go to the default handler, so they are collected
        // here and checked to be empty; the old handler is restored in finally.
        val uncaught = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        try {
            // TestHost.down makes the subscription host unreachable while the API host stays up.
            TestHost.down += "localhost"
            val userInfos = server.requests.count { it == "GET /v1/userinfo" }
            TestHost.mainScreen.pause().resume()
            // A new userinfo request shows that the resume refresh ran with the download failing.
            TestHost.idleUntil { server.requests.count { it == "GET /v1/userinfo" } > userInfos }
            TestHost.down.clear()
            // With the host back, exactly one more download must follow the next resume.
            val downloads = server.requests.count { it == "GET /link/${alice.token}" }
            TestHost.mainScreen.pause().resume()
            TestHost.idleUntil { server.requests.count { it == "GET /link/${alice.token}" } == downloads + 1 }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(listOf<Throwable>(), uncaught)
        assertEquals("香港 01", activity.tvCurLine.text.toString())
    }

    @Test
    fun startButtonFirstSendsToTheLinesThenConnectsAndDisconnects() {
        server.addUser("alice@example.com", "secret1")
        val activity = TestHost.startMain("alice@example.com", "secret1")
        // The first press asks the user to choose a line (the traffic test clears
        // isFirstClickSpeed to skip this); confirming opens the lines screen with request code 5.
        activity.svStart.performClick()
        assertEquals(activity.getString(R.string.please_choose_line), TestHost.dialogMessage())
        TestHost.clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(5, shadowOf(activity).nextStartedActivityForResult.requestCode)

        val prompt = Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog")
        shadowOf(activity.packageManager).addActivityIfNotPresent(prompt.component!!)
        // While VpnService.prepare returns a consent intent, the press launches it with request
        // code 1 instead of starting the VPN.
        ShadowVpnService.setPrepareResult(prompt)
        activity.svStart.performClick()
        assertEquals(1, shadowOf(activity).nextStartedActivityForResult.requestCode)
        ShadowVpnService.setPrepareResult(null)
        // After consent prepare returns null, and RESULT_OK makes the screen start TunService.
        shadowOf(activity).receiveResult(prompt, android.app.Activity.RESULT_OK, null)
        // The service is built from the intent the screen started and run through onStartCommand
        // so the VPN actually comes up.
        val service = Robolectric.buildService(TunService::class.java, shadowOf(Global.application).nextStartedService).create().startCommand(0, 1)
        TestHost.idleUntil { activity.tvVpnStatus.visibility == View.VISIBLE }
        assertTrue(Broadcasts.vpnRunning && Clash.running)

        // A second press while running stops TunService; the status label hides only once the
        // service is destroyed.
        activity.svStart.performClick()
        assertEquals(TunService::class.java.name, shadowOf(Global.application).nextStoppedService.component!!.className)
        service.destroy()
        TestHost.idleUntil { activity.tvVpnStatus.visibility == View.INVISIBLE }
        assertFalse(Broadcasts.vpnRunning || Clash.running)
    }

    @Test
    fun withoutTrafficOrLineTheStartButtonExplains() {
        // 10 GB used is more than this account's total, so the start button explains there is no
        // traffic and offers the shop.
        server.addUser("alice@example.com", "secret1").trafficUsed = 10L * 1024 * 1024 * 1024
        val activity = TestHost.startMain("alice@example.com", "secret1")
        SPUtils.getInstance().put("isFirstClickSpeed", false, true)
        activity.svStart.performClick()
        assertEquals(activity.getString(R.string.dialog_no_traffic), TestHost.dialogMessage())
        TestHost.clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(server.url + "/user/shop", activity.opened().getStringExtra("url"))
        // An empty node name gets its own message, and no service is started.
        activity.curNodeName = ""
        activity.svStart.performClick()
        assertEquals(activity.getString(R.string.dialog_no_node_selected), TestHost.dialogMessage())
        assertNull(shadowOf(Global.application).nextStartedService)
    }

    @Test
    fun signInWithoutAnAdSignsAtOnceAndTheCountdownSurvivesARestart() {
        server.addUser("alice@example.com", "secret1")
        val activity = TestHost.startMain("alice@example.com", "secret1")
        val before = server.users[0].trafficTotal
        activity.tvSign.performClick()
        TestHost.idleUntil { TestHost.snackbar(activity)?.startsWith("签到成功") == true }
        assertTrue(server.users[0].trafficTotal > before)
        assertFalse(activity.tvSign.isEnabled)
        // Reads the seconds left from the button text, e.g. 60 after signing in.
        val left = Regex("签到 \\((\\d+)s\\)").find(activity.tvSign.text)!!.groupValues[1].toInt()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        // Two seconds of main-looper time take the running countdown down by two, e.g. 60 to 58.
        assertEquals("签到 (${left - 2}s)", activity.tvSign.text.toString())

        // A freshly launched screen keeps the countdown instead of re-enabling sign-in; the test
        // expects one second less than the old view, e.g. 57.
        val again = TestHost.launch(NewAccelerateActivity::class.java, activity.intent).get()
        assertFalse(again.tvSign.isEnabled)
        assertEquals("签到 (${left - 3}s)", again.tvSign.text.toString())

        // once the countdown has run out, a later start offers the sign-in at once
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(left.toLong()))
        assertTrue(again.tvSign.isEnabled)
        assertTrue(TestHost.launch(NewAccelerateActivity::class.java, activity.intent).get().tvSign.isEnabled)
    }

    @Test
    fun signInWithAnAdLoadedShowsTheAdThenSigns() {
        server.addUser("alice@example.com", "secret1")
        // With test ads served, the sign-in shows an interstitial first; the check-in endpoint
        // must still be hit exactly once.
        MobileAds.serveTestAds(2)
        val activity = TestHost.startMain("alice@example.com", "secret1")
        activity.tvSign.performClick()
        TestHost.idleUntil { TestHost.snackbar(activity)?.startsWith("签到成功") == true }
        assertTrue(activity.isGoogleInterstitial)
        assertEquals(1, server.requests.count { it == "GET /user/apicheckin" })
    }

    @Test
    fun drawerAndMainEntriesOpenTheirPages() {
        server.addUser("alice@example.com", "secret1")
        val activity = TestHost.startMain("alice@example.com", "secret1")
        // An empty path means the personal center opens the server's base URL.
        val pages = mapOf(
            R.string.personal_center to "", R.string.buy_package to "/user/shop",
            R.string.customer_service to "/user/ticket", R.string.message_center to "/user/announcement",
        )
        for ((text, path) in pages) {
            TestHost.clickText(activity, activity.getString(text))
            val intent = activity.opened()
            assertEquals(BrowserActivity::class.java.name, intent.component!!.className)
            assertEquals(server.url + path, intent.getStringExtra("url"))
        }
        activity.ivShare.performClick()
        assertEquals(server.url + "/user/invite", activity.opened().getStringExtra("url"))
        val browser = TestHost.launch(BrowserActivity::class.java, Intent().putExtra("url", server.url + "/user/shop")).get()
        // BrowserActivity puts its WebView as the first child of the content view and loads the
        // given URL into it.
        val webView = browser.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.webkit.WebView
        assertEquals(server.url + "/user/shop", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun guideStepsOverTheMainControlsAndOpensTheDrawer() {
        server.addUser("alice@example.com", "secret1")
        val activity = TestHost.startMain("alice@example.com", "secret1")
        TestHost.dialog()?.dismiss()
        activity.onWindowFocusChanged(true)
        val tips = mutableListOf<String>()
        // Walks the guide overlay for up to 20 steps, collecting each step's texts and tapping it,
        // until no HightLightView is found.
        repeat(20) {
            val overlay = TestHost.allViews(activity.window.decorView).firstOrNull { it is zhy.com.highlight.view.HightLightView } ?: return@repeat
            tips += TestHost.texts(overlay)
            overlay.performClick()
            // the host draws the drawer's opening animation to its end
            repeat(40) {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
                activity.window.decorView.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)))
            }
        }
        assertEquals(activity.getString(R.string.guide_start), tips.first())
        assertTrue(tips.contains(activity.getString(R.string.guide_help)))
        // After the last step the drawer is left closed.
        assertFalse(activity.drawerLayout.isDrawerOpen(android.view.Gravity.LEFT))
    }

    @Test
    fun exitStopsTheVpnClearsCredentialsAndShowsLogin() {
        server.addUser("alice@example.com", "secret1")
        val activity = TestHost.startMain("alice@example.com", "secret1")
        // Marks the core as started so that logging out must stop TunService.
        Broadcasts.clashStarted()
        TestHost.clickText(activity, activity.getString(R.string.exit_login))
        assertEquals(TunService::class.java.name, shadowOf(Global.application).nextStoppedService.component!!.className)
        assertEquals("", SPUtils.getInstance().getString("username"))
        assertTrue(activity.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(Global.application).nextStartedActivity.component!!.className)
    }

    @Test
    fun anExpiredSessionAsksToLogInAgain() {
        server.addUser("alice@example.com", "secret1")
        val activity = TestHost.startMain("alice@example.com", "secret1")
        // Changing the server token makes the saved session invalid, so the next refresh asks the
        // user to log in again and confirming clears cookie_key.
        server.users[0].token = "renewed"
        TestHost.mainScreen.pause().resume()
        TestHost.idleUntil { TestHost.dialogMessage() == activity.getString(R.string.relogin) }
        TestHost.clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals("", SPUtils.getInstance().getString("cookie_key"))
        assertEquals(LoginActivity::class.java.name, shadowOf(Global.application).nextStartedActivity.component!!.className)
    }

    @Test
    fun backGoesHomeAndKeepsTheScreen() {
        server.addUser("alice@example.com", "secret1")
        val activity = TestHost.startMain("alice@example.com", "secret1")
        // Back sends the user to the home screen but keeps this activity alive.
        activity.onBackPressed()
        assertTrue(activity.opened().hasCategory(Intent.CATEGORY_HOME))
        assertFalse(activity.isFinishing)
    }
}
