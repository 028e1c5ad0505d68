/*
 * A process-wide flag, volatile so every thread sees the latest write.
 */
package com.github.kr328.clash.service

/**
 * Whether the app has marked the proxy service usable; set once the first profile is loaded.
 */
object ServiceStatusProvider {
    @Volatile
    var serviceRunning = false
}
