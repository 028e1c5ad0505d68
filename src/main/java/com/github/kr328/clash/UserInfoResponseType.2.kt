package com.github.kr328.clash

import com.github.kr328.clash.model.BaseResponse
import com.github.kr328.clash.model.UserInfo
import com.google.gson.reflect.TypeToken

/**
 * Subclassing TypeToken keeps the BaseResponse<UserInfo> type argument at runtime, so Gson can
 * fill the nested data field.
 */
class UserInfoResponseType : TypeToken<BaseResponse<UserInfo>>() {
}
