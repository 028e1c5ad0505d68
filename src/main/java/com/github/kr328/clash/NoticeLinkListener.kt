/*
 * Dialog button listener that opens the notice link in a viewing activity when the link is
 * present. It then passes the notice to the activity's update dialog.
 */
package com.github.kr328.clash

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import com.blankj.utilcode.util.StringUtils
import com.github.kr328.clash.model.NoticeInfo

class NoticeLinkListener(private val activity: NewAccelerateActivity, private val link: String?, private val noticeInfo: NoticeInfo) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // A null or empty link skips the intent, and the update dialog is shown either way.
        if (!StringUtils.isEmpty(link)) activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        activity.showUpdateDialog(noticeInfo)
    }
}
