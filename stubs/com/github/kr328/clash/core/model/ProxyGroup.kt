// Stand-in for the proxy engine's proxy group model (see core/Clash.kt): the group's members and
// the one it routes through now.
package com.github.kr328.clash.core.model

data class ProxyGroup(val name: String, val type: String, val now: String, val proxies: List<String>)
