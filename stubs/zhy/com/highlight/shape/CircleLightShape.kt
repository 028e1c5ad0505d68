// Stand-in for the HighLight guide library's CircleLightShape (not served here): cuts out a circle
// centred on the target, as wide as its longer side.
package zhy.com.highlight.shape

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import zhy.com.highlight.HighLight

class CircleLightShape : HighLight.LightShape {
    override fun draw(canvas: Canvas, paint: Paint, rectF: RectF) {
        canvas.drawCircle(rectF.centerX(), rectF.centerY(), maxOf(rectF.width(), rectF.height()) / 2, paint)
    }
}
