/*
 * Holds the SPUtils key under which the panel server's address is saved.
 */
package com.github.kr328.clash.utils

object Key {
    const val lastServerUrl = "lastServerUrl"
}
