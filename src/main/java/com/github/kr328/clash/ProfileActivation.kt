/*
 * Saves a profile, waits for its commit to finish, and only then makes it active.
 */
package com.github.kr328.clash

import com.github.kr328.clash.remote.ProfileClient
import com.github.kr328.clash.service.model.Profile

suspend fun ProfileClient.updateAndActivate(profile: Profile) {
    this.update(profile.id, profile)
    this.commitAsync(profile.id).await()

    this.setActive(profile.id)
}
