/*
 * Parses the notice response from the server and drives the home screen from it. On code 200,
 * either the notice or the update dialog is shown, and the start image is then saved. Any other
 * code does nothing.
 */
package com.github.kr328.clash

import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.StringUtils
import com.github.kr328.clash.model.BaseResponse
import com.github.kr328.clash.model.NoticeInfo
import com.github.kr328.clash.utils.OkHttpUtils
import java.io.IOException
import okhttp3.Call
import okhttp3.Response

class AccelerateActivityNoticeCallback(private val activity: AccelerateActivity) : OkHttpUtils.MyNetCall {
    override fun success(response: Response, data: String) {
        val noticeResponse = GsonUtils.getGson().fromJson<BaseResponse<NoticeInfo>>(data, NoticeResponseType().type)
        if (noticeResponse.code == 200) {
            val notice = noticeResponse.data
            // The notice shows only when both hold. For example, broad_show 1 with empty content
            // still falls through to the update dialog.
            if (notice.broad_show == 1 && !StringUtils.isEmpty(notice.content)) {
                activity.showNotice(notice.title, notice.content, notice.broad_url, notice)
            } else {
                activity.showUpdateDialog(notice)
            }
            // This runs after either branch, so the start image is saved whether or not the notice
            // was shown.
            activity.saveStartImg(notice)
        }
    }

    /**
     * Network failures are ignored, and nothing on screen changes.
     */
    override fun failed(call: Call, e: IOException) {}
}
