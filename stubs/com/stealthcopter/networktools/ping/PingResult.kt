// Stand-in for AndroidNetworkTools' PingResult (not served here): the outcome of one ping, filled in
// by the app's doNativePing or its InetAddress.isReachable fallback.
package com.stealthcopter.networktools.ping

import java.net.InetAddress

class PingResult(val ia: InetAddress) {
    var isReachable = false
    var error: String? = null
    /** Round-trip time in milliseconds. */
    var timeTaken = 0f
}
