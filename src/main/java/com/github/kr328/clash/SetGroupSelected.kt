package com.github.kr328.clash

import com.blankj.utilcode.util.SPUtils
import com.github.kr328.clash.remote.withClash

suspend fun NewAccelerateActivity.setGroupSelected(group: String, name: String) {
    val mode = SPUtils.getInstance().getInt("proxyMode")
    withClash {
        // Both branches point GLOBAL and group at name. Only the order differs by mode.
        if (mode == 0) {
            setSelectProxy("GLOBAL", name)
            setSelectProxy(group, name)
        } else {
            setSelectProxy(group, name)
            setSelectProxy("GLOBAL", name)
        }
    }
}
