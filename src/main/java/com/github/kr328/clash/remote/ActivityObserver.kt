/*
 * Tracks which BaseActivity screens are between onStart and onStop, so Broadcasts has a set to
 * deliver to. The callbacks only take effect once they are registered with the Application; other
 * activities are never added.
 */
package com.github.kr328.clash.remote

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.github.kr328.clash.BaseActivity

/**
 * Keeps the set of screens that are started.
 */
class ActivityObserver {
    val started = mutableSetOf<BaseActivity>()

    val activityObserver = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            if (activity is BaseActivity) {
                started.add(activity)
            }
        }

        override fun onActivityStopped(activity: Activity) {
            // No type check is needed here: removing an activity that was never added leaves the
            // set unchanged.
            started.remove(activity)
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
