/*
 * Returns every profile from queryAll, copied into a List by toList.
 */
package com.github.kr328.clash

import com.github.kr328.clash.remote.ProfileClient
import com.github.kr328.clash.service.model.Profile

suspend fun ProfileClient.query(): List<Profile> {
    return queryAll().toList()
}
