/*
 * Holds one proxy mode and applies it through the given ClashClient, logging the mode's string
 * form first.
 */
package com.github.kr328.clash

import com.blankj.utilcode.util.LogUtils
import com.github.kr328.clash.core.model.General
import com.github.kr328.clash.remote.ClashClient

class AccelerateUpdateProxyMode(private val mode: General.Mode) {
    suspend fun run(client: ClashClient) {
        LogUtils.dTag("AccelerateActivity", "更新代理模式：mode = ${mode.string}")
        client.setProxyMode(mode)
    }
}
