/*
 * Updates a profile by its id, waits for commitAsync to finish, then makes it active.
 */
package com.github.kr328.clash

import com.github.kr328.clash.remote.ProfileClient
import com.github.kr328.clash.service.model.Profile

suspend fun ProfileClient.update(profile: Profile) {
    update(profile.id, profile)
    // await suspends until the commit completes, so setActive runs only after it.
    commitAsync(profile.id).await()
    setActive(profile.id)
}
