/*
 * Measures one round trip with the system ping command and returns a PingResult from the
 * networktools library. The time is read from ping's output, and only a ping that could not run at
 * all becomes an IOException.
 */
package com.github.kr328.clash

import com.stealthcopter.networktools.ping.PingResult
import java.io.IOException
import java.net.InetAddress

/**
 * Matches output such as "time=12.3 ms" or "time<1ms" and captures the number of milliseconds.
 */
private val PING_TIME = Regex("time[=<]([0-9.]+) ?ms")

/** Pings this address once with the system `ping` binary, waiting at most [timeOutMillis] (rounded up to whole seconds). */
fun InetAddress.doNativePing(timeOutMillis: Int): PingResult {
    // Rounds up to whole seconds: 1500 ms gives (1500 + 999) / 1000 = 2, and 0 is raised to 1.
    val seconds = maxOf(1, (timeOutMillis + 999) / 1000)
    // Error output is merged into standard output, so ping's own complaint reaches the exception
    // message.
    val process = ProcessBuilder("ping", "-c", "1", "-W", seconds.toString(), hostAddress)
        .redirectErrorStream(true)
        .start()
    try {
        // The whole output is read before waitFor, so ping never blocks on a full pipe while this
        // thread waits for it to exit.
        val output = process.inputStream.bufferedReader().use { it.readText() }
        val exitCode = process.waitFor()
        val result = PingResult(this)
        val time = PING_TIME.find(output)
        when {
            time != null -> {
                result.isReachable = true
                result.timeTaken = time.groupValues[1].toFloat()
            }
            // 1 is ping's "sent, but no reply"; any other failure means ping itself could not
            // work here, so the caller falls back to InetAddress.isReachable.
            exitCode == 0 || exitCode == 1 -> result.error = "Timed Out"
            else -> throw IOException("ping exited with $exitCode: ${output.trim()}")
        }
        return result
    } finally {
        // The process is destroyed in finally, so it ends even when parsing or the IOException
        // leaves early.
        process.destroy()
    }
}
