/*
 * Holds user account fields for Gson mapping and Java serialization, plus a nested traffic pair
 * that isResidualTraffic compares.
 */
package com.github.kr328.clash.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * traffic, defaultProxy and android_sub have no defaults, so each construction must supply them.
 */
class UserInfo(
    var true_name: String = "",
    var username: String = "",
    var traffic: Traffic?,
    var last_checkin: String = "",
    var reg_date: String = "",
    var balance: String = "",
    @SerializedName("class")
    var classX: Int = 0,
    var class_expire: String = "",
    var node_speedlimit: String = "",
    var node_connector: String = "",
    var defaultProxy: String,
    var pc_sub: String = "",
    var android_sub: MutableList<String>
) : Serializable {
    /**
     * Must be Serializable too, because UserInfo holds it as a field.
     */
    class Traffic(
        var total: Long = 0,
        var used: Long = 0,
    ) : Serializable

    /**
     * Returns false when traffic is null or used has reached total; used 5 with total 10 gives
     * true.
     */
    fun isResidualTraffic() = this.traffic?.let { it.used < it.total } ?: false

}
