// Stand-in for the HighLight guide library (not served here): shows a list of guide steps one at a
// time, each a dark overlay with its target view cut out and a tip layout placed beside it.
package zhy.com.highlight

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import zhy.com.highlight.interfaces.HighLightInterface
import zhy.com.highlight.view.HightLightView

class HighLight(private val context: Context) {
    /** Places a step's tip: sets [marginInfo] from the target's [rectF] in the overlay's coordinates. */
    interface OnPosCallback {
        fun getPos(rightMargin: Float, bottomMargin: Float, rectF: RectF, marginInfo: MarginInfo)
    }

    /** Draws the cut-out for a target's [rectF] with [paint], which clears what it covers. */
    interface LightShape {
        fun draw(canvas: Canvas, paint: Paint, rectF: RectF)
    }

    /** Margins of the tip layout inside the overlay; a right/bottom margin counts only when left/top is 0. */
    class MarginInfo {
        var topMargin = 0f
        var leftMargin = 0f
        var rightMargin = 0f
        var bottomMargin = 0f
    }

    private class Step(val target: View, val decorLayoutId: Int, val onPosCallback: OnPosCallback, val lightShape: LightShape)

    private val steps = ArrayList<Step>()
    private var autoRemove = true
    private var intercept = true
    private var clickCallback: HighLightInterface.OnClickCallback? = null
    private var nextCallback: HighLightInterface.OnNextCallback? = null
    private var overlay: HightLightView? = null
    private var current = -1

    fun autoRemove(autoRemove: Boolean) = apply { this.autoRemove = autoRemove }

    /** Whether the overlay consumes touches (and so reports clicks). */
    fun intercept(intercept: Boolean) = apply { this.intercept = intercept }

    /** Steps are always shown one at a time here, so this only keeps the call chain. */
    fun enableNext() = this

    fun setClickCallback(clickCallback: HighLightInterface.OnClickCallback) = apply { this.clickCallback = clickCallback }

    fun setOnNextCallback(nextCallback: HighLightInterface.OnNextCallback) = apply { this.nextCallback = nextCallback }

    fun addHighLight(view: View, decorLayoutId: Int, onPosCallback: OnPosCallback, lightShape: LightShape) = apply {
        steps.add(Step(view, decorLayoutId, onPosCallback, lightShape))
    }

    /** Puts the overlay over the activity's content and shows the first step. */
    fun show(): HighLight {
        if (overlay != null || steps.isEmpty()) return this
        val content = (context as Activity).findViewById<ViewGroup>(android.R.id.content)!!
        val view = HightLightView(context)
        if (intercept) {
            view.setOnClickListener { onOverlayClick() }
        }
        content.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        overlay = view
        current = -1
        next()
        return this
    }

    /** Shows the following step, or takes the overlay down after the last one. */
    fun next() {
        val view = overlay ?: return
        if (current + 1 >= steps.size) {
            remove()
            return
        }
        current++
        val step = steps[current]
        val tip = view.showStep(step.target, step.decorLayoutId, step.onPosCallback, step.lightShape)
        nextCallback?.onNext(view, step.target, tip)
    }

    fun remove() {
        val view = overlay ?: return
        (view.parent as? ViewGroup)?.removeView(view)
        overlay = null
    }

    private fun onOverlayClick() {
        val callback = clickCallback
        if (callback != null) callback.onClick() else next()
        if (autoRemove) remove()
    }
}
