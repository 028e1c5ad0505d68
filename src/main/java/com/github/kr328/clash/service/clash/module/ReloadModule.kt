/*
 * Gets the active profile from the shared store, has Clash.loadProfile read its file on the IO
 * dispatcher, and only after that returns tells the screens. Screens that then query the groups
 * therefore see the new profile.
 */
package com.github.kr328.clash.service.clash.module

import android.content.Context
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.remote.Broadcasts
import com.github.kr328.clash.remote.withProfile
import com.github.kr328.clash.resolveProfileFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the active profile's file into the engine and tells the screens the profile changed.
 * Without an active profile nothing is loaded.
 */
class ReloadModule(private val context: Context) {
    suspend fun reload() {
        val active = withProfile { queryActive() } ?: return
        withContext(Dispatchers.IO) {
            Clash.loadProfile(context.resolveProfileFile(active.id))
        }
        Broadcasts.clashProfileChanged()
    }
}
