/*
 * Handles the positive button of the no-traffic dialog by opening the in-app browser on the shop
 * page of the current server.
 */
package com.github.kr328.clash

import android.content.DialogInterface
import android.content.Intent
import com.blankj.utilcode.util.SPUtils
import com.github.kr328.clash.utils.Domain

class BuyTrafficListener(private val listener: SpeedButtonListener) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val intent = Intent(listener.activity.getMActivity(), BrowserActivity::class.java)
        // An empty BASE_URL falls back to the saved lastServerUrl before "/user/shop" is appended.
        val url = (if (Domain.BASE_URL==""
        )SPUtils.getInstance().getString("lastServerUrl","") else Domain.BASE_URL) + "/user/shop"
        intent.putExtra("url", url)
        listener.activity.startActivity(intent)
    }
}
