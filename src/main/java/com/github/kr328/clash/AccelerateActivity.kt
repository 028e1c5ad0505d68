/*
 * Runs the main screen, which shows the account's username, expiry and remaining traffic, the
 * chosen proxy line, and a start button (svStart) whose look switches between an idle white theme
 * and a themed accelerating state. initData takes the UserInfo passed in the intent, fills the
 * labels and requests a broadcast notice. onResume fetches the user info again, and the named
 * callback and listener classes carry each response back. Clash start, stop and profile-change
 * events drive updateClashStatus and reload the shared proxyServerAddress map. Request codes 0, 1,
 * 3 and 4 tie onActivityResult to the screens and prompts it waits on. The chosen node name is
 * kept both in curNodeName and in the "curNodeName" preference.
 */
package com.github.kr328.clash

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.github.kr328.clash.core.model.General
import com.github.kr328.clash.model.NoticeInfo
import com.github.kr328.clash.model.State
import com.github.kr328.clash.model.UserInfo
import com.github.kr328.clash.pipeline.Pipeline
import com.github.kr328.clash.pipeline.mergePrefix
import com.github.kr328.clash.pipeline.sort
import com.github.kr328.clash.pipeline.toAdapterElement
import com.github.kr328.clash.remote.Broadcasts
import com.github.kr328.clash.remote.withClash
import com.github.kr328.clash.utils.Domain
import com.github.kr328.clash.utils.OkHttpUtils
import com.github.kr328.clash.utils.startClashService
import com.github.kr328.clash.weight.NewSpeedView
import com.whaleonsky.kitevpnm.R
import kotlinx.android.synthetic.main.activity_accelerate.*
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

class AccelerateActivity : BaseActivity() {
    /**
     * Set from the intent extra in initData; when null, updateUserInfo leaves every label
     * unchanged.
     */
    var userInfo: UserInfo? = null
    var defaultProxyGroup = ""
    var curNodeName = ""
    var isStartClashCore: Boolean = false
    /**
     * Lets the first idle-state update reset svStart without animating; every later idle update
     * animates.
     */
    var isFirstEnter = true
    var isClickSpeed = false

