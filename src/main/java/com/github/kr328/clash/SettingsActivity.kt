/*
 * Shows a settings menu with three options (behavior, network and interface) built through
 * CommonUiLayout.build. Each option has a title string and a drawable icon, and its click block
 * starts the matching settings activity.
 */
package com.github.kr328.clash

import android.content.Intent
import android.os.Bundle
import com.github.kr328.clash.design.view.CommonUiLayout
import com.whaleonsky.kitevpnm.R

class SettingsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(findViewById(R.id.toolbar))
        val commonUiLayout = findViewById<CommonUiLayout>(R.id.commonUi)
        commonUiLayout.build {
            option(
                    getString(R.string.behavior),
                    icon = getDrawable(R.drawable.ic_settings_applications)
            ) {
                startActivity(Intent(this@SettingsActivity, SettingsBehaviorActivity::class.java))
            }
            option(
                    getString(R.string.network),
                    icon = getDrawable(R.drawable.ic_network)
            ) {
                startActivity(Intent(this@SettingsActivity, SettingsNetworkActivity::class.java))
            }
            option(
                    getString(R.string.interface_),
                    icon = getDrawable(R.drawable.ic_interface)
            ) {
                startActivity(Intent(this@SettingsActivity, SettingsInterfaceActivity::class.java))
            }
        }
    }
}
