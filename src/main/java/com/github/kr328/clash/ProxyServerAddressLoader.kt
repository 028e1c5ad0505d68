/*
 * Reads the active profile's YAML config and fills AccelerateActivity.proxyServerAddress with a
 * proxy name to server map. It returns early, after logging, when there is no active profile or
 * its file is missing. The file is read and parsed on the IO dispatcher with SafeConstructor. The
 * result only decides which log line is written.
 */
package com.github.kr328.clash

import android.util.Log
import com.blankj.utilcode.util.LogUtils
import com.github.kr328.clash.remote.withProfile
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

class ProxyServerAddressLoader(private val activity: AccelerateActivity) {

    suspend fun load() = withProfile {
        val profile = queryActive() ?: return@withProfile
        val profileFile = activity.mActivity.resolveProfileFile(profile.id)
        if (!profileFile.exists()) {
            LogUtils.log(Log.DEBUG, "AccelerateActivity", "未获取到配置文件")
            return@withProfile
        }
        LogUtils.log(Log.DEBUG, "AccelerateActivity", "配置文件路径${profileFile.absolutePath}")
        val hasProxyServerAddress = withContext(Dispatchers.IO) {
            // SafeConstructor limits loading to plain maps, lists and scalars, which is all the
            // checks below expect.
            val yaml = Yaml(SafeConstructor(LoaderOptions()))
            val instance = FileInputStream(profileFile).use { yaml.load<Any>(it) }
            // A top-level sequence, a scalar or an empty file (which loads as null) gives false
            // without touching the map.
            if (instance !is Map<*, *>) {
                return@withContext false
            }
            // "Proxy" is tried first. "proxies" is used only when that key is missing, is not a
            // list or is empty.
            var proxies = instance["Proxy"] as? List<*>
            if (proxies.isNullOrEmpty()) {
                proxies = instance["proxies"] as? List<*>
            }
            if (proxies.isNullOrEmpty()) {
                return@withContext false
            }
            // The map is cleared only once a non-empty list is found. A file without proxies
            // leaves the previous entries in place.
            AccelerateActivity.proxyServerAddress.clear()
            for (proxy in proxies) {
                // Each entry must be a map, or the cast throws. A name given as a number is read as
                // text, as the engine reads it. Entries with a missing or empty name or server are
                // skipped, and a repeated name keeps the later server.
                val proxyInfo = proxy as Map<*, *>
                val name = proxyInfo["name"]?.toString() ?: continue
                val server = proxyInfo["server"]?.toString() ?: continue
                if (name.isNotEmpty() && server.isNotEmpty()) {
                    AccelerateActivity.proxyServerAddress[name] = server
                }
            }
            return@withContext true
        }
        // Both branches return. Only the log message differs.
        if (hasProxyServerAddress) {
            LogUtils.log(Log.DEBUG, "AccelerateActivity", "配置文件proxyList=${AccelerateActivity.proxyServerAddress}")
            return@withProfile
        } else {
            LogUtils.log(Log.DEBUG, "AccelerateActivity", "未获取到代理列表")
            return@withProfile
        }
    }
}