    /**
     * Switches the screen to the idle look. When needAnim is false, only svStart is reset and no
     * colours change. Otherwise the root background fades from themeColor to white over 500 ms,
     * and the icon, text and button colours are swapped when the fade ends.
     */
    fun changeBeforeSpeed(needAnim: Boolean) {
        if (!needAnim) {//直接改成不加速状态
            svStart.reset()
            return
        }
        var beginColor = getColor(R.color.themeColor)
        val endColor = getColor(R.color.white)
        var animator = ValueAnimator.ofArgb(beginColor, endColor)
        // beginColor is reassigned on each frame and only feeds the background colour.
        animator.addUpdateListener {
            beginColor = it.animatedValue as Int
            llRoot.setBackgroundColor(beginColor)
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            // The foreground is restyled only here, so during the fade the icons and text keep
            // their previous colours.
            override fun onAnimationEnd(animation: Animator) {
                BarUtils.setStatusBarLightMode(mActivity, true)
                llRoot.setBackgroundColor(getColor(R.color.white))
                ivMenu.setImageResource(R.drawable.ic_menu_black)
                tvTitle.setTextColor(getColor(R.color.black))
                ivNotice.setImageResource(R.drawable.ic_msg)
                ivShare.setImageResource(R.drawable.ic_share)
                llChooseLine.setBackgroundResource(R.drawable.bg_line)
                tvLineTitle.setTextColor(getColor(R.color.subTitleColor))
                tvLineTitle.setCompoundDrawablesWithIntrinsicBounds(
                    resources.getDrawable(R.drawable.ic_line_left, null), null, null, null
                )
                vLineBreak.setBackgroundColor(getColor(R.color.subTitleColor))
                tvCurLine.setTextColor(getColor(R.color.subTitleColor))
                tvCurLine.setCompoundDrawablesWithIntrinsicBounds(
                    null, null, resources.getDrawable(R.drawable.ic_line_right, null), null
                )
                tvExpireTime.setTextColor(getColor(R.color.subTitleColor))
                tvTraffic.setTextColor(getColor(R.color.subTitleColor))
                tvExpireTime.setCompoundDrawablesWithIntrinsicBounds(
                    resources.getDrawable(R.drawable.ic_expire_time, null), null, null, null
                )
                tvTraffic.setCompoundDrawablesWithIntrinsicBounds(
                    resources.getDrawable(R.drawable.ic_traffic, null), null, null, null
                )
                tvBuy.isSelected = false
                tvBuy.setTextColor(getColor(R.color.white))
                svStart.reset()
            }
        })
        animator.duration = 500
        animator.start()
    }

    /**
     * Starts the connecting state only when svStart is STOPPED; in any other state nothing
     * happens. It clears pending handler messages, sets the diffusion radius to the ring radius
     * plus 4 dp, sets the ring width to 4 dp and the alpha to 255, and notifies the status
     * listener. Then it spins the ring from 0 to 360 degrees once per second, repeating without
     * end.
     */
    fun changeDuringSpeed() {
        svStart.run {
            if (currentStatus == State.STOPPED) {
                mHandler.removeCallbacksAndMessages(null)
                mDiffusionRadius = mRingRadius + ConvertUtils.dp2px(4f)
                mRotateRingWidth = ConvertUtils.dp2px(4f).toFloat()
                mDiffusionAlpha = 255
                currentStatus = State.CONNECTING
                onStatusChangeListener?.onStatusChange(State.CONNECTING)
                // The animator is created once and reused, so repeated calls don't add more update
                // listeners.
                if (speedAnimator == null) {
                    speedAnimator = ValueAnimator.ofFloat(0f, 360f)
                    speedAnimator?.addUpdateListener { valueAnimator ->
                        // 更新绘制
                        angle = valueAnimator.animatedValue as Float
                        invalidate()
                    }
                    speedAnimator?.repeatCount = ValueAnimator.INFINITE
                    speedAnimator?.duration = 1000
                }
                speedAnimator?.start()
            }
        }
    }

    companion object {
        /**
         * One map shared by every instance of this activity. onClashProfileChanged clears it and
         * ProxyServerAddressLoader fills it again.
         */
        val proxyServerAddress = mutableMapOf<String, String>()
    }

    /**
     * The pattern keeps at least one integer digit and exactly one decimal; for example 12.345
     * becomes "12.3" and 0.04 becomes "0.0".
     */
    fun formatDouble(amount: Double): String {
        return DecimalFormat("##0.0").format(amount)
    }

    override fun getLayoutId(): Int {
        // Makes the status bar transparent as a side effect before returning the layout id.
        BarUtils.transparentStatusBar(this)
        return R.layout.activity_accelerate
    }

    override fun initData(savedInstanceState: Bundle?) {
        // When the system recreates this activity with saved state, it restarts from
        // SplashActivity in a new task and finishes without using the intent data.
        savedInstanceState?.run {
            val intent = Intent(mActivity, SplashActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
            return
        }
        val serializableExtra = intent.getSerializableExtra("userInfo")
        // The safe cast yields null when the extra is missing or has another type.
        userInfo = serializableExtra as? UserInfo
        // When userInfo or defaultProxy is null, toString() gives the text "null", so no group
        // name will match it later.
        defaultProxyGroup = userInfo?.defaultProxy.toString()
        updateUserInfo()

        // When Domain.BASE_URL is unset, the URL falls back to the last server URL saved in
        // preferences; the click handlers below repeat the same rule.
        val baseUrl = if (Domain.BASE_URL == "") SPUtils.getInstance().getString("lastServerUrl", "") else Domain.BASE_URL
        OkHttpUtils.getDataAsynFromNet(
            "$baseUrl/v1/broadcast", AccelerateActivityNoticeCallback(this)
        )
        // On first entry with the VPN off, this resets svStart without the fade because
        // isFirstEnter is still true.
        updateClashStatus()
    }

    override fun initListener() {
        // The avatar and the menu share one listener class and are told apart by the codes 0 and
        // 1.
        findViewById<ImageView>(R.id.ivAvatar).setOnClickListener(AccelerateActivityClickListener(0, this))
        findViewById<ImageView>(R.id.ivMenu).setOnClickListener(AccelerateActivityClickListener(1, this))
        findViewById<NewSpeedView>(R.id.svStart).setOnClickListener(AccelerateActivityInitListener(this))
    }

    @SuppressLint("SetTextI18n")
    override fun initView(savedInstanceState: Bundle?) {
        tvVersion.text = "v ${AppUtils.getAppVersionName()}"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Each request code matches a screen started from here: 0 for LinesActivity, 3 for browser
        // pages, 4 for ProxyModeActivity. Code 1 decides whether the Clash service starts.
        when (requestCode) {
            0 -> {
                if (resultCode == Activity.RESULT_OK) {
                    val stringExtra = data?.getStringExtra("curNodeName") ?: ""
                    tvCurLine.text = stringExtra
                    curNodeName = stringExtra
                    // Written with commit rather than apply, so the name is on disk before
                    // updateNodeInfo might read it.
                    SPUtils.getInstance().put("curNodeName", stringExtra, true)
                }
                return
            }
            1 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The service starts first, then svStart moves from STOPPED to CONNECTING.
                    startClashService(true)
                    changeDuringSpeed()
                } else {
                    ToastUtils.showShort(R.string.vpn_service)
                }
                return
            }
            3 -> {
                // Results from the browser pages are consumed with no action.
                return
            }
            4 -> {
                if (resultCode == Activity.RESULT_OK) {
                    launch {
                        // Reads the saved mode again and pushes it to Clash.
                        updateProxyMode()
                    }
                }
                return
            }
        }

        // Any other request code goes to the base class.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // Back sends the user to the home screen, so this activity is not finished.
        val intent = Intent()
        intent.action = Intent.ACTION_MAIN
        intent.addCategory(Intent.CATEGORY_HOME)
        startActivity(intent)
    }

    fun onBuyClick(view: View) {
        val baseUrl = if (Domain.BASE_URL == "") SPUtils.getInstance().getString("lastServerUrl", "") else Domain.BASE_URL
        val intent = Intent(mActivity, BrowserActivity::class.java)
        intent.putExtra("url", "$baseUrl/user/shop")
        startActivityForResult(intent, 3)
    }

    override suspend fun onClashProfileChanged() {
        super.onClashProfileChanged()
        // The map stays empty from this clear until the launched loader fills it.
        proxyServerAddress.clear()
        launch {
            ProxyServerAddressLoader(this@AccelerateActivity).load()
        }
    }

    override suspend fun onClashStarted() {
        updateClashStatus()
    }

    override suspend fun onClashStopped(cause: String?) {
        updateClashStatus()
        // A non-null cause means the stop was a failure, and it is shown in a snackbar.
        cause?.run {
            showSnackbarException(getString(R.string.clash_start_failure), cause)
        }
    }

    fun onExitClick(view: View) {
        // When the VPN is running, this fires svStart's own click handler before logging out.
        if (Broadcasts.vpnRunning) {
            svStart.performClick()
        }
        clearUsernameAndPassword()
        // Every activity is finished before LoginActivity opens, so none of them stay on the back
        // stack.
        ActivityUtils.finishAllActivities()
        ActivityUtils.startActivity(LoginActivity::class.java)
    }

    fun onLineClick(view: View) {
        val intent = Intent(mActivity, LinesActivity::class.java)
        // Sends the group name on to the line picker, whose choice comes back under request code
        // 0.
        intent.putExtra("defaultProxyGroup", defaultProxyGroup)
        startActivityForResult(intent, 0)
    }

    fun onMessageClick(view: View) {
        val baseUrl = if (Domain.BASE_URL == "") SPUtils.getInstance().getString("lastServerUrl", "") else Domain.BASE_URL
        val intent = Intent(mActivity, BrowserActivity::class.java)
        intent.putExtra("url", "$baseUrl/user/announcement")
        startActivity(intent)
    }

    fun onPersonalCenterClick(view: View) {
        val baseUrl = if (Domain.BASE_URL == "") SPUtils.getInstance().getString("lastServerUrl", "") else Domain.BASE_URL
        val intent = Intent(mActivity, BrowserActivity::class.java)
        intent.putExtra("url", "$baseUrl/user")
        startActivityForResult(intent, 3)
    }

    fun onProxyModeClick(view: View) {
        startActivityForResult(Intent(mActivity, ProxyModeActivity::class.java), 4)
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the user info every time the screen returns to the foreground, not only once
        // on creation.
        OkHttpUtils.getDataAsynFromNet(Domain.getUserInfoUrl(), AccelerateActivityUserInfoCallback(this))
    }

    fun onSettingClick(view: View) {
        val intent = Intent(mActivity, SettingsNetworkActivity::class.java)
        intent.putExtra("isChanged", true)
        startActivity(intent)
    }

    fun onShareClick(view: View) {
        val baseUrl = if (Domain.BASE_URL == "") SPUtils.getInstance().getString("lastServerUrl", "") else Domain.BASE_URL
        val intent = Intent(mActivity, BrowserActivity::class.java)
        intent.putExtra("url", "$baseUrl/user/invite")
        startActivity(intent)
    }

    fun saveStartImg(info: NoticeInfo) {
        // The switch is true only when bootstrap_show is exactly "1"; any other value, including
        // null, stores false.
        SPUtils.getInstance().put("startImgSwitch", info.bootstrap_show == "1")
        SPUtils.getInstance().put("startImgUrl", info.bootstrap_img)
        SPUtils.getInstance().put("startImgLinkUrl", info.bootstrap_url)
    }

    private fun setGroupSelected(groupName: String, proxyName: String) {
        launch {
            // The arguments go proxy first, group second, the reverse of this method's parameters.
            selectGroupProxy(proxyName, groupName)
        }
    }

    fun showNotice(title: String?, content: String?, url: String?, info: NoticeInfo) {
        // 当天的日期作为"不再提醒"的开关键
        val today = TimeUtils.getNowString(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()))
        // The preference key is today's date and defaults to true, so the notice shows unless
        // false was stored under today's key. When suppressed, the update check runs instead.
        if (SPUtils.getInstance().getBoolean(today, true)) {
            var mTitle = title
            // A null or empty title falls back to the generic notice string.
            if (mTitle.isNullOrEmpty()) {
                mTitle = getString(R.string.notice)
            }
            val builder = AlertDialog.Builder(this)
            builder.setTitle(mTitle)
            builder.setMessage(Html.fromHtml(content))
            builder.setCancelable(false)
            // The dismiss listener gets the date key, and the link listener gets the notice so it
            // can carry on with it.
            builder.setNegativeButton(R.string.no_long_remind, NoticeDismissListener(today))
            builder.setPositiveButton(R.string.ok, NoticeLinkClickListener(this, url, info))
            builder.create().show()
        } else {
            showUpdateDialog(info)
        }
    }

    /**
     * Offers an update only when the installed version code is lower than the remote one. For
     * example, local 10 against remote 12 shows the dialog, and equal codes show nothing. An empty
     * description is replaced by the default text.
     */
    fun showUpdateDialog(info: NoticeInfo) {
        val localVersionCode = AppUtils.getAppVersionCode()
        val version_code = info.version_code
        val content = info.description
        val download = info.download
        val finalContent =
            if (!content.isNullOrEmpty()) content else getString(R.string.update_description)
        if (localVersionCode < version_code) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.update_hit))
            builder.setMessage(Html.fromHtml(finalContent))
            builder.setCancelable(false)
            builder.setNegativeButton(R.string.cancel, UpdateDialogDismissListener)
            builder.setPositiveButton(R.string.ok) { dialog, _ ->
                if (!download.isNullOrEmpty()) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(download)))
                }
                dialog.dismiss()
            }
            builder.create().show()
        }
    }

    /**
     * With the VPN running, the background fades from white to themeColor over 500 ms, and the
     * named listener classes apply each frame and the end state. Otherwise the screen goes to the
     * idle look, without animation the first time.
     */
    fun updateClashStatus() {
        if (Broadcasts.vpnRunning) {
            var beginColor = getColor(R.color.white)
            val endColor = getColor(R.color.themeColor)
            var animator = ValueAnimator.ofArgb(beginColor, endColor)
            animator.addUpdateListener(ChangeSpeedUpdateListener(this))
            animator.addListener(ChangeSpeedAnimationEndListener(this))
            animator.duration = 500
            animator.start()
        } else {
            if (isFirstEnter) {
                changeBeforeSpeed(false)
                isFirstEnter = false
            } else {
                changeBeforeSpeed(true)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    fun updateUserInfo() {
        userInfo?.let {
            tvUsername.text = "${getString(R.string.username)}: ${it.username}"
            tvExpireTime.text =
                "${getString(R.string.expire_time)}: ${it.class_expire}"
            tvExpireTimeLeft.text =
                "${getString(R.string.expire_time)}: ${it.class_expire}"
            // Stays 0.0 when traffic is null, so the label then reads "0.0MB".
            var totalM: Double = 0.00
            it.traffic?.run {
                // Remaining bytes converted to MB. For example, a total of 3 GiB with 1 GiB used
                // gives 2048.0.
                totalM = (this.total - this.used) / (1024 * 1024.0)
            }
            // Under 1024 MB the value is shown in MB; otherwise it is divided by 1024 and shown in
            // GB, so 2048.0 becomes "2.0GB".
            if (totalM < 1024) {
                tvTraffic.text =
                    "${getString(R.string.acclerate_traffic)}: ${formatDouble(
                        totalM
                    )}MB"
                tvTrafficLeft.text =
                    "${getString(R.string.acclerate_traffic)}: ${formatDouble(
                        totalM
                    )}MB"
            } else {
                tvTraffic.text =
                    "${getString(R.string.acclerate_traffic)}: ${formatDouble(
                        totalM / 1024
                    )}GB"
                tvTrafficLeft.text =
                    "${getString(R.string.acclerate_traffic)}: ${formatDouble(
                        totalM / 1024
                    )}GB"
            }
            // A non-empty pc_sub starts a profile update in a coroutine; it is copied to a local
            // first so the lambda holds a fixed value.
            if (!it.pc_sub.isNullOrEmpty()) {
                val pcSub = it.pc_sub
                launch {
                    AccelerateUpdateProfile(this@AccelerateActivity, pcSub).run()
                }
            }
        }
    }

    /**
     * A node name saved in preferences takes priority and skips every Clash query. Otherwise it
     * reads the general state and all proxy groups from Clash, builds the list the line picker
     * shows, finds the default group and adopts its active proxy.
     */
    suspend fun updateNodeInfo() {
        val curNodeNameInSp = SPUtils.getInstance().getString("curNodeName", "")
        if (curNodeNameInSp.isNotEmpty()) {
            tvCurLine.text = curNodeNameInSp
            curNodeName = curNodeNameInSp
            return
        }
        val queryGeneral = withClash { queryGeneral() }
        LogUtils.dTag("AccelerateActivity", "原始general = $queryGeneral")
        val list = withClash { queryAllProxyGroups() }
        // Two separate pipelines run over the same list: the merged one only supplies its input to
        // toAdapterElement, and the sorted one gives the order.
        val merged = Pipeline(list, uiSettings).mergePrefix()
        val sorted = Pipeline(list, uiSettings).sort()
        val newList = sorted.toAdapterElement(merged.input, queryGeneral)
        LogUtils.dTag("AccelerateActivity", "newList = $newList")
        val newListJson = GsonUtils.getGson().toJson(newList)
        println("newListJson=$newListJson")
        if (newList.isNotEmpty()) {
            var index = 0
            // The last group whose name matches wins; with no match, index stays 0 and the first
            // group is used.
            newList.forEachIndexed { i, proxyGroupInfo ->
                if (proxyGroupInfo.name == defaultProxyGroup) {
                    index = i
                }
            }
            val proxyGroupInfo = newList[index]
            val proxies = proxyGroupInfo.proxies
            // Every active proxy is saved and selected in turn, so if several are active the label
            // ends on the last one.
            proxies.forEach { proxyInfo ->
                if (proxyInfo.active) {
                    tvCurLine.text = proxyInfo.name
                    curNodeName = proxyInfo.name
                    SPUtils.getInstance().put("curNodeName", proxyInfo.name, true)
                    setGroupSelected(proxyGroupInfo.name, proxyInfo.name)
                }
            }
        }
    }

    /**
     * A stored proxyMode of 0 means RULE and any other value means GLOBAL; the label is updated
     * before the mode is sent to Clash.
     */
    suspend fun updateProxyMode() {
        var mode = General.Mode.RULE
        val proxyMode = SPUtils.getInstance().getInt("proxyMode", 0)
        // The branches assign mode as a side effect while choosing the label text.
        tvProxyMode.setText(
            if (proxyMode == 0) {
                mode = General.Mode.RULE
                getString(R.string.global_proxy_mode_title) + "  " + getString(R.string.rule_mode)
            } else {
                mode = General.Mode.GLOBAL
                getString(R.string.global_proxy_mode_title) + "  " + getString(R.string.global_mode)
            }
        )
        withClash { AccelerateUpdateProxyMode(mode).run(this) }
    }
}
