/*
 * Fills a settings screen from R.xml.settings_behavior through the base fragment's store.
 */
package com.github.kr328.clash.settings

import com.whaleonsky.kitevpnm.R

class BehaviorFragment : BaseSettingFragment() {
    override val xmlResourceId: Int
        get() = R.xml.settings_behavior
}
