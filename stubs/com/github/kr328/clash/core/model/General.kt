// Stand-in for the proxy engine's general settings model (see core/Clash.kt).
package com.github.kr328.clash.core.model

data class General(val mode: Mode) {
    enum class Mode(val string: String) {
        DIRECT("direct"), GLOBAL("global"), RULE("rule")
    }
}
