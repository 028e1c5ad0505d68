/*
 * Runs the account registration screen. It collects a nickname, an email, a password with its
 * confirmation and, when the server's user settings turn it on, an email verification code. It
 * checks these fields locally, then posts them to the auth endpoints on Domain.BASE_URL, or on the
 * saved "lastServerUrl" when BASE_URL is empty. After a successful registration, a dialog offers
 * to log in at once with the same credentials; a successful login saves them, opens
 * NewAccelerateActivity and closes this screen and any LoginActivity. Sending a code starts a
 * countdown driven by the handler, whose pending messages are cleared in onDestroy.
 */
package com.github.kr328.clash

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.SpanUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.github.kr328.clash.model.BaseResponse
import com.github.kr328.clash.model.UserInfo
import com.github.kr328.clash.utils.Domain
import com.github.kr328.clash.utils.OkHttpUtils
import com.google.gson.reflect.TypeToken
import com.whaleonsky.kitevpnm.R

import java.io.IOException
import java.util.regex.Pattern

import kotlinx.android.synthetic.main.activity_register.*

import okhttp3.Call
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class RegisterActivity : BaseActivity(), View.OnFocusChangeListener {
    val TAG = "RegisterActivity"
    /**
     * Each toggle flag is true while its password field shows plain text; clicking the eye icon
     * flips it.
     */
    private var isPassableVisible = false
    private var isConfirmPassableVisible = false
    /**
     * Set once in initView and read later by onRegisterClick to decide whether a code is required
     * and sent.
     */
    private var isEmailCheckEnable = false

    /**
     * These are the views whose background marks focus. The password and code fields appear as
     * their wrapper layouts, so onFocusChange has to map those edit texts to the wrappers before
     * it compares ids.
     */
    private var inputIds = arrayOf(
        R.id.etNickname,
        R.id.etEmail,
        R.id.llPassword,
        R.id.llConfirmPassword,
        R.id.llEmailCheck
    )

    override fun getLayoutId(): Int = R.layout.activity_register

    /**
     * Email verification is on only when userApi exists and its email_yanzheng is exactly "1"; a
     * null value becomes "" and leaves it off.
     */
    override fun initView(savedInstanceState: Bundle?) {
        MainApplication.userApi?.let {
            val temp = it.email_yanzheng ?: ""
            isEmailCheckEnable = temp == "1"
        }
        llEmailCode.isVisible = isEmailCheckEnable


        // The click span is set right after the second append, so in SpanUtils it applies to that
        // appended text and not to the first string.
        SpanUtils.with(tvTermService)
            .append(getString(R.string.term_of_service))
            .append(getString(R.string.term_of_service1))
            .setClickSpan(ColorUtils.getColor(R.color.themeColor), false) {
                // Opens the server's "/tos" page in BrowserActivity, built on the same base URL
                // rule as the auth requests.
                val intent = Intent(mActivity, BrowserActivity::class.java)
                // Falls back to the last used server when no base URL is set
                intent.putExtra(
                    "url",
                    "${if (Domain.BASE_URL == "") SPUtils.getInstance().getString("lastServerUrl", "") else Domain.BASE_URL}/tos"
                )
                startActivity(intent)
            }
            .create()
    }

    /**
     * All five edit texts share one focus listener, so the highlight logic stays in onFocusChange.
     */
    override fun initListener() {
        etNickname.onFocusChangeListener = this
        etEmail.onFocusChangeListener = this
        etEmailCheck.onFocusChangeListener = this
        etPassword.onFocusChangeListener = this
        etConfirmPassword.onFocusChangeListener = this
        // Requests a verification code for the typed email. The email must be non-empty and match
        // the pattern before anything is sent.
        tvEmailCode.setOnClickListener {
            val email = etEmail.text.trim().toString()

            if (email.isEmpty()) {
                showSnackbarException(StringUtils.getString(R.string.register_email_empty), null)
                return@setOnClickListener
            }

            if (email.isEmpty() || !Pattern.matches(
                    "^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$",
                    email
                )
            ) {
                showSnackbarException(StringUtils.getString(R.string.register_email_malformed), null)
                return@setOnClickListener
            }

            KeyboardUtils.hideSoftInput(this)
            val data = hashMapOf<String, String>()
            data["email"] = email
            OkHttpUtils.postDataAsynToNet("${if (Domain.BASE_URL == "") SPUtils.getInstance().getString("lastServerUrl", "") else Domain.BASE_URL}/auth/send",
                data,
                object : OkHttpUtils.CallbackWithDialog(mActivity, StringUtils.getString(R.string.sending_code)) {
                    override fun failed(call: Call, e: IOException) {
                        super.failed(call, e)
                        showSnackbarException(StringUtils.getString(R.string.network_error), null)
                    }

                    override fun success(response: Response, result: String) {
                        super.success(response, result)
                        // A body that is not JSON becomes an empty object, so ret reads 0 and msg
                        // is empty, which shows the generic code error.
                        val json = try { JSONObject(result) } catch (e: JSONException) { JSONObject() }
                        val ret = json.optInt("ret")
                        val data = json.optString("msg")
                        val message = if (data.isNullOrEmpty()) {
                            StringUtils.getString(R.string.email_code_error)
                        } else {
                            data
                        }

                        // Only ret == 1 disables the button and starts the countdown. The server
                        // message, or the fallback text, is shown in every case.
                        if (ret == 1) {
                            tvEmailCode.isEnabled = false
                            handler.sendEmptyMessage(0)
                        }
                        showSnackbarException(message, null)
                    }
                })
        }
        ivPassVisiable.setOnClickListener {
            if (isPassableVisible) {
                etPassword.transformationMethod = PasswordTransformationMethod.getInstance()
                // setSelection moves the cursor back to the end of the text after the
                // transformation method is swapped.
                etPassword.setSelection(etPassword.text.length)
                ivPassVisiable.setImageResource(R.drawable.view_off)
            } else {
                etPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
                etPassword.setSelection(etPassword.text.length)
                ivPassVisiable.setImageResource(R.drawable.view_on)
            }
            isPassableVisible = !isPassableVisible
        }

        ivConfirmPassVisiable.setOnClickListener {
            if (isConfirmPassableVisible) {
                etConfirmPassword.transformationMethod = PasswordTransformationMethod.getInstance()
                etConfirmPassword.setSelection(etConfirmPassword.text.length)
                ivConfirmPassVisiable.setImageResource(R.drawable.view_off)
            } else {
                etConfirmPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
                etConfirmPassword.setSelection(etConfirmPassword.text.length)
                ivConfirmPassVisiable.setImageResource(R.drawable.view_on)
            }
            isConfirmPassableVisible = !isConfirmPassableVisible
        }
    }

    /**
     * isFocus is never read, so gaining and losing focus both highlight the view that fired. The
     * highlight therefore follows whichever listened view reported last.
     */
    override fun onFocusChange(view: View?, isFocus: Boolean) {
        if (view == null) {
            return
        }
        var selectViewId = view.id
        when (selectViewId) {
            // Nickname and email ids are already in inputIds, so only these three edit texts are
            // redirected to their containers.
            etEmailCheck.id -> selectViewId = llEmailCheck.id
            etPassword.id -> selectViewId = llPassword.id
            etConfirmPassword.id -> selectViewId = llConfirmPassword.id
        }
        // Every listed view is redrawn, so exactly one matching id is highlighted and all the
        // others are reset to the default shape.
        inputIds.forEach {
            findViewById<View>(it).apply {
                if (it == selectViewId) {
                    setBackgroundResource(R.drawable.shape_phone_edit_selected)
                } else {
                    setBackgroundResource(R.drawable.shape_phone_edit_default)
                }
            }
        }
    }

    /**
     * Validates the fields in a fixed order and stops at the first failure with its own message.
     * Only then does it send the registration request.
     */
    fun onRegisterClick(view: View) {
        val nickname = etNickname.text.toString().trim()
        val email = etEmail.text.toString().trim()
        val password = etPassword.text.toString().trim()
        val confirmPassword = etConfirmPassword.text.toString().trim()
        val emailCode = etEmailCheck.text.toString().trim()

        if (nickname.isEmpty()) {
            showSnackbarException(StringUtils.getString(R.string.register_nickname_empty), null)
            return
        }

        if (email.isEmpty()) {
            showSnackbarException(StringUtils.getString(R.string.register_email_empty), null)
            return
        }

        // The code is checked only when verification is on, which matches the conditional
        // "emailcode" field added below.
        if (isEmailCheckEnable && emailCode.isEmpty()) {
            showSnackbarException(StringUtils.getString(R.string.register_email_code_empty), null)
            return
        }

        if (password.isEmpty()) {
            showSnackbarException(StringUtils.getString(R.string.register_password_empty), null)
            return
        }

        if (confirmPassword.isEmpty()) {
            showSnackbarException(StringUtils.getString(R.string.register_confirm_password_empty), null)
            return
        }
        // Both values are trimmed before this comparison, so "abc " and "abc" count as equal and
        // the trimmed password is the one sent.
        if (password != confirmPassword) {
            showSnackbarException(StringUtils.getString(R.string.password_not_common), null)
            return
        }

        KeyboardUtils.hideSoftInput(this)
        val data = hashMapOf<String, String>()
        // The device id goes along with the form so the server gets it with each registration.
        val device_id = DeviceUtils.getUniqueDeviceId()
        data["device_id"] = device_id
        data["name"] = nickname
        data["email"] = email
        data["passwd"] = password
        data["repasswd"] = confirmPassword
        data["code"] = "0"
        if (isEmailCheckEnable) {
            data["emailcode"] = emailCode
        }

        OkHttpUtils.postDataAsynToNet("${if (Domain.BASE_URL == "") SPUtils.getInstance().getString("lastServerUrl", "") else Domain.BASE_URL}/auth/register",
            data,
            object : OkHttpUtils.CallbackWithDialog(mActivity, StringUtils.getString(R.string.registing)) {
                override fun failed(call: Call, e: IOException) {
                    super.failed(call, e)
                    showSnackbarException(getString(R.string.network_error), null)
                }

                // getInt throws a JSONException when "ret" is missing or the body is not JSON. The
                // catch below then shows the network error instead.
                override fun success(response: Response, result: String) {
                    super.success(response, result)
                    try {
                        LogUtils.d("LoginActivity", "注册返回值：" + result)
                        val json = JSONObject(result)
                        val ret = json.getInt("ret")
                        val resultMsg = json.optString("msg")
                        // ret == 1 means the account was created and leads to the login prompt;
                        // any other value shows the server's msg.
                        if (ret == 1) {
                            val builder = AlertDialog.Builder(mActivity)
                            builder.setTitle(getString(R.string.tips))
                            builder.setMessage(R.string.register_success_go_login)
                            // The dialog can't be dismissed by back or an outside tap. Cancel
                            // closes it and leaves the user on this screen.
                            builder.setCancelable(false)
                            builder.setNegativeButton(R.string.cancel, null)
                            builder.setPositiveButton(
                                R.string.ok
                            ) { dialog, which ->

                                val email = etEmail.text.toString().trim()
                                // The credentials are read again at the moment the button is
                                // clicked, so edits made after registering are used for the login.
                                val password = etPassword.text.toString().trim()


                                KeyboardUtils.hideSoftInput(this@RegisterActivity)

                                val data = hashMapOf<String, String>()
                                data["username"] = email
                                data["password"] = password
                                OkHttpUtils.postDataAsynToNet(Domain.getLoginUrl(),
                                    data,
                                    object :
                                        OkHttpUtils.CallbackWithDialog(mActivity, StringUtils.getString(R.string.logining)) {
                                        override fun failed(call: Call, e: IOException) {
                                            super.failed(call, e)
                                            showSnackbarException(getString(R.string.network_error), null)
                                        }

                                        override fun success(response: Response, decodeResult: String) {
                                            super.success(response, decodeResult)
                                            try {

                                                LogUtils.d(TAG, "登录返回值：" + decodeResult)
                                                // The response is parsed into BaseResponse<UserInfo>
                                                // through a TypeToken so that Gson keeps the generic
                                                // UserInfo type. A code of 200 counts as a
                                                // successful login.
                                                val bean: BaseResponse<UserInfo> = GsonUtils.getGson()
                                                    .fromJson(decodeResult, object : TypeToken<BaseResponse<UserInfo>>() {}.type)
                                                if (bean.code == 200) {
                                                    saveUsernameAndPassword(email, password)
                                                    val intent =
                                                        Intent(mActivity, NewAccelerateActivity::class.java)
                                                    intent.putExtra("userInfo", bean.data)
                                                    startActivity(intent)
                                                    finish()
                                                    // Any LoginActivity left in the stack is finished
                                                    // without animation, so going back from the new
                                                    // screen does not return to login.
                                                    for (activity in ActivityUtils.getActivityList()) {
                                                        if (activity.javaClass == LoginActivity::class.java) {
                                                            activity.finish()
                                                            activity.overridePendingTransition(0, 0)
                                                        }
                                                    }
                                                }

                                                // The server's info text is shown whether or not the
                                                // login code was 200.
                                                ToastUtils.showShort(bean.info)
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                                ToastUtils.showShort(R.string.network_error)
                                            }
                                        }
                                    })
                            }
                            builder.show()
                        } else {
                            showSnackbarException(resultMsg, null)
                        }

                    } catch (e: JSONException) {
                        e.printStackTrace()
                        showSnackbarException(getString(R.string.network_error), null)
                    }
                }
            })
    }

    fun onUserLoginClick(view: View) {
        // Finishing returns to whatever screen opened registration.
        finish()
    }

    /**
     * Seconds left in the resend countdown. The handler resets it to 60 when the countdown ends,
     * so each new send starts fresh.
     */
    private var time = 60

    @SuppressLint("HandlerLeak")
    private var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (time > 0) {
                tvEmailCode.text = "${time--}s"
                sendEmptyMessageDelayed(0, 1000)
            } else {
                time = 60
                tvEmailCode.isEnabled = true
                tvEmailCode.text = StringUtils.getString(R.string.register_get_email_code)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending countdown message so the handler no longer touches tvEmailCode after
        // the activity is destroyed.
        handler.removeCallbacksAndMessages(null)
    }

}
