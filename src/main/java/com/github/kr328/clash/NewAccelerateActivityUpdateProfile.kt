/*
 * Points the app's proxy profile at a subscription URL and then starts the proxy core once. With
 * no stored profiles it fills an unused profile slot with the URL and saves and activates it.
 * Otherwise it reuses the first stored profile, rewriting its URL or recommitting it unchanged. A
 * failed first import walks on through the user's android_sub list using curProfileIndex, and
 * isStartClashCore keeps the startup sequence from running twice.
 */
package com.github.kr328.clash

import android.net.Uri
import android.util.Log
import android.webkit.URLUtil

import bridge.Bridge

import com.blankj.utilcode.util.LogUtils
import com.github.kr328.clash.remote.withClash
import com.github.kr328.clash.remote.withProfile
import com.github.kr328.clash.service.ServiceStatusProvider
import com.github.kr328.clash.service.clash.module.ReloadModule
import com.whaleonsky.kitevpnm.R

import kotlinx.coroutines.launch

/**
 * Invalid URLs and failed imports return early. Otherwise the core start at the end runs even after
 * a failed save, unless isStartClashCore is already set.
 */
suspend fun NewAccelerateActivity.updateProfile(pcSub: String) {
    if (!URLUtil.isValidUrl(pcSub)) {
        showSnackbarException(getString(R.string.invalid_url), null)
        return
    }
    // Only the first element of this list is used when it is non-empty.
    val profiles = withProfile { query() }
    LogUtils.log(
        Log.DEBUG, "AccelerateActivity",
        "查询到所有的配置文件：profiles == $profiles"
    )
    if (profiles.isNullOrEmpty()) {
        //导入服务器配置
        val unusedProfileId = withProfile { acquireUnusedUrl() }
        LogUtils.log(
            Log.DEBUG, "AccelerateActivity",
            "查询到未使用的profileId = $unusedProfileId"
        )
        // If this lookup yields null, newProfile is null too, nothing is saved, and the flow still
        // reaches the core start below.
        val profile = withProfile { queryProfileById(unusedProfileId) }
        LogUtils.log(
            Log.DEBUG, "AccelerateActivity",
            "根据id查询到profile = $profile"
        )
        val newProfile = profile?.copy(name = "Northwind", uri = Uri.parse(pcSub), interval = 0L)
        LogUtils.log(
            Log.DEBUG, "AccelerateActivity",
            "导入服务器配置的url newprofile = $newProfile"
        )
        try {
            newProfile?.let {
                withProfile { updateAndActivate(it) }
            }
        } catch (e: Exception) {
            // Fall back to the next subscription of the user, if there is one
            val androidSub = userInfo?.android_sub
            // The index grows before the check: with three subscriptions and index 0, it becomes 1
            // and androidSub[1] is tried; from index 2 it becomes 3 and the failure message shows.
            if (!androidSub.isNullOrEmpty() && ++curProfileIndex < androidSub.size) {
                val nextSub = androidSub[curProfileIndex]
                // The retry runs in a new coroutine, so this call returns without waiting for it.
                launch {
                    updateProfile(nextSub)
                }
            } else {
                showSnackbarException(getString(R.string.download_failure), null)
            }
            // Nothing was imported: the next attempt, if any, starts the core once its profile is in place
            return
        }
    } else {
        val profile = profiles.first()
        // Compares the stored Uri's string form with the raw input, so any textual difference
        // causes a fresh update.
        if (profile.uri.toString() != pcSub) {
            val profile2 = profile.copy(uri = Uri.parse(pcSub))
            try {
                withProfile { updateAndActivate(profile2) }
            } catch (e: Exception) {
                showSnackbarException(getString(R.string.download_failure), e.message)
            }
        } else {
            withProfile { commitAsync(profile.id); setActive(profile.id) }
        }
    }
    if (isStartClashCore) {
        return
    }
    // The flag is set only after every step succeeds, so an exception here leaves it false and a
    // later call tries the startup again.
    ServiceStatusProvider.serviceRunning = true
    Bridge.reset()
    val reloadModule = ReloadModule(mActivity)
    reloadModule.reload()
    withClash { setSmartProxyMode() }
    updateNodeInfo()
    isStartClashCore = true
}
