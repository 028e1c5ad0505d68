/*
 * Works as a click handler because it implements () -> Unit; invoking it opens the URL in the
 * about_split_apks_url string resource with ACTION_VIEW.
 */
package com.github.kr328.clash

import android.content.Intent
import android.net.Uri

import com.whaleonsky.kitevpnm.R

class OpenSplitApksInfo(private val activity: ApkBrokenActivity) : () -> Unit {
    override fun invoke() {
        activity.startActivity(
            Intent(Intent.ACTION_VIEW).setData(
                Uri.parse(activity.getString(R.string.about_split_apks_url))
            )
        )
    }
}
