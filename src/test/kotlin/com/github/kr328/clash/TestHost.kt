/*
 * Hosts each Robolectric test: AppTest starts a fresh panel server before every test, and stop
 * resets the app's statics after it. start wraps the app's shared OkHttp client so that hosts
 * listed as down fail, canned bodies replace replies, and the entrance hosts reach the local
 * server. The other helpers launch screens and drive the main looper while background work
 * finishes. They also read back the snackbar, toast or dialog a user would see.
 */
package com.github.kr328.clash

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.Utils
import com.github.kr328.clash.common.Global
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.remote.Broadcasts
import com.github.kr328.clash.utils.Domain
import com.github.kr328.clash.utils.GoogleAdUtils
import com.google.android.gms.ads.MobileAds
import com.github.kr328.clash.utils.OkHttpUtils
import com.whaleonsky.kitevpnm.R
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import panel.PanelServer

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: PanelServer

    @Before
    fun startHost() {
        server = TestHost.start()
    }

    @After
    fun stopHost() {
        TestHost.stop()
    }
}

/**
 * The host's part in tests: the panel server, the app's server setting, the hard-coded entrance
 * and kill-switch hosts redirected to the server, and a looper driven until a screen shows a result.
 */
object TestHost {
    lateinit var server: PanelServer
    /**
     * The app's own client is taken only on the first start and kept across tests. Each start
     * therefore wraps the original client rather than the previous test's wrapper, and stop puts
     * the original back.
     */
    private var appClient: OkHttpClient? = null
    /** Hosts that can't be reached in this test. */
    val down = mutableSetOf<String>()
    /** Bodies the app gets instead of the server's reply, by path. */
    val replies = mutableMapOf<String, String>()

    fun start(): PanelServer {
        // utilcode's statics outlive the test's application, as a process would not: point them at this one
        Utils.init(Global.application)
        // a screen reader is on, so snackbars come and go without animations, which nothing draws here
        shadowOf(Global.application.getSystemService(AccessibilityManager::class.java))
            .setEnabledAccessibilityServiceList(listOf(AccessibilityServiceInfo().apply { feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN }))
        // the user granted the VPN permission before
        ShadowVpnService.setPrepareResult(null)
        server = PanelServer().start()
        Domain.BASE_URL = server.url
        // The entrance tests fall back on this saved address once every entrance host is down.
        SPUtils.getInstance().put("lastServerUrl", server.url, true)
        val client = appClient ?: OkHttpUtils.mOkHttpClient.also { appClient = it }
        OkHttpUtils.mOkHttpClient = client.newBuilder().addInterceptor { chain ->
            val request = chain.request()
            val host = request.url().host()
            // Hosts in down fail before anything else, even when a reply is set for the path.
            if (host in down) {
                throw java.io.IOException("unreachable: $host")
            }
            // A canned body matches on the encoded path alone, on any host, and comes back as a
            // 200 with no media type.
            replies[request.url().encodedPath()]?.let { body ->
                return@addInterceptor okhttp3.Response.Builder().request(request).protocol(okhttp3.Protocol.HTTP_1_1)
                    .code(200).message("OK").body(okhttp3.ResponseBody.create(null, body)).build()
            }
            // The .example hosts and the one public raw-content host are sent to the panel server
            // over plain http, keeping their path and query. For example, /v1/init on a .example
            // host reaches the server's /v1/init.
            if (host.endsWith(".example") || host == "raw.githubusercontent.com") {
                val local = okhttp3.HttpUrl.get(server.url)
                chain.proceed(request.newBuilder().url(request.url().newBuilder().scheme("http")
                    .host(local.host()).port(local.port()).build()).build())
            } else {
                chain.proceed(request)
            }
        }.build()
        return server
    }

    /** What a process restart would clear: the app's statics, and the engine left off. */
    fun stop() {
        // The !! throws if start never ran.
        OkHttpUtils.mOkHttpClient = appClient!!
        down.clear()
        replies.clear()
        // utilcode keeps its preferences object across tests: start each test as a fresh install
        SPUtils.getInstance().clear(true)
        server.stop()
        Domain.BASE_URL = ""
        MainApplication.config = null
        MainApplication.userApi = null
        MainApplication.online = null
        Broadcasts.vpnRunning = false
        Broadcasts.observer.started.clear()
        Clash.reset()
        Clash.stop()
        GoogleAdUtils.listeners.clear()
        AccelerateActivity.proxyServerAddress.clear()
        MobileAds.serveTestAds(0)
    }

