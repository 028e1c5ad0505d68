/*
 * Drives a sign-in screen. Two text watchers keep emptiness flags for the phone and password
 * fields and recompute the login button state after every edit. Focus listeners swap the highlight
 * drawables and underline colours between the two fields, and the eye icon toggles the password
 * between masked and plain text. onLoginClick checks the input, posts the username and password,
 * and parses the reply as BaseResponse<UserInfo>. On code 200 it saves the credentials, opens
 * NewAccelerateActivity with the user data and closes itself; the other handlers open the
 * password-reset page in BrowserActivity or the registration screen.
 */
package com.github.kr328.clash

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View

import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.github.kr328.clash.model.BaseResponse
import com.github.kr328.clash.model.UserInfo
import com.github.kr328.clash.utils.Domain
import com.github.kr328.clash.utils.OkHttpUtils
import com.google.gson.reflect.TypeToken
import com.whaleonsky.kitevpnm.R

import java.io.IOException
import java.util.HashMap

import kotlinx.android.synthetic.main.activity_login.*

import okhttp3.Call
import okhttp3.Response

import org.json.JSONException

class LoginActivity : BaseActivity() {

    /**
     * Both flags start true to match empty fields at launch; each watcher updates only its own
     * flag, so the button state always reflects the latest edit to either field.
     */
    @JvmField
    var isPasswordEmpty = true
    @JvmField
    var isPhoneEmpty = true
    /**
     * True while the password is shown as plain text; the click listener reads it to choose the
     * opposite mode, then flips it.
     */
    @JvmField
    var isPassableVisible=false

    override fun getLayoutId(): Int {
        return R.layout.activity_login
    }

    // The login button is only enabled when both fields have text
    private fun changeLoginButtonState() {
        tvLogin.isEnabled = !isPasswordEmpty && !isPhoneEmpty
    }

    override fun initListener() {
        etPhone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                isPhoneEmpty = s.isNullOrEmpty()
                changeLoginButtonState()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })
        etPassword.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                isPasswordEmpty = s.isNullOrEmpty()
                changeLoginButtonState()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })

        // Each branch styles both fields, so losing focus on the phone field paints the password
        // row as the active one; the password listener below mirrors this exactly.
        etPhone.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                etPhone.setBackgroundResource(R.drawable.shape_phone_edit_selected)
                tvPhoneLine.setBackgroundColor(resources.getColor(R.color.themeColor))
                llPassword.setBackgroundResource(R.drawable.shape_phone_edit_default)
                tvPasswordLine.setBackgroundColor(resources.getColor(R.color.subTitleColor))

            } else {
                etPhone.setBackgroundResource(R.drawable.shape_phone_edit_default)
                tvPhoneLine.setBackgroundColor(resources.getColor(R.color.subTitleColor))
                llPassword.setBackgroundResource(R.drawable.shape_phone_edit_selected)
                tvPasswordLine.setBackgroundColor(resources.getColor(R.color.themeColor))
            }
        }
        etPassword.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (hasFocus) {
                    llPassword.setBackgroundResource(R.drawable.shape_phone_edit_selected)
                    tvPasswordLine.setBackgroundColor(resources.getColor(R.color.themeColor))
                    etPhone.setBackgroundResource(R.drawable.shape_phone_edit_default)
                    tvPhoneLine.setBackgroundColor(resources.getColor(R.color.subTitleColor))

                } else {
                    llPassword.setBackgroundResource(R.drawable.shape_phone_edit_default)
                    tvPasswordLine.setBackgroundColor(resources.getColor(R.color.subTitleColor))
                    etPhone.setBackgroundResource(R.drawable.shape_phone_edit_selected)
                    tvPhoneLine.setBackgroundColor(resources.getColor(R.color.themeColor))
                }
            }
        }

        ivPassVisiable.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // Currently visible, so mask the text again and show the view_off icon; the else
                // branch does the reverse. The flag flips only after the branch, so it always
                // describes the mode just applied.
                if (isPassableVisible){
                    etPassword.transformationMethod = PasswordTransformationMethod.getInstance()
                    etPassword.setSelection(etPassword.text.length)//移动光标到最后的位置
                    ivPassVisiable.setImageResource(R.drawable.view_off)
                }else{
                    etPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
                    etPassword.setSelection(etPassword.text.length)//移动光标到最后的位置
                    ivPassVisiable.setImageResource(R.drawable.view_on)
                }
                isPassableVisible=!isPassableVisible
            }
        })
    }

    fun onForegetPasswordClick(view: View) {
        val intent = Intent(mActivity, BrowserActivity::class.java)
        // The base is Domain.BASE_URL, or the saved lastServerUrl preference when BASE_URL is
        // empty; /password/reset is appended to whichever base is chosen.
        intent.putExtra("url", "${if (Domain.BASE_URL == "") SPUtils.getInstance().getString("lastServerUrl","") else Domain.BASE_URL}/password/reset")
        startActivity(intent)
    }

    fun onLoginClick(view: View) {
        val username: String = etPhone.text.toString()
        val password: String = etPassword.text.toString()

        // isTrimEmpty also rejects whitespace-only input that the watchers accept: typing three
        // spaces enables the button, but a click then shows the empty-phone toast and sends
        // nothing.
        if (StringUtils.isTrimEmpty(username)) {
            ToastUtils.showShort(R.string.login_phone_empty)
            return
        }
        if (StringUtils.isTrimEmpty(password)) {
            ToastUtils.showShort(R.string.login_password_empty)
            return
        }
        KeyboardUtils.hideSoftInput(this)
        val params = HashMap<String, String>()
        params.put("username", username)
        params.put("password", password)
        // CallbackWithDialog receives the activity and the logining text; both overrides below
        // call super first and only then show their own toasts.
        OkHttpUtils.postDataAsynToNet(Domain.getLoginUrl(), params,object : OkHttpUtils.CallbackWithDialog(mActivity, StringUtils.getString(R.string.logining)) {
                override fun failed(call: Call, e: IOException) {
                    super.failed(call, e)
                    ToastUtils.showShort(R.string.network_error)
                }

                override fun success(response: Response, decodeResult: String) {
                    super.success(response, decodeResult)
                    try {
                        LogUtils.d("LoginActivity","登录返回值："+decodeResult)
                        // The anonymous TypeToken subclass keeps the full generic type
                        // BaseResponse<UserInfo> at runtime, so Gson can build data as a UserInfo
                        // rather than a plain map.
                        val userInfo: BaseResponse<UserInfo> = GsonUtils.getGson().fromJson(decodeResult, object : TypeToken<BaseResponse<UserInfo>>() {}.type)
                        // Only code 200 counts as success; any other code leaves the user on this
                        // screen with the fields unchanged.
                        if (userInfo.code == 200) {
                            saveUsernameAndPassword(username, password)
                            val intent = Intent(mActivity, NewAccelerateActivity::class.java)
                            intent.putExtra("userInfo", userInfo.data)
                            startActivity(intent)
                            finish()
                        }
                        // This runs for every reply that parses, so the server's info text is
                        // shown both after a successful login and after a rejected one.
                        ToastUtils.showShort(userInfo.info)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        ToastUtils.showShort(R.string.network_error)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        ToastUtils.showShort(R.string.network_error)
                    }
                }
            })
    }

    fun onUserRegisterClick(view: View) {
        val intent = Intent(mActivity, RegisterActivity::class.java)
        startActivity(intent)
    }
}
