/*
 * Dialog button listener that stores false under the given preference key, committed synchronously
 * because the third argument is true.
 */
package com.github.kr328.clash

import android.content.DialogInterface
import com.blankj.utilcode.util.SPUtils

class NoticeDismissListener(private val nowString: String) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        SPUtils.getInstance().put(nowString, false, true)
    }
}
