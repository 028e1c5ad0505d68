/*
 * Only keys registered through on are stored; a later on for the same key replaces the earlier
 * source. Reading an unknown key gives the default, and writing one is dropped without calling
 * applyListener.
 */
package com.github.kr328.clash.settings

import androidx.preference.PreferenceDataStore

/**
 * Routes each preference key to its source; applyListener runs after every change.
 */
class SettingsDataStore : PreferenceDataStore() {
    interface Source {
        fun get(): String?
        fun set(value: String?)
    }

    private val sources = mutableMapOf<String, Source>()
    var applyListener: () -> Unit = {}

    fun on(key: String, source: Source) {
        sources[key] = source
    }

    override fun getString(key: String, defValue: String?): String? {
        return sources[key]?.get() ?: defValue
    }

    override fun putString(key: String, value: String?) {
        val source = sources[key] ?: return
        source.set(value)
        applyListener()
    }
}
