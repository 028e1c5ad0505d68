/*
 * Builds a settings screen from an XML resource. The store from onCreateDataStore is installed
 * before the resource is inflated, so the preferences read and write through it rather than the
 * default shared preferences. ui and service open lazily, once the fragment has a context.
 */
package com.github.kr328.clash.settings

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import com.github.kr328.clash.preference.Settings
import com.github.kr328.clash.preference.UiSettings

abstract class BaseSettingFragment : PreferenceFragmentCompat() {
    abstract val xmlResourceId: Int

    val ui by lazy { UiSettings(requireContext()) }
    val service by lazy { Settings(requireContext(), "service") }

    open fun onCreateDataStore() = SettingsDataStore()

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.preferenceDataStore = onCreateDataStore()
        setPreferencesFromResource(xmlResourceId, rootKey)
    }
}
