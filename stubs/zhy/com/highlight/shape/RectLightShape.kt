// Stand-in for the HighLight guide library's RectLightShape (not served here): cuts out the target's
// rect grown by dx/dy, with corner radii rx/ry and an optional blurred edge.
package zhy.com.highlight.shape

import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import zhy.com.highlight.HighLight

class RectLightShape(
    private val dx: Float,
    private val dy: Float,
    private val blurRadius: Float,
    private val rx: Float,
    private val ry: Float
) : HighLight.LightShape {
    constructor() : this(0f, 0f, 0f, 0f, 0f)

    override fun draw(canvas: Canvas, paint: Paint, rectF: RectF) {
        val rect = RectF(rectF.left - dx, rectF.top - dy, rectF.right + dx, rectF.bottom + dy)
        val edgePaint = if (blurRadius > 0) {
            Paint(paint).apply { maskFilter = BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL) }
        } else paint
        canvas.drawRoundRect(rect, rx, ry, edgePaint)
    }
}
