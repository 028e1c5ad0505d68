package com.github.kr328.clash

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.RemoteException

import androidx.appcompat.app.ResourcesFlusher

import com.blankj.utilcode.util.CrashUtils
import com.github.kr328.clash.common.Global
import com.github.kr328.clash.model.UserApi
import com.github.kr328.clash.remote.Broadcasts
import com.github.kr328.clash.remote.Remote
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.common.util.DeviceProperties
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.internal.ads.zzalh
import com.google.android.gms.internal.ads.zzalm
import com.google.android.gms.internal.ads.zzuu
import com.google.android.gms.internal.ads.zzvc
import com.google.android.gms.internal.ads.zzvj
import com.google.android.gms.internal.ads.zzwp
import com.google.android.gms.internal.ads.zzxw
import com.google.android.gms.internal.ads.zzyb
import com.google.android.gms.internal.ads.zzyy
import com.google.android.gms.internal.ads.zzzk
import com.google.android.gms.internal.ads.zzzz
import com.google.android.material.shape.MaterialShapeUtils
import com.google.gson.JsonObject
import com.nostra13.universalimageloader.cache.disc.DiskCache
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator
import com.nostra13.universalimageloader.cache.memory.impl.FuzzyKeyMemoryCache
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.ImageLoaderEngine
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder
import com.nostra13.universalimageloader.core.download.BaseImageDownloader
import com.nostra13.universalimageloader.utils.L
import com.nostra13.universalimageloader.utils.`MemoryCacheUtils$1`

import java.io.File
import java.io.IOException

/**
 * Application that publishes itself through Global, sets up the crash handler, image loader and
 * ads, and registers the lifecycle observers.
 */
class MainApplication : Application() {

    /**
     * Process-wide holders. All start null and are not filled in this class.
     */
    companion object {
        @JvmField
        var online: JsonObject? = null
        @JvmField
        var config: JsonObject? = null
        @JvmField
        var userApi: UserApi? = null
    }

    /**
     * Global.application is set here, before onCreate, so code that runs during onCreate can
     * already reach it.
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

        // Each call builds a new Intent. FLAG_ACTIVITY_NEW_TASK is required because it is started
        // from the application context, not from an Activity.
        Global.openMainIntent = {
            Intent(ResourcesFlusher.getApp(), NewAccelerateActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK;
            }
        }

        // Opens the same activity as openMainIntent, with the same flag.
        Global.openIssuedIntent = {
            Intent(ResourcesFlusher.getApp(), NewAccelerateActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK;
            }
        }
        // Registered in onCreate, before any activity is created, so the observers see every
        // activity's callbacks.
        registerActivityLifecycleCallbacks(Remote.observer.activityObserver)
        registerActivityLifecycleCallbacks(Broadcasts.observer.activityObserver)
    }

    /**
     * Sets up the mobile ads manager once per process. The null check on zzchf, made under
     * zzxw.lock, makes later calls no-ops.
     */
    private fun initMobAds() {
        val mMobileAdsSettingManager: zzxw? = zzxw.zzqq()
        if (mMobileAdsSettingManager == null) {
            throw NullPointerException()
        }
        synchronized(zzxw.lock) {
            if (mMobileAdsSettingManager.zzchf == null) {
                try {
                    if (zzalh.zzdeq == null) {
                        zzalh.zzdeq = zzalh()
                    }
                    // A RemoteException from any step up to zzzz.initialize aborts the rest and is
                    // only logged, leaving zzchf in whatever state it reached.
                    zzalh.zzdeq.zzc(this, null as String?)
                    val mZzcgb: zzuu? = zzvj.zzcfz.zzcgb
                    var mZzvc: zzvc = zzvc(mZzcgb, this)
                    mMobileAdsSettingManager.zzchf = mZzvc.zzd(this, false) as zzwp
                    mMobileAdsSettingManager.zzchf.zza(zzalm())
                    mMobileAdsSettingManager.zzchf.initialize()
                    mMobileAdsSettingManager.zzchf.zza(null, ObjectWrapper(Runnable {
                        mMobileAdsSettingManager.getRewardedVideoAdInstance(this@MainApplication)
                    }))
                    // The request configuration is sent only when either zzacq or zzacr differs
                    // from -1. A failure here is logged and setup continues.
                    if (mMobileAdsSettingManager.zzchh.zzacq != -1 || mMobileAdsSettingManager.zzchh.zzacr != -1) {
                        var myConfig: RequestConfiguration = mMobileAdsSettingManager.zzchh
                        try {
                            mMobileAdsSettingManager.zzchf.zza(zzyy(myConfig))
                        } catch (ex2: RemoteException) {
                            DeviceProperties.zzc("Unable to set request configuration parcel.", ex2)
                        }

                    }
                    zzzz.initialize(this)
                    val zzcrg: zzzk<Boolean> = zzzz.zzcrg
                    // The zzyb fallback is installed only when the flag check fails and the
                    // version string does not end in "0".
                    if (!zzvj.zzcfz.zzcgf.zzd(zzcrg) && !mMobileAdsSettingManager.versionString.endsWith("0")) {
                        DeviceProperties.zzfa("Google Mobile Ads SDK initialization functionality unavailable for this session. Ad requests can be made at any time.")
                        mMobileAdsSettingManager.zzchi = zzyb(mMobileAdsSettingManager)
                    }
                } catch (ex: RemoteException) {
                    DeviceProperties.zzd("MobileAdsSettingManager initialization failed", ex)
                }

            }
        }
    }


