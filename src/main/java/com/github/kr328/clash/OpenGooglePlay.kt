/*
 * Works as a click handler because it implements () -> Unit; invoking it opens the google_play_url
 * string resource with ACTION_VIEW.
 */
package com.github.kr328.clash

import android.content.Intent
import android.net.Uri

import com.whaleonsky.kitevpnm.R

class OpenGooglePlay(private val activity: ApkBrokenActivity) : () -> Unit {
    override fun invoke() {
        activity.startActivity(
            Intent(
                Intent.ACTION_VIEW
            ).setData(Uri.parse(activity.getString(R.string.google_play_url)))
        )
    }
}
