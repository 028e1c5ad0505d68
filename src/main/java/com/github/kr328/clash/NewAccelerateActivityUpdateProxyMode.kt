/*
 * Logs the requested proxy mode at debug level, then passes it on to the client's setProxyMode.
 */
package com.github.kr328.clash

import android.util.Log
import com.blankj.utilcode.util.LogUtils
import com.github.kr328.clash.core.model.General
import com.github.kr328.clash.remote.ClashClient

suspend fun ClashClient.updateProxyMode(mode: General.Mode){
    LogUtils.log(Log.DEBUG, "AccelerateActivity", "更新代理模式：mode = ${mode.string}")
    setProxyMode(mode)
}
