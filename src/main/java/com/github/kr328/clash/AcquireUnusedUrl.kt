/*
 * Calls acquireUnused with Profile.Type.URL and a null second argument and returns its Long
 * result.
 */
package com.github.kr328.clash

import com.github.kr328.clash.remote.ProfileClient
import com.github.kr328.clash.service.model.Profile

suspend fun ProfileClient.acquireUnusedUrl(): Long {
    return acquireUnused(Profile.Type.URL, null)
}
