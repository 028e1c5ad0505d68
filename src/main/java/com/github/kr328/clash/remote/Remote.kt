/*
 * Holds one ClashClient and one profile store for the process. withClash and withProfile run a
 * block with them as its receiver.
 */
package com.github.kr328.clash.remote

import com.github.kr328.clash.common.Global
import com.github.kr328.clash.service.ProfileManager

/**
 * The connection from the screens to the service side: one client each, the profile store opened
 * for the running application.
 */
object Remote {
    val observer = ActivityObserver()

    val clash = ClashClient()

    private var profileManager: ProfileManager? = null

    val profile: ProfileClient
        /**
         * Synchronized, so two threads cannot each build a manager. A cached manager is reused
         * only while it was made for the current Global.application object; otherwise a new one
         * reads profiles.json afresh.
         */
        @Synchronized get() = profileManager?.takeIf { it.context === Global.application }
            ?: ProfileManager(Global.application).also { profileManager = it }
}

suspend fun <T> withClash(block: suspend ClashClient.() -> T): T = Remote.clash.block()

suspend fun <T> withProfile(block: suspend ProfileClient.() -> T): T = Remote.profile.block()
