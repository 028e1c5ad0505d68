// Stand-in for the proxy engine (the Clash core with its TUN device), which is not rebuilt here.
// It still computes from its input: it parses the loaded profile into proxy groups, keeps the
// mode and each selector's choice, and is switched on and off by the VPN service. No traffic is
// proxied.
package com.github.kr328.clash.core

import com.github.kr328.clash.core.model.General
import com.github.kr328.clash.core.model.ProxyGroup
import java.io.File
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

object Clash {
    private var general = General(General.Mode.RULE)
    private var groups = listOf<ProxyGroup>()

    @Volatile
    var running = false
        private set

    /**
     * Reads the profile's proxies and groups; a selector starts on its first member. GLOBAL, a
     * selector over every proxy and group, is added as the engine always has it.
     */
    @Synchronized
    fun loadProfile(file: File) {
        val profile = file.inputStream().use { Yaml(SafeConstructor(LoaderOptions())).load<Any>(it) } as? Map<*, *>
            ?: throw IllegalArgumentException("invalid profile")
        val proxies = (profile["proxies"] as? List<*>).orEmpty().map { (it as Map<*, *>)["name"].toString() }
        val loaded = (profile["proxy-groups"] as? List<*>).orEmpty().map {
            val group = it as Map<*, *>
            // Member names are taken as written, where Clash refuses a profile whose group names a
            // proxy or group it does not define.
            val members = (group["proxies"] as? List<*>).orEmpty().map(Any?::toString)
            ProxyGroup(group["name"].toString(), group["type"].toString(), members.firstOrNull() ?: "", members)
        }
        // Clash's own GLOBAL also begins with the built-in DIRECT and REJECT.
        val global = proxies + loaded.map { it.name }
        groups = loaded + ProxyGroup("GLOBAL", "select", global.firstOrNull() ?: "", global)
    }

    @Synchronized
    fun queryGeneral() = general

    @Synchronized
    fun queryProxyGroups() = groups

    @Synchronized
    fun setProxyMode(mode: General.Mode) {
        general = general.copy(mode = mode)
    }

    /**
     * Only a selector group changes its choice, and only to one of its members.
     */
    @Synchronized
    fun setSelectProxy(group: String, proxy: String): Boolean {
        val target = groups.find { it.name == group }
        if (target == null || target.type != "select" || proxy !in target.proxies) {
            return false
        }
        groups = groups.map { if (it === target) it.copy(now = proxy) else it }
        return true
    }

    fun start() {
        running = true
    }

    fun stop() {
        running = false
    }

    @Synchronized
    fun reset() {
        groups = listOf()
        general = General(General.Mode.RULE)
    }
}
