/*
 * Sets up process-wide state at app start. attachBaseContext publishes the application to Global.
 * onCreate then starts crash logging, the image loader and the ads SDK, installs two intent
 * factories in Global and registers the activity observers of Remote and Broadcasts. The companion
 * fields are shared statics that stay null until other code assigns them.
 */
package com.github.kr328.clash

import android.app.Application
import android.content.Context
import android.content.Intent

import com.blankj.utilcode.util.CrashUtils
import com.blankj.utilcode.util.Utils
import com.github.kr328.clash.common.Global
import com.github.kr328.clash.model.UserApi
import com.github.kr328.clash.remote.Broadcasts
import com.github.kr328.clash.remote.Remote
import com.google.android.gms.ads.MobileAds
import com.google.gson.JsonObject
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration

class MainApplication : Application() {

    companion object {
        @JvmField
        var online: JsonObject? = null
        @JvmField
        var config: JsonObject? = null
        @JvmField
        var userApi: UserApi? = null
    }

    /**
     * Runs before onCreate, so Global.application is set as early as the process allows.
     */
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base);
        Global.application = this
    }


    override fun onCreate() {
        super.onCreate();
        CrashUtils.init()

        initImageLoader()

        initMobAds()

        // Both factories build the same intent. FLAG_ACTIVITY_NEW_TASK is needed because the
        // intent uses the application context rather than an Activity.
        Global.openMainIntent = {
            Intent(Utils.getApp(), NewAccelerateActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK;
            }
        }

        Global.openIssuedIntent = {
            Intent(Utils.getApp(), NewAccelerateActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK;
            }
        }
        registerActivityLifecycleCallbacks(Remote.observer.activityObserver)
        registerActivityLifecycleCallbacks(Broadcasts.observer.activityObserver)
    }

    /**
     * Sets up the mobile ads SDK once per process.
     */
    private fun initMobAds() {
        MobileAds.initialize(this)
    }


    /**
     * Initialises the ImageLoader singleton with the default configuration. Only the first
     * configuration is applied; later calls only log a warning and keep the existing engine.
     */
    private fun initImageLoader() {
        ImageLoader.getInstance().init(ImageLoaderConfiguration.Builder(this).build())
    }
}
