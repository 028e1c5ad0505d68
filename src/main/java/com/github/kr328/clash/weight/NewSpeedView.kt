/*
 * Draws a square, round connect button whose look depends on currentStatus. onSizeChanged derives
 * a set of nested radii from the view size. STOPPED draws an icon, a static ring and a diffusion
 * ring whose progress is driven by tasks posted from onDraw. CONNECTING draws a gradient ring
 * whose angle, radius and width are set by the separate animator listener classes. CONNECTED draws
 * fading ripples that CreateCircleRunnable creates while mIsRunning is set. Its state fields are
 * public and mutable so those helper classes can drive it, and reset returns the view to STOPPED.
 */
package com.github.kr328.clash.weight

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.SweepGradient
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

import com.blankj.utilcode.util.ColorUtils

import com.blankj.utilcode.util.ConvertUtils
import com.github.kr328.clash.model.State
import com.whaleonsky.kitevpnm.R

class NewSpeedView(
    context: Context,
    attrs: AttributeSet?,
) : View(context, attrs, 0) {

    /**
     * Holds the last size from onSizeChanged; onDraw moves the canvas origin to the center, so
     * every circle is drawn at (0,0).
     */
    var mViewWidth = 0

    var mViewHeight = 0

    /**
     * Half the shorter side; the outer limit for the diffusion ring and the ripples.
     */
    @JvmField
    var mRadius = 0

    /**
     * Radius of the filled button, 30 dp inside mRadius.
     */
    var mInnerRadius = 0

    /**
     * Static ring, 15 dp outside the button; the rotating ring snaps back to it when the finish
     * animation ends.
     */
    @JvmField
    var mRingRadius = 0

    var currentStatus: State = State.STOPPED

    /**
     * Radius of the gradient ring in the CONNECTING state, written on each frame by
     * FinishAnimatorUpdateListener.
     */
    var mRotateRingRadius = 0

    /**
     * Schedules the diffusion tasks that onDraw posts in the STOPPED state.
     */
    val mHandler = Handler()

    @JvmField
    var onStatusChangeListener: OnStatusChangeListener? = null


    /**
     * Receives currentStatus each time FinishAnimatorListener or reset changes it.
     */
    interface OnStatusChangeListener {

        fun onStatusChange(currentStatus: State)
    }

    //扩散半径
    @JvmField
    var mDiffusionRadius = 0

    //扩散透明度
    @JvmField
    var mDiffusionAlpha = 255

    //开始旋转的角度
    var angle = 0f

    //旋转线宽
    var mRotateRingWidth = ConvertUtils.dp2px(4F) * 1.0F

    /**
     * Linear, so ripple radius and alpha change at a constant rate with age.
     */
    val mInterpolator = LinearInterpolator()

    /**
     * Lifetime of each ripple in ms; onDraw drops older ones.
     */
    val mDuration: Long = 6000

    /**
     * Minimum gap in ms between ripples, and also the repost delay of CreateCircleRunnable.
     */
    val mSpeed: Long = 1000

    var speedAnimator: ValueAnimator? = null

    /**
     * A ripple whose radius depends only on its age: radius = mInnerRadius + age/6000 * (mRadius -
     * mInnerRadius - 15). With inner 52 and mRadius 82 at 1x density, a circle 3000 ms old has
     * radius 52 + 0.5*15 = 59.5.
     */
    inner class Circle {

        var mCreateTime: Long = System.currentTimeMillis()

        val currentRadius: Float
            get() {
                val fraction = (System.currentTimeMillis() - mCreateTime) * 1.0f / mDuration
                val startRadius = mInnerRadius.toFloat()
                return startRadius + mInterpolator.getInterpolation(fraction) *
                        (mRadius - mInnerRadius - 15)
            }
    }

    /**
     * Set by FinishAnimatorListener and cleared by reset; CreateCircleRunnable reposts itself only
     * while it is true.
     */
    var mIsRunning = false

    /**
     * Every branch shares this one Paint, so each branch sets color, style and shader before it
     * draws and clears the shader afterwards.
     */
    var mPaint = Paint().apply { isAntiAlias = true }

    val mCircleList = ArrayList<Circle>()

    val mCreateCircle = CreateCircleRunnable(this)

    /**
     * Time the last ripple was created; starting at 0 lets the first run create one at once.
     */
    var mLastCreateTime: Long = 0

    fun getCurState(): State {
        return currentStatus
    }

    fun setOnStatusChangeListener(onStatusChangeListener: OnStatusChangeListener) {
        this.onStatusChangeListener = onStatusChangeListener
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        //设置坐标系中心点
        canvas.translate((mViewWidth / 2).toFloat(), (mViewHeight / 2).toFloat())
        //绘制小圆点
        if (currentStatus === State.STOPPED) {
            mPaint.color = ColorUtils.getColor(R.color.before_speed_circle)
            mPaint.style = Paint.Style.FILL
            canvas.drawCircle(0f, 0f, mInnerRadius.toFloat(), mPaint)
            // Decoded on every draw in this state, then scaled into a square centered on the
            // origin whose side is 2/5 of mInnerRadius.
            val chuqi =
                BitmapFactory.decodeResource(this.resources, R.drawable.ic_start_acceler)
            val chuqiposition = Rect(
                -mInnerRadius / 5, -mInnerRadius / 5, +mInnerRadius / 5,
                +mInnerRadius / 5
            )
            mPaint.alpha = 255
            canvas.drawBitmap(chuqi, null, chuqiposition, mPaint)
            //绘制大圆环
            mPaint.color = ColorUtils.getColor(R.color.before_speed_circle)
            mPaint.style = Paint.Style.STROKE
            mPaint.strokeWidth = ConvertUtils.dp2px(4F).toFloat()
            canvas.drawCircle(0f, 0f, mRingRadius.toFloat(), mPaint)
            //绘制扩散圆环
            mPaint.alpha = mDiffusionAlpha
            mPaint.strokeWidth = ConvertUtils.dp2px(0.8f).toFloat()
            canvas.drawCircle(0f, 0f, mDiffusionRadius.toFloat(), mPaint)
            mPaint.shader = null
            // Each STOPPED draw schedules one task: after 15 ms with 0 while the diffusion ring is
            // still inside mRadius, otherwise after 500 ms with 1.
            if (mDiffusionRadius <= mRadius) {
                //回调
                mHandler.postDelayed(SpeedViewDiffusionTask(0, this), 15)
            } else {
                mHandler.postDelayed(SpeedViewDiffusionTask(1, this), 500)
            }
        }
        //连接中按钮
        if (currentStatus === State.CONNECTING) {


            mPaint.color = ColorUtils.getColor(R.color.before_speed_circle)
            mPaint.style = Paint.Style.FILL
            canvas.drawCircle(0f, 0f, mInnerRadius.toFloat(), mPaint)
            mPaint.color = ColorUtils.getColor(R.color.themeColor)
            mPaint.textSize = ConvertUtils.dp2px(10F).toFloat()
            val mText = resources.getString(R.string.connecting)
            val mRect = Rect()
            mPaint.getTextBounds(mText, 0, mText.length, mRect)
            canvas.drawText(
                mText, (-mRect.width() / 2).toFloat(), (mRect.height() / 2).toFloat(), mPaint
            )

            //绘制旋转线
            //绘制线段
            canvas.save()
            canvas.rotate(angle)
            mPaint.alpha = 255
            mPaint.style = Paint.Style.STROKE
            mPaint.strokeWidth = mRotateRingWidth
            // Built again on every frame and cleared below, so the shared paint does not tint
            // later drawing.
            mPaint.shader = SweepGradient(
                0f, 0f, intArrayOf(
                    ColorUtils.getColor(R.color.startColor),
                    ColorUtils.getColor(R.color.midColor),
                    ColorUtils.getColor(R.color.endColor)
                ), null
            )
            canvas.drawCircle(0f, 0f, mRotateRingRadius.toFloat(), mPaint)
            //解除线段shader
            mPaint.shader = null
            canvas.restore()

        }

        //连接成功后显示按钮
        if (currentStatus === State.CONNECTED) {
            mPaint.color = ColorUtils.getColor(R.color.white)
            mPaint.style = Paint.Style.FILL
            canvas.drawCircle(0f, 0f, mInnerRadius.toFloat(), mPaint)
            mPaint.color = ColorUtils.getColor(R.color.themeColor)
            mPaint.textSize = ConvertUtils.dp2px(10F).toFloat()
            val mText = resources.getString(R.string.stop_connect)
            val mRect = Rect()
            mPaint.getTextBounds(mText, 0, mText.length, mRect)
            canvas.drawText(
                mText, (-mRect.width() / 2).toFloat(), (mRect.height() / 2).toFloat(), mPaint
            )

            //连接成功后，绘制动态扩散圆环
            mPaint.style = Paint.Style.STROKE
            mPaint.strokeWidth = ConvertUtils.dp2px(1F).toFloat()
            mPaint.shader = SweepGradient(
                0f, 0f, intArrayOf(
                    ColorUtils.getColor(R.color.midColor),
                    ColorUtils.getColor(R.color.midColor)
                ), null
            )
            // The iterator lets expired circles be removed during the pass. Live ones fade from
            // 255 at the button edge toward 0 at their largest radius; a circle halfway out gets
            // alpha 127.
            val iterator = mCircleList.iterator()
            while (iterator.hasNext()) {
                val circle = iterator.next()
                val currentRadius = circle.currentRadius
                if (System.currentTimeMillis() - circle.mCreateTime < mDuration) {
                    //根据扩散半径设置透明度
                    val fraction =
                        (circle.currentRadius - mInnerRadius) / (mRadius - mInnerRadius - 15)
                    mPaint.alpha = (255 - mInterpolator.getInterpolation(fraction) * 255).toInt()
                    canvas.drawCircle(0f, 0f, currentRadius, mPaint)
                } else {
                    iterator.remove()
                }
            }

            //解除shader
            mPaint.shader = null
            // Redraws every 10 ms while any ripple exists; while the loop runs, a new circle each
            // second keeps the list from emptying.
            if (mCircleList.size > 0) {
                //延时重绘
                postInvalidateDelayed(10)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        //重写onMeasure方法，自定义控件大小
        val wSpecMode = MeasureSpec.getMode(widthMeasureSpec)
        val hSpecMode = MeasureSpec.getMode(heightMeasureSpec)
        val wSpecSize = MeasureSpec.getSize(widthMeasureSpec)
        val hSpecSize = MeasureSpec.getSize(heightMeasureSpec)

        //控件默认长宽，dp
        val wSize: Int = if (wSpecMode == MeasureSpec.AT_MOST) {
            ConvertUtils.dp2px(165F)
        } else {
            wSpecSize
        }
        val hSize: Int = if (hSpecMode == MeasureSpec.AT_MOST) {
            ConvertUtils.dp2px(165F)
        } else {
            hSpecSize
        }
        //设置控件实际长宽并将其变为正方形
        val size = Math.min(wSize, hSize)
        //根据长宽设置控件大小
        setMeasuredDimension(size, size)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        //初始化各圆半径
        mViewWidth = w
        mViewHeight = h
        // At 1x density with a 165 px view: mRadius 82, inner 52, ring 67, diffusion 71.
        mRadius = Math.min(w, h) / 2
        mInnerRadius = mRadius - ConvertUtils.dp2px(30F)
        mRingRadius = mInnerRadius + ConvertUtils.dp2px(15F)
        mDiffusionRadius = mRingRadius + ConvertUtils.dp2px(4F)
        mRotateRingRadius = mRingRadius
    }


    /**
     * Clearing mIsRunning ends the ripple loop at CreateCircleRunnable's next run, and the STOPPED
     * redraw starts the diffusion scheduling again.
     */
    fun reset() {
        if (mIsRunning) {
            mIsRunning = false
        }
        mCircleList.clear()
        currentStatus = State.STOPPED
        onStatusChangeListener?.onStatusChange(currentStatus)
        postInvalidate()
    }

}
