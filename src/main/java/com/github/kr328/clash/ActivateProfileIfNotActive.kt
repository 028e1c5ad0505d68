/*
 * Makes the given profile active, skipping setActive only when queryActive already reports a
 * profile with the same id.
 */
package com.github.kr328.clash

import com.github.kr328.clash.remote.ProfileClient
import com.github.kr328.clash.service.model.Profile

suspend fun ProfileClient.active(profile: Profile) {
    val active = queryActive()

    when {
        active != null && profile.id != active.id -> setActive(profile.id)
        active == null -> setActive(profile.id)
    }
}
