/*
 * Captures the generic BaseResponse<NoticeInfo> type so Gson can deserialize it despite type
 * erasure.
 */
package com.github.kr328.clash

import com.github.kr328.clash.model.BaseResponse
import com.github.kr328.clash.model.NoticeInfo
import com.google.gson.reflect.TypeToken

class NoticeResponseType :
    TypeToken<BaseResponse<NoticeInfo>>()
