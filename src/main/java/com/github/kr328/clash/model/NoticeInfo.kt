package com.github.kr328.clash.model

/**
 * The broadcast: a notice shown when broad_show is 1, the latest version for the update check and
 * the start image settings.
 */
class NoticeInfo(
    val title: String?,
    val content: String?,
    val broad_show: Int,
    val broad_url: String?,
    val version_code: Int,
    val description: String?,
    val download: String?,
    val bootstrap_show: String?,
    val bootstrap_img: String?,
    val bootstrap_url: String?,
)
