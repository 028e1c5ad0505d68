// Stand-in for the HighLight guide library's OnBaseCallback (not served here): a position callback
// whose subclasses implement getPosition.
package zhy.com.highlight.position

import android.graphics.RectF
import zhy.com.highlight.HighLight

abstract class OnBaseCallback : HighLight.OnPosCallback {
    override fun getPos(rightMargin: Float, bottomMargin: Float, rectF: RectF, marginInfo: HighLight.MarginInfo) {
        getPosition(rightMargin, bottomMargin, rectF, marginInfo)
    }

    abstract fun getPosition(rightMargin: Float, bottomMargin: Float, rectF: RectF, marginInfo: HighLight.MarginInfo)
}
