/*
 * Returns the profile that queryById gives for the given id.
 */
package com.github.kr328.clash

import com.github.kr328.clash.remote.ProfileClient
import com.github.kr328.clash.service.model.Profile

suspend fun ProfileClient.query(id: Long): Profile {
    return queryById(id)
}