    /**
     * Builds the ImageLoader configuration by hand. Every builder field left null gets a default,
     * and explicitly provided executors are marked custom.
     */
    private fun initImageLoader() {
        val builder: ImageLoaderConfiguration.Builder =
            ImageLoaderConfiguration.Builder(this)
        if (builder.taskExecutor == null) {
            builder.taskExecutor =
                MaterialShapeUtils.createExecutor(builder.threadPoolSize, builder.threadPriority, builder.tasksProcessingType)
        } else {
            builder.customExecutor = true
        }
        if (builder.taskExecutorForCachedImages == null) {
            builder.taskExecutorForCachedImages =
                MaterialShapeUtils.createExecutor(builder.threadPoolSize, builder.threadPriority, builder.tasksProcessingType)
        } else {
            builder.customExecutorForCachedImages = true
        }
        if (builder.diskCache == null) {
            if (builder.diskCacheFileNameGenerator == null) {
                builder.diskCacheFileNameGenerator = HashCodeFileNameGenerator()
            }
            val context = builder.context
            val diskCacheFileNameGenerator = builder.diskCacheFileNameGenerator
            val diskCacheSize = builder.diskCacheSize
            val diskCacheFileCount = builder.diskCacheFileCount
            var reserveExternalCacheDir2 = true
            var lruDiskCache: DiskCache? = null
            // If the "uil-images" subfolder cannot be created, the parent cache directory is used
            // instead. The same rule applies to file2 below.
            var cacheDirectory = MaterialShapeUtils.getCacheDirectory(context, false)
            var file = File(cacheDirectory, "uil-images")
            if (!file.exists() && !file.mkdir()) {
                file = cacheDirectory
            }
            // The LRU cache is only built when a size or file-count limit is set. Its primary
            // directory comes from getCacheDirectory(context, true), with the other directory as
            // reserve.
            if (diskCacheSize > 0 || diskCacheFileCount > 0) {
                var cacheDirectory2 = MaterialShapeUtils.getCacheDirectory(context, reserveExternalCacheDir2)
                var file2 = File(cacheDirectory2, "uil-images")
                if (!file2.exists() && !file2.mkdir()) {
                    file2 = cacheDirectory2
                }
                try {
                    lruDiskCache =
                       LruDiskCache(
                            file2,
                            file,
                            diskCacheFileNameGenerator,
                            diskCacheSize.toLong(),
                            diskCacheFileCount
                        )
                } catch (ex: IOException) {
                    L.e(ex)
                }

            }
            // Fall back to an unlimited cache when no limits are set or the LRU cache failed
            if (lruDiskCache == null) {
                // The unlimited cache uses the cache directory itself, not the "uil-images"
                // subfolder, with the same reserve directory.
                var cacheDirectory3: File? = MaterialShapeUtils.getCacheDirectory(context, reserveExternalCacheDir2)
                lruDiskCache =
                    UnlimitedDiskCache(cacheDirectory3, file, diskCacheFileNameGenerator)
            }
            builder.diskCache = lruDiskCache
        }
        if (builder.memoryCache == null) {
            val context = builder.context
            var memoryCacheSize = builder.memoryCacheSize
            // A size of 0 means one eighth of the heap class in bytes. For example, a memoryClass
            // of 192 gives 192 * 1048576 / 8 = 25165824 bytes (24 MB). The large heap class is
            // used when the manifest requests a large heap.
            if (memoryCacheSize == 0) {
                val activityManager = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
                val memoryClass: Int = activityManager.getMemoryClass()
                val largeHeap = context.applicationInfo.flags and ApplicationInfo.FLAG_LARGE_HEAP != 0
                memoryCacheSize = 1048576 * (if (largeHeap) activityManager.getLargeMemoryClass() else memoryClass) / 8
            }
            builder.memoryCache = LruMemoryCache(memoryCacheSize)
        }
        // This wraps whatever cache was chosen above, so it has to run after the memory cache is
        // set.
        if (builder.denyCacheImageMultipleSizesInMemory) {
            builder.memoryCache =
                FuzzyKeyMemoryCache(builder.memoryCache, `MemoryCacheUtils$1`())
        }
        if (builder.downloader == null) {
            builder.downloader = BaseImageDownloader(builder.context)
        }
        if (builder.decoder == null) {
            builder.decoder = BaseImageDecoder(builder.writeLogs)
        }
        if (builder.defaultDisplayImageOptions == null) {
            builder.defaultDisplayImageOptions = DisplayImageOptions.Builder().build()
        }
        var configuration =
            ImageLoaderConfiguration(builder, null)
        val imageLoader = ImageLoader.getInstance()
        val imageLoaderEngine: ImageLoaderEngine
        // ImageLoader is a singleton. Only the first configuration is applied, and later calls
        // only log a warning and keep the existing engine.
        synchronized(imageLoader) {
            if (imageLoader.configuration == null) {
                L.d("Initialize ImageLoader with configuration")
                imageLoaderEngine = ImageLoaderEngine(configuration)
                imageLoader.engine = imageLoaderEngine
                imageLoader.configuration = configuration
            } else {
                L.w("Try to initialize ImageLoader which had already been initialized before. To re-init ImageLoader with new configuration call ImageLoader.destroy() at first.")
            }
        }
    }
}
