/*
 * Points the app at a subscription URL and then starts the proxy core once. run() accepts only a
 * valid URL. It reuses the first stored profile, or claims an unused one and imports the URL into
 * it, all through withProfile calls. Afterwards it loads proxy server addresses, marks the service
 * as running, and resets and reloads the core. It then refreshes the activity's mode and node
 * views, guarded by the activity's isStartClashCore flag.
 */
package com.github.kr328.clash

import android.net.Uri
import android.webkit.URLUtil

import com.blankj.utilcode.util.LogUtils
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.remote.withProfile
import com.github.kr328.clash.service.ServiceStatusProvider
import com.github.kr328.clash.service.clash.module.ReloadModule
import com.github.kr328.clash.service.model.Profile
import com.whaleonsky.kitevpnm.R

class AccelerateUpdateProfile(private val activity: AccelerateActivity, private val pcSub: String?) {
    suspend fun run() {
        // isValidUrl returns false for null, so a missing subscription goes to the else branch.
        if (URLUtil.isValidUrl(pcSub)) {
            //查找已经存在的版本
            val profiles: Array<Profile>? = withProfile { queryAll() }
            LogUtils.dTag("AccelerateActivity", "查询到所有的配置文件：profiles == $profiles")

            // Only the first stored profile is reused; any others are left untouched.
            var profile: Profile? = if (profiles.isNullOrEmpty()) {
                null
            } else {
                profiles.first()
            }

            if (profile == null) {
                // 获取profile
                val profileId = withProfile { acquireUnusedUrl() }
                LogUtils.dTag("AccelerateActivity", "查询到未使用的profileId = $profileId")
                profile = withProfile { queryProfileById(profileId.toLong()) }
                LogUtils.dTag("AccelerateActivity", "根据id查询到profile = $profile")

                // If the lookup gave null, profile stays null and nothing is imported, yet the
                // core still starts below. The interval 30 * 60 * 1000 is 1,800,000, which is
                // thirty minutes if read as milliseconds.
                profile = profile?.copy(
                    name = "RocketMaker",
                    uri = Uri.parse(pcSub),
                    interval = 30 * 60 * 1000
                )
                LogUtils.dTag("AccelerateActivity", "导入服务器配置的url newprofile = $profile")
                try {
                    profile?.also { p -> withProfile { updateAndActivate(p) } }
                } catch (e: Exception) {
                    activity.showSnackbarException(
                        activity.getString(R.string.download_failure),
                        e.message
                    )
                }
            } else {
                val uri = profile.uri.toString()
                // A changed URL is written with update only, while an unchanged one is committed
                // and set active.
                if (uri != pcSub) {
                    profile = profile.copy(
                        uri = Uri.parse(pcSub)
                    )
                    try {
                        withProfile { update(profile) }
                    } catch (e: Exception) {
                        activity.showSnackbarException(
                            activity.getString(R.string.download_failure),
                            e.message
                        )
                    }
                } else {
                    withProfile { commitAsync(profile.id); setActive(profile.id) }
                }
            }
        } else {
            // A null or empty value stays silent and only a non-empty invalid URL warns; both
            // paths return before the core starts.
            if (!pcSub.isNullOrEmpty()) {
                activity.showSnackbarException(activity.getString(R.string.invalid_url), null)
            }
            return
        }

        // The flag is set only after every step below succeeds, so a throw leaves it false and the
        // next call retries the whole start.
        if(activity.isStartClashCore) return

        ProxyServerAddressLoader(activity).load()
        // 设置链接可用和vpn开启
        ServiceStatusProvider.serviceRunning = true
        // 重新加载provider
        Clash.reset()
        ReloadModule(activity.mActivity).reload()

        activity.updateProxyMode()
        activity.updateNodeInfo()

        activity.isStartClashCore = true

    }
}
