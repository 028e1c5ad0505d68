/*
 * Adds a suspending ClashClient extension that returns whatever queryAllProxyGroups returns.
 */
package com.github.kr328.clash

import com.github.kr328.clash.remote.ClashClient

suspend fun ClashClient.queryNodeProxies() = queryAllProxyGroups()
