// Stand-in for the proxy engine's native bridge (see com/github/kr328/clash/core/Clash.kt).
package bridge

import com.github.kr328.clash.core.Clash

object Bridge {
    @JvmStatic
    fun reset() = Clash.reset()
}
