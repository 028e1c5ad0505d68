/*
 * Network callback that reports the result of a request in the activity's snackbar. On success it
 * shows the server's msg field, and on an I/O failure it shows the network-error string.
 */
package com.github.kr328.clash

import com.github.kr328.clash.utils.OkHttpUtils
import com.whaleonsky.kitevpnm.R
import okhttp3.Call
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class SignNetCall(activity: NewAccelerateActivity) : OkHttpUtils.MyNetCall {
    private val activity: NewAccelerateActivity

    init {
        this.activity = activity
    }

    override fun failed(call: Call, e: IOException) {
        val noNet = activity.getString(R.string.network_error)
        activity.showSnackbarException(noNet, null)
    }

    override fun success(response: Response, result: String) {
        try {
            // If the body is not a JSON object or has no msg field, an exception is thrown and the
            // network-error message is shown instead.
            val jsonObject = JSONObject(result)
            val msg = jsonObject.getString("msg")
            activity.showSnackbarException(msg, null)
        } catch (ex: Exception) {
            val noNet = activity.getString(R.string.network_error)
            activity.showSnackbarException(noNet, null)
        }
    }
}
