/*
 * Carries the full generic type BaseResponse<UserInfo>, so Gson can parse it.
 */
package com.github.kr328.clash

import com.github.kr328.clash.model.BaseResponse
import com.github.kr328.clash.model.UserInfo
import com.google.gson.reflect.TypeToken

class UserInfoResponseType : TypeToken<BaseResponse<UserInfo>>()
