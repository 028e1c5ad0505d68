/*
 * Checks what MainApplication sets up at start: Global.application, an initialised ImageLoader,
 * CrashUtils as the default uncaught-exception handler, and main and issued intents that open
 * NewAccelerateActivity in a new task. It also checks that an activity is registered with both the
 * Broadcasts and Remote observers while started and is removed after stop.
 */
package com.github.kr328.clash

import android.content.Intent
import com.github.kr328.clash.common.Global
import com.github.kr328.clash.remote.Broadcasts
import com.github.kr328.clash.remote.Remote
import com.nostra13.universalimageloader.core.ImageLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MainApplicationTest : AppTest() {
    @Test
    fun startSetsUpGlobalsImageLoaderCrashHandlerAndObservers() {
        assertTrue(Global.application is MainApplication)
        assertTrue(ImageLoader.getInstance().isInited)
        assertTrue(Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.name.startsWith("com.blankj.utilcode.util.CrashUtils"))
        for (intent in listOf(Global.openMainIntent(), Global.openIssuedIntent())) {
            assertEquals(NewAccelerateActivity::class.java.name, intent.component!!.className)
            // FLAG_ACTIVITY_NEW_TASK is required because these intents may be started from the
            // application context.
            assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }
        val controller = TestHost.launch(LoginActivity::class.java)
        assertTrue(controller.get() in Broadcasts.observer.started && controller.get() in Remote.observer.started)
        // Pausing and stopping must remove the activity from both observer sets, not just one.
        controller.pause().stop()
        assertFalse(controller.get() in Broadcasts.observer.started || controller.get() in Remote.observer.started)
    }
}
