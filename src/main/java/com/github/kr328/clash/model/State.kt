/*
 * The start control's three states, as the tests drive it through them.
 */
package com.github.kr328.clash.model

enum class State {
    STOPPED, CONNECTING, CONNECTED
}
