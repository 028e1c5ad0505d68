/*
 * Parses the user info response and, on code 200, stores the data on the activity and refreshes
 * its user display. Parse errors are caught and printed, and network failures are ignored.
 */
package com.github.kr328.clash

import com.blankj.utilcode.util.GsonUtils
import com.github.kr328.clash.model.BaseResponse
import com.github.kr328.clash.model.UserInfo
import com.github.kr328.clash.utils.OkHttpUtils
import java.io.IOException
import okhttp3.Call
import okhttp3.Response

class AccelerateActivityUserInfoCallback(private val activity: AccelerateActivity) : OkHttpUtils.MyNetCall {
    override fun failed(call: Call, e: IOException) {}
    override fun success(response: Response, data: String) {
        try {
            val userResponse = GsonUtils.getGson().fromJson<BaseResponse<UserInfo>>(data, UserInfoResponseType().type)
            if (userResponse.code == 200) {
                // The assignment comes first, so the new data is already in place when
                // updateUserInfo runs.
                activity.userInfo = userResponse.data
                activity.updateUserInfo()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
