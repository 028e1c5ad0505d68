package com.github.kr328.clash.weight;

import com.blankj.utilcode.util.ConvertUtils;

public final class SpeedViewDiffusionTask implements Runnable {
    public final int kind;
    public final Object target;

    public SpeedViewDiffusionTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Expand the diffusion ring and fade it out a little each tick
                NewSpeedView speedView0 = (NewSpeedView) target;
                // Each tick grows the radius by one fortieth of the gap between mRadius and
                // mRingRadius, so about forty ticks carry the ring across it.
                speedView0.mDiffusionRadius += (speedView0.mRadius - speedView0.mRingRadius) / 40;
                speedView0.mDiffusionAlpha -= speedView0.mDiffusionAlpha / 10;
                // postInvalidate lets this run off the UI thread.
                speedView0.postInvalidate();
                break;
            case 1:
                // Reset the diffusion ring just outside the main ring, fully opaque
                NewSpeedView speedView1 = (NewSpeedView) target;
                speedView1.mDiffusionAlpha = 255;
                speedView1.mDiffusionRadius = speedView1.mRingRadius + ConvertUtils.dp2px(4.0F);
                speedView1.postInvalidate();
                break;
            default:
                // Any kind other than 0 or 1 throws NullPointerException.
                throw null;
        }
    }
}
