/*
 * Shows a fixed screen with an HTML-formatted explanation and three options, each opening an
 * external page through its own click helper. onCreate inflates the layout, installs its toolbar
 * as the action bar and fills the CommonUiLayout with the options. The up button is disabled.
 */
package com.github.kr328.clash

import android.os.Bundle
import android.text.Html
import android.widget.TextView

import com.github.kr328.clash.design.view.CommonUiLayout
import com.whaleonsky.kitevpnm.R

class ApkBrokenActivity : BaseActivity() {
    override fun shouldDisplayHomeAsUpEnabled(): Boolean {
        return false
    }

    override fun onBackPressed() {
        super.onBackPressed()

        // finishAffinity closes the activities below this one in the task, so pressing back leaves
        // the app instead of returning to an earlier screen.
        finishAffinity()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_application_broken)
        setSupportActionBar(findViewById(com.github.kr328.clash.R.id.toolbar))

        val description = findViewById<TextView>(com.github.kr328.clash.R.id.text)
        description.text = Html.fromHtml(getString(R.string.application_broken_description), Html.FROM_HTML_MODE_COMPACT)

        val commonUi = findViewById<CommonUiLayout>(com.github.kr328.clash.R.id.commonUi)

        commonUi.build {
            this.option(
                name = getString(R.string.learn_more_about_split_apks),
                icon = getDrawable(R.drawable.ic_info),
                click = OpenSplitApksInfo(this@ApkBrokenActivity)
            )

            this.option(
                name = getString(R.string.reinstall_from_google_play),
                icon = getDrawable(R.drawable.ic_input),
                click = OpenGooglePlay(this@ApkBrokenActivity)
            )

            this.option(
                name = getString(R.string.download_from_github_releases),
                icon = getDrawable(R.drawable.ic_play_for_work),
                click = OpenGithubReleases(this@ApkBrokenActivity)
            )
        }
    }
}
