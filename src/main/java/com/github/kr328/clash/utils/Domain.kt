/*
 * Builds API endpoint URLs by appending fixed paths to a base URL, taken from BASE_URL or, while
 * that is empty, from the lastServerUrl preference.
 */
package com.github.kr328.clash.utils

import com.blankj.utilcode.util.SPUtils

object Domain {

    /**
     * Any non-empty value set here overrides the saved server URL for every endpoint getter.
     */
    @JvmField
    var BASE_URL: String = ""

    // Falls back to the last saved server URL when no base URL is set
    @JvmStatic
    fun getBASE_URL(): String {
        if (BASE_URL == "") {
            // If nothing is saved either, endpoints become bare paths such as "/v1/login".
            return SPUtils.getInstance().getString("lastServerUrl", "")
        } else {
            return BASE_URL
        }
    }

    @JvmStatic
    fun getUserInfoUrl(): String =
        getBASE_URL() + "/v1/userinfo"

    @JvmStatic
    fun getLoginUrl(): String =
        getBASE_URL() + "/v1/login"

    @JvmStatic
    fun getOnlineUrl(): String =
        getBASE_URL() + "/v1/online"

    @JvmStatic
    fun getUserApi(): String =
        getBASE_URL() + "/user/api"

    @JvmStatic
    fun apicheckin(): String {
        return getBASE_URL() + "/user/apicheckin"
    }
}
