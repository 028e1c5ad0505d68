/*
 * Answers the first-use prompt by recording that it was shown and opening the line list with
 * request code 5.
 */
package com.github.kr328.clash

import android.content.DialogInterface
import android.content.Intent
import com.blankj.utilcode.util.SPUtils

class FirstClickListener(private val listener: SpeedButtonListener) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Clearing this flag before navigating means SpeedButtonListener skips this prompt on
        // later taps.
        SPUtils.getInstance().put("isFirstClickSpeed", false, true)
        val intent = Intent(listener.activity.getMActivity(), LinesActivity::class.java)


        intent.putExtra("defaultProxyGroup",listener.activity.defaultProxyGroup)
        listener.activity.startActivityForResult(
            intent,
            5
        )
    }
}
