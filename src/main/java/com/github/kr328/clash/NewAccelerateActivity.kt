/*
 * The main screen after login shows account details, starts and stops the Clash VPN service, and
 * runs a sign-in flow that is gated by ads and a countdown. It also shows a one-time guide
 * overlay, server notices and update prompts, and the navigation links that come from the remote
 * config. On creation, initData fills the header from the intent's UserInfo, applies the
 * visibility switches from MainApplication.userApi, and starts the network fetches for the
 * broadcast notice and the online config. Child screens report back through onActivityResult by
 * request code: 0 for the line picker, 1 for the VPN permission prompt and 4 for the proxy mode
 * screen. SharedPreferences holds the state that has to outlive the activity: proxyMode (0 means
 * rule, anything else means global), curNodeName, signTime, and the guide and notice flags.
 */
package com.github.kr328.clash

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.RectF
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.github.kr328.clash.core.model.General
import com.github.kr328.clash.model.NoticeInfo
import com.github.kr328.clash.model.UserInfo
import com.github.kr328.clash.pipeline.Pipeline
import com.github.kr328.clash.pipeline.mergePrefix
import com.github.kr328.clash.pipeline.sort
import com.github.kr328.clash.pipeline.toAdapterElement
import com.github.kr328.clash.remote.Broadcasts
import com.github.kr328.clash.remote.withClash
import com.github.kr328.clash.utils.Domain
import com.github.kr328.clash.utils.GoogleAdUtils
import com.github.kr328.clash.utils.OkHttpUtils
import com.github.kr328.clash.utils.startClashService
import com.github.kr328.clash.utils.stopClashService
import com.github.kr328.clash.weight.CustomView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.whaleonsky.kitevpnm.R
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.android.synthetic.main.activity_new_accelerate.*
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Response
import zhy.com.highlight.HighLight
import zhy.com.highlight.shape.CircleLightShape
import zhy.com.highlight.shape.RectLightShape

/**
 * The host screen for the drawer, the start button and the sign button. Its callbacks
 * (NoticeCallback, UserInfoCallback, SignNetCall, SpeedButtonListener, GuideClickCallback) receive
 * the activity itself, so they can reach the public fields and methods below.
 */
class NewAccelerateActivity : BaseActivity() {
    /**
     * This is set by onHelpClick just before it closes the drawer. The drawer-close listener then
     * consumes it, so the guide replays only when the drawer closed because of the help item.
     */
    var isUseHelpClick = false

    companion object {
        /**
         * The countdown length is read once, when the class loads, from userApi.five. If userApi
         * or five is null, or the value isn't an integer, the length falls back to 60.
         */
        val SIGN_TIME = try {
            MainApplication.userApi?.five?.toInt() ?: 60
        } catch (e: Exception) {
            60
        }
    }

    /**
     * This indexes userInfo.android_sub. updateUserInfo wraps it back to 0 when it is past the end
     * of the list.
     */
    var curProfileIndex = 0
    var isStartClashCore = false
    var userInfo: UserInfo? = null
    /**
     * This is written by the start button paths: true only when a start is attempted for a user
     * who has traffic left.
     */
    var isClickSpeed = false
    var isGoogleInterstitial = false;//true表示上次显示的是激励视频广告，下次优先显示插页广告
    var officialWebsiteUrl: String = ""
    var defaultProxyGroup = ""
    var curNodeName = ""
    /**
     * updateClashStatus clears this on the first update that finds the VPN not running.
     */
    var isFirstEnter = true
    /**
     * This is the retry budget for getOnlineConfig. Each failure spends one retry, and any success
     * response resets it to 3.
     */
    var retryOnlineConfigTime = 3
    /**
     * The number of seconds still to show on the sign button. The handler decrements it on every
     * tick, and initData may overwrite it with a value restored from preferences.
     */
    var signTime = SIGN_TIME

