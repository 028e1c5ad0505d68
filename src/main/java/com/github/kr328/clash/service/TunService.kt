/*
 * Ties the engine's life to the service. Each start command starts Clash and then announces it,
 * and destruction stops Clash before announcing. START_NOT_STICKY means the system does not
 * restart the service after killing it.
 */
package com.github.kr328.clash.service

import android.content.Intent
import android.net.VpnService
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.remote.Broadcasts

/**
 * The VPN service: while it runs the engine is on. The TUN device itself belongs to the engine.
 */
class TunService : VpnService() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Clash.start()
        Broadcasts.clashStarted()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        Clash.stop()
        Broadcasts.clashStopped(null)
        super.onDestroy()
    }
}
