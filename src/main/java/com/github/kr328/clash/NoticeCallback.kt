/*
 * Handles the notice response by parsing it into a BaseResponse of NoticeInfo. On code 200 it asks
 * the activity for either the notice or the update dialog, then always saves the start image.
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

class NoticeCallback(private val activity: NewAccelerateActivity) : OkHttpUtils.MyNetCall {
    /**
     * Network failures are ignored, so no notice or update dialog appears.
     */
    override fun failed(call: Call, e: IOException) { }

    override fun success(response: Response, result: String) {
        val noticeBean: BaseResponse<NoticeInfo> =
            GsonUtils.getGson().fromJson(
                result,
                NoticeResponseType().type
            )
        if (noticeBean.code == 200) {
            val data = noticeBean.data
            // The notice is shown only when broad_show is 1 and content is non-empty, and the
            // update dialog otherwise.
            if (data.broad_show == 1 && !StringUtils.isEmpty(data.content)) {
                activity.showNotice(data.title, data.content, data.broad_url, data)
            } else {
                activity.showUpdateDialog(data)
            }
            activity.saveStartImg(data)
        }

    }
}
