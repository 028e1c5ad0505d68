/*
 * Checks OkHttpUtils.getDataAsynFromNet against the fake server and how Domain builds URLs. The
 * get() helper bridges the asynchronous callback: both callbacks write resultOf and the helper
 * idles until it is set. Replies that decode yield their body, and failures come back as "failed:
 * " plus the exception message.
 */
package com.github.kr328.clash

import com.blankj.utilcode.util.SPUtils
import com.github.kr328.clash.utils.Domain
import com.github.kr328.clash.utils.OkHttpUtils
import com.google.gson.JsonParser
import java.io.IOException
import okhttp3.Call
import okhttp3.Response
import org.junit.Assert.assertEquals
import org.junit.Test

class OkHttpUtilsTest : AppTest() {
    /**
     * Shared between the callbacks and get(); it is reset to null after each read so the next
     * get() waits for its own result.
     */
    private var resultOf: String? = null

    private fun get(url: String): String {
        OkHttpUtils.getDataAsynFromNet(url, object : OkHttpUtils.MyNetCall {
            override fun success(response: Response, result: String) {
                resultOf = result
            }

            override fun failed(call: Call, e: IOException) {
                resultOf = "failed: " + e.message
            }
        })
        TestHost.idleUntil { resultOf != null }
        return resultOf!!.also { resultOf = null }
    }

    @Test
    fun encryptedRepliesAreDecodedPlainOnesPassAndOthersFail() {
        // An authenticated-looking reply and a 401 both arrive as decoded JSON with their code.
        assertEquals(200, JsonParser.parseString(get(server.url + "/v1/broadcast")).asJsonObject["code"].asInt)
        assertEquals(401, JsonParser.parseString(get(Domain.getUserInfoUrl())).asJsonObject["code"].asInt)
        // The config reply must decode to exactly the server's config object.
        assertEquals(server.config, JsonParser.parseString(get(server.url + "/v1/config")))
        server.killSwitch = "abc=de"
        // With server.killSwitch set, a reply from this path cannot be decoded and fails with
        // encodeError.
        assertEquals("failed: encodeError", get(server.url + "/example-owner/link/master/love"))
        // An unknown path fails with netError.
        assertEquals("failed: netError", get(server.url + "/nowhere"))
    }

    @Test
    fun withoutABaseUrlTheSavedServerIsUsed() {
        // With BASE_URL empty, URLs are built from the saved lastServerUrl; once that is removed
        // too, only the bare path is left.
        Domain.BASE_URL = ""
        assertEquals(server.url + "/v1/userinfo", Domain.getUserInfoUrl())
        SPUtils.getInstance().remove("lastServerUrl", true)
        assertEquals("/user/apicheckin", Domain.apicheckin())
    }
}
