package com.github.kr328.clash

import androidx.appcompat.app.ResourcesFlusher
import com.blankj.utilcode.util.SPUtils

suspend fun NewAccelerateActivity.setGroupSelected(group: String, name: String) {
    val mode = SPUtils.getInstance().getInt("proxyMode")
    ResourcesFlusher.withClash {
        // Both branches point GLOBAL and group at name. Only the order and the call used for
        // GLOBAL differ by mode.
        if (mode == 0) {
            setGroupSelected("GLOBAL", name)
            setSelectProxy(group, name)
        } else {
            setSelectProxy(group, name)
            setSelectProxy("GLOBAL", name)
        }
    }
}
