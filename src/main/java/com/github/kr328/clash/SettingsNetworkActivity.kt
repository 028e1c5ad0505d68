/*
 * Hosts NetworkFragment under a toolbar. Because getLayoutId stays 0, the layout is set after
 * super.onCreate, and the fragment replaces whatever R.id.fragment holds.
 */
package com.github.kr328.clash

import android.os.Bundle
import com.github.kr328.clash.settings.NetworkFragment
import com.whaleonsky.kitevpnm.R

class SettingsNetworkActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_fragment)
        setSupportActionBar(findViewById(R.id.toolbar))

        supportFragmentManager.beginTransaction().replace(R.id.fragment, NetworkFragment()).commit()
    }
}
