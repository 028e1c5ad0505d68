package com.github.kr328.clash.settings

import com.github.kr328.clash.preference.UiSettings
import com.whaleonsky.kitevpnm.R

class InterfaceFragment : BaseSettingFragment() {
    override val xmlResourceId: Int
        get() = R.xml.settings_interface

    /**
     * Both keys read and write UiSettings through the ui store rather than the service store.
     */
    override fun onCreateDataStore() = SettingsDataStore().apply {
        on("dark_mode", UiSettings.DARK_MODE.asSource(ui))

        on("language", UiSettings.LANGUAGE.asSource(ui))

        // Persist the service settings, then recreate the activity so the new theme and language apply
        applyListener = {
            service.commit {
            }
            requireActivity().recreate()
        }
    }
}
