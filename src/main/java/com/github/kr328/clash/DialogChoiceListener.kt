/*
 * Provides two shared dialog button listeners: one does nothing and one dismisses the dialog. The
 * private id set at construction picks which of these it does.
 */
package com.github.kr328.clash

import android.content.DialogInterface

class DialogChoiceListener : DialogInterface.OnClickListener {
    // 0: no action, 1: dismiss the dialog
    private val id: Int
    /**
     * The constructor is private, so the only instances are the two companion constants.
     */
    private constructor(id: Int) {
        this.id = id
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (id) {
            0 -> {}
            1 -> dialog.dismiss()
            else -> throw NullPointerException()
        }
    }

    companion object {
        val NO_OP: DialogInterface.OnClickListener = DialogChoiceListener(0)
        val DISMISS: DialogInterface.OnClickListener = DialogChoiceListener(1)
    }
}
