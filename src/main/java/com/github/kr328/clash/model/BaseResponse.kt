package com.github.kr328.clash.model

/**
 * The server's reply envelope: code 200 means success, info is the text to show.
 */
class BaseResponse<T>(
    val code: Int,
    val info: String,
    val data: T,
)
