/*
 * These fields are exactly what ProfileManager writes to and reads from profiles.json; Type has
 * the single kind URL.
 */
package com.github.kr328.clash.service.model

import android.net.Uri

/**
 * A subscription: downloaded from uri, refreshed every interval milliseconds (0: never).
 */
data class Profile(
    val id: Long,
    val name: String,
    val type: Type,
    val uri: Uri,
    val interval: Long,
) {
    enum class Type {
        URL
    }
}
