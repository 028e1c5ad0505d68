// Stand-in for the HighLight guide library's HightLightView (not served here): the full-screen
// overlay that darkens everything but the current target and holds that step's tip layout.
package zhy.com.highlight.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import zhy.com.highlight.HighLight

class HightLightView(context: Context) : FrameLayout(context) {
    private val maskColor = 0xCC000000.toInt()
    private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }
    private var targetRect = RectF()
    private var lightShape: HighLight.LightShape? = null
    private var tipView: View? = null

    init {
        setWillNotDraw(false)
    }

    /** Cuts out [target] and replaces the tip with [decorLayoutId], placed by [onPosCallback]; returns the tip. */
    internal fun showStep(target: View, decorLayoutId: Int, onPosCallback: HighLight.OnPosCallback, lightShape: HighLight.LightShape): View {
        val parentView = parent as View
        targetRect = rectIn(parentView, target)
        this.lightShape = lightShape
        val marginInfo = HighLight.MarginInfo()
        onPosCallback.getPos(parentView.width - targetRect.right, parentView.height - targetRect.bottom, RectF(targetRect), marginInfo)

        tipView?.let { removeView(it) }
        val tip = LayoutInflater.from(context).inflate(decorLayoutId, this, false)
        val params = tip.layoutParams as LayoutParams
        val right = marginInfo.leftMargin == 0f && marginInfo.rightMargin != 0f
        val bottom = marginInfo.topMargin == 0f && marginInfo.bottomMargin != 0f
        params.gravity = (if (right) Gravity.RIGHT else Gravity.LEFT) or (if (bottom) Gravity.BOTTOM else Gravity.TOP)
        params.setMargins(
            marginInfo.leftMargin.toInt(), marginInfo.topMargin.toInt(),
            marginInfo.rightMargin.toInt(), marginInfo.bottomMargin.toInt()
        )
        addView(tip, params)
        tipView = tip
        invalidate()
        return tip
    }

    /** The target's bounds in [parentView]'s coordinates, which are this overlay's too. */
    private fun rectIn(parentView: View, target: View): RectF {
        val targetLocation = IntArray(2)
        val parentLocation = IntArray(2)
        target.getLocationInWindow(targetLocation)
        parentView.getLocationInWindow(parentLocation)
        val left = (targetLocation[0] - parentLocation[0]).toFloat()
        val top = (targetLocation[1] - parentLocation[1]).toFloat()
        return RectF(left, top, left + target.width, top + target.height)
    }

    override fun onDraw(canvas: Canvas) {
        val layer = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        canvas.drawColor(maskColor)
        lightShape?.draw(canvas, clearPaint, targetRect)
        canvas.restoreToCount(layer)
    }
}
