/*
 * Fills a settings screen from R.xml.settings_network through the base fragment's store.
 */
package com.github.kr328.clash.settings

import com.whaleonsky.kitevpnm.R

class NetworkFragment : BaseSettingFragment() {
    override val xmlResourceId: Int
        get() = R.xml.settings_network
}
