/*
 * Records whether the VPN runs and fans out the service's events. Each call updates vpnRunning
 * first, then launches the matching hook on every started screen's own scope.
 */
package com.github.kr328.clash.remote

import com.github.kr328.clash.BaseActivity
import kotlinx.coroutines.launch

/**
 * Hands the service's events to the started screens, on their own scopes.
 */
object Broadcasts {
    @Volatile
    var vpnRunning = false

    val observer = ActivityObserver()

    fun clashStarted() {
        vpnRunning = true
        dispatch { onClashStarted() }
    }

    fun clashStopped(cause: String?) {
        vpnRunning = false
        dispatch { onClashStopped(cause) }
    }

    fun clashProfileChanged() {
        dispatch { onClashProfileChanged() }
    }

    private fun dispatch(event: suspend BaseActivity.() -> Unit) {
        // The set is copied first, so a screen that stops while the events are being dispatched
        // cannot break the iteration.
        observer.started.toList().forEach { activity ->
            activity.launch { activity.event() }
        }
    }
}