    /**
     * The handler drives the sign countdown with message 0. Each tick re-posts itself one second
     * later until signTime reaches 0. onSignClick and initData start it, and onDestroy removes the
     * pending messages.
     */
    var handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // The value is shown first and decremented afterwards. With SIGN_TIME 60, the first
            // tick shows "(60s)" and leaves 59, and the tick that shows "(1s)" leaves 0. The tick
            // after that takes the else branch.
            if (signTime > 0) {
                tvSign.text = StringBuilder()
                    .append(StringUtils.getString(R.string.sign))
                    .append(" (").append(signTime--).append("s)").toString()
                sendEmptyMessageDelayed(0, 1000)
                // Saves the remaining seconds on every tick so that initData can resume the
                // countdown after the activity is recreated; the last tick saves 0.
                SPUtils.getInstance().put("signTime", signTime, true)
            } else {
                // This resets the counter for the next sign and re-enables the button that
                // onSignClick disabled. No further message is posted, so the loop stops here.
                signTime = SIGN_TIME
                tvSign.text = StringUtils.getString(R.string.sign)
                tvSign.isEnabled = true
            }
        }
    }

    override fun getLayoutId(): Int {
        // The status bar is made transparent here, because BaseActivity asks for the layout id
        // before the content is built.
        BarUtils.transparentStatusBar(this)
        return R.layout.activity_new_accelerate
    }

    override fun initListener() {
        ivMenu.setOnClickListener {
            drawerLayout.openDrawer(Gravity.LEFT)
        }
        // SpeedButtonListener handles starting and stopping. Its VPN permission request comes back
        // as request code 1 in onActivityResult.
        svStart.setOnClickListener(SpeedButtonListener(this))
        drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerClosed(
                drawerView: View,
            ) {
                // The drawer can close for any reason. Only a close that onHelpClick triggered
                // re-arms the guide flag and shows the guide again.
                if (isUseHelpClick) {
                    isUseHelpClick = false
                    SPUtils.getInstance().put("", true, true)
                    showGuid()
                }
            }
        })
    }

    fun showGuid() {
        // The guide is gated by a stored boolean that defaults to true. It is cleared before the
        // overlay is built, so repeated calls from onWindowFocusChanged show it only once until
        // the help path sets the flag back to true.
        if (SPUtils.getInstance().getBoolean("", true)) {
            SPUtils.getInstance().put("", false, true)
            // These mutable refs are shared between the next-step callback below and
            // GuideClickCallback, so both see the same flags as the user steps through the guide.
            val isLeftDrawer = Ref.BooleanRef()
            val isLastClick = Ref.BooleanRef()
            // The overlay isn't removed automatically and intercepts touches. Steps advance
            // through the click callback in the order the highlights are added.
            val light = HighLight(mActivity)
            light.autoRemove(false)
                .intercept(true)
                .enableNext()
                .setClickCallback(GuideClickCallback(this, isLeftDrawer, light, isLastClick))
                .addHighLight(svStart, R.layout.guide_speed1, GuideCenteredPosition2(),
                    CircleLightShape())//第一个参数是目标View的实例，第二个参数是目标View的提示布局，第三个是目标view提示布局的位置对象
                .addHighLight(
                    tvCurLine, R.layout.guide_speed2, GuideCenteredPosition3(),
                    RectLightShape(
                        0f,
                        0f,
                        0f,
                        ConvertUtils.dp2px(20f).toFloat(),
                        ConvertUtils.dp2px(20f).toFloat()
                    )
                )
                .addHighLight(
                    tvSign, R.layout.guide_speed_3, GuideCenteredPosition4(),
                    RectLightShape(
                        0f,
                        0f,
                        0f,
                        ConvertUtils.dp2px(30f).toFloat(),
                        ConvertUtils.dp2px(30f).toFloat()
                    )
                )
                .apply {
                    // The package and share steps are added only when their views are visible.
                    // That visibility depends on the userApi checks in initData, so the number of
                    // guide steps can vary.
                    if (tvPackage.visibility == View.VISIBLE) {
                        addHighLight(
                            tvPackage, R.layout.guide_speed_4, GuideCenteredPosition5(),
                            RectLightShape(
                                0f,
                                0f,
                                0f,
                                ConvertUtils.dp2px(30f).toFloat(),
                                ConvertUtils.dp2px(30f).toFloat()
                            )
                        )
                    }
                }
                .apply {
                    if (ivShare.visibility == View.VISIBLE) {
                        addHighLight(
                            ivShare, R.layout.guide_click_2, GuideRightPosition6(),
                            CircleLightShape()
                        )
                    }
                }
                .addHighLight(
                    ivMenu, R.layout.guide_click_3, GuideLeftPosition7(),
                    CircleLightShape()
                )
                .addHighLight(
                    tvProxyMode, R.layout.guide_click_4, GuideHalfPosition8(),
                    RectLightShape()
                )
                .addHighLight(
                    tvUserHelp, R.layout.guide_click_5, GuideHalfPosition9(),
                    RectLightShape()
                )
                .setOnNextCallback { _, targetView, _ ->
                    if (targetView.id == ivMenu.id) {
                        // The flags are raised as the user moves past the menu step and the help
                        // step. These are the points at which GuideClickCallback, which holds the
                        // same refs, may need to treat the next click differently.
                        isLeftDrawer.element = true
                    } else if (targetView.id == tvUserHelp.id) {
                        isLastClick.element = true
                    }
                }
                .show()
        }
    }

    class ShowGuidStep2 : HighLight.OnPosCallback {
        override fun getPos(rightMargin: Float, bottomMargin: Float, rectF: RectF, marginInfo: HighLight.MarginInfo) {
            marginInfo.leftMargin = rectF.left
            marginInfo.topMargin = rectF.bottom
        }

    }

    class ShowGuidStep3 : HighLight.OnPosCallback {
        override fun getPos(rightMargin: Float, bottomMargin: Float, rectF: RectF, marginInfo: HighLight.MarginInfo) {
            marginInfo.leftMargin = rectF.left
            marginInfo.topMargin = rectF.bottom
        }

    }

    class ShowGuidStep4 : HighLight.OnPosCallback {
        override fun getPos(rightMargin: Float, bottomMargin: Float, rectF: RectF, marginInfo: HighLight.MarginInfo) {
            marginInfo.leftMargin = rectF.left
            marginInfo.topMargin = rectF.bottom
        }

    }

    class ShowGuidStep5 : HighLight.OnPosCallback {
        override fun getPos(rightMargin: Float, bottomMargin: Float, rectF: RectF, marginInfo: HighLight.MarginInfo) {
            marginInfo.leftMargin = rectF.left
            marginInfo.topMargin = rectF.bottom
        }

    }

    class ShowGuidStep6 : HighLight.OnPosCallback {
        override fun getPos(rightMargin: Float, bottomMargin: Float, rectF: RectF, marginInfo: HighLight.MarginInfo) {
            marginInfo.leftMargin = rectF.left
            marginInfo.topMargin = rectF.bottom
        }

    }

    class ShowGuidStep7 : HighLight.OnPosCallback {
        override fun getPos(rightMargin: Float, bottomMargin: Float, rectF: RectF, marginInfo: HighLight.MarginInfo) {
            marginInfo.leftMargin = rectF.left
            marginInfo.topMargin = rectF.bottom
        }

    }

    class ShowGuidStep8 : HighLight.OnPosCallback {
        override fun getPos(rightMargin: Float, bottomMargin: Float, rectF: RectF, marginInfo: HighLight.MarginInfo) {
            marginInfo.leftMargin = rectF.left
            marginInfo.topMargin = rectF.bottom
        }

    }

    class ShowGuidStep9 : HighLight.OnPosCallback {
        override fun getPos(rightMargin: Float, bottomMargin: Float, rectF: RectF, marginInfo: HighLight.MarginInfo) {
            marginInfo.leftMargin = rectF.left
            marginInfo.topMargin = rectF.bottom
        }

    }

    override fun initData(savedInstanceState: Bundle?) {
        // A missing or non-UserInfo extra leaves userInfo null. The traffic checks in onLineClick
        // and the start listener then treat the user as having no traffic.
        userInfo = intent.getSerializableExtra("userInfo") as? UserInfo?
        defaultProxyGroup = userInfo?.defaultProxy.toString()
        updateUserInfo()

        MainApplication.userApi?.run {
            // onPersonalCenterClick falls back to baseUrl() when this stays empty.
            officialWebsiteUrl = url ?: ""
            if (!qq.isNullOrEmpty() && !email.isNullOrEmpty()) {
                // qq is a comma-separated list of version codes, and the match is exact. For
                // example, "101,102" matches version 102 but not version 10. Only listed versions
                // are affected by the time check in email.
                if (qq!!.split(",").contains(AppUtils.getAppVersionCode().toString())) {
                    try {
                        // The time is parsed as "yyyy-MM-dd HH:mm:ss". Before that moment the
                        // package, share and nav views are hidden; from then on they are shown. A
                        // parse failure leaves their visibility as it was.
                        val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(email!!)
                        val timestamp = date.time
                        if (System.currentTimeMillis() < timestamp) {
                            tvPackage.visibility = View.INVISIBLE
                            ivShare.visibility = View.INVISIBLE
                            llFlexible.visibility = View.GONE
                        } else {
                            tvPackage.visibility = View.VISIBLE
                            ivShare.visibility = View.VISIBLE
                            llFlexible.visibility = View.VISIBLE
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // This follows the same version-list and time rule as above, but uses qiandao and
            // qiandao_time and controls only the sign button.
            if (!qiandao.isNullOrEmpty() && !qiandao_time.isNullOrEmpty()) {
                if (qiandao!!.split(",").contains(AppUtils.getAppVersionCode().toString())) {
                    try {
                        val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(qiandao_time!!)
                        val timestamp = date.time
                        if (System.currentTimeMillis() < timestamp) {
                            tvSign.visibility = View.INVISIBLE
                        } else {
                            tvSign.visibility = View.VISIBLE
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        // NoticeCallback receives the activity and can then call saveStartImg, showNotice and
        // showUpdateDialog.
        OkHttpUtils.getDataAsynFromNet(baseUrl() + "/v1/broadcast", NoticeCallback(this))
        updateClashStatus()
        getOnlineConfig()
        // The listener is registered on a shared list, so completed ads call sign() on this
        // activity. onDestroy removes it again.
        GoogleAdUtils.listeners.add(onAdLookedLisenter)
        GoogleAdUtils.loadInterstitialAd()
        GoogleAdUtils.loadRewardedVideoAd()


        //判断签到时间
        val signTime = SPUtils.getInstance().getInt("signTime", -1)
        // The local value shadows the field. -1 means nothing is stored. A countdown is resumed
        // only when more than 3 seconds were left: a stored 5 restarts the display at "(5s)" with
        // the button disabled, while a stored 2 is ignored.
        if (signTime > 3) {
            this.signTime = signTime
            tvSign.isEnabled = false
            handler.sendEmptyMessage(0)
        }
    }


    @SuppressLint("SetTextI18n", "SimpleDateFormat")
    override fun initView(savedInstanceState: Bundle?) {
        tvVersion.text = "v" + AppUtils.getAppVersionName()
        // A stored 0 means rule mode, and any other value means global. The same mapping is used
        // in onActivityResult for request code 4.
        val proxyMode = SPUtils.getInstance().getInt("proxyMode", 0)
        tvProxyMode.text = if (proxyMode == 0) {
            StringUtils.getString(R.string.global_proxy_mode_title) + "  " + StringUtils.getString(
                R.string.rule_mode
            )
        } else {
            StringUtils.getString(R.string.global_proxy_mode_title) + "  " + StringUtils.getString(
                R.string.global_mode
            )
        }

        //ui
        MainApplication.config?.run {
            (get("nav") as JsonArray?)?.run {
                // A nav array that is present but empty hides the container. When the "nav" key is
                // missing, the container's visibility is left unchanged. initData may also set
                // this container's visibility.
                if (size() > 0) {
                    llFlexible.visibility = View.VISIBLE
                    for (item in iterator()) {
                        item.asJsonObject.run {
                            val title = get("desc")?.asString ?: ""
                            val link = get("link")?.asString ?: ""
                            if (title.isNotEmpty() && link.isNotEmpty()) {
                                var customView = if (!link.startsWith("http://")
                                    && !link.startsWith("https://")
                                ) {
                                    CustomView(
                                        mActivity,
                                        title,
                                        baseUrl() + link
                                    )
                                } else {
                                    CustomView(
                                        mActivity,
                                        title,
                                        link
                                    )
                                }
                                var layoutParams = LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                )
                                llFlexible.addView(customView, layoutParams)
                            }
                        }
                    }
                } else {
                    llFlexible.visibility = View.GONE
                }
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus changes happen often. showGuid's stored flag keeps the overlay from appearing more
        // than once.
        showGuid()
    }

    /**
     * This fills the header and the drawer from userInfo and then refreshes the Clash profile. It
     * does nothing while userInfo is null.
     */
    @SuppressLint("SetTextI18n")
    fun updateUserInfo() {
        userInfo?.run {
            defaultProxyGroup = this.defaultProxy.toString()
            tvUsername.text = StringBuilder()
                .append(StringUtils.getString(R.string.username)).append(": ").append(true_name)
                .toString()
            // A value containing exactly one space, such as a date followed by a time, shows only
            // the part before the space. Any other shape is shown in full.
            var tempList = class_expire.split(" ")
            if (tempList.size == 2) {
                tvExpireTime.text = StringBuilder()
                    .append(StringUtils.getString(R.string.expire_time)).append(": ").append(tempList[0])
                    .toString()
                tvExpireTimeLeft.text = StringBuilder()
                    .append(StringUtils.getString(R.string.expire_time)).append(": ").append(tempList[0])
                    .toString()
            } else {
                tvExpireTime.text = StringBuilder()
                    .append(StringUtils.getString(R.string.expire_time)).append(": ").append(class_expire)
                    .toString()
                tvExpireTimeLeft.text = StringBuilder()
                    .append(StringUtils.getString(R.string.expire_time)).append(": ").append(class_expire)
                    .toString()
            }

            // The level label comes from config.levelDesc under the key "l" plus classX; for
            // example, classX 2 looks up "l2". If the key is absent, the number itself is shown.
            tvClass.text = StringBuilder()
                .append(StringUtils.getString(R.string.member_level)).append(": ").append(
                    MainApplication.config?.let {
                        (it.get("levelDesc") as JsonObject?)?.run {
                            get("l" + classX)?.run {
                                asString ?: classX.toString()
                            } ?: classX.toString()
                        } ?: classX.toString()
                    }
                ).toString()
            //----------记录流量---------------
            if (classX >= 3) {
                // Level 3 and above is shown as unlimited, and the traffic fields are not read.
                tvTraffic.text = StringBuilder()
                    .append(StringUtils.getString(R.string.acclerate_traffic)).append(": ")
                    .append(StringUtils.getString(R.string.no_limit)).toString()
                tvTrafficLeft.text = StringBuilder()
                    .append(StringUtils.getString(R.string.acclerate_traffic)).append(": ")
                    .append(StringUtils.getString(R.string.no_limit)).toString()
            } else {
                // The remaining bytes are converted to MB by dividing by 1048576. With no traffic
                // object, the value is 0.0.
                var trafficLeft = traffic?.run {
                    (total - used) / 1048576.0
                } ?: 0.0;
                // Values below 1024 MB stay in MB with one decimal; for example, 524288000 bytes
                // shows as "500.0MB". Larger values are divided by 1024, so 2147483648 bytes gives
                // 2048 MB and then "2.0GB".
                if (trafficLeft < 1024) {
                    tvTraffic.text = StringBuilder()
                        .append(StringUtils.getString(R.string.acclerate_traffic)).append(": ")
                        .append(formatDouble(trafficLeft)).append("MB").toString()
                    tvTrafficLeft.text = StringBuilder()
                        .append(StringUtils.getString(R.string.acclerate_traffic)).append(": ")
                        .append(formatDouble(trafficLeft)).append("MB").toString()
                } else {
                    trafficLeft = (trafficLeft / 1024.0)
                    tvTraffic.text = StringBuilder()
                        .append(StringUtils.getString(R.string.acclerate_traffic)).append(": ")
                        .append(formatDouble(trafficLeft)).append("GB").toString()
                    tvTrafficLeft.text = StringBuilder()
                        .append(StringUtils.getString(R.string.acclerate_traffic)).append(": ")
                        .append(formatDouble(trafficLeft)).append("GB").toString()
                }
                //----------记录流量---------------
            }
            //update new profile
            if (android_sub.isNotEmpty()) {
                // The index is reset when the subscription list has shrunk since it was last set,
                // so the lookup below stays in range.
                if (curProfileIndex >= android_sub.size) {
                    curProfileIndex = 0
                }
                var profileUrl = android_sub[curProfileIndex]
                // updateProfile is a suspend function, so it runs in the activity's coroutine
                // scope, and this method returns before the profile is updated.
                launch {
                    updateProfile(profileUrl)
                }
            }
        }
    }


    /**
     * Both completion callbacks perform the sign-in request, so signing happens only after an ad
     * finishes. onSignClick calls sign() directly only when no ad is loaded.
     */
    val onAdLookedLisenter = object : GoogleAdUtils.OnAdLookedLisenter {
        override fun onInterstitialAdLooked() {
            sign()
        }
        override fun onRewardedVideoAdLooked() {
            sign()
        }
        override fun onRewardedVideoAdLook() {
        }
    }

    /**
     * A pattern of "##0.0" always gives one decimal and at least one integer digit; for example,
     * 0.04 becomes "0.0" and 1536.25 becomes "1536.2" or "1536.3", depending on DecimalFormat's
     * half-even rounding.
     */
    fun formatDouble(d: Double): String {
        val df = DecimalFormat("##0.0")
        return df.format(d)
    }

    //服务器地址为空时使用上次保存的服务器地址
    private fun baseUrl(): String {
        // Every page opened in BrowserActivity is built on this prefix plus a path such as
        // /user/shop.
        return if (Domain.BASE_URL == "") SPUtils.getInstance().getString("lastServerUrl", "") else Domain.BASE_URL
    }

    /**
     * This resets the start button to its idle image and hides the running status.
     */
    fun changeBeforeSpeed() {
        svStart.setImageResource(R.drawable.bg_before_acc)
        tvVpnStatus.visibility = View.INVISIBLE
    }

    /**
     * Both Clash callbacks redraw the button from Broadcasts.vpnRunning rather than from the
     * callback itself. A stop cause is also shown as a snackbar.
     */
    override suspend fun onClashStarted() {
        updateClashStatus()
    }

    override suspend fun onClashStopped(cause: String?) {
        updateClashStatus()
        cause?.let {
            showSnackbarException(getString(R.string.clash_start_failure), cause)
        }
    }

    /**
     * Broadcasts.vpnRunning is the single source of truth for the button state. When the VPN is up
     * and the stored mode is global, the mode is pushed to Clash again.
     */
    fun updateClashStatus() {
        if (Broadcasts.vpnRunning) {
            svStart.setImageResource(R.drawable.bg_afeter_acc)
            tvVpnStatus.visibility = View.VISIBLE
            if (SPUtils.getInstance().getInt("proxyMode", 0) == 1) {
                launch {
                    setGloablProxyMode()
                }
            }
        } else {
            if (isFirstEnter) {
                changeBeforeSpeed()
                isFirstEnter = false
            } else {
                changeBeforeSpeed()
            }
        }
    }

    private suspend fun setGloablProxyMode() {
        withClash {
            setProxyMode(General.Mode.GLOBAL)
        }
    }

    /**
     * The fetch is skipped only when config.online.enable is explicitly false. A missing config or
     * key counts as enabled.
     */
    fun getOnlineConfig() {
        var config = MainApplication.config?.get("online")?.asJsonObject?.get("enable")?.asBoolean
            ?: true
        if (config) {
            var url = Domain.getOnlineUrl()
            var onlineCallback = object : OkHttpUtils.MyNetCallImpl(mActivity) {
                override fun failed(call: Call, e: IOException) {
                    super.failed(call, e)
                    // The counter is tested before it is decremented. Starting from 3, failures
                    // retry with 3, 2 and 1 and stop at 0, so there are at most three retries
                    // after the first attempt.
                    if (retryOnlineConfigTime-- > 0) {
                        getOnlineConfig()
                    }
                }

                override fun success(response: Response, result: String) {
                    try {
                        super.success(response, result)
                        var obj = JsonParser.parseString(result).asJsonObject
                        var code = obj.get("code")
                        if (code.asInt == 200) {
                            // Only a response whose code is 200 replaces MainApplication.online.
                            // Other codes and parse errors keep the previous value.
                            MainApplication.online = obj.get("data").asJsonObject
                        }
                    } catch (e: Exception) {
                        Log.d("AccelerateActivity", "get online config: $e")
                    }
                    // The retry budget is restored on every response that reaches success,
                    // including ones whose body failed to parse.
                    retryOnlineConfigTime = 3
                }
            }
            OkHttpUtils.getDataAsynFromNet(url, onlineCallback)
        }
    }

    fun onProxyModeClick(view: View) {
        var intent = Intent(mActivity, ProxyModeActivity::class.java)
        // The result comes back as request code 4, where the chosen mode is applied to Clash.
        startActivityForResult(intent, 4)
    }

    fun onLineClick(view: View) {
        // The line picker opens only for a user with traffic left. Otherwise a non-cancelable
        // dialog offers the shop page.
        if (userInfo != null && userInfo?.isResidualTraffic() ?: false) {
            var intent =
                Intent(mActivity, LinesActivity::class.java)
                    .putExtra("defaultProxyGroup", defaultProxyGroup)
            // The picker returns curNodeName under request code 0.
            startActivityForResult(intent, 0)
        } else {
            val dialog = AlertDialog.Builder(mActivity)
            dialog.setTitle(R.string.tips)
            dialog.setMessage(R.string.dialog_no_traffic)
            dialog.setCancelable(false)
            dialog.setPositiveButton(R.string.go_buy) { _, _ ->
                var intent =
                    Intent(mActivity, BrowserActivity::class.java).putExtra(
                        "url",
                        baseUrl() + "/user/shop"
                    )
                startActivity(intent)
            }
            dialog.setNegativeButton(
                R.string.cancel
            ) { dialog, _ ->
                dialog.dismiss()
            }
            dialog.show()
        }
    }

    fun onShareClick(view: View) {
        var intent = Intent(mActivity, BrowserActivity::class.java).putExtra(
            "url",
            baseUrl() + "/user/invite"
        )
        startActivity(intent)
    }

    fun onPersonalCenterClick(view: View) {
        var intent =
            Intent(mActivity, BrowserActivity::class.java)
        // The official website from userApi takes priority, and the server base URL is the
        // fallback.
        if (officialWebsiteUrl.length > 0) {
            intent.putExtra("url", officialWebsiteUrl)
        } else {
            intent.putExtra("url", baseUrl())
        }
        startActivityForResult(intent, 3)
    }

    fun onBuyClick(view: View) {
        var intent = Intent(
            mActivity,
            BrowserActivity::class.java
        ).putExtra(
            "url",
            baseUrl() + "/user/shop"
        )
        startActivityForResult(intent, 3)
    }

    fun onHelpClick(view: View) {
        // The flag must be set before the drawer closes, because the close listener reads it to
        // replay the guide.
        isUseHelpClick = true
        drawerLayout.closeDrawer(Gravity.LEFT)
    }

    fun onCustomerServiceClick(view: View) {
        var intent =
            Intent(
                mActivity,
                BrowserActivity::class.java
            ).putExtra("url", baseUrl() + "/user/ticket")
        startActivityForResult(intent, 3)
    }

    fun onMessageClick(view: View) {
        var intent =
            Intent(
                mActivity,
                BrowserActivity::class.java
            ).putExtra("url", baseUrl() + "/user/announcement")
        startActivity(intent)
    }

    fun onExitClick(view: View) {
        this@NewAccelerateActivity.run {
            // A running VPN is stopped by clicking svStart, whose listener is SpeedButtonListener,
            // before credentials are cleared and every activity is finished.
            if (Broadcasts.vpnRunning) {
                svStart.performClick()
            }
            clearUsernameAndPassword()
            ActivityUtils.finishAllActivities()
            // LoginActivity becomes the only screen left after finishAllActivities.
            ActivityUtils.startActivity(LoginActivity::class.java)
        }
    }

    fun onSignClick(view: View) {
        // The two ad types alternate. isGoogleInterstitial true means the interstitial is
        // preferred next, and each branch falls back to the other type when the preferred one
        // isn't loaded. Signing then happens in onAdLookedLisenter.
        if (GoogleAdUtils.isInterstitialAdLoaded() || GoogleAdUtils.isRewardedAdLoaded()) {
            if (isGoogleInterstitial) {
                if (GoogleAdUtils.isInterstitialAdLoaded()) {
                    Log.d("AdUtils", "国外插页广告")
                    GoogleAdUtils.mPublisherInterstitialAd.show()
                    isGoogleInterstitial = false
                } else if (GoogleAdUtils.isRewardedAdLoaded()) {
                    Log.d("AdUtils", "本该国外插页广告，但是没有；显示国外激励视频广告")
                    GoogleAdUtils.mRewardedVideoAd.show()
                    isGoogleInterstitial = true
                }
            } else if (GoogleAdUtils.isRewardedAdLoaded()) {
                // This is the default branch when the interstitial isn't preferred. Showing a
                // rewarded ad makes the interstitial the preferred type for the next sign.
                Log.d("AdUtils", "国外激励视频广告")
                GoogleAdUtils.mRewardedVideoAd.show()
                isGoogleInterstitial = true
            } else if (GoogleAdUtils.isInterstitialAdLoaded()) {
                Log.d("AdUtils", "本该显示国外激励视频广告，但是没有；显示国外插页广告")
                GoogleAdUtils.mPublisherInterstitialAd.show()
                isGoogleInterstitial = false
            }
        } else {
            //没有可用广告时重新加载广告并直接签到
            GoogleAdUtils.interstitialLoadErrorNum = 2
            // Both ad loaders get their error counters set before reloading, so the next tap may
            // find an ad. This tap signs in without one.
            GoogleAdUtils.rewardLoadErrorNum = 2
            GoogleAdUtils.loadInterstitialAd()
            GoogleAdUtils.loadRewardedVideoAd()
            sign()
        }
        // The button is disabled and the countdown started on every path, whether or not an ad was
        // shown.
        tvSign.isEnabled = false
        handler.sendEmptyMessage(0)
    }

    private fun sign() {
        // The check-in request runs asynchronously. SignNetCall receives the activity to handle
        // the response.
        OkHttpUtils.getDataAsynFromNet(Domain.apicheckin(), SignNetCall(this@NewAccelerateActivity))
    }

    override fun onStop() {
        super.onStop()
        // The global mode is pushed to Clash again when the screen stops, but only while the VPN
        // is running and the stored mode is global.
        if (SPUtils.getInstance().getInt("proxyMode", 0) == 1) {
            if (Broadcasts.vpnRunning) {
                launch {
                    setGloablProxyMode()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        GoogleAdUtils.mRewardedVideoAd.resume(this)
        // User info is fetched again on every resume. UserInfoCallback receives the activity and
        // can refresh the header through updateUserInfo.
        OkHttpUtils.getDataAsynFromNet(Domain.getUserInfoUrl(), UserInfoCallback(this, mActivity))
    }

    override fun onPause() {
        super.onPause()
        // The rewarded ad follows the activity's pause, resume and destroy calls.
        GoogleAdUtils.mRewardedVideoAd.pause(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending ticks are removed so the countdown handler doesn't touch views after
        // destruction.
        handler.removeMessages(0)
        GoogleAdUtils.mRewardedVideoAd.destroy(this)
        GoogleAdUtils.listeners.remove(onAdLookedLisenter)
    }

    override fun onBackPressed() {
        // Back sends the user to the home screen instead of finishing, so the activity stays in
        // its task.
        var intent = Intent()
        intent.action = Intent.ACTION_MAIN
        intent.addCategory(Intent.CATEGORY_HOME)
        startActivity(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Code 5 only records the isFirstChangeLine flag. It ignores the result code and is
        // handled before the dispatch below.
        if (requestCode == 5) {
            SPUtils.getInstance().put("isFirstChangeLine", true, true)
            return
        }
        when (requestCode) {
            // Request code 1 is the VPN permission prompt from SpeedButtonListener. Code 3 is a
            // browser page with nothing to handle.
            1 -> {
                if (resultCode == RESULT_OK) {
                    this@NewAccelerateActivity.startClashService(true)
                } else {
                    ToastUtils.showShort(R.string.vpn_service)
                }
                return
            }
            3 -> {
                return
            }
            0 -> {
                if (resultCode == RESULT_OK) {
                    // A missing extra gives an empty name. That empty name is still shown and
                    // stored, and updateNodeInfo treats an empty stored name as no cache.
                    val nodeName = data?.getStringExtra("curNodeName") ?: ""
                    this@NewAccelerateActivity.run {
                        tvCurLine.text = nodeName
                        curNodeName = nodeName
                        SPUtils.getInstance().put("curNodeName", nodeName, true)
                    }
                }
                return
            }
            4 -> {
                if (resultCode == RESULT_OK) {
                    launch {
                        // The mode is read back from preferences rather than from the result
                        // intent. The label and the Clash mode are then updated together with the
                        // same 0 means rule rule as in initView.
                        var proxyMode = SPUtils.getInstance().getInt("proxyMode", 0)
                        var mode: General.Mode
                        if (proxyMode == 0) {
                            tvProxyMode.text =
                                StringUtils.getString(R.string.global_proxy_mode_title) + "  " +
                                        StringUtils.getString(R.string.rule_mode)
                            mode = General.Mode.RULE
                        } else {
                            tvProxyMode.text =
                                StringUtils.getString(R.string.global_proxy_mode_title) + "  " +
                                        StringUtils.getString(R.string.global_mode)
                            mode = General.Mode.GLOBAL
                        }
                        withClash {
                            setProxyMode(mode)
                        }
                    }
                }
                return
            }
            else -> {
                // Any request code not listed above goes to the base class.
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    fun saveStartImg(info: NoticeInfo) {
        // The switch is stored as true only when bootstrap_show is exactly "1".
        SPUtils.getInstance().put("startImgSwitch", info.bootstrap_show == "1")
        SPUtils.getInstance().put("startImgUrl", info.bootstrap_img)
        SPUtils.getInstance().put("startImgLinkUrl", info.bootstrap_url)
    }

    /**
     * 显示公告，当天选择不再提醒后直接检查更新
     */
    fun showNotice(title: String?, content: String?, url: String?, info: NoticeInfo) {
        // The dismissal is stored under today's date string. Choosing "no longer remind" hides the
        // notice for the rest of that day, and the next day uses a new key that defaults to true.
        val today = TimeUtils.getNowString(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()))
        if (SPUtils.getInstance().getBoolean(today, true)) {
            var noticeTitle = title
            if (StringUtils.isEmpty(noticeTitle)) {
                noticeTitle = getString(R.string.notice)
            }
            val dialog = AlertDialog.Builder(this)
            dialog.setTitle(noticeTitle)
            dialog.setMessage(Html.fromHtml(content))
            dialog.setCancelable(false)
            // This button only stores the flag. Unlike the positive button, it doesn't go on to
            // the update check in this call.
            dialog.setNegativeButton(
                R.string.no_long_remind
            ) { _, _ ->
                SPUtils.getInstance().put(today, false)
            }
            // The notice link, if any, opens in BrowserActivity. The update check runs after it.
            dialog.setPositiveButton(
                R.string.ok
            ) { _, _ ->
                if (!StringUtils.isEmpty(url)) {
                    startActivity(Intent(mActivity, BrowserActivity::class.java).putExtra("url", url))
                }
                showUpdateDialog(info)
            }
            dialog.create().show()
        } else {
            showUpdateDialog(info)
        }
    }

    /**
     * 判断是否需要软件更新
     */
    fun showUpdateDialog(info: NoticeInfo) {
        var versionCode = AppUtils.getAppVersionCode()
        var latestVersionCode = info.version_code
        var desc = info.description
        var jumpUrl = info.download

        // An empty description is replaced by the default update text before it is shown as HTML.
        if (StringUtils.isEmpty(desc)) {
            desc = StringUtils.getString(R.string.update_description)
        }

        // The dialog appears only when the server's version_code is higher. For example, installed
        // 10 and latest 12 shows it, and equal codes don't.
        if (versionCode < latestVersionCode) {
            val dialog = AlertDialog.Builder(this)
            dialog.setTitle(getString(R.string.update_hit))
            dialog.setMessage(Html.fromHtml(desc))
            dialog.setCancelable(false)
            dialog.setNegativeButton(
                R.string.cancel
            ) { dialog, _ ->
                dialog.dismiss()
            }
            dialog.setPositiveButton(
                R.string.ok
            ) { dialog, _ ->
                if (!StringUtils.isEmpty(jumpUrl)) {
                    // The download link opens with ACTION_VIEW, so the system chooses the handler.
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    intent.data = Uri.parse(jumpUrl)
                    startActivity(intent)
                }
                dialog.dismiss()
            }
            dialog.create().show()
        }
    }

    /**
     * This shows the current node. A cached name in preferences wins and Clash is not queried.
     * Without a cache, the active proxy is read from Clash's groups.
     */
    suspend fun updateNodeInfo() {
        //读取缓存节点信息
        var sp = SPUtils.getInstance()
        var name = sp.getString("curNodeName", "")
        if (name.isNotEmpty()) {
            tvCurLine.text = name
            curNodeName = name
            return
        } else {
            // This path runs only when no name is cached. It queries Clash for the general
            // settings and for all proxy groups.
            val general = withClash {
                queryGeneral()
            }
            LogUtils.dTag(
                "AccelerateActivity",
                "原始general = $general"
            )
            var inOriginalProxies = withClash {
                queryAllProxyGroups()
            }
            // The adapter list is built from the sort pipeline, with the mergePrefix pipeline's
            // input and the general settings passed along.
            var pipelineMergePrefix = Pipeline(inOriginalProxies, uiSettings).mergePrefix()
            var pipeline = Pipeline(inOriginalProxies, uiSettings).sort()
            var newList = pipeline.toAdapterElement(pipelineMergePrefix.input, general)
            LogUtils.dTag(
                "AccelerateActivity",
                "newList = $newList"
            )
            println(
                "newListJson=${GsonUtils.getGson().toJson(newList)}"
            )
            if (newList.isNotEmpty()) {
                var index = 0
                // The loop scans every group without breaking, so the last group named
                // defaultProxyGroup wins. When none matches, index stays 0 and the first group is
                // used.
                for (i in newList.indices) {
                    var groupName = newList[i].name
                    if (groupName == defaultProxyGroup) {
                        //找到当前链接的线路位置
                        index = i
                    }
                }
                // Each active proxy updates the label, the cache and the group selection. If
                // several are active, the last one is what remains displayed and stored.
                for (proxy in newList[index].proxies) {
                    if (proxy.active) {
                        tvCurLine.text = proxy.name
                        curNodeName = proxy.name
                        SPUtils.getInstance().put("curNodeName", proxy.name, true)
                        setGroupSelected(newList[index].name, proxy.name)
                    }
                }
            }
        }
    }

    inner class SvStartClickListener : View.OnClickListener {
        var mWeakActivity: WeakReference<NewAccelerateActivity>;

        constructor(activity: NewAccelerateActivity) {
            mWeakActivity = WeakReference<NewAccelerateActivity>(activity)
        }

        override fun onClick(v: View?) {
            mWeakActivity.get()?.run {
                if (Broadcasts.vpnRunning) {
                    isClickSpeed = false
                    stopClashService()
                } else {
                    if (userInfo?.isResidualTraffic() ?: false) {
                        isClickSpeed = true
                        //需要先获取VPN权限，结果在onActivityResult中处理
                        val vpnRequest = VpnService.prepare(this)
                        if (vpnRequest != null) {
                            startActivityForResult(vpnRequest, 1)
                        } else {
                            startClashService(true)
                        }
                    } else {
                        isClickSpeed = false
                        val dialog = AlertDialog.Builder(this)
                        dialog.setTitle(R.string.tips)
                        dialog.setMessage(R.string.dialog_no_traffic)
                        dialog.setCancelable(false)
                        dialog.setPositiveButton(R.string.go_buy) { _, _ ->
                            var intent =
                                Intent(this, BrowserActivity::class.java).putExtra(
                                    "url",
                                    baseUrl() + "/user/shop"
                                )
                            startActivity(intent)
                        }
                        dialog.setNegativeButton(
                            R.string.cancel
                        ) { dialog, _ ->
                            dialog.dismiss()
                        }
                        dialog.show()
                    }
                }
            }
        }
    }
}
