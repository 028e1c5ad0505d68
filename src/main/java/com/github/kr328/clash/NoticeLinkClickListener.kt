/*
 * Dialog click listener that opens the notice link, when there is one, with an ACTION_VIEW intent.
 * It then shows the update dialog for the same notice, whether or not a link was opened.
 */
package com.github.kr328.clash

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import com.blankj.utilcode.util.StringUtils
import com.github.kr328.clash.model.NoticeInfo

class NoticeLinkClickListener(private val activity: AccelerateActivity, private val link: String?, private val noticeInfo: NoticeInfo) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // StringUtils.isEmpty is true for null as well as zero length, so Uri.parse never gets a
        // null link.
        if (!StringUtils.isEmpty(link)) {
            val action = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            activity.startActivity(action)
        }
        activity.showUpdateDialog(noticeInfo)
    }
}
