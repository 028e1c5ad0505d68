/*
 * Sets the Clash client's proxy mode to RULE through a suspending call.
 */
package com.github.kr328.clash

import com.github.kr328.clash.core.model.General
import com.github.kr328.clash.remote.ClashClient

suspend fun ClashClient.setSmartProxyMode() {
    setProxyMode(General.Mode.RULE)
}