    /** A profile with a proxy named by a number and one without a server. */
    val oddProfile = """
        proxies:
          - {name: 香港 01, type: ss, server: 10.0.0.1, port: 10001}
          - {name: 2046, type: ss, server: 10.0.0.2, port: 10002}
          - {name: 无地址, type: ss, port: 10003}
        proxy-groups:
          - {name: 节点选择, type: select, proxies: [香港 01, 2046, 无地址]}
    """.trimIndent()

    /** A body as the server sends it on the endpoints that the app decrypts. */
    fun encrypted(text: String): String =
        java.util.Base64.getEncoder().encodeToString(com.github.kr328.clash.utils.RC4Util.RC4Base(text.toByteArray(), PanelServer.RC4_KEY))

    /**
     * Each round idles the main looper and then tests the condition, so a condition that is
     * already true returns without waiting. Otherwise the loop sleeps 10 ms to let background
     * threads, such as network calls, go on. Past the timeout, check throws IllegalStateException
     * naming every request the server saw. With the default 8000 ms, that is at most about 800
     * sleeps.
     */
    fun idleUntil(timeoutMs: Long = 8000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting; server saw ${server.requests}" }
            Thread.sleep(10)
        }
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): ActivityController<T> {
        // A missing intent becomes an empty one. setup brings the activity to resumed and visible,
        // and the idle then runs whatever it posted.
        val controller = Robolectric.buildActivity(cls, intent ?: Intent()).setup()
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    fun login(email: String, password: String) {
        // The third argument commits at once, so the values are in place before any screen reads
        // them.
        SPUtils.getInstance().put("username", email, true)
        SPUtils.getInstance().put("password", password, true)
    }

    /** Taps the view showing this text, as the user would. */
    fun clickText(activity: Activity, text: String) {
        // Matches the exact text of any view, hidden or not, in depth-first order. first throws
        // NoSuchElementException when nothing matches.
        allViews(activity.window.decorView).first { (it as? TextView)?.text?.toString() == text }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun allViews(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { allViews(view.getChildAt(it)) } else listOf()

    /** Logs in through the login screen; returns the intent that opens the main screen. */
    fun signIn(email: String, password: String): Intent {
        val activity = launch(LoginActivity::class.java).get()
        activity.findViewById<TextView>(R.id.etPhone).text = email
        activity.findViewById<TextView>(R.id.etPassword).text = password
        activity.findViewById<View>(R.id.tvLogin).performClick()
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * Kept so a test can drive the main screen's lifecycle after startMain returns.
     */
    lateinit var mainScreen: ActivityController<NewAccelerateActivity>

    /** A returning user: logged in before (cookies and credentials saved), then starts the app. */
    fun startMain(email: String, password: String): NewAccelerateActivity {
        signIn(email, password)
        shadowOf(Global.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val splash = launch(SplashActivity::class.java).get()
        idleUntil { shadowOf(splash).peekNextStartedActivity() != null }
        val intent = shadowOf(splash).nextStartedActivity
        // Fails and shows the intent when the splash screen opened anything other than the main
        // screen, such as the login screen.
        check(intent.component?.className == NewAccelerateActivity::class.java.name) { "not logged in: $intent" }
        mainScreen = launch(NewAccelerateActivity::class.java, intent)
        val main = mainScreen.get()
        idleUntil { main.findViewById<TextView>(R.id.tvCurLine).text.isNotEmpty() }
        return main
    }

    fun toast(): String? {
        // A toast with its own view is read as its visible texts joined by spaces. A plain toast
        // gives its text, and no toast gives null.
        val view = ShadowToast.getLatestToast()?.view ?: return ShadowToast.getTextOfLatestToast()
        return texts(view).joinToString(" ")
    }

    /**
     * Only a dialog that is still showing counts, so a dismissed one reads as null.
     */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun dialogMessage(): String? = dialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /**
     * Throws when no dialog is showing or when it is not an AppCompat AlertDialog. The idle then
     * runs whatever the click posted.
     */
    fun clickDialog(which: Int) {
        (dialog() as AlertDialog).getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun snackbar(activity: Activity): String? {
        // Idles first so that a snackbar just posted is in the view tree. Gives null when the
        // activity has no snackbar.
        shadowOf(Looper.getMainLooper()).idle()
        return activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
    }

    /** The texts a user sees in this view. */
    fun texts(view: View): List<String> = when {
        // An INVISIBLE or GONE view hides its whole subtree, so none of the texts inside it are
        // listed.
        view.visibility != View.VISIBLE -> listOf()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }
}
