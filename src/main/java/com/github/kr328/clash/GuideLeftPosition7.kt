/*
 * Anchors a guide tip 10 dp from the left edge and 15 dp below the bottom of the highlighted
 * rectangle.
 */
package com.github.kr328.clash

import android.graphics.RectF
import com.blankj.utilcode.util.ConvertUtils
import zhy.com.highlight.HighLight
import zhy.com.highlight.position.OnBaseCallback

class GuideLeftPosition7 : OnBaseCallback() {
    override fun getPosition(left: Float, top: Float, rectF: RectF, marginInfo: HighLight.MarginInfo) {
        marginInfo.leftMargin = ConvertUtils.dp2px(10f).toFloat()
        // Here top plus height equals rectF.bottom, so the gap is measured from the target's lower
        // edge.
        marginInfo.topMargin = rectF.top + rectF.height() + ConvertUtils.dp2px(15f)
    }
}
