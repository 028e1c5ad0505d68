/*
 * A stateless singleton button listener that only dismisses the dialog it is attached to.
 */
package com.github.kr328.clash

import android.content.DialogInterface

object LineClickDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
