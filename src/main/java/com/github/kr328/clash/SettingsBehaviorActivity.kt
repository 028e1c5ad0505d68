/*
 * Shows BehaviorFragment in the shared fragment layout under a toolbar. replace puts a new
 * fragment in the container each time onCreate runs.
 */
package com.github.kr328.clash

import android.os.Bundle
import com.github.kr328.clash.settings.BehaviorFragment
import com.whaleonsky.kitevpnm.R

class SettingsBehaviorActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_fragment)
        setSupportActionBar(findViewById(R.id.toolbar))

        supportFragmentManager.beginTransaction().replace(R.id.fragment, BehaviorFragment()).commit()
    }
}
