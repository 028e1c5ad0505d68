/*
 * Robolectric tests for LoginActivity against the fake server. They cover the login button
 * becoming enabled once both fields have text, and that wrong credentials or an empty reply save
 * nothing. A successful login opens NewAccelerateActivity carrying the UserInfo, stores the
 * username, password and token in SPUtils, and finishes. Other tests check that blank input is
 * refused locally, the password eye toggle, and the reset and register links.
 */
package com.github.kr328.clash

import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import com.blankj.utilcode.util.SPUtils
import com.github.kr328.clash.model.UserInfo
import com.whaleonsky.kitevpnm.R
import kotlinx.android.synthetic.main.activity_login.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginActivityTest : AppTest() {
    @Test
    fun logInOpensTheMainScreenWithTheUserAndSavesCredentials() {
        server.addUser("alice@example.com", "secret1", "Alice")
        server.addUser("bob@example.com", "hunter22", "Bob")
        val activity = TestHost.launch(LoginActivity::class.java).get()
        activity.etPhone.setText("bob@example.com")
        // With only the e-mail typed the button stays disabled; typing a password enables it.
        assertFalse(activity.tvLogin.isEnabled)
        activity.etPassword.setText("wrong")
        assertTrue(activity.tvLogin.isEnabled)
        activity.tvLogin.performClick()
        TestHost.idleUntil { TestHost.toast() == "邮箱或密码错误" }
        // A rejected login stores no username.
        assertEquals("", SPUtils.getInstance().getString("username"))
        activity.etPassword.setText("hunter22")
        // An empty body for the login path makes the reply unusable, which surfaces as the network
        // error toast.
        TestHost.replies["/v1/login"] = ""
        activity.tvLogin.performClick()
        TestHost.idleUntil { TestHost.toast() == activity.getString(R.string.network_error) }
        assertEquals("", SPUtils.getInstance().getString("username"))

        // Clearing the overrides lets the fake server answer normally again, so the same click now
        // succeeds.
        TestHost.replies.clear()
        activity.tvLogin.performClick()
        TestHost.idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(NewAccelerateActivity::class.java.name, intent.component!!.className)
        assertEquals("Bob", (intent.getSerializableExtra("userInfo") as UserInfo).true_name)
        assertEquals("bob@example.com", SPUtils.getInstance().getString("username"))
        assertEquals("hunter22", SPUtils.getInstance().getString("password"))
        // cookie_key holds the session token the server issued to the second user.
        assertEquals(server.users[1].token, SPUtils.getInstance().getString("cookie_key"))
        assertEquals("登录成功", TestHost.toast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun blankInputIsRefusedWithItsMessage() {
        val activity = TestHost.launch(LoginActivity::class.java).get()
        // Input made only of spaces counts as empty.
        activity.etPhone.setText("   ")
        activity.etPassword.setText("secret1")
        activity.tvLogin.performClick()
        assertEquals(activity.getString(R.string.login_phone_empty), TestHost.toast())
        activity.etPhone.setText("alice@example.com")
        activity.etPassword.setText("  ")
        activity.tvLogin.performClick()
        assertEquals(activity.getString(R.string.login_password_empty), TestHost.toast())
        // Both refusals happen before any request reaches the server.
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun eyeShowsAndHidesThePasswordAndLinksOpenTheirScreens() {
        val activity = TestHost.launch(LoginActivity::class.java).get()
        // Each tap toggles between showing the password and masking it.
        activity.ivPassVisiable.performClick()
        assertTrue(activity.etPassword.transformationMethod is HideReturnsTransformationMethod)
        activity.ivPassVisiable.performClick()
        assertTrue(activity.etPassword.transformationMethod is PasswordTransformationMethod)

        TestHost.clickText(activity, activity.getString(R.string.forget_password))
        val reset = shadowOf(activity).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, reset.component!!.className)
        assertEquals(server.url + "/password/reset", reset.getStringExtra("url"))
        TestHost.clickText(activity, activity.getString(R.string.register_account))
        assertEquals(RegisterActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
