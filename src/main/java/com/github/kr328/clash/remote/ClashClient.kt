/*
 * Forwards each call straight to the Clash engine object on the caller's thread. It keeps no state
 * of its own, so every result comes directly from Clash.
 */
package com.github.kr328.clash.remote

import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.core.model.General
import com.github.kr328.clash.core.model.ProxyGroup

/**
 * The screens' handle on the proxy engine.
 */
class ClashClient {
    fun queryGeneral(): General = Clash.queryGeneral()

    fun queryAllProxyGroups(): List<ProxyGroup> = Clash.queryProxyGroups()

    fun setProxyMode(mode: General.Mode) = Clash.setProxyMode(mode)

    fun setSelectProxy(group: String, proxy: String): Boolean = Clash.setSelectProxy(group, proxy)
}
