package com.github.kr328.clash

import androidx.appcompat.app.ResourcesFlusher
import com.blankj.utilcode.util.SPUtils

suspend fun AccelerateActivity.selectGroupProxy(nodeName: String, proxyGroup: String) {
    val mode = SPUtils.getInstance().getInt("proxyMode")
    ResourcesFlusher.withClash {
        // The order of the GLOBAL and group selections differs by mode; keep each sequence as
        // written.
        if (mode == 0) {
            setGroupSelected("GLOBAL", nodeName)
            setSelectProxy(proxyGroup, nodeName)
        } else {
            setSelectProxy(proxyGroup, nodeName)
            setSelectProxy("GLOBAL", nodeName)
        }
    }
}
