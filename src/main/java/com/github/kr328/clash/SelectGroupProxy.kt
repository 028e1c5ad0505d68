/*
 * Selects one node in both the GLOBAL group and the given proxy group through withClash, reading
 * the saved proxyMode to choose the order.
 */
package com.github.kr328.clash

import com.blankj.utilcode.util.SPUtils
import com.github.kr328.clash.remote.withClash

suspend fun AccelerateActivity.selectGroupProxy(nodeName: String, proxyGroup: String) {
    val mode = SPUtils.getInstance().getInt("proxyMode")
    withClash {
        // Mode 0 sets GLOBAL first; any other value, including the default 0 when unset, changes
        // only the order.
        if (mode == 0) {
            setSelectProxy("GLOBAL", nodeName)
            setSelectProxy(proxyGroup, nodeName)
        } else {
            setSelectProxy(proxyGroup, nodeName)
            setSelectProxy("GLOBAL", nodeName)
        }
    }
}
