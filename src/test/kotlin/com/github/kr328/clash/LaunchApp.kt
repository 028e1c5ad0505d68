/*
 * Walks the app from its splash screen the way a user would and prints what each screen shows;
 * LaunchMain runs this as a plain program. Each round idles the main looper, sleeps 20 ms and
 * follows any activity start by building the recorded next activity with its intent. The 300
 * rounds give background work at least six seconds of real time.
 */
package com.github.kr328.clash

import android.app.Activity
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.SPUtils
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import panel.PanelServer
import kotlin.system.exitProcess

/**
 * Starts the app the way a user does, from its launcher activity, under Robolectric against the
 * panel server stand-in holding one registered user whose credentials the app saved, and prints
 * what each screen that opens shows. Run with `mvn -q test-compile exec:java` (see README).
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        val server = PanelServer().start()
        server.addUser("demo@example.com", "demo1234", "演示用户")
        SPUtils.getInstance().put("lastServerUrl", server.url, true)
        SPUtils.getInstance().put("username", "demo@example.com", true)
        SPUtils.getInstance().put("password", "demo1234", true)

        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Grants every permission the manifest requests, so no screen stops at a permission check.
        shadowOf(activity.application).grantPermissions(*activity.packageManager
            .getPackageInfo(activity.packageName, 4096).requestedPermissions.orEmpty())
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
            // nextStartedActivity takes one recorded start from the queue, so at most one hop
            // happens per round.
            val next = shadowOf(activity).nextStartedActivity
            if (next != null) {
                show(activity)
                @Suppress("UNCHECKED_CAST")
                activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
            }
        }
        show(activity)
        server.stop()
    }

    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName}")
        TestHost.texts(activity.window.decorView).filter { it.isNotBlank() }.forEach { println("  $it") }
        // Only a dialog that is still showing is printed.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("  dialog: " + TestHost.texts(it.window!!.decorView)) }
        ShadowToast.getLatestToast()?.let { println("  toast: " + TestHost.toast()) }
    }
}

object LaunchMain {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        // Only LaunchApp runs, and the exit code below follows whether it succeeded.
        val result = JUnitCore.runClasses(LaunchApp::class.java)
        result.failures.forEach { println(it.trace) }
        // Robolectric leaves a non-daemon thread behind, on which exec:java would wait forever
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
