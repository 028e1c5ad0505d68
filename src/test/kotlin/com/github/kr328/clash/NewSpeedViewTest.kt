/*
 * Exercises NewSpeedView's ring animation directly on a 330 px view at xxhdpi. Drawing one frame
 * and advancing the looper 20 ms grows the diffusion radius and drops its alpha from 255 to 230.
 * Ending the animator through FinishAnimatorListener moves the view to CONNECTED with one ripple
 * circle running. reset() returns it to STOPPED with no circles, and the listener sees exactly
 * those two changes in order.
 */
package com.github.kr328.clash

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.github.kr328.clash.common.Global
import com.github.kr328.clash.model.State
import com.github.kr328.clash.weight.FinishAnimatorListener
import com.github.kr328.clash.weight.NewSpeedView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * xxhdpi fixes the density so the radius and alpha values checked below are reproducible.
 */
@Config(qualifiers = "xxhdpi")
class NewSpeedViewTest : AppTest() {
    @Test
    fun stoppedRingSpreadsConnectedRipplesAndResetStops() {
        val view = NewSpeedView(Global.application, null)
        val states = mutableListOf<State>()
        view.setOnStatusChangeListener(object : NewSpeedView.OnStatusChangeListener {
            override fun onStatusChange(currentStatus: State) {
                states += currentStatus
            }
        })
        view.layout(0, 0, 330, 330)
        val start = view.mDiffusionRadius
        assertEquals(255, view.mDiffusionAlpha)
        // The first draw starts the animation; the looper time then advances it one step.
        view.draw(Canvas(Bitmap.createBitmap(330, 330, Bitmap.Config.ARGB_8888)))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        assertTrue(view.mDiffusionRadius > start)
        assertEquals(230, view.mDiffusionAlpha)

        // Calling onAnimationEnd with a fresh animator stands in for the ring animation finishing
        // and triggers the switch to CONNECTED.
        FinishAnimatorListener(view).onAnimationEnd(android.animation.ValueAnimator())
        assertEquals(State.CONNECTED, view.currentStatus)
        assertTrue(view.mIsRunning)
        assertEquals(1, view.mCircleList.size)

        view.reset()
        assertEquals(State.STOPPED, view.getCurState())
        assertFalse(view.mIsRunning)
        assertTrue(view.mCircleList.isEmpty())
        assertEquals(listOf(State.CONNECTED, State.STOPPED), states)
    }
}
