/*
 * Makes the given profile active, calling setActive only when nothing is active or another profile
 * is.
 */
package com.github.kr328.clash

import com.github.kr328.clash.remote.ProfileClient
import com.github.kr328.clash.service.model.Profile

suspend fun ProfileClient.ensureProfileActive(profile: Profile) {
    val active = queryActive()
    // apply returns its non-null receiver, so the elvis branch runs only when queryActive returned
    // null.
    active?.apply {
        if (profile.id != active.id)
            setActive(profile.id)
    } ?: setActive(profile.id)
}
