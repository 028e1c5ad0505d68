/*
 * Handles the user info response after the base callback's own handling by parsing it into a
 * BaseResponse of UserInfo. On code 200 it stores the data on the activity and calls
 * updateUserInfo.
 */
package com.github.kr328.clash

import com.blankj.utilcode.util.GsonUtils
import com.github.kr328.clash.model.BaseResponse
import com.github.kr328.clash.model.UserInfo
import com.github.kr328.clash.utils.OkHttpUtils
import java.io.IOException
import okhttp3.Call
import okhttp3.Response

class UserInfoCallback(private val activity: NewAccelerateActivity, dialogActivity: BaseActivity) :
    OkHttpUtils.MyNetCallImpl(dialogActivity) {
    override fun failed(call: Call, e: IOException) {
        super.failed(call, e)
    }

    override fun success(response: Response, result: String) {
        // Any exception, whether from the base handling or from malformed JSON, is caught and
        // printed, so the activity keeps its previous userInfo.
        try {
            super.success(response, result)
            val userResponse: BaseResponse<UserInfo> =
                GsonUtils.getGson().fromJson(
                    result,
                    UserInfoResponseType().type
                )
            if (userResponse.code == 200) {
                activity.userInfo = userResponse.data
                activity.updateUserInfo()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
