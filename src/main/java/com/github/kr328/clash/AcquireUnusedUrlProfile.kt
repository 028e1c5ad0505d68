/*
 * Returns the Long from acquireUnused, called with the URL profile type and null.
 */
package com.github.kr328.clash

import com.github.kr328.clash.remote.ProfileClient
import com.github.kr328.clash.service.model.Profile

suspend fun ProfileClient.acquireUnusedUrlProfile(): Long {
    return acquireUnused(Profile.Type.URL, null)
}
