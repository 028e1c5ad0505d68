/*
 * Both helpers address TunService by an explicit intent. prepare returns null once the user has
 * given VPN consent, and the service is then started directly. Stopping destroys TunService, whose
 * onDestroy stops the engine.
 */
package com.github.kr328.clash.utils

import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.github.kr328.clash.service.TunService

/**
 * Starts the VPN service. With tun, returns the system's permission prompt instead when the user
 * has not granted it yet; the caller starts again once it is granted.
 */
fun Context.startClashService(tun: Boolean): Intent? {
    if (tun) {
        VpnService.prepare(this)?.let { return it }
    }
    startService(Intent(this, TunService::class.java))
    return null
}

fun Context.stopClashService() {
    stopService(Intent(this, TunService::class.java))
}
