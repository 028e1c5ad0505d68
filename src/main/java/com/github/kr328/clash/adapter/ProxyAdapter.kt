/*
 * Holds only the row types that Pipeline.toAdapterElement builds; ProxyAdapter itself has no
 * behaviour.
 */
package com.github.kr328.clash.adapter

/**
 * The rows the line lists show: a group with its proxies, each marked active when it is the
 * group's current choice.
 */
class ProxyAdapter {
    data class ProxyGroupInfo(val name: String, val proxies: List<ProxyInfo>)

    data class ProxyInfo(val name: String, val active: Boolean)
}
