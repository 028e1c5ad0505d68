/*
 * Tests the register screen against the panel server by filling the form a field at a time,
 * tapping register and reading the snackbar, dialog or toast that follows. When the server asks
 * for an email code, the test requests one, reads it back from the server and types it in. After
 * the success dialog, the app logs in with the new account and opens the main screen. Bodies
 * swapped in through TestHost.replies show how replies that are not JSON are handled.
 */
package com.github.kr328.clash

import android.Manifest
import android.content.DialogInterface
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import com.blankj.utilcode.util.SPUtils
import com.github.kr328.clash.common.Global
import com.github.kr328.clash.model.UserApi
import com.whaleonsky.kitevpnm.R
import kotlinx.android.synthetic.main.activity_register.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RegisterActivityTest : AppTest() {
    private fun register(): RegisterActivity = TestHost.launch(RegisterActivity::class.java).get()

    /**
     * Taps register and expects exactly this message in the snackbar. The first test calls it
     * after each field it fills, so the checks surface in order: nickname, email, email code,
     * password, confirmation, then the match between the two passwords.
     */
    private fun RegisterActivity.submitShows(message: Int) {
        tvRegister().performClick()
        assertEquals(getString(message), TestHost.snackbar(this))
    }

    /**
     * The register button is found by its text among every view in the window, so first throws
     * NoSuchElementException if no view shows that text.
     */
    private fun RegisterActivity.tvRegister(): View =
        TestHost.allViews(window.decorView).first { (it as? android.widget.TextView)?.text == getString(R.string.register) }

    @Test
    fun withEmailCheckEveryFieldIsCheckedThenTheAccountIsMadeAndLoggedIn() {
        // A fresh install: the splash screen reads the server's switches, then the login screen offers register
        server.emailVerification = true
        shadowOf(Global.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val splash = TestHost.launch(SplashActivity::class.java).get()
        // Robolectric only records the intents a screen starts, so each hop (splash, then login,
        // then register) is launched by hand from the previous screen's recorded intent.
        TestHost.idleUntil { shadowOf(splash).peekNextStartedActivity() != null }
        val login = TestHost.launch(LoginActivity::class.java, shadowOf(splash).nextStartedActivity).get()
        TestHost.clickText(login, login.getString(R.string.register_account))
        val activity = TestHost.launch(RegisterActivity::class.java, shadowOf(login).nextStartedActivity).get()
        assertEquals(View.VISIBLE, activity.llEmailCode.visibility)
        activity.submitShows(R.string.register_nickname_empty)
        activity.etNickname.setText("Carol")
        activity.submitShows(R.string.register_email_empty)
        activity.etEmail.setText("carol@example")
        // The code button checks the address's format on its own, and this address is rejected.
        activity.tvEmailCode.performClick()
        assertEquals(activity.getString(R.string.register_email_malformed), TestHost.snackbar(activity))
        activity.etEmail.setText("carol@example.com")
        activity.submitShows(R.string.register_email_code_empty)
        activity.tvEmailCode.performClick()
        TestHost.idleUntil { TestHost.snackbar(activity) == "验证码已发送至您的邮箱" }
        // After sending, the button is disabled and counts down. The pattern accepts texts from 0s
        // to 69s, such as 59s or 5s.
        assertFalse(activity.tvEmailCode.isEnabled)
        assertTrue(activity.tvEmailCode.text.matches(Regex("[1-6]?[0-9]s")))
        // The panel server keeps the last code it sent to each address, so the test can type the
        // real code.
        activity.etEmailCheck.setText(server.lastEmailCode("carol@example.com"))
        activity.submitShows(R.string.register_password_empty)
        activity.etPassword.setText("carol123")
        activity.submitShows(R.string.register_confirm_password_empty)
        // A confirmation that differs from the password by one character is refused with
        // password_not_common.
        activity.etConfirmPassword.setText("carol124")
        activity.submitShows(R.string.password_not_common)
        activity.etConfirmPassword.setText("carol123")
        activity.tvRegister().performClick()
        TestHost.idleUntil { TestHost.dialogMessage() == activity.getString(R.string.register_success_go_login) }
        TestHost.clickDialog(DialogInterface.BUTTON_POSITIVE)
        TestHost.idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(NewAccelerateActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("carol@example.com", SPUtils.getInstance().getString("username"))
    }

    @Test
    fun repliesThatAreNotJsonShowAnErrorAndKeepTheScreen() {
        server.emailVerification = true
        // This test skips the splash screen, so the app-wide UserApi is set directly, with only
        // its sixth argument given.
        MainApplication.userApi = UserApi(null, null, null, null, null, "1", null)
        val activity = register()
        activity.etNickname.setText("Erin")
        activity.etEmail.setText("erin@example.com")
        // An HTML body on the code request gives email_code_error and leaves the button enabled,
        // so the user can ask again. Clearing replies afterwards lets the next try reach the
        // server.
        TestHost.replies["/auth/send"] = "<html>502 Bad Gateway</html>"
        activity.tvEmailCode.performClick()
        TestHost.idleUntil { TestHost.snackbar(activity) == activity.getString(R.string.email_code_error) }
        assertTrue(activity.tvEmailCode.isEnabled)
        TestHost.replies.clear()
        activity.tvEmailCode.performClick()
        TestHost.idleUntil { server.lastEmailCode("erin@example.com") != null }
        activity.etEmailCheck.setText(server.lastEmailCode("erin@example.com"))
        activity.etPassword.setText("erin1234")
        activity.etConfirmPassword.setText("erin1234")
        activity.tvRegister().performClick()
        TestHost.idleUntil { TestHost.dialogMessage() == activity.getString(R.string.register_success_go_login) }
        // An empty body for the login that follows the success dialog gives a network-error toast,
        // and no screen is started.
        TestHost.replies["/v1/login"] = ""
        TestHost.clickDialog(DialogInterface.BUTTON_POSITIVE)
        TestHost.idleUntil { TestHost.toast() == activity.getString(R.string.network_error) }
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun withoutEmailCheckTheCodeIsNotAskedAndServerErrorsAreShown() {
        server.addUser("dave@example.com", "dave1234")
        val activity = register()
        assertEquals(View.GONE, activity.llEmailCode.visibility)
        activity.etNickname.setText("Dave")
        activity.etEmail.setText("dave@example.com")
        activity.etPassword.setText("dave1234")
        activity.etConfirmPassword.setText("dave1234")
        activity.tvRegister().performClick()
        // The server's own error text is shown unchanged, and the server still holds only its one
        // user.
        TestHost.idleUntil { TestHost.snackbar(activity) == "此邮箱已经注册" }
        assertEquals(1, server.users.size)
    }

    @Test
    fun focusHighlightsOneFieldEyesToggleAndTermsOpen() {
        val activity = register()
        activity.etPassword.requestFocus()
        // The focused field's frame changes drawable: for the password it is the surrounding
        // llPassword, and for the email it is the EditText itself.
        assertEquals(R.drawable.shape_phone_edit_selected, shadowOf(activity.llPassword.background).createdFromResId)
        assertEquals(R.drawable.shape_phone_edit_default, shadowOf(activity.etEmail.background).createdFromResId)
        activity.etEmail.requestFocus()
        assertEquals(R.drawable.shape_phone_edit_selected, shadowOf(activity.etEmail.background).createdFromResId)
        assertEquals(R.drawable.shape_phone_edit_default, shadowOf(activity.llPassword.background).createdFromResId)

        // Each eye toggles only its own field. The password's eye, tapped once, shows the
        // password; the confirmation's eye, tapped twice, hides it again.
        activity.ivPassVisiable.performClick()
        activity.ivConfirmPassVisiable.performClick()
        activity.ivConfirmPassVisiable.performClick()
        assertTrue(activity.etPassword.transformationMethod is android.text.method.HideReturnsTransformationMethod)
        assertTrue(activity.etConfirmPassword.transformationMethod is android.text.method.PasswordTransformationMethod)

        val text = activity.tvTermService.text as Spanned
        // single() requires exactly one clickable span in the terms text. Clicking it opens a page
        // whose url extra is the server's /tos path.
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(activity.tvTermService)
        assertEquals(server.url + "/tos", shadowOf(activity).nextStartedActivity.getStringExtra("url"))
    }
}
