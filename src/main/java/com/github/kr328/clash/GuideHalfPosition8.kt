/*
 * Puts a guide tip at a fixed left offset equal to half of 80 dp, with its top 15 dp below the
 * highlighted rectangle's bottom.
 */
package com.github.kr328.clash

import android.graphics.RectF
import com.blankj.utilcode.util.ConvertUtils
import zhy.com.highlight.HighLight
import zhy.com.highlight.position.OnBaseCallback

class GuideHalfPosition8 : OnBaseCallback() {
    override fun getPosition(left: Float, top: Float, rectF: RectF, marginInfo: HighLight.MarginInfo) {
        // The division is on integers: if 80 dp is 241 px, the margin is 120 px.
        marginInfo.leftMargin = (ConvertUtils.dp2px(80f) / 2).toFloat()
        marginInfo.topMargin = rectF.top + rectF.height() + ConvertUtils.dp2px(15f)
    }
}
