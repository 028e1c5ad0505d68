/*
 * A dialog button handler picked by id: 0 does nothing, 1 dismisses the dialog, and any other id
 * throws.
 */
package com.github.kr328.clash

import android.content.DialogInterface

class DialogDismissClickListener(private val id: Int) : DialogInterface.OnClickListener {
    companion object {
        /**
         * Shared instances, so callers need not build a new listener for each dialog.
         */
        val NOOP = DialogDismissClickListener(0)
        val DISMISS = DialogDismissClickListener(1)
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (id) {
            0 -> {}
            1 -> dialog.dismiss()
            else -> throw NullPointerException()
        }
    }
}
