package com.github.kr328.clash

import android.content.DialogInterface
import android.content.Intent
import com.blankj.utilcode.util.SPUtils
import com.github.kr328.clash.utils.Domain

class BrowserShopClickListener(private val owner: AccelerateActivityInitListener) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val intent = Intent(owner.activity.mActivity, BrowserActivity::class.java)
        // Fall back to the last server URL saved in preferences when no base URL is set
        val baseUrl = (if (Domain.BASE_URL == "") SPUtils.getInstance().getString("lastServerUrl", "") else Domain.BASE_URL)
        // A base URL X gives X/user/shop. If neither a base URL nor a saved one is set, the extra
        // is just /user/shop.
        intent.putExtra("url", "$baseUrl/user/shop")
        owner.activity.startActivity(intent)
    }
}
