/*
 * Declares the profile store's operations; Remote hands out ProfileManager as the implementation.
 * Ids come from acquireUnused, and awaiting commitAsync rethrows a failed download.
 */
package com.github.kr328.clash.remote

import com.github.kr328.clash.service.model.Profile
import kotlinx.coroutines.Deferred

/**
 * The screens' handle on the profile store. A profile from acquireUnused or update is pending
 * until commitAsync has downloaded it; queryAll and queryActive see committed profiles only.
 */
interface ProfileClient {
    fun queryAll(): Array<Profile>
    fun queryById(id: Long): Profile
    fun queryActive(): Profile?
    fun acquireUnused(type: Profile.Type, source: String?): Long
    fun update(id: Long, profile: Profile)
    fun commitAsync(id: Long): Deferred<Unit>
    fun setActive(id: Long)
}
