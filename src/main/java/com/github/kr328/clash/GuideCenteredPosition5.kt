/*
 * Sets a guide tip's left margin to centre a 250 dp width on the app screen, and its top margin to
 * 15 dp under the highlighted rectangle.
 */
package com.github.kr328.clash

import android.graphics.RectF
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.ScreenUtils
import zhy.com.highlight.HighLight
import zhy.com.highlight.position.OnBaseCallback

class GuideCenteredPosition5 : OnBaseCallback() {
    override fun getPosition(left: Float, top: Float, rectF: RectF, marginInfo: HighLight.MarginInfo) {
        // If the screen is narrower than 250 dp, the left margin comes out negative.
        marginInfo.leftMargin = ((ScreenUtils.getAppScreenWidth() - ConvertUtils.dp2px(250f)) / 2.0).toFloat()
        marginInfo.topMargin = rectF.top + rectF.height() + ConvertUtils.dp2px(15f)
    }
}
