/*
 * Checks isResidualTraffic on a UserInfo built with only traffic set: Traffic(100, 99) has traffic
 * left, while Traffic(100, 100) and a null Traffic have none.
 */
package com.github.kr328.clash

import com.github.kr328.clash.model.UserInfo
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UserInfoTest {
    private fun user(traffic: UserInfo.Traffic?) = UserInfo(traffic = traffic, defaultProxy = "", android_sub = mutableListOf())

    @Test
    fun trafficIsLeftOnlyWhileUsedIsBelowTotal() {
        assertTrue(user(UserInfo.Traffic(100, 99)).isResidualTraffic())
        assertFalse(user(UserInfo.Traffic(100, 100)).isResidualTraffic())
        assertFalse(user(null).isResidualTraffic())
    }
}
