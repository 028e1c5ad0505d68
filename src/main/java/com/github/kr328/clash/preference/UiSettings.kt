/*
 * Reads and writes string settings by Key, each stored in a named SharedPreferences file in
 * private mode. A missing value reads as the key's default. asSource lets SettingsDataStore edit
 * the same file, so a preference screen and code that reads settings directly see one value.
 */
package com.github.kr328.clash.preference

import android.content.Context
import android.content.SharedPreferences
import com.github.kr328.clash.settings.SettingsDataStore

/**
 * Settings kept in their own preferences file; keys carry their default.
 */
open class Settings(context: Context, name: String) {
    val preferences: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    operator fun get(key: Key): String = preferences.getString(key.name, key.defaultValue) ?: key.defaultValue

    fun commit(block: SharedPreferences.Editor.() -> Unit) {
        // commit blocks until the write is stored, so a read right after the call sees the new
        // value.
        preferences.edit().apply(block).commit()
    }

    class Key(val name: String, val defaultValue: String) {
        fun asSource(settings: Settings) = object : SettingsDataStore.Source {
            override fun get() = settings[this@Key]

            // Passing null to putString removes the key, so the setting reads as its default
            // again.
            override fun set(value: String?) = settings.commit { putString(name, value) }
        }
    }
}

/**
 * The Interface settings, applied by every screen when it is created.
 */
class UiSettings(context: Context) : Settings(context, "ui") {
    companion object {
        val DARK_MODE = Key("dark_mode", "auto")
        val LANGUAGE = Key("language", "system")
    }
}
