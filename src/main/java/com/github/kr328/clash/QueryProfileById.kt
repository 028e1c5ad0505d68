/*
 * Forwards the id to queryById and returns its nullable Profile unchanged.
 */
package com.github.kr328.clash

import com.github.kr328.clash.remote.ProfileClient
import com.github.kr328.clash.service.model.Profile

suspend fun ProfileClient.queryProfileById(id: Long): Profile? {
    return queryById(id)
}
