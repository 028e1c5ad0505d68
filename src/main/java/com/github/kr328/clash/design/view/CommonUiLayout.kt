/*
 * Builds a vertical menu in code. build runs a block with the layout as receiver, and each option
 * call inside it appends a full-width TextView, so entries appear in the order of the calls. Each
 * entry shows its icon at the start, and tapping anywhere on the row runs its click.
 */
package com.github.kr328.clash.design.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.ConvertUtils

/**
 * A vertical list of entries, each an icon and a name that runs its click when tapped.
 */
class CommonUiLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    init {
        orientation = VERTICAL
    }

    fun build(block: CommonUiLayout.() -> Unit) {
        block()
    }

    fun option(name: String, icon: Drawable?, click: () -> Unit) {
        // 16 dp converted to pixels for the current density. It is used both as the padding on all
        // sides and as the gap between the icon and the text.
        val padding = ConvertUtils.dp2px(16f)
        addView(TextView(context).apply {
            text = name
            gravity = Gravity.CENTER_VERTICAL
            compoundDrawablePadding = padding
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setPadding(padding, padding, padding, padding)
            // A null icon leaves the entry as text only.
            setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
            setOnClickListener { click() }
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }
}
