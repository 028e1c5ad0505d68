/*
 * Tests how the splash screen starts up against the panel server. It reads the app's switches and
 * config from the entrance hosts or a saved server and logs in with saved credentials. It then
 * opens the main or the login screen, shows an error dialog, or closes. Entrance hosts are made
 * unreachable through TestHost.down, and replies are replaced through TestHost.replies.
 */
package com.github.kr328.clash

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.SPUtils
import com.github.kr328.clash.common.Global
import com.github.kr328.clash.model.UserInfo
import com.github.kr328.clash.utils.Domain
import com.whaleonsky.kitevpnm.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SplashActivityTest : AppTest() {
    @Before
    fun grantStorage() {
        shadowOf(Global.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun splash(): SplashActivity {
        val activity = TestHost.launch(SplashActivity::class.java).get()
        // Waits for either outcome, a started screen or a showing dialog, so the same helper also
        // serves the error test.
        TestHost.idleUntil { shadowOf(activity).peekNextStartedActivity() != null || TestHost.dialog() != null }
        return activity
    }

    @Test
    fun savedCredentialsLogInToTheMainScreen() {
        server.addUser("alice@example.com", "secret1", "Alice")
        TestHost.login("alice@example.com", "secret1")
        val activity = splash()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(NewAccelerateActivity::class.java.name, intent.component!!.className)
        // The logged-in user's info travels to the main screen as the serializable userInfo extra.
        assertEquals("Alice", (intent.getSerializableExtra("userInfo") as UserInfo).true_name)
        assertEquals("免费用户", MainApplication.config!!.getAsJsonObject("levelDesc")["l0"].asString)
        assertEquals("v1.0.0", activity.findViewById<TextView>(R.id.tvVersion).text)
        // Each of the four listed requests must have been seen at least once, in any order.
        assertTrue(server.requests.containsAll(listOf("GET /example-owner/link/master/love", "GET /v1/init", "GET /v1/config", "POST /v1/login")))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun repliesThatAreNotJsonLeadToTheLoginScreen() {
        server.addUser("alice@example.com", "secret1")
        TestHost.login("alice@example.com", "secret1")
        TestHost.replies["/user/api"] = "<html>502 Bad Gateway</html>"
        // The app decrypts the login reply, so the HTML is encrypted first, as the server would
        // send it. With both replies broken, userApi stays null and a network-error toast shows.
        TestHost.replies["/v1/login"] = TestHost.encrypted("<html>502 Bad Gateway</html>")
        val intent = shadowOf(splash()).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        assertEquals(null, MainApplication.userApi)
        assertEquals(Global.application.getString(R.string.network_error), TestHost.toast())
    }

    @Test
    fun theSavedStartImageShowsAndOpensItsLink() {
        SPUtils.getInstance().put("startImgSwitch", true, true)
        SPUtils.getInstance().put("startImgUrl", "drawable://" + R.drawable.ic_start_acceler, true)
        SPUtils.getInstance().put("startImgLinkUrl", server.url + "/user", true)
        val activity = TestHost.launch(SplashActivity::class.java).get()
        val image = activity.findViewById<ImageView>(R.id.ivStartBg)
        TestHost.idleUntil { image.visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rlDefaultBg).visibility)
        image.performClick()
        assertEquals(server.url + "/user", shadowOf(activity).nextStartedActivity.dataString)

        // without a link, a tap opens nothing
        SPUtils.getInstance().remove("startImgLinkUrl", true)
        // From here, startActivity throws ActivityNotFoundException when no activity handles the
        // intent, as on a device, instead of only recording it.
        shadowOf(Global.application).checkActivities(true)
        val unlinked = TestHost.launch(SplashActivity::class.java).get()
        TestHost.idleUntil { unlinked.findViewById<View>(R.id.ivStartBg).visibility == View.VISIBLE }
        unlinked.findViewById<View>(R.id.ivStartBg).performClick()
        // Reading nextStartedActivity until it gives null drains every recorded intent, and none
        // of them may be a view intent.
        assertTrue(generateSequence { shadowOf(unlinked).nextStartedActivity }.none { it.action == Intent.ACTION_VIEW })
    }

    @Test
    fun withoutCredentialsTheLoginScreenOpens() {
        server.userApi.qq = "1,7"
        val intent = shadowOf(splash()).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        // The server's userApi arrives unchanged: qq as "1,7", and email_yanzheng as "0" although
        // the test never sets it.
        assertEquals("1,7", MainApplication.userApi!!.qq)
        assertEquals("0", MainApplication.userApi!!.email_yanzheng)
    }

    @Test
    fun entrancesAreTriedInOrderThenTheSpareThenTheSavedServer() {
        // With the first three entrance hosts down, the fourth answers. TestHost redirects that
        // host to the panel server, whose address becomes BASE_URL.
        TestHost.down += listOf("entrance-1.example", "entrance-2.example", "entrance-3.example")
        shadowOf(splash()).nextStartedActivity
        assertEquals(server.url, Domain.BASE_URL)
        assertEquals(1, server.requests.count { it == "GET /v1/init" })

        // With all four hosts down and BASE_URL cleared, the address that TestHost.start saved
        // under lastServerUrl is used instead.
        TestHost.down += "entrance-4.example"
        Domain.BASE_URL = ""
        shadowOf(splash()).nextStartedActivity
        assertEquals(server.url, Domain.BASE_URL)
        assertEquals(1, server.requests.count { it == "GET /v1/init" })
    }

    @Test
    fun noServerAtAllShowsTheInitError() {
        TestHost.down += listOf("entrance-1.example", "entrance-2.example", "entrance-3.example", "entrance-4.example")
        // Removing the saved address as well leaves no server, so the init_error dialog shows, and
        // its positive button finishes the screen.
        SPUtils.getInstance().remove("lastServerUrl", true)
        Domain.BASE_URL = ""
        val activity = splash()
        assertEquals(activity.getString(R.string.init_error), TestHost.dialogMessage())
        TestHost.clickDialog(android.content.DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aSwitchedOffInstallClosesAtOnce() {
        SPUtils.getInstance().put("isAvailable", false, true)
        // The activity is built without TestHost.launch, so no looper is idled. With isAvailable
        // false, the screen must already be finishing after setup alone and must have sent no
        // request.
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
        assertTrue(server.requests.isEmpty())
    }
}
